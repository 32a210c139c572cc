import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: it loads the data packs a step a frame, then runs the menu, options, race
 * and results screens, one frame per renderFrame.
 */
final class GameScreen extends Game {

    /**
     * The screen size when loading began: script rectangles are clipped to it and scaleSize
     * scales by it.
     */
    static int initialWidth;
    static int initialHeight;
    /**
     * Scratch pixels for SpriteCache: a whole screen, more than any frame it prepares.
     */
    static int[] scratchPixels;
    /**
     * Sheets for SpriteCache ids 180 to 223; no draw here asks for them.
     */
    static SpriteSheet[] hudSprites = new SpriteSheet[44];
    static StringBuffer textBuffer = new StringBuffer();
    /**
     * Speeds in mph instead of km/h.
     */
    static boolean useMph;
    /**
     * Set, texts marked useAltColor would keep their own colour; it stays clear.
     */
    static boolean altColorOff;

    // Data files, written by data/MakeData.java.
    static final String MIME_TYPES = "/0";
    static final String COSINES = "/1";
    static final String SPRITES = "/2";
    static final String SOUNDS = "/3";
    static final String RACE = "/4";
    static final String STRINGS = "/6";
    /**
     * The record store of saved progress: sound on, mph, best place (0 for none), best race
     * time in ms, and the achievements.
     */
    static final String PROGRESS = "progress";
    static final int PROGRESS_SIZE = 15;

    // Sprite ids: RacerCar draws 166, 167 and 169 through SpriteCache by number.
    static final int TRAFFIC_SPRITE = 166;
    static final int WRECK_SPRITE = 167;
    static final int ROADSIDE = 168;
    static final int SHADOW_SPRITE = 169;
    static final int LABELS = 171;
    static final int BODY = 172;
    static final int WHEELS = 173;
    static final int BRAKE_LIGHTS = 174;
    static final int EFFECTS = 175;

    static final int SOUND_COUNT = 16;
    static final int MUSIC_MENU = 0;
    static final int MUSIC_RACE = 1;

    // Scripts of "/5", the operands the code finds their events by, and the runtime text slots.
    static final int SCRIPT_MENU = 1;
    static final int SCRIPT_OPTIONS = 2;
    static final int SCRIPT_HUD = 3;
    static final int SCRIPT_RESULTS = 4;
    static final int CURSOR = 1;
    static final int NITRO_BAR = 2;
    static final int NITRO_BACK = 3;
    static final int NITRO_FLASH = 4;
    static final int ITEM = 10;
    static final int TEXT_BEST = 0;
    static final int TEXT_SOUND = 1;
    static final int TEXT_LAP = 3;
    static final int TEXT_PLACE = 4;
    static final int TEXT_SPEED = 5;
    static final int TEXT_COUNTDOWN = 6;
    static final int TEXT_RESULTS = 7;
    static final int STRING_ON = 7;
    static final int STRING_OFF = 8;
    static final int STRING_BEST = 24;

    // GameEngine key indices.
    static final int KEY_UP = 1;
    static final int KEY_DOWN = 2;
    static final int KEY_FIRE = 5;
    static final int KEY_SOFT_LEFT = 18;

    // Screens.
    static final int LOADING = 0;
    static final int MENU = 1;
    static final int OPTIONS = 2;
    static final int RACING = 3;
    static final int RESULTS = 4;
    static final int LOAD_STEPS = 6;

    static int screen = LOADING;
    static int loadStep;
    static int selection;
    /**
     * The music of the current screen.
     */
    static int music;
    static int bestPlace;
    static int bestTime;

