/*
 * Records each distinct gameState in order from a polling thread while the game starts, and checks
 * the loading steps and dots. It leaves the language menu with fire and presses 5 on the title
 * both before and after its first 18 ticks. The recorded sequence from state 2 onward must be 2,
 * 5, 10, 40, 41, 50 and 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The start, from the loading screen to the menus. */
public class StartTest {

    @Test
    public void startsThroughLoadingIntroLogoAndTitleToTheMenus() throws Exception {
        final List<Integer> states = new ArrayList<Integer>();
        // A daemon thread polling every millisecond catches short-lived states that the test's own
        // waits would miss; it appends a state only when it differs from the last one recorded.
        Thread watch = new Thread() {
            public void run() {
                while (true) {
                    int s = GameCanvas.gameState;
                    synchronized (states) {
                        // states.get returns an Integer, so != compares it with the int s after
                        // unboxing.
                        if (states.isEmpty() || states.get(states.size() - 1) != s) {
                            states.add(s);
                        }
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
        Game.start();
        Game.waitFor("the language menu", () -> Game.state() == 10 && Game.scene() == 2);
        assertEquals(26, Game.getInt("initStep"));
        assertTrue("the loading screen was drawn", Game.getInt("loadingDots") > 0);
        Game.press(Game.FIRE);
        Game.waitFor("the title", () -> Game.state() == 50);
        Game.press('5');
        assertEquals("key 5 is ignored in the title's first 18 ticks", 50, Game.state());
        Game.waitFor("18 ticks of title", () -> Game.getInt("splashTicks") > 18);
        Game.press('5');
        Game.waitFor("the main menu", () -> Game.state() == 10 && Game.scene() == 3);
        Game.waitFor("the watch to see it", () -> {
            synchronized (states) {
                return states.get(states.size() - 1) == 10;
            }
        });
        synchronized (states) {
            assertEquals("[2, 5, 10, 40, 41, 50, 10]", states.subList(states.indexOf(2), states.size()).toString());
        }
    }
}
