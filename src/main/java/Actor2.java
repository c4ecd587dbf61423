/*
 * Runs every in-game object of a tile-based platform game: the player, its companion actors,
 * enemies and bosses, platforms, lifts, pickups, trigger zones and short-lived effects, each an
 * Actor2 told apart by its type. Once per tick updateLogic dispatches on type to a handler that
 * picks a new action from the actor's actionTable (four ints per action) and usually ends in
 * moveAndCollide. moveAndCollide sweeps the GameCanvas tile map, lands actors on carriers and
 * settles hits between the player and enemies. drawSprite draws each actor and then steps its
 * animation, while claimSlot, readRecord and initByType load level records into pooled actors that
 * reset and GameCanvas.deactivateActor later free. Positions and velocities are fixed point with
 * 256 units per pixel. Many static fields carry player progress and state shared across actors,
 * including the rectBuffer and bounds scratch rectangles that every getBounds call overwrites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Random;

public final class Actor2 implements Renderable {
    /**
     * Index of the pool slot this actor holds, or -1 once release has run; claimSlot refuses an
     * actor whose slot is 0 or above, and removal code tests it against -1 before calling
     * GameCanvas.deactivateActor.
     */
    int slot;
    /**
     * Level record index. claimSlot reads a record only when it is 0 or more, and removal paths
     * mark GameCanvas.recordFlags at this index, so they need it non-negative. reset leaves it
     * untouched.
     */
    int recordId;
    Sprite sprite;
    int currentAnim;
    int health;
    int energy;
    int damage;
    int armor;
    int damageTaken;
    /**
     * Damage not yet taken from health; updatePlayer and the paramless branch of updateTransform
     * drain it at 5 points per tick, so 8 pending costs 5 and then 3.
     */
    int pendingDamage;
    /**
     * Ticks since the last hit: takeDamage and takePlayerDamage set it to 0, updateLogic adds one
     * per tick, and reset puts it back to 12.
     */
    int cooldown2 = 12;
    /**
     * Passed as the first argument of Sprite.draw. For the player, a value of 3 or more suspends
     * input and movement in updatePlayer, and while it is nonzero updateLogic updates no other
     * actor.
     */
    int cooldown3;
    /**
     * Action number copied from the first int of the actionTable entry; some code writes it
     * directly (34, 49 and 50 on the player, for example) without touching the table.
     */
    int action;
    /**
     * Four ints per action: action, animation, next action and actionFlags. The table depends on
     * type: actionScript for the player, attackTable for 9 to 16, hitTable for 17 and 18,
     * gateTable for 21, stateTable for 4 and limitActions for 5.
     */
    int[] actionTable;
    /**
     * Per-record values read by readRecord as 2-byte shorts; each type reads its own layout, and
     * the children an enemy spawns share their parent's array.
     */
    short[] params;
    /**
     * Remaining frozen animation steps while flags bit 64 is set; -1 is the idle value set by
     * reset. updateBehavior also treats 0 as a one-update movement hold.
     */
    int freezeTicks;
    /**
     * Taken from record flag bit 2; getBounds mirrors the collision boxes vertically with it, and
     * it is passed to Sprite.draw.
     */
    boolean flippedV;
    boolean facingLeft;
    /**
     * Third int of the current actionTable entry; setAction swaps it in when asked for action 98
     * or 99.
     */
    int nextAction;
    /**
     * Shared four-short scratch rectangles in pixels (left, top, right, bottom). getBounds and
     * overlapsRect overwrite them, so a value read from them must come from the latest call.
     */
    static short[] rectBuffer = new short[4];
    static short[] bounds = new short[4];
    /**
     * The type 1 actor, registered by initByType. Much of the class reads it without a null check.
     */
    static Actor2 player;
    static Actor2 effect;
    /**
     * Only update reads it, as the screen point at which leader is drawn.
     */
    static Actor2 previewActor;
    /**
     * Animation that the companion plays through startAction(1); the player's combo code sets it
     * per stage, and the value 100 makes updateAura shake and flash once.
     */
    static int baseValue;
    /**
     * companion and leader are type 4 actors spawned once by initPlayer; updatePlayer keeps the
     * companion on the player's position.
     */
    static Actor2 companion;
    static Actor2 leader;
    static Actor2 partner;
    static int xpForLevel;
    static Actor2 lastEffect;
    /**
     * One type 5 actor per side, indexed by that actor's action 0 to 3; checkLaneExit and
     * checkPlayerSighted fill the entries, and resolveTarget and reset clear them.
     */
    static Actor2[] cameraLimits = new Actor2[4];
    /**
     * Built on the first skill press in updatePlayer with GameCanvas.uiSprite; it is not taken
     * from the actor pool and is drawn through update.
     */
    static Actor2 hudButtons;
    /**
     * Position, velocity and acceleration are fixed point with 8 fraction bits, so 256 is one
     * pixel; getBounds and the draw calls shift right by 8 to get pixels.
     */
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    /**
     * Placed x from readRecord; updateEnemy patrols between spawnX minus params[6] and spawnX plus
     * params[7] pixels.
     */
    int spawnX;
    /**
     * Acceleration magnitudes captured by the first moveToward call; reset zeroes them so the next
     * call captures again.
     */
    int steerAccelX;
    int steerAccelY;
    /**
     * Secondary actor owned by this one, such as an enemy's projectile, a gate's second stage or
     * the player's scratch offsets during animation 23; releaseChildren frees it along with
     * attachA to attachD.
     */
    Actor2 child;
    /**
     * Drawing layer; reset sets -1 and spawn picks 11, 12 or 18.
     */
    int drawOrder;
    int type;
    /**
     * Only bit 64 is used here; it freezes the animation in advanceFrame.
     */
    int flags;
    /**
     * Bits read here: 1 leaves the actor out of actor tests, 2 lets animDone advance to
     * nextAction, 4 holds the last frame, 8 and 16 keep motion in loadMotion, 0x20 stops the move
     * being applied, 0x40 enables tile collision, 0x80 disables gravity and tiles, 0x100 keeps
     * velY on landing.
     */
    int actionFlags;
    /**
     * Sprite frame index from loadCurrentFrame, 0 to 255; getBounds uses it to pick the frame's
     * boxes.
     */
    int currentFrame;
    /**
     * Ticks since the last setAction or loadAction, counted by updateLogic; many handlers fire
     * effects at set ages.
     */
    int age;
    /**
     * attacks counts updateEnemy ticks and type 16 attacks only once it exceeds params[5]; casts
     * counts updateBehavior ticks and action 6 clears it.
     */
    int attacks;
    int casts;
    /**
     * Ticks spent on the current frame; advanceFrame moves to the next frame once it reaches
     * animLimit, the frame's duration.
     */
    int animTimer;
    int animLimit;
    int animCount;
    /**
     * Set when the animation has played its last frame once; only setAnimationReset clears it, and
     * handlers use it as the end-of-animation signal.
     */
    boolean animDone;
    static int globalTick;
    static int globalSeed;
    /**
     * Bit 2 enables the 768-per-tick gravity in moveAndCollide; initPlayer, resetState,
     * resetHitState and initDrop set it.
     */
    public int statusFlags;
    int savedSeq;
    /**
     * savedFrame and savedTick are the frame and timer restored when the player's animation is set
     * with reset false.
     */
    int savedFrame;
    int savedTick;
    /**
     * glowMode 0 is off, 1 counts glowSteps down and any other value counts up to glowMax;
     * glowFrame is the frame on which each step happens and tint the colour drawSprite builds.
     */
    int glowFrame;
    int tint;
    int glowSteps;
    int glowMax;
    int glowMode;
    /**
     * Only frameData[0][0] is touched here, zeroed after a teleport in resolveTarget and
     * focusOnEntity.
     */
    public static short[][] frameData = new short[1][6];
    /**
     * Cycles the waiting-for-key marker through frames 7, 8 and 9.
     */
    static int renderCount = 0;
    /**
     * Contact bits rebuilt by moveAndCollide each call: 1 resting, 4 right wall, 8 left wall, 0x10
     * floor, 0x20 ceiling, 0x80 carried, 0x100 and 0x200 slopes, 0x400 ceiling hold (the only bit
     * kept between calls). 0x800, 0x2000, 0x8000 and 0x10000 mark zone, platform and lift
     * contacts.
     */
    public int attrFlags;
    /**
     * Set by a player hit in moveAndCollide and cleared at the end of the next updatePlayer pass.
     */
    static boolean chained;
    /**
     * Player table, four ints per entry. Entry 5, used when the player lands from a lift, reads
     * 14, 11, 6, 2: action 14 playing animation 11, followed by entry 6 once flag bit 2 lets the
     * animation end advance.
     */
    public static int[] actionScript = {0, 1, 1, 0, 0, 3, 0, 2, 14, 5, 6, 2, 14, 4, 6, 2, 14, 11, 6, 10, 14, 11, 6, 2, 14, 6,
            1798, 12, 0, 8, 0, 2, 12, 12, 0, 2, 32, 17, 23, 2, 23, 13, 0, 2, 23, 14, 0, 2, 23, 15, 0, 2, 23, 16, 0, 34,
            23, 20, 5, 34, 1, 2, 19, 2, 33, 9, 0, 20, 14, 7, 6, 12, 14, 6, 6, 4, 1, 2, 0, 0, 42, 10, 0, 132, 23, 19, 0,
            2, 1, 1, 1, 1, 23, 18, 0, 2, 23, 22, 0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 23, 24, 0, 2, 1, 1, 1, 1, 24, 0, 29, 4,
            24, 27, 0, 2, 24, 24, 0, 2, 24, 23, 0, 4, 33, 25, 34, 20, 33, 26, 36, 18, 33, 29, 0, 4, 33, 28, 0, 2, 15,
            31, 37, 2, 16, 32, 38, 2, 19, 9, 37, 18};
    /**
     * Player state bits. clearFlags(3, ...) resets bits 1 and 2, which limit the mid-air jump and
     * air attack to one each; bit 4 is set at the fall speed cap, and bit 0x10, set with action
     * 41, doubles incoming damage.
     */
    public static int playerFlags;
    /**
     * Ticks the player has spent in the current animation; setAnimationReset zeroes it.
     */
    public static int playerAnimTicks;
    /**
     * Ticks since the player was last hit or changed form. takePlayerDamage lands normal hits only
     * once it passes 13 + GameCanvas.pageIndex, and drawSprite blinks the player until then.
     */
    public static int baseTime = 100;
    /**
     * Level index passed to GameCanvas.loadPivotData for the stat tables.
     */
    public static int xpLevel;
    /**
     * Health and energy maxima for the current level, upgrades included; pickups cap the player at
     * them.
     */
    public static int defaultState;
    public static int defaultFrame;
    public static int lives;
    /**
     * Experience collected toward the next level; gainExp replaces it with the overflow when the
     * countdown runs out.
     */
    public static int xp;
    public static int gold;
    public static int mapWidth;
    public static int slot0Used;
    public static int slot1Used;
    public static int musicVolume;
    public static int comboStep;
    public static int cooldownA;
    /**
     * Record id of the entry point at which initPlayer places the player after a screen change,
     * stored as a signed byte; checkPlayerSighted sets it. Zero means none, and the player then
     * arrives on a lift.
     */
    public static int pendingOffset;
    public static int attackStage;
    public static int difficulty;
    /**
     * selectedSlot counts the packed entries that recordRemoval writes into inventory.
     */
    public static short selectedSlot;
    public static short[] inventory = new short[100];
    /**
     * Player combo: the actionTable entry chained to at the end of action 23. Other attackers add
     * it to their damage.
     */
    public static int bonus;
    /**
     * Ticks the combo window stays open after a combo action; attackId is cleared when it runs
     * out.
     */
    public static int pauseFrames;
    /**
     * The player's current attack stage or skill; enemies record it in lastHitAttack.
     */
    public static int attackId;
    public static int comboHits;
    /**
     * Special-attack phase: 3 while skill 20 runs, while 4 and 5 stop most animation in
     * drawSprite; 0 is idle.
     */
    static int chargeTicks;
    static Image[] iconImages;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int pendingEffect;
    static int entryMode;
    /**
     * Hits left before a knockdown; takePlayerDamage counts it down and refills it to 3.
     */
    static int direction = 3;
    /**
     * True while the player arrives on or rides a type 29 lift; updatePlayer then only handles the
     * landing.
     */
    static boolean ridingLift;
    /**
     * Slot of the type 26 platform the player stood on this tick, or -1000 after updatePlayer
     * clears it.
     */
    static int platformSlot;
    static boolean lowHealth;
    static boolean lowEnergy;
    /**
     * Player form: 0 normal, 1 to 3 the transformed forms, -1 a pending return to normal applied
     * by updateEffect.
     */
    public static int cutsceneMode;
    /**
     * Table for type 21 and for the transformed player. Entry 12, used by initByType for form 1
     * gates, reads 0, 1, 12, 4: action 0 playing animation 1 with its last frame held.
     */
    public static int[] gateTable = {0, 9, 0, 4, 1, 7, 2, 2, 2, 10, 2, 4, 3, 8, 2, 2, 4, 11, 0, 2, 0, 1, 5, 2, 1, 2, 6, 2, 33,
            5, 5, 2, 23, 4, 9, 2, 23, 3, 5, 2, 100, 12, 0, 4, 24, 0, 0, 4, 0, 1, 12, 4, 1, 1, 14, 2, 2, 1, 14, 4, 3, 1,
            14, 2, 4, 1, 12, 2, 0, 1, 17, 2, 1, 1, 18, 2, 33, 1, 17, 2, 23, 1, 17, 2, 0, 1, 21, 4, 1, 1, 23, 2, 2, 1,
            23, 4, 3, 1, 23, 2, 4, 1, 21, 2, 0, 1, 26, 2, 1, 1, 27, 2, 33, 1, 26, 2, 32, 1, 33, 2, 14, 6, 30, 2, 13, 13,
            30, 2, 14, 1, 32, 2, 32, 1, 26, 2, 14, 6, 34, 2};
    /**
     * One-shot request to negate velY after the next setAction in updateTransform's player branch.
     */
    public static boolean autoRepeat;
    /**
     * Per-type scratch value: a tick counter for types 24 and 25, a hit toggle for 23 and 24, the
     * last edge reached by type 26 platforms, the player's saved speed during the air attack or
     * its carrier's params[0], and type 18's ranged-mode flag.
     */
    public int bounceVel;
    /**
     * Latch for checkTouchSwitch: cleared when the player is outside a params[0] 1 switch, set
     * again when its screen opens.
     */
    static boolean alive = true;
    /**
     * Record id of the lift the player stands on, compared by updateLift.
     */
    public static int stageIndex;
    public static Effects comboCounter;
    /**
     * Ticks left before comboHits resets; each hit sets it to 30 and the comboLabel effect counts
     * it down.
     */
    public static int comboTimer;
    /**
     * True from the moment checkDoorTouch spawns its effect until that effect's chain ends in
     * updateEffect.
     */
    static boolean bossAlive;
    /**
     * Entry 1 reads 1, 1, 0, 2, so after startAction(1) the animation end leads back to entry 0,
     * the idle.
     */
    public static final int[] stateTable = {0, 0, 0, 4, 1, 1, 0, 2};
    public static int xpToNextLevel;
    public static int healthUpgrades;
    public static int energyUpgrades;
    public static final int[] attackTable;
    /**
     * Enemy rest countdown: action 6 sets 22 after a connected attack and action 3 counts it down.
     */
    public int stepX;
    public int lastHitAttack;
    /**
     * Set by onDefeated and cleared once the drops are spawned, so drops come once per defeat.
     */
    public boolean alerted;
    public boolean attacking;
    /**
     * Marks an enemy caught by the player's grab; while set, updateEnemy and updateBehavior only
     * spawn hit numbers.
     */
    boolean dying;
    /**
     * Enemy marked by a normal-form player hit; it keeps receiving fixed hits without overlap
     * until takeDamage clears it.
     */
    boolean locked = false;
    static int lastSource;
    int lastX;
    int lastY;
    int burstTicks;
    int attackAction;
    static Actor2 comboLabel;
    static int comboLabelX;
    static int comboLabelY;
    static int baseHp;
    public static final int[] hitTable;
    public int restTimer;
    public int queuedAction;
    public int attackCount;
    public int queuedAnimTimer;
    public boolean actionQueued;
    Actor2 attachA;
    Actor2 attachB;
    Actor2 attachC;
    Actor2 attachD;
    /**
     * updateDrop walks the first actorCount entries and pulls each one's child onto it.
     */
    static Actor2[] allActors;
    static int actorCount;
    static int scatterIndex;
    public static final int[] limitActions;
    /**
     * Kills counted by onDefeated while 0 or more; activate starts it at 0 and tryActivate puts it
     * back to -1.
     */
    public static int deathCount;
    /**
     * Track index into the scene keyframes, -1 when not scripted; sceneKeyframe is the keyframe
     * cursor.
     */
    int sceneTrack = -1;
    int sceneKeyframe = 0;
    /**
     * Flag byte from advanceAnimation: bit 1 faces left, 2 excludes the actor from the player's
     * hits, 4 hides it from drawing, and 8 on type 6 slows the frame time.
     */
    int drawFlags;

    static {
        int[] widths = {30, 38, 28, 40, 30, 25};
        healthUpgrades = 0;
        energyUpgrades = 0;
        // Entry 7, used by onDefeated for types up to 9, reads 0, 6, 8, 4: action 0 playing
        // animation 6 with its last frame held, which updateEnemy turns into entry 8 once the
        // actor rests.
        attackTable = new int[]{0, 0, 0, 0, 1, 1, 1, 0, 2, 2, 2, 2, 3, 3, 3, 2, 4, 4, 1, 2, 5, 5, 0, 2, 5, 5, 1, 2, 0, 6, 8, 4,
                0, 7, 42, 2, 6, 10, 1, 2, 6, 9, 1, 2, 6, 9, 1, 2, 6, 9, 1, 2, 6, 1, 1, 2, 4, 1, 1, 2, 4, 1, 14, 2, 5, 4,
                1, 2, 0, 5, 18, 4, 0, 6, 19, 2, 0, 7, 0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 6, 8, 1, 2, 3, 1, 3, 2, 97, 1, 0, 2, 6, 3, 1, 2, 98, 5, 1, 64, 97, 6, 0, 4, 2, 2, 1, 0, 5,
                5, 0, 4, 5, 4, 0, 4, 6, 6, 1, 2, 2, 1, 36, 2, 5, 2, 0, 4, 5, 2, 1, 2, 0, 3, 40, 4, 0, 4, 41, 2, 0, 5, 0,
                2, 0, 8, 0, 2, 0, 4, 0, 2};
        comboLabelX = 121;
        comboLabelY = comboLabelX - 5;
        baseHp = 50;
        // Entry 7, loaded by takeDamage when a boss survives, reads 5, 5, 1, 2: action 5 with
        // animation 5, returning to entry 1 when the animation ends.
        hitTable = new int[]{0, 0, 0, 0, 1, 1, 1, 0, 2, 2, 2, 2, 3, 3, 1, 2, 4, 4, 1, 2, 4, 4, 3, 2, 3, 3, 4, 2, 5, 5, 1, 2,
                6, 9, 1, 2, 6, 6, 10, 2, 6, 7, 11, 2, 6, 8, 1, 2, 6, 10, 6, 2, 7, 1, 0, 0, 7, 1, 0, 0, 7, 0, 0, 0, 8, 2,
                16, 2, 6, 1, 6, 2, 6, 1, 19, 2, 6, 1, 20, 2, 6, 1, 21, 2, 6, 1, 6, 2, 6, 1, 23, 2, 6, 1, 6, 2, 7, 1, 0,
                0, 7, 1, 0, 0, 7, 1, 0, 0, 7, 1, 0, 0, 6, 1, 30, 2, 6, 1, 31, 2, 6, 1, 6, 2, 6, 1, 6, 2, 6, 1, 6, 2, 7,
                1, 0, 4, 6, 9, 35, 2, 6, 10, 6, 2, 6, 7, 38, 2, 6, 8, 40, 2, 6, 6, 1, 2, 6, 11, 6, 2, 6, 14, 6, 4, 7,
                12, 0, 4, 7, 13, 0, 4, 7, 15, 0, 4, 7, 17, 0, 2, 2, 3, 45, 2, 7, 16, 0, 2, 9, 1, 47, 0, 5, 5, 1, 4};
        allActors = new Actor2[8];
        actorCount = 0;
        scatterIndex = 0;
        // setAction(1), used for currentAnim 3, yields action 2 with animation 3, while
        // setAction(2) for currentAnim 4 yields action 1; cameraLimits is indexed by these table
        // actions, not by the setAction argument.
        limitActions = new int[]{0, 2, 0, 0, 2, 3, 0, 0, 1, 4, 0, 0, 3, 5, 0, 0, 4, 0, 0, 0, 5, 8, 0, 0};
        deathCount = -1;
    }

    /**
     * A true flag mirrors offsetX to the left: posX 5000 with offset 1280 gives 3720. The same
     * flag becomes the new actor's facingLeft.
     */
    private Actor2 spawnRelative(int type, int action, boolean facingLeft, int offsetX, int offsetY) {
        int x = this.posX + (facingLeft ? -offsetX : offsetX);
        int y = this.posY + offsetY;
        return Actor2.spawn(type, action, x, y, facingLeft);
    }

    /**
     * Takes a free pooled actor from GameCanvas.activateActor, gives it the type's sprite, facing
     * and a drawOrder, sets the animation unless action is -1, then runs initByType with the final
     * position in place. The type 22 velocity reset follows initByType because loadMotion may
     * already have loaded horizontal motion; callers such as updateDrop then set their own with
     * applyPreset.
     */
    static Actor2 spawn(int type, int action, int posX, int posY, boolean facingLeft) {
        Actor2 actor;
        (actor = GameCanvas.activateActor(-1, true)).posX = posX;
        actor.posY = posY;
        actor.type = type;
        actor.sprite = GameCanvas.sprites[type];
        actor.facingLeft = facingLeft;
        // Type 22 gets drawOrder 18 for action 10 and 11 otherwise; every other type gets 12.
        if (type == 22) {
            if (action == 10) {
                actor.drawOrder = 18;
            } else {
                actor.drawOrder = 11;
            }
        } else {
            actor.drawOrder = 12;
        }
        if (action != -1) {
            actor.setAnimation(action);
        }
        actor.initByType();
        if (actor.type == 22) {
            actor.velX = 0;
            actor.accelX = 0;
        }
        return actor;
    }

    /**
     * Steps the animation clock by one tick and returns the frame to show. animTimer counts ticks
     * on the current frame and, when it reaches animLimit, animCount moves on and loadCurrentFrame
     * reads the next frame and duration; a frame lasting 3 therefore changes on the third call.
     */
    private int advanceFrame() {
        // flag 64: animation is frozen for freezeTicks more ticks
        if ((this.flags & 64) != 0) {
            // freezeTicks counts down once per call and the freeze lifts when it reaches zero; the
            // current frame is returned unchanged meanwhile.
            if (--this.freezeTicks == 0) {
                this.flags = Actor2.clearFlags(64, this.flags);
            }

            return this.currentFrame;
        } else {
            this.lastHitAttack = 0;
            // A negative animTimer is never increased, so the frame stays until an animation
            // change resets the timer or animLimit is at or below that value.
            if (this.animTimer >= 0) {
                ++this.animTimer;
            }

            if (this == player) {
                ++playerAnimTicks;
            }

            if (this.animTimer < this.animLimit) {
                return this.currentFrame;
            } else {
                ++this.animCount;
                if (this.animCount >= this.sprite.animLengths[this.currentAnim]) {
                    // actionFlags bit 4 holds the last frame instead of looping; either way animDone
                    // marks that one full cycle has finished.
                    if ((this.actionFlags & 4) == 0) {
                        this.animCount = 0;
                    } else {
                        --this.animCount;
                    }

                    this.animDone = true;
                }

                this.animTimer = 0;
                this.loadCurrentFrame();
                return this.currentFrame;
            }
        }
    }

    /**
     * Target 0 freezes only this actor; any other target also freezes the player and companion for
     * the same count. Since advanceFrame decrements before testing, ticks 8 keeps each frozen for
     * 8 steps, the last of which lifts the flag.
     */
    private void freeze(int target, int ticks) {
        if (target == 0) {
            this.flags |= 64;
            this.freezeTicks = ticks;
        } else {
            this.flags |= 64;
            this.freezeTicks = ticks;
            player.flags |= 64;
            player.freezeTicks = ticks;
            companion.flags |= 64;
            companion.freezeTicks = ticks;
        }
    }

    /**
     * animFrames holds a (frame, duration) pair per step, so animCount 3 reads entries 6 and 7.
     * Frames are stored as signed bytes, and adding 256 maps a stored -116 back to frame 140.
     */
    private void loadCurrentFrame() {
        this.currentFrame = this.sprite.animFrames[this.currentAnim][this.animCount << 1];
        if (this.currentFrame < 0) {
            this.currentFrame += 256;
        }

        this.animLimit = this.sprite.animFrames[this.currentAnim][(this.animCount << 1) + 1];
    }

    /**
     * Returns field with the bits of value cleared; the 0x3FFFFFFF mask keeps bits 30 and 31 of
     * field even when value names them. Example: clearFlags(3, 7) is 4.
     */
    private static int clearFlags(int value, int field) {
        return field & ~(value & 0x3FFFFFFF);
    }

    /**
     * Returns the actor to its empty state: type and action -1, no sprite, params or attachments,
     * motion and flags zeroed, cooldown2 back to 12. slot, recordId, position and the animation
     * counters are kept, so callers free the slot with GameCanvas.deactivateActor themselves.
     * Always returns true.
     */
    final boolean reset() {
        if (this.type == 5 && this.action >= 0 && this.action < 4) {
            // Camera-limit actors of type 5 own one of four cameraLimits indexed by action 0..3; when
            // the owner is reset on screen state 15, the limit passes to the first other type 5 actor
            // on that side, or stays null.
            if (GameCanvas.screenState == 15 && cameraLimits[this.action] == this) {
                cameraLimits[this.action] = null;
                int index = 0;

                // hand the limit over to another type 5 actor on the same side
                for (int j = GameCanvas.activeHead; j >= 0; j = index) {
                    // The active list is walked by index until nextShell yields a negative value.
                    index = GameCanvas.nextShell[j];
                    Actor2 other;
                    if ((other = GameCanvas.actorPool[j]) != this && other.type == 5 && other.action == this.action) {
                        cameraLimits[this.action] = other;
                        break;
                    }
                }
            }
        }
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.drawOrder = -1;
        this.steerAccelX = 0;
        this.steerAccelY = 0;
        this.spawnX = 0;
        this.drawFlags = 0;
        this.flags = 0;
        this.actionFlags = 0;
        this.statusFlags = 0;
        this.freezeTicks = -1;
        this.params = null;
        this.sprite = null;
        this.action = -1;
        this.actionTable = null;
        this.nextAction = 0;
        this.child = null;
        this.attachA = null;
        this.attachB = null;
        this.attachC = null;
        this.attachD = null;
        this.attrFlags = 0;
        this.health = 0;
        this.energy = 0;
        this.damage = 0;
        this.armor = 0;
        this.age = 0;
        this.attacks = 0;
        this.damageTaken = 0;
        this.cooldown2 = 12;
        this.sceneTrack = -1;
        this.type = -1;
        this.cooldown3 = 0;
        this.bounceVel = 0;
        return true;
    }

    /**
     * Shorthand for setAnimationReset(action, true); the argument is an animation index, not an
     * actionTable entry.
     */
    final void setAnimation(int action) {
        this.setAnimationReset(action, true);
    }

    /**
     * Loads animation action from its start, or, for the player with reset false, from savedFrame
     * and savedTick. It zeroes playerAnimTicks for the player and loads motion for every actor but
     * the companion, whose position updatePlayer copies from the player each tick.
     */
    final void setAnimationReset(int action, boolean reset) {
        this.animDone = false;
        this.currentAnim = action;
        if (this != player || reset) {
            this.animCount = 0;
            this.animTimer = 0;
        } else {
            this.animCount = this.savedFrame;
            this.animTimer = this.savedTick;
        }

        if (this == player) {
            playerAnimTicks = 0;
        }

        this.loadCurrentFrame();
        if (this != companion) {
            this.loadMotion();
        }

    }

    private static int[] newIntBuffer(int size) {
        if (size < 0) {
            size += 256;
        }

        int[] arr = new int[4];
        if (size == 0) {
            return arr;
        }
        return null;
    }

    /**
     * motionTable keeps four entries per motion index, velX, velY, accelX and accelY, so moveIdx 2
     * reads entries 8 to 11. Horizontal values are negated when facing left, so they are stored
     * for facing right.
     */
    private void loadMotion() {
        byte moveIdx = this.sprite.animMotion[this.currentAnim];
        // actionFlags bit 16 keeps the current vertical motion.
        if ((this.actionFlags & 16) == 0) {
            this.accelY = 0;
            this.velY = 0;
            this.velY += this.sprite.motionTable[(moveIdx << 2) + 1];
            this.accelY += this.sprite.motionTable[(moveIdx << 2) + 3];
        }

        // actionFlags bit 8 keeps horizontal velocity but always stops horizontal acceleration.
        if ((this.actionFlags & 8) == 0) {
            // An effect that already moves horizontally keeps that motion when its animation
            // changes.
            if (this.type == 22) {
                if (this.velX != 0) {
                    return;
                }

                if (this.accelX != 0) {
                    return;
                }
            }

            this.velX = 0;
            this.accelX = 0;
            this.velX += this.sprite.motionTable[moveIdx << 2];
            if (this.facingLeft) {
                this.velX = -this.velX;
            }

            this.accelX += this.sprite.motionTable[(moveIdx << 2) + 2];
            if (this.facingLeft) {
                this.accelX = -this.accelX;
            }
        } else {
            this.accelX = 0;
        }

    }

    /**
     * Per-type setup once sprite, record and position are in place: picks the image source, the
     * action table and a first action, and for several types runs a check that may free the actor
     * at once. Type 1 registers this actor as the static player.
     */
    public final void initByType() {
        // A whole-type image in typeImages wins; only without one are the fade images from
        // GameCanvas.actors attached.
        if (GameCanvas.typeImages[this.type] != null) {
            this.sprite.image = GameCanvas.typeImages[this.type];
        } else if (GameCanvas.actors[this.type] != null) {
            this.sprite.fadeImages = GameCanvas.actors[this.type];
        }

        switch (this.type) {
            case 1:
                player = this;
                this.actionTable = actionScript;
                this.initPlayer();
                // Outside level 1 the player either stands at once, when pendingOffset names an
                // entry point, or arrives on a lift: action 49 is written directly, without the
                // table, and updateLift and updatePlayer then carry it.
                if (GameCanvas.currentLevel != 1) {
                    if (pendingOffset != 0) {
                        ridingLift = false;
                        player.setAction(0);
                    } else {
                        ridingLift = true;
                        this.action = 49;
                        GameCanvas.setOverlay(true);
                        if (GameCanvas.currentLevel == 0) {
                            GameCanvas.flagMask = 0;
                        }
                    }
                }
                break;
            case 4:
                this.actionTable = Actor2.stateTable;
                this.setAction(0);
                break;
            case 5:
                this.actionTable = Actor2.limitActions;
                this.checkLaneExit();
                break;
            case 6:
                this.initZone();
                if (this.recordId > 0) {
                }
                break;
            case 7:
                // 61440 is 240 pixels in fixed point; out of that range a placed actor (recordId > 0)
                // releases its chunk and resets, skipping the type flag setup below.
                if (!GameCanvas.sceneActive && GameCanvas.dialogEntry == -1 && Math.abs(player.posX - this.posX) < 61440) {
                    this.activate();
                } else if (this.recordId > 0 && this.slot != -1) {
                    GameCanvas.deactivateActor(this.slot);
                    this.reset();
                    return;
                }
                break;
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                this.actionTable = attackTable;
                this.resetState();
                if (this.recordId > 0) {
                    // recordFlags bit 16 marks records whose actors resolveTarget removes when it
                    // teleports the player.
                    GameCanvas.recordFlags[this.recordId] |= 16;
                    if (this.params[5] > 0) {
                    }
                }
                break;
            case 17:
            case 18:
                this.actionTable = hitTable;
                this.resetHitState();
                if (this.recordId > 0) {
                    GameCanvas.recordFlags[this.recordId] |= 16;
                }
                break;
            case 19:
            case 20:
                this.tryUnlock();
                break;
            case 21:
                this.actionTable = gateTable;
                // params[0] selects the gate form 1 to 3 and with it the first action (12, 21 or
                // 0); a gate without params gets no partner.
                if (this.params != null && this.params.length > 0) {
                    this.drawOrder = 21;
                    switch (this.params[0]) {
                        case 1:
                            this.setAction(12);
                            break;
                        case 2:
                            this.setAction(21);
                            break;
                        case 3:
                            this.setAction(0);
                            break;
                        default:
                            break;
                    }

                    // The gate's partner uses the same type with action 16, is moved 5 pixels
                    // (1280) left when the gate faces left, and gets drawOrder 22.
                    this.attachA = this.spawnRelative(this.type, 16, false, 0, 0);
                    if (this.facingLeft) {
                        this.attachA.posX -= 1280;
                    }

                    this.attachA.drawOrder = 22;
                }
                break;
            case 25:
                // updateTimer counts this down in animation 0, so the hazard waits about 36 ticks
                // before animation 1.
                this.bounceVel = 36;
                break;
            case 26:
                // lastY starts at the placed height.
                this.lastY = this.posY;
                break;
            case 27:
                this.removeIfRecorded();
                break;
            case 29:
                // A lift met while the player arrives on it (action 49) jumps to the top of its
                // record box, keeping its placed spot in lastX and lastY as the stop point, and
                // the player is put 25 pixels (6400) above it; updateLift then lowers both 6
                // pixels per tick.
                if (player.action == 49) {
                    this.getBounds(2, bounds);
                    this.lastX = this.posX;
                    this.lastY = this.posY;
                    this.posY = bounds[1] << 8;
                    player.posX = this.posX;
                    player.posY = this.posY - 6400;
                }
                break;
            case 33:
                this.checkCollected();
                break;
            case 34:
                this.initDrop();
                break;
            case 35:
                if (this.params[0] > 0) {
                    this.setAnimationReset(0, true);
                }
                break;
            case 36:
                this.checkSwitch();
                break;
            default:
                break;
        }

        if (this.type != -1) {
            // For types 9 to 18 the cooldown comes from params[9], or params[13] for type 16, so
            // params must be that long; actors with negative recordId get 0.
            if ((Sprite.typeFlags[this.type] & 4) != 0) {
                if (this.cooldown3 == 0 && this.recordId >= 0) {
                    if (this.type < 9 || this.type > 18) {
                        return;
                    }

                    if (this.type == 16) {
                        this.cooldown3 = this.params[13];
                        return;
                    }

                    this.cooldown3 = this.params[9];
                    return;
                }

                if (this.recordId < 0) {
                    this.cooldown3 = 0;
                    return;
                }
            }

        }
    }

    /**
     * Binds this actor to slot and, for a record id of 0 or more, loads that record; returns false
     * without changes when the actor already holds a slot.
     */
    final boolean claimSlot(int slot, int recordId) {
        if (this.slot >= 0) {
            return false;
        } else {
            // recordId is set before reset, which leaves recordId untouched.
            this.recordId = recordId;
            this.reset();
            // A negative recordId leaves the actor empty (type -1, no sprite) for the caller to
            // fill, as spawn does.
            if (recordId >= 0) {
                this.readRecord(GameCanvas.levelData, GameCanvas.recordOffsets[recordId]);
            }

            this.slot = slot;
            return true;
        }
    }

    private void readRecord(byte[] data, int idx) {
        // Record layout after two skipped bytes: type, animation, 4-byte flags, drawOrder, param
        // byte count, X and Y in pixels, 8 skipped bytes, then 2-byte params.
        int off = idx + 2;
        this.type = data[off++];
        this.sprite = GameCanvas.sprites[this.type];
        this.currentAnim = data[off++];
        int flags = GameCanvas.readIntAt(data, off, 4);
        off += 4;
        this.facingLeft = (flags & 1) != 0;
        this.flippedV = (flags & 2) != 0;
        this.drawOrder = data[off++];
        // Each param takes two bytes, so the byte count is halved: 20 bytes give 10 params.
        int paramCount = data[off++] >> 1;
        this.params = new short[paramCount];
        // Record coordinates are whole pixels; shifting by 8 gives the fixed-point position, and
        // spawnX keeps the placed x for the patrol range in updateEnemy.
        this.posX = GameCanvas.readIntAt(data, off, 2) << 8;
        this.spawnX = this.posX;
        off += 2;
        this.posY = GameCanvas.readIntAt(data, off, 2) << 8;
        off += 2;
        off += 8;
        if (paramCount > 0) {
            for (int k = 0; k < paramCount; ++k) {
                this.params[k] = (short) GameCanvas.readIntAt(data, off, 2);
                off += 2;
            }
        }
        // Restarts the record's animation so its first frame, duration and motion entry are
        // loaded.
        this.setAnimationReset(this.currentAnim, true);
    }

    /**
     * Fills out with a rectangle in pixels (left, top, right, bottom) and returns it. Mode 0 is
     * the body box and mode 1 the attack box, taken from the frame's eight entries in
     * sprite.boxes, mirrored for facing and moved to the actor's position; mode 2 is the record's
     * level rectangle. With no sprite, modes 0 and 1 return null.
     */
    private short[] getBounds(int mode, short[] out) {
        int index = this.currentFrame << 3;

        try {
            if (mode == 2) {
                // Mode 2 copies the level rectangle for recordId as stored, with no mirroring and no
                // shift to the actor's position.
                System.arraycopy(GameCanvas.recordBoxes, this.recordId << 2, out, 0, 4);
                return out;
            }

            try {
                if (this.sprite == null) {
                    return null;
                }

                try {
                    // Each frame owns eight shorts, the body box first and the attack box at
                    // offset 4, so frame 3 in mode 1 starts at index 28.
                    System.arraycopy(this.sprite.boxes, index + (mode == 0 ? 0 : 4), out, 0, 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                ErrorLog.log(e);
            }

            // Boxes are stored for facing right; mirroring swaps and negates the x edges, so
            // -5..10 becomes -10..5.
            if (this.facingLeft) {
                int t = out[0];
                out[0] = (short) (-out[2]);
                out[2] = (short) (-t);
            }

            if (this.flippedV) {
                int t = out[1];
                out[1] = (short) (-out[3]);
                out[3] = (short) (-t);
            }

            GameCanvas.shiftRect(out, this.posX >> 8, this.posY >> 8);
            return out;
        } catch (Exception e) {
            ErrorLog.log(e);
            return out;
        }
    }

    /**
     * Tests the body box against the 176 by 208 pixel view at cameraX, cameraY with strict
     * comparisons, so a box that only touches the view's edge counts as off screen; a box whose
     * corners coincide is never on screen.
     */
    public final boolean isOnScreen() {
        this.getBounds(0, bounds);
        if (bounds[0] == bounds[2] && bounds[1] == bounds[3]) {
            return false;
        } else {
            if (bounds[0] < GameCanvas.cameraX + 176 && bounds[1] < GameCanvas.cameraY + 208 && bounds[2] > GameCanvas.cameraX && bounds[3] > GameCanvas.cameraY) {
                return true;
            }

            return false;
        }
    }

    /**
     * Strict overlap of this actor's body box with rect; shared edges do not count, so 0..10 and
     * 10..20 are apart. The body box stays in the static bounds buffer afterwards, and
     * moveAndCollide reads it there after the call.
     */
    private boolean overlapsRect(short[] rect) {
        if (rect[0] == rect[2] && rect[1] == rect[3]) {
            return false;
        } else {
            this.getBounds(0, bounds);
            if (bounds[0] == bounds[2] && bounds[1] == bounds[3]) {
                return false;
            } else {
                if (bounds[0] < rect[2] && bounds[1] < rect[3] && bounds[2] > rect[0] && bounds[3] > rect[1]) {
                    return true;
                }

                return false;
            }
        }
    }

    /**
     * Adds the durations of animId's steps from startIdx to the end; durations 2, 3 and 4 with
     * startIdx 1 give 7. Mode 1 also starts glowSteps at that total and any other mode at 1,
     * matching the direction drawSprite counts in.
     */
    private int sumFrameTicks(int animId, int startIdx, int mode) {
        int count = (this.sprite.animFrames[animId].length >> 1) - startIdx;
        int total = 0;

        for (int i = 0; i < count; ++i) {
            total += this.sprite.animFrames[animId][(startIdx + i << 1) + 1];
        }

        if (mode == 1) {
            this.glowSteps = total;
        } else {
            this.glowSteps = 1;
        }

        return total;
    }

    /**
     * Drops the sprite and the slot index; returns false when there was no slot to give up.
     */
    final boolean release() {
        if (this.sprite != null) {
            this.sprite = null;
        }

        if (this.slot < 0) {
            return false;
        } else {
            this.slot = -1;
            return true;
        }
    }

    /**
     * Per-tick entry point: runs the handler for the actor's type, then counts age and cooldown2
     * for every actor that got this far, including types without a handler. Nothing runs while
     * GameCanvas.logicPaused is set, and while the player's cooldown3 is nonzero only the player
     * updates.
     */
    public final void updateLogic() {
        if (!GameCanvas.logicPaused) {
            if (player.cooldown3 != 0 && this != player) {
                return;
            }

            switch (this.type) {
                case 1:
                    this.updatePlayer();
                    break;
                case 4:
                    this.updateAura();
                    break;
                case 5:
                    this.checkPlayerSighted();
                    break;
                case 6:
                    this.processAction();
                    break;
                case 7:
                    this.tryActivate();
                    break;
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    // Enemies stand still during scenes and fade-outs; attacks counts only the
                    // ticks they actually updated.
                    if (!GameCanvas.sceneActive && !GameCanvas.fadeOutActive) {
                        this.updateEnemy();
                        ++this.attacks;
                    }
                    break;
                case 17:
                case 18:
                    if (!GameCanvas.sceneActive && !GameCanvas.fadeOutActive) {
                        this.updateBehavior();
                        ++this.casts;
                    }
                    break;
                case 21:
                    this.updateTransform();
                    break;
                case 22:
                    this.updateEffect();
                    break;
                case 23:
                    this.updateAnimatedObject();
                    break;
                case 24:
                    this.handleMoveEvent();
                    break;
                case 25:
                    this.updateTimer();
                    break;
                case 26:
                    this.updateMovement();
                    break;
                case 27:
                    this.recordRemoval();
                    break;
                case 28:
                    this.handleFloorTrigger();
                    break;
                case 29:
                    this.updateLift();
                    break;
                case 33:
                    this.checkTouchSwitch();
                    break;
                case 34:
                    this.updateDrop();
                    break;
                case 35:
                    this.checkPickup();
                    break;
                case 36:
                    this.checkDoorTouch();
                    break;
                default:
                    break;
            }

            ++this.age;
            ++this.cooldown2;
        }
    }

    /**
     * Draws the actor at its pixel position minus the camera and then, only on screen states 15,
     * 31 and 260, steps its animation with advanceFrame. Types 5, 6 and 7 and actors with
     * drawFlags bit 4 are never drawn, though their animation still steps.
     */
    public final void drawSprite(Graphics g) {
        if (this.type != 5 && this.type != 6 && this.type != 7 && (this.drawFlags & 4) == 0) {
            if ((Sprite.typeFlags[this.type] & 4) == 0) {
                // Type 100 with negative recordId flickers after 150 ticks and is drawn only on even
                // ticks.
                if (this.type != 100 || this.recordId >= 0 || this.age <= 150 || GameCanvas.tick % 2 != 0) {
                    if (this.sprite.fadeImages != null && this.glowMode != 0 && player.action != 42 && chargeTicks != 4 && this.currentFrame == this.glowFrame && this.glowSteps != 0) {
                        // The tint's alpha is 255 divided by glowSteps and its colour white:
                        // glowSteps 5 gives alpha 51, or 0x33FFFFFF.
                        this.tint = 255 / this.glowSteps << 24 | 16777215;
                        // glowMode 1 counts down, so the alpha rises; any other nonzero value
                        // counts up until glowSteps passes glowMax.
                        if (this.glowMode == 1) {
                            --this.glowSteps;
                        } else {
                            ++this.glowSteps;
                        }
                    }

                    // With attrFlags 8192 the player is drawn with 1 in place of cooldown3 on even
                    // baseTime values.
                    if (this == player && (this.attrFlags & 8192) != 0 && cutsceneMode != 1 && baseTime % 2 == 0) {
                        this.sprite.draw(1, this.currentFrame, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY + 1, this.facingLeft, this.flippedV, g, this.glowMode, this.glowFrame, this.tint);
                    } else if ((this == player || this == companion) && baseTime <= 13 + GameCanvas.pageIndex && baseTime % 2 == 0 && (player.attrFlags & 8192) == 0) {
                        // blink: skip drawing on this frame
                        ;
                    } else {
                        this.sprite.draw(this.cooldown3, this.currentFrame, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY + 1, this.facingLeft, this.flippedV, g, this.glowMode, this.glowFrame, this.tint);
                    }

                    // Once the count passes its end (below 1 when counting down, above glowMax
                    // otherwise), glowMode and tint are cleared.
                    if (this.sprite.fadeImages != null && this.glowMode != 0) {
                        if (this.glowMode == 1) {
                            if (this.glowSteps < 1) {
                                this.glowMode = 0;
                                this.tint = 0;
                            }
                        } else if (this.glowSteps > this.glowMax) {
                            this.glowMode = 0;
                            this.tint = 0;
                        }
                    }
                }
            } else {
                if (this.sprite.fadeImages != null && this.glowMode != 0 && player.action != 42 && chargeTicks != 4 && this.currentFrame == this.glowFrame && this.glowSteps != 0) {
                    this.tint = 255 / this.glowSteps << 24 | 16777215;
                    if (this.glowMode == 1) {
                        --this.glowSteps;
                    } else {
                        ++this.glowSteps;
                    }
                }

                this.sprite.draw(this.cooldown3, this.currentFrame, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY + 1, this.facingLeft, this.flippedV, g, this.glowMode, this.glowFrame, this.tint);
                if (this.sprite.fadeImages != null && this.glowMode != 0) {
                    if (this.glowMode == 1) {
                        if (this.glowSteps < 1) {
                            this.glowMode = 0;
                            this.tint = 0;
                        }
                    } else if (this.glowSteps > this.glowMax) {
                        this.glowMode = 0;
                        this.tint = 0;
                    }
                }
            }
        }

        if (this == player && GameCanvas.waitingForKey) {
            // The waiting-for-key marker from sprite 35 cycles frames 7, 8 and 9, 50 pixels above
            // the player.
            GameCanvas.sprites[35].draw(this.cooldown3, 7 + renderCount++ % 3, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY - 50, false, this.flippedV, g, this.glowMode, this.glowFrame, this.tint);
        }

        if (GameCanvas.screenState == 15 || GameCanvas.screenState == 31 || GameCanvas.screenState == 260) {
            // chargeTicks 1 to 4 holds the animation of every actor except the player, companion,
            // dying enemies, effects, and at chargeTicks 3 any animation from 6 up; chargeTicks 5
            // holds all. Otherwise only a type 17 or 18 actor with energy and health both 1 stays
            // on its frame.
            if (chargeTicks != 0 && chargeTicks <= 4) {
                if (this == player || this == companion || this.dying || this.type == 22 || chargeTicks == 3 && this.currentAnim >= 6) {
                    this.advanceFrame();
                    return;
                }
                if (this == player || this.type == 22 && this.currentAnim == 10) {
                    this.advanceFrame();
                    return;
                }
            } else if (chargeTicks != 5) {
                if (this.energy != 1 || this.health != 1 || this.type < 17 || this.type > 18) {
                    this.advanceFrame();
                }
            }
        }
    }

    /**
     * player, partner in currentAnim 16 and hudButtons are drawn at fixed screen points, and leader
     * at previewActor's position. Other actors are drawn only for frames other than 5 to 7 and only
     * below pixel row 70.
     */
    public final void update() {

        if (this == player) {
            sprite.draw(0, currentFrame, 128, 114, facingLeft, flippedV, GameCanvas.graphics, 0, -1, 0);
        } else if (this == partner && currentAnim == 16) {
            sprite.draw(0, currentFrame, 162, 200, facingLeft, flippedV, GameCanvas.graphics, 0, -1, 0);
        } else if (this == hudButtons) {
            sprite.draw(0, currentFrame, 88, 204, facingLeft, flippedV, GameCanvas.graphics, 0, -1, 0);
        } else if (this == leader) {
            sprite.draw(0, currentFrame, previewActor.posX >> 8, previewActor.posY >> 8, facingLeft, flippedV, GameCanvas.graphics, 0, -1, 0);
        } else {
            if (currentFrame != 5 && currentFrame != 6 && currentFrame != 7 && posY >> 8 > 70) {
                sprite.draw(0, currentFrame, posX >> 8, posY >> 8, facingLeft, flippedV, GameCanvas.graphics, 0, -1, 0);
                System.out.println(posY >> 8);
            }

        }
        // Same timer step as advanceFrame, without freezing, the hold flag or the player tick
        // count.
        if (animTimer >= 0) {
            animTimer++;
        }
        if (animTimer < animLimit) {
            return;
        }
        animCount++;
        // At the frame count the frame wraps to 0 and animDone is set. hudButtons outside currentAnim
        // 16 instead holds at the count and stops here.
        if (animCount >= sprite.animLengths[currentAnim]) {
            if (!(this == hudButtons && currentAnim != 16)) {
                animCount = 0;
                animDone = true;
            }else{
                return;
            }

        }
        animTimer = 0;
        loadCurrentFrame();
    }

    /**
     * Moves the actor one tick. It adds gravity, sweeps the tiles the body box crosses and trims
     * moveX and moveY at solid tiles and slopes, checks carriers, zones and the player's grab
     * against other pool actors, and runs the hit passes between enemies and the player. Finally
     * it adds the move to the position and acceleration to velocity. Results land in attrFlags,
     * rebuilt each call, so callers read them right after.
     */
    private void moveAndCollide() {
        // rectBuffer and bounds are shared static buffers, and every getBounds call overwrites
        // them. Here kind 0 fills the body box in pixels, with indexes 0 and 2 as the x edges and
        // 1 and 3 as the y edges.
        getBounds(0, rectBuffer);
        // Gravity of 768 per tick (3 pixels) is added only while statusFlags bit 2 is set, no
        // acceleration drives velY, the box is real and velY is below 1792; a velY of 1500 becomes
        // 2268 and gets no more from this step.
        if (!GameCanvas.sceneActive && (actionFlags & 0x80) == 0 && (attrFlags & 1) == 0 && (statusFlags & 2) != 0 && rectBuffer[0] != rectBuffer[2] && rectBuffer[1] != rectBuffer[3] && accelY == 0 && player.currentAnim != 24 && (player.type != 0x15 || player.action != 14) && (player.attrFlags & 0x400) == 0 && (player.attrFlags & 0x800) == 0 && (type != 18 || bounceVel != 1) && velY < 1792) {
            velY += 768;
        }
        int xSide;
        int ySide;
        // xSide and ySide select the leading edge in rectBuffer: index 2 or 0 for x, and index 3
        // or 1 for y. Zero velocity counts as moving right or down.
        xSide = velX >= 0 ? 2 : 0;
        ySide = velY >= 0 ? 3 : 1;
        int moveX = 0;
        int moveY = 0;
        int hits[] = null;
        // Up to seven probed tile bytes, slot 5 for the tile at the feet and 6 for one 8 pixels
        // below; the tile kind is the low six bits and bit 0x80 flips slopes.
        byte tiles[] = new byte[7];
        // Contacts are recomputed every call; only the ceiling-hold bit 0x400 carries over.
        if ((attrFlags & 0x400) != 0) {
            attrFlags = 1024;
        } else {
            attrFlags = 0;
        }
        if (velX != 0) {
            moveX = velX;
        }
        if (velY != 0) {
            moveY = velY;
        }
        int savedY = posY;
        // For most non-player actors, posY is pulled to the box bottom (rectBuffer[3] pixels, in
        // 1/256 units) so the tile probes below start from the feet. savedY keeps the real value,
        // and posY = savedY below restores it before moveY is added; without that restore the actor would
        // jump to its box bottom every tick.
        if (rectBuffer[3] != posY >> 8 && type != 110 && type != 23 && this != player && type != 0x15) {
            posY = rectBuffer[3] << 8;
        }
        short nextBounds[] = new short[4];
        // A move of exactly one pixel widens the leading edge by one more pixel, so the tile
        // beyond the touching one is probed.
        if (moveX == 256) {
            nextBounds[0] = (short) (rectBuffer[0] + (moveX >> 8));
            nextBounds[1] = (short) (rectBuffer[1] + (moveY >> 8));
            nextBounds[2] = (short) (rectBuffer[2] + (moveX >> 8) + 1);
            nextBounds[3] = (short) (rectBuffer[3] + (moveY >> 8));
        } else if (moveX == -256) {
            nextBounds[0] = (short) ((rectBuffer[0] + (moveX >> 8)) - 1);
            nextBounds[1] = (short) (rectBuffer[1] + (moveY >> 8));
            nextBounds[2] = (short) (rectBuffer[2] + (moveX >> 8));
            nextBounds[3] = (short) (rectBuffer[3] + (moveY >> 8));
        } else {
            nextBounds[0] = (short) (rectBuffer[0] + (moveX >> 8));
            nextBounds[1] = (short) (rectBuffer[1] + (moveY >> 8));
            nextBounds[2] = (short) (rectBuffer[2] + (moveX >> 8));
            nextBounds[3] = (short) (rectBuffer[3] + (moveY >> 8));
        }
        // Tile collision runs only for moving actors whose type flag bit 1 or actionFlags 0x40
        // asks for it, and never under actionFlags 0x20 or 0x80 or for an empty box.
        if ((velY != 0 || velX != 0) && ((Sprite.typeFlags[type] & 1) != 0 || (actionFlags & 0x40) != 0) && (actionFlags & 0x20) == 0 && rectBuffer[0] != rectBuffer[2] && rectBuffer[1] != rectBuffer[3] && (actionFlags & 0x80) == 0) {
            int xEdgeShift = xSide >> 1;
            int yEdgeShift = ySide >> 1;
            // Leading and trailing pixel columns and rows inside the box: moving right, xEdgeShift
            // is 1, so leadX is right - 1 and trailX is left; moving left, leadX is left and
            // trailX is right - 1.
            int leadX = rectBuffer[xSide] - xEdgeShift;
            int leadY = rectBuffer[ySide] - yEdgeShift;
            int trailX = (rectBuffer[2 - xSide] - 1) + xEdgeShift;
            int trailY = (rectBuffer[4 - ySide] - 1) + yEdgeShift;
            short targetX = nextBounds[xSide];
            short targetY = nextBounds[ySide];
            // Tiles are 16 pixels, so a shift by 4 turns pixels into tile indexes: pixel 37 is
            // tile 2.
            int leadTileX = leadX >> 4;
            int trailTileX = trailX >> 4;
            int targetTileX = targetX >> 4;
            int leadTileY = leadY >> 4;
            int trailTileY = trailY >> 4;
            int targetTileY = targetY >> 4;
            // Step directions per axis: xSide 2 gives +1 and 0 gives -1, ySide 3 gives +1 and 1
            // gives -1.
            int stepX = xSide - 1;
            int stepY = ySide - 2;
            boolean sameRow = leadTileY == targetTileY;
            boolean sameColumn = leadTileX == targetTileX;
            // End indexes lie one tile past the target, making them exclusive bounds for the sweep
            // loops.
            int endTileX = targetTileX + stepX;
            int endTileY = targetTileY + stepY;
            // 150 ints hold 50 (x, y, tile) triples filled column by column; the inner loop stops
            // before the array would overflow.
            hits = new int[150];
            int endX = endTileX;
            int hitCount = 0;
            int columnLength = 0;
            // The sweep starts at the trailing column unless the move changes both tile row and
            // column, and each column starts at the trailing row unless the column does not
            // change. columnLength is the first column's row count, so an entry where hit %
            // (columnLength * 3) == 0 opens a column.
            int startTileX = sameRow ? trailTileX : sameColumn ? trailTileX : leadTileX;
            // gather the tiles swept by this move as (x, y, tile) triples
            for (int tileX = startTileX; tileX != endX; tileX += stepX) {
                int tileY = sameColumn ? leadTileY : trailTileY;
                int endY = endTileY;
                if (columnLength == 0) {
                    columnLength = Math.abs(tileY - endY);
                }
                for (; tileY != endY && hitCount < hits.length - 2; tileY += stepY) {
                    try {
                        hits[hitCount++] = tileX;
                        hits[hitCount++] = tileY;
                        hits[hitCount++] = GameCanvas.getTileValue(tileX, tileY);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            // Vertical-only move: the first solid tile (kind 10) cuts moveY so the edge stops just
            // clear of it. Falling with the bottom at 75 onto row 5 (pixels 80..95) gives 80 - 75
            // - 1 = 4 pixels; rising with the top at 70 under row 3 (48..63) gives -6, putting the
            // top at 64.
            if (velX == 0) {
                tiles[5] = (byte) GameCanvas.getTileAt(posX, posY);
                for (int hit = 0; hit < hitCount; hit += 3) {
                    if ((hits[hit + 2] & 0x3f) == 10) {
                        if (velY < 0 && tiles[5] != -1 && (tiles[5] & 0x3f) >= 7 && (tiles[5] & 0x3f) <= 9) {
                            attrFlags |= 0x100;
                            if (hit % (columnLength * 3) == 0) {
                                continue;
                            }
                        }
                        moveY = ((hits[hit + 1] << 4) - (rectBuffer[ySide] - (1 - (ySide >> 1)))) + ((1 - (ySide >> 1)) << 4) - 1;
                        moveY <<= 8;
                        if (ySide == 3) {
                            attrFlags |= 0x10;
                        } else {
                            attrFlags |= 0x20;
                        }
                        break;
                    }
                }
            } else if (velY == 0) {
                // Horizontal-only move: a column of tiles read at the destination x replaces
                // tiles, from a point 32 pixels below posY for speeds above 4096 (16 pixels per
                // tick) and 16 pixels below otherwise. The returned array must have at least seven
                // slots for the writes to 5 and 6.
                tiles[0] = -1;
                tiles[1] = -1;
                if (velX > 4096) {
                    tiles[2] = -1;
                    tiles = GameCanvas.getColumnTiles(posX + velX, posY + 0x2000, 5);
                } else {
                    tiles = GameCanvas.getColumnTiles(posX + velX, posY + 0x1000, 3);
                }
                tiles[5] = -1;
                tiles[5] = (byte) GameCanvas.getTileAt(posX, posY);
                tiles[6] = (byte) GameCanvas.getTileAt(posX, posY + 0x800);
                // tile kinds 7 to 9 are slopes: snap the height to the slope surface
                if (tiles[6] != -1 && (tiles[6] & 0x3f) >= 7 && (tiles[6] & 0x3f) <= 10 && tiles[5] == -1) {
                    int row = velX <= 4096 ? 1 : 2;
                    moveX = velX;
                    if ((tiles[row] & 0x3f) == 7) {
                        boolean flipped = (tiles[row] & 0x80) != 0;
                        // Kind 7 rises one pixel per pixel: on row top 96 at x offset 5 the
                        // surface is 96 + 5 - 1 = 100, and a flipped tile uses |5 - 16| = 11
                        // instead, giving 106. moveY is the distance from posY to that surface.
                        moveY = (((posY >> 8) / 16) * 16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16)) - 1) << 8;
                        moveY -= posY;
                        // 0x210 marks slope contact (0x200) and floor (0x10) together, and the
                        // slope bit also skips the velocity clamp further down.
                        attrFlags |= 0x210;
                    } else if ((tiles[row] & 0x3f) == 8) {
                        boolean flipped = (tiles[row] & 0x80) != 0;
                        // Kind 8 rises half as fast, the offset halved: x offset 6 gives 96 + 3 -
                        // 1 = 98.
                        moveY = (((posY >> 8) / 16) * 16 + Math.abs(((flipped ? -1 : 0) * 16 + (posX + moveX >> 8) % 16) / 2) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    } else if ((tiles[row] & 0x3f) == 9) {
                        boolean flipped = (tiles[row] & 0x80) != 0;
                        // Kind 9 is the upper half of that gentle slope: (16 + offset) / 2 makes
                        // offset 6 give 96 + 11 - 1 = 106.
                        moveY = (((posY >> 8) / 16) * 16 + (16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16))) / 2 - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    }
                    // The entry one step earlier in the column probes the next tile row, so the
                    // same formulas add 16 to the base row.
                    if ((tiles[row - 1] & 0x3f) == 7) {
                        boolean flipped = (tiles[row - 1] & 0x80) != 0;
                        moveY = ((((posY >> 8) / 16 + 1) * 16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16))) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    } else if ((tiles[row - 1] & 0x3f) == 8) {
                        boolean flipped = (tiles[row - 1] & 0x80) != 0;
                        moveY = ((((posY >> 8) / 16 + 1) * 16 + Math.abs((((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16)) / 2)) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    } else if ((tiles[row - 1] & 0x3f) == 9) {
                        boolean flipped = (tiles[row - 1] & 0x80) != 0;
                        moveY = ((((posY >> 8) / 16 + 1) * 16 + (16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16))) / 2) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    }
                } else if (tiles[5] != -1 && (tiles[5] & 0x3f) >= 7 && (tiles[5] & 0x3f) <= 9) {
                    attrFlags |= 0x100;
                    for (int index = 0; index < 5; index++) {
                        if ((tiles[index] & 0x3f) == 7) {
                            boolean flipped = (tiles[index] & 0x80) != 0;
                            moveX = velX;
                            moveY = (((posY >> 8) / 16 + ((velX <= 4096 ? 1 : 2) - index)) * 16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16)) - 1) << 8;
                            moveY -= posY;
                            attrFlags |= 0x210;
                            break;
                        }
                        if ((tiles[index] & 0x3f) == 8) {
                            boolean flipped = (tiles[index] & 0x80) != 0;
                            moveX = velX;
                            moveY = (((posY >> 8) / 16 + ((velX <= 4096 ? 1 : 2) - index)) * 16 + Math.abs((((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16)) / 2) - 1) << 8;
                            moveY -= posY;
                            attrFlags |= 0x210;
                            break;
                        }
                        if ((tiles[index] & 0x3f) == 9) {
                            boolean flipped = (tiles[index] & 0x80) != 0;
                            moveX = velX;
                            moveY = (((posY >> 8) / 16 + ((velX <= 4096 ? 1 : 2) - index)) * 16 + (16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16))) / 2 - 1) << 8;
                            moveY -= posY;
                            attrFlags |= 0x210;
                            break;
                        }
                    }

                    // No slope piece found: a solid tile with a free entry after it becomes a step
                    // to stand on; at the last entry the actor drops to the next row when walking
                    // down the slope, which holds when the slope's flip bit differs from moving
                    // right.
                    if ((attrFlags & 0x200) == 0) {
                        for (int index = 0; index < 5; index++) {
                            if (index < 3 && tiles[index + 1] == -1 && (tiles[index] & 0x3f) == 10) {
                                moveX = velX;
                                moveY = (((posY >> 8) / 16 + ((velX <= 4096 ? 1 : 2) - index)) * 16 - 1) << 8;
                                moveY -= posY;
                                attrFlags |= 0x110;
                                break;
                            }
                            if (index == 4) {
                                boolean slopeFlipped = (tiles[5] & 0x80) != 0;
                                boolean descending = slopeFlipped ^ (velX > 0);
                                moveX = velX;
                                if (descending) {
                                    moveY = (((posY >> 8) / 16 + 1) * 16) << 8;
                                    moveY -= posY;
                                }
                            }
                        }

                    }
                }
                // No floor or slope contact: the first solid tile stops the horizontal move.
                // Moving right with the right edge at 90 into column 6 (96..111) gives 96 - 90 - 1
                // = 5 pixels and bit 4; moving left with the left edge at 70 into column 3 gives
                // -5 and bit 8.
                if ((attrFlags & 0x10) == 0 && (attrFlags & 0x100) == 0) {
                    for (int hit = 0; hit < hitCount; hit += 3) {
                        if ((hits[hit + 2] & 0x3f) == 10) {
                            moveX = ((hits[hit] << 4) - (rectBuffer[xSide] - (1 - (xSide >> 1)))) + ((1 - (xSide >> 1)) << 4) - (xSide >> 1);
                            moveX <<= 8;
                            if (xSide == 0) {
                                attrFlags |= 8;
                            } else {
                                attrFlags |= 4;
                            }
                            break;
                        }
                    }

                }
            } else if ((hits[((columnLength - 1) * 3) + 2] & 0x3f) == 10 && ((((6 * columnLength) - 3 < hitCount && (hits[((6 * columnLength) - 3) + 2] & 0x3f) == 10) || (6 * columnLength) - 3 > hitCount) && (((9 * columnLength) - 3 < hitCount && (hits[((9 * columnLength) - 3) + 2] & 0x3f) == 10) || (9 * columnLength) - 3 > hitCount) && (((12 * columnLength) - 3 < hitCount && (hits[((12 * columnLength) - 3) + 2] & 0x3f) == 10) || (12 * columnLength) - 3 > hitCount))) {
                for (int hit = 0; hit < hitCount; hit += 3) {
                    if ((hits[hit + 2] & 0x3f) == 10) {
                        // Every solid tile sets the vertical stop once, guarded by bits 0x30; a
                        // solid tile that is not the last of its column and lies past the first
                        // column also stops x and sets a wall bit.
                        if ((hit + 3) % (columnLength * 3) == 0) {
                            if ((attrFlags & 0x30) == 0) {
                                moveY = ((hits[hit + 1] << 4) - (rectBuffer[ySide] - (1 - (ySide >> 1)))) + ((1 - (ySide >> 1)) << 4) - (ySide >> 1);
                                moveY <<= 8;
                                if (velY >= 0) {
                                    attrFlags |= 0x10;
                                } else {
                                    attrFlags |= 0x20;
                                }
                            }
                        } else {
                            if ((attrFlags & 0x30) == 0) {
                                moveY = ((hits[hit + 1] << 4) - (rectBuffer[ySide] - (1 - (ySide >> 1)))) + ((1 - (ySide >> 1)) << 4) - (ySide >> 1);
                                moveY <<= 8;
                                if (velY >= 0) {
                                    attrFlags |= 0x10;
                                } else {
                                    attrFlags |= 0x20;
                                }
                            }
                            if (hit > columnLength * 3) {
                                moveX = ((hits[hit] << 4) - (rectBuffer[xSide] - (1 - (xSide >> 1)))) + ((1 - (xSide >> 1)) << 4) - (xSide >> 1);
                                moveX <<= 8;
                                if (xSide == 0) {
                                    attrFlags |= 8;
                                } else {
                                    attrFlags |= 4;
                                }
                                break;
                            }
                        }
                    }
                }

                // After a floor contact the horizontal move is scaled to the part of the tick the
                // vertical move used, kept only if smaller: velY 1024, moveY 512 and velX 600 give
                // (512 << 8) / 1024 = 128, then 128 * 600 >> 8 = 300.
                if ((attrFlags & 0x10) != 0) {
                    int slideX;
                    if (Math.abs(slideX = ((moveY << 8) / velY) * velX >> 8) < Math.abs(moveX)) {
                        moveX = slideX;
                    }
                }
            } else {
                // General diagonal case: the first solid tile decides. If it opens a column, the
                // hit counts as a wall, with a floor or ceiling stop as well when the previous
                // entry is solid.
                boolean found = false;
                tiles[5] = (byte) GameCanvas.getTileAt(posX, posY);
                for (int hit = 0; hit < hitCount; hit += 3) {
                    if (velY < 0 && tiles[5] != -1 && (tiles[5] & 0x3f) >= 7 && (tiles[5] & 0x3f) <= 9) {
                        attrFlags |= 0x100;
                        if (hit % (columnLength * 3) == 0) {
                            continue;
                        }
                    }
                    if ((hits[hit + 2] & 0x3f) != 10) {
                        continue;
                    }
                    if (hit % (columnLength * 3) == 0) {
                        for (int row = 0; row < columnLength; row++) {
                            if ((hits[hit + (row * 3) + 2] & 0x3f) != 10) {
                                continue;
                            }
                            found = true;
                            break;
                        }

                        if (found) {
                            moveX = ((hits[hit] << 4) - (rectBuffer[xSide] - (1 - (xSide >> 1)))) + ((1 - (xSide >> 1)) << 4) - (xSide >> 1);
                            moveX <<= 8;
                            if (xSide == 0) {
                                attrFlags |= 8;
                            } else {
                                attrFlags |= 4;
                            }
                            if (hit + 2 - 3 > 0 && (hits[(hit + 2) - 3] & 0x3f) == 10) {
                                moveY = ((hits[(hit + 1) - 3] << 4) - (rectBuffer[ySide] - (1 - (ySide >> 1)))) + ((1 - (ySide >> 1)) << 4) - (ySide >> 1);
                                moveY <<= 8;
                                if (velY >= 0) {
                                    attrFlags |= 0x10;
                                } else {
                                    attrFlags |= 0x20;
                                }
                            }
                            break;
                        }
                    }
                    if (!found) {
                        moveX = ((hits[hit] << 4) - (rectBuffer[xSide] - (1 - (xSide >> 1)))) + ((1 - (xSide >> 1)) << 4) - (xSide >> 1);
                        moveY = ((hits[hit + 1] << 4) - (rectBuffer[ySide] - (1 - (ySide >> 1)))) + ((1 - (ySide >> 1)) << 4) - (ySide >> 1);
                        moveX <<= 8;
                        moveY <<= 8;
                        int timeX;
                        int timeY;
                        // With the tile off both axes, the times to reach its x and y faces are
                        // compared in 1/256 ticks with a margin of 8 units: moveX 1024 with velX
                        // 2048 gives ((1024 + 8) << 8) / 2048 = 129.
                        if (moveX != 0 && moveY != 0) {
                            timeX = Math.abs(((moveX + (stepX * 8)) << 8) / velX);
                            timeY = Math.abs(((moveY + (stepY * 8)) << 8) / velY);
                            // A face that lies behind the motion on x means that axis is already
                            // past the corner; the tile at the y contact point then decides
                            // between moving freely and stopping on y.
                            if ((moveX > 0 && velX < 0) || (moveX < 0 && velX > 0)) {
                                int reachX = (timeY * velX) >> 8;
                                tiles[0] = (byte) GameCanvas.getTileAt(posX + reachX, (posY + moveY) + 8);
                                if ((tiles[0] & 0x3f) == -1 || (tiles[0] & 0x3f) > 10) {
                                    moveX = velX;
                                    moveY = velY;
                                } else {
                                    moveX = reachX;
                                    if (velY >= 0) {
                                        attrFlags |= 0x10;
                                    } else {
                                        attrFlags |= 0x20;
                                    }
                                }
                                break;
                            }
                            // The same test for a y face behind the motion: the tile at the x
                            // contact point decides between moving freely and a wall stop.
                            if ((moveY > 0 && velY < 0) || (moveY < 0 && velY > 0)) {
                                int reachY = (timeX * velY) >> 8;
                                tiles[0] = (byte) GameCanvas.getTileAt((posX + moveX) + 8, posY + reachY);
                                if ((tiles[0] & 0x3f) == -1 || (tiles[0] & 0x3f) > 10) {
                                    moveX = velX;
                                    moveY = velY;
                                } else {
                                    moveY = velY;
                                    if (xSide == 0) {
                                        attrFlags |= 8;
                                    } else {
                                        attrFlags |= 4;
                                    }
                                }
                                break;
                            }
                            // When timeX is at least timeY, x is cut to the travel made in timeY
                            // minus 8 pixels (0x800) in the step direction and a wall bit is set,
                            // unless the tile's column is at or beyond the column reached, in
                            // which case only moveY becomes velY.
                            if (timeX >= timeY) {
                                int reachX = (timeY * velX) >> 8;
                                if (!(velX > 0 && hits[hit] >= ((posX + reachX) >> 8) / 16)) {
                                    if (!(velX < 0 && hits[hit] <= ((posX + reachX) >> 8) / 16)) {
                                        moveX = reachX - (stepX * 0x800);
                                    } else {
                                        moveY = velY;
                                    }
                                } else {
                                    moveY = velY;
                                }
                                if (xSide == 0) {
                                    attrFlags |= 8;
                                } else {
                                    attrFlags |= 4;
                                }
                                break;
                            }
                            // The mirror case: moveY is cut to the travel made in timeX minus 8
                            // pixels, or moveX keeps full velocity, and a floor or ceiling bit is
                            // set.
                            int reachY = (timeX * velY) >> 8;
                            if (!(velY > 0 && hits[hit + 1] >= ((posY + reachY) >> 8) / 16)) {
                                if (!(velY < 0 && hits[hit + 1] <= ((posY + reachY) >> 8) / 16)) {
                                    moveY = reachY - (stepY * 0x800);
                                } else {
                                    moveX = velX;
                                }
                            } else {
                                moveX = velX;
                            }
                            if (velY >= 0) {
                                attrFlags |= 0x10;
                            } else {
                                attrFlags |= 0x20;
                            }
                            break;
                        }
                        // Already flush on x: a hit within the body's height in rows of its column
                        // is a wall, anything further down the column a floor or ceiling. A
                        // 30-pixel body covers (30 / 16 + 1) * 3 = 6 entries, the first two
                        // triples.
                        if (moveX == 0) {
                            if (hit % (columnLength * 3) <= ((((rectBuffer[3] - rectBuffer[1]) / 16) + 1) * 3)) {
                                moveX = 0;
                                moveY = velY;
                                if (xSide == 0) {
                                    attrFlags |= 8;
                                } else {
                                    attrFlags |= 4;
                                }
                            } else {
                                moveX = velX;
                                if (velY >= 0) {
                                    attrFlags |= 0x10;
                                } else {
                                    attrFlags |= 0x20;
                                }
                            }
                            break;
                        }
                        if (moveY == 0) {
                            moveX = velX;
                            if (velY >= 0) {
                                attrFlags |= 0x10;
                            } else {
                                attrFlags |= 0x20;
                            }
                        }
                        break;
                    }
                }

            }
            // Off slopes the resolved move never exceeds the velocity in its direction, so the
            // sweep can only shorten a move.
            if ((attrFlags & 0x200) == 0 && (attrFlags & 0x100) == 0) {
                if (velX > 0) {
                    if (moveX > velX) {
                        moveX = velX;
                    }
                } else if (moveX < velX) {
                    moveX = velX;
                }
                if (velY > 0) {
                    if (moveY > velY) {
                        moveY = velY;
                    }
                } else if (moveY < velY) {
                    moveY = velY;
                }
                // After a floor contact the tile at the new feet and the one a pixel below are
                // checked again, so a landing on a slope takes the slope height.
                if ((attrFlags & 0x10) != 0) {
                    tiles[0] = (byte) GameCanvas.getTileAt(posX + moveX, (posY + moveY) + 256);
                    tiles[1] = (byte) GameCanvas.getTileAt(posX + moveX, posY + moveY);
                    if ((tiles[1] & 0x3f) == 7) {
                        boolean flipped = (tiles[1] & 0x80) != 0;
                        moveY = (((posY + moveY >> 8) / 16) * 16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16)) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    } else if ((tiles[1] & 0x3f) == 8) {
                        boolean flipped = (tiles[1] & 0x80) != 0;
                        moveY = (((posY + moveY >> 8) / 16) * 16 + Math.abs((((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16)) / 2) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    } else if ((tiles[1] & 0x3f) == 9) {
                        boolean flipped = (tiles[1] & 0x80) != 0;
                        moveY = (((posY + moveY >> 8) / 16) * 16 + (16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16))) / 2 - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    } else if ((tiles[0] & 0x3f) == 7) {
                        boolean flipped = (tiles[0] & 0x80) != 0;
                        moveY = ((((posY + moveY >> 8) / 16 + 1) * 16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16))) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    } else if ((tiles[0] & 0x3f) == 8) {
                        boolean flipped = (tiles[0] & 0x80) != 0;
                        moveY = ((((posY + moveY >> 8) / 16 + 1) * 16 + Math.abs((((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16)) / 2)) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    } else if ((tiles[0] & 0x3f) == 9) {
                        boolean flipped = (tiles[0] & 0x80) != 0;
                        moveY = ((((posY + moveY >> 8) / 16 + 1) * 16 + (16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16))) / 2) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    }
                }
            }
        }
        // nextBounds is rebuilt from the resolved move for the actor checks below.
        nextBounds[0] = (short) (rectBuffer[0] + (moveX >> 8));
        nextBounds[1] = (short) (rectBuffer[1] + (moveY >> 8));
        nextBounds[2] = (short) (rectBuffer[2] + (moveX >> 8));
        nextBounds[3] = (short) (rectBuffer[3] + (moveY >> 8));
        // Walk the GameCanvas entity list from activeHead through nextShell until a negative index. next
        // is read first so that every continue can advance the walk.
        if (rectBuffer[0] != rectBuffer[2] && rectBuffer[1] != rectBuffer[3] && (actionFlags & 1) == 0 && (Sprite.typeFlags[type] & 1) != 0) {
            int index = GameCanvas.activeHead;
            while (index >= 0) {
                short next = GameCanvas.nextShell[index];
                Actor2 actor;
                if ((actor = GameCanvas.actorPool[index]) != this && (actor.actionFlags & 1) == 0) {
                    // Types 8 and 29, and type 26 in currentAnim 0 to 5, carry other actors. These
                    // platform types never land on each other.
                    if (actor.type == 8 || actor.type == 29 || (actor.type == 26 && actor.currentAnim >= 0 && actor.currentAnim <= 5)) {
                        if (type == 8 || type == 26 || type == 29) {
                            index = next;
                            continue;
                        }
                        // A carrier only catches actors moving down or standing; bounds now holds
                        // the carrier's body box, filled by overlapsRect.
                        if (actor.overlapsRect(nextBounds) && velY >= 0) {
                            if (this == player && player.action == 14 && velY == 0 || velY == 768) {
                                index = next;
                                continue;
                            }
                            // Only feet at or above the carrier top plus one pixel land, and moveY
                            // puts them exactly there: a carrier top at pixel 100 and posY 25000
                            // give 25856 - 25000 = 856.
                            if ((posY <= ((bounds[1] + 1) << 8))) {
                                moveY = ((bounds[1] + 1) << 8) - posY;
                                // A standing actor lands only while its box, after moveX, still
                                // spans the carrier horizontally.
                                if (velY == 0) {
                                    if ((rectBuffer[2] << 8) + moveX >= bounds[0] << 8 && (rectBuffer[0] << 8) + moveX <= bounds[2] << 8) {
                                        if (actor.type == 26 && actor.currentAnim != 5) {
                                            // 0x91 sets carried (0x80), floor (0x10) and resting
                                            // (1). 0x8000 adds a type 26 platform, whose params[0]
                                            // goes to bounceVel and slot to platformSlot for
                                            // updateMovement; 0x10000 marks a lift, whose record
                                            // id goes to stageIndex for updateLift.
                                            attrFlags |= 0x8091;
                                            bounceVel = actor.params[0];
                                            actor.lastX = actor.posX;
                                            platformSlot = actor.slot;
                                        } else if (actor.type == 29 && (attrFlags & 0x10000) == 0) {
                                            attrFlags |= 0x10091;
                                            stageIndex = actor.recordId;
                                        } else {
                                            attrFlags |= 0x91;
                                        }
                                    }
                                } else {
                                    // A falling actor cut short on the carrier has its horizontal
                                    // move scaled by moveY / velY, the same part of the tick.
                                    if ((attrFlags & 0xc) == 0) {
                                        moveX = (velX * moveY) / velY;
                                    } else if (Math.abs(moveX) > Math.abs((velX * moveY) / velY)) {
                                        moveX = (velX * moveY) / velY;
                                    }
                                    if (actor.type == 26 && actor.currentAnim != 5) {
                                        attrFlags |= 0x8091;
                                        bounceVel = actor.params[0];
                                        actor.lastX = actor.posX;
                                        platformSlot = actor.slot;
                                    } else if (actor.type == 29 && (attrFlags & 0x10000) == 0) {
                                        attrFlags |= 0x10091;
                                        stageIndex = actor.recordId;
                                    } else {
                                        attrFlags |= 0x91;
                                    }
                                }
                            }
                        }
                    }
                    // Inside a type 31 zone in animation 5, or below its box, the player gets bit
                    // 0x800. While not rising and outside form 2, the box middle plus 4 pixels is
                    // pulled to the zone top, limited to velY when falling: top 200 and a box from
                    // 170 to 190 give 200 - 184 = 16 pixels.
                    if (actor.type == 31 && actor.currentAnim == 5 && this == player && (attrFlags & 0x80) == 0) {
                        actor.getBounds(2, bounds);
                        if (GameCanvas.rectsOverlap(bounds, nextBounds) || ((posY > (bounds[3] << 8)) && (attrFlags & 0x800) == 0)) {
                            attrFlags |= 0x800;
                            if (velY >= 0) {
                                if (posY <= bounds[1] << 8) {
                                    attrFlags |= 0x1000;
                                }
                                if (this == player && cutsceneMode != 2) {
                                    moveY = (bounds[1] - (rectBuffer[1] + (rectBuffer[3] - rectBuffer[1] + 8 >> 1))) << 8;
                                    if (velY > 0) {
                                        if (moveY > velY) {
                                            moveY = velY;
                                        } else {
                                            attrFlags |= 0x10;
                                        }
                                    }
                                }
                            } else if (nextBounds[1] <= bounds[1] && posY > bounds[1] << 8 && this == player && cutsceneMode == 2) {
                                moveY = bounds[1] - rectBuffer[1] << 8;
                                attrFlags |= 0x20;
                            }
                            index = next;
                            continue;
                        }
                    }
                    // A type 31 zone in animation 6, its top raised 10 pixels, sets 0x2000 while
                    // both the current and the next body box touch it.
                    if (actor.type == 31 && actor.currentAnim == 6 && this == player && chargeTicks == 0) {
                        actor.getBounds(2, bounds);
                        bounds[1] -= 10;
                        if (GameCanvas.rectsOverlap(bounds, nextBounds) && GameCanvas.rectsOverlap(rectBuffer, bounds)) {
                            attrFlags |= 0x2000;
                        }
                    }
                    // A type 23 actor in animation 7 hurts the player on contact with params[1] as
                    // a type 3 hit, which ignores armor.
                    if (actor.type == 23 && actor.currentAnim == 7 && this == player && cutsceneMode != 1 && chargeTicks == 0) {
                        actor.getBounds(1, bounds);
                        if (GameCanvas.rectsOverlap(bounds, nextBounds) && GameCanvas.rectsOverlap(rectBuffer, bounds)) {
                            attrFlags |= 0x2000;
                            // player.takePlayerDamage runs only when GameCanvas.pageIndex is 0. It
                            // is forced to 0 once baseTime exceeds 13 + pageIndex.
                            if (baseTime > 13 + GameCanvas.pageIndex) {
                                GameCanvas.pageIndex = 0;
                            }
                            if (GameCanvas.pageIndex == 0) {
                                player.takePlayerDamage(actor.params[1], 3);
                            }
                        }
                    }
                    // Type 25 hurts with params[0] as a type 3 hit, unless the player's action is
                    // 33, 42 or 19.
                    if (actor.type == 25 && this == player && cutsceneMode != 1 && chargeTicks == 0) {
                        actor.getBounds(1, bounds);
                        if (GameCanvas.rectsOverlap(bounds, nextBounds) && player.action != 33 && player.action != 42 && player.action != 19) {
                            attrFlags |= 0x2000;
                            player.takePlayerDamage(actor.params[0], 3);
                        }
                    }
                    // An actor whose recordFlags entry has bit 0x80 acts as a side wall. For
                    // example, with the right edge at 30 and bounds[0] at 35, moving right gives
                    // moveX = 6 pixels, capped at velX, and 4 is set only when the cap does not
                    // apply.
                    if (actor.recordId >= 0 && (GameCanvas.recordFlags[actor.recordId] & 0x80) != 0 && actor.overlapsRect(nextBounds)) {
                        if (rectBuffer[2] <= bounds[0] + 1 && velX > 0) {
                            moveX = bounds[0] + 1 - rectBuffer[2] << 8;
                            if (moveX > velX) {
                                moveX = velX;
                            } else {
                                attrFlags |= 4;
                            }
                        } else if (rectBuffer[0] >= bounds[2] - 1 && velX < 0) {
                            moveX = bounds[2] - 1 - rectBuffer[0] << 8;
                            if (moveX < velX) {
                                moveX = velX;
                            } else {
                                attrFlags |= 8;
                            }
                        }
                        // In form 2 the player rising into such an actor from below stops at its
                        // bottom edge with the ceiling bit.
                        if (this == player && cutsceneMode == 2 && (attrFlags & 8) == 0 && nextBounds[1] <= bounds[3] && posY > bounds[3] << 8 && velY < 0 && rectBuffer[1] >= bounds[3]) {
                            moveY = bounds[3] - rectBuffer[1] << 8;
                            attrFlags |= 0x20;
                        }
                    }
                    // Player grab: in animation 27 the player snaps onto a hittable enemy of types
                    // 9 to 18, switches to action 31 and puts the enemy into its dying action;
                    // while the player then plays animation 24, the enemy spawns hit numbers.
                    if (actor.type >= 9 && actor.type <= 18 && actor.action != 98 && actor.action != 97 && actor.action != 7 && actor.action != 0 && (actor.drawFlags & 2) == 0
                            && this == player && currentAnim == 27 && (flags & 0x40) == 0 && actor.overlapsRect(nextBounds)) {
                        lastX = actor.posX;
                        lastY = actor.posY;
                        player.posX = actor.posX;
                        player.posY = actor.posY;
                        moveX = 0;
                        moveY = 0;
                        // savedY is updated too, so the later posY = savedY keeps the snapped y.
                        savedY = player.posY;
                        player.setAction(31);
                        GameCanvas.startPulse();
                        // (bounds[3] + bounds[1]) << 7 is the box's middle y in 1/256 units. For example, 100
                        // and 120 give 28160, which is 110 << 8.
                        lastEffect = spawn(22, 6, actor.posX, bounds[3] + bounds[1] << 7, false);
                        if (actor.type >= 17 && actor.type <= 18) {
                            actor.loadAction(48);
                            actor.dying = true;
                        } else {
                            if (actor.type <= 9) {
                                actor.loadAction(33);
                            } else if (actor.type == 15) {
                                actor.loadAction(37);
                            } else {
                                actor.loadAction(34);
                            }
                            actor.dying = true;
                        }
                    }
                    index = next;
                    continue;
                }
                index = next;
            }
        }
        if ((((type >= 9) & (type <= 18)) & (action != 0) & (player.action != 33) & (player.action != 42) & (player.action != 19)) != false) {
            if (action == 98 || action == 6 || action == 97 || action == 6 || action == 7) {
                getBounds(1, rectBuffer);
                if (player.overlapsRect(rectBuffer) && baseTime > 13 + GameCanvas.pageIndex) {
                    if (posX > player.posX) {
                        player.facingLeft = false;
                    } else {
                        player.facingLeft = true;
                    }
                    GameCanvas.pageIndex = 0;
                    player.takePlayerDamage(damage, 0);
                    if (type >= 9 && type <= 14) {
                        attacking = true;
                    }
                    if (action == 98 && type == 16) {
                        loadAction(31);
                    }
                }
            }
        } else if ((type == 23) & (currentAnim != 7)) {
            getBounds(1, rectBuffer);
            if ((player.overlapsRect(rectBuffer)) & (baseTime > 13) & ((player.action != 33) & (player.action != 42) & (player.action != 19))) {
                player.takePlayerDamage(params[1], 0);
            }
        } else if ((type != 24) & (type != 26)) {
            // Attacker pass, using the kind 1 box now in rectBuffer. A zero-width box attacks
            // nothing unless the type is 22 or chargeTicks is 3.
            if (((((this == companion) | (this == leader)) & (action == 1)) | ((type == 22) & (currentAnim == 9)) | (this == player)) != false) {
                getBounds(1, rectBuffer);
                if (rectBuffer[0] != rectBuffer[2] || type == 22 || chargeTicks == 3) {
                    int index = GameCanvas.activeHead;
                    while (index >= 0) {
                        short next = GameCanvas.nextShell[index];
                        Actor2 actor = GameCanvas.actorPool[index];
                        index = next;
                        if ((actor.drawFlags & 2) != 0) {
                            continue;
                        }
                        if (actor.type >= 9 && actor.type <= 18 && (actor.flags & 0x40) == 0 && actor.action != 98 && actor.action != 97 && actor.action != 7) {
                            boolean hitNow;
                            if (actor.health > 0 && ((hitNow = actor.overlapsRect(rectBuffer)) || actor.locked)) {
                                if (hitNow && this == player && cutsceneMode == 0) {
                                    actor.locked = true;
                                }
                                if (bounds[0] != bounds[2] || actor.locked) {
                                    if (this == companion || this == leader || type == 22 || this == player) {
                                        try {
                                            // lastHitAttack holds the attackId of the last hit, so
                                            // one stage hits an enemy once. Locked enemies bypass
                                            // this check.
                                            if (actor.lastHitAttack != attackId && chargeTicks == 0 || actor.locked && chargeTicks == 0 || actor.locked && chargeTicks == 3 && player.animDone) {
                                                chained = true;
                                                if (actor.locked && chargeTicks == 0) {
                                                    if (attackId == 18) {
                                                        actor.takeDamage(540, 1);
                                                    } else {
                                                        actor.takeDamage(340, 1);
                                                    }
                                                } else if (chargeTicks == 3) {
                                                    actor.locked = !actor.locked;
                                                    actor.takeDamage(0, 1);
                                                } else {
                                                    int hitDamage = player.damage;
                                                    if (attackId == 5) {
                                                        hitDamage = 90;
                                                    } else if (attackId == 6) {
                                                        hitDamage = 44;
                                                    }
                                                    actor.takeDamage(hitDamage, 0);
                                                }
                                                // comboHits rises by one per hit except in stages
                                                // 17 and 18, and comboTimer is reset to 30 on each
                                                // hit.
                                                if ((attackId != 17) & (attackId != 18)) {
                                                    comboHits++;
                                                }
                                                comboTimer = 30;
                                                if (comboHits > 1) {
                                                    // The text is 10 pixels per digit; for example, 12
                                                    // is 20 pixels wide. Its x is the camera plus
                                                    // comboLabelX minus that width, shifted into 1/256
                                                    // units.
                                                    int textWidth = String.valueOf(comboHits).length() * 10;
                                                    int textX = GameCanvas.cameraX + comboLabelX - textWidth << 8;
                                                    int textY = ((GameCanvas.cameraY + comboLabelY) - 35) << 8;
                                                    // comboLabel is created only once, so later counts do
                                                    // not move it. comboCounter is created on the first hit
                                                    // and only updated afterwards.
                                                    if (comboLabel == null) {
                                                        comboLabel = spawn(22, 0, textX, textY, false);
                                                    }
                                                }
                                                if (comboCounter == null) {
                                                    comboCounter = Effects.spawnEffect(comboHits, 3, 0, 0, 0, 0, false, false, false, false);
                                                } else {
                                                    comboCounter.setCount(comboHits);
                                                }
                                            }
                                        } catch (Exception exception) {
                                            ErrorLog.log(exception);
                                        }
                                    } else {
                                        actor.takeDamage(bonus + damage, 1);
                                    }
                                }
                                actor.lastHitAttack = attackId;
                            }
                            continue;
                        }
                        if (actor.type == 23) {
                            if (actor.overlapsRect(rectBuffer)) {
                                if (actor.currentAnim >= 1 && actor.currentAnim <= 3) {
                                    // Types 23 in currentAnim 1 to 3 and type 24 alternate on
                                    // successive hits, with bounceVel serving as the toggle.
                                    if (actor.bounceVel == 0) {
                                        actor.bounceVel++;
                                        actor.child = spawn(23, 5, actor.posX, actor.posY, false);
                                        continue;
                                    }
                                    actor.setAnimationReset(4, true);
                                    actor.bounceVel = 0;
                                    continue;
                                }
                                if (actor.currentAnim == 13) {
                                    actor.setAnimationReset(12, true);
                                    lastEffect = spawn(22, 6, actor.posX, bounds[3] + bounds[1] << 7, false);
                                    lastEffect.setAnimationReset(6, true);
                                }
                            }
                            continue;
                        }
                        if (actor.type == 24) {
                            if (actor.overlapsRect(rectBuffer)) {
                                if (actor.bounceVel == 0) {
                                    actor.bounceVel++;
                                    actor.setAnimationReset(5, true);
                                } else {
                                    actor.setAnimationReset(6, true);
                                    actor.bounceVel = 0;
                                }
                                lastEffect = spawn(22, 6, actor.posX, bounds[3] + bounds[1] << 7, false);
                                lastEffect.setAnimationReset(6, true);
                            }
                            continue;
                        }
                        if (actor.type == 27) {
                            if (actor.overlapsRect(rectBuffer)) {
                                if (actor.currentAnim == 0) {
                                    actor.setAnimationReset(1, true);
                                }
                                actor.spawnSwarm(actor.params[0]);
                                lastEffect = spawn(22, 6, actor.posX, bounds[3] + bounds[1] << 7, false);
                                lastEffect.setAnimationReset(6, true);
                            }
                            continue;
                        }
                        if (actor.type == 28 && actor.overlapsRect(rectBuffer)) {
                            if (actor.currentAnim == 1) {
                                actor.setAnimationReset(3, true);
                            } else if (actor.currentAnim == 4) {
                                actor.setAnimationReset(6, true);
                            }
                        }
                    }

                }
            }
        } else {
            getBounds(1, rectBuffer);
            if ((player.overlapsRect(rectBuffer)) & (baseTime > 13) & ((player.action != 33) & (player.action != 42) & (player.action != 19))) {
                if (type == 26) {
                    player.takePlayerDamage(params[1], 2);
                } else {
                    player.takePlayerDamage(params[0], 0);
                }
            }
        }
        // The hit checks above refilled rectBuffer with the kind 1 box. Reload the body box before
        // the final tile probes, which read its edges.
        getBounds(0, rectBuffer);
        if ((((this == player) & ((attrFlags & 0x400) != 0))) != false) {
            tiles[0] = (byte) GameCanvas.getTileAt((rectBuffer[0] << 8) + moveX, posY - 256);
            tiles[1] = (byte) GameCanvas.getTileAt((rectBuffer[2] << 8) + moveX, posY - 256);
            if (!facingLeft && (tiles[1] & 0x3f) != 10) {
                moveX = ((rectBuffer[2] + (moveX >> 8)) / 16 * 16 - rectBuffer[2]) << 8;
            } else if (facingLeft && (tiles[0] & 0x3f) != 10) {
                moveX = (((rectBuffer[0] + (moveX >> 8)) / 16 + 1) * 16 - rectBuffer[0]) << 8;
            }
        }
        if ((actionFlags & 0x20) == 0) {
            if (type >= 9 && type <= 18 && (action == 98 || action == 97)) {
                if ((attrFlags & 8) != 0 && (moveX >> 8) > 0) {
                    return;
                }
                if ((attrFlags & 4) != 0 && (moveX >> 8) < 0) {
                    return;
                }
                if ((attrFlags & 0x20) != 0 && (moveY >> 8) > 0) {
                    return;
                }
                if ((attrFlags & 0x10) != 0 && (moveY >> 8) < 0) {
                    return;
                }
            }
            posX += moveX;
            posY = savedY;
            posY += moveY;
            velX += accelX;
            velY += accelY;
            // velY is capped at 7936 (31 pixels per tick). The player marks playerFlags 4 when it
            // reaches the cap.
            if (velY > 7936) {
                velY = 7936;
                if (this == player) {
                    playerFlags |= 4;
                }
            }
        }
        if (velY == 0 && rectBuffer[0] != rectBuffer[2] && rectBuffer[1] != rectBuffer[3] && (actionFlags & 0x80) == 0 && (attrFlags & 0x10) == 0 && (attrFlags & 0x200) == 0 && (attrFlags & 0x100) == 0 && ((Sprite.typeFlags[type] & 1) != 0 || (actionFlags & 0x40) != 0) && (attrFlags & 0x400) == 0) {
            if (type == 23 && currentAnim >= 10 && currentAnim <= 14 || type == 26 && currentAnim == 5) {
                return;
            }
            if (type >= 9 && type <= 18 && (action == 98 || action == 97)) {
                return;
            }
            tiles[0] = (byte) GameCanvas.getTileAt(posX, posY);
            if ((attrFlags & 0x10) == 0 && (tiles[0] != -1) & ((tiles[0] & 0x3f) >= 7) & ((tiles[0] & 0x3f) <= 9)) {
                attrFlags |= 0x10;
            } else {
                tiles[0] = (byte) GameCanvas.getTileAt(rectBuffer[0] << 8, posY + 512);
                tiles[1] = (byte) GameCanvas.getTileAt(rectBuffer[2] << 8, posY + 512);
                if ((((tiles[0] & 0x3f) == 10) | ((tiles[1] & 0x3f) == 10)) != false) {
                    attrFlags |= 0x10;
                    tiles[0] = (byte) GameCanvas.getTileAt(rectBuffer[2] << 8, posY + 0);
                    tiles[1] = (byte) GameCanvas.getTileAt(rectBuffer[0] << 8, posY + 0);
                    if ((tiles[0] & 0x3f) != 10 && (tiles[1] & 0x3f) != 10) {
                        posY = ((posY >> 12) + 1 << 12) - 256;
                    } else {
                        posY = (posY >> 12 << 12) - 256;
                    }
                }
            }
        }
        if ((((this == player) & (action == 11))) != false && (attrFlags & 0x20) == 0) {
            tiles[0] = (byte) GameCanvas.getTileAt(rectBuffer[0] << 8, (posY - ((rectBuffer[3] - rectBuffer[1]) << 8)) - 2048);
            tiles[1] = (byte) GameCanvas.getTileAt(rectBuffer[2] << 8, (posY - ((rectBuffer[3] - rectBuffer[1]) << 8)) - 2048);
            if ((((tiles[0] & 0x3f) == 10) | ((tiles[1] & 0x3f) == 10)) != false) {
                attrFlags |= 0x20;
            }
        }
        // Landing contact while not rising sets the rest bit 1 and clears velY, unless actionFlags
        // 0x100 is set.
        if ((attrFlags & 0x10) == 0 || (actionFlags & 0x100) != 0 || (velY < 0)) {
            return;
        } else {
            attrFlags |= 1;
            velY = 0;
            return;
        }
    }

	public static int resumeStage;
	public static int savedHealth;
	public static int savedEnergy;
	public static int tickCooldown;
	// Only resetAttackState uses these two flags.
	static boolean modeLocked;
	static int gameType;
	public final void setAction(int index) {
		if (index == 99 || index == 98) {
			index = this.nextAction;
		}

		// actionTable holds four ints per action: action, animation, nextAction and actionFlags. Index 5,
		// for example, reads entries 20 to 23. Indices 98 and 99 are redirected to the stored
		// nextAction, so a table entry can name its own follow-up action.
		this.action = this.actionTable[index * 4];
		this.actionFlags = this.actionTable[index * 4 + 3];
		this.setAnimationReset(this.actionTable[index * 4 + 1], true);
		this.nextAction = this.actionTable[index * 4 + 2];
		this.age = 0;
	}

	/**
	 * Same table read as setAction, but without the 98/99 redirect. Here nextAction is written before
	 * the animation reset instead of after it.
	 */
	private void loadAction(int index) {
		this.action = this.actionTable[index * 4];
		this.actionFlags = this.actionTable[index * 4 + 3];
		this.nextAction = this.actionTable[index * 4 + 2];
		this.setAnimationReset(this.actionTable[index * 4 + 1], true);
		this.age = 0;
	}

	/**
	 * Only 99 is redirected here. The animation is the action index itself, except index 1, which
	 * swaps in sprite 4 and plays baseValue. If that fails, action, nextAction and actionFlags are already
	 * updated, and only the animation falls back to 0.
	 */
	private void startAction(int index) {
		if (index == 99) {
			index = this.nextAction;
		}

		this.action = this.actionTable[index * 4];
		this.actionFlags = this.actionTable[index * 4 + 3];
		this.nextAction = this.actionTable[index * 4 + 2];

		try {
			if (index == 1) {
				this.sprite = GameCanvas.sprites[4];
				this.sprite.fadeImages = GameCanvas.actors[4];
				this.setAnimationReset(baseValue, true);
			} else {
				this.setAnimationReset(index, true);
			}

			this.age = 0;
		} catch (Exception ex) {
			this.setAnimationReset(0, true);
			ErrorLog.log(ex);
		}

	}

	private static void resetAttackState() {
		baseValue = 0;
		modeLocked = false;
		if (gameType != 0) {
			resumeStage = 0;
		}
	}

	private void initPlayer() {
		this.sprite.scale = 256;
		this.statusFlags |= 2;
		this.attrFlags |= 1;
		this.freezeTicks = -1;
		playerFlags = 0;
		this.setAction(0);
		bonus = 0;
		pauseFrames = 0;
		attackId = 0;
		comboHits = 0;
		direction = 3;
		GameCanvas.selectedSkill = 18;
		cutsceneMode = 0;
		GameCanvas.shaking = false;
		GameCanvas.flashing = false;
		GameCanvas.effectActive = false;
		if (GameCanvas.currentLevel == 0) {
			resetAttackState();
		}

		if (companion == null) {
			companion = spawn(4, 0, 0, 0, false);
			companion.drawOrder = 20;
			leader = spawn(4, 0, 0, 0, false);
			leader.drawOrder = 20;
		}

		this.loadPlayerStats();
		if (savedHealth != 0) {
			this.health = savedHealth;
			this.energy = savedEnergy;
			savedHealth = 0;
		} else {
			this.health = defaultState;
			this.energy = defaultFrame;
		}

		GameCanvas.updateCamera(false);
		if (pendingOffset < 0) {
			pendingOffset = 256 + pendingOffset;
		}

		if (pendingOffset > 0) {
			focusOnEntity(pendingOffset);
		}
	}

	private void updatePlayer() {
		// While ridingLift, the rest of the update is skipped. The chain is cleared once attrFlags
		// bit 1 is set.
		if (ridingLift) {
			if ((this.attrFlags & 65536) != 0) {
				return;
			}

			if (this.action != 49) {
				// playerFlags bit 1 makes the halving happen once. The arithmetic shift rounds
				// toward negative infinity, so -3 >> 1 is -2.
				if (this.velY >= 0 && (playerFlags & 1) == 0) {
					player.setAction(5);
					playerFlags |= 1;
					player.velX = player.velX >> 1;
					player.velY = player.velY >> 1;
				} else {
					if ((playerFlags & 1) != 0 && this.animDone) {
						if (this.currentAnim == 11) {
							player.setAction(6);
						}
					}
				}

				this.moveAndCollide();
				if ((this.attrFlags & 1) != 0) {
					ridingLift = false;
				}
			}
			return;
		}
		platformSlot = -1000;
		if (cutsceneMode != 0) {
			return;
		}
		if (pauseFrames > 0 && attackId != 0) {
			pauseFrames--;
		}

		if (pauseFrames <= 0 && this.action != 23 && chargeTicks == 0 && this.animDone) {
			attackId = 0;
		}

		// pending damage is moved into health at most 5 points per tick
		if (this.pendingDamage >= 5) {
			this.pendingDamage -= 5;
			this.health -= 5;
		} else {
			this.health -= this.pendingDamage;
			this.pendingDamage = 0;
		}

		lowHealth = false;
		lowEnergy = false;
		if (GameCanvas.difficulty == 0) {
			if (player.health > 0 && player.health <= 15 * defaultState / 100) {
				lowHealth = true;
			}

			if (player.energy <= 20 * defaultFrame / 100) {
				lowEnergy = true;
			}

			if (lowHealth && player.health > 0) {
				GameCanvas.applyBonus(false, GameCanvas.quickItemA);
				switch (GameCanvas.quickItemA) {
				case 0:
					GameCanvas.ammoCounts[GameCanvas.quickItemA * 2 + 1]--;
					break;
				case 1:
					GameCanvas.ammoCounts[GameCanvas.quickItemA * 2 + 1]--;
				}
			}

			if (lowEnergy) {
				GameCanvas.applyBonus(false, GameCanvas.quickItemB);
				switch (GameCanvas.quickItemB) {
				case 2:
					GameCanvas.ammoCounts[GameCanvas.quickItemB * 2 + 1]--;
					break;
				case 3:
					GameCanvas.ammoCounts[GameCanvas.quickItemB * 2 + 1]--;
				}
			}
		}
		if (this.cooldown3 < 3) {
			this.cooldown3 = 0;
			// 99 means "no new action". It is applied only when actionFlags bit 2 allows it, and then
			// setAction turns it into nextAction.
			int next = 99;
			if ((player.attrFlags & 2048) != 0 && this.action != 15 && this.action != 16 && this.action != 19) {
				next = 37;
				chargeTicks = 0;
				GameCanvas.blackBackdropActive = false;
			}

			if (this.action != 23 && this.action != 34 && this.action != 42 && this.action != 33 && this.action != 48 && this.action != 12 && this.action != 24) {
				if (GameCanvas.isKeyDown(36)) {
					if (!this.facingLeft) {
						this.velX = -this.velX;
						this.facingLeft = true;
					}
				} else if (GameCanvas.isKeyDown(136) && this.facingLeft) {
					this.velX = -this.velX;
					this.facingLeft = false;
				}
			}

			switch (this.action) {
			case 0:
					if ((this.attrFlags & 65536) != 0) {
						if (this.animDone) {
							ridingLift = true;
							GameCanvas.setOverlay(false);
						}
					} else if ((this.attrFlags & 1) == 0) {
						next = 18;
					} else if (GameCanvas.isKeyDoubleTapped(12) && GameCanvas.dialogEntry == -1) {
						if (GameCanvas.isKeyPressed(4)) {
							this.facingLeft = true;
						} else {
							this.facingLeft = false;
						}

						next = 9;
						this.bonus = 0;
						this.pauseFrames = 0;
						this.attackId = 10;
						lastEffect = Actor2.spawn(22, 4, player.posX, player.posY, false);
						lastEffect.facingLeft = this.facingLeft;
						lastEffect.setAnimationReset(4, true);
					} else if (GameCanvas.isKeyDown(12)) {
                                                if (GameCanvas.isKeyDown(4)) {
                                                        this.facingLeft = true;
                                                } else {
                                                        this.facingLeft = false;
                                                }

                                                next = 15;
					} else if (GameCanvas.isKeyPressed(32)) {
						next = 2;
						this.facingLeft = true;
						lastEffect = Actor2.spawn(22, 3, player.posX, player.posY, false);
						lastEffect.setAnimationReset(3, true);
					} else if (GameCanvas.isKeyPressed(128)) {
						next = 2;
						this.facingLeft = false;
						lastEffect = Actor2.spawn(22, 3, player.posX, player.posY, false);
						lastEffect.setAnimationReset(3, true);
					} else if (GameCanvas.isKeyPressed(1)) {
						next = 3;
						lastEffect = Actor2.spawn(22, 3, player.posX, player.posY, false);
						lastEffect.setAnimationReset(3, true);
					} else if (GameCanvas.isKeyPressed(2)) {
						if ((this.attrFlags & 128) != 0 && GameCanvas.isKeyPressed(2)) {
							this.getBounds(0, rectBuffer);
							boolean blocked = false;
							byte[] tiles = new byte[2];
							tiles[0] = (byte) GameCanvas.getTileAt(rectBuffer[0] << 8, this.posY + 256);
							tiles[1] = (byte) GameCanvas.getTileAt(rectBuffer[2] << 8, this.posY + 256);
							if ((tiles[0] & 0x3F) == 10 || (tiles[1] & 0x3F) == 10) {
								blocked = true;
							}

							if (!blocked) {
								next = 6;
								this.posY += 256;
							}
						}
					} else if (GameCanvas.isKeyDown(1048576) && GameCanvas.dialogEntry == -1 && !GameCanvas.sceneActive) {
						// each press advances the attack combo by one stage
						switch (this.attackId) {
						case 0:
							baseValue = 1;
							next = 10;
							this.attackId = 1;
							break;
						case 1:
							baseValue = 2;
							next = 11;
							this.attackId = 2;
							break;
						case 2:
							baseValue = 3;
							next = 12;
							this.attackId = 3;
							break;
						case 3:
							baseValue = 4;
							next = 13;
							this.attackId = 4;
						}
					} else if (GameCanvas.isKeyPressed(16) && GameCanvas.dialogEntry == -1 && !GameCanvas.sceneActive) {
						// The cursor runs from 18, so selectedSkill 18 tests bitMasks[1].
						if ((GameCanvas.flagMask & GameCanvas.bitMasks[GameCanvas.selectedSkill - 18 + 1]) != 0 && canAfford()) {
							switch (GameCanvas.selectedSkill) {
							case 18:
								baseValue = 6;
								next = 21;
								this.attackId = 5;
								break;
							case 19:
								next = 24;
								this.attackId = 6;
								break;
							case 20:
								next = 30;
								this.attackId = 9;
								chargeTicks = 3;
								baseTime = 0x0D;
								GameCanvas.startBlackBackdrop();
								this.freeze(0, 8);
							}

							this.pauseFrames = 0;
						}

						// hudButtons is built once, with animation 15, then switched to 12 on every
						// press.
						if (hudButtons == null) {
							hudButtons = new Actor2();
							hudButtons.sprite = GameCanvas.uiSprite;
							hudButtons.setAnimation(15);
						}

						hudButtons.setAnimation(12);
					}
				break;
			case 1:
				if ((this.attrFlags & 1) == 0 && this.age > 1) {
					this.setAction(17);
					this.velX /= 2;
				} else {
					if (!GameCanvas.isKeyDown(12)) {
						if (this.age >= 5) {
							next = 1;
							lastEffect = Actor2.spawn(22, 5, player.posX, player.posY, false);
							lastEffect.facingLeft = !this.facingLeft;
							lastEffect.setAnimationReset(5, true);
						} else {
							next = 0;
						}
					}
				}
				break;
			case 14:
				if ((player.attrFlags & 2048) == 0 && (this.attrFlags & 1) != 0 && (this.attrFlags & 4096) == 0) {
					playerFlags = clearFlags(3, playerFlags);
					if (playerAnimTicks > 6) {
						playerFlags |= 4;
					}

					if ((playerFlags & 4) != 0) {
						next = 7;
						playerFlags = clearFlags(4, playerFlags);
					} else {
						next = 7;
					}

					lastEffect = Actor2.spawn(22, 2, player.posX, player.posY, false);
					lastEffect.setAnimationReset(2, true);
				} else if (GameCanvas.isKeyPressed(12) && this.velX == 0) {
					if (this.facingLeft) {
						this.velX = -2048;
					} else {
						this.velX = 2048;
					}
				} else if (GameCanvas.isKeyPressed(161) && (playerFlags & 1) == 0) {
					if (GameCanvas.isKeyPressed(1)) {
						next = 4;
					} else {
						next = 5;
					}

					playerFlags = clearFlags(2, playerFlags);
					playerFlags |= 1;
				} else if (GameCanvas.isKeyDown(161) && this.animDone && this.currentAnim == 11) {
					;
				} else if (this.currentAnim == 4 && !GameCanvas.isKeyDown(161) && playerAnimTicks == 1) {
					playerFlags |= 8;
				} else if (GameCanvas.isKeyPressed(1048576) && (playerFlags & 2) == 0 && GameCanvas.dialogEntry == -1) {
					playerFlags |= 2;
					player.bounceVel = this.velX;
					next = 14;
					baseValue = 5;
					this.attackId = -1;
				} else if (GameCanvas.isKeyPressed(8192) && (playerFlags & 2) == 0 || !GameCanvas.isKeyPressed(32768) || (playerFlags & 2) != 0) {
					;
				}
				break;
			case 15:
				if ((playerFlags & 1) != 0 || (playerFlags & 4) != 0) {
					playerFlags = clearFlags(3, playerFlags);
				}

				if (GameCanvas.isKeyPressed(1)) {
					playerFlags = clearFlags(2, playerFlags);
					next = 3;
				} else if (GameCanvas.isKeyPressed(32)) {
					next = 2;
					this.facingLeft = true;
				} else if (GameCanvas.isKeyPressed(128)) {
					next = 2;
					this.facingLeft = false;
				} else if (GameCanvas.isKeyDown(12)) {
					if (GameCanvas.isKeyDown(4)) {
						this.facingLeft = true;
					} else {
						this.facingLeft = false;
					}

					next = 38;
				}
				break;
			case 16:
				if (!GameCanvas.isKeyDown(12)) {
					next = 37;
				}
				break;
			case 23:
				if ((playerFlags & 2) == 0) {
					if ((GameCanvas.isKeyPressed(1048576) || GameCanvas.isKeyDown(1048576) && this.animDone) && GameCanvas.dialogEntry == -1 && !GameCanvas.sceneActive) {

						switch (this.currentAnim) {
						case 13:
							baseValue = 2;
							this.bonus = 11;
							this.attackId = 2;
							break;
						case 14:
							baseValue = 3;
							this.bonus = 12;
							this.attackId = 3;
							break;
						case 15:
							baseValue = 4;
							this.bonus = 13;
							this.attackId = 4;
						}
					}

					if (this.currentAnim == 22 && this.age == 3) {
						lastEffect = Actor2.spawn(22, 9, player.posX + (this.facingLeft ? -12800 : 12800), player.posY + 2560, false);
						lastEffect.facingLeft = this.facingLeft;
						lastEffect.setAnimationReset(9, true);
						lastEffect.glowMode = 0x02;
						lastEffect.glowFrame = 0x8C;
						lastEffect.glowMax = lastEffect.sumFrameTicks(9, 8, lastEffect.glowMode);
					}

					if (this.currentAnim <= 16) {
						if (this.facingLeft) {
							if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyDown(8)) {
								next = 8;
								baseValue = 0;
								lastEffect = Actor2.spawn(22, 5, player.posX, player.posY, false);
								lastEffect.facingLeft = this.facingLeft;
								lastEffect.setAnimationReset(5, true);
							}
						} else if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyDown(4)) {
							next = 8;
							this.bonus = 0;
							baseValue = 0;
							this.attackId = 0;
							this.pauseFrames = 0;
							lastEffect = Actor2.spawn(22, 5, player.posX, player.posY, false);
							lastEffect.facingLeft = this.facingLeft;
							lastEffect.setAnimationReset(5, true);
						}
					}
				}
				break;
			case 24:
				if (this.currentAnim == 27 && this.animDone) {
					chargeTicks = 0;
				}

				if (this.currentAnim == 24) {
					if (this.age == 4) {
						lastEffect = Actor2.spawn(22, 6, this.lastX, this.lastY, false);
					}

					if (this.age == 6) {
						lastEffect = Actor2.spawn(22, 6, this.lastX, this.lastY, false);
					}

					if (this.age == 7) {
						lastEffect = Actor2.spawn(22, 6, this.lastX + 2048, this.lastY - 2560, false);
					}

					if (this.age == 9) {
						lastEffect = Actor2.spawn(22, 6, this.lastX, this.lastY, false);
					}

					if (this.age == 11) {
						lastEffect = Actor2.spawn(22, 6, this.lastX, this.lastY, false);
					}

					if (this.animDone) {
						this.moveAndCollide();
						if (chargeTicks != 4) {
							chargeTicks = 0;
						}
					}
				}

				if (this.currentAnim == 23) {
					// the child actor holds the remaining offset (posX/posY) and step size (lastX/lastY)
					if (this.age == 0) {
						child = new Actor2();
						child.posX = 88 - ((player.posX >> 8) - GameCanvas.cameraX);
						child.posY = 104 - ((player.posY >> 8) - GameCanvas.cameraY);
						if (child.posX % 2 != 0) {
							++child.posX;
						}

						child.lastX = child.posX;
						if (child.posY % 2 != 0) {
							++child.posY;
						}

						child.lastY = child.posY;
					}

					if (!this.animDone) {
						if (child.posX != 0) {
							this.posX += child.lastX << 7;
							child.posX -= child.lastX >> 1;
						}

						if (child.posY != 0) {
							this.posY += child.posY << 7;
							child.posY -= child.lastY >> 1;
						}
					}

					// bounds[1] is taken from the player's bounds, so the effect spawns at that
					// edge rather than at posY.
					if (this.age == 1) {
						player.getBounds(0, bounds);
						lastEffect = Actor2.spawn(22, 10, player.posX, bounds[1] << 8, false);
					}

					if (this.age == 15) {
						child.lastX = -child.lastX;
						child.lastY = -child.lastY;
						child.posX = child.lastX;
						child.posY = child.lastY;
					}

					if (this.animDone) {
						if (child.posX != 0) {
							this.posX += child.lastX << 7;
							child.posX -= child.lastX >> 1;
						}

						if (child.posY != 0) {
							this.posY += child.posY << 7;
							child.posY -= child.lastY >> 1;
						} else {
							chargeTicks = 0;
							next = 0;
							baseValue = 0;
							if (!GameCanvas.shaking && GameCanvas.shakeFramesLeft > 0) {
								GameCanvas.shaking = true;
							}

							this.attrFlags |= 1;
							child = null;
						}
					}
				}
				break;
			case 32:
				if (this.animDone) {
					baseValue = 7;
					this.attackId = 10;
					companion.copyPlayerState();
				}
				break;
			case 33:
				if ((this.attrFlags & 2048) != 0) {
					if (this.animDone) {
						next = 98;
					}
				} else {
					if (this.currentAnim == 9 && (this.attrFlags & 1) == 0) {
						next = 18;
					}

					if (this.currentAnim == 25 && (this.attrFlags & 1) == 0 && this.animDone) {
						next = 18;
					}

					if (this.animDone && (this.attrFlags & 1) != 0) {
						next = 98;
					}

					if (this.currentAnim == 26 && this.age == 1) {
						lastEffect = Actor2.spawn(22, 2, player.posX, player.posY, false);
						lastEffect.setAnimationReset(2, true);
						GameCanvas.triggerShake(0);
					}

					if (this.currentAnim == 28 && this.animDone) {
						baseTime = 0;
					}

					if (this.currentAnim == 29 && (this.attrFlags & 1) != 0) {
						next = 34;
					}
				}
				break;
			case 42:
				if (this.animDone) {
					this.velX = 0;
					this.velY = 0;
					this.statusFlags = 0;
					GameCanvas.frameMillis = 70;
				}
			}

			if ((next & 255) != 99 || this.animDone && (this.actionFlags & 2) != 0) {
				if (this.action == 23) {
					if (this.animDone && next != 8) {
						this.setAction(this.bonus);
						// attackId -1 marks the airborne attack started from action 14. Its
						// landing converts the stored bounce speed into horizontal speed.
						if (this.attackId == -1 && this.bonus == 0) {
							this.setAction(18);
							if (player.bounceVel != 0) {
								player.velX = 16896 * player.bounceVel / 25600;
								player.bounceVel = 0;
							}
						}

						this.bonus = 0;
					} else {
						this.setAction(next);
					}

					// Leaving a combo action always sets a 4-tick window in which attackId is
					// kept.
					this.pauseFrames = 4;
				} else {
					this.setAction(next);
				}

				if (baseValue != 7) {
					companion.copyPlayerState();
				}

				if (baseValue == 4) {
					baseValue = 100;
				} else {
					baseValue = 0;
				}
			}

			if (this.action != 42) {
				if (this.currentAnim != 23 && this.currentAnim != 24) {
					this.moveAndCollide();
				}
			} else if (!this.animDone) {
				this.moveAndCollide();
			}

			companion.posX = this.posX;
			companion.posY = this.posY;
			if (chained) {
				chained = !chained;
			}

			++baseTime;
			if (tickCooldown > 0) {
				--tickCooldown;
			}

		} else {
			if (GameCanvas.tick % 2 == 0) {
				this.cooldown3--;
			}

			if (this.cooldown3 < 3) {
				this.cooldown3 = 0;
			}

		}
	}

	private void recordRemoval() {
		if(currentAnim!=1){
			return;
		}else{
			if(!animDone||slot==-1){
				return;
			}
			if(recordId<0)
				return;
			// The count is raised first, so the new entry lands at index selectedSlot - 1, and
			// removeIfRecorded scans 0 to selectedSlot - 1. The array holds 100 entries.
			selectedSlot++;			
			// Packs the stage number into the top four bits and recordId into the low twelve; for
			// example, currentLevel 2 and recordId 37 give (2 << 12) | 37 = 8229. removeIfRecorded unpacks it
			// with the same split, and the & 0xf there recovers the stage even when the short
			// turns negative.
			inventory[selectedSlot-1] = (short) ((GameCanvas.currentLevel << 12) | (recordId&0xFFF));
			
			// The recordFlags bit is set before the slot is released, so the entry is already marked
			// when reset() clears this actor.
			GameCanvas.recordFlags[recordId]|=0x400;
			GameCanvas.deactivateActor(slot);
			reset();
			return;
			
		}
	}


	private void updateTimer() {
		if(currentAnim==0){
			if(bounceVel>0){
				bounceVel--;
			}else{
				setAnimationReset(1, true);
			}
		}else{
			if(animDone){
				bounceVel=36;
				setAnimationReset(0, true);	
			}
		}
		moveAndCollide();
	}

	private void updateTransform() {
		// 99 means "no new action". Only a different value, or the animDone/actionFlags case, reaches
		// setAction at the end of the method.
		int next = 99;
		if (params != null && params.length > 0) {
			int nearHeight = 0;
			switch (params[0]) {
			case 1:
			case 3:
				nearHeight = 40;
				break;

			case 2:
				nearHeight = 80;
				break;
			}
			switch (action) {
			default:
				break;

			case 0:
				if (isNear(params[1], nearHeight)) {
					switch (params[0]) {
					case 1:
						next = 13;
						break;

					case 2:
						next = 22;
						break;

					case 3:
						next = 1;
						break;
					}
					attachA.setAnimationReset(14, true);
				}
				break;

			case 3:
				if (animDone) {
					switch (params[0]) {
					case 1:
						next = 14;
						break;

					case 2:
						next = 23;
						break;

					case 3:
						next = 2;
						break;
					}
				}
				break;

			case 4:
				if (child != null)
					child.setAction(11);
				if (animDone)
					attachA.setAnimationReset(16, true);
				break;

			case 2:
				if (player.action != 34) {
					boolean playerNear = false;
					switch (params[0]) {
					case 1:
					case 3:
						if (isNear(params[1], 80) && player.posY >= posY - 20480 && player.posY <= posY)
							playerNear = true;
						break;

					case 2:
						if (isNear(params[1], 80))
							playerNear = true;
						break;
					}
					if (playerNear) {
						boolean atEntry;
						if (cutsceneMode != 2)
							atEntry = Math.abs(player.posX - posX) <= 4096;
						else{
							int entryOffsetX   = facingLeft?-12800:12800, entryOffsetY = 14080;
							atEntry = Math.abs(player.posX - (posX + entryOffsetX)) <= 2048 && Math.abs(player.posY - (posY + entryOffsetY)) <= 2048;
						}
						if (atEntry) {
							switch (params[0]) {
							case 1:
								next = 15;
								break;

							case 2:
								next = 24;
								break;

							case 3:
								next = 3;
								break;
							}
							attachA.setAnimationReset(15, true);
							if (chargeTicks != 0) {
								chargeTicks = 0;
								GameCanvas.blackBackdropActive = false;
							}
							player.setAnimationReset(0, true);
							player.action=34;
							if (companion.action > 0) {
								companion.startAction(0);
							}
							// From the normal form this picks form 1 to 3 from params[0]. If a
							// form is already active, -1 asks for a return to normal. The
							// currentAnim 32 branch of updateEffect applies either change.
							if (cutsceneMode == 0) {
								switch (params[0]) {
								case 1:
									cutsceneMode = 1;
									break;

								case 2:
									cutsceneMode = 2;
									break;

								case 3:
									cutsceneMode = 3;
									break;
								}
							} else {
								cutsceneMode = -1;
							}
						}
					} else {
						switch (params[0]) {
						case 1:
							next = 16;
							break;

						case 2:
							next = 25;
							break;

						case 3:
							next = 4;
							break;
						}
						attachA.setAnimationReset(18, true);
					}
				} else {
					if (age == 1) {
						if (facingLeft) {
							if (cutsceneMode > 0) {
								player.facingLeft = true;
								if (cutsceneMode != 2){
									lastEffect = spawnRelative(22, 32, true, 17920, -3840);
								}else{
									lastEffect = spawnRelative(22, 32, true, 20480, 10752);
								}
							} else {
								player.facingLeft = false;
								lastEffect = spawnRelative(22, 32, true, -17920, -3840);
							}
						} else if (cutsceneMode > 0) {
							player.facingLeft = false;
							if (cutsceneMode != 2){
								lastEffect = spawnRelative(22, 32, false, 17920, -3840);
							}else{
								lastEffect = spawnRelative(22, 32, false, 20480, 10752);
							}
						} else {
							player.facingLeft = true;
							lastEffect = spawnRelative(22, 32, false, -17920, -3840);
						}
						lastEffect.drawOrder = 21;
						player.posX = lastEffect.posX;
						player.posY = lastEffect.posY + 3840;
					}
				}
				break;

			case 1:
				// While untransformed, drawOrder is held at 18.
				if (cutsceneMode==0&&drawOrder != 18)
					drawOrder = 18;
				if (animDone) {
					if (child == null) {
						child = spawnRelative(21, 12, facingLeft, 0, 0);
						child.params = params;
						child.drawOrder = 18;
					} else {
						child.setAction(10);
					}
					attachA.setAnimationReset(17, true);
					drawOrder = 21;
				}
				break;
			}
		} else if (currentAnim < 14 || currentAnim > 18) {
			// Takes at most 5 from pendingDamage, and the same from health, each tick. For example, 12
			// pending ticks cost 5, 5, then 2.
			if (pendingDamage >= 5) {
				pendingDamage -= 5;
				health -= 5;
			} else {
				health -= pendingDamage;
				pendingDamage = 0;
			}
			lowHealth = false;
			lowEnergy = false;
			if (GameCanvas.difficulty == 0) {
				if (player.health > 0 && player.health <= (15 * defaultState) / 100)
					lowHealth = true;
				if (player.energy <= (20 * defaultFrame) / 100)
					lowEnergy = true;
				if (lowHealth && player.health > 0) {
					GameCanvas.applyBonus(false, GameCanvas.quickItemA);
					switch (GameCanvas.quickItemA) {
					default:
						break;

					case 0:
						// Counts sit at odd indexes of ammoCounts, so quickItemA 1 uses index 3.
						GameCanvas.ammoCounts[GameCanvas.quickItemA * 2 + 1]--;
						break;

					case 1:
						GameCanvas.ammoCounts[GameCanvas.quickItemA * 2 + 1]--;
						break;
					}
				}
				if (lowEnergy) {
					GameCanvas.applyBonus(false, GameCanvas.quickItemB);
					switch (GameCanvas.quickItemB) {
					default:
						break;

					case 2:
						GameCanvas.ammoCounts[GameCanvas.quickItemB * 2 + 1]--;
						break;

					case 3:
						GameCanvas.ammoCounts[GameCanvas.quickItemB * 2 + 1]--;
						break;
					}
				}
			}
			if (action != 23 && action != 34 && action != 42 && action != 33)
				if (GameCanvas.isKeyDown(36)) {
					if (!facingLeft){
						// velX is stored signed by facing, so turning around negates it instead
						// of recomputing it.
						velX = -velX;
						facingLeft = true;
					}
				} else if (GameCanvas.isKeyDown(136)) {
					if (facingLeft)
					{
						velX = -velX;
						facingLeft = false;
					}
				}
			// keep the player standing on the carried platform
			if ((attrFlags & 0x2000) != 0 && (attrFlags & 0x80) != 0) {
				if (child != null && child.bounceVel != 0){
					if (((attrFlags & 1) == 0 || player.posY >= player.lastY || child.bounceVel >= 0)){
						player.posY = child.posY - 3840;}
			
				}
			}
			switch (action) {
			default:
				break;

			case 0:
				if ((attrFlags & 1) == 0 && (attrFlags & 0x400) == 0) {
					if(cutsceneMode==3){
						next = 34;
						break;
					}
				}
				if (GameCanvas.isKeyDown(12)) {
					if (GameCanvas.isKeyDown(4))
						facingLeft = true;
					else
						facingLeft = false;
					switch (cutsceneMode) {
					case 1:
						next = 18;
						break;

					case 2:
						next = 27;
						break;

					case 3:
						next = 6;
						break;
					}
					break;
				}
				if (GameCanvas.isKeyDown(1048576) && GameCanvas.dialogEntry == -1) {
					switch (cutsceneMode) {
					case 1:
						next = 20;
						attackId = 22;
						break;

					case 2:
						next = 29;
						attackId = 21;
						break;

					case 3:
						next = 8;
						attackId = 20;
						break;
					}
					break;
				}
				if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyDown(1)) {
					if (cutsceneMode == 3) {
						if ((attrFlags & 0x400) == 0) {
							next = 31;
							autoRepeat = true;
						}
					} else if(cutsceneMode == 2){
						next = 32;
						autoRepeat = true;
					}else if(cutsceneMode == 1){
						if (child == null) {
							if ((attrFlags & 0x2000) != 0 && (attrFlags & 1) != 0) {}
						} else if ((attrFlags & 0x2000) != 0 && (attrFlags & 1) != 0 && lastY - posY < 24576) {
							child.bounceVel = 10;
						}
					}
					break;
				}
				if (!GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyDown(2))
					break;
				if (cutsceneMode == 3) {
					if ((attrFlags & 0x400) != 0) {
						next = 30;
						getBounds(0, rectBuffer);
						posY = rectBuffer[3] << 8;
						attrFlags = clearFlags(1024, attrFlags);
						flippedV = false;
					}
				} else if (cutsceneMode == 2 && GameCanvas.isKeyDown(2))
					next = 32;
				break;

			case 14:
				if (cutsceneMode != 2) {
					if ((attrFlags & 0x20) != 0) {
						getBounds(0, rectBuffer);
						// Both top corners must touch tile type 10 before the actor grabs. Bit
						// 0x400 then marks the hold, and letting go above clears it again.
						if ((GameCanvas.getTileAt(rectBuffer[0] << 8, rectBuffer[1] - 1 << 8) & 0x3f) == 10
								&& (GameCanvas.getTileAt(rectBuffer[2] << 8, rectBuffer[1] - 1 << 8) & 0x3f) == 10) {
							next = 5;
							posY = rectBuffer[1] << 8;
							attrFlags |= 0x400;
							flippedV = true;
						}
					} else if ((attrFlags & 1) != 0)
						next = 5;
				} else if (GameCanvas.isKeyDown(3)) {
					if (GameCanvas.isKeyDown(1))
						autoRepeat = true;
				} else if (cutsceneMode == 2)
					next = 26;
				break;

			case 1:
				if ((attrFlags & 1) == 0 && (attrFlags & 0x400) == 0 && age > 1&& cutsceneMode != 2) {
					velX /= 2;
					if(cutsceneMode==3)
						next = 34;
					break;
				}
			
				if (GameCanvas.isKeyDown(12))
					break;
				switch (cutsceneMode) {
				case 1:
					next = 17;
					break;

				case 2:
					next = 26;
					break;

				case 3:
					next = 5;
					break;
				}
				break;
			}
			baseTime++;
		}
		if ((next & 0xff) != 99 || (animDone && (actionFlags & 2) != 0))
			if (this != player || player.action != 34) {
				setAction(next);
				if (cutsceneMode != 2) {
					if (this == player && action == 14 && (attrFlags & 0x20) == 0
							&& (attrFlags & 0x10) != 0 && (attrFlags & 1) != 0){
						velY=-velY;
						
					}
				} else if (autoRepeat) {
					velY = -velY;
					autoRepeat = false;
				}
			}
		moveAndCollide();
	}

	private void updateAnimatedObject() {
		if (currentAnim != 0) {
			if (currentAnim >= 1 && currentAnim < 5) {
				if (animDone && slot != -1 && recordId >= 0 && currentAnim == 4) {
					GameCanvas.recordFlags[recordId] |= 0x400;
					GameCanvas.deactivateActor(slot);
					reset();
					return;
				}
			} else if (currentAnim >= 10 && currentAnim <= 14) {
				if (animDone) {
					if (currentAnim == 10) {
						bounceVel++;
						// Fires every 35 ticks, since bounceVel restarts at 0 after passing 34.
						if (bounceVel > 34) {
							setAnimationReset(11, true);
							bounceVel = 0;
						}
					} else if (currentAnim == 11) {
						setAnimationReset(13, true);
					} else if (currentAnim == 12) {
						setAnimationReset(14, true);
					} else if (currentAnim == 14) {
						setAnimationReset(10, true);
					}
				}
			} else if (currentAnim == 6) {
				if (animDone) {
					setAnimationReset(6, true);
				}
			} else if (currentAnim == 7) {
				if (animDone) {
					setAnimationReset(7, true);
				}
			} else if (currentAnim == 15) {
				if (animDone) {
					setAnimationReset(15, true);
				}
			} else if (currentAnim == 16) {
				if (animDone) {
					setAnimationReset(16, true);
				}
			} else if (currentAnim == 17) {
				if (animDone) {
					setAnimationReset(17, true);
				}
			} else if (animDone && slot != -1) {
				GameCanvas.deactivateActor(slot);
				reset();
				return;
			}
		}
		if (currentAnim == 17) {
			return;
		}
		moveAndCollide();
	}

	private void checkCollected() {
		getBounds(2, rectBuffer);
		if (params[0] == 1 && GameCanvas.dirty) {
			GameCanvas.recordFlags[recordId] |= 0x400;
			GameCanvas.deactivateActor(slot);
			reset();
			return;
		}
		if (GameCanvas.flagMask == 31 && params[0] == 1) {
			GameCanvas.deactivateActor(slot);
			reset();
		}
	}

	private void updateMovement() {
		if (currentAnim >= 0 && currentAnim <= 2 || currentAnim == 4 && velY != 0) {
			getBounds(2, rectBuffer);
			switch (params[0]) {
			case 0:
			case 1:
				// The actor bounces between the edges of rectBuffer. bounceVel records which edge it
				// last reached, and that edge chooses the next direction.
				if (posX <= rectBuffer[0] << 8) {
					bounceVel = 1;
					setAnimationReset(3, true);
				} else if (posX >= rectBuffer[2] << 8) {
					bounceVel = 0;
					setAnimationReset(3, true);
				}
				break;

			case 2:
			case 3:
				if (posY <= rectBuffer[1] << 8) {
					bounceVel = 3;
					setAnimationReset(4, true);
				} else if (posY >= rectBuffer[3] << 8) {
					bounceVel = 2;
					setAnimationReset(4, true);
				}
				break;
			}
		} else if (currentAnim == 3) {
			if (animDone) {
				switch (bounceVel) {
				case 0:
					setAnimationReset(0, true);
					break;

				case 1:
					setAnimationReset(1, true);
					break;
				}
			}
		} else if (currentAnim == 4 && velY == 0) {
			if (animDone) {
				switch (bounceVel) {
				case 2:
					setAnimationReset(2, true);
					break;

				case 3:
					setAnimationReset(4, true);
					velY = 1536;
					break;

				default:
					velY = 1536;
					break;
				}
			}
		} else if (currentAnim == 7) {
			// stepSize is the distance per tick, so params[2] = 3 moves 768, or 3 units.
			int stepSize = params[2] << 8;
			if (bounceVel == 0) {
				if (velX != 0 || velY != 0) {
					velX = 0;
					velY = 0;
				}
				getBounds(2, rectBuffer);
				if (player.overlapsRect(rectBuffer)) {
					setAnimationReset(6, true);
				}
			} else {
				// bounceVel counts steps taken away from lastX/lastY. When the actor stops with no
				// wall flag set, it drops back to 0 and waits for the player again.
				if (bounceVel != 0 && velX == 0 && velY == 0 && (attrFlags & 0x3c) == 0) {
					bounceVel = 0;
				}
				if ((attrFlags & 0x3c) != 0)
					if (!GameCanvas.shaking) {
						GameCanvas.triggerShake(1);
					}
				switch (params[0]) {
				case 0:
					if ((attrFlags & 8) != 0 || velX > 0) {
						// The last step is clamped to land exactly on lastX. If 500 remain and stepSize
						// is 768, velX becomes 500.
						if (lastX - posX >= stepSize)
							velX = stepSize;
						else
							{
							velX = lastX - posX;}
						bounceVel--;
					} else {
						velX = -stepSize;
						bounceVel++;
					}
					break;

				case 1:
					if ((attrFlags & 4) != 0 || velX < 0) {
						if (posX - lastX >= stepSize)
							velX = -stepSize;
						else
							velX = -(posX - lastX);
						bounceVel--;
					} else {
						velX = stepSize;
						bounceVel++;
					}
					break;

				case 2:
					if ((attrFlags & 0x20) != 0 || velY > 0) {
						if (lastY - posY >= stepSize)
							velY = stepSize;
						else
							velY = lastY - posY;
						bounceVel--;
					} else {
						velY = -stepSize;
						bounceVel++;
					}
					break;

				case 3:
					if ((attrFlags & 0x10) != 0 || velY < 0) {
						if (posY - lastY >= stepSize)
							velY = -stepSize;
						else
							velY = -(posY - lastY);
						bounceVel--;
					} else {
						velY = stepSize;
						bounceVel++;
					}
					break;
				}
			}
		} else if (currentAnim == 6) {
			if (animDone) {
				setAnimationReset(7, true);
				bounceVel++;
				lastX = posX;
				lastY = posY;
			}
		}
		moveAndCollide();
		// carry the player standing on this platform
		if ((player.attrFlags & 0x8000) != 0 && (player.attrFlags & 0x80) != 0 && currentAnim <= 4) {
			getBounds(0, rectBuffer);
			if (platformSlot == slot && (player.overlapsRect(rectBuffer) || player.bounceVel == params[0])) {
				if (params[0] >= 2) {
					player.posY = posY - 3328;
					player.bounceVel = 0;
					return;
				}
				player.posX = player.posX + (posX - lastX);
				lastX = posX;
				player.bounceVel = 0;
			}
		}
	}

	private void handleFloorTrigger() {
		if (currentAnim == 3) {
			if (animDone) {
				setAnimationReset(1, true);
			}
		} else if (currentAnim == 6) {
			if (animDone) {
				setAnimationReset(4, true);
			}
		} else if (currentAnim == 2 || currentAnim == 5) {
			if (animDone && slot != -1 && recordId >= 0) {
				GameCanvas.recordFlags[recordId] |= 0x400;
				GameCanvas.deactivateActor(slot);
				reset();
				return;
			}
		}
	}

	private void removeIfRecorded() {
		int i;
		if (recordId >= 0) {
			for (i = 0; i < selectedSlot; i++) {
				if (GameCanvas.currentLevel == (inventory[i] >> 12 & 0xf)) {
					if (slot != -1) {
						if ((inventory[i] & 0xfff) == recordId) {
							GameCanvas.recordFlags[recordId] |= 0x400;
							GameCanvas.deactivateActor(slot);
							reset();
							return;
						}
					}
				}
			}
		}

	}

	private void handleMoveEvent() {
		if (currentAnim == 1) {
			if (animDone) {
				setAnimationReset(2, true);
			}
		} else if (currentAnim == 2) {
			getBounds(2, rectBuffer);
			if (player.overlapsRect(rectBuffer)) {
				setAnimationReset(3, true);
			}
		} else if (currentAnim == 3) {
			if (animDone) {
				if (posX < player.posX)
					faceTarget(false);
				else
					faceTarget(true);
				setAnimationReset(4, true);
			}
		} else if (currentAnim == 4) {
			if (animDone) {
				getBounds(2, rectBuffer);
				if (!player.overlapsRect(rectBuffer)) {
					setAnimationReset(2, true);
				}
				if (animDone) {
					if (posX < player.posX)
						faceTarget(false);
					else
						faceTarget(true);
					setAnimationReset(4, true);
				}
			}
		} else if (currentAnim == 5) {
			getBounds(2, rectBuffer);
			if (animDone) {
				if (!player.overlapsRect(rectBuffer)) {
					setAnimationReset(2, true);
				} else {
					setAnimationReset(4, true);
				}
			}
		} else if (currentAnim == 6) {
			if (animDone) {
				setAnimationReset(0, true);
			}
		} else if (currentAnim == 0) {
			bounceVel++;
			if (bounceVel > 34) {
				setAnimationReset(1, true);
				bounceVel = 0;
			}
		}

		moveAndCollide();
	}
	private void checkTouchSwitch() {
		getBounds(2, rectBuffer);
		if (params[0] == 1 && GameCanvas.flagMask == 31) {
			GameCanvas.deactivateActor(slot);
			reset();
			return;
		}
		if (!player.overlapsRect(rectBuffer) && params[0] == 1) {
			alive = false;
		}
		if(player.overlapsRect(rectBuffer)&& params[0] != 0){
			if(params[0]==1&&!alive&&!GameCanvas.dirty){
				alive = true;
				GameCanvas.resetInput();
				GameCanvas.soundPlaying = false;
				GameCanvas.textScroll = 0;
				GameCanvas.hintOffset=0;
				GameCanvas.setScreen(42);
				return;
			}
			if(params[0]==1&&GameCanvas.dirty){
				GameCanvas.recordFlags[recordId] |= 0x400;
				GameCanvas.deactivateActor(slot);
				reset();
				return;				
			}else{
				if(params[0]==2&&!GameCanvas.genuineUnlocked){
					GameCanvas.hintOffset = 0;
					GameCanvas.setScreen(40);
					if(slot!=-1){
						GameCanvas.recordFlags[recordId]|=0x400;
						GameCanvas.deactivateActor(slot);
						reset();
						return;
						}
				}
			}
		}
	}

	private void updateLift() {
		if (ridingLift) {
			if (player.action == 49) {
				getBounds(2, bounds);
				if (posY <= lastY) {
					if (posY + 1536 <= lastY) {
						posY += 1536;
						player.posY = posY - 5632;
						return;
					}
					posY += lastY - posY;
					player.posY = posY - 5632;
					player.setAction(2);
					player.velY = player.velY >> 1;
					if (params[0] == GameCanvas.currentLevel && (GameCanvas.currentLevel == GameCanvas.newLevel || GameCanvas.currentLevel == 0)) {
						setAnimationReset(2, true);
						return;
					}
					setAnimationReset(0, true);
					return;
				}
			} else if ((player.attrFlags & 0x10000) != 0 && recordId == stageIndex) {
				if (player.action == 0) {
					player.action = 50;
					setAnimationReset(0, true);
				}
				getBounds(2, bounds);
				if (posY >= bounds[1] << 8) {
					if (posY - 1536 >= bounds[1] << 8) {
						posY -= 1536;
						player.posY = posY - 5632;
						return;
					}
					// This sets posY to the top of bounds, the same form as the snap to lastY above.
					posY -= posY - (bounds[1] << 8);
					player.posY = posY - 5632;
					GameCanvas.setScreen(6);
					// entering the first stage resets the stock
					if (GameCanvas.currentLevel == 0) {
						xp = 0;
						gold = 0;
						xpLevel = 0;
						GameCanvas.ammoCounts[1] = 5;
						GameCanvas.ammoCounts[3] = 2;
						GameCanvas.ammoCounts[5] = 5;
						GameCanvas.ammoCounts[7] = 2;
						GameCanvas.ammoCounts[9] = 0;
						GameCanvas.ammoCounts[11] = 0;
						GameCanvas.ammoCounts[13] = 0;
					}
					// unlockedLevels and newLevel change only when a higher stage is reached.
					if (params[0] > GameCanvas.unlockedLevels) {
						GameCanvas.newLevel = params[0];
						GameCanvas.unlockedLevels = params[0];
						return;
					}
				}
			}
		} else if (params[0] == GameCanvas.currentLevel && (GameCanvas.currentLevel == GameCanvas.newLevel || GameCanvas.currentLevel == 0)) {
			GameCanvas.newLevel = -1;
			if (slot != -1 && recordId >= 0) {
				GameCanvas.recordFlags[recordId] |= 0x400;
				GameCanvas.deactivateActor(slot);
				reset();
				return;
			}
		}
	}

	private void updateEffect() {
		if (currentAnim == 28) {
			if (animDone) {
				setAnimationReset(29, true);
			}
		} else if (currentAnim == 29) {
			if (animDone && GameCanvas.vibrateOn) {
				setAnimationReset(30, true);
			}
		} else if (currentAnim == 30) {
			if (slot != -1 && animDone) {
				bossAlive = false;
				GameCanvas.deactivateActor(slot);
				reset();
				return;
			}
		} else if (currentAnim == 32 && cutsceneMode != 0) {
			// switch the player between the normal and the transformed form
			if (cutsceneMode > 0) {
				player.type = 21;
				player.sprite = GameCanvas.sprites[21];
				player.actionTable = gateTable;
				if (cutsceneMode == 1) {
					player.setAction(17);
				} else if (cutsceneMode == 2) {
					player.setAction(26);
					player.attrFlags |= 0x800;
				} else {
					player.setAction(5);
				}
				player.action = 34;
			} else if (cutsceneMode == -1) {
				player.type = 1;
				player.sprite = GameCanvas.sprites[1];
				player.actionTable = actionScript;
				player.setAction(0);
				player.action = 34;
			}
			baseTime = 0;
			if (slot != -1 && animDone) {
				if (cutsceneMode == -1) {
					cutsceneMode = 0;
				}
				player.action = 0;
				player.attrFlags |= 1;
				GameCanvas.deactivateActor(slot);
				reset();
				return;
			}
		} else {
			if (currentAnim == 7 || currentAnim == 8) {
				if (age > 25 && slot != -1) {
					GameCanvas.deactivateActor(slot);
				} else if ((attrFlags & 0x10) != 0 && Math.abs(velY) >= 256) {
					velY = -velY * 3 / 4;
					spawnX = velY;
				}
				moveAndCollide();
				return;
			}
			if (this == comboLabel) {
				// comboHits stays set until comboTimer reaches 0.
				if (comboTimer > 0) {
					comboTimer--;
				} else {
					comboHits = 0;
				}
				if (animDone) {
					setAnimationReset(0, true);
					return;
				}
			} else if (animDone && slot != -1 && this != comboLabel) {
				GameCanvas.deactivateActor(slot);
				reset();
				return;
			}
		}
		moveAndCollide();
	}
	
