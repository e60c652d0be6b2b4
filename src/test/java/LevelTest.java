/*
 * Plays levels in the emulator by key codes, and sets game and actor fields by name through
 * EmulatorHarness. toStageCard and toLevel take a fresh boot to a chosen level. walkFrom, win,
 * lose and pauseItem then drive the common moves inside it, each from the screen the step before
 * it left. Every test boots its own harness into h, which stop destroys afterwards. Phase and
 * state numbers, awaited or read, tell which screen is up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Play in a level, from the game's start by key codes: main menu, hub, chapter page,
 * level list, stage card, level. To get there quickly the tests open levels (lastMode), mark the
 * story as seen, shorten the frame time and put the player next to what it is to meet.
 */
public class LevelTest {
    /**
     * Key codes for h.key, h.press and h.release; OK and BACK are the soft keys.
     */
    static final int OK = -21, BACK = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    EmulatorHarness h;

    @After
    public void stop() throws Exception { if (h != null) h.destroy(); }

    /**
     * Reads a numeric field of any actor object by name, and Number covers byte, short and int
     * fields alike.
     */
    static int of(Object actor, String n) throws Exception { return ((Number) EmulatorHarness.field(actor, n)).intValue(); }
    Object player() throws Exception { return h.f("player"); }
    /**
     * Searches the actors array by id and skips empty slots. It returns null when no actor has
     * that id.
     */
    Object actor(int id) throws Exception {
        for (Object a : (Object[]) h.f("actors")) if (a != null && of(a, "id") == id) return a;
        return null;
    }
    /** Answers the question on screen (its cursor starts on No). */
    void answer(boolean yes) throws Exception { if (yes) h.key(UP); h.key(OK); }

    /** Logo (sound on), title, main menu, then Play through the hub to the stage card of level. */
    void toStageCard(int level) throws Exception {
        h = EmulatorHarness.boot(EmulatorHarness.newRms());
        h.toMenu(OK);
        // lastMode = level opens levels up to level, so the chapter pages open on its chapter and
        // list it.
        h.set("lastMode", level);
        h.set("storySeen", (byte) 1);
        h.key(FIRE);
        h.await("state", 17);
        h.key(FIRE);
        h.await("state", 16);
        h.key(OK);
        h.await("state", 12);
        h.key(OK);
        h.await("state", 13);
        // The array gives the first level of each level's chapter, so DOWN moves from there to
        // level: level 6 needs 6 − 5 = 1 press, and level 2 needs none.
        h.keys(DOWN, level - new int[] {0, 0, 2, 3, 3, 5, 5, 5}[level]);
        h.set("frameDelay", 25);
        h.key(OK);
        h.await("phase", 10);
        assertEquals(level, h.i("currentLevel"));
    }
    void toLevel(int level) throws Exception {
        toStageCard(level);
        while (h.i("frameCounter") <= 111) Thread.sleep(20);
        h.key(FIRE);
        h.await("phase", 11);
        h.await("state", 2);
    }
    /** Puts the player at x and walks it right for n frames. */
    void walkFrom(int x, int n) throws Exception {
        // Setting posX directly starts the walk at a known place. The extra frame after release
        // lets the game see the key go up.
        EmulatorHarness.setField(player(), "posX", x);
        h.press(RIGHT);
        h.frames(n);
        h.release(RIGHT);
        h.frames(1);
    }
    /** Walks into the exit trigger, waits for the banner of screen 16, a key, then the six rows. */
    void win() throws Exception {
        // Twelve frames of walking from x 1410 reach the exit trigger.
        walkFrom(1410, 12);
        h.await("phase", 16);
        h.await("state", 2);
        h.frames(25);
        h.key(FIRE);
        h.await("state", 4);
        h.frames(8);
    }
    /** Knocks the player out: the banner of screen 13, a key, then menu 7. */
    void lose() throws Exception {
        // Zero health in hudValues[8] knocks the player out without any enemy.
        h.ints("hudValues")[8] = 0;
        h.await("phase", 13);
        h.frames(25);
        h.key(FIRE);
        h.await("state", 3);
        // Menu 7's three items, used in order as Continue, Restart and Quit in the lose test.
        assertArrayEquals(new int[] {114, 115, 116}, h.items());
    }
    /** Pause menu, cursor to item n, OK. */
    void pauseItem(int n) throws Exception {
        h.key(OK);
        h.await("phase", 5);
        // The six items in order: resume, from the checkpoint, restart and quit (those three ask
        // first), the sound toggle, and the one that opens phase 7.
        assertArrayEquals(new int[] {107, 108, 109, 110, 146, 112}, h.items());
        h.keys(DOWN, n);
        h.key(OK);
    }

