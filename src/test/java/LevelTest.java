import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * The level jobs J6-J14, played from the game's start by key codes: main menu, hub, chapter page,
 * level list, stage card, level. To get there quickly the tests open levels (lastMode), mark the
 * story as seen, shorten the frame time and put the player next to what it is to meet.
 */
public class LevelTest {
    static final int OK = -21, BACK = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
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

    Object f(String n) throws Exception { return EmulatorHarness.field(gw, n); }
    int i(String n) throws Exception { return ((Number) f(n)).intValue(); }
    void set(String n, Object v) throws Exception { EmulatorHarness.setField(gw, n, v); }
    int[] ints(String n) throws Exception { return (int[]) f(n); }
    int[] items() throws Exception { return Arrays.copyOf(ints("menuItems"), i("itemTotal")); }
    static int of(Object actor, String n) throws Exception { return ((Number) EmulatorHarness.field(actor, n)).intValue(); }
    Object player() throws Exception { return f("player2"); }
    Object actor(int id) throws Exception {
        for (Object a : (Object[]) f("actors")) if (a != null && of(a, "id") == id) return a;
        return null;
    }
    int call(String name, Object... args) throws Exception {
        for (Method m : gw.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) { m.setAccessible(true); return ((Number) m.invoke(null, args)).intValue(); }
        throw new NoSuchMethodException(name);
    }
    void await(String n, int v) throws Exception { assertEquals(n, v, ((Number) h.await("GameWorld", n, v)).intValue()); }
    void frames(int n) throws Exception { int c = i("coins"); for (int t = 0; t < 2000 && i("coins") - c < n; t++) Thread.sleep(5); }

    /** Holds the key until a frame has taken it (isHeld is a one-frame edge), then lets go. */
    void key(int code) throws Exception {
        labelled(code == BACK ? "pendingAction2" : code == OK ? "transitionState" : null);
        h.press(code);
        for (int t = 0; t < 300 && i("keyHeld") != 0; t++) Thread.sleep(5);
        h.release(code);
        frames(1);
    }
    void keys(int code, int n) throws Exception { for (int k = 0; k < n; k++) key(code); }
    /** Answers the question on screen (its cursor starts on No). */
    /** Waits for a soft key label: menus take OK and Back only once labelled. */
    void labelled(String side) throws Exception { for (int t = 0; t < 400 && side != null && i(side) == -1; t++) Thread.sleep(5); }
    void answer(boolean yes) throws Exception { if (yes) key(UP); key(OK); }

    /** Logo (sound on), title, main menu, then Play through the hub to the stage card of level. */
    void toStageCard(int level) throws Exception {
        h = EmulatorHarness.start("KoDHX", EmulatorHarness.newRms());
        gw = h.load("GameWorld");
        await("state", 111);
        key(OK);
        await("phase", 4);
        await("state", 2);
        key(FIRE);
        await("phase", 5);
        labelled("transitionState");
        set("lastMode", level);
        set("flag", (byte) 1);
        key(FIRE);
        await("state", 17);
        key(FIRE);
        await("state", 16);
        key(OK);
        await("state", 12);
        key(OK);
        await("state", 13);
        keys(DOWN, level - new int[] {0, 0, 2, 3, 3, 5, 5, 5}[level]);
        set("frameDelay", 25);
        key(OK);
        await("phase", 10);
        assertEquals(level, i("currentLevel"));
    }
    void toLevel(int level) throws Exception {
        toStageCard(level);
        while (i("coins") <= 111) Thread.sleep(20);
        key(FIRE);
        await("phase", 11);
        await("state", 2);
    }
    /** Puts the player at x and walks it right for n frames. */
    void walkFrom(int x, int n) throws Exception {
        EmulatorHarness.setField(player(), "posX", x);
        h.press(RIGHT);
        frames(n);
        h.release(RIGHT);
        frames(1);
    }
    /** Walks into the exit trigger, waits for the banner of screen 16, a key, then the six rows. */
    void win() throws Exception {
        walkFrom(1410, 12);
        await("phase", 16);
        await("state", 2);
        frames(25);
        key(FIRE);
        await("state", 4);
        frames(8);
    }
    /** Knocks the player out: the banner of screen 13, a key, then menu 7. */
    void lose() throws Exception {
        ints("hudValues")[8] = 0;
        await("phase", 13);
        frames(25);
        key(FIRE);
        await("state", 3);
        assertArrayEquals(new int[] {114, 115, 116}, items());
    }
    /** Pause menu, cursor to item n, OK. */
    void pauseItem(int n) throws Exception {
        key(OK);
        await("phase", 5);
        assertArrayEquals(new int[] {107, 108, 109, 110, 146, 112}, items());
        keys(DOWN, n);
        key(OK);
    }

