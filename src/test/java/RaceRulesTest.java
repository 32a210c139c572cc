/*
 * Calls the game's code directly on the shipped track with no frame running. Each test starts a
 * fresh race with no key held and a fixed frame time, places the player with reset and steps cars
 * with update, covering splits, laps, obstacles, nitro, traffic and the best result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a race rests on, on the shipped track. The MIDlet loads the data and is then quit
 * from its menu, so the cars here are stepped by the test alone.
 */
public class RaceRulesTest {

    @BeforeClass
    public static void loadTheGame() {
        Emulator.startAndQuit();
    }

    @Before
    public void newRace() {
        // A fresh all-zero key array, so update sees no key held until a test sets one, such as
        // the fire key's slot.
        GameEngine.keyState = new byte[24];
        GameScreen.startRace();
        // Every update here steps the same frame length, so results do not depend on timing.
        Game.frameTime = Game.toTicks(40);
    }

    private static int fork() {
        // The earlier of the two branch starts of split 0, which the test below expects to be
        // where splitAt reports the split.
        return Math.min(Game.splitLeftStart(0), Game.splitRightStart(0));
    }

    @Test
    public void splitSendsThePlayerByItsSideAndMergesBothBranches() {
        RacerCar you = Game.player;
        int fork = fork();
        assertEquals(0, Game.splitAt(fork));
        assertEquals(-1, Game.splitAt(fork + 1));

        // The sign of the fourth reset argument picks the branch: right of centre takes the right
        // branch and leaves the shortcut flag clear.
        you.reset(1, fork, 1000, 100, 100);
        assertEquals(Game.splitRightStart(0) + 1, you.segment);
        assertFalse(Game.shortcutTaken[0]);
        // The left branch is the shorter one.
        you.reset(1, fork, 1000, -100, 100);
        assertEquals(Game.splitLeftStart(0) + 1, you.segment);
        assertTrue(Game.shortcutTaken[0]);

        // The last segment of the left branch leads past the right branch to the merge.
        int leftLast = Game.splitLeftEnd(0) - 1;
        you.reset(1, leftLast, 1000, 0, 100);
        assertEquals(Game.mergeTarget(0), you.segment);
        // The right branch runs into it in line.
        int rightLast = Game.splitRightEnd(0) - 1;
        assertEquals(-1, Game.mergeAt(rightLast));
        you.reset(1, rightLast, 1000, 0, 100);
        assertEquals(Game.mergeTarget(0), you.segment);

        // Three segments into either branch is the same distance down the track.
        int intoLeft = RacerCar.trackDistance(1, Game.splitLeftStart(0) + 3, 0, 0, 0, 0);
        int intoRight = RacerCar.trackDistance(1, Game.splitRightStart(0) + 3, 0, 0, 0, 0);
        assertEquals(intoLeft, intoRight);
        // Each segment counts 1024 distance units, so a fork at segment 10 would give 13 << 10 =
        // 13312.
        assertEquals((fork + 3) << 10, intoLeft - RacerCar.trackDistance(1, 0, 0, 0, 0, 0));
    }

    @Test
    public void aLapCountsOnceAndNotAgainAfterBackingOverTheLine() {
        RacerCar you = Game.player;
        int last = Game.trackLength - 1;
        Game.raceTime = 1000;
        you.reset(0, last, 1000, 0, 100);
        assertEquals(1, you.lap);
        assertEquals(1, Game.lapsDone);
        assertEquals(1000, Game.lapStartTime);

        Game.raceTime = 2000;
        // Backing over the line from lap 1 drops the car to lap 0; crossing again must not count a
        // new lap or restart the lap clock.
        you.reset(1, 0, 10, 0, -100);
        assertEquals(0, you.lap);
        you.reset(0, last, 1000, 0, 100);
        assertEquals(1, you.lap);
        assertEquals(1, Game.lapsDone);
        assertEquals(1000, Game.lapStartTime);
        assertEquals(0, Game.bestLap);

        // The lap from 1000 to 31000 is the first timed lap, so the best becomes 30000.
        Game.raceTime = 31000;
        you.reset(1, last, 1000, 0, 100);
        assertEquals(2, Game.lapsDone);
        assertEquals(30000, Game.bestLap);
        assertFalse(Game.raceOver);
        // Crossing the line on the final lap ends the race.
        you.reset(Game.lapCount, last, 1000, 0, 100);
        assertTrue(Game.raceOver);
    }

