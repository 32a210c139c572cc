import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    static final int CURSOR_RED = 0xC02020;

    @Test
    public void reachesTheMenuMovesTheCursorAndQuits() {
        Emulator.start();
        Emulator.frames(3);
        // The cursor bar lies behind the first item, Race.
        assertEquals(CURSOR_RED, Emulator.pixel(230, 140));

        Emulator.press(Emulator.DOWN);
        Emulator.frames(2);
        assertEquals(1, GameScreen.selection);
        assertNotEquals(CURSOR_RED, Emulator.pixel(230, 140));
        assertEquals(CURSOR_RED, Emulator.pixel(230, 180));

        // Up from Race wraps round to Quit, and fire chooses it.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(2, GameScreen.selection);
        GloftFGT2.engine.keyPressed(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to be destroyed", 5000,
                () -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftFGT2));
        assertEquals(-1, GameEngine.state);
    }
}
