/*
 * Drives the game in an emulator through EmulatorHarness by key codes, and reads and writes its
 * fields by name, to check the hub screens, the shop, the stats panel and the save. Each test
 * boots its own harness into h, and stop destroys it after the test. start, toHubMenu and toShop
 * chain: each expects the screen the one before it left, and buy expects the shop cursor to rest
 * on the item already. Tests that share one RecordStoreManager destroy the first harness and boot
 * a second one, to show what survives a relaunch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/** Screen 9 (hub, shop) and the save, played from the game's start by key codes. */
public class HubTest {
    /**
     * Key codes passed to h.key: OK and BACK are the soft keys that the screens label, and FIRE
     * selects.
     */
    static final int OK = -21, BACK = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * Null until start or boot sets it, which is why stop checks before destroying.
     */
    EmulatorHarness h;

    /**
     * Runs after each test, even one stopped midway by a failed assertion, so no emulator outlives
     * its test.
     */
    @After
    public void stop() throws Exception { if (h != null) h.destroy(); }

    /** Logo (sound on) → title → main menu with its bar in place. */
    void start(RecordStoreManager rms) throws Exception {
        h = EmulatorHarness.boot(rms);
        h.toMenu(OK);
    }

    /** Main menu → Play with the story already seen → tip page → hub menu. */
    void toHubMenu() throws Exception {
        // Setting storySeen makes Play skip the story crawl and go straight to the tip page (state
        // 17), which the hub menu (state 16) follows.
        h.set("storySeen", (byte) 1);
        h.key(FIRE);
        // Waits for the tip page before pressing the key that leaves it.
        h.await("state", 17);
        h.key(FIRE);
        h.await("state", 16);
    }
    /**
     * DOWN once from the hub's first item, then OK, opens the shop (state 15).
     */
    void toShop() throws Exception { toHubMenu(); h.key(DOWN); h.key(OK); h.await("state", 15); }
    /** OK, then Yes (the question starts on No). */
    void buy() throws Exception { h.key(OK); assertEquals(158, h.i("menuId")); h.key(UP); h.key(OK); }

    /**
     * A fresh store leaves storySeen at 0, so Play shows the crawl (phase 9, state 18) and then
     * the pages at state 17. storySeen is set only when the last page is left, and a second Play
     * shows a single tip page.
     */
    @Test
    public void playShowsStoryCrawlThenThirteenPagesOnceAndThenATip() throws Exception {
        start(EmulatorHarness.newRms());
        h.key(FIRE);
        h.await("phase", 9);
        h.await("state", 18);
        // Two UPs and a DOWN leave the crawl speed at 2, and goalProgress rising over 300 ms shows
        // that the crawl scrolls on its own.
        h.key(UP); h.key(UP); h.key(DOWN);
        assertEquals(2, h.i("scrollSpeed"));
        int y = h.i("goalProgress");
        Thread.sleep(300);
        assertTrue(h.i("goalProgress") > y);
        // BACK leaves the crawl for the first of the thirteen pages, 19. Twelve FIREs then step
        // through to 31 (19 + 12), and storySeen is still 0 there.
        h.key(BACK);
        h.await("state", 17);
        assertEquals(19, h.i("goalProgress"));
        h.keys(FIRE, 12);
        assertEquals(31, h.i("goalProgress"));
        assertEquals(0, h.i("storySeen"));
        h.key(FIRE);
        h.await("state", 16);
        assertEquals(1, h.i("storySeen"));
        assertArrayEquals(new int[] {59, 60}, h.items());
        // BACK from the hub menu returns to the main menu (phase 5, state 3).
        h.key(BACK);
        h.await("phase", 5);
        h.await("state", 3);
        h.key(FIRE);
        h.await("state", 17);
        // The tip page holds its page number in both goalProgress and goalAmount. The story uses
        // pages 19 to 31, and a tip is one of 32 to 34.
        int tip = h.i("goalProgress");
        assertTrue(tip >= 32 && tip < 35 && tip == h.i("goalAmount"));
        h.key(FIRE);
        h.await("state", 16);
    }