    // The camera: projection slots from BACK segments behind the player's to SLOTS - BACK ahead.
    static final int BACK = 2;
    static final int SLOTS = 40;
    static final int FOCAL_LENGTH = 512;
    static final int CAMERA_HEIGHT = 550;
    static final int CAMERA_DEPTH = 1400;
    static final int HORIZON = 130;
    /**
     * How far a curve unit bends the road drawn ahead.
     */
    static final int CURVE_SCALE = 2;
    /**
     * The road is drawn no nearer than this depth.
     */
    static final int NEAR_DEPTH = 64;
    static final int TRAFFIC_CARS = 4;
    static final int COUNTDOWN = 3000;
    /**
     * How long the field winds down after the finish before the results.
     */
    static final int WIND_DOWN = 3000;

    static int[] slotSegment = new int[SLOTS + 1];
    static int[] roadX = new int[SLOTS + 1];
    static int[] roadY = new int[SLOTS + 1];
    static RacerCar[] traffic;
    /**
     * The racers but the player, then the traffic: the cars drawn before the player.
     */
    static RacerCar[] others;
    /**
     * The track's roadside cells as loaded; each race starts from a copy.
     */
    static int[] trackCells;
    static int countdown;
    static int windDown;
    /**
     * The achievements held when the race started.
     */
    static long raceAchievements;

    GameScreen() {
        super(null, null);
    }

    void attachDisplay(MIDlet midlet, Display display) {
        GameEngine.midlet = midlet;
        GameEngine.display = display;
    }

    /**
     * Scales a length given for the 320-pixel layout width to the drawing area.
     */
    static int scaleSize(int size) {
        return size * initialWidth / 320;
    }

    void renderFrame() {
        Graphics g = GameEngine.graphics;
        try {
            switch (screen) {
                case LOADING:
                    load(g);
                    break;
                case MENU:
                    menu(g);
                    break;
                case OPTIONS:
                    options(g);
                    break;
                case RACING:
                    race(g);
                    break;
                case RESULTS:
                    results(g);
                    break;
            }
            SoundPlayer.processQueue();
        } catch (Exception e) {
            MessageLog.logException(e);
            MessageLog.show();
        }
        MessageLog.drawMessages(g);
    }

    // ---- Start-up ---------------------------------------------------------------------------

    /**
     * One loading step a frame, each needing the ones before, under a progress bar.
     */
    private static void load(Graphics g) throws Exception {
        switch (loadStep) {
            case 0:
                initialWidth = screenWidth;
                initialHeight = screenHeight;
                scratchPixels = new int[screenWidth * screenHeight + 1];
                initEffectConfig();
                loadCosineTable(COSINES, 0, 0);
                loadMimeTypes(MIME_TYPES);
                loadChunk(STRINGS, 0);
                break;
            case 1:
                SoundPlayer.init(SOUND_COUNT);
                for (int id = 0; id < SOUND_COUNT; id++) {
                    try {
                        SoundPlayer.loadSound(SOUNDS, id, false);
                    } catch (Exception e) {
                        MessageLog.logException(e);
                    }
                }
                break;
            case 2:
                loadSprites();
                break;
            case 3:
                loadRace();
                break;
            case 4:
                SpriteCache.enableZoom(true, 0);
                prepare(TRAFFIC_SPRITE, 0, 0);
                prepare(TRAFFIC_SPRITE, 1, 0);
                prepare(WRECK_SPRITE, 4, 0);
                prepare(SHADOW_SPRITE, 0, 0);
                prepare(SHADOW_SPRITE, 3, 0);
                for (int frame = 0; frame < 3; frame++) {
                    prepare(ROADSIDE, frame, 0);
                }
                int racerSprite = carTable[0][1];
                for (int palette = 0; palette < sprites[racerSprite].paletteCount; palette++) {
                    prepare(racerSprite, 1, palette);
                    prepare(racerSprite, 3, palette);
                }
                break;
            case 5:
                loadScripts();
                loadProgress();
                showMenu();
                break;
        }
        loadStep++;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(screenWidth / 4, screenHeight / 2, screenWidth / 2 * loadStep / LOAD_STEPS, 8);
    }

