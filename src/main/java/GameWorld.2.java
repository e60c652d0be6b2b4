import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screens share state: 0 sets up and moves on, 1 tears down, and higher values update and draw
 * each frame on a 240x320 canvas.
 */
final class GameWorld extends Canvas implements Runnable, UiLayout, Drawable, MediaMimeTypes {
    static final byte[] defaultFlags = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] strIds;
    static final int[] frameCounters;
    public static byte[][][] tileMaps;
    public static short[] tileIndexes;
    public static short[] tileOffsets;
    public static int[][] gridData;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    static boolean paused;
    static byte[] imageBuffer;
    static int frameCounter2;
    static int frameDelay;
    static int animFrame2;
    static boolean firstRun;
    static boolean loadPending;
    public static boolean[] spriteVisible;
    static Graphics graphicsContext;
    public static int coins;
    public static long startTime;
    public static int phase;
    public static int mode;
    static boolean dirty2;
    static int[] enemyX;
    static int keyPressedMask;
    static int lives;
    static int confirmIndex;
    static int mapPixelWidth;
    static int mapHeight;
    static byte[] dataB;
    static int[] hudValues;
    static int[] counters;
    static byte[] saveData;
    static byte[] menuData;
    static int[] levelCounters;
    static int[] bonusPoints;
    static boolean audioReady;
    static int jumpLock;
    static int hpValue;
    static int hudRightValue;
    static int pendingAction;
    static int actionTimer;
    static int fadeLevel;
    public static int cameraX2;
    public static int cameraY;
    public static int cameraZoom;
    public static int hudY;
    public static int deltaX;
    public static int deltaY;
    public static int pendingX;
    public static int pendingY;
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    public static int scrollDelay;
    public static int lastLayer;
    public static boolean cameraLocked;
    public static int[] stateCodes;
    public static boolean cameraSnap;
    public static Actor playerActor;
    public static boolean manualScroll;
    public static boolean pauseRequested;
    public static int score;
    public static int scrollDy;
    public static Actor boss;
    static int[] undoStack;
    static int mapId;
    static int shakeFrames;
    static boolean hasSavedState;
    static int transitionState;
    static int pendingAction2;
    static String currentText;
    static int goalAmount;
    static int goalProgress;
    static Animation background2;
    static int[] bonusCounters;
    static int state;
    static Actor activeItem;
    public static int currentLevel;
    static int menuLocked;
    static Animation font;
    public static Animation[] sprites;
    static Animation background3;
    static Image cachedImageB;
    public static Image cachedImageC;
    public static Actor player2;
    static byte[] cmdTypes;
    static byte[] cmdArgA;
    static byte[] cmdArgB;
    static byte[] cmdArgC;
    static byte[] cmdArgD;
    static byte[] cmdArgE;
    static int cmdReadIndex;
    static int cmdCount;

    /**
     * Paged text view in pages of 208 px. goalAmount is the content height plus 208 and
     * goalProgress the current page offset, starting at 208 so that goalProgress / 208 is the
     * 1-based page number.
     */
    static final void runPageView() {
        String string2 = new String();
        String string3 = null;
        int n = 0;
        switch (GameWorld.state) {
            case 0: {
                setShakeOffset(-1, 1);
                GameWorld.selectText(5);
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
                if (GameWorld.isHeld(131072)) {
                    if (17 == GameWorld.mode) {
                        GameWorld.enterMenu(1);
                        return;
                    }
                    GameWorld.switchScreen(6);
                    return;
                }
                // Paging keys are read only when there is more than one page's worth of content.
                if (GameWorld.goalAmount > 208) {
                    if (GameWorld.isHeld(4112)) {
                        n = -208;
                    } else if (GameWorld.isHeld(8256)) {
                        n = 208;
                    }
                }
                if (0 != n) {
                    // Paging wraps: back from the first page jumps to (goalAmount / 208 - 1) *
                    // 208, and forward past the end returns to 208.
                    if (GameWorld.goalProgress + n < 208) {
                        GameWorld.goalProgress = (GameWorld.goalAmount / 208 - 1) * 208;
                        break;
                    }
                    if (GameWorld.goalProgress + n >= GameWorld.goalAmount) {
                        GameWorld.goalProgress = 208;
                        break;
                    }
                    GameWorld.goalProgress += n;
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
        // Only states 2 and 3 reach the drawing below; the other states return first.
        GameWorld.graphicsContext.setClip(0, 0, 240, 320);
        GameWorld.drawBackdrop(1, 3);
        GameWorld.drawTextBox(GameWorld.graphicsContext, 20, 56, 200, 208, 17, 0);
        // Page count is the content height divided by 208, rounded up, e.g. 500 px gives 2
        // remainder 84, so 3 pages. The indicator is hidden for a single page.
        if (GameWorld.goalAmount > 208) {
            int n2;
            n2 = GameWorld.goalAmount - 208;
            n2 /= 208;
            if (n2 * 208 < GameWorld.goalAmount - 208) {
                ++n2;
            }
            if (1 < n2) {
                GameWorld.drawSprite(20, 10, 100, 294, 0, 0, 0);
                GameWorld.drawSprite(20, 11, 140, 294, 0, 0, 0);
                GameWorld.font.setPalette(2);
                n = GameWorld.goalProgress / 208;
                string2 = new StringBuffer().append(n).append("/").append(n2).toString();
                GameWorld.font.drawString(GameWorld.graphicsContext, string2, 120, 300, 33);
            }
        }
    }

    /**
     * The zeroed values plus bit 2 make the first view snap onto the player instead of easing from
     * the map origin.
     */
    static final void initCamera() {
        GameWorld.cameraY = 0;
        GameWorld.cameraX2 = 0;
        GameWorld.hudY = 0;
        GameWorld.cameraZoom = 0;
        GameWorld.deltaY = 0;
        GameWorld.deltaX = 0;
        GameWorld.cameraLocked = false;
        GameWorld.scrollDelay = 0;
        updateCamera(2);
    }

    /**
     * States 73, 173 and 174 are the same ones that centre the camera horizontally in
     * updateCamera.
     */
    static final boolean isFocusOnPlayer() {
        if (playerActor == player2 && (player2.state == 73 || player2.state == 173 || player2.state == 174 || Actor.isCameraCentered())) {
            return true;
        }
        return false;
    }

    /**
     * Computes the camera for one frame. cameraZoom and hudY are the target top-left corner and
     * cameraX2 and cameraY the shown one. Bit 2 of n rebinds the player, clears focus and snaps
     * straight to the target. Bit 4 keeps horizontal easing on while the player stands still.
     */
    public static final void updateCamera(int n) {
        int n2;
        block29: {
            int n3;
            if ((n & 2) != 0) {
                player2.updateBounds();
                playerActor = player2;
                Actor.cameraTarget = null;
                boss = null;
                pendingY = 0;
                pendingX = 0;
            }
            // A locked camera skips target and easing, but follow, manual scroll, shake and the
            // map clamps below still apply.
            if (cameraLocked) break block29;
            int n4 = 0;
            boolean bl = false;
            boolean bl2 = false;
            n2 = 0;
            n3 = 0;
            boolean bl3 = GameWorld.isFocusOnPlayer();
            // Focus area modes: 0 keeps the player at the area's stored offset, 2 does so per
            // axis, 4 freezes the target at the current view and cancels snap and manual scroll,
            // and 5 puts the area's position at the top-left.
            if (boss != null && false == boss.isFinished()) {
                switch (boss.nextId) {
                    case 0: {
                        cameraZoom = GameWorld.playerActor.posX - (boss.prevBounds[2] - boss.posX);
                        GameWorld.hudY = GameWorld.playerActor.posY - (boss.prevBounds[3] - boss.posY);
                        bl3 = true;
                        bl2 = true;
                        bl = true;
                        break;
                    }
                    case 2: {
                        int n5 = boss.prevBounds[2] - boss.posX;
                        int n6 = boss.prevBounds[3] - boss.posY;
                        // An offset of exactly 1 holds that axis's target where it is and bypasses
                        // the player-based target.
                        if (n5 == 1) {
                            bl = true;
                        } else if (n5 > 1) {
                            cameraZoom = GameWorld.playerActor.posX - n5;
                            bl = true;
                        }
                        if (n6 == 1) {
                            bl2 = true;
                            break;
                        }
                        if (n6 <= 1) break;
                        GameWorld.hudY = GameWorld.playerActor.posY - n6;
                        bl2 = true;
                        break;
                    }
                    case 4: {
                        cameraZoom = cameraX2;
                        GameWorld.hudY = cameraY;
                        pendingX = 0;
                        pendingY = 0;
                        bl3 = true;
                        bl2 = true;
                        bl = true;
                        cameraSnap = false;
                        manualScroll = false;
                        break;
                    }
                    case 5: {
                        cameraZoom = boss.posX;
                        GameWorld.hudY = boss.posY;
                        bl3 = true;
                        bl2 = true;
                        bl = true;
                        break;
                    }
                }
            }
            if (GameWorld.pendingX != 0) {
                cameraZoom = GameWorld.pendingX;
                GameWorld.pendingX = 0;
            } else if (!bl) {
                // Frames the player and the camera target together by centring on their midpoint
                // while they are within 180 px of each other, or 240 px for Actor.bossActor.
                if (Actor.cameraTarget != null && (3 != Actor.cameraTarget.kind || 8 != Actor.cameraTarget.state) && (Math.abs(Actor.cameraTarget.posX - playerActor.posX) < 180 || Actor.cameraTarget == Actor.bossActor && Math.abs(Actor.cameraTarget.posX - playerActor.posX) < 240)) {
                    cameraZoom = (Actor.cameraTarget.posX + GameWorld.playerActor.posX) / 2 - 120;
                } else if (GameWorld.playerActor == player2 && (GameWorld.player2.state == 73 || GameWorld.player2.state == 173 || GameWorld.player2.state == 174)) {
                    cameraZoom = GameWorld.playerActor.posX - 120;
                } else {
                    // Look-ahead: facing left puts the player 180 px from the left edge, otherwise
                    // 60 px, leaving more view in the facing direction.
                    cameraZoom = GameWorld.playerActor.facingLeft ? GameWorld.playerActor.posX - 180 : GameWorld.playerActor.posX - 60;
                }
            }
            if (GameWorld.pendingY != 0) {
                GameWorld.hudY = GameWorld.pendingY;
                GameWorld.pendingY = 0;
            } else if (!bl2) {
                if (Actor.onGround && Actor.attachedActor == null || (n & 2) != 0) {
                    GameWorld.hudY = GameWorld.playerActor.posY - 230;
                } else if (GameWorld.playerActor.state == 38 || GameWorld.playerActor.state == 39 || GameWorld.playerActor.state == 173 || GameWorld.playerActor.state == 174) {
                    GameWorld.hudY = GameWorld.playerActor.posY - 80;
                } else if (Actor.attachedActor != null && Actor.attachedActor.kind == 4 && Actor.attachedActor.group == 2 && Actor.attachedActor.state == 6) {
                    GameWorld.hudY = GameWorld.playerActor.posY - 160;
                }
                // Keeps lastBounds[1] and [3] at least 48 px inside the 320-px view even after the
                // offsets above.
                if (GameWorld.playerActor.lastBounds[1] < GameWorld.hudY + 48) {
                    GameWorld.hudY = GameWorld.playerActor.lastBounds[1] - 48;
                } else if (GameWorld.playerActor.lastBounds[3] > GameWorld.hudY + 320 - 48) {
                    GameWorld.hudY = GameWorld.playerActor.lastBounds[3] + 48 - 320;
                }
            }
            // nextId 1 confines the 240x320 target view to prevBounds (left, top, right, bottom).
            if (boss != null && false == boss.isFinished() && boss.nextId == 1) {
                int n7 = boss.prevBounds[0];
                int n8 = boss.prevBounds[1];
                int n9 = boss.prevBounds[2];
                int n10 = boss.prevBounds[3];
                if (GameWorld.cameraZoom < n7) {
                    GameWorld.cameraZoom = n7;
                } else if (GameWorld.cameraZoom + 240 > n9) {
                    GameWorld.cameraZoom = n9 - 240;
                }
                if (GameWorld.hudY < n8) {
                    GameWorld.hudY = n8;
                } else if (GameWorld.hudY + 320 > n10) {
                    GameWorld.hudY = n10 - 320;
                }
            }
            if (GameWorld.cameraSnap && GameWorld.lastLayer != GameWorld.playerActor.worldX && GameWorld.playerActor.worldX < GameWorld.cameraX2 && GameWorld.playerActor.worldX > GameWorld.cameraX2 + 240) {
                GameWorld.cameraSnap = false;
            }
            // Horizontal step limit: snap mode uses the full 28 at once, a change of
            // playerActor.worldX raises it by one per frame up to 28, and an unchanged worldX sets
            // it back to 14.
            if (GameWorld.cameraSnap) {
                GameWorld.scrollDelay = 28;
            } else if (GameWorld.lastLayer != GameWorld.playerActor.worldX) {
                if (GameWorld.scrollDelay < 28) {
                    ++GameWorld.scrollDelay;
                }
            } else {
                GameWorld.scrollDelay = 14;
            }
            GameWorld.lastLayer = GameWorld.playerActor.worldX;
            // With pauseRequested the manual offset sets the eased target. Without it the offset
            // is written straight to the view further down.
            if (GameWorld.manualScroll && GameWorld.pauseRequested) {
                cameraZoom = GameWorld.playerActor.posX - 120 - GameWorld.score;
                GameWorld.hudY = GameWorld.playerActor.posY - 160 - GameWorld.scrollDy;
            }
            // Snap: the view jumps to the target and the extra limits are cleared.
            if ((n & 2) != 0) {
                cameraX2 = cameraZoom;
                cameraY = hudY;
                deltaX = 0;
                deltaY = 0;
                GameWorld.maxY = 0;
                GameWorld.maxX = 0;
                minY = 0;
                minX = 0;
            } else {
                // Without movement, bit 4, a target, focus or snap, the view does not drift
                // sideways.
                if (GameWorld.playerActor.velX == 0 && (n & 4) == 0 && Actor.cameraTarget == null && !bl3 && !GameWorld.cameraSnap) {
                    deltaX = 0;
                } else {
                    deltaX = GameWorld.clampStep(cameraZoom - cameraX2, scrollDelay);
                }
                deltaY = GameWorld.clampStep(hudY - cameraY, 28);
                cameraX2 += deltaX;
                cameraY += deltaY;
            }
        }
        if (Actor.instantFollow && Actor.followEnabled) {
            cameraX2 = playerActor.posX - 120;
            cameraY = playerActor.posY - 160;
        }
        if (manualScroll && !pauseRequested) {
            cameraX2 = playerActor.posX - 120 - score;
            cameraY = playerActor.posY - 160 - scrollDy;
        }
        // Vertical shake whose size shrinks by one each frame and flips sign on odd counts, e.g.
        // shakeFrames 4 gives +4, -3, +2, -1.
        if (shakeFrames > 0) {
            n2 = shakeFrames;
            if ((shakeFrames & 1) != 0) {
                n2 = -n2;
            }
            if (hasSavedState) {
                cameraY += n2;
            } else {
                cameraY += n2;
            }
            --shakeFrames;
        }
        // Keeps the 240x320 view inside the map.
        if (cameraX2 < 0) {
            cameraX2 = 0;
        } else if (cameraX2 > mapPixelWidth - 240) {
            cameraX2 = mapPixelWidth - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight - 320) {
            cameraY = mapHeight - 320;
        }
        // Extra limits apply only while hasActiveObjects is false. A zero value means no limit.
        if (!GameWorld.hasActiveObjects()) {
            if (minX > 0 && cameraX2 < minX) {
                cameraX2 = minX;
            } else if (maxX > 0 && cameraX2 > maxX - 240) {
                cameraX2 = maxX - 240;
            }
            if (minY > 0 && cameraY < minY) {
                cameraY = minY;
            } else if (maxY > 0 && cameraY > maxY - 320) {
                cameraY = maxY - 320;
            }
        }
        // The visible rectangle as left, top, right, bottom.
        stateCodes[0] = cameraX2;
        stateCodes[1] = cameraY;
        stateCodes[2] = cameraX2 + 240;
        stateCodes[3] = cameraY + 320;
    }

    // Half of the distance, limited to the given step in both directions.
    static final int clampStep(int n, int n2) {
        // Integer division truncates toward zero, so a distance of 1 or -1 gives a step of 0 and
        // the camera settles one pixel short. A distance of 100 with limit 14 gives 14.
        int n3 = n / 2;
        if (n3 > n2) {
            n3 = n2;
        } else if (n3 < -n2) {
            n3 = -n2;
        }
        return n3;
    }

    /**
     * nextId 1 walls off the area rectangle with tile 20, and releaseFocusArea undoes this. nextId
     * 4 moves the area's velX and accelX into hudRightValue and pendingAction and zeroes them on
     * the area.
     */
    public static final void setFocusArea(Actor area) {
        boss = area;
        if (GameWorld.boss.nextId == 1) {
            int n = GameWorld.boss.prevBounds[0] / 24;
            int n2 = GameWorld.boss.prevBounds[1] / 24;
            int n3 = GameWorld.boss.prevBounds[2] / 24;
            int n4 = GameWorld.boss.prevBounds[3] / 24;
            // Pixel bounds become 24-px tile coordinates. Each side gets a two-tile-thick wall
            // outside the rectangle. A side pair is skipped when either tile coordinate is 0.
            if (n != 0 && n3 != 0) {
                for (int n5 = n2; n5 < n4; ++n5) {
                    GameWorld.markTile(n, n5, 20);
                    GameWorld.markTile(n - 1, n5, 20);
                    GameWorld.markTile(n3, n5, 20);
                    GameWorld.markTile(n3 + 1, n5, 20);
                }
            }
            if (n2 != 0 && n4 != 0) {
                for (int n5 = n; n5 < n3; ++n5) {
                    GameWorld.markTile(n5, n2, 20);
                    GameWorld.markTile(n5, n2 - 1, 20);
                    GameWorld.markTile(n5, n4, 20);
                    GameWorld.markTile(n5, n4 + 1, 20);
                }
            }
        } else if (GameWorld.boss.nextId == 4) {
            GameWorld.hudRightValue = area.velX;
            GameWorld.pendingAction = area.accelX;
            GameWorld.hpValue += GameWorld.hpValue;
            GameWorld.jumpLock += GameWorld.jumpLock;
            area.accelX = 0;
            area.velX = 0;
        }
    }

    /**
     * releaseFocusArea at the end also restores any tiles walled off by a focus area.
     */
    static final void resetCamera() {
        cameraX2 = 0;
        cameraY = 0;
        cameraZoom = 0;
        hudY = 0;
        deltaX = 0;
        deltaY = 0;
        pendingX = 0;
        pendingY = 0;
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        scrollDelay = 0;
        lastLayer = 0;
        cameraLocked = false;
        cameraSnap = false;
        playerActor = null;
        manualScroll = false;
        pauseRequested = false;
        score = 0;
        scrollDy = 0;
        Actor.cameraTarget = null;
        releaseFocusArea();
    }

    /**
     * Only nextId 1 marks tiles, so only that mode needs restoreTiles.
     */
    public static final void releaseFocusArea() {
        if (null != boss) {
            if (boss.nextId == 1) {
                GameWorld.restoreTiles();
            }
            boss = null;
        }
    }

    // Overwrites a map tile and pushes its old value and index onto the undo stack.
    static final void markTile(int n, int n2, int n3) {
        int n4;
        // lives serves as the row width here: index = x + y * lives. Only indexes past the end are
        // skipped.
        if ((n4 = n + n2 * lives) >= dataB.length) {
            return;
        }
        // Slot 0 is never written because of the pre-increment, so mapId > 0 means entries remain.
        // Each tile takes two slots, so undoStack needs room for two per marked tile plus one.
        undoStack[++mapId] = dataB[n4];
        undoStack[++mapId] = n4;
        dataB[n4] = (byte)n3;
    }

    // Pops the undo stack and puts the saved tiles back.
    static final void restoreTiles() {
        // Index is popped before value because markTile pushes the value first. Undoing in reverse
        // order means a tile marked twice ends up with its first saved value, which is its
        // original.
        while (mapId > 0) {
            int n = undoStack[mapId--];
            dataB[n] = (byte)undoStack[mapId--];
        }
    }

    /**
     * Magnitude is the shake length in frames and the sign sets hasSavedState. Zero stops the
     * shake.
     */
    static final void setShake(int n) {
        if (n > 0) {
            shakeFrames = n;
            hasSavedState = true;
        } else {
            shakeFrames = -n;
            hasSavedState = false;
        }
    }

    /**
     * Picks the left and right soft key labels drawn by drawCounters as indexes into strIds. A
     * negative value hides that side.
     */
    static final void setShakeOffset(int n, int n2) {
        transitionState = n;
        pendingAction2 = n2;
    }

    // Draws the left and right soft key labels.
    static final void drawCounters() {
        Graphics graphics = GameWorld.graphicsContext;
        Graphics graphics2 = null;
        // Draws nothing until the graphics context and sprite set 20 exist.
        if (null != GameWorld.graphicsContext && null != sprites && null != sprites[20]) {
            Animation animation = sprites[20];
            if (transitionState >= 0) {
                animation.drawFrame(graphics, strIds[transitionState], 0, 10, 318, 0, 0, 0);
            }
            if (pendingAction2 >= 0) {
                animation.drawFrame(graphics, strIds[pendingAction2], 0, 230, 318, 0, 0, 0);
            }
            return;
        }
    }

    /**
     * State 0 queues the load steps, each later frame runs part of them through runCommands, and
     * state 1 drops the queue and the loading backdrop.
     */
    static final void drawLoadScreen() throws Exception {
        switch (GameWorld.state) {
            case 0: {
                GameWorld.resetCommands();
                GameWorld.queueCommand(16, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(50, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(100, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(0, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(15, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(15, 1, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 2, 0, 0, 0, 0);
                GameWorld.queueCommand(1, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(100, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(9, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(7, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(0, 1, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 16, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 17, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 19, 0, 0, 0, 0);
                GameWorld.queueCommand(100, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 20, 0, 0, 0, 0);
                GameWorld.queueCommand(2, 25, 0, 0, 0, 0);
                GameWorld.queueCommand(1, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(0, 13, 0, 0, 0, 0);
                for (int i = 0; i < 25; ++i) {
                    GameWorld.queueCommand(12, i, 0, 0, 0, 0);
                }
                GameWorld.queueCommand(1, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(4, 20, 0, 1, -1, -1);
                GameWorld.queueCommand(5, 20, 0, 1, 0, 0);
                GameWorld.queueCommand(4, 20, 0, 0, 0, -1);
                GameWorld.queueCommand(100, 0, 0, 0, 0, 0);
                GameWorld.queueCommand(6, 20, 0, 0, 0, 0);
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
        // The progress bar is drawn only while runCommands reports unfinished work, using commands
        // read against commands queued.
        if (false == GameWorld.runCommands()) {
            GameWorld.graphicsContext.setClip(0, 0, 240, 320);
            GameWorld.graphicsContext.setColor(0);
            GameWorld.graphicsContext.fillRect(0, 0, 240, 320);
            background2.drawAnimation(GameWorld.graphicsContext, 0, 120, 160, 0, 0, 0);
            GameWorld.drawHealthBar(cmdReadIndex, cmdCount);
        }
    }

    static final void clearImages() {
        GameWorld.background3 = null;
        GameWorld.cachedImageB = null;
        GameWorld.cachedImageC = null;
    }

    /**
     * Loads only when background3 is missing. An exception leaves it null, so a later call tries
     * again. n is not read.
     */
    static final void loadImages(int n) {
        try {
            if (null == GameWorld.background3) {
                GameWorld.openResource(0);
                GameWorld.background3 = GameWorld.loadSprite(2);
                GameWorld.closeResource();
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    static final void updateMenu() {
        switch (GameWorld.state) {
            case 0: {
                // No break: after loading it falls into case 1 and returns, so the first frame
                // draws nothing.
                GameWorld.state = 2;
                GameWorld.loadImages(0);
                GameWorld.loadImages(1);
            }
            case 1: {
                return;
            }
        }
        GameWorld.graphicsContext.setClip(0, 0, 240, 320);
        GameWorld.drawBackdrop(0, -1);
        GameWorld.drawHint();
        if (GameWorld.isHeld(65568)) {
            GameWorld.enterMenu(1);
        }
    }

    static final void updateTitle() {
        switch (GameWorld.state) {
            case 0: {
                GameWorld.showSubmenu(143);
                GameWorld.audioReady = false;
                GameWorld.setShakeOffset(0, -1);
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
     * Seconds to "HH:MM:SS" with each field padded to at least two digits. Hours are not capped,
     * e.g. 3725 gives "01:02:05" and 360000 gives "100:00:00".
     */
    static final String formatTime(int n) {
        int[] nArray;
        String string = new String();
        int[] nArray2 = new int[3];
        nArray2[0] = 0;
        nArray2[1] = 0;
        nArray2[2] = 0;
        nArray = nArray2;
        nArray2[0] = n / 3600;
        nArray[1] = n % 3600 / 60;
        nArray[2] = n % 60;
        int n2 = 0;
        while (n2 < nArray.length) {
            if (nArray[n2] < 10) {
                string = new StringBuffer().append(string).append("0").toString();
            }
            string = new StringBuffer().append(string).append(nArray[n2]).append(":").toString();
            ++n2;
        }
        // Drops the trailing colon added after the last field.
        string = string.substring(0, string.length() - 1);
        return string;
    }

    /**
     * True for levels 1, 2, 4 and 7, the same four that updateDialog case 5 maps to frames 1 to 4.
     */
    static final boolean isWalkable(int n) {
        switch (n) {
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
     * bl picks the variant. true uses effects 3 to 5 and then state 3 with menu 7. false uses
     * effects 0 to 2 and then state 4 with menu 10 on levels where isWalkable holds, else 8. State
     * 0 loads sprite set 18 and state 1 releases it.
     */
    static final void updateDialog(boolean bl) {
        int n = 0;
        int n2;
        int n3;
        int n4;
        if (bl) {
            n2 = 3;
            n4 = 3;
            n3 = 7;
        } else {
            n2 = 0;
            n4 = 4;
            n3 = isWalkable(currentLevel) ? 10 : 8;
        }
        switch (GameWorld.state) {
            case 0: {
                int[] nArray;
                GameWorld.loadSprites(nArray = new int[]{18});
                if (true == Actor.hasSession()) {
                    Actor.session.finish(true);
                }
                if (false == bl) {
                    GameWorld.updateScore();
                }
                GameWorld.startEffect(0, 0, 18, n2, false, 1);
                GameWorld.state = 2;
                return;
            }
            case 1: {
                int[] nArray;
                GameWorld.releaseSprites(nArray = new int[]{18});
                activeItem = null;
                return;
            }
            case 2: {
                GameWorld.renderFrame();
                boolean bl2 = GameWorld.updateEffect();
                // Step relative to the variant's first effect: 0 waits for the intro to end, 1
                // loops until any key, 2 waits for the outro and then opens the menu.
                switch (GameWorld.getEffectType() - n2) {
                    case 0: {
                        if (true != bl2) break;
                        GameWorld.startEffect(0, 0, 18, n2 + 1, false, 0);
                        break;
                    }
                    case 1: {
                        if (GameWorld.anyHeld()) {
                            GameWorld.startEffect(0, 0, 18, n2 + 2, false, 1);
                            break;
                        }
                        GameWorld.drawSprite(18, 6, 0, 0, 0, 0, 0);
                        break;
                    }
                    case 2: {
                        if (true != bl2) break;
                        // coins is cleared only for the result variant, where state 4 reads it as
                        // a count of revealed rows.
                        if (3 != n4) {
                            coins = 0;
                        }
                        activeItem = null;
                        GameWorld.openMenu2(n3);
                        state = n4;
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
                int[] nArray = new int[]{118, 119, 120, 121, -1, 122};
                int[] nArray2 = new int[]{2, 2, 2, 2, -1, 5};
                String[] stringArray = new String[]{GameWorld.formatTime(bonusCounters[2] / 1000), new String(new StringBuffer().append("").append(fadeLevel).toString()), new String(new StringBuffer().append("").append(actionTimer).toString()), new String(new StringBuffer().append("").append(bonusCounters[1]).toString()), null, new String(new StringBuffer().append(GameWorld.getString(156)).append(hudValues[7]).toString())};
                int n5 = 0;
                int n6 = 0;
                GameWorld.renderFrame();
                // All six rows are shown once coins exceeds six. Before that the soft key labels
                // stay hidden.
                if ((n5 = coins / 1) > nArray.length) {
                    if (10 == n3) {
                        GameWorld.drawHint();
                        if (GameWorld.isHeld(65568)) {
                            GameWorld.beginPlay();
                            return;
                        }
                        GameWorld.setShakeOffset(-1, -1);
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
                    GameWorld.setShakeOffset(-1, -1);
                }
                if (0 != menuLocked) {
                    GameWorld.sprites[18].drawFrame(GameWorld.graphicsContext, 2, 0, 0, -40, 0, 0, 0);
                    GameWorld.graphicsContext.setColor(0);
                    GameWorld.graphicsContext.fillRect(9, 80, 222, 125);
                    GameWorld.graphicsContext.setColor(8947848);
                    GameWorld.graphicsContext.drawRect(9, 80, 222, 125);
                    int n7 = 0;
                    n6 = 103;
                    n = Math.min(n5, nArray.length);
                    int n8 = 0;
                    // Row 4 has id -1 and is left blank but still takes its 16-px slot, so later
                    // rows keep their place.
                    while (n8 < n) {
                        if (nArray[n8] > 0) {
                            GameWorld.font.setPalette(nArray2[n8]);
                            GameWorld.font.drawString(GameWorld.graphicsContext, GameWorld.readString(0, nArray[n8]), 30, n6, 6);
                            GameWorld.font.drawString(GameWorld.graphicsContext, stringArray[n8], 155, n6, 6);
                        }
                        n6 += 16;
                        ++n8;
                    }
                }
                break;
            }
            case 5: {
                String string = new String();
                String string2 = null;
                GameWorld.drawBackdrop(1, -1);
                GameWorld.drawSprite(19, 7, 120, 30, 0, 0, 0);
                int n5;
                switch (currentLevel) {
                    case 1: {
                        n5 = 1;
                        break;
                    }
                    case 2: {
                        n5 = 2;
                        break;
                    }
                    case 4: {
                        n5 = 3;
                        break;
                    }
                    case 7: {
                        n5 = 4;
                        break;
                    }
                    default: {
                        n5 = 0;
                        break;
                    }
                }
                GameWorld.drawSprite(19, n5, 120, 225, 0, 0, 0);
                int n6 = GameWorld.getBonusA(currentLevel);
                int n7 = GameWorld.getBonusB(currentLevel);
                if (true == GameWorld.updateEffect()) {
                    GameWorld.activeItem = null;
                    // Bonus values count up toward their targets over frames. Accept is read only
                    // after both are reached and coins has then climbed past 10.
                    if (goalAmount >= n6 && goalProgress >= n7) {
                        if (GameWorld.coins > 10) {
                            GameWorld.drawHint();
                            if (GameWorld.isHeld(65568)) {
                                int[] nArray = hudValues;
                                nArray[7] += n6;
                                GameWorld.hudValues[6] = n7;
                                // Stored totals never go below zero.
                                GameWorld.bonusPoints[0] = GameWorld.clampNonNegative(GameWorld.bonusPoints[0] + n6);
                                GameWorld.levelCounters[0] = GameWorld.clampNonNegative(GameWorld.levelCounters[0] + GameWorld.hudValues[6]);
                                GameWorld.saveState();
                                GameWorld.saveRecord(true);
                                GameWorld.switchScreen(15);
                                return;
                            }
                        }
                    } else {
                        int n8;
                        if (goalAmount < n6) {
                            // Step is a tenth of the target with a minimum of 2, capped at the
                            // target, e.g. target 15 runs 2, 4, ... 14, 15 over eight frames.
                            n8 = n6 / 10;
                            if (n8 < 2) {
                                n8 = 2;
                            }
                            GameWorld.goalAmount += n8;
                            if (goalAmount > n6) {
                                GameWorld.goalAmount = n6;
                            }
                        }
                        if (goalProgress < n7) {
                            n8 = n7 / 10;
                            if (n8 < 2) {
                                n8 = 2;
                            }
                            GameWorld.goalProgress += n8;
                            if (goalProgress > n7) {
                                GameWorld.goalProgress = n7;
                            }
                        }
                        // Restarts coins so the wait before accept is counted from the moment both
                        // values are complete.
                        if (goalAmount >= n6 && goalProgress >= n7) {
                            GameWorld.coins = 0;
                        }
                    }
                    GameWorld.sprites[19].drawFrame(GameWorld.graphicsContext, 6, GameWorld.sprites[19].frameCount(6) - 1, 120, 150, 0, 0, 0);
                    GameWorld.font.setPalette(5);
                    // Shows the stored total plus the amount counted so far, which matches
                    // hudValues[7] after accept adds n6.
                    string = new StringBuffer().append(GameWorld.getString(156)).append(hudValues[7] + GameWorld.goalAmount).toString();
                    string2 = new StringBuffer().append("").append(GameWorld.goalProgress).toString();
                    GameWorld.font.drawString(GameWorld.graphicsContext, GameWorld.getString(127), 30, 247, 20);
                    GameWorld.font.drawString(GameWorld.graphicsContext, string, 150, 247, 20);
                    GameWorld.font.drawString(GameWorld.graphicsContext, GameWorld.getString(128), 30, 267, 20);
                    GameWorld.font.drawString(GameWorld.graphicsContext, string2, 150, 267, 20);
                } else if (null != GameWorld.activeItem && null != activeItem.target && 2 == activeItem.angleSteps && 0 == activeItem.contactSide) {
                    GameWorld.playSoundB(22);
                }
                GameWorld.setShakeOffset(-1, -1);
                break;
            }
            default: {
                break;
            }
        }
    }
}
