/*
 * Checks the first-launch language menu, which has one row per language pack, and picks its second
 * row, after which page 22 reads as German text. It then reopens the menu from the options with
 * the cursor on the current language and picks the first row, after which the options page reads
 * Options and languageIndex is 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language asked at the first launch and offered again in the options. */
public class LanguageTest {

    static String page(int id) throws Exception {
        return (String) Game.call("getPageText", new Class<?>[] {int.class}, id);
    }

    @Test
    public void firstLaunchAsksTheLanguageAndTheOptionsOfferItAgain() throws Exception {
        Game.start();
        Game.waitFor("the language menu", () -> Game.state() == 10 && Game.scene() == 2);
        assertEquals("one row a language pack", 2, ((int[]) Game.get("languageEntries")).length);
        Game.choose(2);
        Game.toMainMenu();
        assertEquals("Hauptmenü", page(22));
        Game.choose(4);
        Game.waitFor("the options", () -> Game.scene() == 7);
        Game.choose(4);
        Game.waitFor("the language menu again", () -> Game.scene() == 2 && Game.cursor() == 2);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the options", () -> Game.scene() == 7);
        assertEquals("Options", page(12));
        assertEquals(0, Game.getInt("languageIndex"));
    }
}