    /**
     * Builds the scaled images SpriteCache draws a frame from, under the given palette.
     */
    private static void prepare(int id, int frame, int palette) {
        sprites[id].setCurrentPalette(palette);
        SpriteCache.prepareScaled(id, frame, palette);
    }

    /**
     * Block 0 of the sprite pack is the font, block 1 its character map, block 2 the sprite ids
     * of the sheets that follow.
     */
    private static void loadSprites() {
        loadResource(SPRITES);
        TextRenderer font = new TextRenderer();
        font.load(loadBytes(0), 0);
        font.loadCharMap((int[]) readObject(1));
        ScriptPlayer.sprites = new TextRenderer[] {font};
        int[] ids = (int[]) readObject(2);
        for (int k = 0; k < ids.length; k++) {
            SpriteSheet sheet = new SpriteSheet();
            sheet.load(loadBytes(3 + k), 0);
            sprites[ids[k]] = sheet;
        }
        closeStream();
        RacerCar.bodySprite = sprites[BODY];
        RacerCar.wheelSprite = sprites[WHEELS];
        RacerCar.brakeLightSprite = sprites[BRAKE_LIGHTS];
        RacerCar.effectSprite = sprites[EFFECTS];
        RacerCar.nitroAnimation = new SoundPlayer();
        labelSprite = sprites[LABELS];
    }

    /**
     * The race pack: the track arrays, its scalars, the tuning, the AI racers and the car table,
     * in the order data/MakeData.java writes them.
     */
    private static void loadRace() {
        loadResource(RACE);
        segmentCurves = (int[]) readObject(0);
        trackLength = segmentCurves.length;
        segmentSlopes = (int[]) readObject(1);
        segmentFlags = (int[]) readObject(2);
        segmentSurfaces = (int[]) readObject(3);
        byte[] gaps = (byte[]) readObject(4);
        gapSegments = new boolean[gaps.length];
        for (int s = 0; s < gaps.length; s++) {
            gapSegments[s] = gaps[s] != 0;
        }
        trackCells = (int[]) readObject(5);
        cellOffsets = (int[]) readObject(6);
        obstacleBounds = (int[][]) readObject(7);
        splitData = (int[]) readObject(8);
        splitMarkers = (int[]) readObject(9);
        surfaceColors = (int[][]) readObject(10);
        surfaceTable = (int[][]) readObject(11);
        int[] t = (int[]) readObject(12);
        cellsPerSegment = t[0];
        laneCount = t[1];
        laneWidth = t[2];
        laneStart = t[3];
        roadHalfWidth = t[4];
        shoulderWidth = t[5];
        curveRadius = t[6];
        pickupStart = t[7];
        pickupEnd = t[8];
        pickupsActive = t[9] != 0;
        t = (int[]) readObject(13);
        lapCount = t[0];
        carCount = t[1];
        gameMode = t[2];
        difficulty = t[3];
        driftEnabled = t[4] != 0;
        shadowWobble = t[5] != 0;
        cameraLag = t[6];
        cameraDeadZone = t[7];
        driftCameraLag = t[8];
        knockMin = t[9];
        knockMax = t[10];
        knockMinSpeed = toSpeed(t[11]);
        knockMaxSpeed = toSpeed(t[12]);
        steerRateLow = t[13];
        steerRateHigh = t[14];
        steerRateRange = steerRateLow - steerRateHigh;
        steerSpeedLow = toSpeed(t[15]);
        steerSpeedHigh = toSpeed(t[16]);
        angleSpeedLow = toSpeed(t[17]);
        angleSpeedHigh = toSpeed(t[18]);
        maxAngleLow = t[19];
        maxAngleHigh = t[20];
        maxAngleRange = maxAngleLow - maxAngleHigh;
        driftMinSpeed = toSpeed(t[21]);
        driftExitSpeed = toSpeed(t[22]);
        driftMaxAngle = t[23];
        driftAngleStep = t[24];
        draftSpeed = toSpeed(t[25]);
        tiltThreshold1 = t[26];
        tiltThreshold2 = t[27];
        tiltThreshold3 = t[28];
        tiltThreshold4 = t[29];
        RacerCar.minCruiseSpeed = toSpeed(t[30]);
        RacerCar.minChaseSpeed = toSpeed(t[31]);
        RacerCar.minRaceSpeed = toSpeed(t[32]);
        bobIntervals = new int[] {toTicks(t[33]), toTicks(t[34]), toTicks(t[35])};
        aiSkills = (int[]) readObject(14);
        carTable = (int[][]) readObject(15);
        closeStream();
        int[][] projection = new int[6][SLOTS];
        depthSlopes = projection[0];
        depthOffsets = projection[1];
        lateralSlopes = projection[2];
        lateralOffsets = projection[3];
        heightSlopes = projection[4];
        heightOffsets = projection[5];
    }