    @Test
    public void j6StageCardLoadsThenFireStartsTheLevelAndTheBarsOpen() throws Exception {
        toStageCard(0);
        frames(20);
        key(FIRE);
        assertEquals("fire waits for the loading", 10, i("phase"));
        while (i("coins") <= 111) Thread.sleep(20);
        assertEquals(64 * 24, i("mapPixelWidth"));
        assertEquals(14 * 24, i("mapHeight"));
        assertEquals(0, of(player(), "kind"));
        key(FIRE);
        await("phase", 11);
        assertTrue(i("cursorX") > 0);
        await("cursorX", 0);
        assertEquals(1, call("getItemGroup")); // the music of levels 0, 1, 4
    }

    @Test
    public void j7HudItemsKillsWeatherAndTheBossArena() throws Exception {
        toLevel(2);
        await("cursorX", 0);
        int rgb = 0;
        for (int t = 0; t < 20 && !((rgb >> 16 & 0xff) > 0xc0 && (rgb & 0xff) < 0x60); t++) {
            frames(1);
            rgb = h.screen().getRGB(120, 29);
        }
        assertTrue("the health bar", (rgb >> 16 & 0xff) > 0xc0 && (rgb & 0xff) < 0x60);
        ints("hudValues")[8] -= 50;
        walkFrom(205, 16); // over both items: power (counted) and health
        assertEquals(1, i("actionTimer"));
        assertEquals(call("getMaxHealth") - 30, ints("hudValues")[8]);
        walkFrom(470, 4); // to the walker; strike until it falls
        for (int t = 0; t < 12 && i("fadeLevel") == 0; t++) { key(FIRE); frames(6); }
        frames(20);
        assertEquals(1, i("fadeLevel"));
        assertEquals(4, i("spriteCount")); // the particles of levels 2-3
        walkFrom(990, 2); // the boss cut-scene walks the player into the arena
        key(BACK);
        frames(4);
        assertEquals(30, of(f("boss"), "kind"));
        assertEquals(20, call("getTile", 43, 8));
        Object boss = actor(21);
        EmulatorHarness.setField(boss, "health", 1);
        EmulatorHarness.setField(player(), "posX", of(boss, "posX") - 30);
        EmulatorHarness.setField(player(), "facingLeft", false);
        for (int t = 0; t < 6 && f("boss") != null; t++) { key(FIRE); frames(8); }
        assertEquals("the arena opens once its boss is down", null, f("boss"));
        assertEquals(0, call("getTile", 43, 8));
    }

    @Test
    public void j8CutSceneRunsAndRightSoftSkipsIt() throws Exception {
        toLevel(0);
        walkFrom(320, 2);
        assertTrue("the cut-scene runs", ((short[]) f("mapTilesB"))[0] >= 0);
        assertEquals(Boolean.TRUE, f("cameraLocked"));
        assertEquals("the bars close", 160, i("ambientLight"));
        frames(2);
        assertEquals(3, i("pendingAction2")); // the skip label
        key(BACK);
        assertEquals(-2, ((short[]) f("mapTilesB"))[0]);
        assertEquals(Boolean.FALSE, f("cameraLocked"));
        assertEquals(0, i("ambientLight"));
        frames(2);
        assertEquals(-1, i("pendingAction2"));
    }

    @Test
    public void j9PromptRightKeySucceedsAWrongKeyCostsHealthAndFreezes() throws Exception {
        toLevel(0);
        int full = ints("hudValues")[8];
        walkFrom(715, 6);
        assertEquals(Boolean.TRUE, f("busy"));
        key(FIRE);
        assertEquals(Boolean.FALSE, f("busy"));
        assertEquals(full, ints("hudValues")[8]);
        assertEquals(0, ints("bonusCounters")[3]);
        pauseItem(2); // Restart level, yes
        answer(true);
        await("phase", 11);
        walkFrom(715, 6);
        assertEquals(Boolean.TRUE, f("busy"));
        key(LEFT);
        assertEquals(Boolean.FALSE, f("busy"));
        assertEquals(full - 30, ints("hudValues")[8]);
        assertEquals(1, ints("bonusCounters")[3]);
        int x = of(player(), "posX");
        h.press(RIGHT);
        frames(5);
        assertEquals("frozen", x, of(player(), "posX"));
        frames(10);
        h.release(RIGHT);
        assertTrue(of(player(), "posX") > x);
    }

