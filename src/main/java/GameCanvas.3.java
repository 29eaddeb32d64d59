import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas and game loop in one; the constructor stores the instance and all state is static. Bits
 * of stateFlags used here: 1 keeps run() looping, 2 means paused, 4 allows pausing (and the
 * idle-timeout check), 8 makes run() wait for the pause bit.
 */
public final class GameCanvas extends Canvas implements Runnable {

 	private static int[] ROW_OFFSETS_A = { 0, 3 };

 	private static int[] ROW_OFFSETS_B = { 0, 2, 4, 6, 8, 10, 24, 32, 34, 36, 38, 40 };

 	private static int[] ROW_OFFSETS_C = { 0, 3 };

 	private static int[] ROW_OFFSETS_E = { 0, 2 };

 	private static String VERSION;
 	private static int[] loadedValues;
 	private static int statusValue;
 	private static int statusLimit;
 	private static int[] statusTable;
 	private static int statusIndex;
 	private static boolean exitRequested;
 	private static boolean hasInfoUrl;
 	private static String pendingUrl;
 	private static String infoUrl;
 	private static int pendingCount;
 	private static byte[] levelBytes;
 	private static byte[] tileBytes;
 	private static byte[] mapBytes;
 	private static byte[] scriptBytes;
 	private static Picture sharedPicture;
 	private static int pictureSlot;
 	private static byte[][] textBlocks;
 	private static byte[][] dialogBlocks;
 	private static byte[][] imageBlocks;
 	private static byte activeSlot;
 	private static int[] languageIndices;
 	private static int[] languageCodes;
 	private static boolean pauseAllowed;
 	private static byte exitDialogState = 0;
 	public static long pressedKeys;
 	private static long newKeys;
 	public static long frameKeys;
 	private static long repeatKeys;
 	private static long lastKeyTime;
 	private static int keyLockFrames;
 	private static int cheatCode;
 	private static int cheatModulus;
 	private static boolean cheatInputEnabled;
 	private static int[] autoReleaseKeys;
 	private static final int[][] keyCodeTable;
 	private static int cheatFlags;
 	private static GameCanvas instance;
 	private static boolean limitFrameRate;
 	private static long frameTime;
 	private static long lastFrameTime;
 	private static int stateFlags;
 	public static Random random;
 	public static int screenWidth;
 	public static int screenHeight;
 	public static short idleTimeout;
 	private static Wolfman midlet;
 	static int bestRecord;
 	static int currentRecord;
 	private static int savedExtra;
 	private static int firstSavedOption;
 	static int savedCounter;
 	static int savedTotal;
 	private static int secondSavedOption;
 	public static int gameState;
 	private static int loadStep;
 	static boolean menuActive;
 	static int cursorColumn;
 	static int cursorRow;
 	static int cursorLimit;
 	static boolean savedFlag;
 	private static int iconWidth;
 	private static Actor introActor;
 	private static Picture titlePicture;
 	private static int splashTicks;
 	private static Picture logoPicture;
 	private static int logoTicks;
 	private static int introTicks;
 	private static boolean firstLaunch;
 	private static boolean optionEnabled;
 	private static boolean cheatsAllowed;
 	private static int loadingProgress;
 	private static Viewport viewport;
 	static boolean[] unlockedItems;
 	static int hudX;
 	static int hudY;
 	static int hudWidth;
 	static int hudHeight;
 	static int barX;
 	static int barY;
 	static int barWidth;
 	static int barHeight;
 	static int counterValue;
 	static int counterLimit;
 	static int counterStep;
 	static SpriteSet[] sprites;
 	static int scrollX;
 	static int scrollY;
 	private static boolean startupFlag;
 	static boolean pendingTransition;
 	private static boolean screenDirty;
 	private static int menuLayout;
 	private static int panelScale;
 	private static int selectedItem;
 	private static int panelHeight;
 	private static int textHeight;
 	private static int textScroll;
 	private static boolean hideButtons;
 	private static int[] buttonX;
 	private static int[] buttonY;
 	private static int panelY;
 	private static boolean panelFramed;
 	private static boolean shaking;
 	private static int shakeX;
 	private static int shakeY;
 	private static int shakeAmplitude;
 	private static int shakeTime;
 	private static int transitionTarget;
 	private static int drawScroll;
 	private static int drawLine;
 	private static byte[][] languageNameTexts;
 	private static byte[][] languageHintTexts;
 	private static byte[][] languageOkTexts;
 	private static int panelWidth;
 	private static int targetPanelWidth;
 	private static int languageIndex;
 	private static boolean chooseLanguage;
 	private static char[] savedDigits;

