/**
 * The race model every RacerCar reads: track, camera projection, race state, tuning and the
 * counters the cars keep. Track, car and tuning arrays come from the race pack, loaded by
 * GameScreen. Units: 1024 sub-units a segment, lateral world units, ticks (4096 a second),
 * speeds from toSpeed and angles of 2048 steps a turn.
 */
abstract class Game extends ScriptPlayer {

    // Track: per-segment arrays, indexed by segment; branches of a split are stored in line.
    static int trackLength;
    /**
     * Signed bend per segment: above 0 bends left and pushes cars outward to the right.
     */
    static int[] segmentCurves;
    static int[] segmentSlopes;
    /**
     * Bits 0 and 1 close the outer left or right lane, bits 2-3 and 4-5 widen the left or right
     * side by shoulders, and bit 6 keeps racers out of the centre band.
     */
    static int[] segmentFlags;
    /**
     * Two per segment: the roadside kind (a row of surfaceTable), then the road's surfaceColors
     * row.
     */
    static int[] segmentSurfaces;
    /**
     * True where a segment has no ground.
     */
    static boolean[] gapSegments;
    static int cellsPerSegment;
    /**
     * Roadside objects, cellsPerSegment a segment: type in bits 28-31 (3 solid, 12 pickup, 9
     * taken), bits 16-19 set for the left side, obstacleBounds index in the low bits.
     */
    static int[] cells;
    static int[] cellOffsets;
    /**
     * {inner, outer, kind} measured outward from the road limit; kind 0 solid, 1 collectible.
     */
    static int[][] obstacleBounds;
    static boolean pickupsActive;
    static int pickupStart;
    static int pickupEnd;
    static int laneCount;
    static int laneWidth;
    static int laneStart;
    static int roadHalfWidth;
    static int shoulderWidth;
    static int curveRadius;
    /**
     * Four entries a split: left branch start and end, right branch start and end. The branches
     * hold the segments strictly between start and end; the start of the first is the fork.
     */
    static int[] splitData;
    /**
     * The segment of the sign before each fork.
     */
    static int[] splitMarkers;
    static boolean[] shortcutTaken;
    /**
     * Per surfaceColors row: spray or fill colour, then edge colour.
     */
    static int[][] surfaceColors;
    /**
     * Per roadside kind: [6] speed loss percent over [7] ticks, [8] speed cap cut percent, [9]
     * friction percent, [10] coasting loss cut percent, [12] surface kind and colour row.
     */
    static int[][] surfaceTable;

    // Camera and projection, filled by GameScreen each frame.
    static int cameraAngle;
    static int cameraCurve;
    static int cameraYaw;
    static int cameraLag;
    static int cameraDeadZone;
    static int driftCameraLag;
    static boolean jumpCamera;
    static int jumpCameraState;
    static boolean bigJump;
    static boolean airborneFlag;
    /**
     * Per projection slot: depth, lateral offset and height of the road against the camera,
     * each as a 12-bit slope per sub-unit plus the value at the start of the segment.
     */
    static int[] depthSlopes;
    static int[] depthOffsets;
    static int[] lateralSlopes;
    static int[] lateralOffsets;
    static int[] heightSlopes;
    static int[] heightOffsets;
    static int focalLength;
    static int centerX;
    static int horizonY;
    static int nearPlane;
    static int cameraHeight;
    static int cameraBob;
    static int cameraDepth;
    /**
     * Depth of each drawn car, indexed by its drawIndex.
     */
    static int[] racerDepth;

    // Race state.
    /**
     * Every racer of the grid, the player last; traffic is kept apart.
     */
    static RacerCar[] racers;
    static RacerCar player;
    static RacerCar targetRacer;
    static boolean raceOver;
    static int lapCount;
    static int gameMode;
    static int difficulty;
    static int carCount;
    static int carModel;
    static boolean driftEnabled;
    static boolean shadowWobble;
    static boolean brakeHint;
    static int spawnTimer;
    static int frameTime;
    static int frameCounter;
    static int shadowWobbleTimer;
    /**
     * No tutorial, scripted level, challenge or touch input exists in this build, so these keep
     * their defaults.
     */
    static int levelType;
    static boolean tutorial;
    static int scriptPhase;
    static boolean challengeActive;
    static Input pendingInput;

