import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] frameFormat = {0, 3};
    private static int[] bonusFrameTable = {0, 2, 4, 6, 8, 10, 24, 32, 34, 36, 38, 40};
    private static int[] bonusSpriteFrames = {0, 3};
    private static int[] bonusHotspotOffsets = {0, 2};
    private static String statusText;
    private static int[] pageOffsets;
    private static InputStream resourceStream;
    private static boolean resourcesLoaded;
    private static String dataPath;
    private static String dataName;
    private static byte languageId;
    private static int lineHeight;
    private static byte[] textData;
    private static byte[] textIndex;
    private static byte[] glyphWidths;
    private static byte[] glyphData;
    private static ImageStrip audioHandler;
    private static int lastSound;
    private static short pageCount;
    private static byte[][] textPages;
    private static byte[][] imagePages;
    private static short[] pageLengths;
    private static byte soundMode;
    private static boolean soundEnabled = false;
    private static byte volumeLevel = 0;
    public static long keysPressed;
    public static long lastInputTime;
    private static long lastFrameTime;
    private static boolean keyLocked;
    private static int[] keyQueue;
    private static boolean gameActive;
    public static int screenWidth;
    public static int screenHeight;
    private static Wolfman midlet;
    static long startTime;
    static long pauseTime;
    static int levelNumber;
    static int coinCount;
    private static int savedFlags;
    private static int bonusCount;
    static int cursorPos;
    static int bestScore;
    static int pendingSpriteCount;
    private static int deathCount;
    public static int gameState;
    static boolean resetBonus;
    static boolean isPaused;
    static int bonusX;
    static int bonusY;
    static int bonusValue;
    static int bonusFrames;
    static int bonusLeft;
    static int bonusTotal;
    static boolean cameraLocked;
    static long elapsedMillis;
    static long lastSavedTick;
    private static ImageStrip footerBar;
    private static int menuBlinkTimer;
    private static boolean settingsChanged;
    private static boolean soundSetting;
    private static Tile animator;
    static int activeCount;
    static Unit[] activeObjects;
    static int pickupCount;
    static Unit[] pickups;
    static int specialCount;
    static Unit[] specialUnits;
    static int enemyCount;
    static Unit[] enemies;
    static int doorCount;
    static Unit[] doors;
    static int enemyTotal;
    static Unit[] enemies2;
    static int bulletTotal;
    static Unit[] bullets;
    static int platformCount;
    static Unit[] platforms;
    static int heightStat;
    static Unit[] sceneUnits;
    static int conveyorCount;
    static Unit[] conveyors;
    static int exitCount;
    static Unit[] exits;
    private static int hudCount;
    private static int[] hudValues;
    private static int maxX;
    private static int debrisCount;
    private static boolean isUpdating;
    private static int pendingCount;
    private static Unit[] pendingActors;
    static Unit player;
    static int cameraX;
    static int cameraY;
    static FrameSet[] frameSets;
    static byte[] currentRecord;
    static int gameMode;
    private static boolean hasChanged;
    static int countdown;
    static boolean hasPending;
    static byte[] tileMap;
    private static short mapCols;
    private static short mapRows;
    private static int cameraTileX;
    private static int cameraTileY;
    private static Unit[] hudSprites;
    private static int menuCursor;
    private static int menuIndex;
    private static int[] menuItems;
    private static int gridStep;
    private static int scrollOffset;
    private static boolean isSpecialMenu;
    private static int cursorRow;
    private static int pendingScene;
    private static int itemTotal;
    private static byte[][] menuImages;
    private static int panelWidth;
    private static int profileId;
    private static char[] codeBuffer;

    // Key hint label shown for the given action
    private static byte[] keyHintBytes(int key) {
        String label;
        switch (key) {
            case 1:
                // Returned as stored, without passing through toTextBytes.
                return getPageBytes(162);
            case 2:
                // Keys 2 to 6 combine a digit with page 171 and one page from 166 to 170.
                label = new StringBuffer().append("[2").append(getPageText(171)).append(getPageText(166)).append("]").toString();
                break;
            case 3:
                label = new StringBuffer().append("[8").append(getPageText(171)).append(getPageText(167)).append("]").toString();
                break;
            case 4:
                label = new StringBuffer().append("[4").append(getPageText(171)).append(getPageText(168)).append("]").toString();
                break;
            case 5:
                label = new StringBuffer().append("[6").append(getPageText(171)).append(getPageText(169)).append("]").toString();
                break;
            case 6:
                label = new StringBuffer().append("[5").append(getPageText(171)).append(getPageText(170)).append("]").toString();
                break;
            case 7:
                label = "[*]";
                break;
            case 8:
                label = "[#]";
                break;
            case 13:
                label = "[0]";
                break;
            case 14:
                label = "[7]";
                break;
            case 15:
                label = "[9]";
                break;
            case 17:
                label = "[1]";
                break;
            case 18:
                label = "[3]";
                break;
            case 19:
                label = "22";
                break;
            case 20:
                label = "88";
                break;
            case 21:
                label = "44";
                break;
            case 22:
                label = "66";
                break;
            case 23:
                label = "55";
                break;
            case 24:
                label = "00";
                break;
            case 25:
                label = getPageText(141);
                break;
            case 26:
                label = getPageText(141);
                break;
            default:
                // Unknown keys give an empty label.
                label = "";
                break;
        }
        return toTextBytes(label);
    }

    /**
     * Copies target.length bytes starting at offset and returns the offset just past them; a
     * source that is too short throws.
     */
    private static int copyBytes(byte[] source, byte[] target, int offset) {
        System.arraycopy(source, offset, target, 0, target.length);
        return offset + target.length;
    }

    private static void readAppVersion() {
        String version = null;

        try {
            version = ((MIDlet)midlet).getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            version = null;
        }

        // A missing version leaves page 0 as it is.
        if (version != null) {
            setPageText(0, version.trim());
        }

        String buildVersion;
        if ((buildVersion = ((MIDlet)midlet).getAppProperty("Internal-Version")) != null) {
            // A build version goes to page 10, prefixed with ", ".
            setPageText(10, (new StringBuffer()).append(", ").append(buildVersion.trim()).toString());
        }
    }

    private static void updateGame() {
        // Counts update calls; the blink timings below are measured in these ticks.
        ++elapsedMillis;
        switch (gameState) {
            case 20:
                // Phase 0 raises menuIndex to 2 and moves to phase 1. Phase 2 lowers it back to 0
                // and then enters state 101. Holding key mask 8192 in phase 0 jumps straight to
                // phase 2 with menuIndex 1.
                switch (menuCursor) {
                    case 0:
                        if (!isSpecialMenu && isHeld(8192L)) {
                            menuIndex = 1;
                            menuCursor = 2;
                            Unit.gameOver = true;
                        } else if (++menuIndex >= 2) {
                            menuIndex = 2;
                            menuCursor = 1;
                        }
                        break;
                    case 1:
                        if (isSpecialMenu) {
                            // Three ticks showing, three ticks blank.
                            if (elapsedMillis % 6L < 3L) {
                                setPageBytes(11, 102);
                                setPageBytes(16, 126);
                            } else {
                                setPageText(11, " ");
                                setPageText(16, " ");
                            }
                        }

                        // Skipping is allowed only while more pages remain or a spawn is active.
                        if (!isSpecialMenu && isHeld(8192L) && (scrollOffset + gridStep < itemTotal || Unit.spawnCount >= 0)) {
                            menuCursor = 2;
                            Unit.gameOver = true;
                            return;
                        }

                        // Advances by one page of gridStep items; after the last page it starts
                        // closing.
                        if (isHeld(20512L)) {
                            if (scrollOffset + gridStep < itemTotal) {
                                scrollOffset += gridStep;
                            } else {
                                menuCursor = 2;
                                markHudDirty();
                            }

                            startKeyLock(3);
                        }
                        break;
                    case 2:
                        if (--menuIndex <= 0) {
                            menuItems = null;
                            isSpecialMenu = false;
                            setState(101);
                            markHudDirty();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 101:
                ++lastSavedTick;
                updateCamera();
                // While isUpdating is set, addActor queues new units instead of shifting
                // activeObjects under the loops below.
                isUpdating = true;

                int idx;
                for (idx = 0; idx < enemyTotal; ++idx) {
                    if (enemies2[idx] != null && enemies2[idx].typeCode == 107) {
                        enemies2[idx].visible = enemies2[idx].computeVisible();
                        if (enemies2[idx].visible) {
                            enemies2[idx].runAction();
                        }
                    }
                }

                player.initialize();

                for (idx = 0; idx < activeCount; ++idx) {
                    if (activeObjects[idx] != null) {
                        activeObjects[idx].updateUnit();
                    }
                }

                player.runAction();

                for (idx = 0; idx < activeCount; ++idx) {
                    if (activeObjects[idx] != null && activeObjects[idx].isDead) {
                        removeObject(activeObjects[idx]);
                        // Stepping idx back makes the same slot get checked again after
                        // removeObject.
                        --idx;
                    }
                }

                // Must be cleared before the flush below, or addActor would queue the units again.
                isUpdating = false;

                // Actors added during the update are queued and inserted afterwards
                for (idx = 0; idx < pendingCount; ++idx) {
                    // Each queued unit now goes through the sorted insert and its initialize call.
                    addActor(pendingActors[idx]);
                    pendingActors[idx] = null;
                }

                pendingCount = 0;
                boolean heroTransformed = Unit.hero.typeIndex == 17;
                if (heroTransformed) {
                    hudSprites[0].setAnimFrame(1);
                } else {
                    hudSprites[0].setAnimFrame(0);
                }

                // While a spawn is active in stage 3, the HUD positions are left unchanged for
                // this tick.
                if (Unit.spawnCount >= 0 && Unit.levelStage == 3) {
                    return;
                }

                // Positions are fixed point with 1024 units per pixel, so 4096 is 4 pixels. With
                // screenHeight 320 the HUD row sits 316 pixels below cameraY.
                int hudY = cameraY + (screenHeight << 10) - 4096;

                for (idx = 0; idx < 9; ++idx) {
                    hudSprites[idx].posX = cameraX;
                    hudSprites[idx].posY = hudY;
                }

                // The shift applies after the subtraction. The margin 10 * screenWidth / 240 is 10
                // at a 240-pixel width. That puts sprites 5 and 6 at x 210, and with screenHeight
                // 320, 310 pixels above the HUD row.
                hudSprites[5].posX += screenWidth - 3 * (10 * screenWidth / 240) << 10;
                hudSprites[5].posY -= screenHeight - 10 * screenWidth / 240 << 10;
                hudSprites[6].posX += screenWidth - 3 * (10 * screenWidth / 240) << 10;
                hudSprites[6].posY -= screenHeight - 10 * screenWidth / 240 << 10;
                if (gameMode == 1 && !Unit.showGrid) {
                    // countdown 0 gives 100, 450 gives 50 and 900 gives 0.
                    int hudHealth = 100 - countdown * 100 / 900;
                    int hudDelta = (int)(elapsedMillis - Unit.lastCreatedTick);
                    // Frames 7 and 8 show on every other pair of ticks when hudHealth is above 75.
                    // They do the same when unitType is 0 and more than 15 ticks have passed since
                    // lastCreatedTick. Otherwise frames 5 and 6 stay.
                    if (Unit.unitType != 0 || hudDelta <= 15 || hudDelta % 4 >= 2) {
                        if (hudHealth <= 75 || hudDelta % 4 >= 2) {
                            hudSprites[5].setAnimFrame(5);
                            hudSprites[6].setAnimFrame(6);
                            return;
                        }
                    }

                    hudSprites[5].setAnimFrame(7);
                    hudSprites[6].setAnimFrame(8);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only states 100 and 101 change gameActive; any other state keeps its current value.
     */
    private static void setState(int state) {
        gameState = state;
        if (state == 100) {
            gameActive = false;
        }

        if (state == 101) {
            gameActive = true;
        }

    }

    private static void drawMenu(Graphics g, boolean mainMenu) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        // Non-main menus draw their panel only once menuBlinkTimer reaches 18. After that the text
        // blinks 3 frames on, 3 off.
        if (mainMenu || menuBlinkTimer >= 18) {
            int pageId = 155;
            if (mainMenu) {
                pageId = 161;
            }

            lastSound = -1;
            audioHandler.setVariant(0);
            int lineCount = countLines(pageId, panelWidth);
            // The shift applies after the subtraction and centres the text. A 320-pixel screen
            // with 10 lines of 16 gives y 80.
            int menuHeight = screenHeight - (lineHeight * lineCount) >> 1;
            // Other menus sit above the footer bar with 15 pixels to spare; the panel is 5 pixels
            // taller than the text.
            drawPanel(g, 4, !mainMenu ? screenHeight - (lineHeight * lineCount + 5 + footerBar.height) - 15 : menuHeight, panelWidth, lineHeight * lineCount + 5);
            if (menuBlinkTimer % 6 < 3 || mainMenu) {
                if (pendingScene == 2) {
                    drawBytesWrapped(g, menuImages[cursorRow - 1], 4, !mainMenu ? screenHeight - (lineHeight * lineCount + 5 + footerBar.height) - 15 : menuHeight, panelWidth, lineHeight * lineCount + 5);
                } else {
                    drawPageSlot(g, pageId, 4, !mainMenu ? screenHeight - (lineHeight * lineCount + 5 + footerBar.height) - 15 : menuHeight, panelWidth, lineHeight * lineCount + 5, 0, 3);
                }
            }
        }

        if (!mainMenu && footerBar != null) {
            footerBar.drawAt(g, (screenWidth - footerBar.width) >> 1, screenHeight - footerBar.height);
        }

    }

    private static void drawWorld(Graphics g) {
        Graphics tileGraphics = g;
        // The world view leaves out the bottom 20 pixels of the screen.
        g.setClip(0, 0, screenWidth, screenHeight - 20);
        // Example: cameraTileX 21 starts at column 2 and draws it at x -5.
        int startCol = cameraTileX >> 3;
        int row = cameraTileY >> 3;
        int offsetX = cameraTileX & 7;
        int offsetY = cameraTileY & 7;
        int screenY = 0;

        // Tiles are 8x8 pixels
        for(; row < mapRows && screenY < screenHeight - 8; screenY += 8) {
            int rowBase = row % mapRows * mapCols;
            int screenX = 0;

            // Columns run up to screenWidth + 8 so that a partly visible tile at the right edge is
            // still drawn.
            for(int col = startCol; col < mapCols && screenX < screenWidth + 8; screenX += 8) {
                drawTile(tileGraphics, tileMap[col + rowBase], screenX - offsetX, screenY - offsetY, col + rowBase);
                ++col;
            }

            ++row;
        }

        tileGraphics.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight - 20);
        animator.drawAll(g);
        Tile tiles = animator;

        for(int i = 0; i < activeCount; ++i) {
            if (activeObjects[i] != null) {
                activeObjects[i].drawBody(tiles);
            }
        }

        if (player != null && Unit.companionVisible && Unit.childPlayer != null &&
                (Unit.childPlayer.flags & 256) == 0) {
            Unit.childPlayer.drawSprite(animator);
        }

        if (cameraLocked) {
            if (Unit.bossUnit != null) {
                // The fixed-point difference shifted by 10 gives pixels; the label goes 3 pixels
                // below the unit's position.
                int markerX = Unit.cameraUnit.posX - cameraX >> 10;
                int markerY = (Unit.cameraUnit.posY - cameraY >> 10) + 4 - 1;
                Unit.cameraUnit.drawSprite(animator);
                lastSound = -1;
                audioHandler.setVariant(2);
                drawGlyphs(animator.graphics, Unit.tileFlags[Unit.bossUnit.stats[3]], markerX, markerY, 0, 0, 3);
            }

            // Bit 256 in flags keeps these units from being drawn here; loadLevel sets it on
            // targetUnit.
            if ((Unit.targetUnit.flags & 256) == 0) {
                int markerX = Unit.targetUnit.posX - cameraX >> 10;
                int markerY = (Unit.targetUnit.posY - cameraY >> 10) + 4 - 1;
                Unit.targetUnit.drawSprite(animator);
                lastSound = -1;
                audioHandler.setVariant(2);
                drawGlyphs(animator.graphics, Unit.tileFlags[0], markerX, markerY, 0, 0, 3);
            }
        }

        if (isPaused) {
            lastSound = -1;
            audioHandler.setVariant(0);
            int textX = bonusX - cameraX >> 10;
            int textY = (bonusY - cameraY >> 10) + 4;
            String text = "+" + bonusValue + "%";
            drawString(g, text, textX, textY, 1);
            // The text rises one pixel per painted frame and is drawn bonusFrames + 1 times before
            // isPaused clears. Its lifetime therefore follows paint calls, not updates.
            bonusY -= 1024;
            --bonusFrames;
            if (bonusFrames < 0) {
                isPaused = false;
            }
        }

    }

    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        drawBox(g, x, y, width, height, false);
    }

    // Filled box with a layered border and corner decorations; highlighted boxes blink
    private static void drawBox(Graphics g, int x, int y, int width, int height, boolean highlighted) {
        if (highlighted) {
            // Blinks on update ticks: ticks 8 to 13 of every 14 use the highlight colour.
            if (elapsedMillis % 14L > 7L) {
                g.setColor(44996);
            } else {
                g.setColor(13391);
            }
        } else {
            g.setColor(13391);
        }

        g.fillRect(x, y, width, height);
        int[] borderColors = new int[]{5664393, 1646120, 6849187, 1646120};

        // Four rings, each one pixel further out. drawRect covers width + 1 pixels, so with i = 1
        // the ring runs from x - 1 to x + width, just around the fill.
        for(int i = 1; i < borderColors.length + 1; ++i) {
            g.setColor(borderColors[i - 1]);
            g.drawRect(x - i, y - i, width + (i << 1) - 1, height + (i << 1) - 1);
        }

        g.setColor(11318471);
        // These lines draw over the sides of the third ring.
        g.drawLine(x - 3, y - 3, x - 3, y + height + 2);
        g.drawLine(x + width + 2, y - 3, x + width + 2, y + height + 2);
        // Frames 0 to 3 go on the corners, 4 and 5 on the top and bottom midpoints.
        frameSets[2].drawFrame(g, 0, 0, x, y, 0);
        frameSets[2].drawFrame(g, 2, 0, x, y + height, 0);
        frameSets[2].drawFrame(g, 1, 0, x + width, y, 0);
        frameSets[2].drawFrame(g, 3, 0, x + width, y + height, 0);
        frameSets[2].drawFrame(g, 4, 0, x + (width >> 1), y, 0);
        frameSets[2].drawFrame(g, 5, 0, x + (width >> 1), y + height, 0);
    }

    /**
     * Record layout: profileId, sound flag, one byte per code digit, then bonusCount, deathCount
     * and scoreBase as single bytes, five little-endian ints, and the camera flag. Any reader must
     * use the same order.
     */
    private static void saveState() {
        ByteArrayOutputStream os = null;

        (os = new ByteArrayOutputStream(512)).write(profileId);
        os.write(soundSetting ? 1 : 0);

        for(int i = 0; i < codeBuffer.length; ++i) {
            // Turns '0'..'9' into 0..9.
            os.write((byte)(codeBuffer[i] - 48));
        }

        // write keeps only the low 8 bits, so these three values wrap above 255.
        os.write(bonusCount);
        os.write(deathCount);
        os.write(Unit.scoreBase);
        writeInt(os, cursorPos);
        writeInt(os, coinCount);
        writeInt(os, pendingSpriteCount);
        // Always zero, but its four bytes still take their place in the layout.
        writeInt(os, 0);
        writeInt(os, savedFlags);
        os.write(cameraLocked ? 1 : 0);
        storeSaveData(os);
        tickElapsed();
    }

    // Little-endian 32-bit value
    private static void writeInt(ByteArrayOutputStream os, int value) {
        // Example: 258 is written as 2, 1, 0, 0.
        os.write((byte)value);
        os.write((byte)(value >> 8));
        os.write((byte)(value >> 16));
        os.write(value >> 24);
    }

    private static int readInt(ByteArrayInputStream stream) {
        // At end of stream read() returns -1, which the mask turns into 255 instead of failing.
        return stream.read() & 255 | (stream.read() & 255) << 8 | (stream.read() & 255) << 16 | (stream.read() & 255) << 24;
    }

    private static void loadLevel() {
        Unit.enemyFlag = false;
        isUpdating = false;

        int idx;
        // These capacities are the limits addActor checks: 400 active, 64 queued, and so on.
        activeObjects = new Unit[400];
        activeCount = 0;
        pendingActors = new Unit[64];
        pendingCount = 0;
        pickups = new Unit[50];
        pickupCount = 0;
        specialUnits = new Unit[3];
        specialCount = 0;
        enemies = new Unit[100];
        enemyCount = 0;
        doors = new Unit[50];
        doorCount = 0;
        // bootCount is cleared on every load except the first.
        if (hasChanged) {
            Unit.bootCount = 0;
        }

        hasChanged = true;
        Unit.unitKinds = 0;
        enemies2 = new Unit[100];
        enemyTotal = 0;
        bullets = new Unit[30];
        bulletTotal = 0;
        platforms = new Unit[30];
        platformCount = 0;
        sceneUnits = new Unit[30];
        heightStat = 0;
        conveyors = new Unit[10];
        conveyorCount = 0;
        exits = new Unit[50];
        exitCount = 0;
        hudValues = new int[10];
        hudCount = 0;
        maxX = 0;
        debrisCount = 0;
        gameMode = 0;
        loadLevels(false);
        loadLevels(true);

        for(idx = 0; idx < activeCount; ++idx) {
            Unit source;
            // Clearing stats[6] matters: the sorted insert can place the copy before idx. That
            // shifts the source forward, so the loop meets it again.
            if (activeObjects[idx].typeCode == 116 && (source = activeObjects[idx]).stats[6] != 0) {
                Unit copy;
                (copy = new Unit(source.typeCode, source.posX, source.posY, -1, source.autoRotate)).stats[1] = source.stats[1];
                copy.stats[2] = source.stats[2];
                copy.stats[3] = source.stats[3];
                copy.stats[4] = source.stats[4];
                copy.stats[5] = source.stats[6];
                source.stats[6] = 0;
                addActor(copy);
            }
        }

        // The hidden unit is created once and reused across loads.
        if (Unit.hiddenUnit == null) {
            (Unit.hiddenUnit = new Unit(20, 0, 0, 43, 5, 0)).setAnimFrame(0);
        }

        addActor(Unit.hiddenUnit);
        Unit.hiddenUnit.flags |= 256;
        lastInputTime = 0L;
        keysPressed = 0L;
        if (currentRecord != null) {
            byte[] record = currentRecord;
            int offset = 0;
            if (record != null) {
                // Every unit not found in the saved record gets removed
                for(int i = 0; i < activeCount; ++i) {
                    if (activeObjects[i] != null) {
                        activeObjects[i].isDead = true;
                    }
                }

                // Each entry is a 2-byte id, a 2-byte type and state data whose length loadState
                // reports.
                while(offset < record.length) {
                    short id = readShortLE(record, offset);
                    offset += 2;
                    short type = readShortLE(record, offset);
                    offset += 2;
                    boolean found = false;

                    for(int i = 0; i < activeCount; ++i) {
                        if (activeObjects[i] != null && activeObjects[i].uniqueId == id) {
                            offset += activeObjects[i].loadState(record, offset);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // An unmatched entry is read into a throwaway unit only to step past its
                        // bytes; that unit is never added.
                        Unit restored = new Unit(type, 0, 0, 0, 0);
                        offset += restored.loadState(record, offset);
                    }
                }
            }
        }

        for(idx = 0; idx < activeCount; ++idx) {
            if (activeObjects[idx] != null && activeObjects[idx].isDead) {
                removeObject(activeObjects[idx]);
                --idx;
            }
        }

        hasPending = false;
        Unit.showGrid = false;
        if (gameMode == 1) {
            int farthestX = 0;

            for(idx = 0; idx < activeCount; ++idx) {
                if (activeObjects[idx] != null && activeObjects[idx].typeCode == 100 && activeObjects[idx].posX > farthestX) {
                    farthestX = activeObjects[idx].posX;
                }
            }

            // 8192 is 8 pixels at 1024 units per pixel. The grid shows when the farthest type 100
            // unit is less than 8 pixels to the right of the player. Units at x 0 or less are not
            // counted.
            if (farthestX > 0 && farthestX < player.posX + 8192) {
                Unit.showGrid = true;
            }
        }

        Unit.playerId = 1;
        Unit.tickCount = 0;
        if (resetBonus) {
            bonusLeft = 0;
            resetBonus = false;
            bonusTotal = 0;
        }

        Unit.spawnCount = -1;
        Unit.hoverIndex = -1;
        Unit.hoverSlot = -1;
        Unit.bossUnit = null;
        Unit.cameraUnit = new Unit(20, 0, 0, 36, 4);
        (Unit.targetUnit = new Unit(20, 0, 0, 36, 4)).setAnimFrame(0);
        Unit.targetUnit.flags |= 256;

        for(idx = 0; idx < conveyorCount; ++idx) {
            conveyors[idx].tryTarget();
        }

        for(idx = 0; idx < activeCount; ++idx) {
            if (activeObjects[idx] != null && activeObjects[idx] != player && activeObjects[idx].typeCode != 107) {
                activeObjects[idx].visible = true;
            }

            activeObjects[idx].initialize();
        }

    }

    /**
     * Adds a unit to activeObjects, kept in ascending autoRotate order, and also files it in the
     * per-type lists. Returns false for null, for type 22 and when all 400 slots are used. During
     * an update pass the unit is only queued and true is returned; initialize runs later, when the
     * queue is flushed.
     */
    static boolean addActor(Unit unit) {
        if (unit == null) {
            return false;
        } else if (activeCount == 400) {
            return false;
        } else if (unit.typeCode == 22) {
            return false;
        } else if (isUpdating) {
            pendingActors[pendingCount++] = unit;
            return true;
        } else {
            int insertAt;
            unit.initialize();
            // Keep the list sorted by draw order
            if (activeCount == 0) {
                activeObjects[0] = unit;
            } else if (activeObjects[activeCount - 1].autoRotate < unit.autoRotate) {
                activeObjects[activeCount] = unit;
            } else {
                // The search stops at the first entry whose autoRotate is not smaller. The bound
                // activeCount - 1 is enough because the branch above showed that the last entry
                // qualifies. With equal values the new unit goes ahead of the existing ones.
                for(insertAt = 0; insertAt < activeCount - 1 && activeObjects[insertAt].autoRotate < unit.autoRotate; ++insertAt) {
                }

                // Shifts entries from insertAt up by one place. Slot activeCount is free because
                // activeCount is below 400 here.
                for(int shift = activeCount; shift >= insertAt + 1; --shift) {
                    activeObjects[shift] = activeObjects[shift - 1];
                }

                activeObjects[insertAt] = unit;
            }

            ++activeCount;
            Unit unitRef;
            // A full per-type list skips the unit without notice; the unit stays in activeObjects
            // either way.
            if (unit.typeCode == 50 || unit.typeCode == 250 || unit.typeCode == 251 || unit.typeCode == 252) {
                unitRef = unit;
                if (unit != null && pickupCount != 50) {
                    pickups[pickupCount++] = unitRef;
                }
            }

            if (unit.typeCode == 60) {
                unitRef = unit;
                if (unit != null && specialCount != 3) {
                    specialUnits[specialCount++] = unitRef;
                }
            }

            if (unit.typeCode >= 98 && unit.typeCode <= 120) {
                unitRef = unit;
                if (unit != null && enemyTotal != 100) {
                    enemies2[enemyTotal++] = unitRef;
                }
            }

            if (unit.typeCode == 11 || unit.typeCode == 31 || unit.typeCode == 253) {
                unitRef = unit;
                if (unit != null && enemyCount != 100) {
                    enemies[enemyCount++] = unitRef;
                }
            }

            if (unit.typeCode == 12) {
                unitRef = unit;
                if (unit != null && doorCount != 50) {
                    doors[doorCount++] = unitRef;
                    ++Unit.unitKinds;
                }
            }

            return true;
        }
    }
}