    @Test
    public void modeMenuListsUnlockedModesWithTheirDescriptions() throws Exception {
        start(EmulatorHarness.newRms());
        // With more than mode 0 open, Play stops at the mode menu (state 19) instead of the tip
        // page, and it lists the two modes.
        h.set("progressBits", 3 | 1 << 5); // mode 1 open, mode 0 finished
        h.set("storySeen", (byte) 1);
        h.key(FIRE);
        h.await("state", 19);
        assertArrayEquals(new int[] {133, 134}, h.items());
        Thread.sleep(300);
        // Grabs a 240 × 40 strip at y 250, where the selected mode's description is drawn. Moving
        // the cursor must change those pixels.
        int[] first = h.screen().getRGB(0, 250, 240, 40, null, 0, 240);
        h.key(DOWN);
        Thread.sleep(300);
        assertFalse(Arrays.equals(first, h.screen().getRGB(0, 250, 240, 40, null, 0, 240)));
        // Choosing the second mode sets currentGroup to 1 and opens its tip page. BACK from there
        // goes to the main menu, not to the mode menu.
        h.key(OK);
        h.await("state", 17);
        assertEquals(1, h.i("currentGroup"));
        h.key(BACK);
        h.await("state", 3);
        h.key(FIRE);
        h.await("state", 19);
        // BACK on the mode menu itself also leaves Play, for phase 5.
        h.key(BACK);
        h.await("phase", 5);
    }

    @Test
    public void chapterPagesLevelListAndStageCard() throws Exception {
        start(EmulatorHarness.newRms());
        h.set("lastMode", 3); // levels 0..3 open
        toHubMenu();
        // OK on the hub's first item opens the chapter pages (state 12).
        h.key(OK);
        h.await("state", 12);
        assertEquals(2, h.i("pageIndex")); // opens on the furthest level's chapter
        h.key(RIGHT);
        assertEquals(3, h.i("pageIndex"));
        h.key(OK); // locked
        // The sleep gives the game time to react. State staying 12 shows that OK on locked chapter
        // 3 does nothing.
        Thread.sleep(200);
        assertEquals(12, h.i("state"));
        // RIGHT from the last chapter wraps to 0. Two LEFTs from 0 wrap back through 3 to 2.
        h.key(RIGHT);
        assertEquals(0, h.i("pageIndex"));
        h.key(LEFT); h.key(LEFT);
        h.key(OK);
        h.await("state", 13);
        // Only one open level is listed on chapter 2.
        assertArrayEquals(new int[] {77}, h.items());
        h.key(BACK);
        h.await("state", 12);
        h.key(BACK);
        h.await("state", 16);
        h.key(OK);
        h.await("state", 12);
        // Reopening starts on chapter 2 again, so two LEFTs reach chapter 0, which lists two
        // levels. DOWN and OK load the second one (phase 10) as currentLevel 1.
        h.key(LEFT); h.key(LEFT);
        h.key(OK);
        h.await("state", 13);
        assertArrayEquals(new int[] {74, 75}, h.items());
        h.key(DOWN);
        h.key(OK);
        h.await("phase", 10);
        assertEquals(1, h.i("currentLevel"));
    }

