/*
 * Opens the in-game menu twice from a new game. The first time, fire resumes play with the hero
 * where he stood. The second time, the restart row, once confirmed with the left soft key, reloads
 * the level and counts a continue; the test then quits to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The right soft key opens the in-game menu: resume, restart, quit to the menus. */
public class InGameMenuTest {

    static void openMenu() throws Exception {
        Game.settle();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the in-game menu", () -> Game.state() == 10 && Game.scene() == 12);
        assertEquals("it comes back to play", 101, Game.getInt("returnState"));
    }

    @Test
    public void resumeRestartAndQuit() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.newGame();
        Unit hero = Game.at(20, 22);
        openMenu();
        Game.press(Game.FIRE);
        Game.waitFor("play again, the key that chose it locked out of the level",
                () -> Game.state() == 101 && Game.getInt("keyLockFrames") > 0);
        // posX holds pixels shifted left by 10, and a tile is 8 pixels wide, so shifting by 13
        // gives back the tile column that at(20, 22) set.
        assertEquals("where the hero was", 20, hero.posX >> 13);

        openMenu();
        Game.choose(2);
        Game.waitFor("the restart question", () -> Game.scene() == 18);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the level from its start", () -> Game.state() == 101 && Unit.player != hero);
        assertEquals("a restart is a continue", 1, Game.getInt("continues"));
        assertTrue(Unit.player.posX < (10 * 8) << 10);

        Game.quitLevel();
        assertEquals(3, Game.scene());
    }
}