    @Test
    public void stageCardLoadsThenFireStartsTheLevelAndTheBarsOpen() throws Exception {
        toStageCard(0);
        h.frames(20);
        h.key(FIRE);
        assertEquals("fire waits for the loading", 10, h.i("phase"));
        while (h.i("frameCounter") <= 111) Thread.sleep(20);
        // Past frame 111 the map is 64 × 14 tiles of 24 pixels, and the player is kind 0.
        assertEquals(64 * 24, h.i("mapPixelWidth"));
        assertEquals(14 * 24, h.i("mapPixelHeight"));
        assertEquals(0, of(player(), "kind"));
        h.key(FIRE);
        h.await("phase", 11);
        // The bars start closed when the level begins and open to height 0.
        assertTrue(h.i("letterboxHeight") > 0);
        h.await("letterboxHeight", 0);
        assertEquals(1, h.calli("getLevelMusic")); // the music of levels 0, 1, 4
    }

    @Test
    public void hudItemsKillsWeatherAndTheBossArena() throws Exception {
        toLevel(2);
        h.await("letterboxHeight", 0);
        int rgb = 0;
        // Polls for up to 20 frames until pixel (120, 29) turns strongly red with little blue, the
        // health bar's colour.
        for (int t = 0; t < 20 && !((rgb >> 16 & 0xff) > 0xc0 && (rgb & 0xff) < 0x60); t++) {
            h.frames(1);
            rgb = h.screen().getRGB(120, 29);
        }
        assertTrue("the health bar", (rgb >> 16 & 0xff) > 0xc0 && (rgb & 0xff) < 0x60);
        // Removing 50 makes the health item visible: ending at max − 30 means it gave back 20.
        h.ints("hudValues")[8] -= 50;
        walkFrom(205, 16); // over both items: power (counted) and health
        assertEquals(1, h.i("itemUseCount"));
        assertEquals(h.calli("getMaxHealth") - 30, h.ints("hudValues")[8]);
        walkFrom(470, 4); // to the walker; strike until it falls
        // Strikes at most 12 times, 6 frames apart, and stops as soon as the kill is counted.
        for (int t = 0; t < 12 && h.i("killCount") == 0; t++) { h.key(FIRE); h.frames(6); }
        h.frames(20);
        assertEquals(1, h.i("killCount"));
        assertEquals(4, h.i("particleCount")); // the particles of levels 2-3
        walkFrom(990, 2); // the boss cut-scene walks the player into the arena
        // BACK skips the rest of the cut-scene and leaves the player in the arena.
        h.key(BACK);
        h.frames(4);
        // focusArea is the arena, kind 30. Tile (43, 8) is 20 while it stands and 0 once it is
        // gone.
        assertEquals(30, of(h.f("focusArea"), "kind"));
        assertEquals(20, h.calli("getTile", 43, 8));
        Object boss = actor(21);
        // The boss at 1 health, with the player 30 px to its left and facing right, so one strike
        // can finish it.
        EmulatorHarness.setField(boss, "health", 1);
        EmulatorHarness.setField(player(), "posX", of(boss, "posX") - 30);
        EmulatorHarness.setField(player(), "facingLeft", false);
        for (int t = 0; t < 6 && h.f("focusArea") != null; t++) { h.key(FIRE); h.frames(8); }
        assertEquals("the arena opens once its boss is down", null, h.f("focusArea"));
        assertEquals(0, h.calli("getTile", 43, 8));
    }

    @Test
    public void cutSceneRunsAndRightSoftSkipsIt() throws Exception {
        toLevel(0);
        // Walking from 320 enters track 0's trigger, and trackTicks[0] ≥ 0 shows that it runs.
        walkFrom(320, 2);
        assertTrue("the cut-scene runs", ((short[]) h.f("trackTicks"))[0] >= 0);
        assertEquals(Boolean.TRUE, h.f("cameraLocked"));
        assertEquals("the bars close", 160, h.i("letterboxTarget"));
        h.frames(2);
        assertEquals(3, h.i("rightSoftKey")); // the skip label
        // BACK ends the track at once (-2), frees the camera and opens the bars, and two frames
        // later the skip label is gone (-1).
        h.key(BACK);
        assertEquals(-2, ((short[]) h.f("trackTicks"))[0]);
        assertEquals(Boolean.FALSE, h.f("cameraLocked"));
        assertEquals(0, h.i("letterboxTarget"));
        h.frames(2);
        assertEquals(-1, h.i("rightSoftKey"));
    }