    // ---- Menus ------------------------------------------------------------------------------

    static void showMenu() {
        screen = MENU;
        selection = 0;
        playMusic(MUSIC_MENU);
        texts[TEXT_BEST] = bestPlace == 0 ? null
                : getStringAt(STRING_BEST) + " " + bestPlace + "/" + carCount + "  " + formatTime(bestTime);
    }

    static void playMusic(int id) {
        music = id;
        playSound(0, id, true);
    }

    /**
     * Restarting the clocks is GameEngine's; the music the pause stopped starts again.
     */
    protected void resume() {
        boolean paused = suspended;
        super.resume();
        if (paused && screen != LOADING) {
            playMusic(music);
        }
    }

    /**
     * Reads the saved options and best result; a missing or short record leaves the defaults.
     */
    static void loadProgress() throws IOException {
        byte[] data = loadRecordBytes(PROGRESS);
        if (data == null || data.length < PROGRESS_SIZE) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        SoundPlayer.setVolume(in.readBoolean() ? 100 : 0);
        useMph = in.readBoolean();
        bestPlace = in.readByte();
        bestTime = in.readInt();
        achievements = in.readLong();
    }

    static void saveProgress() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.writeBoolean(SoundPlayer.masterVolume != 0);
        out.writeBoolean(useMph);
        out.writeByte(bestPlace);
        out.writeInt(bestTime);
        out.writeLong(achievements);
        saveRecord(PROGRESS, data.toByteArray());
    }

    /**
     * Moves the script's cursor bar behind item number item.
     */
    private static void moveCursor(int script, int item) {
        seekEvent(script, ITEM + item);
        int y = posY;
        seekEvent(script, CURSOR);
        posY = y - 4;
        writeBackEvent(script, CURSOR);
    }

    /**
     * Up and down move the cursor over count items; returns true when fire or the left soft key
     * chooses.
     */
    private static boolean navigate(int count) {
        if (isJustPressed(KEY_UP)) {
            selection = (selection + count - 1) % count;
        }
        if (isJustPressed(KEY_DOWN)) {
            selection = (selection + 1) % count;
        }
        return isJustPressed(KEY_FIRE) || isJustPressed(KEY_SOFT_LEFT);
    }

    private static void menu(Graphics g) {
        if (navigate(3)) {
            if (selection == 0) {
                startRace();
                return;
            }
            if (selection == 1) {
                screen = OPTIONS;
            } else {
                GameEngine.state = -1;
            }
            selection = 0;
        }
        moveCursor(SCRIPT_MENU, selection);
        renderScript(g, SCRIPT_MENU, 0, 0);
    }

    private static void options(Graphics g) throws IOException {
        if (navigate(3)) {
            if (selection == 0) {
                SoundPlayer.setVolume(SoundPlayer.masterVolume == 0 ? 100 : 0);
                saveProgress();
            } else if (selection == 1) {
                useMph = !useMph;
                saveProgress();
            } else {
                screen = MENU;
                selection = 1;
            }
        }
        texts[TEXT_SOUND] = getStringAt(SoundPlayer.masterVolume == 0 ? STRING_OFF : STRING_ON);
        int script = screen == MENU ? SCRIPT_MENU : SCRIPT_OPTIONS;
        moveCursor(script, selection);
        renderScript(g, script, 0, 0);
    }

    // ---- Race -------------------------------------------------------------------------------

    /**
     * The player's car and carCount - 1 computer racers on the grid, the player last, traffic
     * waiting to spawn, and a countdown before the first update.
     */
    static void startRace() {
        RacerCar you = new RacerCar(0);
        player = you;
        assignCar(0, you);
        carModel = carTable[0][3];
        racers = new RacerCar[carCount];
        for (int k = 0; k < carCount - 1; k++) {
            RacerCar racer = new RacerCar();
            racer.becomeAi(k);
            racer.setAiMode(aiSkills[k * 7]);
            // The racers drive the player's car, each in a colour of its own.
            racer.paletteId = k + 1;
            racers[k] = racer;
        }
        racers[carCount - 1] = you;
        traffic = new RacerCar[TRAFFIC_CARS];
        for (int k = 0; k < TRAFFIC_CARS; k++) {
            traffic[k] = new RacerCar(2);
            assignCar(1, traffic[k]);
        }
        others = new RacerCar[carCount - 1 + TRAFFIC_CARS];
        System.arraycopy(racers, 0, others, 0, carCount - 1);
        System.arraycopy(traffic, 0, others, carCount - 1, TRAFFIC_CARS);
        racerDepth = new int[others.length];
        cells = new int[trackCells.length];
        System.arraycopy(trackCells, 0, cells, 0, cells.length);
        shortcutTaken = new boolean[splitData.length >> 2];

        RacerCar.nitro = 0;
        RacerCar.nitroActive = -1;
        RacerCar.driftCounter = 0;
        RacerCar.bannerTimer = 0;
        RacerCar.nitroAnimation.reset();
        raceOver = false;
        lapsDone = 0;
        raceTime = 0;
        lapStartTime = 0;
        bestLap = 0;
        finishPlace = 0;
        cameraAngle = 0;
        cameraCurve = 0;
        cameraYaw = 0;
        jumpCamera = false;
        jumpCameraState = 0;
        spawnTimer = RaceConstants.SPAWN_DELAY;
        brakeHint = true;
        nitroEffect = 0;
        hitCount = 0;
        crashCount = 0;
        driftRaw = 0;
        driftScore = 0;
        airDistance = 0;
        overtakeCount = 0;

        RacerCar.layoutGrid();
        RacerCar.clearKnockEffect();
        countdown = COUNTDOWN;
        windDown = 0;
        screen = RACING;
        playMusic(MUSIC_RACE);
        raceAchievements = achievements;
    }

    private static void race(Graphics g) throws IOException {
        frameTime = Math.max(1, toTicks(frameDelta));
        frameCounter++;
        shadowWobbleTimer += frameDelta;
        if (countdown > 0) {
            countdown -= frameDelta;
            if (countdown <= 0) {
                RacerCar.bannerTimer = RaceConstants.BANNER_TIME;
            }
        } else {
            if (!raceOver) {
                raceTime += frameDelta;
            }
            player.update(frameTime);
            for (int k = 0; k < racers.length - 1; k++) {
                racers[k].update(frameTime);
            }
            for (int k = 0; k < traffic.length; k++) {
                traffic[k].update(frameTime);
            }
            rank();
            if (raceOver) {
                windDown += frameDelta;
            }
        }
        // RacerCar starts the jump camera (state 1) and marks the descent (state 3).
        if (jumpCameraState == 1) {
            jumpCameraState = 2;
        } else if (jumpCameraState == 3 && player.airHeight == 0) {
            jumpCameraState = 0;
        }
        if (nitroEffect > 0) {
            nitroEffect -= frameTime;
        }
        projectRoad();
        drawRoad(g);
        drawCars();
        player.projectSprite(BACK);
        player.render();
        hud(g);
        if (windDown > WIND_DOWN) {
            showResults();
        }
    }

    /**
     * Orders the grid by distance covered: racePlace 0 leads.
     */
    static void rank() {
        int[] keys = new int[racers.length];
        for (int k = 0; k < racers.length; k++) {
            RacerCar car = racers[k];
            keys[k] = -RacerCar.trackDistance(car.lap, car.segment, car.subPosition, 0, 0, 0);
        }
        int[] order = sortIndices(keys, 0, 0);
        for (int place = 0; place < order.length; place++) {
            racers[order[place]].racePlace = place;
        }
    }

    /**
     * The segment the road continues with: at a fork the branch on the player's side.
     */
    static int nextSegment(int segment) {
        int split = splitAt(segment);
        if (split >= 0) {
            return (player.position <= 0 ? splitLeftStart(split) : splitRightStart(split)) + 1;
        }
        int merge = mergeAt(segment);
        if (merge >= 0) {
            return mergeTarget(merge);
        }
        return (segment + 1) % trackLength;
    }

    /**
     * Fills Game's projection slots from the camera behind the player: slot j is the segment
     * j - BACK ahead of the player's. Curves bend the road ahead, slopes raise it, and the
     * camera's yaw swings it about the player.
     */
    static void projectRoad() {
        RacerCar you = player;
        focalLength = FOCAL_LENGTH;
        centerX = screenWidth >> 1;
        horizonY = HORIZON;
        cameraHeight = CAMERA_HEIGHT;
        cameraDepth = CAMERA_DEPTH;
        nearPlane = 860 - CAMERA_DEPTH;
        cameraBob = jumpCameraState != 0 ? you.airHeight >> 1 : 0;

        slotSegment[BACK] = you.segment;
        for (int j = BACK; j > 0; j--) {
            slotSegment[j - 1] = (slotSegment[j] + trackLength - 1) % trackLength;
        }
        for (int j = BACK; j < SLOTS; j++) {
            slotSegment[j + 1] = nextSegment(slotSegment[j]);
        }
        roadX[BACK] = 0;
        roadY[BACK] = 0;
        int bend = 0;
        for (int j = BACK; j < SLOTS; j++) {
            roadX[j + 1] = roadX[j] + bend;
            bend -= segmentCurves[slotSegment[j]] * CURVE_SCALE;
            roadY[j + 1] = roadY[j] + rise(slotSegment[j]);
        }
        for (int j = BACK; j > 0; j--) {
            roadX[j - 1] = 0;
            roadY[j - 1] = roadY[j] - rise(slotSegment[j - 1]);
        }
        int sub = you.subPosition;
        int cameraX = roadX[BACK] + you.position;
        int cameraY = roadY[BACK] + ((roadY[BACK + 1] - roadY[BACK]) * sub >> 10) + CAMERA_HEIGHT + cameraBob;
        int yawTangent = tan(cameraYaw);
        for (int j = 0; j < SLOTS; j++) {
            int z = ((j - BACK) << 10) - sub + CAMERA_DEPTH;
            depthSlopes[j] = FIXED_ONE;
            depthOffsets[j] = z;
            lateralOffsets[j] = roadX[j] - cameraX - fixedMul(z - CAMERA_DEPTH, yawTangent);
            lateralSlopes[j] = (roadX[j + 1] - roadX[j] - fixedMul(1024, yawTangent)) << 2;
            heightOffsets[j] = roadY[j] - cameraY;
            heightSlopes[j] = (roadY[j + 1] - roadY[j]) << 2;
        }
    }

    /**
     * Height gained over a segment: its length times the sine of its slope.
     */
    private static int rise(int segment) {
        return cos(segmentSlopes[segment] - ANGLE_90) >> 2;
    }

    private static int leftLimit(int segment) {
        return -roadHalfWidth + (segmentFlags[segment] & 1) * laneWidth;
    }

    private static int rightLimit(int segment) {
        return roadHalfWidth - (segmentFlags[segment] >> 1 & 1) * laneWidth;
    }

    /**
     * Sky, then each segment from the farthest to the nearest: roadside ground, kerbs, the road
     * and the objects beside it.
     */
    private static void drawRoad(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x6080C0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int j = SLOTS - 1; j >= 0; j--) {
            int segment = slotSegment[j];
            int start = Math.max(0, NEAR_DEPTH - depthOffsets[j]);
            if (start >= 1024) {
                break;
            }
            int[] near = roadPoint(j, start);
            int[] far = roadPoint(j, 1024);
            if (far[1] < near[1]) {
                int[] ground = surfaceColors[surfaceTable[segmentSurfaces[segment << 1]][12]];
                int[] road = surfaceColors[segmentSurfaces[(segment << 1) + 1]];
                g.setColor(ground[segment & 1]);
                g.fillRect(0, far[1], screenWidth, near[1] - far[1]);
                if (!gapSegments[segment]) {
                    g.setColor(road[1]);
                    fillQuad(g, near, far, leftLimit(segment) - 60, rightLimit(segment) + 60);
                    g.setColor(road[0]);
                    fillQuad(g, near, far, leftLimit(segment), rightLimit(segment));
                }
                drawRoadside(j, segment);
            }
        }
    }

    /**
     * Screen x, y and the pixels per 4096 world units at sub-unit sub of slot j.
     */
    private static int[] roadPoint(int j, int sub) {
        int z = depthOffsets[j] + sub;
        int x = lateralOffsets[j] + fixedRound(lateralSlopes[j] * sub);
        int y = heightOffsets[j] + fixedRound(heightSlopes[j] * sub);
        return new int[] {centerX + x * focalLength / z, horizonY - y * focalLength / z,
                (focalLength << 12) / z};
    }

    /**
     * The band between two road points, from lateral offset left to right.
     */
    private static void fillQuad(Graphics g, int[] near, int[] far, int left, int right) {
        int nearLeft = near[0] + (left * near[2] >> 12);
        int nearRight = near[0] + (right * near[2] >> 12);
        int farLeft = far[0] + (left * far[2] >> 12);
        int farRight = far[0] + (right * far[2] >> 12);
        g.fillTriangle(nearLeft, near[1], nearRight, near[1], farRight, far[1]);
        g.fillTriangle(nearLeft, near[1], farRight, far[1], farLeft, far[1]);
    }

    /**
     * The obstacles, live pickups and fork sign of the segment in slot j, at its middle.
     */
    private static void drawRoadside(int j, int segment) {
        if (depthOffsets[j] + 512 < NEAR_DEPTH) {
            return;
        }
        int[] middle = roadPoint(j, 512);
        int scale = ((860 - nearPlane) << 12) / (depthOffsets[j] + 512);
        for (int c = 0; c < cellsPerSegment; c++) {
            int cell = cells[segment * cellsPerSegment + c];
            int type = cell >>> 28;
            if (type == 3 || type == 12 && pickupsActive) {
                int[] bounds = obstacleBounds[cell & 0xFFFF];
                int out = (bounds[0] + bounds[1] >> 1) + cellOffsets[segment * cellsPerSegment + c];
                int x = (cell >> 16 & 0xF) != 0 ? leftLimit(segment) - out : rightLimit(segment) + out;
                SpriteCache.drawSprite(ROADSIDE, type == 3 ? 0 : 1, scale,
                        middle[0] + (x * middle[2] >> 12), middle[1], 0);
            }
        }
        for (int k = 0; k < splitMarkers.length; k++) {
            if (splitMarkers[k] == segment) {
                SpriteCache.drawSprite(ROADSIDE, 2, scale,
                        middle[0] + ((rightLimit(segment) + shoulderWidth) * middle[2] >> 12), middle[1], 0);
            }
        }
    }

    /**
     * Projects the racers and the active traffic found on the camera's path and draws them from
     * the smallest (farthest) to the largest.
     */
    private static void drawCars() {
        RacerCar[] cars = others;
        int[] scales = new int[cars.length];
        for (int k = 0; k < cars.length; k++) {
            RacerCar car = cars[k];
            car.drawIndex = -1;
            scales[k] = -1;
            for (int j = 0; j < SLOTS && car.active; j++) {
                if (slotSegment[j] == car.segment && car.projectSprite(j)) {
                    car.drawIndex = k;
                    racerDepth[k] = depthOffsets[j] + car.subPosition;
                    scales[k] = car.screenScale;
                    break;
                }
            }
        }
        int[] order = sortIndices(scales, 0, 0);
        for (int k = 0; k < order.length; k++) {
            if (scales[order[k]] >= 0) {
                cars[order[k]].render();
            }
        }
    }

    private static void hud(Graphics g) {
        texts[TEXT_LAP] = Math.max(1, Math.min(player.lap, lapCount)) + "/" + lapCount;
        texts[TEXT_PLACE] = (player.racePlace + 1) + "/" + racers.length;
        int kmh = toKmh(player.speed);
        texts[TEXT_SPEED] = String.valueOf(useMph ? kmh * 5 / 8 : kmh);
        texts[TEXT_COUNTDOWN] = countdown > 0 ? String.valueOf(countdown / 1000 + 1) : null;
        seekEvent(SCRIPT_HUD, NITRO_BACK);
        int width = boxWidth * RacerCar.nitro / RacerCar.maxNitro;
        setBar(NITRO_BAR, width, nitroEffect <= 0);
        setBar(NITRO_FLASH, width, nitroEffect > 0);
        renderScript(g, SCRIPT_HUD, 0, 0);
    }

    private static void setBar(int operand, int width, boolean shown) {
        seekEvent(SCRIPT_HUD, operand);
        boxWidth = width;
        visible = shown;
        writeBackEvent(SCRIPT_HUD, operand);
    }

    // ---- Results ----------------------------------------------------------------------------

    /**
     * Saves the progress when the race beat the best result (a better place, or the same place
     * in less time) or earned an achievement.
     */
    static void showResults() throws IOException {
        if (bestPlace == 0 || finishPlace < bestPlace || finishPlace == bestPlace && raceTime < bestTime) {
            bestPlace = finishPlace;
            bestTime = raceTime;
            saveProgress();
        } else if (achievements != raceAchievements) {
            saveProgress();
        }
        screen = RESULTS;
        texts[TEXT_RESULTS] = finishPlace + "/" + racers.length;
        texts[TEXT_RESULTS + 1] = formatTime(raceTime);
        texts[TEXT_RESULTS + 2] = formatTime(bestLap);
        texts[TEXT_RESULTS + 3] = String.valueOf(crashCount);
        texts[TEXT_RESULTS + 4] = String.valueOf(driftScore);
        // A speed of 1 km/h covers 32 sub-units a second, so a metre is 115.2 sub-units.
        texts[TEXT_RESULTS + 5] = airDistance * 10 / 1152 + " m";
        texts[TEXT_RESULTS + 6] = String.valueOf(overtakeCount);
        texts[TEXT_RESULTS + 7] = String.valueOf(player.pickupScore);
        playMusic(MUSIC_MENU);
    }

    private static void results(Graphics g) {
        renderScript(g, SCRIPT_RESULTS, 0, 0);
        if (isJustPressed(KEY_FIRE) || isJustPressed(KEY_SOFT_LEFT)) {
            showMenu();
        }
    }

    /**
     * Minutes, seconds and hundredths: 83456 ms gives "1:23.45".
     */
    static String formatTime(int ms) {
        int hundredths = ms / 10 % 100;
        int seconds = ms / 1000 % 60;
        return ms / 60000 + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (hundredths < 10 ? "0" : "") + hundredths;
    }
}
