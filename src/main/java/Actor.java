import javax.microedition.lcdui.Graphics;

/**
 * A game object: the player, enemies, items, triggers, effects, the prompt and the message box.
 *
 * Level object record, the 16-bit values that spawnActors hands to init and setup:
 *   [0] type, which becomes kind; [1] x and [2] y, the bottom centre in world pixels (the top-left
 *   corner for type 30); [3] id, the subject id of script channels (findObjectById); [4] param:
 *   track id for types 5 and 6, item number for 7 (0 power, 1 health), checkpoint number for 9,
 *   entry of the level's string table for 10, focus mode for 30 (0, 1, 2, 4, 5).
 *   Type 30 takes two more values, [5] width and [6] height (in modes 0 and 2 they are also the
 *   player's place in the view); type 4 needs 12 values, [11] picking its sprite set. Every
 *   record must hold at least 5 values: the array is reused, so missing values are stale.
 * Kinds: 0 player, 4 scenery under the map, 5 track trigger, 6 skippable track trigger, 7 item,
 *   8 menu effect, 9 checkpoint, 10 sign, 11 walker enemy, 12 message box, 13 hit spark,
 *   14 selection prompt, 23 heavy enemy, 30 focus area, 33 breakable block (placed on the bottom
 *   centre of a tile, which it makes solid), 10234 display only.
 * Player states: 0 stand, 1 walk, 2 air, 4 attack, 5 hurt, 60 knocked out, 80 special, then the
 *   aim states 206 to 214 of faceTowards. Enemy states: 1 walk, 21 and 79 dying. A state is also
 *   the animation number; a set without that animation shows animation 0.
 */
final class Actor
{
    static Actor activeUnit, attachedActor, bossActor, cameraTarget, spawnedChild, focused, focusTarget;
    static Actor grabTarget, hitTarget, pushTarget, linkSource, linkTarget, messageBox, session, sharedData;
    static boolean slowMovesActive, debugView, eventActive, followEnabled, instantFollow, linkActive;
    static boolean messageBlocking, onGround, resumePending;
    static int slowDivisor = 1, checkpoint, eventCount, eventTimer, linkIndex, linkX, linkY, spawnCount;
    // Health charge per mode; a failed selection costs three times this.
    static int[] chargeTable = {10, 15, 20, 25, 30, 35, 40, 50};
    // Sprite set per object type, -1 for none. Type 4 is picked by its record
    // (markNeededSpriteSets).
    static int[] spriteSetOfType = {0, -1, -1, -1, -1, -1, -1, 9, -1, 14, 14, 3, -1, 14, 13, -1, -1,
            -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, 14};
    static Graphics graphics;

    // Key masks: left or 4, right or 6, up or 2, fire or 5, '0' or '#'.
    private static final int LEFT = 4112, RIGHT = 8256, JUMP = 0x4004, FIRE = 65568, SPECIAL = 1025;
    private static final int WALK = 5, JUMP_SPEED = 18, GRAVITY = 2, MAX_FALL = 16;
    private static final int[] frameBox = new int[4];

    int accelX, accelY, activity, animDelay = 1, animStep = 1, animTick, bounceState, animTimer, counter;
    int currentFrame, deathState, layer = 50, flags, freezeTicks, gaugeMax, gaugeValue, group, health;
    int id, kind, nextId, param, phase, posX, posY, slot = -98, speedX, speedY, state, status, subState, prevPosX;
    // Ticks left of invulnerability, shown by blinking.
    int blink;
    int[] bounds = new int[4], hitBox = new int[4];
    boolean facingLeft;
    Animation animation;
    Actor carried, effect, target, underlay;

    static Actor create(int kind) {
        Actor actor = new Actor();
        actor.kind = kind;
        actor.animation = sprite(kind);
        actor.health = actor.getMaxHp();
        return actor;
    }

    private static Animation sprite(int kind) {
        return kind >= 0 && kind < spriteSetOfType.length ? GameWorld.getSprite(spriteSetOfType[kind]) : null;
    }

