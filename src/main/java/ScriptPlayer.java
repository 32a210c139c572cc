/*
 * Reads, draws and edits scripts of drawing events kept in memory after loadScripts loads 29 byte
 * arrays from one resource. Each event is a 9-byte header read by readEvent(0), followed by a body
 * whose layout depends on the opcode. renderScript draws every event, seekEvent stops at one event
 * by operand, and writeBackEvent stores the current static fields back into that event's bytes.
 * readEvent and writeEvent share the same layout for each part, and writeEvent reverses the offset
 * shift that readEvent applies to positions. The values of the last event read stay in the shared
 * fields, where callers can see them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays back scripts of draw events stored as little-endian byte arrays. All state is shared and
 * static, so only one script walk is in progress at a time, and a nested walk must save and
 * restore readPos and scriptData.
 */
public abstract class ScriptPlayer extends GameEngine {

    /**
     * Byte cursor into scriptData; readShort, writeShort and skip all move it, and each walk
     * resets it to 0.
     */
    private static int readPos = 0;
    private static int spriteIndex = 0;
    private static int animIndex = 0;
    static int stringId = 0;
    /**
     * Sprite or font objects indexed by an event's spriteIndex; for opcode 0, a null slot makes
     * the event draw nothing.
     */
    public static TextRenderer[] sprites;
    /**
     * One byte array per script, filled by loadScripts, so the valid indices are 0 to 28.
     */
    private static byte[][] scripts;
    private static byte[] scriptData;
    /**
     * Per-script X and Y offsets stored as pairs at 2*i and 2*i+1; the array is allocated
     * zero-filled on first use, so a script with no stored offset gets 0, 0.
     */
    private static short[] scriptOffsets;
    /**
     * Event position after readEvent(0) has added offsetX and offsetY; writeEvent(0) subtracts
     * them again before storing.
     */
    static int posX;
    static int posY;
    /**
     * Size of the current box, rect or gradient; text alignment moves the anchor point within this
     * box.
     */
    static int boxWidth;
    static int boxHeight;
    static int colorIndex;
    static int color;
    static int textIndex;
    private static boolean wrapText;
    private static int altColorIndex;
    private static int triX1;
    private static int triY1;
    private static int triX2;
    private static int triY2;
    private static int triX3;
    private static int triY3;
    private static int subScript;
    private static int firstLine;
    private static int lineCount;
    private static int anchorFlags;
    private static int drawFlags;
    private static int auxValue2;
    private static int bottomColor;
    private static int reserved;
    private static int lineSpacingOverride;
    static boolean useAltColor;
    /**
     * Set from the current event's body, and only a stored 1 makes it true; events that read it as
     * false are consumed but not drawn.
     */
    static boolean visible;
    /**
     * Thirty-two runtime text slots that text events address by textIndex; a null slot stops the
     * text from being drawn.
     */
    static String[] texts = new String[32];
    private static int auxValue1;
    private static int operand;

    private static boolean usesAlpha;

    /**
     * Opcode and operand from the latest header; operand is the key that seekEvent and
     * writeBackEvent match against.
     */
    private static int opcode;
    /**
     * Offset pair of the script being walked, copied from scriptOffsets at the start of each walk.
     */
    private static int offsetX;
    private static int offsetY;


    public ScriptPlayer(Object midletObject, Object displayObject) {
        super(midletObject, displayObject);
    }

    /**
     * Reads a little-endian 16-bit value and sign-extends it, so bytes FF FF give -1. Advances
     * readPos by two.
     */
    private static int readShort() {
        return (short) ((scriptData[readPos++] & 0xFF) | (scriptData[readPos++] & 0xFF) << 8);
    }

    /**
     * Inverse of readShort: writes the low byte first, then the high byte. Only the low 16 bits
     * survive, so 0x12345 is stored as 0x2345 and reads back as 9029.
     */
    private static void writeShort(int value) {
        scriptData[readPos++] = (byte) value;
        scriptData[readPos++] = (byte) (value >> 8);
    }