    /**
     * Without money the buy shows text 49 and the level stays 0, and FIRE clears the text (textId
     * -1). With 150000 the buy costs getCell(0) = 100000 and leaves 50000. The save bytes change
     * at once: money is an int at 118, and the upgrade level is the low byte of the word at 28.
     */
    @Test
    public void shopUpgradeBuysWithMoneyRefusesWithoutAndStopsAtTheTop() throws Exception {
        start(EmulatorHarness.newRms());
        toShop();
        buy();
        assertEquals(49, h.i("textId"));
        assertEquals(0, h.calli("getUpgradeLevel", 0));
        h.key(FIRE);
        assertEquals(-1, h.i("textId"));
        h.ints("bonusPoints")[0] = 150000;
        buy();
        assertEquals(48, h.i("textId"));
        assertEquals(50000, h.ints("bonusPoints")[0]);
        assertEquals(1, h.calli("getUpgradeLevel", 0));
        byte[] save = (byte[]) h.f("saveData");
        assertEquals(50000, h.calli("readInt", save, 118));
        assertEquals(1, h.calli("readInt", save, 28) & 0xff);
        h.key(FIRE);
        // counterC 5 makes getCell(0) non-positive, the top of this upgrade. The shop then shows
        // no OK label, and OK neither asks nor charges, so currentMenu stays 9.
        h.set("counterC", 5);
        Thread.sleep(200);
        assertEquals(-1, h.i("leftSoftKey")); // no OK label
        h.key(OK);
        assertEquals(9, h.i("currentMenu"));
        assertEquals(50000, h.ints("bonusPoints")[0]);
        // BACK returns to the hub with its cursor on the shop entry, item 1.
        h.key(BACK);
        h.await("state", 16);
        assertEquals(1, h.i("cursorPos"));
    }

    @Test
    public void costumesBrowseBuyEquip() throws Exception {
        start(EmulatorHarness.newRms());
        toShop();
        // UP from the first shop item lands on the costume entry (id 53). optionBits 1 means only
        // outfit 0, the one worn, is owned.
        h.key(UP);
        assertEquals(53, h.items()[h.i("cursorPos")]);
        assertEquals(1, h.i("optionBits"));
        h.key(OK); // owned and worn: nothing
        assertEquals(9, h.i("currentMenu"));
        // goalAmount is the outfit on show: LEFT wraps 0 to 15, and two RIGHTs go 15 → 0 → 1.
        h.key(LEFT);
        assertEquals(15, h.i("goalAmount"));
        h.key(RIGHT); h.key(RIGHT);
        assertEquals(1, h.i("goalAmount"));
        h.ints("bonusPoints")[0] = 10000;
        // Outfit 1 costs all 10000, and buying it sets bit 1 of optionBits (1 → 3).
        buy();
        assertEquals(48, h.i("textId"));
        assertEquals(3, h.i("optionBits"));
        assertEquals(0, h.ints("bonusPoints")[0]);
        h.key(FIRE);
        h.ints("bonusPoints")[0] = 10000;
        // OK on an owned outfit that is not worn puts it on for free. OK again, on the worn one,
        // does nothing and charges nothing.
        h.key(OK);
        assertEquals(1, h.i("outfit"));
        h.key(OK);
        assertEquals(9, h.i("currentMenu"));
        assertEquals(10000, h.ints("bonusPoints")[0]);
    }

    @Test
    public void statsPanelShowsTheSavedStats() throws Exception {
        RecordStoreManager rms = EmulatorHarness.newRms();
        start(rms);
        int[] values = {250, 2, 7, 12345, 3725};
        String[] rows = {"levelCounters", "statsC", "particleDx", "bonusPoints", "statsF"};
        for (int r = 0; r < rows.length; r++) h.ints(rows[r])[0] = values[r];
        h.set("storySeen", (byte) 1);
        // saveState, then saveRecord(true), bring the values into the record store, which is all
        // the second boot shares with this one.
        h.call("saveState");
        h.call("saveRecord", true);
        h.destroy();
        start(rms);
        h.key(FIRE);
        h.await("state", 17);
        h.key(FIRE);
        h.await("state", 16);
        for (int r = 0; r < rows.length; r++) assertEquals(rows[r], values[r], h.ints(rows[r])[0]);
        assertEquals(2, h.calli("findRankIndex")); // fame 250: third rank
        // 3725 s is 1 h (3600), 2 min (120) and 5 s.
        assertEquals("01:02:05", h.call("formatTime", 3725));
        Thread.sleep(300);
        assertEquals(0xffffff, h.screen().getRGB(120, 48) & 0xffffff); // the panel's frame is drawn
    }

