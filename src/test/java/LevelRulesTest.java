/*
 * Reads the level packs straight from the resource files and checks their layout against what
 * GameWorld's loaders read. It then builds level 0 in GameWorld's static fields, to run its
 * scripts update by update without an emulator. pack splits one file into entries, and level0
 * feeds them to the loaders in the order they need. The tests share GameWorld's statics, so each
 * script test calls level0 first, and the score test sets the fields it checks before calling
 * updateScore.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;

/** The level packs as loadMap, spawnActors and loadLevelData read them, and the rules they rest on. */
public class LevelRulesTest
{
    // The entries of src/main/resources/lvL.bin: a count, big-endian end offsets, the slots.
    static byte[][] pack(int level) throws Exception {
        byte[] d = Files.readAllBytes(Paths.get("src/main/resources/lv" + level + ".bin"));
        // The first byte is the entry count. It is a signed byte, so counts up to 127 are read.
        byte[][] e = new byte[d[0]][];
        // Entry data starts after the count byte and one 4-byte offset per entry, which for 8
        // entries is byte 33. Each entry ends where the next one begins.
        for (int i = 0, start = 1 + 4 * e.length; i < e.length; i++) {
            // ByteBuffer reads big-endian by default, as the offsets are stored, and they are
            // absolute positions in the file.
            int end = ByteBuffer.wrap(d, 1 + 4 * i, 4).getInt();
            e[i] = Arrays.copyOfRange(d, start, end);
            start = end;
        }
        return e;
    }

    /**
     * Unsigned 16-bit little-endian value, unlike the offsets: bytes 0x40 0x00 read as 64.
     */
    static int u16(byte[] b, int at) { return (b[at] & 255) | (b[at + 1] & 255) << 8; }

    @Test
    public void eachLevelPackHoldsWhatItsReadersRead() throws Exception {
        // Entries 2 and 5 both hold width and height. Entries 1 and 4 hold one byte per tile, and
        // entry 6 holds one byte per four tiles, rounded up. For level 0's 64 × 14 map that is 896
        // bytes and (896 + 3) / 4 = 224.
        for (int level = 0; level < 8; level++) {
            byte[][] e = pack(level);
            assertEquals(8, e.length);
            assertEquals("a size entry is read as two u16", 4, e[2].length);
            assertArrayEquals(e[2], e[5]);
            int w = u16(e[2], 0), h = u16(e[2], 2);
            assertTrue(w >= 10 && h >= 14);
            assertEquals(w * h, e[1].length);
            assertEquals(w * h, e[4].length);
            assertEquals((w * h + 3) / 4, e[6].length);
            assertEquals(0, e[3].length);
            int[] count = new int[40];
            int items = 0, first = -1;
            // Each record is a length byte n followed by n 16-bit values, so the next one starts 1
            // + 2n bytes on. The kind is the first value, and a kind-7 item's type is the fifth,
            // at byte 9.
            for (int at = 0; at < e[0].length; at += 1 + 2 * e[0][at]) {
                // A length of at least 5 also keeps the walk moving, because a zero length would
                // never advance at.
                assertTrue(e[0][at] >= 5 && e[0][at] <= 20);
                int kind = u16(e[0], at + 1);
                first = first < 0 ? kind : first;
                count[kind]++;
                // Sets the bit of each kind-7 item's type, so 3 means items of types 0 and 1
                // appear and no others.
                items |= kind == 7 ? 1 << u16(e[0], at + 9) : 0;
            }
            assertEquals("the player comes first", 0, first);
            assertEquals(3, items);
            boolean boss = GameWorld.isBonusLevel(level);
            for (int kind : new int[] {5, 6, 9, 10, 11, 23, 30})
                assertTrue(level + ": kind " + kind, count[kind] >= (kind == 30 ? boss ? 1 : 0 : 1));
            assertEquals(boss ? 2 : 1, count[23]);
            GameWorld.loadLevelData(e[7]);
            // Tracks 100 to 103 must be findable once the level's track entry is loaded.
            for (int track = 100; track <= 103; track++) assertTrue(GameWorld.findTrackIndex(track) >= 0);
        }
    }

    /**
     * Builds level 0 directly in GameWorld: a 64 × 14 tile map with 24-pixel tiles, its tile
     * types, actor records and tracks, and full health.
     */
    static void level0() throws Exception {
        byte[][] e = pack(0);
        GameWorld.tileTypes = e[1];
        GameWorld.mapWidth = 64;
        GameWorld.mapRows = 14;
        GameWorld.mapPixelWidth = 64 * 24;
        GameWorld.mapPixelHeight = 14 * 24;
        GameWorld.sprites = new Animation[28];
        GameWorld.levelBlob = e[0];
        GameWorld.loadLevelData(e[7]); // clearActors resets the tracks, spawnActors the player the scripts name
        GameWorld.clearActors();
        GameWorld.createActors(false);
        GameWorld.spawnActors(false);
        // This second load gives the tracks that findTrackIndex sees in the tests.
        GameWorld.loadLevelData(e[7]);
        GameWorld.currentLevel = GameWorld.currentGroup = 0;
        // Full health goes in hudValues[8], which the prompt test measures damage against.
        GameWorld.hudValues[8] = GameWorld.getMaxHealth();
        GameWorld.resetProgress();
    }

