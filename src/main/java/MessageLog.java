/*
 * Keeps the 16 most recent log messages, newest first. Once show() has run, drawMessages paints
 * them over a filled background, from the bottom of a 240 by 320 area upward, and advances a
 * shared scroll counter on each call so that over-wide lines slide left.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageLog
{
    private static int scrollOffset;
    private static int screenHeight = 320;
    private static int screenWidth = 240;
    private static String[] messages = new String[16];
    private static boolean enabled = false;
    private static int textColor = 0xf0f0f0;
    
    static void show()
    {
        enabled = true;
        scrollOffset = 0;
    }

    static void logException(Exception e)
    {
        addMessage(e.toString());
        e.printStackTrace();
    }

    /**
     * The oldest entry, in messages[15], falls off; entries are not removed in any other way.
     */
    static void addMessage(String s)
    { 
        // messages[15] = messages[14]; ...
        for (int i = messages.length - 1; i > 0; i--)
            messages[i] = messages[i - 1];
        messages[0] = s;
    }

    /**
     * Returns false and draws nothing until show() has run; after that it paints on every call and
     * returns true.
     */
    static boolean drawMessages(Graphics g)
    {
        if (enabled == false) {
            return false;
        }
        
        int y;
        int x;
        
        // fill background
        g.setColor(0xf0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        // Rows are spaced by the default font, the one the messages are drawn in below.
        int rowHeight = Font.getDefaultFont().getHeight();
        // Index 0, the newest, lands on the bottom row; with a 16-pixel font the first row starts
        // at y 303.
        y = screenHeight - 1 - rowHeight;
                
        g.setColor(textColor);
        g.setFont(Font.getDefaultFont());
        Font f = g.getFont();
        int len;
        
        for (int i = 0; i < messages.length; i++) {
            String s = messages[i];
            len = (s==null) ? 0 : f.stringWidth(s);
            
            // Lines wider than 240 pixels start at the right edge, move 60/16 pixels per call and
            // wrap after len + 240 pixels; at scrollOffset 32 the line starts at x 120.
            if (len > screenWidth) {
                // scroll left
                x = screenWidth - (scrollOffset * (screenWidth / 4) / 16) % (len + screenWidth);
            }
            else {
                x = 1;
            }  
            
            if (s != null)
                g.drawString(s, x, y, 0);
            
            // Empty slots still take a row, so later messages keep their positions.
            y -= rowHeight;
        }
        
        scrollOffset++;
                
        return true;
    }

    static void log(String s)
    {
        addMessage(s);
    }
}
