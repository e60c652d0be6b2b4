/*
 * Builds a small level in GameWorld's static fields before each test, spawns actors from a level
 * blob it packs itself, then steps whole frames and checks the game rules. The rules covered are
 * walking, jumping and walls, hits and kills, touch damage and the lost screen, items, checkpoint
 * save and reload, script triggers and blocking messages. Every test shares GameWorld's statics,
 * so level() resets them, and each test calls spawn() before run() or press().
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Actor's rules on a small level built in memory: a 40x14 map with walls at columns 0 and 39, a
 * floor from row 12 (y 288) and a two-tile wall at column 20; one script track, id 100.
 */
public class ActorTest
{
    /**
     * Key masks for pressKeys; each is a single power of two, so several can be OR-ed into one
     * mask.
     */
    static final int RIGHT = 8192, LEFT = 4096, UP = 16384, FIRE = 65536, SPECIAL = 1024;

    @Before
    public void level() {
        GameWorld.mapWidth = 40;
        GameWorld.mapRows = 14;
        GameWorld.mapPixelWidth = 960;
        GameWorld.mapPixelHeight = 336;
        GameWorld.tileTypes = new byte[40 * 14];
        for (int i = 0; i < GameWorld.tileTypes.length; i++) {
            int c = i % 40;
            // Index i is column + row * 40, so rows 12 and 13 and columns 0 and 39 get type 20 and
            // the rest 0; with 24 px tiles (960 / 40), row 12 starts at y 288.
            GameWorld.tileTypes[i] = (byte) (i / 40 >= 12 || c == 0 || c == 39 ? 20 : 0);
        }
        // Rows 10 and 11 of column 20 span x 480 to 503 and y 240 to 287, a wall standing on the
        // floor that movementAndCollision walks into.
        GameWorld.tileTypes[20 + 10 * 40] = GameWorld.tileTypes[20 + 11 * 40] = 20;
        GameWorld.sprites = new Animation[28];
        // Track 100: one channel without subject, one key at tick 3 with no events.
        GameWorld.loadLevelData(new byte[]{1, 100, 0, 1, 0, 0, 0, 0, 1, 0, 3, 0, 0});
        GameWorld.clearActors();
        GameWorld.clearInput();
        GameWorld.phase = 11;
        GameWorld.frameCounter = 0;
        GameWorld.random = new java.util.Random(1);
        GameWorld.killCount = 0;
        GameWorld.itemUseCount = 0;
        // The tests read index 8 as health and index 9 as power, so the player starts with full
        // health and no power.
        GameWorld.hudValues[8] = GameWorld.getMaxHealth();
        GameWorld.hudValues[9] = 0;
        GameWorld.clearBytes(GameWorld.saveData);
    }

    // Spawns records [type, x, y, id, param] the way a level load does; the first is the player.
    static Actor spawn(int[][] records) {
        // Each record takes 11 bytes: a leading 5, then its five values as little-endian shorts,
        // so x 300 is written as 44, 1.
        byte[] blob = new byte[records.length * 11];
        int n = 0;
        for (int[] r : records) {
            blob[n++] = 5;
            for (int v : r) {
                blob[n++] = (byte) v;
                blob[n++] = (byte) (v >> 8);
            }
        }
        GameWorld.levelBlob = blob;
        GameWorld.createActors(false);
        GameWorld.spawnActors(false);
        GameWorld.playerActor = GameWorld.player;
        return GameWorld.player;
    }

    static void run(int frames) {
        for (int i = 0; i < frames; i++) {
            // One frame advances the counter, then updates the actors, then the input state.
            GameWorld.frameCounter++;
            GameWorld.refreshActors();
            GameWorld.updateInput();
        }
    }

    /**
     * The mask is held for all the given frames and released afterwards, so press(UP, 1) holds
     * jump for exactly one frame.
     */
    static void press(int mask, int frames) {
        GameWorld.pressKeys(mask);
        run(frames);
        GameWorld.releaseKeys(mask);
    }

    /**
     * Scans only the first actorCount slots and skips empty ones; null means no actor of that kind
     * is left, which the tests use to check removal.
     */
    static Actor find(int kind) {
        for (int i = 0; i < GameWorld.actorCount; i++) {
            if (GameWorld.actors[i] != null && GameWorld.actors[i].kind == kind) {
                return GameWorld.actors[i];
            }
        }
        return null;
    }

    @Test
    public void movementAndCollision() {
        Actor p = spawn(new int[][]{{0, 48, 200, 1, 0}});
        run(20);
        assertEquals("falls and lands on the floor", 288, p.posY);
        assertTrue(Actor.onGround);
        press(RIGHT, 10);
        // Ten frames at 5 px move the player from x 48 to 98.
        assertEquals("walks 5 px a frame", 98, p.posX);
        press(RIGHT, 100);
        // The wall's left edge is column 20 * 24 = 480.
        assertTrue("stopped by the wall at column 20", p.hitBox[2] <= 480 && p.posX > 440);
        press(LEFT, 4);
        int x = p.posX;
        press(UP, 1);
        run(3);
        assertTrue("jumps", p.posY < 250 && !Actor.onGround);
        run(30);
        assertEquals("lands again", 288, p.posY);
        // A jump with no side key held keeps the x it started from.
        assertEquals(x, p.posX);
    }

