import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameWorld extends Canvas
        implements Runnable, UiLayout, Drawable, MediaMimeTypes {

    static final byte[] SOLID_FLAGS = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] CONSTANT_TABLE;
    public static byte[][][] layerData;
    public static short[] tileIndex;
    public static short[] tileInfo;
    public static int[][] gridValues;
    public static boolean actionPressed;
    static boolean paused;
    static int frameTimer;
    static int keyState;
    static boolean busy;
    static boolean idle;
    static int keyPressedMask;
    public static boolean[] keyFlags;
    public static boolean[] releasedFlags;
    static Random random;
    static Graphics screenGraphics;
    static GameWorld instance;
    public static boolean inProgress;
    public static int coins;
    public static int frameCount;
    public static long startTime;
    public static int phase;
    public static int mode;
    static boolean bonusActive;
    static int[] counters;
    static int menuCursor;
    static int menuCount;
    static int menuOffset;
    static byte[] levelBlob;
    static int[] scoreTable;
    static int goalAmount;
    static int[] enemyY;
    static int[] hudValues;
    static int hpValue;
    static int[] slotValues;
    static int[] slotLimits;
    static Actor[] extraActors;
    static boolean active;
    static byte[] saveData2;
    static byte modeFlag;
    static int keyHoldTicks;
    static int[] frameCounters;
    static int[] statsC;
    static int[] bonusPoints;
    static int[] statsF;
    static int keyHeldFrame;
    static SoundManager soundManager;
    static int bossScrollOffset;
    static Image background;
    static int actionTimer;
    static int fadeLevel;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZoom;
    static int menuSelection;
    static int[] bonusCounters;
    static int state;
    public static int currentLevel;
    public static int lastMode;
    public static boolean inPaint;
    static int lineStartX;
    static int lineStartY;
    static int lineEndX;
    static int lineEndY;
    static int lineLength;
    static int lineStep;
    public static int currentLevel2;
    static Animation font;
    static Animation overlayRenderer;
    public static Animation[] sprites;
    public static Actor player;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] drawOrder;
    public static int drawCount;
    public static Actor[] pendingQueue;
    public static int pendingQueueCount;
    static byte[] cmdTypes;
    static byte[] cmdArgA;
    static byte[] cmdArgB;
    static byte[] cmdArgC;
    static byte[] cmdArgD;
    static byte[] cmdArgE;
    static int cmdReadIndex;
    static int cmdCount;
    static int[][] bonusTableA;
    static int[][] bonusTableB;

    /**
     * The upper test always holds for an int, so every negative value, including a sum that
     * wrapped past 2147483647, saturates to 2147483647 instead of going negative.
     */
    static final int clampNonNegative(int value) {
        return value >= 0 && value <= 2147483647 ? value : 2147483647;
    }

    static final void renderFrame() {
        // The previous flag is restored afterwards so a nested call does not clear it early.
        boolean wasInPaint = inPaint;
        inPaint = true;
        drawGame();
        if (true == Actor.isMessageActive()) {
            Actor.messageBox.paint(screenGraphics);
        }

        inPaint = wasInPaint;
        // Drawn after the game and message so the whole 240x320 screen is covered.
        setFillAlpha(screenGraphics, 0, 0, 240, 320, -1610612736);
    }

    static final int getBonusA(int slot) {
        return getBonus(0, slot);
    }

    static final int getBonusB(int slot) {
        return getBonus(1, slot);
    }

    static final int getBonus(int row, int slot) {
        // Rebuilt on every call from columns 1 and 2 of bonusTableA; only slots 1, 2, 4 and 7
        // carry values (rows 0 to 3 of bonusTableA) and every other slot, or an out-of-range row
        // or slot, yields 0.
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
    static final int getMenuTarget() {
        return isBitSet(currentLevel2 + 1) ? 8
                : (isBitSet(currentLevel2) ? lastMode : 0);
    }

    static final void updateScore() {
        int previousLevel = currentLevel;
        int nextLevel = currentLevel + 1;
        hudValues[6] = 0;
        frameCounters[0] =
                clampNonNegative(frameCounters[0] + fadeLevel);
        if (isWalkable(previousLevel)) {
            statsC[0] = clampNonNegative(statsC[0] + 1);
        }

        statsF[0] = clampNonNegative(statsF[0] + bonusCounters[2] / 1000);
        // Example: fadeLevel 3, actionTimer 10, bonusTableB[0][2] 5, bonusCounters[2] 2500 and
        // bonusCounters[1] 0 give 300 + 50 - 20 - 0 = 330; the thousands are truncated first, so
        // 2500 only costs 20.
        hudValues[7] = fadeLevel * 100 + actionTimer
                * bonusTableB[0][2] - bonusCounters[2] / 1000 * 10
                - bonusCounters[1] * 2000;
        if (hudValues[7] < 0) {
            hudValues[7] = 0;
        }

        bonusPoints[0] =
                clampNonNegative(bonusPoints[0] + hudValues[7]);
        // Past the eighth level the index wraps to 0 and, up to group 3, the next group's bit is
        // set and lastMode restarts.
        if (nextLevel >= 8) {
            nextLevel = 0;
            if (currentLevel2 + 1 <= 3) {
                setBit((currentLevel2 + 1) % 4);
                lastMode = 0;
            }
        } else if (currentLevel2 + 1 == 3
                || currentLevel2 < 3
                && false == isBitSet(currentLevel2 + 1)) {
            lastMode = Math.max(nextLevel, lastMode);
        }

        writeByte(saveData2, 8, currentLevel2);
        if (readByte(saveData2, 14) < nextLevel) {
            writeByte(saveData2, 14, nextLevel);
        }

        // Values are cut to 16 bits when stored.
        writeShort(saveData2, 40, (short) hudValues[8]);
        writeShort(saveData2, 42, (short) hudValues[9]);
        writeShort(saveData2, 32, (short) 0);
        writeByte(saveData2, 14, (int) (byte) lastMode);
        // State is saved before the record is written.
        saveState();
        saveRecord(true);
    }

    static final void incrementCounter(int index) {
        bonusCounters[index]++;
    }

    static final void resetCounters() {
        // bonusCounters must have at least five entries.
        for (int index = 0; index < 5; index++) {
            bonusCounters[index] = 0;
        }
    }

    static final void updateMenuScreen() {
        String label = new String();
        label = null;
        int selection = menuSelection;
        int[] spriteIds = {25};
        switch (state) {
            case 0:
                setShakeOffset(-1, 1);
                menuSelection = 0;
                loadSprites(spriteIds);
                state = 2;
            case 1:
            default:
                return;
            case 2:
                if (isHeld(131072)) {
                    if (6 == mode) {
                        setPhase(6);
                        closeMenu();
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
                    // Wraps the seven pages in both directions: -1 becomes 6 and 7 becomes 0.
                    selection = (selection + 7) % 7;
                    menuSelection = selection;
                }
            case 3:
                drawScreen(1, 112);
                String title = formatLabel(getString(149 + menuSelection));
                font.setPalette(0);
                font.drawWrapped(screenGraphics, title, 120, 160, 3, 220);
                drawSprite(20, 10, 100, 294, 0, 0, 0);
                drawSprite(20, 11, 140, 294, 0, 0, 0);
                font.setPalette(2);
                String pageText = new StringBuffer().append(selection + 1).append("/")
                        .append(7).toString();
                font.drawString(screenGraphics, pageText, 120, 300, 33);
        }
    }

    static final void updateActors() {
        drawCount = 0;

        int index;
        Actor actor;
        for (index = 0; index < actorCount; ++index) {
            if (actors[index] != null) {
                actor = actors[index];
                // Flags 16 and 256 keep an actor in the draw list even when it is not visible; a
                // hidden focused actor loses focus.
                if (actor.isVisible() || (actor.flags & 16) != 0
                        || (actor.flags & 256) != 0) {
                    addToDrawList(actor);
                } else if (actor == Actor.focused) {
                    Actor.focused.detach();
                    Actor.focused = null;
                }
            }
        }

        if (hasActiveObjects()) {
            for (index = 0; index < pendingQueueCount; ++index) {
                if (pendingQueue[index] != null) {
                    actor = pendingQueue[index];
                    // Pending actors are drawn only while objects are active, and never with flag
                    // 128.
                    if (actor.isVisible() && (actor.flags & 128) == 0) {
                        addToDrawList(actor);
                    }
                }
            }
        }

        if ((player.flags & 128) == 0) {
            addToDrawList(player);
        }
    }

    static final void renderLayer(boolean background) {
        setClip(0, 0, 240, 320);

        for (int index = 0; index < drawCount; ++index) {
            Actor actor = drawOrder[index];
            // Layers up to 10 draw under the map, higher layers over it.
            if (background ? actor.layer <= 10 : actor.layer > 10) {
                // The underlay is drawn without a visibility check, unlike the overlay and effect.
                if (actor.underlay != null) {
                    actor.underlay.draw();
                }

                actor.draw();
                if (actor.overlay != null && actor.overlay.isVisible()
                        && (actor.overlay.flags & 128) == 0) {
                    actor.overlay.draw();
                }

                if (actor.effect != null && actor.effect.isVisible()
                        && (actor.effect.flags & 128) == 0) {
                    actor.effect.draw();
                }

                drawObjectHealth(actor);
            }
        }
    }

    static final void addToDrawList(Actor obj) {
        int position;
        // Stops at the first entry whose layer is not lower, so a new actor goes in front of
        // existing ones of equal layer and is drawn before them. Example: layers [5, 10, 10] plus
        // a 10 gives position 1. There is no bounds check, so drawOrder must hold every actor,
        // pending entry and the player added in one pass.
        for (position = 0;
             position < drawCount
                     && drawOrder[position].layer < obj.layer; ++position) {
        }

        for (int slot = drawCount; slot > position; --slot) {
            drawOrder[slot] = drawOrder[slot - 1];
        }

        drawOrder[position] = obj;
        drawCount++;
    }

    /**
     * Updates all active actor objects once per frame.
     */
    static final void refreshActors() {
        // The player and its attachments update before the other actors.
        player.update();
        if (player.carried != null) {
            player.carried.update();
        }

        if (player.overlay != null) {
            player.overlay.update();
        }

        for (int index = 0; index < actorCount; ++index) {
            // Skips flag 256; otherwise runs actors with activity below 2 and flag 32 clear, or
            // any actor with flag 16 regardless of activity.
            if (actors[index] != null
                    && (actors[index].flags & 256) == 0
                    && (actors[index].activity < 2 && (actors[index].flags & 32) == 0
                    || (actors[index].flags & 16) != 0)) {
                actors[index].update();
                // update() can clear its own slot, so the slot is checked again before reaching
                // carried, overlay and effect.
                if (actors[index] != null && actors[index].carried != null) {
                    // Carried actors of types 41 to 46 are not updated from here.
                    switch (actors[index].carried.type) {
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

                if (actors[index] != null) {
                    if (actors[index].overlay != null) {
                        actors[index].overlay.update();
                    }

                    if (actors[index].effect != null) {
                        actors[index].effect.update();
                    }
                }
            }
        }
    }

    static final void updateGame() {
        switch (state) {
            case 0:
                // The first frame only switches state and draws nothing.
                state = 2;
                return;
            case 1:
                return;
            case 2:
                if (isHeld(2048)) {
                    Actor.debugView = !Actor.debugView;
                }

                // Scripts and actors stop only while a message is both shown and blocking; a
                // non-blocking message lets the game keep running.
                if (false == Actor.isMessageActive()
                        || false == Actor.messageBlocking) {
                    if (hasActiveObjects()) {
                        updateScripts();
                    }

                    refreshActors();
                    if (actionPressed) {
                        // A pending action drains every script in this one frame, not one step per
                        // frame as above.
                        while (hasActiveObjects()) {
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
            Actor.messageBox.paint(screenGraphics);
        }

        if (hasActiveObjects()
                && paused
                && false == Actor.isMessageActive()) {
            setShakeOffset(2, 3);
        } else if (11 == phase) {
            setShakeOffset(2, -1);
        }

        if (isHeld(262144)) {
            enterMenu(3);
        }

        updateCamera(1);
    }

    static final void drawGame() {
        updateActors();
        if (!isBossActive()) {
            setClip(0, 0, 240, 320);
            screenGraphics.drawImage(background, 0, 0, 0);
            renderLayer(true);
            drawMapView(cameraX, cameraY);
        } else {
            setClip(0, 0, 240, 320);
            screenGraphics.drawImage(background, 0, 0, 0);
            renderLayer(true);
            // Only the map is shifted in boss fights; an offset of 500 shifts it by 20.
            drawMapView(cameraX + bossScrollOffset % 240, cameraY);
        }

        renderLayer(false);
        updateSprites();
        if (!isPlayingA()) {
            updateEnemies();
        }

        // Player health shows only with no active objects, and the HUD is hidden while paused with
        // active objects.
        if (!hasActiveObjects()) {
            Actor.drawPlayerHealth(screenGraphics);
            drawHud();
        } else if (false == paused) {
            drawHud();
        }

        updateLetterbox();
    }

    static final int directionOf(int fromX, int fromY, int toX,
                                 int toY) {
        byte unused = 0;
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
        int margin = Math.min(absX, absY);
        // The tolerance that lets near-diagonals count as diagonal: a sixth of the smaller axis
        // when that is at least a sixth of the larger, else the whole smaller axis. Examples:
        // (0,0) to (10,10) gives margin 1 and returns 14; to (10,-10) returns 2; to (0,5) returns
        // 12; to (0,-5) returns 4.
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

    static final void setCameraTarget(int startX, int startY, int endX, int endY,
                                      int length) {
        lineStartX = startX;
        lineStartY = startY;
        lineEndX = endX;
        lineEndY = endY;
        lineLength = length;
        lineStep = 1;
    }

    static final boolean isLineDone() {
        // Lengths of 1 or less count as finished at once, which also keeps the divisions by
        // lineLength in drawTrail from ever seeing zero.
        return 1 >= lineLength ? true
                : (lineStep < lineLength ? false : true);
    }

    static final void faceTowards(int targetX, int targetY, boolean alternate,
                                  boolean updateFlip) {
        Actor actor = player;
        byte unusedA = 0;
        int unusedB = 0;
        // Rotating by 4 and mirroring values above 8 means only nine facings (0 to 8) are needed,
        // with the flip flag covering the other side; animations 197 to 205 or 206 to 214.
        int direction = (directionOf(actor.bounds[0] + actor.bounds[2]
                        >> 1, actor.bounds[1] + actor.bounds[3] >> 1, targetX, targetY) + 4)
                % 16;
        if (true == updateFlip) {
            actor.flipped = false;
        }

        if (direction > 8) {
            direction = 16 - direction;
            if (true == updateFlip) {
                actor.flipped = true;
            }
        }

        int baseAnimation;
        if (alternate) {
            baseAnimation = 197;
        } else {
            baseAnimation = 206;
        }

        int animation = baseAnimation + direction;
        actor.speedX = 0;
        actor.speedY = 0;
        actor.accelX = 0;
        actor.accelY = 0;
        actor.setAnimation(animation);
        actor.animStep = 1;
        actor.animDelay = 9;
    }

    static final void drawTrail(int offsetX, int offsetY) {
        Object unused = null;
        int[] bounds = new int[4];
        if (isLineDone()) {
            return;
        }

        // The step advances before drawing, so the first drawn frame uses step 2. Example: start
        // 0, end 100, length 10 gives a head at 20, then 30, up to 100.
        ++lineStep;
        Animation trail = getSprite(12);
        if (null == trail) {
            return;
        }

        int step = lineStep;
        int startX = lineStartX;
        int startY = lineStartY;
        int headX = lineStartX + (lineEndX - lineStartX) * step
                / lineLength;
        int headY = lineStartY + (lineEndY - lineStartY) * step
                / lineLength;
        // Same folding as faceTowards: the head uses frame 31 plus the folded direction and
        // segments use the direction alone.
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
        int spacingX = Math.abs(bounds[2] - bounds[0]) >> 1;
        int spacingY = Math.abs(bounds[2] - bounds[0]) >> 1;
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

            // Each segment is jittered by a small random offset every frame.
            trail.drawFrame(screenGraphics, segmentFrame, segmentX + randomRange(-2, 2)
                            - offsetX, segmentY + randomRange(-2, 2) - offsetY,
                    flip, 0, 0);
        }

        trail.drawFrame(screenGraphics, 31 + direction, headX - offsetX, headY - offsetY,
                flip, 0, 0);
    }

    static final int countHits(int[] hitBox) {
        return countHitsExcluding(hitBox, (Actor) null);
    }

    /**
     * Damages the actors overlapping the given box and returns how many were hit.
     */
    static final int countHitsExcluding(int[] hitBox, Actor attacker) {
        // Only types 11, 23 and 41 add to the count; type 33 is hit but not counted.
        int hits = 0;

        for (int index = 0; index < actorCount; ++index) {
            Actor target = actors[index];
            if (null != target && attacker != target) {
                switch (target.type) {
                    case 11:
                    case 23:
                        if (0 < target.health
                                && Actor.rectsOverlap(hitBox,
                                target.hitBox)) {
                            releaseActor(target);
                            if (null != attacker && 47 == attacker.type) {
                                attacker.setAnimation(3);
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
                        // Type 41 reacts only to an attacker of type 47, which then stops and
                        // bounces; the target is frozen only when not invulnerable.
                        if (null != attacker && 47 == attacker.type
                                && 0 == target.subState && 0 < target.health
                                && Actor.rectsOverlap(hitBox,
                                target.hitBox)) {
                            attacker.speedX = 0;
                            attacker.speedY = 0;
                            attacker.bounceState = 2;
                            attacker.setAnimation(3);
                            if (false == target.isInvulnerable()) {
                                target.speedX = 0;
                                target.speedY = 0;
                                target.accelX = 0;
                                target.accelY = 0;
                                target.overlay = null;
                                target.counter = 0;
                                target.setAnimation(11);
                            }

                            ++hits;
                        }
                }
            }
        }

        return hits;
    }

    static final void releaseActor(Actor obj) {
        obj.health = 0;
        obj.deathState = 2;
        switch (obj.type) {
            case 11:
                // A type 11 actor in sub-state 6 is removed at once instead of playing its death
                // animation.
                if (6 == obj.subState) {
                    obj.destroy();
                } else {
                    obj.setAnimation(21);
                }
                break;
            case 23:
                obj.setAnimation(79);
        }
    }

    static final int findBlockX(int fromX, int toX, int y) {
        // Tiles are 24 pixels square and a tile value of 12 or more blocks. Example: fromX 30 to
        // toX 100 scans columns 1 to 4; if column 3 blocks, 71, the last pixel of column 2, is
        // returned. A blocked start column returns fromX unchanged.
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

    static final int findBlockY(int fromY, int toY, int x) {
        // Same scan as findBlockX along a column of tiles.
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
        // Arguments are cut to a signed byte, so only -128 to 127 survive. The index is not
        // checked, so cmdCount must stay below the array length.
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
        int unusedIndex = 0;
        Object unused = null;
        // Runs one command per call so loading can be spread over frames; returns true after the
        // last one and on an empty queue.
        if (cmdCount > 0 && cmdReadIndex < cmdCount) {
            byte type = cmdTypes[cmdReadIndex];
            byte argA = cmdArgA[cmdReadIndex];
            byte argB = cmdArgB[cmdReadIndex];
            byte argC = cmdArgC[cmdReadIndex];
            byte argD = cmdArgD[cmdReadIndex];
            byte argE = cmdArgE[cmdReadIndex];
            switch (type) {
                case 0:
                    loadLevel(argA);
                    break;
                case 1:
                    loadResources();
                    break;
                case 2:
                    // Loaded only once; types 4, 5 and 6 use the sprite directly, so type 2 for
                    // the same id must run first.
                    if (null == sprites[argA]) {
                        sprites[argA] = loadSprite(argA);
                    }
                    break;
                case 4:
                    sprites[argA].setRegion(argB, argC, argD, argE);
                    break;
                case 5:
                    sprites[argA].setOffset(argB, argC);
                    break;
                case 6:
                    sprites[argA].prepare();
                    break;
                case 7:
                    loadData(argA);
                    break;
                case 9:
                    // Resets, saves both the state and the record, then loads them back.
                    resetState();
                    saveState();
                    saveRecord(false);
                    loadState();
                    break;
                case 12:
                    // A sound that fails to load is skipped so the rest of the queue still runs.
                    try {
                        byte[] soundData = readResource(argA);
                        soundManager.loadSound(soundData, argA);
                    } catch (Exception ignored) {
                    }
                    break;
                case 14:
                    setPhase(argA);
                    break;
                case 15:
                    if (0 == argA) {
                        font = loadSprite(0);
                        font.setSpacing(0);
                    } else if (1 == argA) {
                        overlayRenderer = loadSprite(1);
                        overlayRenderer.setRegion(0, 0, -1, -1);
                        overlayRenderer.prepare();
                    }
                    break;
                case 16:
                    loadTrigTable();
                    break;
                case 50:
                    createPlayer();
                    break;
                case 100:
                    System.gc();
                    break;
                // Unlisted types still use up a slot and advance the read index.
                default:
                    break;
            }

            ++cmdReadIndex;
            return cmdReadIndex >= cmdCount ? true : false;
        } else {
            return true;
        }
    }

    static final void drawHealthBar(int value, int maximum) {
        Graphics graphics = screenGraphics;
        int left = 0;
        int top = 0;
        int width = 240;
        byte height = 8;
        graphics.setColor(45264);
        // Nothing is drawn for zero or negative values; larger values are clamped to the maximum.
        // Example: 55 of 111 gives 240 * 55 / 111 = 118 pixels along the bottom row at 312.
        if (value > 0) {
            if (value > maximum) {
                value = maximum;
            }

            graphics.fillRect(0, 312, width * value / maximum, height);
        }
    }

    static final void drawSprite(int resourceId, int animation, int x, int y,
                                 int transform, int anchor, int effect) {
        Animation anim = sprites[resourceId];
        if (null == anim) {
            return;
        }

        // Frames are chosen from the global frame counter, so every looping animation stays in
        // step.
        anim.drawAnimation(screenGraphics, animation, frameCount
                % anim.getFrameCount(animation), x, y, transform, anchor, effect);
    }

    static final void drawStatus() {
        // For frames 0 to 111 the bar fills with frameCount; at exactly 111 the remainder is 0 and
        // the bar is empty.
        if (frameCount <= 111) {
            font.drawString(screenGraphics, readString(0, 83), 120, 280, 3);
            drawSprite(20, 12, 80, 280, 0, 0, 0);
            drawSprite(20, 12, 160, 280, 0, 0, 0);
            drawHealthBar(frameCount % 111, 111);
        } else {
            drawHint();
        }
    }

}