    @Test
    public void promptRightKeySucceedsAWrongKeyCostsHealthAndFreezes() throws Exception {
        toLevel(0);
        int full = h.ints("hudValues")[8];
        // Six frames from 715 reach the prompt. FIRE is the right key, so there is no damage and
        // no count.
        walkFrom(715, 6);
        assertEquals(Boolean.TRUE, h.f("selectionActive"));
        h.key(FIRE);
        assertEquals(Boolean.FALSE, h.f("selectionActive"));
        assertEquals(full, h.ints("hudValues")[8]);
        assertEquals(0, h.ints("runCounters")[3]);
        pauseItem(2); // Restart level, yes
        answer(true);
        h.await("phase", 11);
        walkFrom(715, 6);
        assertEquals(Boolean.TRUE, h.f("selectionActive"));
        // LEFT is a wrong key: 30 health lost, one count in runCounters[3], and RIGHT has no
        // effect for the first 5 frames but moves the player again by frame 15.
        h.key(LEFT);
        assertEquals(Boolean.FALSE, h.f("selectionActive"));
        assertEquals(full - 30, h.ints("hudValues")[8]);
        assertEquals(1, h.ints("runCounters")[3]);
        int x = of(player(), "posX");
        h.press(RIGHT);
        h.frames(5);
        assertEquals("frozen", x, of(player(), "posX"));
        h.frames(10);
        h.release(RIGHT);
        assertTrue(of(player(), "posX") > x);
    }

    @Test
    public void pauseMenuResumesAsksFirstAndActs() throws Exception {
        toLevel(0);
        // Item 0 resumes, and BACK on the pause menu resumes as well.
        pauseItem(0);
        h.await("phase", 11);
        h.key(OK);
        h.await("phase", 5);
        h.key(BACK);
        h.await("phase", 11);
        for (int n = 1; n <= 3; n++) { // each asks; No returns to the same item
            pauseItem(n);
            // Items 1 to 3 ask with their own ids as menuId. Index 0 of the array is never read,
            // because n starts at 1.
            assertEquals(new int[] {0, 108, 109, 110}[n], h.i("menuId"));
            assertArrayEquals(new int[] {141, 142}, h.items());
            answer(false);
            assertEquals(3, h.i("currentMenu"));
            assertEquals(n, h.i("cursorPos"));
            h.key(BACK);
            h.await("phase", 11);
        }
        // Item 4 flips audioReady. The item below it opens phase 7, and BACK there returns to the
        // pause menu (menu 3).
        boolean sound = (Boolean) h.f("audioReady");
        pauseItem(4);
        assertEquals(!sound, h.f("audioReady"));
        h.key(DOWN);
        h.key(OK);
        h.await("phase", 7);
        h.key(BACK);
        h.await("phase", 5);
        assertEquals(3, h.i("currentMenu"));
        h.key(BACK);
        h.await("phase", 11);
        pauseItem(1); // from the checkpoint: a retry
        answer(true);
        h.await("phase", 11);
        // A retry from the checkpoint adds one to runCounters[1], and a full restart sets it back
        // to 0.
        assertEquals(1, h.ints("runCounters")[1]);
        pauseItem(2);
        answer(true);
        h.await("phase", 11);
        assertEquals(0, h.ints("runCounters")[1]);
        pauseItem(3);
        answer(true);
        // Quit ends the level: the main menu (menu 1) with no player.
        h.await("phase", 5);
        assertEquals(1, h.i("currentMenu"));
        assertEquals(null, player());
    }

    @Test
    public void loseThenContinueFromTheCheckpointRestartOrQuit() throws Exception {
        toLevel(0);
        walkFrom(610, 6); // the checkpoint at x 640
        // Save byte 15 becomes 1 once the checkpoint is passed.
        assertEquals(1, h.calli("readByte", h.f("saveData"), 15));
        lose();
        h.key(OK); // Continue
        h.await("phase", 11);
        // Continue puts the player back at the checkpoint, x 640, and counts one retry.
        assertEquals(640, of(player(), "posX"));
        assertEquals(1, h.ints("runCounters")[1]);
        lose();
        h.key(DOWN);
        h.key(OK);
        assertEquals(115, h.i("menuId"));
        // No keeps menu 7's cursor on Restart (1). Yes then restarts at x 48, the level's start.
        answer(false);
        assertEquals(1, h.i("cursorPos"));
        h.key(OK);
        answer(true);
        h.await("phase", 11);
        assertEquals(48, of(player(), "posX"));
        lose();
        h.keys(DOWN, 2);
        h.key(OK);
        // Quit with Yes returns to main menu 1.
        assertEquals(116, h.i("menuId"));
        answer(true);
        h.await("phase", 5);
        assertEquals(1, h.i("currentMenu"));
    }

