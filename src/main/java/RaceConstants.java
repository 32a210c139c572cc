/**
 * Race tuning shared by every car. Times are in ticks (4096 a second), speeds in Game.toSpeed
 * units, angles in GameEngine steps (2048 a turn) and scales in 12-bit fixed point.
 */
interface RaceConstants {
    /**
     * Hold after a knock, and twice the length of the knock effect it shows.
     */
    int KNOCK_TIME = 2048;
    /**
     * Length of a crash; the first third draws the wreck frames.
     */
    int CRASH_TIME = 3 * 4096;
    /**
     * A crashed car shows its normal icon above CRASH_WRECK_TIME, the wreck between the two, and the
     * raised, flipped icon below CRASH_FLIP_TIME.
     */
    int CRASH_WRECK_TIME = 8192;
    int CRASH_FLIP_TIME = 4096;
    /**
     * The last part of a crash, in which racers stand still and the player brakes.
     */
    int CRASH_STOP_TIME = 4096;
    /**
     * Steering lock after steering into a racer.
     */
    int STUN_TIME = 2048;
    /**
     * Curve push stays off this long after a wall scrape unless the player steers.
     */
    int BUMP_TIME = 2048;
    int GHOST_TIME = 4096;
    /**
     * The player's first body bob after a reset.
     */
    int FIRST_BOB_TIME = 4096;
    /**
     * Life of each post-race skid mark; SKID_SPACING spaces them.
     */
    int SKID_LIFE = 4096;
    int SKID_SPACING = 1024;
    /**
     * Wheel spray time after braking or drift steering; skids are laid in its first
     * SKID_TIME ticks.
     */
    int SPRAY_TIME = 3072;
    int SKID_TIME = 1024;
    /**
     * Bound of the drift timer.
     */
    int DRIFT_LIMIT = 2048;
    /**
     * Length of the start and lap banner.
     */
    int BANNER_TIME = 4096;
    /**
     * Time between traffic spawns.
     */
    int SPAWN_DELAY = 5 * 4096;
    /**
     * Traffic speed change per second.
     */
    int TRAFFIC_SPEED_RATE = Game.toSpeed(40);
    /**
     * Traffic spawns between these speeds, the fastest in the outer lanes.
     */
    int START_SPEED_HI = Game.toSpeed(130);
    int START_SPEED_LO = Game.toSpeed(70);
    /**
     * Above this speed a deep hit on a roadside obstacle is a crash, below it a scrape.
     */
    int CRASH_SPEED = Game.toSpeed(100);
    /**
     * Drop in slope between two segments that launches a car from a crest.
     */
    int CREST_SLOPE = 30;
    /**
     * The sharpest curve and the top speed, which scale the outward push in a curve.
     */
    int CURVE_REF = 40;
    int SPEED_REF = Game.toSpeed(250);
    /**
     * Cars drawn smaller than this scale use their rear frame.
     */
    int SIDE_VIEW_SCALE = 2048;
    /**
     * Depth gap to the player under which a car counts as alongside and shows its side frame.
     */
    int SIDE_VIEW_DEPTH = 600;
}
