/*
 * Finishes the first level, skips the stats, and turns the key hints off from the in-game options,
 * then reads record 1 of WRMS to check its 35-byte layout. After clearing the in-memory values, it
 * reruns the load from initStep 0 and sees them restored, then empties the record so that the
 * language is asked again. Deleting the record makes the next save fail and raise the exit dialog,
 * where left soft goes on and right soft quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Progress kept in the record store "WRMS"; a failed save asks whether to go on. */
public class SaveTest {

    /**
     * Opens the store without creating it, so a missing WRMS throws instead of yielding an empty
     * record.
     */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WRMS", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    /** The next start: load step 0 reads the record again. */
    static void restart() throws Exception {
        Game.set("initStep", 0);
        Game.call("setState", new Class<?>[] {int.class}, 2);
        Game.waitFor("the loading to end", () -> Game.state() != 2);
    }

    @Test
    public void progressIsSavedRestoredAndAFailedSaveAsks() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.newGame();
        Unit.itemsCollected = 3;
        Game.at(75, 22);
        Game.hold(Game.RIGHT, 3);
        Game.waitFor("the stats screen", () -> Game.scene() == 14);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.FIRE);
        Game.waitFor("level 2", () -> Game.state() == 101);
        Game.settle();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the in-game menu", () -> Game.scene() == 12);
        Game.choose(3);
        Game.waitFor("options", () -> Game.scene() == 7);
        Game.press(Game.FIRE);
        Game.waitFor("the key hints off", () -> !(Boolean) Game.get("keyHints"));

        byte[] r = record();
        // Only some offsets are checked: language at byte 0, the code flag and nine code digits in
        // bytes 1 to 10, levels done and unlocked at 11 and 12, and the key-hint lock in the last
        // byte, 34.
        assertEquals("language, code flag, nine code digits, progress, scores, five ints, lock", 35, r.length);
        assertEquals(0, r[0]);
        assertEquals("levels done", 1, r[11]);
        assertEquals("levels unlocked", 1, r[12]);
        assertEquals("key hints", 0, r[34]);

        Game.set("levelProgress", 0);
        Game.set("unlockedLevels", 0);
        Game.set("keyHints", true);
        Game.set("chooseLanguage", false);
        restart();
        assertEquals(1, Game.getInt("levelProgress"));
        assertEquals(1, Game.getInt("unlockedLevels"));
        assertFalse((Boolean) Game.get("keyHints"));
        assertEquals("the option row shows the saved lock", 8, ((int[][]) Game.get("layoutTable"))[7][2]);
        assertFalse("a saved language is not asked for", (Boolean) Game.get("chooseLanguage"));

        RecordStore rs = RecordStore.openRecordStore("WRMS", false);
        // An empty record, rather than a missing one, is what makes the load ask for the language.
        rs.setRecord(1, new byte[0], 0, 0);
        rs.closeRecordStore();
        restart();
        assertTrue("an empty record asks for the language", (Boolean) Game.get("chooseLanguage"));
        Game.waitFor("the language menu", () -> Game.scene() == 2);

        rs = RecordStore.openRecordStore("WRMS", false);
        rs.deleteRecord(1);
        rs.closeRecordStore();
        // With record 1 deleted, the save after the language is picked fails, and the dialog opens
        // with exitDialogState 2.
        Game.press(Game.FIRE);
        Game.waitFor("the exit dialog", () -> ((Number) Game.get("exitDialogState")).intValue() == 2);
        Game.press('4');
        assertEquals("other keys leave the question open", 2, ((Number) Game.get("exitDialogState")).intValue());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the game to go on", () -> ((Number) Game.get("exitDialogState")).intValue() == 0);

        // saveFailed is cleared before the second failing save, the one made from the options.
        Game.set("saveFailed", false);
        Game.toMainMenu();
        Game.choose(4);
        Game.waitFor("options", () -> Game.scene() == 7);
        Game.press(Game.FIRE);
        Game.waitFor("the exit dialog", () -> ((Number) Game.get("exitDialogState")).intValue() == 2);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the game to quit", () -> Game.getInt("stateFlags") == 0);
    }
}
