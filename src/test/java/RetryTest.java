/*
 * Collects a lamb, touches the flag, collects a second lamb and falls into the pit, then retries.
 * The level comes back from the record the flag saved: one item, the first lamb still gone, the
 * second one back, and a continue counted. Then on timed level 4, a countdown that runs out brings
 * the retry question with no record, and the retry restarts the clock at 900.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Death, and the retry from the saved record counted as a continue; timed levels end at 0. */
public class RetryTest {

    @Test
    public void retryRestoresTheRecordAndTimedLevelsEndAtZero() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.newGame();
        Unit first = Game.find(50);
        Unit.player.posX = first.posX;
        Unit.player.posY = first.posY;
        Game.waitFor("a lamb", () -> Unit.itemsCollected == 1);
        Game.at(37, 22);
        // The flag counts as reached once the type 201 unit shows animation 4.
        Game.waitFor("the flag", () -> Game.find(201).animation == 4);
        Game.settle();
        int firstId = first.uniqueId;
        Unit second = Game.find(50);
        int secondId = second.uniqueId;
        Unit.player.posX = second.posX;
        Unit.player.posY = second.posY;
        Game.waitFor("another lamb", () -> Unit.itemsCollected == 2);

        Game.at(31, 25);
        Game.waitFor("the retry question", () -> Game.state() == 10 && Game.scene() == 15);
        // Fire is pressed only after deathPause reaches -1, when keys are read again.
        Game.waitFor("keys taken again", () -> Unit.deathPause == -1);
        Game.press(Game.FIRE);
        Game.waitFor("the level again", () -> Game.state() == 101);
        assertEquals("a continue", 1, Game.getInt("continues"));
        assertEquals("the items the flag kept", 1, Unit.itemsCollected);
        assertNull("the lamb taken before the flag stays taken", Unit.findById(firstId));
        assertTrue("the one taken after it is back", Unit.findById(secondId) != null);
        assertTrue("back at the flag", Math.abs(Game.find(201).posX - Unit.player.posX) < 16 << 10);

        Game.quitLevel();
        Game.level(4);
        assertEquals("timed", 1, GameCanvas.gameMode);
        GameCanvas.countdown = 2;
        Game.waitFor("the retry question", () -> Game.scene() == 15);
        assertNull("a timed-out level starts over", GameCanvas.currentRecord);
        Game.waitFor("keys taken again", () -> Unit.deathPause == -1);
        Game.press(Game.FIRE);
        Game.waitFor("the level again", () -> Game.state() == 101);
        assertEquals(900, GameCanvas.countdown);
    }
}
