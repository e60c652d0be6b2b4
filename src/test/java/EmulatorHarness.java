import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet headless, in-process, in MicroEmulator with src/main/resources/device.xml.
 * The MIDlet is loaded by MicroEmulator's MIDlet class loader (so "".getClass().getResourceAsStream works):
 * reach its classes only through reflection (field, call), never by their type in test code.
 */
public class EmulatorHarness implements EmulatorContext {
    static { System.setProperty("java.awt.headless", "true"); }

    public final List<String> platformRequests = new ArrayList<String>();
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    public MIDlet midlet;

    /** A fresh in-memory record store; pass the same one to start() again to keep data across a restart. */
    public static RecordStoreManager newRms() { return new MemoryRecordStoreManager(); }

    /** Creates the MIDlet and calls its startApp(), as the phone does. */
    public static EmulatorHarness start(String midletClass, RecordStoreManager rms) {
        EmulatorHarness h = new EmulatorHarness();
        Common emulator = new Common(h);
        emulator.setRecordStoreManager(rms);
        emulator.initParams(new ArrayList<String>(Arrays.asList("--device", "./device.xml", midletClass)), null, J2SEDevice.class);
        emulator.initMIDlet(true);
        h.midlet = MIDletBridge.getCurrentMIDlet();
        if (h.midlet == null || !h.midlet.getClass().getName().equals(midletClass)) throw new IllegalStateException("MIDlet not started");
        if (h.display() != null) { h.sync(); h.sync(); } // Display.setCurrent() takes effect on the event thread
        return h;
    }

    private MIDletAccess access() { return MIDletBridge.getMIDletAccess(midlet); }
    private DisplayAccess display() { return access().getDisplayAccess(); }

    public Displayable current() { DisplayAccess d = display(); return d == null ? null : d.getCurrent(); }
    public Canvas canvas() { return (Canvas) current(); }

    /** Key codes as the device sends them: -21/-22 soft keys, -1..-4 arrows, -5 select, '0'..'9', '*', '#'. */
    public void press(int keyCode) { display().keyPressed(keyCode); sync(); }
    public void release(int keyCode) { display().keyReleased(keyCode); sync(); }

