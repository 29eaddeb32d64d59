import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 메뉴 화면 그리기와 메뉴 입력 처리를 맡는 캔버스
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] STAT_COLUMNS = {0, 3};
    private static int[] MENU_LAYOUT = {0, 2, 4, 6, 8, 10, 24, 32, 34, 36, 38, 40};
    private static int[] EXTRA_COLUMNS = {0, 3};
    private static int[] PAIR_OFFSETS = {0, 2};
    private static int[] lookupTable;
    private static int[] indexTable;
    private static boolean gameOver;
    private static int lineHeight;
    private static byte[] resourceBytes;
    private static byte[] glyphBytes;
    private static byte[] stageBytes;
    private static AudioHandler audioHandler;
    private static int lastTrack;
    private static boolean dirty;
    private static byte[][] textRows;
    private static byte[][] textBlocks;
    private static short[] offsetTable;
    private static short[][] layerOffsets = new short[5][];
    private static byte[][] itemNames;
    private static int[] itemIdx;
    private static int[] itemNameIndex;
    private static boolean codeEntryEnabled;
    private static boolean paused = false;
    public static long pressedKeys;
    public static long elapsedMillis;
    private static boolean optionFlag;
    private static final int[][] frameTable;
    private static int cheatFlags;
    private static boolean menuFlag;
    public static int screenWidth;
    public static int screenHeight;
    // 6 틱이 1초
    static long elapsedTicks;
    static int hitCount;
    static int coinCount;
    private static int deathCount;
    static int ammo;
    private static int bonusCount;
    static int blinkCounter;
    static int sceneParam;
    static long animClock;
    private static boolean hasSave;
    private static boolean canPause;
    private static Animator animator;
    static Sprite[] sprites;
    static int boundsRight;
    static int gameMode;
    static int countdown;
    // 0x10000 비트가 켜진 행은 숨겨진(비활성) 항목
    private static int[] rowCodes;
    private static int visibleRows;
    private static int cursorRow;
    private static int firstRow;
    private static int[] actionTable;
    private static int pendingScene;
    private static int[] actionBank;
    private static int savedTitleY;
    private static int itemTotal;
    private static int highlightIndex;
    private static boolean confirmed;
    private static byte[][] leftLabels;
    private static byte[][] rightLabels;
    private static byte[] disabledRows;
    private static boolean isFrozen;
    private static Unit[] gameObjects;
    private static Unit cursorSprite;
    private static int flashLeft;
    private static int flashRight;
    private static int infoY;
    private static int rowY;
    private static int arrowDir;
    private static int[] itemTypes;
    private static int visibleSlots;
    private static int firstFree;
    private static int rowGap;
    private static byte cursorDirection;
    private static boolean hasCursor;
    private static int scrollPos;
    private static boolean fireHeld;
    private static int[][] layoutTable;
    private static byte[][] keyActions;


    /**
     * Switches the menu to scene and puts the cursor on row. With keepParam true, the old scene
     * and cursor row are first pushed onto actionBank and actionTable. Every entry flips the
     * cursor sprite, so the selected-row wobble alternates direction.
     */
    public static void enterScreen(int scene, int row, boolean keepParam) {
        // 커서 스프라이트 좌우 반전과 스크롤 방향 전환
        if ((cursorSprite.flags & 1) == 0) {
            cursorSprite.flags |= 1;
            cursorDirection = 1;
        } else {
            cursorSprite.flags &= ~1;
            cursorDirection = -1;
        }
        hasCursor = false;
        cursorSprite.setAnimation(0);
        cursorSprite.refreshIndex();
        flashLeft = 0;
        flashRight = 0;

        // This check must run before pendingScene is overwritten, because it tests the scene being
        // left. Leaving scene 16 releases sprite 31.
        if (pendingScene == 16 && sprites[31] != null) {
            releaseSprite(31);
        }

        // 이전 장면 번호와 커서 행을 보관
        if (keepParam) {
            pushFront(pendingScene, actionBank);
        }
        // The old scene and row are pushed above, before these assignments overwrite them.
        pendingScene = scene;
        if (keepParam) {
            pushFront(cursorRow, actionTable);
        }
        cursorRow = row;

        // Scene 7 always opens on row 2. The cursor moves two rows at a time there, and wrapping
        // downward returns it to row 2.
        if (scene == 7) {
            cursorRow = 2;
        }
        // Layout of rowCodes: entry 0 is the description page, entries 1 to length-3 are menu
        // rows, and the last two are the left and right soft keys. The switch and the count below
        // both depend on this assignment coming first.
        rowCodes = layoutTable[pendingScene];
        savedTitleY = 0;
        itemTotal = 0;
        setState(10);
        lastTrack = -1;
        audioHandler.setMode(0);
        rowGap = 0;
        // Number of menu rows that fit. Example: screenHeight 320 and lineHeight 20 give a row
        // step of 26, and (320 - 45 - 40) / 26 - 2 = 7. The result is never less than 2.
        int numberH = (screenHeight - (25 + 20 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / (lineHeight + 6 * screenHeight / 320) - 2;
        visibleSlots = numberH;
        if (numberH < 2) {
            visibleSlots = 2;
        }
        // In scene 7 the slot count is kept even so that rows stay in pairs. The dropped row
        // becomes rowGap, and half of it is added to the row start in drawMenu.
        if (pendingScene == 7 && visibleSlots % 2 != 0) {
            visibleSlots--;
            rowGap = lineHeight + 6 * screenHeight / 320;
        }
        switch (scene) {
            case 6:
                // Allocated on the first visit to scene 6, sized from that layout, and then
                // reused.
                if (disabledRows == null) {
                    disabledRows = new byte[rowCodes.length];
                }
                // Rows 1 to deathCount get 1, and the rest get 0. In drawMenu the left soft key
                // shows only when the cursor row holds 1.
                for (int a1 = 1; a1 < rowCodes.length - 2; a1++) {
                    if (a1 - 1 <= deathCount - 1) {
                        disabledRows[a1] = 1;
                    } else {
                        disabledRows[a1] = 0;
                    }
                }
                break;
            case 3:
                isFrozen = false;
                // These edits change layoutTable itself, so they persist. Because rowCodes points
                // at the same array, the visibility count below already sees them.
                if (bonusCount != 0) {
                    layoutTable[3][1] &= ~0x10000;
                } else {
                    layoutTable[3][1] |= 0x10000;
                }
                if (gameOver) {
                    layoutTable[3][6] &= ~0x10000;
                } else {
                    layoutTable[3][6] |= 0x10000;
                }
                break;
            case 7:
                // Row 4 of scene 7 is hidden unless itemIdx has more than one entry.
                if (itemIdx.length > 1) {
                    layoutTable[7][4] &= ~0x10000;
                } else {
                    layoutTable[7][4] |= 0x10000;
                }
                break;
            case 10:
            case 12:
            case 15:
                break;
            case 14:
                highlightIndex = 1;
                break;
            case 29:
                highlightIndex = 1;
                if (hasSave) {
                    showPage(143);

                    if (confirmed) {
                        startScroll(142);
                    } else {
                        startScroll(143);
                    }

                    // While dirty stays set in scene 29, updateInput ignores all keys.
                    dirty = true;
                } else {
                    showPage(145);

                    startScroll(142);
                    dirty = true;
                }
                break;
            case 16:
                copyGlyphSet(itemTypes, infoY, false);
                highlightIndex = 1;
                break;
            case 30:
                highlightIndex = 1;
                showPage(144);
                break;
            default:
                highlightIndex = 0;
                break;
        }

        // 보이는 행 수와 첫 번째 활성 행 계산
        visibleRows = 0;
        firstFree = -1;
        // Only menu rows are counted, never the description or the soft-key entries. firstFree
        // stays -1 when every row is hidden.
        for (int tmpIndex = 1; tmpIndex <= rowCodes.length - 3; tmpIndex++) {
            if ((rowCodes[tmpIndex] & 0x10000) != 0) {
                continue;
            }
            if (firstFree == -1) {
                firstFree = tmpIndex;
            }

            visibleRows++;
        }
        scrollPos = 0;
    }


    /**
     * Vertical shift for scene 14. It is zero whenever five or more lines fit, and negative
     * otherwise. Example: with height 160 and lineHeight 20, 87 / 20 - 5 = -1, which gives -10.
     */
    private static int computeLeadIndent() {
        int indent = ((screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight - 5) * lineHeight / 2;
        return indent > 0 ? 0 : indent;
    }

    private static void drawTimer(Graphics g) {
        if (pendingScene == 14) {
            lastTrack = -1;
            audioHandler.setMode(1);
            int y = 25 + lineHeight + ((screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight - 5) * lineHeight / 2;
            StringBuffer result = new StringBuffer().append(getPageText(86)).append(" : ");
            // Six ticks make a second. Example: 22230 ticks give 3705 s, which splits into 1 h, 1
            // min and 45 s and prints as "01:01:45".
            long sec = elapsedTicks / 6L;
            String text = "";
            int hours = (int) sec / 3600;
            long rem = (int) sec % 3600;
            int minutes = (int) rem / 60;
            int seconds = (int) rem % 60;

            // 24시간 이상이면 시간 문자열 없음
            if (hours < 24) {
                if (hours > 9) {
                    text = new StringBuffer().append(text).append(hours).toString();
                } else if (hours > 0) {
                    text = new StringBuffer().append(text).append("0").append(hours).toString();
                } else {
                    text = new StringBuffer().append(text).append("00").toString();
                }
                text = new StringBuffer().append(text).append(":").toString();
                if (minutes > 9) {
                    text = new StringBuffer().append(text).append(minutes).toString();
                } else if (minutes > 0) {
                    text = new StringBuffer().append(text).append("0").append(minutes).toString();
                } else {
                    text = new StringBuffer().append(text).append("00").toString();
                }
                text = new StringBuffer().append(text).append(":").toString();
                if (seconds > 9) {
                    text = new StringBuffer().append(text).append(seconds).toString();
                } else if (seconds > 0) {
                    text = new StringBuffer().append(text).append("0").append(seconds).toString();
                } else {
                    text = new StringBuffer().append(text).append("00").toString();
                }
            } else {
                text = null;
            }

            // Five rows are drawn one lineHeight apart. This matches the 5 used in
            // computeLeadIndent and the minimum slotCount in drawMenu.
            drawString(g, result.append(text).toString(), screenWidth >> 1, y, 1);
            y += lineHeight;
            String leftText = getPageText(85);
            int left = ammo;
            drawString(g, new StringBuffer().append(leftText).append(" : ").append(left).toString(), screenWidth >> 1, y, 1);
            y += lineHeight;
            String livesText = getPageText(83);
            int seatCount = Unit.currentState;
            int kindIndex = Unit.kindIndex;
            drawString(g, new StringBuffer().append(livesText).append(" : ").append(seatCount).append(" / ").append(kindIndex).toString(), screenWidth >> 1, y, 1);
            y += lineHeight;
            String stageText = getPageText(87);
            int hits = hitCount;
            drawString(g, new StringBuffer().append(stageText).append(" : ").append(hits).toString(), screenWidth >> 1, y, 1);
            y += lineHeight;

            String coinsLabel = getPageText(84);
            int coins = coinCount;
            drawString(g, new StringBuffer().append(coinsLabel).append(" : ").append(coins).toString(), screenWidth >> 1, y, 1);
        }
    }

    // 선택된 행 뒤에 커서 스프라이트를 그림 (좌표는 10비트 고정소수점)
    private static void drawBackdrop(Graphics g, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Positions use 10-bit fixed point. Shifts bind looser than +, so the whole sum is
        // shifted: y 100 and lineHeight 20 give 110 << 10 = 112640.
        cursorSprite.posX = screenWidth >> 1 << 10;
        cursorSprite.posY = y + (lineHeight >> 1) << 10;
        animator.setRegion(g);
        animator.setBounds(0, 0, screenWidth, screenHeight);
        cursorSprite.render(animator);
    }

    /**
     * Draws, in order: the description box, the visible window of menu rows, the optional
     * scrolling list, the scene 14 stats, the soft keys and the scroll arrows.
     */
    private static void drawMenu(Graphics canvas) {
        drawScene(canvas);

        // drawColor holds the current y coordinate, not a colour.
        int drawColor = 25;
        int arrowOffset = 0;
        clearLetterSpacing();
        setSpriteFrame(2);
        int descriptionRowId = rowCodes[0] & ~0x10000;
        int descLines = 0;
        if (pendingScene == 15 && gameMode == 1 && countdown <= 0) {
            descriptionRowId = 149;
        }
        // The id 146 means "none", both for the description and for a soft-key entry.
        if (descriptionRowId != 146) {
            descLines = countLines(descriptionRowId, rowY - (10 * screenHeight / 240 << 1));
            if (pendingScene == 10 || pendingScene == 17 || pendingScene == 15 || pendingScene == 31 || pendingScene == 4) {
                // Centres the description and rows vertically. Example: height 320, 2 description
                // lines, 3 rows and step 26 give (310 - 130) / 2 = 90.
                drawColor = (screenHeight - 10 - (descLines + visibleRows) * (lineHeight + 6 * screenHeight / 320)) / 2;
            }
            canvas.setClip(0, 0, screenWidth, screenHeight);
            int bodwRect;
            if (pendingScene == 22 || pendingScene == 23 || pendingScene == 24 || pendingScene == 25 || pendingScene == 26 || pendingScene == 27 || pendingScene == 28 || pendingScene == 14) {
                if (pendingScene == 14) {
                    // The slot count is at least 5, so the box always holds the five stats rows.
                    int slotCount = (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight;
                    if (slotCount <= 5) {
                        slotCount = 5;
                    }
                    bodwRect = (slotCount + descLines) * lineHeight + 6 * screenHeight / 320 - 4;
                } else {
                    bodwRect = ((screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight + descLines) * lineHeight + 6 * screenHeight / 320 - 2 + sprites[36].frameHeight(10);
                }
            } else {
                // The -2 and +2 cancel, so the box spans the unclamped slot count from enterScreen
                // plus the description lines.
                bodwRect = ((screenHeight - (25 + 20 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / (lineHeight + 6 * screenHeight / 320) - 2 + 2 + descLines) * (lineHeight + 6 * screenHeight / 320) - 2;
                if (pendingScene == 10 || pendingScene == 31 || pendingScene == 15 || pendingScene == 17 || pendingScene == 4) {
                    bodwRect = (visibleRows + descLines) * (lineHeight + 6 * screenHeight / 320) - 4;
                }
            }
            // Subtracting -2 adds 2.
            drawBox(canvas, 4, drawColor - -2 + (pendingScene == 14 ? computeLeadIndent() : 0), rowY, bodwRect);
            if (pendingScene == 10 || pendingScene == 17 || pendingScene == 4 || pendingScene == 15 || pendingScene == 31) {
                int firstleft = drawColor;
                int width = rowY - (10 * screenHeight / 240 << 1);
                int left = 4 + 10 * screenHeight / 240;
                drawPageSlot(canvas, descriptionRowId, left, firstleft, width, descLines * lineHeight + 5, 0, 3);
            } else if (pendingScene == 14) {
                int firstleft = drawColor;
                int width = rowY;
                drawBytesWrapped(canvas, encodeText(decodeText(getPageBytes(descriptionRowId)).toUpperCase()), 4, firstleft + (pendingScene == 14 ? computeLeadIndent() : 0), width, descLines * lineHeight + 5);
            } else if (pendingScene != 2) {
                int firstleft = drawColor;
                int width = rowY - (10 * screenHeight / 240 << 1);
                int left = 4 + 10 * screenHeight / 240;
                drawBytesWrapped(canvas, encodeText(decodeText(getPageBytes(descriptionRowId)).toUpperCase()), left, firstleft + (pendingScene == 14 ? computeLeadIndent() : 0), width, descLines * lineHeight + 5);
            }
        }
        // Moves y past the description. Half of rowGap centres the even slot count used in scene
        // 7.
        drawColor += descLines * lineHeight + 6 * screenHeight / 320 + rowGap / 2;
        if (pendingScene == 10 || pendingScene == 31 || pendingScene == 15 || pendingScene == 17 || pendingScene == 4) {
            drawColor -= 2;
        } else {
            drawColor += sprites[36].frameHeight(10) + 6 * screenHeight / 320;

            // Centres a short menu in the slot area. Example: 7 slots, 4 rows and step 26 add (78
            // - 2) / 2 = 38.
            if (visibleSlots > visibleRows) {
                drawColor += ((visibleSlots - visibleRows) * (lineHeight + 6 * screenHeight / 320) - 2) / 2;
            }
        }
        // 커서가 화면 안에 오도록 첫 표시 행을 정함
        firstRow = 1;
        // Chooses firstRow so the cursor sits near the middle. Example: 6 slots and ten visible
        // rows give a half of 2. Cursor row 6 gives firstRow 4, showing rows 4 to 9. Cursor row 9
        // is near the bottom and gives 9 + 1 - 5 = 5.
        if (visibleRows > visibleSlots) {
            int visibleHalf = visibleSlots >> 1;

            // With an even slot count above 2, the cursor sits one row above the exact middle.
            if (visibleSlots > 2 && visibleSlots % 2 == 0) visibleHalf--;

            int aboveCursor = 0;
            int countPrev = 0;
            int countNext = 0;
            int item = firstFree;
            for (int idx = item; idx < rowCodes.length - 2; idx++) {
                if ((rowCodes[idx] & 0x10000) != 0) {
                    // Hidden rows inside the half-window above the cursor push firstRow back,
                    // because they take no slot.
                    if (idx < cursorRow && idx >= cursorRow - visibleHalf) aboveCursor++;
                } else {
                    if (idx < cursorRow) countPrev++;
                    else if (idx > cursorRow) countNext++;
                    if (firstFree == -1) firstFree = idx;
                }
            }
            if (countPrev <= visibleHalf) {
                firstRow = cursorRow - countPrev - aboveCursor;
            } else if (countNext < (visibleSlots - visibleHalf - 1)) {
                firstRow = cursorRow + countNext - (visibleSlots - 1) - aboveCursor;
            } else {
                firstRow = cursorRow - visibleHalf - aboveCursor;
            }
        }
        int cursorPos = 0;
        // Draws at most visibleSlots rows, skipping hidden ones.
        for (int j = firstRow; j < rowCodes.length - 2 && cursorPos < visibleSlots; j++) {
            int v = rowCodes[j];
            if ((v & 0x10000) != 0) {
                continue;
            }
            cursorPos++;
            if (cursorRow == j) {
                clearLetterSpacing();
                setSpriteFrame(1);
            } else {
                clearLetterSpacing();
                setSpriteFrame(0);
            }
            if (cursorRow == j) {
                // 선택된 행 글자를 좌우로 흔드는 이동량
                int rightLimit = (sprites[37].frameWidth(0, 5) - measurePage(v)) / 2;
                if (scrollPos < rightLimit * screenWidth / 240 && !hasCursor) {
                    scrollPos += 7 * screenWidth / 240;
                } else {
                    hasCursor = true;
                }
                if (hasCursor && scrollPos > 3 * rightLimit * screenWidth / 240 / 4) {
                    scrollPos -= 7 * screenWidth / 240 / 2;
                }
                if (pendingScene == 7) {
                    if (itemIdx.length > 1) {
                        drawBackdrop(canvas, drawColor);
                    }
                    drawPage(canvas, v, screenWidth >> 1, drawColor, 1);
                    if (pendingScene == 7 && cursorRow != 4) {
                        int fontMax = drawColor + (lineHeight >> 1);
                        // arrowDir selects a highlighted arrow frame. It is cleared after drawing,
                        // so a highlight lasts until it is set again.
                        int id = arrowDir == -1 ? 30 : 29;
                        sprites[36].drawFrame(canvas, id, 0, 10 * screenHeight / 240 + 8 * screenWidth / 240, fontMax, 0);
                        id = arrowDir == 1 ? 32 : 31;
                        int leftX = screenWidth - (10 * screenHeight / 240 + 8 * screenWidth / 240) - sprites[36].frameWidth(32, 0);
                        sprites[36].drawFrame(canvas, id, 0, leftX, fontMax, 0);
                        arrowDir = 0;
                    }
                } else if (pendingScene == 6) {
                    drawBackdrop(canvas, drawColor);
                    // In scene 6, rows past deathCount carry the frame 19 icon and have 0 in
                    // disabledRows.
                    if (deathCount + 1 <= j) {
                        sprites[36].drawFrame(canvas, 19, 0, 4, drawColor + (lineHeight >> 1), 0);
                    }
                    drawPage(canvas, v, screenWidth + cursorDirection * scrollPos >> 1, drawColor, 1);
                } else {
                    drawBackdrop(canvas, drawColor);
                    if (pendingScene == 2) {
                        // In scene 2, row j shows item itemIdx[j - 1], and its soft-key labels
                        // come from the same index.
                        drawBytes(canvas, itemNames[itemNameIndex[itemIdx[j - 1]]], screenWidth + cursorDirection * scrollPos >> 1, drawColor, 1);
                    } else {
                        drawPage(canvas, v, screenWidth + cursorDirection * scrollPos >> 1, drawColor, 1);
                    }
                }
            } else if (pendingScene == 6) {
                if (deathCount + 1 <= j) {
                    sprites[36].drawFrame(canvas, 19, 0, 4, drawColor + (lineHeight >> 1), 0);
                }
                drawPage(canvas, v, screenWidth >> 1, drawColor, 1);
            } else {
                if (pendingScene == 7) {
                    // In scene 7, the rows the cursor never lands on (the odd ones) use style 2
                    // and are drawn slightly lower.
                    if (j % 2 == 1) {
                        clearLetterSpacing();
                        setSpriteFrame(2);
                        arrowOffset = 4 * screenHeight / 320;
                    } else {
                        if (j == 4) {
                            clearLetterSpacing();
                            setSpriteFrame(2);
                        } else {
                            clearLetterSpacing();
                            setSpriteFrame(0);
                        }
                        arrowOffset = 0;
                    }
                }
                if (pendingScene == 2) {
                    drawBytes(canvas, itemNames[itemNameIndex[itemIdx[j - 1]]], screenWidth >> 1, drawColor + arrowOffset, 1);
                } else {
                    drawPage(canvas, v, screenWidth >> 1, drawColor + arrowOffset, 1);
                }
            }
            if (pendingScene == 6) {
                canvas.setClip(0, 0, screenWidth, screenHeight);
            }
            drawColor += lineHeight + 6 * screenHeight / 320;
        }
        clearLetterSpacing();
        setSpriteFrame(0);

        if (itemTotal > 0) {
            advanceScroll();
            if (pendingScene == 29 && isScrolling() == true) {
                int numVisible = itemTotal < (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight ? itemTotal : (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight;

                drawListBox(canvas, 4, 25 + lineHeight + 6 * screenHeight / 320, infoY, numVisible * lineHeight, false);
                drawScrollPage(canvas, 25 + lineHeight + 6 * screenHeight / 320, infoY, lineHeight * ((screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight));
            } else {
                drawList(canvas);
            }
        }
        drawTimer(canvas);

        canvas.setClip(0, 0, screenWidth, screenHeight);

        // While scene 29 scrolls, no soft keys or scroll arrows are drawn.
        if (pendingScene == 29 && isScrolling() == true) {
            return;
        }

        int leftNum = -1;
        int rightNum = -1;
        int labelNumLength = 0;

        // 마지막 두 칸은 좌우 소프트키 항목
        int lastJ = rowCodes.length - 2;
        // In scene 6, the left key is hidden on rows whose disabledRows entry is 0.
        if (rowCodes[lastJ] != 146 && (pendingScene != 6 || disabledRows[cursorRow] != 0)) {
            if (pendingScene == 29 || pendingScene == 30 || pendingScene == 14 || pendingScene == 16) {
                leftNum = 81;
            } else {
                leftNum = 78;
            }

            if (pendingScene == 2) {
                labelNumLength = measureBytes(leftLabels[cursorRow - 1]);
            } else {
                labelNumLength = measureBytes(getPageBytes(leftNum));
            }
        }
        if (leftNum != -1) {
            drawOptionBar(canvas, 0, leftNum, labelNumLength);
        }
        if (rowCodes[lastJ + 1] != 146) {
            if (pendingScene == 14) {
                rightNum = 82;
            } else if (pendingScene == 4 || pendingScene == 17 || pendingScene == 18 || pendingScene == 10 || pendingScene == 31) {
                rightNum = 79;
            } else {
                rightNum = 80;
            }
            if (pendingScene == 2) {
                labelNumLength = measureBytes(rightLabels[cursorRow - 1]);
            } else {
                labelNumLength = measureBytes(getPageBytes(rightNum));
            }
        }
        if (rightNum != -1) {
            drawOptionBar(canvas, 1, rightNum, labelNumLength);
        }
        // The scroll arrows appear only when some rows fall outside the window.
        if (visibleRows > visibleSlots) {
            drawSlotInfo(canvas);
        }
    }

    // 목록 위아래 스크롤 화살표
    private static void drawSlotInfo(Graphics g) {
        // The same half-rowGap shift as the rows, so the arrows stay aligned with them.
        int o = rowGap / 2;
        animator.setRegion(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        lastTrack = -1;
        audioHandler.setMode(1);
        sprites[36].drawFrame(animator.target, 10, 0, screenWidth >> 1, 25 + lineHeight + 6 * screenHeight / 320 + 3 + sprites[36].frameHeight(10) + o, 0);
        sprites[36].drawFrame(animator.target, 12, 0, screenWidth >> 1, 25 + (visibleSlots + 1) * (lineHeight + 6 * screenHeight / 320) + -1 * (6 * screenHeight / 320) + 3 + sprites[36].frameHeight(12) + o, 0);
        // flashLeft and flashRight are set to 2 by each cursor move, so the highlighted arrow
        // shows for two draws.
        if (flashLeft > 0) {
            sprites[36].drawFrame(animator.target, 11, 0, screenWidth >> 1, 25 + lineHeight + 6 * screenHeight / 320 + 3 + sprites[36].frameHeight(11) + o, 0);
            flashLeft--;
        }

        if (flashRight > 0) {
            sprites[36].drawFrame(animator.target, 13, 0, screenWidth >> 1, 25 + (visibleSlots + 1) * (lineHeight + 6 * screenHeight / 320) + -1 * (6 * screenHeight / 320) + 3 + sprites[36].frameHeight(12) + o, 0);
            flashRight--;
        }
    }

    /**
     * Key bits come from elapsedMillis. Up is 0x20004, down 0x40100, the left soft key 0x1000 and
     * the right soft key 0x2000. pressedKeys is also checked for list scrolling.
     */
    private static void updateInput() {
        if (pendingScene == 29 && dirty) {
            return;
        }

        // With bit 1 of cheatFlags set, key 8 pressed without key 2 moves defaultState into
        // currentState, sets the counters and opens scene 3.
        if (canPause && (cheatFlags & 1) != 0 && !wasKeyPressed(2L) && wasKeyPressed(8L)) {
            Unit.currentState = Unit.defaultState;
            Unit.defaultState = 0;

            deathCount = 7;
            bonusCount = 6;

            enterScreen(3, 1, true);
            return;
        }
        animClock += 1L;

        if (pendingScene != 15 && pendingScene != 16) {
            for (int l = 0; l < gameObjects.length - 1; l++) {
                if (gameObjects[l] != null) {
                    gameObjects[l].updateUnit();
                }
            }
        }
        // In scene 15, keys are ignored while counter2 runs from 1 to 12. After that it becomes
        // -1.
        if (pendingScene == 15 && Unit.counter2 < 12 && Unit.counter2 > 0) {
            if (++Unit.counter2 == 12) {
                Unit.counter2 = -1;
            }
            return;
        }
        if ((cheatFlags & 2) != 0) {
            cheatFlags &= ~3;
        }
        // Without at least one visible row, the skip loops below would never end.
        if (visibleRows > 0) {
            cursorSprite.runAction();
            int nstep = 1;
            if (pendingScene == 7) {
                nstep = 2;
            }

            if ((elapsedMillis & 0x20004L) != 0L) {
                // 위로 이동, 숨겨진 행은 건너뜀
                do {
                    cursorRow -= nstep;
                    // Moving up past row 1 wraps to the last menu row.
                    if (cursorRow <= 0) {
                        cursorRow = rowCodes.length - 3;
                    }
                } while ((rowCodes[cursorRow] & 0x10000) != 0);

                if ((cursorSprite.flags & 1) == 0) {
                    cursorSprite.flags |= 1;
                    cursorDirection = 1;
                } else {
                    cursorSprite.flags &= ~1;
                    cursorDirection = -1;
                }
                hasCursor = false;

                cursorSprite.setAnimation(0);
                cursorSprite.refreshIndex();
                scrollPos = 0;
                flashLeft = 2;
            } else if ((elapsedMillis & 0x40100L) != 0L) {
                // 아래로 이동, 숨겨진 행은 건너뜀
                do {
                    cursorRow += nstep;
                    // Moving down past the last menu row wraps to row nstep.
                    if (cursorRow > rowCodes.length - 3) {
                        cursorRow = nstep;
                    }
                } while ((rowCodes[cursorRow] & 0x10000) != 0);

                if ((cursorSprite.flags & 1) == 0) {
                    cursorSprite.flags |= 1;
                    cursorDirection = 1;
                } else {
                    cursorSprite.flags &= ~1;
                    cursorDirection = -1;
                }
                hasCursor = false;

                cursorSprite.setAnimation(0);
                cursorSprite.refreshIndex();
                scrollPos = 0;
                flashRight = 2;
            } else if ((elapsedMillis & 0x8010L) != 0L) {
                // In scene 7, both side keys run the same row action, and fireHeld tells which
                // side was pressed. Row 4 is excluded.
                if (pendingScene == 7 && cursorRow != 4) {
                    fireHeld = true;
                    handleAction(keyActions[pendingScene][cursorRow]);
                }
            } else if ((elapsedMillis & 0x10040L) != 0L &&
                    pendingScene == 7 && cursorRow != 4) {
                fireHeld = false;
                handleAction(keyActions[pendingScene][cursorRow]);
            }
        }

        // The list scrolls only when itemTotal exceeds the lines that fit. savedTitleY then ranges
        // from 0 to itemTotal minus that count. Example: 11 lines and 15 items give 0 to 4.
        if (itemTotal > (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight) {
            if (savedTitleY < itemTotal - (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight
                    && ((pressedKeys & 0x40100L) != 0L || (elapsedMillis & 0x40100L) != 0L)) {
                savedTitleY++;
            } else if (savedTitleY > 0 && ((pressedKeys & 0x20004L) != 0L || (elapsedMillis & 0x20004L) != 0L)) {
                savedTitleY--;
            }
        }

        if ((elapsedMillis & 0x1000L) != 0L) {
            handleAction(keyActions[pendingScene][rowCodes.length - 2]);
            return;
        }

        // 0x1000 has already returned above, so only the other select bits reach here. A row with
        // no action falls back to the left soft-key action.
        if ((elapsedMillis & 0x5020L) != 0L) {
            if (keyActions[pendingScene][cursorRow] != 0) {
                handleAction(keyActions[pendingScene][cursorRow]);
                return;
            }
            handleAction(keyActions[pendingScene][rowCodes.length - 2]);
            return;
        }

        // The right soft key is blocked only when isFrozen is set and the current row's action is
        // 18.
        if ((elapsedMillis & 0x2000L) != 0L && (!isFrozen || keyActions[pendingScene][cursorRow] != 18)) {
            handleAction(keyActions[pendingScene][rowCodes.length - 1]);
        }
    }
}
