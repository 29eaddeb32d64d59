/*
 * Runs the whole game on one MIDP canvas: run() loops once per frame, turns key bits into a
 * per-frame set, advances the state machine held in gameState, then repaints, and paint() draws
 * whatever that state shows. Tables read through readResource feed every part: a bitmap font,
 * language packs whose text pages are expanded and wrapped when needed, menu layouts, sprites,
 * tile maps and level object tables. A level is built over many frames by loadLevelStep in state
 * 100 and then played in state 101, where updateGame moves the units in activeObjects and in the
 * per-type lists that addActor and removeObject keep in step. Progress, settings and a generated
 * code are written to record 1 of the "WRMS" record store. All state is static, and several calls
 * depend on order, such as loadCharTable before any text is encoded and loadFontTables before any
 * text is drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and game loop in one; the constructor stores the instance and all state is static, so
 * every instance shares it. Bits of stateFlags: 1 keeps run() looping, 2 means paused, 4 allows
 * pausing (and the idle-timeout check), 8 makes run() wait for the pause bit.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Bounds for the font table "fn". It is a single block, so resources 0 to 2 all sit in stream
     * "fn0": 0 is the character set, 1 the glyph header and 2 the font picture.
     */
    private static int[] FONT_BLOCKS = {0, 3};

    /**
     * Bounds for the sprite table "s". Block j holds the indexes from SPRITE_BLOCKS[j] up to the
     * next bound, so 0 and 1 are in "s0", 10 to 23 in "s5" and 38 and 39 in "s10". loadSprite
     * reads a sprite's layout at one index and its pixels at the next.
     */
    private static int[] SPRITE_BLOCKS = {0, 2, 4, 6, 8, 10, 24, 32, 34, 36, 38, 40};

    /**
     * Bounds for the tile table "t": indexes 0 to 2 share one stream, and the tile loading step
     * reads index tileSet from it.
     */
    private static int[] TILE_BLOCKS = {0, 3};

    /**
     * Bounds for the level table "l": indexes 0 to 6 each have a stream of their own, and 7 to 20
     * share "l7". levelResources chooses the three indexes a level uses.
     */
    private static int[] LEVEL_BLOCKS = {0, 1, 2, 3, 4, 5, 6, 7, 21};

    /**
     * Bounds for the image table "i": index 0 is the title picture and 1 the logo, both in "i0".
     */
    private static int[] IMAGE_BLOCKS = {0, 2};

    /**
     * Stream name prefix of the active table; readResource appends the block number to it.
     */
    private static String tablePrefix;

    /**
     * Full stream name of currentBlock, kept so readResource can reopen the stream when it has to
     * seek backwards.
     */
    private static String blockName;

    /**
     * Ascending block bounds of the active table, set by setResourceTable.
     */
    private static int[] blockBounds;

    /**
     * Block whose size table is loaded, or -1 after setResourceTable or closeStream, which makes
     * the next readResource read the size table again.
     */
    private static int currentBlock;

    /**
     * Number of resources in currentBlock.
     */
    private static int blockEntries;

    /**
     * Byte offset of each resource of currentBlock, counted from the start of its stream.
     */
    private static int[] blockOffsets;

    /**
     * Byte size of each resource of currentBlock, as read from the size table at the start of the
     * stream.
     */
    private static int[] blockSizes;

    /**
     * Open stream of currentBlock, kept between reads so that resources read in ascending order
     * need only forward skips.
     */
    private static DataInputStream dataStream;

    /**
     * Byte position where readResource last left dataStream.
     */
    private static int streamPos;

    /**
     * Set after a platform request; run() then quits on its next pass, and paint() draws nothing.
     */
    private static boolean exitRequested;

    /**
     * True when the MIDlet-Info-URL property is not blank; it unhides row 6 of scene 3 and lets
     * openInfoUrl queue the address.
     */
    private static boolean hasInfoUrl;

    /**
     * Address waiting for run(), which hands it to platformRequest at the end of a frame and
     * clears it.
     */
    private static String pendingUrl;

    /**
     * Trimmed value of the MIDlet-Info-URL property.
     */
    private static String infoUrl;

    /**
     * Maps glyph code to character, from font resource 0. A glyph code is a position in this
     * array, so encodeText searches it and every per-glyph table is sized to its length.
     */
    private static char[] charSet;

    /**
     * Advance drawGlyphs uses for code 254, also copied into charWidths for codes 0 and 1.
     */
    private static byte spaceWidth;

    /**
     * Line height in pixels from the font header; every text layout steps down by it.
     */
    private static int lineHeight;

    /**
     * Number of 6-byte simple glyph records in the font header.
     */
    private static int glyphCount;

    /**
     * Number of composite glyph records; only an extended header sets it, otherwise it keeps its
     * default of 0.
     */
    private static int pairCount;

    /**
     * Advance width of each glyph code in pixels.
     */
    private static byte[] charWidths;

    /**
     * Height of each glyph, used as the clip height when it is drawn.
     */
    private static byte[] charHeights;

    /**
     * Rise of each glyph above the baseline; drawSegments subtracts it from the baseline y to find
     * the glyph's top.
     */
    private static byte[] charAscent;

    /**
     * X of each glyph's rectangle inside the font picture.
     */
    private static byte[] charOffsetX;

    /**
     * Y of each glyph's rectangle inside the font picture.
     */
    private static byte[] charOffsetY;

    /**
     * Composite link of each glyph: -1 for a glyph drawn straight from the picture, otherwise the
     * index of its first part slot.
     */
    private static short[] glyphParts;

    /**
     * Glyph code of each part slot; each composite glyph owns two consecutive slots.
     */
    private static byte[] partGlyphs;

    /**
     * X offset of each part slot; a negative value in the second slot changes how drawSegments
     * moves x.
     */
    private static byte[] partDx;

    /**
     * Y offset of each part slot.
     */
    private static byte[] partDy;

    /**
     * Decoded font picture. A glyph is drawn by clipping to its rectangle and drawing the whole
     * picture shifted under it, and select picks one of its styles. loadFontTables does its work
     * only while this is null.
     */
    private static ByteDecoder fontPicture;

    /**
     * Distance from the top of a line to the baseline; glyphs are placed against y plus this
     * value.
     */
    private static int baseline;

    /**
     * Extra pixels added after each glyph. Nearly every caller sets -1 before drawing, and each
     * cached line layout records the value it was built with, so a change forces a new layout.
     */
    private static int letterSpacing;

    /**
     * Reveal accumulator: advanceScroll adds 65 per call and spends revealRate for each glyph it
     * reveals.
     */
    private static long revealUnits;

    /**
     * Page id whose text is being revealed.
     */
    private static int revealPage;

    /**
     * Index of the last revealed glyph of revealPage; drawScrollPage draws up to it.
     */
    private static short revealIndex;

    /**
     * Cost of one revealed glyph. With 65, the first advanceScroll leaves 65, which is not above
     * 65, so nothing more shows; each later call reaches 130, spends 65 and reveals one glyph.
     */
    private static short revealRate;

    /**
     * True while a reveal runs; advanceScroll clears it when revealIndex reaches the last glyph,
     * and enterScreen sets it for scene 29.
     */
    private static boolean revealing;

    /**
     * Page bodies that hold 255 fragment markers, as read from a pack; pageIds gives their ids.
     */
    private static byte[][] rawPages;

    /**
     * Cached expansions of rawPages with every marker replaced by its fragment; null makes
     * getPageBytes build it again.
     */
    private static byte[][] expandedPages;

    /**
     * Page id of each page table entry, -1 for a free entry.
     */
    private static short[] pageIds;

    /**
     * The 27 fragment bodies spliced into pages at 255 markers. setPageText and setPageBytes fill
     * them, and getPageBytes asks keyHintBytes for one still null.
     */
    private static byte[][] fragments;

    /**
     * Used entries of the page table; indexOfPage scans only these.
     */
    private static int loadedPageCount = 0;

    /**
     * Plain pages by id, 178 ids in all; getPageBytes returns these as stored.
     */
    private static byte[][] storedPages;

    /**
     * Pack id of the active language; loadPack opens "PACK" followed by this number.
     */
    private static byte currentPack;

    /**
     * Three rows of 13 pack slots: entries 0 to 12 hold the pack id loaded into each slot or -1,
     * 13 to 25 the slot's first page id, and 26 to 38 its page count.
     */
    private static short[] packHeaders = new short[39];

    /**
     * Five cached line layouts, each as [page id, width, letterSpacing] followed by an end index
     * and a width per line.
     */
    private static short[][] lineLayouts = new short[5][];

    /**
     * Slot the layout cache evicts next when all five are in use.
     */
    private static byte nextEvicted;

    /**
     * Encoded language names indexed by pack id, sized from the highest id in resource "I".
     */
    private static byte[][] languageNames;

    /**
     * Positions in languagePacks of the packs that exist; menu row r + 1 of scene 2 stands for
     * entry r.
     */
    private static int[] languageEntries;

    /**
     * Pack id of every entry of resource "I", including packs that do not exist.
     */
    private static int[] languagePacks;

    /**
     * False until the first pack loads; pause() does nothing before then.
     */
    private static boolean pauseAllowed;

    /**
     * Set by the first failed save; from then on loadState and saveState return at once.
     */
    private static boolean saveFailed = false;

    /**
     * 0 for none. saveState sets 1 on a failure, run() moves it to 2 and waits for a key, and
     * paint draws the message pages while it is not 0.
     */
    private static byte exitDialogState = 0;

    /**
     * Bits of the keys held down, one bit per keyCodeTable row; keyPressed sets bits and
     * keyReleased clears them.
     */
    public static long keysPressed;

    /**
     * Keys pressed since the last frame; run() moves them into frameKeys.
     */
    private static long newKeys;

    /**
     * Keys newly pressed this frame. isHeld tests it, and releaseKeys clears it after the frame's
     * update outside state 20.
     */
    public static long frameKeys;

    /**
     * Held keys gathered by run() on a new press or after 300 ms without one; releaseKeys and
     * clearKeys empty it.
     */
    private static long repeatKeys;

    /**
     * Time of the last repeat gathering or clearKeys; loadLevel sets 0 so the next frame gathers
     * at once.
     */
    private static long lastKeyTime;

    /**
     * Frames left during which run() throws all key input away; lockKeys only ever raises it.
     */
    private static int keyLockFrames;

    /**
     * The last eight digits typed, read as one decimal number.
     */
    private static int cheatCode;

    /**
     * 10 to the 8th after resetCheatInput, so cheatCode keeps eight digits.
     */
    private static int cheatModulus;

    /**
     * While true, digit presses feed cheatCode.
     */
    private static boolean cheatInputEnabled;

    /**
     * Key codes of keyCodeTable rows 12 and 13. releaseKeys clears their held bits after each
     * frame, so these keys count as held for one frame only.
     */
    private static int[] autoReleaseKeys;

    /**
     * Row i lists the key codes reported as bit 1 << i, so KEY_NUM5 in row 5 is bit 32. Rows
     * holding 0 match nothing, because keyPressed ignores code 0.
     */
    private static final int[][] keyCodeTable;

    /**
     * Bit 1 is set by typing 11111111 and bit 2 by 22222222; bit 1 enables the in-game key tricks
     * when cheatsAllowed is set.
     */
    private static int cheatFlags;

    /**
     * Last canvas built by the public constructor.
     */
    private static GameCanvas instance;

    /**
     * When true, run() sleeps so frames start at least 150 ms apart; state 100 turns it off and
     * state 101 turns it back on.
     */
    private static boolean limitFrameRate;

    /**
     * Start time of the current frame in ms.
     */
    private static long frameTime;

    /**
     * Start time of the previous frame. updateFrameTime moves it to now, so slow work done between
     * frames is not counted as idle time.
     */
    private static long lastFrameTime;

    private static int stateFlags;

    /**
     * Shared random source, created by the constructor.
     */
    public static Random random;

    /**
     * Screen width; 128 until the constructor reads the real canvas size.
     */
    public static int screenWidth;

    /**
     * Screen height; 128 until the constructor reads the real canvas size.
     */
    public static int screenHeight;

    /**
     * Idle limit in ms from resource "c.p", or -1. When positive, a gap between frames longer than
     * this pauses the game; when not, hideNotify pauses instead.
     */
    public static short idleTimeout;

    /**
     * Owning MIDlet, used for properties, platform requests and notifyDestroyed.
     */
    private static Wolfman midlet;

    /**
     * playTicks value when the level or the retry began.
     */
    static long levelStartTick;

    /**
     * Play time in ticks; drawStats shows elapsedTicks / 6 as seconds.
     */
    static long elapsedTicks;

    /**
     * Hits taken in this run, shown by drawStats.
     */
    static int hitsTaken;

    /**
     * hitsTaken when the retry record was kept; a continue restores it.
     */
    static int savedHitsTaken;

    /**
     * Foes beaten, saved in the record and shown by drawStats.
     */
    static int foesBeaten;

    /**
     * foesBeaten when the retry record was kept; a continue restores it.
     */
    static int savedFoesBeaten;

    /**
     * Sum of Unit.beastCount over the levels finished through action 24; saved in the record.
     */
    private static int savedFlags;

    /**
     * Story level reached, saved. A nonzero value unhides row 1 of scene 3, and 7 marks a finished
     * story.
     */
    private static int levelProgress;

    /**
     * Saved in the record; the new-game confirmation and some menu paths reset it to 0.
     */
    static int cursorPos;

    /**
     * Value read from and written to the record.
     */
    static int pendingSpriteCount;

    /**
     * Continues used in this run, shown by drawStats.
     */
    static int continues;

    /**
     * Levels open in level select: rows 1 to unlockedLevels of scene 6 can be chosen.
     */
    private static int unlockedLevels;

    /**
     * Top-level state: 0 start, 1 and 2 start-up loading, 5 language check, 10 menu, 20 dialog, 40
     * intro, 41 logo, 50 title, 100 level loading, 101 play, 102 quit.
     */
    public static int gameState;

    /**
     * State restored when the in-game menu closes through action 18.
     */
    private static int returnState;

    /**
     * Next start-up step of state 2, kept between frames so loading can stop when its 100 ms
     * budget runs out.
     */
    private static int initStep;

    /**
     * While true, drawHud shows the item count panel and counts blinkCounter down.
     */
    static boolean showItemCount;

    /**
     * While true, drawWorld shows the rising bonus text.
     */
    static boolean showBonus;

    /**
     * Bonus text position in 10-bit fixed point.
     */
    static int bonusX;

    static int bonusY;

    /**
     * Percentage shown in the bonus text.
     */
    static int bonusValue;

    /**
     * Paints of the bonus text left.
     */
    static int bonusFrames;

    /**
     * Paints of the item count panel left; the panel text shows on two of every four.
     */
    static int blinkCounter;

    /**
     * Frame of the item icon animation while the count panel shows.
     */
    static int itemIconFrame;

    /**
     * Whether key hint markers are drawn; saved in the record and toggled by action 43.
     */
    static boolean keyHints;

    /**
     * Width of sprites[36] frame 34, the scroll bar column; layoutList narrows text by it when a
     * list overflows.
     */
    private static int scrollBarWidth;

    /**
     * Tick counter advanced by updateGame and updateInput; every blink timing uses its remainder.
     */
    static long animClock;

    /**
     * Ticks spent in state 101.
     */
    static long playTicks;

    /**
     * Unit playing the intro in state 40, cleared when the intro ends.
     */
    private static Unit introActor;

    /**
     * Title picture, dropped when state 50 ends.
     */
    private static ByteDecoder titlePicture;

    /**
     * Paints of the paused view, or ticks of state 50; the title accepts a key only after 18.
     */
    private static int splashTicks;

    /**
     * Logo picture for state 41, dropped when the logo ends.
     */
    private static ByteDecoder logoPicture;

    /**
     * Ticks spent in state 41.
     */
    private static int logoTicks;

    /**
     * Intro ticks left; state 40 ends when it drops below 0, which takes 19 ticks from 18.
     */
    private static int introTicks;

    /**
     * True until the first trial check of the session has run.
     */
    private static boolean firstLaunch;

    /**
     * Saved flag. While it is set, finishing the story may build a code through action 19, which
     * then clears it.
     */
    private static boolean hasSave;

    /**
     * True when the Ingame-Cheats property exists.
     */
    private static boolean cheatsAllowed;

    /**
     * Counter for the loading dots; each loading paint adds one.
     */
    private static int loadingDots;

    /**
     * Whole tile resource, kept across the tile loading steps.
     */
    private static byte[] packedData;

    /**
     * Tile ids the map uses; only these get an Image.
     */
    private static boolean[] usedTiles;

    /**
     * Number of tile images in the tile resource.
     */
    private static int tileCount;

    /**
     * The 33 leading bytes followed by the selected palette frame, placed before every tile's
     * bytes to form the data for Image.createImage.
     */
    private static byte[] headerBytes;

    /**
     * The 12 bytes placed after every tile's bytes.
     */
    private static byte[] footerBytes;

    /**
     * Read cursor in packedData. It carries over between steps, so the tile steps must run in
     * order.
     */
    private static int readPos;

    /**
     * Drawing surface for units, HUD sprites and the menu cursor.
     */
    private static Tile viewport;

    /**
     * Sprite slots used by the level's objects; loadLevel(false) fills it and the loading steps
     * load their pictures.
     */
    static boolean[] usedSprites;

    /**
     * Used entries of activeObjects.
     */
    static int activeCount;

    /**
     * Every unit of the level, kept sorted by ascending drawOrder, which is also the order
     * drawWorld draws them in.
     */
    static Unit[] activeObjects;

    /**
     * Units of type 50, 250, 251 or 252, up to 50.
     */
    static int pickupCount;

    static Unit[] pickups;

    /**
     * Units of type 60, up to 3.
     */
    static int orbCount;

    static Unit[] orbs;

    /**
     * Units of type 11, 31 or 253, up to 100.
     */
    static int enemyCount;

    static Unit[] enemies;

    /**
     * Units of type 12, up to 50; each one added raises Unit.unitKinds.
     */
    static int doorCount;

    static Unit[] doors;

    /**
     * Units of types 98 to 120, up to 100.
     */
    static int areaCount;

    static Unit[] areas;

    /**
     * Units of type 123 from the level table.
     */
    static int logCount;

    static Unit[] logs;

    /**
     * Units of type 122 from the level table.
     */
    static int platformCount;

    static Unit[] platforms;

    /**
     * Units of type 125 whose listed byte is 1.
     */
    static int listedTrapCount;

    static Unit[] listedTraps;

    /**
     * Units of type 126; loadLevel lays their belts after spawning.
     */
    static int conveyorCount;

    static Unit[] conveyors;

    /**
     * Units of type 121.
     */
    static int exitCount;

    static Unit[] exits;

    /**
     * Number of type 99 records kept in regionIndices.
     */
    private static int regionCount;

    /**
     * Object table index of each type 99 record.
     */
    private static int[] regionIndices;

    /**
     * Furthest right edge of the type 99 records, in fixed point.
     */
    private static int regionMaxX;

    /**
     * Furthest bottom edge of the type 99 records, in fixed point.
     */
    private static int regionMaxY;

    /**
     * True during the update pass of state 101; addActor then queues units instead of inserting,
     * so activeObjects does not shift under the running loop.
     */
    private static boolean isUpdating;

    /**
     * Number of queued units waiting for insertion after the pass.
     */
    private static int pendingCount;

    private static Unit[] pendingActors;

    /**
     * The player unit, also kept in Unit.player.
     */
    static Unit player;

    /**
     * Left edge of the view in 10-bit fixed point (1024 per pixel).
     */
    static int cameraX;

    /**
     * Top edge of the view in 10-bit fixed point.
     */
    static int cameraY;

    /**
     * Largest camera x, from map width minus screen width, in fixed point.
     */
    static int cameraMaxX;

    /**
     * Largest camera y, from map height minus the playfield height, in fixed point.
     */
    static int cameraMaxY;

    /**
     * Camera offset added each update, after which it becomes -3/4 of itself: 1024 turns into -768
     * and then into 576.
     */
    private static int velocityX;

    private static int velocityY;

    /**
     * Loaded sprites by slot, 48 slots.
     */
    static Sprite[] sprites;

    /**
     * Third level resource: the object table, followed by the script data Unit.loadScripts reads.
     */
    static byte[] levelBytes;

    /**
     * Units saved by saveUnits; loadLevel restores the level from it, and null means a fresh
     * start.
     */
    static byte[] currentRecord;

    /**
     * Map header byte 3; when it is 1, sprite slot 44 is loaded as well.
     */
    private static short frameDelay;

    /**
     * When true, tile lookups and the camera are limited to boundsLeft..boundsRight, in pixels.
     */
    static boolean isBounded;

    static int boundsLeft;

    static int boundsRight;

    /**
     * 1 for a timed level, set by object 203; 2 keeps the player from being dropped to the floor
     * at spawn.
     */
    static int gameMode;

    /**
     * Ticks left on a camera hold, or -1 for none.
     */
    private static int cameraHold;

    /**
     * False for a retry, which keeps Unit.deaths; loadLevel sets it back to true.
     */
    private static boolean freshLevel;

    /**
     * Ticks left in a timed level, starting from 900.
     */
    static int countdown;

    /**
     * Three resource indexes per level entry: the map at 3k, the tile values at 3k+1 and the
     * objects at 3k+2. Entry 1 gives 1, 8 and 15.
     */
    private static byte[] levelResources;

    /**
     * Level being played or loaded.
     */
    static int currentLevel;

    /**
     * True for story play, false for a level chosen in level select.
     */
    static boolean playingStory;

    /**
     * Asks run() to release the level at the start of the next frame.
     */
    static boolean releasePending;

    /**
     * Maps currentLevel to its levelResources entry.
     */
    private static int[] levelOrder;

    /**
     * One tile byte per 8x8 cell, row by row, mapCols cells per row.
     */
    static byte[] tileMap;

    /**
     * Second level resource: after 4 bytes, one flag byte per tile id.
     */
    private static byte[] tileValues;

    /**
     * Map width in tiles after widening.
     */
    static short mapWidth;

    /**
     * Map height in tiles.
     */
    static short mapHeight;

    /**
     * Map width in cells; the object step multiplies it by mapRepeat.
     */
    private static short mapCols;

    /**
     * Map height in cells.
     */
    private static short mapRows;

    /**
     * Image for each tile id; null for ids the map does not use.
     */
    private static Image[] tileImages;

    /**
     * Map header byte 0: the tile resource index, also used in choosing sprite palettes.
     */
    private static int tileSet;

    /**
     * Map header byte 2: the palette frame of the tile picture.
     */
    private static int tilePalette;

    /**
     * Camera x in whole pixels, for drawWorld.
     */
    private static int cameraPixelX;

    /**
     * Camera y in whole pixels, for drawWorld.
     */
    private static int cameraPixelY;

    /**
     * Cursor of readUnsignedByte(byte[]).
     */
    private static int readOffset;

    /**
     * Map resource, dropped at the end of its loading step.
     */
    private static byte[] mapBytes;

    /**
     * Horizontal repeat count of the map, from the object resource.
     */
    private static int mapRepeat;

    /**
     * Two-bit transform per cell for drawRegion, or null when the map has none.
     */
    private static byte[] tileTransforms;

    /**
     * Flags per cell: bits 5 to 7 hold the collision type, and bit 0 is set for a nonzero type.
     */
    private static byte[] tileFlagMap;

    /**
     * Nine HUD units on sprite slot 3, placed again every update.
     */
    private static Unit[] hudSprites;

    /**
     * Bounds of hudSprites[3] in fixed point, with entries 1 and 3 replaced by pixel values in
     * initHud.
     */
    private static int[] hudBounds;

    /**
     * Width drawOptionBar returned for the HUD's right label; drawHud blacks out this width while
     * a script or a short state timer runs.
     */
    private static int menuLabelWidth;

    /**
     * Forces a full HUD redraw on the next paint.
     */
    private static boolean hudDirty;

    /**
     * Item count at the last HUD draw; -1 forces a redraw.
     */
    private static int lastItemCount;

    /**
     * Health at the last HUD draw; -1 forces a full redraw of the bar.
     */
    private static int lastHealth;

    /**
     * Bottom of the timer board, used to place the item count panel in timed levels.
     */
    private static int timerBarY;

    /**
     * Cleared by openDialog.
     */
    private static boolean menuVisible;

    /**
     * 0 while opening, 1 while shown, 2 while closing.
     */
    private static int dialogPhase;

    /**
     * Growth of the dialog panel, from 0 (hidden) to 2 (full size).
     */
    private static int dialogScale;

    /**
     * Page ids of the open dialog.
     */
    private static int[] dialogPages;

    /**
     * Unit id the dialog points at; 1000 or a negative value means none.
     */
    private static int dialogTarget;

    /**
     * Panel height at full size.
     */
    private static int dialogHeight;

    /**
     * Half of dialogHeight.
     */
    private static int heightUnit;

    /**
     * Rows shown per dialog page, at most 2.
     */
    private static int dialogLines;

    /**
     * First list row shown; moves on by dialogLines.
     */
    private static int dialogScroll;

    /**
     * True when the first page is 103 to 113 or 127 to 140; such a dialog has no target arrows and
     * cannot be skipped.
     */
    private static boolean isNarration;

    /**
     * X of three arrow points between the target and the panel.
     */
    private static int[] arrowXs;

    /**
     * Y of the same three arrow points.
     */
    private static int[] arrowYs;

    /**
     * Top of the dialog panel.
     */
    private static int dialogY;

    /**
     * Whether the dialog panel blinks.
     */
    private static boolean dialogHighlighted;

    /**
     * Set to -1 by every garbage collection.
     */
    private static int gcCounter;

    /**
     * Lets resetOnce do its work once, until collectGarbage clears it.
     */
    private static boolean gcDone;

    /**
     * While true, run() shifts the screen by shakeX, shakeY until shakeTime runs out.
     */
    private static boolean shaking;

    private static int shakeX;

    private static int shakeY;

    /**
     * Length of a shake in ms.
     */
    private static int shakeDuration;

    /**
     * Range of shake offsets, set once at class load from the default width of 128, which gives 6.
     */
    private static int shakeAmplitude;

    /**
     * Shake time left in ms.
     */
    private static int shakeTime;

    /**
     * Layout of the current scene; the same array as layoutTable[currentScene], so edits to one
     * show in the other.
     */
    private static int[] menuRows;

    /**
     * Menu rows without the hidden bit.
     */
    private static int visibleRows;

    /**
     * Selected layout index, -1 when none.
     */
    private static int cursorRow;

    /**
     * First layout index drawn, for scrolling long menus.
     */
    private static int firstRow;

    /**
     * Cursor rows of the three screens behind the current one, newest first.
     */
    private static int[] rowStack;

    /**
     * Menu scene shown, -1 when none.
     */
    private static int currentScene;

    /**
     * Scenes behind the current one, newest first.
     */
    private static int[] sceneStack;

    /**
     * First list row shown.
     */
    private static int listScroll;

    /**
     * Number of rows in listRows.
     */
    private static int listRowCount;

    /**
     * One row per wrapped line, as [page id, line within that page]; at most 150 rows.
     */
    private static int[][] listRows;

    /**
     * Alignment passed to drawLines for list rows.
     */
    private static int listAlign;

    /**
     * True when the list did not fit and was laid out narrower for a scroll bar.
     */
    private static boolean hasScrollBar;

    /**
     * One-element page list used by showPage.
     */
    private static int[] singleItem;

    /**
     * Left soft key label (page 78) in each language.
     */
    private static byte[][] leftLabels;

    /**
     * Right soft key label (page 80) in each language.
     */
    private static byte[][] rightLabels;

    /**
     * Page 161 in each language, drawn on the paused view while scene 2 shows.
     */
    private static byte[][] pauseLabels;

    /**
     * Page table index of the first list page, or -1; while set, fragment 12 blinks.
     */
    private static int firstHit;

    /**
     * One entry per scene 6 row: 1 when its level is open.
     */
    private static byte[] unlockedRows;

    /**
     * While true, the right soft key does nothing on rows whose action is 18.
     */
    private static boolean isFrozen;

    /**
     * Menu units updated by updateInput, cleared on going back.
     */
    private static Unit[] gameObjects;

    /**
     * Highlight drawn behind the selected menu row.
     */
    private static Unit cursorSprite;

    /**
     * Paints left that show the highlighted up arrow.
     */
    private static int flashUp;

    /**
     * Paints left that show the highlighted down arrow.
     */
    private static int flashDown;

    /**
     * Width of the menu panels, the screen width minus 8.
     */
    private static int panelWidth;

    private static int targetPanelWidth;

    /**
     * Scene 7 arrow to highlight on the next paint: -1 left, 1 right, 0 none.
     */
    private static int arrowDir;

    /**
     * Selected row in languageEntries; saved as the first record byte.
     */
    private static int languageIndex;

    /**
     * When true, state 5 opens the language screen.
     */
    private static boolean chooseLanguage;

    /**
     * Pages of the ending screen, scene 16.
     */
    private static int[] endingPages;

    /**
     * Menu rows that fit on screen, at least 2.
     */
    private static int visibleSlots;

    /**
     * First row without the hidden bit, or -1.
     */
    private static int firstVisibleRow;

    /**
     * Extra spacing in scene 7, whose rows move in steps of two.
     */
    private static int rowGap;

    /**
     * Sign of the wobble offset, flipped together with the cursor sprite.
     */
    private static byte cursorDirection;

    /**
     * Whether the wobble has reached its limit and is falling back.
     */
    private static boolean wobbleTurned;

    /**
     * Current sideways shift of the selected row's text.
     */
    private static int wobbleOffset;

    /**
     * Which side key started the scene 7 row action.
     */
    private static boolean leftPressed;

    /**
     * Page list for scene 26.
     */
    private static int[] moveTargets;

    /**
     * Per scene: entry 0 is the description page, the middle entries are row pages and the last
     * two the soft key pages. Bit 0x10000 hides a row, and 146 marks an empty entry.
     */
    private static int[][] layoutTable;

    /**
     * Action number for each layoutTable entry, run by handleAction; 0 does nothing.
     */
    private static byte[][] keyActions;

    /**
     * Page list for scene 24.
     */
    private static int[] itemRange;

    static final byte[] bitCodes;

    /**
     * Resource index of each sprite slot's layout; its pixels sit at the next index.
     */
    private static int[] spriteResources;

    /**
     * Last step run by loadLevelStep; -1 before a load starts.
     */
    private static int levelLoadStep;

    /**
     * The 32 characters a generated code is written in.
     */
    private static char[] charTableA;

    /**
     * Four words that mask the generated code.
     */
    private static String[] labels;

    /**
     * Table used by indexOfChar and the code builder.
     */
    private static char[] charTable;

    /**
     * Words used by the code builder.
     */
    private static String[] codeWords;

    /**
     * Time since the start date: days, hours plus 1, minutes and seconds, filled by
     * isTrialExpired.
     */
    private static int[] codeSeed;

    /**
     * Up to seven numbers from PR-STARTDATE, or null.
     */
    private static int[] startDateParts;

    /**
     * Which code word masked the last code.
     */
    private static int carrierIndex;

    /**
     * Number from PR-CARRIERID, 3 by default; folded into code character 2.
     */
    private static int carrierId;

    /**
     * Day limit from PR-MAXDAYS, or -1 for none.
     */
    private static int maxDays;

    /**
     * The nine code characters; saved one byte each as the character minus '0'.
     */
    private static char[] codeBuffer;

    static {
        keysPressed = 0L;
        newKeys = 0L;
        frameKeys = 0L;
        repeatKeys = 0L;
        lastKeyTime = 0L;
        keyLockFrames = 0;
        cheatInputEnabled = true;
        // Codes found in rows 12 and 13 of keyCodeTable, so they map to bits 0x1000 and 0x2000.
        autoReleaseKeys = new int[]{-6, -7};
        // Rows 0 to 9 are the digit keys, giving bits 1 to 512; rows 10 and 11 are the pound and
        // star keys; rows 12 to 19 hold device codes; every later row holds 0.
        keyCodeTable = new int[][]{{KEY_NUM0}, {KEY_NUM1}, {KEY_NUM2}, {KEY_NUM3}, {KEY_NUM4}, {KEY_NUM5},
                {KEY_NUM6}, {KEY_NUM7}, {KEY_NUM8}, {KEY_NUM9}, {KEY_POUND}, {KEY_STAR}, {-6}, {-7}, {-5},
                {-3}, {-4}, {-1}, {-2}, {-32766}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        limitFrameRate = true;
        lastFrameTime = 0L;
        // Bit 1 alone: run() loops, but pausing stays off until the constructor adds bit 4.
        stateFlags = 1;
        screenWidth = 128;
        screenHeight = 128;
        cursorPos = 0;
        pendingSpriteCount = 0;
        continues = 0;
        unlockedLevels = 0;
        initStep = 0;
        showItemCount = false;
        showBonus = false;
        bonusX = 0;
        bonusY = 0;
        bonusValue = 0;
        bonusFrames = 0;
        blinkCounter = 0;
        itemIconFrame = 0;
        keyHints = true;
        animClock = 0L;
        playTicks = 0L;
        introTicks = 18;
        loadingDots = 0;
        packedData = null;
        viewport = new Tile();
        usedSprites = new boolean[48];
        activeObjects = null;
        pickups = null;
        orbs = null;
        enemies = null;
        doors = null;
        areas = null;
        logs = null;
        platforms = null;
        listedTraps = null;
        conveyors = null;
        exits = null;
        regionIndices = null;
        regionMaxX = 0;
        regionMaxY = 0;
        pendingActors = new Unit[128];
        player = null;
        frameDelay = 0;
        isBounded = false;
        cameraHold = -1;
        countdown = 0;
        // Interleaved so entry k holds k, k + 7 and k + 14 at 3k, 3k + 1 and 3k + 2.
        levelResources = new byte[] { 0, 7, 14, 1, 8, 15, 2, 9, 16, 3, 10, 17, 4, 11, 18, 5, 12, 19, 6, 13, 20 };
        levelOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        tileImages = null;
        tileSet = 0;
        tilePalette = 0;
        mapBytes = null;
        mapRepeat = 1;
        hudSprites = new Unit[9];
        menuLabelWidth = 0;
        isNarration = false;
        arrowXs = new int[3];
        arrowYs = new int[3];
        dialogHighlighted = false;
        gcCounter = -1;
        gcDone = false;
        shaking = false;
        shakeX = 2;
        shakeY = 2;
        shakeDuration = 1000;
        shakeAmplitude = screenWidth / 20;
        // Must come after shakeDuration is set, or it would copy 0.
        shakeTime = shakeDuration;
        cursorRow = -1;
        firstRow = 1;
        rowStack = new int[] { -1, -1, -1 };
        currentScene = -1;
        sceneStack = new int[] { -1, -1, -1 };
        // Fixed capacity: layoutList writes one row per wrapped line into these 150 rows.
        listRows = new int[150][2];
        singleItem = new int[1];
        isFrozen = true;
        gameObjects = new Unit[150];
        arrowDir = 0;
        languageIndex = 0;
        firstVisibleRow = -1;
        rowGap = 0;
        cursorDirection = -1;
        wobbleTurned = false;
        wobbleOffset = 0;
        moveTargets = new int[] { 75 };
        // Indexed by scene; each row must match the length of the same row of keyActions, since
        // both are read with the same index.
        layoutTable =
                new int[][] {
                        new int[0], new int[0], new int[0], {22, 65547, 16, 27, 12, 35, 65539, 13, 15, 146},
                        {17, 151, 152, 15, 146}, new int[0], {27, 36, 37, 38, 39, 40, 41, 42, 15, 153},
                        {12, 93, 7, 65682, 65550, 15, 153}, {28, 146, 153}, {146, 146, 146},
                        {19, 151, 152, 15, 146}, {18, 146, 153}, {20, 26, 21, 12, 35, 23, 15, 146},
                        {35, 88, 89, 90, 91, 12, 93, 18, 15, 153}, {147, 15, 146}, {148, 151, 152, 15, 146},
                        {146, 15, 146}, {24, 151, 152, 15, 146}, {25, 151, 152}, {20, 146, 153}, new int[0],
                        new int[0], {88, 146, 153}, {89, 146, 153}, {90, 146, 153}, {91, 146, 153},
                        {12, 146, 153}, {93, 146, 153}, {18, 146, 153}, {146, 15, 146}, {146, 15, 146},
                        {4, 151, 152, 15, 146}, {146, 146, 146, 146, 146}
                };
        // Indexed like layoutTable: keyActions[scene][i] is the action for layoutTable[scene][i].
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
        itemRange = new int[] {51, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125};
        bitCodes = new byte[] {1, 2, 3, 0, 6, 0, 0, 0, 0, 0};
        spriteResources =
                new int[] {
                        0, 0, 12, 2, 0, 10, 0, 0, 4, 0, 0, 14, 16, 0, 18, 0, 0, 8, 20, 22, 0, 0, 0, 24, 0, 26, 0, 28, 0,
                        0, 0, 0, 0, 30, 32, 34, 36, 6, 0, 0, 0, 0, 0, 38, 0, 0, 0, 0
                };
        levelLoadStep = -1;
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
        // Nine digits until a code is built or a save is loaded.
        codeBuffer = new char[] { '0', '0', '0', '0', '0', '0', '0', '0', '0' };
    }

    /**
     * Switches readResource to another table. Clearing currentBlock forces the next read to load
     * the size table, even when the block number matches one of the old table.
     */
    private static void setResourceTable(String prefix, int[] slots) {
        tablePrefix = prefix;
        blockBounds = slots;
        currentBlock = -1;
    }

    /**
     * Close errors are ignored, and currentBlock goes back to -1 so the next readResource reopens
     * a stream.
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
     * Loads one resource by global index. blockBounds holds ascending block boundaries: block j
     * covers indexes blockBounds[j] up to but not including blockBounds[j + 1], and lives in a
     * stream named tablePrefix followed by j. Each stream starts with one little-endian int size
     * per resource, then the resources back to back. An index outside every block, or any I/O
     * failure, makes this return null rather than throw.
     */
    private static byte[] readResource(int index) {
        try {
            // find the block this resource belongs to
            int block = -1;
            // Scans the bound pairs; block stays -1 when no pair holds the index, and the lookups
            // that follow then throw into the catch.
            for (int j = 0; j < blockBounds.length - 1; j++) {
                if (index >= blockBounds[j] && index < blockBounds[j + 1]) {
                    block = j;
                    break;
                }
            }

            // The size table is read only on a block change, so many reads in one block share a
            // stream.
            if (currentBlock != block) {
                currentBlock = block;
                // Resources in block j: the next bound minus this one, e.g. 14 for block 5 of
                // SPRITE_BLOCKS.
                int count = blockBounds[block + 1] - blockBounds[block];
                blockEntries = count;
                blockOffsets = new int[count];
                blockSizes = new int[count];
                blockName = new StringBuffer().append(tablePrefix).append(currentBlock).toString();
                // Only one stream is open at a time.
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
                dataStream = openResource(blockName);
                // streamPos tracks the stream's current byte position. Right after the size table
                // it equals the table length, which is also where resource 0 starts. Example: 3
                // resources of sizes 10, 20 and 5 give a 12-byte table and offsets 12, 22 and 42.
                streamPos = 4 * blockEntries;
                blockOffsets[0] = streamPos;
                // Sizes come first in the stream, one 4-byte little-endian int per resource.
                for (int j = 0; j < blockEntries; j++)
                    blockSizes[j] = readIntFromStream(dataStream);
                // Each offset is the previous one plus the previous size.
                for (int j = 1; j < blockEntries; j++)
                    blockOffsets[j] = blockOffsets[j - 1] + blockSizes[j - 1];
            }

            int rel = index - blockBounds[currentBlock];
            // A later target is reached by skipping forward; an earlier one needs the stream
            // reopened, because it cannot move back.
            if (blockOffsets[rel] > streamPos)
                dataStream.skip(blockOffsets[rel] - streamPos);
            else if (blockOffsets[rel] < streamPos) {
                dataStream.close();
                dataStream = openResource(blockName);
                dataStream.skip(blockOffsets[rel]);
            }

            int size = blockSizes[rel];
            byte[] data = new byte[size];
            dataStream.readFully(data, 0, size);
            // Leaves streamPos just past this resource, where the next one starts.
            streamPos = blockOffsets[rel] + size;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the byte as 0 to 255.
     */
    static short readUnsignedByte(byte[] data, int offset) {
        return (short)(data[offset] & 255);
    }

    /**
     * Low byte first, read as a signed short: 0xFF, 0x7F gives 32767 and 0xFF, 0xFF gives -1.
     */
    static short readShortLE(byte[] data, int offset) {
        return (short)((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
    }

    /**
     * High byte first, as 0 to 65535.
     */
    private static int readUnsignedShortBE(byte[] data, int offset) {
        return (((data[offset] & 255) << 8) + (data[offset + 1] & 255)) & 65535;
    }

    /**
     * Low byte first; the top byte's bit 7 becomes the sign bit.
     */
    static int readIntLE(byte[] data, int offset) {
        return (data[offset] & 255) |
                ((data[offset + 1] & 255) << 8) |
                ((data[offset + 2] & 255) << 16) |
                ((data[offset + 3] & 255) << 24);
    }

    /**
     * Low byte first. At the end of the stream read() gives -1, which masks to 255; an IOException
     * gives 0.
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

    /**
     * Queues the info address only when the property was found; run() opens it at the end of the
     * frame.
     */
    private static void openInfoUrl() {
        if (hasInfoUrl) {
            pendingUrl = infoUrl;
        }
    }

    /**
     * Runs once: once fontPicture is set, later calls return at once. charSet must already be
     * loaded by loadCharTable, because every per-character table is sized to charSet.length and
     * each glyph code in the header has to be below that length.
     */
    private static void loadFontTables() {
        if (fontPicture != null) return;

        setResourceTable("fn", FONT_BLOCKS);
        // Glyph header: two height bytes and the space width, or the same three after a 3-byte
        // mark.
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

        // The first header byte becomes the line height and the second the baseline.
        baseline = heightB;
        lineHeight = heightA;
        // Glyph record count, high byte first, right after the three or six leading bytes.
        glyphCount = readUnsignedShortBE(header, offset);
        offset += 2;
        if (extended != 0) {
            // In the extended layout the pair count sits at byte 8, right after the glyph count at
            // 6.
            pairCount = readUnsignedShortBE(header, 8);
            offset += 2;
        }

        int length = charSet.length;
        charWidths = new byte[length];
        charHeights = new byte[length];
        charOffsetX = new byte[length];
        charOffsetY = new byte[length];
        charAscent = new byte[length];
        glyphParts = new short[length];
        // Reset to 1 here; text drawing code sets -1 before use.
        letterSpacing = 1;

        if (pairCount > 0) {
            // Two part slots per composite glyph.
            partGlyphs = new byte[pairCount << 1];
            partDx = new byte[pairCount << 1];
            partDy = new byte[pairCount << 1];
        }

        short pairIndex = 0;
        // Each simple glyph record is 6 bytes: code, width, height, x and y offset in the font
        // picture, and ascent. A glyphParts entry of -1 marks the glyph as simple.
        for (int glyph = 0; glyph < glyphCount; glyph++) {
            int code = header[offset++] & 255;
            charWidths[code] = header[offset++];
            charHeights[code] = header[offset++];
            charOffsetX[code] = header[offset++];
            charOffsetY[code] = header[offset++];
            charAscent[code] = header[offset++];
            glyphParts[code] = -1;
        }

        // Each pair record is 4 bytes (code, width, height, ascent) plus two 3-byte parts.
        // glyphParts keeps the index of the first of the two parts, so the part arrays need 2 *
        // pairCount slots. Example: the third pair's parts sit at indexes 4 and 5.
        for (int pair = 0; pair < pairCount; pair++) {
            int code = header[offset++] & 255;
            charWidths[code] = header[offset++];
            charHeights[code] = header[offset++];
            charAscent[code] = header[offset++];
            glyphParts[code] = pairIndex;

            for (int side = 0; side < 2; side++) {
                int value = header[offset++] & 255;
                partGlyphs[pairIndex] = (byte)value;
                partDx[pairIndex] = header[offset++];
                partDy[pairIndex] = header[offset++];
                pairIndex++;
            }
        }

        // Codes 0 and 1 advance like a space, and layoutLines treats code 0 as a break point.
        charWidths[0] = spaceWidth;
        glyphParts[0] = -1;
        charWidths[1] = spaceWidth;
        glyphParts[1] = -1;

        // Resource 2 is the font picture itself.
        byte[] stateBytes = readResource(2);
        fontPicture = new ByteDecoder();
        fontPicture.load(stateBytes, 0);
        // Style 0 is the default that most text drawing selects again.
        fontPicture.select(0);
        closeStream();
        System.gc();
    }

    private static void clearLetterSpacing() {
        letterSpacing = -1;
    }

    /**
     * Runs once. Resource 0 holds a big-endian count, then one big-endian UTF-16 unit per glyph
     * code.
     */
    private static void loadCharTable() {
        if (charSet != null) return;
        setResourceTable("fn", FONT_BLOCKS);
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
     * Encodes with charSet and draws every glyph; text with a character missing from charSet makes
     * encodeText return null.
     */
    private static void drawString(Graphics graphics, String text, int x, int y, int align) {
        byte[] bytes = encodeText(text);
        drawGlyphs(graphics, bytes, x, y, 0, bytes.length - 1, align);
    }

    /**
     * Draws glyphs start through end, both inclusive. The alignment bits match the Graphics
     * anchors: 64 BASELINE, 32 BOTTOM, 2 VCENTER, 1 HCENTER and 8 RIGHT, with top-left as the
     * default.
     */
    private static void drawGlyphs(Graphics graphics, byte[] text, int x, int y, int start, int end, int align) {
        // A start or end past the array draws nothing.
        if (start >= text.length) return;
        if (end >= text.length) return;

        if ((align & 64) != 0) {
            // Baseline anchor: y goes up by baseline, so the later y + baseline lands back on the
            // given y.
            y -= baseline;
        } else if ((align & 32) != 0) {
            y -= lineHeight;
        } else if ((align & 2) != 0) {
            y -= lineHeight >> 1;
        }

        if ((align & 1) != 0) {
            // Width comes from measureWidth over the same range, so a range holding 254 aligns by
            // its longest line.
            x -= measureWidth(text, start, end) >> 1;
        } else if ((align & 8) != 0) {
            x -= measureWidth(text, start, end);
        }

        // Glyphs are placed against y + baseline, after y has been moved by the alignment.
        int lineY = y + baseline;
        // The clip is saved because drawSegments narrows it to each glyph; it is restored after
        // the loop.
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
                // Only a non-254 glyph reaches here, so the advance is charWidths plus
                // letterSpacing: width 6 with spacing -1 moves x by 5.
                x += (glyph & 255) == 254 ? spaceWidth : charWidths[glyph & 255] + letterSpacing;
            } else {
                // Code 254 draws nothing and advances by spaceWidth.
                x += spaceWidth;
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * A glyph whose glyphParts entry is -1 is drawn directly. Otherwise partGlyphs, partDx and
     * partDy give, per slot, a part glyph with its offset and the next glyph in the chain with
     * its advance.
     */
    private static void drawSegments(Graphics g, int index, int x, int y) {
        int slot;
        // a composite glyph is a chain of part glyphs, each drawn recursively
        while ((slot = glyphParts[index]) != -1) {
            byte adj;
            int dx;
            if (partDx[slot + 1] < 0) {
                // negative advance: its magnitude is the x offset and x does not move on
                dx = -partDx[slot + 1];
                adj = 0;
            } else {
                // Otherwise the first slot's dx places the part and the second slot's dx is how
                // far x moves on.
                dx = partDx[slot];
                adj = partDx[slot + 1];
            }
            // A part glyph may itself be composite, so it is drawn through the same method.
            drawSegments(g, partGlyphs[slot], x + dx, y + partDy[slot]);
            // The second slot's glyph continues the chain, moved by that slot's dy.
            byte next = partGlyphs[slot + 1];
            y += partDy[slot + 1];
            x += adj;
            index = next;
        }
        int tx = x;
        // Top of the glyph: the baseline y minus its ascent.
        int ty = y - charAscent[index];
        byte clipW = charWidths[index];
        byte clipH = charHeights[index];
        int clipX = charOffsetX[index] & 0xFF;
        int clipY = charOffsetY[index] & 0xFF;
        // Glyphs wholly outside the screen are skipped; the test uses screen bounds, not the
        // current clip.
        if (tx > screenWidth || ty > screenHeight || tx + clipW < 0 || ty + clipH < 0) return;
        if (clipW == 0 || clipH == 0) return;
        // Clipping to the glyph's cell and shifting the whole picture by its rectangle's offset
        // puts just that glyph at tx, ty.
        g.setClip(tx, ty, clipW, clipH);
        fontPicture.drawFrame(g, tx - clipX, ty - clipY);
    }

    /**
     * Width of the whole array; an empty array gives -letterSpacing.
     */
    private static int textWidth(byte[] text) {
        return measureWidth(text, 0, text.length - 1);
    }

    /**
     * Returns the width of the longest 254-separated line in start..end, skipping 255. Example:
     * glyphs of width 5 and 6 with spacing -1 add up 4 + 5 = 9, and subtracting the spacing
     * returns 10.
     */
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
                width += (text[i] & 0xFF) == 254 ? spaceWidth : (charWidths[text[i] & 0xFF] + letterSpacing);
            }
        }
        if (width > longestLine) longestLine = width;
        // Subtracting letterSpacing removes the spacing counted after the last glyph.
        return longestLine - letterSpacing;
    }

    private static void selectFontStyle(int index) {
        fontPicture.select(index);
    }

    /**
     * Page table index of the page id, or -1 when no loaded page has it.
     */
    private static int indexOfPage(int id) {
        for (int i = 0; i < loadedPageCount; i++) {
            if (pageIds[i] == id) return i;
        }
        return -1;
    }

    /**
     * Sets fragment slot page to the encoded text and drops cached expansions of pages that use
     * it; text with a character outside charSet leaves null in the slot.
     */
    private static void setPageText(int page, String text) {
        fragments[page] = encodeText(text);
        invalidatePage(page);
    }

    /**
     * Copies the bytes of page src into fragment slot page, then drops the expansions that used
     * the old value.
     */
    private static void setPageBytes(int page, int src) {
        fragments[page] = getPageBytes(src);
        invalidatePage(page);
    }

    /**
     * Drops the expansion of every page table entry holding marker 255 followed by src; the
     * matching layout caches go when getPageBytes rebuilds the page.
     */
    private static void invalidatePage(int src) {
        for (int i = 0; i < loadedPageCount; i++) {
            if (rawPages[i] == null) continue;
            for (int j = 0; j < rawPages[i].length - 1; j++) {
                if ((rawPages[i][j] & 0xFF) == 255 && rawPages[i][j + 1] == src) {
                    expandedPages[i] = null;
                    break;
                }
            }
        }
    }

    /**
     * Reads a big-endian short length, then that many bytes. A failed length read returns null; a
     * failed body read returns the array as filled so far.
     */
    private static byte[] readBytes(DataInputStream in) {
        byte[] result = null;
        try {
            result = new byte[in.readShort()];
            in.readFully(result);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Returns null when the read fails, which also leaves the stream position unknown.
     */
    private static String readUtf(DataInputStream in) {
        String result = null;
        try {
            result = in.readUTF();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Layout of page id at width w, cached under the page id. It is built again when the width or
     * letterSpacing differ from the cached ones.
     */
    private static short[] getPageLines(int id, int w) {
        int slot = findSlot(id, true);
        if (lineLayouts[slot] == null || lineLayouts[slot][1] != w || lineLayouts[slot][2] != letterSpacing) {
            lineLayouts[slot] = layoutLines(getPageBytes(id), w);
            // layoutLines writes -1 into entry 0; the page id replaces it so findSlot can match
            // it.
            lineLayouts[slot][0] = (short)id;
        }
        return lineLayouts[slot];
    }

    /**
     * Wraps text at maxW. Output: [-1, maxW, letterSpacing], then per line the index of its last
     * byte and its width. A break at a space at index 2 and text ending at 5 gives {-1, maxW,
     * letterSpacing, 2, w1, 5, w2}.
     */
    private static short[] layoutLines(byte[] text, int maxW) {
        // A byte array can produce at most one line per byte, so 2 * length + 3 entries are
        // enough.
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
            // Code 0 is a break candidate; the width before it is kept as the line width if the
            // line breaks there.
            if (text[v] == 0) {
                lastSpace = v;
                lastSpaceW = lineWidth;
            }
            lineWidth += (text[v] & 0xFF) == 254 ? spaceWidth : (charWidths[text[v] & 0xFF] + letterSpacing);
            // The running width counts letterSpacing after the last glyph, so the limit is widened
            // by the same amount.
            if (lineWidth > maxW + letterSpacing) {
                // no space break point found, or it was already used for the previous line
                if (lastSpace == 0 || (k > 3 && lastSpace == res[k - 2])) {
                    // Breaks just before the current glyph, splitting the word.
                    lastSpace = v - 1;
                    lastSpaceW = measureWidth(text, lineStart, v - 1);
                }
                res[k++] = lastSpace;
                res[k++] = lastSpaceW;
                // The next line starts after the break, and its width is measured up to and
                // including the glyph that overflowed.
                lineWidth = measureWidth(text, lineStart = lastSpace + 1, v);
                v++;
                continue;
            }
            v++;
        }
        // Adds the last line unless the text ended right on a break.
        if (text.length > 0 && lineStart != text.length) {
            res[k++] = text.length - 1;
            res[k++] = lineWidth;
        }
        // Copies only the k entries used.
        short[] out = new short[k];
        for (int i = 0; i < k; i++) {
            out[i] = (short)res[i];
        }
        return out;
    }

    /**
     * A five-entry layout cache keyed by entry [0]. With claim it returns a hit, then the first
     * empty slot, and finally evicts the round-robin slot in nextEvicted. Without claim a miss
     * returns -1, which freeSlot ignores.
     */
    private static int findSlot(int id, boolean claim) {
        int free = -1;
        for (int i = 0; i < 5; i++) {
            if (lineLayouts[i] == null) {
                if (claim && free < 0) {
                    free = i;
                }
                continue;
            }
            if (lineLayouts[i][0] == id) {
                return i;
            }
        }
        if (free >= 0) {
            return free;
        }
        if (claim) {
            // The old cursor value is kept because freeSlot moves nextEvicted on.
            byte evict = nextEvicted;
            freeSlot(nextEvicted);
            return evict;
        }
        return -1;
    }

    private static void freeSlot(int slot) {
        if (slot >= 0 && slot < 5 && lineLayouts[slot] != null) {
            // Freeing the slot that nextEvicted points at moves the eviction cursor on, so
            // evictions rotate through all five slots.
            if (nextEvicted == slot) {
                nextEvicted = (byte)((nextEvicted + 1) % 5);
            }
            lineLayouts[slot] = null;
        }
    }

    /**
     * Starts fresh page tables: 178 plain pages, 30 page table entries and 27 fragments. Pack
     * slots 0 to 12 become -1 so loadPack will read them again.
     */
    private static void resetPages() {
        // Runs once, and must precede any encodeText.
        loadCharTable();
        storedPages = new byte[178][];
        for (int i = 0; i < 13; i++) {
            packHeaders[i] = -1;
        }
        expandedPages = new byte[30][];
        rawPages = new byte[30][];
        pageIds = new short[30];
        loadedPageCount = 0;
        for (int i = 0; i < 30; i++) {
            pageIds[i] = -1;
        }
        fragments = new byte[27][];
    }

    /**
     * Resource "I" holds a count byte, a highest-id byte and then count (id, UTF name) entries.
     * The first pass sizes languageEntries by counting ids whose pack exists. The second pass
     * fills languageEntries with the positions of those entries. Any failure leaves the arrays
     * partly filled.
     */
    private static void loadPackIndex() {
        try {
            DataInputStream in = openResource("I");
            byte count = in.readByte();
            // Names are indexed by pack id, so the array needs the highest id plus one entries.
            languageNames = new byte[in.readByte() + 1][];
            languagePacks = new int[count];
            int named = 0;
            for (int i = 0; i < count; i++) {
                languagePacks[i] = in.readByte();
                // Names of packs without a file are skipped.
                if (packExists(languagePacks[i])) {
                    languageNames[languagePacks[i]] = encodeText(readUtf(in));
                    named++;
                } else {
                    readUtf(in);
                }
            }
            in.close();
            languageEntries = new int[named];
            in = openResource("I");
            byte count2 = in.readByte();
            in.readByte();
            int idx = 0;
            for (int i = 0; i < count2; i++) {
                languagePacks[i] = in.readByte();
                if (packExists(languagePacks[i])) {
                    readUtf(in);
                    languageEntries[idx] = i;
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
     * Makes id the active pack. Slots already loaded are read again from the new pack, because
     * loadPack skips only slots that already hold currentPack.
     */
    private static void switchPack(int id) {
        currentPack = (byte)id;
        // The page table empties first so the reloads fill it fresh.
        loadedPageCount = 0;
        for (int i = 0; i < 30; i++) {
            pageIds[i] = -1;
        }
        for (int i = 0; i < 13; i++) {
            if (packHeaders[i] != -1) {
                loadPack(i);
            }
        }
        // Every cached layout, expansion and fragment may hold text of the old language.
        for (int i = 0; i < 5; i++) {
            lineLayouts[i] = null;
        }
        if (expandedPages != null) {
            for (int i = 0; i < 30; i++) {
                expandedPages[i] = null;
            }
        }
        if (fragments != null) {
            for (int i = 0; i < 27; i++) {
                fragments[i] = null;
            }
        }
    }

    /**
     * True when resource "PACK" followed by id opens; openResource throws for a missing one.
     */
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
     * Reads pack slot slot of currentPack into storedPages or the page table. A slot already
     * holding this pack is left as it is.
     */
    private static void loadPack(int slot) {
        if (packHeaders[slot] == currentPack) {
            return;
        }
        try {
            DataInputStream in = openResource("PACK".concat(String.valueOf(currentPack)));
            // The file starts with one 2-byte offset per slot. After the skip and the read the
            // stream is 2 * slot + 2 bytes in, and the offset is skipped from there.
            in.skip(slot << 1);
            in.skip(in.readUnsignedShort());
            short start = 0;
            short count = 0;
            // A failed read of the first page id and count leaves both 0, so no pages are read.
            try {
                start = in.readShort();
                count = in.readShort();
            }
            catch (Exception ex) {}
            packHeaders[slot + 13] = start;
            packHeaders[slot + 26] = count;
            for (int i = 0; i < count; i++) {
                int p = start + i;
                // Each page body is length-prefixed, through readBytes.
                storedPages[p] = readBytes(in);
                boolean hasSprite = false;
                for (int x = 0; x < storedPages[p].length; x++) {
                    if ((storedPages[p][x] & 0xFF) == 255) {
                        hasSprite = true;
                        break;
                    }
                }
                // Entries holding a 255 fragment marker move into the page table and leave
                // storedPages. Plain entries stay in storedPages.
                if (!hasSprite) continue;
                // Reuses the entry if the page id is already in the table, so reloading does not
                // grow it.
                int e = -1;
                for (int x = 0; x < loadedPageCount; x++) {
                    if (pageIds[x] != p) continue;
                    e = x;
                }
                if (e == -1) {
                    rawPages[loadedPageCount] = storedPages[p];
                    pageIds[loadedPageCount++] = (short)p;
                } else {
                    rawPages[e] = storedPages[p];
                    pageIds[e] = (short)p;
                }
                storedPages[p] = null;
            }
            in.close();
            System.gc();
            // Marks the slot as loaded; an exception before this leaves the old value.
            packHeaders[slot] = (short)currentPack;
            if (!pauseAllowed) {
                pauseAllowed = true;
            }
            return;
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * Drops the plain pages, cached expansions and cached layouts of every loaded slot's page ids,
     * and marks every slot empty.
     */
    private static void unloadPacks() {
        for (int slot = 0; slot < 13; slot++) {
            if (packHeaders[slot] == -1) continue;
            int start = packHeaders[slot + 13];
            short count = packHeaders[slot + 26];
            for (int k = 0; k < count; k++) {
                storedPages[start] = null;
                int r;
                if ((r = indexOfPage(start)) >= 0) {
                    expandedPages[r] = null;
                }
                freeSlot(findSlot(start, false));
                start++;
            }
            packHeaders[slot] = -1;
        }
    }

    /**
     * Draws a whole encoded array, aligned by drawAligned.
     */
    private static void drawText(Graphics g, byte[] str, int x, int y, int a) {
        drawAligned(g, str, str.length - 1, x, y, a);
    }

    /**
     * Draws a whole page, expanded by getPageBytes.
     */
    private static void drawPage(Graphics g, int id, int x, int y, int a) {
        byte[] s = getPageBytes(id);
        drawAligned(g, s, s.length - 1, x, y, a);
    }

    /**
     * Resolves horizontal alignment here and passes top alignment with the other vertical bits to
     * drawGlyphs.
     */
    private static void drawAligned(Graphics g, byte[] s, int end, int x, int y, int a) {
        int dx = x;
        int dy = y;
        if ((a & 1) != 0) {
            dx = x - (measureWidth(s, 0, end) >> 1);
            // Clearing the bit keeps drawGlyphs from shifting the text a second time.
            a &= ~1;
        } else if ((a & 8) != 0) {
            dx = x - measureWidth(s, 0, end);
            a &= ~8;
        }
        drawGlyphs(g, s, dx, dy, 0, end, a | 16);
    }

    /**
     * Draws a page wrapped to width w inside the box, using the cached layout.
     */
    private static boolean drawPageSlot(Graphics g, int page, int x, int y, int w, int h, int firstLine, int align) {
        return drawLines(g, getPageBytes(page), getPageLines(page, w), x, y, w, h, firstLine, align);
    }

    /**
     * Draws encoded bytes wrapped to w and centred both ways; this layout is built again on every
     * call.
     */
    private static boolean drawBytesWrapped(Graphics g, byte[] toks, int x, int y, int w, int h) {
        return drawLines(g, toks, layoutLines(toks, w), x, y, w, h, 0, 3);
    }

    /**
     * Draws laid-out lines from startLine inside the box. Returns true when every remaining line
     * fit, false when it stopped at the bottom.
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
            // Vertical centring: half the spare height, or, for text taller than the box, half of
            // the height left over after whole lines.
            int leftover = (h - lineCount * lh) / 2;
            if (leftover > 0) {
                lineY += leftover;
            } else {
                lineY += (h % lh) / 2;
            }
        }
        // align to the bottom, or start at a later line when the text does not fit
        if ((align & 32) != 0) {
            int leftover = h - lineCount * lh;
            if (leftover > 0) {
                lineY += leftover;
            } else {
                // For text taller than the box, bottom alignment starts at the first line that
                // still lets the last one show.
                int rem = lineCount - h / lh;
                if (rem < 0) {
                    rem = 0;
                }
                startLine = rem;
            }
        }
        // Last y a line may start at. Example: y 0, h 30 and line height 10 give 20, so lines at
        // 0, 10 and 20 fit.
        int bottom = h + (lineY - lh);
        int lineStart = 0;
        if (startLine != 0) {
            // A line starts one byte after the end of the line before it.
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
            // 4 | 16 is LEFT | TOP; x was already aligned for this line.
            drawGlyphs(g, toks, lx, lineY, lineStart, lines[si], 4 | 16);
            lineY += lh;
            if (lineY > bottom && i < lineCount - 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plain pages come back as stored. A page in the page table is expanded once and cached.
     */
    private static byte[] getPageBytes(int id) {
        if (storedPages[id] != null) {
            return storedPages[id];
        }
        int slot = indexOfPage(id);
        // The page id must be loaded, either in storedPages or in the page table. Otherwise
        // indexOfPage gives -1 and the lookup throws.
        if (expandedPages[slot] == null) {
            byte[] raw = rawPages[slot];
            // measure expanded length (each 255 marker and the id after it expand to a stored fragment)
            int size = raw.length;
            for (int i = 0; i < raw.length; i++) {
                if ((raw[i] & 0xFF) == 255) {
                    // Fragment ids are read as signed bytes and must fall within the 27 entries of
                    // fragments.
                    int expandId = raw[i + 1];
                    if (fragments[expandId] == null) {
                        fragments[expandId] = keyHintBytes(expandId);
                    }
                    // The marker and the id byte are replaced by the fragment.
                    size += -2 + fragments[expandId].length;
                    i++;
                }
            }
            byte[] expanded = new byte[size];
            int out = 0;
            for (int q = 0; q < raw.length; q++) {
                if ((raw[q] & 0xFF) == 255) {
                    q++;
                    // The second pass copies the fragments in the same order the first pass
                    // measured them.
                    for (int r = 0; r < fragments[raw[q]].length; r++) {
                        expanded[out++] = fragments[raw[q]][r];
                    }
                } else {
                    expanded[out++] = raw[q];
                }
            }
            expandedPages[slot] = expanded;
            // drop any cached line layout of this page
            freeSlot(findSlot(pageIds[slot], false));
        }
        return expandedPages[slot];
    }

    /**
     * Each character becomes its position in charSet, and '\n' becomes 254. Returns null when any
     * character is not found.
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
     * Turns codes back into characters, 254 into '\n'; null gives an empty string.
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

    /**
     * The page as a String, with fragments already expanded.
     */
    private static String getPageText(int id) {
        return decodeText(getPageBytes(id));
    }

    /**
     * Width of the page's longest line.
     */
    private static int measurePage(int id) {
        return textWidth(getPageBytes(id));
    }

    /**
     * Starts revealing page id from its first glyph, one glyph per advanceScroll call after the
     * first.
     */
    private static void startScroll(int id) {
        revealUnits = 0L;
        revealIndex = 0;
        revealPage = id;
        revealRate = 65;
        revealing = true;
    }

    /**
     * Adds one step of reveal progress. Returns true once the whole page shows, whether it
     * finished now or earlier.
     */
    private static boolean advanceScroll() {
        int length = getPageBytes(revealPage).length;
        if (revealing) {
            revealUnits += 65L;
            while (revealUnits > revealRate) {
                revealUnits -= revealRate;
                revealIndex++;
                if (revealIndex != length - 1) continue;
                revealing = false;
                return true;
            }
            return false;
        }
        if (revealIndex == length - 1) {
            return true;
        }
        return false;
    }

    /**
     * True while a reveal is still running.
     */
    private static boolean isScrolling() {
        return revealing;
    }

    /**
     * Draws revealPage centred on 4 + width / 2, full lines up to the one holding revealIndex and
     * that line only up to it. Returns true when everything is revealed and fit.
     */
    private static boolean drawScrollPage(Graphics g, int y, int width, int height) {
        byte[] text = getPageBytes(revealPage);
        short[] lines = getPageLines(revealPage, width);
        int lineCount = (lines.length - 3) / 2;
        if (lineCount <= 0) return true;
        int lineStart = 0;
        int centerX = 4 + (width >> 1);
        // bottom clip threshold for drawing visible lines
        int bottom = height + (y - lineHeight);
        int i = 0;
        while (i < lineCount) {
            int entry = (i << 1) + 3;
            // if reveal point is still inside this line, draw partial and stop
            if (lines[entry] >= revealIndex && revealIndex != text.length - 1) {
                // 20 is TOP | LEFT; x is already centred for the line.
                drawGlyphs(g, text, centerX - lines[entry + 1] / 2, y, lineStart, revealIndex, 20);
                return false;
            }
            // draw full line centered
            drawGlyphs(g, text, centerX - lines[entry + 1] / 2, y, lineStart, lines[entry], 20);
            y += lineHeight;
            if (y > bottom && i < lineCount - 1) {
                return false;
            }
            lineStart = lines[entry] + 1;
            i++;
        }
        return true;
    }

    /**
     * Opens the named store, creating it if needed, and makes sure record 1 exists. Returns null
     * when it cannot be opened.
     */
    private static RecordStore openStore(String recordName) {
        RecordStore store = null;
        String[] rms = null;
        try {
            rms = RecordStore.listRecordStores();
        }
        catch (Exception e) {}
        if (rms != null) {
            try {
                int i = 0;
                while (i < rms.length) {
                    // An existing store is opened without the create flag.
                    if (rms[i].compareTo(recordName) == 0) {
                        store = RecordStore.openRecordStore(recordName, false);
                        break;
                    }
                    ++i;
                }
                if (i == rms.length) {
                    store = RecordStore.openRecordStore(recordName, true);
                }
            }
            catch (Exception e) {}
        }
        // Creating is tried again when the list could not be read.
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(recordName, true);
            }
            catch (Exception e) {}
        }
        try {
            // A new store gets an empty record so record 1 exists for getRecord and setRecord.
            if (store.getNextRecordID() == 1) {
                try {
                    store.addRecord(new byte[0], 0, 0);
                }
                catch (Exception e) {}
            }
        }
        catch (Exception e) {}
        return store;
    }

    /**
     * Returns record 1 as a stream, or null after a failed save or on any error; an empty record
     * gives a stream with nothing available.
     */
    private static ByteArrayInputStream loadState() {
        ByteArrayInputStream stream = null;
        if (saveFailed) {
            return null;
        }
        RecordStore rs = openStore("WRMS");
        try {
            byte[] data;
            if ((data = rs.getRecord(1)) != null) {
                stream = new ByteArrayInputStream(data);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {}
        return stream;
    }

    /**
     * Writes the stream's bytes over record 1; returns false when the store cannot be opened or
     * written.
     */
    private static boolean saveState(ByteArrayOutputStream stream) {
        if (saveFailed) {
            return false;
        }
        boolean success = false;
        try {
            byte[] data = stream.toByteArray();
            RecordStore rs = openStore("WRMS");
            if (rs != null) {
                rs.setRecord(1, data, 0, data.length);
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
            success = rs != null;
        }
        catch (Exception e) {}
        // One failed save disables both saving and loading for the rest of the run and sets
        // exitDialogState to 1.
        saveFailed |= !success;
        exitDialogState = success ? (byte)0 : (byte)1;
        return success;
    }

    /**
     * Bit i is set when row i of keyCodeTable contains type, so only the first 64 rows can be
     * represented.
     */
    private static long getFlagMask(int type) {
        long mask = 0L;
        for (int i = 0; i < keyCodeTable.length; i++) {
            for (int j = 0; j < keyCodeTable[i].length; j++) {
                if (keyCodeTable[i][j] == type) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    /**
     * Clears the held bits of every row that lists flag.
     */
    private static void clearFlag(int flag) {
        long mask = getFlagMask(flag);
        if (mask == 0L) {
            return;
        }
        keysPressed &= ~mask;
    }

 	/**
 	 * Ignores code 0 and codes no row lists.
 	 */
 	public final void keyPressed(int keyCode)
    {
        if(keyCode == 0)
            return;
        long bits;
        if((bits = getFlagMask(keyCode)) == 0L)
            return;
        // While paused only a key with bit 32 (row 5, KEY_NUM5) acts, and it resumes; every other
        // key is dropped.
        if((stateFlags & 2) == 2)
        {
            if((bits & 32L) != 0L)
            {
                if((stateFlags & 2) == 2)
                {
                    clearKeys();
                    System.gc();
                    System.gc();
                    markHudDirty();
                    // 5 keeps bits 1 and 4 and clears the pause bit and bit 8.
                    stateFlags = 5;
                    updateFrameTime();
                }
                return;
            } else
            {
                return;
            }
        }
        // digit keys build an eight-digit cheat code
        if(cheatInputEnabled && bits >= 1L && bits <= 512L)
        {
            // keyIndex(1L) is 0, so the digit is the row number: KEY_NUM7 is bit 128, row 7, digit
            // 7.
            cheatCode = cheatCode * 10 + (keyIndex(bits) - keyIndex(1L));
            // Keeps the last eight digits: typing 123456789 leaves 23456789.
            cheatCode %= cheatModulus;
            switch(cheatCode)
            {
            case 11111111: 
                cheatFlags |= 1;
                cheatCode = 0;
                break;

            case 22222222: 
                cheatFlags |= 2;
                cheatCode = 0;
                break;

            default:
                break;
            }
        }
        // Bits stay in newKeys until run() moves them into frameKeys.
        keysPressed |= bits;
        newKeys |= bits;
    }

 	public final void keyReleased(int keyCode)
    {
        // Clears every row listing the code, so a key found in two rows releases both.
        clearFlag(keyCode);
    }

 	/**
 	 * Clears the code and both cheat flags and sets the modulus to 10 to the 8th.
 	 */
 	private static void resetCheatInput()
    {
        cheatModulus = 1;
        cheatFlags = 0;
        cheatCode = 0;
        for(int i = 0; i < 8; i++)
            cheatModulus *= 10;

    }

 	/**
 	 * Runs after each frame's update. Outside state 20 it empties the frame's sets and releases
 	 * the keys listed in autoReleaseKeys.
 	 */
 	private static void releaseKeys()
    {
        if(gameState == 20)
            return;
        frameKeys = 0L;
        repeatKeys = 0L;
        for(int i = 0; i < autoReleaseKeys.length; i++)
            clearFlag(autoReleaseKeys[i]);
    }

 	/**
 	 * Empties every key set; the new lastKeyTime delays repeat gathering by 300 ms.
 	 */
 	public static void clearKeys()
    {
        newKeys = 0L;
        frameKeys = 0L;
        keysPressed = 0L;
        repeatKeys = 0L;
        lastKeyTime = System.currentTimeMillis();
    }

 	/**
 	 * Row number of a single-bit mask, or 0x80000000 when the mask is not one table bit.
 	 */
 	private static int keyIndex(long key)
    {
        for(int i = 0; i < keyCodeTable.length; i++)
            if(1L << i == key)
                return i;

        return 0x80000000;
    }

 	/**
 	 * Tests frameKeys, the keys pressed this frame, not keys held down; any bit of the mask
 	 * counts.
 	 */
 	public static boolean isHeld(long key)
    {
        if((frameKeys & key) != 0L)
            return true;
        return false;
    }

 	/**
 	 * Checks keysPressed, the keys still held down.
 	 */
 	static boolean isDown(long key)
    {
        if((keysPressed & key) != 0L)
            return true;
        return false;
    }

 	public static long translateKey(long key)
    {
        return key;
    }

 	/**
 	 * Blocks input for at least frames frames: lockKeys(3) makes the next three frames throw keys
 	 * away, and then clearKeys runs.
 	 */
 	private static void lockKeys(int frames)
    {
        if(keyLockFrames < frames)
            keyLockFrames = frames;
        keysPressed = 0L;
        newKeys = 0L;
        frameKeys = 0L;
    }

 	protected GameCanvas()
    {
    }

 	/**
 	 * Reads "c.p": three skipped bytes, then a big-endian short idle limit; a zero or a missing
 	 * file keeps -1.
 	 */
 	public GameCanvas(Wolfman owner)
    {
        midlet = owner;
        instance = this;
        idleTimeout = -1;
        try
        {
            DataInputStream stream = openResource("c.p");
            stream.readByte();
            stream.readByte();
            stream.readByte();
            short timeout;
            if((timeout = stream.readShort()) != 0)
                idleTimeout = timeout;
            stream.close();
        }
        catch(Throwable e) { }
        random = new Random();
        // Full screen is set before reading the size, so the size covers the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        resetCheatInput();
        new Unit();
        // Starts the frame timer from now.
        updateFrameTime();
        // Bit 4 lets pause() and the idle check work from now on.
        stateFlags |= 4;
    }

 	/**
 	 * Stores now in both frameTime and lastFrameTime and returns the ms since the previous call.
 	 */
 	private static long updateFrameTime()
    {
        long elapsed = (frameTime = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = frameTime;
        return elapsed;
    }

 	/**
 	 * Zeroes stateFlags, which ends run(), then tells the MIDlet to end; errors are ignored.
 	 */
 	private static void quit()
    {
        try
        {
            stop();
            midlet.notifyDestroyed();
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

 	private static DataInputStream openResource(String name)
        throws IOException, ClassNotFoundException
    {
        // The leading "/" makes the lookup start at the root of the resources instead of the
        // class'name package.
        String path = "/" + name;
        InputStream in;
        // Resources load through the Wolfman class, so they come from its resource root.
        if((in = Class.forName("Wolfman").getResourceAsStream(path)) == null)
        {
            throw new IOException("File not found: " + path);
        } else
        {
            return new DataInputStream(in);
        }
    }

 	/**
 	 * Draws the exit message first, then the paused view, then the screen for gameState.
 	 */
 	public final void paint(Graphics graphics)
    {
        if(exitRequested)
            return;
        if(exitDialogState != 0)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawBackground(graphics);
            graphics.setColor(0xffffff);
            // Page 165 fills the screen centred; 40 is BOTTOM | RIGHT and 36 is BOTTOM | LEFT,
            // placing pages 152 and 151 in the lower corners.
            drawPageSlot(graphics, 165, 0, 0, screenWidth, screenHeight, 0, 3);
            drawPage(graphics, 152, screenWidth, screenHeight, 40);
            drawPage(graphics, 151, 0, screenHeight, 36);
            return;
        }
        if((stateFlags & 2) == 2)
        {
            // Counts paints so the paused view can time its own effects.
            splashTicks++;
            drawMenu(graphics, true);
            return;
        }
        switch(gameState)
        {
        case 1:
        default:
            break;

        case 0:
            fillScreen(graphics, 0xffffff);
            break;

        case 2:
            drawLoading(graphics);
            break;

        case 10:
            drawMenu(graphics);
            break;

        case 20:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Panel size scales with dialogScale. With screenWidth 176, half the usable width is
            // 84, so scale 1 gives 84 and scale 2 gives 168.
            int width = (screenWidth - 8) / 2 * dialogScale;
            int height = dialogHeight * dialogScale;
            drawScene(graphics);
            renderView(viewport);
            switch(dialogPhase)
            {
            case 0:
            case 2:
                // Letterbox bars show when no script runs or the running script asks for them.
                if(Unit.scriptIndex < 0 || Unit.scriptLetterbox[Unit.scriptIndex])
                    drawLetterbox(graphics, 24);
                // Keeps the panel centred while it grows. With screenWidth 176 and scale 1, x is 4
                // + 84 / 2 = 46 and width 84, so it spans 46 to 130 around the middle at 88.
                drawBox(graphics, 4 + ((2 - dialogScale) * ((screenWidth - 8) / 2) >> 1), dialogY + (dialogHeight * (2 - dialogScale) >> 1), width, height, dialogHighlighted);
                return;

            case 1:
                drawLetterbox(graphics, 24);
                // Arrows show only for a real target and not for narration.
                if(dialogTarget >= 0 && dialogTarget != 1000 && !isNarration)
                {
                    for(int l = 0; l < 3; l++)
                    {
                        int w = sprites[36].getFrameWidth(l + 26, 0);
                        int h = sprites[36].getFrameHeight(l + 26);
                        graphics.setColor(0x344f);
                        // Dark box behind each arrow frame, growing with l.
                        graphics.fillRect(arrowXs[l] - (w >> 1) + l + 1, arrowYs[l] - (h >> 1) + l + 1, (w >> 1) + l + 2, (h >> 1) + l + 2);
                        sprites[36].drawFrame(graphics, l + 26, 0, arrowXs[l], arrowYs[l], 0);
                    }

                }
                // The dialog reuses the list drawing, starting at its own scroll.
                listScroll = dialogScroll;
                listAlign = 0;
                letterSpacing = -1;
                drawScrollList(graphics, 6, dialogY + 2, screenWidth - 8 - 4, dialogLines, dialogHighlighted);
                letterSpacing = -1;
                fontPicture.select(0);
                // Page 81 is the left soft key label in a shown dialog.
                drawOptionBar(graphics, 0, 81, textWidth(getPageBytes(81)));
                break;
            }
            return;

        case 40:
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            viewport.setGraphics(graphics);
            viewport.clip(0, 0, screenWidth, screenHeight);
            // Once the intro actor exists the screen turns white behind it.
            if(introActor != null)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                viewport.setGraphics(graphics);
                viewport.clip(0, 0, screenWidth, screenHeight);
                introActor.draw(viewport);
            }
            return;

        case 41:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Logo centred on a black screen.
            logoPicture.drawFrame(graphics, (screenWidth - logoPicture.width) / 2, (screenHeight - logoPicture.height) / 2);
            return;

        case 50:
            drawMenu(graphics, false);
            return;

        case 100: 
            drawLoading(graphics);
            break;

        case 101: 
            // A shake fills black first, so the exposed edge is black, and shifts all drawing;
            // hudDirty makes the HUD redraw at the shifted place.
            if(shaking)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.translate(shakeX, shakeY);
                hudDirty = true;
            }
            drawScene(graphics);
            renderView(viewport);
            // Script bars are drawn over the scene when the running script asks for them.
            if(Unit.scriptIndex >= 0 && Unit.scriptLetterbox[Unit.scriptIndex])
                Unit.drawBars(viewport);
            break;
        }
    }

 	/**
 	 * One pass per frame: timing, input, the state's update, end-of-frame work, then a repaint.
 	 * The loop ends when stop() clears bit 1.
 	 */
 	public final void run()
    {
        while((stateFlags & 1) == 1)
        {
            try
            {
                if(exitRequested)
                {
                    quit();
                    return;
                }
                // While paused, only repaints run, every 100 ms.
                if((stateFlags & 2) == 2)
                {
                    Thread.sleep(100L);
                    repaint();
                    serviceRepaints();
                    continue;
                }
            }
            catch(Exception e) { }
            frameTime = System.currentTimeMillis();
            // The first frame uses itself as the previous one, so elapsed starts at 0.
            if(lastFrameTime == 0L)
                lastFrameTime = frameTime;
            long elapsed = frameTime - lastFrameTime;
            // A gap longer than the idle limit, such as a suspended MIDlet, pauses the game.
            if(idleTimeout > 0 && (stateFlags & 4) == 4 && elapsed > idleTimeout)
                pause();
            // cap the frame rate at one frame per 150 ms
            if(limitFrameRate && elapsed < 150L)
            {
                try
                {
                    Thread.sleep(150L - elapsed);
                }
                catch(Exception e) { }
                long now;
                // The clock is read again after the sleep unless it jumped a second or more.
                if((now = System.currentTimeMillis()) - frameTime < 1000L)
                    frameTime = now;
                elapsed = frameTime - lastFrameTime;
            }
            // The shake timer never loses more than 4 s in one frame.
            if(elapsed > 4000L)
                elapsed = 4000L;
            // Held keys join repeatKeys on each new press and after 300 ms without one.
            if(newKeys != 0L || System.currentTimeMillis() - lastKeyTime > 300L)
            {
                repeatKeys |= keysPressed;
                lastKeyTime = System.currentTimeMillis();
            }
            // While locked, held and new keys are thrown away; clearKeys runs on the last locked
            // frame.
            if(keyLockFrames > 0)
            {
                keyLockFrames--;
                keysPressed = 0L;
                newKeys = 0L;
                if(keyLockFrames == 0)
                    clearKeys();
            }
            lastFrameTime = frameTime;
            // Keys pressed since the previous frame become this frame's edge set, the exit
            // dialog's too.
            frameKeys = newKeys;
            newKeys = 0L;
            if(exitDialogState != 0)
            {
                if(exitDialogState == 1)
                    exitDialogState = 2;
                // Keys in rows 13 or 19 (mask 0x82000) quit; keys in rows 5, 12 or 14 (mask 20512)
                // close the message.
                if(exitDialogState == 2)
                {
                    if(isHeld(0x82000L))
                        quit();
                    else
                    if(isHeld(20512L))
                        exitDialogState = 0;
                }
            } else
            if((stateFlags & 2) != 2)
            {
                if(shaking)
                {
                    if((shakeTime = (int)(shakeTime - elapsed)) > 0)
                    {
                        // Offset is in 0..amplitude minus amplitude / 2: with 6 that gives -3 to
                        // 3.
                        shakeX = (random.nextInt() & 0x7fffffff) % (shakeAmplitude + 1) - shakeAmplitude / 2;
                        shakeY = (random.nextInt() & 0x7fffffff) % (shakeAmplitude + 1) - shakeAmplitude / 2;
                    } else
                    {
                        shaking = false;
                        hudDirty = true;
                    }
                }
                if(releasePending)
                {
                    // Releases the old level before this frame's update uses any of it.
                    releaseResources();
                    releasePending = false;
                    // Scene 14 skips restart() and the frame-time reset.
                    if(currentScene != 14)
                    {
                        restart();
                        updateFrameTime();
                    }
                }
                stateSwitch:
                switch(gameState)
                {
                default:
                    break;

                case 0:
                    try
                    {
                        // A missing property makes trim throw, and the catch clears hasInfoUrl.
                        if((infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim()).length() > 0)
                            hasInfoUrl = true;
                    }
                    catch(Exception e)
                    {
                        hasInfoUrl = false;
                    }
                    // Sprite slots must exist before the start-up steps load into them.
                    sprites = new Sprite[48];
                    setState(1);
                    break;

                case 1:
                    // State 1 only moves on to 2 and restarts the loading dots.
                    setState(2);
                    loadingDots = 0;
                    break;

                case 2:
                    // load in steps, at most 100 ms per frame
                    long loadStart = System.currentTimeMillis();
                    boolean finished;
                    do
                    {
                        // The budget is checked before each step; the first step of a frame starts
                        // at once.
                        if(System.currentTimeMillis() - loadStart >= 100L)
                            break stateSwitch;
                        switch(initStep)
                        {
                        default:
                            break;

                        case 0:
                            // No pausing while the start-up data loads.
                            stateFlags &= ~4;
                            firstLaunch = true;
                            hasSave = true;
                            freshLevel = true;
                            ByteArrayInputStream stream;
                            // Read in the order saveState writes: language row, code flag, nine
                            // digits, three bytes, five ints and the hints flag.
                            if((stream = loadState()) != null && stream.available() != 0)
                            {
                                languageIndex = stream.read();
                                hasSave = stream.read() == 1;
                                for(int i1 = 0; i1 < codeBuffer.length; i1++)
                                    codeBuffer[i1] = (char)(48 + stream.read());

                                levelProgress = stream.read();
                                unlockedLevels = stream.read();
                                Unit.scoreBase = stream.read();
                                cursorPos = readInt(stream);
                                savedFoesBeaten = foesBeaten = readInt(stream);
                                pendingSpriteCount = readInt(stream);
                                // Discards the zero int saveState writes in that place.
                                readInt(stream);
                                savedFlags = readInt(stream);
                                keyHints = stream.read() == 1;
                                readInt(stream);
                            } else
                            {
                                // With no saved record the player chooses a language first.
                                chooseLanguage = true;
                            }
                            updateKeyHintsRow();
                            updateFrameTime();
                            resetPages();
                            // Must follow resetPages, which loads charSet.
                            loadFontTables();
                            letterSpacing = -1;
                            fontPicture.select(2);
                            letterSpacing = -1;
                            fontPicture.select(1);
                            letterSpacing = -1;
                            fontPicture.select(0);
                            break;

                        case 1:
                            // Reads the language list and builds the language menu rows.
                            loadPackIndex();
                            buildMenuTable(false);
                            leftLabels = new byte[languageEntries.length][];
                            rightLabels = new byte[languageEntries.length][];
                            pauseLabels = new byte[languageEntries.length][];
                            for(int i1 = 0; i1 < languageEntries.length; i1++)
                            {
                                // Each language gets fresh page tables, then its own pack, so its
                                // labels come from its own text.
                                resetPages();
                                switchPack(languagePacks[languageEntries[i1]]);
                                loadPack(0);
                                loadPack(12);
                                leftLabels[i1] = getPageBytes(78);
                                rightLabels[i1] = getPageBytes(80);
                                pauseLabels[i1] = getPageBytes(161);
                            }

                            // Switches to the saved language; applyLanguage skips the reload when
                            // it is already the active pack.
                            applyLanguage(languageIndex);
                            if(languageEntries.length <= 1)
                                chooseLanguage = false;
                            break;

                        case 2:
                            loadPack(12);
                            break;

                        case 3:
                            loadPack(11);
                            break;

                        case 4:
                            loadPack(0);
                            break;

                        case 5:
                            // Key hint labels from keyHintBytes; entries 1 and 3 stay empty.
                            Unit.keyLabels[0] = keyHintBytes(24);
                            Unit.keyLabels[1] = null;
                            Unit.keyLabels[2] = keyHintBytes(19);
                            Unit.keyLabels[3] = null;
                            break;

                        case 6:
                            Unit.keyLabels[4] = keyHintBytes(21);
                            Unit.keyLabels[5] = keyHintBytes(23);
                            break;

                        case 7:
                            Unit.keyLabels[6] = keyHintBytes(22);
                            Unit.keyLabels[7] = keyHintBytes(14);
                            break;

                        case 8:
                            Unit.keyLabels[8] = keyHintBytes(20);
                            Unit.keyLabels[9] = keyHintBytes(15);
                            break;

                        case 10:
                            // Logo picture, resource 1 of table "i".
                            logoPicture = new ByteDecoder();
                            setResourceTable("i", IMAGE_BLOCKS);
                            byte[] logoBytes = readResource(1);
                            logoPicture.load(logoBytes, 0);
                            closeStream();
                            break;

                        case 12:
                            titlePicture = new ByteDecoder();
                            setResourceTable("i", IMAGE_BLOCKS);
                            byte[] titleBytes = readResource(0);
                            titlePicture.load(titleBytes, 0);
                            closeStream();
                            System.gc();
                            break;

                        case 13:
                            // The sprite table stays open through the sprite steps and is closed
                            // in step 21.
                            openTable("s", 40, SPRITE_BLOCKS);
                            break;

                        case 14:
                            // Loads layout resource 0 and pixels 1 into slot 0; each following
                            // step loads another slot the same way.
                            loadSpriteDefault(0, 0);
                            break;

                        case 15:
                            loadSpriteDefault(8, 17);
                            break;

                        case 16:
                            loadSpriteDefault(12, 2);
                            break;

                        case 17:
                            loadSpriteDefault(10, 5);
                            break;

                        case 18:
                            loadSpriteDefault(6, 37);
                            break;

                        case 19:
                            loadSpriteDefault(36, 36);
                            break;

                        case 21:
                            loadSpriteDefault(4, 8);
                            closeTable();
                            break;

                        case 23:
                            // Needed by layoutList before any list is laid out.
                            scrollBarWidth = sprites[36].getFrameWidth(34, 0);
                            createCursor();
                            panelWidth = screenWidth - 8;
                            targetPanelWidth = screenWidth - 8;
                            break;

                        case 25:
                            // The property need only exist; its value is not read.
                            cheatsAllowed = midlet.getAppProperty("Ingame-Cheats") != null;
                            readLicenseProperties();
                            readAppVersion();
                            // Fragment 9 shows the code digits.
                            setPageText(9, new String(codeBuffer));
                            break;

                        case 26:
                            stateFlags |= 4;
                            updateFrameTime();
                            (introActor = new Unit(190, screenWidth >> 1 << 10, screenHeight >> 1 << 10, 8, -1, 3)).setAnimation(0);
                            // The intro animation starts from its first frame.
                            introActor.restartAnimation();
                            // Step 26 does not advance initStep; continue goes to the loop test,
                            // and the loop ends there.
                            finished = true;
                            continue;
                        }
                        // Steps with no case (9, 11, 20, 22 and 24) only move the counter on.
                        initStep++;
                        updateFrameTime();
                        finished = false;
                    } while(!finished || gameState != 2);
                    // Start-up is done; state 5 decides between the language menu and the intro.
                    setState(5);
                    break;

                case 5:
                    if(chooseLanguage)
                    {
                        // Opens the language screen with the saved language selected.
                        openScreen(2, languageIndex + 1);
                        break;
                    }
                    setState(40);
                    break;

                case 10:
                    updateInput();
                    break;

                case 20:
                    updateGame();
                    break;

                case 40:
                    introActor.runAction();
                    if(--introTicks < 0)
                    {
                        introActor = null;
                        // Slot 8 was loaded in start-up step 21 and is not needed after the intro.
                        releaseSprite(8);
                        System.gc();
                        // Sets up the main menu while the logo shows; setState(41) overrides the
                        // menu state it sets.
                        enterScreen(3, 2, true);
                        splashTicks = 0;
                        setState(41);
                    }
                    break;

                case 41:
                    // The logo shows for 19 ticks before the title.
                    if(++logoTicks > 18)
                    {
                        logoPicture = null;
                        setState(50);
                        restart();
                        updateFrameTime();
                    }
                    break;

                case 50:
                    // The title waits 18 ticks, then for a key with bit 0x20 (row 5, KEY_NUM5).
                    if(++splashTicks > 18 && (frameKeys & 0x20L) != 0L)
                    {
                        titlePicture = null;
                        System.gc();
                        setState(10);
                        // On the first launch, while the trial check passes, scene 29 opens
                        // instead of the main menu.
                        if(firstLaunch && isTrialExpired())
                        {
                            enterScreen(29, 0, true);
                            firstLaunch = false;
                            break;
                        }
                        enterScreen(3, 2, true);
                    }
                    break;

                case 100: 
                    long stepStart = System.currentTimeMillis();
                    // loadLevelStep is called repeatedly for up to 100 ms. The loop stops early once
                    // loadLevelStep changes gameState.
                    while(System.currentTimeMillis() - stepStart < 100L && gameState == 100)
                        loadLevelStep();
                    break;

                case 101: 
                    updateGame();
                    break;

                case 102: 
                    // State 102, set by the quit confirmation, ends the MIDlet.
                    quit();
                    break;
                }
            }
            releaseKeys();
            // Bit 8 holds the loop here until the pause bit is set, then the shake stops.
            if((stateFlags & 8) == 8)
            {
                while((stateFlags & 2) != 2)
                {
                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch(Exception e) { }
                }
                stopShake();
            }
            if(pendingUrl != null)
            {
                // The address is cleared before the request so it is sent once.
                String url = pendingUrl;
                pendingUrl = null;
                try
                {
                    midlet.platformRequest(url);
                    Thread.sleep(500L);
                    // The next pass of the loop quits.
                    exitRequested = true;
                }
                catch(Exception e) { }
            }
            // No repaint once stop() has ended the loop.
            if((stateFlags & 1) == 1)
            {
                repaint();
                serviceRepaints();
            }
        }
    }

 	/**
 	 * Only pauses when no idle limit is in use, since otherwise run()'s idle check pauses.
 	 */
 	public final void hideNotify()
    {
        if(idleTimeout <= 0)
            pause();
    }

 	/**
 	 * Pauses only when bit 4 is set, a pack has loaded, the loop runs, and neither the pause bit
 	 * nor bit 8 is set.
 	 */
 	public static void pause()
    {
        if((stateFlags & 4) == 4 && pauseAllowed)
        {
            if((stateFlags & 1) == 1 && (stateFlags & 2) != 2 && (stateFlags & 8) != 8)
            {
                stateFlags |= 2;
                stopShake();
            }
            return;
        }
    }

 	/**
 	 * Zeroing every bit ends run() on its next loop test.
 	 */
 	public static void stop()
    {
        if((stateFlags & 1) == 1)
            stateFlags = 0;
    }

 	private static void stopShake()
    {
        shaking = false;
        // hudDirty forces a full redraw, so the last shake offset disappears.
        hudDirty = true;
    }

    // Key hint label shown for the given action
    private static byte[] keyHintBytes(int key) {
        // Builds the label for an action number and encodes it; a character outside charSet makes
        // the result null.
        String label;
        switch (key) {
            case 1:
                // Returned as stored, without passing through encodeText.
                return getPageBytes(162);
            case 2:
                // A bracketed digit followed by pages 171 and 166; cases 3 to 6 use pages 167 to
                // 170 the same way.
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
                label = "";
                break;
        }
        return encodeText(label);
    }

    /**
     * Fills target from source starting at offset and returns the offset just past the copied
     * bytes.
     */
    private static int copyBytes(byte[] source, byte[] target, int offset) {
        System.arraycopy(source, offset, target, 0, target.length);
        return offset + target.length;
    }

    /**
     * Puts the version into fragment 0 and the Internal-Version property, after a comma, into
     * fragment 10.
     */
    private static void readAppVersion() {
        String version = null;

        try {
            version = midlet.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            version = null;
        }

        if (version != null) {
            setPageText(0, version.trim());
        }

        String buildVersion;
        if ((buildVersion = midlet.getAppProperty("Internal-Version")) != null) {
            setPageText(10, (new StringBuffer()).append(", ").append(buildVersion.trim()).toString());
        }
    }

    /**
     * One update of the dialog (state 20) or of play (state 101); other states only advance
     * animClock.
     */
    private static void updateGame() {
        ++animClock;
        switch (gameState) {
            case 20:
                // Phase 0 raises dialogScale to 2 and moves to phase 1. Phase 2 lowers it back to 0
                // and then enters state 101. Holding key mask 8192 in phase 0 jumps straight to
                // phase 2 with dialogScale 1.
                switch (dialogPhase) {
                    case 0:
                        if (!isNarration && isHeld(8192L)) {
                            dialogScale = 1;
                            dialogPhase = 2;
                            Unit.dialogSkipped = true;
                        } else if (++dialogScale >= 2) {
                            dialogScale = 2;
                            dialogPhase = 1;
                        }
                        break;
                    case 1:
                        if (isNarration) {
                            // Narration blinks fragments 11 and 16 between their pages and a
                            // blank, three ticks each.
                            if (animClock % 6L < 3L) {
                                setPageBytes(11, 102);
                                setPageBytes(16, 126);
                            } else {
                                setPageText(11, " ");
                                setPageText(16, " ");
                            }
                        }

                        // The skip key works only while more pages remain or Unit.spawnCount is 0
                        // or more.
                        if (!isNarration && isHeld(8192L) && (dialogScroll + dialogLines < listRowCount || Unit.spawnCount >= 0)) {
                            dialogPhase = 2;
                            Unit.dialogSkipped = true;
                            return;
                        }

                        // Advances by one page of dialogLines items; after the last page it starts
                        // closing.
                        if (isHeld(20512L)) {
                            if (dialogScroll + dialogLines < listRowCount) {
                                dialogScroll += dialogLines;
                            } else {
                                dialogPhase = 2;
                                markHudDirty();
                            }

                            // Stops the same press from acting again on the next frames.
                            lockKeys(3);
                        }
                        break;
                    case 2:
                        // The panel shrinks one step per update; at 0 the game resumes.
                        if (--dialogScale <= 0) {
                            dialogPages = null;
                            isNarration = false;
                            setState(101);
                            markHudDirty();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 101:
                ++playTicks;
                // The camera moves before any unit acts.
                updateCamera();
                isUpdating = true;

                int idx;
                for (idx = 0; idx < areaCount; ++idx) {
                    // Type 107 areas are checked for visibility and act only when visible.
                    if (areas[idx] != null && areas[idx].typeCode == 107) {
                        areas[idx].visible = areas[idx].computeVisible();
                        if (areas[idx].visible) {
                            areas[idx].runAction();
                        }
                    }
                }

                // The player is prepared before other units act and runs its action after them.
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
                        // The slot now holds the next unit, so it is checked again.
                        --idx;
                    }
                }

                isUpdating = false;

                // Actors added during the update are queued and inserted afterwards
                for (idx = 0; idx < pendingCount; ++idx) {
                    // Queued units enter now that the pass is over; addActor inserts them because
                    // isUpdating is false.
                    addActor(pendingActors[idx]);
                    pendingActors[idx] = null;
                }

                pendingCount = 0;
                // HUD frame 1 shows while the player uses sprite slot 17.
                boolean heroTransformed = Unit.player.spriteSlot == 17;
                if (heroTransformed) {
                    hudSprites[0].setAnimation(1);
                } else {
                    hudSprites[0].setAnimation(0);
                }

                if (Unit.spawnCount >= 0 && Unit.levelStage == 3) {
                    return;
                }

                // HUD units sit 4 pixels above the bottom of the view.
                int hudY = cameraY + (screenHeight << 10) - 4096;

                for (idx = 0; idx < 9; ++idx) {
                    hudSprites[idx].posX = cameraX;
                    hudSprites[idx].posY = hudY;
                }

                // Places the timer bar. With width 240, x moves 240 - 30 = 210 px right, and y
                // moves up by screenHeight - 10, ending 6 px below the top of the view.
                hudSprites[5].posX += screenWidth - 3 * (10 * screenWidth / 240) << 10;
                hudSprites[5].posY -= screenHeight - 10 * screenWidth / 240 << 10;
                hudSprites[6].posX += screenWidth - 3 * (10 * screenWidth / 240) << 10;
                hudSprites[6].posY -= screenHeight - 10 * screenWidth / 240 << 10;
                if (gameMode == 1 && !Unit.markersPassed) {
                    // Percent of the time used: countdown 450 gives 50.
                    int hudHealth = 100 - countdown * 100 / 900;
                    int hudDelta = (int)(animClock - Unit.lastCreatedTick);
                    // Frames 7 and 8 show on every other pair of ticks when hudHealth is above 75.
                    // They do the same when spriteSlot is 0 and more than 15 ticks have passed since
                    // lastCreatedTick. Otherwise frames 5 and 6 stay.
                    if (Unit.player.spriteSlot != 0 || hudDelta <= 15 || hudDelta % 4 >= 2) {
                        if (hudHealth <= 75 || hudDelta % 4 >= 2) {
                            hudSprites[5].setAnimation(5);
                            hudSprites[6].setAnimation(6);
                            return;
                        }
                    }

                    hudSprites[5].setAnimation(7);
                    hudSprites[6].setAnimation(8);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only states 100 and 101 change limitFrameRate; any other state keeps its current value.
     */
    private static void setState(int state) {
        gameState = state;
        if (state == 100) {
            limitFrameRate = false;
        }

        if (state == 101) {
            limitFrameRate = true;
        }

    }

    /**
     * paint passes true while paused and false for the title. The panel shows page 161 centred
     * when paused, or page 155 above the title picture.
     */
    private static void drawMenu(Graphics g, boolean mainMenu) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        // Non-main menus draw their panel only once splashTicks reaches 18. After that the text
        // blinks 3 frames on, 3 off.
        if (mainMenu || splashTicks >= 18) {
            int pageId = 155;
            if (mainMenu) {
                pageId = 161;
            }

            letterSpacing = -1;
            fontPicture.select(0);
            int lineCount = countLines(pageId, panelWidth);
            // Vertically centred: the screen height minus the text height, halved.
            int menuHeight = screenHeight - (lineHeight * lineCount) >> 1;
            drawPanel(g, 4, !mainMenu ? screenHeight - (lineHeight * lineCount + 5 + titlePicture.height) - 15 : menuHeight, panelWidth, lineHeight * lineCount + 5);
            if (splashTicks % 6 < 3 || mainMenu) {
                if (currentScene == 2) {
                    // On the language screen the paused text comes in the selected row's language.
                    drawBytesWrapped(g, pauseLabels[cursorRow - 1], 4, !mainMenu ? screenHeight - (lineHeight * lineCount + 5 + titlePicture.height) - 15 : menuHeight, panelWidth, lineHeight * lineCount + 5);
                } else {
                    drawPageSlot(g, pageId, 4, !mainMenu ? screenHeight - (lineHeight * lineCount + 5 + titlePicture.height) - 15 : menuHeight, panelWidth, lineHeight * lineCount + 5, 0, 3);
                }
            }
        }

        if (!mainMenu && titlePicture != null) {
            // Title picture centred at the bottom.
            titlePicture.drawFrame(g, (screenWidth - titlePicture.width) >> 1, screenHeight - titlePicture.height);
        }

    }

    private static void drawWorld(Graphics g) {
        // The bottom 20 pixels belong to the HUD.
        g.setClip(0, 0, screenWidth, screenHeight - 20);
        // Example: cameraPixelX 21 starts at column 2 and draws it at x -5.
        int startCol = cameraPixelX >> 3;
        int row = cameraPixelY >> 3;
        int offsetX = cameraPixelX & 7;
        int offsetY = cameraPixelY & 7;
        int screenY = 0;

        // Tiles are 8x8 pixels
        for(; row < mapRows && screenY < screenHeight - 8; screenY += 8) {
            int rowBase = row % mapRows * mapCols;
            int screenX = 0;

            for(int col = startCol; col < mapCols && screenX < screenWidth + 8; screenX += 8) {
                // The cell index also picks the cell's transform in tileTransforms.
                drawTile(g, tileMap[col + rowBase], screenX - offsetX, screenY - offsetY, col + rowBase);
                ++col;
            }

            ++row;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight - 20);
        viewport.drawAll(g);

        // activeObjects is sorted by drawOrder, so later units draw on top.
        for(int i = 0; i < activeCount; ++i) {
            if (activeObjects[i] != null) {
                activeObjects[i].draw(viewport);
            }
        }

        // The companion is drawn only while visible and without bit 256.
        if (player != null && Unit.companionVisible && Unit.companion != null &&
                (Unit.companion.flags & 256) == 0) {
            Unit.companion.draw(viewport);
        }

        if (keyHints) {
            if (Unit.hintUnit != null) {
                // Label position: the marker converted to screen pixels, 3 pixels lower.
                int markerX = Unit.hintMarker.posX - cameraX >> 10;
                int markerY = (Unit.hintMarker.posY - cameraY >> 10) + 4 - 1;
                Unit.hintMarker.draw(viewport);
                letterSpacing = -1;
                fontPicture.select(2);
                // Start and end are both 0, so only the first glyph of the label is drawn, centred
                // (3 is HCENTER | VCENTER).
                drawGlyphs(viewport.graphics, Unit.keyLabels[Unit.hintUnit.stats[3]], markerX, markerY, 0, 0, 3);
            }

            // Bit 256 in flags keeps these units from being drawn here; loadLevel sets it on
            // transformHint.
            if ((Unit.transformHint.flags & 256) == 0) {
                int markerX = Unit.transformHint.posX - cameraX >> 10;
                int markerY = (Unit.transformHint.posY - cameraY >> 10) + 4 - 1;
                Unit.transformHint.draw(viewport);
                letterSpacing = -1;
                fontPicture.select(2);
                drawGlyphs(viewport.graphics, Unit.keyLabels[0], markerX, markerY, 0, 0, 3);
            }
        }

        if (showBonus) {
            letterSpacing = -1;
            fontPicture.select(0);
            int textX = bonusX - cameraX >> 10;
            int textY = (bonusY - cameraY >> 10) + 4;
            String text = "+" + bonusValue + "%";
            drawString(g, text, textX, textY, 1);
            // The text rises one pixel per painted frame and is drawn bonusFrames + 1 times before
            // showBonus clears. Its lifetime therefore follows paint calls, not updates.
            bonusY -= 1024;
            --bonusFrames;
            if (bonusFrames < 0) {
                showBonus = false;
            }
        }

    }

    /**
     * A panel is a box without blinking.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        drawBox(g, x, y, width, height, false);
    }

    // Filled box with a layered border and corner decorations; highlighted boxes blink
    private static void drawBox(Graphics g, int x, int y, int width, int height, boolean highlighted) {
        if (highlighted) {
            // Highlighted boxes take the other colour on ticks 8 to 13 of every 14.
            if (animClock % 14L > 7L) {
                g.setColor(44996);
            } else {
                g.setColor(13391);
            }
        } else {
            g.setColor(13391);
        }

        g.fillRect(x, y, width, height);
        int[] borderColors = new int[]{5664393, 1646120, 6849187, 1646120};

        // Four outlines, each one pixel further out, in the listed colours.
        for(int i = 1; i < borderColors.length + 1; ++i) {
            g.setColor(borderColors[i - 1]);
            g.drawRect(x - i, y - i, width + (i << 1) - 1, height + (i << 1) - 1);
        }

        // Two light vertical lines three pixels outside the left and right edges.
        g.setColor(11318471);
        g.drawLine(x - 3, y - 3, x - 3, y + height + 2);
        g.drawLine(x + width + 2, y - 3, x + width + 2, y + height + 2);
        // Frames 0 to 5 of sprite 2 are placed at the corners and at the middle of the top and
        // bottom edges.
        sprites[2].drawFrame(g, 0, 0, x, y, 0);
        sprites[2].drawFrame(g, 2, 0, x, y + height, 0);
        sprites[2].drawFrame(g, 1, 0, x + width, y, 0);
        sprites[2].drawFrame(g, 3, 0, x + width, y + height, 0);
        sprites[2].drawFrame(g, 4, 0, x + (width >> 1), y, 0);
        sprites[2].drawFrame(g, 5, 0, x + (width >> 1), y + height, 0);
    }

    /**
     * Record layout: languageIndex, the code flag, one byte per code digit, then levelProgress,
     * unlockedLevels and scoreBase as single bytes, five little-endian ints, and the key hints
     * flag. Any reader must use the same order.
     */
    private static void saveState() {
        ByteArrayOutputStream os = null;

        (os = new ByteArrayOutputStream(512)).write(languageIndex);
        // The code flag byte.
        os.write(hasSave ? 1 : 0);

        for(int i = 0; i < codeBuffer.length; ++i) {
            os.write((byte)(codeBuffer[i] - 48));
        }

        os.write(levelProgress);
        os.write(unlockedLevels);
        os.write(Unit.scoreBase);
        writeInt(os, cursorPos);
        writeInt(os, foesBeaten);
        writeInt(os, pendingSpriteCount);
        // A zero placeholder; start-up reads and discards it.
        writeInt(os, 0);
        writeInt(os, savedFlags);
        os.write(keyHints ? 1 : 0);
        // Writes record 1; a failure disables saving and opens the exit message.
        saveState(os);
        // Saving can be slow, so the frame timer restarts.
        updateFrameTime();
    }

    // Little-endian 32-bit value
    private static void writeInt(ByteArrayOutputStream os, int value) {
        // Low byte first: 258 is written as 2, 1, 0, 0.
        os.write(value);
        os.write(value >> 8);
        os.write(value >> 16);
        os.write(value >> 24);
    }

    /**
     * Inverse of writeInt; past the end each read gives -1, which masks to 255.
     */
    private static int readInt(ByteArrayInputStream stream) {
        return stream.read() & 255 | (stream.read() & 255) << 8 | (stream.read() & 255) << 16 | (stream.read() & 255) << 24;
    }

    /**
     * Builds the level from levelBytes: fresh unit lists, a sprite pass and a spawn pass, the
     * split of type 116 units, a restore from currentRecord when one exists, then the per-level
     * resets.
     */
    private static void loadLevel() {
        Unit.enemiesAlerted = false;
        isUpdating = false;

        int idx;
        activeObjects = new Unit[400];
        activeCount = 0;
        pendingActors = new Unit[64];
        pendingCount = 0;
        pickups = new Unit[50];
        pickupCount = 0;
        orbs = new Unit[3];
        orbCount = 0;
        enemies = new Unit[100];
        enemyCount = 0;
        doors = new Unit[50];
        doorCount = 0;
        // Unit.deaths is cleared on every load except a retry.
        if (freshLevel) {
            Unit.deaths = 0;
        }

        freshLevel = true;
        Unit.unitKinds = 0;
        areas = new Unit[100];
        areaCount = 0;
        logs = new Unit[30];
        logCount = 0;
        platforms = new Unit[30];
        platformCount = 0;
        listedTraps = new Unit[30];
        listedTrapCount = 0;
        conveyors = new Unit[10];
        conveyorCount = 0;
        exits = new Unit[50];
        exitCount = 0;
        regionIndices = new int[10];
        regionCount = 0;
        regionMaxX = 0;
        regionMaxY = 0;
        gameMode = 0;
        // The first pass marks sprite slots and loads layouts; the second creates the units.
        loadLevel(false);
        loadLevel(true);

        for(idx = 0; idx < activeCount; ++idx) {
            Unit source;
            // A type 116 unit with stats[6] set spawns a copy carrying its stats 1 to 4, with
            // stats[6] moved into the copy's stats[5].
            if (activeObjects[idx].typeCode == 116 && (source = activeObjects[idx]).stats[6] != 0) {
                Unit copy;
                (copy = new Unit(source.typeCode, source.posX, source.posY, -1, source.drawOrder)).stats[1] = source.stats[1];
                copy.stats[2] = source.stats[2];
                copy.stats[3] = source.stats[3];
                copy.stats[4] = source.stats[4];
                copy.stats[5] = source.stats[6];
                source.stats[6] = 0;
                addActor(copy);
            }
        }

        // The speaker marker is created once and reused across loads.
        if (Unit.speakerMarker == null) {
            (Unit.speakerMarker = new Unit(20, 0, 0, 43, 5, 0)).setAnimation(0);
        }

        // The marker joins every level, kept from drawWorld's hint drawing by bit 256.
        addActor(Unit.speakerMarker);
        Unit.speakerMarker.flags |= 256;
        lastKeyTime = 0L;
        keysPressed = 0L;
        // The record is a list of id and type shorts, low byte first, each followed by the unit's
        // state, whose length loadState returns.
        if (currentRecord != null) {
            byte[] record = currentRecord;
            int offset = 0;
            if (record != null) {
                // Every unit not found in the saved record gets removed
                for(int i = 0; i < activeCount; ++i) {
                    if (activeObjects[i] != null) {
                        // Every unit starts marked dead; a record entry with its id brings it
                        // back.
                        activeObjects[i].isDead = true;
                    }
                }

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
                        // An id not in the level builds a unit of the stored type to read its
                        // state.
                        Unit restored = new Unit(type, 0, 0, 0, 0);
                        offset += restored.loadState(record, offset);
                    }
                }
            }
        }

        // Removes the units no record entry revived.
        for(idx = 0; idx < activeCount; ++idx) {
            if (activeObjects[idx] != null && activeObjects[idx].isDead) {
                removeObject(activeObjects[idx]);
                --idx;
            }
        }

        releasePending = false;
        Unit.markersPassed = false;
        if (gameMode == 1) {
            int farthestX = 0;

            for(idx = 0; idx < activeCount; ++idx) {
                // Rightmost type 100 unit.
                if (activeObjects[idx] != null && activeObjects[idx].typeCode == 100 && activeObjects[idx].posX > farthestX) {
                    farthestX = activeObjects[idx].posX;
                }
            }

            // 8192 is 8 pixels at 1024 units per pixel. All markers count as passed when the farthest
            // type 100 unit is less than 8 pixels to the right of the player. Units at x 0 or less
            // are not counted.
            if (farthestX > 0 && farthestX < player.posX + 8192) {
                Unit.markersPassed = true;
            }
        }

        // Per-level counters restart.
        Unit.nextSpawnId = 1;
        Unit.tickCount = 0;
        if (showItemCount) {
            blinkCounter = 0;
            showItemCount = false;
            itemIconFrame = 0;
        }

        Unit.spawnCount = -1;
        Unit.hoverIndex = -1;
        Unit.hoverSlot = -1;
        Unit.hintUnit = null;
        // Hint markers are made again for every level.
        Unit.hintMarker = new Unit(20, 0, 0, 36, 4);
        (Unit.transformHint = new Unit(20, 0, 0, 36, 4)).setAnimation(0);
        Unit.transformHint.flags |= 256;

        // Belts are laid once all units exist.
        for(idx = 0; idx < conveyorCount; ++idx) {
            conveyors[idx].layBelt();
        }

        // Every unit but the player and type 107 areas starts visible; all of them are then
        // initialized.
        for(idx = 0; idx < activeCount; ++idx) {
            if (activeObjects[idx] != null && activeObjects[idx] != player && activeObjects[idx].typeCode != 107) {
                activeObjects[idx].visible = true;
            }

            activeObjects[idx].initialize();
        }

    }

    /**
     * Adds a unit to activeObjects, kept in ascending draw order, and also files it in the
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
            // During the update pass the unit waits in pendingActors.
            pendingActors[pendingCount++] = unit;
            return true;
        } else {
            int insertAt;
            // Initialized before insertion.
            unit.initialize();
            // Keep the list sorted by draw order
            if (activeCount == 0) {
                activeObjects[0] = unit;
            } else if (activeObjects[activeCount - 1].drawOrder < unit.drawOrder) {
                activeObjects[activeCount] = unit;
            } else {
                // The search stops at the first entry whose drawOrder is not smaller. The bound
                // activeCount - 1 is enough because the branch above showed that the last entry
                // qualifies. With equal values the new unit goes ahead of the existing ones.
                for(insertAt = 0; insertAt < activeCount - 1 && activeObjects[insertAt].drawOrder < unit.drawOrder; ++insertAt) {
                }

                for(int shift = activeCount; shift >= insertAt + 1; --shift) {
                    activeObjects[shift] = activeObjects[shift - 1];
                }

                activeObjects[insertAt] = unit;
            }

            ++activeCount;
            // Also filed in the per-type lists; a full list skips the unit, which stays in
            // activeObjects.
            if (unit.typeCode == 50 || unit.typeCode == 250 || unit.typeCode == 251 || unit.typeCode == 252) {
                if (pickupCount != 50) {
                    pickups[pickupCount++] = unit;
                }
            }

            if (unit.typeCode == 60) {
                if (orbCount != 3) {
                    orbs[orbCount++] = unit;
                }
            }

            if (unit.typeCode >= 98 && unit.typeCode <= 120) {
                if (areaCount != 100) {
                    areas[areaCount++] = unit;
                }
            }

            if (unit.typeCode == 11 || unit.typeCode == 31 || unit.typeCode == 253) {
                if (enemyCount != 100) {
                    enemies[enemyCount++] = unit;
                }
            }

            if (unit.typeCode == 12) {
                if (doorCount != 50) {
                    doors[doorCount++] = unit;
                    ++Unit.unitKinds;
                }
            }

            return true;
        }
    }

	/**
	 * Removes obj from activeObjects by shifting later entries down, then from each list its type
	 * belongs to. Returns false when obj is not active.
	 */
	static boolean removeObject(Unit obj) {
		for (int i = 0; i < activeCount; i++) {
			if (activeObjects[i] == obj) {
				for (i = i + 1; i < activeCount; i++) {
					activeObjects[i - 1] = activeObjects[i];
				}
				activeCount--;
				activeObjects[activeCount] = null;
				if (obj.typeCode == 50 || obj.typeCode == 250 || obj.typeCode == 251 || obj.typeCode == 252) {
					// A spring reference to the removed unit is cleared.
					if (Unit.lastSpring != null && Unit.lastSpring == obj) {
						Unit.lastSpring = null;
					}
					// Type 116 areas following the removed unit lose it.
					for (i = 0; i < areaCount; i++) {
						if (areas[i].typeCode == 116 && obj == areas[i].follower) {
							areas[i].follower = null;
						}
					}
					for (i = 0; i < pickupCount; i++) {
						if (pickups[i] == obj) {
							for (i = i + 1; i < pickupCount; i++) {
								pickups[i - 1] = pickups[i];
							}
							pickupCount--;
							pickups[pickupCount] = null;
							break;
						}
					}
				}
				if (obj.typeCode == 60) {
					for (i = 0; i < orbCount; i++) {
						if (orbs[i] == obj) {
							for (i = i + 1; i < orbCount; i++) {
								orbs[i - 1] = orbs[i];
							}
							orbCount--;
							orbs[orbCount] = null;
							break;
						}
					}
				}
				if (obj.typeCode >= 98 && obj.typeCode <= 120) {
					for (i = 0; i < areaCount; i++) {
						if (areas[i] == obj) {
							for (i = i + 1; i < areaCount; i++) {
								areas[i - 1] = areas[i];
							}
							areaCount--;
							areas[areaCount] = null;
							break;
						}
					}
				}
				// A type 125 removed outside play resets its tile types; trap behaviour 8 also
				// sets tile type 7 at 0 and 0 at 9.
				if (obj.typeCode == 125) {
					obj.setValue(15 + obj.stats[2]);
					if (gameState != 101) {
						if (obj.stats[2] == 8) {
							obj.setTileTypes(0, (byte) 7);
							obj.setTileTypes(9, (byte) 0);
						} else {
							obj.setTileTypes(0, (byte) 0);
						}
					}
				}
				if (obj.typeCode == 11 || obj.typeCode == 31) {
					for (i = 0; i < areaCount; i++) {
						if (obj.typeCode == 31 && areas[i].typeCode == 116 && obj == areas[i].follower) {
							areas[i].follower = null;
						}
					}
					for (i = 0; i < enemyCount; i++) {
						if (enemies[i] == obj) {
							for (i = i + 1; i < enemyCount; i++) {
								enemies[i - 1] = enemies[i];
							}
							enemyCount--;
							enemies[enemyCount] = null;
							break;
						}
					}
				}
				if (obj.typeCode == 12) {
					for (i = 0; i < doorCount; i++) {
						if (doors[i] == obj) {
							for (i = i + 1; i < doorCount; i++) {
								doors[i - 1] = doors[i];
							}
							doorCount--;
							doors[doorCount] = null;
							break;
						}
					}
				}
				// removeFromList gets the count by value, so the caller lowers it.
				if (obj.typeCode == 123) {
					removeFromList(obj, logs, logCount);
					logCount--;
				}
				if (obj.typeCode == 122) {
					removeFromList(obj, platforms, platformCount);
					platformCount--;
				}
				if (obj.typeCode == 125) {
					// only some of these objects were put into the list when loaded
					if (removeFromList(obj, listedTraps, listedTrapCount)) {
						listedTrapCount--;
					}
				}
				if (obj.typeCode == 126) {
					removeFromList(obj, conveyors, conveyorCount);
					conveyorCount--;
				}
				if (obj.typeCode == 121) {
					removeFromList(obj, exits, exitCount);
					exitCount--;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Shifts later entries down over obj and clears the last one; returns whether obj was found.
	 * count is a copy, so the caller must lower its own.
	 */
	private static boolean removeFromList(Unit obj, Unit[] list, int count) {
		for (int i = 0; i < count; i++) {
			if (list[i] == obj) {
				for (i = i + 1; i < count; i++) {
					list[i - 1] = list[i];
				}
				count--;
				list[count] = null;
				return true;
			}
		}
		return false;
	}

	// Reads the object table of levelBytes. Without spawnObjects only the used
	// sprite layers are marked and loaded; with it the objects are created.
	// Tile positions are shifted into fixed point by << 10.
	private static void loadLevel(boolean spawnObjects) {
		// Record layout read below, after the object count at byte 6: type byte, x and y as
		// little-endian shorts (y stored 4 higher), then for types outside 98..120 four more bytes
		// (subtype, sprite slot, an unused byte, draw order) before the type-specific fields.
		short objType, x, y;

		// Bytes 4 and 5 hold mapRepeat and byte 6 the object count, so records start at byte 7.
		int offset = 2;
		offset += 4;
		short objectCount = readUnsignedByte(levelBytes, 6);
		offset += 1;
		Unit obj = null;

		Unit.cellCount = 0;

		if (!spawnObjects) {
			for (int i = 0; i < 48; i++) {
				usedSprites[i] = false;
			}
		}
		// In both modes every case must advance offset by exactly the same number of bytes, so
		// fields are read before the spawnObjects check; a case that skips a read desynchronises
		// every later record and Unit.loadScripts.
		for (int index = 0; index < objectCount; index++) {
			objType = readUnsignedByte(levelBytes, offset++);
			x = readShortLE(levelBytes, offset);
			offset += 2;
			// The stored y is 4 higher than the spawn y.
			y = (short) (readShortLE(levelBytes, offset) - 4);

			offset += 2;
			short subtype, spriteSlot, order = 0;
			if (objType >= 98 && objType <= 120) {
				subtype = 0;
				spriteSlot = -1;
			} else {
				subtype = readUnsignedByte(levelBytes, offset);
				offset++;
				spriteSlot = readUnsignedByte(levelBytes, offset);
				offset++;
				offset++;

				order = readUnsignedByte(levelBytes, offset);
				offset++;

				// The sprite slot must be below 48, the size of the range cleared above and scanned
				// at the end; types 98..120 carry no sprite slot and mark nothing.
				usedSprites[spriteSlot] = true;
			}
			switch (objType) {
				case 0:
					if (!spawnObjects) {
						offset += 2;
						break;
					}
					// The player is built only in the spawn pass; the sprite pass skips its two
					// bytes.
					Unit.player = player = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					if (gameMode != 2) {
						player.dropToFloor();
					}
					// Puts the player three quarters across and in the middle of the playfield,
					// which is the screen minus the 20-pixel HUD.
					cameraX = player.posX - ((3 * screenWidth / 4) << 10);
					cameraY = player.posY - (((screenHeight - 20) / 2) << 10);
					if (cameraX < 0) {
						cameraX = 0;
					}
					if (cameraX > cameraMaxX) {
						cameraX = cameraMaxX;
					}
					if (cameraY < 0) {
						cameraY = 0;
					}
					if (cameraY > cameraMaxY) {
						cameraY = cameraMaxY;
					}
					// Starts on a whole pixel.
					cameraY &= ~0x3ff;
					addActor(player);
					// The first extra byte sets flags bit 0 when it is 1, and the second is the
					// player's starting state.
					if (levelBytes[offset++] == 1) {
						player.flags |= 1;
					}

					Unit.action = 0;
					player.setState(readUnsignedByte(levelBytes, offset++));

					Unit.grabbedSprite = null;
					break;

				case 12:
				case 128:
				case 201:
					if (!spawnObjects) break;

					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					// Subtype passed to setValue.
					obj.setValue(subtype);
					addActor(obj);
					break;

				case 25:
					short thornDamage = readUnsignedByte(levelBytes, offset);
					offset++;
					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.dropToFloor();
					obj.stats[6] = thornDamage;
					addActor(obj);
					break;

				case 31:
					short beastMode = readUnsignedByte(levelBytes, offset);
					offset++;
					short beastKind = readUnsignedByte(levelBytes, offset);
					offset++;
					short beastEnergy = readUnsignedByte(levelBytes, offset);
					offset++;
					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.stats[3] = beastKind;
					obj.stats[6] = beastEnergy;
					// Kind 3 raises the level's beast count.
					if (beastKind == 3) {
						Unit.beastCount++;
					}
					obj.stats[5] = beastMode;
					obj.dropToFloor();
					obj.setValue(subtype + beastMode);
					addActor(obj);
					break;

				case 50:
					short lambMode = readUnsignedByte(levelBytes, offset);
					offset++;
					// lambMode indexes Unit.patrolSpeeds below, so values above 5 are clamped to 5.
					if (lambMode > 5) {
						lambMode = 5;
					}
					short lambRange = readUnsignedByte(levelBytes, offset);
					offset++;
					short lambWait = readUnsignedByte(levelBytes, offset);
					offset++;
					short lambFlee = readUnsignedByte(levelBytes, offset);
					offset++;
					short lambStat11 = readUnsignedByte(levelBytes, offset);
					offset++;
					short lambStat12 = readShortLE(levelBytes, offset);
					offset += 2;
					short lambBonus = readShortLE(levelBytes, offset);
					offset += 2;
					byte lambFacing = (byte) readUnsignedByte(levelBytes, offset);
					offset++;

					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.stats[1] = lambMode;
					obj.dropToFloor();
					// Stored facing plus 1.
					obj.facing = (byte) (lambFacing + 1);
					obj.setState(1);
					obj.stats[5] = obj.posX;
					// lambRange counts 8-pixel steps, e.g. 3 gives posX + 24 << 10 = posX + 24576.
					obj.stats[6] = obj.posX + (lambRange << 3 << 10);
					// Wait and flee counts are scaled by 6, the same factor holdCamera uses for
					// each second.
					obj.stats[7] = lambWait * 6;
					obj.stats[8] = lambFlee * 6;
					obj.stats[9] = obj.posY;
					obj.stats[11] = lambStat11;
					obj.stats[12] = lambStat12;
					obj.stats[17] = lambBonus;
					obj.extendRange();
					obj.stats[2] = Unit.patrolSpeeds[lambMode];
					// The first lamb with mode 5 becomes the focus unit.
					if (Unit.focusUnit == null && lambMode == 5) {
						Unit.focusUnit = obj;
					}
					obj.stats[16] = obj.stats[2];
					addActor(obj);
					break;

				case 51:
					byte monkeyFacing = (byte) readUnsignedByte(levelBytes, offset);
					offset++;
					if (!spawnObjects) break;

					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.setValue(subtype);
					obj.facing = (byte) (monkeyFacing + 1);
					addActor(obj);
					break;

				case 99:
				case 100:
				case 102:
				case 106:
				case 108:
				case 109:
				case 111:
				case 115:
				case 116:
				case 118:
				case 119:
				case 120:
					if (spawnObjects) {
						short extentX = readUnsignedByte(levelBytes, offset);
						offset++;
						short extentY = readUnsignedByte(levelBytes, offset);
						offset++;
						// Type 111 creates no unit; it only counts cells.
						if (objType == 111) {
							Unit.cellCount++;
							break;
						}
						obj = new Unit(objType, x << 10, y << 10, -1, order);
						obj.stats[1] = extentX;
						obj.stats[2] = extentY;
						switch (objType) {
							case 99:
								// Remembers each region's table index and grows the farthest
								// edges.
								regionIndices[regionCount] = index;
								regionCount++;
								if (regionMaxX < (x + extentX) << 10) {
									regionMaxX = (x + extentX) << 10;
								}
								if (regionMaxY < (y + extentY) << 10) {
									regionMaxY = (y + extentY) << 10;
								}
								break;
							case 102:
								obj.stats[3] = readUnsignedByte(levelBytes, offset++);
								break;
							case 106:
								obj.stats[3] = readUnsignedByte(levelBytes, offset++);
								break;
							case 109:
								obj.stats[3] = levelBytes[offset++];
								break;
							case 115:
								obj.stats[3] = readUnsignedByte(levelBytes, offset++);
								break;
							case 116:
								obj.stats[3] = readShortLE(levelBytes, offset);
								offset += 2;
								obj.stats[4] = readUnsignedByte(levelBytes, offset++);
								obj.stats[5] = readShortLE(levelBytes, offset);
								offset += 2;
								obj.stats[6] = readShortLE(levelBytes, offset);
								offset += 2;
								obj.stats[7] = readShortLE(levelBytes, offset);
								offset += 2;
								obj.stats[13] = readUnsignedByte(levelBytes, offset++);
								obj.stats[8] = readUnsignedByte(levelBytes, offset++);
								obj.stats[9] = readUnsignedByte(levelBytes, offset++);
								obj.stats[10] = readUnsignedByte(levelBytes, offset++);
								obj.stats[12] = readUnsignedByte(levelBytes, offset++);
								obj.stats[11] = readUnsignedByte(levelBytes, offset++);
								obj.stats[14] = readUnsignedByte(levelBytes, offset++);
								obj.stats[15] = readUnsignedByte(levelBytes, offset++);
								obj.stats[16] = readUnsignedByte(levelBytes, offset++);
								// These two counts are scaled by 6 like the other timings.
								obj.stats[13] *= 6;
								obj.stats[15] *= 6;
								break;
							case 120:
								obj.stats[4] = readUnsignedByte(levelBytes, offset++);
								break;
							default:
								break;
						}
						addActor(obj);
						break;
					}
					// skip the parameters of the object without creating it
					offset += 2;
					switch (objType) {
						case 102:
						case 106:
						case 109:
						case 115:
						case 120:
							offset++;
							break;
						case 116:
							offset += 18;
							break;
						default:
							break;
					}
					break;

				case 117:
					// Type 117 reads twelve bytes in both passes.
					short moveMode = readUnsignedByte(levelBytes, offset++);
					short moveSpeed = readUnsignedByte(levelBytes, offset++);
					short moveRange = readUnsignedByte(levelBytes, offset++);
					short moveDelay = readShortLE(levelBytes, offset);
					offset += 2;
					short moveMinX = readShortLE(levelBytes, offset);
					offset += 2;
					short moveMaxX = readShortLE(levelBytes, offset);
					offset += 2;
					short movePeriod = readShortLE(levelBytes, offset);
					offset += 2;
					short moveFlags = readUnsignedByte(levelBytes, offset++);
					if (!spawnObjects) break;

					obj = new Unit(objType, x << 10, y << 10, -1, order);
					obj.stats[1] = moveMode;
					obj.stats[2] = moveSpeed;
					obj.stats[3] = moveRange;
					obj.stats[7] = moveDelay;
					obj.stats[4] = moveMinX;
					obj.stats[5] = moveMaxX;
					obj.stats[6] = movePeriod;
					obj.stats[8] = moveFlags;
					obj.setState(0);
					addActor(obj);
					break;

				case 121:
					short exitBase = readUnsignedByte(levelBytes, offset++);
					short exitStep = readUnsignedByte(levelBytes, offset++);
					short exitKind = readUnsignedByte(levelBytes, offset++);
					short exitTarget = readShortLE(levelBytes, offset);
					offset += 2;
					short exitMode = readUnsignedByte(levelBytes, offset++);
					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.stats[1] = exitBase;
					obj.stats[3] = exitStep;
					obj.stats[4] = exitKind;
					obj.stats[6] = exitTarget;
					obj.stats[2] = exitMode;
					obj.stats[12] = 0;
					// Start delay: base 4 and step 2 give 4 + 12 = 16; stats[10] is 1 only when
					// that is 0.
					obj.stats[7] = exitBase + (exitStep * 6);
					obj.stats[10] = (obj.stats[7] == 0) ? 1:0;
					obj.setState(0);
					exits[exitCount++] = obj;
					addActor(obj);
					break;

				case 122:
					short platType = readUnsignedByte(levelBytes, offset++);
					short platTrigger = readShortLE(levelBytes, offset);
					offset += 2;
					short platState = readUnsignedByte(levelBytes, offset++);
					short platBehavior = readUnsignedByte(levelBytes, offset++);
					if (!spawnObjects) break;
					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.snapXLeft();
					obj.snapYDown();
					obj.stats[1] = platState;
					obj.stats[2] = platTrigger;
					obj.stats[3] = platType;
					obj.stats[4] = platBehavior;
					obj.stats[7] = subtype;
					// Raised 4 pixels after snapping.
					obj.posY -= 4096;
					// A state of 1 becomes 2, larger values are multiplied by 6 (3 gives 18), and
					// 0 gives -500.
					if (platState > 0) {
						if (obj.stats[1] == 1) {
							obj.stats[1] = 2;
							obj.stats[9] = 2;
						} else {
							obj.stats[9] = platState * 6;
							obj.stats[1] = platState * 6;
						}
					} else {
						obj.stats[9] = -500;
					}
					if (platBehavior == 1) {
						obj.setState(1);
					} else {
						obj.setState(2);
					}
					addActor(obj);
					platforms[platformCount++] = obj;
					break;

				case 123:
					short logMoving = readUnsignedByte(levelBytes, offset++);
					short logTravel = readShortLE(levelBytes, offset);
					offset += 2;
					short logSpeed = readUnsignedByte(levelBytes, offset++);
					short logDamage = readUnsignedByte(levelBytes, offset++);
					if (!spawnObjects) break;

					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.stats[5] = logMoving == 0 ? 0 : 1;
					obj.stats[7] = 1;
					obj.stats[1] = logTravel;
					obj.stats[3] = logSpeed;
					obj.stats[4] = logDamage;
					if (obj.stats[5] == 1) {
						obj.setState(1);
					} else {
						obj.setState(2);
					}
					addActor(obj);
					logs[logCount++] = obj;
					break;

				case 125:
					short trapListed = readUnsignedByte(levelBytes, offset++);

					short trapBehavior = readUnsignedByte(levelBytes, offset++);
					short trapTrigger = readUnsignedByte(levelBytes, offset++);
					short trapCooldown = readUnsignedByte(levelBytes, offset++);

					if (!spawnObjects) break;

					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.stats[3] = trapListed;
					obj.stats[1] = trapTrigger;

					obj.stats[2] = trapBehavior;
					obj.stats[4] = trapCooldown;

					if (obj.stats[2] == 8) {
						// Behaviour 8 snaps to the nearer cell edge: offsets 0 to 4 go left, 5 to
						// 7 right.
						if ( x % 8 <= 4) {
							obj.snapXLeft();
						} else if (x % 8 > 4) {
							obj.snapXRight();
						}
					}

					// A trigger of 3 gives 18; 0 gives -500.
					if (trapTrigger > 0) {
						obj.stats[5] = trapTrigger * 6;
					} else {
						obj.stats[5] = -500;
					}
					obj.setState(1);
					addActor(obj);

					// Only objects flagged here enter listedTraps, which is why removeObject
					// decrements listedTrapCount only on a successful removal.
					if (trapListed == 1) {
						listedTraps[listedTrapCount++] = obj;
					}
					break;

				case 126:
					short beltSpeed = readUnsignedByte(levelBytes, offset++);
					short beltWidth = readUnsignedByte(levelBytes, offset++);
					short beltAnim = readUnsignedByte(levelBytes, offset++);
					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.dropToFloor();
					obj.snapXLeft();
					obj.stats[1] = beltSpeed;
					obj.stats[2] = beltWidth;
					obj.stats[3] = beltAnim;
					obj.setState(0);
					addActor(obj);
					conveyors[conveyorCount++] = obj;
					break;

				case 203:
					if (!spawnObjects) {
						offset++;
						offset++;
						break;
					}
					offset += 2;
					// Object 203 turns the level into a timed one with 900 ticks.
					gameMode = 1;
					countdown = 15 * 60;
					break;

				case 250:
					short boostTrigger = readUnsignedByte(levelBytes, offset++);
					byte boostEffect = (byte) readUnsignedByte(levelBytes, offset++);
					short boostStrength = readUnsignedByte(levelBytes, offset++);
					if (!spawnObjects) break;
					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.stats[1] = boostTrigger;
					obj.stats[2] = y << 10;
					// Right end of the range in 8-pixel steps: x 100 and trigger 2 give 116 px.
					obj.stats[3] = (x + (boostTrigger << 3)) << 10;
					obj.stats[4] = x << 10;
					obj.stats[8] = boostStrength;
					obj.facing = (byte) (boostEffect + 1);
					obj.setState(1);
					addActor(obj);
					break;

				case 252:
					short composite = readUnsignedByte(levelBytes, offset++);
					short arrowSpeed = readUnsignedByte(levelBytes, offset++);
					short effect = readUnsignedByte(levelBytes, offset++);
					if (!spawnObjects) break;
					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.stats[2] = composite;
					obj.stats[3] = (x + (composite << 3)) << 10;
					obj.stats[4] = x << 10;
					obj.stats[5] = arrowSpeed;
					obj.stats[6] = effect;
					obj.setState(0);
					addActor(obj);
					break;

				case 253:
					if (!spawnObjects) break;
					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.setValue(subtype);
					obj.stats[2] = 1;
					obj.setState(0);
					addActor(obj);
					break;

				default:
					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, x << 10, y << 10, spriteSlot, order);
					obj.setValue(subtype);
					markSpriteTiles(obj);
					addActor(obj);
					break;
			}
		}
		// Scripts follow the object table, so they start at the final offset.
		Unit.loadScripts(spawnObjects, offset);

		// Without spawning, sprite slots 3, 27, 36 and 43 (and 44 when frameDelay is 1) are always
		// forced on, then every flagged slot without a loaded sprite is loaded.
		if (!spawnObjects) {
			if (frameDelay == 1) {
				usedSprites[44] = true;
			}
			usedSprites[3] = true;

			usedSprites[27] = true;
			usedSprites[36] = true;
			usedSprites[43] = true;
			// Only layouts are loaded here; the loading steps load the pixels later.
			openTable("s", 40, SPRITE_BLOCKS);
			for (int i = 0; i < 48; i++) {
				if (usedSprites[i] && sprites[i] == null) {
					loadSprite(spriteResources[i], i, true, false, 0);
				}
			}
			closeTable();
		}
	}

    /**
     * Mark the collision tiles covered by the marker points of the unit's
     * current frame.
     */
    private static void markSpriteTiles(Unit v) {
        Sprite s = sprites[v.spriteSlot];
        short frame = s.sequences[v.animation][v.animStep];
        int id;

        // Slot 19 marks tile type 5, slot 18 type 3 and slot 21 type 1; any other slot marks
        // nothing.
        if (v.spriteSlot == 19) {
            id = 5;
        } else if (v.spriteSlot == 18) {
            id = 3;
        } else if (v.spriteSlot == 21) {
            if (s.pointX[frame] == null) return;
            id = 1;
        } else {
            return;
        }

        if (s.pointX[frame] == null) return;

        for (int i = 0; i < s.pointX[frame].length; i++) {
            // Flags bit 0 mirrors the points in x and bit 1 in y.
            int x = ((v.flags & 1) == 0)
                    ? v.posX + (s.pointX[frame][i] << 10)
                    : v.posX - (s.pointX[frame][i] << 10);
            int y = ((v.flags & 2) == 0)
                    ? v.posY + (s.pointY[frame][i] << 10)
                    : v.posY - (s.pointY[frame][i] << 10);

            // A point outside the map gives -100, which setTileType ignores.
            int mapIndex = getTileIndex(x, y);
            setTileType(mapIndex, (byte) id);
        }
    }


    /*
     * Update camera scrolling and keep the player in view.
     */

    static void updateCamera() {
        // The key in row 13 (bit 8192) opens the in-game menu, scene 12, unless a state timer or a
        // script runs.
        if (isHeld(8192L) && (Unit.stateTimer <= 0) && (Unit.scriptIndex < 0)) {
            returnState = 101;
            enterScreen(12, 1, true);
            lockKeys(3);
            return;
        }
        // With cheats on, the row 1 key refills health to 200 and power to 80, and the row 3 key
        // kills the player.
        if (cheatsAllowed && ((cheatFlags & 1) != 0)) {
            if (isHeld(2L)) {
                Unit.health = 200;
                Unit.power = 80;
            } else if (isHeld(8L)) {
                Unit.killPlayer();
            }
        }
        // A timed level that runs out drops the retry record and the collected items, then kills
        // the player.
        if ((Unit.health > 0) && (gameMode == 1) && (gameState != 20) && !Unit.levelFinished) {
            if (countdown > 0) {
                --countdown;
            } else {
                player.setEnergy(Unit.health);
                player.setAnimation(0);
                currentRecord = null;
                Unit.itemsCollected = 0;
                Unit.coins = 0;
                Unit.killPlayer();
                return;
            }
        }
        int centerX;
        int centerY;
        // During a hold the camera aims at the focus point.
        if (cameraHold > 0) {
            --cameraHold;
            centerX = Unit.focusX;
            centerY = Unit.focusY;
        } else if ((Unit.scriptIndex >= 0) && (Unit.focusX >= 0) && (Unit.focusY >= 0)) {
            centerX = Unit.focusX;
            centerY = Unit.focusY;
        } else {
            // In states 32 and 40 to 42, or 99 saved from one of them, the view aims below the
            // player, otherwise above. The offset is 16 px for sprite slot 0, 20 px otherwise.
            if (((Unit.playerState == 32) || ((40 <= Unit.playerState) && (Unit.playerState <= 42)))
                    || ((Unit.playerState == 99) && ((Unit.savedState == 32) || ((40 <= Unit.savedState) && (Unit.savedState <= 42))))) {
                centerY =
                        (player.posY + (((player.spriteSlot == 0) ? 4 : 5) << 3 >> 1 << 10))
                                - ((GameCanvas.screenHeight - 20) / 2 << 10);
            } else {
                centerY =
                        (player.posY - (((player.spriteSlot == 0) ? 4 : 5) << 3 >> 1 << 10))
                                - ((GameCanvas.screenHeight - 20) / 2 << 10);
            }
            // The player is shown a quarter or three quarters across in timed levels, a third or
            // two thirds otherwise, by the facing bit.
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
        // The target moves at most 32 pixels (0x8000) per update.
        if ((centerX > cameraX) && (centerX - cameraX > 0x8000)) {
            centerX = cameraX + 0x8000;
        }
        if ((centerX < cameraX) && (cameraX - centerX > 0x8000)) {
            centerX = cameraX - 0x8000;
        }
        if (Unit.scriptIndex < 0) {
            // Outside scripts the camera eases: y covers a quarter of the gap and x half, so x 0
            // aiming at 8192 moves to 4096.
            cameraY = ((cameraY << 1) + cameraY + centerY) >> 2;
            cameraX = (cameraX + centerX) >> 1;
        }
        cameraX += velocityX;
        cameraY += velocityY;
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
        // Whole pixels only.
        cameraX &= 0xFFFFFC00;
        cameraY &= 0xFFFFFC00;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // Clamped once more after the bounds and the offset.
        if (cameraX > cameraMaxX - screenWidth) {
            cameraX = cameraMaxX - screenWidth;
        }
        if (cameraY > cameraMaxY - (screenHeight - 20)) {
            cameraY = cameraMaxY - (screenHeight - 20);
        }
        cameraY &= 0xFFFFFC00;
        // Pixel copies used by drawWorld.
        cameraPixelX = cameraX >> 10;
        cameraPixelY = cameraY >> 10;
    }

    /**
     * Reset the player, the frozen flag and the scene slots.
     */
    static void resetView() {
        // Releases the player, unfreezes the menu and empties the scene history.
        if (player != null) {
            player.release();
        }
        isFrozen = false;
        resetArrays();
    }

    /**
     * Holds the camera on its focus point.
     *
     * @param ms hold time (msec).
     */
    static void holdCamera(int ms) {
        // 1000 ms gives 6 ticks; a hold already running is not changed.
        if (cameraHold <= 0) {
            cameraHold = ms * 6 / 1000;
        }
    }

    /**
     * Serialize all objects.
     */
    static byte[] saveUnits() {

        // Each serialize returns the bytes it writes, so the first pass into a 100-byte scratch
        // buffer sums the sizes and the second writes them.
        int size = 0;
        byte[] tmp = new byte[100];
        for (int i = 0; i < activeCount; i++) {
            if (activeObjects[i] != null) {
                size += activeObjects[i].serialize(tmp, 0);
            }
        }
        byte[] data = new byte[size];
        int offset = 0;
        for (int i = 0; i < activeCount; i++) {
            if (activeObjects[i] != null) {
                offset += activeObjects[i].serialize(data, offset);
            }
        }
        return data;
    }

    /**
     * Keeps the level as it stands as the record a retry falls back to, with the counters a retry
     * restores, unless a record is already kept.
     */
    static void fallBack() {
        if (currentRecord == null) {
            currentRecord = saveUnits();
            savedFoesBeaten = foesBeaten;
            savedHitsTaken = hitsTaken;
            Unit.savedState = Unit.beastsBeaten;
        }
    }

    /*
     * Read byte type data from current buffer.
     */

    private static short readUnsignedByte(byte[] data) {
        // Reads at readOffset and moves it on; -1 comes back as 255.
        short value = data[readOffset++];
        if (value < 0) {
            value += 256;
        }
        return value;
    }


    /**
     * Draw one image tile.
     */
    static void drawTile(Graphics g, byte tile, int x, int y, int transformIndex) {
        // Masking lets tile bytes 128..255 index the image table.
        int index = tile & 0xFF;
        // Flags were read from the map header, so only some maps carry per-cell transforms.
        if (tileTransforms != null) {
            // tileTransforms maps transformIndex to the transform used for the 8x8 region.
            g.drawRegion(tileImages[index], 0, 0, 8, 8,
                    tileTransforms[transformIndex], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // Without transforms the tile is drawn as is at its top-left corner.
            g.drawImage(tileImages[index], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 8x8 tile index [collision settings map].
     */
    static int getTileIndex(int x, int y) {
        // Returns -100 outside the map. Example: x 20 px and y 10 px give column 2 and row 1, so
        // the index is mapCols + 2.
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
        // Cells outside the map read as type 1.
        if (index < 0) {
            return 1;
        } else if (index >= tileMap.length) {
            return 1;
        }
        // While bounded, cells outside the bounds read as type 1 too.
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
        // Out-of-range indexes change nothing and return false.
        if (index < 0) {
            return false;
        } else if (index >= tileMap.length) {
            return false;
        }
        // Type 3 stores (3 << 5) | 1, which is 97.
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
        // Collision type at a fixed-point point; points outside the map, or outside the bounds
        // while bounded, give 1.
        int x1 = x >> 10;
        if (isBounded) {
            if ((x1 < boundsLeft) || (x1 > boundsRight)) {
                return 1;
            }
        }
        int y1 = y >> 10;

        byte type;
        if (isBounded) {
            if ((x1 < boundsLeft) || (x1 > boundsRight)) {
                type = 1;
            } else if ((x1 >> 10) < 0) {
                type = 1;
            } else if ((x1 >> 10) >= (mapCols << 3)) {
                type = 1;
            } else {
                int x_index = x1 / 8;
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
        } else if ((x1 >> 10) < 0) {
            type = 1;
        } else if ((x1 >> 10) >= (mapCols << 3)) {
            type = 1;
        } else {
            int x_index = x1 / 8;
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

        return (type >> 5) & 7;
    }

    /**
     * Check if there are no tiles of certain type blocking the way.
     */
    static boolean isPathClear(int x0, int x, int y, boolean solid) {
        // Walks from x0 to x in 8-pixel (0x2000) steps, clamping the last step to x, so even x0 ==
        // x checks one point.
        int tmp = x0;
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
            // Solid mode fails on type 1; the other mode fails when the cell 8 px below is type 0.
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
        // Rectangles are [left, top, right, bottom]; touching edges count as overlap.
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
        // -1 differs from any real count or health, so both parts redraw.
        hudDirty = true;
        lastItemCount = -1;
        lastHealth = -1;
    }

    /**
     * Initialize HUD.
     */
    private static void initHud() {
        // Nine HUD units of type 200 on sprite slot 3.
        for (int i = 0; i < 9; i++)
            hudSprites[i] = new Unit(200, 0, 0, 3, 1);

        hudSprites[0].setAnimation(0);
        hudSprites[2].setAnimation(3);
        hudSprites[3].setAnimation(4);

        hudSprites[1].setAnimation(2);
        hudSprites[5].setAnimation(5);
        hudSprites[6].setAnimation(6);

        hudSprites[0].getBounds();
        // hudBounds is the bounds array of unit 3; entries 1 and 3 are then replaced with the
        // bar's top row and height.
        hudBounds = hudSprites[3].getBounds();
        hudSprites[1].getBounds();

        int pageIndex = sprites[3].firstFrame(2);
        hudBounds[1] = screenHeight - sprites[3].frameTop(pageIndex);
        hudBounds[3] = sprites[3].getFrameHeight(2);
    }

    /**
     * Draw the time bar.
     *
     * @param progress elapsed part of the time in percent.
     */
    private static void drawTimerBar(Tile screen, int progress) {
        // Draws the board, the bar frame, the fill and the cover on top; progress is the percent
        // of the time used.
        int barWidth = sprites[3].getFrameWidth(6, 0);
        int barHeight = sprites[3].getFrameHeight(6);
        int boardX = sprites[3].getFrameWidth(5, 0);
        int boardY = sprites[3].getFrameHeight(5);
        int x = ((hudSprites[5].posX - cameraX) >> 10) - (barWidth >> 1);
        int pageIndex = sprites[3].firstFrame(6);
        int y = ((hudSprites[5].posY - cameraY) >> 10) + 4
                - sprites[3].frameTop(pageIndex);
        drawPanel(screen.graphics, x - ((boardX - barWidth) / 2),
                y - ((boardY - barHeight) / 2), boardX, boardY);
        // Bottom of the board, where drawHud puts the item panel.
        timerBarY = boardY + y - ((boardY - barHeight) / 2);
        screen.graphics.setClip(0, 0, screenWidth, screenHeight);
        hudSprites[5].draw(screen);
        screen.clip(x, y, barWidth, barHeight);
        screen.graphics.setColor(0xC86800);
        // The fill starts progress percent down the bar: with 25 and a 40-pixel bar it starts 10
        // pixels down.
        screen.graphics.fillRect(x, y + ((progress * barHeight) / 100),
                barWidth, barHeight);
        screen.graphics.setClip(0, 0, screenWidth, screenHeight);
        hudSprites[6].draw(screen);
    }

    /**
     * Draw HUD.
     */
    private static void drawHud(Tile screen) {
        // Set at the start, so every part below redraws in full on each call.
        hudDirty = true;
        if (showItemCount) {
            letterSpacing = -1;
            fontPicture.select(0);
            String text = new StringBuffer().append("")
                    .append(Unit.itemsCollected).append(" / ").append(Unit.itemsTotal).toString();
            // The panel is twice the text width.
            int width = GameCanvas.textWidth(
                    GameCanvas.encodeText(text))
                    << 1;

            int y = (lineHeight << 1);
            if ((gameMode == 1) && !Unit.levelFinished) {
                y = timerBarY + 18;
            }
            GameCanvas.drawPanel(screen.graphics, (screenWidth / 2) - (width >> 1), y,
                    width, lineHeight);
            // Text shows on two paints of every four.
            if (((blinkCounter) % 4) < 2) {
                GameCanvas.drawString(screen.graphics, text, screenWidth / 2, y, Graphics.HCENTER);
            }
            --blinkCounter;
            if (blinkCounter < 0) {
                showItemCount = false;
                itemIconFrame = 0;
                markHudDirty();
            }
        }

        screen.graphics.setColor(0x000000);
        // The HUD strip is the bottom 20 pixels.
        screen.graphics.setClip(0, screenHeight - 20,
                screenWidth, 20);
        if (hudDirty) {
            screen.graphics.fillRect(0, screenHeight - 20,
                    screenWidth, 20);
        }

        // Stops after the strip is cleared while a script in phase 3 runs.
        if ((Unit.scriptIndex >= 0) && (Unit.scriptPhase == 3)) {
            return;
        }
        if (hudDirty) {
            int height = sprites[3].getFrameHeight(0);
            screen.clip(0, screenHeight
                            - sprites[3].frameTop(0),
                    screenWidth,
                    height);
            hudSprites[0].draw(screen);
        }
        if (hudDirty || (Unit.health != lastHealth)) {
            // Bar length in pixels: a 100-pixel bar at health 150 shows 75.
            final int healthBar = ((hudBounds[2] - hudBounds[0]) >> 10)
                    * Unit.health / 200;
            final int lastHealthBar = ((hudBounds[2] - hudBounds[0]) >> 10)
                    * lastHealth / 200;

            // Any health above 0 shows at least one pixel.
            final int healthBarShown = (healthBar == 0)
                    && (Unit.health != 0) ? 1 : healthBar;
            final int lastHealthBarShown = (lastHealthBar == 0)
                    && (Unit.health != 0) ? 1 : lastHealthBar;

            if (hudDirty) {
                screen.clip((hudBounds[0] >> 10) + healthBarShown,
                        screenHeight - 20,
                        (hudBounds[2] >> 10) - healthBarShown, 20);
                hudSprites[2].draw(screen);
                screen.clip((hudBounds[0] >> 10), screenHeight - 20,
                        healthBarShown, 20);
                hudSprites[3].draw(screen);
            } else {
                // Without a full redraw only the span between the old and the new length is drawn,
                // full or empty.
                screen.clip((hudBounds[0] >> 10)
                                + Math.min(healthBarShown, lastHealthBarShown),
                        screenHeight - 20,
                        Math.abs(healthBarShown - lastHealthBarShown),
                        20);
                if (healthBarShown > lastHealthBarShown) {
                    hudSprites[3].draw(screen);
                } else {
                    hudSprites[2].draw(screen);
                }
            }
            screen.clip(0, screenHeight - 20, screenWidth,
                    20);
            hudSprites[1].draw(screen);
            lastHealth = Unit.health;
        }
        screen.clip(0, screenHeight - 20, screenWidth,
                20);

        if ((gameMode == 1) && !Unit.levelFinished) {
            drawTimerBar(screen, 100 - ((countdown * 100) / 900));
        }
        letterSpacing = -1;
        fontPicture.select(0);
        if (hudDirty) {
            menuLabelWidth = 0;
            int width = GameCanvas.textWidth(getPageBytes(20));
            menuLabelWidth = drawOptionBar(screen.graphics, 1, 20, width);
        }
        // Blacks out the right label while a script runs or the state timer is between 1 and 11.
        if (((Unit.stateTimer < 12) && (Unit.stateTimer > 0)) || (Unit.scriptIndex >= 0)) {
            screen.graphics.setColor(0);
            screen.graphics.fillRect(screenWidth - menuLabelWidth, screenHeight - 20,
                    menuLabelWidth, 20);
        }
        if ((hudDirty) || (Unit.itemsCollected != lastItemCount) || showItemCount) {
            // Its width fixes the space left for the count.
            byte[] widest = encodeText("10/10");

            int iconHalf = sprites[36].getFrameWidth(24, 0) >> 1;
            int width = textWidth(widest);
            screen.graphics.setColor(0);
            screen.graphics.setClip(0, screenHeight - 20,
                    GameCanvas.screenWidth, 20);
            hudSprites[1].draw(screen);
            // 40 is BOTTOM | RIGHT, so the count ends at the left edge of the right label.
            GameCanvas.drawString(screen.graphics, new StringBuffer().append(Unit.itemsCollected).append("/")
                    .append(Unit.itemsTotal).toString(), GameCanvas.screenWidth - menuLabelWidth, GameCanvas.screenHeight, 40);
            screen.graphics.setClip(0, 0, GameCanvas.screenWidth,
                    GameCanvas.screenHeight);

            final short frameCount = sprites[36].sequenceLengths[24];
            int iconX = GameCanvas.screenWidth - menuLabelWidth - width
                    - iconHalf;
            int iconY = GameCanvas.screenHeight;
            sprites[36].drawFrame(screen.graphics, 24, itemIconFrame,
                    iconX, iconY, 0);
            // The icon animates only while the count panel shows.
            if ((showItemCount) && (++itemIconFrame == frameCount)) {
                itemIconFrame = 0;
            }
            lastItemCount = Unit.itemsCollected;
        }
        hudDirty = false;
    }

    /**
     * The world and the HUD of states 20 and 101.
     */
    private static void renderView(Tile screen) {
        drawWorld(screen.graphics);
        drawHud(screen);
    }

    /**
     * Opens a dialog.
     *
     * @param pages       its page ids.
     * @param target      id of the unit the dialog points at (1000 for none).
     * @param highlighted whether its panel blinks.
     */
    static void openDialog(int[] pages, int target, boolean highlighted) {
        // Opens a dialog panel: lays out the pages, decides narration, sizes the panel and, for a
        // target, moves the panel and places the arrows.
        letterSpacing = -1;
        menuVisible = false;
        setState(20);
        dialogPhase = 0;
        dialogScale = 0;
        dialogPages = pages;
        listAlign = 0;
        // The last argument true skips the scroll bar relayout.
        layoutList(dialogPages, screenWidth - 8 - 4, true);
        dialogScroll = 0;
        dialogY = 4;
        dialogTarget = target;
        dialogHighlighted = highlighted;
        // Fragments 11 and 16 start as pages 102 and 126.
        setPageBytes(11, 102);
        setPageBytes(16, 126);
        isNarration = false;
        if (((126 < pages[0]) && (pages[0] <= 140))
                || ((102 < pages[0]) && (pages[0] <= 113))) {
            isNarration = true;
        }
        if ((dialogTarget == 1000) || isNarration) {
            dialogLines = Math.min(2, listRowCount);
            dialogHeight = (lineHeight * dialogLines) + 4;
        } else {
            dialogLines = Math.min(2, listRowCount);
            dialogHeight
                    = (lineHeight * dialogLines) + 7;
            // A negative unit id or 1000 means no target. Otherwise the menu is lifted so it ends
            // at least 48 px above the target, and dialogY never drops below 4.
            if ((dialogTarget >= 0) && (dialogTarget != 1000)) {
                final int[] r = Unit.findById(dialogTarget).getBounds();
                final int targetX = (((r[2] + r[0]) >> 1) - cameraX) >> 10;
                final int targetY = ((r[1] - cameraY) >> 10) + 4;
                final int topY = targetY - 48 - dialogHeight;
                if (topY > dialogY) {
                    dialogY = topY;
                }
                final int menuY = dialogY + dialogHeight;
                final int midX = GameCanvas.screenWidth >> 1;
                // arrow points between the target and the menu
                for (int i = 0; i < 3; ++i) {
                    final int res = 4;
                    // Each arrow moves a quarter more from the target toward the panel: target x
                    // 40 and middle 88 give 52, 64 and 76.
                    arrowXs[i] = (((res - (i + 1)) * targetX) + ((i + 1) * midX))
                            / res;
                    arrowYs[i] = (((res - (i + 1)) * targetY) + ((i + 1) * menuY))
                            / res;
                }
            }
        }
        heightUnit = dialogHeight / 2;
    }

    /**
     * Fill black bars on top and bottom.
     */
    static void drawLetterbox(Graphics g, int height) {
        // Black bars of height height at the top and bottom; the label needs at least 10 pixels.
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, height);
        g.fillRect(0, screenHeight - height, screenWidth, height);
        if (height < 10) {
            return;
        }
        letterSpacing = -1;
        fontPicture.select(0);
        if (!isNarration) {
            int width = textWidth(getPageBytes(158));
            drawOptionBar(g, 1, 158, width);
        }
    }

    /**
     * Free memory before the current scene is set up.
     */
    private static void resetState() {
        // Every level number takes the same path: collect garbage and reset the frame timer.
        switch (currentLevel) {
            case 0:
            case 1:
            case 5:
                collectGarbage();
                gcCounter = -1;
                break;
            case 2:
            case 3:
            case 4:
                collectGarbage();
                gcCounter = -1;
                break;
            case 6:
                collectGarbage();
                gcCounter = -1;
                break;
            case 7:
                collectGarbage();
                gcCounter = -1;
                break;
            case 8:
            case 9:
                collectGarbage();
                gcCounter = -1;
                break;
            default:
                collectGarbage();
                gcCounter = -1;
                break;
        }
        updateFrameTime();
    }

    /**
     * Collects garbage and resets the frame timer so the pause is not counted as idle time.
     */
    static void restart() {
        collectGarbage();
        updateFrameTime();
    }

    /**
     * Runs once until collectGarbage clears gcDone.
     */
    private static void resetOnce() {
        if (gcDone) return;
        collectGarbage();
        updateFrameTime();
        gcDone = true;
    }

    /**
     * Clearing gcDone lets the next resetOnce run again.
     */
    private static void collectGarbage() {
        System.gc();
        gcCounter = -1;
        gcDone = false;
    }

    /**
     * Create cursor sprite.
     */
    private static void createCursor() {
        // Centred cursor unit on sprite slot 37.
        cursorSprite = new Unit(190, screenWidth >> 1 << 10,
                screenHeight >> 1 << 10,
                37, -1, 3);
        cursorSprite.setAnimation(0);
        // Starts facing the other way; enterScreen flips it again on each screen change.
        if ((cursorSprite.flags & 1) == 0) {
            cursorSprite.flags |= 1;
            cursorDirection = 1;
        } else {
            cursorDirection = -1;
        }
        wobbleTurned = false;
        updateFrameTime();
    }

    /**
     * The top strip takes the colour flat for the height of sprite 5's frame, and a gradient fills
     * the rest.
     */
    private static void drawBackground(Graphics g) {
        int sy = sprites[5].getFrameHeight(0);
        int color = 0x7A8A91;
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, sy);
        fillGradient(g, sy, screenWidth, screenHeight - (sy), color);
        sprites[5].drawPart(g, 0, screenWidth >> 1, 0, 0);
    }

    /**
     * Scene 15 is black, scene 16 dark grey, and every other scene has the normal background.
     */
    private static void drawScene(Graphics g) {
        viewport.setGraphics(g);
        viewport.clip(0, 0, screenWidth, screenHeight);
        if (currentScene == 15) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else if (currentScene == 16) {
            g.setColor(0x444444);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            drawBackground(viewport.graphics);
        }
    }

    /**
     * Starts the screen shake that run() plays for shakeTime ms.
     */
    static void startShake() {
        // A shake already running is left as it is.
        if (shaking) {
            return;
        }
        shakeX = 2;
        shakeY = 2;
        shakeDuration = 1000;
        shakeTime = 1000;
        shaking = true;
    }

    /**
     * Fills the screen, then leaves the colour black.
     */
    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
    }

    /**
     * Clears held and per-frame keys; new presses waiting in newKeys stay.
     */
    public static void resetCounters() {
        keysPressed = 0L;
        frameKeys = 0L;
    }

    /**
     * Forgets the current scene, its cursor and the whole history.
     */
    private static void resetArrays() {
        cursorRow = -1;
        currentScene = -1;
        for (int i = 0; i < 3; ++i) {
            rowStack[i] = -1;
            sceneStack[i] = -1;
        }
    }


    /**
     * Shifts right, dropping the oldest entry: [a, b, c] pushed with d gives [d, a, b].
     */
    private static void pushFront(int i, int[] s) {
        for (int j = s.length - 1; j-- > 0; s[j + 1] = s[j]) ;
        s[0] = i;
    }

    /**
     * Shifts left, keeping the last value in the last place. A negative popped value returns 3, so
     * an empty history leads back to scene 3.
     */
    private static int popFront(int[] s) {
        int i = s[0];
        for (int j = 0; j < s.length - 1; ++j) {
            s[j] = s[j + 1];
        }
        if (i < 0) {
            return 3;
        }
        return i;
    }


    /**
     * Enters scene and keeps the old one in the history.
     */
    private static void openScreen(int scene, int row) {
        enterScreen(scene, row, true);
    }


    /**
     * Switches the menu to scene and puts the cursor on row. With keepParam true, the old scene
     * and cursor row are first pushed onto sceneStack and rowStack. Every entry flips the
     * cursor sprite, so the selected-row wobble alternates direction.
     */
    public static void enterScreen(int scene, int row, boolean keepParam) {
        // 커서 스프라이트 좌우 반전과 스크롤 방향 전환
        if ((cursorSprite.flags & 1) == 0) {
            // Flips the cursor and its wobble direction each time a screen opens.
            cursorSprite.flags |= 1;
            cursorDirection = 1;
        } else {
            cursorSprite.flags &= ~1;
            cursorDirection = -1;
        }
        wobbleTurned = false;
        cursorSprite.setAnimation(0);
        cursorSprite.restartAnimation();
        flashUp = 0;
        flashDown = 0;

        // This check must run before currentScene is overwritten, because it tests the scene being
        // left. Leaving scene 16 releases sprite 31.
        if (currentScene == 16 && sprites[31] != null) {
            // Sprite 31 belongs to scene 16 and is released when it closes.
            releaseSprite(31);
        }

        // 이전 장면 번호와 커서 행을 보관
        if (keepParam) {
            pushFront(currentScene, sceneStack);
        }
        currentScene = scene;
        if (keepParam) {
            pushFront(cursorRow, rowStack);
        }
        cursorRow = row;

        if (scene == 7) {
            cursorRow = 2;
        }
        // Layout of menuRows: entry 0 is the description page, entries 1 to length-3 are menu
        // rows, and the last two are the left and right soft keys. The switch and the count below
        // both depend on this assignment coming first.
        menuRows = layoutTable[currentScene];
        listScroll = 0;
        listRowCount = 0;
        setState(10);
        letterSpacing = -1;
        fontPicture.select(0);
        rowGap = 0;
        // Rows that fit on screen: with height 320 and line height 12, (320 - 45 - 40) / 18 - 2
        // gives 11.
        int numberH = (screenHeight - (25 + 20 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / (lineHeight + 6 * screenHeight / 320) - 2;
        visibleSlots = numberH;
        if (numberH < 2) {
            visibleSlots = 2;
        }
        // Scene 7 moves two rows at a time, so it needs an even count and a gap.
        if (currentScene == 7 && visibleSlots % 2 != 0) {
            visibleSlots--;
            rowGap = lineHeight + 6 * screenHeight / 320;
        }
        switch (scene) {
            case 6:
                if (unlockedRows == null) {
                    unlockedRows = new byte[menuRows.length];
                }
                // Rows 1 to unlockedLevels get 1, and the rest get 0. In drawMenu the left soft key
                // shows only when the cursor row holds 1.
                for (int levelRow = 1; levelRow < menuRows.length - 2; levelRow++) {
                    // Rows 1 to unlockedLevels get 1.
                    if (levelRow - 1 <= unlockedLevels - 1) {
                        unlockedRows[levelRow] = 1;
                    } else {
                        unlockedRows[levelRow] = 0;
                    }
                }
                break;
            case 3:
                isFrozen = false;
                // These edits change layoutTable itself, so they persist. Because menuRows points
                // at the same array, the visibility count below already sees them.
                if (levelProgress != 0) {
                    // Row 1 shows once a story level is reached.
                    layoutTable[3][1] &= ~0x10000;
                } else {
                    layoutTable[3][1] |= 0x10000;
                }
                if (hasInfoUrl) {
                    layoutTable[3][6] &= ~0x10000;
                } else {
                    layoutTable[3][6] |= 0x10000;
                }
                break;
            case 7:
                // Row 4 of scene 7 is hidden unless languageEntries has more than one entry.
                if (languageEntries.length > 1) {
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
                listAlign = 1;
                break;
            case 29:
                listAlign = 1;
                if (hasSave) {
                    // With hasSave, page 143 shows, and the reveal runs over page 142 when the
                    // text needs a scroll bar, or over 143 otherwise.
                    showPage(143);

                    if (hasScrollBar) {
                        startScroll(142);
                    } else {
                        startScroll(143);
                    }

                    // While revealing stays set in scene 29, updateInput ignores all keys.
                    revealing = true;
                } else {
                    showPage(145);

                    startScroll(142);
                    revealing = true;
                }
                break;
            case 16:
                layoutList(endingPages, targetPanelWidth, false);
                listAlign = 1;
                break;
            case 30:
                listAlign = 1;
                showPage(144);
                break;
            default:
                listAlign = 0;
                break;
        }

        // 보이는 행 수와 첫 번째 활성 행 계산
        visibleRows = 0;
        firstVisibleRow = -1;
        // Only menu rows are counted, never the description or the soft-key entries.
        // firstVisibleRow stays -1 when every row is hidden.
        for (int tmpIndex = 1; tmpIndex <= menuRows.length - 3; tmpIndex++) {
            // Hidden rows are skipped.
            if ((menuRows[tmpIndex] & 0x10000) != 0) {
                continue;
            }
            if (firstVisibleRow == -1) {
                firstVisibleRow = tmpIndex;
            }

            visibleRows++;
        }
        wobbleOffset = 0;
    }


    /**
     * Returns a negative lift when fewer than five lines fit and 0 otherwise. Height 100 with line
     * height 12 gives (43 / 12 - 5) * 6, which is -12.
     */
    private static int computeLeadIndent() {
        int indent = ((screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight - 5) * lineHeight / 2;
        return indent > 0 ? 0 : indent;
    }

    private static void drawStats(Graphics g) {
        if (currentScene == 14) {
            letterSpacing = -1;
            fontPicture.select(1);
            // The first line starts lower when more than five lines fit, and higher, by the
            // negative indent, when fewer fit.
            int y = 25 + lineHeight + ((screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight - 5) * lineHeight / 2;
            StringBuffer result = new StringBuffer().append(getPageText(86)).append(" : ");
            // elapsedTicks / 6 seconds. Example: 22326 ticks is 3721 s, shown as 01:02:01.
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
                text = "";
            }

            drawString(g, result.append(text).toString(), screenWidth >> 1, y, 1);
            y += lineHeight;
            drawString(g, new StringBuffer().append(getPageText(85)).append(" : ").append(continues).toString(), screenWidth >> 1, y, 1);
            y += lineHeight;
            drawString(g, new StringBuffer().append(getPageText(83)).append(" : ").append(Unit.shownBeastsBeaten).append(" / ").append(Unit.beastCount).toString(), screenWidth >> 1, y, 1);
            y += lineHeight;
            drawString(g, new StringBuffer().append(getPageText(87)).append(" : ").append(hitsTaken).toString(), screenWidth >> 1, y, 1);
            y += lineHeight;
            drawString(g, new StringBuffer().append(getPageText(84)).append(" : ").append(foesBeaten).toString(), screenWidth >> 1, y, 1);
        }
    }

    // 선택된 행 뒤에 커서 스프라이트를 그림 (좌표는 10비트 고정소수점)
    private static void drawCursor(Graphics g, int y) {
        // Puts the cursor behind row y, centred.
        g.setClip(0, 0, screenWidth, screenHeight);
        cursorSprite.posX = screenWidth >> 1 << 10;
        cursorSprite.posY = y + (lineHeight >> 1) << 10;
        viewport.setGraphics(g);
        viewport.clip(0, 0, screenWidth, screenHeight);
        cursorSprite.draw(viewport);
    }

    /**
     * Draws the menu scene: description panel, visible rows with the selection effects, list or
     * reveal, stats, soft key bars and scroll arrows.
     */
    private static void drawMenu(Graphics g) {
        drawScene(g);

        int y = 25;
        int arrowOffset = 0;
        clearLetterSpacing();
        selectFontStyle(2);
        int descriptionRowId = menuRows[0] & ~0x10000;
        int descLines = 0;
        // A timed level that ran out shows page 149 in scene 15.
        if (currentScene == 15 && gameMode == 1 && countdown <= 0) {
            descriptionRowId = 149;
        }
        // 146 marks a scene without description.
        if (descriptionRowId != 146) {
            descLines = countLines(descriptionRowId, panelWidth - (10 * screenHeight / 240 << 1));
            if (currentScene == 10 || currentScene == 17 || currentScene == 15 || currentScene == 31 || currentScene == 4) {
                // These scenes centre the description and the rows vertically.
                y = (screenHeight - 10 - (descLines + visibleRows) * (lineHeight + 6 * screenHeight / 320)) / 2;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            int boxHeight;
            if (currentScene == 22 || currentScene == 23 || currentScene == 24 || currentScene == 25 || currentScene == 26 || currentScene == 27 || currentScene == 28 || currentScene == 14) {
                if (currentScene == 14) {
                    int slotCount = (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight;
                    if (slotCount <= 5) {
                        slotCount = 5;
                    }
                    boxHeight = (slotCount + descLines) * lineHeight + 6 * screenHeight / 320 - 4;
                } else {
                    boxHeight = ((screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight + descLines) * lineHeight + 6 * screenHeight / 320 - 2 + sprites[36].getFrameHeight(10);
                }
            } else {
                boxHeight = ((screenHeight - (25 + 20 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / (lineHeight + 6 * screenHeight / 320) - 2 + 2 + descLines) * (lineHeight + 6 * screenHeight / 320) - 2;
                if (currentScene == 10 || currentScene == 31 || currentScene == 15 || currentScene == 17 || currentScene == 4) {
                    boxHeight = (visibleRows + descLines) * (lineHeight + 6 * screenHeight / 320) - 4;
                }
            }
            drawPanel(g, 4, y + 2 + (currentScene == 14 ? computeLeadIndent() : 0), panelWidth, boxHeight);
            if (currentScene == 10 || currentScene == 17 || currentScene == 4 || currentScene == 15 || currentScene == 31) {
                int width = panelWidth - (10 * screenHeight / 240 << 1);
                int left = 4 + 10 * screenHeight / 240;
                drawPageSlot(g, descriptionRowId, left, y, width, descLines * lineHeight + 5, 0, 3);
            } else if (currentScene == 14) {
                int width = panelWidth;
                drawBytesWrapped(g, encodeText(decodeText(getPageBytes(descriptionRowId)).toUpperCase()), 4, y + (currentScene == 14 ? computeLeadIndent() : 0), width, descLines * lineHeight + 5);
            } else if (currentScene != 2) {
                int width = panelWidth - (10 * screenHeight / 240 << 1);
                int left = 4 + 10 * screenHeight / 240;
                drawBytesWrapped(g, encodeText(decodeText(getPageBytes(descriptionRowId)).toUpperCase()), left, y + (currentScene == 14 ? computeLeadIndent() : 0), width, descLines * lineHeight + 5);
            }
        }
        // The rows start below the description.
        y += descLines * lineHeight + 6 * screenHeight / 320 + rowGap / 2;
        if (currentScene == 10 || currentScene == 31 || currentScene == 15 || currentScene == 17 || currentScene == 4) {
            y -= 2;
        } else {
            y += sprites[36].getFrameHeight(10) + 6 * screenHeight / 320;

            if (visibleSlots > visibleRows) {
                y += ((visibleSlots - visibleRows) * (lineHeight + 6 * screenHeight / 320) - 2) / 2;
            }
        }
        // 커서가 화면 안에 오도록 첫 표시 행을 정함
        firstRow = 1;
        // With more rows than slots the window follows the cursor. With 5 slots, 10 rows and the
        // cursor on 6, it starts at 4; with the cursor on 9 it starts at 6, showing 6 to 10.
        if (visibleRows > visibleSlots) {
            int visibleHalf = visibleSlots >> 1;

            // An even count above 2 leaves one more row below the cursor than above.
            if (visibleSlots > 2 && visibleSlots % 2 == 0) visibleHalf--;

            int aboveCursor = 0;
            int countPrev = 0;
            int countNext = 0;
            int item = firstVisibleRow;
            for (int idx = item; idx < menuRows.length - 2; idx++) {
                if ((menuRows[idx] & 0x10000) != 0) {
                    // Hidden rows close above the cursor widen the window.
                    if (idx < cursorRow && idx >= cursorRow - visibleHalf) aboveCursor++;
                } else {
                    if (idx < cursorRow) countPrev++;
                    else if (idx > cursorRow) countNext++;
                    if (firstVisibleRow == -1) firstVisibleRow = idx;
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
        int drawnRows = 0;
        for (int j = firstRow; j < menuRows.length - 2 && drawnRows < visibleSlots; j++) {
            int v = menuRows[j];
            if ((v & 0x10000) != 0) {
                continue;
            }
            drawnRows++;
            if (cursorRow == j) {
                clearLetterSpacing();
                selectFontStyle(1);
            } else {
                clearLetterSpacing();
                selectFontStyle(0);
            }
            if (cursorRow == j) {
                // 선택된 행 글자를 좌우로 흔드는 이동량
                int rightLimit = (sprites[37].getFrameWidth(0, 5) - measurePage(v)) / 2;
                // The shift grows by 7 px per 240 of width until the limit, then falls back by
                // half that step while above three quarters of it.
                if (wobbleOffset < rightLimit * screenWidth / 240 && !wobbleTurned) {
                    wobbleOffset += 7 * screenWidth / 240;
                } else {
                    wobbleTurned = true;
                }
                if (wobbleTurned && wobbleOffset > 3 * rightLimit * screenWidth / 240 / 4) {
                    wobbleOffset -= 7 * screenWidth / 240 / 2;
                }
                if (currentScene == 7) {
                    if (languageEntries.length > 1) {
                        drawCursor(g, y);
                    }
                    drawPage(g, v, screenWidth >> 1, y, 1);
                    if (currentScene == 7 && cursorRow != 4) {
                        int arrowY = y + (lineHeight >> 1);
                        // Highlights an arrow for one paint after the key, then arrowDir goes back
                        // to 0.
                        int id = arrowDir == -1 ? 30 : 29;
                        sprites[36].drawFrame(g, id, 0, 10 * screenHeight / 240 + 8 * screenWidth / 240, arrowY, 0);
                        id = arrowDir == 1 ? 32 : 31;
                        int rightArrowX = screenWidth - (10 * screenHeight / 240 + 8 * screenWidth / 240) - sprites[36].getFrameWidth(32, 0);
                        sprites[36].drawFrame(g, id, 0, rightArrowX, arrowY, 0);
                        arrowDir = 0;
                    }
                } else if (currentScene == 6) {
                    drawCursor(g, y);
                    // In scene 6, rows past unlockedLevels carry the frame 19 icon and have 0 in
                    // unlockedRows.
                    if (unlockedLevels + 1 <= j) {
                        sprites[36].drawFrame(g, 19, 0, 4, y + (lineHeight >> 1), 0);
                    }
                    drawPage(g, v, screenWidth + cursorDirection * wobbleOffset >> 1, y, 1);
                } else {
                    drawCursor(g, y);
                    if (currentScene == 2) {
                        // In scene 2, row j shows language languageEntries[j - 1], and its soft-key
                        // labels come from the same index.
                        drawText(g, languageNames[languagePacks[languageEntries[j - 1]]], screenWidth + cursorDirection * wobbleOffset >> 1, y, 1);
                    } else {
                        drawPage(g, v, screenWidth + cursorDirection * wobbleOffset >> 1, y, 1);
                    }
                }
            } else if (currentScene == 6) {
                if (unlockedLevels + 1 <= j) {
                    sprites[36].drawFrame(g, 19, 0, 4, y + (lineHeight >> 1), 0);
                }
                drawPage(g, v, screenWidth >> 1, y, 1);
            } else {
                if (currentScene == 7) {
                    // Scene 7 draws odd rows in style 2, a little lower.
                    if (j % 2 == 1) {
                        clearLetterSpacing();
                        selectFontStyle(2);
                        arrowOffset = 4 * screenHeight / 320;
                    } else {
                        if (j == 4) {
                            clearLetterSpacing();
                            selectFontStyle(2);
                        } else {
                            clearLetterSpacing();
                            selectFontStyle(0);
                        }
                        arrowOffset = 0;
                    }
                }
                if (currentScene == 2) {
                    drawText(g, languageNames[languagePacks[languageEntries[j - 1]]], screenWidth >> 1, y + arrowOffset, 1);
                } else {
                    drawPage(g, v, screenWidth >> 1, y + arrowOffset, 1);
                }
            }
            if (currentScene == 6) {
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            y += lineHeight + 6 * screenHeight / 320;
        }
        clearLetterSpacing();
        selectFontStyle(0);

        if (listRowCount > 0) {
            // A list advances its reveal every paint.
            advanceScroll();
            if (currentScene == 29 && isScrolling()) {
                // Scene 29 reveals the text in a box of the lines that fit.
                int numVisible = listRowCount < (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight ? listRowCount : (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight;

                drawBox(g, 4, 25 + lineHeight + 6 * screenHeight / 320, targetPanelWidth, numVisible * lineHeight, false);
                drawScrollPage(g, 25 + lineHeight + 6 * screenHeight / 320, targetPanelWidth, lineHeight * ((screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight));
            } else {
                drawList(g);
            }
        }
        drawStats(g);

        g.setClip(0, 0, screenWidth, screenHeight);

        if (currentScene == 29 && isScrolling()) {
            return;
        }

        // Pages 78, 79, 80 or 81 label the soft keys, chosen per scene.
        int leftPage = -1;
        int rightPage = -1;
        int labelWidth = 0;

        // 마지막 두 칸은 좌우 소프트키 항목
        int softKeyRow = menuRows.length - 2;
        // In scene 6, the left key is hidden on rows whose unlockedRows entry is 0.
        if (menuRows[softKeyRow] != 146 && (currentScene != 6 || unlockedRows[cursorRow] != 0)) {
            if (currentScene == 29 || currentScene == 30 || currentScene == 14 || currentScene == 16) {
                leftPage = 81;
            } else {
                leftPage = 78;
            }

            if (currentScene == 2) {
                // The language screen shows labels in the selected row's language.
                labelWidth = textWidth(leftLabels[cursorRow - 1]);
            } else {
                labelWidth = textWidth(getPageBytes(leftPage));
            }
        }
        if (leftPage != -1) {
            drawOptionBar(g, 0, leftPage, labelWidth);
        }
        if (menuRows[softKeyRow + 1] != 146) {
            if (currentScene == 14) {
                rightPage = 82;
            } else if (currentScene == 4 || currentScene == 17 || currentScene == 18 || currentScene == 10 || currentScene == 31) {
                rightPage = 79;
            } else {
                rightPage = 80;
            }
            if (currentScene == 2) {
                labelWidth = textWidth(rightLabels[cursorRow - 1]);
            } else {
                labelWidth = textWidth(getPageBytes(rightPage));
            }
        }
        if (rightPage != -1) {
            drawOptionBar(g, 1, rightPage, labelWidth);
        }
        // Scroll arrows only when the rows do not fit.
        if (visibleRows > visibleSlots) {
            drawScrollArrows(g);
        }
    }

    // 목록 위아래 스크롤 화살표
    private static void drawScrollArrows(Graphics g) {
        // Up and down arrow frames 10 and 12, with highlights 11 and 13 after a move.
        int o = rowGap / 2;
        viewport.setGraphics(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        letterSpacing = -1;
        fontPicture.select(1);
        sprites[36].drawFrame(viewport.graphics, 10, 0, screenWidth >> 1, 25 + lineHeight + 6 * screenHeight / 320 + 3 + sprites[36].getFrameHeight(10) + o, 0);
        sprites[36].drawFrame(viewport.graphics, 12, 0, screenWidth >> 1, 25 + (visibleSlots + 1) * (lineHeight + 6 * screenHeight / 320) + -1 * (6 * screenHeight / 320) + 3 + sprites[36].getFrameHeight(12) + o, 0);
        // flashUp and flashDown are set to 2 by each cursor move, so the highlighted arrow
        // shows for two draws.
        if (flashUp > 0) {
            sprites[36].drawFrame(viewport.graphics, 11, 0, screenWidth >> 1, 25 + lineHeight + 6 * screenHeight / 320 + 3 + sprites[36].getFrameHeight(11) + o, 0);
            flashUp--;
        }

        if (flashDown > 0) {
            sprites[36].drawFrame(viewport.graphics, 13, 0, screenWidth >> 1, 25 + (visibleSlots + 1) * (lineHeight + 6 * screenHeight / 320) + -1 * (6 * screenHeight / 320) + 3 + sprites[36].getFrameHeight(12) + o, 0);
            flashDown--;
        }
    }

    /**
     * Key bits come from frameKeys. Up is 0x20004, down 0x40100, the left soft key 0x1000 and
     * the right soft key 0x2000. keysPressed is also checked for list scrolling.
     */
    private static void updateInput() {
        if (currentScene == 29 && revealing) {
            return;
        }

        // With bit 1 of cheatFlags set, key 8 pressed without key 2 moves beastsBeaten into
        // shownBeastsBeaten, sets the counters and opens scene 3.
        if (cheatsAllowed && (cheatFlags & 1) != 0 && !isHeld(2L) && isHeld(8L)) {
            Unit.shownBeastsBeaten = Unit.beastsBeaten;
            Unit.beastsBeaten = 0;

            unlockedLevels = 7;
            levelProgress = 6;

            enterScreen(3, 1, true);
            return;
        }
        // Counts menu ticks for the blinks.
        animClock += 1L;

        if (currentScene != 15 && currentScene != 16) {
            // The last slot of gameObjects is not updated.
            for (int l = 0; l < gameObjects.length - 1; l++) {
                if (gameObjects[l] != null) {
                    gameObjects[l].updateUnit();
                }
            }
        }
        // In scene 15, keys are ignored while deathPause runs from 1 to 12. After that it becomes
        // -1.
        if (currentScene == 15 && Unit.deathPause < 12 && Unit.deathPause > 0) {
            if (++Unit.deathPause == 12) {
                Unit.deathPause = -1;
            }
            return;
        }
        if ((cheatFlags & 2) != 0) {
            // Typing the second code clears both flags.
            cheatFlags &= ~3;
        }
        if (visibleRows > 0) {
            cursorSprite.runAction();
            int nstep = 1;
            if (currentScene == 7) {
                nstep = 2;
            }

            // Up wraps from the first row to the last, skipping hidden rows; visibleRows > 0 keeps
            // the loop from running forever.
            if ((frameKeys & 0x20004L) != 0L) {
                // 위로 이동, 숨겨진 행은 건너뜀
                do {
                    cursorRow -= nstep;
                    if (cursorRow <= 0) {
                        cursorRow = menuRows.length - 3;
                    }
                } while ((menuRows[cursorRow] & 0x10000) != 0);

                if ((cursorSprite.flags & 1) == 0) {
                    cursorSprite.flags |= 1;
                    cursorDirection = 1;
                } else {
                    cursorSprite.flags &= ~1;
                    cursorDirection = -1;
                }
                wobbleTurned = false;

                cursorSprite.setAnimation(0);
                cursorSprite.restartAnimation();
                wobbleOffset = 0;
                flashUp = 2;
            } else if ((frameKeys & 0x40100L) != 0L) {
                // 아래로 이동, 숨겨진 행은 건너뜀
                do {
                    // Down wraps to row nstep.
                    cursorRow += nstep;
                    if (cursorRow > menuRows.length - 3) {
                        cursorRow = nstep;
                    }
                } while ((menuRows[cursorRow] & 0x10000) != 0);

                if ((cursorSprite.flags & 1) == 0) {
                    cursorSprite.flags |= 1;
                    cursorDirection = 1;
                } else {
                    cursorSprite.flags &= ~1;
                    cursorDirection = -1;
                }
                wobbleTurned = false;

                cursorSprite.setAnimation(0);
                cursorSprite.restartAnimation();
                wobbleOffset = 0;
                flashDown = 2;
            } else if ((frameKeys & 0x8010L) != 0L) {
                // In scene 7, both side keys run the same row action, and leftPressed tells which
                // side was pressed. Row 4 is excluded.
                if (currentScene == 7 && cursorRow != 4) {
                    leftPressed = true;
                    handleAction(keyActions[currentScene][cursorRow]);
                }
            } else if ((frameKeys & 0x10040L) != 0L &&
                    currentScene == 7 && cursorRow != 4) {
                leftPressed = false;
                handleAction(keyActions[currentScene][cursorRow]);
            }
        }

        // The list scrolls only when listRowCount exceeds the lines that fit. listScroll then
        // ranges from 0 to listRowCount minus that count. Example: 11 lines and 15 items give 0
        // to 4.
        if (listRowCount > (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight) {
            if (listScroll < listRowCount - (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight
                    && ((keysPressed & 0x40100L) != 0L || (frameKeys & 0x40100L) != 0L)) {
                listScroll++;
            } else if (listScroll > 0 && ((keysPressed & 0x20004L) != 0L || (frameKeys & 0x20004L) != 0L)) {
                listScroll--;
            }
        }

        // The left soft key runs the action of the second to last entry.
        if ((frameKeys & 0x1000L) != 0L) {
            handleAction(keyActions[currentScene][menuRows.length - 2]);
            return;
        }

        // Select runs the row's action, or the left soft key's when the row has none.
        if ((frameKeys & 0x5020L) != 0L) {
            if (keyActions[currentScene][cursorRow] != 0) {
                handleAction(keyActions[currentScene][cursorRow]);
                return;
            }
            handleAction(keyActions[currentScene][menuRows.length - 2]);
            return;
        }

        // The right soft key runs the last entry's action.
        if ((frameKeys & 0x2000L) != 0L && (!isFrozen || keyActions[currentScene][cursorRow] != 18)) {
            handleAction(keyActions[currentScene][menuRows.length - 1]);
        }
    }

    private static void updateKeyHintsRow() {
        // Column 2 of layout row 7 shows page 7 or 8 depending on keyHints. Case 43 toggles
        // the key hints and calls this.
        layoutTable[7][2] = keyHints ? 7 : 8;
    }

    /**
     * Back from the in-game menu: the key that chose it must not act in the game, and the HUD is
     * drawn again in full.
     */
    private static void enterGame() {
        lockKeys(3);
        markHudDirty();
    }

    /**
     * After a language change: sets again the fragments switchPack cleared that no page holds.
     */
    private static void refreshMenu() {
        readAppVersion();
        setPageText(9, new String(codeBuffer));
    }

    /**
     * State 100 turns off the frame cap; handleAction then resets levelLoadStep to -1.
     */
    private static void startLoading() {
        setState(100);
        loadingDots = 0;
    }

    /**
     * Runs an action number from keyActions. Some actions call others, such as 3 to 22 and 21 to
     * the row's own action. Afterwards a load starts at step 0 and the keys reset.
     */
    private static void handleAction(int action) {
        switch (action) {
            case 1:
                if (currentScene == 2) {
                    // Language chosen on the first run; the language is saved and the intro
                    // starts.
                    applyLanguage(languageIndex = cursorRow - 1);
                    saveState();
                    refreshMenu();
                    setState(40);
                }
                break;
            case 3:
                // New game or continue screen; with no progress the new-game confirmation runs at
                // once.
                enterScreen(4, 2, true);
                // When levelProgress is 0, the confirm path runs at once after entering the screen.
                if (levelProgress == 0) {
                    handleAction(22);
                }
                break;
            case 4:
                playingStory = true;
                // Continues the story at the lower of the saved values.
                currentLevel = Math.min(unlockedLevels, levelProgress);
                currentRecord = null;
                resetLevelStats();
                startLoading();
                break;
            case 5:
                openScreen(6, 1);
                break;
            case 7:
                enterScreen(7, 1, true);
                break;
            case 10:
                openInfoUrl();
                break;
            case 11:
                enterScreen(10, 2, true);
                break;
            case 12:
                // Only open levels start.
                if (unlockedRows[cursorRow] != 0) {
                    playingStory = false;
                    currentLevel = cursorRow - 1;
                    currentRecord = null;
                    resetLevelStats();
                    startLoading();
                }
                break;
            case 14:
                if (currentScene != 12 && currentScene != 3) {
                    for (int i = 0; i < gameObjects.length; i++) {
                        if (gameObjects[i] != null) {
                            gameObjects[i] = null;
                        }
                    }
                    // Java evaluates arguments left to right, so sceneStack is popped before
                    // rowStack. Both stacks must stay the same depth.
                    enterScreen(popFront(sceneStack), popFront(rowStack), false);
                    break;
                }
                if (currentScene == 3) {
                    // From the main menu, back returns to the title at tick 17, one tick short of
                    // accepting a key.
                    splashTicks = 17;
                    setState(50);
                    break;
                }
                handleAction(18);
                break;
            case 18:
                resetState();
                // Resumes the state the menu was opened from.
                setState(returnState);
                if (gameState == 101) {
                    enterGame();
                } else {
                    letterSpacing = -1;
                    layoutList(dialogPages, screenWidth - 8 - 4, false);
                    if (dialogScroll >= listRowCount) {
                        // This rounds down to a whole page of dialogLines items. For example,
                        // listRowCount 10 with dialogLines 4 gives an offset of 8.
                        dialogScroll = listRowCount / dialogLines * dialogLines;
                    }
                }
                if (Unit.action != 100) {
                    updateFrameTime();
                }
                break;
            case 19:
                checkCode: {
                    // After the story ending, with the code flag set and not on the first launch,
                    // a code can be built.
                    if (currentScene == 16 && playingStory && !firstLaunch && hasSave) {
                        boolean codeReady;
                        if (!hasSave) {
                            codeReady = true;
                        } else if (!isTrialExpired()) {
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
                            carrierIndex = (random.nextInt() & 0x7fffffff) % codeWords.length;
                            // Character 2 holds carrierId after it is combined with the chosen
                            // word's index: 3 with word 2 gives 14.
                            carrierId = carrierId * codeWords.length + carrierIndex;
                            codeBuffer[2] = charTable[carrierId];
                            for (int i = 0; i < codeBuffer.length - 1; i++) {
                                if (i != 2) {
                                    int charValue = indexOfChar(codeBuffer[i]);
                                    // Each other character is XORed, by table index, with 1 plus
                                    // the table index of the word's matching letter; positions
                                    // after 2 use letters shifted one place.
                                    int keyValue = indexOfChar(codeWords[carrierIndex].charAt(i > 2 ? i - 1 : i)) + 1;
                                    codeBuffer[i] = charTable[charValue ^ keyValue];
                                }
                            }
                            int checksum = 0;
                            // Checksum: the sum of table index plus 1 over the first eight; eight
                            // characters at index 0 give 8, so it is the character at index 8.
                            for (int i = 0; i < codeBuffer.length - 1; i++) {
                                checksum += indexOfChar(codeBuffer[i]) + 1;
                            }
                            codeBuffer[8] = charTable[checksum % charTable.length];
                            codeReady = true;
                        }
                        if (codeReady) {
                            hasSave = false;
                            setPageText(9, new String(codeBuffer));
                            saveState();
                            openScreen(30, 0);
                            releasePending = true;
                            break checkCode;
                        }
                    }
                    if (currentScene == 15 && !playingStory) {
                        releasePending = true;
                        enterScreen(6, 1, false);
                    } else {
                        openScreen(17, 2);
                    }
                }
                // Reached from the ending, the confirm action runs at once.
                if (sceneStack[0] == 16) {
                    handleAction(22);
                }
                break;
            case 21:
                handleAction(keyActions[currentScene][cursorRow]);
                break;
            case 22:
                switch (currentScene) {
                    case 4:
                        // New game: everything restarts at level 0 and is saved.
                        playingStory = true;
                        currentLevel = 0;
                        levelProgress = 0;
                        currentRecord = null;
                        resetLevelStats();
                        startLoading();
                        cursorPos = 0;
                        unlockedLevels = 0;
                        Unit.defaultFlags[0] = 1;
                        Unit.defaultFlags[1] = 0;
                        Unit.defaultFlags[2] = 0;
                        Unit.scoreBase = 0;
                        saveState();
                        break;
                    case 10:
                        // Quit confirmed.
                        setState(102);
                        break;
                    case 15:
                        if (!playingStory) {
                            releasePending = true;
                            enterScreen(6, 1, false);
                            break;
                        }
                        // A retry keeps deaths and restores the counters saved with the record.
                        freshLevel = false;
                        // This restores counters captured earlier and counts one more continue. Case
                        // 27 repeats these steps, so keep the two in sync.
                        levelStartTick = playTicks;
                        startLoading();
                        continues++;
                        foesBeaten = savedFoesBeaten;
                        hitsTaken = savedHitsTaken;
                        Unit.beastsBeaten = Unit.savedState;
                        break;
                    case 17:
                        releasePending = true;
                        enterScreen(3, 2, true);
                        if (unlockedLevels == 0) {
                            cursorPos = 0;
                        }
                        break;
                    case 18:
                        currentRecord = null;
                        resetLevelStats();
                        startLoading();
                        continues++;
                        break;
                    case 31:
                        openInfoUrl();
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                if (currentScene == 15) {
                    releasePending = true;
                }
                enterScreen(popFront(sceneStack), popFront(rowStack), false);
                break;
            case 24:
                // Finished level: adds its beasts and moves on.
                savedFlags += Unit.beastCount;
                if (currentScene == 14 && !playingStory) {
                    // From level select, back through the main menu to level select.
                    openScreen(3, 2);
                    openScreen(6, 1);
                    break;
                }
                if (currentLevel == 0) {
                    // Level 0 after the last level shows the ending.
                    openScreen(16, 1);
                    break;
                }
                currentRecord = null;
                resetLevelStats();
                startLoading();
                break;
            case 25:
                enterScreen(13, 1, true);
                break;
            case 26:
                openScreen(18, 0);
                break;
            case 27:
                freshLevel = false;
                levelStartTick = playTicks;
                startLoading();
                continues++;
                foesBeaten = savedFoesBeaten;
                hitsTaken = savedHitsTaken;
                Unit.beastsBeaten = Unit.savedState;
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
                layoutList(new int[]{52}, targetPanelWidth, false);
                break;
            case 36:
                enterScreen(26, 0, true);
                layoutList(moveTargets, targetPanelWidth, false);
                break;
            case 37:
                enterScreen(27, 0, true);
                layoutList(new int[]{76}, targetPanelWidth, false);
                break;
            case 38:
                enterScreen(28, 0, true);
                layoutList(new int[]{43, 44}, targetPanelWidth, false);
                break;
            case 39:
                enterScreen(24, 0, true);
                layoutList(itemRange, targetPanelWidth, false);
                break;
            case 40:
                openScreen(3, 2);
                break;
            case 43:
                // Scene 7 row toggles the key hints, flashing the arrow of the key used.
                arrowDir = leftPressed ? -1 : 1;
                keyHints = !keyHints;
                updateKeyHintsRow();
                saveState();
                break;
            case 44:
                // Opens the language screen from the settings, with apply-and-back rows.
                buildMenuTable(true);
                enterScreen(2, languageIndex + 1, true);
                break;
            case 45:
                applyLanguage(languageIndex = cursorRow - 1);
                // The current level's pack is loaded again in the new language.
                loadPack(1 + currentLevel);
                saveState();
                refreshMenu();
                enterScreen(popFront(sceneStack), popFront(rowStack), false);
                break;
            default:
                break;
        }
        if (gameState == 100) {
            levelLoadStep = -1;
        }
        resetCounters();
    }

    /**
     * Moves the story to the next level and saves; level select play saves nothing.
     */
    public static void advanceLevel() {
        if (playingStory) {
            // Levels 0 to 6 advance one at a time and keep levelProgress and unlockedLevels equal to
            // the level. After level 6, play wraps to level 0 with levelProgress 7. Progress is
            // saved only while playingStory.
            if (currentLevel < 6) {
                int next = currentLevel + 1;
                currentLevel = next;
                levelProgress = next;
                unlockedLevels = next;
            } else {
                levelProgress = 7;
                endingPages = new int[]{6};
                currentLevel = 0;
                unlockedLevels = 0;
            }
            saveState();
        }
    }

    /**
     * Draws a 10-pixel label bar at the bottom: type 0 left, 1 right, 2 centred. Returns the bar
     * width plus half of sprite 2's module 1 width.
     */
    private static int drawOptionBar(Graphics g, int type, int page, int width) {
        letterSpacing = -1;
        fontPicture.select(0);
        // Label 40 px wide gives a 46 px bar, drawn at screenWidth - 46 for the right side.
        width += 6;
        int drawX = 0;
        if (type != 0) {
            if (type == 1) {
                drawX = screenWidth - width;
            } else if (type == 2) {
                drawX = screenWidth - width >> 1;
            }
        }
        int drawY = screenHeight - 10;
        Sprite s = sprites[2];
        g.setClip(drawX, drawY, width, 10);
        g.setColor(13391);
        g.fillRect(drawX, drawY, width, 10);
        // The label is drawn only for pages stored as plain pages.
        if (storedPages[page] != null) {
            if (currentScene == 2) {
                if (type == 0) {
                    drawText(g, leftLabels[cursorRow - 1], drawX + (width >> 1), drawY + 5, 3);
                } else if (type == 1) {
                    drawText(g, rightLabels[cursorRow - 1], drawX + (width >> 1), drawY + 5, 3);
                }
            } else {
                drawPage(g, page, drawX + (width >> 1), drawY + 5, 3);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // frame lines around the bar
        int[] colors = {5664393, 1646120, 6849187, 1646120};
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

    /**
     * Builds scene 2: row 0 page 14, one empty row per language, then the soft key pages. Three
     * languages give six entries.
     */
    private static void buildMenuTable(boolean isSettings) {
        int n = languageEntries.length;
        layoutTable[2] = new int[n + 1 + 2];
        keyActions[2] = new byte[n + 1 + 2];
        layoutTable[2][0] = 14;
        keyActions[2][0] = 0;
        for (int i = 0; i < n; i++) {
            layoutTable[2][i + 1] = 146;
            if (isSettings) {
                // From the settings rows apply and go back (45); on the first run they only apply
                // (1).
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

    /**
     * Switches to the row's language unless its pack is already active, reloading slots 12, 11 and
     * 0.
     */
    private static void applyLanguage(int row) {
        if (currentPack == languagePacks[languageEntries[row]]) {
            return;
        }
        unloadPacks();
        switchPack(languagePacks[languageEntries[row]]);
        loadPack(12);
        loadPack(11);
        loadPack(0);
    }

    /**
     * Resets all counters of a run before a new start.
     */
    private static void resetLevelStats() {
        hitsTaken = 0;
        savedHitsTaken = 0;
        Unit.beastsBeaten = 0;
        foesBeaten = 0;
        savedFoesBeaten = 0;
        elapsedTicks = 0L;
        levelStartTick = playTicks;
        continues = 0;
        savedFlags = 0;
        Unit.beastsBeaten = 0;
    }

    /**
     * Shows one page as the list.
     */
    private static void showPage(int page) {
        singleItem[0] = page;
        layoutList(singleItem, targetPanelWidth, false);
    }

    /**
     * Fills listRows with one row per wrapped line. Two pages wrapping to 3 and 2 lines give five
     * rows: (p1, 0), (p1, 1), (p1, 2), (p2, 0) and (p2, 1).
     */
    private static void layoutList(int[] indices, int width, boolean overflowed) {
        // Fragment 12 starts as page 142.
        setPageBytes(12, 142);
        firstHit = -1;
        listRowCount = 0;
        for (int i = 0; i < indices.length; i++) {
            if (firstHit == -1 && !overflowed) {
                firstHit = indexOfPage(indices[i]);
            }
            int lines = countLines(indices[i], width);
            for (int j = 0; j < lines; j++) {
                listRows[listRowCount + j][0] = indices[i];
                listRows[listRowCount + j][1] = j;
            }
            listRowCount += lines;
        }
        hasScrollBar = false;
        // too many rows: lay out again narrower to make room for the scroll bar
        if (!overflowed && listRowCount > (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight) {
            // Too many rows: laid out once more, narrower, leaving room for the scroll bar; true
            // stops a third layout.
            layoutList(indices, width - scrollBarWidth, true);
            hasScrollBar = true;
        }
    }

    /**
     * Full-screen list at the standard place and height.
     */
    private static void drawList(Graphics g) {
        drawScrollList(g, 4, 25 + lineHeight + 6 * screenHeight / 320, targetPanelWidth, (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight, false);
    }

    /**
     * Draws the box, the scroll bar and rows from listScroll.
     */
    private static void drawScrollList(Graphics g, int x, int y, int width, int rows, boolean highlighted) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int lastPage = -1;
        int rowY = y;
        if (firstHit != -1) {
            // Fragment 12 blinks three ticks on and three off.
            if (animClock % 6L < 3L) {
                setPageBytes(12, 142);
            } else {
                setPageText(12, " \n ");
            }
        }
        int listWidth = width;
        int visibleRows = listRowCount < rows ? listRowCount : rows;
        if (hasScrollBar) {
            listWidth = width - scrollBarWidth;
        }
        if (gameState == 10) {
            if (currentScene < 22 || currentScene > 28) {
                if (currentScene != 29 && currentScene != 30) {
                    drawBox(g, x, y, listWidth, visibleRows * lineHeight, highlighted);
                } else {
                    drawBox(g, x, y, listWidth + (hasScrollBar ? scrollBarWidth : 0), visibleRows * lineHeight, highlighted);
                }
            }
        } else {
            drawBox(g, x, y, listWidth, visibleRows * lineHeight, highlighted);
        }
        if (hasScrollBar) {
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
            // give 192 px of travel. With 20 rows, 14 visible and listScroll 3, the offset is
            // 192*3/6, which is 96. The divisor is positive only because hasScrollBar is set when
            // listRowCount exceeds the visible rows.
            int thumbY = y + (thumbHeight >> 1) + capHeight + (visibleRows * lineHeight - thumbHeight - (capHeight << 1)) * listScroll / (listRowCount - visibleRows);
            sprites[36].drawFrame(g, 15, 0, listWidth + barWidth / 2 + x, thumbY, 0);
            sprites[36].drawFrame(g, 34, 0, listWidth + barWidth / 2 + x, y + capHeight, 0);
            sprites[36].drawFrame(g, 35, 0, listWidth + barWidth / 2 + x, y + visibleRows * lineHeight - capHeight, 0);
        }
        for (int row = listScroll; row < listScroll + rows && row < listRowCount; row++) {
            if (listRows[row][0] != lastPage) {
                lastPage = listRows[row][0];
                // Each page is drawn once, from the line at this row, with the height left to the
                // end of the window, so it runs on into the rows below.
                drawPageSlot(g, listRows[row][0], x, rowY, listWidth, (listScroll + rows - row) * lineHeight, listRows[row][1], listAlign);
            }
            rowY += lineHeight;
        }
    }

    /**
     * count is not used.
     */
    private static void openTable(String prefix, int count, int[] blocks) {
        setResourceTable(prefix, blocks);
    }

    private static void closeTable() {
        closeStream();
    }

    private static boolean loadSpriteDefault(int resource, int slot) {
        return loadSprite(resource, slot, true, true, 0);
    }

    /**
     * Loads a layout from resource and, when asked, pixels from resource + 1 in palette palette.
     */
    private static boolean loadSprite(int resource, int slot, boolean doLayout, boolean doPixels, int palette) {
        if (doLayout) {
            byte[] layData = readResource(resource);
            sprites[slot] = new Sprite();
            sprites[slot].load(layData, 0);
            if (slot == 17 || slot == 0) {
                // sort each frame's entries by x, keeping y paired
                Sprite sp = sprites[slot];
                // Slots 17 and 0 get the points of each frame sorted by x, keeping each y with its
                // x.
                for (int fi = 0; fi < sp.frameCount; fi++) {
                    if (sp.pointX[fi] != null) {
                        int len = sp.pointX[fi].length;
                        for (int i = 0; i < len - 1; i++) {
                            for (int j = i + 1; j < len; j++) {
                                if (sp.pointX[fi][i] > sp.pointX[fi][j]) {
                                    short tmpX = sp.pointX[fi][i];
                                    sp.pointX[fi][i] = sp.pointX[fi][j];
                                    sp.pointX[fi][j] = tmpX;
                                    short tmpY = sp.pointY[fi][i];
                                    sp.pointY[fi][i] = sp.pointY[fi][j];
                                    sp.pointY[fi][j] = tmpY;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (doPixels) {
            byte[] pixData = readResource(resource + 1);
            sprites[slot].palette = palette;
            Sprite sp = sprites[slot];
            // Each reload starts from a fresh picture in the requested palette.
            sp.picture = null;
            sp.picture = new ByteDecoder();
            sp.picture.load(pixData, 0);
            sprites[slot].picture.select(palette);
        }
        return true;
    }

    /**
     * Frees the slot's sprite and its picture.
     */
    private static void releaseSprite(int slot) {
        sprites[slot].dispose();
        sprites[slot].picture = null;
        sprites[slot] = null;
    }

    /**
     * Loading screen: a fill, a gradient and, once start-up is past step 3, page 154 with dots.
     */
    private static void drawLoading(Graphics g) {
        fillScreen(g, 196909);
        fillGradient(g, screenHeight >> 1, screenWidth, screenHeight >> 1, 196909);
        loadingDots++;
        if (initStep > 3) {
            letterSpacing = -1;
            fontPicture.select(0);
            int loadingLineH = countLines(154, (screenWidth >> 1) + 8) * lineHeight;
            drawPageSlot(g, 154, 0, screenHeight - loadingLineH - 17, (screenWidth >> 1) + 8, screenHeight, 0, 24);
            // The dots cycle through one, two and three as loadingDots counts up: 0 gives ".", 1
            // gives ".." and 2 gives "...". startLoading restarts the count.
            drawText(g, encodeText("...".substring(2 - loadingDots % 3)), (screenWidth >> 1) + 8, screenHeight - 17, 32);
        }
    }

    /**
     * Twenty bands, each 5 bluer than the one before. A height of 100 gives 6-pixel bands, with
     * the 17th cut to 4 pixels and the last three empty.
     */
    private static void fillGradient(Graphics g, int startY, int width, int height, int baseColor) {
        int red = baseColor >> 16 & 0xff;
        int green = baseColor >> 8 & 0xff;
        int blue = baseColor & 0xff;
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

    /**
     * Runs one loading step per call: levelLoadStep is pre-incremented, so each call does the next
     * case. Step numbers with no case (13, 19, 20, 60, 72 to 74) do no work but still tick. Work
     * is split so no single call does the whole load.
     */
    private static void loadLevelStep() {
  switch ( ++levelLoadStep )
  {
    case 0:
      // Step 0 frees memory before the old level goes.
      collectGarbage ( );
      break;

    // release the previous level and start the next one
    case 1:
      Unit.deathPause = 0;

      try
      {
        // Releases the old level and resets the view, then loads the level's pack.
        releaseResources ( );
        resetArrays ( );
        updateFrameTime ( );
        resetLevelState ( );
      }
      catch ( Exception e )
      {
      }
      loadPack ( 1 + currentLevel );
      break;

    // load level content
    case 2:
    {
         isFrozen = true;
         readOffset = 0;
         setResourceTable ( "l", LEVEL_BLOCKS );

    // Map resource; the first 4 bytes are skipped.
    mapBytes = readResource ( levelResources[levelOrder[currentLevel] * 3] );
    readOffset += 4;
    closeStream ( );
         // Header byte count, then the header: tile set, one unused byte, palette and frame delay.
         short value = readUnsignedByte ( mapBytes );
         short[] header = new short[value];

         for ( int i = 0; i < value; i++ )
      header[i] = readUnsignedByte ( mapBytes );

    frameDelay = header[3];

         readUnsignedByte ( mapBytes ); // unused
    tileSet = header[0];
    tilePalette = header[2];
    // Whether per-cell transforms follow.
    value = readUnsignedByte ( mapBytes );
         // Columns and rows, low byte first.
         mapCols = ( short ) ( readUnsignedByte ( mapBytes ) + ( readUnsignedByte ( mapBytes ) << 8 ) );
         mapRows = ( short ) ( readUnsignedByte ( mapBytes ) + ( readUnsignedByte ( mapBytes ) << 8 ) );
         readUnsignedByte ( mapBytes ); // unused
         readUnsignedByte ( mapBytes ); // unused

    tileMap = new byte[ mapCols * mapRows ];

         for ( int i = 0, k = mapCols * mapRows; i < k; i++ )
    {
           short tile = readUnsignedByte ( mapBytes );

           // Tile 255 leaves the cell at 0.
           if ( tile != 255 )
                tileMap[i] = ( byte ) tile;
    }

    // optional 2-bit tile flags, four per byte
    if ( value == 1 )
    {
           tileTransforms = new byte[ mapCols * mapRows ];

           int numBytes = ( mapCols * mapRows ) >> 2;

           for ( int i = 0; i < numBytes; i++ )
      {
        if ( mapBytes[readOffset + i] == 0 )
          continue;

        for ( int k = 0; k < 4; k++ )
                    tileTransforms[( i << 2 ) + k] = ( byte ) ( ( mapBytes[readOffset + i]>> ( 3 - k << 1 ) ) & 3 );
      }

      readOffset += numBytes;
    }

    mapBytes = null;
    break;
    }

    // Load tile graphics, one share of the images per step
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    {
      // Steps 3 to 12 become sub-steps 0 to 9.
      int n = levelLoadStep - 3;
      int frameIndex = tilePalette;
            int resourceId = tileSet;
            int first = 0;
            int last = 0;
            // Steps 1 to 9 start from tileCount, which step 0 sets. Step 0 must therefore always
            // run before them.
            if (n > 0) {
                last = first = tileCount;
            }
      switch ( n )
      {
        case 0: // read the shared header and footer and mark the tiles in use
        {
          setResourceTable ( "t", TILE_BLOCKS );

                    packedData = readResource ( resourceId );
          readPos += 4;
          closeStream ( );
          readPos = 0;

                    int frameCount = packedData[readPos++] & 127;

                    // A palette past the last frame uses the last one.
                    if ( frameIndex >= frameCount )
                        frameIndex = frameCount - 1;

                    short frameSize = ( short ) ( ( packedData[readPos++] & 255 ) + ( ( packedData[readPos++] & 255 ) << 8 ) );
                    byte[] frame = new byte[frameSize];

                    headerBytes = new byte[frameSize + 33];
          footerBytes = new byte[12];

                    for ( int iFrame = 0; iFrame < frameCount; iFrame++ )
          {
                        // All frames are read to move past them; only the selected one is kept.
                        readPos = copyBytes ( packedData, frame, readPos );

                        if ( iFrame == frameIndex )
              System.arraycopy ( frame, 0, headerBytes, 33, frameSize );
          }

                    byte[] pngHead = new byte[33];
                    readPos = copyBytes ( packedData, pngHead, readPos );
                    readPos = copyBytes ( packedData, footerBytes, readPos );
                    System.arraycopy ( pngHead, 0, headerBytes, 0, 33 );

                    // The image count is followed by the tiles, each a little-endian size and its
                    // bytes.
                    usedTiles = new boolean[tileCount = packedData[readPos++] & 0xff];
                    tileImages = new Image[tileCount];

                    for ( int j = 0; j < tileMap.length; j++ )
              usedTiles[tileMap[j] & 0xff] = true;

          updateFrameTime ( );
          return;
        }

        // Steps 1 to 9 split tileCount into contiguous ranges. With 64 images the ranges are 0-4,
        // 4-8, 8-16, 16-24, 24-32, 32-40, 40-48, 48-56 and 56-64, so step 9 keeps last at the full
        // count.
        case 1:
                    first = 0;
                    last >>= 4;
          break;

        case 2:
                    first >>= 4;
                    last >>= 3;
          break;

        case 3:
                    first >>= 3;
                    last >>= 2;
          break;

        case 4:
                    first >>= 2;
                    last = last * 3 >> 3;
          break;

        case 5:
                    first = first * 3 >> 3;
                    last >>= 1;
          break;

        case 6:
                    first >>= 1;
                    last = last * 5 >> 3;
          break;

        case 7:
                    first = first * 5 >> 3;
                    last = last * 3 >> 2;
          break;

        case 8:
                    first = first * 3 >> 2;
                    last = last * 7 >> 3;
          break;

        case 9:
                    first = first * 7 >> 3;
          break;

        default:
          break;
      }

                for (int iTile = first; iTile < last; iTile++) {
                    // Every tile is read to keep readPos in step; only used ones are built.
                    short tileSize = ( short ) ( ( packedData[readPos++] & 255 ) + ( ( packedData[readPos++] & 255 ) << 8 ) );

                    byte[] tileBytes = new byte[tileSize];
                    readPos = copyBytes ( packedData, tileBytes, readPos );

                    if ( usedTiles[iTile] )
          {
                        byte[] png = new byte[headerBytes.length + tileBytes.length + footerBytes.length];
                        System.arraycopy ( headerBytes, 0, png, 0, headerBytes.length );
                        System.arraycopy ( tileBytes, 0, png, headerBytes.length, tileSize );
                        System.arraycopy ( footerBytes, 0, png, headerBytes.length + tileSize, footerBytes.length );
                        tileImages[iTile] = Image.createImage ( png, 0, png.length );
          }
        }

        if ( n == 9 ) // last step: drop the packed data
        {
          packedData = null;
          usedTiles = null;
          headerBytes = null;
          footerBytes = null;
        }

        System.gc ( );
        break;
    }

    // per-tile values from the second level resource
    case 14:
    {
            setResourceTable ( "l", LEVEL_BLOCKS );
                    // Tile flags: byte tileId + 4 of the second level resource gives each cell's
                    // flags.
                    tileValues = readResource ( levelResources[levelOrder[currentLevel] * 3 + 1] );
      closeStream ( );

            tileFlagMap = new byte[tileMap.length];

      for ( int i = 0; i < tileMap.length; i++ )
      {
                    int tileId = tileMap[i] & 0xff;
                    tileFlagMap[i] = tileValues[tileId + 4];
      }

      break;
    }

    // third level resource; the map may be repeated horizontally
    case 15:
    {
            setResourceTable ( "l", LEVEL_BLOCKS );
                    levelBytes = readResource ( levelResources[levelOrder[currentLevel] * 3 + 2] );
      closeStream ( );

      // Horizontal repeat from bytes 4 and 5 of the object resource.
      mapRepeat = readShortLE ( levelBytes, 4 );

      // Each map row is written mapRepeat times in a row, widening the map. With 20 columns and
      // a factor of 3, every row becomes 60 columns holding three copies.
      if ( mapRepeat > 1 )
      {
                    byte[] wideMap = new byte[mapCols * mapRows * mapRepeat];
                    int offset = 0;

                    for ( int row = 0; row < mapRows; row++ )
                        for ( int i = 0; i < mapRepeat; i++ )
                        {
                            System.arraycopy ( tileMap, row * mapCols, wideMap, offset, mapCols );
                            offset += mapCols;
                        }

                    tileMap = wideMap;
                    mapCols *= mapRepeat;
      }

      // compute bounds in pixels (map is 8x8 tiles), as 10-bit fixed point
      mapWidth = mapCols;
      mapHeight = mapRows;
      // Largest camera x: a 40-cell map is 320 px, and on a 176-pixel screen that gives 144 px, or
      // 147456.
      cameraMaxX = ( ( mapWidth << 3 ) - screenWidth ) << 10;
            cameraMaxY = ( ( mapHeight << 3 ) - ( screenHeight - 20 ) ) << 10;
            cameraMaxY &= ~0x3ff; // clear the fractional bits
      break;
    }

    case 16:
      System.gc();
      break;

    case 17:
      // Builds the units.
      loadLevel ( );
      break;

    case 18:
            // The HUD needs sprite slot 3 from the sprite pass.
            initHud();
      markHudDirty ( );
      break;

    case 21:
      System.gc();
      break;

    case 22:
            if (player != null)
            Unit.reset();

      break;

    case 23:
            setResourceTable ( "s", SPRITE_BLOCKS );
      break;

    // load the sprites in use, one per step
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
    case 44:
    case 45:
    case 46:
    case 47:
    case 48:
    case 49:
    case 50:
    case 51:
    case 52:
    case 53:
    case 54:
    case 55:
    case 56:
    case 57:
    case 58:
    case 59:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
    {
      // Step 24 loads slot 0 up to slot 47; step 60 would be slot 36, which has no case, and slots
      // 0 and 17 are excluded.
      int n = levelLoadStep - 24;

      // Only active sprites that are not loaded yet, shown by a null picture, are loaded.
      if ( usedSprites[n] && sprites[n] != null && sprites[n].picture == null && n != 17 && n != 0 )
      {
        int maskColor = 0;

        int currentIndex = spriteResources[n];

        // The palette depends on the tile set: set 0 uses the map palette for slots 4, 14, 19, 21,
        // 22 and 25, and set 2 uses 1 for slots 22 and 34.
        if ( tileSet == 0 )
        {
          if ( n == 21 || n == 25 || n == 19 || n == 4 || n == 22 || n == 14 )
                        maskColor = tilePalette;
        }
        else if ( tileSet == 2 )
        {
          if ( n == 34 )
              maskColor = 1;

          if ( n == 22 )
            maskColor = 1;
        }

        loadSprite ( currentIndex, n, false, true, maskColor );
      }

      break;
    }

    case 75:
      // Keeps the fresh level as the retry record, unless a record exists.
      fallBack ( );
      break;

    // finish loading
    case 76:
      closeStream ( );
      updateFrameTime ( );
      // Play starts.
      setState ( 101 );
      beginLevel ( );
      Unit.initLevel ( );
      break;

    default:
      break;
  }

  updateFrameTime ( );
    }

    /**
     * Camera and view state a level must not inherit from the one before.
     */
    private static void resetLevelState() {
        // Resets camera bounds, hold, offset and shake.
        isBounded = false;
        cameraHold = -1;
        velocityX = 0;
        velocityY = 0;
        stopShake();
    }

    /**
     * Play begins: keys held through the loading are dropped and no bonus text is left over.
     */
    private static void beginLevel() {
        // Keys held through loading are dropped.
        clearKeys();
        showBonus = false;
        showItemCount = false;
        markHudDirty();
    }

    /**
     * Frees the level: map, images, sprites the level used, units, lists, scripts and HUD. Slots
     * 0, 17 and 36 stay for the menus.
     */
    private static void releaseResources() {
        int l;
        tileMap = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        tileValues = null;
        tileFlagMap = null;
        levelBytes = null;
        if (usedSprites != null) {
            for (l = 0; l < 48; l++) {
        if (!usedSprites[l] || sprites[l] == null || l == 36 || l == 0 || l == 17) continue;
                releaseSprite(l);
            }
        }
        if (sprites[3] != null) {
            // Slot 3 always goes, since the level pass loads it again.
            releaseSprite(3);
        }
        activeCount = 0;
        activeObjects = null;
        player = null;
        pickupCount = 0;
        pickups = null;
        orbCount = 0;
        orbs = null;
        enemyCount = 0;
        enemies = null;
        areaCount = 0;
        areas = null;
        doorCount = 0;
        doors = null;
        pendingCount = 0;
        pendingActors = null;
        Unit.retryValues = null;
        Unit.ridingPlatform = null;
        Unit.player = null;
        Unit.attacker = null;
        logs = null;
        platforms = null;
        listedTraps = null;
        conveyors = null;
        exits = null;
        tileTransforms = null;
        Unit.scriptHolds = null;
        Unit.scriptOwners = null;
        Unit.scriptRepeats = null;
        Unit.scriptLetterbox = null;
        Unit.scriptDone = null;
        Unit.scriptPoints = null;
        Unit.scriptPages = null;
        regionIndices = null;
        hudBounds = null;
        System.gc();
        for (l = 0; l < 9; l++) {
            hudSprites[l] = null;
        }
        releaseCaches();
        System.gc();
        updateFrameTime();
    }

    /**
     * Drops the text layouts cached while the level ran.
     */
    private static void releaseCaches() {
        // Every layout slot is freed.
        for (int i = 0; i < 5; i++) {
            freeSlot(i);
        }
    }

    /**
     * Reads the start date, the day limit and the carrier number from properties.
     */
    private static void readLicenseProperties() {
        String string  = ((MIDlet) midlet).getAppProperty("PR-STARTDATE");
        if (string != null) {
            // start date is a '-'-separated list of numbers
            try {
                startDateParts = new int[7];
                int i = 0;
                int j = 0;
                // Each number before a dash fills the next entry; a bad number or more than seven
                // numbers leaves startDateParts null.
                for (int k = 0; k < string.length(); k++)
                    if (string.charAt(k) == '-') {
                        startDateParts[j] = Integer.parseInt(string.substring(i, k).trim() );
                        j++;
                        i = k + 1;
                    }
                startDateParts[j] = Integer.parseInt(string.substring(i) );
            } catch (Exception exception) {
                startDateParts = null;
            }
        }
        String string2 = ((MIDlet) midlet).getAppProperty("PR-MAXDAYS");
        maxDays = -1;
        if (string2 != null) {
            try {
                maxDays = Integer.parseInt( string2.trim() );
            } catch (Exception exception) {
                maxDays = -1;
            }
        }
        String string3 = ((MIDlet) midlet).getAppProperty("PR-CARRIERID");
        if (string3 != null) {
            try {
                carrierId = Integer.parseInt( string3.trim() );
            } catch (Exception exception) {
                carrierId = 3;
            }
        }
        carrierIndex = 0;
        // indexOfChar reads charTable, so this method must run first.
        charTable = charTableA;
        codeWords = labels;
    }

    /**
     * Fills codeSeed with the days, hours, minutes and seconds since the start date.
     * Returns true only while a day limit is set and has not been passed.
     */
    private static boolean isTrialExpired() {
        if (maxDays == -1) {
            return false;
        }
        // Calendar fields 1, 2, 5, 9, 10, 12 and 13 are year, month, day, AM/PM, hour, minute and
        // second; the month is used as given, and Calendar counts months from 0.
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        if (startDateParts != null) {
            calendar.set(1, startDateParts[0]);
            calendar.set(2, startDateParts[1]);
            calendar.set(5, startDateParts[2]);
            calendar.set(9, startDateParts[3]);
            calendar.set(10, startDateParts[4]);
            calendar.set(12, startDateParts[5]);
            calendar.set(13, startDateParts[6]);
        } else {
            calendar.set(1, 2009);
            calendar.set(2, 10);
            calendar.set(5, 1);
            calendar.set(9, 1);
            calendar.set(10, 12);
            calendar.set(12, 0);
            calendar.set(13, 0);
        }
        // 90061 s after the start gives codeSeed {1, 2, 1, 1}.
        long l = calendar2.getTime().getTime() - calendar.getTime().getTime();
        if (l > 0) {
            codeSeed[0] = (int) (l / 86400000L);
            codeSeed[1] = (int) ((l %= 86400000L) / 3600000L) + 1;
            codeSeed[2] = (int) ((l %= 3600000L) / 60000L);
            codeSeed[3] = (int) ((l %= 60000L) / 1000L);
        } else {
            // Before the start date the days become twice the limit, so the check returns false.
            codeSeed[0] = maxDays * 2;
            codeSeed[1] = 0;
            codeSeed[2] = 0;
            codeSeed[3] = 0;
        }
        if (codeSeed[0] > maxDays) {
            return false;
        }
        return true;
    }

    /**
     * Table index of c, or -1 when it is not there.
     */
    private static int indexOfChar(char c) {
        for (int i = 0; i < charTable.length; i++) {
            if (charTable[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
