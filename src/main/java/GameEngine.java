/*
 * Runs a game on a full-screen MIDP canvas: a thread started by startGame requests a repaint about
 * every 40 ms, and each paint latches key state, measures frame time and calls the subclass's
 * renderFrame. Alongside it sits a reader for a packed archive: a header lists segment files,
 * per-segment offset tables locate blocks, and blocks stored raw or LZMA-compressed decode into
 * typed arrays, bytes or string tables. Drawing helpers target the current Graphics, or
 * SpriteSheet's pixel buffer whenever SpriteSheet.targetPixels is set. All state is static and
 * shared, with 12-bit fixed-point math, a table cosine, segment intersection, index sorting and
 * one-record storage besides.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.util.ContextHolder;

/**
 * Subclasses supply renderFrame. The constructor must run before startGame, since it sets instance
 * and fills the key maps, and loadResource must run before readObject or loadBytes.
 */
public abstract class GameEngine extends Canvas implements Runnable {
    /**
     * Time taken at the start of the current paint; vibrate measures its 200 ms gap against it, so
     * that gap only advances while frames are painted.
     */
    private static long frameClock;

    /**
     * Stream of the current segment file. dataPosition is kept equal to the bytes consumed from
     * it, which seekTo relies on to choose between skipping forward and reopening.
     */
    private static InputStream dataStream;

    /**
     * Maps device key codes to logical key indices; it is searched before specialKeyMap, so a code
     * present in both gets keyMap's index.
     */
    private static Hashtable keyMap;

    static Random random;

    static Display display;

    static MIDlet midlet;

    private static RecordStore recordStore;

    static GameEngine instance;

    private static short totalBlockCount;
    /**
     * True while paint runs and from construction until run starts, so paint never nests and
     * resume only requests a repaint when no frame is in progress.
     */
    private static boolean busy;

    /**
     * Per-key counters written by key events: a positive value is the number of frames held
     * (capped at 126), a negative one marks a release of a key held that many frames, and 0 is
     * idle. paint copies them into keyState once per frame.
     */
    private static byte[] liveKeyStates;
    /**
     * Permutation returned by sortIndices; it is reused between calls with the same key count.
     */
    private static int[] sortIndex;
    private static String[] strings;
    /**
     * Global index of the first block in each segment file; seekTo takes the last entry not
     * greater than the wanted block as that block's segment.
     */
    private static short[] segmentFirstBlocks;
    private static byte[][] mimeTypes;
    private static String currentName;
    private static Hashtable specialKeyMap;
    private static Image tileImage;
    private static short segmentCount;
    /**
     * Archive bytes used when sourceType is 3, read from dataOffset onward; closeStream drops
     * them.
     */
    private static byte[] memoryData;
    private static int[] sortKeys;

    /**
     * LZMA probabilities in units of 1/2048, allocated and released within each decompress call.
     */
    private static short[] probs;
    /**
     * Crossing point written by intersectSegments when it returns 1.
     */
    static int intersectX;
    static int intersectY;
    /**
     * First byte of the current block with the compression marker removed; see setCompressedMode.
     */
    static int mode;
    static int srcWidth;
    static int srcHeight;
    private static long lastFrameTime;
    private static boolean compressed;
    /**
     * Per-frame snapshot of liveKeyStates read by isKeyDown, isJustPressed, isKeyReleased and the
     * find methods: 1 means pressed this frame, above 1 held, negative released this frame.
     */
    static byte[] keyState;
    /**
     * Quarter-wave table indexed 0 to ANGLE_90; cos mirrors it to cover a full turn.
     */
    private static int[] cosineTable;
    /**
     * Milliseconds during which paint clears all key input each frame.
     */
    private static int inputLockTime;
    /**
     * Range coder width, held in a long because it spans the full unsigned 32-bit range and starts
     * at 4294967295.
     */
    private static long range;
    private static byte[] skipBuffer;
    /**
     * Start offsets of the current segment's blocks within its file, with one extra entry so each
     * block's length is the difference of neighbouring entries.
     */
    private static int[] blockOffsets;
    private static long code;
    /**
     * Compressed block being decoded; readPos indexes the next byte the range coder shifts in.
     */
    private static byte[] rangeInput;
    private static int[] stringOffsets;
    private static int sortStride;
    private static long lastVibrate;
    private static byte[] outBuffer;
    private static int[] tilePixels;
    private static int sortOffset;
    private static byte[] stringData;
    /**
     * Where openResource reads from: 1 a class resource, 3 memoryData, any other value opens
     * nothing.
     */
    private static int sourceType;
    /**
     * Below 0 until startGame, and again once the frame loop must stop; run leaves its loop when
     * it goes negative.
     */
    static int state;
    private static int dataOffset;
    /**
     * Bytes consumed from dataStream since it was opened; closeData resets it to 0.
     */
    private static int dataPosition;

    private static int segmentIndex;
    /**
     * Milliseconds since the previous frame, clamped to 0..1000 so a long stall moves game time by
     * at most one second.
     */
    static int frameDelta;
    private static int dataLength;
    /**
     * Sum of frameDelta over all frames painted.
     */
    static int elapsedTotal;
    private static int readPos;
    static int frameCount;
    private static int stringCount;
    private static int tileColor;

    /**
     * Set by hideNotify and cleared by showNotify; while it is set paint does nothing and run only
     * idles.
     */
    static boolean suspended;

    /**
     * Set on resume and cleared by run after each repaint request.
     */
    static boolean repainted;
    
   
    static boolean effectHasAlpha;
    /**
     * Target of the drawing helpers; set to the paint Graphics each frame, and setGraphics can
     * point it elsewhere.
     */
    public static Graphics graphics = null;
    /**
     * The Graphics passed to the current paint; drawPixels clips against the screen size only for
     * this one.
     */
    private static Graphics baseGraphics = null;

    static int screenWidth = 640;

    static int screenHeight = 360;
    /**
     * Target frame period in milliseconds, about 25 frames a second.
     */
    private static int frameInterval = 40;
    private static int pendingKey = -1;
    private static Image spareImage = null;
    private static Graphics spareGraphics = null;
    private static boolean initialized = true;
   
    private static int cachedKey = -9999;
    /**
     * Length of both key arrays; indices from the key maps reach 19, and paint turns indices 18
     * and up into single-frame presses.
     */
    private static int keyCount = 24;

    /**
     * 1.0 in the 12-bit fixed-point format used by fixedMul, fixedRound, ratio and tan.
     */
    static final int FIXED_ONE = 4096;

    static final int FIXED_HALF = FIXED_ONE >> 1;

    /**
     * Blend fraction per frame for easing values toward a target, 12-bit fixed point.
     */
    static final int smoothRate = FIXED_HALF;

    /**
     * Top of the drawing area on the screen; it is drawn from the top edge.
     */
    static int verticalOffset = 0;
   
    /**
     * ANGLE_90, ANGLE_180 and ANGLE_270 are 512, 1024 and 1536. The step count must stay a power
     * of two for the mask in cos.
     */
    static final int ANGLE_STEPS = 2048;

    static final int ANGLE_90 = 90 * ANGLE_STEPS / 360;
    static final int ANGLE_180 = 180 * ANGLE_STEPS / 360;
    static final int ANGLE_270 = 270 * ANGLE_STEPS / 360;
    /**
     * One full turn; cos masks angles with it minus 1.
     */
    private static int ANGLE_360 = 360 * ANGLE_STEPS / 360;
    static final int VERSION_CODE = 12867;
    /**
     * Counts bytes that readByte and readFully take from any stream; readObject zeroes it to learn
     * how far an uncompressed read moved dataStream.
     */
    private static int bytesRead = 0;
	
    /**
     * Charset for getStringAt; only "UTF-8" uses the built-in decoder, and any other name goes to
     * the String constructor.
     */
    static String encoding = "UTF-8";
    private static String localeEn = "EN";
    private static String localeDe = "DE";
    private static String localeFr = "FR";
    private static String localeIt = "IT";
    private static String localeEs = "ES";
    private static String localeBr = "BR";
    private static String localePt = "PT";
    private static String localeJp = "JP";
    private static String localeCn = "CN";
    private static String localeKr = "KR";
    private static String localeRu = "RU";
    private static String localeTr = "TR";
    private static String localePl = "PL";
    private static String localeCz = "CZ";
    private static String localeNl = "NL";
    private static boolean debugMode = false;
    static final boolean useFastPath = true;
    static boolean effectsReady = false;
    static int effectFlags = 0;

    /**
     * Effect parameters; initEffectConfig fills only slot 11, the one applyEffects reads.
     */
    static int[][] effectConfig = null;
    private static Image cachedImage = null;
    private static Graphics cachedGraphics = null;
    private static int cacheKey = 0;
    private static int cacheSize = 0;
    /**
     * Time the frame loop last woke; run subtracts it from the present to shorten the next sleep.
     */
    private long lastTick;

	

