/*
 * Walks the main menu with the cursor keys, opens help and a topic, and backs out with the right
 * soft key. It also tries a locked level and a digit code, flips the key-hint option, and finally
 * exits through the exit question until the loop stops. Bit 0x10000 in a layoutTable row entry
 * marks that row hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus, and the exit that quits. */
public class MenuTest {

    /**
     * Returns the row entries of one scene from layoutTable, indexed by the same scene number that
     * Game.scene() reports.
     */
    static int[] rows(int scene) throws Exception {
        return ((int[][]) Game.get("layoutTable"))[scene];
    }

    @Test
    public void menusMoveOpenGoBackAndExit() throws Exception {
        Game.start();
        Game.toMainMenu();
        assertTrue("continue is hidden without progress", (rows(3)[1] & 0x10000) != 0);
        assertEquals("more info shows with MIDlet-Info-URL", 0, rows(3)[6] & 0x10000);
        assertEquals(2, Game.cursor());
        Game.press(Game.UP);
        // The cursor starts on row 2 because row 1, continue, is hidden, so up from row 2 skips
        // row 1 and wraps to row 7, the last.
        assertEquals("up from the first row wraps past the hidden one to exit", 7, Game.cursor());
        Game.press(Game.DOWN);
        assertEquals(2, Game.cursor());

        Game.choose(5);
        Game.waitFor("help", () -> Game.scene() == 13);
        Game.choose(2);
        Game.waitFor("the controls topic", () -> Game.scene() == 23 && Game.getInt("listRowCount") > 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("back in help", () -> Game.scene() == 13 && Game.cursor() == 2);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("back in the main menu", () -> Game.scene() == 3 && Game.cursor() == 5);

        Game.choose(3);
        Game.waitFor("level select", () -> Game.scene() == 6);
        Game.press(Game.FIRE);
        Game.frames(2);
        assertEquals("a locked level does not start", 6, Game.scene());
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.scene() == 3);

        // Eight presses of 1 followed by a 3 form a digit code; without the Ingame-Cheats property
        // it unlocks nothing.
        for (int i = 0; i < 8; i++) {
            Game.press('1');
        }
        Game.press('3');
        Game.frames(2);
        assertEquals("no cheats without Ingame-Cheats", 0, Game.getInt("unlockedLevels"));

        Game.choose(4);
        Game.waitFor("options", () -> Game.scene() == 7);
        Game.press(Game.FIRE);
        Game.frames(1);
        assertFalse((Boolean) Game.get("keyHints"));
        assertEquals("the row shows the lock off", 8, rows(7)[2]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.scene() == 3);

        Game.choose(7);
        Game.waitFor("the exit question", () -> Game.scene() == 10 && Game.cursor() == 2);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the loop to stop", () -> Game.getInt("stateFlags") == 0);
    }
}
