/*
 * Checks the engine's drawing routines against game data loaded once before all tests. Each test
 * draws into its own image or changes the engine's static state. Tests that change shared state
 * put it back: the screen translation, the sprite buffer and the effect settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's drawing that the screens rest on, on the shipped data. The MIDlet loads the data
 * and is then quit from its menu, so no frame draws in between.
 */
public class ScreenDrawingTest {

    @BeforeClass
    public static void loadTheGame() {
        Emulator.startAndQuit();
    }

    @Test
    public void textAndImageRegionsLandWhereTheyAreAsked() {
        Image target = Image.createImage(200, 100);
        Graphics g = target.getGraphics();
        GameEngine.setGraphics(g);
        g.setColor(0);
        GameEngine.drawText("WWWW", 100, 50, 0);
        // A new mutable image is white, so the corner staying 0xFFFFFF shows the text did not land
        // at the origin.
        assertEquals(0xFFFFFF, Emulator.pixel(target, 2, 2));
        boolean drawn = false;
        // Any black pixel in the 30 by 15 box below and right of (100,50) passes, so exact glyph
        // shapes don't matter.
        for (int x = 100; x < 130; x++) {
            for (int y = 50; y < 65; y++) {
                drawn |= Emulator.pixel(target, x, y) == 0;
            }
        }
        assertTrue(drawn);

        // The lower half of a red over blue image.
        Image source = Image.createImage(10, 20);
        Graphics paint = source.getGraphics();
        paint.setColor(0xFF0000);
        paint.fillRect(0, 0, 10, 10);
        paint.setColor(0x0000FF);
        paint.fillRect(0, 10, 10, 10);
        // The source rectangle at (0,10), 10 by 10, is drawn at (0,0). Target (5,5) gets blue, and
        // (5,15), below the ten copied rows, stays white.
        GameEngine.drawRegionClipped(source, 0, 10, 10, 10, 0, 0, 0, 0);
        assertEquals(0x0000FF, Emulator.pixel(target, 5, 5));
        assertEquals(0xFFFFFF, Emulator.pixel(target, 5, 15));
    }

    @Test
    public void pixelsOffTheScreenLeaveTheTranslationAsItWas() {
        GameEngine.setGraphics(null);
        Graphics screen = GameEngine.graphics;
        screen.translate(10, 20);
        // The 4 by 4 block at (2000,2000) is far off any screen; afterwards the (10,20)
        // translation set above must read back unchanged.
        GameEngine.drawPixels(screen, new int[16], 0, 4, 2000, 2000, 4, 4, false, true, 0);
        assertEquals(10, screen.getTranslateX());
        assertEquals(20, screen.getTranslateY());
        // Undoing the translation leaves the shared screen graphics as later tests expect.
        screen.translate(-10, -20);
    }

    @Test
    public void aClipInsideTheSpriteBufferIsTheOverlap() {
        SpriteSheet.targetPixels = new int[1];
        GameEngine.setClipRect(null, 10, 10, 100, 100);
        // Intersecting (10,10,100,100) with (50,20,100,50): x runs from 50 to min(110,150)=110,
        // width 60; y from 20 to min(110,70)=70, height 50.
        GameEngine.clipRect(null, 50, 20, 100, 50);
        SpriteSheet.targetPixels = null;
        assertEquals(50, SpriteSheet.clipX);
        assertEquals(20, SpriteSheet.clipY);
        assertEquals(60, SpriteSheet.clipWidth);
        assertEquals(50, SpriteSheet.clipHeight);
    }

    @Test
    public void aFrameRenderedAtHalfScaleIsHalfAsLarge() {
        SpriteSheet sheet = Game.sprites[GameScreen.TRAFFIC_SPRITE];
        GameEngine.enableEffect(11, true);
        GameEngine.effectConfig[11][1] = 50;
        Image image = sheet.renderFrame(0, 0);
        GameEngine.initEffectConfig();
        // Integer halving, so a 63-wide frame would expect 31.
        assertEquals(sheet.getBoundsWidth(0) / 2, image.getWidth());
        assertEquals(sheet.getBoundsHeight(0) / 2, image.getHeight());
    }

    @Test
    public void aNestedScriptIsDrawnAtItsParentsOffset() {
        Image target = Image.createImage(640, 360);
        ScriptPlayer.renderScript(target.getGraphics(), GameScreen.SCRIPT_MENU, 0, 20);
        // The backdrop's bottom band starts 20 lower, at 320.
        assertTrue(Emulator.pixel(target, 5, 310) != 0x303030);
        assertEquals(0x303030, Emulator.pixel(target, 5, 330));
    }

    @Test
    public void longTextWrapsIntoAsManyLinesAsItNeeds() {
        StringBuilder text = new StringBuilder();
        for (int word = 0; word < 80; word++) {
            text.append("word ");
        }
        short[] lines = ScriptPlayer.sprites[0].wrapLines(text.toString(), 60, false);
        // At width 60 each five-character word takes its own line, so lines[0], the count, is 80.
        assertEquals(80, lines[0]);
    }
}
