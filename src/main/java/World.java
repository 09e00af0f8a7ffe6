import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage and its play. GameScreen creates it, loads the stage from the packed stage file,
 * runs a frame and draws it; GameCanvas reaches it through GameCanvas.world.
 */
public class World {
    /**
     * The packed stage file and its entries. Sprite data sets follow from ENTRY_FIRST_SET, five
     * entries each (see SpriteData).
     */
    public static final String STAGE_FILE = "/stage.bin";
    public static final int ENTRY_MAP = 0;
    public static final int ENTRY_TILESET = 1;
    public static final int ENTRY_SETTINGS = 2;
    public static final int ENTRY_STEPS = 3;
    public static final int ENTRY_SPAWNS = 4;
    public static final int ENTRY_STATS = 5;
    public static final int ENTRY_FRAME_TABLES = 6;
    public static final int ENTRY_CHANCES = 7;
    public static final int ENTRY_BEHAVIORS = 8;
    public static final int ENTRY_AUX = 9;
    public static final int ENTRY_SCRIPTS = 10;
    public static final int ENTRY_SET_OF = 11;
    public static final int ENTRY_SET_IMAGES = 12;
    public static final int ENTRY_IMAGES = 13;
    public static final int ENTRY_STRINGS = 14;
    public static final int ENTRY_MUSIC = 15;
    public static final int ENTRY_FIRST_SET = 16;

    /**
     * Direction keys of the finisher prompts 0 to 3: up, right, down, left.
     */
    private static final int[] PROMPT_KEYS = {BaseCanvas.COMBO_UP, BaseCanvas.COMBO_RIGHT, BaseCanvas.COMBO_DOWN, BaseCanvas.COMBO_LEFT};

    public TileMap mainStage;
    public SpriteData[] imageSetList;
    public SpriteData[] actorSets;
    public SpriteData questImage;
    public byte[][] frameTables;
    public byte[][] scriptBlocks;
    public ScriptReader globalScript;
    public GameCanvas[] sprites;
    public short playerIndex;
    public short cameraIndex;
    public boolean isScripted;
    public boolean messagePending;
    public int activeCount;
    public int approachingCount;
    public int allyTimer;
    public int allyLimit;
    public int energy;
    public int maxEnergy;
    public int specialCost;
    public int specialMode;
    public int score;
    public int combo;
    public int hudFrame;
    public int startWeapon;
    public int grabDistance;
    public int stunFlag;
    public int continues;
    public int cursorAdvance;
    public int cursorHalf;
    public int cursorLen;
    public int pickCount;
    public int duelStage;

    private short[][] stats;
    private byte[][] chances;
    private byte[][] behaviors;
    private byte[][] auxBlocks;
    private byte[] spawns;
    private String[] strings;
    private int spawnCount;
    private int nextSpawn;
    private int promptIndex;
    private int questKey;
    private int questAnim;
    private int energyDelta;
    private int energySteps;
    private int fadeFrames;
    private boolean started;
    // spawn index of each tag -1 to -99, -1 for none
    private short[] tags = new short[100];
    // sprites run this frame, and the visible ones in depth order
    private boolean[] active = new boolean[0];
    private int[] order = new int[0];
    // the sprite that runs the global script
    private GameCanvas director;
    // the ally or boss whose health the HUD shows
    private GameCanvas hudTarget;
    private WrappedText message;

