import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data files into the directory named by the first argument, in GameEngine's
 * formats. The build runs it before packaging, so the data always matches the code that reads it.
 * The art is placeholder: every sprite module is one plain opaque colour, font glyphs are boxes
 * and every sound is a silent MIDI file.
 *
 * Files: "/0" MIME types, "/1" cosine table, "/2" sprites, "/3" sounds, "/4" race, "/5" screen
 * scripts, "/6" English strings. GameScreen reads them in that order of need.
 */
public class MakeData {

    // Sprite ids, as GameScreen and RacerCar use them.
    static final int BANNER = 0;
    static final int TRAFFIC = 166;
    static final int WRECK = 167;
    static final int ROADSIDE = 168;
    static final int SHADOW = 169;
    static final int FLAME = 170;
    static final int LABELS = 171;
    static final int BODY = 172;
    static final int WHEELS = 173;
    static final int BRAKE_LIGHTS = 174;
    static final int EFFECTS = 175;
    static final int RACER = 176;

    // Strings, by id.
    static final String[] STRINGS = {
        "RACER", "Race", "Options", "Quit", "Sound", "Units", "Back", "On", "Off",
        "%mphkm/h", "mph", "Lap", "Pos", "Nitro", "Results", "Place", "Time", "Best lap",
        "Crashes", "Drift score", "Air distance", "Close passes", "Pickups", "Press fire", "Best"
    };
    static final int S_TITLE = 0, S_RACE = 1, S_SOUND = 4, S_UNITS = 5,
            S_BACK = 6, S_KMH = 9, S_LAP = 11, S_POS = 12, S_NITRO = 13, S_RESULTS = 14,
            S_PLACE = 15, S_PRESS_FIRE = 23;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(dir, "0", mimeTable());
        write(dir, "1", pack(cosineTable()));
        write(dir, "2", pack(sprites()));
        write(dir, "3", pack(sounds()));
        write(dir, "4", pack(race()));
        write(dir, "5", pack(scripts()));
        write(dir, "6", pack(new byte[][] {stored(stringTable(STRINGS))}));
    }

    // ---- Containers -------------------------------------------------------------------------

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (i << 3));
        }
    }

    /**
     * A pack of one segment: block count, segment count 1, first block 0, then one offset per
     * block and one for the end, counted from the start of the file, then the blocks.
     */
    static byte[] pack(byte[][] blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, blocks.length, 2);
        le(out, 1, 2);
        le(out, 0, 2);
        int offset = 6 + 4 * (blocks.length + 1);
        for (byte[] block : blocks) {
            le(out, offset, 4);
            offset += block.length;
        }
        le(out, offset, 4);
        for (byte[] block : blocks) {
            out.writeBytes(block);
        }
        return out.toByteArray();
    }

    /**
     * A block stored as it is: mode byte 0, then the payload.
     */
    static byte[] stored(byte[] payload) {
        return stored(0, payload);
    }

    static byte[] stored(int mode, byte[] payload) {
        byte[] block = new byte[payload.length + 1];
        block[0] = (byte) mode;
        System.arraycopy(payload, 0, block, 1, payload.length);
        return block;
    }

    /**
     * A typed int[]: code 0x2A (32-bit elements, 16-bit count).
     */
    static byte[] ints(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        intArray(out, values);
        return stored(out.toByteArray());
    }

    static void intArray(ByteArrayOutputStream out, int[] values) {
        out.write(0x2A);
        le(out, values.length, 2);
        for (int value : values) {
            le(out, value, 4);
        }
    }

    /**
     * A typed int[][]: code 0x2E (2-D, int rows, 16-bit count), then each row as an int[].
     */
    static byte[] intRows(int[][] rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x2E);
        le(out, rows.length, 2);
        for (int[] row : rows) {
            intArray(out, row);
        }
        return stored(out.toByteArray());
    }

    /**
     * A typed byte[]: code 0x08 (16-bit count).
     */
    static byte[] bytes(byte[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x08);
        le(out, values.length, 2);
        out.writeBytes(values);
        return stored(out.toByteArray());
    }

    /**
     * A string table: the count, each string's end offset, then the UTF-8 bytes.
     */
    static byte[] stringTable(String[] strings) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, strings.length, 4);
        for (String s : strings) {
            text.writeBytes(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            le(out, text.size(), 4);
        }
        out.writeBytes(text.toByteArray());
        return out.toByteArray();
    }

    /**
     * Not a pack: a count, then each MIME type as a length and its ASCII bytes. A sound's mode
     * byte indexes it.
     */
    static byte[] mimeTable() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] midi = "audio/midi".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        out.write(1);
        out.write(midi.length);
        out.writeBytes(midi);
        return out.toByteArray();
    }

    /**
     * Block 0: cos over a quarter turn of 512 steps, 4096 being 1.0. Block 1 is read and dropped
     * by GameEngine.loadCosineTable: an empty byte[].
     */
    static byte[][] cosineTable() {
        int[] table = new int[513];
        for (int i = 0; i < table.length; i++) {
            table[i] = (int) Math.round(4096 * Math.cos(2 * Math.PI * i / 2048));
        }
        return new byte[][] {ints(table), stored(new byte[] {0, 0})};
    }

    /**
     * Sixteen sounds, each a MIDI file with one empty track; mode byte 0 is "audio/midi".
     */
    static byte[][] sounds() {
        byte[] silence = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        byte[][] blocks = new byte[16][];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = stored(0, silence);
        }
        return blocks;
    }

    // ---- Sprite sheets ------------------------------------------------------------------------

    /**
     * A sprite sheet: image modules of one palette colour each, invisible boxes for anchor
     * points, frames of placed modules, animations of timed frames, and palettes.
     */
    static class Sheet {
        final List<int[]> modules = new ArrayList<>();
        final List<int[]> placements = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> steps = new ArrayList<>();
        final List<int[]> animations = new ArrayList<>();
        final int[][] palettes;

        Sheet(int[]... palettes) {
            this.palettes = palettes;
        }

        /**
         * A w x h box of palette colour index colour.
         */
        int box(int w, int h, int colour) {
            modules.add(new int[] {0, w, h, colour});
            return modules.size() - 1;
        }

        /**
         * A box that is measured but never drawn.
         */
        int invisible(int w, int h) {
            modules.add(new int[] {0xFD, w, h, 0});
            return modules.size() - 1;
        }

        /**
         * A frame of placements given as module, x, y triples.
         */
        int frame(int... triples) {
            frames.add(new int[] {triples.length / 3, placements.size()});
            for (int i = 0; i < triples.length; i += 3) {
                placements.add(new int[] {triples[i], triples[i + 1], triples[i + 2]});
            }
            return frames.size() - 1;
        }

        /**
         * An animation of frame, time pairs; a time unit lasts 40 ticks.
         */
        int animation(int... pairs) {
            animations.add(new int[] {pairs.length / 2, steps.size()});
            for (int i = 0; i < pairs.length; i += 2) {
                steps.add(new int[] {pairs[i], pairs[i + 1]});
            }
            return animations.size() - 1;
        }

        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            le(out, 0, 2);
            le(out, 0, 4);
            le(out, modules.size(), 2);
            for (int[] m : modules) {
                out.write(m[0]);
                le(out, m[1], 2);
                le(out, m[2], 2);
            }
            le(out, placements.size(), 2);
            for (int[] p : placements) {
                out.write(p[0]);
                le(out, p[1], 2);
                le(out, p[2], 2);
                out.write(0);
            }
            le(out, frames.size(), 2);
            for (int[] f : frames) {
                out.write(f[0]);
                le(out, f[1], 2);
            }
            le(out, steps.size(), 2);
            for (int[] s : steps) {
                out.write(s[0]);
                out.write(s[1]);
                le(out, 0, 2);
                le(out, 0, 2);
                out.write(0);
            }
            le(out, animations.size(), 2);
            for (int[] a : animations) {
                out.write(a[0]);
                le(out, a[1], 2);
            }
            // ARGB8888 palettes, then the modules' pixels run-length coded (encoding 0x27F1: a
            // byte 128 + n is followed by the colour index of n pixels).
            le(out, 0x8888, 2);
            out.write(palettes.length);
            out.write(palettes[0].length);
            for (int[] palette : palettes) {
                for (int colour : palette) {
                    le(out, 0xFF000000 | colour, 4);
                }
            }
            le(out, 0x27F1, 2);
            for (int[] m : modules) {
                ByteArrayOutputStream runs = new ByteArrayOutputStream();
                for (int left = m[0] == 0 ? m[1] * m[2] : 0; left > 0; left -= 127) {
                    runs.write(128 + Math.min(left, 127));
                    runs.write(m[3]);
                }
                le(out, runs.size(), 2);
                out.writeBytes(runs.toByteArray());
            }
            return out.toByteArray();
        }
    }

    /**
     * A car body of w x h standing on (0, 0), leaning by lean pixels, with a window on top.
     */
    static int[] carBody(int body, int window, int w, int h, int lean) {
        return new int[] {body, -w / 2 + lean, -h, window, -w / 2 + w / 5 + 2 * lean, -h + 4};
    }

    static int[] concat(int[]... parts) {
        int length = 0;
        for (int[] part : parts) {
            length += part.length;
        }
        int[] all = new int[length];
        int at = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    /**
     * Block 0 is the font, block 1 its character map, block 2 the sprite ids of the sheets in
     * blocks 3 and up. Frames that SpriteCache scales (traffic, wreck, roadside, shadow and
     * racers) cover their whole bounding box and use no pure white: MicroEmulator cannot tell
     * SpriteCache the device's magenta, so it keys out white instead.
     */
    static byte[][] sprites() {
        List<byte[]> blocks = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        blocks.add(stored(font().bytes()));
        blocks.add(ints(charMap()));
        blocks.add(null);

        // Start and lap banner over the player: animation 0 grows a green bar.
        Sheet banner = new Sheet(new int[] {0x20C020});
        int bar = banner.box(160, 24, 0);
        int bar1 = banner.frame(bar, -80, -150);
        int bar2 = banner.frame(bar, -80, -160);
        banner.animation(bar1, 2, bar2, 2, bar1, 2, bar2, 2);
        add(blocks, ids, BANNER, banner);

        // Traffic: rear and side views, the same again for cars of the player's team.
        Sheet traffic = new Sheet(new int[] {0x2050C0, 0x101830});
        int van = traffic.box(120, 70, 0);
        int vanSide = traffic.box(170, 64, 0);
        int vanWindow = traffic.box(80, 20, 1);
        for (int team = 0; team < 2; team++) {
            traffic.frame(van, -60, -70, vanWindow, -40, -64);
            traffic.frame(vanSide, -85, -64, vanWindow, -30, -58);
        }
        traffic.animation(0, 1);
        add(blocks, ids, TRAFFIC, traffic);

        // Wreck of a racer or traffic car: item 4.
        Sheet wreck = new Sheet(new int[] {0x505050});
        int wreckBox = wreck.box(120, 30, 0);
        for (int i = 0; i < 5; i++) {
            wreck.frame(wreckBox, -60, -30);
        }
        wreck.animation(4, 1);
        add(blocks, ids, WRECK, wreck);

        // Roadside: 0 obstacle, 1 pickup, 2 the sign before a fork.
        Sheet roadside = new Sheet(new int[] {0xE07000, 0xF0E000, 0xF0F0F0, 0x303030});
        int barrier = roadside.box(110, 60, 0);
        int pickup = roadside.box(50, 50, 1);
        int sign = roadside.box(120, 70, 2);
        int stand = roadside.box(120, 60, 3);
        roadside.frame(barrier, -55, -60);
        roadside.frame(pickup, -25, -80);
        roadside.frame(stand, -60, -60, sign, -60, -130);
        roadside.animation(0, 1);
        add(blocks, ids, ROADSIDE, roadside);

        // Shadow under a car, one item per lean; items 0 and 3 also go under the racers.
        Sheet shadow = new Sheet(new int[] {0x202020});
        int shade = shadow.box(136, 10, 0);
        for (int lean = -3; lean <= 3; lean++) {
            shadow.frame(shade, -68 + 2 * lean, -6);
        }
        shadow.animation(0, 1);
        add(blocks, ids, SHADOW, shadow);

        // Exhaust flame after a downshift.
        Sheet flame = new Sheet(new int[] {0xFF8000, 0xFFD000});
        int flameOuter = flame.box(14, 22, 0);
        int flameInner = flame.box(8, 12, 1);
        int flameBig = flame.frame(flameOuter, -7, 0, flameInner, -4, 2);
        int flameSmall = flame.frame(flameInner, -4, 0);
        flame.animation(flameBig, 3, flameSmall, 3, flameBig, 3);
        add(blocks, ids, FLAME, flame);

        // Place labels: item 3 + place, for places 0 to 5.
        Sheet labels = new Sheet(new int[] {0xFFD700, 0xC0C0C0, 0xCD7F32, 0xFFFFFF});
        int[] plate = new int[6];
        for (int place = 0; place < 6; place++) {
            plate[place] = labels.box(16 + 4 * place, 18, Math.min(place, 3));
        }
        for (int i = 0; i < 3; i++) {
            labels.frame(plate[0], 0, 0);
        }
        for (int place = 0; place < 6; place++) {
            labels.frame(plate[place], 0, 0);
        }
        labels.animation(3, 1);
        add(blocks, ids, LABELS, labels);

        // The player's body, items 0-6 leaning left to right. Placements 0-7 of each are the
        // anchor points RacerCar reads: 0/1 bonus effect, 2/3 drift spray, 4/5 wheel spray,
        // 6/7 exhaust.
        Sheet body = new Sheet(new int[] {0xD02020, 0x301010});
        int shell = body.box(120, 44, 0);
        int glass = body.box(72, 16, 1);
        int point = body.invisible(1, 1);
        for (int lean = -3; lean <= 3; lean++) {
            int[] anchors = {point, -55, -40, point, 55, -40, point, -60, -2, point, 60, -2,
                    point, -46, -4, point, 46, -4, point, -22, -12, point, 22, -12};
            body.frame(concat(anchors, carBody(shell, glass, 120, 44, 2 * lean)));
        }
        body.animation(3, 1);
        add(blocks, ids, BODY, body);

        // Wheels: animations 0-5 by lean, two frames each that alternate while moving.
        Sheet wheels = new Sheet(new int[] {0x101010});
        int tyre = wheels.box(16, 14, 0);
        int still = wheels.frame(tyre, -58, -14, tyre, 42, -14);
        int turning = wheels.frame(tyre, -58, -13, tyre, 42, -13);
        for (int lean = 0; lean < 6; lean++) {
            wheels.animation(still, 1, turning, 1);
        }
        add(blocks, ids, WHEELS, wheels);

        // Brake lights, items 0-6 by lean.
        Sheet brake = new Sheet(new int[] {0xFF3030});
        int lamp = brake.box(16, 6, 0);
        for (int lean = -3; lean <= 3; lean++) {
            brake.frame(lamp, -56 + 2 * lean, -34, lamp, 40 + 2 * lean, -34);
        }
        brake.animation(3, 1);
        add(blocks, ids, BRAKE_LIGHTS, brake);

        // Effects on the player: animations 0 and 1 the sparks of a knock on either side,
        // animation 4 the smoke of a crash; item 4 the crashed body.
        Sheet effects = new Sheet(new int[] {0xFFFF40, 0x909090, 0x505050});
        int spark = effects.box(10, 10, 0);
        int smoke = effects.box(40, 30, 1);
        int flat = effects.box(130, 30, 2);
        int sparkA = effects.frame(spark, -5, -5);
        int sparkB = effects.frame(spark, -12, -10, spark, 4, -14);
        int smokeA = effects.frame(smoke, -20, -60);
        int smokeB = effects.frame(smoke, -30, -80, smoke, -5, -70);
        effects.frame(flat, -65, -30);
        effects.animation(sparkA, 1, sparkB, 1, sparkA, 1);
        effects.animation(sparkB, 1, sparkA, 1, sparkB, 1);
        effects.animation(sparkA, 1);
        effects.animation(sparkA, 1);
        effects.animation(smokeA, 1, smokeB, 1, smokeA, 1, smokeB, 1);
        add(blocks, ids, EFFECTS, effects);

        // Computer racers: item 1 side view, item 3 rear view, one palette per racer.
        int[][] colours = {{0xD02020, 0x301010}, {0x2060E0, 0x101830}, {0x20A040, 0x102010},
                {0xE0C020, 0x302810}, {0xA030C0, 0x201028}, {0xF0F0F0, 0x303030}};
        Sheet racer = new Sheet(colours);
        int racerShell = racer.box(120, 44, 0);
        int racerGlass = racer.box(72, 16, 1);
        int racerSide = racer.box(170, 40, 0);
        for (int i = 0; i < 2; i++) {
            racer.frame(racerSide, -85, -40, racerGlass, -30, -34);
            racer.frame(carBody(racerShell, racerGlass, 120, 44, 0));
        }
        racer.animation(3, 1);
        add(blocks, ids, RACER, racer);

        int[] idTable = new int[ids.size()];
        for (int i = 0; i < idTable.length; i++) {
            idTable[i] = ids.get(i);
        }
        blocks.set(2, ints(idTable));
        return blocks.toArray(new byte[0][]);
    }

    static void add(List<byte[]> blocks, List<Integer> ids, int id, Sheet sheet) {
        ids.add(id);
        blocks.add(stored(sheet.bytes()));
    }

    static final String NARROW = "ilI1.,:;'!|";
    static final String WIDE = "MWmw";

    static int advance(char c) {
        return NARROW.indexOf(c) >= 0 ? 5 : WIDE.indexOf(c) >= 0 ? 14 : 11;
    }

    /**
     * Frame 0 holds the metrics (origin 0, line height 16, spacing 4), frame 1 is drawn for
     * characters the map lacks, and frame c - 30 is character c: its first placement's x is the
     * advance, the second a box one colour per palette.
     */
    static Sheet font() {
        Sheet font = new Sheet(new int[] {0xFFFFFF}, new int[] {0xFFE040}, new int[] {0x202020},
                new int[] {0x909090});
        int marker = font.invisible(0, 0);
        int narrow = font.box(3, 14, 0);
        int normal = font.box(9, 14, 0);
        int wide = font.box(12, 14, 0);
        font.frame(marker, 11, 0, marker, 0, 16, marker, 0, 20);
        font.frame(marker, 11, 0);
        for (char c = 32; c < 127; c++) {
            int adv = advance(c);
            int glyph = adv == 5 ? narrow : adv == 11 ? normal : wide;
            if (c == ' ') {
                font.frame(marker, adv, 0);
            } else {
                font.frame(marker, adv, 0, glyph, 0, 1);
            }
        }
        font.animation(0, 1);
        return font;
    }

    /**
     * 95 buckets by code % 95; bucket j holds the one printable character landing there.
     */
    static int[] charMap() {
        int[] map = new int[1 + 2 * 95];
        map[0] = 95;
        for (int code = 32; code < 127; code++) {
            int bucket = code % 95;
            map[1 + 2 * bucket] = code;
            map[2 + 2 * bucket] = code - 30;
        }
        return map;
    }

    // ---- Race ---------------------------------------------------------------------------------

    static final int CELLS_PER_SEGMENT = 2;
    static final int SHOULDERS = 1 << 2 | 1 << 4;
    static final int SOLID = 3 << 28;
    static final int PICKUP = 12 << 28;
    static final int LEFT = 1 << 16;

    static final List<int[]> segments = new ArrayList<>();

    /**
     * Adds n segments: curve, slope, flags, roadside kind.
     */
    static void road(int n, int curve, int slope, int flags, int roadside) {
        for (int i = 0; i < n; i++) {
            segments.add(new int[] {curve, slope, flags, roadside, 0, 0});
        }
    }

    /**
     * One lap: the start straight, a right bend, a hill whose crest throws the cars, a left bend
     * lined with barriers, a fork into a short left branch and a long right branch, a straight
     * with pickups, an S on sand and the run to the line. Block order is the order GameScreen
     * reads them.
     */
    static byte[][] race() {
        road(12, 0, 0, SHOULDERS, 0);
        road(14, -18, 0, SHOULDERS, 0);
        road(4, 0, 0, SHOULDERS, 0);
        road(6, 0, 36, SHOULDERS, 0);
        road(6, 0, -36, SHOULDERS, 0);
        int bend = segments.size();
        road(16, 22, 0, 1 << 2, 0);
        for (int s = bend + 2; s < bend + 16; s += 3) {
            segments.get(s)[4] = SOLID;
        }
        road(6, 0, 0, SHOULDERS, 0);
        int fork = segments.size() - 1;
        int leftStart = fork;
        road(14, 6, 0, SHOULDERS, 0);
        int rightStart = segments.size() - 1;
        road(9, -10, 0, SHOULDERS, 0);
        road(9, 10, 0, SHOULDERS, 0);
        int merge = segments.size();
        int pickups = segments.size();
        road(10, 0, 0, SHOULDERS, 0);
        for (int s = pickups + 1; s < pickups + 10; s += 2) {
            segments.get(s)[4] = PICKUP | 1 | ((s & 2) == 0 ? LEFT : 0);
        }
        road(10, -25, 0, SHOULDERS, 1);
        road(10, 15, 0, SHOULDERS, 1);
        road(10, 0, 0, SHOULDERS, 0);

        int length = segments.size();
        int[] curves = new int[length];
        int[] slopes = new int[length];
        int[] flags = new int[length];
        int[] surfaces = new int[2 * length];
        int[] cells = new int[length * CELLS_PER_SEGMENT];
        int[] cellOffsets = new int[length * CELLS_PER_SEGMENT];
        for (int s = 0; s < length; s++) {
            int[] seg = segments.get(s);
            curves[s] = seg[0];
            slopes[s] = seg[1];
            flags[s] = seg[2];
            surfaces[2 * s] = seg[3];
            surfaces[2 * s + 1] = 2 + (s >> 1 & 1);
            cells[s * CELLS_PER_SEGMENT] = seg[4];
        }
        return new byte[][] {
            ints(curves), ints(slopes), ints(flags), ints(surfaces),
            bytes(new byte[length]),
            ints(cells), ints(cellOffsets),
            // Obstacle bounds {inner, outer, kind} outward from the road limit.
            intRows(new int[][] {{-160, 120, 0}, {-470, -380, 1}}),
            // The split: left branch (fork, rightStart + 1), right branch (rightStart, merge).
            ints(leftStart, rightStart + 1, rightStart, merge),
            ints(fork - 4),
            // Surface colours: fill, edge. 0 grass, 1 sand, 2 and 3 asphalt.
            intRows(new int[][] {{0x2E8B2E, 0x226622}, {0xC8B480, 0xA89060},
                    {0x606060, 0xF0F0F0}, {0x686868, 0xC02020}}),
            // Roadside kinds: [6] speed loss percent over [7] ticks, [8] cap cut percent,
            // [9] friction percent, [10] coasting loss cut percent, [12] kind and colour row.
            intRows(new int[][] {{0, 0, 0, 0, 0, 0, 15, 2458, 30, 140, 40, 0, 0},
                    {0, 0, 0, 0, 0, 0, 25, 2458, 45, 170, 60, 0, 1}}),
            // cellsPerSegment, laneCount, laneWidth, laneStart, roadHalfWidth, shoulderWidth,
            // curveRadius, pickupStart, pickupEnd, pickupsActive.
            ints(CELLS_PER_SEGMENT, 4, 350, -525, 700, 500, 1000, pickups, pickups + 9, 1),
            // Race and handling, speeds in km/h, times in ms, angles in 2048ths of a turn:
            // laps, cars, game mode, difficulty, drift on, exhaust wobble, camera lag, camera
            // dead zone, drift camera lag, knock min, knock max, knock min speed, knock max
            // speed, steer rate low, steer rate high, steer speed low, steer speed high, angle
            // speed low, angle speed high, max angle low, max angle high, drift min speed, drift
            // exit speed, drift max angle, drift angle step, draft speed, tilt 1 to 4, minimum
            // cruise, chase and race speeds, bob intervals at three speed bands.
            ints(3, 6, 2, 60, 1, 0, 40, 4, 60, 30, 80, 50, 200, 420, 220, 40, 220, 40, 220,
                    160, 80, 100, 80, 150, 15, 150, 8, 20, 40, 70, 120, 140, 150, 400, 250, 150),
            // AI racers, seven entries each: mode, percent of the speed cap, percent of coasting
            // loss.
            ints(4, 96, 100, 0, 0, 0, 0, 4, 94, 100, 0, 0, 0, 0, 2, 95, 100, 0, 0, 0, 0,
                    4, 92, 110, 0, 0, 0, 0, 2, 90, 110, 0, 0, 0, 0),
            // Cars: palette, sprite, overlay, model, top speed, nitro speed, coasting loss,
            // steering force, drift entry speed, 12 extents, gear count, gear speeds, ratios.
            intRows(new int[][] {
                concat(new int[] {0, RACER, -1, 56, 250, 290, 80000, 4096, 90},
                        new int[] {0, 0, 168, 166, 164, 162, 164, 166, 168, 0, 0, 520},
                        new int[] {6, 0, 60, 110, 160, 210, 250, 5000, 5000, 6000, 7500, 9500, 12000}),
                concat(new int[] {0, TRAFFIC, -1, 0, 130, 130, 80000, 4096, 999},
                        new int[] {0, 0, 165, 165, 165, 165, 165, 165, 165, 0, 0, 600},
                        new int[] {2, 0, 130, 5000, 5000})})
        };
    }

    // ---- Screen scripts -------------------------------------------------------------------------

    /**
     * The events of one screen script, after its mode byte. Every event is a skipped byte, the
     * opcode, an operand the code finds it by, x, y, its body and two unused bytes.
     */
    static class Script {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Script event(int opcode, int operand, int x, int y, int... body) {
            out.write(0);
            for (int value : concat(new int[] {opcode, operand, x, y}, body, new int[] {0})) {
                le(out, value, 2);
            }
            return this;
        }

        Script fill(int operand, int x, int y, int w, int h, int rgb) {
            return event(5, operand, x, y, 1, w, h, 255, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 0);
        }

        Script gradient(int x, int y, int w, int h, int top, int bottom) {
            return event(7, 0, x, y, 1, w, h, 255, top >> 16 & 255, top >> 8 & 255, top & 255,
                    255, bottom >> 16 & 255, bottom >> 8 & 255, bottom & 255, 0, 0);
        }

        /**
         * Text from the string table (textIndex -1) or from a runtime slot (stringId -1), in
         * font palette palette; anchor bits are 1 centre, 8 right.
         */
        Script text(int operand, int x, int y, int stringId, int textIndex, int palette, int anchor) {
            return event(3, operand, x, y, 0, stringId, 1, 0, 0, anchor, palette, palette, textIndex);
        }

        /**
         * A string in a box, shown through the unit switch when it starts with "%mph".
         */
        Script unitText(int x, int y, int stringId, int palette) {
            return event(4, 0, x, y, 200, 20, -1, 0, stringId, 1, 0, 0, 0, palette, palette, -1, 0, -1);
        }

        Script sub(int x, int y, int script) {
            return event(8, 0, x, y, 1, script);
        }

        byte[] block() {
            return stored(out.toByteArray());
        }
    }

    static final int CURSOR = 1;
    static final int ITEM = 10;
    static final int NITRO_BAR = 2;
    static final int NITRO_FLASH = 4;
    static final int NITRO_BACK = 3;

    /**
     * 0 the menu backdrop, 1 the main menu, 2 options, 3 the race HUD, 4 results; 5-28 are
     * empty. Runtime text slots: 0 best result, 1 sound setting, 3 lap, 4 place, 5 speed, 6
     * countdown, 7-14 result values.
     */
    static byte[][] scripts() {
        byte[][] blocks = new byte[29][];
        blocks[0] = new Script()
                .gradient(0, 0, 640, 360, 0x102040, 0x305080)
                .fill(0, 0, 300, 640, 60, 0x303030)
                .text(0, 320, 30, S_TITLE, -1, 1, 1)
                .block();
        Script menu = new Script().sub(0, 0, 0).fill(CURSOR, 220, 126, 200, 24, 0xC02020);
        // Race, Options, Quit.
        for (int item = 0; item < 3; item++) {
            menu.text(ITEM + item, 320, 130 + 40 * item, S_RACE + item, -1, 0, 1);
        }
        blocks[1] = menu.text(0, 320, 320, -1, 0, 3, 1).block();
        blocks[2] = new Script().sub(0, 0, 0).fill(CURSOR, 180, 126, 280, 24, 0xC02020)
                .text(ITEM, 200, 130, S_SOUND, -1, 0, 0).text(0, 440, 130, -1, 1, 0, 8)
                .text(ITEM + 1, 200, 170, S_UNITS, -1, 0, 0).unitText(340, 170, S_KMH, 0)
                .text(ITEM + 2, 320, 210, S_BACK, -1, 0, 1)
                .block();
        blocks[3] = new Script()
                .fill(0, 10, 10, 170, 56, 0x202020)
                .text(0, 20, 16, S_LAP, -1, 3, 0).text(0, 170, 16, -1, 3, 0, 8)
                .text(0, 20, 42, S_POS, -1, 3, 0).text(0, 170, 42, -1, 4, 0, 8)
                .fill(0, 460, 300, 170, 50, 0x202020)
                .text(0, 560, 310, -1, 5, 0, 8).unitText(570, 310, S_KMH, 3)
                .fill(0, 460, 10, 170, 40, 0x202020)
                .text(0, 470, 18, S_NITRO, -1, 3, 0)
                .fill(NITRO_BACK, 540, 20, 80, 20, 0x404040)
                .fill(NITRO_BAR, 540, 20, 0, 20, 0x20C0F0)
                .fill(NITRO_FLASH, 540, 20, 0, 20, 0xFFFFFF)
                .text(0, 320, 160, -1, 6, 1, 1)
                .block();
        Script results = new Script().sub(0, 0, 0).text(0, 320, 70, S_RESULTS, -1, 1, 1);
        for (int row = 0; row < 8; row++) {
            results.text(0, 150, 110 + 24 * row, S_PLACE + row, -1, 0, 0)
                    .text(0, 490, 110 + 24 * row, -1, 7 + row, 1, 8);
        }
        blocks[4] = results.text(0, 320, 318, S_PRESS_FIRE, -1, 3, 1).block();
        for (int i = 5; i < blocks.length; i++) {
            blocks[i] = stored(new byte[0]);
        }
        return blocks;
    }
}
