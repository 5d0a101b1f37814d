import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the packaged suite in MicroEmulator without a window, as the README's start command does,
 * and plays it like a person: keys through the display access, and the screen read each frame from
 * the mutable Image that the emulator paints the current Displayable into.
 */
final class Handset {
    /**
     * Arrows, select and soft keys use negative codes. Digit keys are passed as their characters,
     * such as '2' or '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int WIDTH = 176, HEIGHT = 220;

    /** One emulator serves every start in the test run, as one phone does. */
    static final NoUiDisplayComponent display = new NoUiDisplayComponent();
    /**
     * This is declared after display because emulator() hands display to the context and adds the
     * repaint listener to it, so display must already be set.
     */
    static final Common emulator = emulator();
    /**
     * The Handset that receives every repaint. The constructor sets it before the MIDlet starts,
     * so the first frames reach the new instance.
     */
    static Handset current;
    final MIDlet midlet;
    private int[] screen;
    /** The first frame the phone showed. */
    int[] splash;
    private long frames;
    private int traceX = -1, traceY;
    /** The colours that one pixel took, frame by frame, since trace was called. */
    final List<Integer> trace = new ArrayList<>();
    /**
     * Starting at -10 makes the first key wait only the minimum: -10 + 6 - 0 is below 1, so
     * Math.max gives 1 tick.
     */
    private long lastSelect = -10;

    private static Common emulator() {
        EmulatorContext context = new EmulatorContext() {
            private final J2SEInputMethod input = new J2SEInputMethod();
            private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final J2SEFontManager fonts = new J2SEFontManager();
            public org.microemu.DisplayComponent getDisplayComponent() { return display; }
            public org.microemu.device.InputMethod getDeviceInputMethod() { return input; }
            public org.microemu.device.DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                // Resources come from the running MIDlet's class, so they resolve against the
                // suite's jar.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/adventure.jar",
                "GameMIDlet", "--propertiesjad", "target/adventure.jad"));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        display.addDisplayRepaintListener(image -> current.frame(image));
        return emulator;
    }

    private Handset() {
        current = this;
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the suite on a phone whose record stores are new. */
    static Handset start() {
        // With the stores deleted, every start begins without a saved record, as the fresh-store
        // assertions expect.
        emulator.getRecordStoreManager().deleteStores();
        return new Handset();
    }

    /** Starts the suite again on the same record stores, as the next start on the phone. */
    Handset restart() {
        stop();
        return new Handset();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Called after the emulator painted the current Displayable into its mutable screen image. */
    private synchronized void frame(Image image) {
        // A new array for each frame, so a screen a predicate is reading is never overwritten, and
        // splash keeps the first one.
        int[] rgb = new int[WIDTH * HEIGHT];
        image.getRGB(rgb, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        screen = rgb;
        if (splash == null) splash = rgb;
        // Only a change of colour is added, so repeated frames collapse: red, red, green becomes
        // red, green.
        if (traceX >= 0 && (trace.isEmpty() || trace.get(trace.size() - 1) != pixel(traceX, traceY)))
            trace.add(pixel(traceX, traceY));
        frames++;
        // This wakes ticks and waitFor, which wait on this object.
        notifyAll();
    }

    /** Waits for n more frames; the game paints once a tick. */
    synchronized void ticks(int n) {
        long until = frames + n;
        // One deadline of 20 seconds covers any n.
        long deadline = System.currentTimeMillis() + 20000;
        while (frames < until) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the game stopped painting");
            // The 200 ms timeout lets the deadline be checked even when no frame arrives.
            try { wait(200); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until the screen shows what the test looks for, at most the given seconds. */
    synchronized void waitFor(String what, int seconds, Predicate<Handset> shown) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        // Until the first frame the screen is null, and no predicate runs on it.
        while (screen == null || !shown.test(this)) {
            if (System.currentTimeMillis() > deadline) {
                save("target/not-shown.png");
                throw new AssertionError("not shown: " + what + " (the screen is in target/not-shown.png)");
            }
            try { wait(200); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    void save(String file) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(WIDTH, HEIGHT,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, WIDTH, HEIGHT, screen, 0, WIDTH);
        try {
            javax.imageio.ImageIO.write(image, "png", new java.io.File(file));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    synchronized void trace(int x, int y) {
        traceX = x;
        traceY = y;
        trace.clear();
    }

    int pixel(int x, int y) {
        // The mask drops alpha, so pixels compare with plain 0xRRGGBB constants.
        return screen[y * WIDTH + x] & 0xFFFFFF;
    }

    /** A fingerprint of a screen area, to see whether it changed. */
    int area(int x, int y, int w, int h) {
        // Same scheme as List.hashCode, with overflow wrapping. Equal fingerprints stand for equal
        // pictures, though two different areas can collide.
        int hash = 1;
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++) hash = hash * 31 + pixel(i, j);
        return hash;
    }

    /** Whether any pixel of the area has the colour. */
    boolean shows(int x, int y, int w, int h, int rgb) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++) if (pixel(i, j) == rgb) return true;
        return false;
    }

    /** Presses and releases a key between two ticks. */
    void press(int key) {
        hold(key, 0);
    }

    /**
     * Holds a key down for the given ticks, then releases it. After a select or soft key the game
     * takes no key for four ticks, so a key waits that out first.
     */
    void hold(int key, int ticks) {
        // The digit 5 is treated like select here.
        boolean guarded = key == SELECT || key == SOFT_LEFT || key == SOFT_RIGHT || key == '5';
        // Waits until 6 frames after the last guarded release, and at least one frame. With
        // lastSelect 100 and frames 102 that is 4 ticks.
        ticks((int) Math.max(1, lastSelect + 6 - frames));
        pause();
        access().keyPressed(key);
        if (ticks > 0) {
            ticks(ticks);
            pause();
        }
        access().keyReleased(key);
        // The release's frame count starts the next guard.
        if (guarded) lastSelect = frames;
        // Two more frames let the game see the release before the caller checks the screen.
        ticks(2);
    }

    /** Sends keys in the middle of the game's sleep, away from the end of its pass. */
    private static void pause() {
        try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    Object field(String name) {
        try {
            // Fields are looked up on the current Displayable, not on the MIDlet.
            Object screen = access().getCurrent();
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void stop() {
        try {
            java.lang.reflect.Field running = midlet.getClass().getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(midlet, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // the game thread ends the MIDlet when it sees the flag; the next start waits for that
        long deadline = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < deadline) pause();
    }
}
