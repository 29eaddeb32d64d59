/*
 * Starts the first level from the main menu with fire and waits through loading state 100 to play
 * state 101. It then drives the hero with the keys: walking and facing, a jump and landing,
 * stopping at a stone, the camera following, picking up a lamb, and the colour of the HUD's health
 * bar. Positions are pixels shifted left by 10, so tile column c starts at c * 8 << 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A level loads step by step and the hero plays it under the keys. */
public class PlayTest {

    @Test
    public void heroWalksJumpsCollidesCollectsAndTheCameraFollows() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.press(Game.FIRE);
        Game.waitFor("the level loading", () -> Game.state() == 100);
        Game.waitFor("play", () -> Game.state() == 101);
        assertEquals("every load step ran", 76, Game.getInt("levelLoadStep"));
        Game.settle();
        Unit hero = Unit.player;

        int x = hero.posX;
        Game.hold(Game.RIGHT, 4);
        assertTrue("walks right", hero.posX > x);
        assertEquals("faces right", 0, hero.flags & 1);
        Game.hold(Game.LEFT, 1);
        assertEquals("faces left", 1, hero.flags & 1);

        int ground = hero.posY;
        Game.press(Game.UP);
        Game.frames(2);
        assertTrue("jumps", hero.posY < ground - 8192);
        Game.waitFor("landing", () -> hero.posY == ground);

        Game.at(49, 22);
        Game.hold(Game.RIGHT, 6);
        // 52 * 8 is the left edge of column 52 in pixels; the hero's posX may come no closer than
        // 5 pixels to it.
        assertTrue("stops at the stone", hero.posX <= (52 * 8 - 5) << 10);
        Game.waitFor("the camera", () -> GameCanvas.cameraX > (49 * 8 - GameCanvas.screenWidth) << 10);

        Unit lamb = Game.find(50);
        Game.at(lamb.posX >> 13, lamb.posY + 4096 >> 13);
        Unit.player.posX = lamb.posX;
        Game.waitFor("the lamb", () -> Unit.itemsCollected == 1);
        assertTrue("the count pops up", (Boolean) Game.get("showItemCount"));

        Image screen = Game.screen();
        int[] bar = (int[]) Game.get("hudBounds");
        assertEquals("the HUD's full health bar", 0xE03030,
                Game.pixel(screen, (bar[0] >> 10) + 5, GameCanvas.screenHeight - 10));
    }
}
