/*
 * Runs the game as a MIDlet. The first startApp builds the GameScreen, attaches it to the display
 * and starts the game, and every startApp then resumes it. pauseApp pauses the screen, and
 * destroyApp sets GameEngine.state to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFGT2 extends MIDlet {

    static GloftFGT2 instance;
    static GameScreen engine = null;

    public GloftFGT2() {
        GloftFGT2.instance = this;
    }

    public final void destroyApp(boolean regular) {
        if (engine != null) {
            GameEngine.state = -1;
        }
    }

    public final void pauseApp() {
        engine.pause();
    }

    public final void startApp() {
        if (engine == null) {
            engine = new GameScreen();
            engine.attachDisplay(this, Display.getDisplay(this));
            engine.startGame();
        }
        engine.resume();
    }
}