    // value against max as a bar of w by h, centred on x.
    static void drawBar(Graphics g, int value, int max, int x, int y, int w, int h, int frameColour, int fillColour) {
        if (g == null || max <= 0) {
            return;
        }
        x -= w >> 1;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(fillColour);
        g.fillRect(x + 1, y + 1, (w - 2) * Math.max(0, Math.min(value, max)) / max, h - 2);
        g.setColor(frameColour);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // A small bar over the player while it blinks after a hit; the HUD shows the rest of the time.
    static void drawPlayerHealth(Graphics g) {
        Actor player = GameWorld.player;
        if (player != null && player.blink > 0) {
            drawBar(g, GameWorld.hudValues[8], GameWorld.getMaxHealth(), player.posX - GameWorld.cameraX,
                    player.bounds[1] - GameWorld.cameraY - 8, 30, 4, 0xEEEEEE, 0xFF0000);
        }
    }

    static boolean hasSession() { return session != null; }

    // Keeps the view easing while the player and a boss are framed together.
    static boolean isCameraCentered() { return cameraTarget != null && cameraTarget == bossActor; }

    static boolean isMessageActive() { return messageBox != null; }

    static boolean rectsOverlap(int[] a, int[] b) {
        return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static void releaseAll() {
        resetAll();
        graphics = null;
    }

    // Power the special attack needs on top of the table's skill cost.
    static int requiredPower() { return GameWorld.getMaxEnergy() >> 1; }

    static void resetAll() {
        resetShared();
        debugView = false;
        resumePending = false;
        sharedData = null;
        spawnCount = 0;
    }

    static void resetShared() {
        activeUnit = attachedActor = bossActor = cameraTarget = spawnedChild = focused = focusTarget = null;
        grabTarget = hitTarget = pushTarget = linkSource = linkTarget = messageBox = session = null;
        slowMovesActive = eventActive = followEnabled = instantFollow = linkActive = messageBlocking = onGround = false;
        slowDivisor = 1;
        checkpoint = eventCount = eventTimer = linkX = linkY = 0;
        linkIndex = -1;
    }

    /**
     * Script opcode 106. Event 1 shows entry value of the level's string table (blocking when arg
     * is not 0), 2 slows scripted moves by arg while value is not 0, 3 sets followEnabled from
     * value and instantFollow from arg, 4 gives item value.
     */
    static void runScriptEvent(int event, int arg, int value) {
        switch (event) {
            case 1:
                showMessage(512 * (1 + GameWorld.currentLevel) + value, arg != 0);
                break;
            case 2:
                slowMovesActive = value != 0;
                slowDivisor = arg > 0 ? arg : 1;
                break;
            case 3:
                followEnabled = value != 0;
                instantFollow = arg != 0;
                break;
            case 4:
                GameWorld.applyItemBonus(value & 1);
                break;
        }
    }

    private static void showMessage(int textId, boolean blocking) {
        messageBox = session = create(12);
        messageBox.param = textId;
        messageBlocking = blocking;
    }

    // Loses health to an enemy's touch, unless blinking, knocked out or played by a script.
    private static void hurtPlayer(int damage, int fromX) {
        Actor player = GameWorld.player;
        if (player == null || player.blink > 0 || GameWorld.hudValues[8] <= 0 || player.puppet()) {
            return;
        }
        GameWorld.hudValues[8] -= damage;
        player.blink = 24;
        player.freezeTicks = 6;
        player.speedX = player.posX < fromX ? -6 : 6;
        player.speedY = -8;
        player.setState(5);
    }

    /**
     * Writes what enterLevel(true) reads: save bytes 15 to 38, the kill and item counters, and
     * every object's slot (-99 for removed ones).
     */
    private static void saveCheckpoint(Actor at) {
        byte[] save = GameWorld.saveData;
        checkpoint = at.param;
        GameWorld.writeShort(save, 15, (short) 1);
        GameWorld.writeShort(save, 16, (short) at.posX);
        GameWorld.writeShort(save, 18, (short) at.posY);
        GameWorld.writeShort(save, 20, (short) (GameWorld.player.facingLeft ? 1 : 0));
        GameWorld.writeShort(save, 22, (short) GameWorld.difficulty);
        GameWorld.writeShort(save, 24, (short) checkpoint);
        GameWorld.writeShort(save, 32, (short) GameWorld.runCounters[0]);
        GameWorld.writeShort(save, 34, (short) GameWorld.runCounters[3]);
        GameWorld.writeShort(save, 36, (short) (GameWorld.runCounters[2] / 1000));
        GameWorld.writeShort(save, 38, (short) GameWorld.runCounters[4]);
        GameWorld.checkpointItemUses = GameWorld.itemUseCount;
        GameWorld.checkpointKillCount = GameWorld.killCount;
        for (int i = 0; i < 600; i++) {
            if (GameWorld.actorFlags[i] == -99) {
                GameWorld.savedObjectBuf[i * 16] = -99;
            }
        }
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor actor = GameWorld.actors[i];
            if (actor != null && actor.slot >= 0 && actor.isPersistent()) {
                GameWorld.saveActorState(actor, actor.slot);
            }
        }
    }

    void advanceFrame() {
        if (++animTimer < animDelay) {
            return;
        }
        animTimer = 0;
        currentFrame += animStep;
        if (currentFrame >= frameCount()) {
            currentFrame = 0;
        }
    }

    /**
     * Script opcode 100. Effect 0 sets activity (2 stops updates), 1 takes value health (enemies die
     * of it; the player's is hudValues[8]), 2 makes this the camera target (value not 0) or drops it,
     * 3 shows a child of kind value.
     */
    void applyEffect(int effectType, int value) {
        switch (effectType) {
            case 0:
                activity = value;
                break;
            case 1:
                if (kind == 0) {
                    GameWorld.hudValues[8] -= value;
                } else if ((health -= value) <= 0 && deathState == 0 && (kind == 11 || kind == 23)) {
                    GameWorld.killActor(this);
                }
                break;
            case 2:
                cameraTarget = value != 0 ? this : null;
                break;
            case 3:
                spawnChild(0, value, 0, layer + 1);
                effect = spawnedChild;
                spawnedChild = null;
                break;
        }
    }

    // Attaches a child of kind drawn from sprite set `set` in state `state` on `layer` as target.
    void attachChild(int kind, int set, int state, int layer) {
        target = create(kind);
        target.animation = GameWorld.getSprite(set);
        target.setState(state);
        target.layer = layer;
        target.posX = posX;
        target.posY = posY;
    }

    // Removes this from the level at once, without a death animation.
    void destroy() {
        GameWorld.removeActor(this);
        deathState = 3;
    }

    void detachChild() {
        target = null;
        if (cameraTarget == this) {
            cameraTarget = null;
        }
    }

    void draw() {
        if (animTick != GameWorld.frameCounter && !GameWorld.freezeAnimations) {
            animTick = GameWorld.frameCounter;
            advanceFrame();
        }
        draw(GameWorld.cameraX, GameWorld.cameraY);
        if (kind == 0) {
            GameWorld.drawTrail(GameWorld.cameraX, GameWorld.cameraY);
        }
        if (debugView && graphics != null) {
            graphics.setColor(0xFF0000);
            graphics.drawRect(hitBox[0] - GameWorld.cameraX, hitBox[1] - GameWorld.cameraY,
                    hitBox[2] - hitBox[0], hitBox[3] - hitBox[1]);
        }
    }

    // Draws the current frame at the position less the offset, without advancing. The player wears
    // the chosen outfit's palette.
    void draw(int x, int y) {
        if (graphics != null && animation != null && (blink & 2) == 0) {
            if (kind == 0) {
                animation.setVariant(GameWorld.outfit);
            }
            animation.drawFrame(graphics, anim(), currentFrame, posX - x, posY - y, facingLeft ? 1 : 0, 0, 0);
        }
    }

    // Ends the message: done closes it, otherwise it only stops blocking and times out.
    void finish(boolean done) {
        if (!done) {
            messageBlocking = false;
            return;
        }
        if (messageBox == this) {
            messageBox = null;
        }
        if (session == this) {
            session = null;
        }
    }

    int getMaxHp() {
        switch (kind) {
            case 11:
                return 100;
            case 23:
                return 400;
            case 33:
                return 60;
            default:
                return 1;
        }
    }

    void init(short[] record) {
        kind = record[0];
        posX = record[1];
        posY = record[2];
        id = record[3];
        param = record[4];
        state = kind == 11 || kind == 23 ? 1 : 0;
        nextId = kind == 30 ? param : 0;
        if (kind == 30) {
            hitBox[0] = posX;
            hitBox[1] = posY;
            hitBox[2] = posX + record[5];
            hitBox[3] = posY + record[6];
        } else if (kind == 4) {
            group = record[11];
        }
    }

    boolean isActive() { return deathState == 0 && activity < 2; }

    boolean isCollisionEmpty() {
        return hitBox == null || hitBox[2] <= hitBox[0] || hitBox[3] <= hitBox[1];
    }

    boolean isFinished() { return deathState != 0; }

    // A heavy enemy's bar stays hidden until it has met the player.
    boolean isHidden() { return status == 0 || !isVisible(); }

    boolean isInvulnerable() { return blink > 0 || deathState != 0; }

    boolean isLastFrame() { return currentFrame >= frameCount() - 1; }

    // Every level object keeps its 16-byte slot; only the player has none.
    boolean isPersistent() { return kind != 0; }

    // Called after a scripted move: the boxes follow the position, and the result tells whether
    // this touches the player there.
    boolean touchesPlayerAfterMove() {
        updateBounds();
        return touchesPlayer();
    }

    // Drawn only with a sprite, without flag 128 and near the view.
    boolean isVisible() {
        return (flags & 128) == 0 && animation != null && deathState != 3
                && bounds[2] > GameWorld.cameraX - 32 && bounds[0] < GameWorld.cameraX + 272
                && bounds[3] > GameWorld.cameraY - 32 && bounds[1] < GameWorld.cameraY + 352;
    }

    // Pushed away from the player by dx per frame and up by dy; stunned and blinking meanwhile.
    void knockback(int dx, int dy) {
        Actor player = GameWorld.player;
        speedX = player != null && player.posX > posX ? -dx : dx;
        speedY = -dy;
        freezeTicks = 8;
        blink = 8;
    }

    // A breakable block loses the player's attack strength and opens its tile when broken.
    void onHit() {
        if (blink > 0) {
            return;
        }
        blink = 6;
        if ((health -= GameWorld.getMaxBonus()) <= 0) {
            if (kind == 33) {
                GameWorld.setTile(posX / 24, (posY - 1) / 24, 0);
            }
            destroy();
        }
    }

    // The message box: a framed panel at the bottom of the screen.
    void paint(Graphics g) {
        if (g == null) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0x101030);
        g.fillRect(8, 226, 224, 86);
        g.setColor(0xFFFFFF);
        g.drawRect(8, 226, 223, 85);
        if (GameWorld.font != null) {
            GameWorld.font.setVariant(0);
            GameWorld.font.drawWrappedString(g, GameWorld.getString(param), 120, 234, Graphics.HCENTER | Graphics.TOP, 208);
        }
    }

