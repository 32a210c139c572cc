import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: it loads the data and runs the screens, one frame per renderFrame.
 */
final class GameScreen extends Game {

    /**
     * Size of the drawing area.
     */
    static int screenWidth2;
    static int screenHeight2;
    /**
     * Scratch pixels for SpriteCache: a whole screen, or the largest frame it prepares.
     */
    static int[] pixelBuffer2;
    static SpriteSheet[] sprites3 = sprites;
    static SpriteSheet[] hudSprites = new SpriteSheet[44];
    static StringBuffer textBuffer = new StringBuffer();
    /**
     * Speeds in mph instead of km/h.
     */
    static boolean analogOn;
    static boolean busy2;

    GameScreen() {
        super(null, null);
    }

    void attachDisplay(MIDlet midlet, Display display) {
        GameEngine.midlet = midlet;
        GameEngine.display = display;
        setFullScreen();
    }

    /**
     * Scales a length given for the 320-pixel layout width to the drawing area.
     */
    static int scaleSize(int size) {
        return size * screenWidth2 / 320;
    }

    static void shiftImagePixels(Image src, int[] dst, int offset, int scan, int x, int y, int w, int h) {
        getRgbPixels(src, dst, offset, scan, x, y, w, h);
    }

    void renderFrame() {
        Graphics g = GameEngine.graphics;
        try {
        } catch (Exception e) {
            MessageLog.logException(e);
            MessageLog.show();
        }
        MessageLog.drawMessages(g);
    }
}
