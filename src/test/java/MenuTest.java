/*
 * Drives the game's front end through EmulatorHarness with key codes, then checks its static
 * fields, the shown menu items and the record store. Each test boots on an empty record store,
 * optionally seeds a save, and walks from the logo's sound prompt into the menus. await blocks
 * until a named field reaches a value, so the phase and state checks keep each key press from
 * running ahead of the screen it targets. The harness is destroyed after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** From the logo to the main menu, options, help, about, reset, exit and the link. */
public class MenuTest {
    /**
     * Key codes passed to the harness; toMenu answers the logo's sound prompt with OK or BACK, and
     * BACK leaves audioReady false.
     */
    static final int OK = -21, BACK = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * The record store that holds the game's save; boot and record both open it by this name.
     */
    static final String STORE = "/kodhx_cn.rms";
    EmulatorHarness h;

    @After
    public void stop() throws Exception { if (h != null) h.destroy(); }

    /** Starts the MIDlet, waits for the sound prompt of the logo screen and stores the save, if any. */
    void boot(byte[] save) throws Exception {
        // newRms gives each test an empty store, so no save carries over between tests.
        h = EmulatorHarness.boot(EmulatorHarness.newRms());
        if (save != null) {
            // The save is added after boot returns; the reset test checks that bonusPoints shows
            // it once the options screen is reached.
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            rs.addRecord(save, 0, save.length);
            rs.closeRecordStore();
        }
    }
    /**
     * One DOWN from index 0 selects item 111, the options entry; phase 6 with state 2 marks the
     * options screen as entered.
     */
    void toOptions() throws Exception { h.toMenu(OK); h.key(DOWN); h.key(FIRE); h.await("phase", 6); h.await("state", 2); }
    byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        // RMS record ids start at 1, so the first save is record 1; an empty store gives null, and
        // the store is closed either way.
        try { return rs.getNumRecords() == 0 ? null : rs.getRecord(1); } finally { rs.closeRecordStore(); }
    }
    /** Whether the title's hint area (string 0 at y 295) shows light text pixels now. */
    boolean hintShown() {
        BufferedImage s = h.screen();
        // Masking with 0xff keeps the blue channel; any pixel above 0xc0 inside the 120 by 20 box
        // counts as hint text.
        for (int y = 295; y < 315; y++) for (int x = 60; x < 180; x++) if ((s.getRGB(x, y) & 0xff) > 0xc0) return true;
        return false;
    }

    @Test
    public void logoPromptLoadingTitleAndAMainMenuWhoseCursorWraps() throws Exception {
        boot(null);
        assertEquals(0, h.i("phase"));
        h.key(OK);
        h.await("phase", 2);
        h.await("phase", 4);
        boolean on = false, off = false;
        // Samples every 50 ms for up to about 2 s and stops once both a lit and an unlit frame
        // have been seen.
        for (int t = 0; t < 40 && !(on && off); t++, Thread.sleep(50)) if (hintShown()) on = true; else off = true;
        assertTrue("the hint blinks", on && off);
        h.key(FIRE);
        h.await("phase", 5);
        h.await("state", 3);
        assertArrayEquals(new int[] {2, 111, 166, 4}, h.items());
        assertEquals(0, h.i("cursorPos"));
        h.key(DOWN);
        assertEquals(1, h.i("cursorPos"));
        // Four items wrap: from 1, UP goes to 0 and then to 3, and DOWN from 3 returns to 0.
        h.keys(UP, 2);
        assertEquals(3, h.i("cursorPos"));
        h.key(DOWN);
        assertEquals(0, h.i("cursorPos"));
    }

    @Test
    public void soundOffAtThePromptThenOnAndOffAgainInOptionsRelabelledInPlace() throws Exception {
        boot(null);
        h.toMenu(BACK);
        assertFalse((Boolean) h.f("audioReady"));
        h.key(DOWN);
        h.key(FIRE);
        h.await("phase", 6);
        h.await("state", 2);
        assertArrayEquals(new int[] {146, 147, 112, 3}, h.items());
        // The first options item's label follows the sound setting, 145 while off and 144 while
        // on, and changes without leaving phase 6 or moving the cursor.
        assertEquals(145, ((int[]) h.f("menuItemValues"))[0]);
        h.key(FIRE);
        assertTrue((Boolean) h.f("audioReady"));
        assertEquals(144, ((int[]) h.f("menuItemValues"))[0]);
        assertEquals(0, h.i("cursorPos"));
        h.key(FIRE);
        assertFalse((Boolean) h.f("audioReady"));
        assertEquals(145, ((int[]) h.f("menuItemValues"))[0]);
        assertEquals(6, h.i("phase"));
    }

    @Test
    public void sevenHelpPagesWrapBothWaysAndBackReturnsToOptionsOnHelp() throws Exception {
        boot(null);
        toOptions();
        h.keys(DOWN, 2);
        h.key(FIRE);
        h.await("phase", 7);
        h.await("state", 2);
        assertEquals(0, h.i("menuSelection"));
        // Index 25 of sprites is taken as the sign that help's key pictures were loaded.
        assertTrue("the key pictures are loaded", ((Object[]) h.f("sprites"))[25] != null);
        h.key(LEFT);
        // Seven pages, 0 to 6: LEFT from 0 wraps to 6, and seven RIGHT presses from 0 go round
        // once and land on 0.
        assertEquals(6, h.i("menuSelection"));
        h.key(RIGHT);
        assertEquals(0, h.i("menuSelection"));
        h.keys(RIGHT, 7);
        assertEquals(0, h.i("menuSelection"));
        h.key(BACK);
        h.await("phase", 6);
        // BACK lands on the help entry, index 2, not on the top of the list.
        assertEquals(2, h.i("cursorPos"));
        assertEquals(112, h.items()[h.i("cursorPos")]);
    }

    @Test
    public void aboutIsPagedWithWrapAndBackReturnsToOptions() throws Exception {
        boot(null);
        toOptions();
        h.keys(DOWN, 3);
        h.key(FIRE);
        h.await("phase", 8);
        h.await("state", 2);
        // Ceiling of goalAmount over 208, less one: a goalAmount of 900 gives 1107 / 208 = 5, so 4
        // pages, with goalProgress at 208, 416, 624 and 832.
        int pages = (h.i("goalAmount") + 207) / 208 - 1;
        assertTrue("more than one page", pages > 1);
        assertEquals(208, h.i("goalProgress"));
        h.keys(RIGHT, pages - 1);
        assertEquals(208 * pages, h.i("goalProgress"));
        // RIGHT past the last page wraps goalProgress back to 208.
        h.key(RIGHT);
        assertEquals(208, h.i("goalProgress"));
        h.key(RIGHT);
        h.key(LEFT);
        assertEquals(208, h.i("goalProgress"));
        h.key(LEFT);
        assertEquals("back from the first page is the last", 208 * pages, h.i("goalProgress"));
        h.key(BACK);
        h.await("phase", 6);
    }

    @Test
    public void resetAsksWithNoAsDefaultAndYesErasesTheSavedProgress() throws Exception {
        byte[] save = new byte[180];
        // Bytes 118 and 119 are read low byte first: 244 + 1 * 256 = 500.
        save[118] = (byte) 244; // money 500
        save[119] = 1;
        boot(save);
        toOptions();
        assertEquals(500, ((int[]) h.f("bonusPoints"))[0]);
        h.key(DOWN);
        h.key(FIRE);
        // menuId 160 is the reset question; its cursor starts on index 1, the No answer.
        assertEquals(160, h.i("menuId"));
        assertArrayEquals(new int[] {141, 142}, h.items());
        assertEquals(1, h.i("cursorPos"));
        h.key(BACK);
        assertEquals(1, h.i("cursorPos"));
        assertEquals(147, h.items()[1]);
        h.key(FIRE);
        // The first FIRE reopens the question; the second answers with the default, which keeps
        // both the points in memory and the stored bytes.
        h.key(FIRE);
        assertEquals(147, h.items()[h.i("cursorPos")]);
        assertEquals(500, ((int[]) h.f("bonusPoints"))[0]);
        assertEquals((byte) 244, record()[118]);
        h.key(FIRE);
        h.key(UP);
        // UP moves to index 0, and FIRE there erases: the points drop to 0 and both stored bytes
        // become 0.
        h.key(FIRE);
        assertEquals("the notice is shown", 1, h.i("goalAmount"));
        assertEquals(0, ((int[]) h.f("bonusPoints"))[0]);
        assertEquals(0, record()[118]);
        assertEquals(0, record()[119]);
        h.key(FIRE);
        assertEquals(0, h.i("goalAmount"));
        assertEquals(6, h.i("phase"));
    }

    @Test
    public void theLinkItemEndsTheGameAndHandsItsUrlToPlatformRequest() throws Exception {
        boot(null);
        h.toMenu(OK);
        h.keys(DOWN, 2);
        assertEquals(166, h.items()[h.i("cursorPos")]);
        h.key(FIRE);
        h.await("phase", 19);
        // The platform request can arrive after phase 19, so this polls for up to about 2 s.
        for (int t = 0; t < 200 && h.platformRequests.isEmpty(); t++) Thread.sleep(10);
        assertEquals(1, h.platformRequests.size());
        assertTrue(h.platformRequests.get(0).startsWith("http://"));
    }

    @Test
    public void exitAsksNoReturnsOnExitYesShowsTheImageAndOkThereOpensTheLink() throws Exception {
        boot(null);
        h.toMenu(OK);
        h.key(UP);
        h.key(FIRE);
        // UP from index 0 wraps to the exit item; FIRE asks the exit question, menuId 148, with
        // the cursor on index 1.
        assertEquals(148, h.i("menuId"));
        assertEquals(1, h.i("cursorPos"));
        h.key(FIRE);
        assertArrayEquals(new int[] {2, 111, 166, 4}, h.items());
        assertEquals(3, h.i("cursorPos"));
        h.key(FIRE);
        // UP selects index 0, which shows the exit image in phase 18.
        h.key(UP);
        h.key(FIRE);
        h.await("phase", 18);
        h.await("state", 2);
        assertTrue(h.f("backgroundImage") != null);
        h.key(FIRE);
        h.await("phase", 19);
        for (int t = 0; t < 200 && h.platformRequests.isEmpty(); t++) Thread.sleep(10);
        assertEquals(1, h.platformRequests.size());
    }

    @Test
    public void rightSoftOnTheExitImageQuitsWithoutTheLink() throws Exception {
        boot(null);
        h.toMenu(OK);
        h.key(UP);
        h.key(FIRE);
        h.key(UP);
        h.key(FIRE);
        h.await("phase", 18);
        h.await("state", 2);
        h.key(BACK);
        h.await("phase", 19);
        // Waits for the MIDlet to end, so that a late platform request would show up before the
        // check.
        EmulatorHarness.awaitEnd();
        assertTrue(h.platformRequests.isEmpty());
    }

    @Test
    public void minimizingStopsTheFramesAndRestoringTakesKeysAgain() throws Exception {
        boot(null);
        h.toMenu(OK);
        h.pause();
        assertTrue((Boolean) h.f("hidden"));
        int frames = h.i("frameCounter");
        Thread.sleep(300);
        assertEquals(frames, h.i("frameCounter"));
        h.resume();
        assertFalse((Boolean) h.f("hidden"));
        // Polls for up to about 3 s until the counter passes 0, then checks that the menu still
        // answers keys in phase 5.
        for (int t = 0; t < 300 && h.i("frameCounter") == 0; t++) Thread.sleep(10);
        assertTrue("frames are drawn again, counted from the return", h.i("frameCounter") > 0);
        assertEquals(5, h.i("phase"));
        h.key(DOWN);
        assertEquals(1, h.i("cursorPos"));
    }
}