    public GameEngine(Object midletObject, Object displayObject) {
        instance = this;
        // state stays -1 until startGame starts the thread.
        state = -1;
        busy = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        setFullScreen();//set full screen mode
        // The maps must exist before they are filled. 48 to 57 are the Canvas KEY_NUM0 to KEY_NUM9
        // codes, 35 is KEY_POUND and 42 KEY_STAR.
        initMaps();
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        // These two negative codes land on indices 18 and 19, which paint turns into a release one
        // frame after each press.
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));

        // Codes -1 to -5 share indices 1 to 5 with digits 2, 8, 4, 6 and 5, so either key sets the
        // same keyState entry.
        specialKeyMap.put(new Integer(-5), new Integer(5));
        specialKeyMap.put(new Integer(-1), new Integer(1));
        specialKeyMap.put(new Integer(-2), new Integer(2));
        specialKeyMap.put(new Integer(-3), new Integer(3));
        specialKeyMap.put(new Integer(-4), new Integer(4));
        // Frame timing starts at construction, so the first frame's delta counts from here.
        lastFrameTime = System.currentTimeMillis();
        lastTick = lastFrameTime;
    }

    /**
     * keyMap is searched first, then specialKeyMap. Any unmapped code, or any code before initMaps
     * has run, becomes index 0, so index 0 collects every unknown key.
     */
    private static byte keyIndex(int keyCode) {
        Integer key = new Integer(keyCode);
        byte index;
        if (keyMap == null) {
            index = 0;
        } else {
            Integer value;
            value = (Integer) keyMap.get(key);
            if (value != null) {
                index = value.byteValue();
            } else {
                value = (Integer) specialKeyMap.get(key);
                index = value != null ? value.byteValue() : 0;
            }
        }
        return index;
    }

    // Range-decoder bit with an adaptive probability
    private static int decodeBit(int index) {
        // Splits the interval at bound = (range >> 11) * p: a code below it is 0 and moves p a
        // 32nd of the way toward 2048, and a code above it is 1 and moves p a 32nd toward 0.
        // Example: range 4294967295 and p 1024 split at 2147482624. When range falls below 2^24
        // another byte is shifted into code, keeping 32 bits of precision.
        long bound = (range >> 11) * probs[index];
        int bit;
        if (code < bound) {
            range = bound;
            probs[index] = (short) (probs[index] + (2048 - probs[index] >> 5));
            if (range < 16777216L) {
                code = (code << 8) | (rangeInput[readPos++] & 255);
                range <<= 8;
            }
            bit = 0;
        } else {
            range -= bound;
            code -= bound;
            probs[index] = (short) (probs[index] - (probs[index] >> 5));
            if (range < 16777216L) {
                code = (code << 8) | (rangeInput[readPos++] & 255);
                range <<= 8;
            }
            bit = 1;
        }
        return bit;
    }

    private static int decodeBits(int base, int count) {
        // Walks a bit tree: result starts at 1 and each decoded bit is appended, so the node index
        // base + result differs for every prefix. Subtracting 1 << count drops the leading 1; with
        // count 3 the loop ends at 8..15 and returns 0..7.
        int result = 1;
        for (int remaining = count; remaining > 0; remaining--) {
            result = (result << 1) + decodeBit(base + result);
        }
        return result - (1 << count);
    }

    // Bounding-box rejection, then a parametric test; the crossing point goes to intersectX/intersectY
    static int intersectSegments(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        // Returns 0 when segments AB and CD don't meet, 1 with the crossing point in intersectX
        // and intersectY, or -1 when they are collinear with overlapping bounding boxes. The swaps
        // leave AB's smaller x and y in bx and by and the larger in hiX and hiY, while abx and aby
        // keep AB's direction for the parametric test.
        long abx = bx - ax;
        long cdx = cx - dx;
        int hiX;
        if (abx < 0L) {
            hiX = ax;
        } else {
            hiX = bx;
            bx = ax;
        }
        // cdx > 0 means cx is CD's larger x and dx its smaller; the boxes are disjoint when either
        // segment's maximum is below the other's minimum.
        if (cdx > 0L) {
            if (hiX < dx || cx < bx) {
                return 0;
            }
        } else if (hiX < cx || dx < bx) {
            return 0;
        }
        long aby = by - ay;
        long cdy = cy - dy;
        int hiY;
        if (aby < 0L) {
            hiY = ay;
        } else {
            hiY = by;
            by = ay;
        }
        if (cdy > 0L) {
            if (hiY < dy || cy < by) {
                return 0;
            }
        } else if (hiY < cy || dy < by) {
            return 0;
        }
        // acx and acy form the vector from C to A shared by both numerators.
        long acx = ax - cx;
        long acy = ay - cy;
        // numAB/denom is the parameter along AB and numCD/denom the one along CD. Both must lie in
        // 0..1; this is tested without dividing, by comparing against denom with its sign.
        long numAB = cdy * acx - cdx * acy;
        long denom = aby * cdx - abx * cdy;
        if (denom > 0L) {
            if (numAB < 0L || numAB > denom) {
                return 0;
            }
        } else {
            if (numAB > 0L || numAB < denom) {
                return 0;
            }
        }
        long numCD = abx * acy - aby * acx;
        if (denom > 0L) {
            if (numCD < 0L || numCD > denom) {
                return 0;
            }
        } else {
            if (numCD > 0L || numCD < denom) {
                return 0;
            }
        }
        int result;
        // denom 0 reaches this point only when numAB and numCD are both 0, meaning the segments
        // are collinear.
        if (denom == 0L) {
            result = -1;
        } else {
            // Half of denom is added with the sign of the quotient, so division rounds to nearest
            // instead of toward zero. Example: numAB*abx = 7 and denom = 2 give (7 + 1) / 2 = 4.
            intersectX = (int) (ax + ((numAB * abx) + (sameSign(numAB * abx, denom) ? denom >> 1 : -denom >> 1)) / denom);
            intersectY = (int) (ay + ((numAB * aby) + (sameSign(numAB * aby, denom) ? denom >> 1 : -denom >> 1)) / denom);
            result = 1;
        }
        return result;
    }

    private static int readByte(InputStream stream) throws IOException {
        // Returns the value read, -1 at end of stream; only real bytes increase bytesRead.
        int value;
        value = stream.read();
        if (value >= 0) {
            bytesRead++;
        }
        return value;
    }

    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        // Repeats read until length bytes have arrived in buffer from its start, swallowing
        // exceptions. bytesRead grows by the full length and length is returned.
        int read = 0;
        try {
            for (int remaining = length; remaining > 0; ) {
                int count = stream.read(buffer, read, remaining);
                remaining -= count;
                read += count;
            }
        } catch (Exception ex) {
        }
        bytesRead += length;
        return length;
    }

    static final int getClipLeft(Graphics graphics) {
        return SpriteSheet.targetPixels != null ? SpriteSheet.clipX : graphics.getClipX();
    }

    private static int readDataBytes(byte[] buffer, int offset, int length) {
        // The same loop on dataStream; dataPosition advances by the full length so it stays in
        // step with seekTo's offsets.
        int read = 0;
        try {
            for (int remaining = length; remaining > 0; ) {
                int count = dataStream.read(buffer, read, remaining);
                remaining -= count;
                read += count;
            }
        } catch (Exception ex) {
        }
        dataPosition += length;
        return length;
    }

    private static InputStream openResource(String name) {
        // name is used only for class resources; the memory source always starts at dataOffset,
        // and source type 2 yields null.
        InputStream stream = null;
        if (sourceType == 3) {
            stream = new ByteArrayInputStream(memoryData, dataOffset, memoryData.length - dataOffset);
        } else if (sourceType == 2) {
        } else if (sourceType == 1) {
            stream = ContextHolder.getResourceAsStream("".getClass(), name);
        }
        return stream;
    }

    static final Object readObject(int index) {
        // seekTo positions dataStream on the block and sets compressed. A compressed block is
        // decoded whole and parsed from memory, with dataPosition handled inside decompress; an
        // uncompressed block is parsed from dataStream itself, and zeroing bytesRead first makes
        // it the exact count to add to dataPosition.
        seekTo(index);
        bytesRead = 0;
        Object result;
        if (compressed) {
            byte[] bs = decompress(index);
            result = readTypedArray(new ByteArrayInputStream(bs));
        } else {
            result = readTypedArray(dataStream);
            dataPosition += bytesRead;
        }
        return result;
    }

    private static Object readTypedArray(InputStream stream) {
        // Each value begins with a type byte: the high nibble is the element width (0 byte, 1
        // short, else int), the low three bits the kind, and bit 3 selects a 16-bit count over an
        // 8-bit one. Kinds 0 to 2 are flat byte, short and int arrays of little-endian,
        // sign-extended elements; kinds 3 to 7 hold count nested values, each with its own header,
        // typed by kind & 3. Example: 0x22 is an 8-bit count of 4-byte ints. A failure inside a
        // value returns null for it.
        Object result = null;
        try {
            int typeCode = readByte(stream);
            int elemWidth = typeCode >> 4;
            int kind = typeCode & 7;
            int count;
            if ((typeCode & 8) != 0) {
                count = readShort(stream);
            } else {
                count = readByte(stream);
            }
            switch (kind) {
                case 0:
                    byte[] bs = new byte[count];
                    for (int j = 0; j < count; j++) {
                        bs[j] = (byte) readByte(stream);
                    }
                    result = bs;
                    break;
                case 1:
                    short[] ss = new short[count];
                    if (elemWidth == 0) {
                        for (int j = 0; j < count; j++) {
                            ss[j] = (byte) readByte(stream);
                        }
                    } else {
                        for (int j = 0; j < count; j++) {
                            ss[j] = (short) readShort(stream);
                        }
                    }
                    result = ss;
                    break;
                case 2:
                    int[] ints = new int[count];
                    if (elemWidth == 0) {
                        for (int j = 0; j < count; j++) {
                            ints[j] = (byte) readByte(stream);
                        }
                    } else if (elemWidth == 1) {
                        for (int j = 0; j < count; j++) {
                            ints[j] = (short) readShort(stream);
                        }
                    } else {
                        for (int j = 0; j < count; j++) {
                            ints[j] = readInt(stream);
                        }
                    }
                    result = ints;
                    break;
                default:
                    Object[] os;
                    switch (kind & 3) {
                        case 0:
                            // Width 2 creates a two-dimensional array, any other width a
                            // three-dimensional one; each element is whatever the recursive call
                            // returns.
                            if (elemWidth == 2) {
                                os = new byte[count][];
                            } else {
                                os = new byte[count][][];
                            }
                            break;
                        case 1:
                            if (elemWidth == 2) {
                                os = new short[count][];
                            } else {
                                os = new short[count][][];
                            }
                            break;
                        default:
                            if (elemWidth == 2) {
                                os = new int[count][];
                            } else {
                                os = new int[count][][];
                            }
                            break;
                    }
                    for (int j = 0; j < count; j++) {
                        os[j] = readTypedArray(stream);
                    }
                    result = os;
                    break;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    static String getMimeType(int index) {
        String s;
        // loadMimeTypes must have filled mimeTypes first. An index past the end, or bytes that
        // fail to decode, give "".
        if (index >= mimeTypes.length) {
            s = "";
        } else {
            s = "";
            try {
                s = new String(mimeTypes[index], "UTF-8");
            } catch (Exception ex) {
            }
        }
        return s;
    }
    

    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        // Decodes one-, two- and three-byte UTF-8 sequences; sizing the char array by byte count
        // is enough because no sequence yields more chars than bytes. When a byte fits none of the
        // patterns the whole result is "". Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
        char[] cs = new char[length];
        int out = 0;
        int end = offset + length;
        String result;
        while (offset < end) {
            if ((bytes[offset] & 128) == 0) {
                cs[out++] = (char) bytes[offset++];
            } else if ((bytes[offset] & 224) == 224 && offset + 2 < end && (bytes[offset + 1] & 192) == 128 && (bytes[offset + 2] & 192) == 128) {
                cs[out++] = (char) (((bytes[offset] & 15) << 12) | ((bytes[offset + 1] & 63) << 6) | (bytes[offset + 2] & 63));
                offset += 3;
            } else {
                if ((bytes[offset] & 192) != 192 || offset + 1 >= end || (bytes[offset + 1] & 192) != 128) {
                    result = "";
                    return result;
                }
                cs[out++] = (char) (((bytes[offset] & 31) << 6) | (bytes[offset + 1] & 63));
                offset += 2;
            }
        }
        result = new String(cs, 0, out);
        return result;
    }

    static final Image createRgbImage(int[] pixels, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(pixels, width, height, processAlpha);
    }

    private static void setCompressedMode(int value) {
        // A value of 127 or more marks a compressed block and mode keeps the remainder; example:
        // 130 gives mode 3 with compressed set. Below 127 compressed is left as it was, which is
        // why seekTo clears it first.
        mode = value;
        if (mode >= 127) {
            mode -= 127;
            compressed = true;
        }
    }

    private static void quickSort(int lo, int hi) {
        // Sorts sortIndex[lo..hi] ascending by sortKeys[index * sortStride + sortOffset], moving
        // only indices. Each pass takes the first slot's index as pivot and fills the hole it
        // leaves by alternating scans from the right and from the left; the pivot lands where they
        // meet. The left part recurses and the right part is handled by looping, so recursion
        // depth grows with left parts only.
        int right = hi;
        while (true) {
            int savedLo = lo;
            int savedRight = right;
            int pivotIndex = sortIndex[lo];
            int pivot = sortKeys[pivotIndex * sortStride + sortOffset];
            while (lo < right) {
                while ((sortKeys[sortIndex[right] * sortStride + sortOffset]) >= pivot && lo < right) {
                    right--;
                }
                if (lo != right) {
                    sortIndex[lo] = sortIndex[right];
                    lo++;
                }
                while ((sortKeys[sortIndex[lo] * sortStride + sortOffset]) <= pivot && lo < right) {
                    lo++;
                }
                if (lo != right) {
                    sortIndex[right] = sortIndex[lo];
                    right--;
                }
            }
            sortIndex[lo] = pivotIndex;
            right = savedRight;
            if (savedLo < lo) {
                quickSort(savedLo, lo - 1);
            }
            if (hi <= lo) {
                return;
            }
            lo++;

        }

    }

    static final void fillArcShape(int x, int y, int width, int height, int unusedA, int unusedB) {
        // Fills the whole ellipse inside the box, 0 to 360 degrees, on the current graphics.
        graphics.fillArc(x, y, width, height, 0, 360);
    }

    static final void enableEffect(int index, boolean value) {
        // Sets bit 2048 of effectFlags, the bit applyEffects tests before scaling or changing
        // alpha.
        effectFlags |= 2048;
    }

    static final void seedRandom(long seed) {
        // Creates the generator on first use and reseeds it afterwards, so randomRange repeats its
        // sequence for a repeated seed.
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
    }

    static void arrayCopy(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    static final void loadResource(String name) {
        // Opening the name already open does nothing, keeping the stream where it is. A new name
        // reads the header as little-endian unsigned shorts (total block count, segment count,
        // each segment's first block) and then segment 0's offset table, leaving dataStream and
        // dataPosition just past it.
        sourceType = 1;
        if (currentName == null || name == null || name.compareTo(currentName) != 0) {
            closeStream();
            currentName = name;
            memoryData = null;
            dataOffset = 0;
            dataStream = openResource(currentName);
            // Example: a total of 100 with segments starting at 0 and 40 gives segment 0 an offset
            // table of 41 entries.
            totalBlockCount = (short) readUnsignedShort();
            segmentCount = (short) readUnsignedShort();
            segmentFirstBlocks = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentFirstBlocks[i] = (short) readUnsignedShort();
            }
            segmentIndex = 0;
            loadOffsets();
        }
    }

    static void loadChunk(String name, int position) {
        // Replaces the string table with the one in block position. The stream is closed once the
        // raw table is read, and buildStrings then decodes all of it into strings.
        releaseStrings();
        loadResource(name);
        seekTo(position);
        if (compressed) {
            byte[] bytes = decompress(position);
            loadStrings(new ByteArrayInputStream(bytes));
        } else {
            loadStrings(dataStream);
        }
        closeStream();
        buildStrings();
    }

    static void loadCosineTable(String name, int unusedA, int unusedB) {
        loadResource(name);
        // Block 0 becomes the table cos reads and needs at least 513 entries. Block 1 is
        // read and not kept.
        cosineTable = (int[]) readObject(0);
        readObject(1);
        closeStream();
    }

    static final void drawText(String s, int x, int y, int unused) {
        // Graphics.drawString rejects VCENTER, so such an anchor would be turned into BASELINE; 20
        // is TOP | LEFT, which has no VCENTER bit, so text is always anchored at its top-left
        // corner.
        int anchor = (20 & Graphics.VCENTER) != 0
                ? (20 & ~Graphics.VCENTER) | Graphics.BASELINE
                : 20;
        try {
            graphics.drawString(s, x, y, anchor);
        } catch (Exception ex) {
        }
    }

    static void saveRecord(String name, byte[] data) {
        // Keeps a single record with id 1 in the named store: it is overwritten when present and
        // otherwise added. Store errors are ignored, and the store is closed in every case.
        int length = data.length;
        try {
            openRecord(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException ex) {
        }
        closeRecord();
    }

    protected void pause() {
        // Acts once per suspension; further calls while suspended do nothing.
        if (!suspended) {
            suspended = true;
            SoundPlayer.stopAllSafely();
        }
    }

    protected void resume() {
        // Every timing field restarts at now so the next frame's delta excludes the suspended
        // time, and keys are cleared so presses made or ended while hidden don't fire. repaint is
        // requested only when no paint is in progress.
        if (suspended) {
            long now;
            lastFrameTime = now = System.currentTimeMillis();
            frameClock = now;
            lastFrameTime = now;
            lastTick = now;
            suspended = false;
            setFullScreen();
            repainted = true;
            if (!busy) {
                this.repaint();
            }
            resetKeys();
        }
    }

    protected final void startGame() {
        // Acts only while state is below 0. The key arrays must exist before the thread starts,
        // since paint copies them every frame. The screen size is reset to 640 by 360 until
        // sizeChanged reports another.
        if (state < 0) {
            screenWidth = 640;
            screenHeight = 360;
            keyState = new byte[keyCount];
            liveKeyStates = new byte[keyCount];
            seedRandom(System.currentTimeMillis());
            state = 0;
            new Thread(this).start();
        }
    }

    protected final void setFullScreen() {
        // Makes this canvas the current displayable if it isn't already, then asks for full-screen
        // mode.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        this.setFullScreenMode(true);
    }

    public void hideNotify() {
        pause();
    }

    public void showNotify() {
        resume();
    }

    public void sizeChanged(int width, int height) {
        // Records the size that drawPixels clips the paint Graphics against.
        screenWidth = width;
        screenHeight = height;
    }

    protected void keyPressed(int keyCode) {
        // Acts only when the key is not held (count 0 or below). A count still negative from a
        // release not yet seen by paint is reset first, so a press always starts at 1, which
        // isJustPressed reports; repeated press events while held change nothing.
        byte index = keyIndex(keyCode);
        if (liveKeyStates != null && liveKeyStates[index] <= 0) {
            if (liveKeyStates[index] < 0) {
                liveKeyStates[index] = 0;
            }
            if (liveKeyStates[index] < 126) {
                liveKeyStates[index]++;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        // Negates the held count, so a key held 5 frames reads -5 and paint shows one release
        // frame.
        byte index = keyIndex(keyCode);
        if (liveKeyStates != null && liveKeyStates[index] > 0) {
            liveKeyStates[index] = (byte) (-liveKeyStates[index]);
        }
    }

    public final static void getRgbPixels(Image image, int[] pixels, int offset, int stride, int x, int y, int width, int height) {
        // Copies ARGB pixels of the image region into pixels starting at offset, with rows stride
        // entries apart.
        image.getRGB(pixels, offset, stride, x, y, width, height);
    }

    /**
     * Works in untranslated device coordinates. Only for the paint Graphics does it clip against
     * clipW and clipH itself, moving srcIndex past skipped columns and rows. processAlpha is
     * passed on to drawRGB.
     */
    private static void drawPixelsRaw(Graphics graphics, int clipW, int clipH, int[] pixels, int stride, int srcCol, int srcRow, int x, int y, int width, int height, boolean processAlpha) {
        // The translation is removed so drawing uses absolute coordinates, and it is restored
        // before each return. Example of left clipping: dstX -10 with width 50 raises srcIndex by
        // 10 and gives width 40 at dstX 0.
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        int dstX = x + translateX;
        int dstY = y + translateY;
        int srcIndex = srcCol + srcRow * stride;
        if (graphics == baseGraphics) {
            if (dstX >= clipW || dstX + width <= 0 || dstY >= clipH || dstY + height <= 0) {
                graphics.translate(translateX, translateY);
                return;
            }
            if (dstX <= 0) {
                srcIndex -= dstX;
                width += dstX;
                dstX = 0;
            }
            if (dstX + width >= clipW) {
                width = clipW - dstX;
            }
            if (dstY + height >= clipH) {
                height = clipH - dstY;
            }
            if (dstY <= 0) {
                srcIndex -= dstY * stride;
                height += dstY;
                dstY = 0;
            }
            
        }
        graphics.drawRGB(pixels, srcIndex, stride, dstX, dstY, width, height, processAlpha);
        graphics.translate(translateX, translateY);
    }

	

    public static boolean isKeyDown(int index) {
        // True on every held frame including the first, false on a release frame.
        return keyState[index] > 0;
    }

    static final void drawImageTiled(Graphics graphics, Image image, int x, int y, int anchor) {
        // In pixel-target mode the anchor bits are applied by hand (8 RIGHT, 1 HCENTER, 32 BOTTOM,
        // 2 VCENTER), and the image is copied through the scratch buffer in strips as tall as it
        // holds. Example: a 4096-entry buffer and a 64-pixel-wide image give 64-row strips; when
        // the buffer holds fewer entries than the image width nothing is drawn.
        if (SpriteSheet.targetPixels != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            if ((8 & anchor) == 8) {
                x -= width;
            } else if ((1 & anchor) == 1) {
                x -= width >> 1;
            }
            if ((32 & anchor) == 32) {
                y -= height;
            } else if ((2 & anchor) == 2) {
                y -= height >> 1;
            }
            int[] scratch = SpriteSheet.getScratchBuffer(null);
            int rows = scratch.length / width;
            int yOff = 0;
            while (rows != 0) {
                // rows is cut to the rows still left, so it reaches 0 after the last strip and
                // ends the loop.
                rows = rows < height - yOff ? rows : height - yOff;
                getRgbPixels(image, scratch, 0, width, 0, yOff, width, rows);
                drawPixels(graphics, scratch, 0, width, x, y + yOff, width, rows, false, true, 0);
                yOff += rows;
            }
        } else {
            try {
                graphics.drawImage(image, x, y, anchor);
            } catch (Exception ex) {
            }
        }
    }

    private static final void drawPixelArray(Graphics graphics, int[] pixels, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha) {
        // Forwards with blending on and no transform.
        drawPixels(graphics, pixels, 0, stride, x, y, width, height, hasAlpha, true, 0);
    }

    static final void drawPixels(Graphics graphics, int[] pixels, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, boolean blend, int transform) {
        // In pixel-target mode blitPixels gets mode 0 for opaque pixels, 1 for alpha without blend
        // and 2 for alpha with blend. Otherwise a transform goes through transformPixels first,
        // and when it has bit 4 width and height swap and stride becomes the new width. offset is
        // split into column and row by stride; the paint Graphics clips to the screen size, any
        // other to its clip rectangle's right and bottom edges.
        int[] source = pixels;
        if (SpriteSheet.targetPixels != null) {
            SpriteSheet.blitPixels(SpriteSheet.targetPixels, SpriteSheet.targetWidth, SpriteSheet.targetHeight, SpriteSheet.targetBlendMode, x, y, pixels, width, height, hasAlpha ? (blend ? 2 : 1) : 0, transform);
        } 
        else {
            if (transform != 0) {
                if ((transform & 4) != 0) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                    stride = width;
                }
                source = SpriteSheet.transformPixels(pixels, width, height, transform);
            }
          
            if (graphics == baseGraphics) {
                int col = offset % stride;
                int row = offset / stride;

                drawPixelsRaw(graphics, screenWidth, screenHeight, source, stride, col, row, x, y, width, height, hasAlpha);
            } else {
                drawPixelsRaw(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), source, stride, offset % stride, offset / stride, x, y, width, height, hasAlpha);
            }
        }
    }
   

    static final void drawRegionClipped(Image image, int srcX, int srcY, int w, int h, int x, int y, int transform, int unused) {
        // Trims the source rectangle at the image's left, right and bottom edges and draws only
        // when something is left; example: width 100, srcX 90 and w 20 trim w to 10. The region is
        // drawn anchored top-left, and drawRegion errors are ignored.
        if (srcX < 0) {
            w += srcX;
            srcX = 0;
        }
        if (srcX + w >= image.getWidth()) {
            w += image.getWidth() - (srcX + w);
        }
        if (srcY + h >= image.getHeight()) {
            h += image.getHeight() - (srcY + h);
        }
        if (h > 0 && w > 0) {
            try {
                graphics.drawRegion(image, srcX, srcY, w, h, x, y, transform, 20);
            } catch (Exception ex) {
            }
        }
    }

    private static boolean sameSign(long first, long second) {
        // The sign bits agree exactly when the XOR is non-negative; zero counts as positive.
        return (first ^ second) >= 0L;
    }

    /**
     * Each pass requests a repaint, then sleeps for what remains of frameInterval since the last
     * wake, at least 1 ms; example: 15 ms since lastTick gives a 25 ms sleep. Taking the minimum
     * with now keeps elapsed time from going negative if the clock steps back. While suspended it
     * only polls every millisecond. Once state goes negative or an exception ends the loop, the
     * key arrays and MIME table are dropped and the MIDlet is destroyed.
     */
    @Override
    public void run() {
        try {
            setFullScreen();
            busy = false;
            while (state >= 0) {
                if (!suspended) {
                    this.repaint();
                    repainted = false;
                    long now = System.currentTimeMillis();
                    lastTick = Math.min(lastTick, now);
                    Thread.sleep(Math.max(1, frameInterval - (now - lastTick)));
                    lastTick = System.currentTimeMillis();
                } else {
                    lastTick = Math.min(lastTick, System.currentTimeMillis());
                    Thread.sleep(1);
                }
            }
        } catch (Exception ex) {
            state = -1;
        }
        keyState = null;
        liveKeyStates = null;
        mimeTypes = null;
        midlet.notifyDestroyed();
    }

    abstract void renderFrame();

    public void paint(Graphics graphics) {
        // Skipped while suspended or while an earlier paint is still running.
        if (!suspended && !busy) {
            busy = true;
            // Per frame the live counters are copied, then a release shows for one frame and
            // becomes 0, and a held count grows up to 126. Indices 18 and up are negated right
            // after growing: a press on index 18 reads 1, then -2, then 0, while index 3 reads 1,
            // 2, 3 and onward while held.
            for (int key = 0; key < keyCount; key++) {
                keyState[key] = liveKeyStates[key];
                if (liveKeyStates[key] != 0) {
                    if (liveKeyStates[key] < 0) {
                        liveKeyStates[key] = 0;
                    } else {
                        if (liveKeyStates[key] < 126) {
                            liveKeyStates[key]++;
                            if (key >= 18) {
                                liveKeyStates[key] = (byte) (-liveKeyStates[key]);
                            }
                        }
                    }
                }
            }

            // While inputLockTime is positive, input is wiped every frame, and Integer.MAX_VALUE holds it
            // there. The countdown uses the previous frame's frameDelta, because this frame's is
            // computed below.
            if (inputLockTime > 0) {
                if (inputLockTime != Integer.MAX_VALUE) {
                    inputLockTime -= frameDelta;
                }
                resetKeys();
            }

            // frameClock and frameDelta are set before renderFrame so it sees this frame's values;
            // a clock that jumps back yields 0 and a stall at most 1000.
            frameClock = System.currentTimeMillis();
            frameDelta = (int) (frameClock - lastFrameTime);
            if (frameDelta < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            lastFrameTime = frameClock;
            elapsedTotal += frameDelta;
            frameCount++;
            // renderFrame draws through graphics and baseGraphics, both set to this paint's
            // Graphics. An exception from it sets state to -1, and run then ends the game.
            try {
                baseGraphics = graphics;
                GameEngine.graphics = graphics;
                renderFrame();
            } catch (Exception ex) {
                state = -1;
            }
            busy = false;
        }
    }

    static final boolean isGraphicsValid(Graphics graphics) {
        // Always true in pixel-target mode; otherwise true for a non-null Graphics.
        return SpriteSheet.targetPixels != null ? true : graphics != null;
    }

    static final byte[] loadBytes(int index) {
        // Returns the block's bytes, decompressed when marked; decompress does its own seek.
        return decompress(index);
    }

    static byte[] loadRecordBytes(String name) {
        return readRecord(name);
    }

    static final int[] applyEffectsGrab(Graphics graphics, Image image, int x, int y, int width, int height, int transform, boolean hasAlpha, boolean hasTranslucency) {
        // The scratch buffer must hold width * height entries for the copied image.
        int[] scratch = SpriteSheet.getScratchBuffer(null);
        getRgbPixels(image, scratch, 0, width, 0, 0, width, height);
        return applyEffects(graphics, scratch, x, y, width, height, transform, hasAlpha, hasTranslucency);
    }

    // Scales and alpha-adjusts pixels per effectConfig[11], drawing the result in row strips
    static final int[] applyEffects(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean hasAlpha, boolean hasTranslucency) {
        // With any of bits 128, 256, 1024 or 2048 set the pixels are transformed first, and a
        // transform with bit 4 swaps width and height. When bit 2048 is set with a scale other
        // than 100 or an alpha other than -1, the result is drawn here in strips and null
        // returned; with bit 2048 and both defaults the pixels, transformed or not, are returned
        // for the caller to draw; without bit 2048 null is returned.
        int[] source = pixels;
        effectHasAlpha = hasAlpha;
        srcWidth = width;
        srcHeight = height;
        if ((effectFlags & 3456) != 0) {
            if ((transform & 4) != 0) {
                srcWidth = height;
                srcHeight = width;
                width = srcWidth;
                height = srcHeight;
            }
            source = SpriteSheet.transformPixels(pixels, width, height, transform);
        }
        int[] buffer = SpriteSheet.getScratchBuffer(source, width, height);
        if ((effectFlags & 2048) != 0) {
            boolean scaleAlpha;
            // effectConfig[11] holds [0] alpha mode (1 replaces alpha, 2 scales it, other values
            // follow hasTranslucency), [1] scale percent, and [2] alpha 0..255 or -1 for
            // unchanged.
            int alphaMode = effectConfig[11][0];
            if (alphaMode == 1) {
                scaleAlpha = false;
            } else if (alphaMode == 2) {
                scaleAlpha = true;
            } else {
                scaleAlpha = hasTranslucency;
            }
            if (effectConfig[11][1] != 100 || effectConfig[11][2] != -1) {
                int scalePct = effectConfig[11][1];
                int alphaVal = effectConfig[11][2];
                boolean processAlpha = hasAlpha;
                int srcLength = source.length;
                int outIndex = 0;
                // The extra 1 keeps at least one row and column. Example: width 40 at 50 percent
                // gives dstW 21 and stepX = ratio(40 << 12, 21 << 12) = 7802, about 1.905 source
                // pixels per output pixel in 12-bit fixed point.
                int dstW = width * scalePct / 100 + 1;
                int dstH = height * scalePct / 100 + 1;
                int rowsLeft;
                // That many output rows fit in the buffer at once; each time they are filled they
                // are drawn at y, y moves down and filling restarts at index 0.
                int flushHeight = rowsLeft = buffer.length / dstW;
                int stepX = ratio(width << 12, dstW << 12);
                int stepY = ratio(height << 12, dstH << 12);
                // A negative alphaVal copies sampled pixels unchanged. Sampling is
                // nearest-neighbour, using the integer parts of yAcc and xAcc, and positions past
                // the end of source become 0.
                if (alphaVal < 0) {
                    int row = 0;
                    int yAcc = 0;
                    while (row < dstH) {
                        int rowBase = (yAcc >> 12) * width;
                        int col = 0;
                        int xAcc = 0;
                        while (col < dstW) {
                            int srcIndex = rowBase + (xAcc >> 12);
                            if (srcIndex < srcLength) {
                                buffer[outIndex++] = source[srcIndex];
                            } else {
                                buffer[outIndex++] = 0;
                            }
                            col++;
                            xAcc += stepX;
                        }
                        rowsLeft--;
                        if (rowsLeft == 0) {
                            drawPixelArray(graphics, buffer, 0, dstW, x, y, dstW, flushHeight, hasAlpha);
                            y += flushHeight;
                            rowsLeft = flushHeight;
                            outIndex = 0;
                        }
                        row++;
                        yAcc += stepY;
                    }
                } else if (!scaleAlpha && !hasAlpha) {
                    // Opaque source with alpha not scaled: each pixel's alpha byte is replaced by
                    // alphaVal, so drawing must process alpha.
                    processAlpha = true;
                    int alphaOverride = alphaVal << 24;
                    int row = 0;
                    int yAcc = 0;
                    while (row < dstH) {
                        int rowBase = (yAcc >> 12) * width;
                        int col = 0;
                        int xAcc = 0;
                        while (col < dstW) {
                            int srcIndex = rowBase + (xAcc >> 12);
                            if (srcIndex < srcLength) {
                                buffer[outIndex++] = alphaOverride | source[srcIndex] & 16777215;
                            } else {
                                buffer[outIndex++] = 0;
                            }
                            col++;
                            xAcc += stepX;
                        }
                        rowsLeft--;
                        if (rowsLeft == 0) {
                            drawPixelArray(graphics, buffer, 0, dstW, x, y, dstW, flushHeight, true);
                            y += flushHeight;
                            rowsLeft = flushHeight;
                            outIndex = 0;
                        }
                        row++;
                        yAcc += stepY;
                    }
                } 
                else if (!scaleAlpha && hasAlpha) {
                    // The same replacement, except that pixels of color 0xFF00FF become fully
                    // transparent.
                    processAlpha = true;
                    int alphaOverride = alphaVal << 24;
                    int row = 0;
                    int yAcc = 0;
                    while (row < dstH) {
                        int rowBase = (yAcc >> 12) * width;
                        int col = 0;
                        int xAcc = 0;
                        while (col < dstW) {
                            int srcIndex = rowBase + (xAcc >> 12);
                            if (srcIndex < srcLength) {
                                int rgb = source[srcIndex] & 16777215;
                                // Magenta marks transparent pixels
                                if (rgb != 16711935) {
                                    buffer[outIndex++] = alphaOverride | rgb;
                                } else {
                                    buffer[outIndex++] = 0;
                                }
                            } else {
                                buffer[outIndex++] = 0;
                            }
                            col++;
                            xAcc += stepX;
                        }
                        rowsLeft--;
                        if (rowsLeft == 0) {
                            drawPixelArray(graphics, buffer, 0, dstW, x, y, dstW, flushHeight, true);
                            y += flushHeight;
                            rowsLeft = flushHeight;
                            outIndex = 0;
                        }
                        row++;
                        yAcc += stepY;
                    }
                }
                else {
                    // Scales each pixel's own alpha by alphaVal / 256; example: alpha 255 with
                    // alphaVal 128 gives 127.
                    processAlpha = true;
                    int row = 0;
                    int yAcc = 0;
                    while (row < dstH) {
                        int rowBase = (yAcc >> 12) * width;
                        int col = 0;
                        int xAcc = 0;
                        while (col < dstW) {
                            int srcIndex = rowBase + (xAcc >> 12);
                            if (srcIndex < srcLength) {
                                int alphaPart = ((source[srcIndex] >>> 24) * alphaVal >> 8 & 255)
                                        << 24;
                                buffer[outIndex++] = alphaPart | (source[srcIndex] & 16777215);
                            } else {
                                buffer[outIndex++] = 0;
                            }
                            col++;
                            xAcc += stepX;
                        }
                        rowsLeft--;
                        if (rowsLeft == 0) {
                            drawPixelArray(graphics, buffer, 0, dstW, x, y, dstW, flushHeight, true);
                            y += flushHeight;
                            rowsLeft = flushHeight;
                            outIndex = 0;
                        }
                        row++;
                        yAcc += stepY;
                    }
                }
                // Draws the rows left in the buffer after the last full strip.
                if (rowsLeft != flushHeight) {
                    drawPixelArray(graphics, buffer, 0, dstW, x, y, dstW, flushHeight - rowsLeft, processAlpha);
                }
                source = null;
            }
        }
        else{
            source = null;
        }
        return source;
    }

    static int[] sortIndices(int[] keys, int unusedA, int unusedB) {
        // Returns indices into keys ordered by ascending key; example: keys {30, 10, 20} give {1,
        // 2, 0}. The array is shared and refilled by the next call of the same length, so a caller
        // that keeps it must copy it.
        sortStride = 1;
        sortOffset = 0;
        sortKeys = keys;
        int count = keys.length / sortStride;
        if (sortIndex != null && sortIndex.length != count) {
            sortIndex = null;
        }
        if (sortIndex == null) {
            sortIndex = new int[count];
        }
        for (int idx = 0; idx < count; idx++) {
            sortIndex[idx] = idx;
        }
        if (count > 0) {
            quickSort(0, count - 1);
        }
        return sortIndex;
    }



    public static void resetKeys() {
        // Clears both the snapshot and the live counters, held keys included, so a key still down
        // afterwards registers only on a new press event.
        if (keyState != null && liveKeyStates != null) {
            for (int i = 0; i < keyCount; i++) {
                keyState[i] = 0;
                liveKeyStates[i] = 0;
            }
        }
    }

    public static int findLastPressed() {
        // Scans from the highest index down and returns the first key pressed this frame, or -1.
        int i;
        for (i = keyCount; --i >= 0;) {
            if (keyState[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    static final void closeStream() {
        // Also drops memoryData for the memory source, so those bytes must be supplied again
        // before it is reopened.
        closeData();
        if (sourceType == 3) {
            memoryData = null;
        }
    }

    static int randomRange(int min, int max) {
        // For min below max the result runs from min to max - 1; equal bounds return min. Example:
        // min 5, max 10 and nextInt 17 give 5 + 17 % 5 = 7.
        if (max != min) {
            int raw;
            raw = random.nextInt();
            max = min + ((raw < 0) ? (-raw) : raw) % (max - min);
        }
        return max;
    }

    static void releaseStrings() {
        // Drops the decoded table and any raw string data; getStringAt needs another loadChunk
        // afterwards.
        if (strings != null) {
            for (int i = 0; i < stringCount; i++) {
                strings[i] = null;
            }
            strings = null;
        }
        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    private static int readShort(InputStream stream) throws IOException {
        // Little-endian unsigned 16-bit value, low byte first.
        return readByte(stream) & 255 | (readByte(stream) & 255) << 8;
    }

    static final int getClipTop(Graphics graphics) {
        return SpriteSheet.targetPixels != null ? SpriteSheet.clipY : graphics.getClipY();
    }

    static String getLocaleCode(int index) {
        // Maps 0 to 14 to two-letter codes; any other index gives null.
        String localeCode;
        switch (index) {
            case 0:
                localeCode = localeEn;
                break;
            case 1:
                localeCode = localeDe;
                break;
            case 2:
                localeCode = localeFr;
                break;
            case 3:
                localeCode = localeIt;
                break;
            case 4:
                localeCode = localeEs;
                break;
            case 5:
                localeCode = localeBr;
                break;
            case 6:
                localeCode = localePt;
                break;
            case 7:
                localeCode = localeJp;
                break;
            case 8:
                localeCode = localeCn;
                break;
            case 9:
                localeCode = localeKr;
                break;
            case 10:
                localeCode = localeRu;
                break;
            case 11:
                localeCode = localeTr;
                break;
            case 12:
                localeCode = localePl;
                break;
            case 13:
                localeCode = localeCz;
                break;
            case 14:
                localeCode = localeNl;
                break;
            default:
                localeCode = null;
        }
        return localeCode;
    }

    static final void drawLine(int x1, int y1, int x2, int y2) {
        // In pixel-target mode the current Graphics color is used with alpha forced to 255, so
        // graphics must be set in that mode too.
        if (SpriteSheet.targetPixels != null) {
            SpriteSheet.drawBlendedLine(SpriteSheet.targetPixels, SpriteSheet.targetWidth, SpriteSheet.targetHeight, SpriteSheet.targetBlendMode, x1, y1, x2, y2, 0xFF000000 | graphics.getColor());
        } else {
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    
    static final void drawDot(int x, int y, int unusedA, int unusedB, int unusedC, int unusedD) {
        // Outlines a 14 by 14 circle whose box has its top-left corner at x, y.
        graphics.drawArc(x, y, 14, 14, 0, 360);
    }

    static final void disableEffect(int index, boolean value) {
        // Clears bit 2048, so applyEffects then draws nothing and returns null.
        effectFlags &= ~2048;
    }

    static void loadMimeTypes(String name) {
        // Loaded only once: a count byte, then entries that each have a length byte and that many
        // bytes. dataStream is set to the MIME resource for the read and the previous stream is
        // put back afterwards.
        if (mimeTypes == null) {
            InputStream previousStream = dataStream;
            dataStream = openResource(name);
            int count = readUnsignedByte();
            mimeTypes = new byte[count][];
            for (int entry = 0; entry < count; entry++) {
                int len = readUnsignedByte();
                mimeTypes[entry] = new byte[len];
                readDataBytes(mimeTypes[entry], 0, len);
            }
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
            dataStream = previousStream;
        }
    }

    static final void setGraphics(Graphics graphics) {
        // null points drawing back at the current paint's Graphics.
        if (graphics == null) {
            GameEngine.graphics = baseGraphics;
        } else {
            GameEngine.graphics = graphics;
        }
    }

    static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        // In pixel-target mode the clip is stored in SpriteSheet's fields for its own drawing
        // routines.
        if (SpriteSheet.targetPixels != null) {
            SpriteSheet.clipX = x;
            SpriteSheet.clipY = y;
            SpriteSheet.clipWidth = width;
            SpriteSheet.clipHeight = height;
        } else {
            graphics.setClip(x, y, width, height);
        }
    }

    static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
        // Intersects the stored clip with the rectangle by turning both into edges, keeping the
        // larger left and top and the smaller right and bottom, then converting back to sizes.
        // Example: clip 0, 0, 100, 100 with 50, 50, 100, 100 gives 50, 50, 50, 50; without overlap
        // a size comes out zero or negative.
        if (SpriteSheet.targetPixels != null) {
            SpriteSheet.clipWidth += SpriteSheet.clipX;
            SpriteSheet.clipHeight += SpriteSheet.clipY;
            int right = width + x;
            int bottom = height + y;
            SpriteSheet.clipX = SpriteSheet.clipX > x ? SpriteSheet.clipX : x;
            SpriteSheet.clipY = SpriteSheet.clipY > y ? SpriteSheet.clipY : y;
            SpriteSheet.clipWidth = SpriteSheet.clipWidth < right ? SpriteSheet.clipWidth : right;
            SpriteSheet.clipHeight = SpriteSheet.clipHeight < bottom ? SpriteSheet.clipHeight : bottom;
            SpriteSheet.clipWidth -= SpriteSheet.clipX;
            SpriteSheet.clipHeight -= SpriteSheet.clipY;
        } else {
            graphics.clipRect(x, y, width, height);
        }
    }

    public static boolean isJustPressed(int index) {
        // True only on the first frame of a press.
        return keyState[index] == 1;
    }

	/*
	Reads the block at index from the data stream; compressed blocks
	are decoded with LZMA, others are read as they are.
	*/
	
	 private static byte[] decompress(int index) {
        // seekTo returns the block length after its mode byte and sets compressed. The LZMA header
        // holds the properties in byte 0, a dictionary size in bytes 1 to 4 that this decoder does
        // not read, and the unpacked size in bytes 5 to 12; compressed data starts at byte 13.
        byte[] result = null;
        int size = seekTo(index);
        if (compressed) {
            try {

                byte[] input = new byte[size + 1];
                readFully(dataStream, input, 0, size);
				
                // unpackedSize becomes the length of outBuffer. Only the low four bytes of the size
                // field are used, so the size must fit in an int.
                int unpackedSize = 0;
				// Uncompressed size from the LZMA header
                for (int j = 0; j < 4; j++) {
                    unpackedSize += (input[j + 5] & 255) << (j << 3);
                }

                int headerByte;
                int rem;
                int lp;
                int lc;
                int probCount;

                // The properties byte is (pb * 5 + lp) * 9 + lc; example: 93 gives pb 2, lp 0 and
                // lc 3. probCount covers 1846 fixed probabilities plus 768 for each of the 2^(lc +
                // lp) literal coders.
                headerByte = input[0] & 255;

				int pb = headerByte / 45;
                rem = headerByte % 45;
                lp = rem / 9;
                lc = rem % 9;
				probCount = 1846 + (768 << (lc + lp));
			     

				//==== DECODE WITH LZMA ===========
	
                outBuffer = new byte[unpackedSize];
                // Probability layout by index: match flags 0, rep flags 192, 204, 216 and 228,
                // rep0-long flags 240, distance slots 432, distance specials 688, align bits 802,
                // match lengths 818, rep lengths 1332 and literals 1846.
                probs = new short[probCount];
                int probBytes = probCount << 1;
                int literalProbCount = 1846 + (768 << (lc + lp));
                short[] probTable = probs;
                // The LZMA state, 0 to 11, records the kinds of recent packets, and values below 7
                // follow a literal. This local shadows the static state field.
                int state = 0;
                int matchedLiteral = 0;
                int prevByte = 0;
                // rep0 to rep3 are the last four match distances, kept 1-based so outPos - rep0
                // indexes the source byte directly.
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;

                int posMask = (1 << pb) - 1;
                int lpMask = (1 << lp) - 1;
				
                if (probBytes >= literalProbCount << 1) {

                    // Every probability starts at 1024, an even chance.
                    for (int p = 0; p < literalProbCount; p++) {
                        probTable[p] = 1024;
                    }
                    rangeInput = input;
                    dataLength = input.length;
                    readPos = 13;
                    code = 0L;
                    range = 4294967295L;

                    // The spare final slot holds 0xFF, so normalization that runs past the
                    // compressed data still finds a byte inside the array.
                    input[dataLength - 1] = -1;

                    // The range coder's starting code is built from five bytes.
                    for (int p = 0; p < 5; p++) {
                        code = (code << 8) | (rangeInput[readPos++] & 255);
                    }


                    while (outPos < unpackedSize) {
                        int posState = outPos & posMask;
                       
                        // Packet flag indexed by state and the low pb bits of the output position:
                        // 0 is a literal, 1 some kind of match.
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // The literal coder is chosen by the low lp bits of the position and
                            // the top lc bits of the previous byte; example: lc 3, lp 0 and
                            // previous byte 0xA0 select coder 5, at 1846 + 3840.
                            int probBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 255) >> (8 - lc)));
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match the literal is coded against the byte at
                            // distance rep0: bits come from the matched-literal probabilities
                            // while they agree with that byte, and from the plain tree once one
                            // differs.
                            if (matchedLiteral != 0) {
                                byte matchByte = outBuffer[outPos - rep0];
                                int sym = 1;
                                do {
                                    int matchBit = (matchByte >> 7) & 1;
                                    matchByte <<= 1;
                                    int decoded = decodeBit(probBase + ((matchBit + 1) << 8) + sym);
                                    sym = (sym << 1) | decoded;
                                    if (matchBit != decoded) {
                                        while (sym < 256) {
                                            sym = (sym << 1) | decodeBit(probBase + sym);
                                        }
                                        break;
                                    }
                                } while (sym < 256);
                                prevByte = sym & 255;
                                matchedLiteral = 0;
                            } else {
                    
                                int sym = 1;
                                do {
                                    sym = (sym << 1) | decodeBit(probBase + sym);
                                } while (sym < 256);
                                prevByte = sym & 255;
                            }
                            outBuffer[outPos++] = (byte) prevByte;
                        } else {
                            // Makes the next literal use the matched-literal coding.
                            matchedLiteral = 1;
                            
                            int len;
                            // Rep flag 1 reuses a stored distance; 0 means a new distance follows
                            // the length.
                            if (decodeBit(state + 192) == 1) {
                                if (decodeBit(state + 204) == 0) {
                                    // rep0 with the long flag 0 is a short rep: a single byte
                                    // copied from distance rep0.
                                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                                        state = state < 7 ? 9 : 11;
                                        prevByte = outBuffer[outPos - rep0] & 255;
                                        outBuffer[outPos++] = (byte) prevByte;
                                        continue;
                                    }
                                } else {
                                    int repTmp;
                                    // Picks rep1, rep2 or rep3 and moves it to the front, shifting
                                    // the ones ahead of it down one place, so the four distances
                                    // stay ordered by recent use.
                                    if (decodeBit(state + 216) == 0) {
                                        repTmp = rep1;
                                    } else {
                                        if (decodeBit(state + 228) == 0) {
                                            repTmp = rep2;
                                        } else {
                                            repTmp = rep3;
                                            rep3 = rep2;
                                        }
                                        rep2 = rep1;
                                    }
                                    rep1 = rep0;
                                    rep0 = repTmp;
                                }
                                len = decodeLength(1332, posState);
                                state = state < 7 ? 8 : 11;
                            } else {
                                // A new distance pushes rep0 to rep2 down one place to make room.
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                state = state < 7 ? 7 : 10;
                                len = decodeLength(818, posState);
                                // The 6-bit distance slot comes from one of four trees chosen by
                                // len, here the length minus 2, capped at 3. Slots 0 to 3 are the
                                // distance itself; higher slots give base 2 or 3 shifted left by
                                // (slot >> 1) - 1 plus that many extra bits. Example: slot 9 gives
                                // base 24 and 3 extra bits, a distance of 24 to 31 before the
                                // increment below.
                                rep0 = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6);
                                if (rep0 >= 4) {
                                    int extraBits = (rep0 >> 1) - 1;
                                    int base = (2 | (rep0 & 1)) << extraBits;
                                    if (rep0 < 14) {
                                        // Slots below 14 read their extra bits in reverse order
                                        // with probabilities at 688 + base - slot - 1.
                                        rep0 = base + decodeReverse(base + 688 - rep0 - 1, extraBits);
                                    } else {
                                        // Larger slots read all but the last four extra bits
                                        // without probabilities: range halves for each bit, and
                                        // the bit is 1 when code is at least that half. The last
                                        // four come reversed from the align tree at 802.
                                        long rangeLocal = range;
                                        long codeLocal = code;
                                        int bits = 0;
                                        for (int s = extraBits - 4; s > 0; s--) {
                                            rangeLocal >>= 1;
                                            bits <<= 1;
                                            if (codeLocal >= rangeLocal) {
                                                codeLocal -= rangeLocal;
                                                bits |= 1;
                                            }
                                            if (rangeLocal < 16777216L) {
                                                rangeLocal <<= 8;
                                                codeLocal = (codeLocal << 8) | (rangeInput[readPos++] & 255);
                                            }
                                        }
                                        range = rangeLocal;
                                        code = codeLocal;
                                        rep0 = base + (bits << 4) + decodeReverse(802, 4);
                                    }
                                }
                                // Converts to the 1-based distance used for copying.
                                rep0++;
                            }
                            // decodeLength gives 0 to 271, so a match copies 2 to 273 bytes.
                            // Copying one byte at a time lets a match overlap its own output and
                            // repeat the last rep0 bytes, and the copy stops at unpackedSize.
                            len += 2;
                            do {
                                prevByte = outBuffer[outPos - rep0] & 255;
                                outBuffer[outPos++] = (byte) prevByte;
                                len--;
                            } while (len > 0 && outPos < unpackedSize);
                        }
                    }
                }
				
                // The tables and input are released after each block, leaving only the decoded
                // bytes. readFully does not move dataPosition, so the block size is added here.
                probs = null;
                rangeInput = null;
                dataPosition += size;
                result = outBuffer;
                outBuffer = null;
            } catch (Exception ex) {
            }
        } else {
            // An uncompressed block is its remaining bytes exactly as stored.
            result = new byte[size];
            readDataBytes(result, 0, result.length);
        }
        return result;
    }

    private static byte[] readRecord(String name) {
        // Returns record 1 of the store, or null when the store is empty or access fails; the
        // store is closed either way.
        byte[] bs = null;
        try {
            openRecord(name);
            if (recordStore.getNumRecords() > 0) {
                bs = recordStore.getRecord(1);
            }
        } catch (RecordStoreException ex) {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(ex);
            bs = null;
        }
        closeRecord();
        return bs;
    }

    public static int findLastReleased() {
        // Highest index released this frame, or -1.
        int i;
        for (i = keyCount; --i >= 0;) {
            if (keyState[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    static int fixedMul(int a, int b) {
        // Product of two 12-bit fixed-point values computed in a long and rounded by adding half
        // before the shift; example: 6144 (1.5) times 8192 (2.0) gives 12288 (3.0).
        return (int) (((long) a * b + FIXED_HALF) >> 12);
    }

    private static int readInt(InputStream stream) throws IOException {
        // Little-endian 32-bit value, low byte first.
        return readByte(stream) & 255 | (readByte(stream) & 255) << 8 | ((readByte(stream) & 255) << 16 | (readByte(stream) & 255) << 24);
    }

    static final int getClipWidth(Graphics graphics) {
        return SpriteSheet.targetPixels != null ? SpriteSheet.clipWidth : graphics.getClipWidth();
    }

    static String getStringAt(int index) {
        // After buildStrings this reads the decoded array; before that it decodes the slice of
        // stringData between offsets index and index + 1, where an empty slice gives null.
        // Decoding failures also give null.
        String s;
        if (strings != null) {
            s = strings[index];
        } else {
            s = null;
            try {
                int length = stringOffsets[index + 1] - stringOffsets[index];
                if (length == 0) {
                    s = null;
                } else if (!encoding.equals("UTF-8")) {
                    s = new String(stringData, stringOffsets[index], length, encoding);
                } else {
                    s = decodeUtf8(stringData, stringOffsets[index], length);
                }
            } catch (Exception ex) {
            }
        }
        return s;
    }

    private static void loadOffsets() {
        int blockCount;
        // The block count is the next segment's first block minus this one's, or totalBlockCount
        // minus it for the last segment. For example, segments starting at 0 and 40 with
        // totalBlockCount 100 give the second segment 60 blocks.
        if (segmentIndex == segmentCount - 1) {
            blockCount = totalBlockCount - segmentFirstBlocks[segmentIndex];
        } else {
            blockCount = segmentFirstBlocks[segmentIndex + 1] - segmentFirstBlocks[segmentIndex];
        }
        // The entries are little-endian ints counted from the start of the segment file, the same
        // measure as dataPosition, which seekTo compares them with.
        blockOffsets = new int[blockCount + 1];
        for (int j = 0; j < blockCount + 1; j++) {
            blockOffsets[j] = readIntLe();
        }
    }

    static void skipBytes(int count) {
        // The memory source skips directly; other sources read and discard through a 256-byte
        // buffer, each chunk advancing dataPosition. On the memory path a failing skip ends the
        // call.
        if (count != 0) {
            if (sourceType == 3) {
                // dataPosition is advanced by the whole count up front.
                dataPosition += count;
                while (count > 0) {
                    try {
                        count = (int) (count - dataStream.skip(count));
                    } catch (Exception ex) {
                        return;
                    }
                }
                return;
            }
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            while (count > 256) {
                readDataBytes(skipBuffer, 0, 256);
                count -= 256;
            }
            if (count > 0) {
                readDataBytes(skipBuffer, 0, count);
            }
        }
    }

    static final void drawRect(int x, int y, int width, int height) {
        // In pixel-target mode the outline uses the current Graphics color with alpha forced to
        // 255.
        if (SpriteSheet.targetPixels != null) {
            SpriteSheet.drawRectOutline(SpriteSheet.targetPixels, SpriteSheet.targetWidth, SpriteSheet.targetHeight, SpriteSheet.targetBlendMode, x, y, width, height, 0xFF000000 | graphics.getColor());
        } else {
            graphics.drawRect(x, y, width, height);
        }
    }

    private static void openRecord(String name) throws RecordStoreException {
        // Creates the store when missing; the handle stays in recordStore until closeRecord.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        // In pixel-target mode the fill uses the current Graphics color with alpha forced to 255.
        if (SpriteSheet.targetPixels != null) {
            SpriteSheet.fillBlendedRect(SpriteSheet.targetPixels, SpriteSheet.targetWidth, SpriteSheet.targetHeight, SpriteSheet.targetBlendMode, x, y, width, height, 0xFF000000 | graphics.getColor());
        } else {
            graphics.fillRect(x, y, width, height);
        }
    }

    public static boolean isKeyReleased(int index) {
        return keyState[index] < 0;
    }

    static int readUnsignedByte() {
        // Returns 0 to 255, -1 at end of stream, or 0 when read throws; dataPosition grows by one
        // in every case.
        int value = 0;
        try {
            value = dataStream.read();
        } catch (Exception ex) {
        }
        dataPosition++;
        return value;
    }

    // Fixed-point division (12 fractional bits), rounded
    static int ratio(int numerator, int denominator) {
        // Divides two 12-bit fixed values; shifting one bit further, adding 1 and shifting back
        // rounds half up. Example: ratio(4096, 12288) = 1365, one third. A zero denominator throws
        // ArithmeticException.
        return (int) (((long) numerator << 12 << 1) / denominator + 1L) >> 1;
    }

    private static int loadStrings(InputStream stream) {
        // Layout: a little-endian string count, then one end offset per string, with the first
        // start left at the array's default 0, then the bytes. Returns the table's byte size, 4 *
        // (count + 1) plus the data; example: count 2 with end offsets 5 and 9 returns 21.
        try {
            stringCount = readInt(stream);
            stringOffsets = new int[stringCount + 1];
            for (int index = 1; index < stringCount + 1; index++) {
                stringOffsets[index] = readInt(stream);
            }
            stringData = new byte[stringOffsets[stringCount]];
            readFully(stream, stringData, 0, stringData.length);
        } catch (Exception ex) {
        }
        return stringData.length + ((stringCount + 1) << 2);
    }

    static final int getClipHeight(Graphics graphics) {
        return SpriteSheet.targetPixels != null ? SpriteSheet.clipHeight : graphics.getClipHeight();
    }

    public static void vibrate(int duration) {
        // At most one vibration per 200 ms of frame time; requests inside that window are dropped.
        try {
            if (lastVibrate < frameClock) {
                display.vibrate(duration);
                lastVibrate = frameClock + 200L;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the 64 by 64 image that tileFill stamps; color is used as ARGB, so its top byte sets
     * the tile's alpha.
     */
    public static void setTileColor(int color) {
        // Rebuilt only when the color changes. The fill writes into SpriteSheet.scratchBuffer when
        // that exists, so the buffer needs at least 4096 entries and loses its contents.
        if (color != tileColor || tileImage == null) {
            tileColor = color;
            tilePixels = SpriteSheet.scratchBuffer;
            if (tilePixels == null) {
                tilePixels = new int[64 * 64];
            }
            for (int i = 64 * 64; i > 0;) {
                tilePixels[--i] = color;
            }
            tileImage = createRgbImage(tilePixels, 64, 64, true);
        }
    }

    static int readIntLe() {
        // Little-endian int from dataStream, each byte advancing dataPosition.
        return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | ((readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24);
    }

    public static void tileFill(Graphics graphics, int x, int y, int width, int height) {
        // Clips the request to the current clip, fills it by stamping the tile every 64 pixels and
        // restores the clip; example: clip 0, 0, 640, 360 with x 600 and width 100 gives a
        // 40-pixel-wide fill. Nothing is drawn when the intersection is empty.
        int oldLeft = getClipLeft(graphics);
        int oldTop = getClipTop(graphics);
        int oldWidth = getClipWidth(graphics);
        int oldHeight = getClipHeight(graphics);
        int startX = x > oldLeft ? x : oldLeft;
        int startY = y > oldTop ? y : oldTop;
        int fillW = (x + width < oldLeft + oldWidth ? x + width : oldLeft + oldWidth) - startX;
        int fillH = (y + height < oldTop + oldHeight ? y + height : oldTop + oldHeight) - startY;
        if (fillW > 0 && fillH > 0) {
            setClipRect(graphics, startX, startY, fillW, fillH);
            int endX = startX + fillW;
            int endY = startY + fillH;
            // tileImage is 64x64, so setTileColor must have run first.
            for (; startX < endX; startX += 64) {
                for (int py = startY; py < endY; py += 64) {
                    drawImageTiled(graphics, tileImage, startX, py, 20);
                }
            }
            setClipRect(graphics, oldLeft, oldTop, oldWidth, oldHeight);
        }
    }

    static final boolean isEffectEnabled(int index) {
        // Reports bit 2048, the bit enableEffect and disableEffect change.
        return (effectFlags & 2048) != 0;
    }

    static int readUnsignedShort() {
        // Little-endian unsigned 16-bit value from dataStream.
        return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
    }

    private static int decodeLength(int base, int posState) {
        // The choice bit at base picks lengths 0 to 7 from a 3-bit tree per posState at base + 2;
        // a second choice at base + 1 picks 8 to 15 from trees at base + 130, or 16 to 271 from
        // the 8-bit tree at base + 258.
        return decodeBit(base) == 0
                ? decodeBits(base + 2 + (posState << 3), 3)
                : decodeBit(base + 1) == 0 ? 8 + decodeBits(base + 130 + (posState << 3), 3) : 16 + decodeBits(base + 258, 8);
    }

    private static final void closeData() {
        // dataPosition returns to 0 even with no stream open, matching the count for a freshly
        // opened one.
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
            dataStream = null;
        }
        dataPosition = 0;
    }

    public static void initMaps() {
        // New empty tables; the constructor fills them.
        specialKeyMap = new Hashtable();
        keyMap = new Hashtable();
    }

    private static int decodeReverse(int base, int count) {
        // Like decodeBits, but the i-th decoded bit becomes bit i of the result, so bits arrive
        // least significant first; example: count 2 decoding 1 then 0 returns 1.
        int m = 1;
        int result = 0;
        for (int bitIndex = 0; bitIndex < count; bitIndex++) {
            int bit = decodeBit(base + m);
            m = (m << 1) + bit;
            result |= bit << bitIndex;
        }
        return result;
    }

    static final void initEffectConfig() {
        // Defaults of scale 100 and alpha -1 make applyEffects hand pixels back undrawn even with
        // bit 2048 set, and alpha mode -1 defers to hasTranslucency.
        effectFlags = 0;
        effectConfig = new int[12][];

        effectConfig[11] = new int[3];
        switch (11) {
            case 11:
                effectConfig[11][1] = 100;
                effectConfig[11][2] = -1;
                effectConfig[11][0] = -1;
                break;
            default:
                break;
        }
        cacheKey = 0;
        effectsReady = true;
    }

    private static void buildStrings() {
        // Each string is decoded while strings is still null, so getStringAt reads the raw data;
        // the array is assigned only after the loop, and the raw buffers are then dropped.
        String[] built = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            built[i] = getStringAt(i);
        }
        strings = built;
        stringOffsets = null;
        stringData = null;
    }

    static final int fixedRound(int value) {
        // Rounds a 12-bit fixed value to the nearest integer, halves up; 6144 (1.5) gives 2.
        return value + FIXED_HALF >> 12;
    }

    private static void closeRecord() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
            recordStore = null;
        }
    }

    static int cos(int angle) {
        // Angles run 2048 to a turn. Cosine is even, so the absolute value is masked to 0..2047
        // and mirrored into the table's quarter; example: 600 lies in the second quarter and
        // returns -cosineTable[424]. loadCosineTable must have run first.
        int index = (angle < 0 ? -angle : angle) & (ANGLE_360 - 1);
        int value;
        if (index <= ANGLE_90) {
            value = cosineTable[index];
        } else if (index < ANGLE_180) {
            int mirror = ANGLE_180 - index;
            value = -cosineTable[mirror];
        } else if (index <= ANGLE_270) {
            int mirror = index - ANGLE_180;
            value = -cosineTable[mirror];
        } else {
            int mirror = ANGLE_360 - index;
            value = cosineTable[mirror];
        }
        return value;
    }

    static int tan(int angle) {
        // Sine comes from cos(ANGLE_90 - angle), and the quotient is scaled by 4096; a zero cosine
        // gives Integer.MAX_VALUE.
        int cosine = cos(angle);
        return cosine == 0 ? Integer.MAX_VALUE : (cos(ANGLE_90 - angle) << 12) / cosine;
    }

    static int seekTo(int position) {
        // Finds the last segment whose first block is not above position. Changing segment, or
        // finding the stream closed, reopens it: segment 0 through loadResource with currentName
        // cleared so its header and offset table are read again, other segments as currentName
        // followed by a dot and the segment number. Returns the block's length after its mode
        // byte.
        int seg;
        for (seg = segmentCount - 1; seg >= 0 && segmentFirstBlocks[seg] > position; seg--) {
        }
        if (segmentIndex != seg) {
            segmentIndex = seg;
            closeStream();
            if (segmentIndex == 0) {
                String name = currentName;
                currentName = null;
                loadResource(name);
            } else {
                dataStream = openResource(new StringBuffer().append(currentName).append(".").append(segmentIndex).toString());
                loadOffsets();
            }
        } else if (dataStream == null) {
            if (segmentIndex == 0) {
                String name = currentName;
                currentName = null;
                loadResource(name);
            } else {
                dataStream = openResource(new StringBuffer().append(currentName).append(".").append(segmentIndex).toString());
            }
        }
        int blockIndex = position - segmentFirstBlocks[segmentIndex];
		
        int blockStart = blockOffsets[blockIndex];
        // Example: offsets 120 and 150 give a 30-byte block, a mode byte plus 29 bytes of data,
        // and 29 is returned.
        int blockLen = blockOffsets[blockIndex+1] - blockOffsets[blockIndex];
		
        // A forward move skips only the gap from dataPosition.
        if (dataPosition != blockStart) {
            if (dataPosition > blockStart) {
                // Already past the block: reopen the segment and skip from its start
                closeData();
                if (segmentIndex == 0) {
                    dataStream = openResource(currentName);
                } else {
                    dataStream = openResource(new StringBuffer().append(currentName).append(".").append(segmentIndex).toString());
                }
            } else {
                blockStart -= dataPosition;
            }
            skipBytes(blockStart);
        }
				
        // compressed is cleared first because setCompressedMode only ever sets it; an empty block
        // has no mode byte and reads as uncompressed with length 0.
        compressed = false;
        if (blockLen > 0) {
            setCompressedMode(readUnsignedByte() & 255);
			
            blockLen--;
        }
        return blockLen;
    }
}