    /**
     * Race clock in milliseconds, the time the current lap started, the best lap, and the
     * highest lap the player has reached.
     */
    static int raceTime;
    static int lapStartTime;
    static int bestLap;
    static int lapsDone;
    /**
     * The player's place, from 1, once the race is over.
     */
    static int finishPlace;
    /**
     * Ticks left of the nitro flash on the HUD.
     */
    static int nitroEffect;
    /**
     * One bit per achievement earned.
     */
    static long achievements;

    // Counters the cars keep during a race.
    static int driftTime;
    static int driftRaw;
    static int driftScore;
    static int driftDistance;
    static int driftDistanceTotal;
    static int airDistance;
    static int jumpCount;
    static int hitCount;
    static int crashCount;
    static boolean overtakeAwarded;
    static int overtakeCount;
    static int overtakeTotal;
    static int cleanRecoveries;
    static boolean recoveryDone;
    static int wallHits;
    static int topSpeedTime;
    static int challengeTopSpeedTime;
    static int totalTopSpeedTime;
    static int challengeDriftTime;
    static int totalDriftTime;
    static int offRoadTime;
    static int multiplayerTime;
    static boolean multiplayerAward;
    static int gear3Time;
    static int gear4Time;
    static int gear5Time;
    static int trafficCount;
    static boolean trafficSpawned;
    static int curveSum;
    static int slopeSum;

    // Tuning, from the race pack.
    /**
     * Seven entries a racer: AI mode, percent of the speed cap, percent of the coasting loss.
     */
    static int[] aiSkills;
    static int[] bobIntervals;
    static int knockMin;
    static int knockMax;
    static int knockMinSpeed;
    static int knockMaxSpeed;
    static int steerRateLow;
    static int steerRateHigh;
    static int steerRateRange;
    static int steerSpeedLow;
    static int steerSpeedHigh;
    static int angleSpeedLow;
    static int angleSpeedHigh;
    static int maxAngleLow;
    static int maxAngleHigh;
    static int maxAngleRange;
    static int driftMinSpeed;
    static int driftExitSpeed;
    static int driftMaxAngle;
    static int driftAngleStep;
    static int draftSpeed;
    static int tiltThreshold1;
    static int tiltThreshold2;
    static int tiltThreshold3;
    static int tiltThreshold4;
    /**
     * One row per car: palette, sprite, overlay sprite (-1 for none), model, top speed and
     * speed with nitro in km/h, coasting loss, steering force, drift entry speed in km/h, the 12
     * extents, then the gear count followed by each gear's top speed in km/h and its ratio.
     */
    static int[][] carTable;

    /**
     * Sprite sheets by id.
     */
    static SpriteSheet[] sprites = new SpriteSheet[224];
    static SpriteSheet labelSprite;

    /**
     * An input event by its code; 0xcb fires the nitro. No input here makes one.
     */
    static final class Input {
        int code;
    }

    Game(Object midlet, Object display) {
        super(midlet, display);
    }

    /**
     * One km/h is 1024 speed units.
     */
    static int toSpeed(int kmh) {
        return kmh << 10;
    }

    static int toKmh(int speed) {
        return speed >> 10;
    }

    static int toTicks(int ms) {
        return (ms << 12) / 1000;
    }

    /**
     * Moves from a toward b by t, a 12-bit fraction.
     */
    static int interpolate(int a, int b, int t) {
        return a + (int) (((long) (b - a) * t) >> 12);
    }

    static int splitLeftStart(int split) {
        return splitData[split << 2];
    }

    static int splitLeftEnd(int split) {
        return splitData[(split << 2) + 1];
    }

    static int splitRightStart(int split) {
        return splitData[(split << 2) + 2];
    }

    static int splitRightEnd(int split) {
        return splitData[(split << 2) + 3];
    }

    /**
     * The first segment after both branches.
     */
    static int mergeTarget(int split) {
        return Math.max(splitLeftEnd(split), splitRightEnd(split));
    }

    /**
     * The split whose fork is this segment, or -1.
     */
    static int splitAt(int segment) {
        for (int split = 0; splitData != null && split < splitData.length >> 2; split++) {
            if (segment == Math.min(splitLeftStart(split), splitRightStart(split))) {
                return split;
            }
        }
        return -1;
    }