    /** Waits until the MIDlet's event thread has handled everything queued so far (keys, paints, notifies). */
    public void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
        try { done.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Window minimized: MicroEmulator calls pauseApp() alone. */
    public void pause() { access().pauseApp(); sync(); }
    /** Window restored: MicroEmulator calls startApp() alone; then what that queued on the event thread has run. */
    public void resume() throws Exception { access().startApp(); sync(); sync(); }
    /** Phone quits the MIDlet: destroyApp(true) unless the game quits by itself (screen 19), then awaitEnd(). */
    public void destroy() throws Exception {
        if (i("phase") != 19) access().destroyApp(true);
        awaitEnd();
    }
    /** Waits (up to 5 s) until no thread runs GameWorld.run (which ends with destroyApp). */
    public static void awaitEnd() throws InterruptedException {
        for (int t = 0; t < 500 && inGameLoop(); t++) Thread.sleep(10);
    }
    static boolean inGameLoop() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st) if (e.getClassName().equals("GameWorld") && e.getMethodName().equals("run")) return true;
        return false;
    }

    /** Last frame painted headless (what the screen shows), 240x320. */
    public BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }

    /** A class of the MIDlet's own loader, e.g. load("GameWorld"). */
    public Class<?> load(String className) throws ClassNotFoundException {
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    /** Polls a static field of a MIDlet class until it equals the expected value (or 10 s pass); returns the last value. */
    public Object await(String className, String name, Object expected) throws Exception {
        Class<?> c = load(className);
        Object v = field(c, name);
        for (long end = System.currentTimeMillis() + 10000; !expected.equals(v) && System.currentTimeMillis() < end; v = field(c, name)) {
            Thread.sleep(20);
        }
        return v;
    }

    // KoDHX: its GameWorld's static fields and methods, its boot and its keys.
    private static final int OK = -21, BACK = -22, FIRE = -5;
    private Class<?> gw;
    public Class<?> gw() throws ClassNotFoundException { return gw != null ? gw : (gw = load("GameWorld")); }
    public Object f(String n) throws Exception { return field(gw(), n); }
    public int i(String n) throws Exception { return ((Number) f(n)).intValue(); }
    public int[] ints(String n) throws Exception { return (int[]) f(n); }
    public int[] items() throws Exception { return Arrays.copyOf(ints("menuItems"), i("menuItemCount")); }
    public void set(String n, Object v) throws Exception { setField(gw(), n, v); }
    public Object call(String name, Object... args) throws Exception {
        for (Method m : gw().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) { m.setAccessible(true); return m.invoke(null, args); }
        throw new NoSuchMethodException(name);
    }
    public int calli(String name, Object... args) throws Exception { return ((Number) call(name, args)).intValue(); }
    /** Asserts that the GameWorld field reaches the value within 10 s. */
    public void await(String n, int v) throws Exception { assertEquals(n, v, ((Number) await("GameWorld", n, v)).intValue()); }

    /** Waits (up to 10 s, or until the game quits) for n more frames: frameCounter counts them, restarting on some screens. */
    public void frames(int n) throws Exception {
        int last = i("frameCounter");
        for (long end = System.currentTimeMillis() + 10000; n > 0 && i("phase") != 19 && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            int c = i("frameCounter");
            if (c != last) { n -= c > last ? c - last : 1; last = c; }
        }
    }
    /** Waits (up to 30 frames) for the soft key label of OK or BACK: menus take OK, FIRE and BACK only once labelled. */
    public void labelled(int code) throws Exception {
        String side = code == OK ? "leftSoftKey" : code == BACK ? "rightSoftKey" : null;
        for (int t = 0; t < 30 && side != null && i(side) == -1; t++) frames(1);
    }
    /**
     * A key as the player presses it: waits for its label (not on the logo's sound prompt or the exit image, which
     * take OK and BACK unlabelled) and for a new frame (a screen takes keys from its second frame on), presses,
     * holds it until a frame has taken it (keyHeld, a one-frame edge, is back to 0), lets go and waits a frame.
     */
    public void key(int code) throws Exception {
        if (i("phase") != 0 && i("phase") != 18) labelled(code);
        frames(1);
        press(code);
        for (int t = 0; t < 300 && i("keyHeld") != 0; t++) Thread.sleep(10);
        release(code);
        frames(1);
    }
    public void keys(int code, int n) throws Exception { for (int k = 0; k < n; k++) key(code); }

    /** Starts KoDHX and waits for the logo's sound prompt. */
    public static EmulatorHarness boot(RecordStoreManager rms) throws Exception {
        EmulatorHarness h = start("KoDHX", rms);
        h.await("state", 111);
        return h;
    }
    /** Answers the sound prompt (OK: on, BACK: off), waits for the title, opens the main menu, waits for its bar. */
    public void toMenu(int answer) throws Exception {
        key(answer);
        await("phase", 4);
        await("state", 2);
        key(FIRE);
        await("phase", 5);
        await("state", 3);
    }

    /** Reads a field (static if target is a Class, else of that object), searching superclasses. */
    public static Object field(Object target, String name) throws Exception { return findField(target, name).get(target); }
    public static void setField(Object target, String name, Object value) throws Exception { findField(target, name).set(target, value); }
    private static Field findField(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { }
        }
        throw new NoSuchFieldException(name);
    }

    // EmulatorContext
    public DisplayComponent getDisplayComponent() { return displayComponent; }
    public InputMethod getDeviceInputMethod() { return inputMethod; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fontManager; }
    public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
    public boolean platformRequest(String url) { platformRequests.add(url); return false; }
}
