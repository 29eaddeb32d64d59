import javax.microedition.lcdui.Graphics;

/**
 * Every moving or drawn thing: the hero, the level's objects, the HUD pieces, the menu cursor and
 * the intro actor. Positions are in 1/1024 pixel; a unit is drawn with its sprite anchor 4 pixels
 * below posY, which is also the point that stands on the floor. The statics are the hero's values
 * and the level's tables, read by GameCanvas.
 */
final class Unit {

    /** Key labels drawn over units, indexed by digit (load steps 5-8). */
    static byte[][] keyLabels = new byte[10][];

    /** Patrol speed of a type-50 unit in pixels per tick, by its mode. */
    static int[] patrolSpeeds = {0, 1, 2, 3, 4, 6};

    static int[] defaultFlags = new int[3];

    static Unit player;

    static Unit speakerMarker;

    static Unit hintMarker;

    static Unit transformHint;

    static Unit hintUnit;

    static Unit companion;

    static Unit focusUnit;

    static Unit lastSpring;

    static Unit grabbedSprite;

    static Unit ridingPlatform;

    static Unit attacker;

    static int health;

    static int power;

    static int itemsCollected;

    static int itemsTotal;

    static int coins;

    static int playerState;

    static int savedState;

    static int beastsBeaten;

    static int shownBeastsBeaten;

    static int beastCount;

    static int stateTimer;

    static boolean levelFinished;

    static long lastCreatedTick;

    static boolean companionVisible;

    static int spawnCount;

    static int hoverIndex;

    static int hoverSlot;

    static int levelStage;

    static boolean markersPassed;

    static boolean dialogSkipped;

    static int scriptIndex = -1;

    static int scriptPhase;

    static int focusX = -1;

    static int focusY = -1;

    static int scoreBase;

    static int deaths;

    static int unitKinds;

    static boolean enemiesAlerted;

    static int action;

    static int tickCount;

    static int nextSpawnId;

    static int cellCount;

    static int deathPause;

    /** Per script: its dialog pages, the unit the dialog points at, the camera's point and hold. */
    static int[][] scriptPages;

    static int[] scriptOwners;

    static int[] scriptPoints;

    static int[] scriptHolds;

    /** Per script: whether it runs every time its trigger fires, not only once. */
    static boolean[] scriptRepeats;

    /** Per script: whether it shows the letterbox bars. */
    static boolean[] scriptLetterbox;

    /** Per script: whether it has run. */
    static boolean[] scriptDone;

    /** The hero's values at the record a retry restores: collected items, coins and power. */
    static int[] retryValues;

    private static int nextId;

    int typeCode;

    int posX;

    int posY;

    int flags;

    byte facing;

    int[] stats = new int[18];

    boolean visible;

    boolean isDead;

    Unit follower;

    int uniqueId;

    int animation;

    int animStep;

    int spriteSlot;

    int drawOrder;

    private int value;

    private int state;

    private int timer;

    private int animDelay;

    private int animTimer;

    private int vy;

    private boolean onGround;

    private int moveDir;

    private boolean jumpKey;

    private boolean actionKey;

    /** Loads the class; the statics above are its whole preparation. */
    Unit() {
    }

    Unit(int type, int x, int y, int slot, int order) {
        this(type, x, y, slot, order, 1);
    }

    /** delay is the number of ticks each animation step lasts (0 keeps the first step). */
    Unit(int type, int x, int y, int slot, int order, int delay) {
        typeCode = type;
        posX = x;
        posY = y;
        spriteSlot = slot;
        drawOrder = order;
        animDelay = delay;
        uniqueId = ++nextId;
    }