    /**
     * Walks the script to the first event whose operand equals targetOperand and overwrites
     * stored fields with the current static values, so later renders use them. Body layouts here
     * must stay in step with readEvent and writeEvent.
     */
    public static void writeBackEvent(int scriptIndex, int targetOperand) {
        // The header is parsed inline rather than through readEvent(0), so posX and posY keep the
        // caller's values for writeEvent(0) to store.
        readPos = 0;
        scriptData = scripts[scriptIndex];
        int length = scriptData.length;
        if (scriptOffsets == null) {
            scriptOffsets = new short[scripts.length << 1];
        }

        offsetX = scriptOffsets[scriptIndex << 1];
        offsetY = scriptOffsets[(scriptIndex << 1) + 1];
        // Each pass handles one event: the 9 header bytes, then a body the matching case skips, so
        // readPos lands on the next header. An opcode outside 0 to 10 has no case, and the cursor
        // moves only past the header.
        while (readPos < length) {
            skip(1);
            opcode = readShort();
            operand = readShort();
            // Skips posX and posY, which leaves readPos at the start of the body.
            skip(4);

            switch (opcode) {
                case 0:
                    if (targetOperand == operand) {
                        // Steps back 4 bytes onto posX and posY so writeEvent(0) overwrites the
                        // position. writeEvent ends with a 2-byte skip, which the following
                        // skip(-2) undoes so the body write starts right after the position.
                        skip(-4);
                        writeEvent(0);

                        skip(-2);
                        writeEvent(1);

                        return;
                    }
                    // 12 is the opcode-0 body: five shorts plus the 2 trailing bytes that
                    // readEvent(1) skips.
                    skip(12);
                    break;
                case 1:
                    skip(6);
                    break;
                case 2:
                    // Part 3 has no fields, so this only skips 2 bytes, as renderScript does for
                    // opcode 2.
                    readEvent(3);
                    break;
                case 3:
                    if (targetOperand == operand) {
                        skip(-4);
                        writeEvent(0);

                        skip(-2);
                        writeEvent(4);
                        break;
                    }
                    // 20 is nine shorts of a single-line text body plus 2 trailing bytes.
                    skip(20);
                    break;
                case 4:
                    if (targetOperand == operand) {
                        // Only the body is rewritten here; readPos is already past the stored
                        // position, so the position keeps its stored value.
                        writeEvent(5);
                        break;
                    }
                    // 30 is fourteen shorts plus 2.
                    skip(30);
                    break;
                case 5:
                    if (targetOperand == operand) {
                        skip(-4);
                        writeEvent(0);

                        skip(-2);
                        writeEvent(6);
                        break;
                    }
                    // 18 is eight shorts, counting the usesAlpha flag, plus 2.
                    skip(18);
                    break;

                case 6:
                    if (targetOperand == operand) {
                        skip(-4);
                        writeEvent(0);

                        skip(-2);
                        writeEvent(7);
                        return;
                    }
                    skip(12);
                    break;

                case 7:
                    if (targetOperand == operand) {
                        writeEvent(8);
                        break;
                    }
                    // 28 is thirteen shorts plus 2; it matches the 4 bytes that writeEvent(8)
                    // skips at its end.
                    skip(28);
                    break;
                case 8:
                    if (targetOperand == operand) {
                        writeEvent(9);
                        break;
                    }
                    // 6 is two shorts plus 2.
                    skip(6);
                    break;
                case 9:
                    if (targetOperand == operand) {
                        writeEvent(10);
                        break;
                    }
                    // 24 is eleven shorts plus 2.
                    skip(24);
                    break;
                case 10:
                    if (targetOperand == operand) {
                        writeEvent(11);
                        break;
                    }
                    // 20 is nine shorts plus 2.
                    skip(20);
                    break;
            }

            // Ends the walk after a matching case has broken out of the switch.
            if (operand == targetOperand) {
                break;
            }
        }
    }

