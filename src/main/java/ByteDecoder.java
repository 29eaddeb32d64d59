import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture in several colour variants (the font, the title, the logo and each sprite's
 * pixels). The bytes are PNG pieces, laid out like a tile set in loadLevelStep:
 * <pre>
 * byte      variant count (the top bit is masked off)
 * short LE  size of one palette piece
 * count x   palette piece: a whole PLTE chunk (and, for transparency, a tRNS chunk)
 * 33 bytes  PNG signature and IHDR chunk
 * 12 bytes  IEND chunk
 * short LE  size of the data piece
 * n bytes   the data piece: a whole IDAT chunk
 * </pre>
 * Variant v is the header, palette piece v, the data and the end joined for Image.createImage.
 */
final class ByteDecoder {

    int width;

    int height;

    private Image[] variants;

    private Image image;

    void load(byte[] data, int offset) {
        int count = data[offset++] & 127;
        int paletteSize = GameCanvas.readShortLE(data, offset) & 0xFFFF;
        int palettes = offset + 2;
        int header = palettes + count * paletteSize;
        int footer = header + 33;
        int dataSize = GameCanvas.readShortLE(data, footer + 12) & 0xFFFF;
        int pixels = footer + 14;
        variants = new Image[count];
        for (int v = 0; v < count; v++) {
            byte[] png = new byte[33 + paletteSize + dataSize + 12];
            System.arraycopy(data, header, png, 0, 33);
            System.arraycopy(data, palettes + v * paletteSize, png, 33, paletteSize);
            System.arraycopy(data, pixels, png, 33 + paletteSize, dataSize);
            System.arraycopy(data, footer, png, 33 + paletteSize + dataSize, 12);
            variants[v] = Image.createImage(png, 0, png.length);
        }
        width = variants[0].getWidth();
        height = variants[0].getHeight();
        image = variants[0];
    }

    /**
     * Picks the colour variant later drawing uses; a variant past the last is clamped to the last,
     * as the tile loader clamps its palette index.
     */
    void select(int variant) {
        image = variants[Math.min(variant, variants.length - 1)];
    }

    /** Draws the whole picture with its top left corner at (x, y), inside the current clip. */
    void drawFrame(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the w x h rectangle at (sx, sy) of the picture at (x, y), turned by a MIDP transform. */
    void drawRegion(Graphics g, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