    // Draws at screen x, y (extraFlags adds draw flags) and advances.
    void playFrame(int x, int y, int extraFlags) {
        if (graphics != null && animation != null) {
            animation.drawFrame(graphics, anim(), currentFrame, x, y, extraFlags | (facingLeft ? 1 : 0), 0, 0);
        }
        advanceFrame();
    }

    void release() {
        deathState = 3;
        if (cameraTarget == this) {
            cameraTarget = null;
        }
        if (bossActor == this) {
            bossActor = null;
        }
        if (focused == this) {
            focused = null;
        }
        if (hitTarget == this) {
            hitTarget = null;
        }
        target = effect = carried = underlay = null;
    }

    void setState(int state) {
        this.state = state;
        currentFrame = 0;
        animTimer = 0;
        animStep = 1;
        animDelay = 1;
    }

    void setup(short[] record) {
        animation = kind == 4 ? GameWorld.getSprite(group == 1 ? 26 : group == 2 ? 27 : 2) : sprite(kind);
        health = getMaxHp();
        layer = kind == 0 ? 60 : kind == 4 ? 5 : kind == 11 || kind == 23 ? 50 : 40;
        setState(state);
        updateBounds();
        if (kind == 33) {
            GameWorld.setTile(posX / 24, (posY - 1) / 24, 20);
        }
    }