    /**
     * Draws every event of a script, shifted by parentX and parentY. Requires loadScripts to have
     * loaded the scripts.
     */
    public static void renderScript(Graphics g, int scriptIndex, int parentX, int parentY) {
        // Allocated on first use, as in the other walks, so the offset lookups below cannot hit
        // null.
        if (scriptOffsets == null) {
            scriptOffsets = new short[scripts.length << 1];
        }

        // The offsets are loaded before the walk so that readEvent(0) shifts every header position
        // of this script by them.
        scriptData = scripts[scriptIndex];
        offsetX = scriptOffsets[scriptIndex << 1];
        offsetY = scriptOffsets[(scriptIndex << 1) + 1];

        int length = scriptData.length;



        // render each event
        readPos = 0;
        while (readPos < length) {
            readEvent(0);

            // Places the event relative to the parent. A sub-script event at 20, 30 inside a
            // parent drawn at 5, 5 draws its children relative to 25, 35.
            int x = parentX + posX;
            int y = parentY + posY;
            switch (opcode) {
                case 0:
                    readEvent(1);
                    // A colorIndex of -1 keeps the sprite's current palette.
                    if (visible && sprites[spriteIndex] != null) {
                        if (colorIndex != -1) {
                            sprites[spriteIndex].setCurrentPalette(colorIndex);
                        }

                        sprites[spriteIndex].drawFrame(g, animIndex, x, y, 0, 0, 0);
                    }
                    break;
                case 1:
                    // Opcode 1 carries only a box size and draws nothing; its width and height
                    // stay in boxWidth and boxHeight for later events.
                    readEvent(2);
                    break;
                case 2:
                    // Opcode 2 has an empty body of 2 bytes.
                    readEvent(3);
                    break;
                case 3:
                    readEvent(4);
                    // Text comes from texts[textIndex] unless textIndex is -1, and then from
                    // string id stringId. When both are -1, nothing is drawn.
                    if (visible && (textIndex != -1 ? texts[textIndex] != null : stringId != -1)) {
                        // altColorIndex is used only while useAltColor is set and
                        // GameScreen.altColorOff is false.
                        sprites[spriteIndex].setCurrentPalette(useAltColor && !GameScreen.altColorOff ? altColorIndex : colorIndex);
                        // drawFlags and anchorFlags are combined by OR into one anchor for
                        // drawText.
                        sprites[spriteIndex].drawText(g, textIndex != -1 ? texts[textIndex] : getStringAt(stringId), x, y, drawFlags | anchorFlags, true);
                    }
                    break;
                case 4:
                    readEvent(5);
                    if (visible && (textIndex != -1 ? texts[textIndex] != null : stringId != -1)) {
                        // A negative override leaves the sprite's spacing as it was; any other
                        // value stays set on the shared sprite after this draw.
                        if (lineSpacingOverride > -1) {
                            sprites[spriteIndex].lineSpacing = lineSpacingOverride;
                        }
                        // Unlike opcode 3, this branch does not check GameScreen.altColorOff.
                        sprites[spriteIndex].setCurrentPalette(useAltColor ? altColorIndex : colorIndex);


                        String text = textIndex != -1 ? texts[textIndex] : getStringAt(stringId);
                        //fix mph
                        // For a string longer than "%mph" that starts with it: when useMph is
                        // set, the next string id replaces it; otherwise the prefix is cut off, so
                        // "%mph120" becomes "120". A bare "%mph" is drawn as is.
                        if (text.length() > "%mph".length() && text.charAt(0) == '%' && text.charAt(1) == 'm'
                                && text.charAt(2) == 'p' && text.charAt(3) == 'h') {
                            if (GameScreen.useMph) {
                                text = getStringAt(stringId + 1);
                            } else {
                                // The shared GameScreen.textBuffer is emptied first so its earlier
                                // contents do not end up in the result.
                                GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
                                GameScreen.textBuffer.append(text);
                                GameScreen.textBuffer.delete(0, "%mph".length());
                                text = GameScreen.textBuffer.toString();
                            }
                        }

                        // Breaks the text to boxWidth using the flag from setWrapText; the
                        // resulting lines are passed with firstLine and lineCount to
                        // drawWrappedText.
                        short[] lines = sprites[spriteIndex].wrapLines(text, boxWidth, wrapText);

                        // Moves the anchor to the matching point of the box: for a box at x 10
                        // with width 100, RIGHT draws from 110 and HCENTER from 60. Vertical
                        // placement uses anchorFlags in the same way.
                        if ((drawFlags & Graphics.RIGHT) != 0) {
                            x += boxWidth;
                        } else if ((drawFlags & Graphics.HCENTER) != 0) {
                            x += boxWidth >> 1;
                        }
                        if ((anchorFlags & Graphics.BOTTOM) != 0) {
                            y += boxHeight;
                        } else if ((anchorFlags & Graphics.VCENTER) != 0) {
                            y += boxHeight >> 1;
                        }

                        sprites[spriteIndex].drawWrappedText(g, text, lines, x, y, firstLine, lineCount, drawFlags | anchorFlags, -1);
                    }
                    break;
                case 5:
                    readEvent(6);
                    if (visible) {
                        // Fills with the static color read from this event rather than with a
                        // palette index.
                        fillClippedRect(g, color, x, y, boxWidth, boxHeight);
                    }
                    break;
                case 6:
                    readEvent(7);
                    // Opcode 6 never draws: its body is consumed and visible is forced to false
                    // until the next event sets it.
                    visible = false;
                    if (false && spriteIndex != -1) {
                        Graphics old = GameEngine.graphics;
                        GameEngine.setGraphics(g);
                        SoundPlayer sound = null;
                        sound.positionX = x;
                        sound.positionY = y;
                        sound.render();
                        sound.advance(10);
                        GameEngine.setGraphics(old);
                    }
                    break;
                case 7:
                    readEvent(8);
                    if (visible) {
                        // The fill is the flat midpoint of color and bottomColor.
                        fillGradientRect(g, color, bottomColor, x, y, boxWidth, boxHeight, boxHeight);
                    }
                    break;
                case 8:
                    readEvent(9);
                    // A subScript of -1 means the event has no child script.
                    if (visible && subScript != -1) {
                        // The recursive call resets readPos and scriptData for the child, so both
                        // are saved here and restored so this script continues after the child's
                        // last event.
                        int oldReadPos = readPos;
                        byte[] oldScriptData = scripts[scriptIndex];
                        renderScript(g, subScript, x, y);

                        readPos = oldReadPos;
                        scriptData = oldScriptData;
                    }
                    break;
                case 9:
                    readEvent(10);
                    if (visible) {
                        // Draws on GameEngine.graphics rather than on g, at the stored triangle
                        // points, without adding x and y.
                        GameEngine.graphics.setColor(color);
                        GameEngine.graphics.fillTriangle(triX1, triY1, triX2, triY2, triX3, triY3);
                    }
                    break;
                case 10:
                    readEvent(11);
                    if (visible) {
                        GameEngine.graphics.setColor(color);
                        // Uses the first two stored points as the line ends, also without the
                        // event offset.
                        drawLine(triX1, triY1, triX2, triY2);
                    }
                    break;
            }
        }
    }