    @Test
    public void progressIsKeptBetweenLaunches() throws Exception {
        RecordStoreManager rms = EmulatorHarness.newRms();
        start(rms);
        toShop();
        h.ints("bonusPoints")[0] = 300000;
        h.key(DOWN);
        // At 300000 the money covers both buys: 70000 for item 51 and 10000 for the outfit.
        buy(); // item 51: 70000
        h.key(FIRE);
        h.keys(DOWN, 2);
        h.key(RIGHT);
        buy(); // outfit 2: 10000
        h.key(FIRE);
        h.key(OK); // wear it
        assertEquals(1, h.i("outfit"));
        // Two won levels: the last of mode 0 (opens mode 1), then the first of mode 1.
        h.set("currentLevel", 7);
        h.set("killCount", 10);
        // runCounters[2] counts in thousandths here, as 12500 counts 12 in LevelRulesTest, so each
        // scored level adds 61, and two make the statsF of 122 checked later.
        h.ints("runCounters")[2] = 61000;
        h.call("updateScore");
        h.set("currentGroup", 1);
        h.set("currentLevel", 0);
        h.call("updateScore");
        int money = h.ints("bonusPoints")[0], fame = h.ints("levelCounters")[0];
        Class<?> first = h.gw();
        h.destroy();
        start(rms);
        assertTrue(first != h.gw()); // a new class loader: nothing but the record store is carried over
        assertEquals(money, h.ints("bonusPoints")[0]);
        assertEquals(fame, h.ints("levelCounters")[0]);
        assertEquals(122, h.ints("statsF")[0]);
        assertEquals(1, h.ints("statsC")[0]);
        // Winning level 0 of mode 1 sets lastMode to 1, as level 0's win does in LevelRulesTest.
        assertEquals(1, h.i("lastMode"));
        assertEquals(1, h.calli("getUpgradeLevel", 1));
        assertEquals(3, h.i("optionBits"));
        assertEquals(1, h.i("outfit"));
        // With mode 1 open, Play goes to the mode menu and lists both modes.
        h.key(FIRE);
        h.await("state", 19);
        assertArrayEquals(new int[] {133, 134}, h.items());
    }

    @Test
    public void pricesAndSaveRoundTrip() throws Exception {
        h = EmulatorHarness.boot(EmulatorHarness.newRms()); // idle at the sound prompt, nothing touches the save
        // getCell gives the price of a shop item's next level, and it depends on counterC. At 4,
        // item 0 costs ten times as much (1000000). At 5 it is not above zero, which the shop
        // treats as the top.
        assertEquals(100000, h.calli("getCell", 0));
        assertEquals(70000, h.calli("getCell", 1));
        assertEquals(70000, h.calli("getCell", 2));
        h.set("counterC", 4);
        assertEquals(1000000, h.calli("getCell", 0));
        h.set("counterC", 5);
        assertTrue(h.calli("getCell", 0) <= 0);
        assertEquals(5000, h.calli("getCellValue", 3, 0));
        assertEquals(90000, h.calli("getCellValue", 3, 15));
        // The three upgrade words overlap at 24/26/28; each level is the low byte.
        h.call("setUpgradeLevel", 0, 3);
        h.call("setUpgradeLevel", 1, 5);
        h.call("setUpgradeLevel", 2, 2);
        h.set("outfit", (byte) 4);
        h.set("hintIndex", 5);
        h.call("saveState");
        // resetState clears the levels (upgrade 1 reads 0), so the values checked next can only
        // come back from saveData through loadState.
        h.call("resetState");
        assertEquals(0, h.calli("getUpgradeLevel", 1));
        h.call("loadState");
        assertEquals(3, h.calli("getUpgradeLevel", 0));
        assertEquals(5, h.calli("getUpgradeLevel", 1));
        assertEquals(2, h.calli("getUpgradeLevel", 2));
        assertEquals(4, h.i("outfit"));
        assertEquals("the tip counter beside the outfit", 5, h.i("hintIndex"));
    }
}
