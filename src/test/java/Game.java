import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, the way the README starts it,
 * sends keys to its canvas, waits for its state and reads and sets the game's fields.
 */
final class Game {

    static final int LEFT_SOFT = -6;

    static final int RIGHT_SOFT = -7;

    static final int FIRE = -5;

    static final int UP = -1;

    static final int DOWN = -2;

    static final int LEFT = -3;

    static final int RIGHT = -4;

    static GameCanvas canvas;

    /** Starts the MIDlet once per JVM (each test class runs in its own) with the JAD's properties. */
    static GameCanvas start(String jad) throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "Wolfman"});
            waitFor("the canvas", () -> get("instance") != null);
            canvas = (GameCanvas) get("instance");
        }
        return canvas;
    }

    static GameCanvas start() throws Exception {
        return start("Wolfman.jad");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the loop to run n more frames of the menus, a dialog or a level. */
    static void frames(int n) throws Exception {
        long start = (Long) get("animClock");
        waitFor(n + " frames", () -> (Long) get("animClock") >= start + n);
    }

    /** A key pressed and, once the game has seen it, released. */
    static void press(int key) throws Exception {
        waitFor("the key lock to end", () -> getInt("keyLockFrames") == 0);
        canvas.keyPressed(key);
        waitFor("key " + key, () -> (((Long) get("newKeys")) & getFlagMask(key)) == 0);
        canvas.keyReleased(key);
    }

    static void hold(int key, int frames) throws Exception {
        canvas.keyPressed(key);
        frames(frames);
        canvas.keyReleased(key);
    }

    static long getFlagMask(int key) throws Exception {
        return (Long) call("getFlagMask", new Class<?>[] {int.class}, key);
    }

    static Object get(String field) throws Exception {
        return field(GameCanvas.class, field).get(null);
    }

    static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        field(GameCanvas.class, field).set(null, value);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static int state() throws Exception {
        return GameCanvas.gameState;
    }

    static int scene() throws Exception {
        return getInt("currentScene");
    }

    /** The screen as the canvas paints it now. */
    static Image screen() throws Exception {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics g = image.getGraphics();
        synchronized (canvas) {
            canvas.paint(g);
        }
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static int cursor() throws Exception {
        return getInt("cursorRow");
    }

    /** Moves the menu cursor down to row and selects it. */
    static void choose(int row) throws Exception {
        for (int i = 0; i < 12 && cursor() != row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Plays on through dialogs and scripts until the level runs with nothing else going on. */
    static void settle() throws Exception {
        int calm = 0;
        for (int i = 0; i < 200 && calm < 4; i++) {
            waitFor("play or a dialog", () -> state() == 101 || state() == 20);
            if (state() == 20) {
                calm = 0;
                frames(3);
                press(FIRE);
            } else {
                frames(1);
                calm = Unit.scriptIndex < 0 && state() == 101 ? calm + 1 : 0;
            }
        }
    }

    /** From the main menu into a new game's first level, its dialogs passed. */
    static void newGame() throws Exception {
        press(FIRE);
        waitFor("the first level", () -> state() == 101);
        settle();
    }

    /** From a level through the in-game menu's quit row back to the main menu. */
    static void quitLevel() throws Exception {
        settle();
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> scene() == 12);
        choose(5);
        waitFor("the quit question", () -> scene() == 17);
        press(UP);
        press(FIRE);
        waitFor("the main menu", () -> scene() == 3 && state() == 10);
    }

    /** Puts the hero at a column, standing on the floor whose top is row. */
    static Unit at(int col, int row) throws Exception {
        Unit hero = Unit.player;
        hero.posX = (col * 8 + 4) << 10;
        hero.posY = (row * 8 - 4) << 10;
        return hero;
    }

    /** From the main menu into level k through level select, every level unlocked. */
    static void level(int k) throws Exception {
        waitFor("the main menu", () -> state() == 10 && scene() == 3);
        set("unlockedLevels", 7);
        choose(3);
        waitFor("level select", () -> scene() == 6);
        choose(k + 1);
        waitFor("level " + k, () -> state() == 101 && GameCanvas.currentLevel == k);
        settle();
    }

    static Unit find(int type) {
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            if (GameCanvas.activeObjects[i] != null && GameCanvas.activeObjects[i].typeCode == type) {
                return GameCanvas.activeObjects[i];
            }
        }
        return null;
    }

    /** From the loading screen through intro, logo and title to the main menu (scene 3). */
    static void toMainMenu() throws Exception {
        waitFor("the intro, the language menu or later", () -> state() == 40 || state() == 10 || state() == 41 || state() == 50);
        if (state() == 10 && scene() == 2) {
            press(FIRE);
        }
        waitFor("the title", () -> state() == 50 && getInt("splashTicks") > 18);
        press('5');
        waitFor("the main menu", () -> state() == 10 && scene() == 3);
    }
}