    static void fillClippedRect(Graphics g, int argb, int x, int y, int w, int h) {
        // Skips rects lying wholly outside 0..initialWidth and 0..initialHeight, then trims only
        // the right and bottom edges, so a rect that starts left of 0 keeps its negative x. With
        // initialWidth 176, x 170 and w 30 becomes w 6.
        if (x > GameScreen.initialWidth || x + w < 0 || y + h < 0 || y > GameScreen.initialHeight) {
            return;
        }

        if (x + w > GameScreen.initialWidth) {
            w = GameScreen.initialWidth - x;
        }
        if (y + h > GameScreen.initialHeight) {
            h = GameScreen.initialHeight - y;
        }

        setTileColor(argb);
        tileFill(g, x, y, w, h);
    }

    /**
     * Fills one flat colour: the per-channel midpoint of argb1 and argb2.
     */
    static void fillGradientRect(Graphics g, int argb1, int argb2, int x, int y, int w, int h, int cellHeight) {
        if (x > GameScreen.initialWidth || x + w < 0 || y + h < 0 || y > GameScreen.initialHeight) {
            return;
        }

        if (x + w > GameScreen.initialWidth) {
            w = GameScreen.initialWidth - x;
        }
        if (y + h > GameScreen.initialHeight) {
            h = GameScreen.initialHeight - y;
        }

        int alpha1 = (argb1 >> 24) & 0xFF;
        int red1 = (argb1 >> 16) & 0xFF & 0xFF;
        int green1 = (argb1 >> 8) & 0xFF & 0xFF;
        int blue1 = (argb1) & 0xFF & 0xFF;

        int alpha2 = (argb2 >> 24) & 0xFF;
        int red2 = (argb2 >> 16) & 0xFF & 0xFF;
        int green2 = (argb2 >> 8) & 0xFF & 0xFF;
        int blue2 = (argb2) & 0xFF & 0xFF;

        // Subtraction binds before the shift, so this is alpha1 - ((alpha1 - alpha2) >> 1). For
        // example, 255 and 0 give 255 - 127 = 128, and 0 and 255 give 0 + 128 = 128.
        int alpha = alpha1 - (alpha1 - alpha2 >> 1);
        int red = red1 - (red1 - red2 >> 1);
        int green = green1 - (green1 - green2 >> 1);
        int blue = blue1 - (blue1 - blue2 >> 1);

        alpha &= 0xFF;
        red &= 0xFF;
        green &= 0xFF;
        blue &= 0xFF;

        int newColor = (alpha << 24) | (red << 16) | (green << 8) | (blue);
        // MIDP's Graphics.setColor(int) ignores the high byte, so the computed alpha has no effect
        // on this fill.
        g.setColor(newColor);
        g.fillRect(x, y, w, h);

    }

