/*
 * Starts a race, pauses the MIDlet and checks that a second of pause moves neither clock nor
 * player, then that a resume restarts both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void aPauseHoldsTheRaceUntilResume() {
        Emulator.start();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the race to start", 10000, () -> Game.raceTime > 500);

        GloftFGT2.instance.pauseApp();
        // Lets a frame already under way end before the values are sampled.
        Emulator.sleep(100);
        int time = Game.raceTime;
        int segment = Game.player.segment;
        int sub = Game.player.subPosition;
        Emulator.sleep(1000);
        assertEquals(time, Game.raceTime);
        assertEquals(segment, Game.player.segment);
        assertEquals(sub, Game.player.subPosition);

        GloftFGT2.instance.startApp();
        Emulator.frames(3);
        // At 4096 ticks a second, 800 is well under the 4096 a paused second would add.
        assertTrue(Game.raceTime > time);
        // The paused second is not added to the first frames after the resume.
        assertTrue(Game.raceTime - time < 800);
        assertFalse(GameEngine.suspended);
    }
}
