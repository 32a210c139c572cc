/**
 * Fixed menu dimensions, 320 wide and 78 high.
 */
interface MenuLayout
{

    final static int menuHeight = 78;
    final static int menuWidth = 320;
}
