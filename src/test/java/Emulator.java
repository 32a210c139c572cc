import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts GloftFGT2 in MicroEmulator's Headless mode and acts as its user: keys and the screen.
 */
final class Emulator {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    /**
     * Where GameEngine keeps the fire key's state.
     */
    static final int FIRE_INDEX = 5;

    static void start(String... options) {
        String[] args = new String[options.length + 6];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--appclassloader", "system", "--resizableDevice", "640", "360", "GloftFGT2"},
                0, args, options.length, 6);
        Headless.main(args);
        waitFor("the main menu", 30000, () -> GameScreen.screen == GameScreen.MENU);
    }

    /**
     * Starts, so the data is loaded, then quits from the menu, so that no frame runs while a test
     * calls the game's code itself.
     */
    static void startAndQuit() {
        start();
        press(UP);
        GloftFGT2.engine.keyPressed(FIRE);
        waitFor("the engine to stop", 5000, () -> GameEngine.keyState == null);
    }

    /**
     * Starts with a record store in files under a new home folder, which it returns.
     */
    static File startWithFileStore() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        start("--rms", "file");
        return home;
    }

    /**
     * Starts the MIDlet afresh in another JVM on the record store under home and returns what
     * its menu shows: the sound and units settings and the best result.
     */
    static String restart(File home) throws Exception {
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "Emulator").redirectErrorStream(true).start();
        String shown = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("MENU ")) {
                    shown = line.substring(5);
                }
            }
        }
        assertEquals(0, child.waitFor());
        return shown;
    }

    public static void main(String[] args) {
        start("--rms", "file");
        frames(3);
        System.out.println("MENU sound " + (SoundPlayer.masterVolume != 0) + ", mph " + GameScreen.useMph
                + ", " + ScriptPlayer.texts[GameScreen.TEXT_BEST]);
        System.exit(0);
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the given number of frames to be drawn.
     */
    static void frames(int count) {
        int end = GameEngine.frameCount + count;
        waitFor(count + " frames", 10000, () -> GameEngine.frameCount >= end);
    }

    static void hold(int keyCode) {
        GloftFGT2.engine.keyPressed(keyCode);
        frames(2);
    }

    static void release(int keyCode) {
        GloftFGT2.engine.keyReleased(keyCode);
        frames(2);
    }

    /**
     * A key pressed for two frames, then let go.
     */
    static void press(int keyCode) {
        hold(keyCode);
        release(keyCode);
    }

    static int pixel(int x, int y) {
        return pixel(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), x, y);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
