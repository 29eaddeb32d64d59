/*
 * Checks both routes to the pause bit, bit 2 of stateFlags. With an idle timeout of 4000, the loop
 * pauses itself once lastFrameTime lags by more than that; with the timeout set to -1, hideNotify
 * pauses at once. While paused, playTicks and the hero stay still, arrow keys are ignored, and
 * only key 5 resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A frame gap over the idle timeout, or hideNotify without one, pauses; key 5 resumes. */
public class PauseTest {

    static boolean paused() throws Exception {
        return (Game.getInt("stateFlags") & 2) != 0;
    }

    @Test
    public void frameGapOrHideNotifyPausesAndKey5Resumes() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.newGame();
        assertEquals("c.p's idle timeout", 4000, ((Number) Game.get("idleTimeout")).intValue());
        Game.canvas.hideNotify();
        Game.frames(2);
        assertTrue("with a timeout hideNotify leaves pausing to the loop", !paused());

        Game.waitFor("the pause", () -> {
            // Setting lastFrameTime 5000 ms back on every poll makes the next frame see a gap
            // larger than the 4000 timeout.
            Game.set("lastFrameTime", System.currentTimeMillis() - 5000);
            return paused();
        });
        int x = Unit.player.posX;
        long frames = (Long) Game.get("playTicks");
        Thread.sleep(500);
        assertEquals("nothing moves while paused", frames, Game.get("playTicks"));
        Game.canvas.keyPressed(Game.RIGHT);
        Game.canvas.keyReleased(Game.RIGHT);
        assertTrue("other keys do not resume", paused());
        assertEquals(x, Unit.player.posX);
        Game.canvas.keyPressed('5');
        Game.canvas.keyReleased('5');
        Game.waitFor("the game to go on", () -> !paused() && (Long) Game.get("playTicks") > frames);

        Game.set("idleTimeout", (short) -1);
        Game.canvas.hideNotify();
        assertTrue("without a timeout hideNotify pauses", paused());
        Game.canvas.keyPressed('5');
        Game.canvas.keyReleased('5');
        assertTrue(!paused());
    }
}
