/*
 * Drives a whole race through the running MIDlet by holding steering keys, then checks the
 * results, the best result in the menu and that a fresh JVM shows it too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class RaceTest {

    /**
     * Key now held, 0 for none; steer releases it before pressing another, so at most one steering
     * key is down.
     */
    private static int held;

    private static void steer(int keyCode) {
        if (held != keyCode) {
            if (held != 0) {
                GloftFGT2.engine.keyReleased(held);
            }
            if (keyCode != 0) {
                GloftFGT2.engine.keyPressed(keyCode);
            }
            held = keyCode;
        }
    }

    /**
     * Races from the menu to the results, steering the heading toward the road's centre; the
     * result is the best yet, so a fresh start shows it in the menu.
     */
    @Test
    public void aRaceRunsFromTheMenuToTheResultsAndIsKept() throws Exception {
        File home = Emulator.startWithFileStore();
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.RACING, GameScreen.screen);
        long end = System.currentTimeMillis() + 240000;
        while (GameScreen.screen == GameScreen.RACING && System.currentTimeMillis() < end) {
            RacerCar you = Game.player;
            // The wanted heading points back toward the centre, a quarter of the offset and at
            // most 60 either way; at position 200 it is -50, so a heading of -30, more than 8
            // above it, holds LEFT.
            int wanted = Math.max(-60, Math.min(60, -you.position / 4));
            steer(you.heading > wanted + 8 ? Emulator.LEFT : you.heading < wanted - 8 ? Emulator.RIGHT : 0);
            Emulator.sleep(40);
        }
        steer(0);
        assertEquals(GameScreen.RESULTS, GameScreen.screen);
        assertEquals(Game.lapCount + 1, Game.lapsDone);
        assertTrue("place " + Game.finishPlace, Game.finishPlace >= 1 && Game.finishPlace <= 6);
        assertTrue(Game.bestLap > 0 && Game.bestLap < Game.raceTime);

        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.MENU, GameScreen.screen);
        String best = ScriptPlayer.getStringAt(GameScreen.STRING_BEST) + " " + Game.finishPlace + "/6  "
                + GameScreen.formatTime(Game.raceTime);
        assertEquals(best, ScriptPlayer.texts[GameScreen.TEXT_BEST]);
        assertEquals("sound true, mph false, " + best, Emulator.restart(home));
    }
}