 	public final void keyPressed(int i)
    {
        if(i == 0)
            return;
        long l;
        if((l = keyCodeToBits(i)) == 0L)
            return;
        // While paused, every key is swallowed except bit 32, which resumes the game.
        if((stateFlags & 2) == 2)
        {
            if((l & 32L) != 0L)
            {
                if((stateFlags & 2) == 2)
                {
                    clearKeys();
                    System.gc();
                    System.gc();
                    restoreAfterPause();
                    // The final value 5 keeps bits 1 and 4 and clears the pause bit and bit 8.
                    stateFlags = 1;
                    stateFlags = 5;
                    // Resets the frame-time baseline so the time spent paused is not counted as
                    // one huge frame, which would trip the idle-timeout pause again at once.
                    updateFrameTime();
                }
                return;
            } else
            {
                return;
            }
        }
        // digit keys build an eight-digit cheat code
        if(cheatInputEnabled && l >= 1L && l <= 512L)
        {
            cheatCode = cheatCode * 10 + (keyIndex(l) - keyIndex(1L));
            // Only the last eight digits are kept. For example, 12345678 followed by 9 becomes
            // 23456789. Since the code stays below 10^8, multiplying by 10 and adding 9 cannot
            // overflow an int.
            cheatCode %= cheatModulus;
            // Typing eight ones sets cheat flag 1 and eight twos sets flag 2. The code then
            // restarts from zero.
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
        pressedKeys |= l;
        newKeys |= l;
    }

 	public final void keyReleased(int i)
    {
        onKeyReleased(i);
    }

 	private static void resetCheatInput()
    {
        // Sets cheatModulus to 10^8, which is 100000000; the cheat code keeps eight digits.
        cheatModulus = 1;
        cheatFlags = 0;
        cheatCode = 0;
        for(int i = 0; i < 8; i++)
            cheatModulus *= 10;

    }

 	private static void releaseKeys()
    {
        // Held keys are kept across frames while gameState is 20.
        if(gameState == 20)
            return;
        frameKeys = 0L;
        repeatKeys = 0L;
        // Each key listed in autoReleaseKeys gets a release event every frame, so it never stays
        // held.
        for(int i = 0; i < autoReleaseKeys.length; i++)
            onKeyReleased(autoReleaseKeys[i]);
        for(int j = 0; j < 32; j++)
            if(0L != 0L)
            {
                for(int k = 0; k < keyCodeTable[j].length; k++)
                    onKeyReleased(keyCodeTable[j][k]);
            }

    }

 	public static void clearKeys()
    {
        newKeys = 0L;
        frameKeys = 0L;
        pressedKeys = 0L;
        repeatKeys = 0L;
        lastKeyTime = System.currentTimeMillis();
    }

 	/**
 	 * Returns the bit index when key is exactly one bit within the table range. Any other value,
 	 * including zero or several bits, gives 0x80000000.
 	 */
 	private static int keyIndex(long key)
    {
        for(int i = 0; i < keyCodeTable.length; i++)
            if(1L << i == key)
                return i;

        return 0x80000000;
    }

 	/**
 	 * Checks frameKeys, the keys newly pressed in this frame.
 	 */
 	public static boolean isHeld(long key)
    {
        if((frameKeys & key) != 0L)
            return true;
        return false;
    }

 	/**
 	 * Checks pressedKeys, the keys still held down.
 	 */
 	private static boolean isDown(long key)
    {
        if((pressedKeys & key) != 0L)
            return true;
        return false;
    }

 	public static long translateKey(long key)
    {
        return key;
    }

 	/**
 	 * A longer lock that is already running is never shortened. Input pending at the moment of the
 	 * call is dropped.
 	 */
 	private static void lockKeys(int frames)
    {
        if(keyLockFrames < frames)
            keyLockFrames = frames;
        pressedKeys = 0L;
        newKeys = 0L;
        frameKeys = 0L;
    }

 	protected GameCanvas()
    {
    }

 	public GameCanvas(Wolfman owner)
    {
        midlet = owner;
        instance = this;
        // -1 disables the idle-timeout pause in run(), so hideNotify pauses instead.
        idleTimeout = -1;
        try
        {
            // "c.p" begins with three bytes that are skipped, followed by a short timeout in
            // milliseconds. A zero value, a missing file or a read error all leave the -1 in
            // place.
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
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        resetCheatInput();
        new Actor();
        updateFrameTime();
        // Pausing is allowed from this point on; loading step 0 withdraws it until step 26.
        stateFlags |= 4;
    }

 	private static long updateFrameTime()
    {
        // Returns the milliseconds since the previous call and makes now the new baseline.
        long l1 = (frameTime = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = frameTime;
        return l1;
    }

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

 	private static DataInputStream openResource(String s)
        throws IOException, ClassNotFoundException
    {
        // The leading "/" makes the lookup start at the root of the resources instead of the
        // class's package.
        String path = "/" + s;
        InputStream in;
        if((in = Class.forName("Wolfman").getResourceAsStream(path)) == null)
        {
            throw new IOException("File not found: " + path);
        } else
        {
            return new DataInputStream(in);
        }
    }

 	public final void paint(Graphics graphics)
    {
        // After exit has been requested nothing is drawn, not even a cleared screen.
        if(exitRequested)
            return;
        // The exit dialog and the paused screen both take precedence over whatever gameState would
        // draw.
        if(exitDialogState != 0)
        {
            Graphics g = graphics;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawBackground(g);
            g.setColor(0xffffff);
            drawTextBlock(g, 165, 0, 0, screenWidth, screenHeight, 0, 3);
            drawText(g, 152, screenWidth, screenHeight, 40);
            drawText(g, 151, 0, screenHeight, 36);
            return;
        }
        if((stateFlags & 2) == 2)
        {
            splashTicks++;
            drawMenuScreen(graphics, true);
            return;
        }
        switch(gameState)
        {
        case 1: // '\001'
        default:
            break;

        case 0: // '\0'
            fillScreen(graphics, 0xffffff);
            break;

        case 2: // '\002'
            drawLoading(graphics);
            break;

        case 10: // '\n'
            drawMenu(graphics);
            break;

        case 20: // '\024'
            Graphics g1 = graphics;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Panel size scales with panelScale. With screenWidth 176, half the usable width is
            // 84, so scale 1 gives 84 and scale 2 gives 168.
            int j = (screenWidth - 8) / 2 * panelScale;
            int k = panelHeight * panelScale;
            drawScene(g1);
            renderView(viewport);
            switch(menuLayout)
            {
            case 0: // '\0'
            case 2: // '\002'
                if(Actor.current < 0 || Actor.visible[Actor.current])
                    drawOverlay(g1, 24);
                // Centers the scaled panel. For width 176 at scale 1, x = 4 + (84 >> 1) = 46,
                // leaving 46 pixels on each side; at scale 2, x is 4.
                drawPanel(g1, 4 + ((2 - panelScale) * ((screenWidth - 8) / 2) >> 1), panelY + (panelHeight * (2 - panelScale) >> 1), j, k, panelFramed);
                return;

            case 1: // '\001'
                drawOverlay(g1, 24);
                if(selectedItem >= 0 && selectedItem != 1000 && !hideButtons)
                {
                    for(int l = 0; l < 3; l++)
                    {
                        int w = sprites[36].getFrameWidth(l + 26, 0);
                        int h = sprites[36].getFrameHeight(l + 26);
                        g1.setColor(0x344f);
                        // A dark rectangle shifted by l + 1 sits behind each of the three button
                        // frames.
                        g1.fillRect(buttonX[l] - (w >> 1) + l + 1, buttonY[l] - (h >> 1) + l + 1, (w >> 1) + l + 2, (h >> 1) + l + 2);
                        sprites[36].drawFrame(g1, l + 26, 0, buttonX[l], buttonY[l], 0);
                    }

                }
                drawScroll = textScroll;
                drawLine = 0;
                pictureSlot = -1;
                drawPanelText(g1, 6, panelY + 2, screenWidth - 8 - 4, textHeight, panelFramed);
                pictureSlot = -1;
                sharedPicture.select(0);
                drawCaption(g1, 0, 81, measureText(getText(81)));
                break;
            }
            return;

        case 40: // '('
            Graphics g2 = graphics;
            graphics.setColor(0);
            g2.fillRect(0, 0, screenWidth, screenHeight);
            viewport.bind(g2);
            viewport.setView(0, 0, screenWidth, screenHeight);
            if(introActor != null)
            {
                g2.setColor(0xffffff);
                g2.fillRect(0, 0, screenWidth, screenHeight);
                viewport.bind(g2);
                viewport.setView(0, 0, screenWidth, screenHeight);
                introActor.draw(viewport);
            }
            return;

        case 41: // ')'
            Graphics g3 = graphics;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            g3.setColor(0);
            g3.fillRect(0, 0, screenWidth, screenHeight);
            logoPicture.draw(g3, (screenWidth - logoPicture.width) / 2, (screenHeight - logoPicture.height) / 2);
            return;

        case 50: // '2'
            drawMenuScreen(graphics, false);
            return;

        case 100: 
            drawLoading(graphics);
            break;

        case 101: 
            // The screen is cleared to black before translating, so the edges that the shake
            // uncovers show black and not old pixels.
            if(shaking)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.translate(shakeX, shakeY);
                screenDirty = true;
            }
            drawScene(graphics);
            renderView(viewport);
            if(Actor.current >= 0 && Actor.visible[Actor.current])
                Actor.drawHud(viewport);
            break;
        }
    }

 	public final void run()
    {
        // Bit 1 keeps the loop running; stop() clears it.
        while((stateFlags & 1) == 1)
        {
            try
            {
                if(exitRequested)
                {
                    quit();
                    return;
                }
                // While paused, the loop only repaints about ten times a second and does no
                // updates.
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
            // On the first frame elapsed starts at 0 and not at the whole clock value.
            if(lastFrameTime == 0L)
                lastFrameTime = frameTime;
            long elapsed = frameTime - lastFrameTime;
            // A frame gap longer than idleTimeout milliseconds counts as a suspension and pauses
            // the game.
            if(idleTimeout > 0 && (stateFlags & 4) == 4 && elapsed > (long)idleTimeout)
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
                // If the sleep overran by a second or more, frameTime stays at its value before
                // the sleep, so the overrun is not counted.
                if((now = System.currentTimeMillis()) - frameTime < 1000L)
                    frameTime = now;
                elapsed = frameTime - lastFrameTime;
            }
            // Caps a single step at 4 seconds, so that a stall cannot push timers such as
            // shakeTime far ahead.
            if(elapsed > 4000L)
                elapsed = 4000L;
            // Held keys are copied into repeatKeys when new keys arrive or once 300 ms have passed
            // since the last copy.
            if(newKeys != 0L || System.currentTimeMillis() - lastKeyTime > 300L)
            {
                repeatKeys |= pressedKeys;
                lastKeyTime = System.currentTimeMillis();
            }
            // During a key lock, input is thrown away every frame. All key state is cleared on the
            // last locked frame.
            if(keyLockFrames > 0)
            {
                keyLockFrames--;
                pressedKeys = 0L;
                newKeys = 0L;
                if(keyLockFrames == 0)
                    clearKeys();
            }
            lastFrameTime = frameTime;
            if(exitDialogState != 0)
            {
                if(exitDialogState == 1)
                    exitDialogState = 2;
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
                // Keys pressed since the previous frame become this frame's edge set.
                frameKeys = newKeys;
                newKeys = 0L;
                if(shaking)
                {
                    if((shakeTime = (int)(shakeTime - elapsed)) > 0)
                    {
                        // Masking gives a non-negative value before the modulo. With amplitude 4
                        // the result is 0..4 minus 2, so the offset is -2..2.
                        shakeX = 0 + (random.nextInt() & 0x7fffffff) % (shakeAmplitude + 1) - shakeAmplitude / 2;
                        shakeY = 0 + (random.nextInt() & 0x7fffffff) % (shakeAmplitude + 1) - shakeAmplitude / 2;
                    } else
                    {
                        shaking = false;
                        screenDirty = true;
                    }
                }
                if(pendingTransition)
                {
                    applyTransition();
                    pendingTransition = false;
                    // Target 14 skips prepareScreen and the frame-time reset.
                    if(transitionTarget != 14)
                    {
                        prepareScreen();
                        updateFrameTime();
                    }
                }
                stateSwitch:
                switch(gameState)
                {
                default:
                    break;

                case 0: // '\0'
                    try
                    {
                        // If the property is missing, trim() throws, and the catch leaves
                        // hasInfoUrl false.
                        if((infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim()).length() > 0)
                            hasInfoUrl = true;
                    }
                    catch(Exception e)
                    {
                        hasInfoUrl = false;
                    }
                    sprites = new SpriteSet[48];
                    setGameState(1);
                    break;

                case 1: // '\001'
                    setGameState(2);
                    loadingProgress = 0;
                    break;

                case 2: // '\002'
                    // load in steps, at most 100 ms per frame
                    long loadStart = System.currentTimeMillis();
                    boolean finished;
                    do
                    {
                        if(System.currentTimeMillis() - loadStart >= 100L)
                            break stateSwitch;
                        switch(loadStep)
                        {
                        default:
                            break;

                        // If the save data is empty or missing, the player is asked to pick a
                        // language.
                        case 0: // '\0'
                            stateFlags &= ~4;
                            firstLaunch = true;
                            optionEnabled = true;
                            startupFlag = true;
                            ByteArrayInputStream stream;
                            if((stream = openSaveData()) != null && stream.available() != 0)
                            {
                                languageIndex = stream.read();
                                optionEnabled = stream.read() == 1;
                                for(int i1 = 0; i1 < savedDigits.length; i1++)
                                    savedDigits[i1] = (char)(48 + stream.read());

                                firstSavedOption = stream.read();
                                secondSavedOption = stream.read();
                                Actor.startLevel = stream.read();
                                savedCounter = readInt(stream);
                                currentRecord = bestRecord = readInt(stream);
                                savedTotal = readInt(stream);
                                // This int and the one read at the end are skipped but must still
                                // be read so the fields stay aligned.
                                readInt(stream);
                                savedExtra = readInt(stream);
                                savedFlag = stream.read() == 1;
                                readInt(stream);
                            } else
                            {
                                chooseLanguage = true;
                            }
                            applySettings();
                            updateFrameTime();
                            loadTexts();
                            loadFonts();
                            pictureSlot = -1;
                            sharedPicture.select(2);
                            pictureSlot = -1;
                            sharedPicture.select(1);
                            pictureSlot = -1;
                            sharedPicture.select(0);
                            break;

                        case 1: // '\001'
                            loadLanguages();
                            loadLanguageTable();
                            enableSound(false);
                            languageNameTexts = new byte[languageIndices.length][];
                            languageHintTexts = new byte[languageIndices.length][];
                            languageOkTexts = new byte[languageIndices.length][];
                            // For each language the text cache is rebuilt so that its name, hint
                            // and OK texts are captured in that language. applyLanguage then
                            // brings back the chosen one.
                            for(int i1 = 0; i1 < languageIndices.length; i1++)
                            {
                                resetTextCache();
                                selectLanguage(languageCodes[languageIndices[i1]]);
                                loadTextBank(0);
                                loadTextBank(12);
                                languageNameTexts[i1] = getText(78);
                                languageHintTexts[i1] = getText(80);
                                languageOkTexts[i1] = getText(161);
                            }

                            applyLanguage(languageIndex);
                            // With one language or none, the language menu is skipped.
                            if(languageIndices.length <= 1)
                                chooseLanguage = false;
                            break;

                        case 2: // '\002'
                            loadTextBank(12);
                            break;

                        case 3: // '\003'
                            loadTextBank(11);
                            break;

                        case 4: // '\004'
                            loadTextBank(0);
                            break;

                        case 5: // '\005'
                            Actor.textData[0] = loadBlock(24);
                            Actor.textData[1] = null;
                            Actor.textData[2] = loadBlock(19);
                            Actor.textData[3] = null;
                            break;

                        case 6: // '\006'
                            Actor.textData[4] = loadBlock(21);
                            Actor.textData[5] = loadBlock(23);
                            break;

                        case 7: // '\007'
                            Actor.textData[6] = loadBlock(22);
                            Actor.textData[7] = loadBlock(14);
                            break;

                        case 8: // '\b'
                            Actor.textData[8] = loadBlock(20);
                            Actor.textData[9] = loadBlock(15);
                            break;

                        case 10: // '\n'
                            logoPicture = new Picture();
                            openArchive("i", ROW_OFFSETS_E);
                            byte[] logoBytes = readEntry(1);
                            logoPicture.load(logoBytes, 0);
                            closeArchive();
                            break;

                        case 12: // '\f'
                            titlePicture = new Picture();
                            openArchive("i", ROW_OFFSETS_E);
                            byte[] titleBytes = readEntry(0);
                            titlePicture.load(titleBytes, 0);
                            closeArchive();
                            System.gc();
                            break;

                        case 13: // '\r'
                            loadSoundBank("s", 40, ROW_OFFSETS_B);
                            break;

                        case 14: // '\016'
                            loadSpriteSet(0, 0);
                            break;

                        case 15: // '\017'
                            loadSpriteSet(8, 17);
                            break;

                        case 16: // '\020'
                            loadSpriteSet(12, 2);
                            break;

                        case 17: // '\021'
                            loadSpriteSet(10, 5);
                            break;

                        case 18: // '\022'
                            loadSpriteSet(6, 37);
                            break;

                        case 19: // '\023'
                            loadSpriteSet(36, 36);
                            break;

                        case 21: // '\025'
                            loadSpriteSet(4, 8);
                            finishSprites();
                            break;

                        case 22: // '\026'
                            initLayout();
                            break;

                        case 23: // '\027'
                            iconWidth = sprites[36].getFrameWidth(34, 0);
                            initMenu();
                            setMenuPage(0);
                            panelWidth = screenWidth - 8;
                            targetPanelWidth = screenWidth - 8;
                            break;

                        case 25: // '\031'
                            cheatsAllowed = midlet.getAppProperty("Ingame-Cheats") != null;
                            setupCheats();
                            initRecords();
                            setText(9, new String(savedDigits));
                            break;

                        case 26: // '\032'
                            stateFlags |= 4;
                            updateFrameTime();
                            (introActor = new Actor(190, screenWidth >> 1 << 10, screenHeight >> 1 << 10, 8, -1, 3)).setAction(0);
                            introActor.start();
                            // Step 26 does not advance loadStep; continue goes to the loop test,
                            // and the loop ends there.
                            finished = true;
                            continue;
                        }
                        loadStep++;
                        updateFrameTime();
                        finished = false;
                    } while(!finished || gameState != 2);
                    setGameState(5);
                    break;

                case 5: // '\005'
                    if(chooseLanguage)
                    {
                        showLanguageMenu(2, languageIndex + 1);
                        break;
                    }
                    setGameState(40);
                    break;

                case 10: // '\n'
                    updateMenu();
                    break;

                case 20: // '\024'
                    updateGame();
                    break;

                case 40: // '('
                    introActor.update();
                    // When the intro countdown runs out, sprite slot 8, loaded at step 15, is
                    // freed before the logo screen.
                    if(--introTicks < 0)
                    {
                        introActor = null;
                        unloadSpriteSet(8);
                        System.gc();
                        openScreen(3, 2, true);
                        splashTicks = 0;
                        setGameState(41);
                        startTitle();
                    }
                    break;

                case 41: // ')'
                    // The logo stays up until logoTicks passes 18.
                    if(++logoTicks > 18)
                    {
                        logoPicture = null;
                        setGameState(50);
                        prepareScreen();
                        updateFrameTime();
                    }
                    break;

                case 50: // '2'
                    // Key bit 0x20 is ignored during the first 18 ticks, so a key pressed earlier
                    // cannot skip the title.
                    if(++splashTicks > 18 && (frameKeys & 0x20L) != 0L)
                    {
                        titlePicture = null;
                        System.gc();
                        setGameState(10);
                        if(firstLaunch && shouldShowHelp())
                        {
                            openScreen(29, 0, true);
                            firstLaunch = false;
                            break;
                        }
                        openScreen(3, 2, true);
                    }
                    break;

                case 100: 
                    long stepStart = System.currentTimeMillis();
                    // stepLoading is called repeatedly for up to 100 ms. The loop stops early once
                    // stepLoading changes gameState.
                    while(System.currentTimeMillis() - stepStart < 100L && gameState == 100)
                        stepLoading();
                    break;

                case 101: 
                    updateGame();
                    break;

                case 102: 
                    quit();
                    break;
                }
            }
            releaseKeys();
            // Spins in 1 ms sleeps until the pause bit is set outside this loop, then stops the
            // shake.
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
                // The URL is cleared before the request so it is only sent once. On success the
                // next pass of the loop quits; on failure the game carries on.
                String url = pendingUrl;
                pendingUrl = null;
                try
                {
                    midlet.platformRequest(url);
                    Thread.sleep(500L);
                    exitRequested = true;
                }
                catch(Exception e) { }
            }
            // After stop() no further repaint is requested.
            if((stateFlags & 1) == 1)
            {
                repaint();
                serviceRepaints();
            }
        }
    }

 	public final void hideNotify()
    {
        // With an idle timeout configured, pausing is left to the frame-gap check in run().
        if(idleTimeout <= 0)
            pause();
    }

 	public static void pause()
    {
        // Requires bit 4 and pauseAllowed. Only a running game that is not already paused and is
        // not waiting on bit 8 gets paused.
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

 	public static void stop()
    {
        // Clearing every bit ends the run() loop on its next test.
        if((stateFlags & 1) == 1)
            stateFlags = 0;
    }

 	private static void stopShake()
    {
        shaking = false;
        // screenDirty forces a full redraw, so the last shake offset disappears.
        screenDirty = true;
    }
}
