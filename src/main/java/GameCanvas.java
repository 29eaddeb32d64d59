import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Boundaries for the "fn" table: a single block, "fn0", holding resources 0 (character set), 1
     * (metrics) and 2 (decoder data).
     */
    private static int[] ROW_OFFSETS_A = {0, 3};

    private static int[] ROW_OFFSETS_B = {0, 2, 4, 6, 8, 10, 24, 32, 34, 36, 38, 40};

    private static int[] ROW_OFFSETS_C = {0, 3};

    private static int[] ROW_OFFSETS_D = {0, 1, 2, 3, 4, 5, 6, 7, 21};

    private static int[] ROW_OFFSETS_E = {0, 2};

    private static String buildLabel;

    private static String message;

    private static int[] slotCounts;

    private static int currentBlock;

    private static int blockLength;

    private static int[] blockOffsets;

    private static int[] blockSizes;

    private static InputStream dataStream;

    private static int resetStep;

    private static boolean exiting;

    private static boolean gameOver;

    private static String pendingText;

    private static String infoUrl;

    private static char[] charSet;

    private static byte spaceWidth;

    private static int lineHeight;

    private static int glyphCount;

    private static int pairCount;

    private static byte[] charWidths;

    private static byte[] charHeights;

    private static byte[] charAscent;

    private static byte[] charOffsetX;

    private static byte[] buffer;

    private static short[] damageTable;

    private static byte[] dataBuf1;

    private static byte[] dataBuf2;

    private static byte[] levelData;

    private static ByteDecoder audioHandler;

    private static int lineHeight2;

    private static int letterSpacing;

    private static long lastTickTime;

    private static int currentTextId;

    private static short charIndex;

    private static short randomSeed;

    private static boolean dirty;

    private static byte[][] byteFrames;

    private static byte[][] byteRows;

    private static short[] pageIds;

    private static byte[][] frameData;

    private static int loadedPageCount = 0;

    private static byte[][] imageData;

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

    public static long keysPressed;

    private static long keysPending;

    public static long elapsedMillis;

    private static long keysHeldAccum;

    private static long lastInputTime;

    private static int lockTimer;

    private static int keyCode;

    private static int keyModulus;

    private static boolean codeEntryEnabled;

    private static int[] bonusTable;

    private static final int[][] flagTable;

    private static int cheatFlags;

    private static GameCanvas instance;

    private static boolean flagD;

    private static long nowMillis;

    private static long lastMillis;

    private static int gameFlags;

    public static Random random;

    public static int screenWidth;

    public static int screenHeight;

    public static short autoPauseMillis;

    private static Wolfman midlet;

    static long frameTimer;

    static long elapsedTicks;

    static int hitCount;

    static int spawnCount;

    static int coinCount;

    static int mapColumns;

    private static int auxCounter;

    private static int loadStep;

    static int cursorPos;

    static int pendingSpriteCount;

    static int ammo;

    private static int deathCount;

    public static int gameState;

    private static int delayFrames;

    private static int initStep;

    static boolean updateFlag;

    static boolean isPaused;

    static int bonusX;

    static int bonusY;

    static int bonusValue;

    static int bonusFrames;

    static int blinkCounter;

    static int animFrame2;

    static boolean cameraLocked;

    private static int introTimer;

    static long animClock;

    static long lastSavedTick;

    private static Unit gameEngine;

    private static ByteDecoder secondDecoder;

    private static int animFrame;

    private static ByteDecoder thirdDecoder;

    private static int waitCounter;

    private static int waitLimit;

    private static boolean blocked;

    private static boolean canIntro;

    private static boolean hasSave;

    private static int loadingDots;

    private static byte[] packedData;

    private static boolean[] usedTiles;

    private static int imageCount;

    private static byte[] headerBytes;

    private static byte[] footerBytes;

    private static int readPos;

    private static Tile animator;

    static boolean[] activeFlags;

    static int activeCount;

    static Unit[] activeObjects;

    static int cursorY;

    static Unit[] pickups;

    static int coinCount2;

    static Unit[] coins;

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

    static Unit[] sceneObjects;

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

    static int cameraMaxX;

    static int cameraMaxY;

    private static int velocityX;

    private static int velocityY;

    static Sprite[] sprites;

    static byte[] levelBytes;

    static byte[] currentRecord;

    private static short frameDelay;

    static boolean isBounded;

    static int boundsLeft;

    static int boundsRight;

    static int gameMode;

    private static int shakeTimer;

    private static boolean hasChanged;

    static int countdown;

    private static byte[] sectionBytes;

    static int sectionIndex;

    static boolean inGame;

    static boolean hasPending;

    private static int[] sceneOrder;

    static byte[] tileMap;

    private static byte[] spriteSheet;

    static short tileWidth;

    static short tileHeight;

    private static short mapCols;

    private static short mapRows;

    private static Image[] tileImages;

    private static int mapOriginX;

    private static int mapOriginY;

    private static int cameraTileX;

    private static int cameraTileY;

    private static int readOffset;

    private static byte[] rawBytes;

    private static int scaleFactor;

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

    private static int gcCounter;

    private static boolean gcDone;

    private static boolean defaultsSet;

    private static int limitA;

    private static int limitB;

    private static int limitC;

    private static int shakeRange;

    private static int limitD;

    private static int[] rowCodes;

    private static int visibleRows;

    private static int cursorRow;

    private static int firstRow;

    private static int[] actionTable;

    private static int pendingScene;

    private static int[] actionBank;

    private static int savedTitleY;

    private static int itemTotal;

    private static int[][] listRows;

    private static int highlightIndex;

    private static boolean confirmed;

    private static int[] singleItem;

    private static byte[][] firstImages;

    private static byte[][] secondImages;

    private static byte[][] thirdImages;

    private static int firstHit;

    private static byte[] disabledRows;

    private static boolean isFrozen;

    private static Unit[] gameObjects;

    private static Unit cursorSprite;

    private static int flashLeft;

    private static int flashRight;

    private static int width;

    private static int infoY;

    private static int arrowDir;

    private static int pendingRow;

    private static boolean needsLoad;

    private static int[] itemTypes;

    private static int visibleSlots;

    private static int firstFree;

    private static int rowGap;

    private static byte cursorDirection;

    private static boolean hasCursor;

    private static int scrollPos;

    private static boolean fireHeld;

    private static int[] moveTargets;

    private static int[][] layoutTable;

    private static byte[][] keyActions;

    private static int[] itemRange;

    static final byte[] bitCodes;

    private static int[] sceneParams;

    private static int cursorTarget;

    private static char[] charTableA;

    private static String[] labels;

    private static char[] charTable;

    private static String[] codeWords;

    private static int[] codeSeed;

    private static int[] startDateParts;

    private static int carrierIndex;

    private static int carrierId;

    private static int maxDays;

    private static char[] codeBuffer;

    static {
        int[] placedItems = {
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1
        };
        keysPressed = 0L;
        keysPending = 0L;
        elapsedMillis = 0L;
        keysHeldAccum = 0L;
        lastInputTime = 0L;
        lockTimer = 0;
        codeEntryEnabled = true;
        bonusTable = new int[]{-6, -7};
        // The first twelve entries are the MIDP key codes for the digits 0 to 9, then pound and
        // star.
        flagTable = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
                {-3}, {-4}, {-1}, {-2}, {-32766}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        flagD = true;
        lastMillis = 0L;
        gameFlags = 1;
        screenWidth = 128;
        screenHeight = 128;
        short[] timeSteps =
                new short[] {
                        1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913,
                        898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642,
                        615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
                        207, 173, 139, 104, 69, 34, 0
                };
        cursorPos = 0;
        pendingSpriteCount = 0;
        ammo = 0;
        deathCount = 0;
        initStep = 0;
        updateFlag = false;
        isPaused = false;
        bonusX = 0;
        bonusY = 0;
        bonusValue = 0;
        bonusFrames = 0;
        blinkCounter = 0;
        animFrame2 = 0;
        cameraLocked = true;
        new Random();
        animClock = 0L;
        lastSavedTick = 0L;
        waitLimit = 18;
        loadingDots = 0;
        packedData = null;
        byte[] transparencyChunk = new byte[] { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
        animator = new Tile();
        activeFlags = new boolean[48];
        activeObjects = null;
        pickups = null;
        coins = null;
        enemies = null;
        doors = null;
        enemies2 = null;
        bullets = null;
        platforms = null;
        sceneObjects = null;
        conveyors = null;
        exits = null;
        hudValues = null;
        maxX = 0;
        debrisCount = 0;
        pendingActors = new Unit[128];
        player = null;
        frameDelay = 0;
        isBounded = false;
        shakeTimer = -1;
        countdown = 0;
        // Index i maps to (i % 3) * 7 + i / 3, which walks a 3-column by 7-row grid column by
        // column. Example: i = 4 gives 8.
        sectionBytes = new byte[] { 0, 7, 14, 1, 8, 15, 2, 9, 16, 3, 10, 17, 4, 11, 18, 5, 12, 19, 6, 13, 20 };
        sceneOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        tileImages = null;
        mapOriginX = 0;
        mapOriginY = 0;
        rawBytes = null;
        scaleFactor = 1;
        hudSprites = new Unit[9];
        hudTextWidth = 0;
        isSpecialMenu = false;
        arrowXs = new int[3];
        arrowYs = new int[3];
        allowBack = false;
        gcCounter = -1;
        gcDone = false;
        defaultsSet = false;
        limitA = 2;
        limitB = 2;
        limitC = 1000;
        // Depends on screenWidth having been set above. With 128 it gives 6.
        shakeRange = screenWidth / 20;
        // Must come after limitC is set, or it would copy 0.
        limitD = limitC;
        cursorRow = -1;
        firstRow = 1;
        actionTable = new int[] { -1, -1, -1 };
        pendingScene = -1;
        actionBank = new int[] { -1, -1, -1 };
        listRows = new int[150][2];
        singleItem = new int[1];
        isFrozen = true;
        gameObjects = new Unit[150];
        arrowDir = 0;
        pendingRow = 0;
        firstFree = -1;
        rowGap = 0;
        cursorDirection = -1;
        hasCursor = false;
        scrollPos = 0;
        moveTargets = new int[] { 75 };
        layoutTable =
                new int[][] {
                        new int[0], new int[0], new int[0], {22, 65547, 16, 27, 12, 35, 65539, 13, 15, 146},
                        {17, 151, 152, 15, 146}, new int[0], {27, 36, 37, 38, 39, 40, 41, 42, 15, 153},
                        {12, 93, 7, 65682, 65550, 15, 153}, {28, 146, 153}, {146, 146, 146},
                        {19, 151, 152, 15, 146}, {18, 146, 153}, {20, 26, 65557, 12, 35, 23, 15, 146},
                        {35, 88, 89, 90, 91, 12, 93, 18, 15, 153}, {147, 15, 146}, {148, 151, 152, 15, 146},
                        {146, 15, 146}, {24, 151, 152, 15, 146}, {25, 151, 152}, {20, 146, 153}, new int[0],
                        new int[0], {88, 146, 153}, {89, 146, 153}, {90, 146, 153}, {91, 146, 153},
                        {12, 146, 153}, {93, 146, 153}, {18, 146, 153}, {146, 15, 146}, {146, 15, 146},
                        {4, 151, 152, 15, 146}, {146, 146, 146, 146, 146}
                };
        keyActions =
                new byte[][] {
                        new byte[0], new byte[0], new byte[0], {0, 4, 3, 5, 7, 25, 10, 11, 21, 0},
                        {0, 22, 23, 21, 0}, {0, 12, 12, 12, 14}, {0, 12, 12, 12, 12, 12, 12, 12, 12, 14},
                        {0, 0, 43, 0, 44, 21, 14}, {0, 0, 14}, {15, 0, 14}, {0, 22, 23, 21, 0}, {0, 0, 14},
                        {0, 18, 26, 7, 25, 19, 21, 0}, {0, 33, 34, 39, 35, 36, 37, 38, 21, 14}, {0, 24, 0},
                        {0, 27, 23, 21, 0}, {0, 19, 0}, {0, 22, 23, 21, 0}, {0, 22, 23, 21, 0}, {0, 0, 29}, new byte[0],
                        new byte[0], {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14},
                        {0, 40, 0}, {0, 40, 0}, {0, 22, 23, 21, 0}, {0, 0, 0, 0, 0}
                };
        int[] flagValues = {5, 4, 10};
        itemRange = new int[] {51, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125};
        bitCodes = new byte[] {1, 2, 3, 0, 6, 0, 0, 0, 0, 0};
        sceneParams =
                new int[] {
                        0, 0, 12, 2, 0, 10, 0, 0, 4, 0, 0, 14, 16, 0, 18, 0, 0, 8, 20, 22, 0, 0, 0, 24, 0, 26, 0, 28, 0,
                        0, 0, 0, 0, 30, 32, 34, 36, 6, 0, 0, 0, 0, 0, 38, 0, 0, 0, 0
                };
        cursorTarget = -1;
        charTableA =
                new char[] {
                        'A', 'B', '0', '1', 'W', 'X', 'Z', '2', 'R', 'S', 'T', '5', '3', '4', 'F', 'G', '6', '7', 'H',
                        'I', '8', '9', 'C', 'D', 'E', 'N', 'L', 'K', 'J', 'M', 'P', 'U'
                };
        labels = new String[] { "WOLFMAN", "HOWLING", "SLASHED", "RAVAGED" };
        String[] carrierNames =
                new String[] {
                        "OTHER", "Verizon", "ATT", "T-Mobile", "Sprit/Nextel", "Alltel", "US Cellular", "Roger/Fido"
                };
        charTable = charTableA;
        codeWords = labels;
        codeSeed = new int[4];
        startDateParts = null;
        carrierIndex = 0;
        carrierId = 3;
        maxDays = -1;
        codeBuffer = new char[] { '0', '0', '0', '0', '0', '0', '0', '0', '0' };
    }

    /**
     * Switches to another resource table. Resetting currentBlock forces the next readResource to
     * open its stream and reread its size table, even when the block number is the same as before.
     */
    private static void setResourceTable(String prefix, int[] slots) {
        buildLabel = prefix;
        slotCounts = slots;
        currentBlock = -1;
    }

    /**
     * The previous block's stream is dropped and currentBlock cleared, so the next readResource
     * starts over. Errors while closing are ignored, including a stream that is already null.
     */
    private static void closeStream() {
        try {
            blockOffsets = null;
            blockSizes = null;
            dataStream.close();
        } catch (Exception e) {
        }
        dataStream = null;
        System.gc();
        currentBlock = -1;
    }

    /**
     * Loads one resource by global index. slotCounts holds ascending block boundaries: block j
     * covers indexes slotCounts[j] up to but not including slotCounts[j + 1], and lives in a
     * stream named buildLabel followed by j. Each stream starts with one little-endian int size
     * per resource, then the resources back to back. An index outside every block, or any I/O
     * failure, makes this return null rather than throw.
     */
    private static byte[] readResource(int index) {
        try {
            // find the block this resource belongs to
            int block = -1;
            for (int j = 0; j < slotCounts.length - 1; j++) {
                if (index >= slotCounts[j] && index < slotCounts[j + 1]) {
                    block = j;
                    break;
                }
            }

            // The size table is read again only when the block changes, so repeated reads from one
            // block cost a skip instead of a reopen.
            if (currentBlock != block) {
                currentBlock = block;
                int count = slotCounts[block + 1] - slotCounts[block];
                blockLength = count;
                blockOffsets = new int[count];
                blockSizes = new int[count];
                message = new StringBuffer().append(buildLabel).append(currentBlock).toString();
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
                dataStream = openResource(message);
                // resetStep tracks the stream's current byte position. Right after the size table
                // it equals the table length, which is also where resource 0 starts. Example: 3
                // resources of sizes 10, 20 and 5 give a 12-byte table and offsets 12, 22 and 42.
                resetStep = 4 * blockLength;
                blockOffsets[0] = resetStep;
                for (int j = 0; j < blockLength; j++)
                    blockSizes[j] = readIntFromStream(dataStream);
                for (int j = 1; j < blockLength; j++)
                    blockOffsets[j] = blockOffsets[j - 1] + blockSizes[j - 1];
            }

            int rel = index - slotCounts[currentBlock];
            // Streams only move forward. A later resource is reached by skipping the gap, an
            // earlier one only by reopening the stream and skipping from the start. Reading
            // resources in ascending order avoids the reopen.
            if (blockOffsets[rel] > resetStep)
                dataStream.skip(blockOffsets[rel] - resetStep);
            else if (blockOffsets[rel] < resetStep) {
                dataStream.close();
                dataStream = openResource(message);
                dataStream.skip(blockOffsets[rel]);
            }

            int size = blockSizes[rel];
            byte[] data = new byte[size];
            dataStream.read(data, 0, size);
            // The new position is needed by the next call to work out its skip distance.
            resetStep = blockOffsets[rel] + size;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static short readUnsignedByte(byte[] data, int offset) {
        return (short)(data[offset] & 255);
    }

    /**
     * Example: bytes 0x34, 0x12 give 0x1234. Values above 32767 come back negative, because the
     * result is a short.
     */
    static short readShortLE(byte[] data, int offset) {
        return (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
    }

    /**
     * Big-endian, unlike the other readers. The result always lies between 0 and 65535.
     */
    private static int readUnsignedShortBE(byte[] data, int offset) {
        return (((data[offset] & 255) << 8) + (data[offset + 1] & 255)) & 65535;
    }

    /**
     * Example: bytes 1, 0, 0, 0 give 1, and bytes 0, 0, 0, 1 give 16777216.
     */
    static int readIntLE(byte[] data, int offset) {
        return (data[offset] & 255) |
                ((data[offset + 1] & 255) << 8) |
                ((data[offset + 2] & 255) << 16) |
                ((data[offset + 3] & 255) << 24);
    }

    /**
     * Little-endian, like readIntLE, but from a stream. An IOException gives 0 for the whole
     * value.
     */
    private static int readIntFromStream(InputStream stream) {
        try {
            return (stream.read() & 255) +
                    ((stream.read() & 255) << 8) +
                    ((stream.read() & 255) << 16) +
                    ((stream.read() & 255) << 24);
        } catch (IOException ex) {
            return 0;
        }
    }

    private static void flushPendingText() {
        if (gameOver) {
            pendingText = infoUrl;
        }
    }

    /**
     * Runs once: once audioHandler is set, later calls return at once. charSet must already be
     * loaded by loadCharTable, because every per-character table is sized to charSet.length and
     * each glyph code in the header has to be below that length.
     */
    private static void loadFontTables() {
        if (audioHandler != null) return;

        setResourceTable("fn", ROW_OFFSETS_A);
        byte[] header = readResource(1);
        int offset = 3;
        byte heightA = header[0];
        byte heightB = header[1];
        spaceWidth = header[2];
        int extended = 0;

        // an extended header starts with the bytes 'F', 'A', 'C'
        if (heightA == 70 && heightB == 65 && spaceWidth == 67) {
            extended = 1;
            heightA = header[3];
            heightB = header[4];
            spaceWidth = header[5];
            offset = 6;
        }

        lineHeight2 = heightB;
        lineHeight = heightA;
        glyphCount = readUnsignedShortBE(header, offset);
        offset += 2;
        if (extended != 0) {
            pairCount = readUnsignedShortBE(header, 8);
            offset += 2;
        }

        int length = charSet.length;
        charWidths = new byte[length];
        charHeights = new byte[length];
        charOffsetX = new byte[length];
        buffer = new byte[length];
        charAscent = new byte[length];
        damageTable = new short[length];
        letterSpacing = 1;

        if (pairCount > 0) {
            dataBuf1 = new byte[pairCount << 1];
            dataBuf2 = new byte[pairCount << 1];
            levelData = new byte[pairCount << 1];
        }

        short pairIndex = 0;
        // Each simple glyph record is 6 bytes: code, width, height, x offset, the byte kept in
        // buffer, and ascent. A damageTable entry of -1 marks the glyph as simple.
        for (int glyph = 0; glyph < glyphCount; glyph++) {
            int code = header[offset++] & 255;
            charWidths[code] = header[offset++];
            charHeights[code] = header[offset++];
            charOffsetX[code] = header[offset++];
            buffer[code] = header[offset++];
            charAscent[code] = header[offset++];
            damageTable[code] = -1;
        }

        // Each pair record is 4 bytes (code, width, height, ascent) plus two 3-byte parts.
        // damageTable keeps the index of the first of the two parts, so the part arrays need 2 *
        // pairCount slots. Example: the third pair's parts sit at indexes 4 and 5.
        for (int pair = 0; pair < pairCount; pair++) {
            int code = header[offset++] & 255;
            charWidths[code] = header[offset++];
            charHeights[code] = header[offset++];
            charAscent[code] = header[offset++];
            damageTable[code] = pairIndex;

            for (int side = 0; side < 2; side++) {
                int value = header[offset++] & 255;
                dataBuf1[pairIndex] = (byte)value;
                dataBuf2[pairIndex] = header[offset++];
                levelData[pairIndex] = header[offset++];
                pairIndex++;
            }
        }

        // Codes 0 and 1 are forced to advance by the space width and count as simple, whatever the
        // header said about them.
        charWidths[0] = spaceWidth;
        damageTable[0] = -1;
        charWidths[1] = spaceWidth;
        damageTable[1] = -1;

        byte[] stateBytes = readResource(2);
        audioHandler = new ByteDecoder();
        audioHandler.load(stateBytes, 0);
        audioHandler.select(0);
        // The decoder takes the last font resource, and after that the stream is released, because
        // drawing needs no further reads.
        closeStream();
        System.gc();
    }

    /**
     * A spacing of -1 makes glyphs overlap by one pixel. loadFontTables puts it back to 1.
     */
    private static void clearLetterSpacing() {
        letterSpacing = -1;
    }

    /**
     * Runs once. Resource 0 holds a big-endian count followed by that many big-endian 16-bit
     * characters. Example: bytes 0, 2, 0, 65, 0, 66 give the set "AB".
     */
    private static void loadCharTable() {
        if (charSet != null) return;
        setResourceTable("fn", ROW_OFFSETS_A);
        byte[] data = readResource(0);
        int offset = 0;
        int count = readUnsignedShortBE(data, 0);
        offset += 2;
        charSet = new char[count];

        for (int i = 0; i < count; i++) {
            charSet[i] = (char)readUnsignedShortBE(data, offset);
            offset += 2;
        }

        closeStream();
    }

    /**
     * An empty string ends up as an empty byte array, which drawGlyphs returns from at once, so
     * nothing is drawn.
     */
    private static void drawString(Graphics graphics, String text, int x, int y, int align) {
        byte[] bytes = encodeText(text);
        drawGlyphs(graphics, bytes, x, y, 0, bytes.length - 1, align);
    }

    /**
     * Draws text[start..end] inclusive and returns without drawing if either bound is past the
     * array. Vertical flags are tried in the order 64, 32, 2, and horizontal flags in the order 1,
     * 8, so only one of each group takes effect.
     */
    private static void drawGlyphs(Graphics graphics, byte[] text, int x, int y, int start, int end, int align) {
        if (start >= text.length) return;
        if (end >= text.length) return;

        if ((align & 64) != 0) {
            y -= lineHeight2;
        } else if ((align & 32) != 0) {
            y -= lineHeight;
        } else if ((align & 2) != 0) {
            y -= lineHeight >> 1;
        }

        if ((align & 1) != 0) {
            // Centering shifts left by half the measured width. Example: a 40-pixel run drawn at x
            // = 64 starts at 44.
            x -= measureWidth(text, start, end) >> 1;
        } else if ((align & 8) != 0) {
            x -= measureWidth(text, start, end);
        }

        // Glyphs are placed against y + lineHeight2, after y has been moved by the alignment.
        int lineY = y + lineHeight2;
        // The clip is captured before glyph drawing and restored afterwards, so clip changes made
        // while drawing glyphs do not outlast this call.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // code 255 is skipped, code 254 is a space
        for (int i = start; i <= end; i++) {
            int glyph;
            if ((glyph = text[i] & 255) == 255) continue;
            if (glyph != 254) {
                drawSegments(graphics, glyph, x, lineY);
                x += (glyph & 255) == 254 ? spaceWidth : charWidths[glyph & 255] + letterSpacing;
            } else {
                x += spaceWidth;
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