    // Makes a child of kind at this position in `state` on `layer`; it is handed over in
    // spawnedChild.
    void spawnChild(int state, int kind, int param, int layer) {
        Actor child = create(kind);
        child.posX = posX;
        child.posY = posY;
        child.param = param;
        child.layer = layer;
        child.facingLeft = facingLeft;
        child.setState(state);
        child.updateBounds();
        spawnedChild = child;
        spawnCount++;
    }

    void update() {
        animTick = GameWorld.frameCounter;
        advanceFrame();
        if (blink > 0) {
            blink--;
        }
        if (effect != null && effect.deathState != 0) {
            effect = null;
        }
        switch (kind) {
            case 0:
                updatePlayer();
                break;
            case 11:
            case 23:
                updateEnemy();
                break;
            case 13:
                if (++counter > 4 && isLastFrame()) {
                    deathState = 3;
                }
                break;
            case 14:
                posX = GameWorld.cameraX + 120;
                posY = GameWorld.cameraY + 260;
                break;
            case 30:
                updateArea();
                return;
            default:
                if (deathState == 0 && touchesPlayer()) {
                    touched();
                }
        }
        updateBounds();
    }

    // bounds follow the frame's box, hitBox (the collision box) the kind's size.
    void updateBounds() {
        if (kind == 30) {
            return;
        }
        int halfWidth = size(false);
        hitBox[0] = posX - halfWidth;
        hitBox[1] = posY - size(true);
        hitBox[2] = posX + halfWidth;
        hitBox[3] = posY;
        frameBox[0] = frameBox[1] = frameBox[2] = frameBox[3] = 0;
        try {
            animation.getFrameBounds(frameBox, anim(), currentFrame, -1, facingLeft ? 1 : 0);
        } catch (RuntimeException e) {
        }
        if (frameBox[2] > frameBox[0]) {
            bounds[0] = posX + frameBox[0];
            bounds[1] = posY + frameBox[1];
            bounds[2] = posX + frameBox[2];
            bounds[3] = posY + frameBox[3];
        } else {
            System.arraycopy(hitBox, 0, bounds, 0, 4);
        }
    }

