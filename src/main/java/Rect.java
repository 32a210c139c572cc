/**
 * Holds a tagged rectangle with an exclusive point test. The static fillPixels fills a row-major
 * width by height ARGB buffer with one color whose alpha is constant, ramped or faded, depending
 * on mode.
 */
public class Rect
{
    public int x;
    public int y;
    public int height;
    public int width;
    public int tag;

    public Rect()
    {
    }

    Rect(int x, int y, int width, int height, int tag)
    {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.tag = tag;
    }

    // Fills an ARGB buffer with the given color, using the mode to pick the alpha (or color) gradient
    public static final void fillPixels(int[] pixels, int width, int height, int fadeLength, int color, int endColor, int ignored, int
                                        alpha, int mode)
    {
        // A null buffer is a no-op; otherwise it must hold at least width times height ints, and
        // modes other than 0, 1, 2, 3 and 5 leave it unchanged.
        if(pixels == null)
            return;
        if(mode == 0)
        {
            for(int row = 0; row < height; row++)
            {
                for(int col = 0; col < width; col++)
                    pixels[row * width + col] = 0 | color;
            }
        }
        else
        if(mode == 1)
        {
            for(int row = 0; row < height; row++)
            {
                for(int col = 0; col < width; col++){
                    // Alpha rises linearly from 0 at col 0 to alpha at col fadeLength and then
                    // stays there; with alpha 255 and fadeLength 10, col 5 gets 127. The alpha is
                    // ORed onto color, so any alpha bits already in color are merged in, and a
                    // fadeLength of 0 throws ArithmeticException at col 0.
                    pixels[row * width + col] = ((col <= fadeLength ? Math.abs((0 + (alpha * col) / fadeLength)) : alpha)) << 24 | color;
                }
            }

        } else
        if(mode == 2)
        {
            for(int row = 0; row < height; row++)
            {
                // Alpha ramps across the whole width as alpha * col / width; with width 100 and
                // alpha 200, col 50 gets 100.
                for(int col = 0; col < width; col++)
                    pixels[row * width + col] = Math.abs((0 + (alpha * col) / width)) << 24 | color;
            }

        } else
        if(mode == 5)
        {
            for(int row = 0; row < height; row++)
            {
                for(int col = 0; col < width; col++){
                    // The weight (height - col) / height is 1 at col 0, which gives full alpha and
                    // endColor's channels, and falls toward 0 and color as col nears height; with
                    // height 10, col 5 gets half alpha and channels midway.
                    int pixelAlpha = Math.abs(0 + alpha * (height - col) / height);
                    int red = (color >> 16) & 0xff;
                    int green = (color >> 8) & 0xff;
                    int blue = color & 0xff;
                    int endRed = ((endColor >> 16) & 0xff);
                    int endGreen = ((endColor >> 8) & 0xff);
                    int endBlue = (endColor & 0xff);
                    pixels[row * width + col] = pixelAlpha << 24 | 
                            (Math.abs(red + ((endRed - red) * (height - col) / height)) << 16 |
                            Math.abs(green + ((endGreen - green) * (height - col) / height)) << 8 |
                             Math.abs(blue + ((endBlue - blue) * (height - col) / height)));
                }
            }
        } 
        else
            if(mode == 3)
            {
                for(int row = 0; row < height; row++)
                {
                    // Alpha fades in over the first fadeLength columns and out over the last
                    // fadeLength; with width 100 and fadeLength 10, col 95 gets alpha * 5 / 10.
                    for(int col = 0; col < width; col++)                        
                        pixels[row * width + col] = (((col <= fadeLength ? Math.abs((0 + (alpha * col) / fadeLength)) : col >= width - fadeLength ? Math.abs((0 + ((alpha * (width - col)) / fadeLength)))
                                : alpha)) << 24) | color;
                    
                }

            }
    }

    /**
     * Edges are exclusive: with x 0 and width 10, only x from 1 to 9 counts.
     */
    public boolean contains(int x, int y) 
    {
        return (x > this.x && x < this.x+this.width && y > this.y && y < this.y+this.height);
    }
}
