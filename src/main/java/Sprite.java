import javax.microedition.lcdui.Graphics;

/**
 * A sprite's layout: modules (rectangles of its picture), frames (modules placed around an anchor
 * point, with the frame's marker points) and animations (sequences of frames). The pixels are the
 * picture, loaded from the next resource. Layout bytes, shorts little-endian:
 * <pre>
 * short moduleCount, then per module: short x, y, w, h (in the picture), byte offsetX, offsetY
 *       (where drawPart puts the module's top left corner, from the point it is given)
 * short frameCount, then per frame: byte partCount, per part: byte module, short dx, dy (the
 *       module's top left corner from the anchor); byte pointCount, per point: short x, y
 * short animCount, then per animation: byte length, per step: byte frame
 * </pre>
 * Flags bit 0 mirrors a drawing in x around the anchor and bit 1 in y.
 */
final class Sprite {

    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    ByteDecoder picture;

    int palette;

    int frameCount;

    short[][] pointX;

    short[][] pointY;

    short[] frameMinX;

    short[] frameMaxX;

    private short[] frameMinY;

    private short[] frameMaxY;

    short[] moduleWidth;

    byte[] moduleOffsetY;

    private short[] moduleX;

    private short[] moduleY;

    private short[] moduleHeight;

    private byte[] moduleOffsetX;

    private byte[][] partModules;

    private short[][] partX;

    private short[][] partY;

    short[][] sequences;

    short[] sequenceLengths;

    void load(byte[] data, int offset) {
        int modules = GameCanvas.readShortLE(data, offset);
        offset += 2;
        moduleX = new short[modules];
        moduleY = new short[modules];
        moduleWidth = new short[modules];
        moduleHeight = new short[modules];
        moduleOffsetX = new byte[modules];
        moduleOffsetY = new byte[modules];
        for (int m = 0; m < modules; m++, offset += 10) {
            moduleX[m] = GameCanvas.readShortLE(data, offset);
            moduleY[m] = GameCanvas.readShortLE(data, offset + 2);
            moduleWidth[m] = GameCanvas.readShortLE(data, offset + 4);
            moduleHeight[m] = GameCanvas.readShortLE(data, offset + 6);
            moduleOffsetX[m] = data[offset + 8];
            moduleOffsetY[m] = data[offset + 9];
        }
        frameCount = GameCanvas.readShortLE(data, offset);
        offset += 2;
        partModules = new byte[frameCount][];
        partX = new short[frameCount][];
        partY = new short[frameCount][];
        pointX = new short[frameCount][];
        pointY = new short[frameCount][];
        frameMinX = new short[frameCount];
        frameMaxX = new short[frameCount];
        frameMinY = new short[frameCount];
        frameMaxY = new short[frameCount];
        for (int f = 0; f < frameCount; f++) {
            int parts = data[offset++];
            partModules[f] = new byte[parts];
            partX[f] = new short[parts];
            partY[f] = new short[parts];
            for (int p = 0; p < parts; p++, offset += 5) {
                int m = partModules[f][p] = data[offset];
                short x = partX[f][p] = GameCanvas.readShortLE(data, offset + 1);
                short y = partY[f][p] = GameCanvas.readShortLE(data, offset + 3);
                if (p == 0 || x < frameMinX[f]) frameMinX[f] = x;
                if (p == 0 || y < frameMinY[f]) frameMinY[f] = y;
                if (p == 0 || x + moduleWidth[m] > frameMaxX[f]) frameMaxX[f] = (short) (x + moduleWidth[m]);
                if (p == 0 || y + moduleHeight[m] > frameMaxY[f]) frameMaxY[f] = (short) (y + moduleHeight[m]);
            }
            int points = data[offset++];
            if (points > 0) {
                pointX[f] = new short[points];
                pointY[f] = new short[points];
                for (int i = 0; i < points; i++, offset += 4) {
                    pointX[f][i] = GameCanvas.readShortLE(data, offset);
                    pointY[f][i] = GameCanvas.readShortLE(data, offset + 2);
                }
            }
        }
        int anims = GameCanvas.readShortLE(data, offset);
        offset += 2;
        sequences = new short[anims][];
        sequenceLengths = new short[anims];
        for (int a = 0; a < anims; a++) {
            int length = sequenceLengths[a] = data[offset++];
            sequences[a] = new short[length];
            for (int i = 0; i < length; i++) {
                sequences[a][i] = (short) (data[offset++] & 255);
            }
        }
    }

    void dispose() {
        partModules = null;
        partX = null;
        partY = null;
        picture = null;
    }

    int firstFrame(int anim) {
        return sequences[anim][0];
    }

    /** How far the frame reaches above its anchor. */
    int frameTop(int frame) {
        return -frameMinY[frame];
    }

    int getFrameWidth(int anim, int frame) {
        int f = sequences[anim][frame];
        return frameMaxX[f] - frameMinX[f];
    }

    int getFrameHeight(int anim) {
        int f = sequences[anim][0];
        return frameMaxY[f] - frameMinY[f];
    }

    /** Draws step frame of animation anim with its anchor at (x, y). */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        int f = sequences[anim][frame];
        for (int p = 0; p < partModules[f].length; p++) {
            int m = partModules[f][p];
            drawModule(g, m, x, y, partX[f][p], partY[f][p], flags);
        }
    }

    /** Draws one module on its own, placed from (x, y) by its offsets. */
    void drawPart(Graphics g, int module, int x, int y, int flags) {
        drawModule(g, module, x, y, moduleOffsetX[module], moduleOffsetY[module], flags);
    }

    private void drawModule(Graphics g, int m, int x, int y, int dx, int dy, int flags) {
        int w = moduleWidth[m];
        int h = moduleHeight[m];
        x = (flags & 1) == 0 ? x + dx : x - dx - w;
        y = (flags & 2) == 0 ? y + dy : y - dy - h;
        picture.drawRegion(g, moduleX[m], moduleY[m], w, h, TRANSFORMS[flags & 3], x, y);
    }
}