    // Only a blocking message is updated by the game; the player's update runs the others.
    void updateMessage() {
        if (messageBlocking ? ++counter > 4 && GameWorld.isHeld(FIRE | 131072) : ++counter > 60) {
            GameWorld.releaseMask(FIRE | 131072);
            finish(true);
        }
    }

    // The animation drawn for the state: the state itself, or 0 when the set lacks it.
    private int anim() {
        return frames(state) > 0 ? state : 0;
    }

    private int frames(int anim) {
        try {
            return animation == null ? 0 : animation.getFrameCount(anim);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private int frameCount() {
        int count = frames(anim());
        return count > 0 ? count : 1;
    }

    // A running track plays the actors whose flag 512 it cleared; they do nothing of their own.
    private boolean puppet() {
        return (flags & 512) == 0 && GameWorld.isAnyTrackRunning();
    }

    // Collision box half width, or its height.
    private int size(boolean height) {
        switch (kind) {
            case 0:
                return height ? 44 : 10;
            case 11:
                return height ? 40 : 12;
            case 23:
                return height ? 64 : 20;
            case 5:
            case 6:
                return height ? posY : 12;
            case 9:
                return height ? 48 : 10;
            default:
                return height ? 24 : 12;
        }
    }

    private boolean touchesPlayer() {
        Actor player = GameWorld.player;
        return player != null && player != this && GameWorld.hudValues[8] > 0 && rectsOverlap(hitBox, player.hitBox);
    }

    private void touched() {
        switch (kind) {
            case 5:
            case 6:
                if (status == 0) {
                    status = 1;
                    GameWorld.startTrackWithFlag(GameWorld.findTrackIndex(param), kind == 6);
                }
                break;
            case 7:
                GameWorld.applyItemBonus(param & 1);
                destroy();
                break;
            case 9:
                if (status == 0) {
                    status = 1;
                    setState(1);
                    saveCheckpoint(this);
                }
                break;
            case 10:
                if (status == 0) {
                    status = 1;
                    showMessage(512 * (1 + GameWorld.currentLevel) + param, true);
                }
                break;
        }
    }

    // Moves the collision box by dx against the map; false when a wall cut the move short.
    private boolean moveX(int dx) {
        if (dx == 0) {
            return true;
        }
        int halfWidth = size(false);
        int top = posY - size(true);
        int edge = dx > 0 ? posX + halfWidth - 1 : posX - halfWidth;
        int to = edge + dx;
        for (int y = posY - 1; ; y -= 20) {
            if (y < top) {
                y = top;
            }
            int stop = GameWorld.findBlockX(edge, to, y);
            if (dx > 0 ? stop < to : stop > to) {
                to = stop;
            }
            if (y == top) {
                break;
            }
        }
        posX += to - edge;
        return to == edge + dx;
    }

    private boolean moveY(int dy) {
        if (dy == 0) {
            return true;
        }
        int halfWidth = size(false);
        int edge = dy > 0 ? posY - 1 : posY - size(true);
        int to = edge + dy;
        for (int x = posX - halfWidth; ; x += 20) {
            if (x > posX + halfWidth - 1) {
                x = posX + halfWidth - 1;
            }
            int stop = GameWorld.findBlockY(edge, to, x);
            if (dy > 0 ? stop < to : stop > to) {
                to = stop;
            }
            if (x == posX + halfWidth - 1) {
                break;
            }
        }
        posY += to - edge;
        return to == edge + dy;
    }

    // Gravity and the vertical move; true when standing on something.
    private boolean fall() {
        if (speedY < MAX_FALL) {
            speedY += GRAVITY;
        }
        if (moveY(speedY)) {
            return false;
        }
        boolean landed = speedY > 0;
        speedY = 0;
        return landed;
    }

    private void updatePlayer() {
        int[] hud = GameWorld.hudValues;
        prevPosX = posX;
        if (messageBox != null && !messageBlocking) {
            messageBox.updateMessage();
        }
        // Out of health, or fallen out of the map: knocked out, then the level is lost once no
        // track runs.
        if (hud[8] <= 0 || posY >= GameWorld.mapPixelHeight) {
            hud[8] = 0;
            if (state != 60) {
                setState(60);
                counter = 0;
                speedX = 0;
            }
            if (++counter > 24 && !GameWorld.isAnyTrackRunning()) {
                GameWorld.changeScreen(13);
            }
            onGround = fall();
            return;
        }
        GameWorld.regenerateEnergy();
        if (puppet()) {
            return;
        }
        if (freezeTicks > 0) {
            freezeTicks--;
        } else if (state == 4 || state == 80 || state >= 197 && state <= 214) {
            attack();
        } else {
            control();
        }
        if (!moveX(speedX)) {
            speedX = 0;
        }
        onGround = fall();
        if (freezeTicks == 0 && (state < 3 || state == 5)) {
            int newState = !onGround ? 2 : speedX != 0 ? 1 : 0;
            if (newState != state) {
                setState(newState);
            }
        }
    }

    private void control() {
        speedX = GameWorld.isPressed(LEFT) ? -WALK : GameWorld.isPressed(RIGHT) ? WALK : 0;
        if (speedX != 0) {
            facingLeft = speedX < 0;
        }
        if (onGround && GameWorld.isPressed(JUMP)) {
            GameWorld.releaseMask(JUMP);
            speedY = -JUMP_SPEED;
        }
        if (GameWorld.isPressed(FIRE)) {
            GameWorld.releaseMask(FIRE);
            setState(4);
            counter = 0;
        } else if (GameWorld.isPressed(SPECIAL)) {
            GameWorld.releaseMask(SPECIAL);
            setState(80);
            if (GameWorld.canUseSkill() && GameWorld.hudValues[9] >= requiredPower()) {
                GameWorld.consumeSkill();
                GameWorld.hudValues[9] -= requiredPower();
                counter = 0;
                special();
            } else {
                setState(0);
            }
        }
    }

    // The attack strikes on its second tick; the special strikes when it starts.
    private void attack() {
        if (onGround) {
            speedX = 0;
        }
        if (++counter == 2 && state == 4) {
            int left = facingLeft ? posX - 46 : posX + 10;
            strike(new int[]{left, posY - 40, left + 36, posY - 8});
        }
        if (counter >= (state == 4 ? 6 : 8)) {
            setState(0);
        }
    }

    // Hurts the enemies in the box by the attack strength and breaks blocks; a fatal hit kills.
    private void strike(int[] hitBox) {
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor victim = GameWorld.actors[i];
            if (victim == null || victim.health <= 0 || !rectsOverlap(hitBox, victim.hitBox)) {
                continue;
            }
            if (victim.kind == 33) {
                victim.onHit();
            } else if ((victim.kind == 11 || victim.kind == 23) && !victim.isInvulnerable()) {
                victim.status = 1;
                cameraTarget = focused = hitTarget = victim;
                if ((victim.health -= GameWorld.getMaxBonus()) <= 0) {
                    GameWorld.killActor(victim);
                } else {
                    GameWorld.knockBackRandomly(victim, 1);
                    victim.spawnChild(0, 13, 0, victim.layer + 1);
                    victim.effect = spawnedChild;
                    victim.effect.posY -= 20;
                    spawnedChild = null;
                }
            }
        }
    }

    // Lashes at the nearest enemy within 160 px (or straight ahead) and kills what the lash's end
    // touches.
    private void special() {
        int targetX = posX + (facingLeft ? -120 : 120);
        int targetY = posY - 24;
        int bestDistance = 160;
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor enemy = GameWorld.actors[i];
            if (enemy != null && (enemy.kind == 11 || enemy.kind == 23) && enemy.health > 0) {
                int distance = GameWorld.approxDistance(enemy.posX - posX, enemy.posY - posY);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    targetX = enemy.posX;
                    targetY = enemy.hitBox[1] + enemy.hitBox[3] >> 1;
                }
            }
        }
        GameWorld.faceTowards(targetX, targetY, false, true);
        GameWorld.startTrail(posX, posY - 24, targetX, targetY, 6);
        GameWorld.countHits(new int[]{targetX - 16, targetY - 16, targetX + 16, targetY + 16});
    }

    private void updateEnemy() {
        Actor player = GameWorld.player;
        if (deathState != 0) {
            // The death animation plays out, then removeActor counts the kill.
            if (++counter > 8 && isLastFrame()) {
                destroy();
            }
            return;
        }
        if (player == null || puppet()) {
            return;
        }
        if (freezeTicks > 0) {
            freezeTicks--;
        }
        int dx = player.posX - posX;
        boolean near = GameWorld.approxDistance(dx, player.posY - posY) < (kind == 23 ? 240 : 160);
        boolean grounded = fall();
        if (phase == 2) {
            // Knocked back by knockBackRandomly: slides until the push is spent or a wall stops it.
            if (!moveX(speedX) || speedX == 0) {
                phase = 0;
            }
            speedX -= speedX > 0 ? 1 : speedX < 0 ? -1 : 0;
        } else if (freezeTicks == 0) {
            if (near) {
                facingLeft = dx < 0;
            }
            int step = near ? (kind == 23 ? 2 : 3) : 1;
            step = facingLeft ? -step : step;
            int aheadX = posX + step + (facingLeft ? -size(false) : size(false) - 1);
            // Walkers turn at walls and ledges; a chasing one only stops there.
            if (grounded && GameWorld.getTile(aheadX / 24, posY / 24) < 12 || !moveX(step)) {
                if (!near) {
                    facingLeft = !facingLeft;
                }
            }
        }
        if (kind == 23 && near) {
            status = 1;
            cameraTarget = bossActor = this;
        }
        updateBounds();
        if (touchesPlayer()) {
            hurtPlayer(kind == 23 ? 80 : 40, posX);
        }
    }

    // A focus area holds the camera while the player is inside; modes 1 and 4 hold it until no
    // enemy is left inside and then end.
    private void updateArea() {
        if (deathState != 0) {
            return;
        }
        if (GameWorld.focusArea != this) {
            if (GameWorld.focusArea == null && touchesPlayer()) {
                GameWorld.setFocusArea(this);
            }
            return;
        }
        boolean arena = nextId == 1 || nextId == 4;
        boolean hold = false;
        for (int i = 0; arena && i < GameWorld.actorCount; i++) {
            Actor other = GameWorld.actors[i];
            hold |= other != null && (other.kind == 11 || other.kind == 23) && other.health > 0
                    && other.posX >= hitBox[0] && other.posX < hitBox[2] && other.posY > hitBox[1] && other.posY <= hitBox[3];
        }
        if (arena ? !hold : !touchesPlayer()) {
            GameWorld.releaseFocusArea();
            if (arena) {
                deathState = 3;
            }
        }
    }
}
