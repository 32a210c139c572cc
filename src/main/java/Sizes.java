/**
 * Fixed game dimensions: 180 wide by 225 high.
 */
interface Sizes {
    int gameWidth = 180;
    int gameHeight = 225;
}
