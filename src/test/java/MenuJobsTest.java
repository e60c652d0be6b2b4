import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** From the logo to the main menu, options, help, about, reset, exit and the link (jobs J1, J2, J18-J23). */
public class MenuJobsTest {
    static final int OK = -21, BACK = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final String STORE = "/kodhx_cn.rms";
    EmulatorHarness h;
    Class<?> gw;

    @After
    public void stop() throws Exception {
        if (h != null) h.destroy();
        for (int t = 0; t < 500 && inGameLoop(); t++) Thread.sleep(10);
    }
    static boolean inGameLoop() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st) if (e.getClassName().equals("GameWorld") && e.getMethodName().equals("run")) return true;
        return false;
    }

    /** Starts the MIDlet and waits for the sound prompt of the logo screen. */
    void boot(byte[] save) throws Exception {
        h = EmulatorHarness.start("KoDHX", EmulatorHarness.newRms());
        gw = h.load("GameWorld");
        if (save != null) {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            rs.addRecord(save, 0, save.length);
            rs.closeRecordStore();
        }
        await("state", 111);
    }
    /** Answers the prompt, waits for the title, opens the main menu and waits for its bar to rise. */
    void toMenu(int answer) throws Exception {
        key(answer);
        await("phase", 4);
        key(FIRE);
        await("phase", 5);
        await("state", 3);
    }
    void toOptions() throws Exception { toMenu(OK); key(DOWN); key(FIRE); await("phase", 6); await("state", 2); }

    Object f(String n) throws Exception { return EmulatorHarness.field(gw, n); }
    int i(String n) throws Exception { return ((Number) f(n)).intValue(); }
    int[] items() throws Exception { return Arrays.copyOf((int[]) f("menuItems"), i("itemTotal")); }
    void await(String n, int v) throws Exception { assertEquals(n, v, ((Number) h.await("GameWorld", n, v)).intValue()); }
    /** Holds the key until a frame has taken it (isHeld is a one-frame edge), then lets go. */
    void key(int code) throws Exception {
        int frame = i("coins");
        for (int t = 0; t < 300 && i("coins") == frame; t++) Thread.sleep(5);
        Thread.sleep(20); // pressed between frames, not during one
        h.press(code);
        for (int t = 0; t < 300 && i("keyHeld") != 0; t++) Thread.sleep(10);
        h.release(code);
        Thread.sleep(30);
    }
    void keys(int code, int n) throws Exception { for (int k = 0; k < n; k++) key(code); }
    byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        try { return rs.getNumRecords() == 0 ? null : rs.getRecord(1); } finally { rs.closeRecordStore(); }
    }
    /** Whether the title's hint area (string 0 at y 295) shows light text pixels now. */
    boolean hintShown() {
        BufferedImage s = h.screen();
        for (int y = 295; y < 315; y++) for (int x = 60; x < 180; x++) if ((s.getRGB(x, y) & 0xff) > 0xc0) return true;
        return false;
    }

    @Test
    public void j1LogoPromptLoadingTitleAndAMainMenuWhoseCursorWraps() throws Exception {
        boot(null);
        assertEquals(0, i("phase"));
        key(OK);
        await("phase", 2);
        await("phase", 4);
        boolean on = false, off = false;
        for (int t = 0; t < 40 && !(on && off); t++, Thread.sleep(50)) if (hintShown()) on = true; else off = true;
        assertTrue("the hint blinks", on && off);
        key(FIRE);
        await("phase", 5);
        await("state", 3);
        assertArrayEquals(new int[] {2, 111, 166, 4}, items());
        assertEquals(0, i("cursorPos"));
        key(DOWN);
        assertEquals(1, i("cursorPos"));
        keys(UP, 2);
        assertEquals(3, i("cursorPos"));
        key(DOWN);
        assertEquals(0, i("cursorPos"));
    }

    @Test
    public void j2SoundOffAtThePromptThenOnAndOffAgainInOptionsRelabelledInPlace() throws Exception {
        boot(null);
        toMenu(BACK);
        assertFalse((Boolean) f("audioReady"));
        key(DOWN);
        key(FIRE);
        await("phase", 6);
        await("state", 2);
        assertArrayEquals(new int[] {146, 147, 112, 3}, items());
        assertEquals(145, ((int[]) f("pageValues"))[0]);
        key(FIRE);
        assertTrue((Boolean) f("audioReady"));
        assertEquals(144, ((int[]) f("pageValues"))[0]);
        assertEquals(0, i("cursorPos"));
        key(FIRE);
        assertFalse((Boolean) f("audioReady"));
        assertEquals(145, ((int[]) f("pageValues"))[0]);
        assertEquals(6, i("phase"));
    }

    @Test
    public void j18SevenHelpPagesWrapBothWaysAndBackReturnsToOptionsOnHelp() throws Exception {
        boot(null);
        toOptions();
        keys(DOWN, 2);
        key(FIRE);
        await("phase", 7);
        await("state", 2);
        assertEquals(0, i("menuSelection"));
        assertTrue("the key pictures are loaded", ((Object[]) f("sprites"))[25] != null);
        key(LEFT);
        assertEquals(6, i("menuSelection"));
        key(RIGHT);
        assertEquals(0, i("menuSelection"));
        keys(RIGHT, 7);
        assertEquals(0, i("menuSelection"));
        key(BACK);
        await("phase", 6);
        assertEquals(2, i("cursorPos"));
        assertEquals(112, items()[i("cursorPos")]);
    }

    @Test
    public void j19AboutIsPagedWithWrapAndBackReturnsToOptions() throws Exception {
        boot(null);
        toOptions();
        keys(DOWN, 3);
        key(FIRE);
        await("phase", 8);
        await("state", 2);
        int pages = (i("goalAmount") + 207) / 208 - 1;
        assertTrue("more than one page", pages > 1);
        assertEquals(208, i("goalProgress"));
        keys(RIGHT, pages - 1);
        assertEquals(208 * pages, i("goalProgress"));
        key(RIGHT);
        assertEquals(208, i("goalProgress"));
        key(RIGHT);
        key(LEFT);
        assertEquals(208, i("goalProgress"));
        key(BACK);
        await("phase", 6);
    }

    @Test
    public void j20ResetAsksWithNoAsDefaultAndYesErasesTheSavedProgress() throws Exception {
        byte[] save = new byte[180];
        save[118] = (byte) 244; // money 500
        save[119] = 1;
        boot(save);
        toOptions();
        assertEquals(500, ((int[]) f("bonusPoints"))[0]);
        key(DOWN);
        key(FIRE);
        assertEquals(160, i("menuId"));
        assertArrayEquals(new int[] {141, 142}, items());
        assertEquals(1, i("cursorPos"));
        key(BACK);
        assertEquals(1, i("cursorPos"));
        assertEquals(147, items()[1]);
        key(FIRE);
        key(FIRE);
        assertEquals(147, items()[i("cursorPos")]);
        assertEquals(500, ((int[]) f("bonusPoints"))[0]);
        assertEquals((byte) 244, record()[118]);
        key(FIRE);
        key(UP);
        key(FIRE);
        assertEquals("the notice is shown", 1, i("goalAmount"));
        assertEquals(0, ((int[]) f("bonusPoints"))[0]);
        assertEquals(0, record()[118]);
        assertEquals(0, record()[119]);
        key(FIRE);
        assertEquals(0, i("goalAmount"));
        assertEquals(6, i("phase"));
    }

    @Test
    public void j21TheLinkItemEndsTheGameAndHandsItsUrlToPlatformRequest() throws Exception {
        boot(null);
        toMenu(OK);
        keys(DOWN, 2);
        assertEquals(166, items()[i("cursorPos")]);
        key(FIRE);
        await("phase", 19);
        for (int t = 0; t < 200 && h.platformRequests.isEmpty(); t++) Thread.sleep(10);
        assertEquals(1, h.platformRequests.size());
        assertTrue(h.platformRequests.get(0).startsWith("http://"));
        h = null;
    }

    @Test
    public void j22ExitAsksNoReturnsOnExitYesShowsTheImageAndOkThereOpensTheLink() throws Exception {
        boot(null);
        toMenu(OK);
        key(UP);
        key(FIRE);
        assertEquals(148, i("menuId"));
        assertEquals(1, i("cursorPos"));
        key(FIRE);
        assertArrayEquals(new int[] {2, 111, 166, 4}, items());
        assertEquals(3, i("cursorPos"));
        key(FIRE);
        key(UP);
        key(FIRE);
        await("phase", 18);
        await("state", 2);
        assertTrue(f("backgroundImage") != null);
        key(FIRE);
        await("phase", 19);
        for (int t = 0; t < 200 && h.platformRequests.isEmpty(); t++) Thread.sleep(10);
        assertEquals(1, h.platformRequests.size());
        h = null;
    }

    @Test
    public void j22RightSoftOnTheExitImageQuitsWithoutTheLink() throws Exception {
        boot(null);
        toMenu(OK);
        key(UP);
        key(FIRE);
        key(UP);
        key(FIRE);
        await("phase", 18);
        await("state", 2);
        key(BACK);
        await("phase", 19);
        for (int t = 0; t < 500 && inGameLoop(); t++) Thread.sleep(10);
        assertTrue(h.platformRequests.isEmpty());
        h = null;
    }

    @Test
    public void j23HidingStopsTheFramesAndShowingRestartsThem() throws Exception {
        boot(null);
        toMenu(OK);
        h.pause();
        assertTrue((Boolean) f("hidden"));
        int frames = i("coins");
        Thread.sleep(300);
        assertEquals(frames, i("coins"));
        h.resume();
        assertFalse((Boolean) f("hidden"));
        for (int t = 0; t < 300 && i("coins") == 0; t++) Thread.sleep(10);
        assertTrue("frames are drawn again, counted from the return", i("coins") > 0);
        assertEquals(5, i("phase"));
        key(DOWN);
        assertEquals(1, i("cursorPos"));
    }
}
