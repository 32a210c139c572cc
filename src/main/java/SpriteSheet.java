import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet renderer for MIDP games.
 *
 * <p>Loads packed sprite data and provides frame drawing, pixel-level
 * manipulation, text rendering, and alpha/palette utilities.</p>
 *
 * <h2>Transform Encoding</h2>
 * <p>Flip/rotate is encoded as a 3-bit value (0-7):</p>
 * <ul>
 *   <li>Bit 0 (0x01): mirror horizontally</li>
 *   <li>Bit 1 (0x02): mirror vertically</li>
 *   <li>Bit 2 (0x04): transpose (swap X and Y)</li>
 * </ul>
 *
 * <p><b>Dependencies:</b> {@code GameEngine} (drawing, clipping, state)</p>
 *
 * @see GameEngine
 */
public class SpriteSheet {
    // ---- Output modes for drawFrame() ----
    private static final int MODE_NORMAL = 0;
    private static final int MODE_MEASURE = 1;
    private static final int MODE_RECORD = 2;

    // ---- Shape sub-type constants (encoded in shapeTypes[]) ----
    private static final int SHAPE_SPRITE = 0;
    private static final int SHAPE_RECT = 1;
    private static final int SHAPE_FILL_RECT = 2;
    private static final int SHAPE_ARC = 3;
    private static final int SHAPE_FILL_ARC = 4;
    private static final int SHAPE_NONE = 5;
    private static final int SHAPE_LINE = 6;
    private static final int SHAPE_TRIANGLE = 7;

    // ---- Bit-mask flags for the 'flags' field ----
    private static final int FLAG_ALT_SIZE = 0x80;        // 4-byte frame data sizes
    private static final int FLAG_CANVAS_MODE = 0x100000; // use cellSpriteIds16 (16-bit)