    @Test
    public void j10PauseMenuResumesAsksFirstAndActs() throws Exception {
        toLevel(0);
        pauseItem(0);
        await("phase", 11);
        key(OK);
        await("phase", 5);
        key(BACK);
        await("phase", 11);
        for (int n = 1; n <= 3; n++) { // each asks; No returns to the same item
            pauseItem(n);
            assertEquals(new int[] {0, 108, 109, 110}[n], i("menuId"));
            assertArrayEquals(new int[] {141, 142}, items());
            answer(false);
            assertEquals(3, i("menuLocked"));
            assertEquals(n, i("cursorPos"));
            key(BACK);
            await("phase", 11);
        }
        boolean sound = (Boolean) f("audioReady");
        pauseItem(4);
        assertEquals(!sound, f("audioReady"));
        key(DOWN);
        key(OK);
        await("phase", 7);
        key(BACK);
        await("phase", 5);
        assertEquals(3, i("menuLocked"));
        key(BACK);
        await("phase", 11);
        pauseItem(1); // from the checkpoint: a retry
        answer(true);
        await("phase", 11);
        assertEquals(1, ints("bonusCounters")[1]);
        pauseItem(2);
        answer(true);
        await("phase", 11);
        assertEquals(0, ints("bonusCounters")[1]);
        pauseItem(3);
        answer(true);
        await("phase", 5);
        assertEquals(1, i("menuLocked"));
        assertEquals(null, player());
    }

    @Test
    public void j11LoseThenContinueFromTheCheckpointRestartOrQuit() throws Exception {
        toLevel(0);
        walkFrom(610, 6); // the checkpoint at x 640
        assertEquals(1, call("readByte", f("saveData2"), 15));
        lose();
        key(OK); // Continue
        await("phase", 11);
        assertEquals(640, of(player(), "posX"));
        assertEquals(1, ints("bonusCounters")[1]);
        lose();
        key(DOWN);
        key(OK);
        assertEquals(115, i("menuId"));
        answer(false);
        assertEquals(1, i("cursorPos"));
        key(OK);
        answer(true);
        await("phase", 11);
        assertEquals(48, of(player(), "posX"));
        lose();
        keys(DOWN, 2);
        key(OK);
        assertEquals(116, i("menuId"));
        answer(true);
        await("phase", 5);
        assertEquals(1, i("menuLocked"));
    }

    @Test
    public void j12WinShowsTheResultsSavesAndGoesOn() throws Exception {
        toLevel(0);
        ints("hudValues")[9] = 0;
        walkFrom(205, 16); // item 0 adds 300 to the money
        win();
        int money = ints("hudValues")[7];
        assertTrue(money > 0);
        assertEquals(money, ints("bonusPoints")[0]);
        assertEquals(1, i("lastMode"));
        assertEquals(money, call("readInt", f("saveData2"), 118));
        assertArrayEquals(new int[] {124, 125, 116}, items());
        key(DOWN);
        key(OK);
        assertEquals(125, i("menuId"));
        answer(false);
        assertEquals(1, i("cursorPos"));
        key(DOWN);
        key(OK);
        assertEquals(116, i("menuId"));
        answer(false);
        assertEquals(2, i("cursorPos"));
        keys(UP, 2);
        key(OK); // Next level
        await("phase", 10);
        assertEquals(1, i("currentLevel"));
    }

    @Test
    public void j13BossRewardCountsUpThenTheChapterSummaryOpensTheNextChapter() throws Exception {
        toLevel(1);
        win();
        int money = ints("bonusPoints")[0];
        key(FIRE);
        await("state", 5);
        await("goalAmount", 80000);
        await("goalProgress", 20);
        frames(12);
        key(FIRE);
        await("phase", 15);
        assertEquals(money + 80000, ints("bonusPoints")[0]);
        assertEquals(20, ints("levelCounters")[0] - i("fadeLevel"));
        key(OK);
        await("phase", 9);
        assertEquals(12, i("state"));
        assertEquals(2, i("currentLevel"));
        assertEquals(1, i("lastInput"));
    }

    @Test
    public void j14LastLevelEndsTheModeWithNoticeCreditsAndTheNextMode() throws Exception {
        toLevel(7);
        win();
        key(FIRE);
        await("goalProgress", 20000);
        frames(12);
        key(FIRE);
        await("phase", 15);
        key(OK);
        await("phase", 17);
        await("state", 2);
        key(FIRE);
        await("state", 4); // the new mode, once
        key(FIRE);
        await("phase", 8);
        key(BACK);
        await("phase", 5);
        labelled("transitionState");
        key(FIRE);
        await("phase", 9);
        await("state", 19);
        assertArrayEquals(new int[] {133, 134}, items());
    }
}
