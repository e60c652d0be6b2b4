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
    public void key(int keyCode) { press(keyCode); release(keyCode); }

    /** Waits until the MIDlet's event thread has handled everything queued so far (keys, paints, notifies). */
    public void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
        try { done.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Incoming call: hideNotify() on the current Canvas, then pauseApp(). */
    public void pause() { notifyCanvas("hideNotify"); access().pauseApp(); }
    /** Back from the call: startApp(), then showNotify() on the current Canvas. */
    public void resume() throws Exception { access().startApp(); notifyCanvas("showNotify"); }
    /** Phone quits the MIDlet: destroyApp(true) and the display is torn down. */
    public void destroy() throws Exception { access().destroyApp(true); }

    private void notifyCanvas(String method) {
        final Displayable d = current();
        if (!(d instanceof Canvas)) return;
        try {
            final Method m = Canvas.class.getDeclaredMethod(method);
            m.setAccessible(true);
            display().getDisplay().callSerially(new Runnable() {
                public void run() { try { m.invoke(d); } catch (Exception e) { throw new RuntimeException(e); } }
            });
            sync();
        } catch (NoSuchMethodException e) { throw new RuntimeException(e); }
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
