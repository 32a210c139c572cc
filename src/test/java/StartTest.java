import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    static final int CURSOR_RED = 0xC02020;

    /**
     * The screen is read while frames are being drawn into it, so a colour is waited for.
     */
    private static void waitForColour(int x, int y, boolean red) {
        Emulator.waitFor((red ? "red" : "no red") + " at " + x + "," + y, 3000,
                () -> (Emulator.pixel(x, y) == CURSOR_RED) == red);
    }

    @Test
    public void reachesTheMenuMovesTheCursorAndQuits() {
        Emulator.start();
        // The cursor bar lies behind the first item, Race.
        waitForColour(230, 140, true);
        waitForColour(230, 180, false);

        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameScreen.selection);
        waitForColour(230, 180, true);
        waitForColour(230, 140, false);

        // Up from Race wraps round to Quit, and fire chooses it.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(2, GameScreen.selection);
        waitForColour(230, 220, true);
        GloftFGT2.engine.keyPressed(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to be destroyed", 5000,
                () -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftFGT2));
        assertEquals(-1, GameEngine.state);
    }
}
