import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // resource index tables handed to setResourceTable
    private static int[] ROW_OFFSETS_A = {0, 3};
    private static int[] ROW_OFFSETS_B = {0, 2, 4, 6, 8, 10, 24, 32, 34, 36, 38, 40};
    private static int[] ROW_OFFSETS_C = {0, 3};
    private static int[] sceneIdsD = {0, 1, 2, 3, 4, 5, 6, 7, 21};
    private static int[] ROW_OFFSETS_E = {0, 2};
    private static int[] extraOffsets;
    private static int blockLength;
    private static int resetStep;
    private static int auxCounter;
    private static byte[] dataBuf1;
    private static byte[] dataBuf2;
    private static byte[] levelData;
    private static AudioHandler audioHandler;
    private static byte[][] frameDataC;
    public static int screenWidth;
    public static int screenHeight;
    private static Wolfman midlet;
    static int bonusFrames;
    private static byte[] packedData;
    private static boolean[] usedTiles;
    private static int imageCount;
    private static byte[] headerBytes;
    private static byte[] footerBytes;
    private static int readPos;
    private static Animator animator;
    static boolean[] activeFlags;
    static int activeCount;
    static Actor[] activeObjects;
    static int cursorY;
    static Actor[] pickups;
    static int coinCount2;
    static Actor[] coins;
    static int enemyTotal;
    static Actor[] enemies2;
    static int enemyCount;
    static Actor[] enemies;
    static int doorCount;
    static Actor[] doors;
    static Actor[] bullets;
    static int platformCount;
    static Actor[] platforms;
    static Actor[] sceneTableI;
    static int conveyorCount;
    static Actor[] conveyors;
    static int exitCount;
    static Actor[] exits;
    private static int[] hudBounds;
    private static int pendingCount;
    private static Actor[] pendingActors;
    static Actor mainActor;
    static int cameraX;
    static int cameraMaxX;
    static int cameraMaxY;
    static Sprite[] sprites;
    static byte[] levelBytes;
    private static short frameDelay;
    static int boundsLeft;
    private static byte[] sectionBytes;
    static int levelIndex;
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
    private static int readOffset;
    private static byte[] rawBytes;
    private static int scaleFactor;
    private static byte[] tileFlags;
    private static byte[] rectTileFlags;
    private static Actor[] hudSprites;
    private static int[] hudValues;
    private static boolean isFrozen;
    private static int[] sceneParams;
    private static int cursorTarget;
    private static char[] charTableA;
    private static String[] labels;
    private static char[] bCharTable;
    private static String[] bHeader;
    private static int[] codeSeed;
    private static int[] startDateParts;
    private static int carrierIndex;
    private static int carrierId;
    private static int maxDays;

    /**
     * Runs one loading step per call: cursorTarget is pre-incremented, so each call does the next
     * case. Step numbers with no case (13, 19, 20, 60, 72 to 74) do no work but still tick. Work
     * is split so no single call does the whole load.
     */
    private static void advanceState() {
  switch ( ++cursorTarget )
  {
    case 0:
      collectGarbage ( );
      break;

    // release the previous level and start the next one
    case 1:
      Actor.counter2 = 0;

      // Any exception while releasing is swallowed so the next pack still loads.
      try
      {
        releaseResources ( );
        resetArrays ( );
        tickElapsed ( );
        resetLevelState ( );
      }
      catch ( Exception e )
      {
      }
      loadPack ( 1 + levelIndex );
      break;

    // load level content
    case 2:
    {
         isFrozen = true;
         readOffset = 0;
         setResourceTable ( "l", sceneIdsD );

    rawBytes = readResource ( sectionBytes[sceneOrder[levelIndex] * 3] );
    readOffset += 4;
    closeStream ( );
         short nTemp = readUnsignedByte ( rawBytes );
         short[] bTemp = new short[nTemp];

         for ( int i = 0; i < nTemp; i++ )
      bTemp[i] = readUnsignedByte ( rawBytes );

    frameDelay = bTemp[3];

         readUnsignedByte ( rawBytes ); // unused
    mapOriginX = bTemp[0];
    mapOriginY = bTemp[2];
    nTemp = readUnsignedByte ( rawBytes );
         // 16-bit little-endian, low byte first: bytes 0x40, 0x01 give 320.
         mapCols = ( short ) ( readUnsignedByte ( rawBytes ) + ( readUnsignedByte ( rawBytes ) << 8 ) );
         mapRows = ( short ) ( readUnsignedByte ( rawBytes ) + ( readUnsignedByte ( rawBytes ) << 8 ) );
         readUnsignedByte ( rawBytes ); // unused
         readUnsignedByte ( rawBytes ); // unused

    tileMap = new byte[ mapCols * mapRows ];

         for ( int i = 0, k = mapCols * mapRows; i < k; i++ )
    {
           short nTmp = readUnsignedByte ( rawBytes );

           // A value of 255 leaves the cell at 0.
           if ( nTmp != 255 )
                tileMap[i] = ( byte ) nTmp;
    }

    // optional 2-bit tile flags, four per byte
    if ( nTemp == 1 )
    {
           tileFlags = new byte[ mapCols * mapRows ];

           // The shift drops a remainder, so when the cell count is not a multiple of 4 the last
           // cells keep flag 0.
           int numBytes = ( mapCols * mapRows ) >> 2;

           for ( int i = 0; i < numBytes; i++ )
      {
        if ( rawBytes[readOffset + i] == 0 )
          continue;

        for ( int k = 0; k < 4; k++ )
                    tileFlags[( i << 2 ) + k] = ( byte ) ( ( rawBytes[readOffset + i]>> ( 3 - k << 1 ) ) & 3 );
      }

      readOffset += numBytes;
    }

    rawBytes = null;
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
            int tempTileSetX = mapOriginX;
      int tempTileSetY = mapOriginY;

      int n = cursorTarget - 3;
      int frameIndex = tempTileSetY;
            int resourceId = tempTileSetX;
            int k1 = 0;
            int l1 = 0;
            // Steps 1 to 9 start from imageCount, which step 0 sets. Step 0 must therefore always
            // run before them.
            if (n > 0) {
                l1 = k1 = imageCount;
            }
      switch ( n )
      {
        case 0: // read the shared header and footer and mark the tiles in use
        {
                    int[] cacheRows = ROW_OFFSETS_C;
          setResourceTable ( "t", cacheRows );

                    packedData = readResource ( resourceId );
          readPos += 4;
          closeStream ( );
          readPos = 0;

                    // The top bit is masked off the frame count. A frameIndex past the last frame
                    // is clamped to the last one.
                    int frameCount = packedData[readPos++] & 127;

                    if ( frameIndex >= frameCount )
                        frameIndex = frameCount - 1;

                    // Little-endian 16-bit size, low byte first.
                    short frameSize = ( short ) ( ( packedData[readPos++] & 255 ) + ( ( packedData[readPos++] & 255 ) << 8 ) );
                    byte[] frame = new byte[frameSize];

                    headerBytes = new byte[frameSize + 33];
          footerBytes = new byte[12];

                    for ( int iFrame = 0; iFrame < frameCount; iFrame++ )
          {
                        readPos = copyBytes ( packedData, frame, readPos );

                        if ( iFrame == frameIndex )
              System.arraycopy ( frame, 0, headerBytes, 33, frameSize );
          }

                    byte[] buffer = new byte[33];
                    readPos = copyBytes ( packedData, buffer, readPos );
                    readPos = copyBytes ( packedData, footerBytes, readPos );
                    System.arraycopy ( buffer, 0, headerBytes, 0, 33 );

                    // Every tile id in tileMap must be below this count, or marking used tiles
                    // throws.
                    usedTiles = new boolean[imageCount = packedData[readPos++] & 0xff];
                    tileImages = new Image[imageCount];

                    for ( int j = 0; j < tileMap.length; j++ )
              usedTiles[tileMap[j] & 0xff] = true;

          tickElapsed ( );
          return;
        }

        // Steps 1 to 9 split imageCount into contiguous ranges. With 64 images the ranges are 0-4,
        // 4-8, 8-16, 16-24, 24-32, 32-40, 40-48, 48-56 and 56-64, so step 9 keeps l1 at the full
        // count.
        case 1:
                    k1 = 0;
                    l1 >>= 4;
          break;

        case 2:
                    k1 >>= 4;
                    l1 >>= 3;
          break;

        case 3:
                    k1 >>= 3;
                    l1 >>= 2;
          break;

        case 4:
                    k1 >>= 2;
                    l1 = l1 * 3 >> 3;
          break;

        case 5:
                    k1 = k1 * 3 >> 3;
                    l1 >>= 1;
          break;

        case 6:
                    k1 >>= 1;
                    l1 = l1 * 5 >> 3;
          break;

        case 7:
                    k1 = k1 * 5 >> 3;
                    l1 = l1 * 3 >> 2;
          break;

        case 8:
                    k1 = k1 * 3 >> 2;
                    l1 = l1 * 7 >> 3;
          break;

        case 9:
                    k1 = k1 * 7 >> 3;
          break;

        default:
          break;
      }

                // Tiles are read strictly in order from packedData, so each step's range must
                // start where the previous one ended. A gap or overlap would leave readPos
                // misaligned for every later tile.
                for (int iTile = k1; iTile < l1; iTile++) {
                    short tileSize = ( short ) ( ( packedData[readPos++] & 255 ) + ( ( packedData[readPos++] & 255 ) << 8 ) );

                    byte[] bdata = new byte[tileSize];
                    readPos = copyBytes ( packedData, bdata, readPos );

                    // Unused tiles are still read above so readPos stays aligned, but no Image is
                    // created for them.
                    if ( usedTiles[iTile] )
          {
                        // Each image is the shared header, which holds the 33 prefix bytes and the
                        // chosen frame, then the tile bytes, then the 12 footer bytes.
                        byte[] altbuffer = new byte[headerBytes.length + bdata.length + footerBytes.length];
                        System.arraycopy ( headerBytes, 0, altbuffer, 0, headerBytes.length );
                        System.arraycopy ( bdata, 0, altbuffer, headerBytes.length, tileSize );
                        System.arraycopy ( footerBytes, 0, altbuffer, headerBytes.length + tileSize, footerBytes.length );
                        tileImages[iTile] = Image.createImage ( altbuffer, 0, altbuffer.length );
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
            setResourceTable ( "l", sceneIdsD );
                    spriteSheet = readResource ( sectionBytes[sceneOrder[levelIndex] * 3 + 1] );
      closeStream ( );

            rectTileFlags = new byte[tileMap.length];

      for ( int i = 0; i < tileMap.length; i++ )
      {
                    int nTileID = tileMap[i] & 0xff;
                    // Values are indexed by tile id after the resource's first 4 bytes.
                    rectTileFlags[i] = spriteSheet[nTileID + 4];
      }

      break;
    }

    // third level resource; the map may be repeated horizontally
    case 15:
    {
            setResourceTable ( "l", sceneIdsD );
                    levelBytes = readResource ( sectionBytes[sceneOrder[levelIndex] * 3 + 2] );
      closeStream ( );

      scaleFactor = readShortAt ( levelBytes, 4 );

      // Each map row is written scaleFactor times in a row, widening the map. With 20 columns and
      // a factor of 3, every row becomes 60 columns holding three copies.
      if ( scaleFactor > 1 )
      {
                    byte[] bytBuffer = new byte[mapCols * mapRows * scaleFactor];
                    int offset = 0;

                    for ( int row = 0; row < mapRows; row++ )
                        for ( int i = 0; i < scaleFactor; i++ )
                        {
                            System.arraycopy ( tileMap, row * mapCols, bytBuffer, offset, mapCols );
                            offset += mapCols;
                        }

                    tileMap = bytBuffer;
                    mapCols *= scaleFactor;
      }

      // compute bounds in pixels (map is 8x8 tiles), as 10-bit fixed point
      tileWidth = mapCols;
      tileHeight = mapRows;
      // Tiles are 8 pixels, and the result is shifted into 10-bit fixed point. With 60 columns and
      // a 240-pixel screen this gives (480 - 240) << 10 = 245760. The value is negative when the
      // map is narrower than the screen.
      cameraMaxX = ( ( tileWidth << 3 ) - screenWidth ) << 10;
            // The bottom 20 pixel rows of the screen are left out of the vertical range.
            cameraMaxY = ( ( tileHeight << 3 ) - ( screenHeight - 20 ) ) << 10;
            cameraMaxY &= ~0x3ff; // clear the fractional bits
      break;
    }

    case 16:
      System.gc();
      break;

    case 17:
      loadLevel ( );
      break;

    case 18:
            initHud();
      markHudDirty ( );
      break;

    case 21:
      System.gc();
      break;

    case 22:
            if (mainActor != null)
            Actor.reset();

      break;

    case 23:
            setResourceTable ( "s", ROW_OFFSETS_B );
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
      // n runs 0 to 47. Step 60 (n = 36) is absent, and n 0 and 17 are skipped. These match the
      // sprites releaseResources keeps, so they stay loaded between levels.
      int n = cursorTarget - 24;

      // Only active sprites that are not loaded yet, shown by frames still being null, are loaded.
      if ( activeFlags[n] && sprites[n] != null && sprites[n].frames == null && n != 17 && n != 0 )
      {
        int maskColor = 0;

        int currentIndex = sceneParams[n];
        int tempTileSetX = mapOriginX;

        int tempTileSetY = mapOriginY;

        if ( tempTileSetX == 0 )
        {
          if ( n == 21 || n == 25 || n == 19 || n == 4 || n == 22 || n == 14 )
                        maskColor = tempTileSetY;
        }
        else if ( tempTileSetX == 2 )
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
      fallBack ( );
      break;

    // finish loading
    case 76:
      closeStream ( );
      tickElapsed ( );
      changeState ( 101 );
      beginLevel ( );
      Actor.initLevel ( );
      break;

    default:
      break;
  }

  tickElapsed ( );
    }

    private static void releaseResources() {
        int l;
        tileMap = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        spriteSheet = null;
        rectTileFlags = null;
        levelBytes = null;
        if (activeFlags != null) {
            // Sprites 0, 17 and 36 are kept across levels. Sprite 3 is released below even when it
            // is not active.
            for (l = 0; l < 48; l++) {
        if (!activeFlags[l] || sprites[l] == null || l == 36 || l == 0 || l == 17) continue;
                releaseSprite(l);
            }
        }
        if (sprites[3] != null) {
            releaseSprite(3);
        }
        activeCount = 0;
        activeObjects = null;
        mainActor = null;
        cursorY = 0;
        pickups = null;
        coinCount2 = 0;
        coins = null;
        enemyCount = 0;
        enemies = null;
        enemyTotal = 0;
        enemies2 = null;
        doorCount = 0;
        doors = null;
        pendingCount = 0;
        pendingActors = null;
        Actor.cachedD = null;
        Actor.linkedNode = null;
        Actor.player = null;
        Actor.attacker = null;
        bullets = null;
        platforms = null;
        sceneTableI = null;
        conveyors = null;
        exits = null;
        tileFlags = null;
        Actor.levelDuration = null;
        Actor.levelOwnerIds = null;
        Actor.levelLoops = null;
        Actor.gridA = null;
        Actor.gridB = null;
        Actor.levelWaypoints = null;
        Actor.levelGroupIds = null;
        hudBounds = null;
        hudValues = null;
        System.gc();
        for (l = 0; l < 9; l++) {
            hudSprites[l] = null;
        }
        releaseCaches();
        System.gc();
        tickElapsed();
    }

    private static void readLicenseProperties() {
        // The start date has up to seven '-'-separated numbers. More than seven parts, or an empty
        // or non-numeric part, throws and leaves startDateParts null, which selects the fixed
        // default date.
        String string  = ((MIDlet) midlet).getAppProperty("PR-STARTDATE");
        if (string != null) {
            // start date is a '-'-separated list of numbers
            try {
                startDateParts = new int[7];
                int i = 0;
                int j = 0;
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
        // -1 means no day limit. It is also the value when the property is missing or unparsable.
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
                // A missing property leaves carrierId unchanged. Only an unparsable one sets 3.
                carrierId = Integer.parseInt( string3.trim() );
            } catch (Exception exception) {
                carrierId = 3;
            }
        }
        carrierIndex = 0;
        // indexOfChar reads bCharTable, so this method must run first.
        bCharTable = charTableA;
        bHeader = labels;
    }

    /**
     * Fills codeSeed with the days, hours, minutes and seconds since the start date.
     * Returns true only while a day limit is set and has not been passed.
     */
    private static boolean isTrialExpired() {
        if (maxDays == -1) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        if (startDateParts != null) {
            // Calendar fields YEAR, MONTH (0-based), DAY_OF_MONTH, AM_PM, HOUR (12-hour), MINUTE,
            // SECOND, in the order of startDateParts.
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
        long l = calendar2.getTime().getTime() - calendar.getTime().getTime();
        if (l > 0) {
            // 2.5 days elapsed gives {2, 13, 0, 0}: the hour slot is offset by 1, so it runs 1 to
            // 24.
            codeSeed[0] = (int) (l / 86400000L);
            codeSeed[1] = (int) ((l %= 86400000L) / 3600000L) + 1;
            codeSeed[2] = (int) ((l %= 3600000L) / 60000L);
            codeSeed[3] = (int) ((l %= 60000L) / 1000L);
        } else {
            // A start time at or after now forces the day count to twice the limit. That returns
            // false for any positive limit, but true when the limit is 0.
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
     * Linear search. Returns -1 when the character is absent.
     */
    private static int indexOfChar(char c) {
        for (int i = 0; i < bCharTable.length; i++) {
            if (bCharTable[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