    /**
     * The flag applies to every later multi-line text event until it is changed, because wrapLines
     * receives it on each draw.
     */
    public static void setWrapText(boolean wrap) {
        wrapText = wrap;
    }

    /**
     * Moves the cursor by delta bytes; a negative value steps back over bytes already read, as
     * writeBackEvent does.
     */
    private static void skip(int delta) {
        readPos += delta;
    }

    /**
     * Reads events until one whose operand equals targetOperand, leaving readPos just past it
     * and its fields loaded. With no match, readPos ends at the array length.
     */
    public static void seekEvent(int scriptIndex, int targetOperand) {
        // skip all events until targetOperand in operand
        readPos = 0;
        scriptData = scripts[scriptIndex];
        if (scriptOffsets == null) {
            scriptOffsets = new short[scripts.length << 1];
        }

        offsetX = scriptOffsets[scriptIndex << 1];
        offsetY = scriptOffsets[(scriptIndex << 1) + 1];

        int length = scriptData.length;

        while (readPos < length) {
            // Every case reads a full body, so the cursor is past the whole event when the operand
            // check runs.
            readEvent(0);
            switch (opcode) {
                case 0:
                    readEvent(1);
                    break;
                case 1:
                    readEvent(2);
                    break;
                case 2:
                    readEvent(3);
                    break;
                case 3:
                    readEvent(4);//string , draw text
                    break;
                case 4:
                    readEvent(5);
                    break;
                case 5:
                    readEvent(6);//fillrect
                    break;
                case 6:
                    readEvent(7);
                    break;
                case 7:
                    readEvent(8);//fill rect
                    break;
                case 8:
                    readEvent(9);//another script
                    break;
                case 9:
                    readEvent(10);//triangle
                    break;
                case 10:
                    readEvent(11);
                    break;
            }

            // check targetOperand
            if (operand == targetOperand) {
                break;
            }
        }
    }

