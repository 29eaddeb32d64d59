import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The object types of the levels: each kind's fields and what they do, one case a rule. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMainMenu();
    }

    /**
     * Waits for the game to settle, moves the hero to the given tile column and row with Game.at,
     * runs one frame, and returns the unit Game.at gave back.
     */
    static Unit stand(int col, int row) throws Exception {
        Game.settle();
        Unit hero = Game.at(col, row);
        Game.frames(1);
        return hero;
    }

    @Test
    public void level0Village() throws Exception {
        Game.level(0);
        Unit hero = stand(13, 22);
        // (15 * 8 - 4) << 10 is 4 pixels above the top edge of row 15, the height at which the
        // spring's throw must end.
        Game.waitFor("the spring to throw the hero onto the ledge", () -> hero.posY == (15 * 8 - 4) << 10);

        Unit gate = Game.find(12);
        // Two lambs are one short of what the gate needs; three open it.
        Unit.itemsCollected = 2;
        stand(70, 22);
        Game.hold(Game.RIGHT, 4);
        assertTrue("the gate holds back a hero with too few lambs", hero.posX < gate.posX);
        Unit.itemsCollected = 3;
        Game.hold(Game.RIGHT, 4);
        assertTrue("and opens for three", gate.isDead);

        stand(47, 22);
        // The bush's hit shows as health 180. Health is then put back to 200 so the later check
        // proves the stomp cost nothing.
        Game.waitFor("the thorn bush's 20", () -> Unit.health == 180);
        Unit.health = 200;
        Unit goblin = Game.find(11);
        Unit.player.posX = goblin.posX;
        // Placing the hero 18 pixels above the goblin makes him fall onto it.
        Unit.player.posY = goblin.posY - (18 << 10);
        Game.waitFor("the goblin stomped", () -> goblin.isDead);
        assertEquals(200, Unit.health);
        assertEquals(1, GameCanvas.foesBeaten);

        stand(22, 22);
        Game.waitFor("a coin", () -> Unit.coins == 1);
        assertEquals("+5%", 5, GameCanvas.bonusValue);
        Unit.power = 0;
        Unit orb = Game.find(60);
        // posY + 4096 >> 13 adds half a tile before shifting, rounding the orb's height to its
        // tile row; + binds tighter than >>.
        stand(orb.posX >> 13, orb.posY + 4096 >> 13);
        Unit.player.posX = orb.posX;
        Game.waitFor("the moon orb", () -> Unit.power == 80);
        Game.frames(2);
        assertEquals("the hint zone shows key 0 over the hero", 0, Unit.transformHint.flags & 256);
        stand(8, 22);
        Game.waitFor("the sign's hint", () -> Unit.hintUnit != null && Unit.hintUnit.typeCode == 128);
        Game.press(Game.FIRE);
        Game.waitFor("the sign's page", () -> Game.state() == 20);
        assertEquals(105, ((int[]) Game.get("dialogPages"))[0]);
        stand(31, 25);
        Game.waitFor("the pit", () -> Game.scene() == 15);
        Game.waitFor("keys taken again", () -> Unit.deathPause == -1);
        // Down then fire picks the second row of the retry question, which leads to the main menu
        // instead of a retry.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> Game.scene() == 3);
    }

    @Test
    public void level1Forest() throws Exception {
        Game.level(1);
        // getTileFlagsAt takes pixel positions shifted left by 10; the + 4 puts the probe in the
        // middle of an 8-pixel tile.
        assertEquals("the vine's points make its tiles climbable", 3,
                GameCanvas.getTileFlagsAt((17 * 8 + 4) << 10, (20 * 8) << 10));
        assertEquals("the thorns' make theirs hurt", 5, GameCanvas.getTileFlagsAt((50 * 8 + 4) << 10, (21 * 8) << 10));
        Unit hero = stand(17, 22);
        Game.hold(Game.UP, 4);
        // 172 is 22 * 8 - 4, the same form of standing height as the ledge above but for row 22,
        // so the hero must end more than 8 pixels higher.
        assertTrue("the hero climbs", hero.posY < (172 - 8) << 10 && Unit.playerState == 41);

        stand(59, 22);
        Game.hold(Game.RIGHT, 3);
        Game.settle();
        Game.waitFor("the arena", () -> (Boolean) Game.get("isBounded"));
        stand(77, 22);
        Game.hold(Game.RIGHT, 6);
        // boundsRight is in pixels while posX carries 10 fraction bits, hence the shift, with 5
        // pixels added before the comparison.
        assertTrue("its bounds hold the hero", (hero.posX >> 10) + 5 <= (Integer) Game.get("boundsRight"));
        Unit beast = null;
        for (int i = 0; i < GameCanvas.enemyCount; i++) {
            if (GameCanvas.enemies[i].typeCode == 31) {
                beast = GameCanvas.enemies[i];
            }
        }
        assertEquals("a shadow beast takes three blows", 3, beast.stats[0]);
        final Unit b = beast;
        for (int i = 3; i > 0; i--) {
            final int energy = i;
            // Each pass waits for one hit. While the energy is unchanged and playerState is not 2,
            // the hero is put 30 pixels above the beast to drop on it again. The pass ends once
            // stats[0] falls below the count or the beast dies.
            Game.waitFor("a stomp", () -> {
                if (b.stats[0] == energy && Unit.playerState != 2) {
                    hero.posX = b.posX;
                    hero.posY = b.posY - (30 << 10);
                }
                return b.stats[0] < energy || b.isDead;
            });
        }
        Game.waitFor("the beast beaten", () -> b.isDead);
        assertEquals("and counted", 1, Unit.beastsBeaten);
        for (int i = 0; i < GameCanvas.enemyCount; i++) {
            // All enemies are marked dead so that the arena opens without fighting the rest.
            GameCanvas.enemies[i].isDead = true;
        }
        Game.waitFor("the arena to open", () -> !(Boolean) Game.get("isBounded"));

        stand(84, 22);
        int x = hero.posX;
        Game.frames(4);
        assertTrue("the wind blows the hero back", hero.posX < x);
        Game.quitLevel();
    }

    @Test
    public void level2Mill() throws Exception {
        Game.level(2);
        Unit hero = stand(24, 22);
        int x = hero.posX;
        Game.frames(3);
        assertTrue("the belt carries the hero", hero.posX > x);

        Unit plank = null;
        for (int i = 0; i < GameCanvas.platformCount; i++) {
            // stats[4] == 2 selects the plank used as the moving one; the loop keeps the last one
            // found.
            if (GameCanvas.platforms[i].stats[4] == 2) {
                plank = GameCanvas.platforms[i];
            }
        }
        hero.posX = plank.posX + 8192;
        hero.posY = plank.posY - 8192;
        final Unit moving = plank;
        Game.waitFor("the hero on the moving plank", () -> Unit.ridingPlatform == moving);
        x = hero.posX;
        int px = plank.posX;
        Game.frames(2);
        assertEquals("it carries the hero", plank.posX - px, hero.posX - x);

        Unit falling = GameCanvas.platforms[0];
        int y = falling.posY;
        hero.posX = falling.posX + 8192;
        hero.posY = falling.posY - 8192;
        Game.waitFor("the plank to fall", () -> falling.posY > y);

        Unit log = Game.find(123);
        int lx = log.posX;
        Game.waitFor("the log to roll", () -> log.posX != lx);
        Unit.health = 200;
        hero.posX = log.posX;
        hero.posY = log.posY;
        // The log either takes 20 health or state 20, the page state seen at the sign, comes
        // first, so either one ends the wait.
        Game.waitFor("the log's 20", () -> Unit.health == 180 || Game.state() == 20);

        stand(57, 22);
        Game.waitFor("the watch trigger", () -> Unit.focusX >= 0 && (Integer) Game.get("cameraHold") > 0);
        Game.waitFor("the camera to come back", () -> (Integer) Game.get("cameraHold") == 0);
        // With the first hold over, the type 106 unit is put back to state 0, and cameraHold must
        // rise again.
        Game.find(106).setState(0);
        Game.waitFor("a second watch to hold the camera too", () -> (Integer) Game.get("cameraHold") > 0);
        Game.quitLevel();
    }

    @Test
    public void level3Grove() throws Exception {
        Game.level(3);
        assertEquals("the barrier's tiles are solid", 1, GameCanvas.getTileFlagsAt((56 * 8 + 4) << 10, (21 * 8) << 10));
        Unit hero = stand(54, 22);
        Unit.power = 10;
        Game.press('0');
        // With power 10, key 0 leaves spriteSlot at 0; with 80, it switches to slot 17, the wolf.
        assertEquals("no wolf without moon power", 0, hero.spriteSlot);
        Unit.power = 80;
        Game.press('0');
        assertEquals("the wolf", 17, hero.spriteSlot);
        int power = Unit.power;
        Game.frames(2);
        assertTrue("the wolf uses moon power", Unit.power < power);
        Game.press(Game.FIRE);
        Game.waitFor("the barrier smashed", () -> GameCanvas.getTileFlagsAt((56 * 8 + 4) << 10, (21 * 8) << 10) != 1);
        Game.press('0');

        Unit spikes = null;
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            Unit u = GameCanvas.activeObjects[i];
            // The trap checked is a type 125 unit whose stats[2] is not 8; the last such unit in
            // the list is used.
            if (u.typeCode == 125 && u.stats[2] != 8) {
                spikes = u;
            }
        }
        final Unit trap = spikes;
        Game.waitFor("the spikes out", () -> trap.animation == 3);
        Game.waitFor("and in again", () -> trap.animation == 2);

        stand(77, 22);
        Game.waitFor("the stage marker", () -> Unit.levelStage == 3);
        Game.quitLevel();
    }

    @Test
    public void level4Caves() throws Exception {
        Game.level(4);
        assertEquals("the cells counted", 3, Unit.cellCount);
        Game.settle();
        // The countdown is cut to 100 so that a marker's added time shows as a value over 800.
        GameCanvas.countdown = 100;
        Unit hero = Game.at(31, 22);
        Game.waitFor("the marker's time", () -> GameCanvas.countdown > 800);
        assertFalse("another marker lies ahead", Unit.markersPassed);
        stand(63, 22);
        Game.waitFor("the last marker", () -> Unit.markersPassed);

        Unit.health = 100;
        stand(71, 22);
        Game.waitFor("the pool heals", () -> Unit.health > 100);
        stand(49, 22);
        int health = Unit.health;
        Game.waitFor("the mist hurts", () -> Unit.health < health);

        hero = stand(41, 22);
        int x = hero.posX;
        Game.hold(Game.RIGHT, 3);
        // slow is the distance covered in three frames walking right from column 41, compared with
        // the same walk from column 84.
        int slow = hero.posX - x;
        stand(84, 22);
        x = hero.posX;
        Game.hold(Game.RIGHT, 3);
        assertTrue("the mud slows", slow < hero.posX - x);
        Game.quitLevel();
    }

    @Test
    public void level5Castle() throws Exception {
        Game.level(5);
        Unit west = null;
        Unit east = null;
        for (int i = 0; i < GameCanvas.exitCount; i++) {
            // Exits with stats[4] == 1 are the doorways; the first in list order is kept as west
            // and the last later one as east.
            if (GameCanvas.exits[i].stats[4] == 1) {
                if (west == null) {
                    west = GameCanvas.exits[i];
                } else {
                    east = GameCanvas.exits[i];
                }
            }
        }
        Unit hero = stand(45, 22);
        Game.waitFor("the doorway's hint", () -> Unit.hintUnit != null && Unit.hintUnit.typeCode == 121);
        // Key 2 at a doorway hint moves the hero to the other doorway, ending within 16 pixels of
        // it.
        Game.press('2');
        final Unit to = east;
        Game.waitFor("the other wing", () -> Math.abs(hero.posX - to.posX) <= 16 << 10);

        Unit beast = null;
        Unit zone = null;
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            Unit u = GameCanvas.activeObjects[i];
            if (u.typeCode == 31) {
                beast = u;
            }
            // The zone checked is a type 116 unit with spawns left in stats[5]; it must follow the
            // beast.
            if (u.typeCode == 116 && u.stats[5] > 0) {
                zone = u;
            }
        }
        assertTrue("the zone follows its beast", zone.follower == beast);
        int before = GameCanvas.enemyCount;
        hero.posX = beast.posX - (20 << 10);
        hero.posY = beast.posY;
        final Unit spawner = zone;
        // spawnCount reads -1 when no spawning is running; the zone's stats[5] falls to 0 once all
        // three imps are sent.
        Game.waitFor("imps sent", () -> GameCanvas.enemyCount > before && Unit.spawnCount >= 0);
        Game.waitFor("all three", () -> spawner.stats[5] == 0 && Unit.spawnCount == -1);
        assertTrue(Unit.enemiesAlerted);

        Unit bat = Game.find(253);
        int y = bat.posY;
        Game.waitFor("the bat hovers", () -> bat.posY != y);
        stand(2, 22);
        hero.posX = bat.posX;
        hero.posY = bat.posY - (20 << 10);
        Game.waitFor("the bat stomped", () -> bat.isDead || Unit.health < 200);
        Game.quitLevel();
    }

    @Test
    public void level6Tower() throws Exception {
        Game.level(6);
        Unit hero = stand(47, 12);
        // Twelve frames up, a settle, then eight more frames up and three right take the hero from
        // row 12 up the ladder to the ledge at row 6.
        Game.hold(Game.UP, 12);
        Game.settle();
        Game.hold(Game.UP, 8);
        Game.hold(Game.RIGHT, 3);
        Game.waitFor("the top ledge by the ladder", () -> hero.posY == (6 * 8 - 4) << 10 && Unit.playerState != 2);
        Unit moving = null;
        for (int i = 0; i < GameCanvas.pickupCount; i++) {
            if (GameCanvas.pickups[i].typeCode == 250 && GameCanvas.pickups[i].stats[1] > 0) {
                moving = GameCanvas.pickups[i];
            }
        }
        final Unit spring = moving;
        int x = spring.posX;
        Game.waitFor("the spring moves along its range", () -> spring.posX != x);
        assertNull(Unit.companion);
        Game.quitLevel();
    }
}