    /**
     * A segment with a solid obstacle on the right, and the position at which the player's body
     * reaches 150 into it.
     */
    private static int placeAtObstacle(RacerCar you) {
        // Only the first cell of each segment is checked, cellsPerSegment cells apart, and the
        // first match is used.
        for (int segment = 0; segment < Game.trackLength; segment++) {
            int cell = Game.cells[segment * Game.cellsPerSegment];
            if (cell >>> 28 == 3 && (cell >> 16 & 0xF) == 0) {
                you.reset(1, segment, 100, 0, 0);
                int inner = Game.obstacleBounds[cell & 0xFFFF][0] + Game.roadHalfWidth;
                you.position = inner - you.extents[5] + 150;
                return segment;
            }
        }
        throw new AssertionError("no obstacle on the track");
    }

    @Test
    public void anObstacleCrashesThePlayerAtSpeedAndScrapesItWhenSlow() {
        RacerCar you = Game.player;
        placeAtObstacle(you);
        you.speed = Game.toSpeed(200);
        you.update(Game.frameTime);
        assertTrue(you.crashed);
        assertEquals(1, Game.crashCount);

        // The test expects startRace to zero the crash count; the player is read again so the car
        // it now holds is stepped.
        GameScreen.startRace();
        you = Game.player;
        placeAtObstacle(you);
        // 80, below the crash speed of 100, so the same hit counts as a scrape.
        you.speed = RaceConstants.CRASH_SPEED - Game.toSpeed(20);
        you.update(Game.frameTime);
        assertFalse(you.crashed);
        assertEquals(0, Game.crashCount);
        assertEquals(1, Game.hitCount);
    }

    @Test
    public void nitroFiresOnlyFromAThirdOfTheTank() {
        RacerCar you = Game.player;
        you.reset(1, 5, 0, 0, 0);
        you.speed = Game.toSpeed(100);
        // One below a third of the tank, so holding fire must not start a burst.
        RacerCar.nitro = RacerCar.maxNitro / 3 - 1;
        GameEngine.keyState[Emulator.FIRE_INDEX] = 1;
        you.update(Game.frameTime);
        assertTrue(RacerCar.nitroActive <= 0);

        RacerCar.nitro = RacerCar.maxNitro / 3;
        you.update(Game.frameTime);
        assertTrue(RacerCar.nitroActive > 0);
        assertTrue(RacerCar.nitro < RacerCar.maxNitro / 3);

        // With the tank empty the burst ends, and the car drives as one that never fired.
        GameEngine.keyState[Emulator.FIRE_INDEX] = 0;
        RacerCar.nitro = 0;
        you.update(Game.frameTime);
        assertEquals(0, RacerCar.nitroActive);
        int[] speeds = new int[2];
        for (int run = 0; run < 2; run++) {
            you.reset(1, 5, 0, 0, 0);
            you.speed = Game.toSpeed(100);
            for (int frame = 0; frame < 40; frame++) {
                you.update(Game.frameTime);
            }
            speeds[run] = you.speed;
            // The first run starts from the 0 the burst left and the second from -1; equal speeds
            // show the two drive the same.
            RacerCar.nitroActive = -1;
        }
        assertEquals(speeds[1], speeds[0]);
    }

    @Test
    public void trafficSteersBackToItsLane() {
        Game.player.reset(1, 5, 0, 0, 0);
        RacerCar car = GameScreen.traffic[0];
        // A zero spawn timer lets the first update bring this traffic car onto the road.
        Game.spawnTimer = 0;
        car.update(Game.frameTime);
        assertTrue(car.active);
        int lane = car.position;
        car.position = lane + 300;
        for (int frame = 0; frame < 75; frame++) {
            car.update(Game.frameTime);
        }
        assertTrue("at " + car.position + ", lane " + lane, Math.abs(car.position - lane) < 100);
    }

    @Test
    public void aResultReplacesTheBestOnlyWhenBetter() throws Exception {
        // Place decides first: a faster time in a worse place, or a slower one in the same place,
        // leaves the best alone, while a better place replaces the best time even when slower.
        GameScreen.bestPlace = 2;
        GameScreen.bestTime = 90000;
        Game.finishPlace = 3;
        Game.raceTime = 80000;
        GameScreen.showResults();
        Game.finishPlace = 2;
        Game.raceTime = 95000;
        GameScreen.showResults();
        assertEquals(2, GameScreen.bestPlace);
        assertEquals(90000, GameScreen.bestTime);

        Game.raceTime = 85000;
        GameScreen.showResults();
        assertEquals(85000, GameScreen.bestTime);
        Game.finishPlace = 1;
        Game.raceTime = 99000;
        GameScreen.showResults();
        assertEquals(1, GameScreen.bestPlace);
        assertEquals(99000, GameScreen.bestTime);
    }
}
