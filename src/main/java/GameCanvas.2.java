import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    static int animFrame;
    static int animFrame2;
    static int selectedIndex;
    static int scrollOffset;
    static boolean[] optionFlags;

    /**
     * A glyph whose damageTable entry is -1 is drawn directly. Otherwise dataBuf1, dataBuf2 and
     * levelData give, per slot, a part glyph with its offset and the next glyph in the chain with
     * its advance.
     */
    private static void drawSegments(Graphics g, int index, int x, int y) {
        int slot;
        // a composite glyph is a chain of part glyphs, each drawn recursively
        while ((slot = damageTable[index]) != -1) {
            byte adj;
            int dx;
            if (dataBuf2[slot + 1] < 0) {
                // negative advance: its magnitude is the x offset and x does not move on
                dx = -dataBuf2[slot + 1];
                adj = 0;
            } else {
                dx = dataBuf2[slot];
                adj = dataBuf2[slot + 1];
            }
            drawSegments(g, dataBuf1[slot], x + dx, y + levelData[slot]);
            byte next = dataBuf1[slot + 1];
            y += levelData[slot + 1];
            x += adj;
            index = next;
        }
        int tx = x;
        int ty = y - charAscent[index];
        byte clipW = charWidths[index];
        byte clipH = charHeights[index];
        int clipX = charOffsetX[index] & 0xFF;
        int clipY = buffer[index] & 0xFF;
        // Leaf glyphs are clipped to their own cell, and the sheet is shifted so the cell's source
        // origin lands on (tx, ty). Cells wholly off screen or of zero size are skipped. The clip
        // is left set after drawing.
        if (tx > screenWidth || ty > screenHeight || tx + clipW < 0 || ty + clipH < 0) return;
        if (clipW == 0 || clipH == 0) return;
        g.setClip(tx, ty, clipW, clipH);
        audioHandler.drawFrame(g, tx - clipX, ty - clipY);
    }

    private static int textWidth(byte[] text) {
        return measureWidth(text, 0, text.length - 1);
    }

    private static int measureWidth(byte[] text, int start, int end) {
        int width = 0;
        int longestLine = 0;
        if (text != null) {
            for (int i = start; i <= end; i++) {
                int ch = text[i] & 0xFF;
                if (ch == 255) continue;
                if (ch == 254) {
                    if (width > longestLine) longestLine = width;
                    width = 0;
                    continue;
                }
                width += (text[i] & 0xFF) == 254 ? (int)spaceWidth : (charWidths[text[i] & 0xFF] + letterSpacing);
            }
        }
        if (width > longestLine) longestLine = width;
        // Returns the widest line, with one trailing letterSpacing removed. 255 bytes take no
        // width, and 254 starts a new line. Empty or null text gives -letterSpacing.
        return longestLine - letterSpacing;
    }
    private static ByteDecoder audioHandler;
    private static int letterSpacing;
    private static long lastTickTime;
    private static int currentTextId;
    private static short charIndex;
    private static short randomSeed;
    private static boolean dirty;
    private static byte[][] byteFrames;
    private static byte[][] byteRows;
    private static short[] pageIds;
    private static byte[][] frameDataC;
    private static int loadedPageCount = 0;
    private static byte[][] imageData;
    private static byte[] dataBuf1;
    private static byte[] dataBuf2;
    private static byte[] levelData;
    private static short[] damageTable;
    private static byte currentPack;
    private static short[] packHeaders = new short[39];
    private static short[][] labelStrings = new short[5][];
    private static byte cursorType;
    private static byte[][] itemNames;
    private static int[] itemIdx;
    private static int[] itemMap;
    private static boolean flagA;
    private static boolean flagB = false;
    private static byte menuState = 0;
    private static final int[][] flagTable;
    private static GameCanvas instance;

    private static void setSpriteFrame(int index) {
        audioHandler.setFrame(index);
    }

    private static int indexOfPage(int id) {
        for (int i = 0; i < loadedPageCount; i++) {
            if (pageIds[i] == id) return i;
        }
        return -1;
    }

    private static void setPageText(int page, String text) {
        frameDataC[page] = encodeText(text);
        invalidatePage(page);
    }

    private static void setPageBytes(int page, int src) {
        frameDataC[page] = getPageBytes(src);
        invalidatePage(page);
    }

    /**
     * Only pages that reference fragment src through a 255 marker lose their expanded copy. The
     * next getPageBytes rebuilds it and drops that page's line layout.
     */
    private static void invalidatePage(int src) {
        for (int i = 0; i < loadedPageCount; i++) {
            if (byteFrames[i] == null) continue;
            for (int j = 0; j < byteFrames[i].length - 1; j++) {
                if ((byteFrames[i][j] & 0xFF) == 255 && byteFrames[i][j + 1] == src) {
                    byteRows[i] = null;
                    break;
                }
            }
        }
    }

    public static long keysPressed;

    private static InputStream dataStream;
    private static String pendingText;
    private static char[] charSet;
    private static byte spaceWidth;
    private static int lineHeight;
    private static byte[] charWidths;
    private static byte[] charHeights;
    private static byte[] charAscent;
    private static byte[] charOffsetX;
    private static byte[] buffer;

    /**
     * The data is prefixed with a signed-short length. Returns null if the length cannot be read,
     * and the array already allocated if a later read fails.
     */
    private static byte[] readBytes(DataInputStream in) {
        byte[] result = null;
        try {
            result = new byte[in.readShort()];
            in.read(result);
        } catch (Exception e) {}
        return result;
    }

    private static String readUtf(DataInputStream in) {
        String result = null;
        try {
            result = in.readUTF();
        } catch (Exception e) {}
        return result;
    }

    private static short[] getPageLines(int id, int w) {
        int slot = findSlot(id, true);
        // Entry [0] is written after layout because layoutLines leaves it at -1.
        if (labelStrings[slot] == null || labelStrings[slot][1] != w || labelStrings[slot][2] != letterSpacing) {
            labelStrings[slot] = layoutLines(getPageBytes(id), w);
            labelStrings[slot][0] = (short)id;
        }
        return labelStrings[slot];
    }

    /**
     * Result layout: [0] page id (-1 until getPageLines sets it), [1] wrap width, [2]
     * letterSpacing, then one (inclusive end index, pixel width) pair per line, so the line count
     * is (length - 3) / 2. getPageLines reuses a cached layout only while [1] and [2] still match.
     */
    private static short[] layoutLines(byte[] text, int maxW) {
        // At most one line per byte, so text.length * 2 + 3 entries always suffice. Indices and
        // widths are narrowed to short, so text must stay within short range.
        int[] res = new int[text.length * 2 + 3];
        res[0] = -1;
        res[1] = maxW;
        res[2] = letterSpacing;
        int k = 3;
        int lineStart = 0;
        int lineWidth = 0;
        int lastSpace = 0;
        int lastSpaceW = 0;
        short v = 0;
        while (v < text.length) {
            if ((text[v] & 0xFF) == 254) {
                // forced line break
                res[k++] = v;
                res[k++] = lineWidth;
                lineWidth = lastSpaceW = 0;
                lineStart = v + 1;
                lastSpace = v;
                v++;
                continue;
            }
            // Byte 0 is the break opportunity. Its width is recorded before the space is added, so
            // a wrapped line's width excludes the space.
            if (text[v] == 0) {
                lastSpace = v;
                lastSpaceW = lineWidth;
            }
            lineWidth += (text[v] & 0xFF) == 254 ? (int)spaceWidth : (charWidths[text[v] & 0xFF] + letterSpacing);
            // The limit is maxW + letterSpacing because the last glyph's trailing spacing is not
            // drawn. For example, with maxW 40, spacing 1 and 9-pixel glyphs, four glyphs sum to
            // 40 and fit within 41, and a fifth makes 50 and wraps.
            if (lineWidth > maxW + letterSpacing) {
                // no space break point found, or it was already used for the previous line
                if (lastSpace == 0 || (k > 3 && lastSpace == res[k - 2])) {
                    lastSpace = v - 1;
                    lastSpaceW = measureWidth(text, lineStart, v - 1);
                }
                // The break index ends this line inclusively. The next line is re-measured from
                // just after it through the current glyph.
                res[k++] = lastSpace;
                res[k++] = lastSpaceW;
                lineWidth = measureWidth(text, lineStart = lastSpace + 1, v);
                v++;
                continue;
            }
            v++;
        }
        if (text.length > 0 && lineStart != text.length) {
            res[k++] = text.length - 1;
            res[k++] = lineWidth;
        }
        short[] out = new short[k];
        for (int i = 0; i < k; i++) {
            out[i] = (short)res[i];
        }
        return out;
    }

    /**
     * A five-entry layout cache keyed by entry [0]. With claim it returns a hit, then the first
     * empty slot, and finally evicts the round-robin slot in cursorType. Without claim a miss
     * returns -1, which freeSlot ignores.
     */
    private static int findSlot(int id, boolean claim) {
        int free = -1;
        for (int i = 0; i < 5; i++) {
            if (labelStrings[i] == null) {
                if (claim && free < 0) {
                    free = i;
                }
                continue;
            }
            if (labelStrings[i][0] == id) {
                return i;
            }
        }
        if (free >= 0) {
            return free;
        }
        if (claim) {
            byte evict = cursorType;
            freeSlot(cursorType);
            return evict;
        }
        return -1;
    }

    private static void freeSlot(int slot) {
        if (slot >= 0 && slot < 5 && labelStrings[slot] != null) {
            // Freeing the slot that cursorType points at moves the eviction cursor on, so
            // evictions rotate through all five slots.
            if (cursorType == slot) {
                cursorType = (byte)((cursorType + 1) % 5);
            }
            labelStrings[slot] = null;
        }
    }

    /**
     * packHeaders is three rows of 13: the loaded pack id (-1 for none), then each slot's first
     * entry, then its entry count.
     */
    private static void resetPages() {
        loadCharTable();
        imageData = new byte[178][];
        for (int i = 0; i < 13; i++) {
            packHeaders[i] = -1;
        }
        byteRows = new byte[30][];
        byteFrames = new byte[30][];
        pageIds = new short[30];
        loadedPageCount = 0;
        for (int i = 0; i < 30; i++) {
            pageIds[i] = -1;
        }
        frameDataC = new byte[27][];
    }

    /**
     * Resource "I" holds a count byte, a highest-id byte and then count (id, UTF name) entries.
     * The first pass sizes itemIdx by counting ids whose pack exists. The second pass fills
     * itemIdx with the positions of those entries. Any failure leaves the arrays partly filled.
     */
    private static void loadPackIndex() {
        try {
            DataInputStream in = openResource("I");
            byte count = in.readByte();
            itemNames = new byte[in.readByte() + 1][];
            itemMap = new int[count];
            int named = 0;
            for (int i = 0; i < count; i++) {
                itemMap[i] = in.readByte();
                if (packExists(itemMap[i])) {
                    itemNames[itemMap[i]] = encodeText(readUtf(in));
                    named++;
                } else {
                    readUtf(in);
                }
            }
            in.close();
            itemIdx = new int[named];
            in = openResource("I");
            byte count2 = in.readByte();
            in.readByte();
            int idx = 0;
            for (int i = 0; i < count2; i++) {
                itemMap[i] = in.readByte();
                if (packExists(itemMap[i])) {
                    readUtf(in);
                    itemIdx[idx] = i;
                    idx++;
                } else {
                    readUtf(in);
                }
            }
            in.close();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Every slot that was loaded is reloaded from the new pack. Expanded pages, layouts and
     * fragments are then dropped because they were built from the old pack's content.
     */
    private static void switchPack(int id) {
        currentPack = (byte)id;
        loadedPageCount = 0;
        for (int i = 0; i < 30; i++) {
            pageIds[i] = -1;
        }
        for (int i = 0; i < 13; i++) {
            if (packHeaders[i] != -1) {
                loadPack(i);
            }
        }
        for (int i = 0; i < 5; i++) {
            labelStrings[i] = null;
        }
        if (byteRows != null) {
            for (int i = 0; i < 30; i++) {
                byteRows[i] = null;
            }
        }
        if (frameDataC != null) {
            for (int i = 0; i < 27; i++) {
                frameDataC[i] = null;
            }
        }
    }

    private static boolean packExists(int id) {
        boolean exists = false;
        try {
            DataInputStream in = openResource("PACK".concat(String.valueOf(id)));
            if (in != null) {
                exists = true;
                in.close();
            }
        }
        catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    /**
     * A pack file starts with one unsigned-short offset per slot. For slot 3 it skips 6 bytes,
     * reads the offset from bytes 6 to 7, and skips that many bytes from byte 8 to reach the
     * slot's start and count shorts.
     */
    private static void loadPack(int slot) {
        if (packHeaders[slot] == currentPack) {
            return;
        }
        try {
            DataInputStream in = openResource("PACK".concat(String.valueOf(currentPack)));
            in.skip((long)(slot << 1));
            in.skip((long)in.readUnsignedShort());
            short start = 0;
            short count = 0;
            try {
                start = in.readShort();
                count = in.readShort();
            }
            catch (Exception ex) {}
            packHeaders[slot + 13] = start;
            packHeaders[slot + 26] = count;
            for (int i = 0; i < count; i++) {
                int p = start + i;
                imageData[p] = readBytes(in);
                boolean hasSprite = false;
                for (int x = 0; x < imageData[p].length; x++) {
                    if ((imageData[p][x] & 0xFF) == 255) {
                        hasSprite = true;
                        break;
                    }
                }
                // Entries holding a 255 fragment marker move into the page table and leave
                // imageData. Plain entries stay in imageData.
                if (!hasSprite) continue;
                int e = -1;
                // A page already registered under this id is overwritten in place, so pageIds
                // keeps no duplicates.
                for (int x = 0; x < loadedPageCount; x++) {
                    if (pageIds[x] != p) continue;
                    e = x;
                }
                if (e == -1) {
                    byteFrames[loadedPageCount] = imageData[p];
                    pageIds[loadedPageCount++] = (short)p;
                } else {
                    byteFrames[e] = imageData[p];
                    pageIds[e] = (short)p;
                }
                imageData[p] = null;
            }
            in.close();
            System.gc();
            packHeaders[slot] = (short)currentPack;
            if (!flagA) {
                flagA = true;
            }
            return;
        } catch (Exception e2) {
            return;
        }
    }

    private static void unloadPacks() {
        for (int slot = 0; slot < 13; slot++) {
            if (packHeaders[slot] == -1) continue;
            int start = packHeaders[slot + 13];
            short count = packHeaders[slot + 26];
            for (int k = 0; k < count; k++) {
                imageData[start] = null;
                int r;
                if ((r = indexOfPage(start)) > 0) {
                    byteRows[r] = null;
                }
                freeSlot(findSlot(start, false));
                start++;
            }
            packHeaders[slot] = -1;
        }
    }

    private static void drawText(Graphics g, byte[] str, int x, int y, int a) {
        drawAligned(g, str, str.length - 1, x, y, a);
    }

    private static void drawPage(Graphics g, int id, int x, int y, int a) {
        byte[] s = getPageBytes(id);
        drawAligned(g, s, s.length - 1, x, y, a);
    }

    private static void drawAligned(Graphics g, byte[] s, int end, int x, int y, int a) {
        int dx = x;
        int dy = y;
        if ((a & 1) != 0) {
            dx = x - (measureWidth(s, 0, end) >> 1);
            // The horizontal bit is cleared once x has been shifted, and 16 is added so that
            // drawGlyphs gets a fixed anchor.
            a &= ~1;
        } else if ((a & 8) != 0) {
            dx = x - measureWidth(s, 0, end);
            a &= ~8;
        }
        drawGlyphs(g, s, dx, dy, 0, end, a | 16);
    }

    private static boolean drawPageSlot(Graphics g, int page, int x, int y, int w, int h, int firstLine, int align) {
        return drawLines(g, getPageBytes(page), getPageLines(page, w), x, y, w, h, firstLine, align);
    }

    private static boolean drawBytesWrapped(Graphics g, byte[] toks, int x, int y, int w, int h) {
        return drawLines(g, toks, layoutLines(toks, w), x, y, w, h, 0, 3);
    }

    /**
     * Returns false when lines remain below the box, and true when all were drawn or startLine is
     * past the end. Alignment bit 1 centers horizontally, 8 right-aligns, 2 centers vertically and
     * 32 bottom-aligns.
     */
    private static boolean drawLines(Graphics g, byte[] toks, short[] lines, int x, int y, int w, int h, int startLine, int align) {
        int lineCount = (lines.length - 3) / 2;
        if (startLine >= lineCount) {
            return true;
        }
        int lh = lineHeight;
        int drawX = x;
        boolean centered = false;
        boolean rightAligned = false;
        int ax = drawX;
        if ((align & 1) != 0) {
            ax = drawX + (w >> 1);
            centered = true;
        } else if ((align & 8) != 0) {
            ax = drawX + w;
            rightAligned = true;
        }
        int lineY = y;
        // center vertically within the available height
        if ((align & 2) != 0) {
            int leftover = (h - lineCount * lh) / 2;
            if (leftover > 0) {
                lineY += leftover;
            } else {
                // When the text is taller than the box, only the leftover part of a line height is
                // split above and below.
                lineY += (h % lh) / 2;
            }
        }
        // align to the bottom, or start at a later line when the text does not fit
        if ((align & 32) != 0) {
            int leftover = h - lineCount * lh;
            if (leftover > 0) {
                lineY += leftover;
            } else {
                int rem = lineCount - h % lh;
                if (rem < 0) {
                    rem = 0;
                }
                startLine = rem;
            }
        }
        // This is the last top coordinate at which a full line still fits. It already includes any
        // vertical offset applied above.
        int bottom = h + (lineY - lh);
        int lineStart = 0;
        if (startLine != 0) {
            // A later start line begins one byte past the inclusive end of the line before it.
            lineStart = lines[3 + (startLine - 1) * 2] + 1;
        }
        for (int i = startLine; i < lineCount; lineStart = 1 + lines[(i << 1) + 3], i++) {
            int lx = ax;
            int si = (i << 1) + 3;
            if (centered) {
                lx = ax - (lines[si + 1] / 2);
            }
            if (rightAligned) {
                lx = ax - lines[si + 1];
            }
            drawGlyphs(g, toks, lx, lineY, lineStart, lines[si], 4 | 16);
            lineY += lh;
            if (lineY > bottom && i < lineCount - 1) {
                return false;
            }
        }
        return true;
    }

    private static byte[] getPageBytes(int id) {
        if (imageData[id] != null) {
            return imageData[id];
        }
        int slot = indexOfPage(id);
        // The page id must be loaded, either in imageData or in the page table. Otherwise
        // indexOfPage gives -1 and the lookup throws.
        if (byteRows[slot] == null) {
            byte[] raw = byteFrames[slot];
            // measure expanded length (each 255 marker and the id after it expand to a stored fragment)
            int size = raw.length;
            for (int i = 0; i < raw.length; i++) {
                if ((raw[i] & 0xFF) == 255) {
                    // Fragment ids are read as signed bytes and must fall within the 27 entries of
                    // frameDataC.
                    int expandId = raw[i + 1];
                    if (frameDataC[expandId] == null) {
                        frameDataC[expandId] = buildFrameData(expandId);
                    }
                    size += -2 + frameDataC[expandId].length;
                    i++;
                }
            }
            byte[] expanded = new byte[size];
            int out = 0;
            for (int q = 0; q < raw.length; q++) {
                if ((raw[q] & 0xFF) == 255) {
                    for (int r = 0; r < frameDataC[raw[++q]].length; r++) {
                        expanded[out++] = frameDataC[raw[q]][r];
                    }
                } else {
                    expanded[out++] = raw[q];
                }
            }
            // The expanded copy is cached until invalidatePage or switchPack clears it.
            byteRows[slot] = expanded;
            // drop any cached line layout of this page
            freeSlot(findSlot(pageIds[slot], false));
        }
        return byteRows[slot];
    }

    /**
     * A newline becomes 254 and every other char becomes its charSet index. Returns null if any
     * char is missing from charSet. Indices of 128 and above are stored negative and read back
     * with & 0xFF.
     */
    private static byte[] encodeText(String text) {
        byte[] encoded = new byte[text.length()];
        char[] txt = text.toCharArray();
        for (int i = 0; i < encoded.length; i++) {
            int ch;
            if ((ch = txt[i]) == 10) {
                encoded[i] = -2;
                continue;
            }
            int j = 0;
            while (j < charSet.length) {
                if (ch == charSet[j]) {
                    encoded[i] = (byte)j;
                    break;
                }
                j++;
            }
            if (j == charSet.length) return null;
        }
        return encoded;
    }

    /**
     * Null gives an empty string and 254 gives a newline.
     */
    private static String decodeText(byte[] toks) {
        if (toks == null) {
            return "";
        }
        int len = toks.length;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int ch;
            if ((ch = toks[i] & 0xFF) == 254) {
                sb.append('\n');
            } else {
                sb.append(charSet[ch]);
            }
        }
        return sb.toString();
    }

    // number of rendered lines the page's text wraps into at the given width
    private static int countLines(int page, int w) {
        return (getPageLines(page, w).length - 3) / 2;
    }

    private static String getPageText(int id) {
        return decodeText(getPageBytes(id));
    }

    private static int measurePage(int id) {
        return textWidth(getPageBytes(id));
    }

    /**
     * The reveal restarts at index 0 with a rate of 65 units per character.
     */
    private static void startScroll(int id) {
        lastTickTime = 0L;
        charIndex = (short)0;
        currentTextId = id;
        randomSeed = (short)65;
        dirty = true;
    }

    /**
     * Each call adds 65 units, and one more character is revealed for every 65 units. Because the
     * test is strict, the first call reveals nothing and each later call reveals one. Returns true
     * once the last index is reached, which also ends the scroll.
     */
    private static boolean advanceScroll() {
        int length = getPageBytes(currentTextId).length;
        if (dirty) {
            lastTickTime += 65L;
            while (lastTickTime > randomSeed) {
                lastTickTime -= randomSeed;
                charIndex = (short)(charIndex + 1);
                if (charIndex != length - 1) continue;
                dirty = false;
                return true;
            }
            return false;
        }
        if (charIndex == length - 1) {
            return true;
        }
        return false;
    }

    private static boolean isScrolling() {
        return dirty;
    }

    private static boolean drawScrollPage(Graphics g, int y, int width, int height) {
        byte[] buff = getPageBytes(currentTextId);
        short[] lineData = getPageLines(currentTextId, width);
        int lineCount = (lineData.length - 3) / 2;
        if (lineCount <= 0) return true;
        int lineHeight_2 = lineHeight;
        int startIdx = 0;
        // Lines are centered on 4 + width/2. The method returns false while text is still partly
        // revealed or cut off at the bottom.
        int taskState = 4 + (width >> 1);
        // bottom clip threshold for drawing visible lines
        int df = height + (y - lineHeight_2);
        int i = 0;
        while (i < lineCount) {
            int idx2 = (i << 1) + 3;
            // if reveal point is still inside this line, draw partial and stop
            if (lineData[idx2] >= charIndex && charIndex != buff.length - 1) {
                drawGlyphs(g, buff, taskState - lineData[idx2 + 1] / 2, y, startIdx, charIndex, 20);
                return false;
            }
            // draw full line centered
            drawGlyphs(g, buff, taskState - lineData[idx2 + 1] / 2, y, startIdx, lineData[idx2], 20);
            y += lineHeight_2;
            if (y > df && i < lineCount - 1) {
                return false;
            }
            startIdx = lineData[idx2] + 1;
            i++;
        }
        return true;
    }

    private static RecordStore openStore(String recordName) {
        RecordStore rsysbackupzfull = null;
        String[] rms = null;
        try {
            rms = RecordStore.listRecordStores();
        }
        catch (Exception e) {}
        if (rms != null) {
            try {
                int i = 0;
                while (i < rms.length) {
                    if (rms[i].compareTo(recordName) == 0) {
                        rsysbackupzfull = RecordStore.openRecordStore(recordName, false);
                        break;
                    }
                    ++i;
                }
                if (i == rms.length) {
                    rsysbackupzfull = RecordStore.openRecordStore(recordName, true);
                }
            }
            catch (Exception e) {}
        }
        if (rsysbackupzfull == null) {
            try {
                rsysbackupzfull = RecordStore.openRecordStore(recordName, true);
            }
            catch (Exception e) {}
        }
        // A new store (next ID 1) gets one empty record, so record 1 always exists for getRecord
        // and setRecord. If no store could be opened, this throws and is ignored, and null is
        // returned.
        try {
            if (rsysbackupzfull.getNextRecordID() == 1) {
                RecordStore tempRec = rsysbackupzfull;
                try {
                    for (int i = 0; i <= 0; ++i) {
                        tempRec.addRecord(new byte[0], 0, 0);
                    }
                }
                catch (Exception e) {}
            }
        }
        catch (Exception e) {}
        return rsysbackupzfull;
    }

    private static ByteArrayInputStream loadState() {
        ByteArrayInputStream sysbackuprec = null;
        if (flagB) {
            return null;
        }
        RecordStore rs = openStore("WRMS");
        try {
            byte[] data;
            if ((data = rs.getRecord(1)) != null) {
                sysbackuprec = new ByteArrayInputStream(data);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {}
        return sysbackuprec;
    }

    private static boolean saveState(ByteArrayOutputStream stream) {
        if (flagB) {
            return false;
        }
        boolean success = false;
        Object sysbackuprec1 = null;
        Object sysbackuprec2 = null;
        try {
            byte[] data = stream.toByteArray();
            RecordStore rs = openStore("WRMS");
            if (rs != null) {
                rs.setRecord(1, data, 0, data.length);
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
            success = true;
        }
        catch (Exception e) {}
        // One failed save disables both saving and loading for the rest of the run and sets
        // menuState to 1.
        flagB |= !success;
        menuState = success ? (byte)0 : (byte)1;
        return success;
    }

    /**
     * Bit i is set when row i of flagTable contains type, so only the first 64 rows can be
     * represented.
     */
    private static long getFlagMask(int type) {
        long mask = 0L;
        for (int i = 0; i < flagTable.length; i++) {
            for (int j = 0; j < flagTable[i].length; j++) {
                if (flagTable[i][j] == type) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    private static void clearFlag(int flag) {
        long mask = getFlagMask(flag);
        if (mask == 0L) {
            return;
        }
        keysPressed &= ~mask;
    }
    private static int[] ROW_OFFSETS_A = {0, 3};
    private static int[] ROW_OFFSETS_B = {0, 2, 4, 6, 8, 10, 24, 32, 34, 36, 38, 40};
    private static int[] ROW_OFFSETS_C = {0, 3};
    private static int[] ROW_OFFSETS_E = {0, 2};
    private static int[] ROW_OFFSETS_F;
    private static int[] ROW_OFFSETS_G;
    private static int[] ROW_OFFSETS_H;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;

}
