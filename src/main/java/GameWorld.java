/*
 * Runs the whole game on one canvas. The run thread repaints roughly every frameDelay
 * milliseconds, and paint hands each frame to render, which switches on phase to one routine per
 * screen. Each screen routine is a small state machine on the shared static state field: 0 sets
 * the screen up, 1 is the teardown frame painted by changeScreen, and higher values draw and read
 * keys. Key events become bit masks that updateInput rolls over after each frame. Level play ties
 * together the tile map, the actors array, the camera, timeline scripts from the level pack and
 * hudValues, while saveData is packed field by field into one RecordStore record.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameWorld extends Canvas implements Runnable, UiLayout, MediaMimeTypes, Drawable
{
    /**
     * Read by getSoundType with a sound id. Its 25 entries line up with the 25 rows of soundTable
     * and the 25 sounds loaded at boot.
     */
    static final byte[] SOUND_TYPES = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * One row per sound id, 25 in all. playSound passes columns 1 to 3 to
     * SoundManager.enqueuePlay, and isSoundPlaying reads column 0 as the channel.
     */
    static final byte[][] soundTable = {{0, 0, 100, 0}, {0, 1, 100, 0}, {0, 1, 100, 0}, {0, 1, 100, 0}, {0, 0, 100, 0},
            {0, 1, 100, 0}, {0, 1, 100, 0}, {0, 1, 100, 7}, {0, 1, 100, 7}, {0, 1, 100, 2}, {0, 1, 100, 2},
            {0, 1, 100, 15}, {0, 1, 100, 15}, {0, 1, 100, 2}, {0, 1, 100, 7}, {0, 1, 100, 2}, {0, 1, 100, 7},
            {0, 1, 100, 2}, {0, 1, 100, 2}, {0, 1, 100, 15}, {0, 1, 100, 15}, {0, 1, 100, 2}, {0, 1, 100, 2},
            {0, 1, 100, 2}, {0, 1, 100, 2}};
    /**
     * Animation numbers in sprite set 20 for the soft key labels. setSoftKeys stores indexes 0 to
     * 3 into this array, and drawSoftKeys looks them up.
     */
    static final int[] softKeyAnims;
    /**
     * Frame in sprite set 19 for each of the four pages. drawPageSelect uses it once getProgress
     * reaches that page's scoreThresholds entry; otherwise it draws frame 0.
     */
    static final int[] pageFrames;
    /**
     * First level of each of the four pages, plus an end marker. Page p covers levels
     * scoreThresholds[p] up to scoreThresholds[p + 1] - 1, so page 0 holds levels 0 and 1 and page
     * 3 holds levels 5 to 7. findLevel, buildMenu case 6 and updateGameState read it.
     */
    static final int[] scoreThresholds;
    /**
     * Animation numbers in sprite set 24. updateEnemies picks one of them at random for each new
     * drifting enemy.
     */
    static final int[] enemyFrames;
    // argument byte counts of the script opcodes from 100 up
    static final int[] OPCODE_LENGTHS;
    /**
     * Per track and per channel, a copy of that channel's bytes from the level's track data with
     * two extra trailing bytes. Filled by loadLevelData(byte[]) and read by updateScripts and
     * resetLevelState.
     */
    public static byte[][][] trackScripts;
    /**
     * Script id of each track, searched by findTrackIndex. The index found is the track number
     * used by every other per-track array.
     */
    public static short[] trackIds;
    /**
     * Per-track tick counter. updateScripts advances it after reading it, and isAnyTrackRunning
     * looks for any entry that is 0 or more.
     */
    public static short[] trackTicks;
    /**
     * Byte offset of the next key to read in each channel's script. updateScripts moves it past a
     * key once that key's tick has been reached.
     */
    public static int[][] channelCursors;
    /**
     * Set by beginSelection while a timed key prompt waits for input. updateScripts then only runs
     * updateSelection and returns.
     */
    public static boolean scriptsPaused;
    /**
     * Set when key mask 131072 is pressed while a paused script runs. updateGame then calls
     * updateScripts until no track runs, finishing every script in one frame, and clears the flag.
     */
    public static boolean actionPressed;
    /**
     * Set by startTrackWithFlag. While it is set and a track runs, updateGame shows soft keys 2
     * and 3, drawGame leaves out the HUD, and key mask 131072 sets actionPressed.
     */
    static boolean paused;
    /**
     * Track data from entry 7 of the level pack. It is read at load step 35 and parsed and dropped
     * at step 110, once the actors it refers to exist.
     */
    static byte[] byteBuffer;
    /**
     * Frames left for the current key prompt. It counts down in updateSelection unless
     * selectionDuration is negative.
     */
    static int selectionTimeLeft;
    /**
     * Prompt length taken from the script. A negative value means no time limit, and
     * beginSelection then holds selectionTimeLeft at 1 so the prompt never times out.
     */
    static int selectionDuration;
    /**
     * Key mask the current prompt waits for, taken from the table in beginSelection.
     */
    static int requiredKeys;
    /**
     * Cleared by a failed prompt and set again by a passed one or by startTrack. While it is false
     * and health is 0 or below, script moves and state keys no longer act on the player.
     */
    static boolean selectionPassed;
    /**
     * True while a prompt is waiting for input; updateSelection returns early when it is false.
     */
    static boolean selectionActive;
    /**
     * State given to the prompt actor attached to the player: 42 + choice * 3. The two states
     * after it are the pass and fail animations. -1 means no prompt is shown.
     */
    static int promptState;
    /**
     * Per track, set when one of its channels is bound to the player actor. startTrack then clears
     * flag 512 on the player instead of setting it.
     */
    public static boolean[] trackUsesPlayer;
    /**
     * Per track, set when any key holds command 11 or 12. startTrack locks the camera for such
     * tracks so that only the script moves it.
     */
    public static boolean[] trackMovesCamera;
    /**
     * Seeded from the clock in init. randomRange and nextRandom draw from it.
     */
    static Random random;
    /**
     * Graphics of the frame being painted, set at the start of render. The static drawing helpers
     * all draw through it, so they only work while a paint is running.
     */
    static Graphics graphicsContext;
    /**
     * The canvas itself, set in init. createPlayer hands it to SoundManager.
     */
    static GameWorld instance;
    /**
     * Guards paint against running twice at once. resetFields sets it so nothing paints before run
     * starts, and run clears it when the loop begins.
     */
    public static boolean painting;
    /**
     * Minimum milliseconds per frame in run. 83 gives about 12 frames a second.
     */
    public static int frameDelay;
    /**
     * Frames since the last changeScreen, incremented at the top of render. Blinking text, sprite
     * animation, bar fills and the level load steps are all timed with it.
     */
    public static int frameCounter;
    /**
     * End of the last frame wait in run. It is also pulled down whenever the clock reads earlier,
     * so a clock change cannot stretch the wait.
     */
    public static long lastFrameTime;
    /**
     * Current screen number that render switches on. The run loop ends when it becomes 19.
     */
    public static int phase;
    /**
     * Screen number before the last changeScreen. Screens use it to decide where a back key
     * returns.
     */
    public static int previousState;
    /**
     * True between hideNotify and showNotify. run skips painting while it is set.
     */
    public static boolean hidden;
    /**
     * Allows updateEnemies to run. enableSpawn sets it at load step 106 on levels that are not
     * particle levels.
     */
    static boolean driftEnemiesEnabled;
    static boolean driftEnemiesActive;
    /**
     * Ten drifting background enemies. An entry of -1 in enemyX and enemyY marks a free slot.
     */
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyKind;
    /**
     * Signed frame count for the current wind direction. Positive means drift toward +x, negative
     * toward -x.
     */
    static int windTimer;
    /**
     * Keys pressed since the last updateInput. isHeld reads it, so each press counts for one frame
     * only.
     */
    static int keyHeld;
    /**
     * Keys currently down: set on press and cleared on release.
     */
    static int keyState;
    /**
     * Keys down as of the last updateInput, plus presses since then. isPressed reads it.
     */
    static int keyPressedMask;
    /**
     * Counts frames while the same set of keys stays down. updateInput sets it back to -1 whenever
     * the set changes.
     */
    static int keyRepeat;
    /**
     * Keys released since the last updateInput.
     */
    static int frameReleased;
    /**
     * Frames since a key was last pressed, counted in updateInput.
     */
    static int columnCount;
    /**
     * Object records of the current level. Each record is a count byte followed by that many
     * 16-bit little-endian values, and value 0 is the object type.
     */
    static byte[] levelBlob;
    /**
     * One entry per sprite set. markNeededSpriteSets sets an entry to 1 when a level object needs
     * that set, and load steps 37 to 92 load only those sets.
     */
    static int[] spriteSetNeeded;
    /**
     * Map width in tiles. Cell (x, y) is at x + y * mapWidth in the tile arrays.
     */
    static int mapWidth;
    static int mapRows;
    /**
     * Map size in pixels, 24 pixels per tile, set in loadMap. updateCamera and the script camera
     * moves keep the view inside it.
     */
    static int mapPixelWidth;
    static int mapPixelHeight;
    /**
     * Frame of tileSet to draw for each map cell. 255 marks an empty cell.
     */
    static byte[] tileFrames;
    /**
     * Two flip bits per map cell, four cells per byte, with the first cell in the top two bits.
     */
    static byte[] tileTransforms;
    /**
     * Collision type of each map cell. findBlockX and findBlockY treat 12 and above as solid, and
     * markTile writes 20 to wall off a focus area.
     */
    static byte[] tileTypes;
    /**
     * 256 values over a full turn, loaded by command 16 at boot and read by sin and cos.
     */
    static int[] sineTable;
    /**
     * Up to nine string tables. Table 0 is loaded at boot by command 7, and tables 1 to 8 are
     * loaded per level as 1 + currentLevel and dropped by unloadLevel.
     */
    static byte[][][] stringTables;
    /**
     * HUD and result values: 4 and 5 pick the levelStats rows for skill cost and regeneration, 6
     * and 7 hold the bonus results, 8 is health and 9 is energy.
     */
    static int[] hudValues;
    /**
     * Stream on the pack file that is currently open. seekResource keeps reusing it while reads
     * move forward through the same file.
     */
    static InputStream resourceStream;
    static int streamFileId;
    /**
     * Slot whose start the stream will stand at once the current entry has been read. seekResource
     * compares the next slot against it to decide whether to reopen the file.
     */
    static int streamSlot;
    static int resourceSize;
    /**
     * Pack chosen by openPack, or -1 when none. seekResource adds the entry number to
     * Drawable.fileIndex for this pack.
     */
    static int openPackId;
    static int currentEntry;
    /**
     * Slot start offsets read from the open file's header. resourceTable[k] is where slot k
     * starts, and slot 0 starts right after the header of one count byte and four bytes per slot.
     */
    static int[] resourceTable;
    /**
     * Position, speed and actor of each weather particle. updateParticles uses the first
     * particleCount entries.
     */
    static int[] particleX;
    static int[] particleY;
    static byte[] particleSpeedY;
    static byte[] particleSpeedX;
    static Actor[] particleActors;
    /**
     * Cleared at load step 106 so that updateParticles sets up the particles again for the new
     * level.
     */
    static boolean particlesReady;
    static int particleCount;
    /**
     * 180-byte save image held in a single record. Offsets are fixed, for example 8 currentGroup,
     * 14 lastMode, 63 storySeen, 65 hintIndex, 66 outfit, 68 to 73 the three bit sets, 74
     * inputBuffer, and 82 onward five arrays of three ints each.
     */
    static byte[] saveData;
    static byte storySeen;
    /**
     * Hint shown on the stage info screen, 0 to 20. Each entry into loading moves it to the next
     * hint.
     */
    static int hintIndex;
    /**
     * Outfit worn, 0 to 15, stored at saveData offset 66.
     */
    static byte outfit;
    /**
     * Bit n is set when outfit n is unlocked; isFlagSet reads it.
     */
    static int optionBits;
    static int optionBits2;
    /**
     * Bit n is set for each unlocked group. From bit 4 on, setOption also records two bits per
     * group.
     */
    static int progressBits;
    /**
     * Bit 2 lets drawHud show the blinking ready frames on the energy bar.
     */
    static int difficulty;
    /**
     * Eight bytes stored at saveData offset 74. enterLevel reads offset 74 + currentLevel from
     * saveData as difficulty2.
     */
    static byte[] inputBuffer;
    /**
     * Index 0 is the total number of kills over all runs. findRankIndex ranks it, and formatText
     * inserts it.
     */
    static int[] levelCounters;
    /**
     * Index 0 counts cleared levels that isBonusLevel accepts.
     */
    static int[] statsC;
    static int[] particleDx;
    /**
     * Index 0 holds the points shown and spent in the upgrade screen.
     */
    static int[] bonusPoints;
    /**
     * Index 0 is the total play time in seconds.
     */
    static int[] statsF;
    /**
     * Byte 0 of counterA, counterB and counterC holds the upgrade level of entries 1, 2 and 0.
     */
    static int counterA;
    static int counterB;
    static int counterC;
    /**
     * Sound switch. playSound does nothing while it is false.
     */
    static boolean audioReady;
    static SoundManager soundManager;
    static Actor playerObject;
    /**
     * Map offset used only while isBossActive holds: drawGame adds playerStartX % 240 to the map's
     * x position.
     */
    static int playerStartX;
    static int playerStartY;
    static int focusSavedSpeedX;
    static int focusSavedAccelX;
    /**
     * Image drawn behind everything in drawGame, taken from backgroundSprite at load step 31.
     */
    static Image background;
    /**
     * Bar height that updateLetterbox moves letterboxHeight toward each frame.
     */
    public static int letterboxTarget;
    public static int letterboxHeight;
    /**
     * Item use and kill counts to restore when restarting from a checkpoint.
     */
    static int checkpointItemUses;
    static int itemUseCount;
    static int checkpointKillCount;
    static int killCount;
    static byte difficulty2;
    /**
     * Cleared when play starts and whenever a kind 11 or 23 actor is removed.
     */
    public static int comboCount;
    public static int shakeY;
    /**
     * Top-left corner of the 240x320 view in map pixels, after clamping.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Corner that updateCamera eases the view toward.
     */
    public static int targetCameraX;
    public static int targetCameraY;
    /**
     * Step applied to the view in the last updateCamera.
     */
    public static int deltaX;
    public static int deltaY;
    /**
     * One-shot target for the next updateCamera, used once and cleared. 0 means none.
     */
    public static int pendingX;
    public static int pendingY;
    /**
     * Extra view limits in map pixels, with 0 meaning no limit. maxX and maxY are right and bottom
     * edges.
     */
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    /**
     * Current horizontal step limit, 14 to 28 pixels per frame.
     */
    public static int maxCameraStepX;
    /**
     * prevPosX of the followed actor in the previous frame. Used to tell whether the actor moved.
     */
    public static int lastPlayerWorldX;
    /**
     * Set while a camera-moving track runs. updateCamera then skips target selection and easing
     * but still clamps the view.
     */
    public static boolean cameraLocked;
    /**
     * The view as left, top, right and bottom in map pixels, written at the end of updateCamera.
     */
    public static int[] viewRect;
    /**
     * Allows the full 28-pixel step until the followed actor moves and its previous x leaves the
     * view.
     */
    public static boolean cameraSnap;
    /**
     * Actor the camera follows. updateCamera with bit 2 sets it back to player.
     */
    public static Actor playerActor;
    /**
     * Offsets the view from the followed actor. Eased through the target or written straight to
     * the view, as manualScrollEased says.
     */
    public static boolean manualScroll;
    public static boolean manualScrollEased;
    public static int manualScrollX;
    public static int manualScrollY;
    /**
     * Actor whose nextId chooses a camera mode while it is not finished.
     */
    public static Actor focusArea;
    /**
     * Pairs of old tile type and cell index pushed by markTile. menuSelection serves as the index
     * of the top entry.
     */
    static int[] undoStack;
    /**
     * Page number in updateMenuScreen, and also the top index of undoStack.
     */
    static int menuSelection;
    /**
     * Frames of shake left. updateCamera counts it down.
     */
    static int shakeFrames;
    static boolean shakePositive;
    static int leftSoftKey;
    static int rightSoftKey;
    /**
     * Id of the scroll text, or in the upgrade screen a notice text to show; -1 means none.
     */
    static int textId;
    static String currentText;
    /**
     * General values whose meaning depends on the screen: text height and scroll offset, bonus
     * counters, outfit index, text id range or a notice flag.
     */
    static int goalAmount;
    static int goalProgress;
    /**
     * Scroll speed in pixels per frame, 1 to 10, changed by updateScroll.
     */
    static int scrollSpeed;
    /**
     * Picture for the loading screen, from pack 0 entry 3.
     */
    static Animation background2;
    /**
     * Per-run counters: 1 retries, 2 play time in milliseconds, 3 failed prompts; 0 and 4 are
     * restored from a checkpoint.
     */
    static int[] runCounters;
    static int visibleCount;
    /**
     * Lines scrolled in drawDetail's text box.
     */
    static int scrollOffset;
    /**
     * Sub-state of the current screen routine: 0 enter, 1 leave, 2 and above depend on the screen.
     */
    static int state;
    /**
     * Selected page, 0 to 3, on the page select screen.
     */
    static int pageIndex;
    /**
     * The single effect actor used by spawnEffect and updateEffect. null when no effect is set.
     */
    static Actor effectSprite;
    /**
     * Level being played, 0 to 7.
     */
    public static int currentLevel;
    /**
     * Highest level reached in the current group, stored at saveData offset 14.
     */
    public static int lastMode;
    /**
     * Set while the level is drawn frozen behind a menu or result screen.
     */
    public static boolean freezeAnimations;
    /**
     * Trail set by startTrail. drawTrail draws it one step further per call until lineStep reaches
     * lineLength.
     */
    static int lineStartX;
    static int lineStartY;
    static int lineEndX;
    static int lineEndY;
    static int lineLength;
    static int lineStep;
    /**
     * Selected group, 0 to 2, chosen in menu 2.
     */
    public static int currentGroup;
    /**
     * Menu type and cursor saved before the last buildMenu, so a cancel can reopen the previous
     * menu.
     */
    static int prevState;
    static int prevCursor;
    /**
     * Menu type built last. Type 0 is a yes/no dialog whose title text is menuId.
     */
    static int currentMenu;
    static int menuId;
    static String menuTitle;
    static int menuItemCount;
    /**
     * Text ids of up to 20 items.
     */
    static int[] menuItems;
    /**
     * Second text id drawn after each item, or -1 for none.
     */
    static int[] menuItemValues;
    static int cursorPos;
    /**
     * Layout of the current menu: 0 anchor, 1 x, 2 y, 4 row height, 5 text indent.
     */
    static int[] menuParams;
    static Animation font;
    /**
     * Font used for the HUD item count.
     */
    static Animation overlayRenderer;
    static Animation tileSet;
    static Animation backgroundSprite;
    /**
     * The 28 sprite sets by id, allocated in paintIntro and filled by the loaders.
     */
    public static Animation[] sprites;
    /**
     * Menu backdrop from pack 0 entry 2, drawn by drawScreen.
     */
    static Animation background3;
    static Image splashImage;
    public static Image tileImage;
    /**
     * The level's first kind-0 object. It is kept outside actors, so lookups check it separately.
     */
    public static Actor player;
    public static Actor enemyActor;
    public static Actor itemActor;
    /**
     * Actor slots 0 to actorCount - 1. Null entries are free, and their indexes sit in actorOrder.
     */
    public static Actor[] actors;
    public static Actor[] pendingObjects;
    public static int pendingCount;
    public static int actorCount;
    /**
     * Actors of this frame sorted by layer, rebuilt by buildDrawList.
     */
    public static Actor[] drawOrder;
    public static int drawCount;
    /**
     * Stack of freed actor indexes, freeCount deep, reused by addActor.
     */
    public static int[] actorOrder;
    public static int freeCount;
    /**
     * Actors spawned by type-3 script channels, at most 10.
     */
    public static Actor[] pendingQueue;
    public static int pendingQueueCount;
    /**
     * 16 bytes per save slot: state, param, x and y as shorts, then status and counter as ints.
     */
    public static byte[] savedObjectBuf;
    /**
     * Per save slot; removeActor writes -99 when the object is removed.
     */
    public static byte[] actorFlags;
    /**
     * Boot command queue filled by drawLoadScreen. runCommands executes one entry per frame.
     */
    static byte[] cmdTypes;
    static byte[] cmdArgA;
    static byte[] cmdArgB;
    static byte[] cmdArgC;
    static byte[] cmdArgD;
    static byte[] cmdArgE;
    static int cmdReadIndex;
    static int cmdCount;
    boolean initialized = false;
    /**
     * Six upgrade levels. Columns: 0 max health, 1 health cost, 2 max energy, 3 energy cost, 4
     * bonus value, 5 cost of entry 0, 9 skill cost, 10 regeneration.
     */
    static int[][] levelStats;
    /**
     * Columns 2 to 5 give the knockback ranges in knockBackRandomly; only row 0 is read.
     */
    static int[][] baseStatsA;
    static int[][] baseStatsB;
    static int[][] baseStatsC;
    /**
     * One row per bonus level. getBonus spreads column 1 (amount) and column 2 (progress) onto
     * levels 1, 2, 4 and 7.
     */
    static int[][] bonusTableA;
    /**
     * One row per item: column 0 energy gain, column 1 health gain, column 2 the per-use weight in
     * updateScore.
     */
    static int[][] itemTable;
    /**
     * Kill totals at which each rank starts, read by findRankIndex.
     */
    static int[][] rankThresholds;
    /**
     * Column 0 is the price that lookupCell reads for entry 3 at row 3 + outfit index.
     */
    static int[][] stageCosts;
    static String pendingUrl;
    static boolean urlPending;
    /**
     * Animated actor for the opening scene in runIntroScene.
     */
    static Actor introScene;
    static long sceneStartTime;
    static Image backgroundImage;
    /**
     * MIDI player prepared by startMusic during the intro.
     */
    static Player musicPlayer;
    // Set once the MIDlet is being destroyed; SoundManager then starts no new sound.
    static boolean exiting;

    /**
     * Creates the fixed-size buffers and tables once, when the class loads. resetFields later
     * clears them in place without new allocation.
     */
    static
    {
        int[] basePrices = {200, 300, 500};
        int[] bonusPrices = {50, 100, 150};
        int[] upgradePrices = {150, 200, 300};
        int[] repairPrices = {100, 150, 200};
        int[] extraPrices = {50, 100, 150};
        softKeyAnims = new int[]{6, 5, 7, 5};
        pageFrames = new int[]{1, 2, 3, 4};
        scoreThresholds = new int[]{0, 2, 3, 5, 8};
        int[] fadeSteps = {0, 0, 0, 0, 1, 1, 1, 1};
        enemyFrames = new int[]{0, 1, 2};
        int[] flagValues = {2, 1, 1, 32};
        OPCODE_LENGTHS = new int[]{6, 2, 2, 0, 2, 2, 4};
        // 83 ms per frame.
        frameDelay = 83;
        spriteSetNeeded = new int[28];
        hudValues = new int[10];
        // The particleX, particleY, particleSpeedY, particleSpeedX and particleActors arrays run in
        // parallel with 30 entries each.
        particleX = new int[30];
        particleY = new int[30];
        particleSpeedY = new byte[30];
        particleSpeedX = new byte[30];
        particleActors = new Actor[30];
        // Same 180 bytes that saveRecord reads and writes.
        saveData = new byte[180];
        inputBuffer = new byte[8];
        levelCounters = new int[3];
        statsC = new int[3];
        particleDx = new int[3];
        bonusPoints = new int[3];
        statsF = new int[3];
        viewRect = new int[4];
        // Slot 0 is never used, so 512 slots hold 255 marked tiles.
        undoStack = new int[512];
        runCounters = new int[5];
        menuItems = new int[20];
        menuItemValues = new int[20];
        menuParams = new int[6];
        // 600 matches the limit in addActor and the loops in spawnActors and unloadLevel.
        actors = new Actor[600];
        pendingObjects = new Actor[600];
        drawOrder = new Actor[600];
        actorOrder = new int[600];
        pendingQueue = new Actor[10];
        // 9600 bytes is 600 save slots of 16 bytes.
        savedObjectBuf = new byte[9600];
        actorFlags = new byte[600];
        // The six command arrays run in parallel with 110 entries each. cmdCount and cmdReadIndex
        // index all of them together.
        cmdTypes = new byte[110];
        cmdArgA = new byte[110];
        cmdArgB = new byte[110];
        cmdArgC = new byte[110];
        cmdArgD = new byte[110];
        cmdArgE = new byte[110];
        levelStats = new int[][]{{400, 50000, 200, 50000, 44, 60000, 1, 5000, 0, 0, 6},
                {450, 70000, 220, 70000, 50, 100000, 2, 10000, 0, 0, 6},
                {500, 120000, 235, 120000, 57, 200000, 3, 15000, 0, 0, 6},
                {550, 180000, 255, 180000, 67, 500000, 4, 20000, 0, 0, 6},
                {600, 250000, 270, 250000, 80, 800000, 5, 25000, 0, 0, 6},
                {700, 500000, 300, 500000, 100, 1000000, 6, 30000, 0, 0, 6}};
        baseStatsA = new int[][]{{400, 60, 0, 0, 3, 6}, {460, 151, 0, 0, 3, 6}, {640, 340, 0, 0, 3, 6}};
        baseStatsB = new int[][]{{400, 95, 0, 0, 3, 6}, {460, 181, 0, 0, 3, 6}, {640, 390, 0, 0, 3, 6}};
        baseStatsC = new int[][]{{400, 60, 0, 3, 3, 6}, {460, 151, 0, 3, 3, 6}, {640, 340, 0, 3, 3, 6}};
        bonusTableA = new int[][]{{0, 80000, 20}, {0, 100000, 200}, {0, 200000, 2000}, {0, 500000, 20000}};
        itemTable = new int[][]{{10, 0, 300}, {0, 20, 0}};
        (new int[1][])[0] = new int[]{0, 1, 0};
        rankThresholds = new int[][]{{0, 0}, {20, 0}, {200, 0}, {2000, 0}, {20000, 0}};
        stageCosts = new int[][]{{20000, 50}, {30000, 100}, {20000, 100}, {5000, 0}, {10000, 0}, {15000, 0}, {20000, 0},
                {25000, 0}, {30000, 0}, {35000, 0}, {40000, 0}, {45000, 0}, {50000, 0}, {55000, 0}, {60000, 0},
                {65000, 0}, {70000, 0}, {80000, 0}, {90000, 0}};
        urlPending = false;
    }

    // Puts every static field back to its start value
    static final void resetFields()
    {
        trackScripts = null;
        trackIds = null;
        trackTicks = null;
        channelCursors = null;
        scriptsPaused = false;
        actionPressed = false;
        paused = false;
        selectionTimeLeft = 0;
        selectionDuration = 0;
        requiredKeys = 0;
        selectionPassed = true;
        selectionActive = false;
        promptState = -1;
        byteBuffer = null;
        trackUsesPlayer = null;
        trackMovesCamera = null;
        random = null;
        graphicsContext = null;
        instance = null;
        // painting true blocks paint until run clears it.
        painting = true;
        frameCounter = 0;
        // Starts the frame timing from now.
        lastFrameTime = System.currentTimeMillis();
        phase = 0;
        previousState = 0;
        hidden = false;
        driftEnemiesEnabled = true;
        driftEnemiesActive = true;
        enemyX = null;
        enemyY = null;
        enemyKind = null;
        windTimer = 0;
        keyHeld = 0;
        keyState = 0;
        keyPressedMask = 0;
        keyRepeat = 0;
        frameReleased = 0;
        columnCount = 0;
        levelBlob = null;
        for (int idx = 0; idx < spriteSetNeeded.length; idx++)
        {
            spriteSetNeeded[idx] = 0;
        }
        mapWidth = 0;
        mapRows = 0;
        mapPixelWidth = 0;
        mapPixelHeight = 0;
        tileFrames = null;
        tileTransforms = null;
        tileTypes = null;
        sineTable = null;
        // stringTables is the one array rebuilt here, as 9 empty slots.
        stringTables = new byte[9][][];
        for (int idx = 0; idx < 9; idx++)
        {
            stringTables[idx] = null;
        }
        for (int idx = 0; idx < hudValues.length; idx++)
        {
            hudValues[idx] = 0;
        }
        resourceStream = null;
        streamFileId = -1;
        streamSlot = -1;
        resourceSize = -1;
        openPackId = -1;
        currentEntry = -1;
        resourceTable = null;
        for (int idx = 0; idx < particleX.length; idx++)
        {
            particleX[idx] = 0;
        }
        for (int idx = 0; idx < particleY.length; idx++)
        {
            particleY[idx] = 0;
        }
        for (int idx = 0; idx < particleSpeedY.length; idx++)
        {
            particleSpeedY[idx] = 0;
        }
        for (int idx = 0; idx < particleSpeedX.length; idx++)
        {
            particleSpeedX[idx] = 0;
        }
        for (int idx = 0; idx < particleActors.length; idx++)
        {
            particleActors[idx] = null;
        }
        particlesReady = false;
        particleCount = 20;
        for (int idx = 0; idx < saveData.length; idx++)
        {
            saveData[idx] = 0;
        }
        storySeen = 0;
        hintIndex = 0;
        outfit = 0;
        optionBits = 0;
        optionBits2 = 0;
        progressBits = 0;
        difficulty = 0;
        for (int idx = 0; idx < inputBuffer.length; idx++)
        {
            inputBuffer[idx] = 0;
        }
        for (int idx = 0; idx < levelCounters.length; idx++)
        {
            levelCounters[idx] = 0;
        }
        for (int idx = 0; idx < statsC.length; idx++)
        {
            statsC[idx] = 0;
        }
        for (int idx = 0; idx < particleDx.length; idx++)
        {
            particleDx[idx] = 0;
        }
        for (int idx = 0; idx < bonusPoints.length; idx++)
        {
            bonusPoints[idx] = 0;
        }
        for (int idx = 0; idx < statsF.length; idx++)
        {
            statsF[idx] = 0;
        }
        counterA = 0;
        counterB = 0;
        counterC = 0;
        audioReady = false;
        soundManager = null;
        playerObject = null;
        playerStartX = 0;
        playerStartY = 0;
        focusSavedSpeedX = 0;
        focusSavedAccelX = 0;
        background = null;
        letterboxTarget = 0;
        letterboxHeight = 0;
        checkpointItemUses = 0;
        itemUseCount = 0;
        checkpointKillCount = 0;
        killCount = 0;
        difficulty2 = 0;
        comboCount = 0;
        shakeY = 0;
        cameraX = 0;
        cameraY = 0;
        targetCameraX = 0;
        targetCameraY = 0;
        deltaX = 0;
        deltaY = 0;
        pendingX = 0;
        pendingY = 0;
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        maxCameraStepX = 0;
        lastPlayerWorldX = 0;
        cameraLocked = false;
        for (int idx = 0; idx < viewRect.length; idx++)
        {
            viewRect[idx] = 0;
        }
        cameraSnap = false;
        playerActor = null;
        manualScroll = false;
        manualScrollEased = false;
        manualScrollX = 0;
        manualScrollY = 0;
        focusArea = null;
        for (int idx = 0; idx < undoStack.length; idx++)
        {
            undoStack[idx] = 0;
        }
        // -1 empties undoStack, because markTile pre-increments it.
        menuSelection = -1;
        shakeFrames = 0;
        shakePositive = false;
        leftSoftKey = -1;
        rightSoftKey = -1;
        textId = -1;
        currentText = null;
        goalAmount = 0;
        goalProgress = 0;
        scrollSpeed = 0;
        background2 = null;
        for (int idx = 0; idx < runCounters.length; idx++)
        {
            runCounters[idx] = 0;
        }
        visibleCount = 0;
        scrollOffset = 0;
        state = 0;
        pageIndex = 0;
        effectSprite = null;
        currentLevel = 0;
        lastMode = 0;
        freezeAnimations = false;
        // lineLength 1 makes isLineDone true, so drawTrail draws nothing until startTrail is
        // called.
        lineStartX = 10;
        lineStartY = 10;
        lineEndX = 100;
        lineEndY = 100;
        lineLength = 1;
        lineStep = 1;
        currentGroup = 0;
        prevState = -1;
        prevCursor = 0;
        currentMenu = -1;
        menuId = -1;
        menuTitle = null;
        menuItemCount = 0;
        for (int idx = 0; idx < menuItems.length; idx++)
        {
            menuItems[idx] = 0;
        }
        for (int idx = 0; idx < menuItemValues.length; idx++)
        {
            menuItemValues[idx] = 0;
        }
        cursorPos = 0;
        for (int idx = 0; idx < menuParams.length; idx++)
        {
            menuParams[idx] = 0;
        }
        font = null;
        overlayRenderer = null;
        tileSet = null;
        backgroundSprite = null;
        sprites = null;
        background3 = null;
        splashImage = null;
        tileImage = null;
        player = null;
        enemyActor = null;
        itemActor = null;
        for (int idx = 0; idx < actors.length; idx++)
        {
            actors[idx] = null;
        }
        actorCount = 0;
        for (int idx = 0; idx < drawOrder.length; idx++)
        {
            drawOrder[idx] = null;
        }
        drawCount = 0;
        for (int idx = 0; idx < actorOrder.length; idx++)
        {
            actorOrder[idx] = 0;
        }
        freeCount = 0;
        for (int idx = 0; idx < pendingQueue.length; idx++)
        {
            pendingQueue[idx] = null;
        }
        pendingQueueCount = 0;
        for (int idx = 0; idx < savedObjectBuf.length; idx++)
        {
            savedObjectBuf[idx] = 0;
        }
        for (int idx = 0; idx < actorFlags.length; idx++)
        {
            actorFlags[idx] = 0;
        }
        cmdReadIndex = 0;
        cmdCount = 0;
    }

    // Drops references so the memory can be collected on exit
    static final void releaseFields()
    {
        // After this, the fixed arrays such as particleX and particleActors are null. resetFields
        // loops over their lengths, so it must not run again without the static block's arrays.
        trackScripts = null;
        trackIds = null;
        trackTicks = null;
        channelCursors = null;
        byteBuffer = null;
        trackUsesPlayer = null;
        trackMovesCamera = null;
        random = null;
        graphicsContext = null;
        instance = null;
        enemyX = null;
        enemyY = null;
        enemyKind = null;
        levelBlob = null;
        tileFrames = null;
        tileTransforms = null;
        tileTypes = null;
        stringTables = null;
        sineTable = null;
        resourceStream = null;
        particleX = null;
        particleY = null;
        particleSpeedY = null;
        particleSpeedX = null;
        particleActors = null;
        soundManager = null;
        playerObject = null;
        background = null;
        playerActor = null;
        focusArea = null;
        currentText = null;
        background2 = null;
        effectSprite = null;
        menuTitle = null;
        splashImage = null;
        tileImage = null;
    }

    /**
     * Runs once per canvas: clears the statics and Actor's shared state, resets the tint, seeds
     * random from the clock and makes this canvas the instance.
     */
    protected final void init()
    {
        if (!initialized)
        {
            resetFields();
            Actor.resetAll();
            Animation.clearTint();
            hidden = false;
            random = new Random(System.currentTimeMillis());
            phase = 0;
            // -1 so no screen counts as previous before the first change.
            previousState = -1;
            frameCounter = 0;
            instance = this;
            initialized = true;
        }
    }

    /**
     * Marks the canvas hidden so run stops painting, and queues a pause on channel 0. A second
     * call while already hidden does nothing.
     */
    protected final void hideNotify()
    {
        if (true == hidden)
        {
            return;
        }
        hidden = true;
        pauseSounds();
    }

    protected final void showNotify()
    {
        if (false == hidden)
        {
            return;
        }
        // On a two-item menu the cursor moves to item 1.
        if (0 == currentMenu && 2 == menuItemCount)
        {
            setMenuCursor(1);
        }
        // Screens 2, 10 and 16 keep frameCounter. Screen 10 passes it to processLoadStep as the
        // load step, so restarting it would repeat steps.
        if (phase != 2 && phase != 10 && phase != 16)
        {
            frameCounter = 0;
        }
        // Coming back during play opens the pause menu, menu 3, and enterMenu moves to screen 5.
        if (phase == 11)
        {
            enterMenu(3);
        }
        // Restarts the frame timing so the hidden time is not added to runCounters[2].
        lastFrameTime = System.currentTimeMillis();
        // Sounds stay paused when returning to state 5 in currentMenu 3. They are resumed on
        // re-entering state 11 instead.
        if (5 != phase || 3 != currentMenu)
        {
            resumeSounds();
        }
        // Drops keys pressed or held while hidden.
        clearInput();
        setFullScreenMode(true);
        // Cleared last: the run loop paints again only once the pause menu is set up.
        hidden = false;
    }

    // Draws the screen of the current state, then the overlays
    static final void render(Graphics g)
    {
        try
        {
            // Actor draws through the same context.
            graphicsContext = g;
            Actor.graphics = g;
            frameCounter++;
            switch (phase)
            {
                case 0:
                    runIntroScene();
                    break;
                case 1:
                    paintIntro();
                    break;
                case 2:
                    drawLoadScreen();
                    break;
                case 3:
                    updateTitle();
                    break;
                case 4:
                    updateMenu();
                    break;
                case 5:
                    updateIntro();
                    break;
                case 6:
                    updateConfirm();
                    break;
                case 7:
                    updateMenuScreen();
                    break;
                case 8:
                    runPageView();
                    break;
                case 9:
                    updateGameState();
                    break;
                case 10:
                    updateStageInfo();
                    break;
                case 11:
                    updateGame();
                    break;
                case 13:
                    paintLevelEnd(true);
                    break;
                case 14:
                    paintLevelEnd(true);
                    break;
                case 15:
                    updateMenuState();
                    break;
                case 16:
                    paintLevelEnd(false);
                    break;
                case 17:
                    updateSelectScreen();
                    break;
                case 18:
                    runSplashScene();
                    break;
                default:
                    break;
            }
            // During the teardown frame, soft keys are not drawn and input is not rolled over.
            if (1 != state)
            {
                if (19 != phase)
                {
                    drawSoftKeys();
                }
                // Input is rolled over only after the screen has read this frame's presses.
                updateInput();
                // Called each frame so the sound manager's thread stays running.
                ensureSoundThread();
            }
            return;
        }
        catch (Exception ignored)
        {
            // An exception only ends this frame's drawing; the next frame runs as usual.
            return;
        }
    }

    public final void paint(Graphics g)
    {
        if (!initialized)
        {
            return;
        }
        // A paint that arrives while another is running is dropped.
        if (!hidden && !painting)
        {
            painting = true;
            render(g);
            painting = false;
            return;
        }
    }

    public static final int getLevelMusic()
    {
        // Levels 0, 1 and 4 map to 1, levels 2 and 3 to 2, and levels 5 to 7 to 3. Any other
        // level gives -1.
        switch (currentLevel)
        {
            case 0:
            case 1:
            case 4:
                return 1;
            case 2:
            case 3:
                return 2;
            case 5:
            case 6:
            case 7:
                return 3;
            default:
                return -1;
        }
    }

    public static final void playLevelMusic()
    {
        int group;
        // The group number is used as the sound id, so group 2 plays sound 2. Any other level
        // plays nothing.
        if ((group = getLevelMusic()) >= 0)
        {
            playSound(group);
        }
    }

    // Leaves the current state and enters the given one
    public static final void changeScreen(int newState)
    {
        // Paints one last frame of the old state with state set to 1, so render skips
        // soft keys, overlay and sound flushing. The guard keeps a setState reached from inside
        // that render from painting again.
        if (1 != state)
        {
            state = 1;
            render(graphicsContext);
        }
        state = 0;
        setSoftKeys(-1, -1);
        freezeAnimations = false;
        // Leaving the loading screen drops its images.
        switch (phase)
        {
            case 10:
                clearImages();
                break;
            case 11:
                // Leaving play for the pause menu pauses channel 0.
                if (5 == newState && 3 == currentMenu)
                {
                    pauseSounds();
                }
                break;
            default:
                break;
        }
        stateSwitch: switch (newState)
        {
            case 5:
                // In currentMenu 1, coming from state 7, or from 8 when 8 was entered from 5,
                // leaves music as it is. Any other source restarts sound 0 only if it is not
                // already playing.
                if (1 == currentMenu)
                {
                    // Both calls load only background3, since loadImages ignores its argument.
                    loadImages(0);
                    loadImages(1);
                    switch (phase)
                    {
                        case 7:
                            break stateSwitch;
                        case 8:
                            if (5 == previousState)
                            {
                                break stateSwitch;
                            }
                            break;
                        default:
                            break;
                    }
                    if (false == isSoundPlaying(0))
                    {
                        stopChannel(0);
                        playSound(0);
                    }
                    break;
                }
                if (3 == currentMenu && 11 == phase)
                {
                    pauseSounds();
                }
                break;
            case 10:
                {
                    // Entering loading first frees menu art and the previous level's background
                    // and map.
                    background3 = null;
                    splashImage = null;
                    releaseBackground();
                    releaseMap();
                    // Pre-increment then modulo keeps the counter in 0..20, for example 20 becomes
                    // 0. It is stored as a byte at offset 65 of saveData before the records are
                    // saved.
                    hintIndex = ++hintIndex % 21;
                    writeByte(saveData, 65, hintIndex);
                    saveState();
                    break;
                }
            case 11:
                comboCount = 0;
                // The level start runs only when coming from the loading state. Actor.sharedData is
                // dropped only after the level has been started and its music chosen.
                if (phase == 10)
                {
                    initCamera();
                    // Records the stage started in the mode's option bits, as a restart does.
                    applyOptions();
                    playLevelMusic();
                    Actor.sharedData = null;
                }
                // Returning from state 5 in currentMenu 3 resumes sound. A resume request pending
                // in Actor is copied into freezeAnimations.
                if (5 == phase && 3 == currentMenu)
                {
                    if (true == Actor.resumePending)
                    {
                        freezeAnimations = Actor.resumePending;
                    }
                    resumeSounds();
                }
                break;
            // Screens 13 and 14 freeze animations and, when coming from play, replace the music
            // with sound 6.
            case 13:
            case 14:
                freezeAnimations = true;
                if (11 == phase)
                {
                    stopChannel(0);
                    playSound(6);
                }
                break;
            // Screen 16 plays sound 5 in place of the music when coming from play.
            case 16:
                if (11 == phase)
                {
                    stopChannel(0);
                    playSound(5);
                }
                break;
            default:
                break;
        }
        // frameCounter restarts for the new screen. clearInput drops keys so the press that caused
        // the change does not act again there.
        frameCounter = 0;
        previousState = phase;
        phase = newState;
        clearInput();
    }

    /**
     * Frame loop on its own thread: it paints a frame, waits until frameDelay has passed, and
     * exits when phase becomes 19.
     */
    public final void run()
    {
        init();
        setFullScreenMode(true);
        // From here on paint may draw.
        painting = false;
        while (phase != 19)
        {
            if (!hidden)
            {
                // serviceRepaints returns once the pending paint has run, so each frame is drawn
                // before the wait starts.
                repaint();
                serviceRepaints();
                long now = System.currentTimeMillis();
                // If the clock went backwards, lastFrameTime is pulled down so the wait stays
                // short.
                lastFrameTime = lastFrameTime < now ? lastFrameTime : now;
                // wait until the frame time has passed
                while (now - lastFrameTime < frameDelay)
                {
                    Thread.yield();
                    now = System.currentTimeMillis();
                    lastFrameTime = Math.min(lastFrameTime, now);
                }
                // Only in state 11 and only while not paused, the milliseconds of this frame, from
                // the end of the last wait to the end of this one, are added to runCounters[2].
                if (phase == 11 && !isAnyTrackRunning() && now > lastFrameTime)
                {
                    runCounters[2] = (int) (runCounters[2] + (now - lastFrameTime));
                }
                // The next frame's wait counts from now.
                lastFrameTime = System.currentTimeMillis();
                continue;
            }
            // While hidden the loop only yields and keeps lastFrameTime from running ahead of the
            // clock.
            lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
            Thread.yield();
        }
        // Leaving the loop destroys the MIDlet through KoDHX.instance.
        KoDHX.instance.destroyApp(true);
    }

    public final void resume()
    {
        showNotify();
    }

    public final void pause()
    {
        hideNotify();
    }

    /**
     * changeScreen(19) paints the current screen's teardown frame first. Then sound, static
     * references and Actor's state are released.
     */
    public final void destroy()
    {
        changeScreen(19);
        releasePlayer();
        releaseFields();
        Actor.releaseAll();
    }

    static final void setExiting(boolean closing)
    {
        exiting = closing;
    }

    static final void setClip(int x, int y, int width, int height)
    {
        graphicsContext.setClip(x, y, width, height);
    }


    /**
     * Screen 8 shows text 5 in pages of 208 pixels. goalAmount is the text height plus one page,
     * and goalProgress is the offset of the page shown.
     */
    static final void runPageView() {
        int pageStep = 0;
        switch (GameWorld.state) {
            case 0: {
                setSoftKeys(-1, 1);
                GameWorld.setScrollText(5);
                GameWorld.goalProgress = 208;
                GameWorld.goalAmount += 208;
                GameWorld.state = 2;
                return;
            }
            case 1: {
                currentText = null;
                return;
            }
            case 2: {
                // Key mask 131072 is key code -22. From screen 17 it goes back to the main menu,
                // otherwise to screen 6.
                if (GameWorld.isHeld(131072)) {
                    if (17 == GameWorld.previousState) {
                        GameWorld.enterMenu(1);
                        return;
                    }
                    GameWorld.changeScreen(6);
                    return;
                }
                // Paging only when there is more than one page. 4112 steps back and 8256 steps
                // forward.
                if (GameWorld.goalAmount > 208) {
                    if (GameWorld.isHeld(4112)) {
                        pageStep = -208;
                    } else if (GameWorld.isHeld(8256)) {
                        pageStep = 208;
                    }
                }
                if (0 != pageStep) {
                    // Paging wraps: back from the first page jumps to the last, (goalAmount - 1)
                    // / 208 * 208, and forward past the end returns to 208.
                    if (GameWorld.goalProgress + pageStep < 208) {
                        // Example: a 500-pixel text gives goalAmount 708, so pages sit at 208, 416
                        // and 624. Stepping back from 208 lands on 707 / 208 * 208 = 624.
                        GameWorld.goalProgress = (GameWorld.goalAmount - 1) / 208 * 208;
                        break;
                    }
                    if (GameWorld.goalProgress + pageStep >= GameWorld.goalAmount) {
                        GameWorld.goalProgress = 208;
                        break;
                    }
                    GameWorld.goalProgress += pageStep;
                }
                break;
            }
            case 3: {
                break;
            }
            default: {
                return;
            }
        }
        // Drawn every frame, including right after a page change.
        GameWorld.graphicsContext.setClip(0, 0, 240, 320);
        GameWorld.drawScreen(1, 3);
        GameWorld.drawScrollText(GameWorld.graphicsContext, 20, 56, 200, 208, 17, 0);
        // Page count rounds the text height up to whole pages: 500 pixels gives 2 full pages plus
        // a part, so 3.
        if (GameWorld.goalAmount > 208) {
            int pageCount;
            pageCount = GameWorld.goalAmount - 208;
            pageCount /= 208;
            if (pageCount * 208 < GameWorld.goalAmount - 208) {
                ++pageCount;
            }
            if (1 < pageCount) {
                GameWorld.drawSprite(20, 10, 100, 294, 0, 0, 0);
                GameWorld.drawSprite(20, 11, 140, 294, 0, 0, 0);
                GameWorld.font.setVariant(2);
                // goalProgress / 208 gives the page number, starting at 1.
                String pageLabel = new StringBuffer().append(GameWorld.goalProgress / 208).append("/").append(pageCount).toString();
                GameWorld.font.drawString(GameWorld.graphicsContext, pageLabel, 120, 300, 33);
            }
        }
    }

    /**
     * Zeroes the camera, then updateCamera(2) rebinds it to player and snaps the view to its
     * target.
     */
    static final void initCamera() {
        GameWorld.cameraY = 0;
        GameWorld.cameraX = 0;
        GameWorld.targetCameraY = 0;
        GameWorld.targetCameraX = 0;
        GameWorld.deltaY = 0;
        GameWorld.deltaX = 0;
        GameWorld.cameraLocked = false;
        GameWorld.maxCameraStepX = 0;
        updateCamera(2);
    }

    /**
     * True when the camera follows player and player is in state 73, 173 or 174, or Actor reports
     * a centred camera.
     */
    static final boolean isFocusOnPlayer() {
        if (playerActor == player && (player.state == 73 || player.state == 173 || player.state == 174 || Actor.isCameraCentered())) {
            return true;
        }
        return false;
    }

    /**
     * Computes the camera for one frame. targetCameraX and targetCameraY are the target top-left
     * corner and cameraX and cameraY the shown one. Bit 2 of flags rebinds the player, clears focus
     * and snaps straight to the target. Bit 4 keeps horizontal easing on while the player stands
     * still.
     */
    public static final void updateCamera(int flags) {
        block29: {
            if ((flags & 2) != 0) {
                player.updateBounds();
                playerActor = player;
                Actor.cameraTarget = null;
                focusArea = null;
                pendingY = 0;
                pendingX = 0;
            }
            // A locked camera skips target selection and easing but still gets the follow
            // overrides, shake and clamping below.
            if (cameraLocked) break block29;
            boolean holdTargetX = false;
            boolean holdTargetY = false;
            boolean focusActive = GameWorld.isFocusOnPlayer();
            // Focus modes by nextId: 0 keeps the player at a fixed offset, 2 fixes only the axes
            // whose offset is above 1 and holds the target on offset 1, 4 freezes the view, and 5
            // moves to the area's position.
            if (focusArea != null && false == focusArea.isFinished()) {
                switch (focusArea.nextId) {
                    case 0: {
                        // hitBox[2] - posX is the player's distance from the view's left edge.
                        // With 100, the view starts 100 pixels left of the player.
                        targetCameraX = GameWorld.playerActor.posX - (focusArea.hitBox[2] - focusArea.posX);
                        GameWorld.targetCameraY = GameWorld.playerActor.posY - (focusArea.hitBox[3] - focusArea.posY);
                        focusActive = true;
                        holdTargetY = true;
                        holdTargetX = true;
                        break;
                    }
                    case 2: {
                        int offsetX = focusArea.hitBox[2] - focusArea.posX;
                        int offsetY = focusArea.hitBox[3] - focusArea.posY;
                        if (offsetX == 1) {
                            holdTargetX = true;
                        } else if (offsetX > 1) {
                            targetCameraX = GameWorld.playerActor.posX - offsetX;
                            holdTargetX = true;
                        }
                        if (offsetY == 1) {
                            holdTargetY = true;
                            break;
                        }
                        if (offsetY <= 1) break;
                        GameWorld.targetCameraY = GameWorld.playerActor.posY - offsetY;
                        holdTargetY = true;
                        break;
                    }
                    case 4: {
                        targetCameraX = cameraX;
                        GameWorld.targetCameraY = cameraY;
                        pendingX = 0;
                        pendingY = 0;
                        focusActive = true;
                        holdTargetY = true;
                        holdTargetX = true;
                        cameraSnap = false;
                        manualScroll = false;
                        break;
                    }
                    case 5: {
                        targetCameraX = focusArea.posX;
                        GameWorld.targetCameraY = focusArea.posY;
                        focusActive = true;
                        holdTargetY = true;
                        holdTargetX = true;
                        break;
                    }
                }
            }
            // A pending target wins over everything else for one frame.
            if (GameWorld.pendingX != 0) {
                targetCameraX = GameWorld.pendingX;
                GameWorld.pendingX = 0;
            } else if (!holdTargetX) {
                // When a camera target is within 180 pixels, or 240 for the boss, both are framed:
                // their midpoint goes to the view centre at 120.
                if (Actor.cameraTarget != null && (3 != Actor.cameraTarget.kind || 8 != Actor.cameraTarget.state) && (Math.abs(Actor.cameraTarget.posX - playerActor.posX) < 180 || Actor.cameraTarget == Actor.bossActor && Math.abs(Actor.cameraTarget.posX - playerActor.posX) < 240)) {
                    targetCameraX = (Actor.cameraTarget.posX + GameWorld.playerActor.posX) / 2 - 120;
                } else if (GameWorld.playerActor == player && (GameWorld.player.state == 73 || GameWorld.player.state == 173 || GameWorld.player.state == 174)) {
                    targetCameraX = GameWorld.playerActor.posX - 120;
                } else {
                    // Facing left puts the player 180 pixels from the left edge; otherwise 60,
                    // which leaves 180 pixels of view ahead.
                    targetCameraX = GameWorld.playerActor.facingLeft ? GameWorld.playerActor.posX - 180 : GameWorld.playerActor.posX - 60;
                }
            }
            if (GameWorld.pendingY != 0) {
                GameWorld.targetCameraY = GameWorld.pendingY;
                GameWorld.pendingY = 0;
            } else if (!holdTargetY) {
                // On the ground with nothing attached, or when snapping, the player sits 230
                // pixels below the view top.
                if (Actor.onGround && Actor.attachedActor == null || (flags & 2) != 0) {
                    GameWorld.targetCameraY = GameWorld.playerActor.posY - 230;
                } else if (GameWorld.playerActor.state == 38 || GameWorld.playerActor.state == 39 || GameWorld.playerActor.state == 173 || GameWorld.playerActor.state == 174) {
                    GameWorld.targetCameraY = GameWorld.playerActor.posY - 80;
                } else if (Actor.attachedActor != null && Actor.attachedActor.kind == 4 && Actor.attachedActor.group == 2 && Actor.attachedActor.state == 6) {
                    GameWorld.targetCameraY = GameWorld.playerActor.posY - 160;
                }
                // Keeps bounds[1] and [3] at least 48 px inside the 320-px view even after the
                // offsets above.
                if (GameWorld.playerActor.bounds[1] < GameWorld.targetCameraY + 48) {
                    GameWorld.targetCameraY = GameWorld.playerActor.bounds[1] - 48;
                } else if (GameWorld.playerActor.bounds[3] > GameWorld.targetCameraY + 320 - 48) {
                    GameWorld.targetCameraY = GameWorld.playerActor.bounds[3] + 48 - 320;
                }
            }
            // nextId 1 confines the 240x320 target view to hitBox (left, top, right, bottom).
            if (focusArea != null && false == focusArea.isFinished() && focusArea.nextId == 1) {
                int left = focusArea.hitBox[0];
                int top = focusArea.hitBox[1];
                int right = focusArea.hitBox[2];
                int bottom = focusArea.hitBox[3];
                if (GameWorld.targetCameraX < left) {
                    GameWorld.targetCameraX = left;
                } else if (GameWorld.targetCameraX + 240 > right) {
                    GameWorld.targetCameraX = right - 240;
                }
                if (GameWorld.targetCameraY < top) {
                    GameWorld.targetCameraY = top;
                } else if (GameWorld.targetCameraY + 320 > bottom) {
                    GameWorld.targetCameraY = bottom - 320;
                }
            }
            // Snap mode ends once the followed actor moves and its previous x is outside the view.
            if (GameWorld.cameraSnap && GameWorld.lastPlayerWorldX != GameWorld.playerActor.prevPosX && (GameWorld.playerActor.prevPosX < GameWorld.cameraX || GameWorld.playerActor.prevPosX > GameWorld.cameraX + 240)) {
                GameWorld.cameraSnap = false;
            }
            // Horizontal step limit: snap mode uses the full 28 at once, a change of
            // playerActor.prevPosX raises it by one per frame up to 28, and an unchanged prevPosX
            // sets it back to 14.
            if (GameWorld.cameraSnap) {
                GameWorld.maxCameraStepX = 28;
            } else if (GameWorld.lastPlayerWorldX != GameWorld.playerActor.prevPosX) {
                if (GameWorld.maxCameraStepX < 28) {
                    ++GameWorld.maxCameraStepX;
                }
            } else {
                GameWorld.maxCameraStepX = 14;
            }
            GameWorld.lastPlayerWorldX = GameWorld.playerActor.prevPosX;
            // With manualScrollEased the manual offset sets the eased target. Without it the offset
            // is written straight to the view further down.
            if (GameWorld.manualScroll && GameWorld.manualScrollEased) {
                targetCameraX = GameWorld.playerActor.posX - 120 - GameWorld.manualScrollX;
                GameWorld.targetCameraY = GameWorld.playerActor.posY - 160 - GameWorld.manualScrollY;
            }
            if ((flags & 2) != 0) {
                cameraX = targetCameraX;
                cameraY = targetCameraY;
                deltaX = 0;
                deltaY = 0;
                GameWorld.maxY = 0;
                GameWorld.maxX = 0;
                minY = 0;
                minX = 0;
            } else {
                // The view stays still horizontally while the actor does not move, unless bit 4, a
                // camera target, a focus mode or snap mode keeps it easing.
                if (GameWorld.playerActor.speedX == 0 && (flags & 4) == 0 && Actor.cameraTarget == null && !focusActive && !GameWorld.cameraSnap) {
                    deltaX = 0;
                } else {
                    // clampStep halves the distance: a 100-pixel gap with limit 14 moves 14, a
                    // 10-pixel gap moves 5.
                    deltaX = GameWorld.clampStep(targetCameraX - cameraX, maxCameraStepX);
                }
                deltaY = GameWorld.clampStep(targetCameraY - cameraY, 28);
                cameraX += deltaX;
                cameraY += deltaY;
            }
        }
        // Instant follow centres the player in the view with no easing.
        if (Actor.instantFollow && Actor.followEnabled) {
            cameraX = playerActor.posX - 120;
            cameraY = playerActor.posY - 160;
        }
        if (manualScroll && !manualScrollEased) {
            cameraX = playerActor.posX - 120 - manualScrollX;
            cameraY = playerActor.posY - 160 - manualScrollY;
        }
        // Odd counts negate the offset, so the view jumps up and down with a shrinking size: 5
        // frames give -5, +4, -3, +2, -1.
        if (shakeFrames > 0) {
            int shake = shakeFrames;
            if ((shakeFrames & 1) != 0) {
                shake = -shake;
            }
            if (shakePositive) {
                cameraY += shake;
            } else {
                cameraY += shake;
            }
            --shakeFrames;
        }
        // The view is kept inside the map after all other moves.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapPixelWidth - 240) {
            cameraX = mapPixelWidth - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapPixelHeight - 320) {
            cameraY = mapPixelHeight - 320;
        }
        // Extra limits apply only while isAnyTrackRunning is false. A zero value means no limit.
        if (!GameWorld.isAnyTrackRunning()) {
            if (minX > 0 && cameraX < minX) {
                cameraX = minX;
            } else if (maxX > 0 && cameraX > maxX - 240) {
                cameraX = maxX - 240;
            }
            if (minY > 0 && cameraY < minY) {
                cameraY = minY;
            } else if (maxY > 0 && cameraY > maxY - 320) {
                cameraY = maxY - 320;
            }
        }
        // viewRect is rebuilt from the final camera on every call.
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + 240;
        viewRect[3] = cameraY + 320;
    }

    // Half of the distance, limited to the given step in both directions.
    static final int clampStep(int distance, int limit) {
        // Division truncates toward zero, so a distance of -7 gives -3.
        int step = distance / 2;
        if (step > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    /**
     * nextId 1 walls off the area rectangle with tile 20, and releaseFocusArea undoes this. nextId
     * 4 moves the area's speedX and accelX into focusSavedSpeedX and focusSavedAccelX and zeroes
     * them on the area.
     */
    public static final void setFocusArea(Actor area) {
        focusArea = area;
        if (GameWorld.focusArea.nextId == 1) {
            // Area edges in tiles: pixel coordinates divided by 24.
            int left = GameWorld.focusArea.hitBox[0] / 24;
            int top = GameWorld.focusArea.hitBox[1] / 24;
            int right = GameWorld.focusArea.hitBox[2] / 24;
            int bottom = GameWorld.focusArea.hitBox[3] / 24;
            // Walls are two tiles thick on each side. An edge pair is skipped when one of its
            // edges is at tile 0.
            if (left != 0 && right != 0) {
                for (int y = top; y < bottom; ++y) {
                    GameWorld.markTile(left, y, 20);
                    GameWorld.markTile(left - 1, y, 20);
                    GameWorld.markTile(right, y, 20);
                    GameWorld.markTile(right + 1, y, 20);
                }
            }
            if (top != 0 && bottom != 0) {
                for (int x = left; x < right; ++x) {
                    GameWorld.markTile(x, top, 20);
                    GameWorld.markTile(x, top - 1, 20);
                    GameWorld.markTile(x, bottom, 20);
                    GameWorld.markTile(x, bottom + 1, 20);
                }
            }
        } else if (GameWorld.focusArea.nextId == 4) {
            // The area's speed is saved before it is zeroed, so the area stays in place.
            GameWorld.focusSavedSpeedX = area.speedX;
            GameWorld.focusSavedAccelX = area.accelX;
            GameWorld.playerStartY += GameWorld.playerStartY;
            GameWorld.playerStartX += GameWorld.playerStartX;
            area.accelX = 0;
            area.speedX = 0;
        }
    }

    /**
     * Clears every camera field, drops Actor's camera target and undoes the walls of a nextId 1
     * focus area.
     */
    static final void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        targetCameraX = 0;
        targetCameraY = 0;
        deltaX = 0;
        deltaY = 0;
        pendingX = 0;
        pendingY = 0;
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        maxCameraStepX = 0;
        lastPlayerWorldX = 0;
        cameraLocked = false;
        cameraSnap = false;
        playerActor = null;
        manualScroll = false;
        manualScrollEased = false;
        manualScrollX = 0;
        manualScrollY = 0;
        Actor.cameraTarget = null;
        releaseFocusArea();
    }

    /**
     * Only nextId 1 marks tiles, so only that mode restores them. restoreTiles empties the whole
     * undoStack.
     */
    public static final void releaseFocusArea() {
        if (null != focusArea) {
            if (focusArea.nextId == 1) {
                GameWorld.restoreTiles();
            }
            focusArea = null;
        }
    }

    // Overwrites a map tile and pushes its old value and index onto the undo stack.
    static final void markTile(int x, int y, int tile) {
        int index;
        // mapWidth is the row width here: index = x + y * mapWidth. Only indexes past the end are
        // skipped.
        if ((index = x + y * mapWidth) >= tileTypes.length) {
            return;
        }
        // Slot 0 is never written because of the pre-increment, so menuSelection > 0 means entries
        // remain. Each tile takes two slots, so undoStack needs room for two per marked tile plus
        // one.
        undoStack[++menuSelection] = tileTypes[index];
        undoStack[++menuSelection] = index;
        tileTypes[index] = (byte)tile;
    }

    // Pops the undo stack and puts the saved tiles back.
    static final void restoreTiles() {
        while (menuSelection > 0) {
            // Pops the index and then the old type, the reverse of the push order.
            int index = undoStack[menuSelection--];
            tileTypes[index] = (byte)undoStack[menuSelection--];
        }
    }

    /**
     * Magnitude is the shake length in frames and the sign sets shakePositive. Zero stops the
     * shake.
     */
    static final void setShake(int duration) {
        if (duration > 0) {
            shakeFrames = duration;
            shakePositive = true;
        } else {
            shakeFrames = -duration;
            shakePositive = false;
        }
    }

    /**
     * Picks the left and right soft key labels drawn by drawSoftKeys as indexes into softKeyAnims.
     * A negative value hides that side.
     */
    static final void setSoftKeys(int leftLabel, int rightLabel) {
        leftSoftKey = leftLabel;
        rightSoftKey = rightLabel;
    }

    // Draws the left and right soft key labels.
    static final void drawSoftKeys() {
        Graphics graphics = GameWorld.graphicsContext;
        // Nothing is drawn until sprite set 20 is loaded.
        if (null != GameWorld.graphicsContext && null != sprites && null != sprites[20]) {
            Animation animation = sprites[20];
            if (leftSoftKey >= 0) {
                // The left label is drawn at x 10 and the right one at x 230, both at y 318.
                animation.drawFrame(graphics, softKeyAnims[leftSoftKey], 0, 10, 318, 0, 0, 0);
            }
            if (rightSoftKey >= 0) {
                animation.drawFrame(graphics, softKeyAnims[rightSoftKey], 0, 230, 318, 0, 0, 0);
            }
            return;
        }
    }

    /**
     * Screen 2 boot loader: state 0 queues the start-up commands, and each later frame runs one
     * command and draws the progress bar. The last command moves to screen 4.
     */
    static final void drawLoadScreen() throws Exception {
        switch (GameWorld.state) {
            case 0: {
                GameWorld.resetCommands();
                // Order matters: 16 loads the sine table, and 50 creates the sound manager before
                // any command 12 loads a sound. Commands 0 and 1 open and close a pack around
                // loads, and 100 runs the garbage collector.
                GameWorld.queueCommand(16, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(50, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(100, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(0, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(15, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(15, 1, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 2, 0, 0, 0, 0);
                GameWorld.queueCommand(1, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(100, 0, 0, 0, 0, 0);
                // 9 fills saveData with defaults, overwrites it with the stored record if one
                // exists, then reads the fields back from it.
                GameWorld.queueCommand(9, 0, 0, 0, 0, 0);
                // 7 loads string table 0, which holds the menu text.
                GameWorld.queueCommand(7, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(0, 1, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 16, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 17, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 19, 0, 0, 0, 0);
                GameWorld.queueCommand(100, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 20, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 25, 0, 0, 0, 0);
                GameWorld.queueCommand(1, 0, 0, 0, 0, 0);
                // Pack 13 holds the sounds.
                GameWorld.queueCommand(0, 13, 0, 0, 0, 0);
                // Loads all 25 sounds, one command each.
                for (int i = 0; i < 25; ++i) {
                    GameWorld.queueCommand(12, i, 0, 0, 0, 0);
                }
                GameWorld.queueCommand(1, 0, 0, 0, 0, 0);
                // 4, 5, 4 and 6 prepare set 20: bounds, a tinted palette, bounds again, then
                // build.
                GameWorld.queueCommand(4, 20, 0, 1, -1, -1);
                GameWorld.queueCommand(5, 20, 0, 1, 0, 0);
                GameWorld.queueCommand(4, 20, 0, 0, 0, -1);
                GameWorld.queueCommand(100, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(6, 20, 0, 0, 0, 0);
                // 14 runs last and calls changeScreen(4).
                GameWorld.queueCommand(14, 4, 0, 0, 0, 0);
                GameWorld.state = 2;
                break;
            }
            case 1: {
                cmdTypes = null;
                cmdArgA = null;
                cmdArgB = null;
                cmdArgC = null;
                cmdArgD = null;
                cmdArgE = null;
                background2 = null;
                return;
            }
            default: {
                break;
            }
        }
        // runCommands returns true on the frame of the last command. Drawing is skipped then,
        // because command 14 has already left this screen.
        if (false == GameWorld.runCommands()) {
            GameWorld.graphicsContext.setClip(0, 0, 240, 320);
            GameWorld.graphicsContext.setColor(0);
            GameWorld.graphicsContext.fillRect(0, 0, 240, 320);
            background2.drawFrame(GameWorld.graphicsContext, 0, 120, 160, 0, 0, 0);
            // Bar length follows the number of commands done.
            GameWorld.drawLoadBar(cmdReadIndex, cmdCount);
        }
    }

    static final void clearImages() {
        GameWorld.background3 = null;
        GameWorld.splashImage = null;
        GameWorld.tileImage = null;
    }

    /**
     * Loads only when background3 is missing. An exception leaves it null, so a later call tries
     * again. unused is not read.
     */
    static final void loadImages(int unused) {
        try {
            if (null == GameWorld.background3) {
                GameWorld.openPack(0);
                GameWorld.background3 = GameWorld.loadSprite(2);
                GameWorld.closePack();
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Screen 4: state 0 falls through into case 1 and returns, so drawing starts on the next
     * frame. Key mask 65568 opens the main menu.
     */
    static final void updateMenu() {
        switch (GameWorld.state) {
            case 0: {
                GameWorld.state = 2;
                GameWorld.loadImages(0);
                GameWorld.loadImages(1);
            }
            case 1: {
                return;
            }
        }
        GameWorld.graphicsContext.setClip(0, 0, 240, 320);
        GameWorld.drawScreen(0, -1);
        GameWorld.drawHint();
        // 65568 is key code -5 or digit 5.
        if (GameWorld.isHeld(65568)) {
            GameWorld.enterMenu(1);
        }
    }

    /**
     * Screen 3 shows yes/no dialog 143 on black. handleMenuAction turns the answer into audioReady
     * and moves to screen 4.
     */
    static final void updateTitle() {
        switch (GameWorld.state) {
            case 0: {
                GameWorld.showDialog(143);
                GameWorld.audioReady = false;
                GameWorld.setSoftKeys(0, -1);
                GameWorld.state = 2;
                return;
            }
            case 1: {
                return;
            }
        }
        GameWorld.redrawMenu();
    }

    /**
     * Formats seconds as HH:MM:SS with two-digit parts: 3725 gives 01:02:05. Hours above 99 keep
     * all their digits.
     */
    static final String formatTime(int seconds) {
        String text = new String();
        int[] parts = new int[3];
        parts[0] = 0;
        parts[1] = 0;
        parts[2] = 0;
        parts[0] = seconds / 3600;
        parts[1] = seconds % 3600 / 60;
        parts[2] = seconds % 60;
        int i = 0;
        while (i < parts.length) {
            if (parts[i] < 10) {
                text = new StringBuffer().append(text).append("0").toString();
            }
            text = new StringBuffer().append(text).append(parts[i]).append(":").toString();
            ++i;
        }
        // Drops the trailing colon.
        text = text.substring(0, text.length() - 1);
        return text;
    }

    /**
     * True for levels 1, 2, 4 and 7, the same four slots that getBonus fills.
     */
    static final boolean isBonusLevel(int level) {
        switch (level) {
            case 1: 
            case 2: 
            case 4: 
            case 7: {
                return true;
            }
        }
        return false;
    }

    /**
     * failed picks the variant. true uses effects 3 to 5 and then state 3 with menu 7. false uses
     * effects 0 to 2 and then state 4 with menu 10 on levels where isBonusLevel holds, else 8.
     * State 0 loads sprite set 18 and state 1 releases it.
     */
    static final void paintLevelEnd(boolean failed) {
        int shownRows = 0;
        int firstEffect;
        int nextMenu;
        int nextState;
        if (failed) {
            firstEffect = 3;
            nextState = 3;
            nextMenu = 7;
        } else {
            firstEffect = 0;
            nextState = 4;
            nextMenu = isBonusLevel(currentLevel) ? 10 : 8;
        }
        switch (GameWorld.state) {
            case 0: {
                GameWorld.loadSprites(new int[]{18});
                // Closes an open Actor session before the results.
                if (true == Actor.hasSession()) {
                    Actor.session.finish(true);
                }
                if (false == failed) {
                    GameWorld.updateScore();
                }
                // Repeat count 1 plays the opening effect once; case 2 then starts the next
                // effect.
                GameWorld.spawnEffect(0, 0, 18, firstEffect, false, 1);
                GameWorld.state = 2;
                return;
            }
            case 1: {
                GameWorld.releaseSprites(new int[]{18});
                effectSprite = null;
                return;
            }
            case 2: {
                GameWorld.renderFrame();
                boolean effectDone = GameWorld.updateEffect();
                // Subtracting firstEffect lets one switch serve both variants.
                switch (GameWorld.getEffectState() - firstEffect) {
                    case 0: {
                        if (true != effectDone) break;
                        GameWorld.spawnEffect(0, 0, 18, firstEffect + 1, false, 0);
                        break;
                    }
                    case 1: {
                        // Effect firstEffect + 1 was spawned with repeats 0, so updateEffect never
                        // reports it done. Any key moves on to the closing effect.
                        if (GameWorld.anyHeld()) {
                            GameWorld.spawnEffect(0, 0, 18, firstEffect + 2, false, 1);
                            break;
                        }
                        GameWorld.drawSprite(18, 6, 0, 0, 0, 0, 0);
                        break;
                    }
                    case 2: {
                        if (true != effectDone) break;
                        // frameCounter is cleared only for the result variant, where state 4 reads
                        // it as a count of revealed rows.
                        if (3 != nextState) {
                            frameCounter = 0;
                        }
                        effectSprite = null;
                        GameWorld.showMenu(nextMenu);
                        state = nextState;
                        break;
                    }
                }
                return;
            }
            case 3: {
                GameWorld.renderFrame();
                GameWorld.redrawMenu();
                return;
            }
            case 4: {
                // Entry 4 is a blank spacer row.
                int[] labelIds = new int[]{118, 119, 120, 121, -1, 122};
                int[] labelVariants = new int[]{2, 2, 2, 2, -1, 5};
                // Values in row order: play time, kills, item uses, retries, blank, then the score
                // with text 156 in front.
                String[] values = new String[]{GameWorld.formatTime(runCounters[2] / 1000), new String(new StringBuffer().append("").append(killCount).toString()), new String(new StringBuffer().append("").append(itemUseCount).toString()), new String(new StringBuffer().append("").append(runCounters[1]).toString()), null, new String(new StringBuffer().append(GameWorld.getString(156)).append(hudValues[7]).toString())};
                int revealedRows = 0;
                int rowY = 0;
                GameWorld.renderFrame();
                // All six rows are shown once frameCounter exceeds six. Before that the soft key
                // labels stay hidden.
                if ((revealedRows = frameCounter / 1) > labelIds.length) {
                    if (10 == nextMenu) {
                        GameWorld.drawHint();
                        if (GameWorld.isHeld(65568)) {
                            GameWorld.beginPlay();
                            return;
                        }
                        GameWorld.setSoftKeys(-1, -1);
                    } else {
                        GameWorld.redrawMenu();
                        switch (phase) {
                            case 16: 
                            case 13: 
                            case 14: {
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                } else {
                    GameWorld.setSoftKeys(-1, -1);
                }
                // The panel is drawn when the current menu is not a dialog.
                if (0 != currentMenu) {
                    GameWorld.sprites[18].drawFrame(GameWorld.graphicsContext, 2, 0, 0, -40, 0, 0, 0);
                    GameWorld.graphicsContext.setColor(0);
                    GameWorld.graphicsContext.fillRect(9, 80, 222, 125);
                    GameWorld.graphicsContext.setColor(8947848);
                    GameWorld.graphicsContext.drawRect(9, 80, 222, 125);
                    rowY = 103;
                    shownRows = Math.min(revealedRows, labelIds.length);
                    int row = 0;
                    while (row < shownRows) {
                        if (labelIds[row] > 0) {
                            GameWorld.font.setVariant(labelVariants[row]);
                            GameWorld.font.drawString(GameWorld.graphicsContext, GameWorld.readString(0, labelIds[row]), 30, rowY, 6);
                            GameWorld.font.drawString(GameWorld.graphicsContext, values[row], 155, rowY, 6);
                        }
                        rowY += 16;
                        ++row;
                    }
                }
                break;
            }
            case 5: {
                String totalText = new String();
                String progressText = null;
                GameWorld.drawScreen(1, -1);
                GameWorld.drawSprite(19, 7, 120, 30, 0, 0, 0);
                int levelFrame;
                switch (currentLevel) {
                    case 1: {
                        levelFrame = 1;
                        break;
                    }
                    case 2: {
                        levelFrame = 2;
                        break;
                    }
                    case 4: {
                        levelFrame = 3;
                        break;
                    }
                    case 7: {
                        levelFrame = 4;
                        break;
                    }
                    default: {
                        levelFrame = 0;
                        break;
                    }
                }
                GameWorld.drawSprite(19, levelFrame, 120, 225, 0, 0, 0);
                // Targets for this level from getBonus; levels that are not bonus levels get 0.
                int targetAmount = GameWorld.getBonusA(currentLevel);
                int targetProgress = GameWorld.getBonusB(currentLevel);
                if (true == GameWorld.updateEffect()) {
                    GameWorld.effectSprite = null;
                    // Bonus values count up toward their targets over frames. Accept is read only
                    // after both are reached and frameCounter has then climbed past 10.
                    if (goalAmount >= targetAmount && goalProgress >= targetProgress) {
                        if (GameWorld.frameCounter > 10) {
                            GameWorld.drawHint();
                            if (GameWorld.isHeld(65568)) {
                                // Accept adds the bonus to the total score and to bonusPoints,
                                // adds the progress to the kill total, saves, and moves to screen
                                // 15.
                                hudValues[7] += targetAmount;
                                GameWorld.hudValues[6] = targetProgress;
                                GameWorld.bonusPoints[0] = GameWorld.clampNonNegative(GameWorld.bonusPoints[0] + targetAmount);
                                GameWorld.levelCounters[0] = GameWorld.clampNonNegative(GameWorld.levelCounters[0] + GameWorld.hudValues[6]);
                                GameWorld.saveState();
                                GameWorld.saveRecord(true);
                                GameWorld.changeScreen(15);
                                return;
                            }
                        }
                    } else {
                        int increment;
                        if (goalAmount < targetAmount) {
                            // Both values count up in tenths: a target of 80000 takes 10 frames of
                            // 8000. A target below 20 still moves at least 2 per frame.
                            increment = targetAmount / 10;
                            if (increment < 2) {
                                increment = 2;
                            }
                            GameWorld.goalAmount += increment;
                            if (goalAmount > targetAmount) {
                                GameWorld.goalAmount = targetAmount;
                            }
                        }
                        if (goalProgress < targetProgress) {
                            increment = targetProgress / 10;
                            if (increment < 2) {
                                increment = 2;
                            }
                            GameWorld.goalProgress += increment;
                            if (goalProgress > targetProgress) {
                                GameWorld.goalProgress = targetProgress;
                            }
                        }
                        // Restarts frameCounter so the wait before accept is counted from the
                        // moment both values are complete.
                        if (goalAmount >= targetAmount && goalProgress >= targetProgress) {
                            GameWorld.frameCounter = 0;
                        }
                    }
                    GameWorld.sprites[19].drawFrame(GameWorld.graphicsContext, 6, GameWorld.sprites[19].getFrameCount(6) - 1, 120, 150, 0, 0, 0);
                    GameWorld.font.setVariant(5);
                    // Shows the stored total plus the amount counted so far, which matches
                    // hudValues[7] after accept adds targetAmount.
                    totalText = new StringBuffer().append(GameWorld.getString(156)).append(hudValues[7] + GameWorld.goalAmount).toString();
                    progressText = new StringBuffer().append("").append(GameWorld.goalProgress).toString();
                    GameWorld.font.drawString(GameWorld.graphicsContext, GameWorld.getString(127), 30, 247, 20);
                    GameWorld.font.drawString(GameWorld.graphicsContext, totalText, 150, 247, 20);
                    GameWorld.font.drawString(GameWorld.graphicsContext, GameWorld.getString(128), 30, 267, 20);
                    GameWorld.font.drawString(GameWorld.graphicsContext, progressText, 150, 267, 20);
                } else if (null != GameWorld.effectSprite && null != effectSprite.animation && 2 == effectSprite.currentFrame && 0 == effectSprite.animTimer) {
                    GameWorld.playSoundB(22);
                }
                GameWorld.setSoftKeys(-1, -1);
                break;
            }
            default: {
                break;
            }
        }
    }



    /**
     * Negative input, such as a sum that overflowed past Integer.MAX_VALUE, is returned as
     * Integer.MAX_VALUE.
     */
    static final int clampNonNegative(int value) {
        return value >= 0 && value <= 2147483647 ? value : 2147483647;
    }

    /**
     * Draws the level frozen, with any message box, then darkens it with black at alpha 0xA0 as a
     * backdrop for menus and results.
     */
    static final void renderFrame() {
        boolean wasInPaint = freezeAnimations;
        freezeAnimations = true;
        drawGame();
        if (true == Actor.isMessageActive()) {
            Actor.messageBox.paint(graphicsContext);
        }

        freezeAnimations = wasInPaint;
        drawFillAlpha(graphicsContext, 0, 0, 240, 320, -1610612736);
    }

    static final int getBonusA(int slot) {
        return getBonus(0, slot);
    }

    static final int getBonusB(int slot) {
        return getBonus(1, slot);
    }

    /**
     * Spreads the four bonusTableA rows onto level slots 1, 2, 4 and 7; other slots and
     * out-of-range arguments give 0. Row 0 reads the amount column and row 1 the progress column.
     */
    static final int getBonus(int row, int slot) {
        int[][] bonusTable = {
                {0, bonusTableA[0][1], bonusTableA[1][1], 0,
                        bonusTableA[2][1], 0, 0, bonusTableA[3][1]},
                {0, bonusTableA[0][2], bonusTableA[1][2], 0,
                        bonusTableA[2][2], 0, 0, bonusTableA[3][2]}
        };
        return row >= 0 && row <= 1 && slot >= 0 && slot < 8 ? bonusTable[row][slot] : 0;
    }

    /**
     * Returns the selection cursor target: 8 when the next level's bit is set,
     * the last mode when the current level's bit is set, otherwise 0.
     */
    static final int getProgress() {
        return isBitSet(currentGroup + 1) ? 8
                : (isBitSet(currentGroup) ? lastMode : 0);
    }

    /**
     * Folds the finished run into the totals, scores it and writes the save record.
     */
    static final void updateScore() {
        int previousLevel = currentLevel;
        int nextLevel = currentLevel + 1;
        // hudValues[6] is cleared here so the bonus count-up starts fresh.
        hudValues[6] = 0;
        levelCounters[0] =
                clampNonNegative(levelCounters[0] + killCount);
        // Bonus levels add one to statsC[0].
        if (isBonusLevel(previousLevel)) {
            statsC[0] = clampNonNegative(statsC[0] + 1);
        }

        statsF[0] = clampNonNegative(statsF[0] + runCounters[2] / 1000);
        // Example: killCount 3, itemUseCount 10, itemTable[0][2] 5, runCounters[2] 2500 and
        // runCounters[1] 0 give 300 + 50 - 20 - 0 = 330; the thousands are truncated first, so
        // 2500 only costs 20.
        hudValues[7] = killCount * 100 + itemUseCount
                * itemTable[0][2] - runCounters[2] / 1000 * 10
                - runCounters[1] * 2000;
        if (hudValues[7] < 0) {
            hudValues[7] = 0;
        }

        bonusPoints[0] =
                clampNonNegative(bonusPoints[0] + hudValues[7]);
        // Finishing level 7 wraps back to level 0 and unlocks the next group.
        if (nextLevel >= 8) {
            nextLevel = 0;
            if (currentGroup + 1 <= 3) {
                setBit((currentGroup + 1) % 4);
                lastMode = 0;
            }
        } else if (currentGroup + 1 == 3
                || currentGroup < 3
                && false == isBitSet(currentGroup + 1)) {
            lastMode = Math.max(nextLevel, lastMode);
        }

        // Offset 14 is set from nextLevel here and then overwritten with lastMode below.
        writeByte(saveData, 8, currentGroup);
        if (readByte(saveData, 14) < nextLevel) {
            writeByte(saveData, 14, nextLevel);
        }

        // Health and energy are stored at offsets 40 and 42, and offset 32 is cleared.
        writeShort(saveData, 40, (short) hudValues[8]);
        writeShort(saveData, 42, (short) hudValues[9]);
        writeShort(saveData, 32, (short) 0);
        writeByte(saveData, 14, (byte) lastMode);
        saveState();
        saveRecord(true);
    }

    static final void incrementCounter(int index) {
        runCounters[index]++;
    }

    static final void resetProgress() {
        // runCounters must have at least five entries.
        for (int index = 0; index < 5; index++) {
            runCounters[index] = 0;
        }
    }

    /**
     * Screen 7 pages through seven help texts, 149 to 155, with wraparound. State 0 falls through
     * into the return.
     */
    static final void updateMenuScreen() {
        int selection = menuSelection;
        int[] spriteIds = {25};
        switch (state) {
            case 0:
                setSoftKeys(-1, 1);
                menuSelection = 0;
                loadSprites(spriteIds);
                state = 2;
            case 1:
            default:
                return;
            case 2:
                // Back returns to the options screen when it was the source, otherwise to the
                // pause menu with the cursor on item 5.
                if (isHeld(131072)) {
                    if (6 == previousState) {
                        changeScreen(6);
                        updateConfirm();
                        setMenuCursor(2);
                    } else {
                        enterMenu(3);
                        setMenuCursor(5);
                    }
                    return;
                }

                if (isHeld(4112)) {
                    --selection;
                } else if (isHeld(8256)) {
                    ++selection;
                }

                if (selection != menuSelection) {
                    // Adding 7 keeps -1 at 6, so going back from the first page shows the last.
                    selection = (selection + 7) % 7;
                    menuSelection = selection;
                }
            // Falls through from state 2, so the page is drawn on the same frame as the key.
            case 3:
                drawScreen(1, 112);
                String title = formatText(getString(149 + menuSelection));
                font.setVariant(0);
                font.drawWrappedString(graphicsContext, title, 120, 160, 3, 220);
                drawSprite(20, 10, 100, 294, 0, 0, 0);
                drawSprite(20, 11, 140, 294, 0, 0, 0);
                font.setVariant(2);
                // selection + 1 shows the pages as 1 to 7.
                String pageText = new StringBuffer().append(selection + 1).append("/")
                        .append(7).toString();
                font.drawString(graphicsContext, pageText, 120, 300, 33);
        }
    }

    /**
     * Collects actors into drawOrder by layer. Actors that are visible, or have flag 16 or 256,
     * are added. A focused actor that became invisible is detached.
     */
    static final void buildDrawList() {
        drawCount = 0;

        int index;
        Actor actor;
        for (index = 0; index < actorCount; ++index) {
            if (actors[index] != null) {
                actor = actors[index];
                if (actor.isVisible() || (actor.flags & 16) != 0
                        || (actor.flags & 256) != 0) {
                    addToDrawList(actor);
                } else if (actor == Actor.focused) {
                    Actor.focused.detachChild();
                    Actor.focused = null;
                }
            }
        }

        // Script-spawned actors are drawn only while a track runs, unless they have flag 128.
        if (isAnyTrackRunning()) {
            for (index = 0; index < pendingQueueCount; ++index) {
                if (pendingQueue[index] != null) {
                    actor = pendingQueue[index];
                    if (actor.isVisible() && (actor.flags & 128) == 0) {
                        addToDrawList(actor);
                    }
                }
            }
        }

        // The player is added last and is drawn unless it has flag 128.
        if ((player.flags & 128) == 0) {
            addToDrawList(player);
        }
    }

    /**
     * Layers up to 10 are drawn before the map tiles and higher ones after. Each actor draws its
     * underlay, itself, a visible target and effect, then any health bar.
     */
    static final void renderLayer(boolean background) {
        setClip(0, 0, 240, 320);

        for (int index = 0; index < drawCount; ++index) {
            Actor actor = drawOrder[index];
            if (background ? actor.layer <= 10 : actor.layer > 10) {
                if (actor.underlay != null) {
                    actor.underlay.draw();
                }

                actor.draw();
                if (actor.target != null && actor.target.isVisible()
                        && (actor.target.flags & 128) == 0) {
                    actor.target.draw();
                }

                if (actor.effect != null && actor.effect.isVisible()
                        && (actor.effect.flags & 128) == 0) {
                    actor.effect.draw();
                }

                drawObjectHealth(actor);
            }
        }
    }

    /**
     * Insertion by layer: a new actor goes before any with an equal layer, so among equal layers
     * the one added later is drawn first.
     */
    static final void addToDrawList(Actor actor) {
        int position;
        for (position = 0;
             position < drawCount
                     && drawOrder[position].layer < actor.layer; ++position) {
        }

        for (int slot = drawCount; slot > position; --slot) {
            drawOrder[slot] = drawOrder[slot - 1];
        }

        drawOrder[position] = actor;
        drawCount++;
    }

    /**
     * Updates all active actor objects once per frame.
     */
    static final void refreshActors() {
        player.update();
        if (player.carried != null) {
            player.carried.update();
        }

        if (player.target != null) {
            player.target.update();
        }

        for (int index = 0; index < actorCount; ++index) {
            // Actors with flag 256 are skipped. Others update when activity is below 2 and flag 32
            // is clear, or when flag 16 forces it.
            if (actors[index] != null
                    && (actors[index].flags & 256) == 0
                    && (actors[index].activity < 2 && (actors[index].flags & 32) == 0
                    || (actors[index].flags & 16) != 0)) {
                actors[index].update();
                if (actors[index] != null && actors[index].carried != null) {
                    // Carried actors of kinds 41 to 46 are not updated through their carrier.
                    switch (actors[index].carried.kind) {
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                            break;
                        default:
                            actors[index].carried.update();
                    }
                }

                // An update may remove the actor from its slot, so the slot is checked again.
                if (actors[index] != null) {
                    if (actors[index].target != null) {
                        actors[index].target.update();
                    }

                    if (actors[index].effect != null) {
                        actors[index].effect.update();
                    }
                }
            }
        }
    }

    /**
     * Screen 11: each frame advances scripts and actors unless a blocking message is shown, draws,
     * reads the pause key, then moves the camera.
     */
    static final void updateGame() {
        switch (state) {
            case 0:
                state = 2;
                return;
            case 1:
                return;
            case 2:
                // Key mask 2048, the '*' key, toggles Actor.debugView.
                if (isHeld(2048)) {
                    Actor.debugView = !Actor.debugView;
                }

                if (false == Actor.isMessageActive()
                        || false == Actor.messageBlocking) {
                    if (isAnyTrackRunning()) {
                        updateScripts();
                    }

                    refreshActors();
                    // All tracks run to their end in this frame.
                    if (actionPressed) {
                        while (isAnyTrackRunning()) {
                            updateScripts();
                        }

                        actionPressed = false;
                    }
                } else {
                    Actor.messageBox.updateMessage();
                }

                break;
            default:
                return;
        }

        drawGame();
        if (true == Actor.isMessageActive()) {
            Actor.messageBox.paint(graphicsContext);
        }

        if (isAnyTrackRunning()
                && paused
                && false == Actor.isMessageActive()) {
            setSoftKeys(2, 3);
        } else if (11 == phase) {
            setSoftKeys(2, -1);
        }

        // Key mask 262144 is key code -21; it opens the pause menu.
        if (isHeld(262144)) {
            enterMenu(3);
        }

        // The camera moves after drawing, so each frame is drawn with the previous frame's view.
        updateCamera(1);
    }

    /**
     * Draw order: background image, low layers, tiles, high layers, particles, drifting enemies,
     * HUD, then the letterbox bars.
     */
    static final void drawGame() {
        buildDrawList();
        if (!isBossActive()) {
            setClip(0, 0, 240, 320);
            graphicsContext.drawImage(background, 0, 0, 0);
            renderLayer(true);
            drawMapView(cameraX, cameraY);
        } else {
            setClip(0, 0, 240, 320);
            graphicsContext.drawImage(background, 0, 0, 0);
            renderLayer(true);
            // With a boss focus active, the map is drawn shifted by playerStartX % 240.
            drawMapView(cameraX + playerStartX % 240, cameraY);
        }

        renderLayer(false);
        updateParticles();
        // No drifting enemies on particle levels 2 and 3.
        if (!isParticleLevel()) {
            updateEnemies();
        }

        // The health bar shows only when no track runs; the HUD also shows while a track runs
        // unpaused.
        if (!isAnyTrackRunning()) {
            Actor.drawPlayerHealth(graphicsContext);
            drawHud();
        } else if (false == paused) {
            drawHud();
        }

        updateLetterbox();
    }

    /**
     * Direction from one point to another in 16 steps: 0 toward +x, 4 toward -y, 8 toward -x, 12
     * toward +y, with the values in between for diagonals.
     */
    static final int directionOf(int fromX, int fromY, int toX,
                                 int toY) {
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
        int margin = Math.min(absX, absY);
        // margin is the smaller axis, cut to a sixth when it is at least a sixth of the larger.
        // For (10, -10), margin becomes 1, which gives direction 2. For (10, -3), margin becomes
        // 0, which gives direction 1.
        if (0 != margin && margin * 6 >= Math.max(absX, absY)) {
            margin /= 6;
        }

        if (absY < margin) {
            if (deltaX > 0) {
                return 0;
            } else {
                return 8;
            }
        } else if (deltaX < -margin) {
            if (absX + margin < absY) {
                if (deltaY > 0) {
                    return 11;
                } else {
                    return 5;
                }
            } else if (absX > absY + margin) {
                if (deltaY > 0) {
                    return 9;
                } else {
                    return 7;
                }
            } else if (deltaY > 0) {
                return 10;
            } else {
                return 6;
            }
        } else if (deltaX > margin) {
            if (absX + margin < absY) {
                if (deltaY > 0) {
                    return 13;
                } else {
                    return 3;
                }
            } else if (absX > absY + margin) {
                if (deltaY > 0) {
                    return 15;
                } else {
                    return 1;
                }
            } else if (deltaY > 0) {
                return 14;
            } else {
                return 2;
            }
        } else if (deltaY > 0) {
            return 12;
        } else {
            return 4;
        }
    }

    static final void startTrail(int startX, int startY, int endX, int endY,
                                      int length) {
        lineStartX = startX;
        lineStartY = startY;
        lineEndX = endX;
        lineEndY = endY;
        lineLength = length;
        lineStep = 1;
    }

    static final boolean isLineDone() {
        return 1 >= lineLength ? true
                : (lineStep < lineLength ? false : true);
    }

    /**
     * Turns the player toward a point and stops it. Adding 4 makes 0 straight down and 8 straight
     * up. Values above 8 mirror to 16 - d and face left, leaving nine variants 0 to 8.
     */
    static final void faceTowards(int targetX, int targetY, boolean alternate,
                                  boolean updateFlip) {
        Actor actor = player;
        int direction = (directionOf(actor.bounds[0] + actor.bounds[2]
                        >> 1, actor.bounds[1] + actor.bounds[3] >> 1, targetX, targetY) + 4)
                % 16;
        if (true == updateFlip) {
            actor.facingLeft = false;
        }

        if (direction > 8) {
            direction = 16 - direction;
            if (true == updateFlip) {
                actor.facingLeft = true;
            }
        }

        int baseAnimation;
        if (alternate) {
            // The two sets of nine states sit back to back: 197 to 205 and 206 to 214.
            baseAnimation = 197;
        } else {
            baseAnimation = 206;
        }

        int animation = baseAnimation + direction;
        actor.speedX = 0;
        actor.speedY = 0;
        actor.accelX = 0;
        actor.accelY = 0;
        actor.setState(animation);
        actor.animStep = 1;
        actor.animDelay = 9;
    }

    /**
     * Draws one frame of a growing trail. The head moves lineStep / lineLength of the way to the
     * end point, and segment frames fill the line back toward the start.
     */
    static final void drawTrail(int offsetX, int offsetY) {
        int[] bounds = new int[4];
        if (isLineDone()) {
            return;
        }

        ++lineStep;
        Animation trail = getSprite(12);
        if (null == trail) {
            return;
        }

        int step = lineStep;
        int startX = lineStartX;
        int startY = lineStartY;
        // Example: start 10, end 100 and lineLength 3 put the head at 10 + 90 * 2 / 3 = 70 when
        // lineStep is 2.
        int headX = lineStartX + (lineEndX - lineStartX) * step
                / lineLength;
        int headY = lineStartY + (lineEndY - lineStartY) * step
                / lineLength;
        int direction = (directionOf(startX, startY, headX, headY) + 4) % 16;
        int flip = 0;
        if (direction > 8) {
            direction = 16 - direction;
            flip = 1;
        }

        trail.getFrameBounds(bounds, 31 + direction, -1, flip);
        int stepY;
        if (direction < 4) {
            stepY = -1;
        } else if (direction > 4) {
            stepY = 1;
        } else {
            stepY = 0;
        }

        int stepX;
        if (0 != direction && 8 != direction) {
            if (0 != flip) {
                stepX = 1;
            } else {
                stepX = -1;
            }
        } else {
            stepX = 0;
        }

        int segmentX = headX;
        int segmentY = headY;
        int deltaX = startX - headX;
        int deltaY = startY - headY;
        int segmentFrame = 0 + direction;
        trail.getFrameBounds(bounds, segmentFrame, -1, flip);
        // Spacing is half the segment's size, so neighbouring segments overlap by half.
        int spacingX = Math.abs(bounds[2] - bounds[0]) >> 1;
        int spacingY = Math.abs(bounds[3] - bounds[1]) >> 1;
        int countX = Math.abs(deltaX / spacingX);
        int countY = Math.abs(deltaY / spacingY);
        int count = Math.max(countX, countY);

        // Segments are drawn from index 3 onwards.
        int segment = 2;
        while (++segment <= count) {
            if (stepX != 0) {
                if (count == 0) {
                    continue;
                }

                segmentX = headX + stepX * countX * segment * spacingX
                        / count;
            }

            if (stepY != 0) {
                if (count == 0) {
                    continue;
                }

                segmentY = headY + stepY * countY * segment * spacingY
                        / count;
            }

            // Each segment jitters by -2 to 1 pixels, the range randomRange(-2, 2) returns.
            trail.drawFrame(graphicsContext, segmentFrame, segmentX + randomRange(-2, 2)
                            - offsetX, segmentY + randomRange(-2, 2) - offsetY,
                    flip, 0, 0);
        }

        trail.drawFrame(graphicsContext, 31 + direction, headX - offsetX, headY - offsetY,
                flip, 0, 0);
    }

    static final int countHits(int[] hitBox) {
        return countHitsExcluding(hitBox, null);
    }

    /**
     * Damages the actors overlapping the given box and returns how many were hit.
     */
    static final int countHitsExcluding(int[] hitBox, Actor attacker) {
        int hits = 0;

        for (int index = 0; index < actorCount; ++index) {
            Actor target = actors[index];
            if (null != target && attacker != target) {
                // Kinds 11 and 23 die on overlap. Kind 33 is hit only in subState 0. Kind 41
                // reacts only to an attacker of kind 47, which then stops and bounces.
                switch (target.kind) {
                    case 11:
                    case 23:
                        if (0 < target.health
                                && Actor.rectsOverlap(hitBox,
                                target.hitBox)) {
                            killActor(target);
                            if (null != attacker && 47 == attacker.kind) {
                                attacker.setState(3);
                            }

                            ++hits;
                        }
                        break;
                    case 33:
                        if (0 == target.subState
                                && 0 < target.health && Actor.rectsOverlap(hitBox,
                                target.hitBox)) {
                            target.onHit();
                        }
                        break;
                    case 41:
                        if (null != attacker && 47 == attacker.kind
                                && 0 == target.subState && 0 < target.health
                                && Actor.rectsOverlap(hitBox,
                                target.hitBox)) {
                            attacker.speedX = 0;
                            attacker.speedY = 0;
                            attacker.bounceState = 2;
                            attacker.setState(3);
                            if (false == target.isInvulnerable()) {
                                target.speedX = 0;
                                target.speedY = 0;
                                target.accelX = 0;
                                target.accelY = 0;
                                target.target = null;
                                target.counter = 0;
                                target.setState(11);
                            }

                            // Hits on kind 33 are not counted.
                            ++hits;
                        }
                }
            }
        }

        return hits;
    }

    /**
     * Sets health to 0 and deathState to 2. Kind 11 in subState 6 is destroyed at once; otherwise
     * kind 11 goes to state 21 and kind 23 to state 79.
     */
    static final void killActor(Actor actor) {
        actor.health = 0;
        actor.deathState = 2;
        switch (actor.kind) {
            case 11:
                if (6 == actor.subState) {
                    actor.destroy();
                } else {
                    actor.setState(21);
                }
                break;
            case 23:
                actor.setState(79);
        }
    }

    /**
     * Walks tile columns from fromX toward toX along one row and returns the last free pixel
     * before the first tile of type 12 or above, or toX when the way is clear. With fromX 10, toX
     * 100 and a wall at column 3, it returns 3 * 24 - 1 = 71.
     */
    static final int findBlockX(int fromX, int toX, int y) {
        int startColumn = fromX / 24;
        int endColumn = toX / 24;
        int row = y / 24;
        int lastFree = fromX;
        int steps = Math.abs(endColumn - startColumn) + 1;
        int direction = endColumn > startColumn ? 1 : -1;
        int column = startColumn;

        for (int i = 0; i < steps; ++i) {
            if (getTile(column, row) >= 12) {
                return lastFree;
            }

            if (direction > 0) {
                lastFree = (column + 1) * 24 - 1;
            } else {
                lastFree = column * 24 + 1;
            }

            column += direction;
        }

        return toX;
    }

    /**
     * Same walk along a column. Moving up, the result is the first pixel inside the free tile next
     * to the wall, row * 24 + 1.
     */
    static final int findBlockY(int fromY, int toY, int x) {
        int startRow = fromY / 24;
        int endRow = toY / 24;
        int column = x / 24;
        int lastFree = fromY;
        int steps = Math.abs(endRow - startRow) + 1;
        int direction = endRow > startRow ? 1 : -1;
        int row = startRow;

        for (int i = 0; i < steps; ++i) {
            if (getTile(column, row) >= 12) {
                return lastFree;
            }

            if (direction > 0) {
                lastFree = (row + 1) * 24 - 1;
            } else {
                lastFree = row * 24 + 1;
            }

            row += direction;
        }

        return toY;
    }

    /**
     * Empties the command queue.
     */
    static final void resetCommands() {
        cmdCount = 0;
        cmdReadIndex = 0;
    }

    /**
     * Appends a command so the queue can process it later.
     */
    static final void queueCommand(int type, int argA, int argB, int argC,
                                   int argD, int argE) {
        // Each value is cast to a byte, so arguments must fit -128 to 127. cmdCount must stay
        // below 110, the array size.
        cmdTypes[cmdCount] = (byte) type;
        cmdArgA[cmdCount] = (byte) argA;
        cmdArgB[cmdCount] = (byte) argB;
        cmdArgC[cmdCount] = (byte) argC;
        cmdArgD[cmdCount] = (byte) argD;
        cmdArgE[cmdCount] = (byte) argE;
        ++cmdCount;
    }

    /**
     * Runs the next queued command; returns true once the queue is exhausted.
     */
    static final boolean runCommands() throws Exception {
        if (cmdCount > 0 && cmdReadIndex < cmdCount) {
            byte type = cmdTypes[cmdReadIndex];
            byte argA = cmdArgA[cmdReadIndex];
            byte argB = cmdArgB[cmdReadIndex];
            byte argC = cmdArgC[cmdReadIndex];
            byte argD = cmdArgD[cmdReadIndex];
            byte argE = cmdArgE[cmdReadIndex];
            switch (type) {
                case 0:
                    openPack(argA);
                    break;
                case 1:
                    closePack();
                    break;
                case 2:
                    // Sprites load from whichever pack the last command 0 opened.
                    if (null == sprites[argA]) {
                        sprites[argA] = loadSprite(argA);
                    }
                    break;
                case 4:
                    sprites[argA].setBounds(argB, argC, argD, argE);
                    break;
                case 5:
                    sprites[argA].makeTintedPalette(argB, argC);
                    break;
                case 6:
                    sprites[argA].build();
                    break;
                case 7:
                    loadTextTable(argA);
                    break;
                case 9:
                    resetState();
                    saveState();
                    saveRecord(false);
                    loadState();
                    break;
                case 12:
                    // A missing or bad sound is skipped and loading goes on.
                    try {
                        byte[] soundData = readEntry(argA);
                        soundManager.loadSound(soundData, argA);
                    } catch (Exception ignored) {
                    }
                    break;
                case 14:
                    changeScreen(argA);
                    break;
                case 15:
                    if (0 == argA) {
                        font = loadSprite(0);
                        font.setSpacing(0);
                    } else if (1 == argA) {
                        overlayRenderer = loadSprite(1);
                        overlayRenderer.setBounds(0, 0, -1, -1);
                        overlayRenderer.build();
                    }
                    break;
                case 16:
                    loadSineTable();
                    break;
                case 50:
                    createPlayer();
                    break;
                case 100:
                    System.gc();
                    break;
                default:
                    break;
            }

            ++cmdReadIndex;
            return cmdReadIndex >= cmdCount ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Bar along the bottom 8 pixels of the screen. Value 5 of 20 fills 60 of 240 pixels, and a
     * value of 0 draws nothing.
     */
    static final void drawLoadBar(int value, int maximum) {
        Graphics graphics = graphicsContext;
        int width = 240;
        byte height = 8;
        graphics.setColor(45264);
        if (value > 0) {
            if (value > maximum) {
                value = maximum;
            }

            graphics.fillRect(0, 312, width * value / maximum, height);
        }
    }

    /**
     * The frame is frameCounter modulo the animation's frame count, so sprites drawn here animate
     * with the screen's frames. A missing set draws nothing.
     */
    static final void drawSprite(int resourceId, int animation, int x, int y,
                                 int transform, int anchor, int effect) {
        Animation anim = sprites[resourceId];
        if (null == anim) {
            return;
        }

        anim.drawFrame(graphicsContext, animation, frameCounter
                % anim.getFrameCount(animation), x, y, transform, anchor, effect);
    }

    static final void drawLoadingStatus() {
        // For frames 0 to 111 the bar fills with frameCounter; at exactly 111 the remainder is 0
        // and the bar is empty.
        if (frameCounter <= 111) {
            font.drawString(graphicsContext, readString(0, 83), 120, 280, 3);
            drawSprite(20, 12, 80, 280, 0, 0, 0);
            drawSprite(20, 12, 160, 280, 0, 0, 0);
            drawLoadBar(frameCounter % 111, 111);
        } else {
            drawHint();
        }
    }


/**
 * Game canvas: screen states, menus and drawing helpers.
 */


	static final void updateStageInfo()
	{
		int[] ids = new int[]
		{
			17
		};
		switch (state)
		{
			case 0: // '\0'
				loadSprites(ids);
				loadImages(1);
				state = 2;
				break;

			case 1: // '\001'
				clearImages();
				return;

			case 2: // '\002'
				// processLoadStep returns true only once frameCounter passes 110, so the key does
				// nothing while loading. Otherwise the frame falls through to the drawing below.
				if (processLoadStep(frameCounter) && isHeld(0x10020))
				{
					// Offset 15 cleared means no checkpoint is stored.
					writeShort(saveData, 15, (short) 0);
					hudValues[6] = 0;
					hudValues[7] = 0;
					// Play starts with full health and energy.
					hudValues[8] = getMaxHealth();
					hudValues[9] = getMaxEnergy();
					itemUseCount = 0;
					killCount = 0;
					difficulty2 = 0;
					resetProgress();
					// The bars start covering the screen and updateLetterbox opens them.
					letterboxHeight = 160;
					letterboxTarget = 0;
					changeScreen(11);
					Actor.spawnCount = 0;
					break;
				}
				// fall through
			case 111: // 'o'
			{
				drawScreen(1, -1);
				font.setVariant(0);
				// Title string 84 followed by string 63 + pageIndex; the level name is string 74 +
				// currentLevel.
				String title = (new StringBuffer()).append(readString(0, 84)).append(readString(0, 63 + pageIndex)).toString();
				font.drawString(graphicsContext, title, 120, 25, 17);
				font.drawString(graphicsContext, readString(0, 74 + currentLevel), 120, 50, 17);
				sprites[17].drawFrame(graphicsContext, 0, 0, 40, 170, 0, 0, 0);
				sprites[17].drawFrame(graphicsContext, 1 + pageIndex, 0, 190, 170, 0, 0, 0);
				sprites[20].drawFrame(graphicsContext, 13, 0, 120, 130, 0, 0, 0);
				drawFillAlpha(graphicsContext, 0, 170, 240, 150, -1073741824);
				font.setVariant(2);
				font.drawString(graphicsContext, readString(0, 85), 30, 190, 6);
				// Hint text 86 + hintIndex.
				font.drawWrappedString(graphicsContext, readString(0, 86 + hintIndex), 30, 210, 20, 180);
				drawLoadingStatus();
				break;
			}

			default:
				break;
		}
		System.gc();
	}

	/**
	 * Fills a rectangle with an ARGB colour. Opaque colours use fillRect and zero alpha draws
	 * nothing. Other alphas are blended in strips through Animation.pixelBuffer; for example, a
	 * 9600-int buffer fills a 240 x 150 box in strips of 40, 40, 40 and 30 rows.
	 */
	static final void drawFillAlpha(Graphics graphics, int left, int top, int width, int height, int argb)
	{
		if (width == 0 || height == 0)
			return;
		if (argb >>> 24 == 255)
		{
			int prev = graphics.getColor();
			graphics.setColor(argb);
			graphics.fillRect(left, top, width, height);
			graphics.setColor(prev);
			return;
		}
		if (argb >>> 24 > 0)
		{
			int[] buf = Animation.pixelBuffer;

			int bufAvailableRows = buf.length / width;
			int rowsPerFlush;
			if (bufAvailableRows > height)
				rowsPerFlush = height;
			else
				rowsPerFlush = bufAvailableRows;

			// The strip is filled once and reused for every flush.
			for (int i = 0; i < width * rowsPerFlush; i++)
				buf[i] = argb;

			int y = top;
			while (y < top + height)
			{
				int flushRows;
				if (height + top - y < rowsPerFlush)
					flushRows = height + top - y;
				else
					flushRows = rowsPerFlush;

				Animation.drawRgb(graphics, buf, 0, width, left, y, width, flushRows, true);
				y += flushRows;
			}
		}
	}

	/**
	 * Screen 5: coming from the main menu, a black bar first rises from the bottom, covering half
	 * the remaining distance to 105 each frame (at least 1): 0, 52, 78, 91, 98, 101, 103, 104,
	 * 105, 106, then the menu shows.
	 */
	static final void updateIntro()
	{
		switch (state)
		{
			case 0: // '\0'
				if (1 == currentMenu)
				{
					goalProgress = 0;
					state = 2;
				} else
				{
					state = 3;
				}
				break;

			case 2: // '\002'
				if (goalProgress > 105)
				{
					state = 3;
					break;
				}
				drawBottomBar(goalProgress);
				int step = (105 - goalProgress) / 2;
				if (step < 1)
					step = 1;
				goalProgress += step;
				break;

			case 3: // '\003'
				redrawMenu();
				break;
		}
	}

	/**
	 * Fills the bottom height pixels of the screen with black and draws a one-pixel blue line
	 * along the bar's top edge.
	 */
	static final void drawBottomBar(int height)
	{
		drawScreen(0, -1);
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 320 - height, 240, height);
		graphicsContext.setColor(0x80ff);
		graphicsContext.fillRect(0, 320 - height, 240, 1);
	}

	/**
	 * Yes/no dialog: menu type 0 with title string dialogId and items 141 and 142, with the cursor
	 * on 142.
	 */
	static final void showDialog(int dialogId)
	{
		menuTitle = null;
		buildMenu(0, dialogId);
	}

	static final void showMenu(int menuType)
	{
		buildMenu(menuType, -1);
	}

	static final void buildMenu(int menuType, int dialogId)
	{
		// The cursor and menu type are saved before the reset, so a cancel can reopen the previous
		// menu with showMenu(prevState).
		prevCursor = cursorPos;
		prevState = currentMenu;
		resetMenuState();
		switch (menuType)
		{
			case 0: // '\0'
				menuId = dialogId;
				menuTitle = getString(menuId);
				addMenuItem(141);
				addMenuItem(142);
				setMenuCursor(1);
				break;

			case 1: // '\001'
				loadImages(0);
				loadImages(1);
				addMenuItem(2);
				addMenuItem(111);
				addMenuItem(166);
				addMenuItem(4);
				break;

			case 2: // '\002'
				addMenuItem(133);
				// Items 134 and 135 appear only for groups unlocked in progressBits bits 1 and 2.
				for (int i = 0; i < 2; i++)
					if (true == isBitSet(i + 1))
						addMenuItem(134 + i);

				break;

			case 3: // '\003'
				addMenuItem(107);
				addMenuItem(108);
				addMenuItem(109);
				addMenuItem(110);
				// The sound item shows 144 or 145 after its label, following audioReady.
				addMenuItemWithValue(146, audioReady ? 144 : 145);
				addMenuItem(112);
				break;

			case 5: // '\005'
				addMenuItem(59);
				addMenuItem(60);
				break;

			case 6: // '\006'
				visibleCount = scoreThresholds[pageIndex + 1] - scoreThresholds[pageIndex];
				// Shows only the entries on this page up to getProgress(). For example, with a
				// page of 3 starting at 0 and a target of 1, 2 items are shown.
				visibleCount = Math.min(visibleCount, getProgress() - scoreThresholds[pageIndex] + 1);
				for (int j = 0; j < visibleCount; j++)
					addMenuItem(74 + scoreThresholds[pageIndex] + j);

				break;

			case 7: // '\007'
				addMenuItem(114);
				addMenuItem(115);
				addMenuItem(116);
				break;

			case 8: // '\b'
				addMenuItem(124);
				addMenuItem(125);
				addMenuItem(116);
				break;

			case 9: // '\t'
				addMenuItem(50);
				addMenuItem(51);
				addMenuItem(52);
				addMenuItem(53);
				break;

			case 10: // '\n'
				addMenuItem(0);
				break;

			case 11: // '\013'
				addMenuItemWithValue(146, audioReady ? 144 : 145);
				addMenuItem(147);
				addMenuItem(112);
				addMenuItem(3);
				break;
		}
		// Layout comes from the menuLayouts row for this menu type and replaces the defaults from
		// resetMenuState.
		setMenuParam(0, UiLayout.menuLayouts[menuType][0]);
		setMenuParam(1, UiLayout.menuLayouts[menuType][1]);
		setMenuParam(2, UiLayout.menuLayouts[menuType][2]);
		setMenuParam(3, UiLayout.menuLayouts[menuType][3]);
		setMenuParam(4, UiLayout.menuLayouts[menuType][4]);
		setMenuParam(5, UiLayout.menuLayouts[menuType][5]);
		currentMenu = menuType;
	}

	/**
	 * Builds the menu first so screen 5 finds it when entered.
	 */
	static final void enterMenu(int menuType)
	{
		showMenu(menuType);
		changeScreen(5);
	}

	static final void redrawMenu()
	{
		drawMenuFrame(true);
	}

	static final void drawMenuFrame(boolean drawItems)
	{
		int rightKeyLabel = -1;
		boolean includeSelected = true;
		int showSoftKeys = 1;
		int endIndex = -1;
		boolean confirmed;
		// A menu acts only on a key press: cancel when rightSoftKey is not -1, confirm when
		// leftSoftKey is not -1. Input is cleared so one press acts once. Every other frame
		// just draws and returns.
		if (isHeld(0x20000) && -1 != rightSoftKey)
		{
			confirmed = false;
			clearInput();
		} else
		if (isHeld(0x50020) && -1 != leftSoftKey)
		{
			confirmed = true;
			clearInput();
		} else
		{
			// Dialogs draw their own backdrop and a box with the wrapped title.
			if (0 == currentMenu)
			{
				rightKeyLabel = 1;
				switch (menuId)
				{
					// Dialog 143 appears on plain black and gets no right soft key.
					case 143: // '\217'
						graphicsContext.setColor(0);
						graphicsContext.fillRect(0, 0, 240, 320);
						rightKeyLabel = -1;
						break;

					case 113: // 'q'
					case 108: // 'l'
					case 109: // 'm'
					case 110: // 'n'
						renderFrame();
						break;

					case 148: // '\224'
						drawScreen(1, -1);
						break;
				}
				graphicsContext.setColor(0);
				graphicsContext.fillRect(0, 90, 240, 117);
				graphicsContext.setColor(0x80ff);
				graphicsContext.drawRect(-1, 90, 241, 60);
				font.setVariant(0);
				font.drawWrappedString(graphicsContext, menuTitle, 120, 120, 3, 220);
			} else
			{
				switch (currentMenu)
				{
					case 1: // '\001'
						drawBottomBar(105);
						break;

					case 2: // '\002'
					case 5: // '\005'
					case 6: // '\006'
						rightKeyLabel = 1;
						break;

					case 3: // '\003'
					case 7: // '\007'
						renderFrame();
						if (3 == currentMenu)
							rightKeyLabel = 1;
						break;

					case 8: // '\b'
						renderFrame();
						break;

					// Menu 9 draws only the unselected rows before the last item; drawUpgradeStats
					// draws the rest.
					case 9: // '\t'
						includeSelected = false;
						endIndex = menuItemCount - 1;
						showSoftKeys = 0;
						break;
				}
			}
			moveMenuCursor();
			if (true == drawItems)
				drawMenuItems(graphicsContext, true, includeSelected, 0, endIndex);
			if (1 == showSoftKeys)
				setSoftKeys(0, rightKeyLabel);
			return;
		}
		boolean isDialog;
		// Dialogs pass their menuId as the action, other menus the selected item's text id.
		handleMenuAction(isDialog = 0 == currentMenu, isDialog ? menuId : getSelectedItem(), confirmed);
	}

	/**
	 * Acts on a menu answer. A dialog switches on its menuId, with confirmed meaning yes. For
	 * other menus, a cancel goes back by menu type and a confirm switches on the selected item's
	 * text id.
	 */
	static final void handleMenuAction(boolean isDialog, int action, boolean confirmed)
	{
		if (isDialog)
		{
			// Choosing item 142 counts as no even when confirmed.
			if (true == confirmed && 142 == getSelectedItem())
				confirmed = false;
			switch (action)
			{
				case 143: // '\217'
					toggleOption(confirmed);
					break;

				case 148: // '\224'
					if (true == confirmed)
					{
						changeScreen(18);
					} else
					{
						showMenu(1);
						setMenuCursor(3);
					}
					break;

				// Dialog 160 resets the save; goalAmount 1 makes updateConfirm show notice 161.
				case 160: // '\240'
					if (true == confirmed)
					{
						resetSave();
						goalAmount = 1;
					} else
					{
						showMenu(11);
						setMenuCursor(1);
					}
					break;

				case 110: // 'n'
					if (true == confirmed)
					{
						unloadLevel();
						enterMenu(1);
					} else
					{
						showMenu(3);
						setMenuCursor(3);
					}
					break;

				case 113: // 'q'
					if (true == confirmed)
					{
						changeScreen(18);
					} else
					{
						showMenu(3);
						setMenuCursor(6);
					}
					break;

				case 109: // 'm'
					if (true == confirmed)
						enterLevel(false);
					else
					{
						showMenu(3);
						setMenuCursor(2);
					}
					break;

				case 115: // 's'
				case 125: // '}'
					if (true == confirmed)
						enterLevel(false);
					else
					{
						showMenu(prevState);
						setMenuCursor(1);
					}
					break;

				case 117: // 'u'
				case 126: // '~'
					if (true == confirmed)
						changeScreen(18);
					else
					{
						showMenu(prevState);
						setMenuCursor(3);
					}
					break;

				// Leaving after menu 8 first moves to the next level, wrapping at 8.
				case 116: // 't'
					if (true == confirmed)
					{
						unloadLevel();
						if (8 == prevState)
						{
							currentLevel++;
							currentLevel %= 8;
						}
						enterMenu(1);
					} else
					{
						showMenu(prevState);
						setMenuCursor(2);
					}
					break;

				case 108: // 'l'
					if (true == confirmed)
						enterLevel(true);
					else
					{
						showMenu(3);
						setMenuCursor(1);
					}
					break;

				// prevCursor is the upgrade row chosen before the dialog. Row 3 unlocks outfit
				// goalAmount, and the other rows raise that entry's upgrade level by one.
				case 158: // '\236'
					int cursor = prevCursor;
					if (true == confirmed)
					{
						int cost = getCell(cursor);
						// getCell gives the price. Text 48 or 49 is then shown as a notice by
						// updateGameState state 15.
						if (bonusPoints[0] >= cost)
						{
							bonusPoints[0] -= cost;
							if (3 == prevCursor)
								optionBits |= 1 << goalAmount;
							else
								setUpgradeLevel(cursor, getUpgradeLevel(cursor) + 1);
							textId = 48;
							saveState();
							saveRecord(true);
						} else
						{
							textId = 49;
						}
					}
					showMenu(9);
					setMenuCursor(cursor);
					break;
			}
			return;
		}
		if (false == confirmed)
		{
			switch (currentMenu)
			{
				case 1: // '\001'
					return;

				case 2: // '\002'
					enterMenu(1);
					break;

				case 5: // '\005'
					enterMenu(1);
					break;

				case 11: // '\013'
					enterMenu(1);
					setMenuCursor(1);
					break;

				// Canceling level choice returns to the page select in state 12.
				case 6: // '\006'
					effectSprite = null;
					state = 12;
					break;

				case 9: // '\t'
					showMenu(5);
					setMenuCursor(1);
					state = 16;
					break;

				case 3: // '\003'
					changeScreen(11);
					break;

				default:
					break;
			}
			return;
		}
		switch (action)
		{
			case 2: // '\002'
				changeScreen(9);
				break;

			case 3: // '\003'
				changeScreen(8);
				break;

			case 4: // '\004'
				showDialog(148);
				break;

			case 59: // ';'
			case 60: // '<'
				if (59 == action)
				{
					state = 12;
					// pageIndex jumps to the page that holds the progress level.
					pageIndex = findLevel(getProgress());
				} else
				{
					loadSprites(new int[]
							{
							0
					});
					showMenu(9);
					// The outfit row starts on the outfit worn.
					goalAmount = outfit;
					textId = -1;
					state = 15;
				}
				break;

			case 166:
				openLink(1);
				break;

			// Starting a level plays the start effect; updateGameState state 14 then works out
			// currentLevel from the page and cursor.
			case 74: // 'J'
			case 75: // 'K'
			case 76: // 'L'
			case 77: // 'M'
			case 78: // 'N'
			case 79: // 'O'
			case 80: // 'P'
			case 81: // 'Q'
				effectSprite = null;
				stopSound();
				state = 14;
				spawnEffect(95, 130, 19, 5, false, 1);
				break;

			case 107: // 'k'
				changeScreen(11);
				break;

			// Next level: when the count reaches 8, no screen change happens here.
			case 124: // '|'
				unloadLevel();
				currentLevel++;
				if (currentLevel < 8)
					changeScreen(10);
				break;

			case 147: // '\223'
				showDialog(160);
				break;

			case 108: // 'l'
			case 109: // 'm'
			case 110: // 'n'
			case 113: // 'q'
			case 115: // 's'
			case 116: // 't'
			case 117: // 'u'
			case 125: // '}'
			case 126: // '~'
				showDialog(action);
				break;

			// The item's value changes to 144 or 145 in place. Sound 16 plays when sound is turned
			// on.
			case 146: // '\222'
				audioReady = !audioReady;
				setMenuItem(getMenuCursor(), 146, audioReady ? 144 : 145);
				stopSound();
				if (audioReady)
					playSoundB(16);
				break;

			case 133: // '\205'
			case 134: // '\206'
			case 135: // '\207'
				// Items 133..135 map to currentGroup 0..2.
				currentGroup = action - 133;
				state = 20;
				break;

			case 112: // 'p'
				changeScreen(7);
				break;

			case 111: // 'o'
				changeScreen(6);
				break;

			case 114: // 'r'
				enterLevel(true);
				break;

			// An unlocked outfit does nothing. A locked one falls through, because isFlagClear
			// returns false, and opens purchase dialog 158 since getUpgradeLevel(3) gives 0.
			case 53: // '5'
				if (true != isFlagSet(goalAmount))
				{
					if (true == isFlagClear(goalAmount))
						break;
				} else
				{
					break;
				}
				// fall through
			case 50: // '2'
			case 51: // '3'
			case 52: // '4'
				// Action 50..53 selects entry 0..3. An upgrade is offered only while the next
				// level is still inside levelStats.
				if (getUpgradeLevel(action - 50) + 1 < levelStats.length)
					showDialog(158);
				break;

			default:
				break;
		}
	}

	static final void toggleOption(boolean audioOn)
	{
		audioReady = audioOn;
		changeScreen(4);
		if (true == audioReady)
		{
			stopChannel(0);
			playSound(0);
		}
	}

	/**
	 * Starts the bonus count-up: loads sets 18 and 19, clears the counters and spawns effect 6,
	 * then paintLevelEnd state 5 runs.
	 */
	static final void beginPlay()
	{
		int[] ids = new int[]
		{
			18, 19
		};
		stopChannel(0);
		loadSprites(ids);
		loadImages(1);
		goalAmount = 0;
		goalProgress = 0;
		spawnEffect(120, 150, 19, 6, false, 1);
		state = 5;
	}

	/**
	 * Defaults before a menu's own layout is applied: anchor 6 (LEFT | VCENTER), row height 18,
	 * text indent 8.
	 */
	static final void resetMenuState()
	{
		menuItemCount = 0;
		cursorPos = 0;
		menuParams[0] = 6;
		menuParams[1] = 0;
		menuParams[2] = 0;
		menuParams[3] = 100;
		menuParams[4] = 18;
		menuParams[5] = 8;
	}

	static final void addMenuItem(int id)
	{
		addMenuItemWithValue(id, -1);
	}

	static final void addMenuItemWithValue(int id, int value)
	{
		setMenuItem(menuItemCount, id, value);
		menuItemCount++;
	}

	static final void setMenuItem(int index, int id, int value)
	{
		menuItems[index] = id;
		menuItemValues[index] = value;
	}

	/**
	 * Indexes outside 0 to 5 are ignored.
	 */
	static final void setMenuParam(int index, int value)
	{
		switch (index)
		{
			case 0: // '\0'
			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
				menuParams[index] = value;
				break;
		}
	}

	/**
	 * Out-of-range indexes leave the cursor where it is.
	 */
	static final void setMenuCursor(int index)
	{
		if (index >= 0 && index < menuItemCount)
			cursorPos = index;
	}

	static final int getMenuCursor()
	{
		return cursorPos;
	}

	static final int getSelectedItem()
	{
		return menuItems[cursorPos];
	}

	/**
	 * Draws items from startIndex up to, but not including, endIndex; a negative end means all
	 * items. Every row moves down by menuParams[4] whether or not it is drawn. The selected row
	 * gets two cursor sprites when includeSelected is set.
	 */
	static final void drawMenuItems(Graphics graphics, boolean includeUnselected, boolean includeSelected, int startIndex, int endIndex)
	{
		int baseX = -15;
		int offsetY = 0;
		int menuX = menuParams[1];
		int menuY = menuParams[2];
		// TOP or BOTTOM anchors move the cursor sprites 10 pixels down or up, and HCENTER moves
		// them 50 pixels left.
		if ((menuParams[0] & Graphics.TOP) != 0)
			offsetY = 10;
		else
		if ((menuParams[0] & Graphics.BOTTOM) != 0)
			offsetY = -10;
		if ((menuParams[0] & Graphics.HCENTER) != 0)
			baseX -= 50;
		if (endIndex < 0)
			endIndex = menuItemCount;
		for (int i = startIndex; i < endIndex; i++)
		{
			int colorIndex;
			if (cursorPos == i)
			{
				if (true == includeSelected)
				{
					drawSprite(20, 20, (menuX + baseX) + 15, menuY + offsetY, 0, 0, 0);
					drawSprite(20, 12, menuX + baseX, menuY + offsetY, 0, 0, 0);
				}
				colorIndex = 0;
			} else
			{
				colorIndex = 2;
			}
			// Item 166 uses its own colours, 3 when selected and 4 otherwise.
			if (166 == menuItems[i])
				colorIndex = cursorPos != i ? 4 : 3;
			if (true == includeUnselected && cursorPos != i || true == includeSelected && cursorPos == i)
			{
				font.setVariant(colorIndex);
				String text = readString(0, menuItems[i]);
				if (menuItemValues[i] >= 0)
					text = (new StringBuffer()).append(text).append(" ").append(readString(0, menuItemValues[i])).toString();
				font.drawString(graphics, text, menuX + menuParams[5], menuY, menuParams[0]);
			}
			menuY += menuParams[4];
		}

	}

	/**
	 * Moves the cursor by one row on key masks 0x4004 and 0x8100, wrapping at both ends.
	 */
	static final void moveMenuCursor()
	{
		int step;
		if (isHeld(0x4004))
			step = -1;
		else
		if (isHeld(0x8100))
			step = 1;
		else
			return;
		// Adding menuItemCount keeps the sum non-negative for step -1: from 0 in a 4-item menu
		// this gives 3.
		cursorPos = (cursorPos + step + menuItemCount) % menuItemCount;
	}

	/**
	 * Screen 6 shows options menu 11. When goalAmount is 1, after dialog 160, notice 161 replaces
	 * the menu until confirm.
	 */
	static final void updateConfirm()
	{
		switch (state)
		{
			case 0: // '\0'
				setSoftKeys(0, 1);
				showMenu(11);
				state = 2;
				goalAmount = 0;
				return;

			case 1: // '\001'
				return;

			default:
				drawScreen(1, 111);
				if (0 == goalAmount)
				{
					redrawMenu();
					setSoftKeys(0, 1);
					return;
				}
				font.setVariant(2);
				font.drawString(graphicsContext, getString(161), 120, 160, 3);
				drawHint();
				setSoftKeys(-1, -1);
				if (isHeld(0x10020))
				{
					showMenu(11);
					goalAmount = 0;
				}
				return;
		}
	}

	static final void drawHint()
	{
		drawBlinkingText(295);
	}

	/**
	 * Shows string 0 when frameCounter % 8 is 5, 6 or 7, so on 3 of every 8 frames.
	 */
	static final void drawBlinkingText(int y)
	{
		if (frameCounter % 8 > 4)
		{
			font.setVariant(0);
			font.drawString(graphicsContext, readString(0, 0), 120, y, 17);
		}
	}

	/**
	 * Screen 1: loads the loading picture, sets the tint channels, allocates the 28 sprite slots
	 * and moves to screen 2, taking two frames.
	 */
	static final void paintIntro() throws Exception
	{
		switch (state)
		{
			case 0: // '\0'
				graphicsContext.setClip(0, 0, 240, 320);
				graphicsContext.setColor(0);
				graphicsContext.fillRect(0, 0, 240, 320);
				try
				{
					openPack(0);
					background2 = loadSprite(3);
					closePack();
					background2.setBounds(0, 0, -1, -1);
				}
				catch (Exception exception) { }
				// A failed load leaves background2 null.
				state = 2;
				return;

			case 1: // '\001'
				return;
		}
		graphicsContext.setClip(0, 0, 240, 320);
		graphicsContext.setColor(0);
		graphicsContext.fillRect(0, 0, 240, 320);
		Animation.initTint(3);
		Animation.setTintChannel(0, 150);
		Animation.setTintChannel(1, 30);
		Animation.setTintChannel(2, 110);
		Animation.setTintChannel(3, 0);
		// sprites must exist before drawLoadScreen's commands fill it.
		sprites = new Animation[28];
		graphicsContext.setColor(0);
		background2.drawFrame(graphicsContext, 0, 120, 160, 0, 0, 0);
		changeScreen(2);
	}

	/**
	 * One id holds the table and the index: id / 512 is the table and the low 9 bits the index, so
	 * 600 reads table 1 entry 88.
	 */
	static final String getString(int id)
	{
		return readString(id / 512, id & 0x1ff);
	}

	static final void saveClip(Graphics graphics, int[] clip)
	{
		clip[0] = graphics.getClipX();
		clip[1] = graphics.getClipY();
		clip[2] = graphics.getClipWidth();
		clip[3] = graphics.getClipHeight();
	}

	static final void restoreClip(Graphics graphics, int[] clip)
	{
		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * goalAmount becomes the text height in pixels at a width of 200, and scrolling starts at
	 * speed 1.
	 */
	static final void setScrollText(int id)
	{
		int[] widths = new int[100];
		textId = id;
		currentText = getString(textId);
		goalAmount = font.countLines(currentText.toCharArray(), 0, currentText.length(), 200, widths);
		goalAmount *= font.getLineHeight();
		goalProgress = 0;
		scrollSpeed = 1;
	}

	/**
	 * Key mask 0x4004 speeds the scroll up to 10 pixels per frame and 0x8100 slows it to 1. The
	 * text moves every frame.
	 */
	static final void updateScroll()
	{
		if (isHeld(0x4004))
		{
			if (scrollSpeed < 10)
				scrollSpeed++;
		} else
		if (isHeld(0x8100) && scrollSpeed > 1)
			scrollSpeed--;
		goalProgress += scrollSpeed;
	}

	/**
	 * Draws currentText clipped to the box, with its top at the box bottom minus goalProgress.
	 * goalProgress equal to the box height shows the start of the text at the top.
	 */
	static final void drawScrollText(Graphics graphics, int x, int y, int width, int height, int alignFlags, int fontVariant)
	{
		int[] savedClip = new int[]
		{
			0, 0, 0, 0
		};
		saveClip(graphics, savedClip);
		graphics.setClip(x, y, width, height);
		font.setVariant(fontVariant);
		if ((alignFlags & Graphics.HCENTER) != 0)
			x += width / 2;
		font.drawWrappedString(graphics, currentText, x, (y + height) - goalProgress, alignFlags, width);
		restoreClip(graphics, savedClip);
	}

	/**
	 * Selection detail screen; on confirm, may show a notice before switching screens.
	 */
	public static final void updateSelectScreen()
	{
		int[] ids = new int[]
				{
						19, 20
				};
		switch (state)
		{
			case 0: // '\0'
				loadImages(1);
				loadSprites(ids);
				setSoftKeys(-1, -1);
				state = 2;
				return;

			case 1: // '\001'
				return;

			case 2: // '\002'
			case 111: // 'o'
				drawScreen(1, -1);
				drawDetail(129 + currentGroup, true);
				if (isHeld(0x10020))
				{
					// Notice 165 appears when group 1 or 2 is unlocked but level 0 of that group
					// has not yet been started.
					if (false == hasOptionLow(1) && true == isBitSet(1) || false == hasOptionLow(2) && true == isBitSet(2))
						state = 4;
					else
						state = 5;
				}
				break;

			case 4: // '\004'
			case 113: // 'q'
				drawScreen(1, -1);
				font.setVariant(0);
				font.drawWrappedString(graphicsContext, getString(165), 120, 160, 3, 200);
				drawHint();
				setSoftKeys(-1, -1);
				if (isHeld(0x10020))
				{
					// Marks the group so the notice shows only once.
					if (false == hasOptionLow(1) && true == isBitSet(1))
						setOption(1, 0);
					else
					if (false == hasOptionLow(2) && true == isBitSet(2))
						setOption(2, 0);
					state = 5;
				}
				break;

			case 5: // '\005'
				changeScreen(8);
				break;
		}
	}

	static final void updateLetterbox()
	{
		if (letterboxTarget != letterboxHeight)
		{
			int delta;
			// Moves the bars toward letterboxTarget 20 pixels per frame and snaps when closer than
			// 20. For example, 160 to 0 takes 8 frames.
			if ((delta = letterboxTarget - letterboxHeight) > -20 && delta < 20)
				letterboxHeight = letterboxTarget;
			else
				letterboxHeight += delta > 0 ? 20 : -20;
		}
		graphicsContext.setClip(0, 0, 240, 320);
		if (letterboxHeight > 0)
		{
			graphicsContext.setColor(0);
			graphicsContext.fillRect(0, 0, 240, letterboxHeight);
			// Equal black bars, each letterboxHeight tall, at the top and bottom.
			graphicsContext.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
		}
	}

	/**
	 * Draws a bar from sprites[20]: the background frame, then the fill frame
	 * clipped to value / maxValue of its width.
	 */
	static final void drawStatusBar(Graphics graphics, int x, int y, int fillAnim, int fillFrame, int backAnim, int backFrame, int flags, int value, int maxValue)
	{
		Animation bar = sprites[20];
		int[] clip = new int[]
		{
			0, 0, 0, 0
		};
		int[] savedClip = new int[]
		{
			0, 0, 0, 0
		};
		int fillWidth = 0;
		saveClip(graphics, savedClip);
		bar.drawFrame(graphics, backAnim, backFrame, x, y, flags, 0, 0);
		bar.getFrameBounds(clip, fillAnim, fillFrame, -1, flags);
		if (value > maxValue)
			value = maxValue;
		if (value > 0)
		{
			// A 100-pixel bar at 37 of 400 fills 9 pixels, and any positive value fills at least
			// 1.
			fillWidth = ((clip[2] - clip[0]) * value) / maxValue;
			if (fillWidth < 1)
				fillWidth = 1;
		}
		graphics.setClip(x + clip[0], y + clip[1], fillWidth, clip[3] - clip[1]);
		bar.drawFrame(graphics, fillAnim, fillFrame, x, y, flags, 0, 0);
		restoreClip(graphics, savedClip);
	}


















    /**
     * Draws the item count, then health and energy bars at the same spot, each from different
     * frames of set 20.
     */
    static final void drawHud() {
        String itemCountText;
        int powerReady;
        powerReady = 0;
        itemCountText = new StringBuffer().append("").append(itemUseCount).toString();
        if (11 == phase) {
            // The energy bar blinks its ready frames only with difficulty bit 2 set and energy at
            // or above Actor.requiredPower().
            powerReady = (difficulty & 4) != 0 ? 1 : 0;
            if (1 == powerReady) {
                powerReady = hudValues[9] >= Actor.requiredPower() ? 1 : 0;
            }
        }
        sprites[16].drawFrame(graphicsContext, 1, 0, 48, 48, 0, 0, 0);
        overlayRenderer.drawString(graphicsContext, itemCountText, 58, 43, 0);
        drawStatusBar(graphicsContext, 88, 26, 1, 0, 0, 0, 0, ((13 != currentLevel) && (14 != currentLevel)) ? hudValues[8] : 0, getMaxHealth());
        // frameCounter >> 2 & 1 flips every 4 counts of frameCounter, which drives the blink.
        drawStatusBar(graphicsContext, 88, 26, powerReady != 0 ? 18 : 3, powerReady != 0 ? frameCounter >> 2 & 1 : 0, 2, 0, 0, hudValues[9], getMaxEnergy());
        graphicsContext.setClip(0, 0, 240, 320);
    }

    /**
     * Draws gauge and health bars above certain actors, and the prompt timer bar.
     */
    static final void drawObjectHealth(Actor actor) {
        int centerX;
        int maxHp;
        int barColor;
        int frameColor;
        int fillColor;
        frameColor = 15658734;
        fillColor = 16711680;
        // A player in state 176, or kind 23 in state 81 with a target, shows its gauge 57 pixels
        // above its position.
        if ((actor.kind == 0 && actor.state == 176) || (actor.kind == 23 && actor.state == 81 && actor.target != null)) {
            Actor.drawBar(graphicsContext, actor.gaugeValue, actor.gaugeMax, actor.posX - cameraX, actor.posY - cameraY - 57, 50, 9, frameColor, fillColor);
        } else if (((actor.kind == 11 && actor.status == 1) || (actor.kind == 23 && false == actor.isHidden())) && (actor.state != 24 && actor.state != 21) &&
                actor.state != 0) {
            int[] bounds;
            bounds = actor.bounds;
            // Health bars are drawn for living actors up to state 130, green above half health.
            if (actor.health > 0 && actor.state <= 130) {
                switch (actor.state) {
                    case 130:
                    case 125:
                        centerX = actor.bounds[0] + actor.bounds[2] >> 1;
                        break;
                    default:
                        centerX = actor.posX;
                        break;
                }
                maxHp = actor.getMaxHp();
                // green above half health, blinking red/white below
                if (actor.health > maxHp >> 1) {
                    barColor = 43520;
                } else {
                    barColor = (frameCounter % 2 == 0) ? 16711680 : 16777215;
                }
                int barX;
                int barY;
                int barWidth;
                int barHeight;
                barX = centerX - cameraX;
                barY = bounds[1] - cameraY - 10;
                barWidth = 40;
                barHeight = 5;
                Actor.drawBar(graphicsContext, actor.health, maxHp, barX, barY, barWidth, barHeight, frameColor, barColor);
            }
        }

        // While the player holds a kind-14 prompt with time left, the timer bar is drawn near the
        // bottom of the screen.
        if (actor.kind == 0 && actor.target != null && actor.target.kind == 14 &&
                selectionTimeLeft > 0 && selectionDuration > 0) {
            frameColor = 16777215;
            fillColor = 55296;
            Actor.drawBar(graphicsContext, selectionTimeLeft, selectionDuration, 120, 294, 160, 16, frameColor, fillColor);
        }
    }

    /**
     * Split across load steps 20, 23, 27 and 31 so each frame does one part. Step 0 opens pack 11
     * and step 1 closes it, so they must run in order.
     */
    static final void loadLevelGraphics(int step) throws Exception {
        if (step == 0) {
            openPack(11);
            tileSet = loadSprite(UiLayout.levelGraphics[currentLevel * 2 + 0]);
        } else if (step == 1) {
            backgroundSprite = loadSprite(UiLayout.levelGraphics[currentLevel * 2 + 1]);
            closePack();
        } else if (step == 2) {
            int frame = 0;
            tileSet.prepare(frame);
        } else if (step == 3) {
            int frame = 0;
            backgroundSprite.prepare(frame);
            backgroundSprite.setBounds(0, 0, -1, -1);
            backgroundSprite.build();
            // Only the built image is kept; the sprite is dropped.
            background = backgroundSprite.getImage(0);
            backgroundSprite = null;
        }
        System.gc();
    }

    static final void releaseBackground() {
        background = null;
        System.gc();
    }

    static final void drawMapView(int viewX, int viewY) {
        // shift negative offsets so the division below rounds down
        if (viewY < 0) {
            viewY -= 24;
        }
        // With viewX 50, columns 2 to 12 are drawn and the first starts at x -2.
        int firstCol = viewX / 24;
        int firstRow = viewY / 24;
        int lastCol = (viewX + 240 - 1) / 24;
        int lastRow = (viewY + 320 - 1) / 24;
        setClip(0, 0, 240, 320);
        if (viewY < 0) {
            viewY += 24;
        }

        int pxX = firstCol * 24 - viewX;
        for (int col = firstCol; col <= lastCol; col++) {
            int pxY = firstRow * 24 - viewY + 0;
            for (int row = firstRow; row <= lastRow; row++) {
                drawTileAt(graphicsContext, pxX, pxY, col + row * mapWidth);
                pxY += 24;
            }
            pxX += 24;
        }
    }

    /**
     * An index outside tileFrames sets phase 19, which ends the run loop.
     */
    static final void drawTileAt(Graphics g, int px, int py, int index) {
        if (index < 0 || index >= tileFrames.length) {
            phase = 19;
            return;
        }
        // A tileFrames value of 255 marks a cell with no tile, so nothing is drawn there.
        if ((tileFrames[index] & 255) == 255) {
            return;
        }
        int flags = 0;

        // Cell 5's transform is in tileTransforms[1] at shift (3 - 1) * 2 = 4.
        int tile = tileFrames[index] & 255;

        // two transform bits per tile, four tiles per byte
        int transform = (tileTransforms[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3;
        // Bit 1 becomes draw flag 1 and bit 2 becomes draw flag 2, so the flags end up equal to
        // transform.
        if (transform != 0) {
            if ((transform & 1) != 0) {
                flags = 1;
            }
            if ((transform & 2) != 0) {
                flags |= 2;
            }
        }
        tileSet.drawFrame(g, tile, px, py, flags);
    }

    /**
     * Reuses a freed slot first, otherwise appends. At 600 actors the new one is dropped.
     */
    public static final void addActor(Actor actor) {
        // -98 means the object has no save slot. removeActor then leaves actorFlags alone.
        actor.slot = -98;
        if (freeCount > 0) {
            // actorCount stays the same when a slot is reused.
            actors[actorOrder[--freeCount]] = actor;
            return;
        } else if (actorCount >= 600) {
            return;
        } else {
            actors[actorCount++] = actor;
            return;
        }
    }

    //删除这个物体，作用跟addActor相反
    public static final void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                // Removing kind 11 or 23 counts as a kill and ends the combo. A player in state 3
                // that is carrying something goes back to state 0.
                if (actor.slot != -98) {
                    actorFlags[actor.slot] = -99;
                }
                switch (actors[i].kind) {
                    case 11:
                    case 23:
                        comboCount = 0;
                        if (null != player &&
                                3 == player.state &&
                                null != player.carried) {
                            player.setState(0);
                        }
                        killCount++;
                        break;
                }
                actors[i].release();
                actors[i] = null;
                // The freed index goes onto actorOrder for addActor to reuse; actorCount is
                // unchanged.
                actorOrder[freeCount++] = i;
                return;
            }
        }
    }


    public static final Actor findObjectById(int id) {
        if (player != null &&
                player.id == id) {
            return player;
        }
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i] != null) && (actors[i].id == id)) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Once 10 actors are queued, further ones are not added.
     */
    public static final void queueActor(Actor actor) {
        if (pendingQueueCount >= 10) {
            return;
        }
        pendingQueue[pendingQueueCount++] = actor;
    }

    public static final void clearQueue() {
        for (int i = 0; i < pendingQueueCount; i++) {
            pendingQueue[i] = null;
        }
        pendingQueueCount = 0;
    }

    public static final Actor findQueuedActor(int id) {
        for (int i = 0; i < pendingQueueCount; i++) {
            if ((pendingQueue[i] != null) && (pendingQueue[i].id == id)) {
                return pendingQueue[i];
            }
        }
        return null;
    }

    /**
     * Each field is cut to 16 or 32 bits at offset slot * 16 in savedObjectBuf.
     */
    public static final void saveActorState(Actor actor, int slot) {
        writeShort(savedObjectBuf, slot * 16, (short) actor.state);
        writeShort(savedObjectBuf, slot * 16 + 2, (short) actor.param);
        writeShort(savedObjectBuf, slot * 16 + 4, (short) actor.posX);
        writeShort(savedObjectBuf, slot * 16 + 6, (short) actor.posY);
        writeInt(savedObjectBuf, slot * 16 + 8, actor.status);
        writeInt(savedObjectBuf, slot * 16 + 12, actor.counter);
    }

    public static final void restoreActorState(Actor actor, int slot) {

        actor.state = readShort(savedObjectBuf, slot * 16);
        actor.param = readShort(savedObjectBuf, slot * 16 + 2);
        actor.posX = readShort(savedObjectBuf, slot * 16 + 4);
        actor.posY = readShort(savedObjectBuf, slot * 16 + 6);
        actor.status = readInt(savedObjectBuf, slot * 16 + 8);
        actor.counter = readInt(savedObjectBuf, slot * 16 + 12);
    }

    /**
     * Makes one blank Actor per record in levelBlob, kept in pendingObjects. The record values are
     * only read to step past them. spawnActors must follow with the same blob.
     */
    static final void createActors(boolean fromSave) {
        short[] data;
        int valueCount;
        int pos;
        int j;

        data = new short[20];
        pos = 0;
        pendingCount = 0;
        while (pos < levelBlob.length) {
            valueCount = levelBlob[pos++];
            for (j = 0; j < valueCount; j++) {
                data[j] = (short) ((levelBlob[pos++] & 255) + (levelBlob[pos++] << 8));
            }
            pendingObjects[pendingCount++] = new Actor();
        }
    }

    static final void spawnActors(boolean fromSave) {
        //括号内测布尔值，当前是否处于load状态
        short data[];
        int pos;
        int slotCount;
        int j;
        int pendingIndex;
        int valueCount;

        slotCount = 0;
        pendingIndex = 0;

        data = new short[20];
        pos = 0;
        int i = 0;
        // Actor's shared state is cleared before new objects are set up.
        Actor.resetShared();
        // A fresh start clears all removal marks.
        if (!fromSave) {
            for (i = 0; i < 600; i++) {
                actorFlags[i] = 0;
            }
        }
        while (pos < levelBlob.length) {
            valueCount = levelBlob[pos++];
            for (j = 0; j < valueCount; j++) {
                data[j] = (short) ((levelBlob[pos++] & 255) + (levelBlob[pos++] << 8));
            }
            Actor actor = pendingObjects[pendingIndex++];
            actor.init(data);
            // Kind-0 objects get no save slot.
            if (actor.kind != 0) {
                actor.slot = slotCount++;
                if (!fromSave) {
                    // On a fresh start the persistent objects' start values are saved; on a reload
                    // they are restored.
                    if (actor.isPersistent()) {
                        saveActorState(actor, slotCount - 1);
                    }
                } else {
                    // objects removed before saving are not spawned again
                    if (savedObjectBuf[(slotCount - 1) * 16] == -99) {
                        continue;
                    }
                    if (actor.isPersistent()) {
                        restoreActorState(actor, slotCount - 1);
                    }
                }
            }
            actor.setup(data);
            // The first kind-0 object becomes player and is never put in actors. findObjectById
            // checks player separately for this reason.
            if (actor.kind == 0) {
                if (player == null) {
                    player = actor;
                }
            } else {
                addActor(actor);
                // The save slot is set after addActor, which gives every actor -98.
                actors[actorCount - 1].slot = (slotCount - 1);
            }
        }
        for (i = 0; i < pendingCount; i++) {
            pendingObjects[i] = null;
        }
    }

    /**
     * Empties actors and the free list and clears the camera and the level script state.
     * resetLevelState reads the track arrays, so they must be loaded.
     */
    public static final void clearActors() {
        resetCamera();
        playerObject = null;
        Actor.focusTarget = null;
        Actor.grabTarget = null;
        Actor.hitTarget = null;
        Actor.pushTarget = null;
        Actor.eventCount = 0;
        Actor.eventTimer = 0;
        Actor.eventActive = false;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }
        actorCount = 0;
        freeCount = 0;
        player = null;
        enemyActor = null;
        focusArea = null;
        resetLevelState();
    }

    /**
     * Entry 0 holds the object records and entry 7 the track data. Both are read before the pack
     * closes.
     */
    static final void loadLevelData(int level) throws Exception {
        openPack(UiLayout.levelPacks[level]);
        byte[] objectData = readEntry(0);
        byte[] trackData = readEntry(7);
        closePack();

        levelBlob = objectData;
        byteBuffer = trackData;
    }

    /**
     * Marks in spriteSetNeeded which of the 28 sprite sets the level's objects need.
     * processLoadStep loads only the sets marked here.
     */
    static final void markNeededSpriteSets() {
        int pos;
        int valueCount;
        int i;
        short record[];

        for (i = 0; i < 28; i++) {
            spriteSetNeeded[i] = 0;
        }
        record = new short[20];
        pos = 0;
        valueCount = 0;
        while (pos < levelBlob.length) {
            valueCount = levelBlob[pos++];
            for (i = 0; i < valueCount; i++) {
                record[i] = (short) ((levelBlob[pos + 0] & 255) + (levelBlob[pos + 1] << 8));
                pos += 2;
            }

            // Type 4 objects pick set 2, 26 or 27 from value 11 instead of the table.
            if (record[0] != 4 && record[0] < Actor.spriteSetOfType.length) {
                if (Actor.spriteSetOfType[record[0]] != -1) {
                    spriteSetNeeded[Actor.spriteSetOfType[record[0]]] = 1;
                }
            }
            if (record[0] == 4) {
                if (record[11] == 0) {
                    spriteSetNeeded[2] = 1;
                } else if (record[11] == 1) {
                    spriteSetNeeded[26] = 1;
                } else if (record[11] == 2) {
                    spriteSetNeeded[27] = 1;
                }
            }
        }
    }

    // loads the level a little per call; returns true once every step is done
    static final boolean processLoadStep(int step) {
        try {
            // Steps 0 to 12 only collect garbage, spreading the work over frames.
            if (step < 13) {
                System.gc();
            } else if (step == 13) {
                clearImages();
                // Step 13 drops menu images and writes the save record.
                saveRecord(true);
            }
            // Strings for the level go to table 1 + currentLevel.
            if (step == 14) {
                loadTextTable(1 + currentLevel);
                return false;
            }
            if (step == 15) {
                return false;
            }
            if (step == 16) {
                loadMap(currentLevel);
                return false;
            }
            if (step == 20) {
                loadLevelGraphics(0);
                return false;
            }
            if (step == 23) {
                loadLevelGraphics(1);
                return false;
            }
            if (step == 27) {
                loadLevelGraphics(2);
                return false;
            }
            if (step == 31) {
                loadLevelGraphics(3);
                return false;
            }
            // levelBlob must be loaded here before markNeededSpriteSets at 36 and actor creation at
            // 110.
            if (step == 35) {
                loadLevelData(currentLevel);
                return false;
            }
            // Pack 1 stays open from here until step 106 for all the sprite loads.
            if (step == 36) {
                openPack(1);
                markNeededSpriteSets();
                return false;
            }
            if (step > 36 && step < 93) {
                // Steps 37 to 92 alternate between a gc step and a load step. Step 41 gives setIndex 2,
                // step 43 gives setIndex 3 and step 91 gives setIndex 27.
                int setIndex = step - 37;
                if (setIndex % 2 != 0) {
                    System.gc();
                    return false;
                } else setIndex /= 2;

                if (spriteSetNeeded[setIndex] == 1) {
                    sprites[setIndex] = loadSprite(setIndex);
                    applyPortraitPalette();
                }
                return false;
            }
            if (step == 93) {
                if (sprites[9] == null) {
                    sprites[9] = loadSprite(9);
                    applyPortraitPalette();
                }
                return false;
            }
            if (step == 94) {
                if (sprites[14] == null) {
                    sprites[14] = loadSprite(14);
                    applyPortraitPalette();
                }
                if (currentLevel >= 1 && null == sprites[12]) {
                    sprites[12] = loadSprite(12);
                    applyPortraitPalette();
                }
                System.gc();
                return false;
            }
            if (step == 98) {
                if (2 == currentLevel && null == sprites[5]) {
                    sprites[5] = loadSprite(5);
                    applyPortraitPalette();
                }
                System.gc();
                return false;
            }
            if (step == 102) {
                if ((currentLevel == 4) && (sprites[13] == null)) {
                    sprites[13] = loadSprite(13);
                    applyPortraitPalette();
                }
                System.gc();
                return false;
            }
            // Particle levels load set 23; other levels load set 24 and enable the drifting
            // enemies.
            if (step == 106) {
                if (isParticleLevel() && sprites[23] == null) {
                    sprites[23] = loadSprite(23);
                    applyPortraitPalette();
                } else {
                    if (sprites[24] == null) {
                        sprites[24] = loadSprite(24);
                    }
                    applyPortraitPalette();
                    enableSpawn();
                }
                particlesReady = false;
                closePack();
                System.gc();
                return false;
            }
            // Steps 107 to 109 do nothing.
            if (step < 110) {
                return false;
            }
            // Objects are created and spawned before the track data is parsed, because parsing
            // looks up actors by id.
            if (step == 110) {
                createActors(false);
                spawnActors(false);
                loadLevelData(byteBuffer);
                byteBuffer = null;
                return false;
            }
            if (step <= 110) {
                return false;
            }
            // Step 111 and later report done.
            return true;
        } catch (Exception e) {

        }
        // Reached only after an exception. That step reports not done, and the next frame brings
        // the next step number, so the failed step is not repeated.
        return false;
    }

    /**
     * After each sprite load, rebuilds sets 24 and 16 with makeTintedPalette(0, 1), a full-size
     * bounds and build. Set 16 is rebuilt only when it has more than one palette.
     */
    static final void applyPortraitPalette() {
        if (sprites[24] != null) {
            sprites[24].makeTintedPalette(0, 1);
            sprites[24].setBounds(0, 0, -1, -1);
            sprites[24].build();
        }
        if (sprites[16] != null && sprites[16].paletteCount > 1) {
            sprites[16].makeTintedPalette(0, 1);
            sprites[16].setBounds(0, 0, -1, -1);
            sprites[16].build();
        }
    }

    /**
     * Tears down a level: actors, level data, tracks, background, map, level sprites and string
     * tables 1 to 8.
     */
    static final void unloadLevel() {
        clearActors();
        levelBlob = null;
        releaseLevelData();
        Actor.resetShared();
        releaseBackground();
        releaseMap();
        tileSet = null;
        backgroundSprite = null;
        int i = 0;
        // sprite sets 16 to 20 and 25 stay loaded between levels
        for (i = 0; i < 28; i++) {
            if (sprites[i] != null) {
                if (!(i == 16 || i == 17 || i == 20 || i == 19 || i == 18 || i == 25)) {
                    sprites[i] = null;
                }
            }
        }
        // Clearing drawOrder drops the last references to the old actors.
        for (i = 0; i < 600; i++) {
            if (drawOrder[i] != null) {
                drawOrder[i].carried = null;
                drawOrder[i] = null;
            }
        }
        for (i = 1; i < 9; i++) {
            releaseStringTable(i);
        }
        if (playerActor != null) {
            playerActor.carried = null;
        }
        playerActor = null;

        // Tint channels 1 to 3 go back to the values paintIntro set.
        Animation.resetTintChannel(1);
        Animation.resetTintChannel(2);
        Animation.resetTintChannel(3);
        Animation.setTintChannel(1, 30);
        Animation.setTintChannel(2, 110);
        Animation.setTintChannel(3, 0);

        System.gc();
        i = 0;
        // Yields 1000 times after the garbage collector runs.
        while (i++ < 1000) {
            Thread.yield();
        }
    }

    /**
     * Rebuilds the current level's actors and enters play. A restart keeps the map; if a
     * checkpoint is stored at offset 15, the player and counters come back from saveData,
     * otherwise the run counters restart.
     */
    static final void enterLevel(boolean isReload) {
        int retryCount;
        boolean useDefault;
        retryCount = 0;
        useDefault = false;
        stopSound();
        clearActors();
        // A new entry reloads the map; a failed load leaves the tile arrays null.
        if (!isReload) {
            releaseMap();
            System.gc();
            try {
                loadMap(currentLevel);
            } catch (Exception e) {
            }
        }
        createActors(isReload);
        spawnActors(isReload);
        useDefault = true;
        if (isReload) {
            incrementCounter(1);
            // The retry count survives the reset below.
            retryCount = runCounters[1];
            short savedFlag = readShort(saveData, 15);
            if (savedFlag != 0) {
                player.posX = readShort(saveData, 16);
                player.posY = readShort(saveData, 18);
                player.facingLeft = readShort(saveData, 20) == 1;
                difficulty = readShort(saveData, 22);
                Actor.checkpoint = readShort(saveData, 24);
                runCounters[0] = readShort(saveData, 32);
                runCounters[3] = readShort(saveData, 34);
                // Play time is stored in seconds, so the milliseconds are lost on restore.
                runCounters[2] = readShort(saveData, 36) * 1000;
                runCounters[4] = readShort(saveData, 38);
                itemUseCount = checkpointItemUses;
                killCount = checkpointKillCount;
                difficulty2 = readByte(saveData, 74 + 1 * currentLevel);
                if (null != sprites[22]) {
                    sprites[22].prepare(0);
                }
                if (null != sprites[4]) {
                    sprites[4].prepare(0);
                }
                if (null != sprites[6]) {
                    sprites[6].prepare(0);
                }
                if (null != sprites[7]) {
                    sprites[7].prepare(0);
                }
                useDefault = false;
            } else {
                resetProgress();
                runCounters[1] = retryCount;
                itemUseCount = 0;
                killCount = 0;
                difficulty2 = 0;
            }
        } else {
            resetProgress();
            writeShort(saveData, 15, (short) 0);
            itemUseCount = 0;
            killCount = 0;
            difficulty2 = 0;
        }
        Actor.linkActive = false;
        Actor.linkSource = null;
        Actor.linkTarget = null;
        Actor.linkX = 0;
        Actor.linkY = 0;
        Actor.linkIndex = -1;
        hudValues[8] = getMaxHealth();
        hudValues[9] = getMaxEnergy();
        resetCamera();
        initCamera();
        // changeScreen(11) from a menu screen skips the level start, which runs only from screen
        // 10.
        changeScreen(11);
        // Actors are updated twice before the first drawn frame.
        refreshActors();
        refreshActors();
        // applyOptions runs unless a checkpoint was restored.
        if (useDefault) {
            applyOptions();
        }
    }


    /**
     * Each call overwrites mapWidth and mapPixelHeight from the header of entry dataId + 1. In
     * loadMap the last call, for tileFrames, sets the final size.
     */
    static final byte[] loadMapTiles(int dataId) throws Exception {
        byte[] data = readEntry(dataId);
        seekResource(dataId + 1);
        // The header holds two 16-bit little-endian values: the width, then the row count.
        mapWidth = readHeaderInt();
        mapRows = readHeaderInt();
        return data;
    }

    static final byte[] readResourceBytes(int resId) throws Exception {
        return readEntry(resId);
    }

    /**
     * Entries 1, 4 and 6 of the level pack are the types, frames and transforms.
     */
    static final void loadMap(int level) throws Exception {
        openPack(UiLayout.levelPacks[level]);
        tileTypes = loadMapTiles(1);
        tileFrames = loadMapTiles(4);
        tileTransforms = readResourceBytes(6);
        mapPixelWidth = mapWidth * 24;
        mapPixelHeight = mapRows * 24;
        closePack();
        int i = 0;

        // A type of -1 becomes 0.
        for (i = 0; i < tileTypes.length; i++) {
            if (tileTypes[i] == -1) {
                tileTypes[i] = 0;
            }
        }
        // undoStack starts empty for the new map.
        menuSelection = -1;
    }

    static final void releaseMap() {
        tileFrames = null;
        tileTransforms = null;
        tileTypes = null;
    }

    /**
     * Outside the map, type 20 is returned, so map edges act as walls in findBlockX and
     * findBlockY.
     */
    public static final int getTile(int column, int row) {
        if (column < 0 || column >= mapWidth || row >= mapRows) {
            return 20;
        }
        if (row < 0) {
            return 20;
        }
        return tileTypes[column + row * mapWidth];
    }

    /**
     * Cells outside the map are ignored.
     */
    public static final void setTile(int column, int row, int tileId) {
        if (column < 0 || row < 0) {
            return;
        }
        if (column >= mapWidth || row >= mapRows) {
            return;
        }
        tileTypes[column + row * mapWidth] = (byte) tileId;
    }

    /**
     * Pack 12 entry 0 holds 256 little-endian 32-bit values.
     */
    static final void loadSineTable() throws Exception {
        openPack(12);
        seekResource(0);
        sineTable = new int[256];
        int i = 0;
        for (i = 0; i < 256; i++) {
            sineTable[i] = readInt32();
        }
        closePack();
    }

    // angle in degrees; the table holds 256 steps over a full turn
    public static final int sin(int degree) {
        // Negative angles are raised by 360 until they are not negative; sin(90) reads entry 64.
        while (degree < 0) {
            degree += 360;
        }
        return sineTable[(degree % 360 * 256) / 360];
    }

    /**
     * cos(0) is sin(90).
     */
    public static final int cos(int degree) {
        return sin(90 - degree);
    }

    /**
     * Returns minValue up to maxValue - 1, or maxValue when the bounds are equal: (3, 10) gives 3
     * to 9.
     */
    public static final int randomRange(int minValue, int maxValue) {
        if (maxValue == minValue) {
            return maxValue;
        }
        int hash = random.nextInt();
        if (hash < 0) {
            hash *= -1;
        }
        return minValue + (hash % (maxValue - minValue));
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Estimates length without a square root: the sum of both axes minus about 5/8 of the smaller.
     * (30, 40) gives 70 - 15 - 7 + 3 = 51, against a true 50.
     */
    public static final int approxDistance(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        int minAxis = x > y ? y : x;
        return (x + y) - (minAxis >> 1) - (minAxis >> 2) + (minAxis >> 3);
    }

    /**
     * Seven directions over a half turn, from the absolute x and the signed y: 0 toward -y, 3
     * level, 6 toward +y.
     */
    public static final int directionOf(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (x == 0) {
            if (y > 0) {
                return 6;
            }
            return 0;
        } else if (y == 0) {
            return 3;
        } else {
            // slope scaled by 256
            int slope = (y << 8) / x;
            if (slope < 0) {
                slope = -slope;
            }
            // The slope limits 90, 215 and 443 are roughly 0.35, 0.84 and 1.73. For (10, 10) slope
            // is 256, which gives 5.
            if (slope <= 90) {
                return 3;
            }
            if (slope <= 215) {
                if (y > 0) {
                    return 4;
                }
                return 2;
            } else if (slope <= 443) {
                if (y > 0) {
                    return 5;
                }
                return 1;
            } else if (y > 0) {
                return 6;
            } else {
                return 0;
            }
        }
    }

    /**
     * Loads the listed sets from pack 1 when missing. An error skips the remaining sets.
     */
    static final void loadSprites(int[] setIds) {
        try {
            int len = setIds.length;
            openPack(1);
            for (int i = 0; i < len; i++) {
                if (null == sprites[setIds[i]]) {
                    sprites[setIds[i]] = loadSprite(setIds[i]);
                }
            }
            closePack();
        } catch (Exception e) {

        }
    }

    static final void releaseSprites(int[] setIds) {
        int len = setIds.length;
        for (int i = 0; i < len; i++) {
            sprites[setIds[i]] = null;
        }
    }


    /**
     * Reads entry setId of the open pack; a missing entry gives null.
     */
    static final Animation loadSprite(int setId) throws Exception {
        byte[] data = readEntry(setId);
        if (data == null) {
            return null;
        }
        Animation sprite = new Animation();
        sprite.load(data, 0);
        return sprite;

    }

    public static final Animation getSprite(int setId) {

        if (setId >= 28 || setId < 0) {
            return null;
        }
        return sprites[setId];
    }

    /**
     * Reads pack 10 entry levelId into string table levelId.
     */
    static final void loadTextTable(int levelId) throws Exception {
        byte[] data = null;
        openPack(10);
        data = readEntry(levelId);
        closePack();
        loadStringTable(levelId, data);
    }

















































	static final void releaseStringTable(int tableId) {
		clearStringTable(tableId);
	}

	/**
	 * Format: a 16-bit little-endian count, then for each string a 16-bit length and its bytes.
	 * Zero-length entries stay null and readString returns a space for them.
	 */
	static final void loadStringTable(int tableId, byte[] data) {
		if (data == null) {
			return;
		}

		int pos = 0;
		int count = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
		pos += 2;
		stringTables[tableId] = new byte[count][];

		for (int i = 0; i < count; i++) {
			int len = (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
			pos += 2;

			if (len > 0) {
				try {
					stringTables[tableId][i] = new byte[len];
					System.arraycopy(data, pos, stringTables[tableId][i], 0, len);
				} catch (Exception ex) {
				}
				pos += len;
			}
		}
	}

	static final void clearStringTable(int tableId) {
		stringTables[tableId] = null;
	}

	/**
	 * A missing table, index or byte array gives a single space instead of null.
	 */
	static final String readString(int tableId, int stringIndex) {
		String text = null;
		try {
			text = new String(stringTables[tableId][stringIndex], 0, stringTables[tableId][stringIndex].length,
					"UTF-8");
		} catch (Exception ex) {
		}
		if (text == null) {
			text = " ";
		}
		return text;
	}

	/**
	 * Returns the offset after the value, so writes can be chained.
	 */
	static final int writeByte(byte[] bytes, int offset, int value) {
		bytes[offset++] = (byte) value;
		return offset;
	}

	/**
	 * Little-endian: low byte first.
	 */
	static final int writeShort(byte[] bytes, int offset, short value) {
		bytes[offset++] = (byte) (value & 0xff);
		bytes[offset++] = (byte) ((value >>> 8) & 0xff);
		return offset;
	}

	static final int writeInt(byte[] bytes, int offset, int value) {
		bytes[offset++] = (byte) (value & 0xff);
		bytes[offset++] = (byte) ((value >>> 8) & 0xff);
		bytes[offset++] = (byte) ((value >>> 16) & 0xff);
		bytes[offset++] = (byte) ((value >>> 24) & 0xff);
		return offset;
	}

	static final byte readByte(byte[] bytes, int offset) {
		return bytes[offset];
	}

	/**
	 * The short cast sign-extends, so the bytes FF FF read as -1.
	 */
	static final short readShort(byte[] bytes, int offset) {
		return (short) ((bytes[offset++] & 0xff) | ((bytes[offset] & 0xff) << 8));
	}

	static final int readInt(byte[] bytes, int offset) {
		return (bytes[offset++] & 0xff) | ((bytes[offset++] & 0xff) << 8)
				| ((bytes[offset++] & 0xff) << 16)
				| ((bytes[offset] & 0xff) << 24);
	}

	/**
	 * Only records the pack id; the file is opened by the first seekResource.
	 */
	static final void openPack(int packId) throws Exception {
		closePack();

		openPackId = packId;
	}

	/**
	 * Closes the stream and clears the pack and slot state, so the next seekResource opens the
	 * file again.
	 */
	static final void closePack() throws Exception {
		if (null != resourceStream) {
			resourceStream.close();
			resourceStream = null;
		}

		streamFileId = -1;
		streamSlot = 0;
		resourceSize = 0;

		openPackId = -1;
		currentEntry = -1;
		resourceTable = null;
	}

	// Positions the stream at the given entry of the open resource group and
	// returns its size, reopening the pack file when it cannot seek forward.
	static final int seekResource(int entry) throws Exception {
		final byte[] buf = { 0, 0, 0, 0 };
		int entryCount;
		int fileId;
		int slot;
		int skip;
		int size;

		if (openPackId >= 0) {
			// Drawable.fileIndex gives the pack's first entry, and segmentTable holds a file and
			// slot pair for each entry.
			currentEntry = Drawable.fileIndex[openPackId] + entry;
			fileId = Drawable.segmentTable[currentEntry * 2 + 0];
			slot = Drawable.segmentTable[currentEntry * 2 + 1];

			// A negative file marks an entry with no data; readEntry then returns null.
			if (fileId < 0) {
				return -1;
			}

			// A different file, or a slot at or before the stream position, reopens the file from
			// the start.
			if (fileId != streamFileId || slot <= streamSlot) {
				if (null != resourceStream) {
					resourceStream.close();

					resourceStream = null;
				}

				final String path;
				resourceStream = (path = "/" + Drawable.resourcePaths[fileId]).getClass()
						.getResourceAsStream(path);
				streamSlot = 0;

				// Header: one count byte, then big-endian 32-bit offsets, unlike the little-endian
				// data.
				resourceStream.read(buf, 0, 1);
				entryCount = buf[0] & 0xff;

				if (null == resourceTable) {
					// The table has room for 99 slot offsets.
					resourceTable = new int[100];
				}

				resourceTable[0] = 1 + entryCount * 4;

				for (int i = 0; i < entryCount; i++) {
					resourceStream.read(buf);
					resourceTable[i + 1] = ((buf[0]
							& 255) << 24) | ((buf[1] & 255) << 16)
							| ((buf[2] & 255) << 8) | ((buf[3] & 255) << 0);
				}
			}

			// This skip assumes the caller read the whole previous entry, which leaves the stream
			// at resourceTable[streamSlot].
			skip = resourceTable[slot]
					- resourceTable[streamSlot];

			resourceStream.skip(skip);

			size = resourceTable[slot + 1]
					- resourceTable[slot];

			streamFileId = fileId;
			// streamSlot now names the slot whose start the stream reaches once this entry has been
			// fully read.
			streamSlot = slot + 1;
			resourceSize = size;

			return resourceSize;
		}

		return -1;
	}

	static final byte[] readEntry(int entry) throws Exception {
		byte[] data = null;
		resourceSize = seekResource(entry);

		if (resourceSize <= 0) {
			return null;
		} else {
			data = new byte[resourceSize];

			resourceStream.read(data);

			return data;
		}
	}

	/**
	 * One byte from the stream, 0 to 255, or -1 at the end.
	 */
	static final int readUnsignedByte() throws Exception {
		return resourceStream.read();
	}

	/**
	 * Two bytes, low byte first.
	 */
	static final int readHeaderInt() throws Exception {
		return (readUnsignedByte() & 0xff)
				| ((readUnsignedByte() & 0xff) << 8);
	}

	static final int readInt32() throws Exception {
		return (readUnsignedByte() & 0xff)
				| ((readUnsignedByte() & 0xff) << 8)
				| ((readUnsignedByte() & 0xff) << 16)
				| ((readUnsignedByte() & 0xff) << 24);
	}

	static final boolean isFlagSet(int flag) {
		return (optionBits & (1 << flag)) != 0;
	}

	/**
	 * Returns false for any flag.
	 */
	static final boolean isFlagClear(int flag) {
		return false;
	}

	static final boolean isBitSet(int bit) {
		return (progressBits & (1 << bit)) != 0;
	}

	static final void setBit(int bit) {
		progressBits |= (1 << bit);
	}

	static final void applyOptions() {
		setOption(currentGroup, currentLevel);
	}

	static final void setOption(int group, int level) {
		int bit = 0;

		if (0 == level) {
			// Each option group owns two bits starting at bit 4. The low bit records level == 0 and the
			// high bit records level == 7, so for group = 2 these are bits 8 and 9. Bits are only ever set
			// here, never cleared.
			bit = 4 + group * 2;

			progressBits |= (1 << bit);
		} else if (8 == level + 1) {
			bit = 4 + group * 2 + 1;

			progressBits |= (1 << bit);
		}
	}

	/**
	 * High bit of the group: level 7 of that group has been started. The low bit marks level 0.
	 */
	static final boolean hasOptionHigh(int group) {
		return ((progressBits >> (4 + group * 2)) & 0x3 & 0x2) != 0;
	}

	static final boolean hasOptionLow(int group) {
		return ((progressBits >> (4 + group * 2)) & 0x3 & 0x1) != 0;
	}

	/**
	 * Wipes progress and writes it to the store, then returns to level 0 of group 0 and clears the
	 * HUD values.
	 */
	static final void resetSave() {
		resetState();

		saveState();

		saveRecord(true);

		currentLevel = 0;

		lastMode = 0;

		currentGroup = 0;

		clearInts(hudValues);

		return;
	}

	static final void fillBytes(byte[] buffer, byte value) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = value;
		}
	}

	static final void clearBytes(byte[] buffer) {
		fillBytes(buffer, (byte) 0);
	}

	static final void fillInts(int[] buffer, int value) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = value;
		}
	}

	static final void clearInts(int[] buffer) {
		fillInts(buffer, 0);
	}

	/**
	 * Reads dest.length bytes from src starting at pos.
	 */
	static final void copyBytesFrom(byte[] dest, byte[] src, int pos) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readByte(src, pos + 1 * i);
		}
	}

	static final void readIntArray(int[] dest, byte[] src, int pos) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readInt(src, pos + 4 * i);
		}
	}

	static final void copyBytesTo(byte[] src, byte[] dest, int pos) {
		for (int i = 0; i < src.length; i++) {
			writeByte(dest, pos + 1 * i, src[i]);
		}
	}

	static final void writeIntArray(int[] src, byte[] dest, int pos) {
		for (int i = 0; i < src.length; i++) {
			writeInt(dest, pos + 4 * i, src[i]);
		}
	}

	/**
	 * Defaults for a new save. Bit 0 is set in all three bit sets, so outfit 0 and group 0 count
	 * as unlocked.
	 */
	static final void resetState() {
		lastMode = 0;

		currentGroup = 0;
		storySeen = 0;
		hintIndex = 0;
		outfit = 0;
		optionBits = (1 << 0);
		optionBits2 = (1 << 0);
		progressBits = (1 << 0);

		difficulty = 0;
		checkpointItemUses = 0;

		itemUseCount = 0;
		checkpointKillCount = 0;
		killCount = 0;

		clearBytes(inputBuffer);

		difficulty2 = 0;

		clearInts(levelCounters);
		clearInts(statsC);
		clearInts(particleDx);
		clearInts(bonusPoints);
		clearInts(statsF);

		counterA = 0;
		counterB = 0;
		counterC = 0;

		return;
	}

	static final void loadState() {
		// lastMode is capped at 7; the other fields use the same offsets as saveState.
		lastMode = Math.min(7,
				readByte(saveData, 14));

		currentGroup = readByte(saveData, 8);
		storySeen = readByte(saveData, 63);
		hintIndex = readByte(saveData, 65);
		outfit = readByte(saveData, 66);
		optionBits = readShort(saveData, 68);
		optionBits2 = readShort(saveData, 70);
		progressBits = readShort(saveData, 72);

		difficulty = readShort(saveData, 22);

		copyBytesFrom(inputBuffer, saveData, 74);
		readIntArray(levelCounters, saveData, 82);
		readIntArray(statsC, saveData, 94);
		readIntArray(particleDx, saveData, 106);
		readIntArray(bonusPoints, saveData, 118);
		readIntArray(statsF, saveData, 130);
		counterA = readInt(saveData, 24);
		counterB = readInt(saveData, 26);
		counterC = readInt(saveData, 28);

		return;
	}

	static final void saveState() {
		writeByte(saveData, 14, (byte) lastMode);

		writeByte(saveData, 8, currentGroup);
		writeByte(saveData, 63, storySeen);
		writeByte(saveData, 65, hintIndex);
		writeByte(saveData, 66, outfit);
		writeShort(saveData, 68, (short) optionBits);
		writeShort(saveData, 70, (short) optionBits2);
		writeShort(saveData, 72, (short) progressBits);

		writeShort(saveData, 22, (short) difficulty);

		copyBytesTo(inputBuffer, saveData, 74);
		writeIntArray(levelCounters, saveData, 82);
		writeIntArray(statsC, saveData, 94);
		writeIntArray(particleDx, saveData, 106);
		writeIntArray(bonusPoints, saveData, 118);
		writeIntArray(statsF, saveData, 130);
		writeInt(saveData, 24, counterA);
		writeInt(saveData, 26, counterB);
		writeInt(saveData, 28, counterC);

		return;
	}

	/**
	 * Entry 0 lives in byte 0 of counterC, entry 1 in counterA and entry 2 in counterB. Other
	 * entries give 0.
	 */
	static final int getUpgradeLevel(int id) {
		switch (id) {
			case 0:
				return extractByte(counterC, 0);
			case 1:
				return extractByte(counterA, 0);
			case 2:
				return extractByte(counterB, 0);
		}
		return 0;
	}

	static final int setUpgradeLevel(int id, int value) {
		switch (id) {
			case 0:
				return counterC = replaceByte(counterC, 0, value);
			case 1:
				return counterA = replaceByte(counterA, 0, value);
			case 2:
				return counterB = replaceByte(counterB, 0, value);
		}
		return 0;
	}

	/**
	 * (0x1234, 1) gives 0x12.
	 */
	static final int extractByte(int word, int index) {
		return (word >> (index * 8) & 0xff);
	}

	static final int replaceByte(int word, int index, int value) {
		// The mask also clears the top byte. For example, word 0x12345678, index 0 and value 0xAB
		// give 0x003456AB.
		word &= (~(0xff << (index * 8))) & 0xffffff;
		word |= ((value & 0xff) << (index * 8));
		return word;
	}

	/**
	 * save true writes saveData to record 1; save false reads record 1 into saveData. Errors are
	 * ignored, leaving saveData as it was.
	 */
	public static final void saveRecord(boolean save) {
		try {
			final RecordStore store;
			// An empty store holds no save yet. Saving adds the record, which becomes record 1,
			// and loading leaves saveData unchanged.
			if (0 >= (store = RecordStore
					.openRecordStore("/" + "kodhx" + "_cn" + ".rms", true))
					.getNumRecords()) {
				if (save) {
					store.addRecord(saveData, 0, 180);
				} else {
					store.closeRecordStore();

					return;
				}
			} else if (save) {
				store.setRecord(1, saveData, 0, 180);
			} else {
				store.getRecord(1, saveData, 0);
			}

			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	// Maps a device key code to the game's key bit mask.
	static final int keyCodeToMask(int keyCode) {
		switch (keyCode) {
			// Negative codes are device keys. Digits 0 to 9 map to bits 0 to 9, '#' to bit 10 and
			// '*' to bit 11. Unmapped codes give 0 and set no bits.
			case -21:
				keyCode = 262144;
				break;
			case -22:
				keyCode = 131072;
				break;
			case -5:
				keyCode = 65536;
				break;
			case -2:
				keyCode = 32768;
				break;
			case -1:
				keyCode = 16384;
				break;
			case -3:
				keyCode = 4096;
				break;
			case -4:
				keyCode = 8192;
				break;

			case '0':
				keyCode = 1;
				break;
			case '1':
				keyCode = 2;
				break;
			case '2':
				keyCode = 4;
				break;
			case '3':
				keyCode = 8;
				break;
			case '4':
				keyCode = 16;
				break;
			case '5':
				keyCode = 32;
				break;
			case '6':
				keyCode = 64;
				break;
			case '7':
				keyCode = 128;
				break;
			case '8':
				keyCode = 256;
				break;
			case '9':
				keyCode = 512;
				break;
			case '*':
				keyCode = 2048;
				break;
			case '#':
				keyCode = 1024;
				break;

			default:
				keyCode = 0;
				break;
		}

		return keyCode;
	}

	/**
	 * Called once per frame, after the screen has run. It clears this frame's presses and releases
	 * and carries the keys still down into keyPressedMask.
	 */
	public static final void updateInput() {
		if (keyHeld != 0) {
			columnCount = 0;
		}

		columnCount++;

		if (keyPressedMask != keyState) {
			keyRepeat = -1;
		}

		if (keyPressedMask != 0) {
			keyRepeat++;
		}

		keyPressedMask = keyState;

		frameReleased = 0;
		keyHeld = 0;
	}

	/**
	 * A press stays in keyHeld until the next updateInput.
	 */
	public static final void pressKeys(int mask) {
		keyHeld |= mask;
		keyPressedMask |= keyHeld;
		keyState |= keyHeld;
	}

	/**
	 * A release also clears keyHeld, so a press and a release in the same frame cancel each other.
	 */
	public static final void releaseKeys(int mask) {
		frameReleased |= mask;
		keyState &= (~frameReleased);
		keyPressedMask &= (~frameReleased);
		keyHeld &= (~frameReleased);
	}

	protected final void keyPressed(int keyCode) {
		pressKeys(keyCodeToMask(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		releaseKeys(keyCodeToMask(keyCode));
	}

	public static final boolean isPressed(int mask) {
		return (keyPressedMask & mask) != 0;
	}

	/**
	 * True only in the frame the key went down.
	 */
	public static final boolean isHeld(int mask) {
		return (keyHeld & mask) != 0;
	}

	public static final boolean anyHeld() {
		return keyHeld != 0;
	}

	/**
	 * Forgets every key, including those still physically down.
	 */
	public static final void clearInput() {
		frameReleased = 0;
		keyHeld = 0;
		keyPressedMask = 0;
		keyState = 0;
	}

	/**
	 * Same effect as releaseKeys.
	 */
	public static final void releaseMask(int mask) {
		frameReleased |= mask;
		keyState &= (~frameReleased);
		keyPressedMask &= (~frameReleased);
		keyHeld &= (~frameReleased);
	}

	public static final void updateParticles() {
		if ((!isRainLevel() && !isParticleLevel())) {
			return;
		}

		// Particles are set up once, while particlesReady is false. Levels 2 and 3 use 4 animated
		// actors with a signed sideways speed. Levels 5 to 7 use 20 falling lines whose sideways
		// drift follows the sign of windTimer.
		if (!particlesReady) {
			if (isParticleLevel()) {
				particleCount = 4;
			} else {
				particleCount = 20;
			}

			for (int i = 0; i < particleCount; i++) {
				if (isParticleLevel()) {
					if (particleActors[i] == null) {
						particleActors[i] = new Actor();
						particleActors[i].kind = 10234;
					}

					particleActors[i].animation = sprites[23];
					particleActors[i].setState(i & 1);

					// Random position across the 240x320 screen.
					particleX[i] = randomRange(0, 100) * 240 / 100;
					particleY[i] = randomRange(0, 100) * 320
							/ 100;

					particleSpeedY[i] = (byte) randomRange(3, 10);
					particleSpeedX[i] = (byte) randomRange(-4, 4);
				} else {
					// Lines start 8 pixels apart in x.
					particleX[i] = i * 8;
					particleY[i] = randomRange(0, 100) * 320
							/ 100;

					particleSpeedY[i] = (byte) (10 + randomRange(0, 8));
					particleSpeedX[i] = (byte) (7 + randomRange(0, 6));
				}
			}

			particlesReady = true;
		}

		graphicsContext.setColor(0xffdbdbdb);

		boolean wrapped;

		for (int i = 0; i < particleCount; i++) {
			particleY[i] += particleSpeedY[i];

			if (isParticleLevel()) {
				particleX[i] -= particleSpeedX[i];
			} else if (windTimer > 0) {
				particleX[i] += particleSpeedX[i] < 0 ? -particleSpeedX[i]
						: particleSpeedX[i];
			} else {
				particleX[i] -= particleSpeedX[i] < 0 ? -particleSpeedX[i]
						: particleSpeedX[i];
			}

			wrapped = false;

			// Particles wrap at the screen edges. A wrapped actor gets new random speeds and a
			// state from the lowest bit of its x speed.
			while (particleY[i] < 0) {
				wrapped = true;

				particleY[i] += 320;
			}

			while (particleY[i] > 320) {
				wrapped = true;

				particleY[i] -= 320;
			}

			while (particleX[i] > 240) {
				wrapped = true;

				particleX[i] -= 240;
			}

			while (particleX[i] < 0) {
				wrapped = true;

				particleX[i] += 240;
			}

			if (isParticleLevel()) {
				if (wrapped) {
					particleSpeedY[i] = (byte) randomRange(3, 10);
					particleSpeedX[i] = (byte) randomRange(-4, 4);

					particleActors[i].setState(particleSpeedX[i] & 1);
				}

				particleActors[i]
						.playFrame(particleX[i], particleY[i], 0);
			} else {
				// Each line is drawn 7 pixels across and 13 down, slanted toward the wind.
				if (windTimer > 0) {
					graphicsContext.drawLine(particleX[i], particleY[i],
							particleX[i] + 7, particleY[i] + 13);
				} else {
					graphicsContext.drawLine(particleX[i], particleY[i],
							particleX[i] - 7, particleY[i] + 13);
				}
			}
		}
	}

	static final boolean isParticleLevel() {
		return currentLevel == 2 || currentLevel == 3;
	}

	static final boolean isRainLevel() {
		return currentLevel == 5 || currentLevel == 6 || currentLevel == 7;
	}

	static final void enableSpawn() {
		driftEnemiesEnabled = true;
	}

	static final void updateEnemies() {
		if (!driftEnemiesEnabled) {
			return;
		}

		driftEnemiesActive = true;

		// windTimer counts toward zero, and its sign sets the drift direction for both enemies and
		// particles. On reaching zero it is reloaded from randomRange(300, 500) with a random
		// sign.
		if (windTimer > 0) {
			windTimer--;
		} else if (windTimer < 0) {
			windTimer++;
		}

		while (windTimer == 0) {
			windTimer = randomRange(300, 500);

			if (nextRandom() < 0) {
				windTimer = -windTimer;
			}
		}

		int slot;

		// Slots are created on first use.
		if (enemyX == null) {
			enemyX = new int[10];
			enemyY = new int[10];
			enemyKind = new int[10];

			for (int i = 0; i < 10; i++) {
				enemyX[i] = -1;
				enemyY[i] = -1;
				enemyKind[i] = 0;
			}
		}

		if (driftEnemiesActive) {
			// About once in 31 frames an enemy spawns into a free slot. It appears 240 to 479
			// pixels from cameraX, on the side the drift comes from.
			if (nextRandom() % 31 == 0) {
				slot = randomRange(0, 9);

				if (enemyX[slot] == -1) {
					if (windTimer > 0) {
						enemyX[slot] = -(Math.abs(nextRandom() % 240) + 240);
					} else {
						enemyX[slot] = Math.abs(nextRandom() % 240) + 240;
					}

					enemyX[slot] += cameraX;

					// y from 240 to 319, in the lower part of the screen.
					enemyY[slot] = randomRange(240, 320);

					enemyKind[slot] = enemyFrames[Math.abs(nextRandom()
							% enemyFrames.length)];
				}
			}
		}

		for (int i = 0; i < 10; i++) {
			if (enemyY[i] != -1) {
				if (driftEnemiesActive) {
					if (windTimer > 0) {
						enemyX[i] += 2;
					} else {
						enemyX[i] -= 2;
					}
				}

				// Enemies are dropped once they are more than 480 pixels past cameraX in the
				// drift direction.
				if ((windTimer > 0 && enemyX[i] - cameraX > 480)
						|| (windTimer < 0 && enemyX[i] - cameraX < -480)) {
					enemyX[i] = -1;
					enemyY[i] = -1;
				} else {
					// Drawn at screen x, that is, relative to cameraX.
					sprites[24].drawFrame(graphicsContext, enemyKind[i],
							0, enemyX[i] - cameraX,
							enemyY[i],
							0);
				}
			}
		}
	}

	/**
	 * Callbacks that SoundManager reaches through the canvas: the MIME type table and SOUND_TYPES.
	 */
	public final String getMimeType(int index) {
		return MediaMimeTypes.mimeTypes[index];
	}

	public final int getSoundType(int flagIndex) {
		return SOUND_TYPES[flagIndex];
	}

	/**
	 * Creates the sound manager with 25 sound slots. It must exist before command 12 loads sounds.
	 */
	static final void createPlayer() {
		soundManager = new SoundManager(instance);

		try {
			soundManager.initialize(25);
		} catch (Exception ex) {
		}
	}

	/**
	 * Queues sound index on the channel with soundTable columns 1 to 3. Nothing happens while
	 * audio is off or when the index is not 0 to 24.
	 */
	static final void playSound(int channel, int index) {
		if (!audioReady) {
			return;
		}

		if (index < 0 || index >= 25) {
			return;
		}

		soundManager.enqueuePlay(channel,
				index, soundTable[index][1],
				soundTable[index][2],
				soundTable[index][3]);
	}

	static final void playSound(int index) {
		playSound(0, index);
	}

	static final void playSoundB(int index) {
		playSound(0, index);
	}

	static final void stopChannel(int channel) {
		if (soundManager == null) {
			return;
		}
		soundManager.queueStop(channel);
	}

	static final void stopSound() {
		if (soundManager == null) {
			return;
		}

		try {
			soundManager.stopAll();
		} catch (Exception ex) {
		}
	}

	/**
	 * Pauses channel 0 only.
	 */
	static final void pauseSounds() {
		if (soundManager == null) {
			return;
		}
		soundManager.queuePause(0);
	}

	/**
	 * Called every frame from render.
	 */
	static final void ensureSoundThread() {
		if (soundManager != null) {
			soundManager.ensureThread();
		}
	}

	static final void resumeSounds() {
		if (soundManager == null) {
			return;
		}

		soundManager.queueResume(0);
	}

	static final void releasePlayer() {
		if (soundManager == null) {
			return;
		}

		try {
			soundManager.release();
		} catch (Exception ex) {
		}
	}

	/**
	 * True when the sound's channel is started and its current sound is this index.
	 */
	static final boolean isSoundPlaying(int index) {
		boolean started;
		// Column 0 of soundTable is the channel. Columns 1 to 3 are passed to enqueuePlay.
		final byte channel = soundTable[index][0];
		started = false;
		try {
			started = soundManager.isStarted(channel);
		} catch (Exception ex) {
		}

		return soundManager.getCurrentSound(channel) == index
				&& started;
	}

	// Expands '#' tokens: '1' inserts a text line, '2'/'3' the first level
	// counter, 'A'-'H' line breaks plus a sprite.
	static final String formatText(String source) {
		int i;
		String result = new String();

		final char chars[] = source.toCharArray();
		int textStart = 0;
		for (i = 0, textStart = 0; i < chars.length; i++) {
			// A '#' in the last position is kept as literal text. textStart marks where pending literal
			// text begins.
			if ('#' == chars[i] && i + 1 < chars.length) {
				result = new StringBuffer().append(result).append(source.substring(textStart, i)).toString();

				switch (chars[i + 1]) {
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
					case 'G':
					case 'H':
						int letterIndex;
						letterIndex = chars[i + 1] - 'A';
						// A token at the very start gets one line break and later tokens four. The
						// sprite is drawn as a side effect, so this only works while painting.
						result = new StringBuffer().append(result).append(1 == i + 1 ? "\n" : "\n\n\n\n").toString();
						drawSprite(25, UiLayout.tokenAnimations[letterIndex],
								UiLayout.tokenX[letterIndex],
								UiLayout.tokenY[letterIndex], 0, 0, 0);
						break;

					case '1':
						// '1' inserts the rank name for the kill total.
						result = new StringBuffer().append(result).append(getString(14 + findRankIndex())).toString();
						break;

					case '2':
					case '3':
						result = new StringBuffer().append(result).append(levelCounters[0]).toString();
						break;
				}

				// Skips the two characters of the token.
				textStart = i + 2;

				i++;
			}
		}
		return new StringBuffer().append(result).append(source.substring(textStart, i)).toString();
	}

	static final void drawScreen(int backgroundVariant, int titleTextId) {
		// Without a background, the screen is cleared to black at 240 by 320. A negative titleTextId
		// skips the centred title.
		if (background3 != null) {
			background3.setVariant(backgroundVariant);
			background3.drawFrame(graphicsContext, 0,
					0, 0, 0, 0, 0);
		} else {
			graphicsContext.setColor(0x000000);
			graphicsContext.fillRect(0, 0, 240, 320);
		}

		if (titleTextId >= 0) {
			font.setVariant(5);
			font.drawString(graphicsContext,
					getString(titleTextId), 240 / 2, 15,
					3);
		}
	}



	/**
	 * Reuses the single effectSprite, creating it at layer 301 on first use. repeats sets both
	 * counter and nextId: with 0 the effect loops until replaced, with n it plays n times.
	 */
	static final void spawnEffect(int x, int y, int animationIndex, int state,
			boolean facingLeft, int repeats) {
		if (null == effectSprite) {
			effectSprite = Actor.create(8);
			effectSprite.id = -1;
			effectSprite.animTick = 0;
			effectSprite.kind = 8;
			effectSprite.layer = 301;
		}
		effectSprite.animation = sprites[animationIndex];
		effectSprite.setState(state);
		effectSprite.posX = x;
		effectSprite.posY = y;
		effectSprite.facingLeft = facingLeft;
		effectSprite.counter = repeats;
		effectSprite.nextId = repeats;
	}

	// Returns true once the effect has finished its repeats or there is nothing to play.
	static final boolean updateEffect() {
		if (null == effectSprite || null == effectSprite.animation)
			return true;
		effectSprite.animation.setVariant(0);
		effectSprite.draw(0, 0);
		if (effectSprite.counter <= 0 && effectSprite.nextId > 0)
			return true;
		effectSprite.advanceFrame();
		if (true == effectSprite.isLastFrame() && effectSprite.nextId > 0)
			effectSprite.counter--;
		return false;
	}

	static final int getEffectState() {
		if (null == effectSprite)
			return -1;
		return effectSprite.state;
	}

	/**
	 * Price of the next step for entry column.
	 */
	static final int getCell(int column) {
		return getCellValue(column, -1);
	}

	/**
	 * Row -1 means the next upgrade level for entries 0 to 2, or goalAmount for entry 3. Rows at
	 * or past 19 - column give -1. Entry 1 at level 2 reads levelStats[3][1], which is 180000.
	 */
	static final int getCellValue(int column, int row) {
		switch (column) {
		case 0:
		case 1:
		case 2: {
			if (-1 == row)
				row = getUpgradeLevel(column) + 1;
			break;
		}
		case 3:
			break;
		default:
			return -1;
		}
		int limit = stageCosts.length - column;
		if (-1 == row)
			row = goalAmount;
		if (row >= limit)
			return -1;
		return lookupCell(column, row, 0);
	}

	/**
	 * Maps entry 0 to levelStats column 5, entry 1 to column 1, entry 2 to column 3, and entry 3
	 * to stageCosts row 3 + row. shift moves the column left, and anything out of range gives 0.
	 */
	static final int lookupCell(int column, int row, int shift) {
		int[][][] tables = { levelStats, levelStats, levelStats, stageCosts };
		int[] rows = { row, row, row, column + row };
		int[] columns = { 5 - shift, 1 - shift, 3 - shift, shift };
		switch (column) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (rows[column] >= 0 && rows[column] < tables[column].length && columns[column] >= 0
					&& columns[column] < tables[column][rows[column]].length)
				return tables[column][rows[column]][columns[column]];
			return 0;
		default:
			return 0;
		}
	}

	/**
	 * Last rank whose threshold the kill total reaches: 150 kills give 1 and 200 give 2. A
	 * negative total gives -1.
	 */
	static final int findRankIndex() {
		for (int index = 0; index < rankThresholds.length; index++) {
			if (levelCounters[0] < rankThresholds[index][0])
				return index - 1;
		}
		return rankThresholds.length - 1;
	}

	// Draws a value and, when the next value is higher, an arrow followed by that value.
	static final void drawNumberPair(int index, int textX, int textY, int nextX,
			int nextY, int arrowX, int arrowY, int value, int nextValue) {
		font.setVariant(2);
		String text = new StringBuffer().append("").append(value).toString();
		font.drawString(graphicsContext, text, textX, textY, 0);
		if (nextValue > value) {
			drawSprite(20, 17, arrowX, arrowY, 0, 0, 0);
			font.setVariant(2);
			String nextText = new StringBuffer().append("").append(nextValue)
					.toString();
			font.drawString(graphicsContext, nextText, nextX, nextY, 0);
		}
	}

	/**
	 * Upgrade screen body: current and next value for each entry (bonus, max health, max energy),
	 * then the outfit row. -1 marks the top level, and drawNumberPair then shows no next value.
	 */
	static final void drawUpgradeStats() {
		boolean selecting = 53 == getSelectedItem();
		int[] levels = { 0, 0, 0 };
		int[] columns = { 4, 0, 2 };
		int[] values = { 0, 0, 0 };
		int[] nextValues = { 0, 0, 0 };
		drawMenuItems(graphicsContext, true, true, 0, 3);
		int step = menuParams[4];
		int rowY = menuParams[2];
		for (int slot = 0; slot < 3; slot++)
			levels[slot] = getUpgradeLevel(slot);
		for (int slot = 0; slot < 3; slot++) {
			values[slot] = levelStats[levels[slot]][columns[slot]];
			if (levels[slot] + 1 < levelStats.length)
				nextValues[slot] = levelStats[levels[slot] + 1][columns[slot]];
			else
				nextValues[slot] = -1;
		}
		for (int slot = 0; slot < 3; slot++) {
			drawNumberPair(slot, 140, rowY - 6, 200,
					rowY - 6, 185, rowY + 0, values[slot], nextValues[slot]);
			rowY += step;
		}
		if (true == selecting) {
			drawSprite(20, 20, menuParams[1], 158, 0, 0, 0);
			drawSprite(20, 12, 12, 158, 0, 0, 0);
		}
		drawStageInfo(selecting);
	}

	/**
	 * Outfit row: sprite set 0 in variant goalAmount, the index as n/16, and for an unlocked
	 * outfit whether it is the one worn.
	 */
	static final void drawStageInfo(boolean selecting) {
		graphicsContext.setColor(13684944);
		graphicsContext.drawRect(UiLayout.boxBounds[0],
				UiLayout.boxBounds[1], UiLayout.boxBounds[2],
				UiLayout.boxBounds[3]);
		sprites[0].setVariant(goalAmount);
		drawSprite(0, 0, 143, 182, 0, 0, 0);
		if (selecting) {
			drawSprite(20, 10, 105, 157, 0, 0, 0);
			drawSprite(20, 11, 170, 157, 0, 0, 0);
		}
		font.setVariant(selecting ? 0 : 2);
		font.drawString(graphicsContext, getString(53),
				(UiLayout.menuLayouts[9][1] + UiLayout.menuLayouts[9][5]),
				151, 0);
		String text = new StringBuffer().append(goalAmount + 1).append("/")
				.append(16).toString();
		font.drawString(graphicsContext, text,
				(UiLayout.menuLayouts[9][1] + UiLayout.menuLayouts[9][5]
						+ 37),
				153, 0);
		if (53 == getSelectedItem() && isFlagSet(goalAmount)) {
			drawSprite(20, 19, 156, 126, 0, 0, 0);
			font.setVariant(5);
			// Text 163 when this outfit is worn, 164 otherwise.
			if (outfit == goalAmount) {
				setSoftKeys(-1, 1);
				font.drawString(graphicsContext, getString(163), 10, 224, 6);
			} else
				font.drawString(graphicsContext, getString(164), 10, 224, 6);
		}
	}

	static final void openStatsPanel(int detailTextId) {
		drawStatsPanel(detailTextId, false);
	}

	/**
	 * Six stat rows with labels 8 to 13: rank, kill total, particleDx[0], cleared bonus levels,
	 * points and play time.
	 */
	static final void drawStatsPanel(int detailTextId, boolean scrollable) {
		Graphics graphics = graphicsContext;
		int[] labels = { 8, 9, 10, 11, 12, 13 };
		String[] values = { null, null, null, null, null, null };
		int[][] palettes = { { 5, 0, 0, 0, 0, 0 }, { 5, 4, 4, 4, 4, 4 } };
		// Screen 9 draws plain values; other screens colour them and add markers.
		int mode = 9 == phase ? 0 : 1;
		drawFillAlpha(graphicsContext, -1, 48, 240, 130, -1073741824);
		graphics.setColor(16777215);
		graphics.drawRect(-1, 48, 240, 130);
		values[0] = getString(14 + findRankIndex());
		values[1] = new StringBuffer().append("").append(levelCounters[0])
				.toString();
		values[2] = new StringBuffer().append("").append(particleDx[0])
				.toString();
		values[3] = new StringBuffer().append("").append(statsC[0])
				.toString();
		values[4] = new StringBuffer().append("").append(bonusPoints[0])
				.toString();
		values[5] = formatTime(statsF[0]);
		int rowY = 60;
		for (int row = 0; row < labels.length; row++) {
			font.setVariant(0);
			font.drawString(graphicsContext, readString(0, labels[row]), 10, rowY, 20);
			font.setVariant(palettes[mode][row]);
			font.drawString(graphicsContext, values[row], 120, rowY, 20);
			rowY += 20;
		}
		if (0 != mode) {
			int markY = 70;
			for (int index = 0; index < UiLayout.markX.length; index++) {
				drawSprite(20, 15, UiLayout.markX[index], markY, 0, 0, 0);
				markY += 20;
			}
		}
		if (detailTextId >= 0)
			drawDetail(detailTextId, scrollable);
	}

	static final void openDetail(int textId) {
		drawDetail(textId, false);
	}

	// Draws the text box at the bottom; when scrollable, the confirm key pages through the text.
	static final void drawDetail(int textId, boolean scrollable) {
		Graphics graphics = graphicsContext;
		String text = null;
		int[] clip = { 0, 0, 0, 0 };
		drawFillAlpha(graphicsContext, 0, 240, 240, 80, -1073725344);
		graphics.setColor(7829367);
		graphics.drawRect(0, 240, 240, 0);
		drawSprite(19, 8, 199, 320, 0, 0, 0);
		int lines = 0;
		font.setVariant(0);
		switch (textId) {
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
			text = formatText(getString(textId));
			break;
		case 136: {
			int cursor;
			// Text 136 depends on the cursor's group: with the high bit it stays 136, with only
			// the low bit it becomes formatted text 138 + cursor - 1, and with neither it becomes
			// 137.
			if (hasOptionHigh(cursor = getMenuCursor()))
				textId = 136;
			else if (hasOptionLow(cursor))
				text = formatText(getString(textId = 138 + (cursor - 1)));
			else
				textId = 137;
			break;
		}
		default:
			break;
		}
		if (textId >= 0) {
			if (null == text)
				text = getString(textId);
			saveClip(graphicsContext, clip);
			// The clip is 138 pixels wide and as tall as the whole lines that fit in 58 pixels.
			graphicsContext.setClip(10, 250,
					138,
					(font.getVisibleLines(58) * font.getLineHeight()));
			lines = font.drawWrappedString(graphicsContext, text, 10,
					(250 - font.getLineHeight() * scrollOffset), 20, 138);
			restoreClip(graphicsContext, clip);
		}
		if (true == scrollable) {
			if (isHeld(65568)) {
				// Each confirm moves forward one box of lines; past the end it goes back to the
				// top.
				if (scrollOffset + font.getVisibleLines(58) < lines) {
					scrollOffset += font.getVisibleLines(58);
					keyState &= ~0x10020;
				} else
					scrollOffset = 0;
			}
			if (isHeld(131072))
				scrollOffset = 0;
			drawSprite(20, 4, 148, 305, 0, 0, 0);
		}
	}

	static final void drawPageSelect() {
		Graphics graphics = graphicsContext;
		drawScreen(1, 7);
		int x = 150;
		int y = 190;
		for (int slot = 0; slot < 4; slot++) {
			// Slot 3 always lands on page pageIndex, so the selected page is drawn last and
			// leftmost with variant 0; for example pageIndex 1 gives pages 2, 3, 0, 1. The added 4
			// keeps the sum non-negative.
			int page = (slot + pageIndex + 1 + 4) % 4;
			int frame;
			// Pages not yet reached show frame 0.
			if (getProgress() >= scoreThresholds[page])
				frame = pageFrames[page];
			else
				frame = 0;
			sprites[19].setVariant(3 == slot ? 0 : 1);
			drawSprite(19, frame, x, y, 0, 0, 0);
			x -= 22;
			y += 3;
		}
		sprites[19].setVariant(0);
		drawSprite(20, 10, 18,
				120, 0, 0, 0);
		drawSprite(20, 11, 152,
				120, 0, 0, 0);
		graphics.setColor(0);
		graphics.fillRect(0, 217, 240, 103);
		graphics.setColor(33023);
		graphics.fillRect(0, 217, 240, 1);
	}

	/**
	 * Page that holds a level: 4 gives page 2. Values of 8 or more give 0, and negative values
	 * give -1.
	 */
	static final int findLevel(int value) {
		for (int level = 0; level <= 4; level++) {
			if (value < scoreThresholds[level])
				return level - 1;
		}
		return 0;
	}

	/**
	 * Screen 9, the level select hub. State 12 picks a page, 13 a level through menu 6, 14 plays
	 * the start effect, 15 is the upgrade and outfit shop, 16 the stats with menu 5, 17, 18 and 20
	 * the story text, and 19 the group menu.
	 */
	static final void updateGameState() {
		Graphics graphics = graphicsContext;
		setSoftKeys(0, 1);
		switch (state) {
		case 0: {
			loadSprites(new int[] { 19, 20 });
			// With group 1 unlocked the group menu comes first; otherwise straight to the story in
			// state 20.
			if (isBitSet(1)) {
				showMenu(2);
				state = 19;
			} else
				state = 20;
			stopChannel(0);
			playSound(4);
			break;
		}
		case 1: {
			releaseSprites(new int[] { 0, 19 });
			stopSound();
			break;
		}
		case 12: {
			if (isHeld(131072)) {
				showMenu(5);
				state = 16;
				break;
			}
			if (isHeld(327712)) {
				// Locked pages cannot be opened.
				if (getProgress() >= scoreThresholds[pageIndex]) {
					showMenu(6);
					state = 13;
					break;
				}
			} else if (isHeld(4112))
				pageIndex--;
			else if (isHeld(8256))
				pageIndex++;
			if (pageIndex < 0)
				pageIndex = 3;
			else if (pageIndex >= 4)
				pageIndex = 0;
			drawPageSelect();
			// pageIndex is 0..3 here, so this reads up to scoreThresholds[4]; findLevel relies on
			// the same five entries.
			if (getProgress() >= scoreThresholds[pageIndex + 1]) {
				font.setVariant(3);
				font.drawString(graphicsContext, readString(0, 82), 168 - 78,
						198 + 9 + 2, 3);
			}
			font.setVariant(0);
			String pageText = new StringBuffer().append(pageIndex + 1)
					.append("/").append(4).toString();
			font.drawString(graphicsContext, pageText, 240 - 5, 192 + 9 + 3,
					24);
			// Locked pages show text 71.
			int pageTextId = (getProgress() >= scoreThresholds[pageIndex] ? (67
					+ pageIndex)
					: 71);
			font.drawWrappedString(graphicsContext, readString(0, pageTextId), 10,
					227, 20, 220);
			// The line at the bottom shows bonusTableA[pageIndex][2] after string 159.
			String priceText = new StringBuffer()
					.append(readString(0, 159))
					.append(bonusTableA[pageIndex][2]).toString();
			int palette;
			if (getProgress() >= scoreThresholds[pageIndex]) {
				palette = 2;
				setSoftKeys(0, 1);
			} else {
				palette = 4;
				setSoftKeys(-1, 1);
			}
			font.setVariant(palette);
			font.drawString(graphicsContext, priceText, 120,
					317 - 5, 33);
			break;
		}
		case 13:
			drawPageSelect();
			font.setVariant(0);
			font.drawString(graphicsContext, readString(0, 73), 120,
					227, 17);
			redrawMenu();
			// redrawMenu may move to state 14 inside this frame.
			if (14 == state)
				return;
			break;
		case 14:
			drawPageSelect();
			setSoftKeys(-1, -1);
			if (true == updateEffect()) {
				effectSprite = null;
				System.gc();
				// The level is the page's first level plus the cursor: page 2 with cursor 1 gives
				// level 4.
				currentLevel = scoreThresholds[pageIndex] + cursorPos;
				writeShort(saveData, 15, (short) 0);
				changeScreen(10);
			} else if (null != effectSprite
					&& null != effectSprite.animation
					&& (2 == effectSprite.currentFrame)
					&& 0 == effectSprite.animTimer)
				playSoundB(22);
			break;
		case 15:
			drawScreen(1, 58);
			drawFillAlpha(graphicsContext, 0, 38, 240, 170,
					-1073741824);
			graphics.setColor(7829367);
			graphics.drawRect(-1, 38, 240, 170);
			setSoftKeys(0, 1);
			if (9 == currentMenu) {
				drawUpgradeStats();
				// Without a notice, goalProgress follows the cursor so the detail text matches the
				// row.
				if (-1 == textId)
					goalProgress = getMenuCursor();
				openDetail(41 + goalProgress);
				int cost = -1;
				switch (getSelectedItem()) {
				case 53:
					if (isFlagSet(goalAmount))
						break;
					// A locked outfit's price comes from entry 3 and then falls through to the
					// shared drawing.
					cost = getCellValue(3, goalAmount);
				default:
					if (-1 == cost)
						cost = getCell(getMenuCursor());
					font.setVariant(0);
					if (cost > 0) {
						font.drawString(graphicsContext, getString(54), 10,
								218, 6);
						font.drawString(graphicsContext, getString(55), 10,
								231, 6);
						font.drawString(graphicsContext, new StringBuffer()
								.append(getString(156))
								.append(bonusPoints[0]).toString(), 100,
								231, 6);
						int palette;
						if (bonusPoints[0] >= cost)
							palette = 3;
						else
							palette = 4;
						font.setVariant(palette);
						font.drawString(graphicsContext, new StringBuffer()
								.append(getString(156)).append(cost)
								.toString(), 100, 218,
								6);
					} else {
						if (53 != getSelectedItem()) {
							font.setVariant(3);
							font.drawString(graphicsContext, getString(162), 10, 218
									+ 6, 6);
						}
						setSoftKeys(-1, 1);
					}
					break;
				}
				// A notice from dialog 158 covers the list until confirm.
				if (-1 != textId) {
					setSoftKeys(-1, -1);
					graphicsContext.setColor(0);
					graphicsContext.fillRect(0, 110, 240, 120);
					graphicsContext.setColor(61688);
					graphicsContext.drawRect(0, 110, 239, 120);
					font.setVariant(2);
					font.drawString(graphicsContext, readString(0, textId),
							120, 150, 17);
					drawBlinkingText(195);
					if (isHeld(65568)) {
						setMenuCursor(menuId - 50);
						textId = -1;
						break;
					}
					break;
				}
				// On the outfit row, keys cycle goalAmount through 16 outfits, and confirm wears
				// an unlocked one and stores it at offset 66.
				if (53 == getSelectedItem()) {
					if (isHeld(4112))
						goalAmount = (goalAmount - 1 + 16) % 16;
					else if (isHeld(8256))
						goalAmount = (goalAmount + 1) % 16;
					if (isFlagSet(goalAmount)
							&& (byte) goalAmount != outfit
							&& isHeld(327712)) {
						outfit = (byte) goalAmount;
						writeByte(saveData, 66, outfit);
					}
				}
				redrawMenu();
				break;
			}
			redrawMenu();
			break;
		case 16:
			if (isHeld(131072))
				enterMenu(1);
			else {
				drawScreen(1, 7);
				openStatsPanel(-1);
				redrawMenu();
			}
			break;
		case 17:
			setSoftKeys(-1, 1);
			drawScreen(1, 7);
			drawStatsPanel(goalProgress, true);
			if (isHeld(131072))
				enterMenu(1);
			else if (isHeld(65568)) {
				goalProgress++;
				// goalAmount serves here as the last text id to page through, not as a stage
				// index. Once the pages run out, storySeen is stored at offset 63 so case 20
				// takes the other branch next time.
				if (goalProgress > goalAmount) {
					storySeen = 1;
					writeByte(saveData, 63, storySeen);
					showMenu(5);
					state = 16;
				}
			}
			break;
		case 20:
			// First time: scroll text 6. Later: one random page from 32 to 34, or up to 36 once
			// group 1 is unlocked.
			if (0 == storySeen) {
				setScrollText(6);
				// The scroll runs for the text height plus 160 pixels.
				goalAmount += 160;
				state = 18;
			} else {
				if (isBitSet(1))
					goalProgress = 37;
				else
					goalProgress = 35;
				goalAmount = goalProgress = randomRange(32, goalProgress);
				state = 17;
			}
			break;
		case 18:
			// Stays here until the back key or until goalProgress passes goalAmount, then
			// pages through text 19 to 31 via case 17.
			if (!isHeld(131072) && goalProgress <= goalAmount) {
				drawScreen(1, -1);
				updateScroll();
				drawScrollText(graphicsContext, UiLayout.panelBounds[0],
						UiLayout.panelBounds[1],
						UiLayout.panelBounds[2],
						UiLayout.panelBounds[3], 20, 0);
				setSoftKeys(-1, 1);
				break;
			}
			goalProgress = 19;
			goalAmount = 31;
			state = 17;
			currentText = null;
			break;
		case 19:
			drawScreen(1, 132);
			openDetail(136);
			redrawMenu();
			break;
		default:
			break;
		}
	}

	static final void updateMenuState() {
		int[] spriteIds = { 18, 19 };
		switch (state) {
		case 0:
			// Unloads the finished level first.
			unloadLevel();
			loadSprites(spriteIds);
			setSoftKeys(-1, -1);
			state = 2;
			break;
		case 1:
			break;
		case 111:
		case 2: {
			graphicsContext.setClip(0, 0, 240, 320);
			drawScreen(1, -1);
			drawStatsPanel(38, true);
			if (isHeld(327712)) {
				// currentLevel cycles 0..7. Wrapping to 0 leaves for state 17, and any other value
				// opens the page from findLevel.
				currentLevel = (currentLevel + 1) % 8;
				if (0 == currentLevel)
					changeScreen(17);
				else {
					changeScreen(9);
					pageIndex = findLevel(currentLevel);
					state = 12;
					stopChannel(0);
					playSound(4);
				}
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * True while a focus area in mode 4 is active, which also offsets the map in drawGame.
	 */
	static final boolean isBossActive() {
		if (focusArea != null && false == focusArea.isFinished()
				&& focusArea.nextId == 4)
			return true;
		return false;
	}

	static final boolean isMapActive() {
		if (playerObject != null && playerObject.isActive())
			return true;
		return false;
	}

	// Player states whose action costs energy.
	static final boolean isSpecialState() {
		switch (player.state) {
		case 80:
		case 166:
		case 169:
		case 230:
			return true;
		default:
			return false;
		}
	}

	/**
	 * States outside isSpecialState are always allowed; the others need energy at or above the
	 * skill cost.
	 */
	static final boolean canUseSkill() {
		boolean allowed;
		if (false == isSpecialState())
			allowed = true;
		else
			allowed = hudValues[9] >= (getSkillCost());
		return allowed;
	}

	/**
	 * Energy is clamped at 0.
	 */
	static final void consumeSkill() {
		if (false == isSpecialState())
			return;
		hudValues[9] -= getSkillCost();
		if (hudValues[9] < 0)
			hudValues[9] = 0;
	}

	/**
	 * Every 12th frame adds the regeneration rate, up to max energy.
	 */
	static final void regenerateEnergy() {
		if (frameCounter % 12 == 0) {
			hudValues[9] += getRegenRate();
			if (hudValues[9] > getMaxEnergy())
				hudValues[9] = getMaxEnergy();
		}
	}

	/**
	 * levelStats column 0 at entry 1's upgrade level, so level 0 gives 400.
	 */
	static final int getMaxHealth() {
		return levelStats[getUpgradeLevel(1)][0];
	}

	static final int getMaxEnergy() {
		return levelStats[getUpgradeLevel(2)][2];
	}

	static final int getMaxBonus() {
		return levelStats[getUpgradeLevel(0)][4];
	}

	static final int getSkillCost() {
		// Indexed by hudValues[4], not by an upgrade level.
		return levelStats[hudValues[4]][9];
	}

	static final int getRegenRate() {
		return levelStats[hudValues[5]][10];
	}

	/**
	 * Types 0, 1 and 2 use row 0 of baseStatsA, C and B: x from columns 4 and 5, y from columns 2
	 * and 3. With A, x is 3 to 5 and y is 0.
	 */
	static final void knockBackRandomly(Actor sprite, int type) {
		if (Actor.activeUnit == sprite)
			Actor.activeUnit = null;
		sprite.phase = 2;
		int x = 0;
		int y = 0;
		switch (type) {
		case 0:
			x = randomRange(baseStatsA[0][4], baseStatsA[0][5]);
			y = randomRange(baseStatsA[0][2], baseStatsA[0][3]);
			break;
		case 1:
			x = randomRange(baseStatsC[0][4], baseStatsC[0][5]);
			y = randomRange(baseStatsC[0][2], baseStatsC[0][3]);
			break;
		case 2:
			x = randomRange(baseStatsB[0][4], baseStatsB[0][5]);
			y = randomRange(baseStatsB[0][2], baseStatsB[0][3]);
			break;
		default:
			break;
		}
		sprite.knockback(x, y);
	}

	/**
	 * Item 0 gives 10 energy and counts as an item use; item 1 gives 20 health.
	 */
	static final void applyItemBonus(int item) {
		int healing = itemTable[item][1];
		hudValues[8] += healing;
		if (hudValues[8] > getMaxHealth())
			hudValues[8] = getMaxHealth();
		hudValues[9] += (itemTable[item][0]);
		if (hudValues[9] > getMaxEnergy())
			hudValues[9] = getMaxEnergy();
		if (0 == item)
			itemUseCount++;
	}


	/**
	 * The URL is kept in pendingUrl for menu state 19 to use.
	 */
	static final void openLink(int link) {
		urlPending = true;
		pendingUrl = (getLinkUrl(link));
		phase = 19;
	}


	/**
	 * Hands a non-blank URL to the platform and waits half a second.
	 */
	static final void openUrl(String url) {
		if (isNotBlank(url))
			try {
				KoDHX.instance.platformRequest(url);
				Thread.sleep(500L);
			} catch (Exception exception) {
			}
	}

	static final boolean isNotBlank(String s) {
		if (s == null)
			return false;
		if ((s = s.trim()).length() != 0)
			return true;
		return false;
	}

	/**
	 * Both link numbers return the same address.
	 */
	static final String getLinkUrl(int link) {
		return (link == 1) ? "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel"
				: "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
	}


	static final void startMusic() {
		try {
			// If creation fails, musicPlayer stays null and the next call tries again. A failure in
			// realize or prefetch leaves a non-null player that is not set up again.
			if (musicPlayer == null) {
				InputStream midiStream = "".getClass().getResourceAsStream("/m.mid");
				musicPlayer = Manager.createPlayer(midiStream,
						"audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
			}
		} catch (Exception exception) {
		}
	}




































































    /**
     * Starts the prepared player when audio is on; otherwise closes it and drops it. Errors are
     * ignored.
     */
    static final void updateMusic() {
        try {
            if (audioReady) {
                if (musicPlayer != null) {
                    musicPlayer.start();
                }
            } else {
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    static final void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Screen 0: plays pack 14's animation for 2 seconds, then waits for the sound choice. Back
     * turns audio off and confirm turns it on; after the closing animation it moves to screen 1.
     */
    static final void runIntroScene() {
        graphicsContext.setClip(0, 0, 240, 320);
        graphicsContext.setColor(0);
        graphicsContext.fillRect(0, 0, 240, 320);
        switch (state) {
        case 0:
            introScene = new Actor();
            introScene.kind = 10234;
            try {
                openPack(14);
                Animation anim = loadSprite(0);
                closePack();
                introScene.animation = anim;
                introScene.setState(0);
            } catch (Exception ex) {
            }
            sceneStartTime = System.currentTimeMillis();
            state = 2;
            return;

        case 2:
            introScene.playFrame(0, 0, 0);
            // 2e3 milliseconds is 2 seconds.
            if (System.currentTimeMillis() - sceneStartTime > 2e3) {
                introScene.setState(1);
                sceneStartTime = System.currentTimeMillis();
                startMusic();
                state = 111;
            }
            return;

        case 111:
            introScene.playFrame(0, 0, 0);
            if (isHeld(131072)) {
                audioReady = false;
                clearInput();
                state = 112;
                introScene.setState(2);
                updateMusic();
            } else if (isHeld(327712)) {
                audioReady = true;
                clearInput();
                state = 112;
                introScene.setState(2);
                updateMusic();
            }
            return;

        case 112:
            if (introScene.isLastFrame()) {
                changeScreen(1);
            } else {
                introScene.playFrame(0, 0, 0);
            }
            return;

        case 1:
            stopMusic();
            introScene.release();
            introScene = null;
            return;
        }
    }

    /**
     * Screen 18 shows an image resource. Back ends the game through screen 19, and confirm opens
     * link 2.
     */
    static final void runSplashScene() {
        switch (state) {
        case 0:
            releasePlayer();

            try {
                backgroundImage = Image.createImage("/bbx.png");
            } catch (Exception e) {
            }

            state = 2;
            break;

        case 2:
            graphicsContext.setClip(0, 0, 240, 320);
            graphicsContext.setColor(0);
            graphicsContext.fillRect(0, 0, 240, 320);

            graphicsContext.drawImage(backgroundImage, 0, 0, 20);

            if (isHeld(131072)) {
                changeScreen(19);
            } else if (isHeld(327712)) {
                openLink(2);
            }
            break;
        case 1:
            backgroundImage = null;
            break;
        }
    }

    /**
     * Parses the level's track data: a track count byte, then per track a 16-bit id, a channel
     * count byte and two skipped bytes. Each channel has a type byte, one skipped byte, two more
     * bytes for types 2 and 3, a 16-bit key count, and keys made of a 16-bit tick, an event count
     * and events. The bytes are walked only to find each channel's length and flags before copying
     * it.
     */
    public static final void loadLevelData(byte[] data) {
        int idx = 0;

        int tracks = data[idx++];

        trackScripts = new byte[tracks][][];
        trackIds = new short[tracks];
        channelCursors = new int[tracks][];
        trackUsesPlayer = new boolean[tracks];
        trackMovesCamera = new boolean[tracks];

        for (int track = 0; track < tracks; track++) {
            trackUsesPlayer[track] = false;
            trackMovesCamera[track] = false;
            trackIds[track] = (short) ((data[idx] & 255) + ((data[idx + 1] & 255) << 8));
            idx += 2;

            // The channel count is read as a signed byte.
            int channelCount = data[idx++];

            idx += 2;

            trackScripts[track] = new byte[channelCount][];
            channelCursors[track] = new int[channelCount];

            for (int channel = 0; channel < channelCount; channel++) {
                int channelStart = idx;
                byte type = data[idx++];

                idx++;

                switch (type) {
                case 3: /* '\003' */
                    idx += 2;
                    break;

                case 2: /* '\002' */
                    int actorId = (data[idx] & 255) + ((data[idx + 1] & 255) << 8);

                    // A track that has a channel bound to the player is marked, so startTrack can
                    // hand the player to the script.
                    if (findObjectById(actorId) == player) {
                        trackUsesPlayer[track] = true;
                    }
                    idx += 2;
                    break;
                }

                short keyCount = (short) ((data[idx] & 255) + ((data[idx + 1] & 255) << 8));
                idx += 2;

                int firstKeyPos = idx;

                // Each key is a 2-byte tick, an event count and then the events.
                for (int key = 0; key < keyCount; key++) {
                    idx += 2;
                    int eventCount = data[idx++];

                    for (int evt = 0; evt < eventCount; evt++) {
                        byte cmd;

                        cmd = data[idx++];

                        // Opcodes from 100 up take their length from OPCODE_LENGTHS. Since cmd is a
                        // signed byte, only 100 to 127 reach this branch. A command below 100 that
                        // is not listed consumes no argument bytes.
                        if (cmd >= 100) {
                            idx += getOpcodeLength(cmd);
                        } else {
                            switch (cmd) {
                            case 11: /* '\013' */
                            case 12: /* '\f' */
                                trackMovesCamera[track] = true;
                                // fall through

                            case 21: /* '\025' */
                            case 31: /* '\037' */
                            case 41: /* ')' */
                                idx += 2;
                                idx += 2;
                                break;

                            case 23: /* '\027' */
                            case 24: /* '\030' */
                            case 43: /* '+' */
                            case 44: /* ',' */
                                idx += 4;
                                break;

                            case 22: /* '\026' */
                            case 32: /* ' ' */
                            case 42: /* '*' */
                                idx++;
                                break;

                            case 37: /* '%' */
                            case 38: /* '&' */
                            case 39: /* '\'' */
                            case 34: /* '"' */
                            case 35: /* '#' */
                            case 36: /* '$' */
                                // Commands 34 to 39 carry (cmd - 34) % 3 + 1 two-byte values, and
                                // 34 to 36 add a 2-byte actor id. Command 35 takes 4 + 2 = 6
                                // bytes.
                                idx += ((cmd - 34) % 3 + 1) << 1;
                                if (cmd == 34 || cmd == 35 || cmd == 36) {
                                    idx += 2;
                                }
                            }
                        }
                    }
                }

                // A channel runs from its type byte to the end of its last key.
                int channelLength = idx - channelStart;

                // the offset of the first event is kept in the two trailing bytes
                trackScripts[track][channel] = new byte[channelLength + 2];
                // The cursor starts at the first key, relative to the channel's start.
                channelCursors[track][channel] = firstKeyPos - channelStart;

                System.arraycopy(data, channelStart, trackScripts[track][channel], 0, channelLength);

                trackScripts[track][channel][channelLength] = (byte) (channelCursors[track][channel] & 255);
                trackScripts[track][channel][channelLength + 1] = (byte) (channelCursors[track][channel] >> 8 & 255);
            }
        }

        trackTicks = new short[tracks];
        resetLevelState();
    }

    public static final void resetLevelState() {
        scriptsPaused = false;

        // Every track returns to -1, not running. Running tracks hold a tick of 0 or more, and
        // stopTrack marks finished ones with -2.
        for (int i = 0; i < trackTicks.length; i++) {
            trackTicks[i] = -1;
        }

        for (int track = 0; track < trackIds.length; track++) {
            byte[][] channels = trackScripts[track];

            for (int channel = 0; channel < channels.length; channel++) {
                byte[] script = channels[channel];

                channelCursors[track][channel] = (script[script.length - 2] & 255) + (script[script.length - 1] << 8 & 255);
            }

        }

        selectionTimeLeft = 0;
        selectionDuration = 0;
        selectionActive = false;
    }

    public static final void releaseLevelData() {
        trackScripts = null;
        trackIds = null;
        trackUsesPlayer = null;
        trackMovesCamera = null;
        trackTicks = null;
        channelCursors = null;
    }

    public static final void startTrackWithFlag(int track, boolean wait) {
        paused = wait;
        // letterboxTarget is reset to 0 whatever the flag is.
        letterboxTarget = paused ? 0: 0;

        startTrack(track);
    }

    public static final void startTrack(int track) {
        // -1 is the "not found" result of findTrackIndex, so an unknown id starts nothing.
        if (track == -1) {
            return;
        }
        // Tracks with camera moves lock the camera until stopTrack clears the lock.
        if (trackMovesCamera[track]) {
            cameraLocked = true;
        }

        // Tick 0 starts the track on the next updateScripts.
        trackTicks[track] = 0;

        // Flag 512 goes on actors the track does not drive. The player gets it only when no
        // channel holds the player.
        if (player != null) {
            if (trackUsesPlayer[track]) {
                player.flags &= -513;
            } else {
                player.flags |= 512;
            }
        }

        for (int actorIdx = 0; actorIdx < actorCount; actorIdx++) {
            if (actors[actorIdx] != null) {
                // Kinds 11, 40, 14 and 19 get flag 512, kinds 10, 5 and 60 keep their flag, and
                // all other kinds have it cleared.
                if (actors[actorIdx].kind == 11 || actors[actorIdx].kind == 40 || actors[actorIdx].kind == 14 || actors[actorIdx].kind == 19) {
                    actors[actorIdx].flags |= 512;
                }

                else if (actors[actorIdx].kind != 10 && actors[actorIdx].kind != 5 && actors[actorIdx].kind != 60) {
                    actors[actorIdx].flags &= -513;
                }
            }
        }

        selectionPassed = true;
        selectionActive = false;
    }

    /**
     * Marks the track finished with -2, unlocks the camera, opens the bars and empties the spawn
     * queue.
     */
    public static final void stopTrack(int track) {
        paused = false;
        cameraLocked = false;

        trackTicks[track] = -2;
        letterboxTarget = 0;

        clearQueue();
    }

    public static final void pauseScripts() {
        scriptsPaused = true;
    }

    public static final void resumeScripts() {
        scriptsPaused = false;
    }

    public static final int findTrackIndex(int id) {
        for (int i = 0; i < trackIds.length; i++) {
            if (trackIds[i] == id) {
                return i;
            }
        }

        return -1;
    }

    public static final boolean isAnyTrackRunning() {
        if (trackTicks != null) {
            for (int i = 0; i < trackTicks.length; i++) {
                if (trackTicks[i] >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Advances each running track by one tick. Each channel reads the key at its cursor. Position
     * keys set a target that the camera or actor approaches, state, flag and effect keys act once
     * their tick comes, and the cursor moves on once the key's tick is reached. A track whose
     * channels all reached their end stops.
     */
    public static final void updateScripts() {
        updateSelection();

        if (scriptsPaused) {
            return;
        }
        Actor linkedActor = null;

        if (isHeld(131072) && paused) {
            actionPressed = true;
        }

        for (int track = 0; track < trackIds.length; track++) {
            if (trackTicks[track] >= 0) {
                int finished = 1;

                byte[][] channels = trackScripts[track];
                // tick is the value before the increment, starting at 0.
                short tick = trackTicks[track]++;

                for (int channel = 0; channel < channels.length; channel++) {
                    Actor actor = null;
                    byte[] script = channels[channel];

                    // A channel at its end is only counted as finished.
                    if (channelCursors[track][channel] < script.length - 2) {
                        byte type = script[0];

                        byte spawnParam = 0;

                        switch (type) {
                        // Type 2 drives an existing actor by id, type 3 a spawned actor, and type
                        // 1 the camera.
                        case 2: /* '\002' */
                            int actorId = (script[2] & 255) + ((script[3] & 255) << 8);

                            actor = findObjectById(actorId);

                            break;

                        case 3: /* '\003' */
                            short spawnKind = (short) ((script[2] & 255) + ((script[3] & 255) << 8));
                            int spawnId;

                            // spawned actors are keyed by kind, track and channel
                            if ((actor = findQueuedActor(spawnId = (spawnKind << 16) + (track << 8) + channel)) == null) {
                                // A new actor is spawned only when none with this id is queued.
                                // The id packs kind, track and channel: kind 5, track 2, channel 1
                                // gives 0x50201.
                                player.spawnChild(0, spawnKind, spawnParam, 200);
                                actor = Actor.spawnedChild;
                                Actor.spawnedChild = null;
                                actor.id = spawnId;
                                actor.facingLeft = false;
                                queueActor(actor);
                            }

                            break;
                        }

                        int pos = channelCursors[track][channel];
                        int targetX = 0;
                        int targetY = 0;
                        short targetTick = -1;
                        short keyTick = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));

                        pos += 2;
                        byte eventCount = script[pos++];

                        for (int evt = 0; evt < eventCount; evt++) {
                            byte cmd;

                            cmd = script[pos++];

                            if (cmd >= 100) {
                                pos += executeOpcode(cmd, script, pos, tick, keyTick);
                            } else {
                                switch (cmd) {
                                case 21: /* '\025' */
                                case 31: /* '\037' */
                                case 41: /* ')' */
                                case 11: /* '\013' */
                                case 12: /* '\f' */
                                    short argX = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
                                    short argY;

                                    pos += 2;
                                    argY = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
                                    pos += 2;

                                    // Only a key not yet passed sets a target.
                                    if (tick <= keyTick) {
                                        targetX = argX;
                                        targetY = argY;

                                        // Command 12 gives a view centre, which is turned into the
                                        // top-left corner.
                                        if (cmd == 12) {
                                            targetX -= 120;
                                            targetY -= 160;
                                        }

                                        if (cmd == 11 || cmd == 12) {
                                            if (targetX < 0) {
                                                targetX = 0;
                                            } else if (targetX > mapPixelWidth - 240) {
                                                targetX = mapPixelWidth - 240;
                                            }

                                            if (targetY < 0) {
                                                targetY = 0;
                                            } else if (targetY > mapPixelHeight - 320) {
                                                targetY = mapPixelHeight - 320;
                                            }

                                        }
                                        targetTick = keyTick;
                                    }

                                    // A spawned actor whose first key is at tick 0 starts at that
                                    // position.
                                    if (type == 3 && tick == 0 && keyTick == 0 && actor != null) {
                                        actor.posX = argX;
                                        actor.posY = argY;

                                        if (actor.bounds != null) {
                                            int boundsWidth = actor.bounds[2] - actor.bounds[0];
                                            int boundsHeight = actor.bounds[3] - actor.bounds[1];

                                            actor.bounds[0] = argX;
                                            actor.bounds[2] = argX + boundsWidth;
                                            actor.bounds[1] = argY;
                                            actor.bounds[3] = argY + boundsHeight;
                                        }

                                    }

                                    break;

                                case 22: /* '\026' */
                                case 32: /* ' ' */
                                case 42: /* '*' */
                                    // A state key acts on the tick it is reached, since the cursor
                                    // then moves past it.
                                    if (keyTick > tick) {
                                        pos++;
                                        break;
                                    }

                                    int value;

                                    // The byte is read unsigned, 0 to 255.
                                    if ((value = script[pos]) < 0) {
                                        value += 256;
                                    }

                                    if (selectionPassed || actor != player || hudValues[8] > 0) {
                                        if (null != actor) {
                                            actor.setState(value);
                                        }
                                    }

                                    pos++;
                                    break;

                                case 23: /* '\027' */
                                case 43: /* '+' */
                                    if (keyTick <= tick) {
                                        value = readInt(script, pos);

                                        if (null != actor) {
                                            // The high 16 bits of the value are the flag bits, and
                                            // flag bit 0 then sets facingLeft.
                                            actor.flags |= value >> 16;
                                            actor.facingLeft = (actor.flags & 1) != 0;
                                        }

                                    }

                                    pos += 4;
                                    break;

                                case 24: /* '\030' */
                                case 44: /* ',' */
                                    if (keyTick <= tick) {
                                        value = readInt(script, pos);

                                        if (null != actor) {
                                            actor.flags &= ~(value >> 16);
                                            actor.facingLeft = (actor.flags & 1) != 0;
                                        }

                                    }

                                    pos += 4;
                                    break;

                                case 34: /* '"' */
                                case 35: /* '#' */
                                case 36: /* '$' */
                                    int linkedId = (script[pos] & 255) + ((script[pos + 1] & 255) << 8);

                                    pos += 2;
                                    linkedActor = findObjectById(linkedId);
                                    // fall through

                                case 37: /* '%' */
                                case 38: /* '&' */
                                case 39: /* '\'' */
                                    int argCount = (cmd - 34) % 3 + 1;

                                    int arg3 = -1;
                                    int arg2 = -1;
                                    value = -1;

                                    if (argCount >= 1) {
                                        value = (script[pos] & 255) + ((script[pos + 1] & 255) << 8);
                                        pos += 2;
                                    }

                                    if (argCount >= 2) {
                                        arg2 = (script[pos] & 255) + ((script[pos + 1] & 255) << 8);
                                        pos += 2;
                                    }

                                    if (argCount >= 3) {
                                        arg3 = (script[pos] & 255) + ((script[pos + 1] & 255) << 8);
                                        pos += 2;
                                    }

                                    // With a linked actor, the effect is skipped and the link is
                                    // cleared. Otherwise the effect applies on its exact tick.
                                    if (linkedActor != null) {
                                        linkedActor = null;
                                    } else if (keyTick == tick) {
                                        applyEffect(value, arg2, arg3, argCount);
                                    }

                                }

                            }

                        }

                        // The cursor moves past the key once its tick is reached, so the next tick
                        // reads the next key.
                        if (keyTick == tick) {
                            channelCursors[track][channel] = pos;
                        } else if (keyTick < tick) {
                            channelCursors[track][channel] = pos;
                        }

                        if (channelCursors[track][channel] < script.length - 2) {
                            finished = 0;
                        } else if (type == 3) {
                            removeActor(actor);
                        }

                        // move the camera or the actor a share of the way to the key position
                        if (targetTick >= 0) {
                            if (type == 1) {
                                // With the key 3 ticks away, a 200-pixel gap moves 200 / 4 = 50
                                // now. The divisor shrinks each tick, so the last tick lands on
                                // the target.
                                cameraX += (targetX - cameraX) / (targetTick - tick + 1);
                                cameraY += (targetY - cameraY) / (targetTick - tick + 1);
                            } else if (selectionPassed || actor != player || hudValues[8] > 0) {
                                if (actor != null) {
                                    int stepX = (targetX - actor.posX) / (targetTick - tick + 1);
                                    int stepY = (targetY - actor.posY) / (targetTick - tick + 1);

                                    // While slowMovesActive is set, each step is divided by
                                    // slowDivisor with 8 fractional bits. A step of 20 with
                                    // slowDivisor 2 becomes 10.
                                    if (Actor.slowMovesActive) {
                                        stepX = (stepX << 8) / Actor.slowDivisor >> 8;
                                        stepY = (stepY << 8) / Actor.slowDivisor >> 8;
                                    }

                                    actor.posX += stepX;
                                    actor.posY += stepY;

                                    if (actor.bounds != null) {
                                        actor.bounds[0] += stepX;
                                        actor.bounds[2] += stepX;
                                        actor.bounds[1] += stepY;
                                        actor.bounds[3] += stepY;
                                    }

                                    if (false == actor.isCollisionEmpty()) {
                                        actor.hitBox[0] += stepX;
                                        actor.hitBox[2] += stepX;
                                        actor.hitBox[1] += stepY;
                                        actor.hitBox[3] += stepY;
                                    }

                                    actor.touchesPlayerAfterMove();
                                }
                            }
                        }
                    }
                }

                if (finished != 0) {
                    stopTrack(track);
                }
            }
        }
    }

    /**
     * Only two-value effects do anything: 0 closes the bars to 160, 1 and 2 open them, and 3 ends
     * the level to screen 16.
     */
    static final void applyEffect(int effect, int param2, int param3, int paramCount) {
        if (paramCount == 1) {
            return;
        }

        if (paramCount == 2) {
            switch (effect) {
            case 0: /* '\0' */
                letterboxTarget = 160;
                break;

            case 2: /* '\002' */
            case 1: /* '\001' */
                letterboxTarget = 0;
                break;

            case 3: /* '\003' */
                changeScreen(16);
                break;
            }
        }

    }

    /**
     * Opcode 100 reads entry 0 and 106 reads entry 6.
     */
    static final int getOpcodeLength(int op) {
        return OPCODE_LENGTHS[op - 100];
    }

    /**
     * Returns the argument length in every case so the caller can step over it. The opcode only
     * acts on the key's exact tick.
     */
    static final int executeOpcode(int op, byte[] scriptData, int pos, int tick, int keyTick) {
        int length = getOpcodeLength(op);

        if (tick != keyTick) {
            return length;
        }

        switch (op) {
        // 100: an actor id and two values for that actor's applyEffect.
        case 100: /* 'd' */
            short actorId = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
            pos += 2;
            short param1 = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
            pos += 2;
            short param2 = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
            findObjectById(actorId).applyEffect(param1, param2);
            break;

        case 101: /* 'e' */
            break;

        // 102: a sound id.
        case 102: /* 'f' */
            playSoundB((short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8)));
            break;

        // 104: shake length; a negative value shakes with shakePositive cleared.
        case 104: /* 'h' */
            setShake((short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8)));
            break;

        // 105: prompt choice 0 to 8 and a signed duration.
        case 105: /* 'i' */
            int choice = scriptData[pos] & 255;
            byte duration = scriptData[pos + 1];

            player.freezeTicks = 0;
            beginSelection(choice, duration);
            break;

        // 106: event id, signed argument and unsigned value for Actor.runScriptEvent, skipped
        // while the player is in state 60.
        case 106: /* 'j' */
            short eventId = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
            byte eventArg = scriptData[pos + 2];
            int eventValue = scriptData[pos + 3] & 255;

            if (60 != player.state) {
                Actor.runScriptEvent(eventId, eventArg, eventValue);
            }
            break;
        }
        return length;
    }

    /**
     * Opens a timed key prompt: pauses scripts, picks the required mask from the choice and
     * attaches the prompt actor to the player near the bottom centre of the view.
     */
    static final void beginSelection(int choice, int duration) {
        if (60 == player.state) {
            return;
        }

        // Nine masks, so choice must be 0 to 8.
        int[] keyMasks = { 1, 2, 16388, 8, 4112, 65568, 8256, 128, 33024 };

        selectionTimeLeft = duration;
        selectionDuration = duration;
        // A negative duration means no countdown; selectionTimeLeft stays at 1.
        if (selectionDuration < 0) {
            selectionTimeLeft = 1;
        }

        requiredKeys = keyMasks[choice];

        pauseScripts();

        selectionPassed = true;
        selectionActive = true;
        promptState = 42 + choice * 3;

        player.attachChild(14, 13, promptState, 302);

        player.target.facingLeft = false;

        player.target.posX = cameraX + 120;
        // 260 pixels below the view top.
        player.target.posY = cameraY + 260;
    }

    static final void updateSelection() {
        if (promptState != -1) {
            if (player.target != null) {
                // Once the prompt has left its waiting state and its animation ends, it is
                // detached and promptState goes back to -1.
                if (player.target.state != promptState) {
                    if (player.target.isLastFrame()) {
                        promptState = -1;
                        player.detachChild();
                    }
                }
            }
        }

        if (!selectionActive) {
            return;
        }
        if (selectionDuration >= 0) {
            selectionTimeLeft--;
        }

        if (selectionTimeLeft > 0) {
            if (anyHeld()) {
                if (selectionDuration < 0) {
                    // Passes when a required key is down and nothing else is down except mask
                    // 262144.
                    if (isHeld(requiredKeys) && !isHeld(~(requiredKeys | 262144))) {
                        finishSelection(true);
                    }
                } else {
                    // With a time limit, any other key fails the prompt; without one, wrong keys
                    // are ignored.
                    if (isHeld(requiredKeys) && !isHeld(~(requiredKeys | 262144)))
                        finishSelection(true);

                    else if (isHeld(~(requiredKeys | 262144))) {
                        finishSelection(false);
                    }
                }
            }
        } else {
            // Running out of time fails the prompt.
            finishSelection(false);
        }
    }

    /**
     * Resumes scripts and plays the prompt's pass or fail state, promptState + 1 or promptState +
     * 2.
     */
    static final void finishSelection(boolean success) {
        selectionTimeLeft = 0;
        requiredKeys = 0;
        selectionActive = false;

        resumeScripts();

        if (success) {
            player.target.setState(promptState + 1);

            selectionPassed = true;
        } else {
            playSoundB(17);

            // A failure costs three times Actor.chargeTable for the current group.
            int cost = Actor.chargeTable[currentGroup] * 3;

            hudValues[8] -= cost;

            incrementCounter(3);

            player.freezeTicks = 10;

            // At 0 health or below, the player goes to state 60 and gets flag 512.
            if (hudValues[8] <= 0) {
                player.freezeTicks = 10;
                player.setState(60);

                player.flags |= 512;
            }

            if (null != player.target) {
                player.target.setState(promptState + 2);
            }
            selectionPassed = false;
        }
    }

}
