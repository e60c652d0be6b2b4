import javax.microedition.lcdui.Graphics;

final class Actor
{
    static Actor activeUnit, attachedActor, bossActor, cameraTarget, effectSprite, focused, focusTarget;
    static Actor grabTarget, hitTarget, pushTarget, linkSource, linkTarget, messageBox, session, sharedData;
    static boolean alarmActive, debugView, eventActive, followEnabled, instantFollow, linkActive;
    static boolean messageBlocking, onGround, resumePending;
    static int alarmTicks, checkpoint, eventCount, eventTimer, linkIndex, linkX, linkY, spawnCount;
    static int[] chargeTable = new int[8];
    static int[] spriteSetOfType = new int[0];
    static Graphics graphics;

    int accelX, accelY, activity, animDelay, animStep, animTick, bounceState, contactSide, counter;
    int currentFrame, deathState, layer, flags, freezeTicks, gaugeMax, gaugeValue, group, health;
    int id, kind, nextId, param, phase, posX, posY, slot, speedX, speedY, state, status, subState, worldX;
    int[] bounds, prevBounds;
    boolean facingLeft;
    Animation animation;
    Actor carried, effect, target, underlay;

    static Actor create(int kind) { return new Actor(); }
    static void drawBar(Graphics g, int value, int max, int x, int y, int w, int h, int frame, int fill) {}
    static void drawPlayerHealth(Graphics g) {}
    static boolean hasSession() { return false; }
    static boolean isCameraCentered() { return false; }
    static boolean isMessageActive() { return false; }
    static boolean rectsOverlap(int[] a, int[] b) { return false; }
    static void releaseAll() {}
    static int requiredPower() { return 0; }
    static void resetAll() {}
    static void resetShared() {}
    static void runScriptEvent(int event, int arg, int value) {}

    void advanceFrame() {}
    void applyEffect(int p1, int p2) {}
    void attachChild(int kind, int a, int state, int layer) {}
    void destroy() {}
    void detachChild() {}
    void draw() {}
    void draw(int x, int y) {}
    void finish(boolean done) {}
    int getMaxHp() { return 1; }
    void init(short[] record) {}
    boolean isActive() { return false; }
    boolean isCollisionEmpty() { return true; }
    boolean isFinished() { return false; }
    boolean isHidden() { return false; }
    boolean isInvulnerable() { return false; }
    boolean isLastFrame() { return true; }
    boolean isPersistent() { return false; }
    boolean isTouchedByCursor() { return false; }
    boolean isVisible() { return true; }
    void knockback(int dx, int dy) {}
    void onHit() {}
    void paint(Graphics g) {}
    void playFrame(int x, int y, int z) {}
    void release() {}
    void setState(int state) {}
    void setup(short[] record) {}
    void spawnChild(int a, int kind, int param, int layer) {}
    void update() {}
    void updateBounds() {}
    void updateMessage() {}
}