    static Unit findById(int id) {
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            if (GameCanvas.activeObjects[i] != null && GameCanvas.activeObjects[i].uniqueId == id) {
                return GameCanvas.activeObjects[i];
            }
        }
        return null;
    }

    /**
     * Reads what follows the object table: the level's scripts. Each is a flags byte (1 letterbox,
     * 2 repeats), the id of the unit its dialog points at (short, 1000 for none), the point the
     * camera looks at (two shorts in pixels, -1 for none), the ticks it looks there, a page count and
     * that many page ids. Without spawnObjects it only resets the level's counters.
     */
    static void loadScripts(boolean spawnObjects, int offset) {
        byte[] data = GameCanvas.levelBytes;
        if (!spawnObjects) {
            nextId = 0;
            beastCount = 0;
            focusUnit = null;
            itemsTotal = 0;
            itemsCollected = 0;
            coins = 0;
            power = 0;
            retryValues = null;
            return;
        }
        for (int i = 0; i < GameCanvas.pickupCount; i++) {
            if (GameCanvas.pickups[i].typeCode == 50) {
                itemsTotal++;
            }
        }
        int count = data[offset++];
        scriptPages = new int[count][];
        scriptOwners = new int[count];
        scriptPoints = new int[count * 2];
        scriptHolds = new int[count];
        scriptRepeats = new boolean[count];
        scriptLetterbox = new boolean[count];
        scriptDone = new boolean[count];
        for (int k = 0; k < count; k++) {
            int scriptFlags = data[offset++];
            scriptLetterbox[k] = (scriptFlags & 1) != 0;
            scriptRepeats[k] = (scriptFlags & 2) != 0;
            scriptOwners[k] = GameCanvas.readShortLE(data, offset);
            scriptPoints[2 * k] = GameCanvas.readShortLE(data, offset + 2);
            scriptPoints[2 * k + 1] = GameCanvas.readShortLE(data, offset + 4);
            scriptHolds[k] = data[offset + 6] & 255;
            int pages = data[offset + 7];
            offset += 8;
            scriptPages[k] = new int[pages];
            for (int p = 0; p < pages; p++) {
                scriptPages[k][p] = data[offset++] & 255;
            }
        }
    }

    /** A new attempt at the level (load step 22): the hero's state, scripts and markers. */
    static void reset() {
        health = 200;
        playerState = 0;
        action = 0;
        stateTimer = 0;
        levelFinished = false;
        scriptIndex = -1;
        scriptPhase = 0;
        focusX = -1;
        focusY = -1;
        dialogSkipped = false;
        levelStage = 0;
        companionVisible = false;
        companion = null;
        if (retryValues != null) {
            itemsCollected = retryValues[0];
            coins = retryValues[1];
            power = retryValues[2];
        }
        if (deaths >= 3) {
            power = 80;
        }
    }

    /** Play begins (load step 76): the camera first looks at the level's focus unit, if any. */
    static void initLevel() {
        lastCreatedTick = GameCanvas.animClock;
        if (focusUnit != null && retryValues == null) {
            lookAt(focusUnit.posX, focusUnit.posY);
            GameCanvas.holdCamera(2000);
        }
    }

    static void killPlayer() {
        if (action == 100) {
            return;
        }
        health = 0;
        action = 100;
        playerState = 100;
        stateTimer = 12;
        deaths++;
    }

    /** The letterbox bars of a script that shows them, drawn over the world. */
    static void drawBars(Tile screen) {
        Graphics g = screen.graphics;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, 24);
        g.fillRect(0, GameCanvas.screenHeight - 24, GameCanvas.screenWidth, 24);
    }

    void setValue(int v) {
        value = v;
    }

    void setState(int s) {
        state = s;
        timer = 0;
    }

    void setEnergy(int energy) {
        stats[0] = energy;
    }

    void setAnimation(int anim) {
        if (animation != anim) {
            animation = anim;
            animStep = 0;
        }
    }

    /** Starts the current animation again from its first step. */
    void restartAnimation() {
        animStep = 0;
        animTimer = 0;
    }

    /** Moves down to the floor below, so that the anchor stands on it. */
    void dropToFloor() {
        for (int i = 0; i < 64 && !isFloor(posX, posY + 4096); i++) {
            posY += 1024;
        }
        posY = (((posY + 4096) >> 13) << 13) - 4096;
    }

    void snapXLeft() {
        posX = (posX >> 13) << 13;
    }

    void snapXRight() {
        posX = ((posX >> 13) + 1) << 13;
    }

    void snapYDown() {
        posY = ((posY >> 13) + 1) << 13;
    }

    /** A unit that faces left (facing 2) patrols the range to the left of where it stands. */
    void extendRange() {
        if (facing == 2) {
            int length = stats[6] - stats[5];
            stats[6] = stats[5];
            stats[5] -= length;
        }
    }

    /** A conveyor lays its belt: the tiles it covers carry the hero like a floor. */
    void layBelt() {
        for (int i = 0; i < stats[2]; i++) {
            GameCanvas.setTileType(GameCanvas.getTileIndex(posX + (i << 13), posY + 4096), (byte) 1);
        }
    }

    /** Sets the collision type of the tiles the unit covers, from its row skipRows on down. */
    void setTileTypes(int skipRows, byte type) {
        int[] r = getBounds();
        for (int y = r[1] + (skipRows << 13); y < r[3]; y += 8192) {
            for (int x = r[0]; x < r[2]; x += 8192) {
                GameCanvas.setTileType(GameCanvas.getTileIndex(x, y + 4096), type);
            }
        }
    }

    void release() {
        ridingPlatform = null;
        attacker = null;
        vy = 0;
    }

    /** {left, top, right, bottom} of the current frame in 1/1024 pixel, mirrored with the unit. */
    int[] getBounds() {
        if (spriteSlot < 0) {
            return new int[] {posX, posY, posX + (stats[1] << 10), posY + (stats[2] << 10)};
        }
        Sprite s = GameCanvas.sprites[spriteSlot];
        int f = s.sequences[animation][animStep];
        int left = s.frameMinX[f];
        int right = s.frameMaxX[f];
        if ((flags & 1) != 0) {
            left = -s.frameMaxX[f];
            right = -s.frameMinX[f];
        }
        int top = -s.frameTop(f);
        int bottom = top + s.getFrameHeight(animation);
        return new int[] {posX + (left << 10), posY + (top << 10), posX + (right << 10), posY + (bottom << 10)};
    }

    boolean computeVisible() {
        int[] r = getBounds();
        return r[2] >= GameCanvas.cameraX && r[0] <= GameCanvas.cameraX + (GameCanvas.screenWidth << 10)
                && r[3] >= GameCanvas.cameraY && r[1] <= GameCanvas.cameraY + (GameCanvas.screenHeight << 10);
    }

    void draw(Tile screen) {
        if ((flags & 256) != 0 || spriteSlot < 0 || GameCanvas.sprites[spriteSlot] == null) {
            return;
        }
        int x = posX >> 10;
        int y = posY >> 10;
        if (typeCode != 190) {
            x = (posX - GameCanvas.cameraX) >> 10;
            y = ((posY - GameCanvas.cameraY) >> 10) + 4;
        }
        GameCanvas.sprites[spriteSlot].drawFrame(screen.graphics, animation, animStep, x, y, flags & 3);
    }

    /**
     * The hero's part of a frame after every unit moved; for any other unit, one animation step (the
     * menu cursor's wobble, the intro actor).
     */
    void runAction() {
        if (typeCode == 0) {
            heroAction();
        } else {
            animate();
        }
    }

    private void animate() {
        if (animDelay > 0 && spriteSlot >= 0 && ++animTimer >= animDelay) {
            animTimer = 0;
            if (++animStep >= GameCanvas.sprites[spriteSlot].sequenceLengths[animation]) {
                animStep = 0;
            }
        }
    }

    /** Record: id, type, position, flags, state, value, animation and the stats; the hero adds its values. */
    int serialize(byte[] buf, int offset) {
        int start = offset;
        offset = putShort(buf, offset, uniqueId);
        offset = putShort(buf, offset, typeCode);
        offset = putInt(buf, offset, posX);
        offset = putInt(buf, offset, posY);
        offset = putShort(buf, offset, flags);
        buf[offset++] = (byte) state;
        buf[offset++] = (byte) value;
        buf[offset++] = (byte) animation;
        for (int i = 0; i < stats.length; i++) {
            offset = putInt(buf, offset, stats[i]);
        }
        if (typeCode == 0) {
            offset = putShort(buf, offset, itemsCollected);
            offset = putShort(buf, offset, coins);
            buf[offset++] = (byte) power;
        }
        return offset - start;
    }

    /** Reads what serialize wrote after the id and type; returns the bytes read. */
    int loadState(byte[] buf, int offset) {
        int start = offset;
        posX = GameCanvas.readIntLE(buf, offset);
        posY = GameCanvas.readIntLE(buf, offset + 4);
        flags = GameCanvas.readShortLE(buf, offset + 8) & 0xFFFF;
        state = buf[offset + 10];
        value = buf[offset + 11];
        animation = buf[offset + 12];
        animStep = 0;
        isDead = false;
        offset += 13;
        for (int i = 0; i < stats.length; i++, offset += 4) {
            stats[i] = GameCanvas.readIntLE(buf, offset);
        }
        if (typeCode == 0) {
            retryValues = new int[] {GameCanvas.readShortLE(buf, offset), GameCanvas.readShortLE(buf, offset + 2),
                    buf[offset + 4]};
            offset += 5;
        }
        return offset - start;
    }

    private static int putShort(byte[] buf, int offset, int v) {
        buf[offset] = (byte) v;
        buf[offset + 1] = (byte) (v >> 8);
        return offset + 2;
    }

    private static int putInt(byte[] buf, int offset, int v) {
        offset = putShort(buf, offset, v);
        return putShort(buf, offset, v >> 16);
    }

    /**
     * Called when the unit is added and again once the level is restored; for the hero also at the
     * start of every frame, where it reads the keys.
     */
    void initialize() {
        if (typeCode == 0) {
            moveDir = GameCanvas.isDown(0x8010L) ? -1 : GameCanvas.isDown(0x10040L) ? 1 : 0;
            jumpKey = GameCanvas.isHeld(0x20004L);
            actionKey = GameCanvas.isHeld(0x4020L);
            if (transformHint != null) {
                transformHint.flags |= 256;
            }
            hintUnit = null;
            return;
        }
        setAnimation(look());
        switch (typeCode) {
            case 31:
                stats[0] = Math.max(stats[6], 1);
                break;
            case 253:
                stats[0] = stats[2];
                stats[9] = stats[9] == 0 ? posY : stats[9];
                break;
            case 122:
                stats[8] = stats[8] == 0 ? posY : stats[8];
                break;
            case 123:
                stats[8] = stats[8] == 0 ? posX : stats[8];
                break;
            case 125:
                if (stats[2] == 8) {
                    setTileTypes(0, (byte) 1);
                }
                break;
            case 116:
                follower = findById(stats[3]);
                break;
            case 128:
                stats[3] = 5;
                break;
            default:
                stats[0] = Math.max(stats[0], 1);
                break;
        }
    }

    /** The animation that shows what a unit is, where several kinds share a sprite. */
    private int look() {
        switch (typeCode) {
            case 31:
                return stats[3] == 3 ? 1 : 0;
            case 50:
                return stats[1] == 5 ? 1 : 0;
            case 121:
            case 123:
            case 126:
            case 253:
                return 1;
            case 128:
            case 251:
                return 2;
            case 201:
                return 3 + value;
            case 252:
                return 3;
            case 60:
                return 4;
            case 125:
                return stats[2] == 8 ? 4 : 2;
            default:
                return 0;
        }
    }

    /** One tick of the unit's own behaviour, by type. */
    void updateUnit() {
        animate();
        boolean touching = player != null && action != 100 && touches(player);
        switch (typeCode) {
            case 0:
                heroMove();
                break;
            case 11:
            case 31:
                walk(enemiesAlerted ? 3 : stats[5] == 0 && typeCode == 31 ? 0 : 2);
                if (touching) {
                    fight(25);
                }
                break;
            case 253:
                int wave = tickCount & 15;
                posY = stats[9] + ((wave < 8 ? wave : 16 - wave) << 11) - 8192;
                if (touching) {
                    fight(25);
                }
                break;
            case 12:
                if (touching) {
                    if (itemsCollected >= value) {
                        isDead = true;
                    } else {
                        player.push(player.posX < posX ? -8192 : 8192);
                    }
                }
                break;
            case 25:
                if (touching) {
                    player.hurt(stats[6] > 0 ? stats[6] : 20, this);
                }
                break;
            case 50:
                critter(touching);
                break;
            case 51:
                if (touching && state == 0) {
                    runScript(value);
                    setState(1);
                } else if (state == 1 && scriptIndex < 0) {
                    companion = this;
                    companionVisible = true;
                    isDead = true;
                }
                break;
            case 60:
            case 251:
                if (touching) {
                    if (typeCode == 60) {
                        power = 80;
                    } else {
                        coins++;
                        heal(10);
                    }
                    isDead = true;
                }
                break;
            case 99:
                if (touching) {
                    killPlayer();
                }
                break;
            case 100:
                if (player != null && player.posX > posX) {
                    GameCanvas.countdown = 900;
                    isDead = true;
                    markersPassed = true;
                    for (int i = 0; i < GameCanvas.areaCount; i++) {
                        Unit u = GameCanvas.areas[i];
                        markersPassed &= u.typeCode != 100 || u == this;
                    }
                }
                break;
            case 102:
                if (touching) {
                    runScript(stats[3]);
                }
                break;
            case 106:
                if (touching && state == 0) {
                    Unit target = findById(stats[3]);
                    setState(1);
                    if (target != null) {
                        lookAt(target.posX, target.posY);
                        GameCanvas.holdCamera(2000);
                        GameCanvas.startShake();
                    }
                }
                break;
            case 108:
                if (touching) {
                    heal(1);
                }
                break;
            case 109:
                if (touching) {
                    player.push(stats[3] << 10);
                }
                break;
            case 115:
                if (touching) {
                    levelStage = stats[3];
                }
                break;
            case 116:
                zone(touching);
                break;
            case 117:
                arena();
                break;
            case 118:
                if (touching && player.spriteSlot == 0 && power >= 20 && transformHint != null) {
                    transformHint.flags &= ~256;
                    transformHint.posX = player.posX;
                    transformHint.posY = player.posY - 28672;
                }
                break;
            case 119:
                if (touching && player.onGround) {
                    player.push(-player.moveDir << 11);
                }
                break;
            case 120:
                if (touching) {
                    player.hurt(stats[4], null);
                }
                break;
            case 121:
                exit(touching);
                break;
            case 122:
                platform();
                break;
            case 123:
                if (stats[5] == 1) {
                    shuttle(stats[3] << 10, stats[8], stats[8] + (stats[1] << 10));
                }
                if (touching) {
                    player.hurt(stats[4] > 0 ? stats[4] : 20, this);
                }
                break;
            case 125:
                trap(touching);
                break;
            case 126:
                if (player != null && player.onGround && player.posY == posY
                        && player.posX >= posX && player.posX < posX + (stats[2] << 13)) {
                    player.push((stats[3] == 0 ? stats[1] : -stats[1]) << 10);
                }
                break;
            case 128:
                if (touching && interact()) {
                    runScript(value);
                }
                break;
            case 201:
                if (touching && value == 0) {
                    value = 1;
                    setAnimation(4);
                    GameCanvas.currentRecord = null;
                    GameCanvas.fallBack();
                }
                break;
            case 250:
                spring(touching);
                break;
            case 252:
                shuttle(stats[5] << 10, stats[4], stats[3]);
                if (touching) {
                    power = Math.min(80, power + stats[6] * 10);
                    bonus(stats[6] * 10);
                    isDead = true;
                }
                break;
            default:
                break;
        }
    }

    private boolean touches(Unit u) {
        return u != this && GameCanvas.rectsOverlap(getBounds(), u.getBounds());
    }

    private static boolean isFloor(int x, int y) {
        int type = GameCanvas.getTileFlagsAt(x, y);
        return type == 1 || type == 2 || type == 7;
    }

    private static boolean isWall(int x, int y) {
        return GameCanvas.getTileFlagsAt(x, y) == 1;
    }

    /** Reads the keys into the hero's moves and applies gravity and the tile map. */
    private void heroMove() {
        tickCount++;
        if (action == 100 || levelFinished || scriptIndex >= 0) {
            moveDir = 0;
            jumpKey = false;
            actionKey = false;
        }
        if (playerState == 99 && ++timer > 4) {
            playerState = 0;
        }
        if (GameCanvas.isHeld(1L) && action != 100) {
            transform(spriteSlot == 0 && power >= 20 ? 17 : 0);
        }
        if (spriteSlot == 17 && --power <= 0) {
            power = 0;
            transform(0);
        }
        int feet = posY + 4096;
        boolean climbing = GameCanvas.getTileFlagsAt(posX, feet - 4096) == 3;
        int speed = spriteSlot == 17 ? 6 : 4;
        if (climbing && (GameCanvas.isDown(0x20004L) || GameCanvas.isDown(0x40100L))) {
            vy = GameCanvas.isDown(0x20004L) ? -3072 : 3072;
            playerState = vy < 0 ? 41 : 42;
        } else if (climbing && !onGround) {
            vy = 0;
            playerState = 40;
        } else {
            if (jumpKey && onGround) {
                vy = -12288;
            }
            vy = Math.min(vy + 2048, 10240);
            if (playerState >= 40 && playerState <= 42) {
                playerState = 2;
            }
        }
        if (moveDir != 0) {
            flags = moveDir < 0 ? flags | 1 : flags & ~1;
            push(moveDir * speed << 10);
        }
        fall();
        if (action == 1 && ++stats[4] > 2) {
            action = 0;
        }
        if (actionKey && spriteSlot == 17 && action == 0) {
            action = 1;
            stats[4] = 0;
            attack();
        }
        if (playerState != 99 && playerState != 100 && !climbing) {
            boolean crouch = onGround && moveDir == 0 && GameCanvas.isDown(0x40100L);
            playerState = !onGround ? 2 : crouch ? 32 : moveDir != 0 ? 1 : 0;
        }
        int anim = playerState == 32 ? 4 : playerState >= 40 && playerState <= 42 ? 5 : playerState == 100 ? 6
                : action == 1 ? 3 : playerState == 2 ? 2 : playerState == 1 ? 1 : 0;
        setAnimation(anim);
        int floorY = GameCanvas.cameraMaxY + ((GameCanvas.screenHeight - 20) << 10);
        if (posY > floorY && action != 100) {
            killPlayer();
        }
        if (GameCanvas.getTileFlagsAt(posX, posY) == 5) {
            hurt(20, null);
        }
    }

    /** Moves the hero dx in x unless a wall is in the way. */
    private void push(int dx) {
        int side = dx > 0 ? 5120 : -5120;
        int x = posX + dx;
        int feet = posY + 4096;
        if (isWall(x + side, feet - 1024) || isWall(x + side, feet - 10240) || isWall(x + side, feet - 19456)) {
            x = dx > 0 ? (((x + side) >> 13) << 13) - side - 1 : ((((x + side) >> 13) + 1) << 13) - side;
        }
        posX = x;
    }

    /** Vertical move: lands on floors and platforms, stops under ceilings. */
    private void fall() {
        int feet = posY + 4096;
        int next = feet + vy;
        onGround = false;
        if (ridingPlatform != null && !ridingPlatform.isDead && vy >= 0 && feet == ridingPlatform.getBounds()[1] + 4096) {
            next = feet;
            vy = 0;
            onGround = true;
        } else if (vy >= 0) {
            ridingPlatform = null;
            for (int y = ((feet + 8191) >> 13) << 13; y <= next; y += 8192) {
                if (isFloor(posX - 4096, y) || isFloor(posX + 4096, y)) {
                    next = y;
                    vy = 0;
                    onGround = true;
                    break;
                }
            }
            for (int i = 0; i < GameCanvas.platformCount && !onGround; i++) {
                if (GameCanvas.platforms[i].state == 3) {
                    continue;
                }
                int[] r = GameCanvas.platforms[i].getBounds();
                int top = r[1] + 4096;
                if (feet <= top && next >= top && posX >= r[0] && posX <= r[2]) {
                    next = top;
                    vy = 0;
                    onGround = true;
                    ridingPlatform = GameCanvas.platforms[i];
                }
            }
        } else if (isWall(posX, next - 20480)) {
            next = ((((next - 20480) >> 13) + 1) << 13) + 20480;
            vy = 0;
        }
        posY = next - 4096;
    }

    private void transform(int slot) {
        if (slot != spriteSlot) {
            spriteSlot = slot;
            lastCreatedTick = GameCanvas.animClock;
            animStep = 0;
        }
    }

    /** The wolf's swipe: hits the enemies and breakable traps in front of it. */
    private void attack() {
        int[] r = getBounds();
        int reach = (flags & 1) != 0 ? -16384 : 16384;
        r[0] += reach;
        r[2] += reach;
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            Unit u = GameCanvas.activeObjects[i];
            if (u == null || u.isDead || !GameCanvas.rectsOverlap(r, u.getBounds())) {
                continue;
            }
            if (u.typeCode == 11 || u.typeCode == 31 || u.typeCode == 253) {
                u.damage();
            } else if (u.typeCode == 125 && u.stats[3] == 1) {
                u.smash();
            }
        }
    }

    /** Takes damage and knocks the hero back, unless still hurt or dying. */
    private void hurt(int damage, Unit from) {
        if (playerState == 99 || action == 100 || levelFinished) {
            return;
        }
        attacker = from;
        GameCanvas.hitsTaken++;
        health -= damage;
        if (health <= 0) {
            killPlayer();
            return;
        }
        playerState = 99;
        timer = 0;
        vy = -4096;
        push(from == null || from.posX < posX ? 8192 : -8192);
    }

    private static void heal(int amount) {
        health = Math.min(200, health + amount);
        bonus(amount * 100 / 200);
    }

    /** Shows the "+N%" text over the hero. */
    private static void bonus(int percent) {
        GameCanvas.bonusX = player.posX;
        GameCanvas.bonusY = player.posY - 24576;
        GameCanvas.bonusValue = percent;
        GameCanvas.bonusFrames = 6;
        GameCanvas.showBonus = true;
    }

    /** Contact with an enemy: a hero falling onto it stomps it, anything else hurts the hero. */
    private void fight(int damage) {
        if (player.vy > 0 && player.posY < posY - 4096) {
            player.vy = -6144;
            damage();
        } else {
            player.hurt(damage, this);
        }
    }

    /** An enemy loses one energy point; at none it is beaten and counted. */
    private void damage() {
        if (--stats[0] > 0) {
            return;
        }
        isDead = true;
        GameCanvas.foesBeaten++;
        if (typeCode == 31 && stats[3] == 3) {
            beastsBeaten++;
        }
    }

    /** Walks at speed, turning at walls and at the ends of its floor; an alerted one chases the hero. */
    private void walk(int speed) {
        if (enemiesAlerted && player != null) {
            flags = player.posX < posX ? flags | 1 : flags & ~1;
        }
        if (speed == 0) {
            return;
        }
        int dir = (flags & 1) != 0 ? -1 : 1;
        int x = posX + dir * (speed << 10);
        if (!GameCanvas.isPathClear(posX, x + dir * 4096, posY, false)
                || !GameCanvas.isPathClear(posX, x + dir * 4096, posY + 4096 - 8192, true)) {
            flags ^= 1;
        } else {
            posX = x;
        }
    }

    /** Moves back and forth between left and right at speed. */
    private void shuttle(int speed, int left, int right) {
        if (speed == 0 || right <= left) {
            return;
        }
        posX += (flags & 1) != 0 ? -speed : speed;
        if (posX <= left || posX >= right) {
            posX = Math.max(left, Math.min(right, posX));
            flags ^= 1;
        }
    }

    /** Type 50: patrols its range, flees from the hero for a while, and is collected on touch. */
    private void critter(boolean touching) {
        if (touching) {
            itemsCollected++;
            GameCanvas.showItemCount = true;
            GameCanvas.blinkCounter = 12;
            GameCanvas.markHudDirty();
            if (stats[17] > 0) {
                heal(stats[17] * 2);
            }
            isDead = true;
            return;
        }
        int speed = stats[2];
        if (stats[8] > 0 && timer == 0 && Math.abs(player.posX - posX) < 32768) {
            timer = stats[8];
            flags = player.posX < posX ? flags & ~1 : flags | 1;
        }
        if (timer > 0) {
            timer--;
            speed *= 2;
        } else if (stats[10] > 0) {
            stats[10]--;
            return;
        }
        int before = flags;
        shuttle(speed << 10, stats[5], stats[6]);
        if (before != flags) {
            stats[10] = stats[7];
        }
    }

    /** Type 116: follows its unit; the hero inside alerts the enemies and empties a spawner. */
    private void zone(boolean touching) {
        if (follower != null) {
            posX = follower.posX - (stats[1] << 9);
            posY = follower.posY - (stats[2] << 9);
        }
        if (!touching) {
            return;
        }
        enemiesAlerted = true;
        if (stats[5] > 0 && ++timer >= 6) {
            timer = 0;
            stats[5]--;
            spawnCount = stats[5] > 0 ? stats[5] : -1;
            Unit u = new Unit(11, posX + (stats[1] << 9), posY, 27, drawOrder);
            u.uniqueId = 1000 + nextSpawnId++;
            u.dropToFloor();
            GameCanvas.addActor(u);
        }
    }

    /** Type 117: once the hero passes it, locks hero and camera between its bounds until freed. */
    private void arena() {
        if (state == 0 && player != null && player.posX > posX) {
            setState(1);
            GameCanvas.isBounded = true;
            GameCanvas.boundsLeft = stats[4];
            GameCanvas.boundsRight = stats[5];
        } else if (state == 1 && (stats[1] == 0 ? !enemiesInside() : ++timer > stats[6])) {
            GameCanvas.isBounded = false;
            isDead = true;
        }
    }

    private static boolean enemiesInside() {
        for (int i = 0; i < GameCanvas.enemyCount; i++) {
            int x = GameCanvas.enemies[i].posX >> 10;
            if (x >= GameCanvas.boundsLeft && x <= GameCanvas.boundsRight) {
                return true;
            }
        }
        return false;
    }

    /** Type 121: ends the level (kind 0) or moves the hero to the unit exitTarget (kind 1). */
    private void exit(boolean touching) {
        if (!touching || levelFinished) {
            return;
        }
        if (stats[2] == 1 && !interact()) {
            return;
        }
        if (stats[4] == 1) {
            Unit target = findById(stats[6]);
            if (target != null) {
                player.posX = target.posX + ((player.flags & 1) != 0 ? -16384 : 16384);
                player.posY = target.posY;
            }
            return;
        }
        levelFinished = true;
        stateTimer = stats[10] == 1 ? 1 : stats[7];
    }

    /**
     * Marks this unit as the one the key hint points at, with the label of key stats[3]; returns
     * whether that key (or the direction or fire key on it) was pressed.
     */
    private boolean interact() {
        hintUnit = this;
        hintMarker.posX = posX;
        hintMarker.posY = getBounds()[1] - 8192;
        int key = stats[3];
        return GameCanvas.isHeld((1L << key) | (key == 2 ? 0x20000L : key == 5 ? 0x4000L : 0));
    }

    /**
     * Type 122: state 1 falls (state 3) stats[1] ticks after the hero steps on it, and drops him;
     * state 2 moves to and fro and carries him.
     */
    private void platform() {
        int dx = 0;
        int dy = 0;
        if (state == 1) {
            if (stats[9] > 0 && ridingPlatform == this && --stats[1] <= 0) {
                setState(3);
                ridingPlatform = null;
            }
        } else if (state == 3) {
            dy = 6144;
            if (++timer > 30) {
                posY = stats[8];
                stats[1] = stats[9];
                setState(1);
                return;
            }
        } else if (state == 2 && stats[2] > 0) {
            int step = Math.max(stats[7], 1) << 10;
            int travel = (stats[2] << 10);
            timer += step;
            if (timer >= travel) {
                timer = 0;
                flags ^= 1;
            }
            int d = (flags & 1) != 0 ? -step : step;
            if (stats[3] == 1) {
                dy = d;
            } else {
                dx = d;
            }
        }
        if (stats[8] == 0) {
            stats[8] = posY;
        }
        posX += dx;
        posY += dy;
        if (ridingPlatform == this && player != null) {
            player.posX += dx;
            player.posY += dy;
        }
    }

    /** Type 125: a barrier (behaviour 8) or spikes that are out for stats[4] ticks in every cycle. */
    private void trap(boolean touching) {
        if (stats[2] == 8) {
            if (touching) {
                player.push(player.posX < posX ? -4096 : 4096);
            }
            return;
        }
        boolean out = stats[5] < 0 || (tickCount % (stats[5] + stats[4] + 1)) < Math.max(stats[4], 1);
        setAnimation(out ? 3 : 2);
        if (out && touching) {
            player.hurt(20, this);
        }
    }

    /** A listed trap the wolf smashes: its tiles open as on a reload of the level without it. */
    private void smash() {
        setValue(15 + stats[2]);
        if (stats[2] == 8) {
            setTileTypes(0, (byte) 7);
            setTileTypes(9, (byte) 0);
        } else {
            setTileTypes(0, (byte) 0);
        }
        isDead = true;
    }

    /** Type 250: moves along its range and, armed, throws a hero landing on it up by its strength. */
    private void spring(boolean touching) {
        shuttle(stats[1] > 0 ? 1024 : 0, stats[4], stats[3]);
        if (state == 0 && ++timer > 6) {
            setState(1);
        }
        setAnimation(state == 1 ? 0 : 1);
        if (state == 1 && touching && player.vy >= 0) {
            lastSpring = this;
            player.vy = -(Math.max(stats[8], 9) << 10);
            player.posY = posY - 8192;
            player.push(facing == 2 ? 8192 : facing == 3 ? -8192 : 0);
            setState(0);
        }
    }

    /**
     * Starts script k: the camera looks at its point for its hold time, then its dialog opens;
     * a script that does not repeat runs once.
     */
    private static void runScript(int k) {
        if (scriptPages == null || k < 0 || k >= scriptPages.length || scriptIndex >= 0
                || scriptDone[k] && !scriptRepeats[k]) {
            return;
        }
        scriptIndex = k;
        scriptPhase = 1;
        stateTimer = scriptHolds[k];
        focusX = -1;
        focusY = -1;
        if (scriptPoints[2 * k] >= 0) {
            lookAt(scriptPoints[2 * k] << 10, scriptPoints[2 * k + 1] << 10);
        }
    }

    /** Puts the camera's focus where the point (x, y) stands in the middle of the play area. */
    private static void lookAt(int x, int y) {
        focusX = x - ((GameCanvas.screenWidth / 2) << 10);
        focusY = y - (((GameCanvas.screenHeight - 20) / 2) << 10);
    }

    /** The hero's part of each frame after every unit moved: timers, scripts and the companion. */
    private void heroAction() {
        if (companion != null) {
            int target = posX + ((flags & 1) != 0 ? 20480 : -20480);
            companion.posX += (target - companion.posX) / 2;
            companion.posY = posY;
            companion.flags = flags;
        }
        if (scriptIndex >= 0) {
            stepScript();
        } else if (stateTimer > 0 && --stateTimer == 0) {
            if (action == 100) {
                deathPause = 1;
                GameCanvas.enterScreen(15, 1, true);
            } else if (levelFinished) {
                GameCanvas.elapsedTicks = GameCanvas.playTicks - GameCanvas.levelStartTick;
                shownBeastsBeaten = beastsBeaten;
                GameCanvas.advanceLevel();
                GameCanvas.releasePending = true;
                GameCanvas.enterScreen(14, 1, true);
            }
        }
        if (speakerMarker != null && GameCanvas.gameState == 101) {
            speakerMarker.flags |= 256;
        }
    }

    /** Phase 1 holds the camera on the script's point, phase 2 shows the dialog, phase 3 ends it. */
    private static void stepScript() {
        int k = scriptIndex;
        if (scriptPhase == 1 && focusX >= 0) {
            GameCanvas.cameraX = focusX;
            GameCanvas.cameraY = focusY;
        }
        if (scriptPhase == 1 && --stateTimer <= 0) {
            scriptPhase = 2;
            stateTimer = 0;
            Unit owner = findById(scriptOwners[k]);
            if (owner != null && speakerMarker != null) {
                speakerMarker.flags &= ~256;
                speakerMarker.posX = owner.posX;
                speakerMarker.posY = owner.getBounds()[1] - 4096;
            }
            GameCanvas.openDialog(scriptPages[k], owner != null ? owner.uniqueId : 1000, true);
        } else if (scriptPhase == 2) {
            scriptPhase = 3;
        } else if (scriptPhase == 3) {
            scriptDone[k] = true;
            scriptIndex = -1;
            scriptPhase = 0;
            focusX = -1;
            focusY = -1;
            dialogSkipped = false;
        }
    }
}