    @Test
    public void winShowsTheResultsSavesAndGoesOn() throws Exception {
        toLevel(0);
        h.ints("hudValues")[9] = 0;
        walkFrom(205, 16); // item 0 adds 300 to the money
        win();
        // Results row hudValues[7] is the level's money. It equals bonusPoints, which was
        // therefore 0 before, and the save's int at 118 already holds it.
        int money = h.ints("hudValues")[7];
        assertTrue(money > 0);
        assertEquals(money, h.ints("bonusPoints")[0]);
        assertEquals(1, h.i("lastMode"));
        assertEquals(money, h.calli("readInt", h.f("saveData"), 118));
        // The results menu: Next level first, then two items that ask first (125 and 116), each
        // leaving its cursor on itself after No.
        assertArrayEquals(new int[] {124, 125, 116}, h.items());
        h.key(DOWN);
        h.key(OK);
        assertEquals(125, h.i("menuId"));
        answer(false);
        assertEquals(1, h.i("cursorPos"));
        h.key(DOWN);
        h.key(OK);
        assertEquals(116, h.i("menuId"));
        answer(false);
        assertEquals(2, h.i("cursorPos"));
        // Two UPs return to the first item, and Next level loads level 1's stage card.
        h.keys(UP, 2);
        h.key(OK); // Next level
        h.await("phase", 10);
        assertEquals(1, h.i("currentLevel"));
    }

    @Test
    public void bossRewardCountsUpThenTheChapterSummaryOpensTheNextChapter() throws Exception {
        toLevel(1);
        win();
        int money = h.ints("bonusPoints")[0];
        // Level 1's results lead on to state 5, where the reward counts up to 80000 and
        // goalProgress to 20.
        h.key(FIRE);
        h.await("state", 5);
        h.await("goalAmount", 80000);
        h.await("goalProgress", 20);
        h.frames(12);
        h.key(FIRE);
        h.await("phase", 15);
        assertEquals(money + 80000, h.ints("bonusPoints")[0]);
        // Fame ends 20 above killCount, and the summary's OK opens chapter 1 on level 2.
        assertEquals(20, h.ints("levelCounters")[0] - h.i("killCount"));
        h.key(OK);
        h.await("phase", 9);
        assertEquals(12, h.i("state"));
        assertEquals(2, h.i("currentLevel"));
        assertEquals(1, h.i("pageIndex"));
    }

    @Test
    public void lastLevelEndsTheModeWithNoticeCreditsAndTheNextMode() throws Exception {
        toLevel(7);
        win();
        // After level 7's count-up the summary leads on to phase 17: a notice, the new-mode page,
        // then phase 8, where BACK returns to the main menu.
        h.key(FIRE);
        h.await("goalProgress", 20000);
        h.frames(12);
        h.key(FIRE);
        h.await("phase", 15);
        h.key(OK);
        h.await("phase", 17);
        h.await("state", 2);
        h.key(FIRE);
        h.await("state", 4); // the new mode, once
        h.key(FIRE);
        h.await("phase", 8);
        h.key(BACK);
        h.await("phase", 5);
        h.labelled(OK);
        h.key(FIRE);
        h.await("phase", 9);
        h.await("state", 19);
        assertArrayEquals(new int[] {133, 134}, h.items());
        // Mode 1 shows "Mode completed" (its last stage was started: bit 5), Mode 2 its own text (notice seen: bit 6).
        assertEquals(2 | 4, h.i("progressBits") >> 4 & 15);
    }

    @Test
    public void anInterruptionInALevelReturnsToThePauseMenu() throws Exception {
        toLevel(0);
        // While the app is paused the level stays at phase 11, and resuming it brings up the pause
        // menu.
        h.pause();
        assertEquals(11, h.i("phase"));
        h.resume();
        h.await("phase", 5);
        h.await("state", 3); // shown: its bar has risen
        assertArrayEquals(new int[] {107, 108, 109, 110, 146, 112}, h.items());
    }
}