    @Test
    public void aPromptLeftToTimeOutCostsHealthFreezesAndTheTrackGoesOn() throws Exception {
        level0();
        int track = GameWorld.findTrackIndex(101);
        GameWorld.startTrack(track);
        GameWorld.updateScripts();
        assertTrue(GameWorld.selectionActive);
        // The prompt opened on the first update, so with these 44 it has lasted 45 updates. The
        // 46th update closes it unanswered, costing three times chargeTable[0] in health, a
        // 10-tick freeze and one count in runCounters[3].
        for (int frame = 0; frame < 44; frame++) GameWorld.updateScripts();
        assertTrue("45 frames to answer", GameWorld.selectionActive);
        GameWorld.updateScripts();
        assertFalse(GameWorld.selectionActive);
        assertEquals(GameWorld.getMaxHealth() - 3 * Actor.chargeTable[0], GameWorld.hudValues[8]);
        assertEquals(10, GameWorld.player.freezeTicks);
        assertEquals(1, GameWorld.runCounters[3]);
        // Four more updates let the track end, and -2 marks a track that has ended.
        for (int frame = 0; frame < 4; frame++) GameWorld.updateScripts();
        assertEquals("the track ends after its message", -2, GameWorld.trackTicks[track]);
        assertEquals(512 + 1, Actor.messageBox.param);
    }

    @Test
    public void theCutSceneRunsItsKeysOnTheirTicks() throws Exception {
        level0();
        int track = GameWorld.findTrackIndex(100);
        // The flag makes this track run as a cut-scene, with bars and a locked camera.
        GameWorld.startTrackWithFlag(track, true);
        GameWorld.updateScripts();
        assertEquals("tick 0 closes the bars", 160, GameWorld.letterboxTarget);
        assertTrue(GameWorld.cameraLocked);
        // By tick 40 the bars have opened again, actor 2 and the camera are at their keyed x, and
        // a shake is running.
        for (int tick = 1; tick <= 40; tick++) GameWorld.updateScripts();
        assertEquals(0, GameWorld.letterboxTarget);
        assertEquals("the walker is moved to its key", 600, GameWorld.findObjectById(2).posX);
        assertEquals(420, GameWorld.cameraX);
        assertTrue(GameWorld.shakeFrames > 0);
        while (GameWorld.isAnyTrackRunning()) GameWorld.updateScripts();
        assertEquals(-2, GameWorld.trackTicks[track]);
        assertFalse(GameWorld.cameraLocked);
    }

    @Test
    public void flagEventsSetAndClearTheMaskInTheValuesUpperHalf() throws Exception {
        level0();
        // track 110, a channel on actor 2: tick 0 setflags 0 0x0C00, tick 1 clearflags 0 0x0400
        GameWorld.loadLevelData(new byte[] {1, 110, 0, 1, 0, 0, 2, 0, 2, 0, 2, 0,
                0, 0, 1, 23, 0, 0, 0, 12, 1, 0, 1, 24, 0, 0, 0, 4});
        // Actor 2 is the one the inline track drives.
        Actor walker = GameWorld.findObjectById(2);
        GameWorld.startTrack(GameWorld.findTrackIndex(110));
        // Checked against the flags held before the track runs, so bits the actor already had must
        // stay.
        int flags = walker.flags;
        GameWorld.updateScripts();
        assertEquals(flags | 0x0C00, walker.flags);
        GameWorld.updateScripts();
        // The second tick clears only 0x0400, so of 0x0C00 only 0x0800 is left set.
        assertEquals(flags & ~0x0400 | 0x0800, walker.flags);
    }

    @Test
    public void theResultMoneyCountsKillsItemsTimeAndRetriesAndNeverGoesBelowZero() throws Exception {
        GameWorld.currentLevel = GameWorld.currentGroup = GameWorld.lastMode = 0;
        GameWorld.bonusPoints[0] = 1000;
        GameWorld.killCount = 2;
        GameWorld.itemUseCount = 1;
        GameWorld.runCounters[2] = 12500;
        GameWorld.runCounters[1] = 0;
        GameWorld.updateScore();
        // 100 per kill and 300 per item used, less 10 per whole 1000 of runCounters[2]: 2 × 100 +
        // 300 − 12 × 10 = 380, and 1000 + 380 = 1380.
        assertEquals(2 * 100 + 300 - 12 * 10, GameWorld.hudValues[7]);
        assertEquals(1380, GameWorld.bonusPoints[0]);
        assertEquals("the next level opens", 1, GameWorld.lastMode);
        // With one retry the level's money is 0, and bonusPoints stays 1380.
        GameWorld.runCounters[1] = 1;
        GameWorld.updateScore();
        assertEquals(0, GameWorld.hudValues[7]);
        assertEquals(1380, GameWorld.bonusPoints[0]);
    }
}