private void initAura() {
		if (baseValue < 20) {
			sprite = GameCanvas.sprites[4];
			sprite.fadeImages = GameCanvas.actors[4];
		}
		int args[] = newIntBuffer(baseValue);
		damage = args[0]%1000;
		armor = args[0]/1000;
	startAction(0);

	}

private int copyPlayerState() {
	

	facingLeft = player.facingLeft;
	startAction(1);
	posY = player.posY;
	posX = player.posX;
		return 0;
}

private void updateAura() {

	if (cutsceneMode != 0)
		return;
	if (GameCanvas.sceneActive || GameCanvas.fadeOutActive) {
		baseValue = 0;
		setAction(0);
		return;
	}
	if (baseValue == 100 && animCount == 5) {
		GameCanvas.triggerShake(1);
		GameCanvas.startFlash();
		baseValue = 0;
	}
	if (animDone && (actionFlags & 2) != 0)
		startAction(99);

	moveAndCollide();
}
	public static void loadStageStats() {
		// Each call advances xpLevel by three. Every iteration overwrites the same fields, so
		// values from the last load that succeeds remain.
		for(int n = 0; n<3; n++){
		xpLevel++;
		
		try
		{
			int[] l = GameCanvas.loadPivotData(xpLevel);
			// Entry 3 plus 100 per healthUpgrades is the health cap, and entry 4 plus 50 per
			// energyUpgrades is the energy cap. Both also refill the player.
			defaultState = l[2*1+1] + healthUpgrades*100;
			defaultFrame = l[2*2] + energyUpgrades*50;
			player.health = defaultState;
			player.energy = defaultFrame;
			player.damage = l[5];
			player.armor = l[6];
			xpForLevel = l[2];
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		}
		xp=0;
	}

/**
 * Subtracts amount from the xpToNextLevel countdown. Only when the countdown reaches zero or below
 * does the next table entry load, and the overflow is carried into it. Example: xpToNextLevel 30
 * and amount 50 leave -20, so xp becomes 20, and a next entry of 100 leaves xpToNextLevel at 80.
 */
private void gainExp(int amount, boolean burst) {
    xpToNextLevel -= amount;
    if (xpToNextLevel > 0) {
        return;
    }
    if (burst && cutsceneMode == 0) {
        GameCanvas.startBurst();
    }
    baseTime = 0xd;
    try {
        xpLevel++;
        // xp is replaced by the overflow here, not added to.
        xp = -xpToNextLevel;
        int[] stats;
        // Example: stats[3] of 500 with healthUpgrades 2 gives 700.
        defaultState = (stats = GameCanvas.loadPivotData(xpLevel))[3] + healthUpgrades * 100;
        defaultFrame = stats[4] + energyUpgrades * 50;
        player.health = defaultState;
        player.energy = defaultFrame;
        player.damage = stats[5];
        player.armor = stats[6];
        xpForLevel = stats[2];
        // Whatever exceeds the next entry's value is carried over again
        if (xpForLevel <= xp) {
            xpToNextLevel = xpForLevel;
            // The recursive call passes false, so startBurst fires at most once even when several
            // entries are crossed. Example: an overflow of 20 against an entry of 15 sets
            // xpToNextLevel to 15, uses it up, and carries 5 on to the entry after.
            gainExp(xp, false);
        } else {
            xpToNextLevel = xpForLevel - xp;
        }
        return;
    } catch (Exception e) {
        ErrorLog.log(e);
        return;
    }
}

/**
 * Skipped for currentAnim 5 and above. Type 16 does not get statusFlags bit 2.
 */
private void resetState() {
    if (currentAnim >= 5) {
		return;
	}
    lastHitAttack = 0;
    stepX = 0;
    freezeTicks = -1;
    alerted = false;
    this.dying = false;
    this.locked = false;
    lastX = 0;
    lastY = 0;
    burstTicks = 0;
    attackAction = 0;
    glowMode = 0;
    loadStats();
    setAction(1);
    if (type == 16) {
		return;
	}
    statusFlags |= 2;
}

private void updateEnemy() {
    int next = 99;
    if (action != 0 && action != 98 && action != 97) {
        if (this.dying) {
            if (player.currentAnim == 24) {
                getBounds(0, bounds);
                // On every third frame of player currentAnim 24, from 1 through 22, a hit effect spawns.
                if (player.age == 1 || player.age == 4 || player.age == 7 || player.age == 10 || player.age == 13 || player.age == 16 || player.age == 19 || player.age == 22) {
                    Effects.spawnEffect(37 + GameCanvas.randomRange(-5, 5), 2, posX, bounds[1] << 8, 0, 0, false, posX < player.posX, true, true);
                    comboHits++;
                }
            }
            if (player.age >= 22 && health <= 0) {
                this.dying = !this.dying;
                onDefeated();
            }
            return;
        }
        if (burstTicks > 0) {
            int shownDamage;
            if (attackId == 18) {
				shownDamage = 180;
			} else {
				shownDamage = 113;
			}
            getBounds(0, bounds);
            burstTicks--;
            if (burstTicks % 2 == 0) {
                Effects.spawnEffect(shownDamage + GameCanvas.randomRange(-15, 15), 2, posX, bounds[1] << 8, 0, 0, false, posX < player.posX, true, false);
            }
            if (burstTicks == 4) {
                lastEffect = spawn(22, 6, posX - 1280, bounds[3] << 8, false);
            }
            if (burstTicks == 2) {
                lastEffect = spawn(22, 6, posX, (bounds[3] + bounds[1] - 5) << 7, false);
            }
            if (burstTicks == 0) {
                lastEffect = spawn(22, 6, posX + 1792, bounds[3] << 8, false);
            }
        } else if (burstTicks == 0 && lastSource > 0 && action == 5) {
            lastSource--;
            if (this.health > 0) {
                loadAction(1);
            } else {
                getBounds(0, bounds);
                onDefeated();
            }
        }
    }
    if (type == 16) {
        if (this.recordId >= 0 && this.animDone && isNear(params[1], 150)) {
            faceTarget(false);
        }
    } else if (this.recordId >= 0 && this.animDone && action != 5 && action != 99 && action != 0 && action != 4 && action != 3) {
        if (isNear(params[1], 70) && action != 6) {
            faceTarget(true);
        } else if (action != 6) {
            // The patrol span runs from spawnX minus params[6] to spawnX plus params[7], both scaled
            // by 256. attrFlags bit 4 forces a turn to the left and bit 8 a turn to the right, and
            // velX is negated with each turn.
            if (posX <= spawnX + (params[7] << 8) && (attrFlags & 4) == 0) {
                if ((posX < spawnX - (params[6] << 8) || (attrFlags & 8) != 0) && facingLeft) {
                    facingLeft = false;
                    velX = -velX;
                }
            } else if (!facingLeft) {
                velX = -velX;
                facingLeft = true;
            }
        }
    }
    Random rng = new Random();
    switch (action) {
        case 0:
            if ((attrFlags & 1) == 0 && this.animDone) {
                accelX = 0;
            } else if ((attrFlags & 1) != 0 && this.animDone) {
                if (type <= 9 && this.currentAnim == 6) {
                    next = 8;
                } else if (type >= 11 && type <= 14 && this.currentAnim == 5) {
                    next = 18;
                } else if (this.currentAnim == 3) {
                    next = 40;
                }
            }
            if (age == 1 || age == 4) {
                boolean shake = false;
                    if (type <= 9 && this.currentAnim == 7) {
						shake = true;
					} else if (type >= 11 && type <= 14 && this.currentAnim == 6) {
						shake = true;
					} else if (this.currentAnim == 4) {
						shake = true;
					}
                if (shake) {
                    GameCanvas.triggerShake(0);
                }
            }
            if (((type >= 11 && type <= 14 && this.currentAnim == 7) || (type <= 9 && this.currentAnim == 8) || (type >= 15 && this.currentAnim == 5) || type == 16) && this.animDone && alerted) {
                alerted = false;
                spawnRandomDrops();
            }
            break;
        case 1:
            if (type == 16) {
                if (isNear(params[1], 150)) {
                    if (type == 16 && isWithinRange((facingLeft ? -1 : 1) * 17920, 6400, 20, 70)) {
                        if (attacks > params[5] && this.animDone) {
                            next = (rng.nextInt() >>> 1) % 10 < 3 ? 1 : 29;
                        }
                    } else {
                        next = 32;
                    }
                }
            } else if (isNear(params[1], 70) && this.animDone) {
                if (type == 9) {
                    // attackAction alternates 9, 10, 9, 10 and is used directly as the next action
                    // number.
                    if (attackAction <= 0) {
						attackAction = 9;
					} else if (attackAction < 10) {
						attackAction++;
					} else {
						attackAction = 9;
					}
                    next = attackAction;
                } else if (type >= 11 && type <= 14) {
					next = 26;
				} else {
					next = 35;
				}
                faceTarget(true);
            } else if (this.animDone) {
                if (type == 15) {
                    next = 36;
                } else {
                    next = 2;
                }
            }
            break;
        case 2:
            if (type == 16) {
                if (isNear(params[1], 150)) {
                    if (posX > player.posX) {
                        moveToward(player.posX + 17920, player.posY - 12800, 1280);
                    } else if (posX < player.posX) {
                        moveToward(player.posX - 17920, player.posY - 12800, 1280);
                    }
                    if (type == 16 && isWithinRange((facingLeft ? -1 : 1) * 17920, 6400, 20, 70)) {
                        if (attacks > params[5] && this.animDone) {
                            next = (rng.nextInt() >>> 1) % 10 < 3 ? 1 : 29;
                        }
                    }
                } else {
                    next = 1;
                }
            } else {
                if (isNear(params[1], 70)) {
                    if (type == 9) {
                        if (attackAction <= 0) {
							attackAction = 9;
						} else if (attackAction < 10) {
							attackAction++;
						} else {
							attackAction = 9;
						}
                        next = attackAction;
                    } else if (type >= 11 && type <= 14) {
						next = 26;
					} else {
						next = 35;
					}
                    faceTarget(true);
                }
            }
            break;
        case 3:
            if (stepX > 0) {
                stepX--;
                if (stepX <= 0) {
                    stepX = 0;
                    if (type >= 11) {
                        next = 15;
                    } else {
                        next = 4;
                    }
                }
            }
            break;
        case 5:
            lastHitAttack = 0;
            break;
        case 6:
            if (type <= 9) {
                if ((this.currentAnim == 9 || this.currentAnim == 10) && this.animDone && attacking) {
                    next = 27;
                    attacking = false;
                    stepX = 22;
                }
            } else {
                if (this.animDone && attacking) {
                    next = 27;
                    attacking = false;
                    stepX = 22;
                }
                if (type == 16 && this.currentAnim == 3 && age == 11) {
                    child = spawnRelative(type, 5, facingLeft, 5376, -1280);
                    child.loadAction(30);
                    // The child shares this params array, so a change to the table affects both
                    // actors.
                    child.params = params;
                    child.loadStats();
                    attacks = 0;
                }
            }
            break;
        case 97:
            if (this.slot != -1 && this.animDone) {
                GameCanvas.deactivateActor(this.slot);
                reset();
                return;
            }
            break;
        case 98:
            if ((attrFlags & 0x3c) != 0 && type == 16) {
                next = 31;
            }
            break;
        default:
            break;
    }
    // 99 means no change, and only the low byte is compared. setAction still runs with 99 when
    // animDone and actionFlags bit 2 is set.
    if ((next & 0xFF) != 99 || (this.animDone && (actionFlags & 2) != 0)) {
        setAction(next);
    }
    moveAndCollide();
}

private void onDefeated() {
    if (deathCount >= 0) {
		deathCount++;
	}
    this.alerted = true;
    short drop;
    if (type == 16) {
		drop = params[12];
	} else {
		drop = params[8];
	}
    // gainExp replaces xp with its own overflow if the countdown runs out.
    xp += drop;
    gainExp(drop, true);
    Effects.spawnEffect(drop, 0, posX - 0, (bounds[1] << 8) - 3840, 0, 0, false, false, true, false);
    Effects.spawnEffect(-100, 0, posX - 1536, (bounds[1] << 8) - 4352, 0, 0, false, false, true, false);
    if (type <= 9) {
        loadAction(7);
    } else if (type == 15) {
        loadAction(39);
    } else if (type == 16) {
        loadAction(0);
    } else {
        loadAction(17);
    }
}

/**
 * Type 16 tables hold damage and armor one slot later than the tables of other types.
 */
private void loadStats() {
    this.health = params[0];
    if (type != 16) {
        this.damage = params[2];
        this.armor = params[3];
    } else {
        this.damage = params[3];
        this.armor = params[4];
    }
}

/**
 * attackType 1 skips variance, and at attackId 9 it always deals 370 but shows 74. Other hits
 * roll up to 10% up or down, or up to 20% up at attackId 4. Integer division truncates: 200
 * with a roll of 7 adds 14. A separate chance roll adds 50 to 90 percent of player.damage (a roll
 * of 75 on a damage of 40 adds 30) and sets the hit type to 0.
 */
private int takeDamage(int amount, int attackType) {
    int hitType = 1;
    int variance = GameCanvas.randomRange(0, 1);
    if (attackType == 1) {
        hitType = 0;
        if (attackId == 9) {
			amount = 370;
		}
    } else {
        if (variance == 0) {
            amount += (GameCanvas.randomRange(0, 10) * amount) / 100;
        } else {
            if (attackId == 4) {
				amount += (GameCanvas.randomRange(0, 20) * amount) / 100;
			} else {
				amount -= (GameCanvas.randomRange(0, 10) * amount) / 100;
			}
        }
        if (GameCanvas.randomRange(0, 100) <= 10) {
            amount += (GameCanvas.randomRange(50, 90) * player.damage) / 100;
            hitType = 0;
        }
    }
    // Health can go below zero. damageTaken records the amount before the display override below.
    this.health -= amount;
    this.cooldown2 = 0;
    this.damageTaken = amount;
    if (attackType == 1 && attackId == 9) {
		amount = 74;
	}
    getBounds(0, bounds);
    int offsetIndex = Math.abs(new Random().nextInt() % Renderable.hitOffsetX.length);
    // Locked actors of types 17 and 18 show only the number. Other locked actors start the 5-tick
    // burst and are unlocked.
    if (this.locked) {
        if (type >= 17 && type <= 18) {
            Effects.spawnEffect(amount, 2, posX + Renderable.hitOffsetX[offsetIndex], (bounds[3] + bounds[1] << 7) + Renderable.hitOffsetY[offsetIndex], 0, 0, false, posX < player.posX, false, false);
        }
    } else {
        int kind = hitType == 0 ? 2 : 1;
        if (hitType == 0) {
            Effects.spawnEffect(amount, kind, posX + Renderable.hitOffsetX[offsetIndex], (bounds[3] + bounds[1] << 7) + Renderable.hitOffsetY[offsetIndex], 0, 0, false, posX < player.posX, false, false);
        } else {
            Effects.spawnEffect(amount, kind, posX + Renderable.hitOffsetX[offsetIndex], (bounds[3] + bounds[1] << 7) + Renderable.hitOffsetY[offsetIndex], 0, 0, false, posX < player.posX, false, false);
        }
    }
    if (this.dying) {
		this.dying = !this.dying;
	}
    if (type >= 17 && type <= 18) {
        if (this.locked) {
            this.locked = false;
        }
        if (this.health > 0) {
            if (action != 6 && action != 7) {
                loadAction(7);
            } else {
                freeze(1, 1);
            }
        } else {
            releaseChildren();
            // Negative table entries hold values above Short.MAX_VALUE
            int reward = params[8] < 0 ? params[8] & 0xFFFF : params[8];
            xp += reward;
            // With energy 0 the kill ends with triggerShake(1), a spawned actor and a burst. Otherwise
            // action 47 plays and the burst is suppressed.
            if (energy == 0) {
                loadAction(0);
                GameCanvas.triggerShake(1);
				spawnRelative(22, 32, false, 0, 0);
				gainExp(reward, true);
            } else {
                loadAction(47);
                gainExp(reward, false);
            }
            Effects.spawnEffect(reward, 0, posX - 0, (bounds[1] << 8) - 3840, 0, 0, false, false, true, false);
            Effects.spawnEffect(-100, 0, posX - 1536, (bounds[1] << 8) - 4352, 0, 0, false, false, true, false);
        }
    } else {
        stepX = 0;
        if (this.locked) {
            if (type <= 9) {
				loadAction(33);
			} else if (type == 15) {
				loadAction(37);
			} else {
				loadAction(34);
			}
            burstTicks = 5;
            this.locked = false;
        } else if (this.health > 0) {
            if (type <= 9) {
				loadAction(6);
			} else if (type == 15) {
				loadAction(38);
			} else {
				loadAction(16);
			}
        } else if (this.health <= 0) {
            onDefeated();
        }
    }
    if (player.action == 23 && attackType == 0) {
		lastEffect = spawn(22, 6, posX, ((bounds[3] + bounds[1]) << 7), false);
	}
    return amount;
}

/**
 * Velocities are in units of 1/256. Types 2 and 3 mirror types 0 and 1, and type 4 starts moving
 * in the direction of accelY. Any other type keeps the current velocities but still sets spawnX and
 * flag 0x100.
 */
public final void applyPreset(int preset) {
    switch (preset) {
        case 0:
            velX = 640;
            velY = -1280;
            accelY = 192;
            break;
        case 1:
            velX = 320;
            velY = -2048;
            accelY = 192;
            break;
        case 2:
            velX = -640;
            velY = -1280;
            accelY = 192;
            break;
        case 3:
            velX = -320;
            velY = -2048;
            accelY = 192;
            break;
        case 4:
            velX = 0;
            velY = 1280;
            accelY = 192;
            break;
    }
    spawnX = 1048576;
    actionFlags |= 0x100;
}

private void faceTarget(boolean force) {
    if (action == 98) {
		return;
	}
    if (this.animDone || force) {
        if (player.posX > posX) {
            if (this.facingLeft) {
				velX = -velX;
			}
            this.facingLeft = false;
        } else {
            if (!this.facingLeft) {
				velX = -velX;
			}
            this.facingLeft = true;
        }
    }
}

/**
 * Skipped for currentAnim 6 and above. Type 17 starts with 4 queued attacks.
 */
private void resetHitState() {
    if (currentAnim >= 6) {
		return;
	}
    restTimer = 0;
    freezeTicks = -1;
    queuedAction = 0;
    this.attackCount = 0;
    queuedAnimTimer = 0;
    this.locked = false;
    this.actionQueued = false;
    this.attachA = null;
    this.attachB = null;
    this.attachC = null;
    this.attachD = null;
    if (type == 17) {
		attackCount = 4;
	}
    loadStats();
    setAction(1);
    statusFlags |= 2;
}

private void updateBehavior() {
    int next = 99;
    if (action != 0 && action != 7 && action != 9 && this.dying) {
        if (player.currentAnim == 24) {
            getBounds(0, bounds);
            if (player.age == 1 || player.age == 4 || player.age == 7 || player.age == 10 || player.age == 13 || player.age == 16 || player.age == 19 || player.age == 22) {
                Effects.spawnEffect(37 + GameCanvas.randomRange(-5, 5), 2, posX, bounds[1] << 8, 0, 0, false, posX < player.posX, true, true);
                comboHits++;
            }
        }
        return;
    }
    if (energy == 1 && (GameCanvas.sceneActive || GameCanvas.fadeOutActive)) {
		return;
	}
    if (energy == 1 && health == -1) {
        energy = 0;
        loadAction(0);
        GameCanvas.triggerShake(1);
		lastEffect = spawnRelative(22, 32, false, 0, 0);
    }
    if (player.animDone) {
		lastHitAttack = 0;
	}
    switch (action) {
        case 0:
            if (this.slot != -1 && this.recordId >= 0) {
                // Bit 0x400 is set on this recordId entry before the reset, and the return skips
                // movement.
                GameCanvas.recordFlags[this.recordId] |= 0x400;
                GameCanvas.deactivateActor(this.slot);
                reset();
                return;
            }
            break;
        case 1:
            faceTarget(true);
            if (isNear(params[1], 160) && this.animDone) {
                if (type == 17) {
                    // Type 17 makes attackCount attacks of 8 or 9, then switches to action 12
                    // with an idle of 40. The counter is refilled to 4 while health is at least
                    // half of params[0], and to 2 below that. Example: params[0] of 300 gives a
                    // threshold of 150.
                    if (attackCount > 0) {
                        next = GameCanvas.randomRange(8, 9);
                        attackCount--;
                    } else {
                        next = 12;
                        if (health >= (params[0] >> 1)) {
							attackCount = 4;
						} else {
							attackCount = 2;
						}
                        restTimer = 40;
                    }
                } else if (type == 18 && bounceVel == 0) {
                    attackCount++;
                    if (attackCount < 4) {
						next = 34;
					}
                }
            } else {
                if (this.animDone) {
					next = 2;
				}
            }
            // Type 18 switches to ranged mode after three close attacks. In that mode a distance
            // under 20480 picks 45, but the 19200 to 21760 band overlaps it and takes over, giving
            // two 39s and then a 37.
            if (type == 18 && this.animDone) {
                if (attackCount >= 3 && next != 34 && bounceVel == 0) {
                    bounceVel = 1;
                    next = 36;
                    attackCount = 0;
                }
                if (bounceVel == 1 && next != 36) {
                    int distance;
                    if ((distance = Math.abs(player.posX - posX)) < 20480) {
						next = 45;
					}
                    if (distance > 19200 && distance < 21760) {
                        attackCount += 1;
                        if (attackCount < 3) {
							next = 39;
						} else {
                            next = 37;
                            attackCount = 0;
                        }
                    }
                }
            }
            break;
        case 2:
            if (posX < player.posX) {
				faceTarget(true);
			} else {
				faceTarget(false);
			}
            if (isNear(params[1], 160)) {
                if (type == 17) {
                    if (attackCount > 0) {
                        next = GameCanvas.randomRange(8, 9);
                        attackCount--;
                    } else {
                        next = 12;
                        if (health >= (params[0] >> 1)) {
							attackCount = 4;
						} else {
							attackCount = 2;
						}
                        restTimer = 40;
                    }
                } else if (type == 18 && bounceVel == 0) {
                    attackCount++;
                    if (attackCount < 4) {
						next = 34;
					}
                }
            }
            if (type == 18 && bounceVel == 1) {
                int distance = Math.abs(player.posX - posX);
                if (this.animDone) {
                    if (distance < 20480) {
						next = 45;
					} else {
						next = 2;
					}
                }
                if (distance > 19200 && distance < 21760 || (attrFlags & 0xC) != 0) {
                    attackCount++;
                    if (attackCount < 3) {
						next = 39;
					} else {
                        next = 37;
                        attackCount = 0;
                    }
                }
            }
            break;
        case 5:
            if (this.animDone) {
				lastHitAttack = 0;
			}
            break;
        case 6:
            if (type == 17 && this.currentAnim == 9 && age == 1 && child != null) {
                child.posX = posX;
                child.posY = posY;
                child.facingLeft = this.facingLeft;
                child.loadAction(13);
            }
            if (type == 17 && this.currentAnim == 10 && age == 7) {
                if (child != null) {
                    child.posX = posX;
                    child.posY = posY;
                    child.facingLeft = this.facingLeft;
                    child.loadAction(14);
                }
                GameCanvas.triggerShake(1);
            }
            // At ages 4, 9, 14 and 19 of currentAnim 11, child, attachA, attachB and attachC each launch
            // once. An existing one is reused; otherwise a new one is spawned that shares this
            // params array.
            if (type == 18 && this.currentAnim == 11) {
                faceTarget(true);
                int frames;
                if (age == 4) {
                    if (child != null) {
                        child.posX = posX;
                        child.posY = posY;
                        child.facingLeft = this.facingLeft;
                        child.loadAction(42);
                        if ((frames = Math.abs(player.posY - posY) / child.velY) == 0) {
							child.velX = 1280;
						} else {
                            child.velX = Math.abs(player.posX - posX) / frames;
                            if (child.velX > 3840) {
								child.velX = 3840;
							}
                        }
                        // The speed is computed without sign and then signed by facing. lastX
                        // keeps it so that a restart of currentAnim 13 can restore it.
                        child.velX = this.facingLeft ? -child.velX : child.velX;
                        child.lastX = child.velX;
                    } else {
                        child = spawnRelative(type, 13, this.facingLeft, 0, 0);
                        child.loadAction(42);
                        child.params = params;
                        child.loadStats();
                        if ((frames = Math.abs(player.posY - posY) / child.velY) == 0) {
							child.velX = 1280;
						} else {
                            child.velX = Math.abs(player.posX - posX) / frames;
                            if (child.velX > 3840) {
								child.velX = 3840;
							}
                        }
                        child.velX = this.facingLeft ? -child.velX : child.velX;
                        child.lastX = child.velX;
                    }
                }
                if (age == 9) {
                    if (this.attachA != null) {
                        this.attachA.posX = posX;
                        this.attachA.posY = posY;
                        this.attachA.facingLeft = this.facingLeft;
                        this.attachA.loadAction(42);
                        if ((frames = Math.abs(player.posY - posY) / this.attachA.velY) == 0) {
							this.attachA.velX = 1280;
						} else {
                            this.attachA.velX = Math.abs(player.posX - posX) / frames;
                            if (this.attachA.velX > 3840) {
								this.attachA.velX = 3840;
							}
                        }
                        this.attachA.velX = this.facingLeft ? -this.attachA.velX : this.attachA.velX;
                        this.attachA.lastX = this.attachA.velX;
                    } else {
                        this.attachA = spawnRelative(type, 13, this.facingLeft, 0, 0);
                        this.attachA.loadAction(42);
                        this.attachA.params = params;
                        this.attachA.loadStats();
                        if ((frames = Math.abs(player.posY - posY) / this.attachA.velY) == 0) {
							this.attachA.velX = 1280;
						} else {
                            this.attachA.velX = Math.abs(player.posX - posX) / frames;
                            if (this.attachA.velX > 3840) {
								this.attachA.velX = 3840;
							}
                        }
                        this.attachA.velX = this.facingLeft ? -this.attachA.velX : this.attachA.velX;
                        this.attachA.lastX = this.attachA.velX;
                    }
                }
                if (age == 14) {
                    if (this.attachB != null) {
                        this.attachB.posX = posX;
                        this.attachB.posY = posY;
                        this.attachB.facingLeft = this.facingLeft;
                        this.attachB.loadAction(42);
                        if ((frames = Math.abs(player.posY - posY) / this.attachB.velY) == 0) {
							this.attachB.velX = 1280;
						} else {
                            this.attachB.velX = Math.abs(player.posX - posX) / frames;
                            if (this.attachB.velX > 3840) {
								this.attachB.velX = 3840;
							}
                        }
                        this.attachB.velX = this.facingLeft ? -this.attachB.velX : this.attachB.velX;
                        this.attachB.lastX = this.attachB.velX;
                    } else {
                        this.attachB = spawnRelative(type, 13, this.facingLeft, 0, 0);
                        this.attachB.loadAction(42);
                        this.attachB.params = params;
                        this.attachB.loadStats();
                        if ((frames = Math.abs(player.posY - posY) / this.attachB.velY) == 0) {
							this.attachB.velX = 1280;
						} else {
                            this.attachB.velX = Math.abs(player.posX - posX) / frames;
                            if (this.attachB.velX > 3840) {
								this.attachB.velX = 3840;
							}
                        }
                        this.attachB.velX = this.facingLeft ? -this.attachB.velX : this.attachB.velX;
                        this.attachB.lastX = this.attachB.velX;
                    }
                }
                if (age == 19) {
                    if (this.attachC != null) {
                        this.attachC.posX = posX;
                        this.attachC.posY = posY;
                        this.attachC.facingLeft = this.facingLeft;
                        this.attachC.loadAction(42);
                        if ((frames = Math.abs(player.posY - posY) / this.attachC.velY) == 0) {
							this.attachC.velX = 1280;
						} else {
                            this.attachC.velX = Math.abs(player.posX - posX) / frames;
                            if (this.attachC.velX > 3840) {
								this.attachC.velX = 3840;
							}
                        }
                        this.attachC.velX = this.facingLeft ? -this.attachC.velX : this.attachC.velX;
                        this.attachC.lastX = this.attachC.velX;
                    } else {
                        this.attachC = spawnRelative(type, 13, this.facingLeft, 0, 0);
                        this.attachC.loadAction(42);
                        this.attachC.params = params;
                        this.attachC.loadStats();
                        if ((frames = Math.abs(player.posY - posY) / this.attachC.velY) == 0) {
							this.attachC.velX = 1280;
						} else {
                            this.attachC.velX = Math.abs(player.posX - posX) / frames;
                            if (this.attachC.velX > 3840) {
								this.attachC.velX = 3840;
							}
                        }
                        this.attachC.velX = this.facingLeft ? -this.attachC.velX : this.attachC.velX;
                        this.attachC.lastX = this.attachC.velX;
                    }
                }
            }
            if (type == 18 && this.currentAnim == 8 && this.animDone) {
                bounceVel = 0;
                if (this.attachD != null) {
                    this.attachD.posX = posX;
                    this.attachD.posY = posY;
                    this.attachD.facingLeft = this.facingLeft;
                    this.attachD.loadAction(43);
                } else {
                    this.attachD = spawnRelative(type, 15, this.facingLeft, 0, 0);
                    this.attachD.loadAction(43);
                    this.attachD.params = params;
                    this.attachD.loadStats();
                }
            }
            if (type == 18 && this.currentAnim == 14 && (attrFlags & 0x11) != 0) {
                next = 6;
                // attachD is created only when currentAnim 8 runs active, so this step depends on that
                // having happened before currentAnim 14.
                this.attachD.loadAction(46);
            }
            casts = 0;
            break;
        case 7:
            if (type == 18) {
                if (this.currentAnim == 12 || this.currentAnim == 13 || this.currentAnim == 15) {
                    if (this.currentAnim == 13 && age == 4) {
                        setAnimationReset(12, true);
                        velX = lastX;
                    }
                    if ((attrFlags & 0x3c) != 0 && this.animDone) {
                        next = 44;
                    }
                }
            } else {
                if (this.animDone) {
					next = 15;
				}
            }
            break;
        case 8:
            // restTimer counts down from the 40 set with action 12, then the actor returns to
            // action 1.
            if (restTimer > 0) {
				restTimer--;
			} else {
				next = 1;
			}
            break;
        default:
            break;
    }
    if ((next & 0xFF) != 99 || (this.animDone && (actionFlags & 2) != 0)) {
        setAction(next);
        if (this.currentAnim == 14) {
            int steps;
            // This uses the same step-count aim as the projectiles, applied to this actor's own
            // leap when currentAnim 14 starts, with a cap of 5120. velY must be nonzero.
            if ((steps = Math.abs(player.posY - posY) / velY) == 0) {
				velX = 2560;
			} else {
                velX = Math.abs(player.posX - posX) / steps;
                if (velX > 5120) {
					velX = 5120;
				}
            }
            velX = this.facingLeft ? -velX : velX;
        }
        if (this.actionQueued) {
            setAction(queuedAction);
            animTimer = queuedAnimTimer;
            this.actionQueued = false;
        }
    }
    // freezeTicks 0 freezes movement for one update and then returns to -1, the free state.
    if (freezeTicks != 0) {
        moveAndCollide();
        // While currentAnim 14 runs, attachD is pinned to this actor's position every update.
        if (type == 18 && this.currentAnim == 14 && this.attachD != null) {
            this.attachD.posX = posX;
            this.attachD.posY = posY;
            return;
        }
    } else {
        freezeTicks = -1;
    }
}

	private void releaseChildren() {
		if(child != null) {
			if(child.slot != -1) {
				GameCanvas.deactivateActor(child.slot);
				child.reset();	
				child = null;
			}
		}
		
		if(attachA != null) {
			if(attachA.slot != -1) {
				GameCanvas.deactivateActor(attachA.slot);
				attachA.reset();
				attachA = null;
			}
		}
		
		if(attachB != null) {
			if(attachB.slot != -1) {
				GameCanvas.deactivateActor(attachB.slot);
				attachB.reset();
				attachB = null;
			}
		}
		
		if(attachC != null) {
			if(attachC.slot != -1) {
				GameCanvas.deactivateActor(attachC.slot);
				attachC.reset();
				attachC = null;
			}
		}
		
		if(attachD != null) {
			if(attachD.slot != -1) {
				GameCanvas.deactivateActor(attachD.slot);
				attachD.reset();
				attachD = null;
			}
		}
		
	}


	
	/**
	 * stats[3] and stats[4] are the base maxima; each health upgrade adds 100 health and each
	 * energy upgrade adds 50 energy. If anything throws, the fields already assigned keep their new
	 * values.
	 */
	private void loadPlayerStats() {
		try {
		int[] stats = GameCanvas.loadPivotData(xpLevel);
		defaultState = stats[3] + (healthUpgrades * 100);
		defaultFrame = stats[4] + (energyUpgrades * 50);
		damage = stats[5];
		armor = stats[6];
		companion.initAura();
		leader.initAura();
		xpForLevel = stats[2];
		xpToNextLevel = xpForLevel - xp;
		
		} catch (Exception exception) {
			ErrorLog.log(exception);
	
	}
	}

	private int takePlayerDamage(int amount, int hitType) {
		if(!GameCanvas.sceneActive && !GameCanvas.fadeOutActive) {
			// Hits land only once baseTime exceeds 13 + pageIndex. A type 3 hit needs just more
			// than 6.
			if( baseTime > (13 + GameCanvas.pageIndex) || (hitType == 3 && baseTime > 6) ) {
				direction--;
				
				if(hitType != 3)
				GameCanvas.triggerShake(0);
				
				if (( playerFlags & 0x10)!= 0)
					amount *= 2;
				
				if (hitType == 3) {
					damageTaken = amount;
				} else if (amount - armor > 0)
					damageTaken = amount - armor;
				else
					damageTaken = 1;
				
				getBounds(0, rectBuffer);
				
				if (hitType != 3) {
					// (rectBuffer[1] + rectBuffer[3]) << 7 is the box's vertical midpoint shifted by 8, e.g. 10
					// and 30 give 5120 = 20 << 8.
					Effects.spawnEffect(damageTaken, 1, posX, (rectBuffer[3] + rectBuffer[1]) << 7, 0, 0, false, false, true, false);
					lastEffect = spawn(22, 6, posX, (rectBuffer[3] + rectBuffer[1]) << 7, false);
					lastEffect.setAnimationReset(6, true);
				}
				else
					Effects.spawnEffect(damageTaken, 1, posX, rectBuffer[1] << 8, 0, 0, false, false, true, false);
				
				// pendingDamage holds damage not yet taken from health. Any earlier pending amount is
				// applied before the new hit replaces it.
				if (pendingDamage > 0)
				health -= pendingDamage;
				pendingDamage = damageTaken;
				
				if(hitType != 3)
				{
				cooldown2 = 0;
				baseValue = 0;
				pauseFrames = 0;
				attackId = 0;
				companion.startAction(0);
				leader.startAction(0);
				}
				playerFlags = clearFlags(3, playerFlags);
				
				if (health - pendingDamage > 0) {
					if (hitType == 1) {
						if ((playerFlags & 0x10) == 0) {
							setAction(41);
							playerFlags |= 0x10;
						}
					} else if (hitType == 3)
					{
						baseTime = 0;
					} else if (cutsceneMode > 0) {
						switch (cutsceneMode) {
						case 1:
							setAction(19);
							break;
						case 2:
							setAction(28);
							break;
						case 3:
							setAction(7);
							break;
						}
						baseTime = 0;
					}
					else {
						if (action == 14) {
							setAction(35);
						} else {
							if((attrFlags & 0x800) == 0) {
								if (hitType == 2) {
									setAction(33);
									direction = 3;
								} else {
									if (direction <= 0) {
										setAction(33);
									} else {
										setAction(16);
									}
								}
							}
							else
								setAction(39);
						}

						if (direction <= 0)
							direction = 3;
					}
				} else {
					if (( GameCanvas.ammoCounts[13]) > 0) {
						health = 0;
						pendingDamage = 0;
						GameCanvas.setScreen(35);
					} else {
						GameCanvas.hintOffset = 0;
						GameCanvas.setScreen(41);
					}
				}
			}
			return 0;
		}
		return 0;
	}
	
	public final void resetForRespawn() {
		if(cutsceneMode > 0) {
			cutsceneMode = 0;
			attrFlags = 0;
			player.type = 1;
			player.sprite = GameCanvas.sprites[1];
			player.actionTable = actionScript;
		}
		
		
		health = 0;
		pendingDamage = 0;
		
		lastX = posX;
		lastY = posY;
		setAction(20);
		// The player is thrown opposite to facingLeft: 768 sideways and 768 upward in velocity
		// units.
		if(!facingLeft)
			player.velX = -768;
		else 
			player.velX = 768;
		player.velY = -768;
		GameCanvas.frameMillis = 150;
		chargeTicks = 5;
		direction = 6;
		GameCanvas.startFlash();
	}

	
	private boolean isWithinRange(int offsetX, int offsetY, int halfW, int halfH) {
		if(Math.abs(player.posX - (posX + offsetX)) < halfW << 8)
		if(Math.abs(player.posY - (posY + offsetY)) < halfH << 8)
		return true;
		return false;
	}
	
	private boolean isNear(int halfW, int halfH) {
		if(Math.abs(player.posX - (posX)) < halfW << 8)
		if(Math.abs(player.posY - (posY)) < halfH << 8)
		return true;
		
		return false;
	}
	
	
	private void tryUnlock() {
		if(params[0] > 0) {
			int room = (params[0] / 100) % 100;
			int bit = params[0] % 100;
			if (params[1] != 3) {
				if(slot != -1) {
			if ((GameCanvas.playerVars[room] & (1 << bit)) == 0) {
				GameCanvas.recordFlags[recordId] |= 1024;
				
				GameCanvas.deactivateActor(slot);
				reset();
				return;
			}
				}
			} else {
				if(slot != -1) 
			if ((GameCanvas.playerVars[room] &(1 << bit)) != 0) {
			GameCanvas.recordFlags[recordId] |= 1024;
				GameCanvas.deactivateActor(slot);
				reset();
				return;
			}
		}
	}
	}
	
	private void checkSwitch() {
		action = currentAnim;
		if(params[3] > 0) {
			int room = (params[3] / 100) % 100;
			int bit = params[3] % 100;
			if (params[2] != 3) {
				if(slot != -1 )
			if ((GameCanvas.playerVars[room] & (1 << bit)) == 0) {
				GameCanvas.deactivateActor(slot);
				reset();
				return;
			}
			} else {
				
			// In this branch only params[3] == 1 goes on to the flag test. Any other value marks
			// recordId and keeps the actor.
			if(params[3] != 1) {
		GameCanvas.recordFlags[recordId] |= 1024;
				return;
			}
				
				if(slot != -1) 
			if ((GameCanvas.playerVars[room] & (1 << bit)) != 0) {
				GameCanvas.deactivateActor(slot);
				reset();
				return;
			}
		}
		}
	}
	
	private void checkDoorTouch() {
		getBounds(2, rectBuffer);
		
		if(player.overlapsRect(rectBuffer) && !GameCanvas.sceneActive && !GameCanvas.fadeOutActive) {
			if (GameCanvas.isKeyPressed(1048576)
					&& player.action == 0) {
				switch (params[2]) {
				case 1:
					GameCanvas.dialogEndScreen = 33;
				break;
				case 2:
					GameCanvas.dialogEndScreen = 34;
				break;
				}
				// dialogIdle works as a one-shot latch, so the pending key and limit are copied only
				// once until it is set again.
				if (GameCanvas.dialogIdle) {
					GameCanvas.dialogIdle = false;
					GameCanvas.dialogEntry = params[0];
					GameCanvas.dialogLastEntry = params[1];
				}
		}

			// vibrateOn re-arms only after the player leaves the box. The extra actor spawns
			// at most once per entry, and only while bossAlive is false.
			if(GameCanvas.vibrateOn) {
				if(!bossAlive) {
				spawn(22, 28, posX, posY - 15000, false);
			GameCanvas.vibrateOn = false;
			bossAlive = true;
			return;
				}
		}
	}
		
		else
			GameCanvas.vibrateOn = true;
}

	
	private void setScatterVelocity() {
		switch(scatterIndex) {
		case 0:
			velX = 256;
			velY = 384;
			accelX = 1;
			accelY = 512;
			break;
		case 1:
			velX = -256;
			velY = 384;
			accelX = 1;
			accelY = 512;
			break;
		case 2:
			velX = 64;
			velY = 384;
			accelX = 2;
			accelY = 512;
			break;
		case 3:
			velX = -64;
			velY = 384;
			accelX = 2;
			accelY = 512;
		break;
		case 4:
			velX = 192;
			velY = 256;
			accelX = 3;
			accelY = 512;
			break;
		case 5:
			velX = -192;
			velY = 256;
			accelX = 3;
			accelY = 512;
		break;
		case 6:
			velX = 384;
			velY = 256;
			accelX = 1;
			accelY = 512;
			break;
		case 7:
			velX = -384;
			velY = 256;
			accelX = 1;
			accelY = 512;
		break;
		}
	}
	
	private void initDrop() {
		

		// The default branch clears actionFlags again, so bit 256 survives only for action types
		// 18..23.
		actionFlags |= 256;
		switch (currentAnim) {
		
		case 18: 
		
			setScatterVelocity();
			
		break;
		case 19: 
			
			setScatterVelocity();
			
			break;
		case 20: 
			
			setScatterVelocity();

			break;
		
		case 21: 
			velY = 384;
			break;
		case 22: 
			velY = 384;
			break;
		case 23: 
			velY = 384;
			break;

		default:
			velY = -1680;
			accelY = 384;
			actionFlags = 0;
			break;
		}
		lastHitAttack = 0;
		stepX = 0;
		freezeTicks = -1;

		alerted = false;
		statusFlags |= 2;
		
		action = 0;
	}
	
	
private void updateDrop() {
		
		for (int i = 0; i < Actor2.actorCount; ++i) {
		if(allActors[i].child != null) {
			allActors[i].child.posX = allActors[i].posX;
			allActors[i].child.posY = allActors[i].posY;
		}
		}
		
		scatterIndex = 0;
		
		switch (action)
		{
			
		
		case 0: 
			getBounds(0, rectBuffer);
			if(player.overlapsRect(rectBuffer)) {
				action = 1;
				if(recordId > 0)
				GameCanvas.recordFlags[recordId] |= 1024;
			}
			if ((attrFlags & 16) != 0) {
				
				if (Math.abs(velY) >= 2500)
					velY = -velY / 2;
				else {
					velY = 0;
					accelY = 0;
				}
			}

				if ((currentAnim == 18 || currentAnim == 19 || currentAnim == 20)  && age > 50) {
					GameCanvas.deactivateActor(slot);
					
					if(currentAnim == 18)
					spawnRelative(34, 21, false, 0, 0);
					if(currentAnim == 19)
					spawnRelative(34, 22, false, 0, 0);
					if(currentAnim == 20)
					spawnRelative(34, 23, false, 0, 0);
					
				}
				
				if ((currentAnim == 21 || currentAnim == 22 || currentAnim == 23)  && slot != -1 && age > 25) {
					GameCanvas.deactivateActor(slot);
					
				}
				
				if ((attrFlags & 8) != 0)
					{
					if (Math.abs(velY) >= 1500)
						velX = -velX / 2;
					}
					if ((attrFlags & 4) != 0)
					{
					if (Math.abs(velY) >= 1500)
						velX = -velX / 2;
					}


		break;
		case 1:
			if (slot != -1) {
				if(animDone) {
			
			switch(currentAnim) {
			
			
			case 0:
			spawn(22, 14, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.health += Renderable.effectIds[0];
			break;
			case 1:
			spawn(22, 15, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.health += Renderable.effectIds[1];
			break;
			case 2:
			spawn(22, 16, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.health += Renderable.effectIds[2];
			break;
			case 3:
			spawn(22, 17, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.health += Renderable.effectIds[3];
			break;
			case 4:
			spawn(22, 18, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.health += Renderable.effectIds[4];
			break;
			case 5:
			spawn(22, 19, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.health += Renderable.effectIds[5];
			break;
				
			case 6:
			spawn(22, 20, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.health = defaultState;
			break;
			case 7:
			spawn(22, 21, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.energy += Renderable.effectIds[7];
			break;
			case 8:
			spawn(22, 22, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.energy += Renderable.effectIds[8];
			break;
			case 9:
			spawn(22, 23, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.energy += Renderable.effectIds[9];
			break;
			case 10:
			spawn(22, 24, player.posX - 4000, player.posY - 8000, false).applyPreset(0);
			player.energy = defaultFrame;
			break;
		
		case 18:
		case 21:
			gold += 5;
			GameCanvas.computeBarWidth(gold);
		break;
		case 19:
		case 22:
			gold += 10;
			GameCanvas.computeBarWidth(gold);
		break;
		case 20:
		case 23:
			gold += 30;
			GameCanvas.computeBarWidth(gold);
		break;
		
		}
			
			if (player.energy > defaultFrame)
				player.energy = defaultFrame;
			if (player.health > defaultState)
			player.health = defaultState;
			
			
			if(child != null) {
				if(child.slot != -1) {
					GameCanvas.deactivateActor(child.slot);
				}
			}
			GameCanvas.deactivateActor(slot);
			reset();
			return;
				}
			}
				break;

		default: 
			break;
		}
			moveAndCollide();
}
	
	
	  private void spawnSwarm(int dropWord) {
			// low nibble: drop kind + 1, then three 4-bit counts of coin types
			int dropKind = dropWord & 0xf;
			int smallCoins = (dropWord >> 4) & 0xf;
			int mediumCoins = (dropWord >> 8) & 0xf;
			int largeCoins = (dropWord >> 12) & 0xf;
			for (int i = 0; i < smallCoins; ++i) {
				spawnRelative(34, 18, false, 0, -6400);
			scatterIndex++;
			}
			
			for (int i = 0; i < mediumCoins; ++i) {
				spawnRelative(34, 19, false, 0, -6400);
				scatterIndex++;
			}
			
			for (int i = 0; i < largeCoins; ++i) {
				spawnRelative(34, 20, false, 0, -6400);
				scatterIndex++;
			}
			
			if(dropKind != 0) {
			spawnRelative(34, dropKind - 1, false, 0, -256);
		}
			
		}
	  
private void spawnRandomDrops() {
	int wordIndex ;
	Random rn = new Random();
	// Type 16 reads its packed drop word from params[6], every other type from params[4].
	if (type == 16)
		wordIndex = 6;
	else
		wordIndex = 4;
			
			int dropKind = params[wordIndex] & 0xf;
			int smallCoins = (params[wordIndex] >> 4) & 0xf;
			int mediumCoins = (params[wordIndex] >> 8) & 0xf;
			int largeCoins = (params[wordIndex] >> 12) & 0xf;
			
			int percent = (player.health * 20) / defaultState;
			int energyPercent = (player.energy * 20) / defaultFrame;
			
			// drop kinds up to 3 depend on health, the rest on energy
			percent = dropKind <= 3 ? percent : energyPercent;
			
			if (dropKind != 0) {
				
				
				if (percent > 8) {
				
				if (19 <= (rn.nextInt() << 1 >>> 1) % 20) {
					spawnRelative(34, dropKind - 1, false, 0, -10240);
				}
			} else if (percent > 6) {

				if (17 <= (rn.nextInt() << 1 >>> 1) % 20) {
					spawnRelative(34, dropKind - 1, false, 0, -10240);
				}

			} else if (percent > 4) {

				if (12 <= (rn.nextInt() << 1 >>> 1) % 20) {
					spawnRelative(34, dropKind - 1, false, 0, -10240);
				}

			} else if (percent > 2) {

				if (11 <= (rn.nextInt() << 1 >>> 1) % 20) {
					spawnRelative(34, dropKind - 1, false, 0, -10240);
				}
			} else {

				if (10 <= (rn.nextInt() << 1 >>> 1) % 20) {
					spawnRelative(34, dropKind - 1, false, 0, -10240);
				}

			}
		}

		// scatterIndex counts the coins spawned so far. setScatterVelocity reads it, so each coin gets the
		// next velocity preset.
		for (int i = 0; i < smallCoins; ++i) {
			spawnRelative(34, 18, false, 0, -10240);
		scatterIndex++;
	}
		
		for (int i = 0; i < mediumCoins; ++i) {
			spawnRelative(34, 19, false, 0, -10240);
		scatterIndex++;
	}
		
		for (int i = 0; i < largeCoins; ++i) {
			spawnRelative(34, 20, false, 0, -10240);
		scatterIndex++;
	}
		
		
	}

	  private static boolean canAfford() {
			switch (GameCanvas.selectedSkill) {
			case 18:
				if (player.energy < 35)
					return false;
				player.energy -= 35;
				break;
			case 19:
				if (player.energy < 42)
					return false;
				player.energy -= 42;
				break;
			case 20:
				if (player.energy < 75)
					return false;
				player.energy -= 75;
				break;
		}
			
			return true;
	}
	   
	  private void checkPickup() {
		  getBounds(2, rectBuffer);
			if(params[0] > 0) {
				if(currentAnim == 0)
				{
				if (player.overlapsRect(rectBuffer)) {
					setAnimationReset(params[0], true);
					return;
				}
				
				}
				else if(!player.overlapsRect(rectBuffer) && animDone) {
					setAnimationReset(0, true);
					return;
				}
		}
		
			else {
	if (player.overlapsRect(rectBuffer)) {
				if(currentAnim != 0)
				if (currentAnim == 1) {
				if(!GameCanvas.fadeOutActive && GameCanvas.dialogEntry == -1 && GameCanvas.dialogLastEntry == -1) {
					
					if((player.attrFlags & 1) != 0)
					player.setAction(0);
					else 
					player.setAction(18);
						GameCanvas.dialogIdle = false;
						GameCanvas.fadeOutActive = true;
						
						setAnimationReset(0, true);

					GameCanvas.focusActor = this;
					GameCanvas.dialogLastEntry = params[2];
					GameCanvas.dialogEntry = params[1];
				}
				
			}
	}
				if(currentAnim == 0 && !GameCanvas.fadeOutActive) {
				
					if(slot != -1)
					if(recordId >= 0) {
					GameCanvas.recordFlags[recordId] |= 1024;
					GameCanvas.deactivateActor(slot);
					reset();
					return;
				}
				
				}
	}
	  }

	private void checkLaneExit() {
		 if (currentAnim == 2) {
			setAction(0);
		
		if(player != null && posX <= player.posX)
			cameraLimits[action] = this;
		else {
			GameCanvas.deactivateActor(slot);
			reset();
		}
		} 
 else if (currentAnim == 3) {
	setAction(1);
	if(player != null && posX >= player.posX)
		cameraLimits[action] = this;
	else {
		GameCanvas.deactivateActor(slot);
		reset();
	}
	} 
 else if (currentAnim == 4) {
		setAction(2);
	if(player != null && posY <= player.posY)
		cameraLimits[action] = this;
	else {
		GameCanvas.deactivateActor(slot);
		reset();
	}
	} 
 else if (currentAnim == 5) {
		setAction(3);
	if(player != null && posY >= player.posY)
		cameraLimits[action] = this;
	else {
		GameCanvas.deactivateActor(slot);
		reset();
	}
	} 
 else if(currentAnim == 0) {
		setAction(4);
	} else if(currentAnim == 8) {
		setAction(5);
	}
	}
	
	private void checkPlayerSighted() {
		if(GameCanvas.screenCleared || player.action == 42)
			return;
		
		if(ridingLift)
			return;
		
		switch(action) {
		case 0:
		if (player.posX < posX && Math.abs(player.posY - posY) < 32768) {
			resolveTarget();
			
			return;
		}
		
		// Only the first actor seen in each direction claims the limit. Later ones leave it as it
		// is.
		if(cameraLimits[0] == null)	
		cameraLimits[0] = this;
		break;
		case 1:
		if (player.posY < posY && Math.abs(player.posX - posX) < 32768) {
			resolveTarget();
			
			return;
		}
		if(cameraLimits[1] == null)	
		cameraLimits[1] = this;
		break;
		case 2:
		if (player.posX > posX && Math.abs(player.posY - posY) < 32768) {
			resolveTarget();
			
			return;
		}
		if(cameraLimits[2] == null)	
		cameraLimits[2] = this;
		break;
		case 3:
		if (player.posY > posY && Math.abs(player.posX - posX) < 32768) {
			resolveTarget();
			
			return;
		}
		if(cameraLimits[3] == null)	
		cameraLimits[3] = this;
		break;
		
		case 4:
			getBounds(0, rectBuffer);
			if (player.overlapsRect(rectBuffer)) {
				GameCanvas.setScreen(6);
				// The stored time only ever grows, and newLevel mirrors it.
				if (params[1] > GameCanvas.unlockedLevels)
					GameCanvas.newLevel = GameCanvas.unlockedLevels = params[1];
			}
			break;
			case 5:
				getBounds(2, rectBuffer);
				if (player.overlapsRect(rectBuffer)) {
					if (GameCanvas.isKeyPressed(1048576) && !GameCanvas.fadeOutActive && player.action == 0) {
					GameCanvas.resetInput();
					pendingOffset = recordId;
					player.setAction(0);
					GameCanvas.setScreen(10);
					}
				}
	
		break;
	
	}
		

	}

	
	private void activate() {
		if(currentAnim == 0) {
			if ((GameCanvas.enemyVars[GameCanvas.currentLevel] & (1 << params[5])) == 0) {
		deathCount = 0;
		GameCanvas.recordFlags[recordId] |= 16;
		Actor2 spawnP1 = null, spawnP2 = null;
		int poolIndex;
		// actorSlot returns -1 when the entity is absent. Only newly spawned entities get bit 16
		// set in their recordFlags entry.
		if ((poolIndex = GameCanvas.actorSlot(params[0])) == -1) {
			spawnP1 = GameCanvas.activateActor(params[0], true);
			GameCanvas.recordFlags[spawnP1.recordId] |= 16;
		}

		else
			spawnP1 = GameCanvas.actorPool[poolIndex];
		spawnP1.setAnimationReset(6, true);
		if ((poolIndex = GameCanvas.actorSlot(params[1])) == -1) {
			spawnP2 = GameCanvas.activateActor(params[1], true);
			GameCanvas.recordFlags[spawnP2.recordId] |= 16;
		}

		else
			spawnP2 = GameCanvas.actorPool[poolIndex];
		spawnP2.setAnimationReset(3, true);

	}
	else {
		if(slot != -1 && recordId >= 0) {
		GameCanvas.recordFlags[recordId] |= 1024;
		GameCanvas.deactivateActor(slot);
		reset();
		return;
			}
			}
		}
	
	}
	
	private void tryActivate() {
		if(currentAnim == 0)
		 if ((GameCanvas.enemyVars[GameCanvas.currentLevel]
					& (1 << params[5])) == 0) {
		 
			 boolean performTransition = false;
			 Actor2 spawnP1 = null;
			 int poolIndex;
			 if(params[2] == 0) {
			if (deathCount >= params[4])
				performTransition = true;
			 }
			else {
				if(child == null && (poolIndex = GameCanvas.actorSlot(params[3])) != -1)
				child = GameCanvas.actorPool[poolIndex];
				if(child != null)
					if(child.health <= 0) {
					performTransition = true;
						child = null;
					}
			}
			if(performTransition) {
			if ((poolIndex = GameCanvas.actorSlot(params[0])) != -1)
				spawnP1 = GameCanvas.actorPool[poolIndex];
			if(spawnP1 != null) {
				if(spawnP1.currentAnim == 4 || spawnP1.currentAnim == 6)		
				spawnP1.setAnimationReset(5, true);
			}
			if ((poolIndex = GameCanvas.actorSlot(params[1])) != -1)
				spawnP1 = GameCanvas.actorPool[poolIndex];
			if(spawnP1 != null) {
				if(spawnP1.currentAnim == 1 || spawnP1.currentAnim == 3)		
				spawnP1.setAnimationReset(2, true);
			}
			
			if(slot != -1 && recordId >= 0) {
			if((GameCanvas.currentLevel == 2 || GameCanvas.currentLevel == 8) && params[2] == 1) {
				GameCanvas.autoAdvance = true;
			GameCanvas.unlockFade = 1;
					GameCanvas.newLevel = 1;
			}
			GameCanvas.enemyVars[GameCanvas.currentLevel] |= (1 << params[5]);
			GameCanvas.recordFlags[recordId] |= 1024;
		GameCanvas.deactivateActor(slot);
		deathCount = -1;
		reset();
		return;
			}
			}
		}
	}
	
	
	private void initZone() {
		
		
		// Types 0 and 1 swap to actions 1 and 0 and mark recordId with bit 16. Types 2 and 3 keep
		// their own number.
		if(currentAnim == 0) {
			action = 1;
			GameCanvas.recordFlags[recordId] |= 16;
		} else if(currentAnim == 1) {
			action = 0;
			GameCanvas.recordFlags[recordId] |= 16;
			
		} else if(currentAnim == 2) {
			action = 2;
			
		} else if(currentAnim == 3) {
			action = 3;
			
		}
	}
	

    /**
     * Scene flags are bits of GameCanvas.playerVars[GameCanvas.currentLevel]. Bit params[5] marks
     * this zone as done, and rectBuffer is shared scratch refilled by every getBounds call.
     */
    private void processAction() {

        getBounds(2, rectBuffer);
        switch (this.action) {
            case 0: {
                if(this.params[1] == 4) {
                    if ((GameCanvas.playerVars[GameCanvas.currentLevel] & 1 << this.params[5]) != 0)
                        return;

                    // fires only while the player overlaps and the referenced scene flag is set.
                    if (player.overlapsRect(rectBuffer) && (GameCanvas.playerVars[this.params[8] / 100] & 1 << this.params[8] % 100) != 0) {
                        this.health = -1;
                    } else
                        return;
                } else if (this.params[1] == 2) {
                    // zone barrier, only while its scene flag is still clear.
                    if ((GameCanvas.playerVars[GameCanvas.currentLevel] & 1 << this.params[5]) == 0) {
                        if (this.health != -2)
                        {
                            final int index;
                            if ((index = GameCanvas.actorSlot(this.params[7])) == -1)
                                return;
                            final Actor2 entity;
                            if ((entity = GameCanvas.actorPool[index]).health > 0) {
                                if (entity.energy == 0)
                                    entity.energy = 1;
                                return;
                            }

                            this.health = -2;
                            entity.health = -1;
                            entity.energy = 1;
                            entity.loadAction(1);

                            this.posX = entity.posX;
                            this.posY = entity.posY;

                            GameCanvas.menuSelection = 0;
                            player.action = 34;
                            return;
                        } else {
                            if (lastEffect.animDone && lastEffect.currentAnim == 32 && GameCanvas.currentLevel == 9) {
                                this.health = -1;
                            }
                        }

                    }
                }

                if (this.health != -1 || GameCanvas.dialogEntry != -1 || GameCanvas.sceneActive) {
                    if (!player.overlapsRect(rectBuffer) || (GameCanvas.playerVars[GameCanvas.currentLevel] & 1 << this.params[5]) != 0)
                        break;
                }

                if(chargeTicks != 0) {
                    chargeTicks = 0;
                    GameCanvas.blackBackdropActive = false;
                    player.setAction(0);
                }

                // unload the previous script holder.
                // Only a previous holder still holding a slot is removed, and its sceneTrack goes
                // back to -1.
                if (GameCanvas.focusActor != null && GameCanvas.focusActor != this && GameCanvas.focusActor.slot != -1) {
                    GameCanvas.focusActor.sceneTrack = -1;
                    GameCanvas.deactivateActor(GameCanvas.focusActor.slot);
                }

                // make this actor the script holder.
                GameCanvas.sceneIndex = this.params[4];
                GameCanvas.sceneOwnerId = this.recordId;
                GameCanvas.focusActor = this;
                GameCanvas.sceneStep = -1;
                GameCanvas.sceneActive = true;

                final int index;
                Actor2 entity;

                if (this.params[0] != -1) {
                    if ((index = GameCanvas.actorSlot(this.params[0])) == -1) {
                        entity = GameCanvas.activateActor(this.params[0], true);
                    } else entity = GameCanvas.actorPool[index];
                    entity.health = -1;
                    GameCanvas.dialogEntry = -1;
                    GameCanvas.fadeOutActive = true;
                }

                if (this.params[5] >= 0)
                    GameCanvas.playerVars[GameCanvas.currentLevel] |= 1 << this.params[5];

                this.health = 0;

                // params[6] only ever raises unlockedLevels; 0, 1 or values not above it are
                // ignored.
                if (this.params[6] > 1 && this.params[6] > GameCanvas.unlockedLevels) {
                    GameCanvas.newLevel = this.params[6];
                    GameCanvas.unlockedLevels = this.params[6];
                    return;
                }
                break;
            }
            case 1: {
                // cave, door, etc.
                if(this.params[1] == 4) {
                    if ((GameCanvas.playerVars[GameCanvas.currentLevel] & 1 << this.params[5]) != 0)
                        return;

                    if (player.overlapsRect(rectBuffer) && (GameCanvas.playerVars[this.params[8] / 100] & 1 << this.params[8] % 100) != 0) {
                        this.health = -1;
                    } else
                        return;
                }
                if(this.params[1] == 2) {
                    if ((GameCanvas.playerVars[GameCanvas.currentLevel] & 1 << this.params[5]) == 0) {

                        if (GameCanvas.currentLevel == 0) {
                            int index = GameCanvas.actorSlot(this.params[0]);
                            if(index == -1)
                                return;
                            final Actor2 entity;

                            // opens once the player is down to half of the default health.
                            if ((entity = GameCanvas.actorPool[index]) == player && player.health <= (defaultState >> 1)) {
                                index = GameCanvas.actorSlot(this.params[7]);
                                if(index == -1)
                                    return;

                                final Actor2 target;

                                (target = GameCanvas.actorPool[index]).health = -1;
                                target.energy = 1;
                                target.releaseChildren();
                                target.loadAction(1);

                                this.posX = target.posX;
                                this.posY = target.posY;

                                this.health = -1;
                            }
                        }
                        if (this.health != -1) {
                            int index;
                            if ((index = GameCanvas.actorSlot(this.params[7])) == -1)
                                return;
                            final Actor2 entity;
                            if ((entity = GameCanvas.actorPool[index]).health > 0) {
                                if (entity.energy == 0)
                                    entity.energy = 1;
                                return;
                            }

                            entity.health = -1;

                            this.posX = entity.posX;
                            this.posY = entity.posY;

                            this.health = -1;
                        }
                    }

                }

                // A dialogEntry and dialogLastEntry of -1 mean no entry is in progress. Both are set
                // from params[2] and params[3] just below.
                if (!GameCanvas.sceneActive && (player.overlapsRect(rectBuffer) || this.health == -1) && (GameCanvas.playerVars[GameCanvas.currentLevel] & 1 << this.params[5]) == 0 && GameCanvas.dialogEntry == -1 && GameCanvas.dialogLastEntry == -1) {

                    if (GameCanvas.currentLevel == 7 && this.params[5] == 3)
                        GameCanvas.menuSelection = 70;
                    GameCanvas.dialogIdle = false;
                    GameCanvas.dialogEntry = this.params[2];
                    GameCanvas.dialogLastEntry = this.params[3];

                    if (this.params[1] == 1) {
                        GameCanvas.effectTimer = 0;
                        GameCanvas.menuSelection = 4;
                        GameCanvas.fadeTarget = 1;
                    }
                    if (this.params[1] == 6) {
                        GameCanvas.effectTimer = 0;
                        GameCanvas.menuSelection = 8;
                        GameCanvas.fadeTarget = 1;
                    }

                    if (GameCanvas.focusActor != null && GameCanvas.focusActor != this && GameCanvas.focusActor.slot != -1) {
                        GameCanvas.focusActor.sceneTrack = -1;
                        if(GameCanvas.focusActor.slot == -1)
                            GameCanvas.focusActor = null;
                        else
                            GameCanvas.deactivateActor(GameCanvas.focusActor.slot);
                    }
                    GameCanvas.fadeOutActive = true;
                    GameCanvas.focusActor = this;

                    final int index;
                    final Actor2 entity;
                    if (this.params[0] != -1) {
                        if ((index = GameCanvas.actorSlot(this.params[0])) == -1) {
                            entity = GameCanvas.activateActor(this.params[0], true);
                        } else entity = GameCanvas.actorPool[index];
                        if (entity != player)
                            entity.health = -1;
                    }

                    if (this.params[5] > 0)
                        GameCanvas.playerVars[GameCanvas.currentLevel] |= 1 << this.params[5];
                    if (this.params[6] > 1 && this.params[6] > GameCanvas.unlockedLevels) {
                        GameCanvas.newLevel = this.params[6];
                        GameCanvas.unlockedLevels = this.params[6];
                        if(GameCanvas.currentLevel == 7 && this.params[6] == 8) {
                            GameCanvas.menuSelection = 80;
                            return;
                        }
                    }
                }

                break;
            }
            case 2: {
                mapWidth = this.params[6];
                break;
            }
            case 3: {
                // zone that auto scrolls.
                getBounds(2, rectBuffer);
                if (player.overlapsRect(rectBuffer)) {
                    if (this.params[1] == 0) {
                        // reset animation state
                        GameCanvas.titleFrame = 0;
                        // set target base.
                        GameCanvas.titleHintId = this.params[2];
                        break;
                    }
                    // one-shot variant, remembered in the scene flags.
                    if (this.params[1] == 1 && (GameCanvas.playerVars[GameCanvas.currentLevel] & 1 << this.params[5]) == 0) {
                        // reset animation state
                        GameCanvas.titleFrame = 0;
                        // set target offset.
                        GameCanvas.titleHintId = this.params[2] - 355 + 34;

                        GameCanvas.playerVars[GameCanvas.currentLevel] |= 1 << this.params[5];
                        break;
                    }

                } else
                {
                    // Outside the zone, titleFrame is raised to at least titleDuration.
                    if (GameCanvas.titleFrame < GameCanvas.titleDuration)
                        GameCanvas.titleFrame = GameCanvas.titleDuration;
                }
                break;
            }
        }

    }

    private void resolveTarget() {
        player.lastX = player.posX;
        bossAlive = false;

        direction = 3;

        int index = GameCanvas.actorSlot(this.params[0]);

        Actor2 target;
        if (index == -1)
            target = GameCanvas.activateActor(this.params[0], true);
        else cameraLimits[(target = GameCanvas.actorPool[index]).action] = target;

        if (target.action == -1) {
            // stay centered on actor.
            player.posX = target.posX;

            // snap to left or right side of the actor.
            if (target.currentAnim == 2)
                player.posX += 8 << 8;
            else if (target.currentAnim == 3)
                player.posX -= 8 << 8;
            player.posY = target.posY;
        } else {
            // stay centered on the limit actor.
            player.posX = cameraLimits[target.action].posX;
            player.posY = cameraLimits[target.action].posY;

            // snap to side.
            if (target.action == 0)
                player.posX += 8 << 8;
            else if (target.action == 2)
                player.posX -= 8 << 8;
        }

        // walk the linked list of live actors.
        for (int i = GameCanvas.activeHead; i >= 0; ) {
            Actor2 entity = GameCanvas.actorPool[i];
            // next iteration reference.
            i = GameCanvas.nextShell[i];
            // Actors with a negative recordId are dropped, except the companion, leader and comboLabel.
            if ((entity.recordId < 0) && entity != companion && entity != leader && entity != comboLabel) {
                GameCanvas.deactivateActor(entity.slot);
                entity.reset();
                continue;
            }
            // recordFlags bit 4 removes the actor. Kinds 9 to 18 also clear that bit so it does not
            // stick.
            if (entity.recordId > 0 && (GameCanvas.recordFlags[entity.recordId] & 1 << 4) != 0) {
                if (entity.type >= 9 && entity.type <= 18) {
                    GameCanvas.recordFlags[entity.recordId] = clearFlags(1 << 4, GameCanvas.recordFlags[entity.recordId]);
                }
                GameCanvas.deactivateActor(entity.slot);
                entity.reset();
                continue;
            }
            // Bit 11 is cleared and the actor is kept this once, skipping the type 5 check below.
            if (entity.recordId > 0 && (GameCanvas.recordFlags[entity.recordId] & 1 << 11) != 0) {
                GameCanvas.recordFlags[entity.recordId] = clearFlags(1 << 11, GameCanvas.recordFlags[entity.recordId]);
                continue;
            }

            if (entity.type == 5 && this.currentAnim >= 2 && this.currentAnim <= 5 && target != entity) {
                GameCanvas.deactivateActor(entity.slot);
                entity.reset();
            }

        }

        for (int i = 1; i < GameCanvas.recordCount; i++) {
            if ((GameCanvas.recordFlags[i] & 1 << 4) == 0) {
                GameCanvas.recordFlags[i] = clearFlags(1 << 4, GameCanvas.recordFlags[i]);
            }
        }


        GameCanvas.mapLoaded = true;
        GameCanvas.clearScreenPending = true;
        GameCanvas.titleFrame = GameCanvas.titleDuration;

        player.age = 0;
        player.child = null;

        // Only the target's limit survives. An action of -1 matches no limit, so all are cleared.
        for (int i = 0; i < cameraLimits.length; i++)
            if (i != target.action)
                cameraLimits[i] = null;

        GameCanvas.updateCamera(false);

        for (int i = 0, n = 1; i < n; i++)
            frameData[i][0] = 0;

    }


    private static void focusOnEntity(final int rawId) {
        final int poolIndex;
        int entityId = rawId;
        // ids are stored as signed bytes.
        if(entityId < 0)
            entityId += 256;
        Actor2 entity;
        if ((poolIndex = GameCanvas.actorSlot(entityId)) == -1) {
            entity = GameCanvas.activateActor(entityId, true);
        } else entity = GameCanvas.actorPool[poolIndex];
        player.posX = entity.posX;
        player.posY = entity.posY;
        GameCanvas.mapLoaded = true;
        GameCanvas.clearScreenPending = true;
        GameCanvas.updateCamera(false);

        for (int i = 0, n = 1; i < n; i++)
            frameData[i][0] = 0;
    }


    public final int[] getClipRect() {
        getBounds(2, rectBuffer);
        // zero sized zones have nothing to clip.
        if (rectBuffer[0] == rectBuffer[2] && rectBuffer[1] == rectBuffer[3])
            return null;

        // define camera rectangle.
        int xRight = GameCanvas.cameraX + 176;
        int yBottom = GameCanvas.cameraY + 208;
        // shared rectangle.
        if (rectBuffer[0] < xRight && rectBuffer[1] < yBottom && rectBuffer[2] > GameCanvas.cameraX && rectBuffer[3] > GameCanvas.cameraY) {
            // intersection as x, y, width, height relative to the camera.
            final int[] data = new int[4];
            data[0] = Math.max(GameCanvas.cameraX, rectBuffer[0]);
            data[1] = Math.max(GameCanvas.cameraY, rectBuffer[1]);
            data[2] = Math.min(xRight, rectBuffer[2]);
            data[3] = Math.min(yBottom, rectBuffer[3]);

            data[2] -= data[0];
            data[3] -= data[1];
            data[0] = data[0] == GameCanvas.cameraX ? 0 : data[0] - GameCanvas.cameraX;
            data[1] = data[1] == GameCanvas.cameraY ? 0 : data[1] - GameCanvas.cameraY;

            return data;
        }
        return null;
    }

    /**
     * Steers velocity toward x, y with at most maxSpeed per axis. The axis with the larger distance
     * gets the full |maxSpeed| and the other a proportional share. steerAccelX and steerAccelY hold
     * the acceleration magnitudes.
     */
    private void moveToward(final int x, final int y, final int maxSpeed) {
        if (this.steerAccelX == 0 && this.steerAccelY == 0) {
            this.steerAccelX = this.accelX;
            this.steerAccelY = this.accelY;
        }

        int dx = 0, dy = 0, nextVelX = 0, nextVelY = 0;
        final boolean alongX;
        int majorGap;
        if (Math.abs(x - this.posX) > Math.abs(y - this.posY)) {
            majorGap = this.posX - x;
            alongX = true;
        } else {
            majorGap = y - this.posY;
            alongX = false;
        }

        try {
            if (alongX) dx = Math.abs(maxSpeed);
            else dy = Math.abs(maxSpeed);

            // scale the minor axis speed by the ratio of the distances.
            if (alongX) {
                if ((y - this.posY) == 0) dy = 0;
                else if (majorGap / dx != 0) {
                    // With maxSpeed 256, an x distance of 1024 and a y distance of 512: (majorGap << 8) / dx
                    // is 1024, so dy is (512 << 8) / 1024 = 128. That is half of dx, as 512 is half
                    // of 1024.
                    dy = Math.abs(((y - this.posY) << 8) / ((majorGap << 8) / dx));
                } else {
                    dy = Math.abs(y - this.posY);
                }
            } else {
                if ((x - this.posX) == 0) this.velX = 0;
                else if (majorGap / dy != 0) {
                    dx = Math.abs(((x - this.posX) << 8) / ((majorGap << 8) / dy));
                } else {
                    dx = Math.abs(x - this.posX);
                }
            }

        } catch (final Exception e) {

            ErrorLog.log(e);
        }

        if (this.posX > x) dx = -dx;
        if (this.posY > y) dy = -dy;

        if (this.velX > dx) {
            this.accelX = -Math.abs(this.steerAccelX);
            nextVelX = this.velX + this.accelX;
            if (nextVelX < dx) {
                this.velX = dx;
                this.accelX = 0;
            }
        } else if (this.velX < dx) {
            this.accelX = Math.abs(this.steerAccelX);
            nextVelX = this.velX + this.accelX;
            if (nextVelX > dx) {
                this.velX = dx;
                this.accelX = 0;
            }
        }

        if (this.velY > dy) {
            this.accelY = -Math.abs(this.steerAccelY);
            nextVelY = this.velY + this.accelY;
            if (nextVelY < dy) {
                this.velY = dy;
                this.accelY = 0;
            }
        } else if (this.velY < dy) {
            this.accelY = Math.abs(this.steerAccelY);
            nextVelY = this.velY + this.accelY;
            if (nextVelY > dy) {
                this.velY = dy;
                this.accelY = 0;
            }
        } else {
            this.accelY = 0;
        }

        // A final clamp to plus or minus maxSpeed covers speeds already above it.
        if (Math.abs(this.velX) > maxSpeed) {
            if (this.velX > 0) this.velX = maxSpeed;
            else this.velX = -maxSpeed;
        }
        if (Math.abs(this.velY) > maxSpeed) {
            if (this.velY > 0) this.velY = maxSpeed;
            else this.velY = -maxSpeed;
        }

    }

    final void advanceAnimation() {
        final byte[] data;
        // keyframes are 8 bytes: time, type, unused, x, y, flags.
        final int keyframeCount = (data = GameCanvas.sceneKeyframes[GameCanvas.sceneIndex][this.sceneTrack]).length / 8;
        int offset;
        while (true) {
            offset = this.sceneKeyframe * 8;
            this.drawFlags = data[offset + 7];
            if (GameCanvas.sceneStep == (data[offset + 0] & 0xFF)) {
                if (GameCanvas.sceneTime % 3 == 0) {
                    final short keyX = GameCanvas.combineBytes(data[offset + 3], data[offset + 3 + 1]);
                    final short keyY = GameCanvas.combineBytes(data[offset + 5], data[offset + 5 + 1]);
                    this.posX = keyX << 8;
                    this.posY = keyY << 8;

                    final int type = data[offset + 1] & 0xFF;
                    this.facingLeft = (this.drawFlags & 0x1) != 0;

                    if (this.type == 6 && (this.drawFlags & 0x8) != 0)
                        GameCanvas.frameMillis = 320;
                    else if (this.type == 6)
                        GameCanvas.frameMillis = 80;

                    this.setAnimationReset(type, false);

                    // the script holder switches the screen according to its action type.
                    if (this == GameCanvas.focusActor) {
                        if (this.currentAnim == 5) {
                            GameCanvas.menuSelection = 2;
                            GameCanvas.effectTimer = 0;
                            GameCanvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        } else if (this.currentAnim == 4) {
                            GameCanvas.menuSelection = 1;
                            GameCanvas.effectTimer = 0;
                            GameCanvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        } else if (this.currentAnim == 6) {
                            GameCanvas.menuSelection = 3;
                            GameCanvas.effectTimer = 0;
                            if (offset + 0 + 8 >= data.length) {
                                GameCanvas.fadeTarget = 1;
                            } else
                                GameCanvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        } else if (this.currentAnim == 7) {
                            GameCanvas.menuSelection = 7;
                            GameCanvas.effectTimer = 0;
                            GameCanvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        } else if (this.currentAnim == 9) {
                            GameCanvas.menuSelection = 6;
                            GameCanvas.effectTimer = 0;
                            GameCanvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        } else if (this.currentAnim == 8) {
                            GameCanvas.menuSelection = 5;
                            GameCanvas.effectTimer = 0;
                            GameCanvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        }
                    }
                }
                break;
            }
            // Stop searching once sceneStep is past the last keyframe, or lies strictly between
            // this keyframe and the next. The first test short-circuits before the last keyframe's
            // successor is read.
            if (GameCanvas.sceneStep > (data[data.length - 8 + 0] & 0xFF) || GameCanvas.sceneStep > (data[offset + 0] & 0xFF) && GameCanvas.sceneStep < (data[offset + 0 + 8] & 0xFF)) {
                break;
            }
            // A smaller sceneStep walks back. Below the first keyframe it clamps to 0 and returns
            // without moveAndCollide.
            if (GameCanvas.sceneStep < (data[offset + 0] & 0xFF)) {
                this.sceneKeyframe--;
                if (this.sceneKeyframe < 0) {
                    this.sceneKeyframe = 0;
                    return;
                }
                continue;
            }
            if (GameCanvas.sceneStep >= (data[offset + 0 + 8] & 0xFF)) {
                this.sceneKeyframe++;
            }
        }
        // interpolate the position towards the next keyframe.
        if ((GameCanvas.recordFlags[this.recordId] & 1 << 6) != 0 && this.sceneKeyframe < keyframeCount - 1) {
            final short fromX = GameCanvas.combineBytes(data[offset + 3], data[offset + 3 + 1]);
            final short fromY = GameCanvas.combineBytes(data[offset + 5], data[offset + 5 + 1]);
            final short toX = GameCanvas.combineBytes(data[offset + 3 + 8], data[offset + 3 + 8 + 1]);
            final short toY = GameCanvas.combineBytes(data[offset + 5 + 8], data[offset + 5 + 8 + 1]);
            // With keyframes at times 2 and 6 and x going from 10 to 50: span is 12, and at sceneTime
            // 9 elapsed is 3. That gives 10 + 40 * 3 / 12 = 20, shifted into fixed point as 5120.
            final int span = ((data[offset + 0 + 8] & 0xFF) - (data[offset + 0] & 0xFF)) * 3;
            final int elapsed = GameCanvas.sceneTime - (data[offset + 0] & 0xFF) * 3;

            this.posX = fromX + (toX - fromX) * elapsed / span << 8;
            this.posY = fromY + (toY - fromY) * elapsed / span << 8;
        }

        this.moveAndCollide();
    }

}
