import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/** Screen 9 (hub, shop) and the save, played from the game's start by key codes (jobs J3-J5, J15-J17, J24). */
public class HubTest {
    static final int OK = -21, BACK = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    EmulatorHarness h;
    Class<?> gw;

    @After
    public void stop() throws Exception { if (h != null) quit(); }

    /** Destroys the MIDlet and waits until its game loop has left run() (which calls destroyApp once more). */
    void quit() throws Exception {
        h.destroy();
        h = null;
        for (int t = 0; t < 500 && inGameLoop(); t++) Thread.sleep(10);
    }
    static boolean inGameLoop() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st) if (e.getClassName().equals("GameWorld") && e.getMethodName().equals("run")) return true;
        return false;
    }

    /** Logo (sound on) → title → main menu with its bar in place. */
    void start(RecordStoreManager rms) throws Exception {
        h = EmulatorHarness.start("KoDHX", rms);
        gw = h.load("GameWorld");
        await("state", 111);
        key(OK);
        await("phase", 4);
        key(FIRE);
        await("phase", 5);
        await("state", 3);
    }

    Object f(String n) throws Exception { return EmulatorHarness.field(gw, n); }
    int i(String n) throws Exception { return ((Number) f(n)).intValue(); }
    void set(String n, Object v) throws Exception { EmulatorHarness.setField(gw, n, v); }
    int[] ints(String n) throws Exception { return (int[]) f(n); }
    int[] items() throws Exception { return Arrays.copyOf(ints("menuItems"), i("itemTotal")); }
    Object call(String name, Object... args) throws Exception {
        for (Method m : gw.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) { m.setAccessible(true); return m.invoke(null, args); }
        throw new NoSuchMethodException(name);
    }
    int calli(String name, Object... args) throws Exception { return ((Number) call(name, args)).intValue(); }
    void await(String n, int v) throws Exception { assertEquals(n, v, ((Number) h.await("GameWorld", n, v)).intValue()); }

    /** Holds the key until a frame has taken it (isHeld is a one-frame edge), then lets go. */
    void key(int code) throws Exception {
        int frame = i("coins");
        for (int t = 0; t < 300 && i("coins") == frame; t++) Thread.sleep(5); // a screen takes keys from its second frame on
        h.press(code);
        for (int t = 0; t < 300 && i("keyHeld") != 0; t++) Thread.sleep(10);
        h.release(code);
        Thread.sleep(30);
    }
    void keys(int code, int n) throws Exception { for (int k = 0; k < n; k++) key(code); }

    /** Main menu → Play with the story already seen → tip page → hub menu. */
    void toHubMenu() throws Exception {
        set("flag", (byte) 1);
        key(FIRE);
        await("state", 17);
        key(FIRE);
        await("state", 16);
    }
    void toShop() throws Exception { toHubMenu(); key(DOWN); key(OK); await("state", 15); }
    /** OK, then Yes (the question starts on No). */
    void buy() throws Exception { key(OK); assertEquals(158, i("menuId")); key(UP); key(OK); }

    @Test
    public void j3PlayShowsStoryCrawlThenThirteenPagesOnceAndThenATip() throws Exception {
        start(EmulatorHarness.newRms());
        key(FIRE);
        await("phase", 9);
        await("state", 18);
        key(UP); key(UP); key(DOWN);
        assertEquals(2, i("scrollSpeed"));
        int y = i("goalProgress");
        Thread.sleep(300);
        assertTrue(i("goalProgress") > y);
        key(BACK);
        await("state", 17);
        assertEquals(19, i("goalProgress"));
        keys(FIRE, 12);
        assertEquals(31, i("goalProgress"));
        assertEquals(0, i("flag"));
        key(FIRE);
        await("state", 16);
        assertEquals(1, i("flag"));
        assertArrayEquals(new int[] {59, 60}, items());
        key(BACK);
        await("phase", 5);
        await("state", 3);
        key(FIRE);
        await("state", 17);
        int tip = i("goalProgress");
        assertTrue(tip >= 32 && tip < 35 && tip == i("goalAmount"));
        key(FIRE);
        await("state", 16);
    }

    @Test
    public void j4ModeMenuListsUnlockedModesWithTheirDescriptions() throws Exception {
        start(EmulatorHarness.newRms());
        set("inputBits", 3 | 1 << 5); // mode 1 open, mode 0 finished
        set("flag", (byte) 1);
        key(FIRE);
        await("state", 19);
        assertArrayEquals(new int[] {133, 134}, items());
        Thread.sleep(300);
        int[] first = h.screen().getRGB(0, 250, 240, 40, null, 0, 240);
        key(DOWN);
        Thread.sleep(300);
        assertFalse(Arrays.equals(first, h.screen().getRGB(0, 250, 240, 40, null, 0, 240)));
        key(OK);
        await("state", 17);
        assertEquals(1, i("currentLevel2"));
        key(BACK);
        await("state", 3);
        key(FIRE);
        await("state", 19);
        key(BACK);
        await("phase", 5);
    }

    @Test
    public void j5ChapterPagesLevelListAndStageCard() throws Exception {
        start(EmulatorHarness.newRms());
        set("lastMode", 3); // levels 0..3 open
        toHubMenu();
        key(OK);
        await("state", 12);
        assertEquals(2, i("lastInput")); // opens on the furthest level's chapter
        key(RIGHT);
        assertEquals(3, i("lastInput"));
        key(OK); // locked
        Thread.sleep(200);
        assertEquals(12, i("state"));
        key(RIGHT);
        assertEquals(0, i("lastInput"));
        key(LEFT); key(LEFT);
        key(OK);
        await("state", 13);
        assertArrayEquals(new int[] {77}, items());
        key(BACK);
        await("state", 12);
        key(BACK);
        await("state", 16);
        key(OK);
        await("state", 12);
        key(LEFT); key(LEFT);
        key(OK);
        await("state", 13);
        assertArrayEquals(new int[] {74, 75}, items());
        key(DOWN);
        key(OK);
        await("phase", 10);
        assertEquals(1, i("currentLevel"));
    }

    @Test
    public void j15ShopUpgradeBuysWithMoneyRefusesWithoutAndStopsAtTheTop() throws Exception {
        start(EmulatorHarness.newRms());
        toShop();
        buy();
        assertEquals(49, i("textId"));
        assertEquals(0, calli("getUpgradeLevel", 0));
        key(FIRE);
        assertEquals(-1, i("textId"));
        ints("bonusPoints")[0] = 150000;
        buy();
        assertEquals(48, i("textId"));
        assertEquals(50000, ints("bonusPoints")[0]);
        assertEquals(1, calli("getUpgradeLevel", 0));
        byte[] save = (byte[]) f("saveData2");
        assertEquals(50000, calli("readInt", save, 118));
        assertEquals(1, calli("readInt", save, 28) & 0xff);
        key(FIRE);
        set("counterC", 5);
        Thread.sleep(200);
        assertEquals(-1, i("transitionState")); // no OK label
        key(OK);
        assertEquals(9, i("menuLocked"));
        assertEquals(50000, ints("bonusPoints")[0]);
        key(BACK);
        await("state", 16);
        assertEquals(1, i("cursorPos"));
    }

    @Test
    public void j16CostumesBrowseBuyEquip() throws Exception {
        start(EmulatorHarness.newRms());
        toShop();
        key(UP);
        assertEquals(53, items()[i("cursorPos")]);
        assertEquals(1, i("optionBits"));
        key(OK); // owned and worn: nothing
        assertEquals(9, i("menuLocked"));
        key(LEFT);
        assertEquals(15, i("goalAmount"));
        key(RIGHT); key(RIGHT);
        assertEquals(1, i("goalAmount"));
        ints("bonusPoints")[0] = 10000;
        buy();
        assertEquals(48, i("textId"));
        assertEquals(3, i("optionBits"));
        assertEquals(0, ints("bonusPoints")[0]);
        key(FIRE);
        ints("bonusPoints")[0] = 10000;
        key(OK);
        assertEquals(1, i("currentMode"));
        key(OK);
        assertEquals(9, i("menuLocked"));
        assertEquals(10000, ints("bonusPoints")[0]);
    }

    @Test
    public void j17StatsPanelShowsTheSavedStats() throws Exception {
        RecordStoreManager rms = EmulatorHarness.newRms();
        start(rms);
        int[] values = {250, 2, 7, 12345, 3725};
        String[] rows = {"levelCounters", "statsC", "particleDx", "bonusPoints", "statsF"};
        for (int r = 0; r < rows.length; r++) ints(rows[r])[0] = values[r];
        set("flag", (byte) 1);
        call("saveState");
        call("saveRecord", true);
        quit();
        start(rms);
        key(FIRE);
        await("state", 17);
        key(FIRE);
        await("state", 16);
        for (int r = 0; r < rows.length; r++) assertEquals(rows[r], values[r], ints(rows[r])[0]);
        assertEquals(2, calli("findScoreIndex")); // fame 250: third rank
        assertEquals("01:02:05", call("formatTime", 3725));
        Thread.sleep(300);
        assertEquals(0xffffff, h.screen().getRGB(120, 48) & 0xffffff); // the panel's frame is drawn
    }

    @Test
    public void j24ProgressIsKeptBetweenLaunches() throws Exception {
        RecordStoreManager rms = EmulatorHarness.newRms();
        start(rms);
        toShop();
        ints("bonusPoints")[0] = 300000;
        key(DOWN);
        buy(); // item 51: 70000
        key(FIRE);
        keys(DOWN, 2);
        key(RIGHT);
        buy(); // outfit 2: 10000
        key(FIRE);
        key(OK); // wear it
        assertEquals(1, i("currentMode"));
        // Two won levels: the last of mode 0 (opens mode 1), then the first of mode 1.
        set("currentLevel", 7);
        set("fadeLevel", 10);
        ints("bonusCounters")[2] = 61000;
        call("updateScore");
        set("currentLevel2", 1);
        set("currentLevel", 0);
        call("updateScore");
        int money = ints("bonusPoints")[0], fame = ints("levelCounters")[0];
        Class<?> first = gw;
        quit();
        start(rms);
        assertTrue(first != gw); // a new class loader: nothing but the record store is carried over
        assertEquals(money, ints("bonusPoints")[0]);
        assertEquals(fame, ints("levelCounters")[0]);
        assertEquals(122, ints("statsF")[0]);
        assertEquals(1, ints("statsC")[0]);
        assertEquals(1, i("lastMode"));
        assertEquals(1, calli("getUpgradeLevel", 1));
        assertEquals(3, i("optionBits"));
        assertEquals(1, i("currentMode"));
        key(FIRE);
        await("state", 19);
        assertArrayEquals(new int[] {133, 134}, items());
    }

    @Test
    public void pricesAndSaveRoundTrip() throws Exception {
        h = EmulatorHarness.start("KoDHX", EmulatorHarness.newRms());
        gw = h.load("GameWorld");
        await("state", 111); // idle at the sound prompt, nothing touches the save
        assertEquals(100000, calli("getCell", 0));
        assertEquals(70000, calli("getCell", 1));
        assertEquals(70000, calli("getCell", 2));
        set("counterC", 4);
        assertEquals(1000000, calli("getCell", 0));
        set("counterC", 5);
        assertTrue(calli("getCell", 0) <= 0);
        assertEquals(5000, calli("getCellValue", 3, 0));
        assertEquals(90000, calli("getCellValue", 3, 15));
        // The three upgrade words overlap at 24/26/28; each level is the low byte.
        call("setOptionValue", 0, 3);
        call("setOptionValue", 1, 5);
        call("setOptionValue", 2, 2);
        set("currentMode", (byte) 4);
        call("saveState");
        call("resetState");
        assertEquals(0, calli("getUpgradeLevel", 1));
        call("loadState");
        assertEquals(3, calli("getUpgradeLevel", 0));
        assertEquals(5, calli("getUpgradeLevel", 1));
        assertEquals(2, calli("getUpgradeLevel", 2));
        assertEquals(4, i("currentMode"));
    }
}
