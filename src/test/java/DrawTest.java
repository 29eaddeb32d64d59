/*
 * Stops the game loop once the main menu has loaded, then calls GameCanvas's static drawing
 * methods by reflection into small black images and checks them pixel by pixel. The checks cover
 * each font style's colour, line layout and wrapping, bottom alignment of text taller than its
 * box, and a sprite frame drawn facing right and mirrored. The loop is stopped and given 300 ms
 * first, so the calls made here are the only drawing running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The font, the text layout and the sprites, drawn through GameCanvas into images. */
public class DrawTest {

    @BeforeClass
    public static void loadThenStopTheLoop() throws Exception {
        Game.start();
        Game.toMainMenu();
        GameCanvas.stop();
        Thread.sleep(300);
    }

    static Image blank(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // The black fill lets has() find a colour that only the drawn text or sprite can bring.
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        return image;
    }

    static boolean has(Image image, int colour) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Game.pixel drops the alpha byte, so colours are compared as plain 0xRRGGBB
                // values.
                if (Game.pixel(image, x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    static Image text(int variant, String s) throws Exception {
        Image image = blank(80, 16);
        // Letter spacing is reset before each draw so that a setting from an earlier call does not
        // carry into this one.
        Game.call("clearLetterSpacing", new Class<?>[0]);
        Game.call("selectFontStyle", new Class<?>[] {int.class}, variant);
        Game.call("drawString", new Class<?>[] {Graphics.class, String.class, int.class, int.class, int.class},
                image.getGraphics(), s, 2, 2, 20);
        return image;
    }

    @Test
    public void textIsDrawnInTheVariantsColour() throws Exception {
        assertTrue("normal", has(text(0, "Wolf"), 0xFFFFFF));
        assertTrue("selected row", has(text(1, "Wolf"), 0xFFD840));
        assertTrue("dimmed", has(text(2, "Wolf"), 0x8890A0));
        assertTrue("a space draws nothing", !has(text(0, "  "), 0xFFFFFF));
    }

    static Image lines(String s, int align) throws Exception {
        // The box is only two lines high, so any text of more lines overflows it.
        int h = 2 * Game.getInt("lineHeight");
        Image image = blank(80, h);
        Game.call("clearLetterSpacing", new Class<?>[0]);
        Game.call("selectFontStyle", new Class<?>[] {int.class}, 0);
        byte[] bytes = (byte[]) Game.call("encodeText", new Class<?>[] {String.class}, s);
        // A width of 1000 is far wider than these short strings, so only explicit line breaks
        // split them.
        short[] lines = (short[]) Game.call("layoutLines", new Class<?>[] {byte[].class, int.class}, bytes, 1000);
        Game.call("drawLines", new Class<?>[] {Graphics.class, byte[].class, short[].class, int.class, int.class, int.class, int.class, int.class, int.class},
                image.getGraphics(), bytes, lines, 0, 0, 80, h, 0, align);
        return image;
    }

    @Test
    public void pagesWrapAtSpacesAndBreaksAndFragmentsExpand() throws Exception {
        byte[] bytes = (byte[]) Game.call("encodeText", new Class<?>[] {String.class}, "aa bb cc\ndd");
        short[] lines = (short[]) Game.call("layoutLines", new Class<?>[] {byte[].class, int.class}, bytes, 1000);
        // The layout array holds three header shorts and then two per line, so (length - 3) / 2
        // counts the lines, and lines[3] is the first line's end offset.
        assertEquals("the line break ends the first line", 2, (lines.length - 3) / 2);
        int wide = (Integer) Game.call("textWidth", new Class<?>[] {byte[].class}, bytes);
        // Half the unbroken width forces wrapping: "aa bb cc" splits at its two spaces and "dd"
        // follows the break, giving 4 lines, with the first ending at offset 2.
        lines = (short[]) Game.call("layoutLines", new Class<?>[] {byte[].class, int.class}, bytes, wide / 2);
        assertEquals("wrapped at the spaces", 4, (lines.length - 3) / 2);
        assertEquals("the first line ends at its space", 2, lines[3]);
        assertEquals("[5/Fire] next", Game.call("getPageText", new Class<?>[] {int.class}, 102));
        // encodeText returns null instead of bytes for a character that has no glyph in the font.
        assertEquals("a character the font lacks", null, Game.call("encodeText", new Class<?>[] {String.class}, "\u4e00"));
        // Four lines drawn bottom-aligned into a two-line box must match "cc\ndd" drawn with
        // alignment 0 at every pixel.
        Image bottom = lines("aa\nbb\ncc\ndd", 32);
        Image lastTwo = lines("cc\ndd", 0);
        // Makes sure the comparison below is not between two blank images.
        assertTrue(has(lastTwo, 0xFFFFFF));
        for (int y = 0; y < bottom.getHeight(); y++) {
            for (int x = 0; x < 80; x++) {
                assertEquals("bottom-aligned text taller than its box shows its last lines", Game.pixel(lastTwo, x, y), Game.pixel(bottom, x, y));
            }
        }
    }

    @Test
    public void spriteFramesDrawAndMirror() throws Exception {
        Sprite hero = ((Sprite[]) Game.get("sprites"))[0];
        Image right = blank(40, 40);
        Image left = blank(40, 40);
        // Both frames are anchored at (20, 30); the last argument 0 draws the frame facing right,
        // and 1 draws it mirrored.
        hero.drawFrame(right.getGraphics(), 0, 0, 20, 30, 0);
        hero.drawFrame(left.getGraphics(), 0, 0, 20, 30, 1);
        int eye = 0x302010;
        assertTrue("the eye", has(right, eye));
        for (int y = 0; y < 40; y++) {
            for (int dx = 0; dx < 20; dx++) {
                // Mirroring about x = 20 maps column 20 + dx to 19 - dx, so 21 goes to 18, the two
                // eye positions checked below.
                assertEquals(Game.pixel(right, 20 + dx, y), Game.pixel(left, 19 - dx, y));
            }
        }
        assertEquals("facing right the eye is right of the anchor", eye, Game.pixel(right, 21, 12));
        assertEquals("mirrored it is left of it", eye, Game.pixel(left, 18, 12));
    }
}
