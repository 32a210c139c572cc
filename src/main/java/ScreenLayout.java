/**
 * Screen layout constants, some computed at class load from GameScreen.scaleSize,
 * GameScreen.initialWidth and GameEngine.verticalOffset; titleX is half of initialWidth minus 65.
 */
interface ScreenLayout
{

    static final int titleX = GameScreen.initialWidth / 2 - 35 - 30;
    final static int baseWidth = 320;
    static final int offsetY = -GameEngine.verticalOffset;
    final static int panelHeight = 110;
    final static int panelWidth = 320;
    final static int panelTop = 180;
    static final int wideSize = GameScreen.scaleSize(600);
    final static int canvasWidth = 320;
    final static int canvasHeight = 600;
    /**
     * This is 320 minus half of 600, which gives 20.
     */
    static final int rightEdge = ScreenLayout.canvasWidth - (ScreenLayout.canvasHeight >> 1);
    final static int smallSize = GameScreen.scaleSize(200);
    static final int largeSize = GameScreen.scaleSize(4000); 
}
