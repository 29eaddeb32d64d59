/*
 * Checks the cheat codes end to end with the properties from cheats.jad: a near-miss code sets
 * nothing, 11111111 sets flag 1, whose '3' key unlocks every level in the menu, refills with '1'
 * and kills with '3' in play, and 22222222 then clears the flags.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With Ingame-Cheats, 11111111 sets flag 1 (unlock, refill, kill) and 22222222 flag 2. */
public class CheatTest {

    static void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            Game.press(c);
        }
    }

    @Test
    public void codesUnlockRefillAndKill() throws Exception {
        Game.start("src/test/resources/cheats.jad");
        Game.toMainMenu();
        // Differs from the real code only in its last digit, so a code must match all eight digits
        // before any flag is set.
        type("11111112");
        assertEquals("a wrong code sets nothing", 0, Game.getInt("cheatFlags"));
        type("11111111");
        assertEquals(1, Game.getInt("cheatFlags"));
        Game.press('3');
        Game.waitFor("every level unlocked", () -> Game.getInt("unlockedLevels") == 7 && Game.cursor() == 1);

        Game.press(Game.FIRE);
        Game.waitFor("continue: the last level", () -> Game.state() == 101 && GameCanvas.currentLevel == 6);
        Game.settle();
        // Health and power are lowered first so that the values checked next can only come from
        // the '1' key.
        Unit.health = 50;
        Unit.power = 0;
        Game.press('1');
        Game.waitFor("the refill", () -> Unit.health == 200 && Unit.power > 70);
        Game.press('3');
        Game.waitFor("the retry question", () -> Game.scene() == 15);

        type("22222222");
        Game.waitFor("flag 2 clears the cheats", () -> Game.getInt("cheatFlags") == 0);
    }
}
