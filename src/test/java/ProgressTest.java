/*
 * Runs the game on a file record store and reads the menu back from a fresh JVM: the defaults,
 * then the changed options, then the defaults again once the progress record is cut to three
 * bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void changedOptionsAreReadBackByAFreshStart() throws Exception {
        File home = Emulator.startWithFileStore();
        assertEquals("sound true, mph false, null", Emulator.restart(home));

        // The presses in the options leave sound off and miles per hour on.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.OPTIONS, GameScreen.screen);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, SoundPlayer.masterVolume);
        assertTrue(GameScreen.useMph);

        assertEquals("sound false, mph true, null", Emulator.restart(home));

        // A record too short to hold the progress reads as none.
        GameEngine.saveRecord(GameScreen.PROGRESS, new byte[] {0, 1, 2});
        assertEquals("sound true, mph false, null", Emulator.restart(home));
    }
}
