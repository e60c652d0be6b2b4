import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameWorld
        extends Canvas
        implements Runnable, UiLayout, Drawable, MediaMimeTypes {

    static final byte[] SOLID_FLAGS = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] frameCounters;

    public static byte[][][] mapLayers;
    public static short[] mapTilesA;
    public static short[] mapTilesB;
    public static int[][] intGrid;
    public static boolean soundEnabled;
    public static boolean actionPressed;

    static boolean paused;
    static byte[] byteBuffer;
    static int camShakeFrames;
    static int cameraStep;
    static boolean busy;
    static int frameTimer;
    public static boolean[] keyHeld2;
    public static boolean[] keyPressed;

    static Random random;
    static Graphics screenGraphics;

    static GameWorld instance;

    public static boolean gameOver;
    public static int cameraX;
    public static int coins;
    public static long startTime;
    public static int phase;
    public static int mode;
    public static boolean dirty;
    static boolean bossPresent;

    static boolean dirty2;
    static int[] enemyX;
    static int[] enemyY;
    static byte[] levelBlob;
    static int[] scoreTable;
    static int mapWidth;
    static int mapHeight;
    static int mapPixelWidth;
    static int mapPixelHeight;
    static byte[] levelData;
    static byte[] dataA;
    static byte[] dataB;
    static int[] hitPoints;
    static byte[][][] frames;
    static int[] hudValues;
    static int hudTimer;
    static int hudIndex;
    static int[] resourceTable;

    static int[] counters;
    static int[] posY;
    static byte[] saveData;
    static byte[] saveBuffer;
    static Actor[] entities;
    static boolean bonusActive;
    static byte[] saveData2;
    static byte currentMode;
    static int difficulty;

    static Actor playerObject;
    static int hpValue;
    static int hudRightValue;
    static int pendingAction;
    static Image background;
    static int bestScore;
    static int actionTimer;

    static int coinCount;
    static int fadeLevel;
    static byte difficulty2;

    public static int shakeX;
    public static int cameraX2;
    public static int cameraY;
    public static int[] stateCodes;
    public static Actor playerActor;
    public static Actor boss;

    static int mapId;
    static boolean hasSavedState;
    static int[] bonusCounters;
    static int itemCount2;
    public static int currentLevel;

    static Sprite overlayRenderer;
    static Sprite currentSprite;
    static Sprite loadingSprite;
    public static Sprite[] sprites;

    public static Actor player2;
    public static Actor secondaryActor;

    public static Actor[] actors;
    public static Actor[] pendingObjects;
    public static int pendingCount;
    public static int actorCount;
    public static Actor[] drawOrder;

    public static int[] freeSlots;
    public static int freeCount;
    public static Actor[] pendingQueue;
    public static int pendingQueueCount;
    public static byte[] savedObjectBuf;
    public static byte[] objectSlotStates;

    static final void drawHud() {
        String numStr;
        int flag;
        flag = 0;
        numStr = new StringBuffer().append("").append(actionTimer).toString();
        if (11 == phase) {
            flag = (difficulty & 4) != 0 ? 1 : 0;
            if (1 == flag) {
                // The power bar switches to style 18 and blinks only in phase 11, with bit 4 of
                // difficulty set and power at or above the requirement.
                flag = hudValues[9] >= Actor.requiredPower() ? 1 : 0;
            }
        }
        sprites[16].drawRegion(screenGraphics, 1, 0, 48, 48, 0, 0, 0);
        overlayRenderer.drawText(screenGraphics, numStr, 58, 43, 0);
        drawStatusBar(screenGraphics, 88, 26, 1, 0, 0, 0, 0, ((13 != currentLevel) && (14 != currentLevel)) ? hudValues[8] : 0, getMaxHealth());
        // coins >> 2 & 1 flips every 4 counts of coins, which drives the blink.
        drawStatusBar(screenGraphics, 88, 26, flag != 0 ? 18 : 3, flag != 0 ? coins >> 2 & 1 : 0, 2, 0, 0, hudValues[9], getMaxPower());
        // Restores the full 240x320 clip for later drawing.
        screenGraphics.setClip(0, 0, 240, 320);
    }

    static final void drawObjectHealth(Actor actor) {
        int centerX;
        int maxHp;
        int barColor;
        int color;
        int r2;
        color = 15658734;
        r2 = 16711680;
        if ((actor.kind == 0 && actor.type == 176) || (actor.kind == 23 && actor.type == 81 && actor.target != null)) {
            Actor.drawBar(screenGraphics, actor.gaugeValue, actor.gaugeMax, actor.posX - cameraX2, actor.posY - cameraY - 57, 50, 9, color, r2);
        } else if (((actor.kind == 11 && actor.status == 1) || (actor.kind == 23 && false == actor.isHidden())) && (actor.type != 24 && actor.type != 21) &&
                actor.type != 0) {
            int[] drawRect;
            drawRect = actor.bounds;
            if (actor.hp > 0 && actor.type <= 130) {
                switch (actor.type) {
                    case 130:
                    case 125:
                        // For these two types the bar is centred between bounds[0] and bounds[2]
                        // instead of at posX.
                        centerX = actor.bounds[0] + actor.bounds[2] >> 1;
                        break;
                    default:
                        centerX = actor.posX;
                        break;
                }
                maxHp = actor.getMaxHp();
                // green above half health, blinking red/white below
                if (actor.hp > maxHp >> 1) {
                    barColor = 43520;
                } else {
                    barColor = (coins % 2 == 0) ? 16711680 : 16777215;
                }
                int bx;
                int by;
                int bw;
                int bh;
                bx = centerX - cameraX2;
                by = drawRect[1] - cameraY - 10;
                bw = 40;
                bh = 5;
                Actor.drawBar(screenGraphics, actor.hp, maxHp, bx, by, bw, bh, color, barColor);
            }
        }

        if (actor.kind == 0 && actor.target != null && actor.target.kind == 14 &&
                camShakeFrames > 0 && cameraStep > 0) {
            color = 16777215;
            r2 = 55296;
            // This bar has a fixed place on screen and is not tied to the actor's position.
            Actor.drawBar(screenGraphics, camShakeFrames, cameraStep, 120, 294, 160, 16, color, r2);
        }
    }

    static final void loadPhase(int step) throws Exception {
        if (step == 0) {
            // Pack 11 is opened at step 0 and closed at step 1, so those two steps must run in
            // order with no other pack use between them.
            openPack(11);
            currentSprite = loadSprite(UiLayout.levelGraphics[currentLevel * 2 + 0]);
        } else if (step == 1) {
            loadingSprite = loadSprite(UiLayout.levelGraphics[currentLevel * 2 + 1]);
            closePack();
        } else if (step == 2) {
            int frame = 0;
            currentSprite.prepare(frame);
        } else if (step == 3) {
            int frame = 0;
            loadingSprite.prepare(frame);
            loadingSprite.setBounds(0, 0, -1, -1);
            loadingSprite.build();
            // Only frame 0's image is kept as the background, and the sprite itself is dropped.
            background = loadingSprite.getImage(0);
            loadingSprite = null;
        }
        System.gc();
    }

    static final void clearCachedImage() {
        background = null;
        System.gc();
    }

    /**
     * Draws the tiles covering the 240x320 screen from 24-pixel tiles. For viewX 30, columns 1 to
     * 11 are drawn and column 1 starts at x -6.
     */
    static final void drawMapView(int viewX, int viewY) {
        // shift negative offsets so the division below rounds down
        if (viewY < 0) {
            viewY -= 24;
        }
        int firstCol = viewX / 24;
        int firstRow = viewY / 24;
        int lastCol = (viewX + 240 - 1) / 24;
        int lastRow = (viewY + 320 - 1) / 24;
        setClipArea(0, 0, 240, 320);
        if (viewY < 0) {
            viewY += 24;
        }

        // Screen x of the first column. It is zero or negative when the view is not aligned to the
        // tile grid.
        int pxX = firstCol * 24 - viewX;
        for (int col = firstCol; col <= lastCol; col++) {
            int pxY = firstRow * 24 - viewY + 0;
            for (int row = firstRow; row <= lastRow; row++) {
                // Tiles are stored row by row, so a cell index is col + row * mapWidth.
                drawTileAt(screenGraphics, pxX, pxY, col + row * mapWidth);
                pxY += 24;
            }
            pxX += 24;
        }
    }

    static final void drawTileAt(Graphics g, int px, int py, int index) {
        if (index < 0 || index >= levelData.length) {
            phase = 19;
        }
        // A levelData value of 255 marks a cell with no tile, so nothing is drawn there.
        if ((levelData[index] & 255) == 255) {
            return;
        }
        int flags = 0;

        int cell = levelData[index] & 255;

        // two transform bits per tile, four tiles per byte
        int subCell = (dataA[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3;
        // Bit 1 becomes draw flag 1 and bit 2 becomes draw flag 2, so the flags end up equal to
        // subCell.
        if (subCell != 0) {
            if ((subCell & 1) != 0) {
                flags = 1;
            }
            if ((subCell & 2) != 0) {
                flags |= 2;
            }
        }
        currentSprite.drawFrame(g, cell, px, py, flags);
    }

    public static final void addActor(Actor o) {
        // -98 means the object has no save slot. removeActor then leaves objectSlotStates alone.
        o.slot = -98;
        // Freed indices are reused last-freed first. New indices are appended up to 600, and past
        // that the object is dropped without notice.
        if (freeCount > 0) {
            actors[freeSlots[--freeCount]] = o;
            return;
        } else if (actorCount >= 600) {
            return;
        } else {
            actors[actorCount++] = o;
            return;
        }
    }

    //删除这个物体，作用跟addActor相反
    public static final void removeActor(Actor o) {
        if (o == null) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == o) {
                if (o.slot != -98) {
                    // -99 records that this slot's object is gone. Loads skip slots marked this
                    // way.
                    objectSlotStates[o.slot] = -99;
                }
                switch (actors[i].kind) {
                    case 11:
                    case 23:
                        shakeX = 0;
                        if (null != player2 &&
                                3 == player2.type &&
                                null != player2.attachment) {
                            player2.setAction(0);
                        }
                        fadeLevel++;
                        break;
                }
                actors[i].release();
                actors[i] = null;
                // actorCount is not lowered, so actors can contain null holes below actorCount.
                // Every loop over actors must check for null.
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }


    public static final Actor findActor(int index) {
        if (player2 != null &&
                player2.id == index) {
            return player2;
        }
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i] != null) && (actors[i].id == index)) {
                return actors[i];
            }
        }
        return null;
    }

    public static final void queueActor(Actor o) {
        // The queue holds at most 10 entries, and further actors are ignored.
        if (pendingQueueCount >= 10) {
            return;
        }
        pendingQueue[pendingQueueCount++] = o;
    }

    public static final void clearQueue() {
        for (int i = 0; i < pendingQueueCount; i++) {
            pendingQueue[i] = null;
        }
        pendingQueueCount = 0;
    }

    public static final Actor findQueuedActor(int index) {
        for (int i = 0; i < pendingQueueCount; i++) {
            if ((pendingQueue[i] != null) && (pendingQueue[i].id == index)) {
                return pendingQueue[i];
            }
        }
        return null;
    }

    /**
     * Each slot uses a 16-byte record: type, param, posX and posY as shorts at offsets 0, 2, 4 and
     * 6, then status and counter as ints at 8 and 12. Slot 3 uses bytes 48 to 63. Positions are
     * cut to 16 bits.
     */
    public static final void saveActorState(Actor o, int index) {
        writeShort(savedObjectBuf, index * 16, (short) o.type);
        writeShort(savedObjectBuf, index * 16 + 2, (short) o.param);
        writeShort(savedObjectBuf, index * 16 + 4, (short) o.posX);
        writeShort(savedObjectBuf, index * 16 + 6, (short) o.posY);
        writeInt(savedObjectBuf, index * 16 + 8, o.status);
        writeInt(savedObjectBuf, index * 16 + 12, o.counter);
    }

    public static final void restoreActorState(Actor o, int index) {

        o.type = readShort(savedObjectBuf, index * 16);
        o.param = readShort(savedObjectBuf, index * 16 + 2);
        o.posX = readShort(savedObjectBuf, index * 16 + 4);
        o.posY = readShort(savedObjectBuf, index * 16 + 6);
        o.status = readInt(savedObjectBuf, index * 16 + 8);
        o.counter = readInt(savedObjectBuf, index * 16 + 12);
    }

    static final void createActors(boolean fromSave) {
        short[] data;
        int byteLen;
        int index;
        int j;

        data = new short[20];
        index = 0;
        pendingCount = 0;
        while (index < levelBlob.length) {
            byteLen = levelBlob[index++];
            for (j = 0; j < byteLen; j++) {
                data[j] = (short) ((levelBlob[index++] & 255) + (levelBlob[index++] << 8));
            }
            // Only allocates one blank Actor per record, in blob order. spawnActors must walk the
            // same levelBlob so that each record meets its own Actor.
            pendingObjects[pendingCount++] = new Actor();
        }
    }

    static final void spawnActors(boolean fromSave) {
        //括号内测布尔值，当前是否处于load状态
        short data[];
        int index;
        int num;
        int j;
        int in;
        int byteLen;

        num = 0;
        in = 0;

        data = new short[20];
        index = 0;
        int i = 0;
        Actor.resetShared();
        if (!fromSave) {
            // A fresh start clears all 600 slot states. A load keeps them so removals survive.
            for (i = 0; i < 600; i++) {
                objectSlotStates[i] = 0;
            }
        }
        // Each record is a length byte followed by that many little-endian 16-bit values. The
        // bytes 2, 5, 0, 16, 1 decode to {5, 272}. The low byte is read first because Java
        // evaluates the left operand first. More than 20 values would overrun data.
        while (index < levelBlob.length) {
            byteLen = levelBlob[index++];
            for (j = 0; j < byteLen; j++) {
                data[j] = (short) ((levelBlob[index++] & 255) + (levelBlob[index++] << 8));
            }
            Actor o = pendingObjects[in++];
            o.init(data);
            if (o.kind != 0) {
                // Slots are numbered for every non-player object before the skip check. This keeps
                // slot numbers identical between a fresh start and a load, which the 16-byte save
                // records depend on.
                o.slot = num++;
                if (!fromSave) {
                    if (o.isPersistent()) {
                        saveActorState(o, num - 1);
                    }
                } else {
                    // objects removed before saving are not spawned again
                    if (savedObjectBuf[(num - 1) * 16] == -99) {
                        continue;
                    }
                    if (o.isPersistent()) {
                        restoreActorState(o, num - 1);
                    }
                }
            }
            o.setup(data);
            // The first kind-0 object becomes player2 and is never put in actors. findActor checks
            // player2 separately for this reason.
            if (o.kind == 0) {
                if (player2 == null) {
                    player2 = o;
                }
            } else {
                addActor(o);
                actors[actorCount - 1].slot = (num - 1);
            }
        }
        for (i = 0; i < pendingCount; i++) {
            pendingObjects[i] = null;
        }
    }

    public static final void clearActors() {
        clearEffects();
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
        // freeCount must be cleared together with actorCount, or addActor would reuse stale
        // indices.
        freeCount = 0;
        player2 = null;
        secondaryActor = null;
        boss = null;
        resetLists();
    }

    static final void loadLevelData(int level) throws Exception {
        openPack(UiLayout.sequence[level]);
        byte[] objectData = readEntry(0);
        byte[] flagsData = readEntry(7);
        closePack();

        levelBlob = objectData;
        byteBuffer = flagsData;
    }

    /**
     * Marks in scoreTable which of the 28 sprite sets the level's objects need. processLoadStep
     * loads only the sets marked here.
     */
    static final void markUnlockedItems() {
        int index;
        int bytelen;
        int i;
        short objid[];

        for (i = 0; i < 28; i++) {
            scoreTable[i] = 0;
        }
        objid = new short[20];
        index = 0;
        bytelen = 0;
        while (index < levelBlob.length) {
            bytelen = levelBlob[index++];
            for (i = 0; i < bytelen; i++) {
                objid[i] = (short) ((levelBlob[index + 0] & 255) + (levelBlob[index + 1] << 8));
                index += 2;
            }

            if (objid[0] != 4 && objid[0] < Actor.spriteSetOfType.length) {
                if (Actor.spriteSetOfType[objid[0]] != -1) {
                    scoreTable[Actor.spriteSetOfType[objid[0]]] = 1;
                }
            }
            // Type 4 picks its sprite set from value 11 of its record: 0 gives set 2, 1 gives set
            // 26 and 2 gives set 27.
            if (objid[0] == 4) {
                if (objid[11] == 0) {
                    scoreTable[2] = 1;
                } else if (objid[11] == 1) {
                    scoreTable[26] = 1;
                } else if (objid[11] == 2) {
                    scoreTable[27] = 1;
                }
            }
        }
    }

    // loads the level a little per call; returns true once every step is done
    static final boolean processLoadStep(int step) {
        // Steps with no branch of their own do nothing and return false. Only a step above 110
        // returns true. An exception is swallowed, so that step reports not done.
        try {
            if (step < 13) {
                System.gc();
            } else if (step == 13) {
                releaseMenu();
                setLoading(true);
            }
            if (step == 14) {
                loadResourceData(1 + currentLevel);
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
                loadPhase(0);
                return false;
            }
            if (step == 23) {
                loadPhase(1);
                return false;
            }
            if (step == 27) {
                loadPhase(2);
                return false;
            }
            if (step == 31) {
                loadPhase(3);
                return false;
            }
            // levelBlob must be loaded here before markUnlockedItems at 36 and actor creation at
            // 110.
            if (step == 35) {
                loadLevelData(currentLevel);
                return false;
            }
            if (step == 36) {
                // Pack 1 stays open across the sprite steps and is closed at step 106.
                openPack(1);
                markUnlockedItems();
                return false;
            }
            if (step > 36 && step < 93) {
                // Steps 37 to 92 alternate between a gc step and a load step. Step 41 gives idx 2,
                // step 43 gives idx 3 and step 91 gives idx 27.
                int idx = step - 37;
                if (idx % 2 != 0) {
                    System.gc();
                    return false;
                } else idx /= 2;

                if (scoreTable[idx] == 1) {
                    sprites[idx] = loadSprite(idx);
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
            if (step == 106) {
                if (useAlternatePortrait() && sprites[23] == null) {
                    sprites[23] = loadSprite(23);
                    applyPortraitPalette();
                } else {
                    if (sprites[24] == null) {
                        sprites[24] = loadSprite(24);
                    }
                    applyPortraitPalette();
                    setupDefaultPortrait();
                }
                bonusActive = false;
                closePack();
                System.gc();
                return false;
            }
            if (step < 110) {
                return false;
            }
            if (step == 110) {
                // createActors has to run before spawnActors, which consumes the Actors it made.
                createActors((boolean) false);
                spawnActors((boolean) false);
                applyLevelFlags(byteBuffer);
                byteBuffer = null;
                return false;
            }
            if (step <= 110) {
                return false;
            }
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    static final void applyPortraitPalette() {
        if (sprites[24] != null) {
            sprites[24].setPalette(0, 1);
            sprites[24].setBounds(0, 0, -1, -1);
            sprites[24].build();
        }
        if (sprites[16] != null && sprites[16].paletteCount > 1) {
            sprites[16].setPalette(0, 1);
            sprites[16].setBounds(0, 0, -1, -1);
            sprites[16].build();
        }
    }

    static final void unloadLevel() {
        clearActors();
        levelBlob = null;
        releaseHud();
        Actor.resetShared();
        clearCachedImage();
        releaseMap();
        currentSprite = null;
        loadingSprite = null;
        int i = 0;
        // sprite sets 16 to 20 and 25 stay loaded between levels
        for (i = 0; i < 28; i++) {
            if (sprites[i] != null) {
                if (!(i == 16 || i == 17 || i == 20 || i == 19 || i == 18 || i == 25)) {
                    sprites[i] = null;
                }
            }
        }
        for (i = 0; i < 600; i++) {
            if (drawOrder[i] != null) {
                drawOrder[i].attachment = null;
                drawOrder[i] = null;
            }
        }
        for (i = 1; i < 9; i++) {
            releaseFrames(i);
        }
        if (playerActor != null) {
            playerActor.attachment = null;
        }
        playerActor = null;

        Sprite.resetChannel(1);
        Sprite.resetChannel(2);
        Sprite.resetChannel(3);
        Sprite.setChannelValue(1, 30);
        Sprite.setChannelValue(2, 110);
        Sprite.setChannelValue(3, 0);

        System.gc();
        i = 0;
        while (i++ < 1000) {
            Thread.yield();
        }
    }

    static final void enterLevel(boolean isReload) {
        int activeCount;
        boolean useDefault;
        activeCount = 0;
        useDefault = false;
        int index = 0;
        stopSound();
        clearActors();
        // On a reload the map in memory is kept, so tiles changed with setTile stay as they are.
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
            activeCount = bonusCounters[1];
            short savedFlag = readShort(saveData2, 15);
            if (savedFlag != 0) {
                player2.posX = readShort(saveData2, 16);
                player2.posY = readShort(saveData2, 18);
                player2.flipped = readShort(saveData2, 20) == 1;
                difficulty = readShort(saveData2, 22);
                Actor.checkpoint = readShort(saveData2, 24);
                bonusCounters[0] = readShort(saveData2, 32);
                bonusCounters[3] = readShort(saveData2, 34);
                // This save field is stored divided by 1000.
                bonusCounters[2] = readShort(saveData2, 36) * 1000;
                bonusCounters[4] = readShort(saveData2, 38);
                actionTimer = bestScore;
                fadeLevel = coinCount;
                difficulty2 = readByte(saveData2, 74 + 1 * currentLevel);
                if (null != sprites[22]) {
                    sprites[22].prepare(index);
                }
                if (null != sprites[4]) {
                    sprites[4].prepare(index);
                }
                if (null != sprites[6]) {
                    sprites[6].prepare(index);
                }
                if (null != sprites[7]) {
                    sprites[7].prepare(index);
                }
                useDefault = false;
            } else {
                resetProgress();
                bonusCounters[1] = activeCount;
                actionTimer = index;
                fadeLevel = index;
                difficulty2 = (byte) index;
            }
        } else {
            resetProgress();
            writeShort(saveData2, 15, (short) index);
            actionTimer = index;
            fadeLevel = index;
            difficulty2 = (byte) index;
        }
        Actor.linkActive = false;
        Actor.linkSource = null;
        Actor.linkTarget = null;
        Actor.linkX = 0;
        Actor.linkY = 0;
        Actor.linkIndex = -1;
        hudValues[8] = getMaxHealth();
        hudValues[9] = getMaxPower();
        initHud();
        resetView();
        setState(11);
        updateWorld();
        updateWorld();
        if (useDefault) {
            initNewRun();
        }
    }


    /**
     * Each call overwrites mapWidth and mapHeight from the header of entry dataId + 1. In loadMap
     * the last call, for levelData, sets the final size.
     */
    static final byte[] loadMapTiles(int dataId) throws Exception {
        byte[] data = readEntry(dataId);
        seekEntry(dataId + 1);
        mapWidth = readHeaderInt();
        mapHeight = readHeaderInt();
        return data;
    }

    static final byte[] readResourceBytes(int resId) throws Exception {
        byte[] data = readEntry(resId);
        return data;
    }

    static final void loadMap(int level) throws Exception {
        openPack(UiLayout.sequence[level]);
        dataB = loadMapTiles(1);
        levelData = loadMapTiles(4);
        dataA = readResourceBytes(6);
        // With 100 columns this gives 2400 pixels.
        mapPixelWidth = mapWidth * 24;
        mapPixelHeight = mapHeight * 24;
        closePack();
        int i = 0;

        for (i = 0; i < dataB.length; i++) {
            // -1 entries in the tile data are stored as 0.
            if (dataB[i] == -1) {
                dataB[i] = 0;
            }
        }
        mapId = -1;
    }

    static final void releaseMap() {
        levelData = null;
        dataA = null;
        dataB = null;
    }

    public static final int getTile(int column, int row) {
        // Any cell outside the map, including rows above it, reads as 20.
        if (column < 0 || column >= mapWidth || row >= mapHeight) {
            return 20;
        }
        if (row < 0) {
            return 20;
        }
        return dataB[column + row * mapWidth];
    }

    public static final void setTile(int column, int row, int tileId) {
        if (column < 0 || row < 0) {
            return;
        }
        if (column >= mapWidth || row >= mapHeight) {
            return;
        }
        // The value is stored as a byte, so a tileId above 127 reads back negative from getTile.
        dataB[column + row * mapWidth] = (byte) tileId;
    }

    static final void loadSineTable() throws Exception {
        openPack(12);
        seekEntry(0);
        hitPoints = new int[256];
        int i = 0;
        for (i = 0; i < 256; i++) {
            hitPoints[i] = readTableInt();
        }
        closePack();
    }

    // angle in degrees; the table holds 256 steps over a full turn
    public static final int sin(int degree) {
        while (degree < 0) {
            degree += 360;
        }
        // 90 degrees maps to index 64 and 45 degrees to index 32. There is no interpolation
        // between entries.
        return hitPoints[(degree % 360 * 256) / 360];
    }

    public static final int cos(int degree) {
        // cos(0) reads sin(90), which is table index 64.
        return sin(90 - degree);
    }

    /**
     * Expects maxValue greater than minValue and returns a value from minValue to maxValue - 1.
     * randomRange(3, 7) gives 3 to 6, and equal bounds return that value.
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
     * Approximates the length as (x + y) - 3/8 * min(|x|, |y|), using shifts. (3, 4) gives 6
     * against a true 5, and (100, 100) gives 137 against a true 141.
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
        int distance = x > y ? y : x;
        return (x + y) - (distance >> 1) - (distance >> 2) + (distance >> 3);
    }

    /**
     * The sign of x is dropped, so the result has only seven values. 0 is straight toward negative
     * y, 6 is straight toward positive y and 3 is level.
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
            int alpha = (y << 8) / x;
            if (alpha < 0) {
                alpha = -alpha;
            }
            // The slope limits 90, 215 and 443 are roughly 0.35, 0.84 and 1.73. For (10, 10) alpha
            // is 256, which gives 5.
            if (alpha <= 90) {
                return 3;
            }
            if (alpha <= 215) {
                if (y > 0) {
                    return 4;
                }
                return 2;
            } else if (alpha <= 443) {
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

    static final void loadSprites(int[] frameTypes) {
        try {
            int len = frameTypes.length;
            openPack(1);
            for (int i = 0; i < len; i++) {
                // Sets that are already loaded are left as they are.
                if (null == sprites[frameTypes[i]]) {
                    sprites[frameTypes[i]] = loadSprite(frameTypes[i]);
                }
            }
            closePack();
        } catch (Exception e) {

        }
    }

    static final void unloadSprites(int[] frameTypes) {
        int len = frameTypes.length;
        for (int i = 0; i < len; i++) {
            sprites[frameTypes[i]] = null;
        }
    }


    static final Sprite loadSprite(int size) throws Exception {
        byte[] data = readEntry(size);
        // A missing entry gives null, not an empty Sprite.
        if (data == null) {
            return null;
        }
        Sprite sub = new Sprite();
        sub.load(data, 0);
        return sub;

    }

    public static final Sprite getSprite(int action) {

        // There are 28 sprite sets, and an index outside 0 to 27 gives null.
        if (action >= 28 || action < 0) {
            return null;
        }
        return sprites[action];
    }

    static final void loadResourceData(int levelId) throws Exception {
        byte[] buf = null;
        openPack(10);
        buf = readEntry(levelId);
        closePack();
        applyResourceData(levelId, buf);
    }


}