    /**
     * Settings row: tile size, setBounds' four values, max energy, special cost, special mode,
     * ally limit, grab distance, start weapon (-1 none), cursor length, pick count, opening
     * script block (0 none), prompt and director xmlIdx.
     */
    public void loadStage() {
        String f = STAGE_FILE;
        byte[][] map = BaseCanvas.readByteArrays(f, ENTRY_MAP);
        Image tileset = BaseCanvas.loadImages(f, ENTRY_TILESET)[0];
        short[] set = BaseCanvas.readShortArrays(f, ENTRY_SETTINGS)[0];
        mainStage = new TileMap(set[0]);
        mainStage.setMap(map);
        mainStage.setTileset(tileset, f);
        mainStage.setBounds(set[1], set[2], set[3], set[4]);
        mainStage.setSequence(BaseCanvas.readShortArrays(f, ENTRY_STEPS)[0]);
        mainStage.resizeBuffer(true, BaseCanvas.clipWidth, BaseCanvas.clipHeight);
        maxEnergy = set[5];
        specialCost = set[6];
        specialMode = set[7];
        allyLimit = set[8];
        grabDistance = set[9] << 8;
        startWeapon = set[10];
        cursorLen = set[11];
        cursorHalf = cursorLen >> 1;
        pickCount = set[12];
        promptIndex = set[14];
        spawns = BaseCanvas.readByteArrays(f, ENTRY_SPAWNS)[0];
        stats = BaseCanvas.readShortArrays(f, ENTRY_STATS);
        frameTables = BaseCanvas.readByteArrays(f, ENTRY_FRAME_TABLES);
        chances = BaseCanvas.readByteArrays(f, ENTRY_CHANCES);
        behaviors = BaseCanvas.readByteArrays(f, ENTRY_BEHAVIORS);
        auxBlocks = BaseCanvas.readByteArrays(f, ENTRY_AUX);
        scriptBlocks = BaseCanvas.readByteArrays(f, ENTRY_SCRIPTS);
        byte[] setOf = BaseCanvas.readByteArrays(f, ENTRY_SET_OF)[0];
        byte[] imageOf = BaseCanvas.readByteArrays(f, ENTRY_SET_IMAGES)[0];
        Image[] images = BaseCanvas.loadImages(f, ENTRY_IMAGES);
        strings = BaseCanvas.readStringArray(f, ENTRY_STRINGS);
        actorSets = new SpriteData[imageOf.length];
        for (int i = 0; i < imageOf.length; i++) {
            actorSets[i] = new SpriteData(f, ENTRY_FIRST_SET + i * 5);
            if (imageOf[i] >= 0) {
                actorSets[i].setImage(images[imageOf[i]]);
            }
        }
        imageSetList = new SpriteData[setOf.length];
        for (int i = 0; i < setOf.length; i++) {
            if (setOf[i] >= 0) {
                imageSetList[i] = actorSets[setOf[i]];
            }
        }
        message = new WrappedText(4);
        for (int i = 0; i < tags.length; i++) {
            tags[i] = -1;
        }
        spawnCount = spawns.length >> 3;
        sprites = new GameCanvas[spawnCount + 8];
        director = new GameCanvas(set[15], 0, 0, 0, 1, 8, GameCanvas.KIND_TRIGGER);
        globalScript = director.script;
        director.spawnIndex = (short) allocSlot();
        sprites[director.spawnIndex] = director;
        spawnRecords();
        cameraIndex = playerIndex;
        if (set[13] > 0) {
            globalScript.load(scriptBlocks[set[13]]);
            isScripted = true;
        }
    }

    // brings in the spawn records the camera has reached, 8 bytes each
    private void spawnRecords() {
        int reach = BaseCanvas.screenWidth - mainStage.posX + mainStage.screenMargin;
        while (nextSpawn < spawnCount && (spawns[(nextSpawn << 3) + 1] & 0xff) * mainStage.step < reach) {
            sprites[nextSpawn] = new GameCanvas(spawns, nextSpawn << 3, (short) nextSpawn);
            nextSpawn++;
        }
    }

    public void runFrame() {
        readKeys();
        spawnRecords();
        int offset = mainStage.posX;
        int left = -offset - mainStage.screenMargin << 8;
        int right = BaseCanvas.screenWidth - offset + mainStage.screenMargin << 8;
        int count = sprites.length;
        if (active.length != count) {
            active = new boolean[count];
            order = new int[count];
        }
        activeCount = 0;
        for (int i = 0; i < count; i++) {
            GameCanvas s = sprites[i];
            active[i] = s != null && (s == director || s.inRange(left, right));
            if (active[i] && s != director) {
                s.checkVisible(offset);
            }
        }
        approachingCount = activeCount;
        for (int i = 0; i < count; i++) {
            GameCanvas s = sprites[i];
            if (!active[i]) {
                continue;
            }
            if (isScripted) {
                s.updateMovement();
            } else if (s.visible) {
                s.updateAction();
            } else {
                s.update();
            }
            if (s.effectId >= 0 && (s.stateFlags & 48) == 0) {
                s.effectId = -1;
            }
        }
        GameCanvas target = sprites[cameraIndex];
        mainStage.moveTowards(!started, target == null ? GameCanvas.player : target);
        started = true;
        if (mainStage.dragging && GameCanvas.player.stateFlags != Integer.MIN_VALUE) {
            setCameraLock(false);
        }
        if (!isScripted && !GameCanvas.sceneBusy && !GameCanvas.bossActive && liveHostiles() == 0
                && BaseCanvas.screenWidth - mainStage.posX >= mainStage.getLimitX()) {
            // the wave is cleared and the camera stands at the step's right limit
            mainStage.nextStep();
        }
        if (energySteps > 0) {
            int step = energyDelta / energySteps--;
            energyDelta -= step;
            energy = Math.max(0, Math.min(maxEnergy, energy + step));
        }
        if (stunFlag > 0 && --stunFlag == 0) {
            combo = 0;
        }
        if (fadeFrames > 0) {
            fadeFrames--;
        }
    }

