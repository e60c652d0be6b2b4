import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameWorld extends Canvas implements Runnable, UiLayout, Drawable, MediaMimeTypes {
    static final byte[] SOLID_FLAGS = { 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    static final int[] frameCounters;

    // argument byte counts of the script opcodes from 100 up
    static final int[] opcodeLengths;

    public static byte[][][] mapLayers;

    public static short[] mapTilesA;

    public static short[] mapTilesB;

    public static int[][] intGrid;

    public static boolean soundEnabled;

    public static boolean actionPressed;

    static boolean paused;

    static int camShakeFrames;

    static int cameraStep;

    static int holdKeys;

    static boolean active;

    static boolean busy;

    static int frameTimer;

    public static boolean[] keyHeld2;

    public static boolean[] keyPressed;

    static Graphics screenGraphics;

    public static long startTime;

    static boolean dirty2;

    static int[] enemyX;

    static int[] enemyY;

    static int keyState;

    static int confirmIndex;

    static int mapPixelWidth;

    static int mapHeight;

    static byte[] dataB;

    static int[] hudValues;

    static int levelNumber;

    static int[] resourceTable;

    static int[] counters;

    static int[] posY;

    static byte[] saveData;

    static byte[] saveBuffer;

    static int difficulty;

    static boolean audioReady;

    static int hpValue;

    static int hudRightValue;

    public static int ambientLight;

    public static int cursorX;

    static int bestScore;

    static int actionTimer;

    static int extraState;

    static int extraTimer;

    static byte difficulty2;

    public static int shakeX;

    public static int shakeY;

    public static int cameraX2;

    public static int cameraY;

    public static int cameraZoom;

    public static int hudY;

    public static int scrollDelay;

    public static boolean cameraLocked;

    public static boolean pauseRequested;

    public static int score;

    static int[] bonusCounters;

    static int itemCount2;

    static int state;

    public static int currentLevel2;

    public static Actor player2;

    public static Actor[] actors;

    public static int actorCount;

    static Actor introScene;

    static long sceneStartTime;

    static Image backgroundImage;

    static Player musicPlayer;

    static final void updateMusic() {
        try {
            // When audio is off, the player is closed and dropped instead of started.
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

    static final void runIntroScene() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        switch (state) {
        case 0:
            introScene = new Actor();
            introScene.kind = 10234;
            try {
                openResource(14);
                Animation anim = loadSprite(0);
                closeResource();
                introScene.animation = anim;
                introScene.setState(0);
            } catch (Exception ex1) {
            }
            sceneStartTime = System.currentTimeMillis();
            state = 2;
            return;

        case 2:
            introScene.playFrame(0, 0, 0);
            // Waits two seconds on the first animation state before the sound prompt appears.
            if (System.currentTimeMillis() - sceneStartTime > 2e3) {
                introScene.setState(1);
                sceneStartTime = System.currentTimeMillis();
                startMusic();
                state = 111;
            }
            return;

        case 111:
            introScene.playFrame(0, 0, 0);
            // Key 131072 turns sound off and 327712 turns it on. Either one ends the prompt.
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
                setGameState(1);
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
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);

            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);

            if (isHeld(131072)) {
                setGameState(19);
            } else if (isHeld(327712)) {
                openLink(2);
            }
            break;
        case 1:
            backgroundImage = null;
            break;
        }
    }

    public static final void loadLevelData(byte[] data) {
        int idx = 0;

        // Layout: track count; then per track a two-byte id, a channel count and two skipped
        // bytes; then per channel a type byte, one skipped byte, two more bytes for types 2 and 3,
        // a two-byte key count, and the keys.
        int tracks = data[idx++];

        mapLayers = new byte[tracks][][];
        mapTilesA = new short[tracks];
        intGrid = new int[tracks][];
        keyHeld2 = new boolean[tracks];
        keyPressed = new boolean[tracks];

        for (int track = 0; track < tracks; track++) {
            keyHeld2[track] = false;
            keyPressed[track] = false;
            // Multi-byte values in level data are little-endian. Bytes 0x10 0x02 give 0x0210.
            mapTilesA[track] = (short) ((data[idx] & 255) + ((data[idx + 1] & 255) << 8));
            idx += 2;

            int ch = data[idx++];

            idx += 2;

            mapLayers[track] = new byte[ch][];
            intGrid[track] = new int[ch];

            for (int channel = 0; channel < ch; channel++) {
                int start = idx;
                byte type = data[idx++];

                // The second byte of the channel header is stepped over here and never read.
                idx++;

                switch (type) {
                case 3: /* '\003' */
                    idx += 2;
                    break;

                case 2: /* '\002' */
                    int id = (data[idx] & 255) + ((data[idx + 1] & 255) << 8);
                    Actor actor;

                    // A track that has a channel bound to the player is marked, so startObject can
                    // hand the player to the script.
                    if ((actor = findObjectById(id)) == player2) {
                        keyHeld2[track] = true;
                    }
                    idx += 2;
                    break;
                }

                short pairs = (short) ((data[idx] & 255) + ((data[idx + 1] & 255) << 8));
                idx += 2;

                int begin = idx;

                for (int step = 0; step < pairs; step++) {
                    // Each key begins with a two-byte tick that only needs to be stepped over
                    // here, then a count of events.
                    idx += 2;
                    int eventCount = data[idx++];

                    for (int evt = 0; evt < eventCount; evt++) {
                        byte cmd;

                        cmd = data[idx++];

                        // Opcodes from 100 up take their length from opcodeLengths. Since cmd is a
                        // signed byte, only 100 to 127 reach this branch. A command below 100 that
                        // is not listed consumes no argument bytes.
                        if (cmd >= 100) {
                            idx += getOpcodeLength(cmd);
                        } else {
                            switch (cmd) {
                            case 11: /* '\013' */
                            case 12: /* '\f' */
                                // A track containing camera moves locks the camera while it runs.
                                keyPressed[track] = true;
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
                                // Commands 34 to 39 carry ((cmd - 34) % 3 + 1) two-byte arguments,
                                // and 34 to 36 add a two-byte linked id. For example, 36 takes 3 *
                                // 2 + 2 = 8 bytes and 37 takes 2. This must match the reader in
                                // updateScripts.
                                idx += ((cmd - 34) % 3 + 1) << 1;
                                if (cmd == 34 || cmd == 35 || cmd == 36) {
                                    idx += 2;
                                }
                            }
                        }
                    }
                }

                int size = idx - start;

                // the offset of the first event is kept in the two trailing bytes
                mapLayers[track][channel] = new byte[size + 2];
                // The channel cursor starts at the first key, measured from the start of the
                // copied channel bytes.
                intGrid[track][channel] = begin - start;

                // The copy keeps the channel header, so script[0] is the type and script[2..3] the
                // id or kind.
                System.arraycopy(data, start, mapLayers[track][channel], 0, size);

                mapLayers[track][channel][size] = (byte) (intGrid[track][channel] & 255);
                mapLayers[track][channel][size + 1] = (byte) (intGrid[track][channel] >> 8 & 255);
            }
        }

        mapTilesB = new short[tracks];
        resetLevelState();
    }

    public static final void resetLevelState() {
        soundEnabled = false;

        // Every track returns to -1, not running. Running tracks hold a tick of 0 or more, and
        // stopObject marks finished ones with -2.
        for (int i = 0; i < mapTilesB.length; i++) {
            mapTilesB[i] = -1;
        }

        for (int track = 0; track < mapTilesA.length; track++) {
            byte[][] channels = mapLayers[track];

            for (int channel = 0; channel < channels.length; channel++) {
                byte[] bytes = channels[channel];

                intGrid[track][channel] = (bytes[bytes.length - 2] & 255) + (bytes[bytes.length - 1] << 8 & 255);
            }

        }

        camShakeFrames = 0;
        cameraStep = 0;
        busy = false;
    }

    public static final void releaseLevelData() {
        mapLayers = (byte[][][]) null;
        mapTilesA = null;
        keyHeld2 = null;
        keyPressed = null;
        mapTilesB = null;
        intGrid = (int[][]) null;
    }

    public static final void startObjectWithFlag(int index, boolean wait) {
        paused = wait;
        // ambientLight is reset to 0 whatever the flag is.
        ambientLight = paused ? 0: 0;

        startObject(index);
    }

    public static final void startObject(int idx) {
        // -1 is the "not found" result of findObjectIndex, so an unknown id starts nothing.
        if (idx == -1) {
            return;
        }
        // Tracks with camera moves lock the camera until stopObject clears the lock.
        if (keyPressed[idx]) {
            cameraLocked = true;
        }

        mapTilesB[idx] = 0;

        if (player2 != null) {
            // Flag 512 is cleared on the player when this track scripts the player, and set
            // otherwise. -513 equals ~512.
            if (keyHeld2[idx]) {
                player2.flags &= -513;
            } else {
                player2.flags |= 512;
            }
        }

        // Actors of kinds 11, 40, 14 and 19 always get flag 512. Kinds 10, 5 and 60 keep their
        // flag as it is.
        for (int actorIdx = 0; actorIdx < actorCount; actorIdx++) {
            if (actors[actorIdx] != null) {
                if (actors[actorIdx].kind == 11 || actors[actorIdx].kind == 40 || actors[actorIdx].kind == 14 || actors[actorIdx].kind == 19) {
                    actors[actorIdx].flags |= 512;
                }

                else if (actors[actorIdx].kind != 10 && actors[actorIdx].kind != 5 && actors[actorIdx].kind != 60) {
                    actors[actorIdx].flags &= -513;
                }
            }
        }

        active = true;
        busy = false;
    }

    public static final void stopObject(int idx) {
        paused = false;
        cameraLocked = false;

        mapTilesB[idx] = -2;
        ambientLight = 0;

        clearPendingObjects();
    }

    public static final void pauseScripts() {
        soundEnabled = true;
    }

    public static final void resumeScripts() {
        soundEnabled = false;
    }

    public static final int findObjectIndex(int id) {
        for (int i = 0; i < mapTilesA.length; i++) {
            if (mapTilesA[i] == id) {
                return i;
            }
        }

        return -1;
    }

    public static final boolean hasActiveObjects() {
        if (mapTilesB != null) {
            for (int i = 0; i < mapTilesB.length; i++) {
                // Only running tracks count. -1 (reset) and -2 (finished) are both negative.
                if (mapTilesB[i] >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public static final void updateScripts() {
        updateSelection();

        // While a selection prompt is open, pauseScripts holds every track at its current tick.
        // The prompt is still updated above.
        if (soundEnabled) {
            return;
        }
        Actor linkedActor = null;

        // In paused mode the action key is latched for code that polls actionPressed.
        if (isHeld(131072) && paused) {
            actionPressed = true;
        }

        for (int track = 0; track < mapTilesA.length; track++) {
            if (mapTilesB[track] >= 0) {
                int finished = 1;

                byte[][] channels = mapLayers[track];
                // Post-increment: this pass uses the tick before the increment, so a freshly
                // started track runs tick 0 first.
                short tick = mapTilesB[track]++;

                for (int channel = 0; channel < channels.length; channel++) {
                    Actor actor = null;
                    int reserved = 0;
                    byte[] script = channels[channel];

                    // A channel is finished once its cursor reaches the two trailing offset bytes.
                    // A finished channel is skipped and does not hold the track open.
                    if (intGrid[track][channel] < script.length - 2) {
                        byte type = script[0];

                        byte spawnParam = 0;

                        switch (type) {
                        case 2: /* '\002' */
                            int actorId = (script[2] & 255) + ((script[3] & 255) << 8);

                            actor = findObjectById(actorId);

                            break;

                        case 3: /* '\003' */
                            short spawnKind = (short) ((script[2] & 255) + ((script[3] & 255) << 8));
                            int pendingId;

                            // spawned actors are keyed by kind, track and channel
                            if ((actor = findPendingObjectById(pendingId = (spawnKind << 16) + (track << 8) + channel)) == null) {
                                player2.spawnChild(0, spawnKind, spawnParam, 200);
                                actor = Actor.effectSprite;
                                Actor.effectSprite = null;
                                actor.layer = pendingId;
                                actor.facingLeft = false;
                                addPendingObject(actor);
                            }

                            break;
                        }

                        int pos = intGrid[track][channel];
                        int targetX = 0;
                        int targetY = 0;
                        short targetTick = -1;
                        // Each pass re-reads the key at the cursor. If its tick is still ahead,
                        // the cursor is not moved below, and the same key is parsed again next
                        // tick.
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

                                    // Position events set the target on every tick up to and
                                    // including their key tick, so movement is spread over that
                                    // span.
                                    if (tick <= keyTick) {
                                        targetX = argX;
                                        targetY = argY;

                                        if (cmd == 12) {
                                            // Command 12 gives a point to centre on. Half of the
                                            // 240x320 screen is taken off to get the top-left
                                            // corner.
                                            targetX -= 120;
                                            targetY -= 160;
                                        }

                                        // Camera targets are clamped so the view never leaves the
                                        // map. With mapPixelWidth 1000, x is kept within 0..760.
                                        if (cmd == 11 || cmd == 12) {
                                            if (targetX < 0) {
                                                targetX = 0;
                                            } else if (targetX > mapPixelWidth - 240) {
                                                targetX = mapPixelWidth - 240;
                                            }

                                            if (targetY < 0) {
                                                targetY = 0;
                                            } else if (targetY > mapHeight - 320) {
                                                targetY = mapHeight - 320;
                                            }

                                        }
                                        targetTick = keyTick;
                                    }

                                    // A spawned actor snaps to its first key position on tick 0
                                    // and keeps its bounds size. Bounds 10,20,40,60 moved to
                                    // 100,100 become 100,100,130,140.
                                    if (type == 3 && tick == 0 && keyTick == 0 && actor != null) {
                                        actor.posX = argX;
                                        actor.posY = argY;

                                        if (actor.bounds != null) {
                                            int offsetX = actor.bounds[0] - argX;
                                            int offsetY = actor.bounds[1] - argY;

                                            actor.bounds[0] = argX;
                                            actor.bounds[2] = argX + offsetX;
                                            actor.bounds[1] = argY;
                                            actor.bounds[3] = argY + offsetY;
                                        }

                                    }

                                    break;

                                case 22: /* '\026' */
                                case 32: /* ' ' */
                                case 42: /* '*' */
                                    // Before the key tick, only the one-byte argument is skipped.
                                    if (keyTick > tick) {
                                        pos++;
                                        break;
                                    }

                                    int value;

                                    if ((value = script[pos]) < 0) {
                                        value += 256;
                                    }

                                    // Events aimed at the player are dropped after a failed
                                    // selection, unless hudValues[8] is still above zero.
                                    if (active || actor != player2 || hudValues[8] > 0) {
                                        if (null != actor) {
                                            actor.setState(value);
                                        }
                                    }

                                    pos++;
                                    break;

                                case 23: /* '\027' */
                                case 43: /* '+' */
                                    if (keyTick <= tick) {
                                        value = (script[pos] & 255) + ((script[pos + 1] & 255) << 8) + (script[pos + 2] & 255) << 16 + ((script[pos + 3] & 255) << 24);

                                        if (null != actor) {
                                            actor.flags |= value >> 16;
                                            actor.facingLeft = (actor.flags & 1) != 0;
                                        }

                                    }

                                    pos += 4;
                                    break;

                                case 24: /* '\030' */
                                case 44: /* ',' */
                                    if (keyTick <= tick) {
                                        value = (script[pos] & 255) + ((script[pos + 1] & 255) << 8) + (script[pos + 2] & 255) << 16 + ((script[pos + 3] & 255) << 24);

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

                                    // When 34 to 36 found a linked actor, the effect is not
                                    // applied and the link is cleared for the next event.
                                    if (linkedActor != null) {
                                        linkedActor = null;
                                    } else if (keyTick == tick) {
                                        // Effects fire only on the exact key tick, not on every
                                        // tick before it.
                                        applyEffect(value, arg2, arg3, argCount);
                                    }

                                }

                            }

                        }

                        // The cursor moves past the key only once its tick has been reached.
                        // Otherwise the parse position is discarded.
                        if (keyTick == tick) {
                            intGrid[track][channel] = pos;
                        } else if (keyTick < tick) {
                            intGrid[track][channel] = pos;
                        }

                        if (intGrid[track][channel] < script.length - 2) {
                            finished = 0;
                        } else if (type == 3) {
                            removeActiveObject(actor);
                        }

                        // move the camera or the actor a share of the way to the key position
                        if (targetTick >= 0) {
                            if (type == 1) {
                                // The remaining distance is split over the remaining ticks. 100 px
                                // with keyTick 9 at tick 5 moves 100 / 5 = 20. On the key tick the
                                // divisor is 1, so the target is hit exactly and truncation
                                // leftovers land there.
                                cameraX2 += (targetX - cameraX2) / (targetTick - tick + 1);
                                cameraY += (targetY - cameraY) / (targetTick - tick + 1);
                            } else if (active || actor != player2 || hudValues[8] > 0) {
                                if (actor != null) {
                                    int stepX = (targetX - actor.posX) / (targetTick - tick + 1);
                                    int stepY = (targetY - actor.posY) / (targetTick - tick + 1);

                                    // While the alarm is active, each step is divided by
                                    // alarmTicks with 8 fractional bits. A step of 20 with
                                    // alarmTicks 2 becomes 10.
                                    if (Actor.alarmActive) {
                                        stepX = (stepX << 8) / Actor.alarmTicks >> 8;
                                        stepY = (stepY << 8) / Actor.alarmTicks >> 8;
                                    }

                                    actor.posX += stepX;
                                    actor.posY += stepY;

                                    if (actor.bounds != null) {
                                        actor.bounds[0] += stepX;
                                        actor.bounds[2] += stepX;
                                        actor.bounds[1] += stepY;
                                        actor.bounds[3] += stepY;
                                    }

                                    // Previous bounds move with the actor, so the scripted step is
                                    // not seen as a collision movement.
                                    if (false == actor.isCollisionEmpty()) {
                                        actor.prevBounds[0] += stepX;
                                        actor.prevBounds[2] += stepX;
                                        actor.prevBounds[1] += stepY;
                                        actor.prevBounds[3] += stepY;
                                    }

                                    actor.isTouchedByCursor();
                                }
                            }
                        }
                    }
                }

                // The track stops only when no channel has keys left.
                if (finished != 0) {
                    stopObject(track);
                }
            }
        }
    }

    static final void applyEffect(int effect, int param2, int param3, int paramCount) {
        if (paramCount == 1) {
            return;
        }

        if (paramCount == 2) {
            switch (effect) {
            case 0: /* '\0' */
                ambientLight = 160;
                break;

            case 2: /* '\002' */
            case 1: /* '\001' */
                ambientLight = 0;
                break;

            case 3: /* '\003' */
                setGameState(16);
                break;
            }
        }

    }

    static final int getOpcodeLength(int op) {
        return opcodeLengths[op - 100];
    }

    static final int executeOpcode(int op, byte[] scriptData, int pos, int start, int end) {
        int length = getOpcodeLength(op);

        // Arguments are always skipped, but the opcode acts only on its key tick.
        if (start != end) {
            return length;
        }

        switch (op) {
        case 100: /* 'd' */
            short id = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
            pos += 2;
            short param1 = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
            pos += 2;
            short param2 = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
            Actor target;
            (target = findObjectById(id)).applyEffect(param1, param2);
            break;

        case 101: /* 'e' */
            int skipped = 0;
            break;

        case 102: /* 'f' */
            short soundId;

            playSoundB(soundId = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8)));
            break;

        case 104: /* 'h' */
            short shake;

            setShake(shake = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8)));
            break;

        case 105: /* 'i' */
            // choice indexes keyMasks in beginSelection, so only 0 to 8 are valid.
            int choice = scriptData[pos] & 255;
            byte duration = scriptData[pos + 1];

            player2.freezeTicks = 0;
            beginSelection(choice, duration);
            break;

        case 106: /* 'j' */
            short eventId = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
            byte eventArg = scriptData[pos + 2];
            int eventValue = scriptData[pos + 3] & 255;

            // State 60 is the player's state after a failed selection empties hudValues[8]. No
            // script events run in it.
            if (60 != player2.state) {
                Actor.runScriptEvent(eventId, eventArg, eventValue);
            }
            break;
        }
        return length;
    }

    static final void beginSelection(int choice, int duration) {
        if (60 == player2.state) {
            return;
        }

        // Key bit masks, one per selection choice.
        int[] keyMasks = { 1, 2, 16388, 8, 4112, 65568, 8256, 128, 33024 };

        camShakeFrames = duration;
        cameraStep = duration;
        // A negative duration means no time limit. The counter is held at 1 and never counted
        // down.
        if (cameraStep < 0) {
            camShakeFrames = 1;
        }

        holdKeys = keyMasks[choice];

        pauseScripts();

        active = true;
        busy = true;
        // The prompt sprite uses three states per choice: waiting, success (+1) and failure (+2).
        // Choice 2 gives 48, 49 and 50.
        frameTimer = 42 + choice * 3;

        player2.attachChild(14, 13, frameTimer, 302);

        player2.target.facingLeft = false;

        // The prompt sits at the horizontal centre of the 240-wide view, 60 px above the bottom of
        // the 320-high view.
        player2.target.posX = cameraX2 + 120;
        player2.target.posY = cameraY + 260;
    }

    static final void updateSelection() {
        if (frameTimer != -1) {
            if (player2.target != null) {
                // Once the prompt has left its waiting state and its animation ends, it is
                // detached and frameTimer goes back to -1.
                if (player2.target.state != frameTimer) {
                    if (player2.target.isLastFrame()) {
                        frameTimer = -1;
                        player2.detachChild();
                    }
                }
            }
        }

        if (!busy) {
            return;
        }
        // With duration 30, the 30th update brings the counter to 0 and fails the selection.
        if (cameraStep >= 0) {
            camShakeFrames--;
        }

        if (camShakeFrames > 0) {
            if (anyHeld()) {
                if (cameraStep < 0) {
                    // Success needs the wanted keys held and nothing else, except bit 262144,
                    // which is ignored. In untimed mode a wrong key does not fail.
                    if (isHeld(holdKeys) && !isHeld(~(holdKeys | 262144))) {
                        finishSelection(true);
                    }
                } else {
                    if (isHeld(holdKeys) && !isHeld(~(holdKeys | 262144)))
                        finishSelection(true);

                    else if (isHeld(~(holdKeys | 262144))) {
                        finishSelection(false);
                    }
                }
            }
        } else {
            finishSelection(false);
        }
    }

    static final void finishSelection(boolean success) {
        camShakeFrames = 0;
        holdKeys = 0;
        busy = false;

        resumeScripts();

        if (success) {
            player2.target.setState(frameTimer + 1);

            active = true;
        } else {
            playSoundB(17);

            // A failure costs three times the level's charge from hudValues[8].
            int cost = Actor.chargeTable[currentLevel2] * 3;

            hudValues[8] -= cost;

            incrementCounter(3);

            player2.freezeTicks = 10;

            // Running out of hudValues[8] puts the player in state 60. That blocks later
            // selections and script events.
            if (hudValues[8] <= 0) {
                player2.freezeTicks = 10;
                player2.setState(60);

                player2.flags |= 512;
            }

            if (null != player2.target) {
                player2.target.setState(frameTimer + 2);
            }
            active = false;
        }
    }

}
