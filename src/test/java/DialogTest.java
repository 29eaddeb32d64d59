/*
 * Walks two dialogs through the Game helper: the intro narration, reached by pressing Fire in the
 * main menu, and Milo's dialog, started on level 3 just by placing the hero near him. It checks
 * the first page id, the paging, the pointer's target and the closing back to play (state 101).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Dialogs open from game objects, show a page at a time, point at a unit and close. */
public class DialogTest {

    @Test
    public void dialogOpensShowsPagesPointsAndCloses() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.press(Game.FIRE);
        Game.waitFor("the intro dialog", () -> Game.state() == 20);
        Game.waitFor("the panel to open", () -> Game.getInt("dialogPhase") == 1 && Game.getInt("dialogScale") == 2);
        assertEquals(103, ((int[]) Game.get("dialogPages"))[0]);
        assertTrue("narration is special", (Boolean) Game.get("isNarration"));
        // More rows than the panel holds means the first Fire must scroll rather than close: after
        // it dialogScroll equals dialogLines, one page down, and only the second Fire closes.
        assertTrue("a page at a time", Game.getInt("listRowCount") > Game.getInt("dialogLines"));
        Game.press(Game.FIRE);
        assertEquals(Game.getInt("dialogLines"), Game.getInt("dialogScroll"));
        Game.press(Game.FIRE);
        Game.waitFor("the dialog to close", () -> Game.state() == 101);
        Game.quitLevel();
        Game.level(3);
        Unit monkey = Game.find(51);
        // No key is pressed here: standing at column 33 on row 22 alone has to start the dialog of
        // the unit of type 51.
        Game.at(33, 22);
        Game.waitFor("Milo's dialog", () -> Game.state() == 20 && Game.getInt("dialogPhase") == 1);
        assertEquals(114, ((int[]) Game.get("dialogPages"))[0]);
        assertFalse("a character's dialog points", (Boolean) Game.get("isNarration"));
        assertEquals(monkey.uniqueId, Game.getInt("dialogTarget"));
        // A larger arrowYs[0] than arrowYs[2] puts that end of the pointer lower on screen, where
        // Milo stands below the panel.
        assertTrue("the pointer runs from Milo up to the panel",
                ((int[]) Game.get("arrowYs"))[0] > ((int[]) Game.get("arrowYs"))[2]);
        // The right soft key ends the dialog by skipping, marked by Unit.dialogSkipped, instead of
        // paging through it with Fire.
        Game.press(Game.RIGHT_SOFT);
        assertTrue("the right soft key skips", Unit.dialogSkipped);
        Game.waitFor("the dialog to close", () -> Game.state() == 101);
        Game.waitFor("Milo to follow", () -> Unit.companion == monkey && Unit.companionVisible);
    }
}