    private int liveHostiles() {
        int n = 0;
        for (int i = 0; i < sprites.length; i++) {
            GameCanvas s = sprites[i];
            if (s != null && !s.dead && (s.kind & 6) != 0 && s.health > 0) {
                n++;
            }
        }
        return n;
    }

    // the message box, the xmlIdx 9 tug of war and the picks of the xmlIdx 12 rounds
    private void readKeys() {
        if (messagePending) {
            if (BaseCanvas.isKeyPressed(BaseCanvas.COMBO_FIRE)) {
                if (message.firstLine + message.linesPerPage < message.lineCount) {
                    message.nextPage();
                } else {
                    messagePending = false;
                }
            } else if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_UP)) {
                message.scroll(-2);
            } else if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_DOWN)) {
                message.scroll(2);
            }
        }
        if (GameCanvas.sceneBusy) {
            if (GameCanvas.activeTarget < 0) {
                // the duel is won
                GameCanvas.sceneBusy = false;
                duelStage = 0;
            } else if (duelStage > 0) {
                cursorAdvance += BaseCanvas.isKeyPressed(BaseCanvas.COMBO_FIRE) ? 3 : -1;
                cursorAdvance = Math.max(0, Math.min(cursorLen, cursorAdvance));
            }
        } else if (GameCanvas.bossActive) {
            if (GameCanvas.activeTarget < 0) {
                // the round has lost its target
                GameCanvas.bossActive = false;
                questImage = null;
            }
            if (cursorAdvance < cursorLen) {
                cursorAdvance++;
            }
            if (duelStage < pickCount && BaseCanvas.isKeyPressed(PROMPT_KEYS[questKey])) {
                duelStage++;
                questKey = questAnim = (BaseCanvas.random.nextInt() >>> 1) % 4;
            }
        }
    }

    public void draw() {
        Graphics g = BaseCanvas.currentGraphics;
        BaseCanvas.fillViewport(mainStage.fillColor);
        mainStage.paint();
        // visible sprites in depth order
        int n = 0;
        for (int i = 0; i < active.length; i++) {
            GameCanvas s = sprites[i];
            if (active[i] && s != director && s.visible) {
                int j = n++;
                while (j > 0 && sprites[order[j - 1]].posY > s.posY) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = i;
            }
        }
        for (int i = 0; i < n; i++) {
            sprites[order[i]].drawAt(mainStage.posX, mainStage.posY);
        }
        // HUD
        GameCanvas p = GameCanvas.player;
        drawHealthBar(16, 4, p.health, p.maxHealth, 0x00ff00);
        drawHealthBar(16, 10, energy, maxEnergy, 0x0080ff);
        drawChars(BaseCanvas.screenWidth - 2, 2, Integer.toString(score).toCharArray(), '0', 0xffffff, Graphics.TOP | Graphics.RIGHT);
        if ((p.weapon & 0xf0) != 0) {
            imageSetList[18].drawPart(40, 14, hudFrame, 0, false, false);
        }
        if (hudTarget != null && !hudTarget.dead && hudTarget.health > 0) {
            drawHealthBar(BaseCanvas.screenWidth - 16, 16, hudTarget.health, hudTarget.maxHealth, 0xff00ff);
        }
        if (combo > 1) {
            drawChars(2, 16, Integer.toString(combo).toCharArray(), '0', 0xffff00, Graphics.TOP | Graphics.LEFT);
        }
        if (questImage != null) {
            questImage.drawPart(BaseCanvas.screenWidth >> 1, 40, questAnim, 0, false, false);
            drawHealthBar(BaseCanvas.screenWidth >> 1, 46, cursorAdvance, cursorLen, 0xffff00);
        }
        if (fadeFrames > 0) {
            BaseCanvas.resetClip();
            g.setColor(0);
            for (int y = fadeFrames & 1; y < BaseCanvas.screenHeight; y += 2) {
                g.drawLine(0, y, BaseCanvas.screenWidth, y);
            }
        }
        if (messagePending) {
            int top = BaseCanvas.screenHeight / 3;
            BaseCanvas.resetClip();
            g.setColor(0x000040);
            g.fillRect(4, top - 4, BaseCanvas.screenWidth - 8, message.viewportHeight + 8);
            message.drawText(g, 8, top, 1, 0xffffff);
        }
    }

    // a bar centred on x, filled in proportion to value of max
    public void drawHealthBar(int x, int y, int value, int max, int color) {
        Graphics g = BaseCanvas.currentGraphics;
        BaseCanvas.clipToViewport();
        g.setColor(0);
        g.fillRect(x - 13, y - 1, 26, 4);
        if (max > 0 && value > 0) {
            g.setColor(color);
            g.fillRect(x - 12, y, Math.min(value, max) * 24 / max, 2);
        }
    }

    // zero is the character the digit 0 is drawn as
    public void drawChars(int x, int y, char[] chars, char zero, int color, int anchor) {
        char[] glyphs = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            glyphs[i] = c >= '0' && c <= '9' ? (char) (c - '0' + zero) : c;
        }
        Graphics g = BaseCanvas.currentGraphics;
        BaseCanvas.resetClip();
        g.setFont(BaseCanvas.smallFont);
        g.setColor(color);
        g.drawChars(glyphs, 0, glyphs.length, x, y, anchor);
    }

    // a free sprite slot past the spawn records; the table grows when it is full
    public int allocSlot() {
        for (int i = spawnCount; i < sprites.length; i++) {
            GameCanvas s = sprites[i];
            if (s == null || s.dead && !s.keepAlive) {
                return i;
            }
        }
        GameCanvas[] grown = new GameCanvas[sprites.length + 8];
        System.arraycopy(sprites, 0, grown, 0, sprites.length);
        int slot = sprites.length;
        sprites = grown;
        return slot;
    }

    public void spawnSprite(int xmlIdx, int x, int y, int z, int state, int flags, int kind, short linked) {
        GameCanvas s = new GameCanvas(xmlIdx, x, y, z, state, flags, kind);
        s.spawnIndex = (short) allocSlot();
        s.linkedId = linked;
        sprites[s.spawnIndex] = s;
    }

    public GameCanvas findOverlap(GameCanvas s, int mask) {
        for (int i = 0; i < sprites.length; i++) {
            GameCanvas o = sprites[i];
            if (o != null && o != s && !o.dead && (o.kind & mask) != 0 && s.overlapsWith(o)) {
                return o;
            }
        }
        return null;
    }

    // hits the attacker's attack box lands on sprites of the mask's kinds
    public int countCollisions(GameCanvas attacker, int mask) {
        int hits = 0;
        for (int i = 0; i < sprites.length; i++) {
            GameCanvas o = sprites[i];
            if (o == null || o == attacker || o.dead || (o.kind & mask) == 0) {
                continue;
            }
            int side = attacker.getCollisionSide(o);
            if (side >= 0 && o.receiveHit(side, attacker)) {
                hits++;
                if ((o.kind & 7) != 0) {
                    o.effectId = 0;
                }
            }
        }
        return hits;
    }

    // the first non-zero push away from a crowding sprite of the mask's kinds
    public int findTargetAngle(GameCanvas s, int mask) {
        for (int i = 0; i < sprites.length; i++) {
            GameCanvas o = sprites[i];
            if (o != null && o != s && !o.dead && (o.kind & mask) != 0) {
                int bias = s.getSlopeBias(o);
                if (bias != 0) {
                    return bias;
                }
            }
        }
        return 0;
    }

    public void refreshSprite(GameCanvas s) {
        if (s.kind != GameCanvas.KIND_PLAYER) {
            hudTarget = s;
        }
    }

    /**
     * Moves the energy gauge by amount, spread over the given frames.
     */
    public void adjustValue(int amount, int frames) {
        energyDelta += amount;
        energySteps = Math.max(frames, 1);
    }

    /**
     * The special move key 1 gives: 2 at full energy, 1 at half, 0 the special, -1 none.
     */
    public int computeArrowState() {
        if (energy >= maxEnergy) {
            return 2;
        }
        if (energy >= maxEnergy >> 1) {
            return 1;
        }
        return specialMode != 0 || energy >= specialCost ? 0 : -1;
    }

    // kind is the pickup's frame, -1 for the continue's penalty
    public void addScore(int kind, int amount) {
        score += amount;
    }

    // a landed hit of the player: the combo goes on while the stun lasts
    public void clearScreen() {
        combo++;
        stunFlag = 20;
    }

    // a pickup's state is its item type; its value comes from the stats
    public void registerPickup(GameCanvas s) {
        s.itemType = s.stateFlags;
        s.maxHealth = getStatValue(s.xmlIdx, s.animIndex);
    }

    public int getStatValue(int xmlIdx, int index) {
        short[] row = stats[xmlIdx];
        return index < row.length ? row[index] : 0;
    }

    public int getBaseDamage(int xmlIdx) {
        return getStatValue(xmlIdx, 2);
    }

    public int getDamageReduction(int xmlIdx) {
        return getStatValue(xmlIdx, 3);
    }

    public byte[] getAuxBlock(int xmlIdx) {
        return auxBlocks[xmlIdx];
    }

    public byte[] getChanceTable(int xmlIdx) {
        return chances[xmlIdx];
    }

    public byte[] getBehaviorTable(int xmlIdx) {
        return behaviors[xmlIdx];
    }

    /**
     * A negative id tags the sprite at index; a positive one raises every sprite's event flag
     * to it.
     */
    public void triggerEvent(short id, short index) {
        if (id < 0) {
            tags[-id] = index;
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            GameCanvas s = sprites[i];
            if (s != null && s.eventFlag >= 0 && s.eventFlag < id) {
                s.eventFlag = (byte) id;
            }
        }
    }

    // -100 and tags not given yet are the player
    public short resolveIndex(short id) {
        short index = id == -100 ? -1 : tags[-id];
        return index < 0 ? playerIndex : index;
    }

    public GameCanvas findSpriteByTag(short id) {
        short index = tags[-id];
        return index < 0 ? null : sprites[index];
    }

    public void markSprite(short index, int flag) {
        sprites[index].eventFlag = (byte) flag;
    }

    /**
     * Opcode 33: the global script runs the block read next as a scene, the camera on the sprite.
     */
    public void applyScript(ScriptReader script, GameCanvas from) {
        int block = script.readByte();
        globalScript.load(scriptBlocks[block]);
        globalScript.scriptIndex = block;
        isScripted = true;
        cameraIndex = from.spawnIndex;
    }

    public void setCameraLock(boolean lock) {
        if (mainStage.dragging != lock) {
            mainStage.toggleDrag(sprites[cameraIndex]);
        }
    }

    // the player is down: the message shows until it is read
    public void onPlayerDown() {
        continues++;
        messagePending = true;
        message.setText(strings[0], BaseCanvas.screenWidth - 16, BaseCanvas.screenHeight / 3, BaseCanvas.smallFont);
    }

    // a round of the xmlIdx 12 finisher: pick the prompted keys before the time runs out
    public void fadeOut() {
        GameCanvas.bossActive = true;
        fadeFrames = 8;
        cursorAdvance = 0;
        duelStage = 0;
        questKey = questAnim = (BaseCanvas.random.nextInt() >>> 1) % 4;
        newQuestImage();
    }

    // the xmlIdx 9 duel: fire pulls the cursor up, the boss pulls it down
    public void beginBossNine() {
        GameCanvas.sceneBusy = true;
        cursorAdvance = cursorHalf;
        duelStage = 0;
        questAnim = 4;
        newQuestImage();
    }

    // the picks of the round are done: the strike
    public void beginBossTwelve() {
        questAnim = 5;
    }

    // GameCanvas clears the prompt's image when it is done, so each prompt is a copy
    private void newQuestImage() {
        SpriteData p = imageSetList[promptIndex];
        questImage = new SpriteData(p.coords, p.boxes, p.parts, p.values, p.offsets);
        questImage.copyImage(p);
    }
}