    public static void loadScripts() {
        // Reads all the scripts in index order from one opened resource and then closes the
        // stream. This must run before any walk, because every walk indexes scripts.
        loadResource("/5");
        scripts = new byte[29][];
        for (int i = 0; i < scripts.length; i++) {
            scripts[i] = loadBytes(i);
        }
        closeStream();
    }

    /**
     * Writes one event body at readPos in the same order readEvent reads it, then skips the 2
     * trailing bytes.
     */
    private static void writeEvent(int part) {
        switch (part) {
            // Subtracts the offsets in place, so posX and posY hold the raw stored values after
            // this call.
            case 0:
                posX -= offsetX;
                posY -= offsetY;
                writeShort(posX);
                writeShort(posY);
                break;
            case 1:
                writeShort(spriteIndex);
                writeShort(animIndex);
                // Booleans are written back as 1 or 0, to match readEvent's test for 1.
                writeShort(visible ? 1 : 0);
                writeShort(colorIndex);
                writeShort(auxValue1);
                break;
            case 2:
                skip(2);
                break;
            case 4:
                writeShort(spriteIndex);
                writeShort(stringId);
                writeShort(visible ? 1 : 0);
                writeShort(useAltColor ? 1 : 0);
                writeShort(drawFlags);
                writeShort(anchorFlags);
                writeShort(colorIndex);
                writeShort(altColorIndex);
                writeShort(textIndex);
                break;
            case 5:
                writeShort(boxWidth);
                writeShort(boxHeight);
                writeShort(lineSpacingOverride);
                writeShort(spriteIndex);
                writeShort(stringId);
                writeShort(visible ? 1 : 0);
                writeShort(useAltColor ? 1 : 0);
                writeShort(drawFlags);
                writeShort(anchorFlags);
                writeShort(colorIndex);
                writeShort(altColorIndex);
                writeShort(textIndex);
                writeShort(firstLine);
                writeShort(lineCount);
                break;
            case 6:
                writeShort(visible ? 1 : 0);
                writeShort(boxWidth);
                writeShort(boxHeight);
                // The colour is split into four channel shorts, alpha first; >>> 24 keeps alpha in
                // 0 to 255, so 0xFF102030 writes 255, 16, 32 and 48.
                writeShort(color >>> 24);
                writeShort(color >> 16 & 0xFF);
                writeShort(color >> 8 & 0xFF);
                writeShort(color & 0xFF);
                break;
            case 7:
                writeShort(spriteIndex);
                writeShort(animIndex);
                writeShort(visible ? 1 : 0);
                writeShort(auxValue1);
                writeShort(auxValue2);
                break;
            case 8:
                writeShort(visible ? 1 : 0);
                writeShort(boxWidth);
                writeShort(boxHeight);
                writeShort(color >>> 24);
                writeShort(color >> 16 & 0xFF);
                writeShort(color >> 8 & 0xFF);
                writeShort(color & 0xFF);
                writeShort(bottomColor >>> 24);
                writeShort(bottomColor >> 16 & 0xFF);
                writeShort(bottomColor >> 8 & 0xFF);
                writeShort(bottomColor & 0xFF);
                // Leaves the reserved short and the short after it as they were.
                skip(4);
                break;
            case 9:
                writeShort(visible ? 1 : 0);
                writeShort(subScript);
                break;
            case 10:
                writeShort(triX1);
                writeShort(triY1);
                writeShort(triX2);
                writeShort(triY2);
                writeShort(triX3);
                writeShort(triY3);
                writeShort(color >>> 24);
                writeShort(color >> 16 & 0xFF);
                writeShort(color >> 8 & 0xFF);
                writeShort(color & 0xFF);
                writeShort(visible ? 1 : 0);
                break;
            case 11:
                writeShort(triX1);
                writeShort(triY1);
                writeShort(triX2);
                writeShort(triY2);
                writeShort(color >>> 24);
                writeShort(color >> 16 & 0xFF);
                writeShort(color >> 8 & 0xFF);
                writeShort(color & 0xFF);
                writeShort(visible ? 1 : 0);
                break;

        }
        skip(2);
    }

