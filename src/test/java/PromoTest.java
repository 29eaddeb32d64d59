/*
 * Writes a temporary JAD holding a promotion that started three days ago and lasts 30 days, starts
 * the game from it, and completes the game twice by forcing the last level to end. The first
 * completion shows the code screen: the seed holds the days elapsed, and the nine code characters
 * come from charTable, the last one being a checksum. The second completion, with the start date
 * moved far back, ends at the main menu and leaves codeBuffer as set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import org.junit.Test;

/**
 * With PR-MAXDAYS the completion code is built from the time since PR-STARTDATE, only
 * while the day limit holds.
 */
public class PromoTest {

    /**
     * Starts a game from the given main-menu row and forces level 6 to end at once through
     * levelFinished and a stateTimer of 1. It then passes the stats and game complete screens with
     * fire.
     */
    static void completeTheGame(int row) throws Exception {
        Game.waitFor("the main menu", () -> Game.state() == 10 && Game.scene() == 3);
        Game.choose(row);
        Game.waitFor("the first level", () -> Game.state() == 101);
        Game.settle();
        GameCanvas.currentLevel = 6;
        Unit.levelFinished = true;
        Unit.stateTimer = 1;
        Game.waitFor("the stats screen", () -> Game.scene() == 14);
        Game.press(Game.FIRE);
        Game.waitFor("the game complete screen", () -> Game.scene() == 16);
        Game.press(Game.FIRE);
    }

    @Test
    public void codeOnlyWhileTheOfferLasts() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -3);
        File jad = File.createTempFile("promo", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // PR-STARTDATE is built from the Calendar fields of the day three days back, followed by
        // fixed time parts.
        w.write("MIDlet-Name: Wolfman\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Wolfman developers\n"
                + "MIDlet-1: Wolfman, , Wolfman\nPR-STARTDATE: " + start.get(Calendar.YEAR) + "-"
                + start.get(Calendar.MONTH) + "-" + start.get(Calendar.DAY_OF_MONTH) + "-0-1-0-0\n"
                + "PR-MAXDAYS: 30\nPR-CARRIERID: 2\n");
        w.close();
        Game.start(jad.getPath());
        Game.waitFor("the language menu", () -> Game.scene() == 2);
        Game.press(Game.FIRE);
        Game.waitFor("the title", () -> Game.state() == 50 && Game.getInt("splashTicks") > 18);
        Game.press('5');
        Game.waitFor("the offer's first-launch page", () -> Game.scene() == 29);
        Game.waitFor("the page to be read", () -> !(Boolean) Game.get("revealing"));
        Game.press(Game.FIRE);

        completeTheGame(2);
        Game.waitFor("the code", () -> Game.scene() == 30);
        char[] code = (char[]) Game.get("codeBuffer");
        String table = new String((char[]) Game.get("charTable"));
        assertEquals("three days", 3, ((int[]) Game.get("codeSeed"))[0]);
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            assertTrue(table.indexOf(code[i]) >= 0);
            // Each character adds its table index plus one. Eight characters at indexes 0 to 7
            // would sum to 36, and with a 32-character table the checksum would then be the
            // character at index 4.
            sum += table.indexOf(code[i]) + 1;
        }
        assertEquals("the checksum", table.charAt(sum % table.length()), code[8]);
        assertFalse("issued once", (Boolean) Game.get("hasSave"));

        Game.press(Game.FIRE);
        Game.set("hasSave", true);
        Game.set("codeBuffer", new char[] {'0', '0', '0', '0', '0', '0', '0', '0', '0'});
        Game.set("startDateParts", new int[] {2000, 0, 1, 0, 1, 0, 0});
        completeTheGame(1);
        Game.waitFor("the end of the game without a code", () -> Game.scene() == 3);
        assertEquals("no code after the offer", "000000000", new String((char[]) Game.get("codeBuffer")));
    }
}
