import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int[] ROW_OFFSETS_A = {0, 3};
    private static int[] ROW_OFFSETS_B = {0, 2, 4, 6, 8, 10, 24, 32, 34, 36, 38, 40};
    private static int[] ROW_OFFSETS_C = {0, 3};
    private static int[] ROW_OFFSETS_E = {0, 2};
    private static int[] columnOffsets;
    private static int[] rowOffsets;
    private static int[] cellOffsets;
    private static InputStream dataStream;
    private static boolean streamOpen;
    private static int lineHeight;
    private static byte[] buffer;
    private static byte[] dataBuffer;
    private static byte[] levelData;
    private static ByteDecoder audioHandler;
    private static int lastTextKey;
    private static short charIndex;
    private static boolean dirty;
    private static byte[][] byteFrames;
    private static byte[][] byteRows;
    private static short[] pageIds;
    private static short[][] labelStrings = new short[5][];
    private static boolean defer = false;
    public static long elapsedMillis;
    public static long keysPressed;
    private static final int[][] flagTable;
    private static int cheatFlags;
    public static int screenWidth;
    public static int screenHeight;
    static int mapColumns;
    static int bonusValue;
    public static int gameState;
    private static int pendingMenu;
    static boolean showItemCount;
    static int cursorY;
    static int blinkCounter;
    static int animFrame2;
    private static boolean paused;
    private static boolean canPause;
    private static Tile animator;
    static int activeCount;
    static Unit[] activeObjects;
    static int spawnX;
    static int spawnY;
    static int levelIndex;
    static Unit player;
    static int cameraX;
    static int cameraY;
    static int cameraMaxX;
    static int cameraMaxY;
    private static int velocityX;
    private static int velocityY;
    static Sprite[] sprites;
    static byte[] levelBytes;
    static byte[] currentRecord;
    static boolean isBounded;
    static int boundsLeft;
    static int boundsRight;
    static int gameMode;
    private static int shakeTimer;
    static int countdown;
    static int sceneIndex;
    static byte[] tileMap;
    private static short mapCols;
    private static short mapRows;
    private static Image[] tileImages;
    private static int cameraTileX;
    private static int cameraTileY;
    private static int readOffset;
    private static byte[] tileFlags;
    private static byte[] tileFlagMap;
    private static Unit[] hudSprites;
    private static int[] hudBounds;
    private static int hudTextWidth;
    private static boolean hudDirty;
    private static int lastLives;
    private static int lastProgress;
    private static int timerBarY;
    private static boolean menuVisible;
    private static int menuCursor;
    private static int menuIndex;
    private static int[] menuItems;
    private static int bonusTimer;
    private static int menuItemHeight;
    private static int heightUnit;
    private static int gridStep;
    private static int scrollOffset;
    private static boolean isSpecialMenu;
    private static int[] arrowXs;
    private static int[] arrowYs;
    private static int baseY;
    private static boolean allowBack;
    private static int gcTimer1;
    private static boolean collected;
    private static boolean defaultsSet;
    private static int limitA;
    private static int limitB;
    private static int limitC;
    private static int limitD;
    private static int cursorRow;
    private static int[] actionTable;
    private static int pendingScene;
    private static int[] actionBank;
    private static int itemTotal;
    private static int highlightIndex;
    private static boolean isFrozen;
    private static Unit cursorSprite;
    private static byte cursorDirection;
    private static boolean hasCursor;
    private static String[] labels;

    /**
     * Mark the collision tiles covered by the marker points of the unit's
     * current frame.
     */
    private static void markSpriteTiles(Unit v) {
        // Only unit types 19, 18 and 21 mark tiles, with collision types 5, 3 and 1; every other
        // type returns without touching the map.
        Sprite s = sprites[v.unitType];
        short frame = s.sequences[v.frameIndex][v.animStep];
        int id;

        if (v.unitType == 19) {
            id = 5;
        } else if (v.unitType == 18) {
            id = 3;
        } else if (v.unitType == 21) {
            if (s.markerX[frame] == null) return;
            id = 1;
        } else {
            return;
        }

        if (s.markerX[frame] == null) return;

        for (int i = 0; i < s.markerX[frame].length; i++) {
            // Marker offsets are pixels scaled by 1024 and are mirrored by flag bit 0 for X and
            // bit 1 for Y. Points off the map give a negative index, which setTileType ignores.
            int x = ((v.flags & 1) == 0)
                    ? v.posX + (s.markerX[frame][i] << 10)
                    : v.posX - (s.markerX[frame][i] << 10);
            int y = ((v.flags & 2) == 0)
                    ? v.posY + (s.markerY[frame][i] << 10)
                    : v.posY - (s.markerY[frame][i] << 10);

            int mapIndex = getTileIndex(x, y);
            setTileType(mapIndex, (byte) id);
        }
    }


    /*
     * Update camera scrolling and keep the player in view.
     */

    static void updateCamera() {
        // The menu key only opens the menu when no state timer or script is active. Returning
        // skips the camera update for this frame.
        if (wasKeyPressed(8192L) && (Unit.stateTimer <= 0) && (Unit.scriptIndex < 0)) {
            pendingMenu = 101;
            enterScreen(12, 1, true);
            startKeyLock(3);
            return;
        }
        // Key 2 refills health to 200 and power to 80; key 8 kills the player. Both only work
        // while pausing is possible and cheat bit 0 is set.
        if (canPause && ((cheatFlags & 1) != 0)) {
            if (wasKeyPressed(2L)) {
                Unit.health = 200;
                Unit.power = 80;
            } else if (wasKeyPressed(8L)) {
                Unit.killPlayer();
            }
        }
        // In mode 1 the level timer runs out at 0. The player then dies with items, coins and the
        // saved record cleared, and the camera is left unmoved for this frame.
        if ((Unit.health > 0) && (gameMode == 1) && (gameState != 20) && !Unit.levelFinished) {
            if (countdown > 0) {
                --countdown;
            } else {
                player.setEnergy(Unit.health);
                player.setDirection(0);
                currentRecord = null;
                Unit.itemsCollected = 0;
                Unit.coins = 0;
                Unit.killPlayer();
                return;
            }
        }
        int centerX;
        int centerY;
        if (shakeTimer > 0) {
            --shakeTimer;
            centerX = Unit.focusX;
            centerY = Unit.focusY;
        } else if ((Unit.scriptIndex >= 0) && (Unit.focusX >= 0) && (Unit.focusY >= 0)) {
            centerX = Unit.focusX;
            centerY = Unit.focusY;
        } else {
            // States 32 and 40..42, or state 99 entered from one of them, aim the view below the
            // player instead of above it. The offset is 16 px for unit type 0 and 20 px otherwise.
            // It is measured from the middle of the play area, which is the screen minus the 20 px
            // HUD strip, e.g. 80 px for a 180 px screen.
            if (((Unit.playerState == 32) || ((40 <= Unit.playerState) && (Unit.playerState <= 42)))
                    || ((Unit.playerState == 99) && ((Unit.savedState == 32) || ((40 <= Unit.savedState) && (Unit.savedState <= 42))))) {
                centerY =
                        (player.posY + (((player.unitType == 0) ? 4 : 5) << 3 >> 1 << 10))
                                - ((GameCanvas.screenHeight - 20) / 2 << 10);
            } else {
                centerY =
                        (player.posY - (((player.unitType == 0) ? 4 : 5) << 3 >> 1 << 10))
                                - ((GameCanvas.screenHeight - 20) / 2 << 10);
            }
            // Flag bit 0 selects which side the player is kept on. Mode 1 uses 1/4 or 3/4 of the
            // width, other modes 1/3 or 2/3; e.g. width 176 gives 44 px or 132 px in mode 1.
            if (gameMode == 1) {
                if ((player.flags & 1) == 0) {
                    centerX = player.posX - ((GameCanvas.screenWidth / 4) << 10);
                } else {
                    centerX = player.posX - ((3 * GameCanvas.screenWidth / 4) << 10);
                }
            } else {
                if ((player.flags & 1) == 0) {
                    centerX = player.posX - ((GameCanvas.screenWidth / 3) << 10);
                } else {
                    centerX = player.posX - ((2 * GameCanvas.screenWidth / 3) << 10);
                }
            }
        }
        if (centerX < 0) {
            centerX = 0;
        }
        if (centerX > cameraMaxX) {
            centerX = cameraMaxX;
        }
        if (centerY < 0) {
            centerY = 0;
        }
        if (centerY > cameraMaxY) {
            centerY = cameraMaxY;
        }
        // Caps the horizontal jump of the target at 0x8000, i.e. 32 px per frame.
        if ((centerX > cameraX) && (centerX - cameraX > 0x8000)) {
            centerX = cameraX + 0x8000;
        }
        if ((centerX < cameraX) && (cameraX - centerX > 0x8000)) {
            centerX = cameraX - 0x8000;
        }
        if (Unit.scriptIndex < 0) {
            // With no script running, Y moves a quarter of the way to the target, (3 * cameraY +
            // target) / 4, and X moves half way; e.g. cameraX 0 with target 64 px gives 32 px.
            cameraY = ((cameraY << 1) + cameraY + centerY) >> 2;
            cameraX = (cameraX + centerX) >> 1;
        }
        cameraX += velocityX;
        cameraY += velocityY;
        // The shake velocity is added once, then reversed and scaled by 3/4 each frame so it
        // swings and decays, e.g. 1024 becomes -768, then 576, and so on down to 0.
        velocityX = -(velocityX + (velocityX << 1)) >> 2;
        velocityY = -(velocityY + (velocityY << 1)) >> 2;
        if (isBounded) {
            if (cameraX < (boundsLeft << 10)) {
                cameraX = boundsLeft << 10;
            }
            if ((cameraX + (screenWidth << 10)) > (boundsRight << 10)) {
                cameraX = (boundsRight - screenWidth) << 10;
            }
        }
        // Dropping the 10 fraction bits keeps the camera on whole pixels before the tile position
        // is derived.
        cameraX &= 0xFFFFFC00;
        cameraY &= 0xFFFFFC00;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > cameraMaxX - screenWidth) {
            cameraX = cameraMaxX - screenWidth;
        }
        if (cameraY > cameraMaxY - (screenHeight - 20)) {
            cameraY = cameraMaxY - (screenHeight - 20);
        }
        cameraY &= 0xFFFFFC00;
        cameraTileX = cameraX >> 10;
        cameraTileY = cameraY >> 10;
    }

    /**
     * Reset the player, the frozen flag and the scene slots.
     */
    static void resetView() {
        // The player is released before the scene slots are reset.
        if (player != null) {
            player.release();
        }
        isFrozen = false;
        resetArrays();
    }

    /**
     * Start a shake effect.
     *
     * @param ms shake time (msec).
     */
    static void startShake(int ms) {
        if (shakeTimer < 0) {
            shakeTimer = ms * 6 / 1000;
        }
    }

    /**
     * Serialize all objects.
     */
    static byte[] saveSprites() {

        // The first pass only measures, using a 100-byte scratch buffer, so each record must fit
        // in 100 bytes. The second pass writes into an exact-size array. Null slots are skipped,
        // and no objects gives a zero-length array.
        int size = 0;
        byte[] tmp = new byte[100];
        for (int i = 0; i < activeCount; i++) {
            if (activeObjects[i] != null) {
                size += activeObjects[i].serialize(tmp, 0);
            }
        }
        byte[] buffer = new byte[size];
        int offset = 0;
        for (int i = 0; i < activeCount; i++) {
            if (activeObjects[i] != null) {
                offset += activeObjects[i].serialize(buffer, offset);
            }
        }
        return buffer;
    }

    /*
     * Read byte type data from current buffer.
     */

    private static short readUnsignedByte(byte[] data) {
        // Advances readOffset and maps the signed byte to 0..255, e.g. -1 becomes 255.
        short value = data[readOffset++];
        if (value < 0) {
            value += 256;
        }
        return value;
    }


    /**
     * Draw one image tile.
     */
    static void drawTile(Graphics g, byte tile_index, int x, int y, int transformIndex) {
        // Masking lets tile bytes 128..255 index the image table. Anchor 20 is TOP | LEFT.
        int index = tile_index & 0xFF;
        if (tileFlags != null) {
            // tileFlags maps transformIndex to the transform used for the 8x8 region.
            g.drawRegion(tileImages[index], 0, 0, 8, 8,
                    tileFlags[transformIndex], x, y, 20);
        } else {
            g.drawImage(tileImages[index], x, y, 20);
        }
    }

    /**
     * 8x8 tile index [collision settings map].
     */
    static int getTileIndex(int x, int y) {
        // Positions are fixed point (pixels * 1024) and tiles are 8 px square; anything off the
        // map yields -100. E.g. x 100 px, y 20 px, 40 columns gives column 12, row 2, index 92.
        if ((x >> 10 < 0) || (x >> 10) >= (mapCols << 3)) {
            return -100;
        }
        int x_index = (x >> 10) / 8;
        int y_index = (y >> 10) / 8;
        if ((x_index < 0) || (x_index >= mapCols)) {
            return -100;
        }
        if (y_index < 0) {
            return -100;
        } else if (y_index >= mapRows) {
            return -100;
        }
        return (mapCols) * y_index + x_index;
    }

    /**
     * Get the collision type of the tile referenced by the given index.
     */
    static byte getTileType(int index) {
        // Indexes outside the map read as type 1.
        if (index < 0) {
            return 1;
        } else if (index >= tileMap.length) {
            return 1;
        }
        // The column is converted to pixels (times 8) and compared with the pixel bounds, so tiles
        // outside the bounded strip also read as type 1.
        if (isBounded) {
            int x = (index % mapCols) << 3;
            if ((x < boundsLeft) || (x > boundsRight)) {
                return 1;
            }
        }
        return (byte) ((tileFlagMap[index] >> 5) & 7);
    }

    /**
     * Set the collision type of the tile referenced by the given index.
     */
    static boolean setTileType(int index, byte type) {
        if (index < 0) {
            return false;
        } else if (index >= tileMap.length) {
            return false;
        }
        // The type lives in bits 5..7, and only its low 3 bits are kept. Bit 0 is set for every
        // nonzero type. An out-of-range index writes nothing and returns false.
        if (type != 0) {
            tileFlagMap[index] =
                    (byte) (((type & 7) << 5) | 1);
        } else {
            tileFlagMap[index] =
                    (byte) (((type & 7) << 5));
        }
        return true;
    }

    /**
     * Get flags for the tile.
     */
    static int getTileFlagsAt(int x, int y) {
        // Outside the bounded strip the result is 1 without looking up the map.
        int x1 = x >> 10;
        if (isBounded) {
            if ((x1 < boundsLeft) || (x1 > boundsRight)) {
                return 1;
            }
        }
        int y1 = y >> 10;
        int x2 = x1;

        byte type;
        if (isBounded) {
            if ((x2 < boundsLeft) || (x2 > boundsRight)) {
                type = 1;
            } else if ((x2 >> 10) < 0) {
                type = 1;
            } else if ((x2 >> 10) >= (mapCols << 3)) {
                type = 1;
            } else {
                int x_index = x2 / 8;
                int y_index = y1 / 8;
                if ((x_index < 0) || (x_index >= mapCols)) {
                    type = 1;
                } else if (y_index < 0) {
                    type = 1;
                } else if (y_index >= mapRows) {
                    type = 1;
                } else {
                    int index = (mapCols) * y_index + x_index;
                    type = tileFlagMap[index];
                }
            }
        } else if ((x2 >> 10) < 0) {
            type = 1;
        } else if ((x2 >> 10) >= (mapCols << 3)) {
            type = 1;
        } else {
            int x_index = x2 / 8;
            int y_index = y1 / 8;
            if ((x_index < 0) || (x_index >= mapCols)) {
                type = 1;
            } else if (y_index < 0) {
                type = 1;
            } else if (y_index >= mapRows) {
                type = 1;
            } else {
                int index = (mapCols) * y_index + x_index;
                type = tileFlagMap[index];
            }
        }
        byte tileFlags = type;

        // Only bits 5..7, the collision type, are returned.
        return (tileFlags >> 5) & 7;
    }

    /**
     * Check if there are no tiles of certain type blocking the way.
     */
    static boolean isPathClear(int x0, int x, int y, boolean solid) {
        int tmp = x0;
        // Walks from x0 toward x in 8 px (one tile) steps, clamped to x. x0 itself is never
        // tested, and x == x0 tests x once.
        do {
            if (x > x0) {
                tmp += 0x2000;
                if (tmp > x) {
                    tmp = x;
                }
            } else {
                tmp -= 0x2000;
                if (tmp < x) {
                    tmp = x;
                }
            }
            // In solid mode any type-1 tile blocks. Otherwise the tile one row below is tested,
            // and a type-0 tile there (no floor) fails.
            if (solid) {
                if (getTileFlagsAt(tmp, y) == 1) {
                    return false;
                }
            } else {
                if (getTileFlagsAt(tmp, y + 0x2000) == 0) {
                    return false;
                }
            }
        } while (tmp != x);
        return true;
    }

    /**
     * Do two rectangles overlap.
     */
    static boolean rectsOverlap(int[] rect0, int[] rect1) {
        // Rectangles are {left, top, right, bottom} with inclusive edges, so touching edges count
        // as overlap.
        if (rect1[0] > rect0[2]) {
            return false;
        }
        if (rect1[2] < rect0[0]) {
            return false;
        }
        if (rect1[1] > rect0[3]) {
            return false;
        }
        if (rect1[3] < rect0[1]) {
            return false;
        }
        return true;
    }

    /**
     * Indicate that HUD should be redrawn on next update.
     */
    static void markHudDirty() {
        hudDirty = true;
        // -1 never equals a real count or health value, so the next drawHud redraws both.
        lastLives = -1;
        lastProgress = -1;
    }

    /**
     * Initialize HUD.
     */
    private static void initHud() {
        for (int i = 0; i < 9; i++)
            hudSprites[i] = new Unit(200, 0, 0, 3, 1);

        hudSprites[0].setDirection(0);
        hudSprites[2].setDirection(3);
        hudSprites[3].setDirection(4);

        hudSprites[1].setDirection(2);
        hudSprites[5].setDirection(5);
        hudSprites[6].setDirection(6);

        hudSprites[0].getBounds();
        hudBounds = hudSprites[3].getBounds();
        hudSprites[1].getBounds();

        int pageIndex = sprites[3].firstFrame(2);
        hudBounds[1] = screenHeight - sprites[3].frameTop(pageIndex);
        hudBounds[3] = sprites[3].animHeight(2);
    }

    /**
     * Draw the time bar.
     *
     * @param progress elapsed part of the time in percent.
     */
    private static void drawTimerBar(Tile screen, int progress) {
        int barWidth = sprites[3].frameWidth(6, 0);
        int barHeight = sprites[3].animHeight(6);
        int boardX = sprites[3].frameWidth(5, 0);
        int boardY = sprites[3].animHeight(5);
        int x = ((hudSprites[5].posX - cameraX) >> 10) - (barWidth >> 1);
        int pageIndex = sprites[3].firstFrame(6);
        int y = ((hudSprites[5].posY - cameraY) >> 10) + 4
                - sprites[3].frameTop(pageIndex);
        drawPanel(screen.graphics, x - ((boardX - barWidth) / 2),
                y - ((boardY - barHeight) / 2), boardX, boardY);
        // The bottom edge of the panel is kept so the item count popup can sit below it.
        timerBarY = boardY + y - ((boardY - barHeight) / 2);
        screen.graphics.setClip(0, 0, screenWidth, screenHeight);
        hudSprites[5].draw(screen);
        screen.clip(x, y, barWidth, barHeight);
        screen.graphics.setColor(0xC86800);
        // The fill starts progress percent down the bar, e.g. 25 percent of a 40 px bar starts 10
        // px down, and is clipped to the bar.
        screen.graphics.fillRect(x, y + ((progress * barHeight) / 100),
                barWidth, barHeight);
        screen.graphics.setClip(0, 0, screenWidth, screenHeight);
        hudSprites[6].draw(screen);
    }

    /**
     * Draw HUD.
     */
    private static void drawHud(Tile screen) {
        hudDirty = true;
        if (showItemCount) {
            lastTextKey = -1;
            audioHandler.select(0);
            String text = new StringBuffer().append("")
                    .append(Unit.itemsCollected).append(" / ").append(Unit.itemsTotal).toString();
            int width = GameCanvas.textWidth(
                    GameCanvas.encodeText(text))
                    << 1;

            int y = (lineHeight << 1);
            if ((gameMode == 1) && !Unit.levelFinished) {
                y = timerBarY + 18;
            }
            GameCanvas.drawPanel(screen.graphics, (screenWidth / 2) - (width >> 1), y,
                    width, lineHeight);
            // The text shows on two of every four frames while blinkCounter counts down, and the
            // popup ends once it goes below 0.
            if (((blinkCounter) % 4) < 2) {
                GameCanvas.drawString(screen.graphics, text, screenWidth / 2, y, Graphics.HCENTER);
            }
            --blinkCounter;
            if (blinkCounter < 0) {
                showItemCount = false;
                animFrame2 = 0;
                markHudDirty();
            }
        }

        screen.graphics.setColor(0x000000);
        screen.graphics.setClip(0, screenHeight - 20,
                screenWidth, 20);
        if (hudDirty) {
            screen.graphics.fillRect(0, screenHeight - 20,
                    screenWidth, 20);
        }

        if ((Unit.scriptIndex >= 0) && (Unit.scriptPhase == 3)) {
            return;
        }
        if (hudDirty) {
            int height = sprites[3].animHeight(0);
            screen.clip(0, screenHeight
                            - sprites[3].frameTop(0),
                    screenWidth,
                    height);
            hudSprites[0].draw(screen);
        }
        if (hudDirty || (Unit.health != lastProgress)) {
            // Bar length is the bar width in pixels scaled by health / 200, e.g. 100 px at health
            // 50 gives 25 px. Any nonzero health shows at least 1 px.
            final int progressLeft = ((hudBounds[2] - hudBounds[0]) >> 10)
                    * Unit.health / 200;
            final int progressBefore = ((hudBounds[2] - hudBounds[0]) >> 10)
                    * lastProgress / 200;

            final int progressLeft2 = (progressLeft == 0)
                    && (Unit.health != 0) ? 1 : progressLeft;
            final int progressBefore2 = (progressBefore == 0)
                    && (Unit.health != 0) ? 1 : progressBefore;

            if (hudDirty) {
                screen.clip((hudBounds[0] >> 10) + progressLeft2,
                        screenHeight - 20,
                        (hudBounds[2] >> 10) - progressLeft2, 20);
                hudSprites[2].draw(screen);
                screen.clip((hudBounds[0] >> 10), screenHeight - 20,
                        progressLeft2, 20);
                hudSprites[3].draw(screen);
            } else {
                // On a partial update only the strip between the old and new length is redrawn:
                // full when health grew, empty when it shrank.
                screen.clip((hudBounds[0] >> 10)
                                + Math.min(progressLeft2, progressBefore2),
                        screenHeight - 20,
                        Math.abs(progressLeft2 - progressBefore2),
                        20);
                if (progressLeft2 > progressBefore2) {
                    hudSprites[3].draw(screen);
                } else {
                    hudSprites[2].draw(screen);
                }
            }
            screen.clip(0, screenHeight - 20, screenWidth,
                    20);
            hudSprites[1].draw(screen);
            lastProgress = Unit.health;
        }
        screen.clip(0, screenHeight - 20, screenWidth,
                20);

        if ((gameMode == 1) && !Unit.levelFinished) {
            // countdown 900 gives 0 percent elapsed, 450 gives 50.
            drawTimerBar(screen, 100 - ((countdown * 100) / 900));
        }
        lastTextKey = -1;
        audioHandler.select(0);
        if (hudDirty) {
            hudTextWidth = 0;
            int width = GameCanvas.textWidth(getPageBytes(20));
            hudTextWidth = drawOptionBar(screen.graphics, 1, 20, width);
        }
        if (((Unit.stateTimer < 12) && (Unit.stateTimer > 0)) || (Unit.scriptIndex >= 0)) {
            screen.graphics.setColor(0);
            screen.graphics.fillRect(screenWidth - hudTextWidth, screenHeight - 20,
                    hudTextWidth, 20);
        }
        if ((hudDirty) || (Unit.itemsCollected != lastLives) || showItemCount) {
            byte[] entry_C = encodeText("10/10");

            int iconHalf = sprites[36].frameWidth(24, 0) >> 1;
            int width = textWidth(entry_C);
            screen.graphics.setColor(0);
            screen.graphics.setClip(0, screenHeight - 20,
                    GameCanvas.screenWidth, 20);
            hudSprites[1].draw(screen);
            GameCanvas.drawString(screen.graphics, new StringBuffer().append(Unit.itemsCollected).append("/")
                    .append(Unit.itemsTotal).toString(), GameCanvas.screenWidth - hudTextWidth, GameCanvas.screenHeight, 40);
            screen.graphics.setClip(0, 0, GameCanvas.screenWidth,
                    GameCanvas.screenHeight);

            final short frameCount = sprites[36].sequenceLengths[24];
            int offset_x = GameCanvas.screenWidth - hudTextWidth - width
                    - iconHalf;
            int offset_y = GameCanvas.screenHeight;
            sprites[36].draw(screen.graphics, 24, animFrame2,
                    offset_x, offset_y, 0);
            if ((showItemCount) && (++animFrame2 == frameCount)) {
                animFrame2 = 0;
            }
            lastLives = Unit.itemsCollected;
        }
        hudDirty = false;
    }

    /**
     * Initialize menu.
     *
     * @param ids    menu item ID's.
     * @param timer  id of the unit the menu points at (1000 for none).
     * @param canEnd value stored for going back.
     */
    static void setupMenu(int[] ids, int timer, boolean canEnd) {
        lastTextKey = -1;
        menuVisible = false;
        setState(20);
        menuCursor = 0;
        menuIndex = 0;
        menuItems = ids;
        highlightIndex = 0;
        layoutList(menuItems, screenWidth - 8 - 4, true);
        scrollOffset = 0;
        baseY = 4;
        bonusTimer = timer;
        allowBack = canEnd;
        setPageBytes(11, 102);
        setPageBytes(16, 126);
        isSpecialMenu = false;
        // Menus whose first id is 127..140 or 103..113 count as special: no pointer arrow and no
        // letterbox text.
        if (((126 < ids[0]) && (ids[0] <= 140))
                || ((102 < ids[0]) && (ids[0] <= 113))) {
            isSpecialMenu = true;
        }
        if ((bonusTimer == 1000) || isSpecialMenu) {
            gridStep = Math.min(2, itemTotal);
            menuItemHeight = (lineHeight * gridStep) + 4;
        } else {
            gridStep = Math.min(2, itemTotal);
            menuItemHeight
                    = (lineHeight * gridStep) + 7;
            // A negative unit id or 1000 means no target. Otherwise the menu is lifted so it ends
            // at least 48 px above the target, and baseY never drops below 4.
            if ((bonusTimer >= 0) && (bonusTimer != 1000)) {
                final int[] r = Unit.findById(bonusTimer).getBounds();
                final int targetX = (((r[2] + r[0]) >> 1) - cameraX) >> 10;
                final int targetY = ((r[1] - cameraY) >> 10) + 4;
                final int y4 = targetY - 48 - menuItemHeight;
                if (y4 > baseY) {
                    baseY = y4;
                }
                final int menuY = baseY + menuItemHeight;
                final int midX = GameCanvas.screenWidth >> 1;
                // arrow points between the target and the menu
                for (int i = 0; i < 3; ++i) {
                    final int res = 4;
                    // Three arrow points sit at 1/4, 2/4 and 3/4 of the way from the target to the
                    // menu, e.g. target (40,100) and menu point (88,60) give (52,90) first.
                    arrowXs[i] = (((res - (i + 1)) * targetX) + ((i + 1) * midX))
                            / res;
                    arrowYs[i] = (((res - (i + 1)) * targetY) + ((i + 1) * menuY))
                            / res;
                }
            }
        }
        heightUnit = menuItemHeight / 2;
    }

    /**
     * Fill black bars on top and bottom.
     */
    static void drawLetterbox(Graphics g, int off_h) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, off_h);
        g.fillRect(0, screenHeight - off_h, screenWidth, off_h);
        // Bars thinner than 10 px have no room for the option text.
        if (off_h < 10) {
            return;
        }
        lastTextKey = -1;
        audioHandler.select(0);
        if (!isSpecialMenu) {
            int width = textWidth(getPageBytes(158));
            drawOptionBar(g, 1, 158, width);
        }
    }

    /**
     * Free memory before the current scene is set up.
     */
    private static void resetState() {
        // Every scene frees memory the same way.
        switch (sceneIndex) {
            case 0:
            case 1:
            case 5:
                collectGarbage();
                gcTimer1 = -1;
                break;
            case 2:
            case 3:
            case 4:
                collectGarbage();
                gcTimer1 = -1;
                break;
            case 6:
                collectGarbage();
                gcTimer1 = -1;
                break;
            case 7:
                collectGarbage();
                gcTimer1 = -1;
                break;
            case 8:
            case 9:
                collectGarbage();
                gcTimer1 = -1;
                break;
            default:
                collectGarbage();
                gcTimer1 = -1;
                break;
        }
        syncClock();
    }

    static void restart() {
        collectGarbage();
        syncClock();
    }

    private static void resetOnce() {
        // Runs at most once until collectGarbage clears the flag.
        if (collected) return;
        collectGarbage();
        syncClock();
        collected = true;
    }

    /**
     * Clearing collected lets the next resetOnce run again.
     */
    private static void collectGarbage() {
        System.gc();
        gcTimer1 = -1;
        collected = false;
    }

    /**
     * Create cursor sprite.
     */
    private static void createCursor() {
        cursorSprite = new Unit(190, screenWidth >> 1 << 10,
                screenHeight >> 1 << 10,
                37, -1, 3);
        cursorSprite.setDirection(0);
        // The cursor always ends with flag bit 0 set. cursorDirection is 1 if this call set it and
        // -1 if it was already set.
        if ((cursorSprite.flags & 1) == 0) {
            cursorSprite.flags |= 1;
            cursorDirection = 1;
        } else {
            cursorDirection = -1;
        }
        hasCursor = false;
        syncClock();
    }

    private static void drawBackground(Graphics g) {
        // A flat strip as tall as sprite 5 frame 0 is drawn, with a gradient below it.
        int sy = sprites[5].animHeight(0);
        int color = 0x7A8A91;
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, sy);
        fillGradient(g, sy, screenWidth, screenHeight - (sy), color);
        sprites[5].draw(g, 0, screenWidth >> 1, 0, 0);
    }

    private static void drawScene(Graphics g) {
        animator.setGraphics(g);
        animator.clip(0, 0, screenWidth, screenHeight);
        // Scene 15 clears to black and 16 to grey; any other value draws the normal background.
        if (pendingScene == 15) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else if (pendingScene == 16) {
            g.setColor(0x444444);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            drawBackground(animator.graphics);
        }
    }

    /**
     * Setup 'defaults'.
     */
    static void initDefaults() {
        // Runs only once, so later calls keep any changed limits.
        if (defaultsSet) {
            return;
        }
        limitA = 2;
        limitB = 2;
        limitC = 1000;
        limitD = 1000;
        defaultsSet = true;
    }

    private static void drawBackdrop(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Leaves the colour black for whatever is drawn next.
        g.setColor(0, 0, 0);
    }

    public static void resetCounters() {
        keysPressed = 0L;
        elapsedMillis = 0L;
    }

    private static void resetArrays() {
        cursorRow = -1;
        pendingScene = -1;
        for (int i = 0; i < 3; ++i) {
            actionTable[i] = -1;
            actionBank[i] = -1;
        }
    }


    private static void pushFront(int i, int[] s) {
        // Shifts everything one slot right and drops the last entry, e.g. {a,b,c} with x pushed
        // becomes {x,a,b}.
        for (int ip1 = s.length - 1; ip1-- > 0; s[ip1 + 1] = s[ip1]) ;
        s[0] = i;
    }

    private static int popFront(int[] s) {
        int i = s[0];
        // Shifts left; the last slot keeps its old value. A negative head returns 3, e.g. {-1,7,7}
        // returns 3 and leaves {7,7,7}.
        for (int ip1 = 0; ip1 < s.length - 1; ++ip1) {
            s[ip1] = s[ip1 + 1];
        }
        if (i < 0) {
            return 3;
        }
        return i;
    }


    private static void storeValue(int pageId, int indexId) {
        final int value = indexId;
        enterScreen(pageId, value, true);
    }
}