    /**
     * Loads one event part into the static fields. The part value selects the byte layout, and
     * reading with the wrong one misaligns every later event.
     */
    private static void readEvent(int part) {
        switch (part) {
            case 0:
                // The leading byte of each header is ignored.
                skip(1);
                opcode = readShort();
                operand = readShort();
                posX = readShort();
                posY = readShort();

                posX += offsetX;
                posY += offsetY;
                // Returns before the trailing skip, so the header is exactly 9 bytes.
                return;
            case 1:
                spriteIndex = readShort();
                animIndex = readShort();
                // Only a stored 1 counts as visible; 0, 2 and -1 all hide the event.
                visible = readShort() == 1;
                colorIndex = readShort();
                auxValue1 = readShort();
                break;
            case 2:
                boxWidth = readShort();
                boxHeight = readShort();
                break;
            case 4:
                spriteIndex = readShort();
                stringId = readShort();
                visible = readShort() == 1;
                useAltColor = readShort() == 1;
                drawFlags = readShort();
                anchorFlags = readShort();
                colorIndex = readShort();
                altColorIndex = readShort();
                textIndex = readShort();
                break;
            case 5:
                boxWidth = readShort();
                boxHeight = readShort();
                lineSpacingOverride = readShort();
                spriteIndex = readShort();
                stringId = readShort();
                visible = readShort() == 1;
                useAltColor = readShort() == 1;
                drawFlags = readShort();
                anchorFlags = readShort();
                colorIndex = readShort();
                altColorIndex = readShort();
                textIndex = readShort();
                firstLine = readShort();
                lineCount = readShort();
                break;
            case 6:
                visible = readShort() == 1;
                boxWidth = readShort();
                boxHeight = readShort();
                // Each channel is a short from 0 to 255 shifted into place, so 255, 16, 32 and 48
                // give 0xFF102030, which is negative as an int.
                color = (readShort() << 24)
                        | (readShort() << 16)
                        | (readShort() << 8)
                        | (readShort());
                usesAlpha = readShort() == 1;
                break;
            case 7:
                spriteIndex = readShort();
                animIndex = readShort();
                visible = readShort() == 1;
                auxValue1 = readShort();
                auxValue2 = readShort();
                break;
            case 8:
                visible = readShort() == 1;
                boxWidth = readShort();
                boxHeight = readShort();
                // top colour
                color = (readShort() << 24)
                        | (readShort() << 16)
                        | (readShort() << 8)
                        | (readShort());
                // bottom colour
                bottomColor = (readShort() << 24)
                        | (readShort() << 16)
                        | (readShort() << 8)
                        | (readShort());

                // reserved and the short after it fill the 4 bytes that writeEvent(8) skips over.
                reserved = readShort();
                readShort();
                break;
            case 9:
                visible = readShort() == 1;
                subScript = readShort();
                break;
            case 10:
                // Three points for opcode 9; the line case for opcode 10 reads only two.
                triX1 = readShort();
                triY1 = readShort();
                triX2 = readShort();
                triY2 = readShort();
                triX3 = readShort();
                triY3 = readShort();
                color = (readShort() << 24)
                        | (readShort() << 16)
                        | (readShort() << 8)
                        | (readShort());
                visible = readShort() == 1;
                break;
            case 11:
                triX1 = readShort();
                triY1 = readShort();
                triX2 = readShort();
                triY2 = readShort();
                color = (readShort() << 24)
                        | (readShort() << 16)
                        | (readShort() << 8)
                        | (readShort());
                visible = readShort() == 1;
                break;
        }
        // Every part except the header ends with 2 bytes that are skipped unread.
        skip(2);
    }
}
