/*
 * Picks the more info row of the main menu and expects the loop to stop with exitRequested set,
 * after checking that infoUrl holds the MIDlet-Info-URL value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The "more info" row opens MIDlet-Info-URL and exits. */
public class MoreInfoTest {

    @Test
    public void moreInfoOpensTheUrlAndExits() throws Exception {
        Game.start();
        Game.toMainMenu();
        assertEquals("http://localhost/wolfman/", Game.get("infoUrl"));
        Game.choose(6);
        Game.waitFor("the loop to stop", () -> Game.getInt("stateFlags") == 0);
        assertTrue((Boolean) Game.get("exitRequested"));
    }
}