    private static int measureMinX;
    private static int measureMinY;
    private static int measureMaxX;
    private static int measureMaxY;
    static int textWidth;
    static int[] scratchBuffer;
    static int[] targetPixels;
    static int targetWidth;
    private static int[] scratchBuffer2;
    private static short[] wrapBuffer;
    static int targetHeight;
    static int targetStride;
    private static boolean useAlpha;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    private static int savedFrame;
    private static int textBlockHeight;
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] chunkIhdr = {73, 72, 68, 82};
    private static byte[] chunkPlte = {80, 76, 84, 69};
    private static byte[] chunkTrns = {116, 82, 78, 83};
    private static byte[] chunkIdat = {73, 68, 65, 84};
    private static byte[] ihdrTail = new byte[]{8, 3, 0, 0, 0};
    private static byte[] iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static byte[] zlibHeader = new byte[]{120, -100, 1};
    private static int[] crcTable = new int[256];
    public static boolean pngEnabled = false;
    private static boolean crcReady = false;
    private static int pngOffset = 0;
    private static int pngLength = 0;
    private static final boolean DEBUG = false;
    private static int[] recordBuffer = null;
    private static int textFrom = -1;
    private static int textTo = -1;
    private static int textMax = -1;
    private static int recordCount = -1;
    private static int recordLimit = -1;
    private static int renderMode = 0;
    static final int[] rotationMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] flipXTable = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] flipYTable = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] transposeTable = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
    private static int[] boundsTemp = new int[4];
    private static boolean firstPass = true;
    static boolean forceRefresh = false;

    private int frameCount;
    private int paletteSize;
    short encoding;
    byte[] cellIds8;
    short[] frameWidths;
    int[][] framePixels;
    Image[][] imageCache;
    short[][] frameTable;
    int[][][] patchPixels;
    int lineSpacing;
    byte[] cellSpriteIds8;
    int[] dataOffsets;
    short[] frameHeights;
    private int[][] charMap;
    Image[][] renderedImages;
    int[][][] renderedPixels;
    int flags;
    byte[] cellFlags;
    short[] cellIds16;
    int paletteCount;
    byte[] pixelData;
    short[] cellOffsets;
    int currentFrame;
    short[] cellSpriteIds16;
    int frameMask;
    short[] cellX;
    int frameShift;
    short[] cellY;
    private boolean hasAlpha;
    private boolean hasTranslucency;
    private short[] shapeCoords;
    private short[] shapeIndex;
    private short[] frameParams16;
    private int[] colors;
    private short[] cellRanges;
    private short[] frameCellStart;
    private byte[] frameParams8;
    private short[] cellAnchorX;
    private byte[] frameLayers;
    private short[] cellAnchorY;
    private byte[] cellFrames;
    private byte[] frameCellValues;
    private byte[] cellTransforms;
    private byte[] sourceData;
    private byte[] shapeTypes;
    private int lineHeight;
    private int spaceWidth;
    private int originY;
    private int charMapSize;
    private int cachedX = -1;
    private int cachedY = -1;
    private int cachedIndex = -1;
    private boolean pendingRedraw = false;
    private boolean underscored = false;
    private boolean spaced = false;
    private byte[] pngData = null;
    private int scale = -1;
    private int[] rectBuffer = new int[4];

    SpriteSheet() {}

    /**
     * Reads a sequence of little-endian 16-bit values into the start of the
     * output array.
     *
     * @param t1   byte data
     * @param off1 start offset
     * @param t2   output short array (filled from index 0)
     * @param off2 unused
     * @param n    number of shorts to write
     * @param neg  unused
     * @return next read offset
     */
    private static int readShorts(byte[] t1, int off1, short[] t2, int off2, int n, boolean neg) {
        // Only the start offset and count are used. Output always begins at index 0.
        for (int i = 0; i < n; i++) {
            t2[i] = (short) ((t1[off1++] & 255) + ((t1[off1++] & 255) << 8));
        }
        return off1;
    }

    /**
     * Selects the target pixel buffer for subsequent software drawing calls.
     *
     * @param t1 pixel buffer
     * @param t2 width
     * @param t3 height
     * @param t4 mode value stored with the target
     */
    private static void setTarget(int[] t1, int t2, int t3, int t4) {
        targetPixels = t1;
        targetWidth = t2;
        targetHeight = t3;
        targetStride = t4;
        // Reset clip rect to full buffer
        clipX = 0;
        clipY = 0;
        clipWidth = t2;
        clipHeight = t3;
    }

    /**
     * Fills a rectangle with alpha blending.
     *
     * <p>If the colour's high byte (bits 24-31) is 0 the fill is skipped.
     * Mode 0 blends onto an opaque destination; any other mode performs a
     * full alpha blend with clamp.</p>
     *
     * @param t1 destination pixel buffer
     * @param t2 buffer width
     * @param t3 buffer height
     * @param t4 mode (0 = opaque destination, otherwise full alpha)
     * @param t5 x
     * @param t6 y
     * @param t7 width
     * @param t8 height
     * @param t9 ARGB colour
     */
    static void fillBlendedRect(int[] t1, int t2, int t3, int t4, int t5, int t6, int t7, int t8, int t9) {
        // A zero or negative width or height draws nothing.
        if (t7 > 0 && t8 > 0) {
            // Clip to buffer bounds
            int t10 = t5 > 0 ? t5 : 0;
            int t11 = t5 + t7 < t2 ? t5 + t7 : t2;
            int t12 = t6 > 0 ? t6 : 0;
            int t13 = t6 + t8 < t3 ? t6 + t8 : t3;
            // The buffer-clipped span is then narrowed to the static clip rectangle. An empty
            // result fails the test below, and an equal pair draws zero pixels.
            t10 = t10 > clipX ? t10 : clipX;
            t11 = t11 < clipX + clipWidth ? t11 : clipX + clipWidth;
            t12 = t12 > clipY ? t12 : clipY;
            t13 = t13 < clipY + clipHeight ? t13 : clipY + clipHeight;

            if (t10 <= t11 && t12 <= t13) {
                int t14 = t9 >>> 24;
                if (t14 != 0) {
                    int t15 = t11 - t10;
                    // After a row the index sits on its last pixel. Adding buffer width minus span
                    // lands one before the next row's first pixel.
                    int t16 = t2 - t15;
                    // Starts one before the first pixel because the inner loop increments before
                    // writing.
                    int t17 = t12 * t2 + t10 - 1;
                    int t18 = t13 - t12;

                    if (t14 == 255) {
                        // Fast path: fully opaque
                        while (true) {
                            --t18;
                            if (t18 < 0) {
                                return;
                            }
                            int t19 = t15;
                            while (true) {
                                --t19;
                                if (t19 < 0) {
                                    break;
                                }
                                ++t17;
                                t1[t17] = t9;
                            }
                            t17 += t16;
                        }
                    } else {
                        // Red and blue are masked together (0x00FF00FF) and green alone, so two
                        // channels blend with one multiply per pixel.
                        int t19 = t9 & 16711935;
                        int t20 = t9 & '\uff00';
                        int t21;
                        if (t4 == 0) {
                            // The destination weight is 255 minus the colour's alpha. Alpha 128
                            // gives weight 127, so destination red 200 under a red-0 colour
                            // becomes 200 * 127 >> 8 = 99.
                            t21 = 255 - t14;
                            while (true) {
                                --t18;
                                if (t18 < 0) {
                                    return;
                                }
                                int t22 = t15;
                                while (true) {
                                    --t22;
                                    if (t22 < 0) {
                                        break;
                                    }
                                    ++t17;
                                    // Mode 0 treats the destination as opaque, so its alpha is
                                    // never read and the result is forced to 255.
                                    t1[t17] = 0xFF000000
                                            | t19 + (((t1[t17] & 16711935) - t19) * t21 >> 8) & 16711935
                                            | t20 + (((t1[t17] & '\uff00') - t20) * t21 >> 8) & '\uff00';
                                }
                                t17 += t16;
                            }
                        } else {
                            while (true) {
                                --t18;
                                if (t18 < 0) {
                                    return;
                                }
                                int t22 = t15;
                                while (true) {
                                    --t22;
                                    if (t22 < 0) {
                                        break;
                                    }
                                    ++t17;
                                    int t23 = t1[t17] >>> 24;
                                    // A fully transparent destination takes the colour as is,
                                    // including its alpha.
                                    if (t23 == 0) {
                                        t1[t17] = t9;
                                    } else if (t23 == 255) {
                                        t21 = 255 - t14;
                                        t1[t17] = 0xFF000000
                                                | t19 + (((t1[t17] & 16711935) - t19) * t21 >> 8) & 16711935
                                                | t20 + (((t1[t17] & '\uff00') - t20) * t21 >> 8) & '\uff00';
                                    } else {
                                        // Same alpha union as in blitPixels. A zero result stores
                                        // transparent black.
                                        t21 = 65025 - (255 - t23) * (255 - t14) >> 8;
                                        if (t21 == 0) {
                                            t1[t17] = 0;
                                        } else {
                                            int t24 = (255 - t14) * t23;
                                            int t25 = ((t9 >> 16 & 255) * t14
                                                    + (t24 * (t1[t17] >> 16 & 255) >> 8)) / t21;
                                            int t26 = ((t9 >> 8 & 255) * t14
                                                    + (t24 * (t1[t17] >> 8 & 255) >> 8)) / t21;
                                            int t27 = ((t9 & 255) * t14
                                                    + (t24 * (t1[t17] & 255) >> 8)) / t21;
                                            if (t25 > 255) {
                                                t25 = 255;
                                            }

                                            if (t26 > 255) {
                                                t26 = 255;
                                            }

                                            if (t27 > 255) {
                                                t27 = 255;
                                            }

                                            t1[t17] = t21 << 24 | t25 << 16 | t26 << 8 | t27;
                                        }
                                    }
                                }
                                t17 += t16;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies a source pixel buffer into the destination with one of the
     * eight flip/rotate transforms, clipped to the destination and the
     * current clip rectangle.
     *
     * @param t1 destination pixel buffer
     * @param t2 destination width
     * @param t3 destination height
     * @param t4 blend mode (0 = opaque destination, otherwise full alpha)
     * @param t5 target x
     * @param t6 target y
     * @param t7 source pixel buffer
     * @param t8 source width
     * @param t9 source height
     * @param t10 copy mode (0 = opaque copy, 1 = skip transparent source pixels, else blend)
     * @param t11 transform (0-7)
     */
    static void blitPixels(int[] t1, int t2, int t3, int t4, int t5, int t6, int[] t7,
            int t8, int t9, int t10, int t11) {
        if (t8 > 0 && t9 > 0) {
            // A transposed copy occupies height by width on screen, so clipping is done with
            // swapped sizes.
            if ((t11 & 4) != 0) {
                int t12 = t8;
                t8 = t9;
                t9 = t12;
            }

            // Clip to destination bounds
            int t12 = t5 > 0 ? t5 : 0;
            int t13 = t5 + t8 < t2 ? t5 + t8 : t2;
            int t14 = t6 > 0 ? t6 : 0;
            int t15 = t6 + t9 < t3 ? t6 + t9 : t3;
            t12 = t12 > clipX ? t12 : clipX;
            t13 = t13 < clipX + clipWidth ? t13 : clipX + clipWidth;
            t14 = t14 > clipY ? t14 : clipY;
            t15 = t15 < clipY + clipHeight ? t15 : clipY + clipHeight;

            if (t12 <= t13 && t14 <= t15) {
                int t16 = t13 - t12;
                int t17 = t15 - t14;
                int t18 = t8 - t16;
                int t19 = 0;
                int t20 = 0;
                int t21 = 0;
                int t22 = 0;
                int t23 = t11 & 7;
                // After clipping, the sizes are swapped back so the loops walk the source row by
                // row. Rotation comes only from the destination steps chosen below.
                if ((t23 & 4) != 0) {
                    int t24 = t16;
                    t16 = t17;
                    t17 = t24;
                    t24 = t8;
                    t8 = t9;
                    t9 = t24;
                    t18 = t8 - t16;
                }

                // Destination step, destination row step and start indices per transform
                if (t23 == 0) {
                    t19 = 1;
                    t20 = t2 - t16;
                    t21 = t14 * t2 + t12 - 1;
                    // The source start skips clipped rows and columns. Drawing a 10-wide source at
                    // x -3 starts at source column 3.
                    t22 = (t14 - t6) * t8 + (t12 - t5) - 1;
                } else if (t23 == 1) {
                    // Writing right to left, the destination starts at t13, one past the right
                    // edge, because the -1 step is applied before the first write.
                    t19 = -1;
                    t20 = t2 + t16;
                    t21 = t14 * t2 + t13;
                    t22 = (t14 - t6) * t8 + (t8 - (t13 - t5)) - 1;
                } else if (t23 == 2) {
                    t19 = 1;
                    t20 = -(t2 + t16);
                    t21 = (t15 - 1) * t2 + t12 - 1;
                    t22 = (t9 - (t15 - t6)) * t8 + (t12 - t5) - 1;
                } else if (t23 == 3) {
                    t19 = -1;
                    t20 = -(t2 - t16);
                    t21 = (t15 - 1) * t2 + t13;
                    t22 = (t9 - (t15 - t6)) * t8 + (t8 - (t13 - t5)) - 1;
                } else if (t23 == 4) {
                    t19 = t2;
                    t20 = -(t2 * t16) - 1;
                    t21 = (t14 - 1) * t2 + t13 - 1;
                    t22 = (t9 - (t13 - t5)) * t8 + (t14 - t6) - 1;
                } else if (t23 == 5) {
                    t19 = -t2;
                    t20 = t2 * t16 - 1;
                    t21 = t15 * t2 + t13 - 1;
                    t22 = (t9 - (t13 - t5)) * t8 + (t8 - (t15 - t6)) - 1;
                } else if (t23 == 6) {
                    t19 = t2;
                    t20 = -(t2 * t16) + 1;
                    t21 = (t14 - 1) * t2 + t12;
                    t22 = (t12 - t5) * t8 + (t14 - t6) - 1;
                } else if (t23 == 7) {
                    t19 = -t2;
                    t20 = t2 * t16 + 1;
                    t21 = t15 * t2 + t12;
                    t22 = (t12 - t5) * t8 + (t8 - (t15 - t6)) - 1;
                }

                // Copy mode 0 ignores alpha. Mode 1 copies any pixel with nonzero alpha without
                // blending. Other modes blend.
                if (t10 == 0) {
                    while (true) {
                        --t17;
                        if (t17 < 0) {
                            return;
                        }
                        int t24 = t16;
                        while (true) {
                            --t24;
                            if (t24 < 0) {
                                break;
                            }
                            t21 += t19;
                            ++t22;
                            t1[t21] = t7[t22];
                        }
                        t21 += t20;
                        t22 += t18;
                    }
                } else if (t10 == 1) {
                    while (true) {
                        --t17;
                        if (t17 < 0) {
                            return;
                        }
                        int t24 = t16;
                        while (true) {
                            --t24;
                            if (t24 < 0) {
                                break;
                            }
                            t21 += t19;
                            ++t22;
                            if ((t7[t22] & -16777216) != 0) {
                                t1[t21] = t7[t22];
                            }
                        }
                        t21 += t20;
                        t22 += t18;
                    }
                } else if (t4 == 0) {
                    while (true) {
                        --t17;
                        if (t17 < 0) {
                            return;
                        }
                        int t24 = t16;
                        while (true) {
                            --t24;
                            if (t24 < 0) {
                                break;
                            }
                            t21 += t19;
                            ++t22;
                            int t25 = t7[t22] >>> 24;
                            if (t25 == 255) {
                                t1[t21] = t7[t22];
                            } else if (t25 != 0) {
                                int t26 = t1[t21] & 16711935;
                                int t27 = 0xFF000000
                                        | t26 + (((t7[t22] & 16711935) - t26) * t25 >> 8) & 16711935;
                                int t28 = t1[t21] & '\uff00';
                                t1[t21] = t27
                                        | t28 + (((t7[t22] & '\uff00') - t28) * t25 >> 8) & '\uff00';
                            }
                        }
                        t21 += t20;
                        t22 += t18;
                    }
                } else {
                    while (true) {
                        --t17;
                        if (t17 < 0) {
                            return;
                        }
                        int t24 = t16;
                        while (true) {
                            --t24;
                            if (t24 < 0) {
                                break;
                            }
                            t21 += t19;
                            ++t22;
                            int t25 = t1[t21] >>> 24;
                            int t26 = t7[t22] >>> 24;
                            // Copies straight through when the destination is empty or the source
                            // is opaque.
                            if (t25 == 0 || t26 == 255) {
                                t1[t21] = t7[t22];
                            } else if (t26 != 0) {
                                if (t25 == 255) {
                                    int t27 = t1[t21] & 16711935;
                                    int t28 = 0xFF000000
                                            | t27 + (((t7[t22] & 16711935) - t27) * t26 >> 8) & 16711935;
                                    int t29 = t1[t21] & '\uff00';
                                    t1[t21] = t28
                                            | t29 + (((t7[t22] & '\uff00') - t29) * t26 >> 8) & '\uff00';
                                } else {
                                    // The output alpha is a_s + a_d(1 - a_s) on a 0..255 scale,
                                    // where 65025 = 255 * 255. Source 128 over destination 128
                                    // gives (65025 - 127 * 127) >> 8 = 191.
                                    int t27 = 65025 - (255 - t25) * (255 - t26) >> 8;
                                    if (t27 == 0) {
                                        t1[t21] = 0;
                                    } else {
                                        // Colours are weighted by source alpha and by destination
                                        // alpha times (1 - source alpha), then divided by the
                                        // output alpha. Rounding can pass 255, hence the clamps.
                                        int t28 = (255 - t26) * t25;
                                        int t29 = ((t7[t22] >> 16 & 255) * t26
                                                + (t28 * (t1[t21] >> 16 & 255) >> 8)) / t27;
                                        int t30 = ((t7[t22] >> 8 & 255) * t26
                                                + (t28 * (t1[t21] >> 8 & 255) >> 8)) / t27;
                                        int t31 = ((t7[t22] & 255) * t26
                                                + (t28 * (t1[t21] & 255) >> 8)) / t27;
                                        if (t29 > 255) {
                                            t29 = 255;
                                        }

                                        if (t30 > 255) {
                                            t30 = 255;
                                        }

                                        if (t31 > 255) {
                                            t31 = 255;
                                        }

                                        t1[t21] = t27 << 24 | t29 << 16 | t30 << 8 | t31;
                                    }
                                }
                            }
                        }
                        t21 += t20;
                        t22 += t18;
                    }
                }
            }
        }
    }

    /**
     * Whether encoded pixel data has been loaded.
     *
     * @param t1 frame index (unused)
     * @return true if pixel data and offsets are present
     */
    private boolean hasPixelData(int t1) {
        return dataOffsets == null ? false : pixelData != null;
    }

    /**
     * Decodes an encoded frame into {@link #scratchBuffer} using the current
     * palette.
     *
     * @param t1 encoded data
     * @param t2 start offset
     * @param t3 frame width
     * @param t4 frame height
     * @return false if no palette is available
     */
    private boolean decodePixels(byte[] t1, int t2, int t3, int t4) {
        int t5 = 0;
        int t6 = t3 * t4;
        // The primary scratch buffer holds 128000 pixels, so width * height of any decoded frame
        // must stay within that.
        if (scratchBuffer == null) {
            scratchBuffer = new int[128000];
        }
        if (framePixels == null) {
            return false;
        }
        // The palette comes from currentFrame, so callers set currentFrame to the wanted palette
        // before decoding.
        int[] t7 = framePixels[currentFrame];
        if (t7 == null) {
            return false;
        }
        // Each byte packs a palette index in its low bits and an extra repeat count above
        // frameShift. With mask 15 and shift 4, byte 0x23 writes colour 3 three times.
        if (encoding == 25840) {
            // Packed runs: low bits select the colour, high bits the extra run length
            while (t5 < t6) {
                int t8 = t1[t2++] & 255;
                int t9 = t7[t8 & frameMask];
                int t10 = t8 >> frameShift;
                // The post-decrement against >= 0 writes t10 + 1 pixels, so a count of 0 still
                // writes one.
                while (t10-- >= 0) {
                    scratchBuffer[t5++] = t9;
                }
            }
        } else if (encoding == 10225) {
            // Values above 127 start a run of one palette colour
            while (t5 < t6) {
                int t8 = t1[t2++] & 255;
                if (t8 > 127) {
                    int t9 = t7[t1[t2++] & 255];
                    t8 -= 128;
                    while (t8-- > 0) {
                        scratchBuffer[t5++] = t9;
                    }
                    continue;
                }
                scratchBuffer[t5++] = t7[t8];
            }
        } else if (encoding == 22258) {
            // Negative counts are literal runs, positive counts repeat one colour
            int t8 = t2 - 1;
            int t9 = 0 - 1;
            t6--;
            while (t9 < t6) {
                t8++;
                int t10 = t1[t8];
                // A negative count byte starts (byte + 128) literal indices, so -3 copies 125
                // pixels. The do-while writes at least one pixel even for a count of 0.
                if (t10 < 0) {
                    t10 += 128;
                    do {
                        t9++;
                        t8++;
                        scratchBuffer[t9] = t7[t1[t8] & 255];
                        t10--;
                    } while (t10 > 0);
                    continue;
                }
                t8++;
                int t11 = t7[t1[t8] & 255];
                do {
                    t9++;
                    scratchBuffer[t9] = t11;
                    t10--;
                } while (t10 > 0);
            }
        } else if (encoding == 5632) {
            // 4 bits per pixel
            int t8 = t6 + ((t6 & 1) == 0 ? 0 : 2) >> 1;
            while (true) {
                t8--;
                if (t8 < 0) {
                    break;
                }
                // The byte is signed, but masking after the shift removes the sign extension.
                byte t9 = t1[t2++];
                scratchBuffer[t5++] = t7[t9 >> 4 & 15];
                scratchBuffer[t5++] = t7[t9 & 15];
            }
        } else if (encoding == 1024) {
            // 2 bits per pixel
            int t8 = t6 + ((t6 & 3) == 0 ? 0 : 4) >> 2;
            while (true) {
                t8--;
                if (t8 < 0) {
                    break;
                }
                byte t9 = t1[t2++];
                scratchBuffer[t5++] = t7[t9 >> 6 & 3];
                scratchBuffer[t5++] = t7[t9 >> 4 & 3];
                scratchBuffer[t5++] = t7[t9 >> 2 & 3];
                scratchBuffer[t5++] = t7[t9 & 3];
            }
        } else if (encoding == 512) {
            // 1 bit per pixel
            int t8 = t6 + ((t6 & 7) == 0 ? 0 : 8) >> 3;
            while (true) {
                t8--;
                if (t8 < 0) {
                    break;
                }
                byte t9 = t1[t2++];
                scratchBuffer[t5++] = t7[t9 >> 7 & 1];
                scratchBuffer[t5++] = t7[t9 >> 6 & 1];
                scratchBuffer[t5++] = t7[t9 >> 5 & 1];
                scratchBuffer[t5++] = t7[t9 >> 4 & 1];
                scratchBuffer[t5++] = t7[t9 >> 3 & 1];
                scratchBuffer[t5++] = t7[t9 >> 2 & 1];
                scratchBuffer[t5++] = t7[t9 >> 1 & 1];
                scratchBuffer[t5++] = t7[t9 & 1];
            }
        } else if (encoding == 22018) {
            // One palette index per byte
            while (true) {
                t6--;
                if (t6 < 0) {
                    break;
                }
                scratchBuffer[t5++] = t7[t1[t2++] & 255];
            }
        } else if (encoding == -22976) {
            while (t5 < t6) {
                int t8 = t1[t2++] & 255;
                int t9 = t7[t8 & frameMask];
                int t10 = t8 >> frameShift;
                while (t10-- >= 0) {
                    scratchBuffer[t5++] = t9;
                }
            }
            // Alpha channel: 254 starts a run (count, alpha), other values are single alphas
            int t8 = 0;
            while (t8 < t6) {
                int t9 = t1[t2++] & 255;
                if (t9 == 254) {
                    int t10 = t1[t2++] & 255;
                    int t11 = t1[t2++] & 255;
                    while (t10-- > 0) {
                        scratchBuffer[t8] = t11 << 24 | scratchBuffer[t8] & 16777215;
                        t8++;
                    }
                    continue;
                }
                scratchBuffer[t8] = t9 << 24 | scratchBuffer[t8] & 16777215;
                t8++;
            }
        } else if (encoding == -24281) {
            while (t5 < t6) {
                int t8 = t1[t2++] & 255;
                if (t8 > 127) {
                    int t9 = t7[t1[t2++] & 255];
                    t8 -= 128;
                    while (t8-- > 0) {
                        scratchBuffer[t5++] = t9;
                    }
                    continue;
                }
                scratchBuffer[t5++] = t7[t8];
            }
            int t8 = 0;
            while (t8 < t6) {
                int t9 = t1[t2++] & 255;
                if (t9 == 254) {
                    int t10 = t1[t2++] & 255;
                    int t11 = t1[t2++] & 255;
                    while (t10-- > 0) {
                        scratchBuffer[t8] = t11 << 24 | scratchBuffer[t8] & 16777215;
                        t8++;
                    }
                    continue;
                }
                scratchBuffer[t8] = t9 << 24 | scratchBuffer[t8] & 16777215;
                t8++;
            }
        } else if (encoding == -23978) {
            // Values above 127 start a literal run, others repeat one colour
            while (t5 < t6) {
                int t8 = t1[t2++] & 255;
                if (t8 > 127) {
                    t8 -= 128;
                    while (t8-- > 0) {
                        scratchBuffer[t5++] = t7[t1[t2++] & 255];
                    }
                    continue;
                }
                int t9 = t7[t1[t2++] & 255];
                while (t8-- > 0) {
                    scratchBuffer[t5++] = t9;
                }
            }
            int t8 = 0;
            while (t8 < t6) {
                int t9 = t1[t2++] & 255;
                if (t9 == 254) {
                    int t10 = t1[t2++] & 255;
                    int t11 = t1[t2++] & 255;
                    while (t10-- > 0) {
                        scratchBuffer[t8] = t11 << 24 | scratchBuffer[t8] & 16777215;
                        t8++;
                    }
                    continue;
                }
                scratchBuffer[t8] = t9 << 24 | scratchBuffer[t8] & 16777215;
                t8++;
            }
        }
        // An encoding matched by no branch leaves the scratch buffer as it was but still reports
        // success.
        return true;
    }

    /**
     * Decodes a frame's pixels into the scratch buffer.
     *
     * @param t1 frame index
     * @return the scratch buffer, or null if no data is available
     */
    private int[] getFramePixels(int t1) {
        return hasPixelData(t1) && decodePixels(pixelData, dataOffsets[t1], getFrameWidth(t1), getFrameHeight(t1))
                ? scratchBuffer : null;
    }

    /**
     * Returns a scratch buffer that is not the given buffer.
     *
     * @param t1 buffer currently in use (may be null)
     * @return a free scratch buffer, or null if none is free
     */
    public static int[] getScratchBuffer(int[] t1) {
        // Keeps two scratch buffers. The caller's buffer is never handed back, so a frame decoded
        // into the primary buffer can be transformed into the secondary one.
        int[] t2;
        if (t1 != null && t1 == scratchBuffer) {
            if (t1 != null && t1 == scratchBuffer2) {
                t2 = null;
            } else {
                if (scratchBuffer2 == null) {
                    scratchBuffer2 = new int[40000];
                }
                t2 = scratchBuffer2;
            }
        } else {
            if (scratchBuffer == null) {
                scratchBuffer = new int[128000];
            }
            t2 = scratchBuffer;
        }
        return t2;
    }

    /**
     * The size arguments are ignored.
     */
    static final int[] getScratchBuffer(int[] t1, int t2, int t3) {
        return getScratchBuffer(t1);
    }

    /**
     * Applies a flip/rotate transform to a pixel buffer, writing into a
     * scratch buffer.
     *
     * @param t1 source pixels
     * @param t2 width
     * @param t3 height
     * @param t4 transform (0-7); 0 returns the source unchanged
     * @return transformed pixels
     */
    static final int[] transformPixels(int[] t1, int t2, int t3, int t4) {
        int[] t5 = t1;
        // Transform 0 returns the source array itself, not a copy.
        if ((t4 & 7) != 0) {
            // The result goes to whichever scratch buffer the source is not. When the source is
            // the primary buffer this is the 40000-pixel secondary one, which limits the size of a
            // transformed decoded frame.
            t5 = getScratchBuffer(t1);
            int t6 = 0;
            int t7 = 0;
            switch (t4 & 7) {
                case 1: {
                    int t8 = t2 * t3;
                    int t9 = t2 * (t3 - 1);
                    // The output is filled from its end while source rows are read forward
                    // starting at the last row, which mirrors each row.
                    while (--t3 >= 0) {
                        int t10 = t2;
                        while (--t10 >= 0) {
                            t8--;
                            t5[t8] = t1[t9++];
                        }
                        // Steps back over the row just read and the one before it, landing at the
                        // start of the previous row.
                        t9 -= t2 << 1;
                    }
                    break;
                }
                case 2: {
                    int t8 = (t3 - 1) * t2;
                    while (--t3 >= 0) {
                        System.arraycopy(t1, t7, t5, t8, t2);
                        t8 -= t2;
                        t7 += t2;
                    }
                    break;
                }
                // Mirroring both axes is the same as reversing the whole array.
                case 3: {
                    int t8 = t2 * t3 - 1;
                    while (t8 >= 0) {
                        t5[t6++] = t1[t8--];
                    }
                    break;
                }
                case 4: {
                    // In cases 4 to 7 the source is read with a row stride of t3, so the source is
                    // t3 wide and t2 tall. The output is t2 wide and t3 tall.
                    int t8 = t2 * t3;
                    int t9 = t3;
                    while (--t9 >= 0) {
                        int t10 = t9;
                        int t11 = t2;
                        while (--t11 >= 0) {
                            t8--;
                            t5[t8] = t1[t10];
                            t10 += t3;
                        }
                    }
                    break;
                }
                case 5: {
                    int t8 = t2 * t3;
                    int t9 = t3;
                    while (--t9 >= 0) {
                        int t10 = t3 - 1 - t9;
                        int t11 = t2;
                        while (--t11 >= 0) {
                            t8--;
                            t5[t8] = t1[t10];
                            t10 += t3;
                        }
                    }
                    break;
                }
                case 6: {
                    int t8 = t2 * t3;
                    int t9 = t8 - 1;
                    int t10 = t3;
                    while (--t10 >= 0) {
                        int t11 = t9--;
                        int t12 = t2;
                        while (--t12 >= 0) {
                            t8--;
                            t5[t8] = t1[t11];
                            t11 -= t3;
                        }
                    }
                    break;
                }
                case 7: {
                    int t8 = t2 * t3;
                    int t9 = t8 - t3;
                    int t10 = t3;
                    while (--t10 >= 0) {
                        int t11 = t9++;
                        int t12 = t2;
                        while (--t12 >= 0) {
                            t8--;
                            t5[t8] = t1[t11];
                            t11 -= t3;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return t5;
    }

    /**
     * Ensures the image row for a palette index is allocated.
     */
    private void ensureImageRow(int t1) {
        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[t1] == null) {
            imageCache[t1] = new Image[frameCount];
        }
    }

    /**
     * Alpha-blended rectangle outline (4 edges via {@link #drawAntialiasedLine}).
     *
     * @param t1 destination pixel buffer
     * @param t2 buffer width
     * @param t3 buffer height
     * @param t4 mode (0 = opaque destination, otherwise full alpha)
     * @param t5 x
     * @param t6 y
     * @param t7 width
     * @param t8 height
     * @param t9 ARGB colour
     */
    static void drawRectOutline(int[] t1, int t2, int t3, int t4, int t5, int t6, int t7, int t8, int t9) {
        // The right and bottom edges sit at x + w and y + h, so the outline covers w + 1 by h + 1
        // pixels. Corners shared by two edges are blended twice for translucent colours.
        drawAntialiasedLine(t1, t2, t3, t4, t5, t6, t5 + t7, t6, t9);
        drawAntialiasedLine(t1, t2, t3, t4, t5, t6, t5, t6 + t8, t9);
        drawAntialiasedLine(t1, t2, t3, t4, t5 + t7, t6, t5 + t7, t6 + t8, t9);
        drawAntialiasedLine(t1, t2, t3, t4, t5, t6 + t8, t5 + t7, t6 + t8, t9);
    }

    /**
     * Bresenham line drawing with alpha blending.
     *
     * <p>Handles steep and shallow slopes via transposition, uses
     * error-accumulator arithmetic instead of floats, and blends each pixel
     * onto the destination.</p>
     *
     * @param t1 destination pixel buffer
     * @param t2 buffer width
     * @param t3 buffer height
     * @param t4 mode (0 = opaque destination, otherwise full alpha)
     * @param t5 start x
     * @param t6 start y
     * @param t7 end x
     * @param t8 end y
     * @param t9 ARGB colour
     */
    static void drawAntialiasedLine(int[] t1, int t2, int t3, int t4, int t5, int t6, int t7, int t8, int t9) {
        int t10 = t9 >>> 24;
        if (t10 != 0) {
            // The clip rectangle is intersected with the buffer and then made inclusive, so t12
            // and t14 are the last usable column and row.
            int t11 = clipX > 0 ? clipX : 0;
            int t12 = clipX + clipWidth < t2 ? clipX + clipWidth : t2;
            int t13 = clipY > 0 ? clipY : 0;
            int t14 = clipY + clipHeight < t3 ? clipY + clipHeight : t3;
            --t12;
            --t14;
            // Lines whose bounding box misses the clip are dropped before any setup.
            int t15 = t5 > t7 ? t5 : t7;
            if (t15 >= t11) {
                t15 = t5 < t7 ? t5 : t7;
                if (t15 <= t12) {
                    t15 = t6 > t8 ? t6 : t8;
                    if (t15 >= t13) {
                        t15 = t6 < t8 ? t6 : t8;
                        if (t15 <= t14) {
                            int t16 = t7 - t5;
                            int t17 = t8 - t6;
                            boolean t18 = false;
                            // For steep lines x and y are swapped, together with their clip
                            // limits, so the loop always steps along the longer axis.
                            if ((t17 < 0 ? -t17 : t17) > (t16 < 0 ? -t16 : t16)) {
                                t18 = true;
                                t15 = t5;
                                t5 = t6;
                                t6 = t15;
                                t15 = t7;
                                t7 = t8;
                                t8 = t15;
                                t15 = t11;
                                t11 = t13;
                                t13 = t15;
                                t15 = t12;
                                t12 = t14;
                                t14 = t15;
                            }

                            // Endpoints are ordered so the major coordinate only increases.
                            if (t5 > t7) {
                                t15 = t5;
                                t5 = t7;
                                t7 = t15;
                                t15 = t6;
                                t6 = t8;
                                t8 = t15;
                            }

                            t16 = t7 - t5;
                            t17 = t8 - t6 < 0 ? -(t8 - t6) : t8 - t6;
                            // The error starts at half the major length, so the minor coordinate
                            // steps at the midpoint between pixels.
                            int t19 = t16 / 2;
                            int t20 = t6 < t8 ? 1 : -1;
                            // Before the left clip edge, the error is advanced without drawing so
                            // the visible pixels stay on the unclipped line.
                            if (t5 < t11) {
                                while (t5 < t11) {
                                    t19 -= t17;
                                    if (t19 < 0) {
                                        t6 += t20;
                                        t19 += t16;
                                    }
                                    ++t5;
                                }
                                t5 = t11;
                            }

                            // Skips forward until the minor coordinate enters the clip range.
                            while (t6 < t13 || t6 > t14) {
                                ++t5;
                                t19 -= t17;
                                if (t19 < 0) {
                                    t6 += t20;
                                    t19 += t16;
                                }
                            }

                            // Drawing stops at the end point or the far clip edge, whichever comes
                            // first.
                            t11 = t7 < t12 ? t7 : t12;
                            int t21 = t11 - (t5 - 1);
                            int t22;
                            int t23;
                            int t24;
                            // In steep mode t5 holds the real y, so the index is t5 * width + t6.
                            // A major step moves one row and a minor step moves one column.
                            if (t18) {
                                t23 = t5 * t2 + t6;
                                t22 = t2;
                                t24 = t20;
                            } else {
                                t23 = t6 * t2 + t5;
                                t22 = 1;
                                t24 = t20 > 0 ? t2 : -t2;
                            }

                            if (t10 == 255) {
                                while (true) {
                                    --t21;
                                    if (t21 < 0) {
                                        return;
                                    }
                                    t1[t23] = t9;
                                    t23 += t22;
                                    t19 -= t17;
                                    if (t19 < 0) {
                                        t6 += t20;
                                        t23 += t24;
                                        t19 += t16;
                                        // The minor coordinate only moves one way, so once it
                                        // leaves the clip range no later pixel can be visible.
                                        if (t6 < t13 || t6 > t14) {
                                            return;
                                        }
                                    }
                                }
                            } else {
                                if (t4 == 0) {
                                    while (true) {
                                        --t21;
                                        if (t21 < 0) {
                                            return;
                                        }
                                        int t25 = t1[t23] & 16711935;
                                        int t26 = ((t9 & 16711935) - t25) * t10 >> 8;
                                        int t27 = t1[t23] & '\uff00';
                                        t1[t23] = 0xFF000000
                                                | t25 + t26 & 16711935
                                                | t27 + (((t9 & '\uff00') - t27) * t10 >> 8) & '\uff00';
                                        t23 += t22;
                                        t19 -= t17;
                                        if (t19 < 0) {
                                            t6 += t20;
                                            t23 += t24;
                                            t19 += t16;
                                            if (t6 < t13 || t6 > t14) {
                                                return;
                                            }
                                        }
                                    }
                                } else {
                                    while (true) {
                                        --t21;
                                        if (t21 < 0) {
                                            return;
                                        }
                                        int t27 = t1[t23] >>> 24;
                                        if (t27 == 0) {
                                            t1[t23] = t9;
                                        } else if (t27 == 255) {
                                            int t25 = t1[t23] & 16711935;
                                            int t26 = ((t9 & 16711935) - t25) * t10 >> 8;
                                            int t28 = t1[t23] & '\uff00';
                                            t1[t23] = 0xFF000000
                                                    | t25 + t26 & 16711935
                                                    | t28 + (((t9 & '\uff00') - t28) * t10 >> 8) & '\uff00';
                                        } else {
                                            int t28 = 65025 - (255 - t27) * (255 - t10) >> 8;
                                            if (t28 == 0) {
                                                t1[t23] = 0;
                                            } else {
                                                int t25 = (255 - t10) * t27;
                                                int t29 = ((t9 >> 16 & 255) * t10
                                                        + (t25 * (t1[t23] >> 16 & 255) >> 8)) / t28;
                                                int t30 = ((t9 >> 8 & 255) * t10
                                                        + (t25 * (t1[t23] >> 8 & 255) >> 8)) / t28;
                                                int t31 = ((t9 & 255) * t10
                                                        + (t25 * (t1[t23] & 255) >> 8)) / t28;
                                                if (t29 > 255) {
                                                    t29 = 255;
                                                }

                                                if (t30 > 255) {
                                                    t30 = 255;
                                                }

                                                if (t31 > 255) {
                                                    t31 = 255;
                                                }

                                                t1[t23] = t28 << 24 | t29 << 16 | t30 << 8 | t31;
                                            }
                                        }

                                        t23 += t22;
                                        t19 -= t17;
                                        if (t19 < 0) {
                                            t6 += t20;
                                            t23 += t24;
                                            t19 += t16;
                                            if (t6 < t13 || t6 > t14) {
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Effective space character width, scaled if scaling is active.
     *
     * @return space width in pixels
     */
    private int getScaledSpaceWidth() {
        // A negative scale turns scaling off. Otherwise it is 8.8 fixed point, where 256 is 1:1
        // and 384 turns a 4-pixel space into 6.
        return scale >= 0 ? spaceWidth * scale >> 8 : spaceWidth;
    }

    /**
     * Extra character spacing, scaled if scaling is active.
     *
     * @return spacing in pixels
     */
    private int getCharSpacing() {
        // Yields 0 in either branch.
        return scale >= 0 ? 0 * scale >> 8 : 0;
    }

    /**
     * Number of cells in an item.  Uses the 16-bit or 8-bit array
     * depending on flag 0x800.
     *
     * @param t1 item index
     * @return cell count
     */
    private int getCellCount(int t1) {
        // Flag 0x800 selects 16-bit counts, otherwise bytes are read unsigned.
        return (flags & 2048) != 0 ? cellIds16[t1] : cellIds8[t1] & 255;
    }

    /**
     * Linear search for a shape ID in the shape-to-param-index map.
     *
     * @param t1 shape frame ID
     * @return parameter index, or -1 if not a shape
     */
    private int findShapeIndex(int t1) {
        if (shapeIndex != null) {
            // shapeIndex holds (frame, offset into shapeCoords) pairs.
            for (int t2 = 0; t2 < shapeIndex.length; t2 += 2) {
                if (shapeIndex[t2] == t1) {
                    return shapeIndex[t2 + 1];
                }
            }
        }

        return -1;
    }

    /**
     * Character advance for a single character (first cell X).
     *
     * @param t1 item index
     * @return character width in pixels
     */
    private final int getCharWidth(int t1) {
        return scale >= 0 ? getCellX(t1, 0) * scale >> 8 : getCellX(t1, 0);
    }

    /**
     * Total number of items in this sprite sheet.
     *
     * @return item count
     */
    final int getItemCount() {
        return (flags & 2048) != 0 ? (cellIds16 == null ? 0 : cellIds16.length) : (cellIds8 == null ? 0 : cellIds8.length);
    }

    final int getFrameLayer(int t1) {
        return frameLayers[t1] & 255;
    }

    /**
     * Gets the value byte stored with an animation cell.
     *
     * @param t1 animation number
     * @param t2 cell index within the animation
     * @return 8-bit value
     */
    final int getCellValue(int t1, int t2) {
        return frameCellValues[frameCellStart[t1] + t2] & 255;
    }

    /**
     * Gets the colour table for a palette index.
     *
     * @param t1 palette index
     * @return int[] colour table or null
     */
    final Object getFrameObject(int t1) {
        return t1 >= 0 && t1 < paletteCount && framePixels != null && t1 < framePixels.length ? framePixels[t1] : null;
    }

    /**
     * Wraps the given string so that no line exceeds {@code maxLineWidth} pixels.
     *
     * @param t1           input text
     * @param maxLineWidth maximum line width in pixels
     * @return text with newline characters inserted at break points
     */
    final String wrapText(String t1, int maxLineWidth) {
        // wrapLines returns the count at index 0 and each line's end index at odd positions. A
        // newline is added between lines unless the break already falls on a '\n', which the next
        // substring then copies.
        String t3 = "";
        // The line start is a short, so text beyond 32767 characters cannot be indexed.
        short t2 = 0;
        short[] t4 = wrapLines(t1, maxLineWidth, false);
        for (int i = 0; i < t4[0]; i++) {
            if (t2 != 0
                    && (t2 >= t1.length() || t1.charAt(t2) != '\n')) {
                t3 = t3 + "\n";
            }

            t3 = t3 + t1.substring(t2, t4[(i << 1) + 1]);
            t2 = t4[(i << 1) + 1];
        }

        return t3;
    }

    /**
     * Renders an item into an Image.
     *
     * @param t1 item number
     * @param t2 palette index
     * @return generated Image or null
     */
    final Image renderFrame(int t1, int t2) {
        int t3 = getBoundsWidth(t1);
        int t4 = getBoundsHeight(t1);
        Image t5;
        if (t3 != 0 && t4 != 0) {
            int t6 = getBoundsWidth(t1);
            int t7 = getBoundsHeight(t1);
            // Drawing at minus the bounds origin puts the item's top-left corner at 0,0 in the
            // buffer.
            int t8 = -getBoundsX(t1);
            int t9 = -getBoundsY(t1);
            // Percentage scaling from clipConfig[11][1] applies to the buffer size and to the
            // origin shift.
            if (GameEngine.isClipEnabled(11)) {
                int t10 = GameEngine.clipConfig[11][1];
                t6 = t6 * t10 / 100;
                t7 = t7 * t10 / 100;
                t8 = t8 * t10 / 100;
                t9 = t9 * t10 / 100;
            }

            int t10 = t6 * t7;
            int[] t11;
            if (t6 != 0 && t7 != 0) {
                t11 = new int[t10];
                int t12 = this.currentFrame;
                // The palette is switched for the drawing and put back afterwards, because
                // decoding reads it from currentFrame.
                this.currentFrame = t2;
                setTarget(t11, t6, t7, 2);
                this.drawFrame(GameEngine.graphics, t1, t8, t9, 0, 0, 0);
                setTarget(null, 0, 0, 2);
                useAlpha = true;
                this.currentFrame = t12;
            } else {
                t11 = null;
            }

            t5 = t11 == null ? null : GameEngine.createRgbImage(t11, t6, t7, useAlpha);
        } else {
            t5 = null;
        }

        return t5;
    }

    /**
     * Sets the current palette index.
     *
     * @param t1 palette index
     */
    final void setCurrentFrame(int t1) {
        if (t1 < paletteCount && t1 >= 0) {
            this.currentFrame = t1;
        }
    }

    /**
     * Lowers the alpha of palette 0 to about half.
     *
     * @param t1 unused
     * @param t2 unused
     */
    final void applyHalfAlpha(int t1, int t2) {
        boolean t3 = this.hasAlpha;
        boolean t4 = this.hasTranslucency;
        int t5 = framePixels[0].length;
        int t6;
        // Translucent palettes scale every alpha by 127/256, so 255 becomes 126.
        if (t4) {
            for (t6 = t5 - 1; t6 >= 0; t6--) {
                int t7 = ((framePixels[0][t6] >>> 24) * 127 >> 8 & 255) << 24;
                framePixels[0][t6] = t7 | framePixels[0][t6] & 16777215;
            }
        } else if (t3) {
            t6 = (127 & 255) << 24;

            for (int t7 = t5 - 1; t7 >= 0; --t7) {
                if ((framePixels[0][t7] & 16777215) != 16711935
                        && framePixels[0][t7] >> 24 != 0) {
                    framePixels[0][t7] = t6 | framePixels[0][t7] & 16777215;
                }
            }
        } else {
            t6 = (127 & 255) << 24;

            for (int t7 = t5 - 1; t7 >= 0; --t7) {
                framePixels[0][t7] = t6 | framePixels[0][t7] & 16777215;
            }
        }

    }

    /**
     * Caches images for all sprite cells of an item, recursing into nested
     * items.
     *
     * @param t1 palette index
     * @param t2 item index
     * @param t3 passed to nested items
     */
    final void drawItemCells(int t1, int t2, int t3) {
        int t4 = getCellCount(t2);

        for (int t5 = 0; t5 < t4; ++t5) {
            int t6 = getCellSpriteId(t2, t5);
            boolean t7 = (cellFlags[cellOffsets[t2] + t5] & 255 & 16)
                    != 0;
            Image t8;
            if (t7) {
                drawItemCells(t1, t6, t3);
            } else {
                t8 = imageCache != null && t1 >= 0 && t1 < imageCache.length && imageCache[t1] != null && t6 >= 0 && t6 < imageCache[t1].length
                        ? imageCache[t1][t6] : null;
                if (t8 == null) {
                    renderFrameRange(t1, t6, t6, -1);
                }
            }
        }

    }

    final void renderFrameRange(int t1, int t2, int t3, int t4) {
        this.ensureImageRow(t1);
        if (this.frameCount != 0) {
            // -1 means through the last frame.
            if (t3 == -1) {
                t3 = this.frameCount - 1;
            }

            int t5 = this.currentFrame;
            this.currentFrame = t1;

            for (; t2 <= t3; ++t2) {
                // Only sprite frames with a positive size become images, and shapes are skipped.
                if (this.shapeTypes[t2] == 0) {
                    int t6 = this.getFrameWidth(t2);
                    int t7 = this.getFrameHeight(t2);
                    if (t6 > 0 && t7 > 0) {
                        int[] t9 = getFramePixels(t2);
                        if (t9 != null) {
                            this.setFrameFromPixels(t9, t6, t7, t1, t2);
                        }
                    }
                }
            }

            this.currentFrame = t5;
        }
    }

    /**
     * Writes per-cell parameters into the destination array, or zeros if
     * the cell has none.
     *
     * @param t1 item index
     * @param t2 cell index
     * @param t3 output array of size >= 4
     * @param t4 unused
     */
    final void readFrameParams(int t1, int t2, int[] t3, int t4) {
        if (cellRanges != null && t3 != null) {
            short t5 = cellRanges[t1];
            int t6 = cellRanges[t1 + 1] - t5;
            if (t6 > 0 && t2 < t6) {
                // Records hold four values: t7 = (t5 + t2) << 2, so record 3, cell 1 reads from
                // offset 16. The first two values are signed and the last two unsigned.
                int t7 = t5 + t2 << 2;
                if ((flags & 1024) != 0) {
                    if (frameParams16 != null) {
                        t3[0] = frameParams16[t7];
                        t3[1] = frameParams16[t7 + 1];
                        t3[2] = frameParams16[t7 + 2] & '\uffff';
                        t3[3] = frameParams16[t7 + 3] & '\uffff';
                    }
                } else if (frameParams8 != null) {
                    t3[0] = frameParams8[t7];
                    t3[1] = frameParams8[t7 + 1];
                    t3[2] = frameParams8[t7 + 2] & 255;
                    t3[3] = frameParams8[t7 + 3] & 255;
                }
            } else {
                // A cell without a record gets zeros. With no cellRanges or no output array,
                // nothing is written.
                t3[0] = t3[1] = t3[2] = t3[3] = 0;
            }
        }

    }

    /**
     * Measures the pixel dimensions a string would occupy when rendered,
     * without actually drawing it. Sets textWidth and textBlockHeight.
     *
     * @param t1 text string (or null)
     * @param t2 text as char array (or null)
     */
    final void measureText(String text, char[] chars) {
        if (text != null || chars != null) {
            textWidth = 0;
            textBlockHeight = this.getLineHeight();
            int lineWidth = 0;
            boolean isString = text != null;
            int i = textFrom >= 0 ? textFrom : 0;
            int end = isString ? (textTo >= 0 ? textTo
                    : text.length()) : (textTo >= 0 ? textTo : chars.length);
            boolean isSpaced = this.spaced;

            for (; i < end; ++i) {
                int glyph;
                char ch = isString ? text.charAt(i) : chars[i];
                // A backslash always consumes the next character. Only '^' matters here, because
                // it adds one pixel per glyph.
                if (ch == '\\') {
                    ++i;
                    ch = isString ? text.charAt(i) : chars[i];
                    if (ch == '^') {
                        isSpaced = !isSpaced;
                    }
                } else if (ch > ' ') {
                    glyph = this.getCharIndex(ch);
                    lineWidth += this.getCharWidth(glyph);
                    if (isSpaced) {
                        ++lineWidth;
                    }
                } else {
                    if (ch == ' ') {
                        if (ch == ' ') {
                            lineWidth += this.getScaledSpaceWidth();
                        }
                        continue;
                    }

                    if (ch == ' ') {
                        lineWidth += this.getScaledSpaceWidth();
                        continue;
                    }

                    if (ch == '\n') {
                        if (lineWidth > textWidth) {
                            textWidth = lineWidth;
                        }

                        lineWidth = 0;
                        // Block height is one line height plus (line spacing + line height) for
                        // every newline. Three lines with height 14 and spacing 2 give 46.
                        textBlockHeight += this.getLineSpacing() + this.getLineHeight();
                        continue;
                    }

                    // Code 1 carries one argument character that takes no width.
                    if (ch == 1) {
                        ++i;
                        continue;
                    }

                    if (ch != 2) {
                        continue;
                    }

                    // Code 2 is followed by a raw item index
                    ++i;
                    ch = isString ? text.charAt(i) : chars[i];
                    glyph = ch;
                    lineWidth += this.getCharWidth(glyph);
                    if (isSpaced) {
                        ++lineWidth;
                    }
                }
            }

            if (lineWidth > textWidth) {
                textWidth = lineWidth;
            }

            if (textWidth > 0) {
                textWidth -= this.getCharSpacing();
            }

        }
    }

    /**
     * Draws an item scaled by a percentage.
     *
     * @param percent scale in percent
     */
    final void drawScaledFrame(Graphics g, int item, int x, int y, int t5, int percent) {
        GameEngine.enableFlag(11, false);
        GameEngine.clipConfig[11][1] = percent;
        this.drawFrame(g, item, x, y, 0, 0, 0);
        GameEngine.clearFlag(11, false);
    }

    /**
     * Draws an item: uses a pre-rendered image or pixel buffer if one is
     * cached, otherwise draws each cell (sprites, shapes and nested items).
     * In measure mode only the bounds are accumulated.
     *
     * @param g graphics (may be null when measuring)
     * @param item item index
     * @param x x position
     * @param y y position
     * @param transform transform flags
     * @param anchorX passed to nested items
     * @param anchorY passed to nested items
     */
    final void drawFrame(Graphics g, int item, int x, int y, int transform, int anchorX,
            int anchorY) {
        int cellCount = this.getCellCount(item);
        // Only normal mode uses a pre-rendered image or pixel array. Measuring always walks the
        // cells, so bounds come from cell geometry rather than from a cached image.
        if (renderMode == MODE_NORMAL) {
            int palette = this.currentFrame;
            boolean hasImage = renderedImages != null && renderedImages[palette] != null && renderedImages[palette][item] != null;
            boolean hasPixels = renderedPixels != null && renderedPixels[palette] != null && renderedPixels[palette][item] != null;
            if (hasImage || hasPixels) {
                boolean drawn = false;
                int boundsWidth = this.getBoundsWidth(item);
                int boundsHeight = this.getBoundsHeight(item);
                int boundsX = this.getBoundsX(item);
                int boundsY = this.getBoundsY(item);
                int swap;
                // The bounds origin is flipped the same way the image will be, so the flipped
                // image covers the area the cells would. Bounds x -10, width 30, mirrored
                // horizontally gives x = 10 - 30 = -20, spanning -20..10.
                if ((transform & 4) != 0) {
                    swap = boundsX;
                    boundsX = boundsY;
                    boundsY = swap;
                }

                if ((transform & 1) != 0) {
                    boundsX = -boundsX - boundsWidth;
                }

                if ((transform & 2) != 0) {
                    boundsY = -boundsY - boundsHeight;
                }

                if ((transform & 4) != 0) {
                    swap = boundsX;
                    boundsX = -boundsY - boundsHeight;
                    boundsY = swap;
                }

                int drawX = x + boundsX;
                int drawY = y + boundsY;
                palette = this.currentFrame;
                Image image;
                image = renderedImages != null && renderedImages[palette] != null ? renderedImages[palette][item] : null;
                if (image != null) {
                    // Converts the bit encoding into the drawRegion transform constants of
                    // javax.microedition.lcdui.game.Sprite. For example 1 (horizontal mirror)
                    // becomes 2 and 2 (vertical mirror) becomes 1.
                    int spriteTransform = rotationMap[transform & 7];
                    if (spriteTransform == 0) {
                        g.drawImage(image, drawX, drawY, 0);
                    } else {
                        g.drawRegion(image, 0, 0, boundsWidth, boundsHeight, spriteTransform, drawX, drawY, 0);
                    }

                    drawn = true;
                } else {
                    int[] pixels;
                    pixels = renderedPixels != null && renderedPixels[palette] != null ? renderedPixels[palette][item] : null;
                    if (pixels != null) {
                        GameEngine.drawPixels(g, pixels, 0, boundsWidth, drawX, drawY, boundsWidth, boundsHeight,
                                true, true, transform);
                        drawn = true;
                    }
                }

                if (drawn) {
                    // A negative count makes the cell loop below do nothing, so a cached item is
                    // never drawn twice.
                    cellCount = -1;
                }
            }
        }

        if (cellCount <= 0) {
            return;
        }
        for (int i = 0; i < cellCount; ++i) {
            int cell = this.cellOffsets[item] + i;
            int cellBits = this.cellFlags[cell] & 255;
            int frameId;
            if ((this.flags & FLAG_CANVAS_MODE) != 0) {
                frameId = this.cellSpriteIds16[cell];
            } else {
                frameId = this.cellSpriteIds8[cell] & 255;
            }

            int cellWidth = 0;
            int cellHeight = 0;
            // Nested items have no frame size of their own here, so mirroring uses size 0 and
            // flips only their offset.
            if ((cellBits & 16) == 0) {
                cellWidth = this.getFrameWidth(frameId);
                cellHeight = this.getFrameHeight(frameId);
            }

            // The cell's own transform bits are combined with the item's by XOR, so mirroring the
            // same axis twice cancels out.
            int cellTransform = transform ^ cellBits;
            if ((cellTransform & 4) != 0) {
                int swap = cellWidth;
                cellWidth = cellHeight;
                cellHeight = swap;
            }

            int offsetX;
            // Mirrors the cell about the item origin. A cell at x 5 with width 10 becomes -15,
            // covering -15..-5.
            if ((transform & 1) != 0) {
                offsetX = -(this.cellX[cell] + cellWidth);
            } else {
                offsetX = this.cellX[cell];
            }

            int offsetY;
            if ((transform & 2) != 0) {
                offsetY = -(this.cellY[cell] + cellHeight);
            } else {
                offsetY = this.cellY[cell];
            }

            // clipConfig[11][1] is a percentage here. 150 moves an offset of 20 to 30.
            if (GameEngine.isClipEnabled(11)) {
                int percent = GameEngine.clipConfig[11][1];
                offsetX = percent * offsetX / 100;
                offsetY = percent * offsetY / 100;
            }

            int drawX = x + offsetX;
            int drawY = y + offsetY;
            if ((cellTransform & 16) != 0) {
                this.drawFrame(g, frameId, drawX, drawY, cellTransform & 15, anchorX, anchorY);
            } else {
                int frameTransform = cellTransform & 15;
                int width = this.getFrameWidth(frameId);
                int height = this.getFrameHeight(frameId);
                int frameWidth = width;
                int frameHeight = height;
                if ((frameTransform & 4) != 0) {
                    width = height;
                    height = frameWidth;
                }

                // Shapes are drawn only when a Graphics is given. With a null Graphics, shape
                // frames fall through to the measuring branch, which is how measureBounds includes
                // them.
                if (shapeTypes[frameId] != SHAPE_SPRITE && g != null) {
                    g.setColor(colors[frameId]);
                    if (GameEngine.isClipEnabled(11)) {
                        int percent = GameEngine.clipConfig[11][1];
                        width = width * percent / 100;
                        height = height * percent / 100;
                    }

                    switch (shapeTypes[frameId]) {
                        case SHAPE_RECT:
                            // Graphics-style drawRect covers width+1 by height+1 pixels, so one is
                            // taken off each side to match the frame size.
                            --width;
                            --height;
                            GameEngine.drawRect(drawX, drawY, width, height);
                            break;
                        case SHAPE_FILL_RECT:
                            // Colours whose alpha is neither 0 nor 255 go through
                            // GameEngine.tileFill. Fully opaque and zero-alpha colours use the
                            // plain fillRect.
                            if ((colors[frameId] & -16777216) != -16777216 && (colors[frameId] & -16777216) != 0) {
                                GameEngine.setBackgroundColor(colors[frameId]);
                                GameEngine.tileFill(g, drawX, drawY, width, height);
                                break;
                            }
                            GameEngine.fillRect(g, drawX, drawY, width, height);
                            break;
                        case SHAPE_ARC:
                        case SHAPE_FILL_ARC: {
                            int coordOffset = this.findShapeIndex(frameId);
                            if (coordOffset != -1) {
                                int startAngle = shapeCoords[coordOffset];
                                int arcAngle = shapeCoords[coordOffset + 1];
                                // Arc angles are in degrees. Horizontal mirroring replaces the
                                // start angle with 180 minus it and negates the extent, vertical
                                // mirroring negates start and extent, and transposing subtracts 90.
                                if ((frameTransform & 1) != 0) {
                                    startAngle = 180 - startAngle;
                                    arcAngle = -arcAngle;
                                }

                                if ((frameTransform & 2) != 0) {
                                    startAngle = -startAngle;
                                    arcAngle = -arcAngle;
                                }

                                if ((frameTransform & 4) != 0) {
                                    startAngle -= 90;
                                }

                                if (shapeTypes[frameId] == SHAPE_ARC) {
                                    g.drawArc(drawX, drawY, width, height, startAngle, arcAngle);
                                } else {
                                    g.fillArc(drawX, drawY, width, height, startAngle, arcAngle);
                                }
                            }
                            break;
                        }
                        case SHAPE_LINE:
                        case SHAPE_TRIANGLE: {
                            int coordOffset = this.findShapeIndex(frameId);
                            if (coordOffset != -1) {
                                short dx1 = shapeCoords[coordOffset];
                                short dy1 = shapeCoords[coordOffset + 1];
                                short dx2 = shapeCoords[coordOffset + 2];
                                short dy2 = shapeCoords[coordOffset + 3];
                                // This shape draws three lines joining the origin and the two
                                // stored offsets, so it outlines the same triangle that
                                // fillTriangle fills.
                                if (shapeTypes[frameId] == SHAPE_LINE) {
                                    g.drawLine(drawX, drawY, drawX + dx1, drawY + dy1);
                                    g.drawLine(drawX + dx1, drawY + dy1, drawX + dx2, drawY + dy2);
                                    g.drawLine(drawX, drawY, drawX + dx2, drawY + dy2);
                                } else {
                                    g.fillTriangle(drawX, drawY, drawX + dx1, drawY + dy1, drawX + dx2, drawY + dy2);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else if (renderMode == MODE_MEASURE) {
                    // The union is taken in unscaled frame sizes with width and height already
                    // swapped for transposed cells. Line and triangle frames read no size, so only
                    // their origin point counts.
                    if (drawX < measureMinX) {
                        measureMinX = drawX;
                    }

                    if (drawY < measureMinY) {
                        measureMinY = drawY;
                    }

                    if (drawX + width > measureMaxX) {
                        measureMaxX = drawX + width;
                    }

                    if (drawY + height > measureMaxY) {
                        measureMaxY = drawY + height;
                    }
                } else if (shapeTypes[frameId] == SHAPE_SPRITE && width > 0 && height > 0) {
                    // Sprites wholly outside the Graphics clip are skipped before any decoding
                    // work.
                    if (GameEngine.isGraphicsValid(g)) {
                        int visibleLeft = GameEngine.getClipLeft(g);
                        int visibleTop = GameEngine.getClipTop(g);
                        int visibleWidth = GameEngine.getClipWidth(g);
                        int visibleHeight = GameEngine.getClipHeight(g);
                        if (GameEngine.isClipEnabled(11)) {
                            int percent = GameEngine.clipConfig[11][1];
                            int scaledWidth = width * percent / 100;
                            int scaledHeight = height * percent / 100;
                            if (drawX + scaledWidth < visibleLeft || drawY + scaledHeight < visibleTop || drawX >= visibleLeft + visibleWidth || drawY >= visibleTop + visibleHeight) {
                                continue;
                            }
                        } else if (drawX + width < visibleLeft || drawY + height < visibleTop || drawX >= visibleLeft + visibleWidth || drawY >= visibleTop + visibleHeight) {
                            continue;
                        }
                    }

                    int[] patch = null;
                    Image image = null;
                    // Lookup order is cached Image for the current palette, then patch pixels,
                    // then decoding from pixelData.
                    if (imageCache != null && imageCache[this.currentFrame] != null) {
                        image = imageCache[this.currentFrame][frameId];
                    }

                    if (patchPixels != null && patchPixels[this.currentFrame] != null) {
                        patch = patchPixels[this.currentFrame][frameId];
                    }

                    boolean alpha = this.hasAlpha;
                    if (image == null) {
                        int[] pixels = patch;
                        if (pixels == null) {
                            pixels = getFramePixels(frameId);
                        }
                        if (pixels != null) {
                            // When effects are on and any masked clip flag is set, pixels go
                            // through GameEngine.applyEffects along with the transform. Its size and
                            // alpha result replace the local ones, and the transform is reset to 0
                            // for the final draw.
                            if (GameEngine.layoutReady && (GameEngine.clipFlags & 3552) != 0) {
                                pixels = GameEngine.applyEffects(g, pixels, drawX, drawY, frameWidth, frameHeight, frameTransform, alpha, this.hasTranslucency);
                                if (pixels == null) {
                                    continue;
                                }

                                alpha = GameEngine.flipFlag;
                                frameWidth = GameEngine.srcWidth;
                                frameHeight = GameEngine.srcHeight;
                                frameTransform = 0;
                            }

                            GameEngine.drawPixels(g, pixels, 0, frameWidth, drawX, drawY, frameWidth, frameHeight, alpha, alpha, frameTransform);
                        }
                    } else if (GameEngine.layoutReady && (GameEngine.clipFlags & 3552) != 0) {
                        int[] pixels = GameEngine.applyEffectsGrab(g, image, drawX, drawY, frameWidth, frameHeight, frameTransform, alpha, this.hasTranslucency);
                        if (pixels != null) {
                            boolean effectAlpha = GameEngine.flipFlag;
                            int effectWidth = GameEngine.srcWidth;
                            GameEngine.drawPixels(g, pixels, 0, effectWidth, drawX, drawY, effectWidth, GameEngine.srcHeight, effectAlpha, true, 0);
                        }
                    } else {
                        int imageWidth = image.getWidth();
                        int imageHeight = image.getHeight();
                        // A software target needs ARGB ints, so the Image is read back into the
                        // primary scratch buffer before drawing.
                        if (targetPixels != null) {
                            int[] buffer = getScratchBuffer(null);
                            GameEngine.getRgbPixels(image, buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                            GameEngine.drawPixels(g, buffer, 0, imageWidth, drawX, drawY, imageWidth, imageHeight, alpha, alpha, frameTransform);
                        } else {
                            int spriteTransform = rotationMap[frameTransform & 7];
                            boolean shouldDraw;
                            if (image != null) {
                                if (renderMode == MODE_NORMAL) {
                                    shouldDraw = true;
                                } else {
                                    if (renderMode == MODE_RECORD) {
                                        ((Object[]) null)[recordCount] = image;
                                        ((int[]) null)[recordCount] = (short) drawX;
                                        ((int[]) null)[recordCount] = (short) drawY;
                                        ((int[]) null)[recordCount] = (short) imageWidth;
                                        ((int[]) null)[recordCount] = (short) imageHeight;
                                        ((int[]) null)[recordCount] = spriteTransform;
                                        ++recordCount;
                                    }
                                    shouldDraw = false;
                                }
                            } else {
                                shouldDraw = false;
                            }

                            if (shouldDraw) {
                                if (rotationMap[frameTransform & 7] == 0) {
                                    g.drawImage(image, drawX, drawY, 0);
                                } else {
                                    g.drawRegion(image, 0, 0, imageWidth, imageHeight, rotationMap[frameTransform & 7], drawX, drawY, 0);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws one cell of an animation.
     *
     * @param g graphics
     * @param animation animation index
     * @param cellIndex cell index in the animation
     * @param x x position
     * @param y y position
     * @param transform flip transform
     * @param t7 unused
     * @param t8 unused
     */
    final void drawCell(Graphics g, int animation, int cellIndex, int x, int y, int transform, int t7,
            int t8) {
        int cell = this.frameCellStart[animation] + cellIndex;
        int item = this.cellFrames[cell] & 255;
        int anchorX;
        // A mirrored axis adds the anchor instead of subtracting it. With anchor 8 at x 100, the
        // item origin lands at 108 normally and at 92 when mirrored.
        if ((transform & 1) != 0) {
            anchorX = 0 + this.cellAnchorX[cell];
        } else {
            anchorX = 0 - this.cellAnchorX[cell];
        }

        int anchorY;
        if ((transform & 2) != 0) {
            anchorY = 0 + this.cellAnchorY[cell];
        } else {
            anchorY = 0 - this.cellAnchorY[cell];
        }

        // The & binds before ^, so only the low four bits of the cell transform are folded in.
        // Higher bits of transform, such as 16, pass through unchanged.
        this.drawFrame(g, item, x - anchorX, y - anchorY, transform ^ this.cellTransforms[cell] & 15, anchorX, anchorY);
    }

    final void drawText(Graphics g, String text, int x, int y, int anchor, boolean restorePalette) {
        drawText(g, text, null, x, y, anchor, restorePalette);
    }

    /**
     * Draws text at the given position with left/right/center and top/bottom/middle
     * alignment support.
     *
     * @param g graphics
     * @param text text string
     * @param chars character array (null if text non-null)
     * @param x x position
     * @param y y position
     * @param anchor alignment mask
     * @param restorePalette restore the palette afterwards
     */
    final void drawText(Graphics g, String text, char[] chars, int x, int y, int anchor,
            boolean restorePalette) {
        if (text != null || chars != null) {
            int penY;
            if (this.scale >= 0) {
                // originY lowers the pen from the top of the text to the glyph origin, scaled like
                // the other metrics.
                penY = y + (this.originY * this.scale >> 8);
            } else {
                penY = y + this.originY;
            }

            boolean isString = text != null;
            this.measureText(text, chars);
            // 43 masks Graphics.HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM (32). Alignment
            // uses the width and height measured just above.
            if ((anchor & 43) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }

                if ((anchor & 32) != 0) {
                    penY -= textBlockHeight;
                } else if ((anchor & 2) != 0) {
                    penY -= textBlockHeight >> 1;
                }
            }

            int penX = x;
            if (restorePalette) {
                this.savedFrame = this.currentFrame;
            }

            int i = textFrom >= 0 ? textFrom : 0;
            int end = isString ? (textTo >= 0 ? textTo : text.length()) : (textTo >= 0 ? textTo : chars.length);
            // textMax caps the end index drawn, while measureText ignores it, so alignment uses
            // the full width.
            if (textMax >= 0 && end > textMax) {
                end = textMax;
            }

            for (; i < end; ++i) {
                char ch = isString ? text.charAt(i) : chars[i];
                if (ch == '\\') {
                    ++i;
                    char escaped = isString ? text.charAt(i) : chars[i];
                    // underscored and spaced are instance state and persist across calls, so an
                    // unmatched toggle carries into later text.
                    if (escaped == '_') {
                        this.underscored = !this.underscored;
                    } else if (escaped == '^') {
                        this.spaced = !this.spaced;
                    } else {
                        // Any other escaped character selects a palette by its digit value, so '3'
                        // selects palette 3. Out-of-range values are ignored by setCurrentFrame.
                        this.setCurrentFrame((escaped & 255) - 48);
                    }
                } else {
                    int glyph;
                    if (ch > ' ') {
                        glyph = this.getCharIndex(ch);
                    } else {
                        if (ch == ' ') {
                            if (this.underscored) {
                                int underscore = this.getCharIndex(95);
                                // The underscore glyph is centred in the space width: (space -
                                // underscore) / 2.
                                this.drawFrame(g, underscore, penX + (this.getScaledSpaceWidth() - this.getCharWidth(underscore) >> 1), penY, 0, 0, 0);
                            }

                            penX += this.getScaledSpaceWidth();
                            continue;
                        }

                        if (ch == '\n') {
                            penX = x;
                            penY += this.getLineSpacing() + this.getLineHeight();
                            continue;
                        }

                        if (ch == 1) {
                            // Code 1 is followed by a palette index (255 restores the saved one)
                            ++i;
                            char palette = isString ? text.charAt(i) : chars[i];
                            // Values at or above paletteCount are ignored, except 255, which
                            // restores the palette saved at the start.
                            if (palette < this.paletteCount) {
                                this.setCurrentFrame(palette);
                            }

                            if (palette == 255) {
                                this.currentFrame = this.savedFrame;
                            }
                            continue;
                        }

                        if (ch != 2) {
                            continue;
                        }

                        // Code 2 is followed by a raw item index
                        ++i;
                        glyph = isString ? text.charAt(i) : chars[i];
                    }

                    this.drawFrame(g, glyph, penX, penY, 0, 0, 0);
                    if (this.underscored) {
                        int underscore = this.getCharIndex(95);
                        this.drawFrame(g, underscore, penX + (this.getCharWidth(glyph) - this.getCharWidth(underscore) >> 1), penY, 0, 0, 0);
                    }

                    // Spaced text draws the glyph again one pixel to the right and widens the
                    // advance by one, matching the +1 per glyph in measureText.
                    if (this.spaced) {
                        ++penX;
                        this.drawFrame(g, glyph, penX, penY, 0, 0, 0);
                    }

                    penX += this.getCharWidth(glyph) + this.getCharSpacing();
                }
            }

            if (restorePalette) {
                this.currentFrame = this.savedFrame;
            }

        }
    }

    /**
     * Draws wrapped multi-line text using pre-computed line break
     * positions returned by {@link #wrapLines}.
     *
     * @param g graphics
     * @param text text string
     * @param breaks break position array
     * @param x x position
     * @param y y position
     * @param line first line to draw (0-based)
     * @param lineCount number of lines to draw (-1 = all)
     * @param anchor alignment mask
     * @param t9 unused
     */
    final void drawWrappedText(Graphics g, String text, short[] breaks, int x,
            int y, int line, int lineCount, int anchor, int t9) {
        // breaks comes from wrapLines: the end of line i is at breaks[2i + 1] and its width at
        // breaks[2i + 2].
        short totalLines = breaks[0];
        int fontHeight = this.getLineHeight();
        if (lineCount == -1) {
            lineCount = totalLines;
        }

        if (line + lineCount > totalLines) {
            lineCount = totalLines - line;
        }

        int lineAdvance = this.getLineSpacing() + fontHeight;
        if ((anchor & 32) != 0) {
            // Bottom alignment lifts the first line by every line but the last, and centring by
            // half of that.
            y -= lineAdvance * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineAdvance * (lineCount - 1) >> 1;
        }

        this.savedFrame = this.currentFrame;

        for (int row = 0; line < totalLines && row <= lineCount - 1; ++line, ++row) {
            // A line starts where the previous one ended, past a leading '\n' if there is one.
            this.textFrom = line > 0 ? breaks[(line - 1 << 1) + 1] : 0;
            this.textTo = breaks[(line << 1) + 1];
            if (this.textFrom < text.length() && text.charAt(this.textFrom) == '\n') {
                ++this.textFrom;
            }

            int lineX = x;
            int lineY = y + row * lineAdvance;
            if ((anchor & 43) != 0) {
                if (this.scale >= 0) {
                    if ((anchor & 8) != 0) {
                        // The width sits at (line + 1) << 1. With scaling, >> 9 halves the 8.8
                        // scaled width for centring.
                        lineX = x - (breaks[line + 1 << 1] * this.scale >> 8);
                    } else if ((anchor & 1) != 0) {
                        lineX = x - (breaks[line + 1 << 1] * this.scale >> 9);
                    }
                } else if ((anchor & 8) != 0) {
                    lineX = x - breaks[line + 1 << 1];
                } else if ((anchor & 1) != 0) {
                    lineX = x - (breaks[line + 1 << 1] >> 1);
                }

                if ((anchor & 32) != 0) {
                    lineY -= this.getLineHeight();
                } else if ((anchor & 2) != 0) {
                    lineY -= this.getLineHeight() >> 1;
                }
            }

            // Alignment is already applied, so the text is drawn with mask 0. Palette changes
            // carry to the next line and are undone after the loop.
            this.drawText(g, text, lineX, lineY, 0, false);
        }

        // The range globals are cleared so later drawText calls draw whole strings.
        this.textTo = this.textFrom = this.textMax = -1;
        this.currentFrame = this.savedFrame;
    }

    final void clearData(boolean t1) {
        sourceData = null;
        frameTable = null;
        framePixels = null;
        pixelData = null;
        dataOffsets = null;
    }

    // Load binary sprite data (little-endian)
    final void load(byte[] data, int t2) {
        if (data != null) {
            try {
                // 2-byte header skip
                int readPos = 2;

                this.flags = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) +
                             ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                // The count is read as signed 16 bits, so values above 32767 turn negative and no
                // frame directory is read.
                this.frameCount = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));

                if (this.frameCount > 0) {
                    this.frameWidths = new short[this.frameCount];
                    this.frameHeights = new short[this.frameCount];

                    int shapeCount = 0;
                    int coordCount = 0;
                    short[][] shapeData = null;
                    this.shapeTypes = new byte[this.frameCount];
                    this.colors = new int[this.frameCount];
                    boolean isShape = false, readDims = false;

                    // Frame directory: type byte, optional colour, size and shape params
                    for (int i = 0; i < this.frameCount; i++) {
                        boolean isLineOrTri = false;
                        short shapeType = 0;

                        if ((data[readPos] & 0xFF) == 0) {
                            readPos++;
                            this.shapeTypes[i] = SHAPE_SPRITE;
                            isShape = false;
                            readDims = true;
                        } else if ((data[readPos] & 0xFF) == 255) {
                            readPos++;
                            this.shapeTypes[i] = SHAPE_RECT;
                            isShape = true;
                            readDims = true;
                        } else if ((data[readPos] & 0xFF) == 254) {
                            readPos++;
                            this.shapeTypes[i] = SHAPE_FILL_RECT;
                            isShape = true;
                            readDims = true;
                        } else if ((data[readPos] & 0xFF) == 253) {
                            readPos++;
                            this.shapeTypes[i] = SHAPE_NONE;
                            isShape = false;
                            readDims = true;
                        } else if ((data[readPos] & 0xFF) == 252) {
                            readPos++;
                            this.shapeTypes[i] = SHAPE_ARC;
                            isShape = true;
                            readDims = true;
                            shapeType = SHAPE_ARC;
                        } else if ((data[readPos] & 0xFF) == 251) {
                            readPos++;
                            this.shapeTypes[i] = SHAPE_FILL_ARC;
                            isShape = true;
                            readDims = true;
                            // Both arc kinds set shapeType to SHAPE_ARC so both read the same two
                            // parameters.
                            shapeType = SHAPE_ARC;
                        } else if ((data[readPos] & 0xFF) == 250) {
                            readPos++;
                            this.shapeTypes[i] = SHAPE_LINE;
                            isShape = true;
                            // Lines and triangles read no width or height, so their frame size
                            // stays 0.
                            readDims = false;
                            isLineOrTri = true;
                        } else if ((data[readPos] & 0xFF) == 249) {
                            readPos++;
                            this.shapeTypes[i] = SHAPE_TRIANGLE;
                            isShape = true;
                            readDims = false;
                            isLineOrTri = true;
                        }

                        // Read color for shape frames
                        if (isShape) {
                            this.colors[i] = ((data[readPos++] & 255)) + ((data[readPos++] & 255) << 8) +
                                             ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                        }

                        if (readDims) {
                            this.frameWidths[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            this.frameHeights[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        }

                        // Read shape coordinate params (arc/line/triangle)
                        if (shapeType == SHAPE_ARC) {
                            if (shapeData == null) {
                                shapeData = new short[this.frameCount][];
                            }
                            shapeData[i] = new short[2];
                            shapeData[i][0] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            shapeData[i][1] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            shapeCount++;
                            coordCount += 2;
                        }

                        if (isLineOrTri) {
                            if (shapeData == null) {
                                shapeData = new short[this.frameCount][];
                            }
                            shapeData[i] = new short[4];
                            shapeData[i][0] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            shapeData[i][1] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            shapeData[i][2] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            shapeData[i][3] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            shapeCount++;
                            coordCount += 4;
                        }
                    }

                    // Build shape param arrays: (frame, coordinate offset) pairs plus packed coordinates
                    if (shapeCount > 0) {
                        this.shapeCoords = new short[coordCount];
                        this.shapeIndex = new short[shapeCount << 1];
                        int idx = 0;
                        short pos = 0;
                        for (short si = 0; si < this.frameCount; si++) {
                            int len = -1;
                            if (this.shapeTypes[si] == SHAPE_ARC || this.shapeTypes[si] == SHAPE_FILL_ARC) len = 2;
                            else if (this.shapeTypes[si] == SHAPE_LINE || this.shapeTypes[si] == SHAPE_TRIANGLE) len = 4;
                            if (len > 0) {
                                this.shapeIndex[idx << 1] = si;
                                this.shapeIndex[(idx << 1) + 1] = pos;
                                for (int j = 0; j < len; j++) {
                                    this.shapeCoords[pos] = shapeData[si][j];
                                    pos++;
                                }
                                shapeData[si] = null;
                                idx++;
                            }
                        }
                    }
                }

                // Cell data
                short cellCount = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                if (cellCount > 0) {
                    if ((this.flags & FLAG_CANVAS_MODE) != 0) {
                        this.cellSpriteIds16 = new short[cellCount];
                    } else {
                        this.cellSpriteIds8 = new byte[cellCount];
                    }
                    this.cellX = new short[cellCount];
                    this.cellY = new short[cellCount];
                    this.cellFlags = new byte[cellCount];

                    for (int i = 0; i < cellCount; i++) {
                        if ((this.flags & FLAG_CANVAS_MODE) != 0) {
                            this.cellSpriteIds16[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        } else {
                            this.cellSpriteIds8[i] = data[readPos++];
                        }
                        this.cellX[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        this.cellY[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        this.cellFlags[i] = data[readPos++];
                    }
                }

                // Per-cell parameters: 8-bit, or 16-bit when flag 0x400 is set
                if ((this.flags & 32768) != 0) {
                    short paramCount = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                    if ((this.flags & 1024) == 0) {
                        this.frameParams8 = new byte[paramCount << 2];
                        System.arraycopy(data, readPos, this.frameParams8, 0, paramCount << 2);
                        readPos += paramCount << 2;
                    } else {
                        this.frameParams16 = new short[paramCount << 2];
                        readPos = readShorts(data, readPos, this.frameParams16, 0, paramCount << 2, false);
                    }
                }

                // Items: cell count and first cell offset
                short itemCount = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                if (itemCount > 0) {
                    if ((this.flags & 2048) != 0) {
                        this.cellIds16 = new short[itemCount];
                    } else {
                        this.cellIds8 = new byte[itemCount];
                    }
                    this.cellOffsets = new short[itemCount];
                    if ((this.flags & 32768) != 0) {
                        this.cellRanges = new short[itemCount + 1];
                    }
                    short offset = 0;

                    for (int i = 0; i < itemCount; i++) {
                        if ((this.flags & 2048) != 0) {
                            this.cellIds16[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        } else {
                            this.cellIds8[i] = data[readPos++];
                        }

                        this.cellOffsets[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));

                        if ((this.flags & 32768) != 0) {
                            if ((this.flags & 32768) != 0) {
                                // cellRanges holds running totals with a final sentinel. Counts 2,
                                // 0, 3 give {0, 2, 2, 5}, so item i owns records cellRanges[i] up
                                // to cellRanges[i+1].
                                this.cellRanges[i] = offset;
                                offset += data[readPos++];
                            }
                        }
                    }
                    if ((this.flags & 32768) != 0) {
                        this.cellRanges[this.cellRanges.length - 1] = offset;
                    }
                }

                // Animation cells
                short animCellCount = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                if (animCellCount > 0) {
                    cellFrames = new byte[animCellCount];
                    this.frameCellValues = new byte[animCellCount];
                    this.cellAnchorX = new short[animCellCount];
                    this.cellAnchorY = new short[animCellCount];
                    this.cellTransforms = new byte[animCellCount];
                    for (int i = 0; i < animCellCount; i++) {
                        cellFrames[i] = data[readPos++];
                        this.frameCellValues[i] = data[readPos++];
                        this.cellAnchorX[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        this.cellAnchorY[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        this.cellTransforms[i] = data[readPos++];
                    }
                }

                // Animations
                short animationCount = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                if (animationCount > 0) {
                    frameLayers = new byte[animationCount];
                    this.frameCellStart = new short[animationCount];
                    for (int i = 0; i < animationCount; i++) {
                        frameLayers[i] = data[readPos++];
                        this.frameCellStart[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                    }
                }

                // Palettes and pixel data
                if (this.frameCount > 0 && readPos < data.length) {
                    short paletteFormat = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                    this.paletteCount = data[readPos++] & 255;
                    this.paletteSize = data[readPos++] & 255;
                    // A size byte of 0 stands for 256 entries.
                    if (this.paletteSize == 0) this.paletteSize = 256;

                    if (this.framePixels == null) {
                        // Room for at most 16 palettes is allocated. A larger paletteCount throws
                        // inside the loop, and the catch below stops loading there.
                        this.framePixels = new int[16][];
                    }

                    for (int i = 0; i < this.paletteCount; i++) {
                        this.framePixels[i] = new int[this.paletteSize];
                        if (paletteFormat == -30584) {
                            // 32-bit ARGB
                            for (int j = 0; j < this.paletteSize; j++) {
                                int argb = ((data[readPos++] & 255)) + ((data[readPos++] & 255) << 8) +
                                              ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                                // hasAlpha means some entry is not fully opaque. hasTranslucency
                                // means some entry has alpha strictly between 0 and 255. The four
                                // bytes arrive little-endian, so the alpha byte is last.
                                if ((argb & -16777216) != -16777216) {
                                    this.hasAlpha = true;
                                    if ((argb & -16777216) != 0) {
                                        this.hasTranslucency = true;
                                    }
                                }
                                this.framePixels[i][j] = argb;
                            }
                        } else if (paletteFormat == 17476) {
                            // 16-bit ARGB 4444
                            for (int j = 0; j < this.paletteSize; j++) {
                                short argb = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                                if ((argb & 61440) != 61440) {
                                    this.hasAlpha = true;
                                    if ((argb & 61440) != 0) {
                                        this.hasTranslucency = true;
                                    }
                                }
                                // Each 4-bit channel is widened by repeating the nibble. 0xF84C
                                // becomes 0xFF8844CC.
                                this.framePixels[i][j] = (argb & 61440) << 16 | (argb & 61440) << 12
                                                | (argb & 3840) << 12 | (argb & 3840) << 8
                                                | (argb & 240) << 8 | (argb & 240) << 4
                                                | (argb & 15) << 4 | (argb & 15);
                            }
                        } else if (paletteFormat == 21781) {
                            // 16-bit ARGB 1555
                            for (int j = 0; j < this.paletteSize; j++) {
                                short argb = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                                int argb24 = -16777216;
                                if ((argb & 32768) != 32768) {
                                    argb24 = 0;
                                    this.hasAlpha = true;
                                }
                                // Each 5-bit channel is moved to the top of its byte, so the
                                // brightest value is 248. 0x7C00 becomes red 0xF8.
                                argb24 = argb24 | (argb & 0x7C00) << 9 | (argb & 0x03E0) << 6 | (argb & 0x001F) << 3;
                                // 16253176 is 0xF800F8: full 5-bit red and blue with the alpha bit
                                // clear. It is rewritten to the 0x00FF00FF key that applyHalfAlpha
                                // and applyPaletteAlpha test for.
                                if (argb24 == 16253176) {
                                    // Normalize the transparent magenta key to 0x00FF00FF
                                    argb24 = 16711935;
                                }
                                this.framePixels[i][j] = argb24;
                            }
                        }
                    }

                    this.encoding = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));

                    // Encodings with a separate alpha channel
                    if (this.encoding == -22976 || this.encoding == -24281 || this.encoding == -23978) {
                        this.hasAlpha = true;
                        this.hasTranslucency = true;
                    }

                    // Packed-run encodings: mask selects the colour, shift gives the run length
                    if (this.encoding == 25840 || this.encoding == -22976) {
                        int remaining = this.paletteSize - 1;
                        this.frameMask = 1;
                        this.frameShift = 0;
                        while (remaining != 0) {
                            remaining >>= 1;
                            this.frameMask <<= 1;
                            this.frameShift++;
                        }
                        this.frameMask--;
                    }

                    // Lengths and data are interleaved as [len][data][len][data]. The first pass
                    // sums lengths and records offsets, and the second copies from the saved
                    // position.
                    if (this.frameCount > 0) {
                        this.dataOffsets = new int[this.frameCount];
                        int totalSize = 0;
                        int sizeOffset = readPos;
                        for (int i = 0; i < this.frameCount; i++) {
                            int dataLen;
                            if ((this.flags & FLAG_ALT_SIZE) != 0) {
                                dataLen = ((data[readPos++] & 255)) + ((data[readPos++] & 255) << 8)
                                        + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                            } else {
                                // Without FLAG_ALT_SIZE a length is a signed 16-bit value, so a
                                // frame longer than 32767 bytes needs the 4-byte form.
                                dataLen = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            }
                            this.dataOffsets[i] = totalSize;
                            totalSize += dataLen;
                            readPos += dataLen;
                        }

                        this.pixelData = new byte[totalSize];
                        for (int i = 0; i < this.frameCount; i++) {
                            int dataLen;
                            if ((this.flags & FLAG_ALT_SIZE) != 0) {
                                dataLen = ((data[sizeOffset++] & 255)) + ((data[sizeOffset++] & 255) << 8)
                                        + ((data[sizeOffset++] & 255) << 16) + ((data[sizeOffset++] & 255) << 24);
                            } else {
                                dataLen = (short) ((data[sizeOffset++] & 255) + ((data[sizeOffset++] & 255) << 8));
                            }
                            System.arraycopy(data, sizeOffset, this.pixelData, this.dataOffsets[i], dataLen);
                            sizeOffset += dataLen;
                        }
                    }
                }

            } catch (Exception e) {
                // Malformed data is ignored
            }
        }
    }

    // Char map loading
    final void loadCharMap(int[] mapData) {
        // Layout: bucket count N, then N (code, item) pairs, then overflow records of (bucket, k,
        // k pairs). A later record for the same bucket replaces the earlier one's extras.
        this.charMapSize = mapData[0];
        this.charMap = new int[this.charMapSize][];
        int i = 1;
        for (int j = 0; j < this.charMapSize; j++) {
            this.charMap[j] = new int[2];
            this.charMap[j][0] = mapData[i++];
            this.charMap[j][1] = mapData[i++];
        }
        while (i < mapData.length) {
            int j = mapData[i++];
            int k = mapData[i++];
            int[] newEnt = new int[(k << 1) + 2];
            newEnt[0] = this.charMap[j][0];
            newEnt[1] = this.charMap[j][1];
            for (int m = 0; m < k; m++) {
                newEnt[(m << 1) + 2] = mapData[i++];
                newEnt[(m << 1) + 3] = mapData[i++];
            }
            this.charMap[j] = newEnt;
        }
        // Derive text metrics from item 0 and the space character
        this.originY = -getCellY(0, 0);
        this.lineHeight = this.originY + getCellY(0, 1);
        this.lineSpacing = getCellY(0, 2) - getCellY(0, 1);
        this.spaceWidth = getCellX(getCharIndex(' '), 0);
    }

    /**
     * Measures the bounding rectangle of an item by invoking drawFrame in
     * MODE_MEASURE.
     *
     * @param bounds output int[4] (minX, minY, maxX, maxY)
     * @param item item index
     */
    final void measureBounds(int[] bounds, int item, int t3, int t4, int t5) {
        // Sentinel start values: any cell measured replaces them. An item with no measurable cells
        // keeps them, and getBoundsWidth then yields Integer.MIN_VALUE - Integer.MAX_VALUE, which
        // wraps to 1.
        measureMinX = Integer.MAX_VALUE;
        measureMinY = Integer.MAX_VALUE;
        measureMaxX = Integer.MIN_VALUE;
        measureMaxY = Integer.MIN_VALUE;
        // renderMode is static, so nested drawFrame calls in this pass also only measure. It is
        // set back to 0 afterwards whatever it held before.
        renderMode = MODE_MEASURE;
        this.drawFrame(null, item, 0, 0, 0, 0, 0);
        renderMode = MODE_NORMAL;
        bounds[0] = measureMinX;
        bounds[1] = measureMinY;
        bounds[2] = measureMaxX;
        bounds[3] = measureMaxY;
    }

    /**
     * Word-wraps the given text into lines that fit within
     * {@code wrapWidth} pixels.
     *
     * <p>The returned array holds the line count at index 0, followed by
     * (end index, line width) pairs.</p>
     *
     * @param text          input text
     * @param wrapWidth     maximum line width
     * @param breakAnywhere if true, lines may break at any character, not only at spaces
     * @return the shared line break buffer
     */
    final short[] wrapLines(String text, int wrapWidth, boolean breakAnywhere) {
        // Results go to one shared buffer holding the count and then (end index, width) pairs, at
        // least 100 entries and room for a line per character. It must be consumed before the
        // next call overwrites it.
        if (wrapBuffer == null || wrapBuffer.length < (text.length() << 1) + 3) {
            wrapBuffer = new short[Math.max(100, (text.length() << 1) + 3)];
        }
        int length = text.length();
        short lineWidth = 0;
        short outPos = 1;
        short lastSpace = 0;
        // lineWidth is the current line width, lastSpace the last space, wordWidth the width since
        // that space, hasSpace whether a space was seen, and spacedAtSpace and isSpaced the spaced
        // state at the last space and now.
        boolean spacedAtSpace = this.spaced;
        boolean hasSpace = false;
        short wordWidth = 0;
        boolean isSpaced = this.spaced;

        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                if (ch == ' ') {
                    lineWidth += this.getScaledSpaceWidth();
                }
                lastSpace = (short) i;
                spacedAtSpace = isSpaced;
                hasSpace = true;
                wordWidth = 0;
                // When a space crosses the limit, trailing space widths are dropped and all
                // following spaces are skipped. The line then ends at the first non-space
                // character after them.
                if (lineWidth > wrapWidth && !breakAnywhere) {
                    hasSpace = false;
                    for (int j = lastSpace; j >= 0 && text.charAt(j) == ' '; j--) {
                        if (text.charAt(j) == ' ') {
                            lineWidth -= this.getScaledSpaceWidth();
                        }
                    }

                    for (; lastSpace < length && text.charAt(lastSpace) == ' '; lastSpace++) {
                        ;
                    }

                    lastSpace = (short) (lastSpace - 1);
                    i = lastSpace;
                    isSpaced = spacedAtSpace;
                    wrapBuffer[outPos++] = (short) (lastSpace + 1);
                    wrapBuffer[outPos++] = lineWidth;
                    lineWidth = 0;
                }
            } else if (ch == '\\') {
                ++i;
                if (text.charAt(i) == '^') {
                    isSpaced = !isSpaced;
                }
            } else if (ch == '\n') {
                wrapBuffer[outPos++] = (short) i;
                wrapBuffer[outPos++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
            } else {
                int glyph;
                if (ch < ' ') {
                    if (ch == 1) {
                        ++i;
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }

                    ++i;
                    glyph = text.charAt(i);
                } else {
                    glyph = this.getCharIndex(ch);
                }

                // Indices from the item count on are measured as item 0.
                if (glyph >= this.getItemCount()) {
                    glyph = 0;
                }

                int advance = this.getCharWidth(glyph) + this.getCharSpacing();
                if (isSpaced) {
                    ++advance;
                }

                wordWidth += advance;
                lineWidth = (short) (lineWidth + advance);
                // Over the limit, the line breaks at the last space and the loop restarts after
                // it. The carried word's width, wordWidth, is removed from the recorded line width.
                if (lineWidth > wrapWidth && (hasSpace || breakAnywhere)) {
                    // In character-break mode the line ends just before the current character,
                    // whose width is taken back.
                    if (breakAnywhere) {
                        lineWidth -= advance;
                        lastSpace = (short) (i - 1);
                    }

                    hasSpace = false;

                    for (int j = lastSpace; j >= 0 && text.charAt(j) == ' '; --j) {
                        if (text.charAt(j) == ' ') {
                            lineWidth -= this.getScaledSpaceWidth();
                        }
                    }

                    if (breakAnywhere) {
                        spacedAtSpace = isSpaced;
                        wordWidth = 0;
                    }

                    wrapBuffer[outPos++] = (short) (lastSpace + 1);
                    wrapBuffer[outPos++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    i = lastSpace;
                    isSpaced = spacedAtSpace;
                }
            }
        }

        // The final line is always recorded, so an empty string gives {1, 0, 0}.
        wrapBuffer[outPos++] = (short) length;
        wrapBuffer[outPos++] = lineWidth;
        // outPos starts at 1 and grows by 2 per line, so outPos / 2 is the line count.
        wrapBuffer[0] = (short) (outPos / 2);
        return wrapBuffer;
    }

    /**
     * Inter-line vertical spacing, scaled if active.
     *
     * @return line spacing in pixels
     */
    final int getLineSpacing() {
        return this.scale >= 0 ? this.lineSpacing * this.scale >> 8 : this.lineSpacing;
    }

    final int getShapeType(int frameId) {
        return this.shapeTypes[frameId];
    }

    /** Returns the frame ID for a given cell within an item. */
    final int getCellSpriteId(int item, int cellIndex) {
        int cell = this.cellOffsets[item] + cellIndex;
        // Flag 0x100000 selects 16-bit frame ids, otherwise bytes are read unsigned.
        return (this.flags & FLAG_CANVAS_MODE) != 0 ? this.cellSpriteIds16[cell] : this.cellSpriteIds8[cell] & 255;
    }

    /**
     * Sets the alpha of palette 0 from the red channel of palette 1.
     * Only entries not exactly 0x00FF00FF (transparent key) and with
     * non-zero alpha are changed.
     *
     * @param t1 unused
     * @param t2 unused
     */
    final void applyPaletteAlpha(int t1, int t2) {
        this.hasAlpha = true;
        this.hasTranslucency = true;

        // Alpha is taken from the red byte of the same entry in palette 1, so 0x80 red gives alpha
        // 0x80. Palette 1 must be at least as long as palette 0.
        for (int i = 0; i < this.framePixels[0].length; ++i) {
            if ((this.framePixels[0][i] & 16777215) != 16711935
                    && this.framePixels[0][i] >> 24 != 0) {
                this.framePixels[0][i] &= 16777215;
                this.framePixels[0][i] |= (this.framePixels[1][i] & 16711680) << 8;
            }
        }

    }

    /**
     * Pre-renders items into an image cache.
     *
     * @param palette palette index
     * @param item first item
     * @param lastItem last item (-1 or out of range = last item)
     */
    void cacheFrames(int palette, int item, int lastItem) {
        int itemCount = this.getItemCount();
        // -1 or an index past the end means through the last item.
        if (lastItem == -1 || lastItem >= itemCount) {
            lastItem = itemCount - 1;
        }
        if (this.renderedImages == null) {
            this.renderedImages = new Image[this.paletteCount][];
        }
        if (this.renderedImages[palette] == null) {
            this.renderedImages[palette] = new Image[itemCount];
        }

        for (; item <= lastItem; item++) {
            this.renderedImages[palette][item] = this.renderFrame(item, palette);
        }
    }

    final void ensureFramesLoaded(int palette, int t2, int t3, int t4) {
        int itemCount = this.getItemCount();

        for (int item = 0; item < itemCount; ++item) {
            this.drawItemCells(palette, item, -1);
        }

    }

    /**
     * Creates a cached Image from raw ARGB pixel data.
     *
     * @param pixels ARGB pixel array
     * @param width width
     * @param height height
     * @param palette palette index
     * @param frameId frame number
     */
    public void setFrameFromPixels(int[] pixels, int width, int height, int palette, int frameId) {
        int pixelCount = width * height;
        boolean alpha = false;

        // The image gets an alpha channel only if some pixel is not fully opaque. The imageCache
        // row for palette must already exist.
        for (int i = 0; i < pixelCount; ++i) {
            if ((pixels[i] & -16777216) != -16777216) {
                alpha = true;
                break;
            }
        }

        this.imageCache[palette][frameId] = GameEngine.createRgbImage(pixels, width, height, alpha);
    }

    final int getScaledLineHeight() {
        return this.scale >= 0 ? this.lineHeight * this.scale >> 8 : this.lineHeight;
    }

    final int getFrameWidth(int frameId) {
        // Sizes are read unsigned, so stored values up to 65535 work.
        return this.frameWidths[frameId] & '\uffff';
    }

    final int getCellX(int item, int cellIndex) {
        int cell = this.cellOffsets[item] + cellIndex;
        return this.cellX[cell];
    }

    final int getLineHeight() {
        return this.scale >= 0 ? this.lineHeight * this.scale >> 8 : this.lineHeight;
    }

    final int getFrameHeight(int frameId) {
        return this.frameHeights[frameId] & '\uffff';
    }

    final int getCellY(int item, int cellIndex) {
        int cell = this.cellOffsets[item] + cellIndex;
        return this.cellY[cell];
    }

    final int getCurrentFrame() {
        return this.currentFrame;
    }

    /**
     * Total pixel width of a multi-cell item (bounds max - min X).
     *
     * @param item item index
     * @return width in pixels
     */
    final int getBoundsWidth(int item) {
        // Every bounds getter runs a full measuring pass and shares the static boundsTemp. Reading
        // all four bounds of one item walks its cells four times.
        measureBounds(boundsTemp, item, 0, 0, 0);
        return boundsTemp[2] - boundsTemp[0];
    }

    /**
     * Total pixel height of a multi-cell item (bounds max - min Y).
     *
     * @param item item index
     * @return height in pixels
     */
    final int getBoundsHeight(int item) {
        measureBounds(boundsTemp, item, 0, 0, 0);
        return boundsTemp[3] - boundsTemp[1];
    }

    final int getBoundsX(int item) {
        measureBounds(boundsTemp, item, 0, 0, 0);
        return boundsTemp[0];
    }

    final int getBoundsY(int item) {
        measureBounds(boundsTemp, item, 0, 0, 0);
        return boundsTemp[1];
    }

    /**
     * Searches the character map for the given character code.
     *
     * @param charCode character code
     * @return item index, 1 if not found, 0 if no map loaded
     */
    final int getCharIndex(int charCode) {
        if (this.charMap == null) {
            return 0;
        } else {
            // The bucket is code % N. The primary pair is checked first, then the overflow pairs
            // from index 2. A miss gives item 1.
            int bucket = charCode % this.charMapSize;
            int index;
            if (this.charMap[bucket][0] == charCode) {
                index = this.charMap[bucket][1];
            } else {
                index = 2;
                int bucketLength = this.charMap[bucket].length;

                while (index < bucketLength && this.charMap[bucket][index] != charCode) {
                    index += 2;
                }

                index = index >= bucketLength ? 1 : this.charMap[bucket][index + 1];
            }

            return index;
        }
    }
}
