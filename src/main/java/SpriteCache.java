/*
 * Caches sprite frames prepared ahead of drawing, under int keys kept in ascending order in the
 * parallel arrays cacheKeys and cacheValues and found by binary search. Frames are prepared by
 * precalcSprite, reached through prepare or prepareScaled, and drawn by drawSpriteScaled or
 * drawSprite; drawSpriteTransformed reads entries under keys with bit 31 set. With zoom on, each
 * frame and current palette gets a set of pre-shrunk Images, and drawing picks one level by scale.
 * With zoom off, the frame is composed once from its cells into palette indices or ARGB pixels,
 * then scaled on every draw by nearest-neighbour sampling into GameScreen.scratchPixels.
 * enableZoom must run before any palette is prepared, because it allocates the per-sprite colour
 * tables that preparation and drawing index by sprite id.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCache {

	/**
	 * Counts cells of shape type 1 met while composing this frame in precalcSprite; such cells add
	 * no pixels.
	 */
	private int rectCellCount = 0;

	/**
	 * Number of live slots at the front of cacheKeys and cacheValues; lookups ignore slots from
	 * here on.
	 */
	private static int cacheSize = 0;
	/**
	 * Kept sorted ascending as signed ints, so keys with bit 31 set come first, because
	 * binarySearch depends on the order; cacheValues[i] belongs to cacheKeys[i]. Holds 250
	 * entries.
	 */
	private static int[] cacheKeys = new int[250];
	private static SpriteCache[] cacheValues = new SpriteCache[250];
	private static boolean enabled = true;

	/**
	 * Chooses the prepared form: pre-scaled Images when true, composed pixel buffers scaled at
	 * draw time when false. Only enableZoom sets it.
	 */
	private static boolean zoomEnabled;

	/**
	 * Per sprite id and palette, the ARGB colour tables that packed palette indices are looked up
	 * in when drawing; preparePalette creates rows on first use.
	 */
	public static int[][][] paletteCache;
	/**
	 * Second copy of each colour table made by preparePalette; drawSpriteTransformed reads it when
	 * the sprite has no paletteCache row.
	 */
	private static int[][][] fallbackPalettes;
	/**
	 * Palette used for drawing: it picks the colour table for packed pixels and, in zoom mode, is
	 * part of the key looked up.
	 */
	private static int paletteIndex;
	private static boolean ready;
	private static int lastPalette;

	/**
	 * Four shorts per group: width, height, x offset and y offset of the frame's bounding box.
	 * Zoom entries hold one already-scaled group per level; other entries hold a single unscaled
	 * group.
	 */
	private short[] metrics;
	/**
	 * ARGB pixels of the composed frame, row-major and metrics[0] wide; set when the cells came
	 * from cached Images.
	 */
	private int[] pixels;
	/**
	 * One palette index per pixel of the composed frame, same layout as pixels; read back with &
	 * 0xFF.
	 */
	private byte[] packedPixels;
	/**
	 * Zoom levels per palette as images[palette][level], smallest level first.
	 */
	private Image[][] images;
	/**
	 * Palette index meaning "no pixel": the composed frame starts filled with it, and decoded
	 * pixels equal to it are not copied.
	 */
	private int transparentIndex;
	/**
	 * Palette of the Image cache that supplied pixels, or -1; drawing switches to packedPixels
	 * when the current palette differs.
	 */
	private int paletteId;

	/**
	 * The arguments are not stored; callers fill metrics, pixels, packedPixels or images after
	 * construction.
	 */
	private SpriteCache(int spriteId, int frameId, int paletteId, boolean absolute) {
	}

	/**
	 * Returns the drawn height of a prepared frame at a 12-bit fixed-point scale, or 0 when no
	 * entry is found under the plain sprite and frame key.
	 */
	public static int getScaledHeight(int spriteId, int frameId, int paletteId, int scale) {
		int result;
		SpriteCache entry = findEntry(makeKey(spriteId, frameId, false, false));
		if (entry == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteId)
					.append(" frameID:").append(frameId).append(" yet!");
			result = 0;
		} else {
			if (zoomEnabled) {
				// Level count: four metrics per level.
				int index = entry.metrics.length >> 2;
				if (scale > GameEngine.FIXED_ONE) {
					scale = GameEngine.FIXED_ONE;
				}
				// Scale is clamped to full size and mapped onto the level count with the same
				// offset drawSpriteScaled uses, so both pick the same level for a given scale.
				index = index * scale - (GameEngine.FIXED_ONE >> 1) - 1;
				int level = GameEngine.fixedRound(index);
				// The + 1 selects the height inside that level's group.
				result = entry.metrics[(level << 2) + 1];
			} else {
				// Without zoom the single group holds the unscaled height, so multiplying by the
				// fixed-point scale and rounding gives pixels: height 32 at half scale gives 16.
				result = GameEngine.fixedRound(entry.metrics[1] * scale);
			}
		}
		return result;
	}

	/**
	 * Same as getScaledHeight, except that in zoom mode the entry is looked up under keyPal, the
	 * palette the zoom levels were built for.
	 */
	public static int getScaledHeightForPalette(int spriteId, int frameId, int paletteId, int scale, boolean absolute, int keyPal) {
		int result;
		SpriteCache entry;
		if (zoomEnabled) {
			entry = findEntry(makeKeyForPalette(spriteId, frameId, false, false, true, keyPal));
		} else {
			entry = findEntry(makeKey(spriteId, frameId, false, false));
		}

		if (entry == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteId)
					.append(" frameID:").append(frameId).append(" yet!");
			result = 0;
		} else {
			if (zoomEnabled) {
				int index = entry.metrics.length >> 2;
				if (scale > GameEngine.FIXED_ONE) {
					scale = GameEngine.FIXED_ONE;
				}
				index = index * scale - (GameEngine.FIXED_ONE >> 1) - 1;
				int level = GameEngine.fixedRound(index);
				result = entry.metrics[(level << 2) + 1];
			} else {
				result = GameEngine.fixedRound(entry.metrics[1] * scale);
			}
		}
		return result;
	}

	/**
	 * Copies this palette's colour table into fallbackPalettes and paletteCache on first use and returns
	 * the index of its first entry with zero alpha, or 0 when none has. enableZoom must have run
	 * first, since it allocates both tables.
	 */
	private static int preparePalette(int spriteId, int paletteId, boolean absolute) {
		SpriteSheet sprite;
		if (absolute) {
			// Absolute ids 180 and up refer to hudSprites, offset by 180.
			sprite = GameScreen.hudSprites[spriteId - 180];
		} else {
			sprite = Game.sprites[spriteId];
		}

		// Each row is sized by the sprite's palette count and created once; later calls fill
		// further palettes into the same row.
		if (fallbackPalettes[spriteId] == null) {
			fallbackPalettes[spriteId] = new int[sprite.paletteCount][];
		}
		if (paletteCache[spriteId] == null) {
			paletteCache[spriteId] = new int[sprite.paletteCount][];
		}
		int transparent = 0;

		// The copy is made only the first time this palette is prepared, but the transparent index
		// is searched on every call, so the result does not depend on which branch runs.
		if (fallbackPalettes[spriteId][paletteId] == null) {
			fallbackPalettes[spriteId][paletteId] = new int[sprite.palettes[paletteId].length];
			System.arraycopy(sprite.palettes[paletteId], 0, fallbackPalettes[spriteId][paletteId],
					0, sprite.palettes[paletteId].length);
			for (int i = 0; i < sprite.palettes[paletteId].length; ++i) {
				if ((sprite.palettes[paletteId][i] & 0xFF000000) == 0) {
					transparent = i;
					break;
				}
			}
		} else {
			for (int i = 0; i < sprite.palettes[paletteId].length; ++i) {
				if ((sprite.palettes[paletteId][i] & 0xFF000000) == 0) {
					transparent = i;
					break;
				}
			}
		}
		// The length check skips a paletteId beyond the row allocated on the first call.
		if (paletteCache[spriteId].length > paletteId && paletteCache[spriteId][paletteId] == null) {
			paletteCache[spriteId][paletteId] = new int[sprite.palettes[paletteId].length];
			System.arraycopy(sprite.palettes[paletteId], 0, paletteCache[spriteId][paletteId],
					0, sprite.palettes[paletteId].length);
		}
		return transparent;
	}

	/**
	 * Key of a prepared frame: sprite id from bit 10 up, frame id in the low ten bits, and bit 31
	 * for a mask sprite, which makes the key negative. Sprite 3, frame 5 gives 3 * 1024 + 5 =
	 * 3077. frameId must stay below 1024 so it does not spill into the sprite bits.
	 */
	private static int makeKey(int spriteId, int frameId, boolean hasPalette, boolean isMaskSprite) {

		return (spriteId << 10) + frameId + ((isMaskSprite ? 1 : 0) << 31);

	}

	/**
	 * Zoom-mode key: the makeKey sum plus bit 29, with paletteId ORed in from bit 20, so each
	 * palette of a frame gets its own entry. The sum is evaluated before the OR: sprite 3, frame
	 * 5, palette 2 gives 3077 + 536870912 = 536873989, ORed with 2097152 to give 538971141. Sprite
	 * ids below 224 stay in bits 10 to 17, clear of the palette bits.
	 */
	private static int makeKeyForPalette(int spriteId,
			int frameId, boolean hasPalette, boolean isMaskSprite, boolean isPaletteKey, int paletteId) {

		return (spriteId << 10) + frameId + ((isMaskSprite ? 1 : 0) << 31) + (1 << 29) | paletteId << 20;

	}

	/**
	 * Searches the inclusive range from..to of an ascending array. It returns the index of value
	 * when present, otherwise the slot where the range closed to one, which lies next to where
	 * value would go, so callers must compare array[result] with value. For keys {10, 20, 30} and
	 * 25 it checks 20, moves from to 2, checks 30 and returns 2; 35 also returns 2.
	 */
	private static int binarySearch(int[] array, int from, int to, int value) {
		for (;;) {
			int middle = from + (to - from) / 2;
			if (value == array[middle]) {
				return middle;
			}
			// Tested after the match check so a one-slot range is still compared; from never
			// passes to, since middle equals to only in a one-slot range.
			if (to - from == 0) {
				return from;
			}
			if (value < array[middle]) {
				to = from + (to - from) / 2;
			} else {
				from = from + (to - from) / 2 + 1;
			}
		}
	}

	/**
	 * Returns the entry stored under key, or null when the cache is empty or the key is absent.
	 */
	private static SpriteCache findEntry(int key) {
		SpriteCache result;
		if (cacheSize > 0) {
			int index = binarySearch(cacheKeys, 0, cacheSize - 1, key);
			if (cacheKeys[index] != key) {
				result = null;
			} else {
				result = cacheValues[index];
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Empties the frame cache; the colour tables in paletteCache and fallbackPalettes are kept.
	 */
	public static void clearAll() {
		for (int i = 0; i < cacheKeys.length; ++i) {
			cacheKeys[i] = -1;
			cacheValues[i] = null;
		}
		cacheSize = 0;
	}

	/**
	 * Drops one sprite id's colour tables so the next preparePalette copies them from the sprite
	 * again; cached frames stay.
	 */
	public static void clearSprite(int spriteId) {
		if (fallbackPalettes[spriteId] != null) {
			for (int i = 0; i < fallbackPalettes[spriteId].length; ++i) {
				fallbackPalettes[spriteId][i] = null;
			}
		}

		if (paletteCache[spriteId] != null) {
			for (int i = 0; i < paletteCache[spriteId].length; ++i) {
				paletteCache[spriteId][i] = null;
			}
		}

		fallbackPalettes[spriteId] = null;
		paletteCache[spriteId] = null;
	}

	/**
	 * In zoom mode a level count of -1 makes precalcSprite return without building, so this
	 * prepares frames only when zoom is off.
	 */
	public static void prepare(int spriteId, int frameId) {
		precalcSprite(spriteId, frameId, null, -1, false);
	}

	/**
	 * Asks for ten zoom levels, built for the sprite's current palette; without zoom the level
	 * count is not read, so this then acts like prepare.
	 */
	public static void prepareScaled(int spriteId, int frame, int paletteId) {
		precalcSprite(spriteId, frame, null, 10, false);
	}

	/**
	 * Renders one frame at full size for the sprite's current palette and stores zoomLevels
	 * shrunken copies as Images, with their scaled metrics, under that palette's key. Nothing is
	 * rebuilt once that palette has images.
	 */
	private static void buildZoomedFrames(int spriteId, int frameId, int zoomLevels, int paletteId) {
		int palCount = Game.sprites[spriteId].paletteCount;
		int keyPal = Game.sprites[spriteId].getCurrentPalette();
		SpriteCache entry = findEntry(makeKeyForPalette(spriteId, frameId, false, false, true, keyPal));
		// A new entry gets an images slot for every palette, though this call fills only keyPal's.
		if (entry == null) {
			entry = new SpriteCache(spriteId, frameId, -1, false);
			entry.metrics = new short[zoomLevels << 2];
			entry.images = new Image[palCount][];
		}

		short[] metrics = entry.metrics;
		Image[][] images = entry.images;
		if (images[keyPal] == null) {
			int[] bounds = new int[4];
			Game.sprites[spriteId].measureBounds(bounds, frameId, 0, 0, 0);
			// bounds holds the frame's left, top, right and bottom, so width and height are
			// differences.
			int srcW = bounds[2] - bounds[0];
			int srcH = bounds[3] - bounds[1];
			Image source = Image.createImage(srcW, srcH);

			Graphics g = source.getGraphics();
			// The frame is drawn over magenta, and the colour the display actually stores for
			// magenta is kept so background pixels can be recognised after reading back even if
			// the device alters the colour.
			int transparent = g.getDisplayColor(0xFF00FF) & 0xFFFFFF;
			g.setColor(0xFF00FF);
			g.fillRect(0, 0, srcW, srcH);
			// Drawing at -bounds puts the frame's top-left corner at (0, 0) of the image.
			Game.sprites[spriteId].drawFrame(g, frameId, -bounds[0], -bounds[1], 0, 0, 0);

			GameEngine.getRgbPixels(source, GameScreen.scratchPixels, 0, srcW, 0, 0, srcW, srcH);
			int dstW, dstH;
			// One buffer serves every level; each level overwrites its first dstW * dstH slots
			// before its image is created.
			int scaledPixels[] = new int[srcW * srcH];
			images[keyPal] = new Image[zoomLevels];
			for (int i = 0; i < zoomLevels; ++i) {
				// Level i is (i + 1) / zoomLevels in 12-bit fixed point: with 10 levels, level 0
				// is 409 and level 9 is exactly 4096, so the last level is full size and every
				// level fits in scaledPixels.
				int scale = ((i + 1) << 12) / zoomLevels;
				dstW = GameEngine.fixedRound(srcW * scale);
				dstH = GameEngine.fixedRound(srcH * scale);
				if (dstW < 1) dstW = 1;
				if (dstH < 1) dstH = 1;

				// Level i's metrics start at i * 4; the offsets are scaled like the size so
				// drawSpriteScaled can add them directly.
				metrics[i << 2] = (short) dstW;
				metrics[(i << 2) + 1] = (short) dstH;
				metrics[(i << 2) + 2] = (short) GameEngine.fixedRound(bounds[0] * scale);
				metrics[(i << 2) + 3] = (short) GameEngine.fixedRound(bounds[1] * scale);

				for (int y = 0; y < dstH; ++y) {
					for (int x = 0; x < dstW; ++x) {
						// Nearest-neighbour sampling about the centre: the destination offset from
						// its centre is divided by scale and added to the source centre. With srcW
						// 40 and dstW 20 at scale 2048, x = 0 maps to 0 and x = 19 to (9 * 4096) /
						// 2048 + 20 = 38. Results are clamped into the source.
						int sx = (((x - (dstW >> 1)) << 12) / scale) + (srcW >> 1);
						int sy = (((y - (dstH >> 1)) << 12) / scale) + (srcH >> 1);
						if (sx < 0) sx = 0;
						if (sx >= srcW) sx = srcW - 1;
						if (sy < 0) sy = 0;
						if (sy >= srcH) sy = srcH - 1;
						int color = GameScreen.scratchPixels[sx + sy * srcW];
						// Background pixels become 0xFF00FF, whose alpha byte is zero, so
						// createRGBImage with alpha processing makes them transparent.
						if ((color & 0xFFFFFF) == transparent) {
							color = 0xFF00FF;
						}
						scaledPixels[x + y * dstW] = color;
					}
				}
				images[keyPal][i] = Image.createRGBImage(scaledPixels, dstW, dstH, true);
			}
			// Stored only after every level exists, under the same palette key looked up at the
			// start.
			storeEntry(makeKeyForPalette(spriteId, frameId, false, false, true, keyPal), entry);
		}
	}

	public static void drawSprite(int spriteId, int frameId, int scale, int x, int y, int flags) {
		// Passes absolute as false; drawSpriteScaled does the work.
		drawSpriteScaled(spriteId, frameId, scale, x, y, flags, false);
	}

	/**
	 * Stretches a frame stored under a mask-sprite key to targetWidth by targetHeight, clips it to
	 * the screen, samples it into GameScreen.scratchPixels and issues one drawRGB. Of flags, only
	 * the bit valued 2 is read; it flips the frame vertically.
	 */
	public static void drawSpriteTransformed(int spriteId, int frameId, int targetWidth, int targetHeight, int x, int y, int flags) {
		int screenWidth = GameEngine.screenWidth;
		int screenHeight = GameEngine.screenHeight;

		SpriteCache entry = findEntry(makeKey(spriteId, frameId, false, true));
		if (entry == null) {
			new StringBuffer().append("Not prepare spriteID:").append(spriteId)
					.append(" frameID:").append(frameId).append(" yet!");
		} else {
			// Colour tables for these sprites are kept at id + 180, the same ids preparePalette maps
			// back to hudSprites by subtracting 180.
			spriteId += 180;
			int[] palette = null;
			byte[] packedPixels = null;
			int[] pixels = null;
			// Packed indices are used when there are no ARGB pixels, or when those pixels came
			// from a palette other than the current one; the colour table comes from paletteCache,
			// or fallbackPalettes when the sprite has no paletteCache row.
			if (entry.packedPixels != null && (entry.pixels == null || paletteIndex != entry.paletteId)) {
				palette = paletteCache[spriteId] != null ? paletteCache[spriteId][paletteIndex]
						: fallbackPalettes[spriteId][paletteIndex];
				packedPixels = entry.packedPixels;
			} else {
				pixels = entry.pixels;
			}
			// Width and height are read unsigned; offsets stay signed because a frame may start
			// left of or above its anchor.
			final int frameW = entry.metrics[0] & 0xFFFF;
			final int frameH = entry.metrics[1] & 0xFFFF;
			final short frameX = entry.metrics[2];
			final short frameY = entry.metrics[3];

			int clipLeft = 0;
			int clipTop = 0;
			int clipRight = 0;
			int clipBottom = 0;
			// Separate horizontal and vertical factors turn the frame's size into the target size.
			int scaleX = GameEngine.ratio(targetWidth << 12, frameW << 12);
			int scaleY = GameEngine.ratio(targetHeight << 12, frameH << 12);
			// The drawn size is the difference of the rounded ends of the scaled box; zero in
			// either direction means nothing is drawn.
			int dstStartX = GameEngine.fixedRound(frameX * scaleX);
			int dstStartY = GameEngine.fixedRound(frameY * scaleY);
			int dstEndX = GameEngine.fixedRound((frameW + frameX) * scaleX);
			int dstEndY = GameEngine.fixedRound((frameH + frameY) * scaleY);
			int dstW = dstEndX - dstStartX;
			int dstH = dstEndY - dstStartY;
			if (dstW == 0 || dstH == 0) {
				return;
			}

			// Clips count destination columns cut off at each screen edge; x moves right by the
			// left clip so drawing starts on screen.
			if (x + dstEndX > screenWidth) {
				clipRight = x + dstEndX - screenWidth;
			}

			if (x < 0) {
				clipLeft = -x;
				x += clipLeft;
			}

			int srcStartX = clipLeft;
			int srcEndX = dstW - clipRight;
			int iDir;
			int srcStartY;
			int srcEndY;
			// Unflipped rows run top to bottom. Flipped rows run from the bottom of the scaled
			// frame upward with iDir -1, and y is moved up by dstEndY so the frame extends above
			// the anchor.
			if ((flags & 2) == 0) {
				if (y + dstEndY > screenHeight) {
					clipBottom = (y + dstEndY) - screenHeight;
				}

				if (y < 0) {
					clipTop = -y;
					y += clipTop;
				}

				srcStartY = clipTop;
				srcEndY = dstH - clipBottom;
				iDir = 1;
			} else {
				if (y > screenHeight) {
					clipTop = y - screenHeight;
				}

				if (y - dstEndY < 0) {
					clipBottom = -(y - dstEndY);
					y += clipBottom;
				}

				// Starts at the last unclipped row and stops one before clipTop, so it visits dstH
				// - clipTop - clipBottom rows, as the unflipped case does.
				srcStartY = dstH - 1 - clipBottom;
				srcEndY = clipTop - 1;
				iDir = -1;
				y -= dstEndY;
			}

			// The visible part must fit in scratchPixels; a frame too large is not drawn.
			final int arraySize = (dstW - clipLeft - clipRight) * (dstH - clipTop - clipBottom);
			if (arraySize >= GameScreen.scratchPixels.length) {
				return;
			}

			if (dstW - clipLeft - clipRight <= 0 || dstH - clipTop - clipBottom <= 0) {
				return;
			}

			int srcX0 = srcStartX;
			// dX and srcScaleY are source steps per destination pixel in 12-bit fixed point, the
			// inverse of the scale: at half size (scaleX = FIXED_ONE / 2) dX is 2 * FIXED_ONE, so
			// each destination column moves two source columns.
			final int fixedOneSquared = GameEngine.FIXED_ONE * GameEngine.FIXED_ONE;
			final int dX = fixedOneSquared / scaleX;
			final int srcScaleY = fixedOneSquared / scaleY;
			int sx;
			int sy;
			// First unclipped column as a fixed-point source position.
			srcX0 *= dX;
			if (iDir > 0) {
				sy = srcStartY * srcScaleY;
			} else {
				// Flipped rows start from the bottom source row, less the clipped rows, plus
				// FIXED_ONE - 1, then step upward by dY.
				sy = (frameH - 1 << 12) - clipBottom * srcScaleY + GameEngine.FIXED_ONE - 1;
			}
			int dY = srcScaleY * iDir;
			int dstPos = 0;
			int widthInc = dstW - clipLeft - clipRight;
			int dst[] = GameScreen.scratchPixels;
			// Counts rows whose source row rounds to frameH or beyond; they are not written, and
			// the drawn height shrinks by that many.
			int residualRows = 0;
			if (packedPixels != null) {
				for (int y0 = srcStartY; y0 != srcEndY; y0 += iDir) {
					int srcY = GameEngine.fixedRound(sy);
					sx = srcX0;
					int srcPos = srcY * frameW;
					int dstPos0 = dstPos;
					if (srcY >= 0 && srcY < frameH) {
						for (int x0 = srcStartX; x0 != srcEndX; ++x0) {
							dst[dstPos++] = palette[packedPixels[(sx >> 12) + srcPos] & 0xFF];
							sx += dX;
						}
					} else if (srcY >= 0) {
						++residualRows;
					}

					// Each destination row advances by exactly the visible width, whether or not
					// it was written.
					dstPos = dstPos0 + widthInc;
					sy += dY;
				}
			} else {
				for (int y0 = srcStartY; y0 != srcEndY; y0 += iDir) {
					int srcY = GameEngine.fixedRound(sy);
					sx = srcX0;
					int srcPos = srcY * frameW;
					int dstPos0 = dstPos;
					if (srcY >= 0 && srcY < frameH) {
						for (int x0 = srcStartX; x0 != srcEndX; ++x0) {
							dst[dstPos++] = pixels[(sx >> 12) + srcPos];
							sx += dX;
						}
					} else if (srcY >= 0) {
						++residualRows;
					}
					dstPos = dstPos0 + widthInc;
					sy += dY;
				}
			}
			// scanlength equals the visible width, matching how rows were packed; processAlpha
			// true lets zero-alpha colours show through.
			GameEngine.graphics.drawRGB(GameScreen.scratchPixels, 0, dstW - clipLeft - clipRight,
					x, y, dstW - clipLeft - clipRight, dstH - clipTop - clipBottom - residualRows,
					true);
		}
	}

	/**
	 * Draws a prepared frame at x, y scaled by a fixed-point scale. In zoom mode it draws one
	 * pre-built level image of the current palette; otherwise it samples the composed frame into
	 * scratchPixels, clips against the screen, flips horizontally (flag bit valued 1) or
	 * vertically (bit valued 2) and issues one drawRGB.
	 */
	public static void drawSpriteScaled(int spriteId, int frameId, int scale, int x, int y,
			int flags, boolean absolute) {
		if (zoomEnabled) {
			SpriteCache entry = findEntry(makeKeyForPalette(spriteId, frameId, false, false, true, paletteIndex));
			if (entry == null) {
				new StringBuffer().append("Not prepare spriteID:").append(spriteId)
						.append(" frameID:").append(frameId).append(" pal: ").append(paletteIndex).append(" yet!");
			} else {
				// Zoom entries are keyed by paletteIndex, so images[paletteIndex] is the row built
				// for it.
				Image[] levelImages = entry.images[paletteIndex];
				if (scale > GameEngine.FIXED_ONE) {
					scale = GameEngine.FIXED_ONE;
				}
				// Same level selection as getScaledHeight: the clamp and the half-minus-one offset
				// keep level between 0 and levelImages.length - 1 for scales up to 1.0.
				int level = GameEngine.fixedRound(levelImages.length * scale - (GameEngine.FIXED_ONE >> 1) - 1);
				int metricsIndex = level << 2;
				// The stored offsets are already scaled, so the image is placed with a plain
				// top-left anchor.
				x += entry.metrics[metricsIndex + 2];
				y += entry.metrics[metricsIndex + 3];
				Image image = levelImages[level];
				GameEngine.drawRegionClipped(image, 0, 0, image.getWidth(), image.getHeight(),
						SpriteSheet.rotationMap[flags], x, y, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			final int screenWidth = GameEngine.screenWidth;
			final int screenHeight = GameEngine.screenHeight;
			int dstX = x;
			int dstY = y;
			// x now holds the sprite id for indexing the colour tables; the screen position lives
			// in dstX and dstY.
			x = spriteId;
			SpriteCache entry = findEntry(makeKey(spriteId, frameId, false, false));
			if (entry == null) {
				new StringBuffer().append("Not prepare spriteID:").append(spriteId)
						.append(" frameID:").append(frameId).append(" yet!");
			} else {
				int[] palette = null;
				byte[] packedPixels = null;
				int[] pixels = null;
				// Same source choice as drawSpriteTransformed, but the colour table is taken only
				// from paletteCache, and only when the sprite has a row there.
				if (entry.packedPixels != null && (entry.pixels == null || paletteIndex != entry.paletteId)) {
					if (paletteCache[x] != null) {
						palette = paletteCache[x] != null ? paletteCache[x][paletteIndex] : fallbackPalettes[x][paletteIndex];
					}
					packedPixels = entry.packedPixels;
				} else {
					pixels = entry.pixels;
				}
				final int frameW = entry.metrics[0] & 0xFFFF;
				final int frameH = entry.metrics[1] & 0xFFFF;
				final short frameX = entry.metrics[2];
				final short frameY = entry.metrics[3];

				int clipLeft = 0;
				int clipTop = 0;
				int clipRight = 0;
				int clipBottom = 0;
				// Scaled box of the frame relative to the anchor; dstW and dstH are differences of
				// the rounded ends.
				int dstStartX = GameEngine.fixedRound(frameX * scale);
				int dstStartY = GameEngine.fixedRound(frameY * scale);
				int dstEndX = GameEngine.fixedRound((frameW + frameX) * scale);
				int dstEndY = GameEngine.fixedRound((frameH + frameY) * scale);
				int dstW = dstEndX - dstStartX;
				int dstH = dstEndY - dstStartY;
				if (dstW == 0 || dstH == 0) {
					return;
				}

				int dirX;
				int drawX;
				int srcStartX;
				int srcEndX;
				// Unflipped: clip using the box's real start, move dstX right by any left clip and
				// walk columns left to right.
				if (((flags & 1) == 0)) {
					if (dstX + dstEndX > screenWidth) {
						clipRight = dstX + dstEndX - screenWidth;
					}
					if (dstX + dstStartX < 0) {
						clipLeft = -(dstX + dstStartX);
						dstX += clipLeft;
					}
					srcStartX = clipLeft;
					srcEndX = dstW - clipRight;
					dirX = 1;
					drawX = dstX + dstStartX;
				} else {
					if (dstX - dstStartX > screenWidth) {
						clipLeft = dstX - dstStartX - screenWidth;
					}
					if (dstX - dstEndX < 0) {
						clipRight = -(dstX - dstEndX);
						dstX += clipRight;
					}
					srcStartX = dstW - 1 - clipRight;
					srcEndX = clipLeft - 1;
					dirX = -1;
					drawX = dstX - dstEndX;
				}

				int dirY;
				int drawY;
				int srcStartY;
				int srcEndY;
				// Rows are mirrored about the anchor the same way as columns above.
				if (((flags & 2) == 0)) {
					if (dstY + dstEndY > screenHeight) {
						clipBottom = (dstY + dstEndY) - screenHeight;
					}
					if (dstY + dstStartY < 0) {
						clipTop = -(dstY + dstStartY);
						dstY += clipTop;
					}
					srcStartY = clipTop;
					srcEndY = dstH - clipBottom;
					dirY = 1;
					drawY = dstY + dstStartY;
				} else {
					if (dstY - dstStartY > screenHeight) {
						clipTop = dstY - dstStartY - screenHeight;
					}
					if (dstY - dstEndY < 0) {
						clipBottom = -(dstY - dstEndY);
						dstY += clipBottom;
					}
					srcStartY = dstH - 1 - clipBottom;
					srcEndY = clipTop - 1;
					dirY = -1;
					drawY = dstY - dstEndY;
				}

				// Scaled pixels are staged in the shared scratchPixels; a frame whose visible part
				// would not fit is skipped rather than drawn.
				int arraySize = (dstW - clipLeft - clipRight) * (dstH - clipTop - clipBottom);
				if (arraySize >= GameScreen.scratchPixels.length) {
					return;
				}

				if ((dstW - clipLeft - clipRight) > 0 && (dstH - clipTop - clipBottom) > 0) {
					int srcX0 = srcStartX;
					// Uniform scale: both steps are FIXED_ONE squared divided by scale, the source
					// distance per destination pixel in 12-bit fixed point.
					int srcScaleX = (GameEngine.FIXED_ONE * GameEngine.FIXED_ONE) / scale;
					int srcScaleY = (GameEngine.FIXED_ONE * GameEngine.FIXED_ONE) / scale;
					int sx;
					int sy;
					if (dirX > 0) {
						srcX0 *= srcScaleX;
					} else {
						// Flipped columns start at the last source column, less the clipped
						// columns, plus FIXED_ONE - 1, and move left by dX per pixel, so the
						// leftmost destination pixel reads the rightmost visible source pixel.
						srcX0 = (frameW - 1 << 12) - clipRight * srcScaleX + GameEngine.FIXED_ONE - 1;
					}
					if (dirY > 0) {
						sy = srcStartY * srcScaleY;
					} else {
						sy = (frameH - 1 << 12) - clipBottom * srcScaleY
								+ GameEngine.FIXED_ONE - 1;
					}
					int dX = srcScaleX * dirX;
					int dY = srcScaleY * dirY;
					int dstPos = 0;
					int widthInc = dstW - clipLeft - clipRight;
					int dst[] = GameScreen.scratchPixels;
					int residualRows = 0;
					if (packedPixels != null) {
						for (int y0 = srcStartY; y0 != srcEndY; y0 += dirY) {
							int srcY = GameEngine.fixedRound(sy);
							sx = srcX0;
							int srcPos = srcY * frameW;
							int dstPos0 = dstPos;
							if (srcY >= 0 && srcY < frameH) {
								// Destination pixels always go left to right; mirroring comes only
								// from sx running backwards.
								for (int x0 = srcStartX; x0 != srcEndX; x0 += dirX) {
									dst[dstPos++] = palette[packedPixels[(sx >> 12) + srcPos] & 0xFF];
									sx += dX;
								}
							} else if (srcY >= 0) {
								++residualRows;
							}
							dstPos = dstPos0 + widthInc;
							sy += dY;
						}
					} else {
						for (int y0 = srcStartY; y0 != srcEndY; y0 += dirY) {
							int srcY = GameEngine.fixedRound(sy);
							sx = srcX0;
							int srcPos = srcY * frameW;
							int dstPos0 = dstPos;
							if (srcY >= 0 && srcY < frameH) {
								for (int x0 = srcStartX; x0 != srcEndX; x0 += dirX) {
									dst[dstPos++] = pixels[(sx >> 12) + srcPos];
									sx += dX;
								}
							} else if (srcY >= 0) {
								++residualRows;
							}
							dstPos = dstPos0 + widthInc;
							sy += dY;
						}
					}
					// drawX and drawY are the on-screen top-left of the visible part; rows whose
					// source row lies past the frame are dropped from the height.
					GameEngine.graphics.drawRGB(GameScreen.scratchPixels, 0,
							dstW - clipLeft - clipRight, drawX, drawY,
							dstW - clipLeft - clipRight, dstH - clipTop - clipBottom
									- residualRows,
							true);
				}
			}
		}
	}

	/**
	 * Prepares one frame. In zoom mode it hands positive level counts to buildZoomedFrames.
	 * Otherwise each cell's module is decoded into palette indices (when the sprite has pixelData)
	 * or read as ARGB from the sprite's Image cache, placed by the cell's flip bits over a
	 * transparent background, and the frame is stored as packedPixels or pixels with its bounds.
	 */
	private static void precalcSprite(int spriteId, int frameId, int[] imageData, int zoomLevels,
			boolean absolute) {

		if (zoomEnabled) {
			if (zoomLevels <= 0) {
				new StringBuffer().append(zoomLevels).append(" level to precalc!");
				return;
			}
			buildZoomedFrames(spriteId, frameId, zoomLevels, -1);
		} else {
			// key keeps the sprite id for the final store.
			int key = spriteId;
			SpriteCache entry = findEntry(makeKey(spriteId, frameId, false, false));
			if (entry == null) {
				entry = new SpriteCache(spriteId, frameId, -1, false);
				entry.paletteId = -1;
			}
			SpriteSheet sprite = Game.sprites[spriteId];
			entry.transparentIndex = 0;

			// Colour tables are prepared only for palette-indexed sprites; otherwise
			// transparentIndex stays 0.
			if (sprite.pixelData != null) {
				// Each call overwrites transparentIndex, so the value kept is the last palette's.
				for (int i = 0; i < sprite.paletteCount; ++i) {
					entry.transparentIndex = preparePalette(spriteId, i, false);
				}
			}

			SpriteSheet tempSprite = sprite;
			// set when a cell was decoded from palette-indexed data rather than copied from an image
			boolean cellDecoded = false;
			int[] bounds = new int[4];
			sprite.measureBounds(bounds, frameId, 0, 0, 0);
			int frameX = bounds[0];
			int frameY = bounds[1];
			int frameWidth = bounds[2] - bounds[0];
			int frameHeight = bounds[3] - bounds[1];
			// frameTarget covers the frame's bounding box row-major and starts as
			// transparentIndex, so areas no cell covers stay see-through; in the ARGB case that
			// value is 0, a zero-alpha colour.
			int frameTarget[] = new int[frameWidth * frameHeight];
			for (int i = 0; i < frameTarget.length; ++i) {
				frameTarget[i] = entry.transparentIndex;
			}

			short nbrCells;
			// Bit 0x100000 of the sprite flags selects the 16-bit cell count and module arrays
			// instead of the 8-bit ones.
			if ((tempSprite.flags & 0x100000) != 0) {
				nbrCells = tempSprite.itemCellCounts16[frameId];
			} else {
				nbrCells = tempSprite.itemCellCounts8[frameId];
			}
			// A frame's cells are consecutive from cellOffsets[frameId]; cell advances once per
			// loop pass.
			int cell = tempSprite.cellOffsets[frameId];
			for (int i = 0; i < nbrCells; ++i) {
				int moduleId;
				if ((tempSprite.flags & 0x100000) != 0) {
					moduleId = 255 & tempSprite.cellFrameIds16[cell];
				} else {
					moduleId = 255 & tempSprite.cellFrameIds8[cell];
				}
				// Cell position relative to the frame's top-left bound, so the cell lands inside
				// frameTarget.
				int dstPixelX = tempSprite.cellX[cell] - frameX;
				int dstPixelY = tempSprite.cellY[cell] - frameY;
				int flipState = tempSprite.cellFlags[cell];
				int moduleWidth = tempSprite.frameWidths[moduleId];
				int moduleHeight = tempSprite.frameHeights[moduleId];
				int modulePixelCount = 0;

				// Shape type 0 cells carry pixels; type 1 cells are only counted.
				switch (tempSprite.getShapeType(moduleId)) {
					case 0:
						if (sprite.pixelData != null) {
							int cellDataOffsets = tempSprite.dataOffsets[moduleId];
							int sizeX = tempSprite.getFrameWidth(moduleId);
							int sizeY = tempSprite.getFrameHeight(moduleId);
							byte cellData[] = tempSprite.pixelData;
							int currentDataPosition = cellDataOffsets;
							int currentPixel = 0;
							int count = 0;
							int indexByte = 0;
							modulePixelCount = sizeX * sizeY;
							// The module's decoded pixels are staged in scratchPixels, which must
							// hold sizeX * sizeY entries.
							if (modulePixelCount > GameScreen.scratchPixels.length) {
								new StringBuffer().append("ERROR: sizeX x sizeY > s_rgbTemp.length (")
										.append(sizeX).append(" x ").append(sizeY).append(" = ")
										.append(modulePixelCount).append(" > ")
										.append(GameScreen.scratchPixels.length).append(") !!!");
							}
							int decodedCount = 0;
							int modulePixels[] = GameScreen.scratchPixels;
							if (tempSprite.encoding == 25840) {
								// Each byte holds a colour index in the colorIndexMask bits and a
								// repeat count above runLengthShift; the do-while writes count + 1
								// pixels, so a count of 2 gives 3.
								while (decodedCount < modulePixelCount) {
									currentPixel = 255 & cellData[currentDataPosition++];
									indexByte = currentPixel & tempSprite.colorIndexMask;
									count = currentPixel >> tempSprite.runLengthShift;
									count--;
									do {
										modulePixels[decodedCount++] = indexByte;
									} while (count-- >= 0);
								}
							} else if (tempSprite.encoding == 10225) {
								// A code above 127 repeats the next byte code - 128 times;
								// otherwise the code itself is one index. Bytes 131, 5 give three
								// pixels of index 5.
								while (decodedCount < modulePixelCount) {
									int code = 255 & cellData[currentDataPosition++];
									if (code > 127) {
										indexByte = 255 & cellData[currentDataPosition++];
										for (count = code - 128; count-- > 0;) {
											modulePixels[decodedCount++] = indexByte;
										}
									} else {
										modulePixels[decodedCount++] = code;
									}
								}
							} else if (tempSprite.encoding == 22258) {
								// A count above 127 means the next count - 128 bytes are literal
								// indices; otherwise the next byte repeats count times. Bytes 130,
								// 7, 9 give pixels 7 and 9; bytes 4, 2 give four pixels of index
								// 2.
								while (decodedCount < modulePixelCount) {
									count = 255 & cellData[currentDataPosition++];
									if (count > 127) {
										for (count -= 128; count-- > 0;) {
											modulePixels[decodedCount++] = 255 & cellData[currentDataPosition++];
										}
									} else {
										indexByte = 255 & cellData[currentDataPosition++];
										while (count-- > 0) {
											modulePixels[decodedCount++] = indexByte;
										}
									}
								}
							} else if (tempSprite.encoding == 5632) {
								// Two 4-bit indices per byte, high nibble first: byte 0x3A gives 3
								// then 10.
								while (decodedCount < modulePixelCount) {
									indexByte = cellData[currentDataPosition++];
									modulePixels[decodedCount++] = (((indexByte) >> 4) & 0x0F);
									modulePixels[decodedCount++] = (((indexByte) & 0x0F));
								}
							} else if (tempSprite.encoding == 1024) {
								// Four 2-bit indices per byte, highest bits first.
								while (decodedCount < modulePixelCount) {
									indexByte = cellData[currentDataPosition++];
									modulePixels[decodedCount++] = (((indexByte) >> 6) & 0x03);
									modulePixels[decodedCount++] = (((indexByte) >> 4) & 0x03);
									modulePixels[decodedCount++] = (((indexByte) >> 2) & 0x03);
									modulePixels[decodedCount++] = (((indexByte) & 0x03));
								}
							} else if (tempSprite.encoding == 512) {
								// Eight 1-bit indices per byte, most significant bit first.
								while (decodedCount < modulePixelCount) {
									indexByte = cellData[currentDataPosition++];
									modulePixels[decodedCount++] = (((indexByte) >> 7) & 0x01);
									modulePixels[decodedCount++] = (((indexByte) >> 6) & 0x01);
									modulePixels[decodedCount++] = (((indexByte) >> 5) & 0x01);
									modulePixels[decodedCount++] = (((indexByte) >> 4) & 0x01);
									modulePixels[decodedCount++] = (((indexByte) >> 3) & 0x01);
									modulePixels[decodedCount++] = (((indexByte) >> 2) & 0x01);
									modulePixels[decodedCount++] = (((indexByte) >> 1) & 0x01);
									modulePixels[decodedCount++] = (((indexByte)) & 0x01);
								}
							} else if (tempSprite.encoding == 22018) {
								// One unsigned index per byte.
								while (decodedCount < modulePixelCount) {
									modulePixels[decodedCount++] = 255 & cellData[currentDataPosition++];
								}
							} else {
								new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration."
										+ " Encoding requested : ").append(tempSprite.encoding);
							}
							// frameTarget now receives palette indices, which decides the
							// transparency test below and the stored form.
							cellDecoded = true;
						} else if (tempSprite.imageCache != null && tempSprite.imageCache[tempSprite.getCurrentPalette()] != null && tempSprite.imageCache[tempSprite.getCurrentPalette()][moduleId] != null) {
							// The module is read as ARGB from the Image cached for the current
							// palette, and the entry records that palette so drawing knows which
							// palette these colours belong to.
							GameEngine.getRgbPixels(tempSprite.imageCache[tempSprite.getCurrentPalette()][moduleId], GameScreen.scratchPixels, 0,
									moduleWidth, 0, 0,
									moduleWidth, moduleHeight);
							cellDecoded = false;
							entry.paletteId = tempSprite.getCurrentPalette();
						} else {
							new StringBuffer().append("PrepareZoomedSprite: module data not avaible spriteID=").append(key)
									.append(" frameID=").append(frameId).append(" isTexture=").append(false);
						}

						int modulePixels[] = GameScreen.scratchPixels;
						// The low three bits of the cell flags choose one of eight placements: 0
						// as is, 1 mirrored left to right, 2 mirrored top to bottom, 3 both; 4 to
						// 7 swap axes, so the module covers moduleHeight columns by moduleWidth
						// rows.
						switch (flipState & 7) {
							case 0:
								for (int y = 0; y < moduleHeight; y++) {
									for (int x = 0; x < moduleWidth; x++) {
										int srcPos = (y * moduleWidth) + x;
										int dstPos = ((dstPixelY + y) * frameWidth) + dstPixelX + x;
										// Transparent source pixels are skipped: indices equal to
										// transparentIndex, or ARGB colours with zero alpha.
										if (cellDecoded) {
											if (modulePixels[srcPos] != entry.transparentIndex) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										} else {
											if ((modulePixels[srcPos] & 0xFF000000) != 0) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										}
									}
								}
								break;

							case 1:
								for (int y = 0; y < moduleHeight; y++) {
									for (int x = 0; x < moduleWidth; x++) {
										int srcPos = (moduleWidth * y) + x;
										int dstPos = ((dstPixelY + y) * frameWidth) + dstPixelX +
												(moduleWidth - x) - 1;
										if (cellDecoded) {
											if (modulePixels[srcPos] != entry.transparentIndex) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										} else {
											if ((modulePixels[srcPos] & 0xFF000000) != 0) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										}
									}
								}
								break;

							case 2:
								for (int y = 0; y < moduleHeight; y++) {
									for (int x = 0; x < moduleWidth; x++) {
										int srcPos = (moduleWidth * y) + x;
										int dstPos = (((dstPixelY + moduleHeight) - y) -
												1) * frameWidth + dstPixelX + x;
										if (cellDecoded) {
											if (modulePixels[srcPos] != entry.transparentIndex) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										} else {
											if ((modulePixels[srcPos] & 0xFF000000) != 0) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										}
									}
								}
								break;

							case 3:
								for (int y = 0; y < moduleHeight; y++) {
									for (int x = 0; x < moduleWidth; x++) {
										int srcPos = (moduleWidth * y) + x;
										int dstPos = (((dstPixelY + moduleHeight) - y) -
												1) * frameWidth + dstPixelX + (moduleWidth - x) -
												1;
										if (cellDecoded) {
											if (modulePixels[srcPos] != entry.transparentIndex) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										} else {
											if ((modulePixels[srcPos] & 0xFF000000) != 0) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										}
									}
								}
								break;

							case 4:
								// Source row y becomes column moduleHeight - 1 - y and column x
								// becomes row x: a quarter turn clockwise.
								for (int y = 0; y < moduleHeight; y++) {
									for (int x = 0; x < moduleWidth; x++) {
										int srcPos = (moduleWidth * y) + x;
										int dstPos = ((dstPixelY + x) * frameWidth) + dstPixelX +
												(moduleHeight - y) - 1;
										if (cellDecoded) {
											if (modulePixels[srcPos] != entry.transparentIndex) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										} else {
											if ((modulePixels[srcPos] & 0xFF000000) != 0) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										}
									}
								}
								break;

							case 5:
								// Rows and columns swap: a transpose about the top-left diagonal.
								for (int y = 0; y < moduleHeight; y++) {
									for (int x = 0; x < moduleWidth; x++) {
										int srcPos = (moduleWidth * y) + x;
										int dstPos = ((dstPixelY + x) * frameWidth) + dstPixelX + y;
										if (cellDecoded) {
											if (modulePixels[srcPos] != entry.transparentIndex) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										} else {
											if ((modulePixels[srcPos] & 0xFF000000) != 0) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										}
									}
								}
								break;

							case 6:
								// Both swapped coordinates count from the far end: a transpose
								// about the other diagonal.
								for (int y = 0; y < moduleHeight; y++) {
									for (int x = 0; x < moduleWidth; x++) {
										int srcPos = (moduleWidth * y) + x;
										int dstPos = ((dstPixelY + (moduleWidth - x)) -
												1) * frameWidth + dstPixelX +
												(moduleHeight - y) - 1;
										if (cellDecoded) {
											if (modulePixels[srcPos] != entry.transparentIndex) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										} else {
											if ((modulePixels[srcPos] & 0xFF000000) != 0) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										}
									}
								}
								break;

							case 7:
								// Column x goes to row moduleWidth - 1 - x and row y to column y:
								// a quarter turn anticlockwise.
								for (int y = 0; y < moduleHeight; y++) {
									for (int x = 0; x < moduleWidth; x++) {
										int srcPos = (moduleWidth * y) + x;
										int dstPos = ((dstPixelY + (moduleWidth - x)) -
												1) * frameWidth + dstPixelX + y;
										if (cellDecoded) {
											if (modulePixels[srcPos] != entry.transparentIndex) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										} else {
											if ((modulePixels[srcPos] & 0xFF000000) != 0) {
												frameTarget[dstPos] = modulePixels[srcPos];
											}
										}
									}
								}
								break;

							default:
								break;
						}
						break;

					case 1:
						entry.rectCellCount += 1;
						break;

					default:
						break;
				}
				cell++;
			}

			// The last module handled decides the stored form: palette indices packed into bytes,
			// or the ARGB buffer itself.
			if (cellDecoded) {
				// Written only when the entry has none, so preparing an existing entry again keeps
				// the first packed copy.
				if (entry.packedPixels == null) {
					entry.packedPixels = new byte[frameTarget.length];
					for (int i = 0; i < frameTarget.length; i++) {
						// Indices up to 255 fit a byte; drawing undoes the sign with & 0xFF.
						entry.packedPixels[i] = (byte) frameTarget[i];
					}
				}
				// Every palette's colour table must exist before the frame can be drawn with it.
				for (int i = 0; i < sprite.paletteCount; ++i) {
					preparePalette(spriteId, i, false);
				}
			} else {
				entry.pixels = frameTarget;
			}
			// One unscaled group: size and top-left offset of the frame's bounds.
			entry.metrics = new short[4];
			entry.metrics[0] = (short) frameWidth;
			entry.metrics[1] = (short) frameHeight;
			entry.metrics[2] = (short) frameX;
			entry.metrics[3] = (short) frameY;

			// Inserted in key order, or replacing an entry already under the key.
			storeEntry(makeKey(key, frameId, false, false), entry);
		}
	}

	/**
	 * Inserts or replaces value under key, keeping cacheKeys ascending; a null value is reported
	 * and not stored. With keys {10, 20, 30}, key 25 lands on index 2 where 30 > 25, so 30 shifts
	 * to index 3 and 25 takes index 2; key 35 also lands on 2, but 30 < 35 moves it to 3.
	 */
	private static void storeEntry(int key, SpriteCache value) {
		if (cacheKeys == null) {
			reportState(-1, 0);
		} else if (value == null) {
			reportState(key, 1);
		} else if (cacheSize > 0) {
			int index = binarySearch(cacheKeys, 0, cacheSize - 1, key);
			if (cacheKeys[index] == key) {
				reportState(key, 2);
				cacheValues[index] = value;
			} else {
				if (cacheKeys[index] < key) {
					++index;
				}
				// Shifts from the end toward index so no slot is overwritten before it is copied.
				for (int i = cacheSize; i > index; --i) {
					cacheKeys[i] = cacheKeys[i - 1];
					cacheValues[i] = cacheValues[i - 1];
				}
				cacheKeys[index] = key;
				cacheValues[index] = value;
				++cacheSize;
			}
		} else {
			cacheKeys[0] = key;
			cacheValues[0] = value;
			++cacheSize;
		}
	}

	/**
	 * Turns zoom drawing on and allocates colour tables for sprite ids 0 to 223; preparePalette and
	 * clearSprite index them by sprite id.
	 */
	public static void enableZoom(boolean flag, int length) {
		zoomEnabled = true;
		paletteCache = new int[224][][];
		fallbackPalettes = new int[224][][];
	}

	/**
	 * Returns drawing to palette 0.
	 */
	public static void reset() {
		paletteIndex = 0;
		ready = false;
		lastPalette = -1;
	}

	/**
	 * Sets the palette later draws use; in zoom mode it is part of the key, so only palettes whose
	 * levels were built find an entry.
	 */
	public static void setPalette(int value) {
		paletteIndex = value;
	}

	/**
	 * Removes the entry under the plain makeKey key and closes the gap by shifting later slots
	 * left; zoom entries, keyed with a palette, are not matched.
	 */
	public static void removeEntry(int spriteId, int frameId) {
		int key = makeKey(spriteId, frameId, false, false);

		if (cacheSize > 0) {
			int index = binarySearch(cacheKeys, 0, cacheSize - 1, key);
			if (cacheKeys[index] == key) {
				for (int i = index; i < cacheSize - 1; ++i) {
					cacheKeys[i] = cacheKeys[i + 1];
					cacheValues[i] = cacheValues[i + 1];
				}
				--cacheSize;
			}
		}
	}

	/**
	 * Splits a key back into sprite id, frame id and bits 30 and 31 to compose a message for a
	 * duplicate (type 2) or null (type 1) store; a key of -1 leaves them all -1.
	 */
	private static void reportState(int hashKey, int type) {
		int spriteId = -1;
		int frameId = -1;
		int animBit = -1;
		int textureBit = -1;

		if (hashKey != -1) {
			spriteId = hashKey >> 10 & 0x3FF;
			frameId = hashKey & 0x3FF;
			animBit = hashKey >> 30 & 0x1;
			textureBit = hashKey >> 31 & 0x1;
		}

		switch (type) {
			case 2:
				new StringBuffer().append("sprite:").append(spriteId).append(" frame:").append(frameId)
						.append(" isAnim:").append(animBit).append(" isTexture:").append(textureBit)
						.append(" already in the hashtable!");
				break;
			case 1:
				new StringBuffer().append("sprite:").append(spriteId).append(" frame:").append(frameId)
						.append(" isAnim:").append(animBit).append(" isTexture:").append(textureBit)
						.append(" value == null");
				break;
			default:
				break;
		}
	}
}
