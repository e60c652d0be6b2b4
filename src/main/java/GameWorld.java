import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameWorld extends Canvas implements Runnable, UiLayout, MediaMimeTypes, Drawable
{
    static final byte[] SOLID_FLAGS = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final byte[][] stageTable = {{0, 0, 100, 0}, {0, 1, 100, 0}, {0, 1, 100, 0}, {0, 1, 100, 0}, {0, 0, 100, 0},
            {0, 1, 100, 0}, {0, 1, 100, 0}, {0, 1, 100, 7}, {0, 1, 100, 7}, {0, 1, 100, 2}, {0, 1, 100, 2},
            {0, 1, 100, 15}, {0, 1, 100, 15}, {0, 1, 100, 2}, {0, 1, 100, 7}, {0, 1, 100, 2}, {0, 1, 100, 7},
            {0, 1, 100, 2}, {0, 1, 100, 2}, {0, 1, 100, 15}, {0, 1, 100, 15}, {0, 1, 100, 2}, {0, 1, 100, 2},
            {0, 1, 100, 2}, {0, 1, 100, 2}};
    static final int[] SEQUENCE_LENGTHS;
    static final int[] priceTable;
    static final int[] PAGE_Y_OFFSETS;
    static final int[] MODE_IDS;
    static final int[] STEP_COUNTS;
    public static byte[][][] levelData;
    public static short[] shortTable;
    public static short[] altShortTable;
    public static int[][] intGrid;
    public static boolean dataLoaded;
    public static boolean levelReady;
    static boolean menuActive;
    static byte[] byteBuffer;
    static int scrollX;
    static int scrollY;
    static int scrollStep;
    static boolean redrawAll;
    static boolean busy;
    static int selectedIndex;
    public static boolean[] keyStates;
    public static boolean[] keyPressedStates;
    static Random random;
    static Graphics graphics;
    static GameWorld instance;
    public static boolean painting;
    public static int frameDelay;
    public static int frameCounter;
    public static long lastFrameTime;
    public static int state;
    public static int previousState;
    public static boolean hidden;
    static boolean firstFrame;
    static boolean needsRedraw;
    static int[] bufferInts;
    static int[] pixelBuffer;
    static int[] rowBuffer;
    static int mapWidth;
    static int mapHeight;
    static int tileWidth;
    static int tileHeight;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static byte[] mapBytes;
    static int[] counters;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static byte[] layerData;
    static byte[] layerFlags;
    static byte[] layerExtra;
    static int[] layerOffsets;
    static byte[][][] frameData;
    static int[] scoreDigits;
    static InputStream input;
    static int loadedStage;
    static int loadedImage;
    static int loadedSound;
    static int loadedFont;
    static int loadedTiles;
    static int[] spawnList;
    static int[] objectX;
    static int[] objectY;
    static byte[] objectType;
    static byte[] objectState;
    static Actor[] objects;
    static boolean objectsActive;
    static int objectLimit;
    static byte[] saveData;
    static byte saveVersion;
    static int saveCounter;
    static byte saveFlags;
    static int bonusX;
    static int bonusY;
    static int bonusTimer;
    static int bonusType;
    static byte[] inputBuffer;
    static int[] particleX;
    static int[] particleY;
    static int[] particleDx;
    static int[] particleDy;
    static int[] particleLife;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static boolean shakeActive;
    static Controller controller;
    static Actor player;
    static int playerStartX;
    static int playerStartY;
    static int exitX;
    static int exitY;
    static Image background;
    public static int offsetX;
    public static int offsetY;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static byte hudMode;
    public static int comboCount;
    public static int score;
    public static int bestScore;
    public static int lives;
    public static int coins;
    public static int level;
    public static int stage;
    public static int timeLeft;
    public static int bonusScore;
    public static int killCount;
    public static int itemCount;
    public static int health;
    public static int maxHealth;
    public static int energy;
    public static int ammo;
    public static int power;
    public static boolean levelComplete;
    public static int[] buttonTimers;
    public static boolean bossActive;
    public static Actor boss;
    public static boolean canJump;
    public static boolean onGround;
    public static int velocityX;
    public static int velocityY;
    public static Actor target;
    static int[] workBuffer;
    static int menuSelection;
    static int menuOffset;
    static boolean menuChanged;
    static int leftSoftKey;
    static int rightSoftKey;
    static int dialogId;
    static String dialogText;
    static int dialogLine;
    static int dialogLines;
    static int dialogScroll;
    static Resource dialogResource;
    static int[] timers;
    static int timerStart;
    static int timerLimit;
    static int transitionPaint;
    static int bonusCount;
    static Actor cursor;
    public static int itemType;
    public static int itemLevel;
    public static boolean resumeFlag;
    static int gridCols;
    static int gridRows;
    static int musicVolume;
    static int soundVolume;
    static int musicStep;
    static int soundStep;
    public static int tutorialIndex;
    static int tutorialStep;
    static int tutorialTimer;
    static int playMode;
    static int pendingMode;
    static String statusText;
    static int playStep;
    static int[] pageItems;
    static int[] pageValues;
    static int menuPage;
    static int[] menuStack;
    static Resource uiResource;
    static Resource hudResource;
    static Resource menuResource;
    static Resource textResource;
    public static Resource[] levelResources;
    static Resource splashResource;
    static Image splashImage;
    public static Image tileImage;
    public static Actor heroActor;
    public static Actor enemyActor;
    public static Actor itemActor;
    public static Actor[] actors;
    public static Actor[] activeActors;
    public static int actorCount;
    public static int activeActorCount;
    public static Actor[] visibleActors;
    public static int visibleCount;
    public static int[] actorOrder;
    public static int orderCount;
    public static Actor[] effects;
    public static int effectCount;
    public static byte[] tileMap;
    public static byte[] actorFlags;
    static byte[] routeX;
    static byte[] routeY;
    static byte[] routeDir;
    static byte[] routeSpeed;
    static byte[] routeWait;
    static byte[] routeType;
    static int routeCount;
    static int routeIndex;
    boolean initialized = false;
    static int[][] upgradeTable;
    static int[][] enemyStatsEasy;
    static int[][] enemyStatsNormal;
    static int[][] enemyStatsHard;
    static int[][] rewardTable;
    static int[][] bonusTable;
    static int[][] prizeTable;
    static int[][] scoreTargets;
    static String versionText;
    static boolean overlayShown;
    static Actor selectedActor;
    static long startTime;
    static Image bufferImage;
    static Player musicPlayer;

    static
    {
        int[] basePrices = {200, 300, 500};
        int[] bonusPrices = {50, 100, 150};
        int[] upgradePrices = {150, 200, 300};
        int[] repairPrices = {100, 150, 200};
        int[] extraPrices = {50, 100, 150};
        SEQUENCE_LENGTHS = new int[]{6, 5, 7, 5};
        priceTable = new int[]{1, 2, 3, 4};
        PAGE_Y_OFFSETS = new int[]{0, 2, 3, 5, 8};
        int[] fadeSteps = {0, 0, 0, 0, 1, 1, 1, 1};
        MODE_IDS = new int[]{0, 1, 2};
        int[] flagValues = {2, 1, 1, 32};
        STEP_COUNTS = new int[]{6, 2, 2, 0, 2, 2, 4};
        // frameDelay is in milliseconds, the minimum time between two frames in run.
        frameDelay = 83;
        counters = new int[28];
        scoreDigits = new int[10];
        // The objectX, objectY, objectType, objectState and objects arrays run in parallel with 30
        // entries each.
        objectX = new int[30];
        objectY = new int[30];
        objectType = new byte[30];
        objectState = new byte[30];
        objects = new Actor[30];
        saveData = new byte[180];
        inputBuffer = new byte[8];
        particleX = new int[3];
        particleY = new int[3];
        particleDx = new int[3];
        particleDy = new int[3];
        particleLife = new int[3];
        buttonTimers = new int[4];
        workBuffer = new int[512];
        timers = new int[5];
        pageItems = new int[20];
        pageValues = new int[20];
        menuStack = new int[6];
        // The actor lists, actorOrder and actorFlags each have 600 slots. An index valid in one is
        // valid in all of them.
        actors = new Actor[600];
        activeActors = new Actor[600];
        visibleActors = new Actor[600];
        actorOrder = new int[600];
        effects = new Actor[10];
        tileMap = new byte[9600];
        actorFlags = new byte[600];
        // The six route arrays run in parallel with 110 entries each. routeCount and routeIndex
        // index all of them together.
        routeX = new byte[110];
        routeY = new byte[110];
        routeDir = new byte[110];
        routeSpeed = new byte[110];
        routeWait = new byte[110];
        routeType = new byte[110];
        upgradeTable = new int[][]{{400, 50000, 200, 50000, 44, 60000, 1, 5000, 0, 0, 6},
                {450, 70000, 220, 70000, 50, 100000, 2, 10000, 0, 0, 6},
                {500, 120000, 235, 120000, 57, 200000, 3, 15000, 0, 0, 6},
                {550, 180000, 255, 180000, 67, 500000, 4, 20000, 0, 0, 6},
                {600, 250000, 270, 250000, 80, 800000, 5, 25000, 0, 0, 6},
                {700, 500000, 300, 500000, 100, 1000000, 6, 30000, 0, 0, 6}};
        enemyStatsEasy = new int[][]{{400, 60, 0, 0, 3, 6}, {460, 151, 0, 0, 3, 6}, {640, 340, 0, 0, 3, 6}};
        enemyStatsNormal = new int[][]{{400, 95, 0, 0, 3, 6}, {460, 181, 0, 0, 3, 6}, {640, 390, 0, 0, 3, 6}};
        enemyStatsHard = new int[][]{{400, 60, 0, 3, 3, 6}, {460, 151, 0, 3, 3, 6}, {640, 340, 0, 3, 3, 6}};
        rewardTable = new int[][]{{0, 80000, 20}, {0, 100000, 200}, {0, 200000, 2000}, {0, 500000, 20000}};
        bonusTable = new int[][]{{10, 0, 300}, {0, 20, 0}};
        (new int[1][])[0] = new int[]{0, 1, 0};
        prizeTable = new int[][]{{0, 0}, {20, 0}, {200, 0}, {2000, 0}, {20000, 0}};
        scoreTargets = new int[][]{{20000, 50}, {30000, 100}, {20000, 100}, {5000, 0}, {10000, 0}, {15000, 0}, {20000, 0},
                {25000, 0}, {30000, 0}, {35000, 0}, {40000, 0}, {45000, 0}, {50000, 0}, {55000, 0}, {60000, 0},
                {65000, 0}, {70000, 0}, {80000, 0}, {90000, 0}};
        overlayShown = false;
    }

    // Puts every static field back to its start value
    static final void resetFields()
    {
        levelData = (byte[][][]) null;
        shortTable = null;
        altShortTable = null;
        intGrid = (int[][]) null;
        dataLoaded = false;
        levelReady = false;
        menuActive = false;
        scrollX = 0;
        scrollY = 0;
        scrollStep = 0;
        redrawAll = true;
        busy = false;
        selectedIndex = -1;
        byteBuffer = null;
        keyStates = null;
        keyPressedStates = null;
        random = null;
        graphics = null;
        instance = null;
        painting = true;
        frameCounter = 0;
        lastFrameTime = System.currentTimeMillis();
        state = 0;
        previousState = 0;
        hidden = false;
        firstFrame = true;
        needsRedraw = true;
        bufferInts = null;
        pixelBuffer = null;
        rowBuffer = null;
        mapWidth = 0;
        mapHeight = 0;
        tileWidth = 0;
        tileHeight = 0;
        cameraX = 0;
        cameraY = 0;
        cameraTargetX = 0;
        mapBytes = null;
        // Fixed-size arrays created in the static block are zeroed in place, not reallocated, so
        // each keeps its length.
        for (int idx = 0; idx < counters.length; idx++)
        {
            counters[idx] = 0;
        }
        viewX = 0;
        viewY = 0;
        viewWidth = 0;
        viewHeight = 0;
        layerData = null;
        layerFlags = null;
        layerExtra = null;
        layerOffsets = null;
        // frameData is the one array rebuilt here, as 9 empty slots.
        frameData = new byte[9][][];
        for (int idx = 0; idx < 9; idx++)
        {
            frameData[idx] = (byte[][]) null;
        }
        for (int idx = 0; idx < scoreDigits.length; idx++)
        {
            scoreDigits[idx] = 0;
        }
        input = null;
        // -1 marks that no stage, image, sound, font or tile set is loaded, so the next request
        // loads it.
        loadedStage = -1;
        loadedImage = -1;
        loadedSound = -1;
        loadedFont = -1;
        loadedTiles = -1;
        spawnList = null;
        for (int idx = 0; idx < objectX.length; idx++)
        {
            objectX[idx] = 0;
        }
        for (int idx = 0; idx < objectY.length; idx++)
        {
            objectY[idx] = 0;
        }
        for (int idx = 0; idx < objectType.length; idx++)
        {
            objectType[idx] = 0;
        }
        for (int idx = 0; idx < objectState.length; idx++)
        {
            objectState[idx] = 0;
        }
        for (int idx = 0; idx < objects.length; idx++)
        {
            objects[idx] = null;
        }
        objectsActive = false;
        // Only 20 of the 30 object slots are in use after a reset.
        objectLimit = 20;
        for (int idx = 0; idx < saveData.length; idx++)
        {
            saveData[idx] = 0;
        }
        saveVersion = 0;
        saveCounter = 0;
        saveFlags = 0;
        bonusX = 0;
        bonusY = 0;
        bonusTimer = 0;
        bonusType = 0;
        for (int idx = 0; idx < inputBuffer.length; idx++)
        {
            inputBuffer[idx] = 0;
        }
        for (int idx = 0; idx < particleX.length; idx++)
        {
            particleX[idx] = 0;
        }
        for (int idx = 0; idx < particleY.length; idx++)
        {
            particleY[idx] = 0;
        }
        for (int idx = 0; idx < particleDx.length; idx++)
        {
            particleDx[idx] = 0;
        }
        for (int idx = 0; idx < particleDy.length; idx++)
        {
            particleDy[idx] = 0;
        }
        for (int idx = 0; idx < particleLife.length; idx++)
        {
            particleLife[idx] = 0;
        }
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        shakeActive = false;
        controller = null;
        player = null;
        playerStartX = 0;
        playerStartY = 0;
        exitX = 0;
        exitY = 0;
        background = null;
        offsetX = 0;
        offsetY = 0;
        hudX = 0;
        hudY = 0;
        hudWidth = 0;
        hudHeight = 0;
        hudMode = 0;
        comboCount = 0;
        score = 0;
        bestScore = 0;
        lives = 0;
        coins = 0;
        level = 0;
        stage = 0;
        timeLeft = 0;
        bonusScore = 0;
        killCount = 0;
        itemCount = 0;
        health = 0;
        maxHealth = 0;
        energy = 0;
        ammo = 0;
        power = 0;
        levelComplete = false;
        for (int idx = 0; idx < buttonTimers.length; idx++)
        {
            buttonTimers[idx] = 0;
        }
        bossActive = false;
        boss = null;
        canJump = false;
        onGround = false;
        velocityX = 0;
        velocityY = 0;
        target = null;
        for (int idx = 0; idx < workBuffer.length; idx++)
        {
            workBuffer[idx] = 0;
        }
        menuSelection = -1;
        menuOffset = 0;
        menuChanged = false;
        leftSoftKey = -1;
        rightSoftKey = -1;
        dialogId = -1;
        dialogText = null;
        dialogLine = 0;
        dialogLines = 0;
        dialogScroll = 0;
        dialogResource = null;
        for (int idx = 0; idx < timers.length; idx++)
        {
            timers[idx] = 0;
        }
        timerStart = 0;
        timerLimit = 0;
        transitionPaint = 0;
        bonusCount = 0;
        cursor = null;
        itemType = 0;
        itemLevel = 0;
        resumeFlag = false;
        gridCols = 10;
        gridRows = 10;
        musicVolume = 100;
        soundVolume = 100;
        musicStep = 1;
        soundStep = 1;
        tutorialIndex = 0;
        tutorialStep = -1;
        tutorialTimer = 0;
        playMode = -1;
        pendingMode = -1;
        statusText = null;
        playStep = 0;
        for (int idx = 0; idx < pageItems.length; idx++)
        {
            pageItems[idx] = 0;
        }
        for (int idx = 0; idx < pageValues.length; idx++)
        {
            pageValues[idx] = 0;
        }
        menuPage = 0;
        for (int idx = 0; idx < menuStack.length; idx++)
        {
            menuStack[idx] = 0;
        }
        uiResource = null;
        hudResource = null;
        menuResource = null;
        textResource = null;
        levelResources = null;
        splashResource = null;
        splashImage = null;
        tileImage = null;
        heroActor = null;
        enemyActor = null;
        itemActor = null;
        for (int idx = 0; idx < actors.length; idx++)
        {
            actors[idx] = null;
        }
        activeActorCount = 0;
        for (int idx = 0; idx < visibleActors.length; idx++)
        {
            visibleActors[idx] = null;
        }
        visibleCount = 0;
        for (int idx = 0; idx < actorOrder.length; idx++)
        {
            actorOrder[idx] = 0;
        }
        orderCount = 0;
        for (int idx = 0; idx < effects.length; idx++)
        {
            effects[idx] = null;
        }
        effectCount = 0;
        for (int idx = 0; idx < tileMap.length; idx++)
        {
            tileMap[idx] = 0;
        }
        for (int idx = 0; idx < actorFlags.length; idx++)
        {
            actorFlags[idx] = 0;
        }
        routeCount = 0;
        routeIndex = 0;
    }

    // Drops references so the memory can be collected on exit
    static final void releaseFields()
    {
        // After this, the fixed arrays such as objectX and objects are null. resetFields loops
        // over their lengths, so it must not run again without the static block's arrays.
        levelData = (byte[][][]) null;
        shortTable = null;
        altShortTable = null;
        intGrid = (int[][]) null;
        byteBuffer = null;
        keyStates = null;
        keyPressedStates = null;
        random = null;
        graphics = null;
        instance = null;
        bufferInts = null;
        pixelBuffer = null;
        rowBuffer = null;
        mapBytes = null;
        layerData = null;
        layerFlags = null;
        layerExtra = null;
        frameData = (byte[][][]) null;
        layerOffsets = null;
        input = null;
        objectX = null;
        objectY = null;
        objectType = null;
        objectState = null;
        objects = null;
        controller = null;
        player = null;
        background = null;
        boss = null;
        target = null;
        dialogText = null;
        dialogResource = null;
        cursor = null;
        statusText = null;
        splashImage = null;
        tileImage = null;
    }

    protected final void init()
    {
        // Runs once per instance. previousState -1 marks that no state has been left yet, and the
        // random generator is seeded from the clock.
        if (!initialized)
        {
            resetFields();
            Actor.resetAll();
            Resource.clearCache();
            hidden = false;
            random = new Random(System.currentTimeMillis());
            state = 0;
            previousState = -1;
            frameCounter = 0;
            instance = this;
            initialized = true;
        }
    }

    protected final void hideNotify()
    {
        // hideNotify may be called more than once. The flag makes sure sounds are paused only
        // once.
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
        hidden = false;
        if (0 == playMode && 2 == playStep)
        {
            setMenuPage(1);
        }
        // frameCounter is kept in states 2, 10 and 16 and restarted everywhere else on return.
        if (state != 2 && state != 10 && state != 16)
        {
            frameCounter = 0;
        }
        // Returning to the level screen opens pause menu 3 instead of resuming play at once.
        if (state == 11)
        {
            setPauseMenu(3);
        }
        // Resetting the frame time stops the time spent hidden from being counted as frame time in
        // run.
        lastFrameTime = System.currentTimeMillis();
        // Sounds stay paused when returning to state 5 in playMode 3. They are resumed on
        // re-entering state 11 instead.
        if (5 != state || 3 != playMode)
        {
            resumeSounds();
        }
        resetInput();
        setFullScreenMode(true);
    }

    // Draws the screen of the current state, then the overlays
    static final void render(Graphics g)
    {
        // Every state screen runs inside this catch. An exception, including a null graphics when
        // setState is called before the first paint, ends only this frame.
        try
        {
            graphics = g;
            Actor.graphics = g;
            frameCounter++;
            // States 12 and 19 have no screen. States 13 and 14 draw the same level-end screen,
            // and 16 draws it with false.
            switch (state)
            {
                case 0:
                    paintSplash();
                    break;
                case 1:
                    paintIntro();
                    break;
                case 2:
                    paintMainMenu();
                    break;
                case 3:
                    paintOptions();
                    break;
                case 4:
                    paintHelp();
                    break;
                case 5:
                    paintAbout();
                    break;
                case 6:
                    paintLevelSelect();
                    break;
                case 7:
                    paintShop();
                    break;
                case 8:
                    paintSettings();
                    break;
                case 9:
                    paintRecords();
                    break;
                case 10:
                    paintLoading();
                    break;
                case 11:
                    paintGame();
                    break;
                case 13:
                    paintLevelEnd(true);
                    break;
                case 14:
                    paintLevelEnd(true);
                    break;
                case 15:
                    paintConfirm();
                    break;
                case 16:
                    paintLevelEnd(false);
                    break;
                case 17:
                    paintCredits();
                    break;
                case 18:
                    paintExitPrompt();
                    break;
                default:
                    break;
            }
            if (1 != transitionPaint)
            {
                // State 19 gets no soft keys but still gets the overlay and sound flush unless
                // this is a transition frame.
                if (19 != state)
                {
                    paintSoftKeys();
                }
                paintOverlay();
                flushSounds();
            }
            return;
        }
        catch (Exception ignored)
        {
            return;
        }
    }

    public final void paint(Graphics g)
    {
        // paint does nothing until init has run. The painting flag stops a re-entrant paint while
        // render is running.
        if (!initialized)
        {
            return;
        }
        // resetFields sets painting to true, so no frame is drawn until run clears it after init.
        if (!hidden && !painting)
        {
            painting = true;
            render(g);
            painting = false;
            return;
        }
    }

    public static final int getItemGroup()
    {
        // Items 0, 1 and 4 map to 1, items 2 and 3 to 2, and items 5 to 7 to 3. Any other item
        // type gives -1.
        switch (itemType)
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

    public static final void playItemMusic()
    {
        int track = 0;
        int group;
        // The group number is used as the sound id, so item type 2 plays sound 2. An unknown type
        // plays nothing.
        if ((group = getItemGroup()) >= 0)
        {
            playSound(group);
        }
    }

    // Leaves the current state and enters the given one
    public static final void setState(int newState)
    {
        // Paints one last frame of the old state with transitionPaint set to 1, so render skips
        // soft keys, overlay and sound flushing. The guard keeps a setState reached from inside
        // that render from painting again.
        if (1 != transitionPaint)
        {
            transitionPaint = 1;
            render(graphics);
        }
        transitionPaint = 0;
        setSoftKeys(-1, -1);
        resumeFlag = false;
        switch (state)
        {
            case 10:
                finishLoading();
                break;
            case 11:
                if (5 == newState && 3 == playMode)
                {
                    pauseSounds();
                }
                break;
            default:
                break;
        }
        // Both switches read state before it is overwritten below, so previousState and state must
        // keep being assigned after them.
        stateSwitch: switch (newState)
        {
            case 5:
                // In playMode 1, coming from state 7, or from 8 when 8 was entered from 5, leaves
                // music as it is. Any other source restarts sound 0 only if it is not already
                // playing.
                if (1 == playMode)
                {
                    stopChannel(0);
                    stopChannel(1);
                    switch (state)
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
                        stopSound(0);
                        playSound(0);
                    }
                    break;
                }
                if (3 == playMode && 11 == state)
                {
                    pauseSounds();
                }
                break;
            case 10:
                {
                    splashResource = null;
                    splashImage = null;
                    freeImages();
                    loadResources();
                    // Pre-increment then modulo keeps the counter in 0..20, for example 20 becomes
                    // 0. It is stored as a short at offset 65 of saveData before the records are
                    // saved.
                    saveCounter = ++saveCounter % 21;
                    writeShort(saveData, 65, (short) saveCounter);
                    saveRecords();
                    break;
                }
            case 11:
                comboCount = 0;
                // startLevel runs only when coming from the loading state. Actor.sharedData is
                // dropped only after the level has been started and its music chosen.
                if (state == 10)
                {
                    startLevel();
                    playItemMusic();
                    Actor.sharedData = null;
                }
                // Returning from state 5 in playMode 3 resumes sound. A resume request pending in
                // Actor is copied into resumeFlag.
                if (5 == state && 3 == playMode)
                {
                    if (true == Actor.resumePending)
                    {
                        resumeFlag = Actor.resumePending;
                    }
                    resumeSounds();
                }
                break;
            case 13:
            case 14:
                resumeFlag = true;
                // The win tune 6 or the loss tune 5 replaces sound 0 only when the level screen
                // itself is left. Other source states keep their sound.
                if (11 == state)
                {
                    stopSound(0);
                    playSound(6);
                }
                break;
            case 16:
                if (11 == state)
                {
                    stopSound(0);
                    playSound(5);
                }
                break;
            default:
                break;
        }
        // frameCounter restarts at 0 for each new state, so screens can time their animation from
        // entry.
        frameCounter = 0;
        previousState = state;
        state = newState;
        resetInput();
    }

    public final void run()
    {
        init();
        setFullScreenMode(true);
        painting = false;
        // State 19 is the exit state set by shutdown. Leaving this loop destroys the midlet, so no
        // other code path should set 19 unless it means to quit.
        while (state != 19)
        {
            if (!hidden)
            {
                repaint();
                serviceRepaints();
                long currentTimeMillis = System.currentTimeMillis();
                lastFrameTime = lastFrameTime < currentTimeMillis ? lastFrameTime : currentTimeMillis;
                // wait until the frame time has passed
                while (currentTimeMillis - lastFrameTime < frameDelay)
                {
                    Thread.yield();
                    currentTimeMillis = System.currentTimeMillis();
                    lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                }
                lastFrameTime = System.currentTimeMillis();
                // Only in state 11 and only while not paused, the milliseconds that pass between
                // leaving the wait and reading the clock again are added to timers[2].
                if (state == 11 && !isGamePaused() && System.currentTimeMillis() > currentTimeMillis)
                {
                    int[] timerArray = timers;
                    timerArray[2] = (int) (timerArray[2] + (System.currentTimeMillis() - currentTimeMillis));
                }
                continue;
            }
            // While hidden, nothing is painted. lastFrameTime is only kept from running ahead of
            // the clock, and showNotify resets it on return.
            lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
            Thread.yield();
        }
        KoDHX.midlet.destroyApp(true);
    }

    public final void resumeCanvas()
    {
        if (hidden)
        {
            hidden = false;
            setFullScreenMode(true);
        }
    }

    public final void pauseCanvas()
    {
        hidden = true;
    }

    public final void shutdown()
    {
        // The exit state is set first so the run loop stops. The sound, fields and actors are then
        // released in that order.
        setState(19);
        releaseSounds();
        releaseFields();
        Actor.releaseAll();
    }

    static final void setClip(int x, int y, int width, int height)
    {
        // Needs graphics, which is set only by render. Before the first paint it is null.
        graphics.setClip(x, y, width, height);
    }
}
