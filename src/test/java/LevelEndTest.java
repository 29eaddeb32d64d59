/*
 * Finishes the first level by walking the hero through its end with three items collected, then
 * checks the stats screen, the saved progress and the next level's start with the timer reset. It
 * then forces level 6, the last, to end by setting levelFinished and a stateTimer of 1. From there
 * it follows the wrap back to level 0 through the game complete screen to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stats screen after a level, the next level, and the end of the game. */
public class LevelEndTest {

    static void finish() throws Exception {
        Unit.itemsCollected = 3;
        Game.at(75, 22);
        Game.hold(Game.RIGHT, 3);
        Game.waitFor("the stats screen", () -> Game.state() == 10 && Game.scene() == 14);
    }

    @Test
    public void statsThenNextLevelAndAfterTheLastTheGameComplete() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.newGame();
        Unit.player.posX -= 1024;
        Game.frames(12);
        finish();
        assertTrue("the time was taken", GameCanvas.elapsedTicks > 0);
        // currentLevel already points at the next level while the stats are still showing.
        assertEquals("progress: the next level", 1, GameCanvas.currentLevel);
        assertEquals(1, Game.getInt("unlockedLevels"));
        Game.press(Game.FIRE);
        Game.waitFor("the next level", () -> Game.state() == 101 && GameCanvas.currentLevel == 1);
        assertEquals("the stats start again", 0, GameCanvas.elapsedTicks);

        Game.settle();
        GameCanvas.currentLevel = 6;
        Unit.levelFinished = true;
        Unit.stateTimer = 1;
        Game.waitFor("the stats screen", () -> Game.scene() == 14);
        assertEquals("after the last level the game wraps", 0, GameCanvas.currentLevel);
        assertEquals(7, Game.getInt("levelProgress"));
        Game.press(Game.FIRE);
        Game.waitFor("the game complete screen", () -> Game.scene() == 16);
        assertEquals(6, ((int[]) Game.get("endingPages"))[0]);
        Game.press(Game.FIRE);
        Game.waitFor("the main menu, with no code outside a promotion", () -> Game.scene() == 3);
    }
}
