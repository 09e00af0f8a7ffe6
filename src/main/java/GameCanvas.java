/*
 * Implements one game actor per instance (player, enemy, ally, pickup, carriable, crate, obstacle
 * or one-shot effect, chosen by the one-bit kind field), plus a separate splash-screen mode built
 * by the eight-argument constructor. Positions and speeds are fixed point with 8 fraction bits.
 * The current action is a single state bit whose bit index selects the animation row in
 * spriteData. updateMovement and update run the script, player input or AI and then physics
 * through advanceState, which pushes the sprite out of solids and clamps it to the stage;
 * checkVisible refreshes visibility and boxes, and drawAt draws and advances the animation. Actors
 * share static state: world, player, activeTarget for the single held or grabbed sprite, and the
 * paused, sceneBusy and bossActive flags. The splash path decrypts and verifies a bundled
 * resource, shows its image for a fixed shown time on its own thread, and then starts the MIDlet.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Set while a scripted grab sequence runs. Enemies skip their idle AI, and a running player
     * who holds a target is steered into the duel state. Cleared by player initialisation and by
     * releaseAll.
     */
    public static boolean sceneBusy;
    /**
     * True while a boss finisher is under way. Enemy idle AI is suspended, knocked-down enemies
     * stay down, and the player's states 2 and 8 hand control to the finisher logic. Cleared by
     * player initialisation and by releaseAll.
     */
    public static boolean bossActive;
    /**
     * Horizontal reach in fixed point that tryGrab uses while the player walks. The default 8192
     * is 32 pixels (8192 >> 8).
     */
    public static int spreadRange;
    /**
     * Reach used by tryGrab when fire is pressed while standing. 2048 is 8 pixels.
     */
    public static int swipeRange;
    /**
     * Percentage that resolveSpeed applies when turning horizontal speed into vertical speed. With
     * 70, a speed of 1024 becomes 716.
     */
    public static int speedScale;
    /**
     * Multiplier applied to a health pickup's value when the player is already at full health; the
     * product is then added as score.
     */
    public static int healthBonusFactor;
    /**
     * Same as healthBonusFactor for energy pickups collected while energy is already at its
     * maximum.
     */
    public static int energyBonusFactor;
    /**
     * While true, non-player actors skip their AI and pickups, carriables and crates skip their
     * updates, and drawAt stops advancing their animation frames. Set by the item key in
     * tryUseItem and by player death.
     */
    public static boolean paused;
    /**
     * Shared world. It must be assigned before any sprite constructor runs, because both
     * constructors and initSprite read stage, image-set and table data from it.
     */
    public static World world;
    /**
     * The current player sprite, set by initSprite. AI, pickups and script target -100 all refer
     * to it.
     */
    public static GameCanvas player;
    /**
     * Kinds are single bits so that they can be combined into the masks passed to
     * world.findOverlap and countCollisions. The code also uses raw kinds 8 (pickup), 64
     * (carriable), 128 (inert remains), 2048 (crate) and 4096 (one-shot effect).
     */
    public static final int KIND_PLAYER = 1;
    public static final int KIND_ENEMY = 4;
    public static final int KIND_TRIGGER = 512;
    // index of the sprite currently held or grabbed, -1 for none
    public static short activeTarget;
    public static final int KIND_ALLY = 2;
    /**
     * For an obstacle, pendingCommand selects the shape used to push sprites out: 0 a slanted
     * rectangle, 120 a left slope, 121 a right slope.
     */
    public static final int KIND_OBSTACLE = 256;
    /**
     * getCollisionSide returns 0 or 2, the values of SIDE_LEFT and SIDE_RIGHT, or -1 for no
     * contact.
     */
    public static final byte SIDE_LEFT = 0;
    public static final byte SIDE_CENTER = 1;
    public static final byte SIDE_RIGHT = 2;
    public static final int DEFAULT_SPREAD_RANGE = 8192;
    /**
     * drawFloatTexts reads row 2 of this table: element 0 is a prefix glyph, element 2 a suffix
     * glyph, and element 1 is passed to drawChars.
     */
    public static char[][] numberGlyphs;
    public static final int PROTECTED_STATE_MASK = 1859824;
    /**
     * Shared list of int pairs {value, yOffset} for floating numbers. The player's initialisation
     * empties it.
     */
    private static Vector floatTexts;
    protected static final int PRIORITY_NONE = 0;
    protected static final int PRIORITY_LOW = 1;
    protected static final int PRIORITY_MEDIUM = 2;
    protected static final int PRIORITY_HIGH = 3;
    /**
     * Per-sprite script reader. A state of 0 means a script is running: updateAction and
     * updateMovement hand control to runScript instead of AI or input.
     */
    public ScriptReader script;
    /**
     * Effect animation drawn over the sprite from image set 14; -1 means none. effectFrame
     * increments on every draw while it is active.
     */
    public short effectId;
    /**
     * Item category that updatePickup switches on: 2 health, 8 energy, 4 score only, and 16 to 128
     * weapons.
     */
    public int itemType;
    /**
     * Positions are fixed point with 8 fraction bits, so posX >> 8 is in stage pixels. posZ is
     * height: negative values are above the ground, advanceState clamps it to 0, and it is drawn
     * as a y offset.
     */
    public int posX;
    public int posY;
    public int posZ;
    /**
     * Per-tick velocities in the same fixed-point units. velY is the depth axis; velZ and its
     * acceleration are kept privately.
     */
    public int velX;
    public int velY;
    /**
     * Bit index of stateFlags, so state 16 plays animation row 4. It indexes spriteData.values,
     * offsets and the per-column actor sets.
     */
    public int animIndex;
    /**
     * Exactly one bit is set per action. 1 is the fallback idle state that most animations return
     * to, 4 and 8 are walk and run, 16 a light hit, 32 a knockdown, 64 dying with fade-out, and
     * 128 getting up. The bits from 2097152 to 33554432 form the combo chain.
     */
    public int stateFlags;
    /**
     * Index into world.imageSetList and world.frameTables and the key for stat lookups. Values 9
     * and 12 select boss behaviour, and index 18 is used for the pickups created by dropWeapon and
     * spawnItem.
     */
    public int xmlIdx;
    public int health;
    public int maxHealth;
    /**
     * Box arrays hold left, top, right and bottom pixel offsets from the position, mirrored with
     * the sprite. An all-zero attackBox means the current frame does not attack.
     */
    public int[] attackBox;
    /**
     * Refreshed from the current frame by computeBodyBox. Used for push-out and overlap tests.
     */
    public int[] bodyBox;
    /**
     * Visibility extent. Entries 1 and 3 also serve as the vertical range for height (posZ)
     * overlap tests.
     */
    public int[] boundsBox;
    /**
     * Single bit from the KIND constants or the raw kinds. Script opcode 36 and death handling can
     * change it at run time.
     */
    public int kind;
    /**
     * Behaviour table scanned by pickRandomEvent in triples from the end: a threshold byte at i
     * and a behaviour code at i + 1.
     */
    public byte[] routeData;
    /**
     * Slot in world.sprites, or -1 for sprites made at run time. activeTarget is compared against
     * it to tell whether this sprite is the one being held.
     */
    public short spawnIndex;
    public short linkedId;
    /**
     * Tested by script opcode 38, and used by boss 12: -1 after a finisher hit, 0 to allow the
     * grab scene.
     */
    public byte eventFlag;
    /**
     * Remaining uses of the carried weapon. Swings spend one per animation that hit, and weapon 64
     * spends one per tick.
     */
    public int weaponAmmo;
    /**
     * Carried weapon as one bit in the high nibble (16, 32, 64 or 128); 0 means unarmed. The value
     * selects the frameTable column for attack boxes and drawing.
     */
    public int weapon;
    /**
     * The three indices 0, 1 and 2 into bounceData select the chance used after a light hit, after
     * getting up, and when idle and looking for the player.
     */
    public int bounceOrder;
    public int patrolIndex;
    public int bounceIndex;
    /**
     * Anchor point for a held sprite or weapon, read from frame parts and stored in fixed point;
     * offsetX is negated when mirrored. positionLinked places held sprites here, and offsetY
     * becomes their height.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Percentage of positive damage taken: 100 is full and 0 is immune. initSprite lowers it by
     * the per-type reduction, and the bosses check for 0.
     */
    public int damageScale;
    /**
     * Byte from the spawn record. If negative, it fires an event at spawn. If positive,
     * handleDeath runs it once through applyScriptCode. For obstacles it selects the shape.
     */
    public byte pendingCommand;
    private short effectFrame;
    private byte[] pathData;
    /**
     * Damage phase for crates and carriables, and the collection countdown for pickups. setPhase
     * moves the state bit by the phase difference, so each phase plays its own animation set.
     */
    private int phase;
    /**
     * Only index 0 is used. hitCounters[0] accumulates the negative sum of recent damage, and
     * hitCooldowns[0] counts draws since the last hit; the pair is cleared after 11 draws.
     */
    private int[] hitCooldowns;
    private int[] hitTimers;
    private int[] hitCounters;
    private byte[] bounceData;
    /**
     * Per-type table of actor-set indices: column 0 holds anchor frames, 1 the unarmed attack
     * boxes, and 2 to 5 the weapon boxes and art; -1 means none. It is empty when xmlIdx has no
     * table.
     */
    private byte[] frameTable;
    /**
     * Player timing value. It is the double-tap window in idle, the release delay while walking,
     * and the step countdown for the scripted approaches set by startFinisher.
     */
    private int inputHold;
    private SpriteData spriteData;
    private int velZ;
    private int accelX;
    private int accelZ;
    /**
     * Frame id shown now, or -1 when the animation is empty; -1 stops advanceFrame.
     */
    private int frameIndex;
    /**
     * Position within the current animation row; it runs from 0 to frameCount - 1.
     */
    private int frameStep;
    private int frameCount;
    /**
     * For AI, ticks before another attack may start. In the player's combo states, bit 1 records a
     * fire press and bit 2 a landed hit.
     */
    private int actionCooldown;
    /**
     * General delay counter: idle wait ticks for AI, and the time spent lying down before getting
     * up.
     */
    private int actionTimer;
    /**
     * Remaining ticks of an AI walk planned by chooseBehavior.
     */
    private int stepCountdown;
    /**
     * Tick count for death fade-outs and the player's down sequence.
     */
    private int fadeCounter;
    private int reserved;
    private int hitsTaken;
    /**
     * Number of sprites hit in this tick by checkAttackHits; it is 0 when not attacking or not
     * visible.
     */
    private int hitResult;
    /**
     * Damage of the current frame's attack box plus baseDamage, or 0 when the frame has no attack.
     */
    private int attackPower;
    private int baseDamage;
    /**
     * approaching and retreating mark AI walks counted in world.approachingCount; changeState
     * clears both.
     */
    private boolean approaching;
    private boolean retreating;
    /**
     * Whether drawBody draws the ground shadow arc.
     */
    protected boolean shadowVisible;
    protected boolean dead;
    protected boolean mirrored;
    /**
     * While true, a dying sprite waits for handleDeath and script completion before it fades and
     * is marked dead.
     */
    protected boolean keepAlive;
    /**
     * Whether the sprite overlaps the screen, kept by checkVisible. Boxes and attack checks are
     * only refreshed while it is true.
     */
    protected boolean visible;
    /**
     * Set for enemies at spawn. inRange re-tests it against the screen plus margin and keeps the
     * sprite out of updates until it has come into view.
     */
    protected boolean offscreen;
    /**
     * Makes advanceFrame stop on the last frame instead of looping. changeState clears it.
     */
    protected boolean hold;
    /**
     * Set by advanceFrame once the animation passes its last step. Most state transitions wait for
     * it.
     */
    protected boolean animEnded;
    /**
     * Twenty values filled from the first 80 decrypted bytes by loadSplash; paint turns them into
     * strings one per frame with decodeString.
     */
    private static String[] checkStrings;
    private static byte[] data;
    /**
     * Next checkStrings entry that paint will convert.
     */
    private int decodeIndex = 0;
    /**
     * Milliseconds per splash frame; the run loop sleeps to fill each frame up to this length.
     */
    private int frameDelay;
    /**
     * Shown time in milliseconds after which the splash ends. elapsedTime advances only while the
     * canvas is shown.
     */
    private long runLimit;
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Expected first byte of the encrypted resource; decrypt rejects any other value.
     */
    private byte formatVersion = 2;
    /**
     * RC4 permutation and its two indices, which carry the keystream across rc4Crypt calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    /**
     * Bits already compressed by shaBlock, kept for the length field in the SHA-1 padding.
     */
    private long bitCount;
    /**
     * Bytes waiting in buffer for a full 64-byte SHA-1 block.
     */
    private int bufferLength;
    private byte[] buffer;
    private int[] words;
    /**
     * 0 while the splash runs and 1 after it. currentTime, openResource and currentDisplayable
     * return nothing useful before that.
     */
    private static int splashStage;
    /**
     * Expected values compared by the isChecksum methods against a hash of a check string minus
     * elapsedTime.
     */
    private static long checksum1 = -1256792633;
    private static int checksum14 = 1181748058;
    private static int checksum16 = -2125584492;

    static {
        // Static defaults shared by all actors, set once when the class loads.
        checkStrings = new String[20];
        data = new byte[512];
        splashStage = 0;
        spreadRange = DEFAULT_SPREAD_RANGE;
        swipeRange = 2048;
        speedScale = 70;
        healthBonusFactor = 10;
        energyBonusFactor = 5;
        // All glyph rows start empty.
        numberGlyphs = new char[][]{{}, new char[0], new char[0], {}, new char[0]};
        floatTexts = new Vector();
        // Reads up to 512 bytes of a bundled resource into data for loadSplash. Any exception is
        // ignored, so data may stay all zero.
        try {
            InputStream in = "".getClass().getResourceAsStream("");
            in.read(data);
            in.close();
        } catch (Exception e) {}
    }

    // builds a sprite from a packed spawn record
    public GameCanvas(byte[] spawnData, int offset, short spawnIndex) {
        // Field defaults are set here rather than at the declarations. initArrays has to run
        // before resetState, which writes into the three box arrays.
        script = new ScriptReader(null);
        effectId = -1;
        bounceOrder = 0;
        patrolIndex = 1;
        bounceIndex = 2;
        damageScale = 100;
        effectFrame = -1;
        hitCooldowns = new int[5];
        hitTimers = new int[5];
        hitCounters = new int[5];
        initArrays();
        resetState();
        this.spawnIndex = spawnIndex;
        // Record layout, 8 bytes: type, x cell, y cell, z, state bit index, flags, kind bit index,
        // command. offset advances past each one.
        xmlIdx = spawnData[offset++];
        // Cell numbers are unsigned and scaled by the stage step before conversion to fixed point.
        // For example, cell 10 with step 16 gives 160 pixels, or 40960.
        posX = (spawnData[offset++] & 0xff) * world.mainStage.step << 8;
        // The y cell is also offset by the stage ground line.
        posY = (spawnData[offset++] & 0xff) * world.mainStage.step + world.mainStage.groundY << 8;
        // Height is a signed byte, unlike the masked x and y cells.
        posZ = spawnData[offset++] << 8;
        // State and kind are stored as bit indices and expanded to single bits here.
        int initialState = 1 << spawnData[offset++];
        byte flags = spawnData[offset++];
        kind = 1 << spawnData[offset++];
        pendingCommand = spawnData[offset++];
        if (posZ < 0) {
            posY++;
        }
        initSprite(flags, initialState);
    }

    /**
     * Builds a sprite from values that are already in fixed point, with full state and kind bits.
     * spawnIndex stays -1 from resetState. dropWeapon and spawnItem use it for run-time pickups.
     */
    public GameCanvas(int xmlIdx, int posX, int posY, int posZ, int state, int flags, int kind) {
        script = new ScriptReader(null);
        effectId = -1;
        bounceOrder = 0;
        patrolIndex = 1;
        bounceIndex = 2;
        damageScale = 100;
        effectFrame = -1;
        hitCooldowns = new int[5];
        hitTimers = new int[5];
        hitCounters = new int[5];
        initArrays();
        resetState();
        this.xmlIdx = xmlIdx;
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.kind = kind;
        initSprite(flags, state);
    }

    // position of the highest set bit; 32 for zero
    public static int bitIndexOf(int value) {
        // Gives the bit index for single-bit states: 1 gives 0 and 32 gives 5. Integer.MIN_VALUE
        // is handled by its own case because the signed shift never makes it positive. Other
        // negative values give 0.
        switch (value) {
            case -2147483648:
                return 31;
            case 0:
                return 32;
            default:
                {
                    int index = 0;
                    while ((value >>= 1) > 0) {
                        index++;
                    }
                    return index;
                }
        }
    }

    /**
     * Decides whether the sprite takes part in updates for the window between left and right, both
     * in fixed-point x.
     */
    public boolean inRange(int left, int right) {
        if (kind == KIND_PLAYER) {
            return true;
        }
        if (dead) {
            return false;
        }
        // Sprites flagged offscreen are only re-tested outside scripted scenes. Once they are
        // inside the screen plus margin they stay in.
        if (offscreen) {
            if (!world.isScripted && !dead) {
                // Screen x is the stage pixel x plus the camera offset mainStage.posX.
                int x = (posX >> 8) + world.mainStage.posX;
                offscreen = x < -world.mainStage.screenMargin || x > BaseCanvas.screenWidth + world.mainStage.screenMargin;
            }
            return !offscreen;
        }
        // Enemies and allies update wherever they are. Other kinds must lie strictly inside the
        // window.
        if (kind != KIND_ENEMY && kind != KIND_ALLY) {
            return posX > left && posX < right;
        }
        return true;
    }

    // side on which this sprite's attack box touches the other's body, -1 for none
    public final int getCollisionSide(GameCanvas other) {
        // The sprite currently held is never reported as colliding.
        if (activeTarget == other.spawnIndex) {
            return -1;
        }
        int[] otherAttack = other.attackBox;
        // Tests only while the other sprite's attack box is empty, or while this is the player in
        // a throw state (524288 or 1048576) with no live held sprite. It then checks this attack
        // box against the other body box on x, then y, then height.
        if (kind == KIND_PLAYER && (stateFlags == 524288 || stateFlags == 1048576) && (activeTarget < 0 || world.sprites[activeTarget].health <= 0)
                || (otherAttack[0] | otherAttack[1] | otherAttack[2] | otherAttack[3]) == 0) {
            int[] otherBody = other.bodyBox;
            int x = posX >> 8;
            int otherX = other.posX >> 8;
            int side = x > otherX ? 1 : 0;
            // Both are closed-interval overlaps in pixels, using this sprite's attack box and the
            // other sprite's body box.
            if (x + this.attackBox[0] <= otherX + otherBody[2] && x + this.attackBox[2] >= otherX + otherBody[0]) {
                int y = posY >> 8;
                int otherY = other.posY >> 8;
                if (y + this.attackBox[1] <= otherY + otherBody[3] && y + this.attackBox[3] >= otherY + otherBody[1]) {
                    // Height overlap: the difference in posZ must lie within the two bounds boxes'
                    // vertical extents, shifted to fixed point. The shift binds after the
                    // subtraction.
                    if (posZ - other.posZ <= other.boundsBox[3] - boundsBox[1] << 8 && posZ - other.posZ >= other.boundsBox[1] - boundsBox[3] << 8) {
                        // side is 1 when this sprite is right of the other. Example: this at x 100
                        // and other at x 80 gives side 1, and the method returns 0.
                        return side != 0 ? 0 : 2;
                    }
                    return -1;
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    // whether the moving body overlaps the other sprite's body
    public final boolean overlapsWith(GameCanvas other) {
        // Requires overlap on y, then x, then height for ordinary sprites, and tests against
        // slanted 45-degree edges for obstacles. Overlaps that the current motion is leaving are
        // ignored, so a sprite already inside another can move out.
        int[] otherBody = other.bodyBox;
        int y = posY >> 8;
        int otherY = other.posY >> 8;
        int x = posX >> 8;
        int otherX = other.posX >> 8;
        boolean otherMirrored = other.mirrored;
        // Obstacle bodies are parallelograms: entries 1 and 3 also act as the horizontal slant,
        // and mirrored flips the lean.
        if (other.kind == KIND_OBSTACLE) {
            if (y + this.bodyBox[1] > otherY + otherBody[3] || y + this.bodyBox[3] < otherY + otherBody[1]) {
                return false;
            }
            int left = x + this.bodyBox[0];
            int right = x + this.bodyBox[2];
            int otherLeft = otherX + otherBody[0];
            int otherRight = otherX + otherBody[2];
            // When moving on y only, an overlap on the side of the slanted edge that the sprite is
            // leaving does not count.
            if (this.velY != 0) {
                if (this.velY < 0) {
                    int top = y + this.bodyBox[1];
                    int slope = otherBody[1];
                    int otherTop = otherY + slope;
                    if (top < otherTop) {
                        if (velX == 0) {
                            return false;
                        }
                    } else {
                        if (otherMirrored) {
                            slope = -slope;
                        }
                        if (beyondEdge(right, top, otherLeft - slope, otherTop, otherMirrored)) {
                            if (velX == 0) {
                                return false;
                            }
                        } else if (!beyondEdge(left, top, otherRight - slope, otherTop, otherMirrored) && velX == 0) {
                            return false;
                        }
                    }
                } else {
                    int bottom = y + this.bodyBox[3];
                    int slope = otherBody[3];
                    int otherBottom = otherY + slope;
                    if (bottom > otherBottom) {
                        if (velX == 0) {
                            return false;
                        }
                    } else {
                        if (other.mirrored) {
                            slope = -slope;
                        }
                        if (beyondEdge(right, bottom, otherLeft - slope, otherBottom, otherMirrored)) {
                            if (velX == 0) {
                                return false;
                            }
                        } else if (!beyondEdge(left, bottom, otherRight - slope, otherBottom, otherMirrored) && velX == 0) {
                            return false;
                        }
                    }
                }
            }
            // Widen the obstacle's x range by its slant so that the corners of the parallelogram
            // are included before the edge tests.
            int rightLimit = otherRight + (otherMirrored ? otherBody[3] : -otherBody[1]);
            if (left > rightLimit) {
                return false;
            }
            int leftLimit = otherLeft + (otherMirrored ? otherBody[1] : -otherBody[3]);
            if (right < leftLimit) {
                return false;
            }
            // For horizontal motion the leading edge must lie between the two slanted sides.
            // Points already past the near side in the direction of travel count as leaving.
            if (velX != 0) {
                int top = y + this.bodyBox[1];
                int bottom = y + this.bodyBox[3];
                int slope = otherBody[1];
                int otherTop = otherY + slope;
                if (otherMirrored) {
                    slope = -slope;
                }
                if (velX < 0) {
                    if (left < leftLimit) {
                        return false;
                    }
                    if (beyondEdge(left, otherMirrored ? top : bottom, otherLeft - slope, otherTop, otherMirrored)) {
                        return false;
                    }
                    if (!beyondEdge(left, otherMirrored ? bottom : top, otherRight - slope, otherTop, otherMirrored)) {
                        return false;
                    }
                } else {
                    if (right > rightLimit) {
                        return false;
                    }
                    if (beyondEdge(right, otherMirrored ? top : bottom, otherLeft - slope, otherTop, otherMirrored)) {
                        return false;
                    }
                    if (!beyondEdge(right, otherMirrored ? bottom : top, otherRight - slope, otherTop, otherMirrored)) {
                        return false;
                    }
                }
            }
        } else {
            // Plain boxes: first reject any sprite with no y overlap.
            if (y + this.bodyBox[1] > otherY + otherBody[3] || y + this.bodyBox[3] < otherY + otherBody[1]) {
                return false;
            }
            // Moving up with its top already above the other's top means it is leaving. This only
            // counts when there is no horizontal motion.
            if (this.velY < 0 && y + this.bodyBox[1] < otherY + otherBody[1]) {
                if (velX == 0) {
                    return false;
                }
            } else if (this.velY > 0 && y + this.bodyBox[3] > otherY + otherBody[3] && velX == 0) {
                return false;
            }
            if (x + this.bodyBox[0] > otherX + otherBody[2] || x + this.bodyBox[2] < otherX + otherBody[0]) {
                return false;
            }
            // Moving left with its left edge already past the other's left edge is treated as
            // leaving; the right-hand case mirrors it.
            if (velX < 0 && x + this.bodyBox[0] < otherX + otherBody[0]) {
                return false;
            }
            if (velX > 0 && x + this.bodyBox[2] > otherX + otherBody[2]) {
                return false;
            }
            // The height ranges must also overlap, as in getCollisionSide.
            if (posZ - other.posZ > other.boundsBox[3] - boundsBox[1] << 8 || posZ - other.posZ < other.boundsBox[1] - boundsBox[3] << 8) {
                return false;
            }
        }
        return true;
    }

    // updates on-screen state and the boxes of a visible sprite
    public boolean checkVisible(int offset) {
        // Per-tick visibility check for the camera offset given in pixels. Dead sprites are hidden
        // and report false.
        if (dead) {
            if (visible) {
                visible = false;
            }
            return false;
        }
        // Bounds are refreshed on every call because the frame may have changed.
        computeBoundsBox();
        // Uses the position after this tick's velX, so the change in visibility takes effect one
        // step early.
        int x = (posX + velX >> 8) + offset;
        if (visible != (x + boundsBox[0] < BaseCanvas.screenWidth && x + boundsBox[2] > 0)) {
            visible = !visible;
        }
        if (visible) {
            computeBodyBox();
            computeAttackBox();
            // Visible enemies and allies add to world.activeCount unless they are retreating.
            // Off-screen ones count only while approaching.
            if (!retreating && (kind == KIND_ALLY || kind == KIND_ENEMY)) {
                world.activeCount++;
            }
        } else if (approaching) {
            world.activeCount++;
        }
        return visible;
    }

    /**
     * Runs the logic for this tick and then steps the animation. Dead sprites are frozen.
     */
    public final void update() {
        if (dead) {
            return;
        }
        updateAction();
        advanceFrame();
    }

    // pushes the sprite out of whatever solid it moved into
    public final void resolveCollisions() {
        // A sprite that is not moving cannot enter a solid, so nothing is resolved.
        if ((velX | velY) == 0) {
            return;
        }
        // Pickups (kind 8) test against 2504 (crates, obstacles, inert remains, carriables and
        // pickups). Other visible sprites test against 2496, the same set without pickups.
        // Invisible ones test obstacles only.
        int mask = kind == 8 ? 2504 : visible ? 2496 : KIND_OBSTACLE;
        GameCanvas other = world.findOverlap(this, mask);
        // With no solid found, non-player sprites are also pushed out of the player's body.
        if (other == null) {
            if (kind == KIND_PLAYER || !overlapsWith(player)) {
                return;
            }
            other = player;
        }
        // Only the first overlap found is resolved in one call.
        if (other.kind == KIND_OBSTACLE) {
            switch (other.pendingCommand) {
                case 0:
                    pushOutOfSlopedRect(other.bodyBox, other.posX >> 8, other.posY >> 8, other.mirrored);
                    break;
                case 120:
                    pushOutOfLeftSlope(other.bodyBox, other.posX >> 8, other.posY >> 8, other.mirrored);
                    break;
                case 121:
                    pushOutOfRightSlope(other.bodyBox, other.posX >> 8, other.posY >> 8, other.mirrored);
                    break;
                default:
                    break;
            }
        } else {
            pushOutOfRect(other.bodyBox, other.posX >> 8, other.posY >> 8);
        }
    }

    public void advanceState() {
        // Position moves before velocity, so an acceleration set in this tick first affects motion
        // in the next tick.
        posX += velX;
        posY += velY;
        posZ += velZ;
        velX += accelX;
        velZ += accelZ;
        // Height 0 is the ground, and nothing goes below it.
        if (posZ > 0) {
            posZ = 0;
        }
        // Scripted scenes move sprites freely, without push-out or stage limits.
        if (world.isScripted) {
            return;
        }
        resolveCollisions();
        clampToStage();
    }

    public final int getSlopeBias(GameCanvas other) {
        int[] otherBody = other.bodyBox;
        // posX >> 7 is twice the pixel x. Adding both box edges gives twice the box centre, so dx
        // and dy are doubled centre distances.
        int dx = (posX >> 7) + this.bodyBox[0] + this.bodyBox[2] - (other.posX >> 7) - otherBody[0] - otherBody[2];
        int dy = (posY >> 7) + this.bodyBox[1] + this.bodyBox[3] - (other.posY >> 7) - otherBody[1] - otherBody[3];
        // reach is a quarter of the combined box widths. Example: two 20-pixel-wide bodies give
        // reach 10.
        int reach = this.bodyBox[2] - this.bodyBox[0] + otherBody[2] - otherBody[0] >> 2;
        // Biases only when the sprites are close. With reach 10 and dy 4, the bias is (10 - 4) <<
        // 5 = 192, signed like dy.
        if (Math.abs(dx) < reach << 1 && Math.abs(dy) < reach) {
            int bias = reach - Math.abs(dy) << 5;
            return dy >= 0 ? bias : -bias;
        }
        return 0;
    }

    public void resetState() {
        // Returns the per-sprite fields to spawn defaults. The box arrays must already exist.
        // velY, posZ, health, kind and weapon are not touched.
        spriteData = null;
        frameTable = null;
        pathData = null;
        bounceData = null;
        spawnIndex = -1;
        linkedId = -1;
        xmlIdx = -1;
        posX = 0;
        posY = 0;
        velX = 0;
        velZ = 0;
        accelX = 0;
        accelZ = 0;
        mirrored = false;
        keepAlive = false;
        dead = false;
        offscreen = false;
        animEnded = false;
        visible = true;
        shadowVisible = true;
        for (int i = 0; i < 4; i++) {
            bodyBox[i] = 0;
            attackBox[i] = 0;
            boundsBox[i] = 0;
        }
        frameIndex = 0;
        animIndex = 0;
        stateFlags = 0;
        frameStep = 0;
        actionTimer = 0;
        reserved = 0;
        baseDamage = 0;
        maxHealth = 0;
        phase = 0;
    }

    /**
     * Draws when visible, then steps the animation.
     */
    public final void drawAt(int x, int y) {
        if (visible) {
            drawBody(x, y);
        }
        // While paused, only the player keeps animating.
        if (paused && kind != KIND_PLAYER) {
            return;
        }
        advanceFrame();
    }

    public void drawBody(int originX, int originY) {
        // Screen position is the origin plus the pixel position. The shadow arc uses the ground
        // position, and the body is drawn raised by posZ.
        int x = originX + (posX >> 8);
        int y = originY + (posY >> 8);
        if (shadowVisible) {
            spriteData.drawArc(x, y, posZ, frameIndex, mirrored, 2171169);
        }
        if (effectId >= 0) {
            world.imageSetList[14].drawPart(x, y, effectId, effectFrame++, false, true);
        }
        // Body y includes height, so airborne sprites are drawn above their shadow.
        int drawY = y + (posZ >> 8);
        // An armed sprite in state 32768 has its weapon drawn behind the body. In every other
        // state the weapon is drawn after, in front.
        if ((weapon & 0xf0) != 0 && stateFlags == 32768) {
            drawWeapon(x, drawY);
        }
        spriteData.drawParts(x, drawY, frameIndex, mirrored, true);
        if ((weapon & 0xf0) != 0 && stateFlags != 32768) {
            drawWeapon(x, drawY);
        }
        // While damage is being accumulated, the counter ticks once per draw. Enemies also show a
        // red health bar 4 pixels above their bounds.
        if (hitCounters[0] != 0) {
            tickHitCounter(x, drawY, 0);
            if (kind == KIND_ENEMY) {
                world.drawHealthBar(x, drawY + boundsBox[1] - 4, health, maxHealth, 16711680);
            }
        }
    }

    public final void updateAction() {
        // A running script takes over the actor completely for this tick.
        if (script.state == 0) {
            runScript();
            return;
        }
        switch (kind) {
            case KIND_PLAYER:
                handleInput();
                // The player's attack states (mask 66879488) hit crates, carriables, allies and
                // enemies (mask 2118). The secondary state 65536 hits allies and enemies only
                // (mask 6).
                if (attackPower > 0) {
                    checkAttackHits(66879488, 2118, 65536, 6);
                }
                // A landed hit in the swing or combo states (mask 0x3c08000) also adds half the
                // attack power through adjustValue.
                if (hitResult > 0 && (stateFlags & 0x3c08000) != 0) {
                    world.adjustValue(attackPower >> 1, 1);
                }
                break;
            case KIND_ALLY:
                // A visible ally bumps the shared allyTimer and resets it to 20 whenever it was
                // not positive. It then falls through to the enemy AI.
                if (visible && world.allyTimer++ <= 0) {
                    world.allyTimer = 20;
                }
            case KIND_ENEMY:
                if (!paused) {
                    handleAiStep();
                    // An enemy knocked down (state 32) and no longer sliding does no damage. While
                    // it slides or throws, its secondary states (mask 24608) can hit allies,
                    // enemies, carriables and crates.
                    if (stateFlags != 32 || velX != 0) {
                        checkAttackHits(66945024, KIND_PLAYER, 24608, 2118);
                    }
                }
                break;
            case 8:
                if (paused) {
                    break;
                }
                updatePickup();
                break;
            case 64:
                if (paused) {
                    break;
                }
                updateCarriable();
                break;
            case 2048:
                if (paused) {
                    break;
                }
                updateCrate();
                break;
            // One-shot effects hold their last frame and then become dead inert remains.
            case 4096:
                hold = true;
                if (animEnded) {
                    keepAlive = false;
                    dead = true;
                    kind = 128;
                }
                break;
            default:
                break;
        }
    }

    public final void updateMovement() {
        // Kinds other than player, ally and enemy only fall through to the physics path while a
        // script is running. Otherwise they run updateAction and stop.
        switch (kind) {
            default:
                if (script.state != 0) {
                    updateAction();
                    break;
                }
            case KIND_PLAYER:
            case KIND_ALLY:
            case KIND_ENEMY:
                // Physics first, then either the script or the generic end-of-state handling.
                advanceState();
                if (script.state == 0) {
                    runScript();
                } else {
                    // States 1 and 2 need nothing here. Dying sprites run handleDeath once the
                    // animation ends and fade for 8 ticks once keepAlive is cleared.
                    switch (stateFlags) {
                        case 1:
                        case 2:
                            break;
                        case 64:
                            if (animEnded) {
                                handleDeath();
                            }
                            if (!keepAlive && ++fadeCounter > 8) {
                                dead = true;
                            }
                            break;
                        // Any other state drops the sprite to the ground when it has no vertical
                        // motion, and returns it to state 1 once the animation has ended on the
                        // ground.
                        default:
                            if ((velZ | accelZ) == 0 && posZ != 0) {
                                posZ = 0;
                            }
                            if (animEnded && posZ >= 0) {
                                changeState(1, true);
                            }
                            break;
                    }
                }
                break;
        }
        // Invisible live sprites still advance their animation so that animEnded-driven
        // transitions keep working off screen.
        if (!dead && !visible) {
            advanceFrame();
        }
    }

    // >0 and <100 runs a script block, >=100 drops an item, <0 stores a pending command
    public void applyScriptCode(int code) {
        // Example: code 5 loads and runs script block 5 immediately. Code 103 drops an item of
        // type 3. Code -7 stores command 7 for handleDeath.
        if (code > 0) {
            if (code < 100) {
                offscreen = false;
                script.scriptIndex = code;
                script.load(world.scriptBlocks[code]);
                runScript();
                return;
            }
            // Items are numbered from 100, so code 100 spawns type 0 with state bit 1.
            spawnItem(code - 100);
        } else if (code < 0) {
            pendingCommand = (byte) -code;
        }
        // The reader is rewound after item drops, stored commands and code 0, but not after a
        // script block, which returns early.
        script.rewind();
    }

    public final void changeState(int state, boolean resetMotion) {
        // Clears every per-action flag before switching, so stale hold, approaching, retreating or
        // animEnded values do not carry into the new action.
        if (animEnded) {
            animEnded = false;
        }
        if (approaching) {
            approaching = false;
        }
        if (retreating) {
            retreating = false;
        }
        if (hold) {
            hold = false;
        }
        // state must be a single bit. A state with no animation row falls back to state 1.
        this.animIndex = bitIndexOf(state);
        if (this.animIndex >= this.spriteData.values.length) {
            changeState(1, true);
            return;
        }
        this.stateFlags = state;
        frameCount = this.spriteData.values[this.animIndex].length;
        // An empty animation falls back to state 1. State 1 itself keeps frameIndex -1, which
        // stops advanceFrame.
        if (frameCount == 0) {
            if (this.stateFlags != 1) {
                changeState(1, true);
            } else {
                frameIndex = -1;
            }
            return;
        }
        frameStep = 0;
        frameIndex = spriteData.getValue(animIndex, 0);
        // Each animation row has four motion values in offsets: accelX, accelZ, velX and velZ. For
        // example, animIndex 2 reads offsets[8..11]. velY is zeroed, and the x values are negated
        // when mirrored.
        if (resetMotion && this.spriteData.offsets != null) {
            actionTimer = 0;
            int index = this.animIndex << 2;
            accelX = this.spriteData.offsets[index++];
            accelZ = this.spriteData.offsets[index++];
            velX = this.spriteData.offsets[index++];
            velZ = this.spriteData.offsets[index++];
            this.velY = 0;
            if (mirrored) {
                accelX = -accelX;
                velX = -velX;
            }
        }
        // Boxes are refreshed so that collision tests in the same tick see the new first frame.
        computeBodyBox();
        computeAttackBox();
    }

    // reads the attack box and the held-object anchor of the current frame
    public final void computeAttackBox() {
        // Sprites with no frame table have no attack or anchor data.
        if (frameTable.length == 0) {
            return;
        }
        // Only player, ally, enemy and carriable kinds (mask 0x47) read attack boxes.
        if ((kind & 0x47) != 0) {
            int index;
            // The weapon picks the frameTable column: 16 uses 4, 32 uses 3, 64 uses 2, 128 uses 5,
            // and unarmed uses 1.
            switch (weapon) {
                case 16:
                    index = 4;
                    break;
                case 32:
                    index = 3;
                    break;
                case 64:
                    index = 2;
                    break;
                case 128:
                    index = 5;
                    break;
                default:
                    index = 1;
                    break;
            }
            // A column of -1 leaves the previous attack box in place.
            if (frameTable[index] >= 0) {
                SpriteData set = world.actorSets[frameTable[index]];
                int frame = set.getValue(animIndex, frameStep);
                if (frame >= 0) {
                    set.readBox(this.attackBox, false, frame, mirrored);
                    // Each frame has an 8-int record in boxes, and entry 5 is its attack power.
                    // baseDamage is added only when the frame attacks.
                    attackPower = set.boxes[(frame << 3) + 5];
                    if (attackPower > 0) {
                        attackPower += baseDamage;
                    }
                } else {
                    // A frame of -1 means this step does not attack, so the box is cleared to
                    // zero.
                    this.attackBox[3] = 0;
                    this.attackBox[2] = 0;
                    this.attackBox[1] = 0;
                    this.attackBox[0] = 0;
                    attackPower = 0;
                }
            }
        }
        // The anchor is only needed while the player holds something or the sprite carries a
        // weapon.
        if (frameTable[0] >= 0 && (kind == KIND_PLAYER && activeTarget >= 0 || weapon > 0)) {
            SpriteData set = world.actorSets[frameTable[0]];
            if (animIndex >= set.values.length || frameStep >= set.values[animIndex].length) {
                return;
            }
            int frame = set.getValue(animIndex, frameStep);
            // Parts entries 2 and 3 give the anchor's pixel offset. A frame without parts puts the
            // anchor at the sprite origin.
            if (frame >= 0 && set.parts[frame].length > 0) {
                offsetX = set.parts[frame][2] << 8;
                if (mirrored) {
                    offsetX = -offsetX;
                }
                offsetY = set.parts[frame][3] << 8;
            } else {
                offsetY = 0;
                offsetX = 0;
            }
        }
    }

    public final void computeBodyBox() {
        spriteData.readBox(bodyBox, false, frameIndex, mirrored);
    }

    public final void computeBoundsBox() {
        spriteData.readBox(boundsBox, true, frameIndex, mirrored);
    }

    public final boolean setFacing(boolean facing) {
        // Turning also mirrors velocity, acceleration and all three boxes in place. Example: a
        // body box of -8, -20, 6, 0 becomes -6, -20, 8, 0. The result tells callers whether a turn
        // happened.
        if (mirrored != facing) {
            mirrored = facing;
            velX = -velX;
            accelX = -accelX;
            int tmp = bodyBox[0];
            bodyBox[0] = -bodyBox[2];
            bodyBox[2] = -tmp;
            tmp = attackBox[0];
            attackBox[0] = -attackBox[2];
            attackBox[2] = -tmp;
            tmp = boundsBox[0];
            boundsBox[0] = -boundsBox[2];
            boundsBox[2] = -tmp;
            return true;
        }
        return false;
    }

    // positive values hurt, negative values heal
    public final void applyDamage(int damage) {
        // Zero damage changes nothing, not even the hit counter.
        if (damage == 0) {
            return;
        }
        // Only harm is scaled, and immune sprites (damageScale 0) ignore it.
        if (damage > 0) {
            if (damageScale == 0) {
                return;
            }
            // Damage scales by percentage but never drops below 1. At a scale of 50, damage 7
            // gives 350 / 100 = 3, and damage 1 gives 50, which is under 100, so it becomes 1.
            if (damageScale < 100) {
                int scaled = damage * damageScale;
                if (scaled < 100) {
                    damage = 1;
                } else {
                    damage = scaled / 100;
                }
            }
        }
        health -= damage;
        if (health > maxHealth) {
            health = maxHealth;
        }
        // Reaching zero health starts a knockdown unless the sprite is already hit, knocked down,
        // thrown or in a special move (mask 0x1c6020).
        if (health <= 0 && (stateFlags & 0x1c6020) == 0) {
            changeState(32, true);
        }
        adjustHitCounter(-damage, 0);
        // The player gains 1.2 times the damage taken on counter 1, for example 12 from a hit of
        // 10, except during special or throw states.
        if (damage > 0 && kind == KIND_PLAYER && (stateFlags & 0x1c0000) == 0) {
            world.adjustValue(damage * 12 / 10, 1);
        }
        // A dead ally stops the stage scrolling and then falls through to the refresh that allies
        // and the player share.
        switch (kind) {
            case KIND_ALLY:
                if (health <= 0) {
                    world.mainStage.setMoveSteps(0);
                }
            case KIND_PLAYER:
                world.refreshSprite(this);
                break;
            default:
                break;
        }
    }

    public final boolean receiveHit(int direction, GameCanvas attacker) {
        // Returns whether the hit was accepted. Sprites with no health left take no further hits.
        if (health <= 0) {
            return false;
        }
        // In this labelled block, breaking the switch leads to the check for already hit, while
        // break checkState skips that check.
        checkState: {
            switch (kind) {
                case KIND_PLAYER:
                case KIND_ALLY:
                    break;
                // An enemy hit by a throwing player who holds nothing alive skips the check, so it
                // can be grabbed even while down.
                case KIND_ENEMY:
                    if (attacker.stateFlags != 524288 && attacker.stateFlags != 1048576 || health <= 0
                            || activeTarget >= 0 && world.sprites[activeTarget].health > 0) {
                        break;
                    }
                    break checkState;
                // A carriable only reacts in phase 0. It takes the attack power and moves to its
                // struck phase.
                case 64:
                    if (phase != 0) {
                        return false;
                    }
                    health -= attacker.attackPower;
                    setPhase(1);
                    notifyLinked(attacker, true);
                    return true;
                // A crate takes damage in phases 0 and 1 and moves to phase 2 or 3. It accepts the
                // hit in every phase.
                case 2048:
                    if (phase == 0 || phase == 1) {
                        health -= attacker.attackPower;
                        setPhase(phase == 0 ? 2 : 3);
                        notifyLinked(attacker, true);
                    }
                    return true;
                default:
                    break checkState;
            }
            // Sprites that are already hit, knocked down or thrown (mask 0x6030) ignore further
            // hits.
            if ((stateFlags & 0x6030) != 0) {
                return false;
            }
        }
        // Bit 0 of direction asks for a knockdown instead of a light hit. A value of 2 or more
        // makes the target face mirrored.
        attackerKind: switch (attacker.kind) {
            case KIND_PLAYER:
                switch (attacker.stateFlags) {
                    case 32768:
                    case 65536:
                    case 4194304:
                    case 8388608:
                    case 16777216:
                        break;
                    // Throw states release a held sprite that has no health. With nothing held,
                    // the struck sprite is grabbed into the same throw state.
                    case 524288:
                    case 1048576:
                        if (activeTarget >= 0 && world.sprites[activeTarget].health <= 0) {
                            GameCanvas held = world.sprites[activeTarget];
                            held.changeState(32, true);
                            if (held.posZ < 0) {
                                held.accelZ = 512;
                            }
                            activeTarget = -1;
                        }
                        // When a held sprite remains, the code falls through to the heavy-hit
                        // handling below.
                        if (activeTarget < 0) {
                            dropWeapon();
                            attacker.linkAndAttack(this, -1);
                            return true;
                        }
                    // The finisher state and the special state both knock down. Only the finisher
                    // shakes the screen.
                    case 33554432:
                        world.clearScreen();
                    case 262144:
                        direction |= 1;
                        break attackerKind;
                    // The opening combo hit resets a small combo count, then shakes the screen as
                    // a light hit.
                    case 2097152:
                        if (world.combo <= 2) {
                            world.combo = 0;
                        }
                        break;
                    default:
                        break attackerKind;
                }
                world.clearScreen();
                break;
            // Enemies and allies never damage allies. Attackers that are hit, knocked down or
            // thrown (mask 0x6020) knock their target down.
            case KIND_ALLY:
            case KIND_ENEMY:
                if (kind == KIND_ALLY) {
                    return false;
                }
                if ((attacker.stateFlags & 0x6020) != 0) {
                    direction |= 1;
                }
                break;
            // A carriable hurts only in its thrown phase 4, and then always knocks down.
            case 64:
                if (attacker.phase == 4) {
                    direction |= 1;
                }
                break;
            default:
                break;
        }
        // Every accepted hit now turns the target, plays the hit state and applies damage. The
        // attacker's current attackPower is the damage.
        this.hitsTaken++;
        // Example: direction 2 faces mirrored and plays the light hit 16; direction 3 faces
        // mirrored and plays the knockdown 32.
        setFacing(direction >= 2);
        changeState((direction & 1) != 0 ? 32 : 16, true);
        applyDamage(attacker.attackPower);
        notifyLinked(attacker, false);
        if (kind == KIND_PLAYER) {
            world.mainStage.setMoveSteps(2);
        }
        return true;
    }

    // switches to the same action of another damage phase by shifting the state bit
    public void setPhase(int phase) {
        // Example: state 4 in phase 0 with setPhase(2) becomes 16. Returning to phase 0 shifts it
        // back to 4.
        if (this.phase > phase) {
            changeState(stateFlags >> this.phase - phase, true);
        } else {
            changeState(stateFlags << phase - this.phase, true);
        }
        this.phase = phase;
    }

    // negative values toggle flags, positive values set them
    public void applyFlags(int flags) {
        // Toggle bits: 1 mirrored, 2 offscreen, 4 dead, 8 shadow.
        if (flags < 0) {
            int toggle = -flags;
            if (0 != (toggle & 1)) {
                mirrored = !mirrored;
            }
            if (0 != (toggle & 2)) {
                offscreen = !offscreen;
            }
            if (0 != (toggle & 4)) {
                dead = !dead;
            }
            if (0 != (toggle & 8)) {
                shadowVisible = !shadowVisible;
            }
        } else {
            // Set form: bit 0 mirrored, bit 2 dead, bit 3 hides the shadow, and the high nibble is
            // the weapon; offscreen is left unchanged. Unlike setFacing, mirrored is written
            // directly, without flipping velocities or boxes.
            mirrored = 0 != (flags & 1);
            dead = 0 != (flags & 4);
            shadowVisible = 0 == (flags & 8);
            weapon = flags & 0xf0;
        }
    }

    // even-odd test of a point against a polygon given as x,y pairs
    private boolean pointInPolygon(int x, int y, int[] points) {
        int crossings = 0;
        int length = points.length;
        for (int i = 0; i < length; i += 2) {
            int x1 = points[i] - x;
            int y1 = points[i + 1] - y;
            int x2 = points[i + 2 >= length ? 0 : i + 2] - x;
            int y2 = points[i + 3 >= length ? 1 : i + 3] - y;
            if (0 != x1 && 0 != x2 && x1 != x2 && (y1 < 0 || y2 < 0) && ((x1 < 0 ? 1 : 0) ^ (x2 > 0 ? 1 : 0)) == 0
                    && y1 - x1 * (y1 - y2) / (x1 - x2) < 0) {
                crossings++;
            }
        }
        return (crossings & 1) > 0;
    }

    // whether a point lies left of a 45 degree edge
    private boolean beyondEdge(int x, int y, int edgeX, int edgeY, boolean flipped) {
        // Unflipped, the edge runs through (edgeX, edgeY) and moves left by one pixel for each
        // pixel down. Example: edge (100, 50) at y 60 gives a limit of 90, so x 85 is beyond it.
        // Flipped, the limit at the same y is 110.
        return x < edgeX - (flipped ? edgeY - y : y - edgeY);
    }

    private boolean rollChance(int chance) {
        // A higher chance value means fewer successes. chance 55 succeeds for the 200 random bytes
        // from 56 to 255, and 255 never succeeds.
        return (BaseCanvas.random.nextInt() & 0xff) > (chance & 0xff);
    }

    private void pickRandomEvent() {
        if (routeData == null) {
            return;
        }
        // The roll is in the range 0 to 127.
        int roll = BaseCanvas.random.nextInt() & 0x7f;
        // Triples are scanned from the end of the table. Example: a length of 7 tests index 5 and
        // then 2.
        for (int i = routeData.length - 2; i > 0; i -= 3) {
            // The first entry whose threshold is below the roll picks the behaviour. With no
            // match, the sprite stays idle.
            if (roll > routeData[i]) {
                chooseBehavior(routeData[i + 1]);
                break;
            }
        }
    }

    private void chooseBehavior(int behavior) {
        // Behaviour codes from the tables and scripts: 2 and 3 wander horizontally, 4 approaches
        // the player, 5 and 6 move up or down, 7 to 10 attack, 11 uses the special move, 12
        // retreats off screen, and negative codes run script code.
        switch (behavior) {
            case 2:
            case 3:
                {
                    // Signed pixel distance from the sprite to the left screen edge or to the
                    // right one, picked by facing and code. Within 10 pixels, the opposite code is
                    // used instead.
                    int distance = -((posX >> 8) + world.mainStage.posX) + (mirrored ^ behavior == 2 ? BaseCanvas.screenWidth : 0);
                    if (Math.abs(distance) < 10) {
                        chooseBehavior(behavior == 2 ? 3 : 2);
                        return;
                    }
                    changeState(4, true);
                    if (behavior == 3 && posX < player.posX ^ mirrored) {
                        velX = -velX;
                    }
                    // Walks a random number of ticks, bounded by the ticks needed to cover that
                    // distance at the animation's speed.
                    stepCountdown = (BaseCanvas.random.nextInt() >>> 1) % ((distance << 8) / velX);
                    break;
                }
            case 4:
                {
                    // Already touching the player means it attacks instead of walking.
                    if (overlapsWith(player)) {
                        chooseBehavior(7);
                        return;
                    }
                    if (!visible) {
                        world.approachingCount++;
                        world.activeCount++;
                    }
                    // Plans a straight line to the player. The axis needing more ticks sets the
                    // step count, and the other speed is scaled to match.
                    int dx = player.posX - posX;
                    int dy = player.posY - posY;
                    setFacing(player.posX < posX);
                    changeState(4, true);
                    if (velX != 0) {
                        stepCountdown = dx / velX;
                    } else {
                        stepCountdown = 1;
                    }
                    // Vertical approach speed is 1279, about 5 pixels per tick. Example: dx 25600
                    // at velX 1024 gives 25 steps, and dy 5120 gives 4, so velY becomes 5120 / 25
                    // = 204.
                    this.velY = player.posY < posY ? -1279 : 1279;
                    int ySteps = dy / this.velY;
                    // When y needs more steps, velX is reduced instead so that both axes arrive
                    // together.
                    if (stepCountdown > ySteps) {
                        this.velY = dy / stepCountdown;
                    } else if (stepCountdown < ySteps) {
                        stepCountdown = ySteps;
                        velX = dx / stepCountdown;
                    }
                    approaching = true;
                    break;
                }
            case 5:
                // Near the stage's top limit it moves down instead, and case 6 mirrors this near
                // the bottom.
                if (posY < world.mainStage.minPosY + 8 << 8) {
                    chooseBehavior(6);
                    return;
                }
                changeState(4, true);
                this.velY = resolveSpeed(velX, true);
                velX = 0;
                // Random tick count bounded by the ticks needed to reach the limit at the
                // converted vertical speed.
                stepCountdown = (BaseCanvas.random.nextInt() >>> 1) % (((world.mainStage.minPosY << 8) - posY) / this.velY);
                break;
            case 6:
                if (posY > world.mainStage.maxPosY - 8 << 8) {
                    chooseBehavior(5);
                    return;
                }
                changeState(4, true);
                this.velY = resolveSpeed(velX, false);
                velX = 0;
                stepCountdown = (BaseCanvas.random.nextInt() >>> 1) % (((world.mainStage.maxPosY << 8) - posY) / this.velY);
                break;
            case 7:
                startAttack(2097152);
                break;
            case 8:
                startAttack(4194304);
                break;
            case 9:
                startAttack(8388608);
                break;
            case 10:
                startAttack(16777216);
                break;
            case 11:
                // The special move has a 5-tick cooldown, and calls during the cooldown are
                // ignored.
                if (actionCooldown > 0) {
                    return;
                }
                changeState(262144, true);
                actionCooldown = 5;
                break;
            case 12:
                {
                    // Retreat: it attacks instead when already touching the player, and visible
                    // sprites give back their place in the approach counts.
                    if (overlapsWith(player)) {
                        chooseBehavior(7);
                        return;
                    }
                    if (visible) {
                        world.approachingCount--;
                        world.activeCount--;
                    }
                    setFacing(player.posX < posX);
                    changeState(4, true);
                    velX = -velX;
                    if (velX > 0) {
                        // Walks away from the player until its body is past the screen edge plus
                        // the stage margin.
                        stepCountdown = ((BaseCanvas.screenWidth - world.mainStage.posX + world.mainStage.screenMargin - bodyBox[2] << 8) - posX) / velX;
                    } else {
                        stepCountdown = -((world.mainStage.posX + world.mainStage.screenMargin + bodyBox[0] << 8) + posX) / velX;
                    }
                    retreating = true;
                    break;
                }
            default:
                // Negative codes run script code, so -5 runs script block 5.
                if (behavior < 0) {
                    applyScriptCode(-behavior);
                }
                break;
        }
    }

    private void startAttack(int state) {
        // Cooldown blocks a new attack. Armed sprites use their weapon's attack state regardless
        // of the requested one.
        if (actionCooldown > 0) {
            return;
        }
        // Weapons 16, 32 and 128 swing with state 32768, weapon 64 uses 65536, and unarmed sprites
        // use the requested combo state.
        switch (weapon) {
            case 16:
            case 32:
            case 128:
                changeState(32768, true);
                break;
            case 64:
                changeState(65536, true);
                break;
            default:
                changeState(state, true);
                break;
        }
        actionCooldown = 3;
    }

    private void attackOrIdle(int chance) {
        // Attacks when within one body width of the player horizontally, when the player is not in
        // the middle of a combo (state above 2097152 and below 33554432), and when the chance roll
        // succeeds. Otherwise it idles with a 4-tick cooldown.
        if (Math.abs(posX - player.posX >> 8) <= bodyBox[2] - bodyBox[0] && (player.stateFlags <= 2097152 || player.stateFlags >= 33554432) && rollChance(chance)) {
            triggerPickupUse();
        } else {
            changeState(1, true);
            if (actionCooldown <= 0) {
                actionCooldown = 4;
            }
        }
    }

    private boolean findNearbyTarget(int mask, boolean turn) {
        // Looks for an overlapping sprite of the mask kinds and attacks it.
        GameCanvas other = world.findOverlap(this, mask);
        // Without turning, only a target in front counts: to the right when unmirrored, to the
        // left when mirrored.
        if (other != null && (turn || other.posX > posX ^ mirrored)) {
            chooseBehavior(7);
            if (turn) {
                setFacing(other.posX < posX);
            }
            return true;
        }
        return false;
    }

    // moves the sprite out of a rectangular solid, sliding around its corners
    private final void pushOutOfRect(int[] box, int boxX, int boxY) {
        // Resolves x first, then y. Each adjustment keeps the body one pixel clear of the solid.
        int x = posX >> 8;
        int y = posY >> 8;
        int left = boxX + box[0];
        int right = boxX + box[2];
        int top = boxY + box[1];
        int bottom = boxY + box[3];
        horizontal: {
            if (velX != 0) {
                // Only the leading edge in the direction of travel is tested.
                int edge = x + bodyBox[velX > 0 ? 2 : 0];
                if (edge >= left && edge <= right) {
                    // Per-tick push-out is limited to the larger of 8 and the speed in pixels plus
                    // 1. At velX 768 (3 pixels) the limit is 8.
                    int maxShift = Math.abs(velX >> 8) + 1;
                    if (maxShift < 8) {
                        maxShift = 8;
                    }
                    int newX;
                    if (velX > 0) {
                        newX = left - bodyBox[2] - 1;
                        // A sprite deep inside the solid is moved out gradually over several ticks
                        // instead of jumping.
                        if (x - newX > maxShift) {
                            newX = x - maxShift;
                        }
                    } else {
                        newX = right - bodyBox[0] + 1;
                        if (newX - x > maxShift) {
                            newX = x + maxShift;
                        }
                    }
                    posX = newX << 8;
                    x = newX;
                    // When blocked horizontally while not moving on y, it slides around the nearer
                    // corner by up to 8 pixels.
                    if (this.velY == 0) {
                        int middle = bottom + top >> 1;
                        int newY;
                        // A body ending above the solid's middle (plus 2 pixels) goes over, one
                        // starting below the middle goes under, and a sprite centred on the solid
                        // is nudged 4 pixels toward the player's y. The player is not nudged.
                        if (y + bodyBox[3] < middle + 2) {
                            newY = top - bodyBox[3] - 1;
                            if (newY - y < -8) {
                                newY = y - 8;
                            }
                        } else if (y + bodyBox[1] > middle - 2) {
                            newY = bottom - bodyBox[1] + 1;
                            if (newY - y > 8) {
                                newY = y + 8;
                            }
                        } else {
                            // The player stays put when centred on the solid. The break skips the
                            // y slide and goes straight to the vertical pass.
                            if (kind == KIND_PLAYER) {
                                break horizontal;
                            }
                            // Moves 4 pixels toward the player's depth, or 4 pixels up when level
                            // with the player.
                            newY = y + (posY < player.posY ? 4 : -4);
                        }
                        posY = newY << 8;
                        world.mainStage.clampY(0, this, true);
                        // The slide is undone if it would land in another solid.
                        if (world.findOverlap(this, 2496) != null) {
                            posY = y << 8;
                        } else {
                            y = posY >> 8;
                        }
                    }
                }
            }
        }
        // The vertical pass only runs for sprites moving on y.
        if (this.velY == 0) {
            return;
        }
        // Same push-out on y, with a fixed limit of 8 pixels per tick.
        int edge = y + bodyBox[this.velY > 0 ? 3 : 1];
        if (edge >= top && edge <= bottom) {
            int newY;
            if (this.velY > 0) {
                newY = top - bodyBox[3] - 1;
                if (newY - y < -8) {
                    newY = y - 8;
                }
            } else {
                newY = bottom - bodyBox[1] + 1;
                if (newY - y > 8) {
                    newY = y + 8;
                }
            }
            posY = newY << 8;
            world.mainStage.clampY(0, this, true);
            // A sprite also moving on x stops here. A purely vertical mover slides around the
            // nearer x corner, and the x pass above mirrors this.
            if (velX != 0) {
                return;
            }
            // Mirror of the corner slide above on x: over the nearer half moves out that side, and
            // centred non-players step 4 pixels in their facing direction.
            int middle = right + left >> 1;
            int newX;
            if (x + bodyBox[2] < middle + 2) {
                newX = left - bodyBox[2] - 1;
                if (x - newX > 8) {
                    newX = x - 8;
                }
            } else if (x + bodyBox[0] > middle - 2) {
                newX = right - bodyBox[0] + 1;
                if (newX - x > 8) {
                    newX = x + 8;
                }
            } else {
                if (kind == KIND_PLAYER) {
                    return;
                }
                newX = x + (mirrored ? -4 : 4);
            }
            posX = newX << 8;
            // As on x, the corner slide is reverted when it ends inside another solid.
            if (world.findOverlap(this, 2496) != null) {
                posX = x << 8;
            }
            return;
        }
    }

    private void pushOutOfLeftSlope(int[] box, int boxX, int boxY, boolean flipped) {
        // A left slope's active edge is its right side. A sprite moving into it is lifted or
        // lowered along the diagonal, then placed one pixel past the edge at its new height.
        int x = posX >> 8;
        int y = posY >> 8;
        int left = x + bodyBox[0];
        int top = y + bodyBox[1];
        int bottom = y + bodyBox[3];
        int edgeX = boxX + box[2];
        int edgeY = boxY + box[1];
        // Flipped slopes test the body's bottom-left corner, and unflipped ones the top-left.
        if (velX != 0 && (flipped ? beyondEdge(left, bottom, edgeX + box[1], edgeY, flipped) : beyondEdge(left, top, edgeX - box[1], edgeY, flipped))) {
            // The slide along the slope is half the horizontal speed. velX 1024 moves y by 512 (2
            // pixels), down unless flipped.
            posY += Math.abs(velX >> 1) * (flipped ? -1 : 1);
            world.mainStage.clampY(0, this, true);
            int newY = posY >> 8;
            top = newY + bodyBox[1];
            bottom = newY + bodyBox[3];
            // Because the edge is at 45 degrees, the edge x at a height is the corner x shifted by
            // the height difference.
            posX = edgeX + (flipped ? bottom - boxY : boxY - top) - bodyBox[0] + 1 << 8;
        }
        // Vertical motion into the slope only repositions x at the current height.
        if (this.velY == 0) {
            return;
        }
        if (flipped) {
            if (!beyondEdge(left, bottom, edgeX + box[1], edgeY, flipped)) {
                return;
            }
        } else if (!beyondEdge(left, top, edgeX - box[1], edgeY, flipped)) {
            return;
        }
        world.mainStage.clampY(0, this, true);
        int newY = posY >> 8;
        int newTop = newY + bodyBox[1];
        int newBottom = newY + bodyBox[3];
        // Same formula as above, with the y clamped first.
        posX = edgeX + (flipped ? newBottom - boxY : boxY - newTop) - bodyBox[0] + 1 << 8;
    }

    private void pushOutOfRightSlope(int[] box, int boxX, int boxY, boolean flipped) {
        // Mirror of pushOutOfLeftSlope: the active edge is the left side, the slide direction is
        // reversed, and the sprite is placed one pixel to the left.
        int x = posX >> 8;
        int y = posY >> 8;
        int right = x + bodyBox[2];
        int top = y + bodyBox[1];
        int bottom = y + bodyBox[3];
        int edgeX = boxX + box[0];
        int edgeY = boxY + box[1];
        // The test is reversed, because the sprite must stay left of this edge.
        if (velX != 0 && (flipped ? !beyondEdge(right, top, edgeX + box[1], edgeY, flipped) : !beyondEdge(right, bottom, edgeX - box[1], edgeY, flipped))) {
            posY += Math.abs(velX >> 1) * (flipped ? 1 : -1);
            world.mainStage.clampY(0, this, true);
            int newY = posY >> 8;
            top = newY + bodyBox[1];
            bottom = newY + bodyBox[3];
            posX = edgeX + (flipped ? top - boxY : boxY - bottom) - bodyBox[2] - 1 << 8;
        }
        if (this.velY == 0) {
            return;
        }
        if (flipped) {
            if (beyondEdge(right, top, edgeX + box[1], edgeY, flipped)) {
                return;
            }
        } else if (beyondEdge(right, bottom, edgeX - box[1], edgeY, flipped)) {
            return;
        }
        world.mainStage.clampY(0, this, true);
        int newY = posY >> 8;
        int newTop = newY + bodyBox[1];
        int newBottom = newY + bodyBox[3];
        posX = edgeX + (flipped ? newTop - boxY : boxY - newBottom) - bodyBox[2] - 1 << 8;
    }

    // moves the sprite out of a slanted rectangle solid
    private void pushOutOfSlopedRect(int[] box, int boxX, int boxY, boolean flipped) {
        int x = posX >> 8;
        // The horizontal pass slides along whichever slanted side the leading body edge crossed.
        // The depth of the overlap in y widens the x correction.
        if (velX != 0) {
            // Per-tick correction limit, as in pushOutOfRect: at least 8 pixels.
            int maxShift = Math.abs(velX >> 8) + 1;
            int slide = Math.abs(velX >> 1);
            if (maxShift < 8) {
                maxShift = 8;
            }
            if (velX > 0) {
                // Moving right: the right body edge is inside the solid when it is not left of the
                // near slanted side and is left of the far one. The corner tested depends on the
                // lean.
                if (flipped ? !beyondEdge((posX >> 8) + bodyBox[2], (posY >> 8) + bodyBox[1], boxX + box[0] + box[1], boxY + box[1], flipped)
                        && beyondEdge((posX >> 8) + bodyBox[2], (posY >> 8) + bodyBox[3], boxX + box[2] + box[1], boxY + box[1], flipped)
                        : !beyondEdge((posX >> 8) + bodyBox[2], (posY >> 8) + bodyBox[3], boxX + box[0] - box[1], boxY + box[1], flipped)
                        && beyondEdge((posX >> 8) + bodyBox[2], (posY >> 8) + bodyBox[1], boxX + box[2] - box[1], boxY + box[1], flipped)) {
                    posY += flipped ? slide : -slide;
                    world.mainStage.clampY(0, this, true);
                    int depth;
                    if (flipped) {
                        depth = boxY - (posY >> 8) - bodyBox[1];
                    } else {
                        depth = (posY >> 8) - boxY + bodyBox[3];
                    }
                    // The x target is the solid's left edge minus the body's right offset, one
                    // pixel of clearance and the current depth along the slant.
                    int newX = boxX + box[0] - bodyBox[2] - 1 - depth;
                    if (x - newX > maxShift) {
                        newX = x - maxShift;
                    }
                    posX = newX << 8;
                }
            } else if (flipped
                    ? !beyondEdge((posX >> 8) + bodyBox[0], (posY >> 8) + bodyBox[1], boxX + box[0] + box[1], boxY + box[1], flipped)
                    && beyondEdge((posX >> 8) + bodyBox[0], (posY >> 8) + bodyBox[3], boxX + box[2] + box[1], boxY + box[1], flipped)
                    : !beyondEdge((posX >> 8) + bodyBox[0], (posY >> 8) + bodyBox[3], boxX + box[0] - box[1], boxY + box[1], flipped)
                    && beyondEdge((posX >> 8) + bodyBox[0], (posY >> 8) + bodyBox[1], boxX + box[2] - box[1], boxY + box[1], flipped)) {
                posY += flipped ? -slide : slide;
                world.mainStage.clampY(0, this, true);
                int depth;
                if (flipped) {
                    depth = (posY >> 8) - boxY + bodyBox[3];
                } else {
                    depth = boxY - (posY >> 8) - bodyBox[1];
                }
                int newX = boxX + box[2] - bodyBox[0] + 1 + depth;
                if (newX - x > maxShift) {
                    newX = x + maxShift;
                }
                posX = newX << 8;
            }
        }
        if (this.velY == 0) {
            return;
        }
        // centerX is the midpoint of the slanted rectangle at the height between its top and
        // bottom edges. Vertical slides use it to choose a side.
        int centerX = boxX + box[0] + (boxX + box[2]) + (flipped ? box[3] - box[1] : box[1] - box[3]) >> 1;
        int slide = Math.abs(this.velY >> 1);
        // Moving up places the body just below the solid's bottom edge. Moving down (the else
        // branch) places it just above the top edge.
        if (this.velY < 0) {
            int newY = boxY + box[3] - bodyBox[1];
            if (flipped) {
                if (beyondEdge((posX >> 8) + bodyBox[2], (posY >> 8) + bodyBox[1], boxX + box[0] + box[1], boxY + box[1], flipped)) {
                    return;
                }
                if (!beyondEdge((posX >> 8) + bodyBox[0], (posY >> 8) + bodyBox[1], boxX + box[2] + box[1], boxY + box[1], flipped)) {
                    return;
                }
                int edge = x + bodyBox[2];
                int corner = boxX + box[0] + box[3];
                // Near the narrow corner, within 8 pixels, the body slides along the slant as y is
                // corrected. Past the midpoint it only steps sideways.
                if (edge < corner + 8) {
                    posX -= slide;
                    newY += edge - (slide >> 8) - corner;
                } else if (x + bodyBox[0] > centerX) {
                    posX += slide;
                }
            } else {
                if (beyondEdge((posX >> 8) + bodyBox[2], (posY >> 8) + bodyBox[1], boxX + box[0] - box[1], boxY + box[1], flipped)) {
                    return;
                }
                if (!beyondEdge((posX >> 8) + bodyBox[0], (posY >> 8) + bodyBox[1], boxX + box[2] - box[1], boxY + box[1], flipped)) {
                    return;
                }
                int edge = x + bodyBox[0];
                int corner = boxX + box[2] - box[3];
                if (edge > corner - 8) {
                    posX += slide;
                    newY -= edge + (slide >> 8) - corner;
                } else if (x + bodyBox[2] < centerX) {
                    posX -= slide;
                }
            }
            // One pixel of clearance below the bottom edge.
            posY = newY + 1 << 8;
        } else {
            int newY = boxY + box[1] - bodyBox[3];
            if (flipped) {
                if (beyondEdge((posX >> 8) + bodyBox[2], (posY >> 8) + bodyBox[3], boxX + box[0] + box[1], boxY + box[1], flipped)) {
                    return;
                }
                if (!beyondEdge((posX >> 8) + bodyBox[0], (posY >> 8) + bodyBox[3], boxX + box[2] + box[1], boxY + box[1], flipped)) {
                    return;
                }
                int edge = x + bodyBox[0];
                int corner = boxX + box[2] + box[1];
                if (edge > corner - 8) {
                    posX += slide;
                    newY += edge + (slide >> 8) - corner;
                } else if (x + bodyBox[2] < centerX) {
                    posX -= slide;
                }
            } else {
                if (beyondEdge((posX >> 8) + bodyBox[2], (posY >> 8) + bodyBox[3], boxX + box[0] - box[1], boxY + box[1], flipped)) {
                    return;
                }
                if (!beyondEdge((posX >> 8) + bodyBox[0], (posY >> 8) + bodyBox[3], boxX + box[2] - box[1], boxY + box[1], flipped)) {
                    return;
                }
                int edge = x + bodyBox[2];
                int corner = boxX + box[0] - box[1];
                if (edge < corner + 8) {
                    posX -= slide;
                    newY -= edge - (slide >> 8) - corner;
                } else if (x + bodyBox[0] > centerX) {
                    posX += slide;
                }
            }
            // One pixel of clearance above the top edge.
            posY = newY - 1 << 8;
        }
    }

    private void handleDeath() {
        // Script state 1 means the script is paused. The player's script is stopped, while other
        // sprites log a message and resume.
        if (script.state == 1) {
            if (kind == KIND_PLAYER) {
                applyScriptCode(0);
            } else {
                script.logError(new StringBuffer().append("  \u6b7b\u4ea1\u65f6\u811a\u672c\u7ee7\u7eed\uff0cxmlIdx=")
                        .append(xmlIdx).append("; index=").append(spawnIndex).append("; dead puase ").toString());
                runScript();
            }
        }
        // A positive stored command runs exactly once, because it is zeroed afterwards.
        if (pendingCommand > 0) {
            applyScriptCode(pendingCommand);
            pendingCommand = 0;
        }
        // Script state -1 lets the death fade-out in the callers finish.
        if (script.state == -1) {
            keepAlive = false;
        }
    }

    /**
     * Chooses the mask by which group of state bits is active. A sprite that is off screen or not
     * attacking reports no hits.
     */
    private void checkAttackHits(int primaryStates, int primaryMask, int secondaryStates, int secondaryMask) {
        if (visible) {
            if ((stateFlags & primaryStates) != 0) {
                hitResult = world.countCollisions(this, primaryMask);
            } else if ((stateFlags & secondaryStates) != 0) {
                hitResult = world.countCollisions(this, secondaryMask);
            } else if (hitResult != 0) {
                hitResult = 0;
            }
        } else if (hitResult != 0) {
            hitResult = 0;
        }
    }

    private void clampToStage() {
        // A sprite that did not move needs no clamp.
        if ((velX | this.velY) == 0) {
            return;
        }
        if (velX != 0) {
            int margin;
            // Margin passed to clampX: -5 for the player, 10 for enemies and allies while hit,
            // knocked down or thrown, and the stage margin otherwise.
            switch (kind) {
                case KIND_PLAYER:
                    margin = -5;
                    break;
                case KIND_ALLY:
                case KIND_ENEMY:
                    if ((stateFlags & 0x6030) != 0) {
                        margin = 10;
                        break;
                    }
                default:
                    margin = world.mainStage.screenMargin;
                    break;
            }
            world.mainStage.clampX(margin, this);
        }
        if (this.velY != 0) {
            world.mainStage.clampY(0, this, false);
        }
    }

    private void advanceFrame() {
        // Steps one frame per call. With 4 frames, steps run 0 to 3; the fifth call wraps to 0, or
        // stays on 3 when held, and sets animEnded.
        if (frameIndex != -1 && spriteData.values != null) {
            frameStep++;
            if (frameStep >= frameCount) {
                if (hold) {
                    frameStep--;
                } else {
                    frameStep = 0;
                }
                animEnded = true;
            }
            frameIndex = spriteData.getValue(animIndex, frameStep);
            return;
        }
    }

    // tug-of-war sequence between the player and a boss
    private void updateDuel() {
        // The held target is assumed to exist in these states.
        GameCanvas target = activeTarget < 0 ? null : world.sprites[activeTarget];
        // Player stages in order: 67108864 grab, 134217728 struggle, 268435456 contest result,
        // 536870912 hold, 1073741824 final blow. The world's cursorAdvance decides each move.
        switch (stateFlags) {
            case 67108864:
                if (animEnded) {
                    changeState(134217728, true);
                    target.changeState(67108864, true);
                    world.duelStage = 1;
                }
                return;
            case 134217728:
                // Passing the half mark plus two pick counts wins this round. A cursor of 0 or
                // below loses, and both sprites play the contest result with a 10-tick delay.
                if (world.cursorAdvance > world.cursorHalf + world.pickCount + world.pickCount) {
                    changeState(268435456, true);
                    target.changeState(134217728, true);
                } else if (world.cursorAdvance <= 0) {
                    target.changeState(268435456, true);
                    changeState(268435456, true);
                    actionTimer = 10;
                }
                return;
            case 268435456:
                if (animEnded) {
                    // Losing knocks the player down, doubles the slide and pushes it back, deals
                    // 20 damage and ends the sequence.
                    if (world.cursorAdvance <= 0) {
                        changeState(32, true);
                        velX <<= 1;
                        accelX = mirrored ? -512 : 512;
                        applyDamage(20);
                        releaseAll();
                    } else {
                        changeState(536870912, true);
                    }
                }
                return;
            case 536870912:
                // Reaching the full cursor length moves on to the final blow and clears the quest
                // image. Dropping below half returns to the struggle.
                if (world.cursorAdvance >= world.cursorLen) {
                    changeState(1073741824, true);
                    world.cursorAdvance++;
                    world.questImage.setImage(null);
                    world.questImage = null;
                } else if (world.cursorAdvance < world.cursorHalf) {
                    changeState(134217728, true);
                    target.changeState(67108864, true);
                }
                return;
            case 1073741824:
                // The first frame with attack power defeats the target outright, sets its health
                // to 0 and stops the scroll.
                if (attackPower > 0 && activeTarget >= 0) {
                    activeTarget = -1;
                    target.changeState(32, true);
                    target.notifyLinked(this, false);
                    target.health = 0;
                    world.refreshSprite(target);
                    world.mainStage.setMoveSteps(0);
                }
                if (animEnded) {
                    changeState(2, true);
                }
                return;
            default:
                return;
        }
    }

    private void tryGrab(int mask, boolean attackOtherwise, int range) {
        // Grab attempt on an overlapping live sprite of the mask kinds. If nothing is grabbed, it
        // can fall back to a normal attack.
        GameCanvas other = world.findOverlap(this, mask);
        if (other != null && other.health > 0) {
            switch (other.kind) {
                case KIND_ALLY:
                case KIND_ENEMY:
                    // An enemy or ally is grabbed when it is in front, within range, and idle,
                    // recovering or walking (state & 7), and the grabber is unarmed. Types below 9
                    // use hold state 1024 and others use 256.
                    if (!(other.posX < posX ^ mirrored) && Math.abs(other.posX - posX) <= range && (other.stateFlags & 7) != 0 && (weapon & 0xf0) == 0) {
                        linkAndAttack(other, other.xmlIdx < 9 ? 1024 : 256);
                        return;
                    }
                    break;
                // A grounded pickup is collected: the player plays 131072, and phase 5 starts the
                // pickup's countdown in updatePickup.
                case 8:
                    if (other.posZ < 0) {
                        break;
                    }
                    changeState(131072, true);
                    other.phase = 5;
                    return;
                // A resting carriable in front is lifted with state 256 by an unarmed player.
                case 64:
                    if (!(other.posX < posX ^ mirrored) && other.phase == 0 && (weapon & 0xf0) == 0) {
                        linkAndAttack(other, 256);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // attackOtherwise is set when fire was pressed. The cooldown is cleared so the combo can
        // start.
        if (attackOtherwise) {
            triggerPickupUse();
            actionCooldown = 0;
        }
    }

    private boolean tryUseItem() {
        // Uses the item on key 0. The world's arrow state decides which.
        if (!BaseCanvas.isKeyPressed(BaseCanvas.KEY_0)) {
            return false;
        }
        int state;
        // 0 starts the special move. 1 and 2 pause other actors and play a screen state that
        // handleInput ends with 524288 or 1048576.
        switch (world.computeArrowState()) {
            case 0:
                state = 262144;
                break;
            case 1:
                state = Integer.MIN_VALUE;
                paused = true;
                break;
            case 2:
                state = 0;
                paused = true;
                break;
            default:
                return false;
        }
        dropWeapon();
        changeState(state, true);
        return true;
    }

    private void drawWeapon(int x, int y) {
        // Draws nothing unless the current step exists in the anchor set's animation row.
        SpriteData base = world.actorSets[frameTable[0]];
        if (animIndex < base.values.length && frameStep < base.values[animIndex].length) {
            // Column choice matches computeAttackBox, except that there is no unarmed column.
            int index = -1;
            switch (weapon) {
                case 16:
                    index = 4;
                    break;
                case 32:
                    index = 3;
                    break;
                case 64:
                    index = 2;
                    break;
                case 128:
                    index = 5;
                    break;
                default:
                    break;
            }
            // The weapon art is drawn at the anchor point, using the same animation row and step.
            SpriteData weaponSet = world.actorSets[frameTable[index]];
            if (animIndex < weaponSet.values.length && frameStep < weaponSet.values[animIndex].length) {
                weaponSet.drawPart(x + (offsetX >> 8), y + (offsetY >> 8), animIndex, frameStep, mirrored, true);
            }
        }
    }

    private void tickHitCounter(int x, int y, int index) {
        // About 11 draws after the last hit, the accumulated damage counter is cleared.
        if (++hitCooldowns[index] > 10) {
            hitCounters[index] = 0;
            hitCooldowns[index] = 0;
        }
    }

    private void drawFloatTexts(int x, int y) {
        int size = floatTexts.size();
        if (size <= 0) {
            return;
        }
        while (--size >= 0) {
            int[] text = (int[]) floatTexts.elementAt(size);
            text[1] += text[1] / 3 - 1;
            char[] digits = Integer.toString(Math.abs(text[0])).toCharArray();
            int length = digits.length;
            char[] chars = new char[length + 2];
            chars[0] = numberGlyphs[2][0];
            for (int i = 0; i < length; i++) {
                chars[i + 1] = digits[i];
            }
            chars[length + 1] = numberGlyphs[2][2];
            world.drawChars(x, y + text[1], chars, numberGlyphs[2][1], 0, 17);
            if (text[1] < -47) {
                floatTexts.removeElementAt(size);
            }
        }
    }

    // throws the carried weapon away as a new pickup
    private void dropWeapon() {
        // Unarmed sprites drop nothing.
        if (weapon <= 0) {
            return;
        }
        // The dropped weapon becomes a pickup of type 18 whose state bit is the weapon. Flag 8
        // hides its shadow, and it starts at the anchor height.
        GameCanvas item = new GameCanvas(18, posX, posY + 1, offsetY, 1 << bitIndexOf(weapon), 8 + (mirrored ? 1 : 0), 8);
        item.accelZ = 640;
        // Tossed backward with upward speed 768, falling under acceleration 640.
        item.velX = mirrored ? 512 : -512;
        item.velY = mirrored ? 512 : -512;
        item.velZ = -768;
        if (kind == KIND_PLAYER) {
            // The player's remaining ammo less 2 is kept on the pickup.
            item.health = weaponAmmo - 2;
        }
        world.sprites[world.allocSlot()] = item;
        weapon = 0;
        weaponAmmo = 0;
    }

    private void spawnItem(int type) {
        // Item drops start 12 pixels high on screens shorter than 208 pixels and 24 pixels high
        // otherwise, tossed forward.
        GameCanvas item = new GameCanvas(18, posX, posY + 1, BaseCanvas.screenHeight < 208 ? -3072 : -6144, 1 << type, 8 + (mirrored ? 1 : 0), 8);
        item.accelZ = 640;
        item.velX = mirrored ? -512 : 512;
        int y = posY >> 8;
        // Near the top or bottom stage limit, the item starts at the front body edge instead of
        // the sprite origin.
        if (y + bodyBox[1] - (item.bodyBox[2] - item.bodyBox[0]) <= world.mainStage.minPosY || y + bodyBox[3] + (item.bodyBox[2] - item.bodyBox[0]) >= world.mainStage.maxPosY) {
            item.posX += bodyBox[mirrored ? 0 : 2] << 8;
        }
        item.velY = mirrored ? -512 : 512;
        item.velZ = -768;
        world.sprites[world.allocSlot()] = item;
    }

    // converts a horizontal speed into a vertical one, negative (upward) when up is set
    private int resolveSpeed(int speed, boolean up) {
        // Zero speed stays zero.
        if (speed == 0) {
            return 0;
        }
        // The sign is set from up: negative when up, positive otherwise. Example: 1024 with up
        // gives -1024, which becomes -716 at speedScale 70.
        if (speed < 0 ^ up) {
            speed = -speed;
        }
        return speed * speedScale / 100;
    }

    private void initArrays() {
        // New arrays for every sprite, so box updates never leak between sprites.
        attackBox = new int[4];
        bodyBox = new int[4];
        boundsBox = new int[4];
    }

    private void initSprite(int flags, int state) {
        // Loads art and the frame table, applies the flag byte, and then sets stats by kind. The
        // sprite starts kept alive for the death handling.
        spriteData = world.imageSetList[xmlIdx];
        // Types beyond the frame tables get an empty table, so computeAttackBox does nothing for
        // them.
        if (xmlIdx >= world.frameTables.length) {
            frameTable = new byte[0];
        } else {
            frameTable = world.frameTables[xmlIdx];
        }
        applyFlags(flags);
        keepAlive = true;
        // The player clears the floating texts, takes its stats, and becomes the global player
        // with the shared flags cleared.
        switch (kind) {
            case KIND_PLAYER:
                floatTexts.removeAllElements();
                baseDamage = world.getBaseDamage(xmlIdx);
                maxHealth = world.getStatValue(xmlIdx, 1);
                pathData = world.getAuxBlock(xmlIdx);
                world.playerIndex = spawnIndex;
                // A starting weapon is read by building a throwaway pickup to get its item type
                // and value, which is then reset.
                if (world.startWeapon >= 0) {
                    world.hudFrame = world.startWeapon;
                    GameCanvas pickup = new GameCanvas(18, 0, 0, 0, 1 << world.startWeapon, 0, 8);
                    setPickup(pickup.itemType, pickup.health);
                    pickup.resetState();
                }
                player = this;
                paused = false;
                sceneBusy = false;
                bossActive = false;
                break;
            case KIND_ALLY:
            case KIND_ENEMY:
                // Enemies and allies take their damage reduction, stats and AI tables. They start
                // offscreen until inRange sees them.
                damageScale -= world.getDamageReduction(xmlIdx);
                baseDamage = world.getBaseDamage(xmlIdx);
                maxHealth = world.getStatValue(xmlIdx, 1);
                pathData = world.getAuxBlock(xmlIdx);
                bounceData = world.getChanceTable(xmlIdx);
                routeData = world.getBehaviorTable(xmlIdx);
                offscreen = true;
                break;
            // Pickups set their state before registering, so the world sees their item state.
            case 8:
                changeState(state, false);
                world.registerPickup(this);
                break;
            case 64:
            case 2048:
                maxHealth = world.getStatValue(xmlIdx, state);
                break;
            default:
                maxHealth = 1;
                break;
        }
        health = maxHealth;
        if (kind == KIND_PLAYER || kind == KIND_ALLY) {
            world.refreshSprite(this);
        }
        // A negative command fires its event at spawn and is kept for later.
        if (pendingCommand < 0) {
            world.triggerEvent((short) pendingCommand, spawnIndex);
        }
        // The state is applied again with motion reset, and the bounds are computed for the first
        // visibility test.
        changeState(state, true);
        computeBoundsBox();
    }

    // runs script opcodes until one of them yields
    private void runScript() {
        // Each opcode is read from the script, and its arguments follow it. Opcodes that continue
        // keep the loop going. Any opcode that leaves the script running returns at once, and the
        // next call resumes at that position.
        while (script.state == 0) {
            // Opcode byte; position then moves past it to the arguments.
            byte opcode = script.readByte();
            script.position++;
            switch (opcode) {
                // Opcode 6 ends the script through scriptEnd, which reads one more byte.
                case 6:
                    break;
                case 8:
                    script.finish();
                    return;
                case 10:
                    scriptWait();
                    return;
                case 11:
                    {
                        setFacing(script.readByte() > 0);
                        continue;
                    }
                case 12:
                    hold = true;
                    continue;
                case 17:
                    // The camera target id: -101 means this sprite, and other negative ids are
                    // resolved by the world.
                    switch (world.cameraIndex = (short) script.readByte()) {
                        case -101:
                            world.cameraIndex = spawnIndex;
                            continue;
                        default:
                            if (world.cameraIndex < 0) {
                                world.cameraIndex = world.resolveIndex(world.cameraIndex);
                            }
                            continue;
                    }
                case 24:
                    {
                        // Waits for the global script to finish. If it is already busy, the
                        // conflict is logged and the argument skipped.
                        if (world.globalScript.state == 0) {
                            script.jump(1);
                            return;
                        }
                        world.globalScript.logError(new StringBuffer().append("").append(spawnIndex)
                                .append("; xmlIdx=").append(xmlIdx).append("").append(script.position)
                                .append("").toString());
                        script.readByte();
                        continue;
                    }
                case 26:
                    scriptSetState();
                    continue;
                case 29:
                    scriptSpeed(1);
                    continue;
                case 30:
                    scriptSpeed(10);
                    continue;
                case 31:
                    scriptAccel();
                    continue;
                case 32:
                    scriptMoveTo();
                    continue;
                case 33:
                    world.applyScript(script, this);
                    continue;
                case 35:
                    world.triggerEvent((short) script.readByte(), spawnIndex);
                    continue;
                case 36:
                    kind = 1 << script.readByte();
                    continue;
                case 37:
                    applyFlags(script.readByte());
                    continue;
                // Continues only while eventFlag is below the argument. Otherwise it ends like
                // opcode 6.
                case 38:
                    if (eventFlag < script.readByte()) {
                        continue;
                    }
                    break;
                case 43:
                    {
                        // Sends a script code to another sprite. A missing target skips the code
                        // byte so the script stays aligned.
                        GameCanvas target = findTarget((short) script.readByte());
                        if (target == null) {
                            script.readByte();
                            continue;
                        }
                        target.applyScriptCode(script.readByte());
                        continue;
                    }
                // Waits until the target plays the given animation. The script jumps back while it
                // does not and returns either way.
                case 44:
                    {
                        byte targetId = script.readByte();
                        byte anim = script.readByte();
                        GameCanvas target = findTarget((short) targetId);
                        if (target != null && target.animIndex != anim) {
                            script.jump(3);
                        }
                        return;
                    }
                case 45:
                    {
                        byte targetId = script.readByte();
                        byte itemId = script.readByte();
                        GameCanvas target = findTarget((short) targetId);
                        if (target != null) {
                            target.spawnItem(itemId);
                        }
                        continue;
                    }
                case 46:
                    if (scriptMove()) {
                        return;
                    }
                    continue;
                // Unknown opcodes yield without advancing the state.
                default:
                    return;
            }
            // Reached only from opcodes 6 and 38.
            scriptEnd();
            return;
        }
        // The loop ended because an opcode changed the script state, so the reader is rewound.
        applyScriptCode(0);
    }

    private void updateCrate() {
        // Crate phases: 0 and 1 intact, 2 and 3 struck, 4 broken, 5 damaged settle.
        switch (phase) {
            // After the struck animation, a crate below half health moves to the damaged phase 5.
            // Otherwise it returns to phase 0.
            case 2:
                if (animEnded) {
                    setPhase(health < maxHealth >> 1 ? 5 : 0);
                }
                if (health > 0) {
                    break;
                }
            // A struck crate with no health breaks, runs its death command, and becomes inert
            // remains holding the last frame.
            case 3:
                if (health <= 0) {
                    setPhase(4);
                    handleDeath();
                    keepAlive = true;
                    hold = true;
                    kind = 128;
                    break;
                }
            // After the damaged animation it settles in phase 1.
            case 5:
                if (animEnded) {
                    setPhase(1);
                }
                break;
            default:
                break;
        }
    }

    private void updateCarriable() {
        // Carriable phases: 0 resting, 1 struck, 2 destroyed, 3 lifted, 4 thrown, 5 falling.
        switch (phase) {
            // A resting carriable that becomes the held sprite switches to its lifted phase.
            case 0:
                if (activeTarget == spawnIndex) {
                    setPhase(3);
                }
                break;
            // Struck: it bounces. On landing it rests, or falls to be destroyed when out of
            // health, turning to face the player.
            case 1:
                advanceState();
                if (animEnded && posZ >= 0) {
                    setPhase(health > 0 ? 0 : 5);
                }
                if (phase == 5) {
                    setFacing(player.posX < posX);
                }
                break;
            // Destroyed: it holds the last frame, runs the death command, and fades out once
            // keepAlive is cleared.
            case 2:
                hold = true;
                if (animEnded) {
                    handleDeath();
                    if (!keepAlive && ++fadeCounter > 8) {
                        dead = true;
                    }
                }
                break;
            // Lifted: once released it drops 5 pixels per tick to the ground and is then
            // destroyed.
            case 3:
                if (activeTarget != spawnIndex) {
                    if (posZ < 0) {
                        posZ += 1280;
                        if (posZ > 0) {
                            posZ = 0;
                        }
                        break;
                    }
                    setPhase(2);
                }
                break;
            // Thrown: it moves once released, hits the same kinds as the player (mask 2118) in its
            // thrown state, and is destroyed when the animation ends.
            case 4:
                if (activeTarget != spawnIndex) {
                    advanceState();
                    if (animEnded) {
                        setPhase(2);
                    }
                    // A secondary mask of 0 with no secondary states means only the thrown state
                    // can hit.
                    checkAttackHits(stateFlags, 2118, 0, 0);
                }
                break;
            // Falling: it moves until the animation ends on the ground and is then destroyed.
            case 5:
                advanceState();
                if (animEnded && posZ >= 0) {
                    setPhase(2);
                }
                break;
            default:
                break;
        }
    }

    private void updatePickup() {
        // Airborne pickups fly under physics. Grounded pickups with no value blink for 8 ticks and
        // are removed.
        if (posZ < 0) {
            advanceState();
        } else if (health <= 0) {
            visible = (++fadeCounter & 1) == 0;
            if (fadeCounter >= 8) {
                keepAlive = false;
                dead = true;
            }
            handleDeath();
            return;
        }
        // A collected pickup counts phase down from 5, so it is applied when phase reaches 1, four
        // ticks later.
        if (phase != 0 && --phase == 1) {
            keepAlive = false;
            dead = true;
            // Health heals when the player is not at full health and otherwise falls through to
            // score. Energy does the same. Type 4 is score only, and weapons are handed to the
            // player.
            switch (itemType) {
                case 2:
                    if (player.health != player.maxHealth) {
                        player.applyDamage(-health);
                        return;
                    }
                    // At full health, the value is multiplied and falls through to score, for
                    // example 5 * 10 = 50.
                    health *= healthBonusFactor;
                case 8:
                    if (itemType == 8) {
                        if (world.energy < world.maxEnergy) {
                            world.adjustValue(health, 3);
                            return;
                        }
                        health *= energyBonusFactor;
                    }
                    break;
                case 4:
                    break;
                // Weapons show their icon and replace what the player carries. The pickup's value
                // becomes the ammo.
                case 16:
                case 32:
                case 64:
                case 128:
                    world.hudFrame = animIndex;
                    player.setPickup(itemType, health);
                    return;
                default:
                    return;
            }
            // Score is keyed by the item's animation index.
            world.addScore(animIndex, health);
            return;
        }
    }

    // enemy and ally behaviour
    private void handleAiStep() {
        // Runs once per tick for enemies and allies, switching on the current state.
        switch (stateFlags) {
            // Idle decision order: death check, pauses, boss summon, dodge, being held, attack
            // chance, approach or retreat limits, wait timer, and finally a random behaviour.
            case 1:
                if (health <= 0) {
                    changeState(16, true);
                    return;
                }
                // No decisions while a scene, message or boss sequence is active.
                if (!sceneBusy && !world.messagePending && !bossActive) {
                    if (xmlIdx == 12 && damageScale == 0 && eventFlag == -1) {
                        changeState(33554432, true);
                        break;
                    }
                    // Dodges the player's attack angle for 4 ticks. rollChance(55) succeeds 200
                    // times in 256 and gives a vertical dodge. Otherwise it moves horizontally at
                    // double speed, facing against the player's facing.
                    if (activeTarget != spawnIndex) {
                        int dodge = world.findTargetAngle(this, 2118);
                        if (dodge != 0) {
                            changeState(4, false);
                            if (rollChance(55)) {
                                this.velY = dodge;
                            } else {
                                setFacing(!player.mirrored);
                                // The horizontal dodge speed's sign comes from the dodge value and
                                // the facing, doubled.
                                velX = (mirrored ^ dodge < 0 ? dodge : -dodge) << 1;
                            }
                            advanceState();
                            stepCountdown = 4;
                            break;
                        }
                    }
                    // Being held overrides any decision. The carried weapon drops and the held
                    // pose plays.
                    if (activeTarget == spawnIndex) {
                        dropWeapon();
                        changeState(xmlIdx < 9 ? 1024 : 256, true);
                        break;
                    }
                    // During the cooldown it only counts down. Otherwise it has the bounceData[2]
                    // chance to attack a player in front.
                    if (actionCooldown > 0) {
                        actionCooldown--;
                    } else if (rollChance(bounceData[bounceIndex]) && findNearbyTarget(KIND_PLAYER, false)) {
                        break;
                    }
                    // Off-screen sprites approach while the approach count is below the stage
                    // limit. Visible allies retreat while approaching allies are under half the
                    // ally limit, and visible enemies retreat when the count is over the stage
                    // limit.
                    if (!visible && world.approachingCount < world.mainStage.approachLimit) {
                        chooseBehavior(4);
                        break;
                    }
                    if (visible) {
                        if (kind == KIND_ALLY) {
                            if (world.approachingCount * 2 < world.allyLimit) {
                                chooseBehavior(12);
                                break;
                            }
                        } else if (world.approachingCount > world.mainStage.approachLimit) {
                            chooseBehavior(12);
                            break;
                        }
                    } else if (world.approachingCount < world.mainStage.approachLimit) {
                        chooseBehavior(4);
                        break;
                    }
                    // Waits out actionTimer before choosing a random behaviour. Only visible
                    // sprites choose.
                    if (actionTimer > 0) {
                        actionTimer--;
                        break;
                    }
                    if (visible) {
                        pickRandomEvent();
                    }
                    break;
                }
                return;
            // Recovery: it goes to the held pose if grabbed, waits while the world stun flag is
            // set and the player is at least a screen margin away, and otherwise idles after 20
            // ticks.
            case 2:
                if (activeTarget == spawnIndex) {
                    changeState(xmlIdx < 9 ? 1024 : 256, true);
                    break;
                }
                // While waiting, the recovery timer is held at zero so the 20 ticks restart
                // afterwards.
                if (world.stunFlag != 0 && Math.abs(posX - player.posX >> 8) >= world.mainStage.screenMargin) {
                    if (actionTimer > 0) {
                        actionTimer = 0;
                    }
                    break;
                }
                if (++actionTimer > 20) {
                    changeState(1, false);
                }
                break;
            // Walking. It runs its planned countdown, then idles once the animation ends.
            case 4:
                // An off-screen walker heading away from the player, unless retreating, stops at
                // once.
                if (!visible && !world.isScripted && velX != 0 && !retreating && ((velX > 0 ? 1 : 0) ^ (posX < player.posX ? 1 : 0)) != 0) {
                    changeState(1, true);
                    stepCountdown = 0;
                    break;
                }
                if (activeTarget == spawnIndex) {
                    changeState(xmlIdx < 9 ? 1024 : 256, true);
                    break;
                }
                advanceState();
                // The countdown is tested before it decreases, so a countdown of 3 walks 4 more
                // ticks.
                if (stepCountdown-- <= 0) {
                    if (animEnded) {
                        changeState(1, true);
                    }
                    break;
                }
                // An approach stops early when its planned end point lies off screen while the
                // sprite is within 10 pixels of the screen edge it is heading toward.
                if (approaching && velX != 0) {
                    int screenX = (posX >> 8) + world.mainStage.posX;
                    int targetX = screenX + (velX * stepCountdown >> 8);
                    if (targetX >= 0 && targetX <= BaseCanvas.screenWidth || (velX >= 0 || screenX >= 10) && (velX <= 0 || screenX <= BaseCanvas.screenWidth - 10)) {
                        break;
                    }
                    stepCountdown = 0;
                }
                break;
            // Light hit. When it ends, it may counter-attack with the bounceData[0] chance.
            case 16:
                advanceState();
                if (animEnded) {
                    attackOrIdle(bounceData[bounceOrder]);
                }
                // It is knocked down when out of health, or when the player is armed and the
                // recent damage exceeds 30 percent of maximum health. With a maximum of 100 that
                // is a counter below -30.
                if (health > 0 && (player.weapon <= 0 || this.hitCounters[0] >= -(maxHealth * 30 / 100))) {
                    break;
                }
                changeState(32, true);
                break;
            // Knocked down: it slides until landing, drops its weapon, and waits before getting
            // up.
            case 32:
                hold = true;
                if (posZ >= 0 && animEnded) {
                    velX = 0;
                } else {
                    advanceState();
                }
                dropWeapon();
                if (animEnded) {
                    // It stays down while a boss sequence runs, while the player is throwing (mask
                    // 0x1c0000), or until actionTimer runs out.
                    if (bossActive || (player.stateFlags & 0x1c0000) != 0 || actionTimer-- > 0) {
                        break;
                    }
                    changeState(health <= 0 ? 64 : 128, true);
                    posZ = 0;
                    break;
                }
                // While the player throws, the wait is 5 ticks plus half of the player's remaining
                // frames, for example 5 + (10 - 2) / 2 = 9.
                if (actionTimer <= 0 && (player.stateFlags & 0x1c0000) != 0) {
                    actionTimer = 5 + (player.frameCount - player.frameStep >> 1);
                }
                break;
            // Dying: an ally becomes inert remains at once, and an enemy fades out after its death
            // command.
            case 64:
                hold = true;
                if (kind == KIND_ALLY) {
                    handleDeath();
                    keepAlive = true;
                    kind = 128;
                    break;
                }
                if (animEnded) {
                    handleDeath();
                    if (!keepAlive && ++fadeCounter > 8) {
                        dead = true;
                    }
                }
                break;
            // Getting up. The bosses (immune allies of types 9 and 12) start their special
            // sequences here.
            case 128:
                if (animEnded) {
                    // Boss 12 with eventFlag 0 starts the grab scene: the screen fades, the player
                    // is set to state 2 facing the boss, and the boss becomes the held sprite.
                    if (kind == KIND_ALLY && visible && damageScale == 0) {
                        if (xmlIdx == 9) {
                            startFinisher();
                            break;
                        }
                        if (xmlIdx == 12 && !bossActive && eventFlag == 0) {
                            world.fadeOut();
                            changeState(1, true);
                            setFacing(player.posX < posX);
                            player.changeState(2, true);
                            player.setFacing(!mirrored);
                            activeTarget = spawnIndex;
                            break;
                        }
                    }
                    attackOrIdle(bounceData[patrolIndex]);
                }
                break;
            // Grab start, then the held pose.
            case 256:
                if (animEnded) {
                    changeState(512, true);
                }
                break;
            // Held and carried poses last until the holder lets go. The sprite then idles on the
            // ground.
            case 512:
            case 1024:
            case 2048:
            case 4096:
                if (activeTarget != spawnIndex) {
                    changeState(1, true);
                    posZ = 0;
                }
                break;
            // Thrown or slammed: it slides once released. After the animation it lies for 5 more
            // ticks, turns around, and then dies or gets up.
            case 8192:
            case 16384:
                if (activeTarget != spawnIndex) {
                    posZ = 0;
                    if (!animEnded) {
                        advanceState();
                    }
                }
                if (animEnded) {
                    // actionTimer is reset to 5 on every tick before the end, so the lying delay
                    // counts from the last frame.
                    if (actionTimer-- <= 0) {
                        mirrored = !mirrored;
                        changeState(health <= 0 ? 64 : 128, true);
                    }
                    break;
                }
                actionTimer = 5;
                hold = true;
                break;
            // Attacks move only on frames whose attack power exceeds the base damage, and return
            // to idle when done.
            case 32768:
            case 65536:
            case 262144:
            case 2097152:
            case 4194304:
            case 8388608:
            case 16777216:
                // attackPower exceeds baseDamage only on frames that carry their own attack power,
                // so the sprite lunges during those frames.
                if (attackPower > baseDamage) {
                    advanceState();
                }
                if (animEnded) {
                    changeState(1, true);
                }
                break;
            // Being thrown by the player's throw states: it slides once released, then gets up or
            // dies.
            case 524288:
            case 1048576:
                if (activeTarget != spawnIndex) {
                    advanceState();
                }
                if (animEnded) {
                    changeState(health > 0 ? 128 : 64, true);
                }
                break;
            // Boss summon: when done, it spawns helpers of types 9 and 11 at the left and right
            // screen edges, at middle depth, facing inward.
            case 33554432:
                if (animEnded) {
                    changeState(1, true);
                    activeTarget = -1;
                    eventFlag = 0;
                    // (maxPosY + minPosY) << 7 equals the midpoint of the two y limits, already in
                    // fixed point.
                    world.spawnSprite(9, -world.mainStage.posX << 8, world.mainStage.maxPosY + world.mainStage.minPosY << 7, 0, 16777216, 0, 4, spawnIndex);
                    world.spawnSprite(11, BaseCanvas.screenWidth - world.mainStage.posX << 8, world.mainStage.maxPosY + world.mainStage.minPosY << 7, 0, 8388608, 1, 4, spawnIndex);
                }
                break;
            case 268435456:
                if (animEnded) {
                    changeState(1, true);
                }
                break;
            default:
                break;
        }
    }

    // player control
    private void handleInput() {
        // Player logic per tick, switching on the current state. States not listed go to
        // updateDuel.
        switch (stateFlags) {
            // After death (health 0): when the animation ends, the player pays continues times
            // 10000 points and is restored to full health. With health left, this is the item
            // screen ended by the block at the end.
            case -2147483648:
                if (health <= 0) {
                    if (animEnded) {
                        world.addScore(-1, -world.continues * 10000);
                        health = 0;
                        applyDamage(-maxHealth);
                        changeState(1, true);
                        paused = false;
                    }
                    return;
                }
                break;
            // Item screen started by tryUseItem with state 0. It ends through the block at the end
            // of this method.
            case 0:
                break;
            // Recovery accepts normal input like idle once the boss and scene checks allow it.
            // While a boss is held, it waits for the cursor and starts the finisher at the right
            // duel stage.
            case 2:
                if (sceneBusy) {
                    return;
                }
                // During a boss sequence the player waits for the cursor. When the duel stage
                // reaches the pick count, the boss finisher runs.
                if (bossActive && activeTarget >= 0) {
                    if (world.cursorAdvance < world.cursorLen) {
                        if (world.duelStage == world.pickCount) {
                            world.sprites[activeTarget].startFinisher();
                        }
                        return;
                    }
                    releaseAll();
                }
                if (animEnded) {
                    changeState(1, false);
                }
            // Idle. An empty weapon is dropped before any input is read.
            case 1:
                if (world.messagePending) {
                    return;
                }
                if ((weapon & 0xf0) != 0 && weaponAmmo <= 0) {
                    dropWeapon();
                }
                // A press in the facing direction, or a vertical press, adds 3 to inputHold, which
                // drops by 1 per tick. A turn resets it.
                if (BaseCanvas.isKeyPressed(BaseCanvas.COMBO_HORIZONTAL)) {
                    if (setFacing(BaseCanvas.isKeyPressed(BaseCanvas.COMBO_LEFT))) {
                        inputHold = 0;
                    } else {
                        inputHold += 3;
                    }
                } else if (BaseCanvas.isKeyPressed(BaseCanvas.COMBO_VERTICAL)) {
                    inputHold += 3;
                } else if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_DIRECTION)) {
                    // Holding a direction while inputHold is still above 2 starts a run (8),
                    // unless armed. Otherwise it walks (4).
                    int moveState = inputHold > 2 && (weapon & 0xf0) == 0 ? 8 : 4;
                    if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_HORIZONTAL)) {
                        setFacing(BaseCanvas.isKeyHeld(BaseCanvas.COMBO_LEFT));
                        changeState(moveState, true);
                    } else {
                        changeState(moveState, true);
                        limitSpeed();
                    }
                    inputHold = 0;
                } else if (BaseCanvas.isKeyPressed(BaseCanvas.COMBO_FIRE)) {
                    // Fire tries to grab allies, enemies, pickups or carriables within swipeRange
                    // (mask 78), and attacks otherwise.
                    tryGrab(78, true, swipeRange);
                } else if (tryUseItem()) {
                    return;
                }
                if (inputHold > 0) {
                    inputHold--;
                }
                return;
            // Walking. It returns to idle after 3 ticks without a direction held.
            case 4:
                advanceState();
                if (BaseCanvas.isKeyPressed(BaseCanvas.COMBO_FIRE)) {
                    triggerPickupUse();
                    return;
                }
                if (tryUseItem()) {
                    return;
                }
                if (!BaseCanvas.isKeyHeld(BaseCanvas.COMBO_DIRECTION)) {
                    if (++inputHold > 2) {
                        changeState(1, true);
                        inputHold = 0;
                    }
                    return;
                }
                // Walking into an idle enemy or ally within spreadRange grabs it. The state change
                // then ends this tick.
                tryGrab(6, false, spreadRange);
                if (stateFlags != 4) {
                    return;
                }
                // A fresh press in the facing direction switches to a run, and a fresh turn
                // restarts the walk. A held turn, or vertical motion, restarts the walk so the
                // speeds reload.
                if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_HORIZONTAL)) {
                    if (BaseCanvas.isKeyPressed(BaseCanvas.COMBO_HORIZONTAL)) {
                        changeState(setFacing(BaseCanvas.isKeyPressed(BaseCanvas.COMBO_LEFT)) ? 4 : 8, true);
                        inputHold = 0;
                    } else if (setFacing(BaseCanvas.isKeyHeld(BaseCanvas.COMBO_LEFT)) || this.velY != 0) {
                        changeState(4, true);
                    }
                    return;
                }
                // A fresh vertical press in the direction already being moved switches to a run.
                if (this.velY != 0 && BaseCanvas.isKeyPressed(BaseCanvas.COMBO_VERTICAL) && !(this.velY < 0 ^ BaseCanvas.isKeyPressed(BaseCanvas.COMBO_UP))) {
                    changeState(8, true);
                    inputHold = 0;
                }
                limitSpeed();
                return;
            // Running. With a boss or scene target held, inputHold counts the planned approach
            // ticks before the finisher or duel starts.
            case 8:
                advanceState();
                // During the boss sequence, the run lasts for the step count planned by
                // startFinisher and then strikes.
                if (bossActive && activeTarget >= 0) {
                    if (inputHold-- <= 0) {
                        changeState(33554432, true);
                    }
                    return;
                }
                // In a grab scene, the player is snapped to grabDistance in front of the target
                // when the approach ends, and the duel begins.
                if (sceneBusy && activeTarget >= 0) {
                    if (--inputHold <= 0) {
                        changeState(67108864, true);
                        posY = world.sprites[activeTarget].posY + 1;
                        posX = world.sprites[activeTarget].posX + (mirrored ? world.grabDistance : -world.grabDistance);
                    }
                    return;
                }
                // Fire while running is a dash attack (33554432) when unarmed, and a weapon attack
                // when armed.
                if (BaseCanvas.isKeyPressed(BaseCanvas.COMBO_FIRE)) {
                    if ((weapon & 0xf0) == 0) {
                        changeState(33554432, true);
                    } else {
                        triggerPickupUse();
                    }
                    return;
                }
                if (tryUseItem()) {
                    return;
                }
                if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_DIRECTION)) {
                    if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_HORIZONTAL)) {
                        if (setFacing(BaseCanvas.isKeyHeld(BaseCanvas.COMBO_LEFT)) || velX == 0) {
                            changeState(stateFlags, true);
                        }
                    } else {
                        limitSpeed();
                    }
                    return;
                }
                changeState(4, true);
                return;
            // Light hit: anything held is released, and damage over 20 in the current window turns
            // it into a knockdown.
            case 16:
                advanceState();
                if (activeTarget >= 0) {
                    activeTarget = -1;
                }
                if (animEnded && posZ >= 0) {
                    changeState(health <= 0 ? 64 : 1, true);
                }
                // The counter holds the negative sum of recent damage, so -21 means more than 20.
                if (hitCounters[0] < -20) {
                    changeState(32, true);
                }
                return;
            // Knocked down: it slides until the animation ends, drops the weapon, releases what it
            // holds, then gets up or dies after actionTimer.
            case 32:
                hold = true;
                if (!animEnded) {
                    advanceState();
                }
                dropWeapon();
                if (activeTarget >= 0) {
                    activeTarget = -1;
                }
                if (animEnded && actionTimer-- <= 0) {
                    changeState(health <= 0 ? 64 : 128, true);
                }
                return;
            // Dying. On the 10th tick after the animation ends the world is told, and once no
            // message is pending the death item screen starts with other actors paused.
            case 64:
                hold = true;
                if (animEnded) {
                    // fadeCounter keeps growing until the message is gone, so the later branch
                    // runs only once.
                    if (++fadeCounter == 10) {
                        world.onPlayerDown();
                    } else if (fadeCounter > 10 && !world.messagePending) {
                        changeState(Integer.MIN_VALUE, true);
                        world.setCameraLock(true);
                        world.adjustValue(-world.maxEnergy, frameCount);
                        paused = true;
                        fadeCounter = 0;
                    }
                }
                return;
            case 128:
                if (animEnded) {
                    changeState(1, true);
                }
                return;
            case 256:
                if (animEnded) {
                    changeState(512, true);
                }
                return;
            // Holding a sprite. Fire slams or throws it, the item key releases it, and a direction
            // carries it.
            case 512:
            case 1024:
                {
                    if (activeTarget < 0) {
                        // the hold was lost when the anchor animation ran out
                        changeState(1, true);
                        return;
                    }
                    GameCanvas held = world.sprites[activeTarget];
                    // The throw state depends on the hold type: 1024 leads to 16384 and 256 or 512
                    // leads to 8192. A carriable moves to its thrown phase, while other held
                    // sprites copy the throw state.
                    if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_FIRE)) {
                        changeState(stateFlags == 1024 ? 16384 : 8192, true);
                        if (held.kind == 64) {
                            held.setPhase(4);
                        } else {
                            held.changeState(stateFlags, true);
                        }
                        positionLinked(held);
                    } else {
                        // When the item key is not used, the held sprite stays at the anchor and a
                        // direction starts carrying.
                        if (!tryUseItem()) {
                            positionLinked(held);
                            if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_DIRECTION)) {
                                int carryState = stateFlags == 1024 ? 4096 : 2048;
                                if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_HORIZONTAL)) {
                                    setFacing(BaseCanvas.isKeyHeld(BaseCanvas.COMBO_LEFT));
                                    if (mirrored == held.mirrored) {
                                        computeAttackBox();
                                        positionLinked(held);
                                    }
                                    changeState(carryState, true);
                                } else {
                                    changeState(carryState, true);
                                    limitSpeed();
                                }
                                return;
                            }
                            return;
                        }
                        // Using an item drops the held sprite. A non-carriable returns to idle on
                        // the ground.
                        if (held.kind != 64) {
                            held.changeState(1, true);
                            held.posZ = 0;
                        }
                        activeTarget = -1;
                    }
                    return;
                }
            // Carrying. Releasing the direction returns to the matching hold pose.
            case 2048:
            case 4096:
                if (activeTarget < 0) {
                    changeState(1, true);
                    return;
                }
                advanceState();
                positionLinked(world.sprites[activeTarget]);
                if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_DIRECTION)) {
                    if (BaseCanvas.isKeyHeld(BaseCanvas.COMBO_HORIZONTAL)) {
                        if (setFacing(BaseCanvas.isKeyHeld(BaseCanvas.COMBO_LEFT)) || velX == 0) {
                            changeState(stateFlags, true);
                        }
                    } else {
                        limitSpeed();
                    }
                    return;
                }
                changeState(stateFlags == 2048 ? 512 : 1024, true);
                return;
            // Slam or throw of a held sprite. On step 1 the held sprite takes the attack power,
            // energy is gained and the screen shakes, then the code falls through to the end
            // check.
            case 8192:
            case 16384:
                if (activeTarget >= 0) {
                    GameCanvas held = world.sprites[activeTarget];
                    // Step 1 lasts one tick, so the damage lands once per animation unless frames
                    // repeat.
                    if (frameStep == 1 && held.kind != 64) {
                        held.applyDamage(attackPower);
                        world.adjustValue(attackPower, 1);
                        world.clearScreen();
                    }
                    positionLinked(held);
                }
            // Pickup collection and the end of a slam return to idle when the animation finishes.
            case 131072:
                if (animEnded) {
                    changeState(1, true);
                }
                return;
            // Weapon swing. It lunges on power frames and can turn or use an item. Ammo drops by
            // one per swing that hit.
            case 32768:
                if (attackPower > baseDamage) {
                    advanceState();
                }
                if (BaseCanvas.isKeyPressed(BaseCanvas.COMBO_HORIZONTAL)) {
                    setFacing(BaseCanvas.isKeyPressed(BaseCanvas.KEY_LEFT));
                } else if (tryUseItem()) {
                    return;
                }
                // actionCooldown counts the ticks that hit during this swing.
                if (hitResult > 0) {
                    actionCooldown++;
                }
                if (animEnded && actionCooldown > 0) {
                    weaponAmmo--;
                }
                if (animEnded) {
                    changeState(2, true);
                }
                return;
            // Weapon 64 spends ammo every tick. It stops when empty, or when fire is released at
            // the end of the animation.
            case 65536:
                weaponAmmo--;
                if (animEnded && (weaponAmmo <= 0 || !BaseCanvas.isKeyHeld(BaseCanvas.COMBO_FIRE))) {
                    changeState(2, true);
                }
                return;
            // Special move. While it hits, the energy cost is charged, weighted by the frames
            // left. It then moves and damages like the throw states.
            case 262144:
                if (world.specialMode == 0 && hitResult > 0) {
                    world.adjustValue(-world.specialCost, frameCount - frameStep);
                }
            // The throw states turn around within 8 pixels of a screen edge and damage the held
            // sprite every tick until the animation ends.
            case 524288:
            case 1048576:
                {
                    advanceState();
                    int screenX = (posX >> 8) + world.mainStage.posX;
                    // screenX is the pixel x on screen. A body edge within 8 pixels of either side
                    // reverses the facing.
                    if (screenX + bodyBox[0] < 8 || screenX + bodyBox[2] > BaseCanvas.screenWidth - 8) {
                        setFacing(!mirrored);
                    }
                    if (animEnded) {
                        changeState(1, true);
                        activeTarget = -1;
                    } else if (activeTarget >= 0) {
                        GameCanvas held = world.sprites[activeTarget];
                        positionLinked(held);
                        held.applyDamage(attackPower);
                    }
                    return;
                }
            // Combo chain. Fire sets bit 1 and a landed hit sets bit 2. Only both (3) chain into
            // the next state bit, so 2097152 becomes 4194304; otherwise it goes to recovery 2.
            case 2097152:
            case 4194304:
            case 8388608:
            case 16777216:
                if (attackPower > baseDamage) {
                    advanceState();
                }
                // Fire, a turn, or an item can be taken during a combo step; fire takes priority.
                if (BaseCanvas.isKeyPressed(BaseCanvas.COMBO_FIRE)) {
                    actionCooldown |= 1;
                } else if (BaseCanvas.isKeyPressed(BaseCanvas.COMBO_HORIZONTAL)) {
                    setFacing(BaseCanvas.isKeyPressed(BaseCanvas.KEY_LEFT));
                } else if (tryUseItem()) {
                    return;
                }
                if (hitResult > 0) {
                    actionCooldown |= 2;
                }
                if (animEnded) {
                    // chain into the next combo step only if attack was pressed and it hit
                    changeState(actionCooldown < 3 ? 2 : stateFlags << 1, true);
                    actionCooldown = 0;
                }
                return;
            // Dash attack or finisher. During the boss sequence, step 3 hits the boss for a fifth
            // of its maximum health, and ends the sequence unless the boss is defeated.
            case 33554432:
                advanceState();
                // A surviving boss ends the sequence, while a defeated one advances duelStage.
                if (bossActive && activeTarget >= 0 && frameStep == 3) {
                    GameCanvas held = world.sprites[activeTarget];
                    held.changeState(32, true);
                    held.notifyLinked(this, false);
                    held.health -= held.maxHealth / 5;
                    held.adjustHitCounter(-held.maxHealth / 5, 0);
                    held.eventFlag = -1;
                    world.mainStage.setMoveSteps(0);
                    world.refreshSprite(held);
                    if (held.health > 0) {
                        releaseAll();
                    } else {
                        world.duelStage++;
                    }
                }
                if (animEnded) {
                    changeState(2, true);
                }
                return;
            // States from 67108864 up are the duel stages.
            default:
                updateDuel();
                return;
        }
        // Reached only from the item screen states (MIN_VALUE with health, or 0). When the
        // animation ends, the matching throw state starts, energy is drained and actors resume.
        if (animEnded) {
            changeState(stateFlags == Integer.MIN_VALUE ? 524288 : 1048576, true);
            world.adjustValue(-world.maxEnergy, frameCount);
            paused = false;
        }
    }

    /**
     * Arguments: state bit index (32 means 0), motion-reset flag, facing (0 leaves it, positive
     * means mirrored).
     */
    private void scriptSetState() {
        byte stateBit = script.readByte();
        boolean resetMotion = script.readByte() > 0;
        byte facing = script.readByte();
        // Indices outside 0..32 leave the state unchanged but still apply the facing.
        if (stateBit >= 0 && stateBit <= 32) {
            // Index 32 asks for state 0, because 1 << 32 would wrap to 1 in Java.
            int state = stateBit == 32 ? 0 : 1 << stateBit;
            if (this.kind == KIND_PLAYER) {
                // A holding player asked to idle keeps the matching hold pose instead. A throw in
                // progress releases. Any other state request also releases the held sprite.
                if (activeTarget >= 0 && (state == 1 || state == 2)) {
                    switch (stateFlags) {
                        case 256:
                        case 512:
                        case 2048:
                            state = 512;
                            break;
                        case 1024:
                        case 4096:
                            state = 1024;
                            break;
                        case 8192:
                        case 16384:
                            activeTarget = -1;
                            break;
                        default:
                            break;
                    }
                } else if (activeTarget >= 0) {
                    activeTarget = -1;
                }
            }
            changeState(state, resetMotion);
        }
        // Facing 0 keeps the current direction.
        if (facing != 0) {
            setFacing(facing > 0);
        }
    }

    /**
     * Waits a number of ticks. Negative counts wait for the current animation's length.
     */
    private void scriptWait() {
        // repeatCount -100 marks a wait that has not started. The first pass reads the count and
        // backs commandStart up so the same command is resumed.
        if (script.repeatCount == -100) {
            byte count = script.readByte();
            // Example: count 5 gives repeatCount 4, so together with this tick the wait lasts 5
            // ticks.
            script.repeatCount = (count < 0 ? frameCount : (int) count) - 1;
            script.commandStart--;
            script.state = 0;
        }
        script.tick(1);
    }

    /**
     * The end code after opcode 6 or 38: -2 stops the player being kept alive, -1 this sprite, 1
     * ends the scripted scene, and 2 marks this sprite in the world.
     */
    private void scriptEnd() {
        switch (script.readByte()) {
            case -2:
                player.keepAlive = false;
                break;
            case -1:
                keepAlive = false;
                break;
            case 1:
                world.isScripted = false;
                break;
            case 2:
                {
                    world.markSprite(spawnIndex, 1);
                    break;
                }
            default:
                break;
        }
        applyScriptCode(0);
    }

    // -100 is the player, -101 this sprite, other negatives are looked up by tag
    private GameCanvas findTarget(short id) {
        if (id == -100) {
            return player;
        }
        if (id == -101) {
            return this;
        }
        if (id < 0) {
            return world.findSpriteByTag(id);
        }
        // Non-negative ids index world.sprites directly.
        return world.sprites[id];
    }

    /**
     * Scripted straight move along x (axis 1) or y (axis 2) to a target. It returns true while the
     * move is still running.
     */
    private boolean scriptMove() {
        // Set up on the first pass: speed in pixels, target in pixels (y measured from the ground
        // line).
        if (script.repeatCount == -100) {
            byte axis = script.readByte();
            int speed = Math.abs(script.readByte()) << 8;
            int target = script.readShort() << 8;
            int steps = 1;
            if (axis == 1) {
                // The remainder is applied at once, so the remaining distance is a whole number of
                // steps. Example: 2560 at speed 768 moves 256 now and sets 4 steps.
                int distance = target - posX;
                if (distance < 0) {
                    speed = -speed;
                }
                setFacing(speed < 0);
                velX = speed;
                this.velY = 0;
                // Distances shorter than one step are covered immediately, in one tick.
                if (Math.abs(distance) < Math.abs(speed)) {
                    posX += distance;
                } else {
                    posX += distance % speed;
                    steps += distance / speed;
                }
            } else if (axis == 2) {
                // The y target is relative to the stage ground line.
                int distance = target + (world.mainStage.groundY << 8) - posY;
                if (distance < 0) {
                    speed = -speed;
                }
                this.velY = speed;
                velX = 0;
                if (Math.abs(distance) < Math.abs(speed)) {
                    posY += distance;
                } else {
                    posY += distance % speed;
                    steps += distance / speed;
                }
            }
            // The reader jumps back over the arguments so that later ticks resume this command.
            script.repeatCount = steps - 1;
            script.state = 0;
            script.jump(4);
            script.position++;
        } else if (!world.isScripted) {
            posX += velX;
            posY += this.velY;
        }
        // When the repeat runs out, the arguments are skipped and the script continues with the
        // next opcode.
        if (!script.tick(1)) {
            script.readByte();
            script.readShort();
            return false;
        }
        return true;
    }

    /**
     * Axis bits: 1 sets accelX and 4 sets accelZ, each read as a scaled value.
     */
    private void scriptAccel() {
        byte axes = script.readByte();
        if ((axes & 1) > 0) {
            accelX = script.readScaled(8, 10);
        }
        if ((axes & 4) > 0) {
            accelZ = script.readScaled(8, 10);
        }
    }

    /**
     * Axis bits 1, 2 and 4 set velX, velY and velZ. The scale argument (1 or 10, depending on the
     * opcode) is passed to readScaled.
     */
    private void scriptSpeed(int scale) {
        byte axes = script.readByte();
        if ((axes & 1) > 0) {
            velX = script.readScaled(8, scale);
        }
        if ((axes & 2) > 0) {
            this.velY = script.readScaled(8, scale);
        }
        if ((axes & 4) > 0) {
            velZ = script.readScaled(8, scale);
        }
    }

    /**
     * For each axis bit, it reads a pixel target and either moves there over duration ticks or
     * jumps when duration is 0.
     */
    private void scriptMoveTo() {
        byte axes = script.readByte();
        byte duration = script.readByte();
        if ((axes & 1) > 0) {
            int x = script.readShort();
            if (duration > 0) {
                // Example: x 100 from posX 15360 (60 pixels) over 8 ticks gives velX (25600 -
                // 15360) / 8 = 1280.
                velX = ((x << 8) - posX) / duration;
            } else {
                posX = x << 8;
            }
        }
        if ((axes & 2) > 0) {
            int y = script.readShort() + world.mainStage.groundY;
            if (duration > 0) {
                this.velY = ((y << 8) - posY) / duration;
            } else {
                posY = y << 8;
            }
        }
        if ((axes & 4) > 0) {
            int z = script.readShort();
            if (duration > 0) {
                velZ = ((z << 8) - posZ) / duration;
            } else {
                posZ = z << 8;
            }
        }
    }

    /**
     * Any carried weapon is dropped as a pickup before the new one is taken.
     */
    private void setPickup(int weapon, int ammo) {
        if ((this.weapon & 0xf0) != 0) {
            dropWeapon();
        }
        this.weapon = weapon;
        this.weaponAmmo = ammo;
    }

    private void notifyLinked(GameCanvas other, boolean broken) {}

    // starts the attack that fits the carried weapon
    private void triggerPickupUse() {
        int state;
        // Unknown weapon values leave the state unchanged.
        switch (weapon) {
            case 0:
                state = 2097152;
                break;
            case 16:
            case 32:
            case 128:
                state = 32768;
                break;
            case 64:
                state = 65536;
                break;
            default:
                return;
        }
        changeState(state, true);
    }

    // places a held sprite at this sprite's anchor point
    private void positionLinked(GameCanvas held) {
        // The anchor comes from the frame table's column 0 set. Once its animation row runs out,
        // the hold is released and the held sprite lands.
        SpriteData anchorSet = world.actorSets[frameTable[0]];
        // When the anchor animation has fewer steps than the current one, the sprite is let go.
        if (frameStep >= anchorSet.values[animIndex].length) {
            activeTarget = -1;
            held.posZ = 0;
            return;
        }
        // The held sprite faces the holder and sits at the anchor's x and height.
        held.setFacing(!mirrored);
        held.posX = posX + offsetX;
        held.posY = posY;
        // Outside throws, the held sprite's y is nudged by one unit according to its kind, and the
        // hold pose for types below 9. In throws, the side of the anchor decides the direction.
        if (stateFlags != 524288 && stateFlags != 1048576) {
            switch (held.kind) {
                case KIND_ALLY:
                case KIND_ENEMY:
                    if (xmlIdx < 9) {
                        held.posY += stateFlags == 16384 ? 1 : -1;
                        break;
                    }
                    held.posY++;
                    break;
                case 64:
                    held.posY++;
                    break;
                default:
                    break;
            }
        } else {
            held.posY += offsetX < 0 ^ mirrored ? -1 : 1;
        }
        // offsetY carries the anchor height, so the held sprite is raised off the ground.
        held.posZ = offsetY;
    }

    // grabs the other sprite; a state <= 0 makes it copy this sprite's state and frame
    private void linkAndAttack(GameCanvas other, int state) {
        // Records the grab before the target changes state, so its logic sees itself as held.
        activeTarget = other.spawnIndex;
        // A positive state puts both sprites in that pose. A carriable instead moves to its lifted
        // phase.
        if (state > 0) {
            changeState(state, true);
            if (other.kind == 64) {
                other.setPhase(3);
            } else {
                other.dropWeapon();
                other.changeState(state, true);
            }
        } else {
            // Copy mode refreshes this sprite's anchor first. The target's frame is synchronised
            // so both animations play in step.
            computeAttackBox();
            other.dropWeapon();
            other.changeState(stateFlags, true);
            // The target's animation is synchronised to this step, so both play the throw
            // together.
            if (other.frameStep != frameStep) {
                other.frameStep = frameStep;
                other.frameIndex = other.spriteData.getValue(animIndex, frameStep);
            }
        }
        positionLinked(other);
    }

    /**
     * The first hit in a window resets the draw count. Later hits restart it at 1 and keep adding
     * to the total.
     */
    private void adjustHitCounter(int amount, int index) {
        if (hitCounters[index] != 0) {
            hitTimers[index] -= hitCooldowns[index];
            hitCooldowns[index] = 1;
        } else {
            hitCooldowns[index] = 0;
        }
        hitCounters[index] += amount;
    }

    /**
     * Ends a boss or grab sequence and clears the quest image. Boss 12 is marked by eventFlag -1
     * so its grab scene does not restart.
     */
    private void releaseAll() {
        sceneBusy = false;
        bossActive = false;
        if (activeTarget >= 0) {
            if (world.sprites[activeTarget].xmlIdx == 12) {
                world.sprites[activeTarget].eventFlag = -1;
            }
            activeTarget = -1;
        }
        // The quest image is expected to exist whenever this runs.
        world.questImage.setImage(null);
        world.questImage = null;
    }

    // moves the player in front of this boss for the finishing sequence
    private void startFinisher() {
        // Starts the world's sequence for the boss type, turns toward the player, and plans the
        // player's run to the grab point.
        if (xmlIdx == 9) {
            world.beginBossNine();
        } else if (xmlIdx == 12) {
            world.beginBossTwelve();
        }
        int playerX = player.posX;
        int playerY = player.posY;
        int screenX = (this.posX >> 8) + world.mainStage.posX;
        changeState(1, true);
        // The boss faces the player, but turns back when within 40 pixels of the screen edge it
        // would face.
        setFacing(this.posX > playerX);
        if (mirrored) {
            if (screenX < 40) {
                setFacing(!mirrored);
            }
        } else if (screenX > BaseCanvas.screenWidth - 40) {
            setFacing(!mirrored);
        }
        player.setFacing(!mirrored);
        player.changeState(8, true);
        // The player's target point is grabDistance in front of the boss.
        int grabOffset = mirrored ? world.grabDistance : -world.grabDistance;
        int dx = this.posX - grabOffset - playerX;
        int dy = this.posY - playerY;
        int speedX = player.velX;
        // The player's run speed is taken toward the target on x, and the converted vertical speed
        // toward it on y.
        if (((dx < 0 ? 1 : 0) ^ (speedX < 0 ? 1 : 0)) != 0) {
            speedX = -speedX;
        }
        int speedY = resolveSpeed(speedX, dy < 0);
        int steps;
        // The axis needing more steps sets the count, and the other speed is divided to match. The
        // remainder is applied immediately, as in scriptMove.
        if (dx / speedX >= dy / speedY) {
            playerX += dx % speedX;
            steps = dx / speedX;
            if (steps == 0) {
                speedX = 0;
                playerY += dy;
                speedY = 0;
            } else {
                speedY = dy / steps;
                if (speedY != 0) {
                    playerY += dy % speedY;
                }
            }
        } else {
            playerY += dy % speedY;
            steps = dy / speedY;
            if (steps == 0) {
                playerX += dx;
                speedX = 0;
                speedY = 0;
            } else {
                speedX = dx / steps;
                if (speedX != 0) {
                    playerX += dx % speedX;
                }
            }
        }
        // The step count drives the countdown in the run state, which then triggers the finisher
        // strike.
        player.inputHold = steps;
        player.posX = playerX;
        player.posY = playerY;
        player.velX = speedX;
        player.velY = speedY;
        player.dropWeapon();
        activeTarget = spawnIndex;
    }

    // turns horizontal motion into vertical motion, upward while up is held
    private void limitSpeed() {
        boolean up = BaseCanvas.isKeyHeld(BaseCanvas.COMBO_UP);
        if (velY == 0) {
            velY = resolveSpeed(velX, up);
            velX = 0;
        } else if (velY < 0 ^ up) {
            velY = -velY;
        }
    }

    /**
     * Standard RC4 key schedule over a 256-byte permutation, with the key bytes reused in a cycle.
     */
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The sum is masked to 0..255 after adding the signed bytes.
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Multiplies by 147 and xors in the bytes from last to first, with no masking of the signed
     * bytes. Example: "A" gives 147 * 147 ^ 65 = 21544.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                // Bytes are taken from the end of the string toward the start.
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Reports time only after the splash has ended.
     */
    public static long currentTime() {
        if (splashStage >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Opens a resource only after the splash has ended. Without a class, the name is made absolute
     * and resolved from the root.
     */
    public static InputStream openResource(Class type, String name) {
        if (splashStage >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
            // Names without a leading slash get one, so they resolve from the root.
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Turns each character into its value minus 1, xored with its index.
     */
    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    /**
     * Xors input with the RC4 keystream. The indices are saved so that consecutive calls continue
     * one stream.
     */
    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            // The keystream byte is taken from the permutation at the sum of the two swapped
            // entries.
            output[outputOffset + n] = (byte) (input[inputOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * SHA-1 initial state, with a fresh 64-byte buffer and 80-word schedule.
     */
    private final void shaInit() {
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        hashE = 0;
        bitCount = 0L;
        bufferLength = 0;
        hashE = -1009589776;
        buffer = new byte[64];
        words = new int[80];
    }

    /**
     * Big-endian store of a 32-bit value into four bytes.
     */
    private static void putInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    /**
     * SHA-1 compression of one 64-byte block into the five state words.
     */
    private void shaBlock(byte[] block, int offset) {
        int[] w = words;
        int i = 0;
        while (i < 16) {
            w[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }
        // Message schedule: each word is the xor of four earlier words, rotated left by one.
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }
        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        // Only full blocks are counted here. The partial buffer is added in shaFinish.
        bitCount += 512L;
    }

    /**
     * Pads and finishes the hash once, then writes the 20-byte digest. The buffer is released, so
     * later calls only write the same digest again.
     */
    private final void shaFinish(byte[] out, int offset) {
        byte[] pad = buffer;
        if (pad != null) {
            int length = bufferLength;
            // The total length in bits includes the buffered bytes.
            long bits = bitCount + (length << 3);
            pad[length++] = (byte) -128;
            // With no room for the 8-byte length after the 0x80 marker, an extra block is
            // compressed first.
            if (length > 56) {
                while (length < 64) {
                    pad[length++] = (byte) 0;
                }
                shaBlock(pad, 0);
                length = 0;
            }
            while (length < 56) {
                pad[length++] = (byte) 0;
            }
            putInt(pad, 56, (int) (bits >> 32));
            putInt(pad, 60, (int) bits);
            shaBlock(pad, 0);
            // Releasing the buffer marks the hash as finished.
            buffer = null;
            words = null;
        }
        putInt(out, offset, hashA);
        putInt(out, offset + 4, hashB);
        putInt(out, offset + 8, hashC);
        putInt(out, offset + 12, hashD);
        putInt(out, offset + 16, hashE);
    }

    /**
     * Finishes the current hash and returns a new 20-byte digest.
     */
    private final byte[] shaDigest() {
        byte[] digest = new byte[20];
        shaFinish(digest, 0);
        return digest;
    }

    /**
     * Fills any partial buffer first, then hashes whole blocks straight from the input and keeps
     * the rest.
     */
    private final void shaUpdate(byte[] input, int offset, int length) {
        // Input too short to fill the buffer skips ahead and is appended by the final copy.
        if (bufferLength > 0) {
            int space = 64 - bufferLength;
            if (length >= space) {
                System.arraycopy(input, offset, buffer, bufferLength, space);
                shaBlock(buffer, 0);
                bufferLength = 0;
                offset += space;
                length -= space;
            }
        }
        // Whole 64-byte blocks are hashed straight from the input without copying.
        for (; length >= 64; length -= 64) {
            shaBlock(input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    /**
     * Returns the current screen only once the splash has ended.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : splashStage < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Lets the stage-gated helpers above start working.
     */
    private void markSplashDone() {
        splashStage++;
    }

    /**
     * Big-endian 32-bit read of four bytes.
     */
    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    // checks and decrypts a packed resource: header, RC4 body and SHA-1 trailer
    private byte[] decrypt(byte[] key, byte[] input) {
        // Input layout: the version byte, 7 header bytes, then an RC4 body. The body decrypts to a
        // size, a -1 marker, the payload and a 20-byte SHA-1 trailer. Any mismatch throws
        // IllegalArgumentException.
        int length = input.length;
        // Anything shorter than 36 bytes cannot hold the header, the size and marker, and the
        // trailer.
        if (length >= 36 && input[0] == formatVersion) {
            shaInit();
            // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the caller's key.
            shaUpdate(input, 1, 7);
            shaUpdate(key, 0, key.length);
            rc4Init(shaDigest());
            // Example: 100 input bytes give 92 plain bytes. The digest covers the 8-byte header
            // plus plain bytes 0 to 71, the trailer is plain bytes 72 to 91, and 64 payload bytes
            // are copied.
            byte[] plain = new byte[length - 8];
            rc4Crypt(input, 8, plain, 0, length - 8);
            shaInit();
            shaUpdate(input, 0, 8);
            // The trailer is excluded from its own digest.
            shaUpdate(plain, 0, length - 28);
            byte[] digest = shaDigest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            // The first plain int is the result size and the second must be -1.
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] result = new byte[size];
            // The payload starts after the size and marker.
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded strings of 8 bytes each and decrypts data. Any
     * exception, including a failed check, gives null.
     */
    private byte[] decryptData() {
        try {
            // The key is filled in two 8-byte halves.
            byte[] key = new byte[16];
            System.arraycopy(decodeString("").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("").getBytes(), 0, key, 8, 8);
            return decrypt(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any failure to decrypt or decode ends the MIDlet.
     */
    private void loadSplash() {
        try {
            data = decryptData();
            int offset = 0;
            // The first 80 bytes are 20 big-endian ints, stored as decimal strings.
            for (int i = 0; i < checkStrings.length; i++) {
                checkStrings[i] = new StringBuffer().append("")
                        .append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                        | data[offset + 3] & 0xff).toString();
                offset += 4;
            }
            // Everything after those 80 bytes is the image. The buffer is dropped once decoded.
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    // draws text with a one pixel black outline
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Hands over to the game MIDlet; run calls this after the splash.
     */
    public void startMidlet() throws Exception {
        ((TMIDlet) midlet).init();
        ((TMIDlet) midlet).resume();
    }

    private void tick() {}

    // splash screen canvas
    public GameCanvas(MIDlet midlet, int a, int b, int c, int d, int e, int f, int g) {
        // 64 ms frames over 2048 ms of shown time give 32 splash frames. The integer arguments are
        // not used.
        frameDelay = 64;
        // runLimit is compared against elapsedTime, which counts shown time only.
        runLimit = 2048L;
        elapsedTime = 0L;
        GameCanvas.midlet = midlet;
        loadSplash();
        setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    /**
     * Splash loop. Each shown frame counts as exactly frameDelay toward the limit, sleeping for
     * whatever the frame did not use. Time while hidden does not count.
     */
    public void run() {
        // Loops without sleeping while the canvas is hidden.
        while (elapsedTime < runLimit) {
            if (isShown()) {
                long frameStart = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - frameStart);
                if (spent < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - spent);
                    } catch (Exception e) {}
                    // Both branches add one frame, so elapsedTime ends at exactly 2048 with these
                    // settings.
                    elapsedTime += (long) frameDelay;
                    continue;
                }
                elapsedTime += (long) frameDelay;
            }
        }
        // Marks the splash finished before starting the game, so the helpers above work from then
        // on. Exceptions from startup are ignored.
        markSplashDone();
        try {
            startMidlet();
        } catch (Exception e) {}
    }

    /**
     * Runs the splash loop on a new thread.
     */
    public void start() {
        new Thread(this).start();
    }

    /**
     * During the splash, each repaint converts one more check string, up to 20, and draws the
     * image centred on black. After the splash it draws nothing.
     */
    public void paint(Graphics graphics) {
        if (splashStage < 1) {
            // Spreading the conversion over frames finishes the 20 strings within the 32 frames of
            // the splash.
            if (decodeIndex < 20) {
                checkStrings[decodeIndex] = decodeString(checkStrings[decodeIndex]);
                decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                // Anchor 3 is horizontal plus vertical centre, so the image is centred.
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * Each check hashes one of the converted strings and subtracts elapsedTime, which is 2048
     * after a full splash. It reports true when the result differs from the stored value.
     */
    public static boolean isChecksum1Invalid() {
        return checksum1 != hashString(checkStrings[1]) - elapsedTime;
    }

    public static boolean isChecksum16Invalid() {
        return checksum16 != hashString(checkStrings[16]) - elapsedTime;
    }

    public static boolean isChecksum14Invalid() {
        return checksum14 != hashString(checkStrings[14]) - elapsedTime;
    }
}
