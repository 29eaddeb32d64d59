import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] rowOffsets = {0, 3};
    private static int[] evenRowOffsets = {0, 2, 4, 6, 8, 10, 24, 32, 34, 36, 38, 40};
    private static int[] altRowOffsets = {0, 3};
    private static int[] pairOffsets = {0, 2};
    private static String buildLabel;
    private static String message;
    private static int[] slotCounts;
    private static int currentBlock;
    private static int[] blockOffsets;
    private static int[] blockSizes;
    private static InputStream dataStream;
    private static boolean exiting;
    private static boolean gameOver;
    private static int lineHeight;
    private static byte[] buffer;
    private static short[] damageTable;
    private static byte[] dataBuf1;
    private static byte[] dataBuf2;
    private static byte[] levelData;
    private static ByteDecoder audioHandler;
    private static int pendingIndex;
    private static boolean dirty;
    private static byte[][] frameRecords;
    private static byte[][] imageData;
    private static byte currentPack;
    private static int[] itemIdx;
    private static int[] itemMap;
    private static boolean flagB = false;
    public static long elapsedMillis;
    private static boolean flagD;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    static long frameTimer;
    static long elapsedTicks;
    static int hitCount;
    static int spawnCount;
    static int coinCount;
    static int mapColumns;
    private static int loadStep;
    private static int bonusCount;
    static int cursorPos;
    static int ammo;
    private static int deathCount;
    public static int gameState;
    private static int delayFrames;
    private static int initStep;
    static int bonusFrames;
    static boolean cameraLocked;
    private static int introTimer;
    static long animClock;
    static long lastSavedTick;
    private static int animFrame;
    private static boolean blocked;
    private static boolean hasSave;
    private static int loadingDots;
    private static Tile animator;
    static int cursorY;
    static int bulletTotal;
    static int heightStat;
    static Sprite[] sprites;
    static byte[] currentRecord;
    static int gameMode;
    private static boolean hasChanged;
    static int countdown;
    static int currentLevel;
    static boolean inGame;
    static boolean hasPending;
    private static int[] menuItems;
    private static int gridStep;
    private static int scrollOffset;
    private static int cursorRow;
    private static int[] actionTable;
    private static int pendingScene;
    private static int[] actionBank;
    private static int savedTitleY;
    private static int itemTotal;
    private static int[][] listRows;
    private static int highlightIndex;
    private static boolean confirmed;
    private static int[] singleItem;
    private static byte[][] leftLabels;
    private static byte[][] rightLabels;
    private static int firstHit;
    private static byte[] disabledRows;
    private static Unit[] gameObjects;
    private static int infoY;
    private static int arrowDir;
    private static int pendingRow;
    private static int[] itemTypes;
    private static boolean fireHeld;
    private static int[] moveTargets;
    private static int[][] layoutTable;
    private static byte[][] keyActions;
    private static int[] itemRange;
    private static int cursorTarget;
    private static char[] charTable;
    private static String[] codeWords;
    private static int[] codeSeed;
    private static int carrierIndex;
    private static int carrierId;
    private static char[] codeBuffer;

    private static void updateIconState() {
        // Column 2 of layout row 7 shows item 7 or 8 depending on the camera lock. Case 43 toggles
        // the lock and calls this.
        layoutTable[7][2] = cameraLocked ? 7 : 8;
    }

    private static void resetInput() {
        setState(100);
        loadingDots = 0;
    }

    private static void handleAction(int action) {
        switch (action) {
            case 1:
                if (pendingScene == 2) {
                    // The cursor row is offset by one because row 0 of the menu table is a header.
                    applyPalette(pendingRow = cursorRow - 1);
                    saveState();
                    refreshMenu();
                    setState(40);
                }
                break;
            case 3:
                enterScreen(4, 2, true);
                // When bonusCount is 0, the confirm path runs at once after entering the screen.
                if (bonusCount == 0) {
                    handleAction(22);
                }
                break;
            case 4:
                inGame = true;
                currentLevel = deathCount;
                currentRecord = null;
                resetLevelStats();
                resetInput();
                break;
            case 5:
                storeValue(6, 1);
                break;
            case 7:
                enterScreen(7, 1, true);
                break;
            case 10:
                setResPack0();
                break;
            case 11:
                enterScreen(10, 2, true);
                break;
            case 12:
                if (disabledRows[cursorRow] != 0) {
                    inGame = false;
                    currentLevel = cursorRow - 1;
                    currentRecord = null;
                    resetLevelStats();
                    resetInput();
                }
                break;
            case 14:
                if (pendingScene != 12 && pendingScene != 3) {
                    for (int i = 0; i < gameObjects.length; i++) {
                        if (gameObjects[i] != null) {
                            gameObjects[i] = null;
                        }
                    }
                    // Java evaluates arguments left to right, so actionBank is popped before
                    // actionTable. Both stacks must stay the same depth.
                    enterScreen(popEntry(actionBank), popEntry(actionTable), false);
                    break;
                }
                if (pendingScene == 3) {
                    animFrame = 17;
                    setState(50);
                    break;
                }
                handleAction(18);
                break;
            case 18:
                prepareScreen(5);
                setState(delayFrames);
                if (gameState == 101) {
                    enterGame();
                } else {
                    pendingIndex = -1;
                    layoutList(menuItems, screenWidth - 8 - 4, false);
                    if (scrollOffset >= itemTotal) {
                        // This rounds down to a whole page of gridStep items. For example,
                        // itemTotal 10 with gridStep 4 gives an offset of 8.
                        scrollOffset = itemTotal / gridStep * gridStep;
                    }
                }
                if (Unit.action != 100) {
                    tickElapsed();
                }
                break;
            case 19:
                checkCode: {
                    // hasSave is required here, so the code is only built while a save is pending.
                    if (pendingScene == 16 && inGame && !blocked && hasSave) {
                        boolean codeReady;
                        if (!hasSave) {
                            codeReady = true;
                        } else if (!isCodeReady()) {
                            codeReady = false;
                        } else {
                            // build the 9-character code: 8 data characters and a checksum
                            codeBuffer[0] = charTable[codeSeed[0] / charTable.length];
                            codeBuffer[1] = charTable[codeSeed[0] % charTable.length];
                            codeBuffer[2] = '0';
                            codeBuffer[3] = charTable[codeSeed[1]];
                            codeBuffer[4] = charTable[codeSeed[2] / charTable.length];
                            codeBuffer[5] = charTable[codeSeed[2] % charTable.length];
                            codeBuffer[6] = charTable[codeSeed[3] / charTable.length];
                            codeBuffer[7] = charTable[codeSeed[3] % charTable.length];
                            // nextInt can be negative, so the sign bit is masked off before the
                            // modulo. Otherwise the modulo could give a negative word index.
                            carrierIndex = (random.nextInt() & 0x7fffffff) % codeWords.length;
                            // The previous carrierId is scaled up and the new word index is added
                            // to it. The result indexes charTable at 218, so it must stay below
                            // charTable.length.
                            carrierId = carrierId * codeWords.length + carrierIndex;
                            codeBuffer[2] = charTable[carrierId];
                            for (int i = 0; i < codeBuffer.length - 1; i++) {
                                if (i != 2) {
                                    int charValue = charIndex(codeBuffer[i]);
                                    // Key words are read with index 2 skipped, so positions 0..7
                                    // map to characters 0,1,2,3,4,5,6 and each word needs at least
                                    // 7 characters. The key is offset by 1 so it never XORs with
                                    // zero. The XOR result indexes charTable, so it must stay
                                    // below charTable.length.
                                    int keyValue = charIndex(codeWords[carrierIndex].charAt(i > 2 ? i - 1 : i)) + 1;
                                    codeBuffer[i] = charTable[charValue ^ keyValue];
                                }
                            }
                            int checksum = 0;
                            for (int i = 0; i < codeBuffer.length - 1; i++) {
                                checksum += charIndex(codeBuffer[i]) + 1;
                            }
                            // The checksum sums index+1 over the first eight characters, then
                            // takes that modulo the table length. For example, with indices
                            // summing to 40 and a 32-character table, (40+8)%32 gives 16.
                            codeBuffer[8] = charTable[checksum % charTable.length];
                            codeReady = true;
                        }
                        if (codeReady) {
                            // Clearing hasSave means the code is issued once. The labelled break
                            // skips the fallback screens below.
                            hasSave = false;
                            setSlotText(9, new String(codeBuffer));
                            saveState();
                            storeValue(30, 0);
                            hasPending = true;
                            break checkCode;
                        }
                    }
                    // When no code was issued, scene 15 outside a game opens screen 6 and every
                    // other case stores a value instead.
                    if (pendingScene == 15 && !inGame) {
                        hasPending = true;
                        enterScreen(6, 1, false);
                    } else {
                        storeValue(17, 2);
                    }
                }
                if (actionBank[0] == 16) {
                    handleAction(22);
                }
                break;
            case 21:
                handleAction(keyActions[pendingScene][cursorRow]);
                break;
            case 22:
                switch (pendingScene) {
                    case 4:
                        inGame = true;
                        currentLevel = 0;
                        bonusCount = 0;
                        currentRecord = null;
                        resetLevelStats();
                        resetInput();
                        cursorPos = 0;
                        deathCount = 0;
                        Unit.defaultFlags[0] = 1;
                        Unit.defaultFlags[1] = 0;
                        Unit.defaultFlags[2] = 0;
                        Unit.baseScore = 0;
                        saveState();
                        break;
                    case 10:
                        setState(102);
                        break;
                    case 15:
                        if (!inGame) {
                            hasPending = true;
                            enterScreen(6, 1, false);
                            break;
                        }
                        hasChanged = false;
                        // This restores counters captured earlier and charges one more ammo. Case
                        // 27 repeats these steps, so keep the two in sync.
                        frameTimer = lastSavedTick;
                        resetInput();
                        ammo++;
                        coinCount = mapColumns;
                        hitCount = spawnCount;
                        Unit.defaultState = Unit.savedState;
                        break;
                    case 17:
                        hasPending = true;
                        enterScreen(3, 2, true);
                        if (deathCount == 0) {
                            cursorPos = 0;
                        }
                        break;
                    case 18:
                        currentRecord = null;
                        resetLevelStats();
                        resetInput();
                        ammo++;
                        break;
                    case 31:
                        setResPack0();
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                if (pendingScene == 15) {
                    hasPending = true;
                }
                enterScreen(popEntry(actionBank), popEntry(actionTable), false);
                break;
            case 24:
                loadStep += Unit.kindIndex;
                if (pendingScene == 14 && !inGame) {
                    storeValue(3, 2);
                    storeValue(6, 1);
                    break;
                }
                if (currentLevel == 0) {
                    storeValue(16, 1);
                    break;
                }
                currentRecord = null;
                resetLevelStats();
                resetInput();
                break;
            case 25:
                enterScreen(13, 1, true);
                break;
            case 26:
                storeValue(18, 0);
                break;
            case 27:
                hasChanged = false;
                frameTimer = lastSavedTick;
                resetInput();
                ammo++;
                coinCount = mapColumns;
                hitCount = spawnCount;
                Unit.defaultState = Unit.savedState;
                break;
            case 33:
                enterScreen(22, 0, true);
                showPage(49);
                break;
            case 34:
                enterScreen(23, 0, true);
                showPage(50);
                break;
            case 35:
                enterScreen(25, 0, true);
                layoutList(new int[]{52}, infoY, false);
                break;
            case 36:
                enterScreen(26, 0, true);
                layoutList(moveTargets, infoY, false);
                break;
            case 37:
                enterScreen(27, 0, true);
                layoutList(new int[]{76}, infoY, false);
                break;
            case 38:
                enterScreen(28, 0, true);
                layoutList(new int[]{43, 44}, infoY, false);
                break;
            case 39:
                enterScreen(24, 0, true);
                layoutList(itemRange, infoY, false);
                break;
            case 40:
                storeValue(3, 2);
                break;
            case 43:
                arrowDir = fireHeld ? -1 : 1;
                cameraLocked = !cameraLocked;
                updateIconState();
                saveState();
                break;
            case 44:
                buildMenuTable(true);
                enterScreen(2, pendingRow + 1, true);
                break;
            case 45:
                applyPalette(pendingRow = cursorRow - 1);
                loadPack(1 + currentLevel);
                saveState();
                refreshMenu();
                enterScreen(popEntry(actionBank), popEntry(actionTable), false);
                break;
            default:
                break;
        }
        // Entering state 100 drops any pending cursor target. resetCounters runs after every
        // action, including unknown ones.
        if (gameState == 100) {
            cursorTarget = -1;
        }
        resetCounters();
    }

    public static void stepCounter() {
        if (inGame) {
            // Levels 0 to 6 advance one at a time and keep bonusCount and deathCount equal to the
            // level. After level 6, play wraps to level 0 with bonusCount 7. Progress is saved
            // only while inGame.
            if (currentLevel < 6) {
                int next = currentLevel + 1;
                currentLevel = next;
                bonusCount = next;
                deathCount = next;
            } else {
                bonusCount = 7;
                itemTypes = new int[]{6};
                currentLevel = 0;
                deathCount = 0;
            }
            saveState();
        }
    }

    private static int drawOptionBar(Graphics g, int type, int page, int width) {
        pendingIndex = -1;
        audioHandler.setScale(0);
        // The width is widened by 6 before layout, and the returned width includes this padding
        // plus half the right cap module.
        width += 6;
        int drawX = 0;
        if (type != 0) {
            if (type == 1) {
                drawX = screenWidth - width;
            } else if (type == 2) {
                // Shift binds looser than minus, so this is (screenWidth - width) / 2 and the bar
                // is centred. Type 0 stays at the left edge and type 1 is right-aligned.
                drawX = screenWidth - width >> 1;
            }
        }
        int drawY = screenHeight - 10;
        Sprite s = sprites[2];
        g.setClip(drawX, drawY, width, 10);
        g.setColor(13391);
        g.fillRect(drawX, drawY, width, 10);
        if (imageData[page] != null) {
            if (pendingScene == 2) {
                if (type == 0) {
                    drawText(g, leftLabels[cursorRow - 1], drawX + (width >> 1), drawY + 5, 3);
                } else if (type == 1) {
                    drawText(g, rightLabels[cursorRow - 1], drawX + (width >> 1), drawY + 5, 3);
                }
            } else {
                drawSegments(g, page, drawX + (width >> 1), drawY + 5, 3);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // frame lines around the bar
        int[] colors = {5664393, 1646120, 6849187, 1646120};
        // Four nested rectangles are drawn 1 to 4 px outside the bar, one colour each.
        for (int i = 1; i < colors.length + 1; i++) {
            g.setColor(colors[i - 1]);
            g.drawRect(drawX - i, drawY - i, width + (i << 1) - 1, 10 + (i << 1) - 1);
        }
        g.setColor(11318471);
        g.drawLine(drawX - 3, drawY - 3, drawX - 3, drawY + 10 + 2);
        int leftWidth = s.frameMaxX[0] - s.frameMinX[0];
        s.drawFrame(g, 0, 0, drawX, drawY, 0);
        int rightX = drawX + width;
        int rightWidth = s.frameMaxX[1] - s.frameMinX[1];
        s.drawFrame(g, 1, 0, rightX, drawY, 0);
        int middleX = drawX + width / 2;
        short middleWidth = s.frameMaxX[4];
        s.drawFrame(g, 4, 0, middleX, drawY, 0);
        // fill the space on both halves with repeated tiles
        int span = (width - middleWidth - leftWidth - rightWidth) / 2;
        short tileWidth = s.moduleWidth[4];
        byte tileOffsetY = s.moduleOffsetY[4];
        int tiles = span / tileWidth;
        int start = leftWidth + (span - tiles * tileWidth) / 2;
        for (int i = 0; i < tiles; i++) {
            s.drawPart(g, 4, drawX + start + i * tileWidth, drawY - tileOffsetY, 0);
            s.drawPart(g, 4, middleX + start + i * tileWidth, drawY - tileOffsetY, 0);
        }
        return width + sprites[2].moduleWidth[1] / 2;
    }

    private static void buildMenuTable(boolean isSettings) {
        int n = itemIdx.length;
        // The table has n+3 rows. Row 0 is the header, rows 1..n are items, row n+1 dispatches
        // through action 21, and the last row is either a back action or inert. Item rows
        // therefore map to cursorRow-1 elsewhere.
        layoutTable[2] = new int[n + 1 + 2];
        keyActions[2] = new byte[n + 1 + 2];
        layoutTable[2][0] = 14;
        keyActions[2][0] = 0;
        for (int i = 0; i < n; i++) {
            layoutTable[2][i + 1] = 146;
            if (isSettings) {
                keyActions[2][i + 1] = 45;
            } else {
                keyActions[2][i + 1] = 1;
            }
        }
        keyActions[2][n + 1] = 21;
        layoutTable[2][n + 1] = 78;
        if (isSettings) {
            keyActions[2][n + 1 + 1] = 14;
            layoutTable[2][n + 1 + 1] = 80;
            return;
        }
        keyActions[2][n + 1 + 1] = 0;
        layoutTable[2][n + 1 + 1] = 146;
    }

    private static void applyPalette(int page) {
        // Nothing is reloaded when the selected item already uses the current pack.
        if (currentPack == itemMap[itemIdx[page]]) {
            return;
        }
        // Packs are unloaded first, then the new language pack is set before packs 12, 11 and 0
        // are loaded.
        unloadPacks();
        setLanguagePack(itemMap[itemIdx[page]]);
        loadPack(12);
        loadPack(11);
        loadPack(0);
    }

    private static void resetLevelStats() {
        hitCount = 0;
        spawnCount = 0;
        Unit.defaultState = 0;
        coinCount = 0;
        mapColumns = 0;
        elapsedTicks = 0L;
        frameTimer = lastSavedTick;
        ammo = 0;
        loadStep = 0;
        Unit.defaultState = 0;
    }

    private static void showPage(int page) {
        singleItem[0] = page;
        layoutList(singleItem, infoY, false);
    }

    private static void layoutList(int[] indices, int width, boolean overflowed) {
        setSlotPage(12, 142);
        firstHit = -1;
        itemTotal = 0;
        for (int i = 0; i < indices.length; i++) {
            if (firstHit == -1 && !overflowed) {
                firstHit = indexOfPage(indices[i]);
            }
            int lines = countLines(indices[i], width);
            for (int j = 0; j < lines; j++) {
                // listRows must have room for every wrapped line of every page. Each row records
                // its page and its line within that page.
                listRows[itemTotal + j][0] = indices[i];
                listRows[itemTotal + j][1] = j;
            }
            itemTotal += lines;
        }
        confirmed = false;
        // too many rows: lay out again narrower to make room for the scroll bar
        if (!overflowed && itemTotal > (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight) {
            layoutList(indices, width - introTimer, true);
            confirmed = true;
        }
    }

    private static void drawList(Graphics g) {
        drawScrollList(g, 4, 25 + lineHeight + 6 * screenHeight / 320, infoY, (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight, false);
    }

    private static void drawScrollList(Graphics g, int x, int y, int width, int rows, boolean supportCalling) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int lastPage = -1;
        int rowY = y;
        if (firstHit != -1) {
            // The slot alternates between its page text and a blank every 3 clock ticks while a
            // highlighted item exists.
            if (animClock % 6L < 3L) {
                setSlotPage(12, 142);
            } else {
                setSlotText(12, " \n ");
            }
        }
        int listWidth = width;
        int visibleRows = itemTotal < rows ? itemTotal : rows;
        if (confirmed) {
            listWidth = width - introTimer;
        }
        if (gameState == 10) {
            if (pendingScene < 22 || pendingScene > 28) {
                if (pendingScene != 29 && pendingScene != 30) {
                    drawBox(g, x, y, listWidth, visibleRows * lineHeight, supportCalling);
                } else {
                    drawBox(g, x, y, listWidth + (confirmed ? introTimer : 0), visibleRows * lineHeight, supportCalling);
                }
            }
        } else {
            drawBox(g, x, y, listWidth, visibleRows * lineHeight, supportCalling);
        }
        if (confirmed) {
            // scroll bar: track, thumb and both end caps
            int trackStep = sprites[36].getFrameHeight(14);
            int capHeight = sprites[36].getFrameHeight(34);
            int barWidth = sprites[36].getFrameWidth(34, 0);
            for (int py = y + capHeight + trackStep / 2; py < y + visibleRows * lineHeight - capHeight; py += trackStep) {
                sprites[36].drawFrame(g, 14, 0, listWidth + barWidth / 2 + x, py, 0);
            }
            sprites[36].drawFrame(g, 14, 0, listWidth + barWidth / 2 + x, y + visibleRows * lineHeight - (trackStep >> 1) - capHeight, 0);
            int thumbHeight = sprites[36].getFrameHeight(15);
            // The thumb travels over the track minus its own height and both caps, in proportion
            // to the scroll position. For example, 224 px of rows, 8 px caps and a 16 px thumb
            // give 192 px of travel. With 20 rows, 14 visible and savedTitleY 3, the offset is
            // 192*3/6, which is 96. The divisor is positive only because confirmed is set when
            // itemTotal exceeds the visible rows.
            int thumbY = y + (thumbHeight >> 1) + capHeight + (visibleRows * lineHeight - thumbHeight - (capHeight << 1)) * savedTitleY / (itemTotal - visibleRows);
            sprites[36].drawFrame(g, 15, 0, listWidth + barWidth / 2 + x, thumbY, 0);
            sprites[36].drawFrame(g, 34, 0, listWidth + barWidth / 2 + x, y + capHeight, 0);
            sprites[36].drawFrame(g, 35, 0, listWidth + barWidth / 2 + x, y + visibleRows * lineHeight - capHeight, 0);
        }
        for (int row = savedTitleY; row < savedTitleY + rows && row < itemTotal; row++) {
            // Each page is drawn once, at its first visible row. It is given the line to start
            // from and the remaining height, so a page scrolled partly off the top still renders
            // from the right line.
            if (listRows[row][0] != lastPage) {
                lastPage = listRows[row][0];
                drawPageSlot(g, listRows[row][0], x, rowY, listWidth, (savedTitleY + rows - row) * lineHeight, listRows[row][1], highlightIndex);
            }
            rowY += lineHeight;
        }
    }

    private static void showText(String kindStr, int disp, int[] others) {
        setResourceTable(kindStr, others);
    }

    private static void refreshScreen() {
        closeStream();
    }

    private static boolean loadSpriteDefault(int spriteIndex, int indexF) {
        return loadSprite(spriteIndex, indexF, true, true, 0);
    }

    private static boolean loadSprite(int spriteIndex, int indexF, boolean doLayout, boolean doPixels, int pal) {
        if (doLayout) {
            byte[] layData = readResource(spriteIndex);
            sprites[indexF] = new Sprite();
            sprites[indexF].load(layData, 0);
            if (indexF == 17 || indexF == 0) {
                // sort each frame's entries by x, keeping y paired
                Sprite sp = sprites[indexF];
                // For sprites 0 and 17, each frame's entries are ordered by x with a pairwise
                // exchange sort. The matching y is swapped alongside so the pairs stay together.
                for (int fi = 0; fi < sp.frameCount; fi++) {
                    if (sp.sortX[fi] != null) {
                        int len = sp.sortX[fi].length;
                        for (int i = 0; i < len - 1; i++) {
                            for (int j = i + 1; j < len; j++) {
                                if (sp.sortX[fi][i] > sp.sortX[fi][j]) {
                                    short tmpX = sp.sortX[fi][i];
                                    sp.sortX[fi][i] = sp.sortX[fi][j];
                                    sp.sortX[fi][j] = tmpX;
                                    short tmpY = sp.sortY[fi][i];
                                    sp.sortY[fi][i] = sp.sortY[fi][j];
                                    sp.sortY[fi][j] = tmpY;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (doPixels) {
            // Pixel data is always the resource right after the layout resource.
            byte[] pixData = readResource(spriteIndex + 1);
            sprites[indexF].scale = pal;
            Sprite sp = sprites[indexF];
            // Each reload starts from a fresh decoder at the requested scale.
            sp.decoder = null;
            sp.decoder = new ByteDecoder();
            sp.decoder.decode(pixData, 0);
            sprites[indexF].decoder.setScale(pal);
        }
        return true;
    }

    private static void releaseSprite(int indexF) {
        sprites[indexF].dispose();
        sprites[indexF].decoder = null;
        // Once the slot is null, the sprite must be loaded again before it is drawn.
        sprites[indexF] = null;
    }

    private static void drawLoading(Graphics g) {
        clearScreen(g, 196909);
        fillGradient(g, screenHeight >> 1, screenWidth, screenHeight >> 1, 196909);
        loadingDots++;
        // The loading text appears only after the first initialisation steps.
        if (initStep > 3) {
            pendingIndex = -1;
            audioHandler.setScale(0);
            int loadingLineH = countLines(154, (screenWidth >> 1) + 8) * lineHeight;
            drawPageSlot(g, 154, 0, screenHeight - loadingLineH - 17, (screenWidth >> 1) + 8, screenHeight, 0, 24);
            // The dots cycle through one, two and three as loadingDots counts up: 0 gives ".", 1
            // gives ".." and 2 gives "...". resetInput restarts the count.
            drawString(g, encodeText("...".substring(2 - loadingDots % 3)), (screenWidth >> 1) + 8, screenHeight - 17, 32);
        }
    }

    private static void fillGradient(Graphics g, int startY, int width, int height, int baseColor) {
        int red = baseColor >> 16 & 0xff;
        int green = baseColor >> 8 & 0xff;
        int blue = baseColor & 0xff;
        // The area is split into 20 bands of height/20+1 px, and the final band is clipped to fit.
        // For example, a height of 160 gives 9 px bands. The band at 153 is cut to 7 px, and any
        // bands after it have zero height. Blue rises by 5 per band.
        int segHeight = height / 20 + 1;
        int curY = startY;
        for (int i = 0; i < 20; i++) {
            if (curY + segHeight > startY + height) {
                segHeight = startY + height - curY;
            }
            g.setColor((red << 16) + (green << 8) + blue);
            g.fillRect(0, curY, width, segHeight);
            blue += 5;
            if (blue < 0) {
                blue = 0;
            }
            curY += segHeight;
        }
    }
}
