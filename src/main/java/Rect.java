/**
 * Plain mutable rectangle with a free-use tag.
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
    public static final void fillPixels(int[] palettePtr, int width, int height, int fadeLength, int color, int endColor, int ignored, int
                                        alpha, int pos)
    {
        // The buffer is row-major and needs at least width * height entries. A mode other than 0,
        // 1, 2, 3 or 5 writes nothing.
        if(palettePtr == null)
            return;
        if(pos == 0)
        {
            // Any alpha here comes only from the top byte of color.
            for(int row = 0; row < height; row++)
            {
                for(int col = 0; col < width; col++)
                    palettePtr[row * width + col] = 0 | color;
            }
        }
        else
        if(pos == 1)
        {
            // Alpha ramps from 0 at column 0 to alpha at column fadeLength and stays flat after
            // that. With alpha 255 and fadeLength 10, column 5 gets 127. fadeLength must be
            // nonzero, because column 0 always divides by it.
            for(int row = 0; row < height; row++)
            {
                for(int col = 0; col < width; col++){
                    palettePtr[row * width + col] = ((col <= fadeLength ? Math.abs((0 + (alpha * col) / fadeLength)) : alpha)) << 24 | color;
                }
            }

        } else
        if(pos == 2)
        {
            // The ramp spans the full width and never reaches alpha. With width 4 and alpha 255
            // the columns get 0, 63, 127, 191.
            for(int row = 0; row < height; row++)
            {
                for(int col = 0; col < width; col++)
                    palettePtr[row * width + col] = Math.abs((0 + (alpha * col) / width)) << 24 | color;
            }

        } else
        if(pos == 5)
        {
            for(int row = 0; row < height; row++)
            {
                for(int col = 0; col < width; col++){
                    // Both alpha and the color blend use column against height. Column 0 gives
                    // full alpha and endColor, and column == height gives color at alpha 0. With
                    // height 100, column 25 weighs endColor by 75/100.
                    int pixelAlpha = Math.abs(0 + alpha * (height - col) / height);
                    int v0 = (color >> 16) & 0xff;
                    int v1 = (color >> 8) & 0xff;
                    int v2 = color & 0xff;
                    int v0_ = ((endColor >> 16) & 0xff);
                    int v1_ = ((endColor >> 8) & 0xff);
                    int v2_ = (endColor & 0xff);
                    // Alpha is expected in 0..255; higher bits are lost in the shift.
                    palettePtr[row * width + col] = pixelAlpha << 24 | 
                            (Math.abs(v0 + ((v0_ - v0) * (height - col) / height)) << 16 |
                            Math.abs(v1 + ((v1_ - v1) * (height - col) / height)) << 8 |
                             Math.abs(v2 + ((v2_ - v2) * (height - col) / height)));
                }
            }
        } 
        else
            if(pos == 3)
            {
                // Fades in over the first columns and out over the last fadeLength columns, with
                // full alpha between. Where the two ranges overlap, the fade-in test wins.
                for(int row = 0; row < height; row++)
                {
                    for(int col = 0; col < width; col++)                        
                        palettePtr[row * width + col] = (((col <= fadeLength ? Math.abs((0 + (alpha * col) / fadeLength)) : col >= width - fadeLength ? Math.abs((0 + ((alpha * (width - col)) / fadeLength)))
                                : alpha)) << 24) | color;
                    
                }

            }
    }

    /**
     * Bounds are strict, so points on an edge count as outside.
     */
    public boolean contains(int x, int y) 
    {
        return (x > this.x && x < this.x+this.width && y > this.y && y < this.y+this.height);
    }
}