    @Test
    public void hitsAndKills() {
        Actor p = spawn(new int[][]{{0, 100, 288, 1, 0}, {11, 140, 288, 2, 0}, {11, 300, 288, 3, 0}});
        Actor e = find(11);
        e.activity = 2;
        press(FIRE, 3);
        // The assertion implies an enemy starts with 100 health.
        assertEquals("one hit takes the attack strength", 100 - GameWorld.getMaxBonus(), e.health);
        assertTrue(e.isInvulnerable());
        e.health = 1;
        // With health 1, the next hit has to be fatal.
        e.blink = 0;
        run(6);
        press(FIRE, 3);
        assertEquals("a fatal hit starts the death animation", 21, e.state);
        e.activity = 0;
        run(12);
        assertFalse("the dead enemy is removed", e == find(11));
        assertEquals("and counted", 1, GameWorld.killCount);
        // The special lashes at the enemy 200 px away once the player is near and has the power.
        p.posX = 200;
        GameWorld.hudValues[9] = GameWorld.getMaxEnergy();
        press(SPECIAL, 1);
        // The special costs requiredPower() out of the full bar.
        assertEquals("power spent", GameWorld.getMaxEnergy() - Actor.requiredPower(), GameWorld.hudValues[9]);
        run(12);
        assertNull(find(11));
        assertEquals(2, GameWorld.killCount);
    }

    @Test
    public void damageAndLostScreen() {
        // The enemy starts 16 px from the player, close enough to touch on the first frame.
        Actor p = spawn(new int[][]{{0, 100, 288, 1, 0}, {11, 116, 288, 2, 0}});
        run(1);
        assertEquals("a touch costs 40", GameWorld.getMaxHealth() - 40, GameWorld.hudValues[8]);
        run(5);
        assertEquals("then the player blinks, unhurt", GameWorld.getMaxHealth() - 40, GameWorld.hudValues[8]);
        // 10 health is less than the 40 a touch costs, so the next touch kills.
        GameWorld.hudValues[8] = 10;
        p.blink = 0;
        find(11).posX = p.posX;
        run(2);
        assertEquals(60, p.state);
        assertEquals(11, GameWorld.phase);
        run(30);
        assertEquals("the level is lost", 13, GameWorld.phase);
    }

    @Test
    public void items() {
        spawn(new int[][]{{0, 100, 288, 1, 0}, {7, 100, 288, 2, 1}, {7, 110, 288, 3, 0}});
        GameWorld.hudValues[8] = 100;
        run(1);
        assertEquals("item 1 heals 20", 120, GameWorld.hudValues[8]);
        assertEquals("item 0 gives 10 power", 10, GameWorld.hudValues[9]);
        // Two items are picked up, but only one use is counted.
        assertEquals("and is counted", 1, GameWorld.itemUseCount);
        assertNull("both are gone", find(7));
    }

    @Test
    public void checkpointWriteAndReload() {
        Actor p = spawn(new int[][]{{0, 48, 288, 1, 0}, {7, 100, 288, 2, 0}, {9, 160, 288, 3, 5}, {7, 300, 288, 4, 0}});
        // 24 frames at 5 px take the player from 48 to 168, past the checkpoint at 160, whose
        // parameter 5 is saved as a short at offset 24.
        press(RIGHT, 24);
        assertEquals("checkpoint taken", 1, GameWorld.readByte(GameWorld.saveData, 15));
        assertEquals(5, GameWorld.readShort(GameWorld.saveData, 24));
        // Forty more frames reach x 368, past the item at 300.
        press(RIGHT, 40);
        assertNull("the second item is picked up after the checkpoint", find(7));
        GameWorld.enterLevel(true);
        p = GameWorld.player;
        assertEquals("back at the checkpoint", 160, p.posX);
        assertEquals(5, Actor.checkpoint);
        // After the reload the checkpoint keeps status 1, and the item taken before it (x 100)
        // stays gone.
        assertEquals(1, find(9).status);
        Actor item = find(7);
        assertEquals("only the item taken after the checkpoint comes back", 300, item.posX);
        assertEquals(1, GameWorld.itemUseCount);
    }

    @Test
    public void triggerStartsTrack() {
        // The trigger's parameter 100 is the id of the track loaded in level().
        spawn(new int[][]{{0, 48, 288, 1, 0}, {5, 120, 288, 2, 100}});
        assertFalse(GameWorld.isAnyTrackRunning());
        press(RIGHT, 20);
        // A tick count of zero or more marks channel 0 as running.
        assertTrue("reaching the trigger runs track 100", GameWorld.trackTicks[0] >= 0);
        assertEquals(1, find(5).status);
    }

    @Test
    public void messageBlocks() {
        // The message actor sits on the player, so it fires on the first frame.
        spawn(new int[][]{{0, 48, 288, 1, 0}, {10, 48, 288, 2, 3}});
        run(1);
        assertTrue(Actor.isMessageActive() && Actor.messageBlocking);
        assertEquals(512 + 3, Actor.messageBox.param);
        for (int i = 0; i < 6; i++) {
            Actor.messageBox.updateMessage();
        }
        GameWorld.pressKeys(FIRE);
        Actor.messageBox.updateMessage();
        assertFalse("fire closes it", Actor.isMessageActive());
        // The FIRE press that closes the box is consumed and does not reach the player.
        assertFalse("without attacking", GameWorld.isPressed(FIRE));
    }
}