    /**
     * The split whose branch ends on this segment while the next segment in line is not the road
     * after the merge, or -1.
     */
    static int mergeAt(int segment) {
        for (int split = 0; splitData != null && split < splitData.length >> 2; split++) {
            int target = mergeTarget(split);
            if (segment == splitLeftEnd(split) - 1 && splitLeftEnd(split) != target
                    || segment == splitRightEnd(split) - 1 && splitRightEnd(split) != target) {
                return split;
            }
        }
        return -1;
    }

    /**
     * Where the fork falls on the line that counts only the shorter branch of each earlier split;
     * a segment d into either branch lies d beyond it.
     */
    static int splitLeftOffset(int split) {
        int offset = Math.min(splitLeftStart(split), splitRightStart(split));
        for (int earlier = 0; earlier < split; earlier++) {
            offset -= Math.min(splitLeftEnd(earlier) - splitLeftStart(earlier),
                    splitRightEnd(earlier) - splitRightStart(earlier));
        }
        return offset;
    }

    static int splitRightOffset(int split) {
        return splitLeftOffset(split);
    }

    /**
     * A parameter of the surface beside the road; both sides of a segment share its roadside
     * kind.
     */
    static int surfaceParam(int side, int segment, int param) {
        return surfaceTable[segmentSurfaces[segment << 1]][param];
    }

    /**
     * The body angle a drift settles at on this segment, with the sign of its curve.
     */
    static int segmentDrift(int segment) {
        return segmentCurves[segment] << 2;
    }

    static int withCellType(int cell, int type) {
        return (cell & 0x0FFFFFFF) | (type << 28);
    }

    /**
     * Only the chase view exists.
     */
    static int viewMode() {
        return 0;
    }

    /**
     * Called on every lap change of the player. Steps back and repeats are ignored; each new lap
     * records its time, shows the lap banner, and the lap after the last ends the race.
     */
    static void lapCompleted() {
        if (player.lap <= lapsDone) {
            return;
        }
        lapsDone = player.lap;
        if (lapsDone > 1) {
            int lapTime = raceTime - lapStartTime;
            if (bestLap == 0 || lapTime < bestLap) {
                bestLap = lapTime;
            }
        }
        lapStartTime = raceTime;
        RacerCar.bannerTimer = RaceConstants.BANNER_TIME;
        if (lapsDone > lapCount) {
            raceOver = true;
            finishPlace = player.racePlace + 1;
        }
    }

    /**
     * Copies a car definition from carTable into the car.
     */
    static void assignCar(int carSlot, RacerCar car) {
        int[] def = carTable[carSlot];
        car.carSlot = carSlot;
        car.paletteId = def[0];
        car.spriteId = def[1];
        car.overlaySpriteId = def[2];
        car.maxSpeed = toSpeed(def[4]);
        car.topSpeed = toSpeed(def[5]);
        car.coastLoss = def[6];
        car.steerForce = def[7];
        car.driftEntrySpeed = toSpeed(def[8]);
        car.extents = new int[12];
        System.arraycopy(def, 9, car.extents, 0, 12);
        int gears = def[21];
        car.gearSpeeds = new int[gears];
        car.gearRatios = new int[gears];
        for (int gear = 0; gear < gears; gear++) {
            car.gearSpeeds[gear] = toSpeed(def[22 + gear]);
            car.gearRatios[gear] = def[22 + gears + gear];
        }
    }

    static void playSound(int channel, int soundId, boolean loop) {
        SoundPlayer.playLooped(channel, soundId, loop ? 0 : 1, 0, 0);
    }

    /**
     * Only the length reaches the device; the shake and strength values have no use here.
     */
    static void vibrate(int duration, int shakeX, int shakeY, int strength) {
        GameEngine.vibrate(duration);
    }

    /**
     * Draws item baseFrame + value with its top left at (x, y).
     */
    static void drawNumber(SpriteSheet sprite, int baseFrame, int value, int x, int y) {
        sprite.drawFrame(GameEngine.graphics, baseFrame + value, x, y, 0, 0, 0);
    }

    static void awardAchievement(int id) {
        achievements |= 1L << id;
    }

    /**
     * Starts the nitro flash on the HUD.
     */
    static void startNitroEffect(int kind) {
        nitroEffect = toTicks(500);
    }
}
