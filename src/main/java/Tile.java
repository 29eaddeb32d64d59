import javax.microedition.lcdui.Graphics;

/**
 * The drawing target handed to the units and the HUD: the Graphics they draw into, with the view
 * rectangle that clips them.
 */
final class Tile {

    Graphics graphics;

    void setGraphics(Graphics g) {
        graphics = g;
    }

    void clip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /** Everything drawn after this goes into g, inside the clip g has now. */
    void drawAll(Graphics g) {
        setGraphics(g);
        clip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }
}
