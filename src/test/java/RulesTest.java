/*
 * Loads the first level and stops the loop, then probes the static rules directly. It covers
 * resources read by index across blocks, the bit mask each key code maps to, and the digit buffer.
 * It also covers tile lookups inside and outside the map, overlap and path checks, and the sorted
 * active object list with its per-type counts. Stopping the loop first keeps frames from changing
 * the map and lists while they are inspected.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on: resource tables, key bits, the tile map and the object lists. */
public class RulesTest {

    @BeforeClass
    public static void loadTheFirstLevelThenStopTheLoop() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.press(Game.FIRE);
        Game.waitFor("the first level", () -> Game.state() == 101);
        GameCanvas.stop();
        // The sleep gives the loop thread time to finish its current frame before any test reads
        // shared state.
        Thread.sleep(300);
    }

    /**
     * Points the resource reader at the given stream with the block offsets held in the named
     * field, then reads one index. A null result means no block holds the index or the stream is
     * missing.
     */
    static byte[] read(String table, String offsets, int index) throws Exception {
        Game.call("setResourceTable", new Class<?>[] {String.class, int[].class}, table, Game.get(offsets));
        return (byte[]) Game.call("readResource", new Class<?>[] {int.class}, index);
    }

    @Test
    public void resourcesAreFoundByIndexAcrossBlocks() throws Exception {
        byte[] last = read("s", "SPRITE_BLOCKS", 39);
        // No new table is set, so indexes 0 and 39 come from the same sprite table, and 39 is read
        // again after 0 to show that its block is looked up anew.
        byte[] first = (byte[]) Game.call("readResource", new Class<?>[] {int.class}, 0);
        byte[] again = (byte[]) Game.call("readResource", new Class<?>[] {int.class}, 39);
        assertArrayEquals("a block read again after another", last, again);
        assertTrue(first.length > 0);
        assertNull("an index outside every block", read("s", "SPRITE_BLOCKS", 40));
        assertNull("a missing stream", read("x", "FONT_BLOCKS", 0));
    }

    @Test
    public void keyCodesMapToTheirRowsBits() throws Exception {
        assertEquals(1L, Game.getFlagMask('0'));
        assertEquals(0x400L, Game.getFlagMask('#'));
        assertEquals(0x1000L, Game.getFlagMask(Game.LEFT_SOFT));
        assertEquals(0x2000L, Game.getFlagMask(Game.RIGHT_SOFT));
        assertEquals(0x4000L, Game.getFlagMask(Game.FIRE));
        assertEquals(0x8000L, Game.getFlagMask(Game.LEFT));
        assertEquals(0x40000L, Game.getFlagMask(Game.DOWN));
        long held = GameCanvas.keysPressed;
        Game.canvas.keyPressed(999);
        assertEquals("a key code no row holds", held, GameCanvas.keysPressed);
        for (char c : "123456789".toCharArray()) {
            Game.canvas.keyPressed(c);
            Game.canvas.keyReleased(c);
        }
        // Nine digits are typed, but cheatCode keeps only the last eight, so the leading 1 drops
        // out.
        assertEquals("the last eight digits", 23456789, Game.getInt("cheatCode"));
    }

    @Test
    public void theTileMapAnswersOutsideAndInside() throws Exception {
        assertEquals("off the map is solid", 1, GameCanvas.getTileType(-5));
        assertEquals(-100, GameCanvas.getTileIndex(-1024, 0));
        assertFalse(GameCanvas.setTileType(-1, (byte) 1));
        int ground = GameCanvas.getTileIndex(10 << 13, 22 << 13);
        assertEquals("grass", 1, GameCanvas.getTileType(ground));
        assertEquals("air", 0, GameCanvas.getTileType(ground - 80));
        // The first two arguments are tile columns 28 and 34 in fixed point, and the third is
        // 4096, half a tile, above the top of row 22.
        assertFalse("the pit has no floor", GameCanvas.isPathClear(28 << 13, 34 << 13, (22 << 13) - 4096, false));
        assertTrue(GameCanvas.isPathClear(2 << 13, 10 << 13, (22 << 13) - 4096, false));
        assertTrue("touching edges overlap", GameCanvas.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {10, 10, 20, 20}));
        assertFalse(GameCanvas.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {11, 0, 20, 10}));
    }

    @Test
    public void unitsAreListedInDrawOrderAndByType() throws Exception {
        int count = GameCanvas.activeCount;
        int pickups = GameCanvas.pickupCount;
        Unit lamb = new Unit(50, 0, 0, 12, 8);
        assertTrue(GameCanvas.addActor(lamb));
        assertEquals(count + 1, GameCanvas.activeCount);
        assertEquals(pickups + 1, GameCanvas.pickupCount);
        for (int i = 1; i < GameCanvas.activeCount; i++) {
            assertTrue(GameCanvas.activeObjects[i - 1].drawOrder <= GameCanvas.activeObjects[i].drawOrder);
        }
        int at = 0;
        while (GameCanvas.activeObjects[at] != lamb) {
            at++;
        }
        // A new unit goes ahead of units with equal drawOrder, so the entry after it has order 8
        // or more.
        assertTrue("ahead of the others of its order", GameCanvas.activeObjects[at + 1].drawOrder > 8
                || GameCanvas.activeObjects[at + 1].drawOrder == 8);
        assertFalse("type 22 is never added", GameCanvas.addActor(new Unit(22, 0, 0, 12, 8)));
        assertTrue(GameCanvas.removeObject(lamb));
        assertEquals(count, GameCanvas.activeCount);
        assertEquals(pickups, GameCanvas.pickupCount);
        assertFalse("a unit that is not active", GameCanvas.removeObject(lamb));
    }
}
