/*
 * Loads a packed little-endian sprite pack and draws its items through MIDP Graphics, GameEngine
 * helpers or a software ARGB buffer. load fills parallel arrays for a frame directory (bitmap
 * sprites and vector shapes), cells that place frames or nested items inside items, optional
 * per-cell parameter records, animations, palettes and encoded pixel data. drawFrame walks an
 * item's cells and draws each one from a whole-item render, a cached frame image, a patch array or
 * a fresh decodePixels result in the shared scratch buffer, in that order of preference. The same
 * walk measures bounds when the static renderMode is MODE_MEASURE, and renderFrame uses those
 * bounds to size an offscreen buffer installed with setTarget. Characters map to glyph items
 * through the char map, and measureText, drawText and drawWrappedText share the static textFrom,
 * textTo and textMax range. load must run before drawing and before loadCharMap, and
 * currentPalette must name the wanted palette before any decode.
 */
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
    /**
     * In MODE_MEASURE, drawFrame draws nothing and only widens the static measure bounds.
     * measureBounds switches to this mode around a single drawFrame call and then sets MODE_NORMAL
     * again.
     */
    private static final int MODE_MEASURE = 1;
    private static final int MODE_RECORD = 2;

    // ---- Shape sub-type constants (encoded in shapeTypes[]) ----
    private static final int SHAPE_SPRITE = 0;
    /**
     * These values match what load stores in shapeTypes from each frame's type byte: 0 gives a
     * sprite, 255 a rect, 254 a filled rect, 253 none, 252 an arc, 251 a filled arc, 250 a line
     * and 249 a triangle.
     */
    private static final int SHAPE_RECT = 1;
    private static final int SHAPE_FILL_RECT = 2;
    private static final int SHAPE_ARC = 3;
    private static final int SHAPE_FILL_ARC = 4;
    private static final int SHAPE_NONE = 5;
    private static final int SHAPE_LINE = 6;
    private static final int SHAPE_TRIANGLE = 7;

    // ---- Bit-mask flags for the 'flags' field ----
    private static final int FLAG_WIDE_DATA_SIZES = 0x80;        // 4-byte frame data sizes
    /**
     * This flag also chooses whether load reads 2-byte or 1-byte frame ids for each cell. Other
     * flag bits are tested as literals: 2048 selects 16-bit item cell counts, 1024 selects 16-bit
     * parameter records, and 32768 marks that parameter records and cell ranges are present.
     */
    private static final int FLAG_WIDE_FRAME_IDS = 0x100000; // use cellFrameIds16 (16-bit)

    /**
     * These are running bounds for MODE_MEASURE. measureBounds seeds the minimums with
     * Integer.MAX_VALUE and the maximums with Integer.MIN_VALUE, and each measured cell can only
     * widen them, so an item with no measured cells leaves them at those extremes.
     */
    private static int measureMinX;
    private static int measureMinY;
    private static int measureMaxX;
    private static int measureMaxY;
    /**
     * Holds the width of the widest line from the last measureText call. It is static, so every
     * sheet shares it and each measurement overwrites it.
     */
    static int textWidth;
    /**
     * Shared decode output, created lazily with 128000 ints by decodePixels or getScratchBuffer.
     * Every decode starts writing at index 0, so a frame's pixel count, plus any run that
     * overshoots, must fit in it.
     */
    static int[] scratchBuffer;
    /**
     * Software drawing target installed by setTarget. renderFrame points it at a fresh buffer
     * while it draws and then clears it. drawFrame tests it for non-null to decide whether cached
     * images are read back with getRgbPixels.
     */
    static int[] targetPixels;
    static int targetWidth;
    /**
     * A 40000-int buffer that getScratchBuffer hands out when the caller already holds
     * scratchBuffer, so one transform can read from one buffer and write to the other.
     */
    private static int[] secondaryScratchBuffer;
    /**
     * Shared result array of wrapLines. It grows as needed and is never shrunk, and each call
     * overwrites the previous result.
     */
    private static short[] wrapBuffer;
    static int targetHeight;
    /**
     * The blend mode stored by setTarget. renderFrame stores 2.
     */
    static int targetBlendMode;
    /**
     * renderFrame sets this to true before it creates its image, so item images rendered there
     * always get an alpha channel.
     */
    private static boolean useAlpha;
    /**
     * Clip rectangle for the static software routines, in target pixels. setTarget resets it to
     * the whole buffer. fillBlendedRect, blitPixels and drawBlendedLine intersect with it even
     * when they are passed a different buffer.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    /**
     * Palette saved by drawText when restorePalette is true, and always by drawWrappedText. Text
     * code 1 followed by 255 switches back to it.
     */
    private static int savedPalette;
    /**
     * Height found by the last measureText call: one line height, plus line spacing and line
     * height for each newline.
     */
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
    /**
     * Character range used by measureText and drawText. The value -1 means starting at 0, running
     * to the end, and no cap, respectively. drawWrappedText sets textFrom and textTo for each line
     * and resets all three to -1 when it finishes.
     */
    private static int textFrom = -1;
    private static int textTo = -1;
    private static int textMax = -1;
    private static int recordCount = -1;
    private static int recordLimit = -1;
    /**
     * Current drawFrame mode. It is static, so nested drawFrame calls and every other sheet see
     * the same mode.
     */
    private static int renderMode = 0;
    /**
     * Maps this file's transform bits (bit 0 horizontal mirror, bit 1 vertical mirror, bit 2
     * transpose) to the MIDP transform code for Graphics.drawRegion, indexed by transform & 7.
     * Index 1 gives 2, the plain mirror code, and index 3 gives 3, a 180 degree turn. Index 0
     * gives 0, and callers then use drawImage.
     */
    static final int[] rotationMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * For transforms 0 to 3 each entry is the index with bit 0 toggled, so 2 gives 3. For
     * transposed transforms 4 to 7 it toggles bit 1 instead, so 4 gives 6.
     */
    private static int[] flipXTable = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
    /**
     * For transforms 0 to 3 each entry is the index with bit 1 toggled, so 1 gives 3. For
     * transforms 4 to 7 it toggles bit 0, so 6 gives 7.
     */
    private static int[] flipYTable = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
    /**
     * Transforms 0 to 3 map to the same value plus 4, which sets the transpose bit. Transforms 4
     * to 7 map to 7 minus the index, so 5 gives 2.
     */
    private static int[] transposeTable = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
    /**
     * Shared output array for the getBounds helpers. Each helper call remeasures the item from
     * scratch and overwrites all four values.
     */
    private static int[] boundsTemp = new int[4];
    private static boolean firstPass = true;
    static boolean forceRefresh = false;

    /**
     * Number of entries in the frame directory read by load. It sizes frameWidths, frameHeights,
     * shapeTypes, colors, dataOffsets and each imageCache row.
     */
    private int frameCount;
    private int paletteSize;
    /**
     * Pixel encoding code read after the palettes. decodePixels branches on it, and three of the
     * codes append a separate alpha stream after the colour data.
     */
    short encoding;
    /**
     * Per-item cell counts as unsigned bytes. Only one of this array and itemCellCounts16 is
     * filled, chosen by flag 2048.
     */
    byte[] itemCellCounts8;
    short[] frameWidths;
    /**
     * ARGB colour tables indexed [palette][colour index]. load allocates 16 rows, so at most 16
     * palettes can be held.
     */
    int[][] palettes;
    /**
     * Images of single frames per palette, indexed [palette][frame] and filled by
     * setFrameFromPixels. drawFrame uses one before it looks at patch pixels or decodes.
     */
    Image[][] imageCache;
    short[][] frameTable;
    /**
     * Optional replacement pixel arrays, indexed [palette][frame]. drawFrame draws one of them in
     * place of decoding when no cached image exists for that frame.
     */
    int[][][] patchPixels;
    int lineSpacing;
    /**
     * Frame id of each cell as an unsigned byte. When the cell has flag 16, the value is an item
     * index instead.
     */
    byte[] cellFrameIds8;
    /**
     * Start of each frame's encoded bytes within pixelData, built by load as running totals of the
     * stored frame sizes.
     */
    int[] dataOffsets;
    short[] frameHeights;
    /**
     * Hash table built by loadCharMap. Bucket code % charMapSize holds a first (code, item) pair,
     * and colliding buckets hold further pairs from index 2 on.
     */
    private int[][] charMap;
    /**
     * Whole-item renders per palette, indexed [palette][item]. When one is present, drawFrame
     * draws it in a single step instead of walking the cells. cacheFrames fills renderedImages.
     */
    Image[][] renderedImages;
    int[][][] renderedPixels;
    /**
     * 32-bit option mask read first by load. It decides the widths of several fields and which
     * optional sections exist.
     */
    int flags;
    /**
     * Per-cell byte. Its low bits form a transform that is XORed into the caller's transform, and
     * bit 16 marks a nested item in place of a frame.
     */
    byte[] cellFlags;
    short[] itemCellCounts16;
    int paletteCount;
    byte[] pixelData;
    /**
     * Index of each item's first cell in the parallel cell arrays. A cell index is always this
     * offset plus the cell's position within the item.
     */
    short[] cellOffsets;
    /**
     * Palette used by drawFrame's cache lookups and by decodePixels. renderFrame and
     * renderFrameRange switch it for their work and restore it afterwards.
     */
    int currentPalette;
    short[] cellFrameIds16;
    /**
     * For the packed-run encodings, load derives this mask from paletteSize. The bits under the
     * mask select a colour, and the bits from runLengthShift upward give extra repeats.
     */
    int colorIndexMask;
    /**
     * Cell position relative to its item's draw point. For glyph items, the X of cell 0 doubles as
     * the character advance.
     */
    short[] cellX;
    int runLengthShift;
    short[] cellY;
    /**
     * load sets hasAlpha when a palette entry is not fully opaque, and hasTranslucency when an
     * entry is partly transparent. Both are forced on for the alpha-stream encodings.
     */
    private boolean hasAlpha;
    private boolean hasTranslucency;
    /**
     * Packed shape parameters. shapeIndex holds (frame, offset) pairs and shapeCoords holds the
     * values: 2 per arc and 4 per line or triangle.
     */
    private short[] shapeCoords;
    private short[] shapeIndex;
    /**
     * Parameter records of four values each, used when flag 1024 is set. Otherwise frameParams8
     * holds them as bytes.
     */
    private short[] frameParams16;
    private int[] colors;
    /**
     * Item i's parameter records run from cellRanges[i] up to cellRanges[i + 1], so the array has
     * itemCount + 1 entries.
     */
    private short[] cellRanges;
    /**
     * Animation i uses the animation cells that start at animCellStart[i], and
     * animationCellCounts[i] of them.
     */
    private short[] animCellStart;
    private byte[] frameParams8;
    private short[] cellAnchorX;
    private byte[] animationCellCounts;
    private short[] cellAnchorY;
    /**
     * Per animation cell: the item drawn, a duration byte, an anchor, and a transform XORed into
     * the caller's.
     */
    private byte[] animCellItems;
    private byte[] animCellDurations;
    private byte[] cellTransforms;
    private byte[] sourceData;
    private byte[] shapeTypes;
    /**
     * Text metrics derived by loadCharMap from item 0 and the space glyph. They are used unscaled,
     * or through the 8.8 scale.
     */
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
    /**
     * 8.8 fixed-point scale for text metrics. A negative value turns scaling off. 256 keeps sizes
     * as they are and 128 halves them.
     */
    private int scale = -1;
    private int[] rectBuffer = new int[4];

    SpriteSheet() {}

    /**
     * Reads a sequence of little-endian 16-bit values into the start of the
     * output array.
     *
     * @param data byte data
     * @param off1 start offset
     * @param out  output short array (filled from index 0)
     * @param off2 unused
     * @param n    number of shorts to write
     * @param neg  unused
     * @return next read offset
     */
    private static int readShorts(byte[] data, int off1, short[] out, int off2, int n, boolean neg) {
        for (int i = 0; i < n; i++) {
            // Low byte first, so bytes 0x34 then 0x12 give 0x1234. The cast keeps values above
            // 32767 negative, which is why readFrameParams masks the last two values with 0xFFFF.
            out[i] = (short) ((data[off1++] & 255) + ((data[off1++] & 255) << 8));
        }
        return off1;
    }

    /**
     * Selects the target pixel buffer for subsequent software drawing calls.
     *
     * @param pixels pixel buffer
     * @param width width
     * @param height height
     * @param blendMode mode value stored with the target
     */
    private static void setTarget(int[] pixels, int width, int height, int blendMode) {
        // The target is static, so one buffer is shared by every sheet. Resetting the clip here
        // discards any clip set earlier.
        targetPixels = pixels;
        targetWidth = width;
        targetHeight = height;
        targetBlendMode = blendMode;
        // Reset clip rect to full buffer
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Fills a rectangle with alpha blending.
     *
     * <p>If the colour's high byte (bits 24-31) is 0 the fill is skipped.
     * Mode 0 blends onto an opaque destination; any other mode performs a
     * full alpha blend with clamp.</p>
     *
     * @param dest destination pixel buffer
     * @param destWidth buffer width
     * @param destHeight buffer height
     * @param blendMode mode (0 = opaque destination, otherwise full alpha)
     * @param x x
     * @param y y
     * @param width width
     * @param height height
     * @param color ARGB colour
     */
    static void fillBlendedRect(int[] dest, int destWidth, int destHeight, int blendMode, int x, int y, int width, int height, int color) {
        if (width > 0 && height > 0) {
            // Clip to buffer bounds
            int left = x > 0 ? x : 0;
            int right = x + width < destWidth ? x + width : destWidth;
            int top = y > 0 ? y : 0;
            int bottom = y + height < destHeight ? y + height : destHeight;
            // Next the area is intersected with the static clip rectangle. Right and bottom are
            // exclusive, so x 5 with width 0 is rejected earlier and left == right gives an empty
            // span.
            left = left > clipX ? left : clipX;
            right = right < clipX + clipWidth ? right : clipX + clipWidth;
            top = top > clipY ? top : clipY;
            bottom = bottom < clipY + clipHeight ? bottom : clipY + clipHeight;

            // Equal edges pass this test but produce zero columns or rows, so nothing is written.
            if (left <= right && top <= bottom) {
                int alpha = color >>> 24;
                if (alpha != 0) {
                    int span = right - left;
                    int rowStep = destWidth - span;
                    // index starts one before the first pixel because the loop increments before
                    // each write. After a row, adding rowStep (destWidth minus span) lands one
                    // before the next row's first pixel. With width 10 and span 3 that step is 7.
                    int index = top * destWidth + left - 1;
                    int rows = bottom - top;

                    if (alpha == 255) {
                        // Fast path: fully opaque
                        while (true) {
                            --rows;
                            if (rows < 0) {
                                return;
                            }
                            int col = span;
                            while (true) {
                                --col;
                                if (col < 0) {
                                    break;
                                }
                                ++index;
                                dest[index] = color;
                            }
                            index += rowStep;
                        }
                    } else {
                        // Red and blue are blended together in one int under mask 0x00FF00FF, and
                        // green alone under 0xFF00, so each channel has spare bits above it for
                        // the product.
                        int colorRB = color & 16711935;
                        int colorG = color & '\uff00';
                        int weight;
                        if (blendMode == 0) {
                            // weight is the share of the destination that is kept: channel = color
                            // + (dest - color) * (255 - alpha) >> 8. For alpha 128, a colour
                            // channel of 0 over a destination of 200 gives (200 * 127) >> 8 = 99.
                            weight = 255 - alpha;
                            while (true) {
                                --rows;
                                if (rows < 0) {
                                    return;
                                }
                                int col = span;
                                while (true) {
                                    --col;
                                    if (col < 0) {
                                        break;
                                    }
                                    ++index;
                                    // The result alpha is forced to 255, because mode 0 treats the
                                    // destination as opaque.
                                    dest[index] = 0xFF000000
                                            | colorRB + (((dest[index] & 16711935) - colorRB) * weight >> 8) & 16711935
                                            | colorG + (((dest[index] & '\uff00') - colorG) * weight >> 8) & '\uff00';
                                }
                                index += rowStep;
                            }
                        } else {
                            while (true) {
                                --rows;
                                if (rows < 0) {
                                    return;
                                }
                                int col = span;
                                while (true) {
                                    --col;
                                    if (col < 0) {
                                        break;
                                    }
                                    ++index;
                                    int destAlpha = dest[index] >>> 24;
                                    // A fully transparent destination simply takes the colour,
                                    // source alpha included.
                                    if (destAlpha == 0) {
                                        dest[index] = color;
                                    } else if (destAlpha == 255) {
                                        weight = 255 - alpha;
                                        dest[index] = 0xFF000000
                                                | colorRB + (((dest[index] & 16711935) - colorRB) * weight >> 8) & 16711935
                                                | colorG + (((dest[index] & '\uff00') - colorG) * weight >> 8) & '\uff00';
                                    } else {
                                        // Output alpha approximates 255 - (255 - da)(255 - a) /
                                        // 255 using >> 8. For da 128 and a 128 that is (65025 -
                                        // 16129) >> 8 = 191.
                                        weight = 65025 - (255 - destAlpha) * (255 - alpha) >> 8;
                                        if (weight == 0) {
                                            dest[index] = 0;
                                        } else {
                                            // Each channel is the colour weighted by its alpha
                                            // plus the destination weighted by da * (255 - a) /
                                            // 256, divided by the output alpha. The approximations
                                            // can push the quotient above 255, which the clamps
                                            // below catch.
                                            int destFactor = (255 - alpha) * destAlpha;
                                            int r = ((color >> 16 & 255) * alpha
                                                    + (destFactor * (dest[index] >> 16 & 255) >> 8)) / weight;
                                            int g = ((color >> 8 & 255) * alpha
                                                    + (destFactor * (dest[index] >> 8 & 255) >> 8)) / weight;
                                            int b = ((color & 255) * alpha
                                                    + (destFactor * (dest[index] & 255) >> 8)) / weight;
                                            if (r > 255) {
                                                r = 255;
                                            }

                                            if (g > 255) {
                                                g = 255;
                                            }

                                            if (b > 255) {
                                                b = 255;
                                            }

                                            dest[index] = weight << 24 | r << 16 | g << 8 | b;
                                        }
                                    }
                                }
                                index += rowStep;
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
     * @param dest destination pixel buffer
     * @param destWidth destination width
     * @param destHeight destination height
     * @param blendMode blend mode (0 = opaque destination, otherwise full alpha)
     * @param x target x
     * @param y target y
     * @param src source pixel buffer
     * @param srcWidth source width
     * @param srcHeight source height
     * @param copyMode copy mode (0 = opaque copy, 1 = skip transparent source pixels, else blend)
     * @param transform transform (0-7)
     */
    static void blitPixels(int[] dest, int destWidth, int destHeight, int blendMode, int x, int y, int[] src,
            int srcWidth, int srcHeight, int copyMode, int transform) {
        if (srcWidth > 0 && srcHeight > 0) {
            // With the transpose bit, the footprint in the destination is srcHeight wide and
            // srcWidth tall, so the sizes are swapped before clipping in destination space.
            if ((transform & 4) != 0) {
                int swap = srcWidth;
                srcWidth = srcHeight;
                srcHeight = swap;
            }

            // Clip to destination bounds
            int left = x > 0 ? x : 0;
            int right = x + srcWidth < destWidth ? x + srcWidth : destWidth;
            int top = y > 0 ? y : 0;
            int bottom = y + srcHeight < destHeight ? y + srcHeight : destHeight;
            left = left > clipX ? left : clipX;
            right = right < clipX + clipWidth ? right : clipX + clipWidth;
            top = top > clipY ? top : clipY;
            bottom = bottom < clipY + clipHeight ? bottom : clipY + clipHeight;

            // As in fillBlendedRect, equal edges pass here but draw nothing.
            if (left <= right && top <= bottom) {
                int cols = right - left;
                int rows = bottom - top;
                int srcRowStep = srcWidth - cols;
                int destStep = 0;
                int destRowStep = 0;
                int destIndex = 0;
                int srcIndex = 0;
                int orientation = transform & 7;
                // For transposed transforms the swap is undone. cols and rows now count along the
                // source's rows and columns, and srcWidth and srcHeight are back to the source's
                // real stride, because the loops below always read the source in row order.
                if ((orientation & 4) != 0) {
                    int swap = cols;
                    cols = rows;
                    rows = swap;
                    swap = srcWidth;
                    srcWidth = srcHeight;
                    srcHeight = swap;
                    srcRowStep = srcWidth - cols;
                }

                // Destination step, destination row step and start indices per transform
                if (orientation == 0) {
                    // Plain copy: both indices start one before their first pixel because the
                    // loops increment before each access.
                    destStep = 1;
                    destRowStep = destWidth - cols;
                    destIndex = top * destWidth + left - 1;
                    // srcIndex skips the clipped-off part of the source. For example, x = -3 clips
                    // left to 0, so reading starts at column 3 of each source row.
                    srcIndex = (top - y) * srcWidth + (left - x) - 1;
                } else if (orientation == 1) {
                    // Writing right to left, the destination starts at right, one past the right
                    // edge, because the -1 step is applied before the first write.
                    destStep = -1;
                    destRowStep = destWidth + cols;
                    destIndex = top * destWidth + right;
                    srcIndex = (top - y) * srcWidth + (srcWidth - (right - x)) - 1;
                } else if (orientation == 2) {
                    // Vertical mirror: writing starts on the bottom clipped row. The row step
                    // -(destWidth + cols) moves from the end of one row back to one before the
                    // start of the row above.
                    destStep = 1;
                    destRowStep = -(destWidth + cols);
                    destIndex = (bottom - 1) * destWidth + left - 1;
                    srcIndex = (srcHeight - (bottom - y)) * srcWidth + (left - x) - 1;
                } else if (orientation == 3) {
                    // Both mirrors: writing goes right to left from the bottom row upward, so a
                    // full source row lands reversed on the mirrored row.
                    destStep = -1;
                    destRowStep = -(destWidth - cols);
                    destIndex = (bottom - 1) * destWidth + right;
                    srcIndex = (srcHeight - (bottom - y)) * srcWidth + (srcWidth - (right - x)) - 1;
                } else if (orientation == 4) {
                    // In the transposed cases the destination moves a whole row per source pixel
                    // (destWidth or -destWidth), so one source row fills one destination column,
                    // and destRowStep then shifts to the neighbouring column. Case 4 starts one
                    // row above top at the right edge and fills columns from right to left.
                    destStep = destWidth;
                    destRowStep = -(destWidth * cols) - 1;
                    destIndex = (top - 1) * destWidth + right - 1;
                    srcIndex = (srcHeight - (right - x)) * srcWidth + (top - y) - 1;
                } else if (orientation == 5) {
                    destStep = -destWidth;
                    destRowStep = destWidth * cols - 1;
                    destIndex = bottom * destWidth + right - 1;
                    srcIndex = (srcHeight - (right - x)) * srcWidth + (srcWidth - (bottom - y)) - 1;
                } else if (orientation == 6) {
                    destStep = destWidth;
                    destRowStep = -(destWidth * cols) + 1;
                    destIndex = (top - 1) * destWidth + left;
                    srcIndex = (left - x) * srcWidth + (top - y) - 1;
                } else if (orientation == 7) {
                    destStep = -destWidth;
                    destRowStep = destWidth * cols + 1;
                    destIndex = bottom * destWidth + left;
                    srcIndex = (left - x) * srcWidth + (srcWidth - (bottom - y)) - 1;
                }

                // Copy mode 0 overwrites every covered pixel, alpha included.
                if (copyMode == 0) {
                    while (true) {
                        --rows;
                        if (rows < 0) {
                            return;
                        }
                        int col = cols;
                        while (true) {
                            --col;
                            if (col < 0) {
                                break;
                            }
                            destIndex += destStep;
                            ++srcIndex;
                            dest[destIndex] = src[srcIndex];
                        }
                        destIndex += destRowStep;
                        srcIndex += srcRowStep;
                    }
                } else if (copyMode == 1) {
                    // Mode 1 copies only pixels with a non-zero alpha byte, unchanged and with no
                    // blending, so partly transparent source pixels keep their own alpha in the
                    // destination.
                    while (true) {
                        --rows;
                        if (rows < 0) {
                            return;
                        }
                        int col = cols;
                        while (true) {
                            --col;
                            if (col < 0) {
                                break;
                            }
                            destIndex += destStep;
                            ++srcIndex;
                            if ((src[srcIndex] & -16777216) != 0) {
                                dest[destIndex] = src[srcIndex];
                            }
                        }
                        destIndex += destRowStep;
                        srcIndex += srcRowStep;
                    }
                } else if (blendMode == 0) {
                    while (true) {
                        --rows;
                        if (rows < 0) {
                            return;
                        }
                        int col = cols;
                        while (true) {
                            --col;
                            if (col < 0) {
                                break;
                            }
                            destIndex += destStep;
                            ++srcIndex;
                            int srcAlpha = src[srcIndex] >>> 24;
                            if (srcAlpha == 255) {
                                dest[destIndex] = src[srcIndex];
                            } else if (srcAlpha != 0) {
                                int destRB = dest[destIndex] & 16711935;
                                int opaqueRB = 0xFF000000
                                        | destRB + (((src[srcIndex] & 16711935) - destRB) * srcAlpha >> 8) & 16711935;
                                int destG = dest[destIndex] & '\uff00';
                                dest[destIndex] = opaqueRB
                                        | destG + (((src[srcIndex] & '\uff00') - destG) * srcAlpha >> 8) & '\uff00';
                            }
                        }
                        destIndex += destRowStep;
                        srcIndex += srcRowStep;
                    }
                } else {
                    while (true) {
                        --rows;
                        if (rows < 0) {
                            return;
                        }
                        int col = cols;
                        while (true) {
                            --col;
                            if (col < 0) {
                                break;
                            }
                            destIndex += destStep;
                            ++srcIndex;
                            int destAlpha = dest[destIndex] >>> 24;
                            int srcAlpha = src[srcIndex] >>> 24;
                            // A transparent destination or an opaque source just takes the source
                            // pixel. The full alpha formula below runs only when both alphas lie
                            // strictly between 0 and 255.
                            if (destAlpha == 0 || srcAlpha == 255) {
                                dest[destIndex] = src[srcIndex];
                            } else if (srcAlpha != 0) {
                                if (destAlpha == 255) {
                                    int destRB = dest[destIndex] & 16711935;
                                    int opaqueRB = 0xFF000000
                                            | destRB + (((src[srcIndex] & 16711935) - destRB) * srcAlpha >> 8) & 16711935;
                                    int destG = dest[destIndex] & '\uff00';
                                    dest[destIndex] = opaqueRB
                                            | destG + (((src[srcIndex] & '\uff00') - destG) * srcAlpha >> 8) & '\uff00';
                                } else {
                                    int outAlpha = 65025 - (255 - destAlpha) * (255 - srcAlpha) >> 8;
                                    if (outAlpha == 0) {
                                        dest[destIndex] = 0;
                                    } else {
                                        int destFactor = (255 - srcAlpha) * destAlpha;
                                        int r = ((src[srcIndex] >> 16 & 255) * srcAlpha
                                                + (destFactor * (dest[destIndex] >> 16 & 255) >> 8)) / outAlpha;
                                        int g = ((src[srcIndex] >> 8 & 255) * srcAlpha
                                                + (destFactor * (dest[destIndex] >> 8 & 255) >> 8)) / outAlpha;
                                        int b = ((src[srcIndex] & 255) * srcAlpha
                                                + (destFactor * (dest[destIndex] & 255) >> 8)) / outAlpha;
                                        if (r > 255) {
                                            r = 255;
                                        }

                                        if (g > 255) {
                                            g = 255;
                                        }

                                        if (b > 255) {
                                            b = 255;
                                        }

                                        dest[destIndex] = outAlpha << 24 | r << 16 | g << 8 | b;
                                    }
                                }
                            }
                        }
                        destIndex += destRowStep;
                        srcIndex += srcRowStep;
                    }
                }
            }
        }
    }

    /**
     * Whether encoded pixel data has been loaded.
     *
     * @param frame frame index (unused)
     * @return true if pixel data and offsets are present
     */
    private boolean hasPixelData(int frame) {
        return dataOffsets == null ? false : pixelData != null;
    }

    /**
     * Decodes an encoded frame into {@link #scratchBuffer} using the current
     * palette.
     *
     * @param data encoded data
     * @param offset start offset
     * @param width frame width
     * @param height frame height
     * @return false if no palette is available
     */
    private boolean decodePixels(byte[] data, int offset, int width, int height) {
        int outIndex = 0;
        int pixelCount = width * height;
        // The shared buffer is created on first use. The decode always writes from index 0, so a
        // frame of width * height pixels must fit in its 128000 ints.
        if (scratchBuffer == null) {
            scratchBuffer = new int[128000];
        }
        // Without palettes, or with an empty slot for currentPalette, nothing is decoded and
        // getFramePixels returns null.
        if (palettes == null) {
            return false;
        }
        // The palette comes from currentPalette, so callers set currentPalette to the wanted palette
        // before decoding.
        int[] palette = palettes[currentPalette];
        if (palette == null) {
            return false;
        }
        // Each byte packs a palette index in its low bits and an extra repeat count above
        // runLengthShift. With mask 15 and shift 4, byte 0x23 writes colour 3 three times.
        if (encoding == 25840) {
            // Packed runs: low bits select the colour, high bits the extra run length
            while (outIndex < pixelCount) {
                int value = data[offset++] & 255;
                int color = palette[value & colorIndexMask];
                int run = value >> runLengthShift;
                // The post-decrement against >= 0 writes run + 1 pixels, so a count of 0 still
                // writes one.
                while (run-- >= 0) {
                    scratchBuffer[outIndex++] = color;
                }
            }
        } else if (encoding == 10225) {
            // Values above 127 start a run of one palette colour
            while (outIndex < pixelCount) {
                int value = data[offset++] & 255;
                if (value > 127) {
                    int color = palette[data[offset++] & 255];
                    value -= 128;
                    while (value-- > 0) {
                        scratchBuffer[outIndex++] = color;
                    }
                    continue;
                }
                scratchBuffer[outIndex++] = palette[value];
            }
        } else if (encoding == 22258) {
            // Negative counts are literal runs, positive counts repeat one colour
            int readIndex = offset - 1;
            int writeIndex = 0 - 1;
            pixelCount--;
            while (writeIndex < pixelCount) {
                readIndex++;
                int run = data[readIndex];
                if (run < 0) {
                    run += 128;
                    do {
                        writeIndex++;
                        readIndex++;
                        scratchBuffer[writeIndex] = palette[data[readIndex] & 255];
                        run--;
                    } while (run > 0);
                    continue;
                }
                readIndex++;
                int color = palette[data[readIndex] & 255];
                do {
                    writeIndex++;
                    scratchBuffer[writeIndex] = color;
                    run--;
                } while (run > 0);
            }
        } else if (encoding == 5632) {
            // 4 bits per pixel
            int byteCount = pixelCount + ((pixelCount & 1) == 0 ? 0 : 2) >> 1;
            // Two pixels per byte, high nibble first. An odd pixel count rounds up: 5 pixels give
            // (5 + 2) >> 1 = 3 bytes, and the final low nibble still fills a sixth slot.
            while (true) {
                byteCount--;
                if (byteCount < 0) {
                    break;
                }
                byte packed = data[offset++];
                scratchBuffer[outIndex++] = palette[packed >> 4 & 15];
                scratchBuffer[outIndex++] = palette[packed & 15];
            }
        } else if (encoding == 1024) {
            // 2 bits per pixel
            int byteCount = pixelCount + ((pixelCount & 3) == 0 ? 0 : 4) >> 2;
            // Four pixels per byte, from the top bits down. A count that is not a multiple of 4
            // rounds up: 10 pixels give (10 + 4) >> 2 = 3 bytes, which fill 12 slots.
            while (true) {
                byteCount--;
                if (byteCount < 0) {
                    break;
                }
                byte packed = data[offset++];
                scratchBuffer[outIndex++] = palette[packed >> 6 & 3];
                scratchBuffer[outIndex++] = palette[packed >> 4 & 3];
                scratchBuffer[outIndex++] = palette[packed >> 2 & 3];
                scratchBuffer[outIndex++] = palette[packed & 3];
            }
        } else if (encoding == 512) {
            // 1 bit per pixel
            int byteCount = pixelCount + ((pixelCount & 7) == 0 ? 0 : 8) >> 3;
            // Eight pixels per byte, most significant bit first. 13 pixels give (13 + 8) >> 3 = 2
            // bytes, which fill 16 slots. The & 1 masks remove the sign bits that come from
            // shifting a negative byte.
            while (true) {
                byteCount--;
                if (byteCount < 0) {
                    break;
                }
                byte packed = data[offset++];
                scratchBuffer[outIndex++] = palette[packed >> 7 & 1];
                scratchBuffer[outIndex++] = palette[packed >> 6 & 1];
                scratchBuffer[outIndex++] = palette[packed >> 5 & 1];
                scratchBuffer[outIndex++] = palette[packed >> 4 & 1];
                scratchBuffer[outIndex++] = palette[packed >> 3 & 1];
                scratchBuffer[outIndex++] = palette[packed >> 2 & 1];
                scratchBuffer[outIndex++] = palette[packed >> 1 & 1];
                scratchBuffer[outIndex++] = palette[packed & 1];
            }
        } else if (encoding == 22018) {
            // One palette index per byte
            while (true) {
                pixelCount--;
                if (pixelCount < 0) {
                    break;
                }
                scratchBuffer[outIndex++] = palette[data[offset++] & 255];
            }
        } else if (encoding == -22976) {
            // The colour pass uses the same packed-run format as encoding 25840. An alpha pass
            // over the same pixels follows directly after it in the data.
            while (outIndex < pixelCount) {
                int value = data[offset++] & 255;
                int color = palette[value & colorIndexMask];
                int run = value >> runLengthShift;
                while (run-- >= 0) {
                    scratchBuffer[outIndex++] = color;
                }
            }
            // Alpha channel: 254 starts a run (count, alpha), other values are single alphas
            int index = 0;
            // Each alpha value replaces the top byte and keeps the decoded RGB. The sequence 254,
            // 5, 128 sets alpha 128 on the next five pixels, so 254 itself cannot be written as a
            // single alpha value.
            while (index < pixelCount) {
                int value = data[offset++] & 255;
                if (value == 254) {
                    int run = data[offset++] & 255;
                    int alpha = data[offset++] & 255;
                    while (run-- > 0) {
                        scratchBuffer[index] = alpha << 24 | scratchBuffer[index] & 16777215;
                        index++;
                    }
                    continue;
                }
                scratchBuffer[index] = value << 24 | scratchBuffer[index] & 16777215;
                index++;
            }
        } else if (encoding == -24281) {
            // Colours use the same format as encoding 10225, followed by the same alpha stream as
            // above.
            while (outIndex < pixelCount) {
                int value = data[offset++] & 255;
                if (value > 127) {
                    int color = palette[data[offset++] & 255];
                    value -= 128;
                    while (value-- > 0) {
                        scratchBuffer[outIndex++] = color;
                    }
                    continue;
                }
                scratchBuffer[outIndex++] = palette[value];
            }
            int index = 0;
            while (index < pixelCount) {
                int value = data[offset++] & 255;
                if (value == 254) {
                    int run = data[offset++] & 255;
                    int alpha = data[offset++] & 255;
                    while (run-- > 0) {
                        scratchBuffer[index] = alpha << 24 | scratchBuffer[index] & 16777215;
                        index++;
                    }
                    continue;
                }
                scratchBuffer[index] = value << 24 | scratchBuffer[index] & 16777215;
                index++;
            }
        } else if (encoding == -23978) {
            // Values above 127 start a literal run, others repeat one colour
            while (outIndex < pixelCount) {
                // Here a byte of 128 + n introduces n literal indices, and a byte n below 128 is
                // followed by one index repeated n times. In both forms a count of 0 writes
                // nothing.
                int run = data[offset++] & 255;
                if (run > 127) {
                    run -= 128;
                    while (run-- > 0) {
                        scratchBuffer[outIndex++] = palette[data[offset++] & 255];
                    }
                    continue;
                }
                int color = palette[data[offset++] & 255];
                while (run-- > 0) {
                    scratchBuffer[outIndex++] = color;
                }
            }
            int index = 0;
            while (index < pixelCount) {
                int value = data[offset++] & 255;
                if (value == 254) {
                    int run = data[offset++] & 255;
                    int alpha = data[offset++] & 255;
                    while (run-- > 0) {
                        scratchBuffer[index] = alpha << 24 | scratchBuffer[index] & 16777215;
                        index++;
                    }
                    continue;
                }
                scratchBuffer[index] = value << 24 | scratchBuffer[index] & 16777215;
                index++;
            }
        }
        // An encoding code that matches no branch leaves the buffer as it was and still returns
        // true.
        return true;
    }

    /**
     * Decodes a frame's pixels into the scratch buffer.
     *
     * @param frame frame index
     * @return the scratch buffer, or null if no data is available
     */
    private int[] getFramePixels(int frame) {
        // Decoding uses currentPalette. The returned array is the shared scratch buffer, so the
        // next decode anywhere overwrites it and callers must consume it first.
        return hasPixelData(frame) && decodePixels(pixelData, dataOffsets[frame], getFrameWidth(frame), getFrameHeight(frame))
                ? scratchBuffer : null;
    }

    /**
     * Returns a scratch buffer that is not the given buffer.
     *
     * @param inUse buffer currently in use (may be null)
     * @return a free scratch buffer, or null if none is free
     */
    public static int[] getScratchBuffer(int[] inUse) {
        int[] buffer;
        // A caller holding scratchBuffer gets the 40000-int secondary buffer. Any other caller,
        // including one passing null or holding the secondary buffer, gets scratchBuffer.
        if (inUse != null && inUse == scratchBuffer) {
            if (inUse != null && inUse == secondaryScratchBuffer) {
                buffer = null;
            } else {
                if (secondaryScratchBuffer == null) {
                    secondaryScratchBuffer = new int[40000];
                }
                buffer = secondaryScratchBuffer;
            }
        } else {
            if (scratchBuffer == null) {
                scratchBuffer = new int[128000];
            }
            buffer = scratchBuffer;
        }
        return buffer;
    }

    /**
     * Width and height play no part in choosing the buffer. The buffers keep their fixed sizes, so
     * callers must stay within them.
     */
    static final int[] getScratchBuffer(int[] inUse, int width, int height) {
        return getScratchBuffer(inUse);
    }

    /**
     * Applies a flip/rotate transform to a pixel buffer, writing into a
     * scratch buffer.
     *
     * @param source source pixels
     * @param width width
     * @param height height
     * @param transform transform (0-7); 0 returns the source unchanged
     * @return transformed pixels
     */
    static final int[] transformPixels(int[] source, int width, int height, int transform) {
        int[] target = source;
        // Transform 0 returns the source array itself rather than a copy.
        if ((transform & 7) != 0) {
            // getScratchBuffer never returns source itself when source is scratchBuffer, so a
            // frame decoded there is transformed into the 40000-int secondary buffer, which limits
            // its size.
            target = getScratchBuffer(source);
            int targetPos = 0;
            int sourcePos = 0;
            switch (transform & 7) {
                // Horizontal mirror: the target is filled backwards from its end while the source
                // is read forwards from its last row, so each row stays at its height but is
                // reversed. With width 3 and height 2, source row 1 fills target slots 5, 4, 3.
                case 1: {
                    int targetIndex = width * height;
                    int sourceIndex = width * (height - 1);
                    while (--height >= 0) {
                        int cols = width;
                        while (--cols >= 0) {
                            targetIndex--;
                            target[targetIndex] = source[sourceIndex++];
                        }
                        sourceIndex -= width << 1;
                    }
                    break;
                }
                // Rows are copied whole in reverse order, so source row 0 becomes the last target
                // row.
                case 2: {
                    int targetIndex = (height - 1) * width;
                    while (--height >= 0) {
                        System.arraycopy(source, sourcePos, target, targetIndex, width);
                        targetIndex -= width;
                        sourcePos += width;
                    }
                    break;
                }
                // A 180 degree turn is the whole array reversed, pixel by pixel.
                case 3: {
                    int sourceIndex = width * height - 1;
                    while (sourceIndex >= 0) {
                        target[targetPos++] = source[sourceIndex--];
                    }
                    break;
                }
                case 4: {
                    // In cases 4 to 7 the source is read with a row stride of height, so the source
                    // is height wide and width tall. The output is width wide and height tall.
                    int targetIndex = width * height;
                    int column = height;
                    while (--column >= 0) {
                        int sourceIndex = column;
                        int rows = width;
                        while (--rows >= 0) {
                            targetIndex--;
                            target[targetIndex] = source[sourceIndex];
                            sourceIndex += height;
                        }
                    }
                    break;
                }
                case 5: {
                    int targetIndex = width * height;
                    int cols = height;
                    while (--cols >= 0) {
                        int sourceIndex = height - 1 - cols;
                        int rows = width;
                        while (--rows >= 0) {
                            targetIndex--;
                            target[targetIndex] = source[sourceIndex];
                            sourceIndex += height;
                        }
                    }
                    break;
                }
                case 6: {
                    int targetIndex = width * height;
                    int columnStart = targetIndex - 1;
                    int cols = height;
                    while (--cols >= 0) {
                        int sourceIndex = columnStart--;
                        int rows = width;
                        while (--rows >= 0) {
                            targetIndex--;
                            target[targetIndex] = source[sourceIndex];
                            sourceIndex -= height;
                        }
                    }
                    break;
                }
                case 7: {
                    int targetIndex = width * height;
                    int columnStart = targetIndex - height;
                    int cols = height;
                    while (--cols >= 0) {
                        int sourceIndex = columnStart++;
                        int rows = width;
                        while (--rows >= 0) {
                            targetIndex--;
                            target[targetIndex] = source[sourceIndex];
                            sourceIndex -= height;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return target;
    }

    /**
     * Ensures the image row for a palette index is allocated.
     */
    private void ensureImageRow(int palette) {
        // Rows are sized from paletteCount and frameCount when they are first allocated, so this
        // has to run after load.
        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[palette] == null) {
            imageCache[palette] = new Image[frameCount];
        }
    }

    /**
     * Alpha-blended rectangle outline (4 edges via {@link #drawBlendedLine}).
     *
     * @param dest destination pixel buffer
     * @param destWidth buffer width
     * @param destHeight buffer height
     * @param blendMode mode (0 = opaque destination, otherwise full alpha)
     * @param x x
     * @param y y
     * @param width width
     * @param height height
     * @param color ARGB colour
     */
    static void drawRectOutline(int[] dest, int destWidth, int destHeight, int blendMode, int x, int y, int width, int height, int color) {
        // The far edges sit at x + width and y + height, so the outline covers width + 1 by height
        // + 1 pixels. Each corner is drawn by two lines, so it blends twice when alpha is below
        // 255.
        drawBlendedLine(dest, destWidth, destHeight, blendMode, x, y, x + width, y, color);
        drawBlendedLine(dest, destWidth, destHeight, blendMode, x, y, x, y + height, color);
        drawBlendedLine(dest, destWidth, destHeight, blendMode, x + width, y, x + width, y + height, color);
        drawBlendedLine(dest, destWidth, destHeight, blendMode, x, y + height, x + width, y + height, color);
    }

    /**
     * Bresenham line drawing with alpha blending.
     *
     * <p>Handles steep and shallow slopes via transposition, uses
     * error-accumulator arithmetic instead of floats, and blends each pixel
     * onto the destination.</p>
     *
     * @param dest destination pixel buffer
     * @param destWidth buffer width
     * @param destHeight buffer height
     * @param blendMode mode (0 = opaque destination, otherwise full alpha)
     * @param x1 start x
     * @param y1 start y
     * @param x2 end x
     * @param y2 end y
     * @param color ARGB colour
     */
    static void drawBlendedLine(int[] dest, int destWidth, int destHeight, int blendMode, int x1, int y1, int x2, int y2, int color) {
        int alpha = color >>> 24;
        if (alpha != 0) {
            // The clip rectangle is intersected with the buffer and then made inclusive, so maxX
            // and maxY are the last usable column and row.
            int minX = clipX > 0 ? clipX : 0;
            int maxX = clipX + clipWidth < destWidth ? clipX + clipWidth : destWidth;
            int minY = clipY > 0 ? clipY : 0;
            int maxY = clipY + clipHeight < destHeight ? clipY + clipHeight : destHeight;
            --maxX;
            --maxY;
            // Quick rejection: the line is skipped when its x extent or y extent lies wholly
            // outside the inclusive clip range.
            int tmp = x1 > x2 ? x1 : x2;
            if (tmp >= minX) {
                tmp = x1 < x2 ? x1 : x2;
                if (tmp <= maxX) {
                    tmp = y1 > y2 ? y1 : y2;
                    if (tmp >= minY) {
                        tmp = y1 < y2 ? y1 : y2;
                        if (tmp <= maxY) {
                            int dx = x2 - x1;
                            int dy = y2 - y1;
                            boolean steep = false;
                            // Steep lines swap x and y together with the clip bounds, so the loop
                            // below always advances one unit along the major axis and steps the
                            // minor axis by the error term.
                            if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                                steep = true;
                                tmp = x1;
                                x1 = y1;
                                y1 = tmp;
                                tmp = x2;
                                x2 = y2;
                                y2 = tmp;
                                tmp = minX;
                                minX = minY;
                                minY = tmp;
                                tmp = maxX;
                                maxX = maxY;
                                maxY = tmp;
                            }

                            // The endpoints are ordered so that the major coordinate increases,
                            // and stepY carries the direction of the minor axis.
                            if (x1 > x2) {
                                tmp = x1;
                                x1 = x2;
                                x2 = tmp;
                                tmp = y1;
                                y1 = y2;
                                y2 = tmp;
                            }

                            dx = x2 - x1;
                            dy = y2 - y1 < 0 ? -(y2 - y1) : y2 - y1;
                            // The error starts at half the major length, which centres the minor
                            // steps. With dx 10 and dy 3 it goes 5, 2, -1, so the third pixel is
                            // the first one a row over.
                            int error = dx / 2;
                            int stepY = y1 < y2 ? 1 : -1;
                            // A start left of the clip is advanced pixel by pixel with the same
                            // error updates, so the clipped line keeps the slope of the full line.
                            if (x1 < minX) {
                                while (x1 < minX) {
                                    error -= dy;
                                    if (error < 0) {
                                        y1 += stepY;
                                        error += dx;
                                    }
                                    ++x1;
                                }
                                x1 = minX;
                            }

                            // After that, the start moves along the major axis until the minor
                            // coordinate lies inside the clip range.
                            while (y1 < minY || y1 > maxY) {
                                ++x1;
                                error -= dy;
                                if (error < 0) {
                                    y1 += stepY;
                                    error += dx;
                                }
                            }

                            // minX is reused as the last major coordinate to draw, either the line
                            // end or the clip edge. count includes both ends, so x1 of 3 to an end
                            // of 7 gives 5 pixels.
                            minX = x2 < maxX ? x2 : maxX;
                            int count = minX - (x1 - 1);
                            int majorStep;
                            int index;
                            int minorStep;
                            // In steep mode x1 holds the real y, so the index is x1 * width + y1.
                            // A major step moves one row and a minor step moves one column.
                            if (steep) {
                                index = x1 * destWidth + y1;
                                majorStep = destWidth;
                                minorStep = stepY;
                            } else {
                                index = y1 * destWidth + x1;
                                majorStep = 1;
                                minorStep = stepY > 0 ? destWidth : -destWidth;
                            }

                            if (alpha == 255) {
                                while (true) {
                                    --count;
                                    if (count < 0) {
                                        return;
                                    }
                                    dest[index] = color;
                                    index += majorStep;
                                    error -= dy;
                                    if (error < 0) {
                                        y1 += stepY;
                                        index += minorStep;
                                        error += dx;
                                        // Once the minor coordinate leaves the clip range the line
                                        // ends, because it only moves in one direction.
                                        if (y1 < minY || y1 > maxY) {
                                            return;
                                        }
                                    }
                                }
                            } else {
                                if (blendMode == 0) {
                                    while (true) {
                                        --count;
                                        if (count < 0) {
                                            return;
                                        }
                                        int destRB = dest[index] & 16711935;
                                        int deltaRB = ((color & 16711935) - destRB) * alpha >> 8;
                                        int destG = dest[index] & '\uff00';
                                        dest[index] = 0xFF000000
                                                | destRB + deltaRB & 16711935
                                                | destG + (((color & '\uff00') - destG) * alpha >> 8) & '\uff00';
                                        index += majorStep;
                                        error -= dy;
                                        if (error < 0) {
                                            y1 += stepY;
                                            index += minorStep;
                                            error += dx;
                                            if (y1 < minY || y1 > maxY) {
                                                return;
                                            }
                                        }
                                    }
                                } else {
                                    while (true) {
                                        --count;
                                        if (count < 0) {
                                            return;
                                        }
                                        int destAlpha = dest[index] >>> 24;
                                        if (destAlpha == 0) {
                                            dest[index] = color;
                                        } else if (destAlpha == 255) {
                                            int destRB = dest[index] & 16711935;
                                            int deltaRB = ((color & 16711935) - destRB) * alpha >> 8;
                                            int destG = dest[index] & '\uff00';
                                            dest[index] = 0xFF000000
                                                    | destRB + deltaRB & 16711935
                                                    | destG + (((color & '\uff00') - destG) * alpha >> 8) & '\uff00';
                                        } else {
                                            int outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8;
                                            if (outAlpha == 0) {
                                                dest[index] = 0;
                                            } else {
                                                int destFactor = (255 - alpha) * destAlpha;
                                                int r = ((color >> 16 & 255) * alpha
                                                        + (destFactor * (dest[index] >> 16 & 255) >> 8)) / outAlpha;
                                                int g = ((color >> 8 & 255) * alpha
                                                        + (destFactor * (dest[index] >> 8 & 255) >> 8)) / outAlpha;
                                                int b = ((color & 255) * alpha
                                                        + (destFactor * (dest[index] & 255) >> 8)) / outAlpha;
                                                if (r > 255) {
                                                    r = 255;
                                                }

                                                if (g > 255) {
                                                    g = 255;
                                                }

                                                if (b > 255) {
                                                    b = 255;
                                                }

                                                dest[index] = outAlpha << 24 | r << 16 | g << 8 | b;
                                            }
                                        }

                                        index += majorStep;
                                        error -= dy;
                                        if (error < 0) {
                                            y1 += stepY;
                                            index += minorStep;
                                            error += dx;
                                            if (y1 < minY || y1 > maxY) {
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
        // With scale 128, a space width of 6 becomes 3.
        return scale >= 0 ? spaceWidth * scale >> 8 : spaceWidth;
    }

    /**
     * Extra character spacing, scaled if scaling is active.
     *
     * @return spacing in pixels
     */
    private int getCharSpacing() {
        // The unscaled spacing is 0, so this returns 0 whether or not scaling is on.
        return scale >= 0 ? 0 * scale >> 8 : 0;
    }

    /**
     * Number of cells in an item.  Uses the 16-bit or 8-bit array
     * depending on flag 0x800.
     *
     * @param item item index
     * @return cell count
     */
    private int getCellCount(int item) {
        return (flags & 2048) != 0 ? itemCellCounts16[item] : itemCellCounts8[item] & 255;
    }

    /**
     * Linear search for a shape ID in the shape-to-param-index map.
     *
     * @param frame shape frame ID
     * @return parameter index, or -1 if not a shape
     */
    private int findShapeIndex(int frame) {
        if (shapeIndex != null) {
            // Entries come in pairs (frame id, offset into shapeCoords), so the scan steps by two.
            // Each drawn arc, line or triangle repeats this search.
            for (int i = 0; i < shapeIndex.length; i += 2) {
                if (shapeIndex[i] == frame) {
                    return shapeIndex[i + 1];
                }
            }
        }

        return -1;
    }

    /**
     * Character advance for a single character (first cell X).
     *
     * @param item item index
     * @return character width in pixels
     */
    private final int getCharWidth(int item) {
        // A glyph's advance is the X of its first cell, not its frame width. With scale 512 an
        // advance of 5 becomes 10.
        return scale >= 0 ? getCellX(item, 0) * scale >> 8 : getCellX(item, 0);
    }

    /**
     * Total number of items in this sprite sheet.
     *
     * @return item count
     */
    final int getItemCount() {
        // The array holding the counts follows flag 2048, as in load. If no items were loaded the
        // count is 0.
        return (flags & 2048) != 0 ? (itemCellCounts16 == null ? 0 : itemCellCounts16.length) : (itemCellCounts8 == null ? 0 : itemCellCounts8.length);
    }

    /**
     * Counts are stored as unsigned bytes, so an animation has at most 255 cells.
     */
    final int getAnimationCellCount(int anim) {
        return animationCellCounts[anim] & 255;
    }

    /**
     * Gets the duration byte of an animation cell.
     *
     * @param anim animation number
     * @param cell cell index within the animation
     * @return 8-bit value
     */
    final int getCellDuration(int anim, int cell) {
        // cell is relative to the animation's first cell, and it is not checked against the
        // animation's cell count.
        return animCellDurations[animCellStart[anim] + cell] & 255;
    }

    /**
     * Gets the colour table for a palette index.
     *
     * @param palette palette index
     * @return int[] colour table or null
     */
    final Object getPalette(int palette) {
        return palette >= 0 && palette < paletteCount && palettes != null && palette < palettes.length ? palettes[palette] : null;
    }

    /**
     * Wraps the given string so that no line exceeds {@code maxLineWidth} pixels.
     *
     * @param text         input text
     * @param maxLineWidth maximum line width in pixels
     * @return text with newline characters inserted at break points
     */
    final String wrapText(String text, int maxLineWidth) {
        String result = "";
        short lineStart = 0;
        // wrapLines returns the shared buffer: index 0 holds the line count, followed by an (end
        // index, width) pair for each line.
        short[] lineEnds = wrapLines(text, maxLineWidth, false);
        for (int i = 0; i < lineEnds[0]; i++) {
            // A newline is inserted before each line except the first, unless that line already
            // begins with a newline from the text itself, which the substring keeps.
            if (lineStart != 0
                    && (lineStart >= text.length() || text.charAt(lineStart) != '\n')) {
                result = result + "\n";
            }

            result = result + text.substring(lineStart, lineEnds[(i << 1) + 1]);
            lineStart = lineEnds[(i << 1) + 1];
        }

        return result;
    }

    /**
     * Renders an item into an Image.
     *
     * @param item item number
     * @param palette palette index
     * @return generated Image or null
     */
    final Image renderFrame(int item, int palette) {
        // Each getBounds call runs its own measure pass over the item, with drawFrame in measure
        // mode.
        int boundsWidth = getBoundsWidth(item);
        int boundsHeight = getBoundsHeight(item);
        Image image;
        if (boundsWidth != 0 && boundsHeight != 0) {
            int width = getBoundsWidth(item);
            int height = getBoundsHeight(item);
            // Drawing at minus the bounds origin moves the item's top-left bound to (0, 0) in the
            // buffer. Bounds starting at (-8, -16) are drawn at (8, 16).
            int drawX = -getBoundsX(item);
            int drawY = -getBoundsY(item);
            // Percentage scaling from effectConfig[11][1] applies to the buffer size and to the
            // origin shift.
            if (GameEngine.isEffectEnabled(11)) {
                int percent = GameEngine.effectConfig[11][1];
                width = width * percent / 100;
                height = height * percent / 100;
                drawX = drawX * percent / 100;
                drawY = drawY * percent / 100;
            }

            int pixelCount = width * height;
            int[] pixels;
            if (width != 0 && height != 0) {
                pixels = new int[pixelCount];
                int previousPalette = this.currentPalette;
                // The palette is switched for the drawing and put back afterwards, because
                // decoding reads it from currentPalette.
                this.currentPalette = palette;
                // While this target is set, drawFrame reads cached frame images back with
                // getRgbPixels and passes them to GameEngine.drawPixels. Mode 2 is stored as the
                // target's blend mode.
                setTarget(pixels, width, height, 2);
                this.drawFrame(GameEngine.graphics, item, drawX, drawY, 0, 0, 0);
                // The target is cleared right away, so later drawFrame calls take their Graphics
                // path for cached images again.
                setTarget(null, 0, 0, 2);
                useAlpha = true;
                this.currentPalette = previousPalette;
            } else {
                pixels = null;
            }

            image = pixels == null ? null : GameEngine.createRgbImage(pixels, width, height, useAlpha);
        } else {
            image = null;
        }

        return image;
    }

    /**
     * Sets the current palette index.
     *
     * @param palette palette index
     */
    final void setCurrentPalette(int palette) {
        // Out-of-range indices are ignored and the palette stays as it was. drawText relies on
        // this when an escaped character is not a digit.
        if (palette < paletteCount && palette >= 0) {
            this.currentPalette = palette;
        }
    }

    /**
     * Lowers the alpha of palette 0 to about half.
     *
     * @param t1 unused
     * @param t2 unused
     */
    final void applyHalfAlpha(int t1, int t2) {
        boolean transparent = this.hasAlpha;
        boolean translucent = this.hasTranslucency;
        int size = palettes[0].length;
        int t6;
        // Translucent palettes scale every alpha by 127 / 256, so 255 becomes 126 and 0 stays 0.
        // Only palette 0 changes.
        if (translucent) {
            for (t6 = size - 1; t6 >= 0; t6--) {
                int alphaBits = ((palettes[0][t6] >>> 24) * 127 >> 8 & 255) << 24;
                palettes[0][t6] = alphaBits | palettes[0][t6] & 16777215;
            }
        } else if (transparent) {
            // With only on/off transparency, each entry that is neither the 0x00FF00FF key nor at
            // alpha 0 gets alpha 127, and transparent entries stay transparent.
            t6 = (127 & 255) << 24;

            for (int i = size - 1; i >= 0; --i) {
                if ((palettes[0][i] & 16777215) != 16711935
                        && palettes[0][i] >> 24 != 0) {
                    palettes[0][i] = t6 | palettes[0][i] & 16777215;
                }
            }
        } else {
            // In a fully opaque palette every entry gets alpha 127.
            t6 = (127 & 255) << 24;

            for (int i = size - 1; i >= 0; --i) {
                palettes[0][i] = t6 | palettes[0][i] & 16777215;
            }
        }

    }

    /**
     * Caches images for all sprite cells of an item, recursing into nested
     * items.
     *
     * @param palette palette index
     * @param item item index
     * @param t3 passed to nested items
     */
    final void cacheItemFrames(int palette, int item, int t3) {
        int cellCount = getCellCount(item);

        for (int cell = 0; cell < cellCount; ++cell) {
            int spriteId = getCellFrameId(item, cell);
            // Cell flag 16 marks a nested item, whose own cells are cached by recursion, so nested
            // items must not refer back to themselves.
            boolean nested = (cellFlags[cellOffsets[item] + cell] & 255 & 16)
                    != 0;
            Image image;
            if (nested) {
                cacheItemFrames(palette, spriteId, t3);
            } else {
                // Only frames with no cached image for this palette are rendered, each through a
                // one-frame range.
                image = imageCache != null && palette >= 0 && palette < imageCache.length && imageCache[palette] != null && spriteId >= 0 && spriteId < imageCache[palette].length
                        ? imageCache[palette][spriteId] : null;
                if (image == null) {
                    renderFrameRange(palette, spriteId, spriteId, -1);
                }
            }
        }

    }

    /**
     * Decodes frames from frame through lastFrame with the given palette and stores each as an
     * imageCache image. A lastFrame of -1 means up to the last frame. Non-sprite frames and frames
     * with a zero side are skipped.
     */
    final void renderFrameRange(int palette, int frame, int lastFrame, int t4) {
        // Allocating the row first lets setFrameFromPixels store into imageCache[palette]
        // directly.
        this.ensureImageRow(palette);
        if (this.frameCount != 0) {
            if (lastFrame == -1) {
                lastFrame = this.frameCount - 1;
            }

            // Decoding reads currentPalette, so it is switched for the loop and restored
            // afterwards.
            int previousPalette = this.currentPalette;
            this.currentPalette = palette;

            for (; frame <= lastFrame; ++frame) {
                if (this.shapeTypes[frame] == SHAPE_SPRITE) {
                    int width = this.getFrameWidth(frame);
                    int height = this.getFrameHeight(frame);
                    if (width > 0 && height > 0) {
                        int[] pixels = getFramePixels(frame);
                        if (pixels != null) {
                            this.setFrameFromPixels(pixels, width, height, palette, frame);
                        }
                    }
                }
            }

            this.currentPalette = previousPalette;
        }
    }

    /**
     * Writes per-cell parameters into the destination array, or zeros if
     * the cell has none.
     *
     * @param item item index
     * @param cell cell index
     * @param params output array of size >= 4
     * @param t4 unused
     */
    final void readFrameParams(int item, int cell, int[] params, int t4) {
        if (cellRanges != null && params != null) {
            short first = cellRanges[item];
            // The record count comes from adjacent cellRanges entries. An item with no records, or
            // a cell at or past the count, gets four zeros. If cellRanges or params is null,
            // nothing is written.
            int count = cellRanges[item + 1] - first;
            if (count > 0 && cell < count) {
                // Records hold four values: offset = (first + cell) << 2, so record 3, cell 1
                // reads from offset 16. The first two values are signed and the last two unsigned.
                int offset = first + cell << 2;
                // Flag 1024 selects 16-bit records, matching the layout load chose when it read
                // them.
                if ((flags & 1024) != 0) {
                    if (frameParams16 != null) {
                        params[0] = frameParams16[offset];
                        params[1] = frameParams16[offset + 1];
                        params[2] = frameParams16[offset + 2] & '\uffff';
                        params[3] = frameParams16[offset + 3] & '\uffff';
                    }
                } else if (frameParams8 != null) {
                    params[0] = frameParams8[offset];
                    params[1] = frameParams8[offset + 1];
                    params[2] = frameParams8[offset + 2] & 255;
                    params[3] = frameParams8[offset + 3] & 255;
                }
            } else {
                params[0] = params[1] = params[2] = params[3] = 0;
            }
        }

    }

    /**
     * Measures the pixel dimensions a string would occupy when rendered,
     * without actually drawing it. Sets textWidth and textBlockHeight.
     *
     * @param text text string (or null)
     * @param chars text as char array (or null)
     */
    final void measureText(String text, char[] chars) {
        if (text != null || chars != null) {
            textWidth = 0;
            // Height starts at one line, and each newline adds spacing plus line height. Three
            // lines with height 10 and spacing 2 give 34.
            textBlockHeight = this.getLineHeight();
            int lineWidth = 0;
            boolean isString = text != null;
            // textFrom and textTo narrow the measured range. textMax, which drawText applies, is
            // not applied here.
            int i = textFrom >= 0 ? textFrom : 0;
            int end = isString ? (textTo >= 0 ? textTo
                    : text.length()) : (textTo >= 0 ? textTo : chars.length);
            // The spaced state is a local copy, so backslash-caret toggles affect only this
            // measurement and leave the field alone.
            boolean isSpaced = this.spaced;

            for (; i < end; ++i) {
                int glyph;
                char ch = isString ? text.charAt(i) : chars[i];
                // A backslash consumes the next character. Only '^' changes the width, and other
                // escapes such as palette digits add nothing.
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
                        // Spaced mode adds one pixel per glyph, matching the extra offset draw
                        // that drawText makes for it.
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
                        textBlockHeight += this.getLineSpacing() + this.getLineHeight();
                        continue;
                    }

                    // Code 1 skips its palette argument without measuring it.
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

            // One character spacing is taken off the total. getCharSpacing returns 0, so the
            // summed width stays as it is.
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
        // The percentage is stored in effectConfig[11][1], which drawFrame reads while effect 11
        // is enabled. Disabling the effect afterwards limits the scaling to this one call.
        GameEngine.enableEffect(11, false);
        GameEngine.effectConfig[11][1] = percent;
        this.drawFrame(g, item, x, y, 0, 0, 0);
        GameEngine.disableEffect(11, false);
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
        // cellCount is set to -1 below when a whole-item render has been drawn, which skips the
        // cell loop.
        int cellCount = this.getCellCount(item);
        // Whole-item renders are only used in normal mode, so measuring always walks the cells.
        if (renderMode == MODE_NORMAL) {
            int palette = this.currentPalette;
            boolean hasImage = renderedImages != null && renderedImages[palette] != null && renderedImages[palette][item] != null;
            boolean hasPixels = renderedPixels != null && renderedPixels[palette] != null && renderedPixels[palette][item] != null;
            if (hasImage || hasPixels) {
                boolean drawn = false;
                int boundsWidth = this.getBoundsWidth(item);
                int boundsHeight = this.getBoundsHeight(item);
                int boundsX = this.getBoundsX(item);
                int boundsY = this.getBoundsY(item);
                int swap;
                // The bounds origin is moved with the transform. A transposed item first swaps its
                // x and y origin, and after the mirrors the origin is rotated again below.
                if ((transform & 4) != 0) {
                    swap = boundsX;
                    boundsX = boundsY;
                    boundsY = swap;
                }

                // A horizontal mirror places the box at -x - width. Bounds x -8 with width 20
                // become -12.
                if ((transform & 1) != 0) {
                    boundsX = -boundsX - boundsWidth;
                }

                if ((transform & 2) != 0) {
                    boundsY = -boundsY - boundsHeight;
                }

                // After mirroring, transposing swaps the origin again and negates the vertical
                // part into the new x.
                if ((transform & 4) != 0) {
                    swap = boundsX;
                    boundsX = -boundsY - boundsHeight;
                    boundsY = swap;
                }

                int drawX = x + boundsX;
                int drawY = y + boundsY;
                palette = this.currentPalette;
                Image image;
                image = renderedImages != null && renderedImages[palette] != null ? renderedImages[palette][item] : null;
                if (image != null) {
                    // With no transform the image is drawn with drawImage. Otherwise drawRegion
                    // covers the whole bounds using the MIDP transform from rotationMap.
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
                        // Pixel renders are passed to GameEngine.drawPixels with scan length
                        // boundsWidth and the caller's transform.
                        GameEngine.drawPixels(g, pixels, 0, boundsWidth, drawX, drawY, boundsWidth, boundsHeight,
                                true, true, transform);
                        drawn = true;
                    }
                }

                if (drawn) {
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
            if ((this.flags & FLAG_WIDE_FRAME_IDS) != 0) {
                frameId = this.cellFrameIds16[cell];
            } else {
                frameId = this.cellFrameIds8[cell] & 255;
            }

            int cellWidth = 0;
            int cellHeight = 0;
            // Nested cells (flag 16) have no frame size, so the mirror correction below uses 0 for
            // their width and height.
            if ((cellBits & 16) == 0) {
                cellWidth = this.getFrameWidth(frameId);
                cellHeight = this.getFrameHeight(frameId);
            }

            // The cell's own flags are XORed into the caller's transform, so a mirrored cell
            // inside a mirrored item draws unmirrored. Bit 16 passes into cellTransform and
            // selects the nested path below.
            int cellTransform = transform ^ cellBits;
            if ((cellTransform & 4) != 0) {
                int swap = cellWidth;
                cellWidth = cellHeight;
                cellHeight = swap;
            }

            int offsetX;
            // Mirroring uses the caller's transform, not the cell's. With a horizontal mirror, a
            // cell at x 4 with width 10 lands at -14, so its right edge sits at -4.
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

            // effectConfig[11][1] is a percentage here. 150 moves an offset of 20 to 30.
            if (GameEngine.isEffectEnabled(11)) {
                int percent = GameEngine.effectConfig[11][1];
                offsetX = percent * offsetX / 100;
                offsetY = percent * offsetY / 100;
            }

            int drawX = x + offsetX;
            int drawY = y + offsetY;
            // A nested item recurses at the cell position with the combined low transform bits.
            // The anchor values are passed on unchanged.
            if ((cellTransform & 16) != 0) {
                this.drawFrame(g, frameId, drawX, drawY, cellTransform & 15, anchorX, anchorY);
            } else {
                int frameTransform = cellTransform & 15;
                int width = this.getFrameWidth(frameId);
                int height = this.getFrameHeight(frameId);
                int frameWidth = width;
                int frameHeight = height;
                // A transposed frame swaps width and height for drawing and clipping, while
                // frameWidth and frameHeight keep the stored size for reading pixels.
                if ((frameTransform & 4) != 0) {
                    width = height;
                    height = frameWidth;
                }

                // Shapes are drawn only when a Graphics is present. With g null a shape reaches
                // the measure branch instead, which counts it in measure mode and skips it
                // otherwise.
                if (shapeTypes[frameId] != SHAPE_SPRITE && g != null) {
                    g.setColor(colors[frameId]);
                    if (GameEngine.isEffectEnabled(11)) {
                        int percent = GameEngine.effectConfig[11][1];
                        width = width * percent / 100;
                        height = height * percent / 100;
                    }

                    switch (shapeTypes[frameId]) {
                        case SHAPE_RECT:
                            --width;
                            --height;
                            GameEngine.drawRect(drawX, drawY, width, height);
                            break;
                        case SHAPE_FILL_RECT:
                            // A fill colour with alpha strictly between 0 and 255 goes through
                            // GameEngine.setTileColor and tileFill. Opaque colours and zero-alpha
                            // colours use fillRect.
                            if ((colors[frameId] & -16777216) != -16777216 && (colors[frameId] & -16777216) != 0) {
                                GameEngine.setTileColor(colors[frameId]);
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
                                // SHAPE_LINE draws the outline of the triangle formed by the cell
                                // position and the two offset points, and SHAPE_TRIANGLE fills
                                // that triangle.
                                short dx1 = shapeCoords[coordOffset];
                                short dy1 = shapeCoords[coordOffset + 1];
                                short dx2 = shapeCoords[coordOffset + 2];
                                short dy2 = shapeCoords[coordOffset + 3];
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
                    // Bounds use the transposed size. Every non-nested cell reaches this branch in
                    // measure mode when g is null, which is what measureBounds passes.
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
                    // Sprite cells lying wholly outside the Graphics clip are skipped before any
                    // decoding. With effect 11 on, the scaled size is used for this test.
                    if (GameEngine.isGraphicsValid(g)) {
                        int visibleLeft = GameEngine.getClipLeft(g);
                        int visibleTop = GameEngine.getClipTop(g);
                        int visibleWidth = GameEngine.getClipWidth(g);
                        int visibleHeight = GameEngine.getClipHeight(g);
                        if (GameEngine.isEffectEnabled(11)) {
                            int percent = GameEngine.effectConfig[11][1];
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
                    // Lookup order: the cached image for the current palette, then a patch pixel
                    // array, then a fresh decode into the scratch buffer.
                    if (imageCache != null && imageCache[this.currentPalette] != null) {
                        image = imageCache[this.currentPalette][frameId];
                    }

                    if (patchPixels != null && patchPixels[this.currentPalette] != null) {
                        patch = patchPixels[this.currentPalette][frameId];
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
                            if (GameEngine.effectsReady && (GameEngine.effectFlags & 3552) != 0) {
                                pixels = GameEngine.applyEffects(g, pixels, drawX, drawY, frameWidth, frameHeight, frameTransform, alpha, this.hasTranslucency);
                                if (pixels == null) {
                                    continue;
                                }

                                alpha = GameEngine.effectHasAlpha;
                                frameWidth = GameEngine.srcWidth;
                                frameHeight = GameEngine.srcHeight;
                                frameTransform = 0;
                            }

                            GameEngine.drawPixels(g, pixels, 0, frameWidth, drawX, drawY, frameWidth, frameHeight, alpha, alpha, frameTransform);
                        }
                    } else if (GameEngine.effectsReady && (GameEngine.effectFlags & 3552) != 0) {
                        // A cached image goes through applyEffectsGrab instead, and its result is
                        // drawn untransformed at the size that call reports.
                        int[] pixels = GameEngine.applyEffectsGrab(g, image, drawX, drawY, frameWidth, frameHeight, frameTransform, alpha, this.hasTranslucency);
                        if (pixels != null) {
                            boolean effectAlpha = GameEngine.effectHasAlpha;
                            int effectWidth = GameEngine.srcWidth;
                            GameEngine.drawPixels(g, pixels, 0, effectWidth, drawX, drawY, effectWidth, GameEngine.srcHeight, effectAlpha, true, 0);
                        }
                    } else {
                        int imageWidth = image.getWidth();
                        int imageHeight = image.getHeight();
                        // With a software target set, as during renderFrame, the image's RGB is
                        // copied into a scratch buffer and drawn through drawPixels with the frame
                        // transform.
                        if (targetPixels != null) {
                            int[] buffer = getScratchBuffer(null);
                            GameEngine.getRgbPixels(image, buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                            GameEngine.drawPixels(g, buffer, 0, imageWidth, drawX, drawY, imageWidth, imageHeight, alpha, alpha, frameTransform);
                        } else {
                            int spriteTransform = rotationMap[frameTransform & 7];
                            boolean shouldDraw;
                            if (image != null) {
                                // Only MODE_NORMAL draws the image here. Any other mode sets
                                // shouldDraw to false.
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
        int cell = this.animCellStart[animation] + cellIndex;
        int item = this.animCellItems[cell] & 255;
        int anchorX;
        // Anchors follow the mirror bits. Unmirrored, the item is drawn at x + anchor. Mirrored,
        // it is drawn at x - anchor. For anchor 5 at x 100, that gives 105 or 95.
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

    /**
     * Draws a String with no char array by delegating to the full overload.
     */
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
            // originY shifts the pen by the glyph origin derived in loadCharMap, under the 8.8
            // scale. An origin of 12 at scale 128 adds 6.
            if (this.scale >= 0) {
                penY = y + (this.originY * this.scale >> 8);
            } else {
                penY = y + this.originY;
            }

            boolean isString = text != null;
            // Measuring first sets textWidth and textBlockHeight for the anchor adjustment. The
            // measured range follows textFrom and textTo but not textMax.
            this.measureText(text, chars);
            // 43 combines the MIDP Graphics anchors 8, 32, 2 and 1. Right (8) subtracts the full
            // width and horizontal centre (1) subtracts half of it. Bottom (32) and vertical
            // centre (2) do the same with the block height. A right anchor with width 60 starts 60
            // to the left.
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
            // The palette is saved so that code 1 with argument 255 can restore it, and so that
            // the end of this call can restore it.
            if (restorePalette) {
                this.savedPalette = this.currentPalette;
            }

            int i = textFrom >= 0 ? textFrom : 0;
            int end = isString ? (textTo >= 0 ? textTo : text.length()) : (textTo >= 0 ? textTo : chars.length);
            // textMax caps the end index only when it is set. The measurement above does not apply
            // the cap.
            if (textMax >= 0 && end > textMax) {
                end = textMax;
            }

            for (; i < end; ++i) {
                char ch = isString ? text.charAt(i) : chars[i];
                // Backslash-underscore toggles underlining and backslash-caret toggles spaced
                // mode. Both are fields, so the change lasts beyond this call.
                if (ch == '\\') {
                    ++i;
                    char escaped = isString ? text.charAt(i) : chars[i];
                    if (escaped == '_') {
                        this.underscored = !this.underscored;
                    } else if (escaped == '^') {
                        this.spaced = !this.spaced;
                    } else {
                        // Any other escaped character selects a palette by its digit value, so '3'
                        // selects palette 3. Out-of-range values are ignored by setCurrentPalette.
                        this.setCurrentPalette((escaped & 255) - 48);
                    }
                } else {
                    int glyph;
                    if (ch > ' ') {
                        glyph = this.getCharIndex(ch);
                    } else {
                        if (ch == ' ') {
                            // An underlined space centres the underscore glyph under it, offset by
                            // (space width - underscore width) / 2.
                            if (this.underscored) {
                                int underscore = this.getCharIndex(95);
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
                            // Values below paletteCount select that palette, 255 restores the
                            // saved one, and other values are skipped.
                            if (palette < this.paletteCount) {
                                this.setCurrentPalette(palette);
                            }

                            if (palette == 255) {
                                this.currentPalette = this.savedPalette;
                            }
                            continue;
                        }

                        if (ch != 2) {
                            continue;
                        }

                        // Code 2 is followed by a raw item index
                        ++i;
                        // The next character is used directly as an item index, bypassing the char
                        // map.
                        glyph = isString ? text.charAt(i) : chars[i];
                    }

                    this.drawFrame(g, glyph, penX, penY, 0, 0, 0);
                    if (this.underscored) {
                        int underscore = this.getCharIndex(95);
                        // The underscore is centred under the glyph. Widths of 8 and 6 put it 1
                        // pixel in.
                        this.drawFrame(g, underscore, penX + (this.getCharWidth(glyph) - this.getCharWidth(underscore) >> 1), penY, 0, 0, 0);
                    }

                    // Spaced mode draws the glyph again one pixel to the right, and the pen keeps
                    // that extra pixel in the advance.
                    if (this.spaced) {
                        ++penX;
                        this.drawFrame(g, glyph, penX, penY, 0, 0, 0);
                    }

                    penX += this.getCharWidth(glyph) + this.getCharSpacing();
                }
            }

            // Restoring here undoes any palette codes inside the text.
            if (restorePalette) {
                this.currentPalette = this.savedPalette;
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
        // -1 means draw all lines, and the count is then clamped to the lines left from line
        // onward.
        if (lineCount == -1) {
            lineCount = totalLines;
        }

        if (line + lineCount > totalLines) {
            lineCount = totalLines - line;
        }

        int lineAdvance = this.getLineSpacing() + fontHeight;
        // A bottom anchor lifts the block by all lines but the last. With a line advance of 12 and
        // 4 lines it rises 36, and a vertical centre raises it by 18.
        if ((anchor & 32) != 0) {
            y -= lineAdvance * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineAdvance * (lineCount - 1) >> 1;
        }

        // The palette is saved unconditionally. drawText is called with restorePalette false, so
        // palette codes carry from line to line until the end of this call.
        this.savedPalette = this.currentPalette;

        for (int row = 0; line < totalLines && row <= lineCount - 1; ++line, ++row) {
            this.textFrom = line > 0 ? breaks[(line - 1 << 1) + 1] : 0;
            this.textTo = breaks[(line << 1) + 1];
            // A leading newline left over from a hard break is skipped, so it does not end the
            // line early.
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

                // Each line is then moved up by a full or half line height for bottom or
                // vertical-centre anchors, on top of the block adjustment made before the loop.
                if ((anchor & 32) != 0) {
                    lineY -= this.getLineHeight();
                } else if ((anchor & 2) != 0) {
                    lineY -= this.getLineHeight() >> 1;
                }
            }

            // Anchor 0 is passed so drawText does no further alignment. It takes the line's range
            // from textFrom and textTo.
            this.drawText(g, text, lineX, lineY, 0, false);
        }

        // All range fields go back to -1, so later drawText and measureText calls cover whole
        // strings again.
        this.textTo = this.textFrom = this.textMax = -1;
        this.currentPalette = this.savedPalette;
    }

    /**
     * Drops the source data, palettes and pixel data. After this getFramePixels returns null, so
     * only cached images can still be drawn.
     */
    final void clearData(boolean t1) {
        sourceData = null;
        frameTable = null;
        palettes = null;
        pixelData = null;
        dataOffsets = null;
    }

    // Load binary sprite data (little-endian)
    final void load(byte[] data, int t2) {
        // Sections are read in a fixed order: flags, frame directory, cells, optional parameters,
        // items, animation cells, animations, then palettes and pixel data. Multi-byte values are
        // little-endian, and most counts are signed 16-bit, so a count read as 0 or negative
        // allocates nothing for its section.
        if (data != null) {
            try {
                // 2-byte header skip
                int readPos = 2;

                // The flags are a full 32-bit value, assembled from four bytes, low byte first.
                this.flags = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) +
                             ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                // A frame count above 32767 reads as negative, which skips the frame directory.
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

                        // Type byte 0 is a sprite that carries only a size. Bytes 255 down to 249
                        // are shapes, and some of them carry a colour and extra values.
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
                            shapeType = SHAPE_ARC;
                        } else if ((data[readPos] & 0xFF) == 250) {
                            readPos++;
                            this.shapeTypes[i] = SHAPE_LINE;
                            isShape = true;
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
                            // Shape colours are stored as 32-bit ARGB, low byte first.
                            this.colors[i] = ((data[readPos++] & 255)) + ((data[readPos++] & 255) << 8) +
                                             ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                        }

                        // Lines and triangles carry no size. Their extent comes from the four
                        // coordinate values read below, and their stored width and height stay 0.
                        if (readDims) {
                            this.frameWidths[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            this.frameHeights[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        }

                        // Read shape coordinate params (arc/line/triangle)
                        if (shapeType == SHAPE_ARC) {
                            if (shapeData == null) {
                                shapeData = new short[this.frameCount][];
                            }
                            // Arc values are a start angle and an arc extent in degrees, which
                            // drawFrame passes on to drawArc and fillArc.
                            shapeData[i] = new short[2];
                            shapeData[i][0] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            shapeData[i][1] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                            shapeCount++;
                            coordCount += 2;
                        }

                        // Line and triangle values are two (dx, dy) offsets from the cell
                        // position.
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
                        // For example, an arc at frame 3 and a triangle at frame 7 give shapeIndex
                        // {3, 0, 7, 2} and six shapeCoords values.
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
                                // The temporary per-frame array is released once its values are
                                // packed.
                                shapeData[si] = null;
                                idx++;
                            }
                        }
                    }
                }

                // Cell data
                short cellCount = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                // A cell count above 32767 reads as negative, and then no cell arrays are
                // allocated.
                if (cellCount > 0) {
                    if ((this.flags & FLAG_WIDE_FRAME_IDS) != 0) {
                        this.cellFrameIds16 = new short[cellCount];
                    } else {
                        this.cellFrameIds8 = new byte[cellCount];
                    }
                    this.cellX = new short[cellCount];
                    this.cellY = new short[cellCount];
                    this.cellFlags = new byte[cellCount];

                    for (int i = 0; i < cellCount; i++) {
                        if ((this.flags & FLAG_WIDE_FRAME_IDS) != 0) {
                            this.cellFrameIds16[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        } else {
                            // 8-bit frame ids are stored as signed bytes and read back masked with
                            // 255, so ids range from 0 to 255.
                            this.cellFrameIds8[i] = data[readPos++];
                        }
                        this.cellX[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        this.cellY[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        // Cell flags hold the cell's transform bits and the nested-item bit 16.
                        this.cellFlags[i] = data[readPos++];
                    }
                }

                // Per-cell parameters: 8-bit, or 16-bit when flag 0x400 is set
                if ((this.flags & 32768) != 0) {
                    // Each record holds four values, so a paramCount of 5 copies 20 bytes in the
                    // byte form or reads 20 shorts (40 bytes) in the 16-bit form.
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
                // A negative or zero item count leaves the item arrays unallocated, and
                // getItemCount then returns 0.
                if (itemCount > 0) {
                    if ((this.flags & 2048) != 0) {
                        this.itemCellCounts16 = new short[itemCount];
                    } else {
                        this.itemCellCounts8 = new byte[itemCount];
                    }
                    this.cellOffsets = new short[itemCount];
                    if ((this.flags & 32768) != 0) {
                        this.cellRanges = new short[itemCount + 1];
                    }
                    // offset accumulates each item's record count (one signed byte per item), so
                    // cellRanges holds the running starts followed by the total. Counts 2, 0, 3
                    // give 0, 2, 2, 5.
                    short offset = 0;

                    for (int i = 0; i < itemCount; i++) {
                        if ((this.flags & 2048) != 0) {
                            this.itemCellCounts16[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        } else {
                            this.itemCellCounts8[i] = data[readPos++];
                        }

                        this.cellOffsets[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));

                        if ((this.flags & 32768) != 0) {
                            if ((this.flags & 32768) != 0) {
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
                // Each animation cell takes 7 bytes: item, duration, anchor x and y as 16-bit
                // values, and transform.
                if (animCellCount > 0) {
                    animCellItems = new byte[animCellCount];
                    this.animCellDurations = new byte[animCellCount];
                    this.cellAnchorX = new short[animCellCount];
                    this.cellAnchorY = new short[animCellCount];
                    this.cellTransforms = new byte[animCellCount];
                    for (int i = 0; i < animCellCount; i++) {
                        animCellItems[i] = data[readPos++];
                        this.animCellDurations[i] = data[readPos++];
                        this.cellAnchorX[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        this.cellAnchorY[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                        this.cellTransforms[i] = data[readPos++];
                    }
                }

                // Animations
                short animationCount = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                // Each animation takes 3 bytes: its cell count, then the index of its first
                // animation cell.
                if (animationCount > 0) {
                    animationCellCounts = new byte[animationCount];
                    this.animCellStart = new short[animationCount];
                    for (int i = 0; i < animationCount; i++) {
                        animationCellCounts[i] = data[readPos++];
                        this.animCellStart[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                    }
                }

                // Palettes and pixel data
                if (this.frameCount > 0 && readPos < data.length) {
                    // Palette and pixel data are read only when frames exist and bytes remain
                    // after the animations.
                    short paletteFormat = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                    this.paletteCount = data[readPos++] & 255;
                    this.paletteSize = data[readPos++] & 255;
                    // A stored size of 0 means 256 entries.
                    if (this.paletteSize == 0) this.paletteSize = 256;

                    // The 16 palette rows are allocated once and kept across later loads.
                    if (this.palettes == null) {
                        this.palettes = new int[16][];
                    }

                    for (int i = 0; i < this.paletteCount; i++) {
                        this.palettes[i] = new int[this.paletteSize];
                        if (paletteFormat == -30584) {
                            // 32-bit ARGB
                            for (int j = 0; j < this.paletteSize; j++) {
                                int argb = ((data[readPos++] & 255)) + ((data[readPos++] & 255) << 8) +
                                              ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                                // hasAlpha marks any entry that is not fully opaque, and
                                // hasTranslucency any entry with alpha strictly between 0 and 255.
                                // One such entry sets the flag for the whole sheet.
                                if ((argb & -16777216) != -16777216) {
                                    this.hasAlpha = true;
                                    if ((argb & -16777216) != 0) {
                                        this.hasTranslucency = true;
                                    }
                                }
                                this.palettes[i][j] = argb;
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
                                // Each 4-bit channel is copied into both nibbles of its 8-bit
                                // channel, so 0xF becomes 0xFF and 0x8 becomes 0x88.
                                this.palettes[i][j] = (argb & 61440) << 16 | (argb & 61440) << 12
                                                | (argb & 3840) << 12 | (argb & 3840) << 8
                                                | (argb & 240) << 8 | (argb & 240) << 4
                                                | (argb & 15) << 4 | (argb & 15);
                            }
                        } else if (paletteFormat == 21781) {
                            // 16-bit ARGB 1555
                            for (int j = 0; j < this.paletteSize; j++) {
                                short argb = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                                // Bit 15 set means opaque, and clear gives alpha 0. Each 5-bit
                                // channel is shifted into the top of its byte, so 31 becomes 248.
                                int argb24 = -16777216;
                                if ((argb & 32768) != 32768) {
                                    argb24 = 0;
                                    this.hasAlpha = true;
                                }
                                argb24 = argb24 | (argb & 0x7C00) << 9 | (argb & 0x03E0) << 6 | (argb & 0x001F) << 3;
                                if (argb24 == 16253176) {
                                    // Normalize the transparent magenta key to 0x00FF00FF
                                    argb24 = 16711935;
                                }
                                this.palettes[i][j] = argb24;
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
                        // Mask and shift follow from the palette size. 16 entries give remaining
                        // 15, four doublings, mask 15 and shift 4. 256 entries give mask 255 and
                        // shift 8, which leaves no bits for runs.
                        int remaining = this.paletteSize - 1;
                        this.colorIndexMask = 1;
                        this.runLengthShift = 0;
                        while (remaining != 0) {
                            remaining >>= 1;
                            this.colorIndexMask <<= 1;
                            this.runLengthShift++;
                        }
                        this.colorIndexMask--;
                    }

                    if (this.frameCount > 0) {
                        this.dataOffsets = new int[this.frameCount];
                        int totalSize = 0;
                        // The size table is read twice. The first pass records each frame's start
                        // and the total size while skipping over the data. The second pass copies
                        // each block into one contiguous pixelData array.
                        int sizeOffset = readPos;
                        for (int i = 0; i < this.frameCount; i++) {
                            int dataLen;
                            if ((this.flags & FLAG_WIDE_DATA_SIZES) != 0) {
                                dataLen = ((data[readPos++] & 255)) + ((data[readPos++] & 255) << 8)
                                        + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                            } else {
                                // Without FLAG_WIDE_DATA_SIZES a length is a signed 16-bit value, so a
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
                            if ((this.flags & FLAG_WIDE_DATA_SIZES) != 0) {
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
        // mapData[0] is the bucket count, followed by one (code, item) pair per bucket. Optional
        // collision records come after: a bucket index, a pair count k, then k more pairs appended
        // after that bucket's first pair.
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
            // For example, bucket 3 with k = 2 becomes {code, item, c1, i1, c2, i2}.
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
        // Item 0 holds metric cells. Cell 0's Y is minus the origin, cell 1's Y adds the line
        // height, and cell 2 sits one line spacing below cell 1. Cells at Y -12, 2 and 5 give
        // originY 12, lineHeight 14 and spacing 3.
        this.lineHeight = this.originY + getCellY(0, 1);
        this.lineSpacing = getCellY(0, 2) - getCellY(0, 1);
        // The space width is the first-cell X of the space glyph's item, found through the map
        // just built.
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
        measureMinX = Integer.MAX_VALUE;
        measureMinY = Integer.MAX_VALUE;
        measureMaxX = Integer.MIN_VALUE;
        measureMaxY = Integer.MIN_VALUE;
        // drawFrame runs with a null Graphics at origin 0, so the bounds are relative to the
        // item's draw point. renderMode is static and is set to MODE_NORMAL afterwards in every
        // case.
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
        // The loop walks characters once, but after a break it jumps back to just past the break
        // point and measures the carried word again.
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
            // A space adds its width and marks a break candidate, and the width counted since it
            // restarts in wordWidth.
            if (ch == ' ') {
                if (ch == ' ') {
                    lineWidth += this.getScaledSpaceWidth();
                }
                lastSpace = (short) i;
                spacedAtSpace = isSpaced;
                hasSpace = true;
                wordWidth = 0;
                // Only when breaking at spaces: a line that overflows on a space is cut there.
                // Trailing spaces are removed from its width, the scan skips the run of spaces,
                // and the next line starts after them.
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
                // Escapes take no width. Only backslash-caret changes the spaced state used for
                // later advances.
                ++i;
                if (text.charAt(i) == '^') {
                    isSpaced = !isSpaced;
                }
            } else if (ch == '\n') {
                // A newline ends the line at its own index. drawWrappedText skips that newline at
                // the start of the next line.
                wrapBuffer[outPos++] = (short) i;
                wrapBuffer[outPos++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
            } else {
                int glyph;
                // Code 1 skips its palette argument. Code 2 takes the next character as a raw item
                // index. Other control characters add nothing.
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

                // The advance counts toward both the current word and the line, so a break can
                // remove the word's share.
                wordWidth += advance;
                lineWidth = (short) (lineWidth + advance);
                // Over the limit, the line breaks at the last space and the loop restarts after
                // it. The carried word's width, wordWidth, is removed from the recorded line width.
                if (lineWidth > wrapWidth && (hasSpace || breakAnywhere)) {
                    // With breakAnywhere the overflowing glyph moves to the next line: its advance
                    // is removed and the break goes just before it.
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
                    // The recorded width excludes the word being carried over, because the loop
                    // restarts at lastSpace and measures that word again on the new line.
                    wrapBuffer[outPos++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    i = lastSpace;
                    isSpaced = spacedAtSpace;
                }
            }
        }

        // The remaining text forms the last line, even when it is empty.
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

    /**
     * Returns the stored SHAPE_ code for a frame, as load assigned it.
     */
    final int getShapeType(int frameId) {
        return this.shapeTypes[frameId];
    }

    /** Returns the frame ID for a given cell within an item. */
    final int getCellFrameId(int item, int cellIndex) {
        // When the cell has flag 16, the value returned is an item index rather than a frame id.
        int cell = this.cellOffsets[item] + cellIndex;
        return (this.flags & FLAG_WIDE_FRAME_IDS) != 0 ? this.cellFrameIds16[cell] : this.cellFrameIds8[cell] & 255;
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
        // Palette 1 must have at least as many entries as palette 0. Its red byte becomes palette
        // 0's alpha, so red 0x80 gives alpha 0x80.
        this.hasAlpha = true;
        this.hasTranslucency = true;

        for (int i = 0; i < this.palettes[0].length; ++i) {
            if ((this.palettes[0][i] & 16777215) != 16711935
                    && this.palettes[0][i] >> 24 != 0) {
                this.palettes[0][i] &= 16777215;
                this.palettes[0][i] |= (this.palettes[1][i] & 16711680) << 8;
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
        // The renderedImages row is sized by the item count when it is first allocated.
        int itemCount = this.getItemCount();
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
            // Each item is drawn through renderFrame with this palette. An item whose bounds have
            // a zero side stores null.
            this.renderedImages[palette][item] = this.renderFrame(item, palette);
        }
    }

    /**
     * Caches frame images for the cells of every item in one palette. Each missing frame is
     * rendered once, and frames already cached are left as they are.
     */
    final void ensureFramesLoaded(int palette, int t2, int t3, int t4) {
        int itemCount = this.getItemCount();

        for (int item = 0; item < itemCount; ++item) {
            this.cacheItemFrames(palette, item, -1);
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

    /**
     * Returns the same value as getLineHeight: lineHeight times the 8.8 scale, or unscaled when
     * scale is negative.
     */
    final int getScaledLineHeight() {
        return this.scale >= 0 ? this.lineHeight * this.scale >> 8 : this.lineHeight;
    }

    /**
     * Widths are stored as shorts and read unsigned, so they range from 0 to 65535.
     */
    final int getFrameWidth(int frameId) {
        return this.frameWidths[frameId] & '\uffff';
    }

    /**
     * cellIndex is relative to the item's first cell. For glyph items, cell 0's X is the advance
     * width.
     */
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

    final int getCurrentPalette() {
        return this.currentPalette;
    }

    /**
     * Total pixel width of a multi-cell item (bounds max - min X).
     *
     * @param item item index
     * @return width in pixels
     */
    final int getBoundsWidth(int item) {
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

    /**
     * Left edge of the item's measured bounds relative to its draw point. It is often negative.
     */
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
            // Codes hash by modulo into a bucket. The first pair is checked directly, then the
            // extra pairs from index 2 on. With 10 buckets, 'A' (65) looks in bucket 5, and a code
            // that is not found gives item 1.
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
