/*
 * Renders text and frames for a SpriteSheet subclass. drawText copies a StringBuffer into one
 * static 320-char buffer, shared by every instance, and passes it to the inherited char-array
 * drawText. cacheFrames fills renderedImages for one palette, creating the arrays on first use,
 * and setFrameFromPixels builds a frame image from ARGB pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer extends SpriteSheet
{

    private static char charBuffer[] = new char[320];
    private boolean ready2;

    public TextRenderer()
    {
        ready2 = false;
    }

    final void drawText(Graphics graphics, StringBuffer textBuffer, int x, int y, int anchor)
    {
        // Zeroing clears characters left by a longer earlier string; text longer than 320 chars
        // makes getChars throw.
        for(int i = 0; i < charBuffer.length; i++)
            charBuffer[i] = 0;

        textBuffer.getChars(0, textBuffer.length(), charBuffer, 0);
        drawText(graphics, null, charBuffer, x, y, anchor, true);

    }

    @Override
    final void cacheFrames(int palette, int firstFrame, int lastFrame)
    {
        int itemCount = getItemCount();
        // A lastFrame of -1, or one past the end, means up to the last item.
        if(lastFrame == -1 || lastFrame >= itemCount)
            lastFrame = itemCount - 1;
        if(renderedImages == null)
            renderedImages = new Image[paletteCount][];
        if(renderedImages[palette] == null)
            renderedImages[palette] = new Image[itemCount];
        for(int frame = firstFrame; frame <= lastFrame; frame++)
        {
            renderedImages[palette][frame] = renderFrame(frame, palette);
        }

    }

    @Override
    public final void setFrameFromPixels(int[] pixels, int w, int h, int palette, int frame){
        int dataLen = w * h;

        // Alpha handling is requested only if some pixel among the first w * h is not fully
        // opaque.
        boolean hasTransparency = false;
        for(int i = 0; i < dataLen; i++)
            if((pixels[i] & 0xFF000000) != 0xFF000000){
                hasTransparency = true;
                break;
            }

        imageCache[palette][frame] = GameEngine.createRgbImage(pixels, w, h, hasTransparency);
    }
}
