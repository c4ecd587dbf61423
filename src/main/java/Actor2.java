import javax.microedition.lcdui.Graphics;

public final class Actor2 implements Renderable {
    int slot;
    int slot2;
    Sprite sprite;
    int actionType;
    int health;
    int energy;
    int damage;
    int armor;
    int damage2;
    int jumpTicks;
    int cooldown2 = 12;
    int cooldown3;
    int action;
    int[] actionTable;
    short[] params;
    int lastAction;
    boolean facingLeft;
    boolean facingLeft2;
    int counter;
    static short[] rectBuffer = new short[4];
    static short[] bounds = new short[4];
    static Actor2 player;
    static Actor2 effect;
    static Actor2 auraRef;
    static int baseValue;
    static Actor2 companion;
    static Actor2 leader;
    static Actor2 partner;
    static int globalCounter;
    static Actor2 focus;
    static Actor2[] lanes = new Actor2[4];
    static Actor2 lastSpawned;
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int spawnX;
    int accumulator;
    int carry;
    Actor2 child;
    int hitCount;
    int type;
    int flags;
    int flags2;
    int extra;
    int age;
    int attacks;
    int casts;
    int animTimer;
    int animLimit;
    int animCount;
    boolean active;
    static int globalTick;
    static int globalSeed;
    public int statusFlags;
    int savedSeq;
    int savedFrame;
    int savedTick;
    int frameIndex;
    int tint;
    int glowSteps;
    int glowMax;
    int actTimer;
    public static short[][] frameData = new short[1][6];
    static int renderCount = 0;
    public int attrFlags;
    static boolean chained;
    public static int[] actionScript = {0, 1, 1, 0, 0, 3, 0, 2, 14, 5, 6, 2, 14, 4, 6, 2, 14, 11, 6, 10, 14, 11, 6, 2, 14, 6,
            1798, 12, 0, 8, 0, 2, 12, 12, 0, 2, 32, 17, 23, 2, 23, 13, 0, 2, 23, 14, 0, 2, 23, 15, 0, 2, 23, 16, 0, 34,
            23, 20, 5, 34, 1, 2, 19, 2, 33, 9, 0, 20, 14, 7, 6, 12, 14, 6, 6, 4, 1, 2, 0, 0, 42, 10, 0, 132, 23, 19, 0,
            2, 1, 1, 1, 1, 23, 18, 0, 2, 23, 22, 0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 23, 24, 0, 2, 1, 1, 1, 1, 24, 0, 29, 4,
            24, 27, 0, 2, 24, 24, 0, 2, 24, 23, 0, 4, 33, 25, 34, 20, 33, 26, 36, 18, 33, 29, 0, 4, 33, 28, 0, 2, 15,
            31, 37, 2, 16, 32, 38, 2, 19, 9, 37, 18};
    public static int animIndex;
    public static int comboCount;
    public static int baseTime = 100;
    public static int queuedState;
    public static int defaultState;
    public static int defaultFrame;
    public static int lives;
    public static int ammo;
    public static int bonusPoints;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraShake;
    public static int musicVolume;
    public static int comboStep;
    public static int cooldownA;
    public static int pendingOffset;
    public static int attackStage;
    public static int difficulty;
    public static short selectedSlot;
    public static short[] inventory = new short[100];
    public static int bonus;
    public static int pauseFrames;
    public static int cooldown;
    public static int levelFlags;
    static int chargeTicks;
    static int direction = 3;
    static boolean bossLocked;
    static int stageTimer;
    static boolean eventFlag;
    static boolean eventPending;
    public static int cutsceneMode;
    public static int[] gateTable = {0, 9, 0, 4, 1, 7, 2, 2, 2, 10, 2, 4, 3, 8, 2, 2, 4, 11, 0, 2, 0, 1, 5, 2, 1, 2, 6, 2, 33,
            5, 5, 2, 23, 4, 9, 2, 23, 3, 5, 2, 100, 12, 0, 4, 24, 0, 0, 4, 0, 1, 12, 4, 1, 1, 14, 2, 2, 1, 14, 4, 3, 1,
            14, 2, 4, 1, 12, 2, 0, 1, 17, 2, 1, 1, 18, 2, 33, 1, 17, 2, 23, 1, 17, 2, 0, 1, 21, 4, 1, 1, 23, 2, 2, 1,
            23, 4, 3, 1, 23, 2, 4, 1, 21, 2, 0, 1, 26, 2, 1, 1, 27, 2, 33, 1, 26, 2, 32, 1, 33, 2, 14, 6, 30, 2, 13, 13,
            30, 2, 14, 1, 32, 2, 32, 1, 26, 2, 14, 6, 34, 2};
    public static boolean autoRepeat;
    public int bounceVel;
    static boolean alive = true;
    public static int stageIndex;
    public static Effects gameRef;
    public static int activeCount;
    static boolean bossAlive;
    public static final int[] stateTable = {0, 0, 0, 4, 1, 1, 0, 2};
    public static int ambientLight;
    public static int cacheHits;
    public static int cacheMisses;
    public static final int[] attackTable;
    public int stepX;
    public int blinkCount;
    public boolean alerted;
    public boolean attacking;
    boolean dying;
    boolean locked = false;
    static int lastSource;
    int lastX;
    int lastY;
    int markX;
    int markY;
    static Actor2 anchor;
    static int frameBudget;
    static int maxHp;
    static int baseHp;
    public static final int[] hitTable;
    public int targetX;
    public int targetY;
    public int targetW;
    public int targetH;
    public boolean targetSet;
    Actor2 attachA;
    Actor2 attachB;
    Actor2 attachC;
    Actor2 attachD;
    static Actor2[] allActors;
    static int actorCount;
    static int moveState;
    public static final int[] chestTable;
    public static int deathCount;
    int frameIndex2 = -1;
    int drawMode = 0;
    int drawFlags;

    static {
        int[] widths = {30, 38, 28, 40, 30, 25};
        cacheHits = 0;
        cacheMisses = 0;
        attackTable = new int[]{0, 0, 0, 0, 1, 1, 1, 0, 2, 2, 2, 2, 3, 3, 3, 2, 4, 4, 1, 2, 5, 5, 0, 2, 5, 5, 1, 2, 0, 6, 8, 4,
                0, 7, 42, 2, 6, 10, 1, 2, 6, 9, 1, 2, 6, 9, 1, 2, 6, 9, 1, 2, 6, 1, 1, 2, 4, 1, 1, 2, 4, 1, 14, 2, 5, 4,
                1, 2, 0, 5, 18, 4, 0, 6, 19, 2, 0, 7, 0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 6, 8, 1, 2, 3, 1, 3, 2, 97, 1, 0, 2, 6, 3, 1, 2, 98, 5, 1, 64, 97, 6, 0, 4, 2, 2, 1, 0, 5,
                5, 0, 4, 5, 4, 0, 4, 6, 6, 1, 2, 2, 1, 36, 2, 5, 2, 0, 4, 5, 2, 1, 2, 0, 3, 40, 4, 0, 4, 41, 2, 0, 5, 0,
                2, 0, 8, 0, 2, 0, 4, 0, 2};
        frameBudget = 121;
        // 121 - 5 gives 116.
        maxHp = frameBudget - 5;
        baseHp = 50;
        hitTable = new int[]{0, 0, 0, 0, 1, 1, 1, 0, 2, 2, 2, 2, 3, 3, 1, 2, 4, 4, 1, 2, 4, 4, 3, 2, 3, 3, 4, 2, 5, 5, 1, 2,
                6, 9, 1, 2, 6, 6, 10, 2, 6, 7, 11, 2, 6, 8, 1, 2, 6, 10, 6, 2, 7, 1, 0, 0, 7, 1, 0, 0, 7, 0, 0, 0, 8, 2,
                16, 2, 6, 1, 6, 2, 6, 1, 19, 2, 6, 1, 20, 2, 6, 1, 21, 2, 6, 1, 6, 2, 6, 1, 23, 2, 6, 1, 6, 2, 7, 1, 0,
                0, 7, 1, 0, 0, 7, 1, 0, 0, 7, 1, 0, 0, 6, 1, 30, 2, 6, 1, 31, 2, 6, 1, 6, 2, 6, 1, 6, 2, 6, 1, 6, 2, 7,
                1, 0, 4, 6, 9, 35, 2, 6, 10, 6, 2, 6, 7, 38, 2, 6, 8, 40, 2, 6, 6, 1, 2, 6, 11, 6, 2, 6, 14, 6, 4, 7,
                12, 0, 4, 7, 13, 0, 4, 7, 15, 0, 4, 7, 17, 0, 2, 2, 3, 45, 2, 7, 16, 0, 2, 9, 1, 47, 0, 5, 5, 1, 4};
        allActors = new Actor2[8];
        actorCount = 0;
        moveState = 0;
        chestTable = new int[]{0, 2, 0, 0, 2, 3, 0, 0, 1, 4, 0, 0, 3, 5, 0, 0, 4, 0, 0, 0, 5, 8, 0, 0};
        deathCount = -1;
    }

    /**
     * A true flag mirrors offsetX to the left: posX 5000 with offset 1280 gives 3720. The same
     * flag becomes the new actor's facingLeft2.
     */
    private Actor2 spawnRelative(int type, int action, boolean facingRight, int offsetX, int offsetY) {
        int x = this.posX + (facingRight ? -offsetX : offsetX);
        int y = this.posY + offsetY;
        return Actor2.spawn(type, action, x, y, facingRight);
    }

    static Actor2 spawn(int type, int action, int posX, int posY, boolean facingLeft) {
        Actor2 actor;
        (actor = GameCanvas.allocActor(-1, true)).posX = posX;
        actor.posY = posY;
        actor.type = type;
        actor.sprite = GameCanvas.sprites[type];
        actor.facingLeft2 = facingLeft;
        // Type 22 gets hitCount 18 for action 10 and 11 otherwise; every other type gets 12.
        if (type == 22) {
            if (action == 10) {
                actor.hitCount = 18;
            } else {
                actor.hitCount = 11;
            }
        } else {
            actor.hitCount = 12;
        }
        if (action != -1) {
            actor.setAnimation(action);
        }
        actor.initByType();
        // Motion loaded by setAnimation is discarded for type 22, so it starts with no horizontal
        // speed until something else sets it.
        if (actor.type == 22) {
            actor.velX = 0;
            actor.accelX = 0;
        }
        return actor;
    }

    private int advanceFrame() {
        // flag 64: animation is frozen for lastAction more ticks
        if ((this.flags & 64) != 0) {
            // lastAction counts down once per call and the freeze lifts when it reaches zero; the
            // current frame is returned unchanged meanwhile.
            if (--this.lastAction == 0) {
                this.flags = Actor2.clearFlags(64, this.flags);
            }

            return this.extra;
        } else {
            this.blinkCount = 0;
            // A negative animTimer is never incremented, which holds the current frame
            // indefinitely.
            if (this.animTimer >= 0) {
                ++this.animTimer;
            }

            if (this == player) {
                ++comboCount;
            }

            if (this.animTimer < this.animLimit) {
                return this.extra;
            } else {
                ++this.animCount;
                if (this.animCount >= this.sprite.animLengths[this.actionType]) {
                    // flags2 bit 4 holds the last frame instead of looping; either way active
                    // marks that one full cycle has finished.
                    if ((this.flags2 & 4) == 0) {
                        this.animCount = 0;
                    } else {
                        --this.animCount;
                    }

                    this.active = true;
                }

                this.animTimer = 0;
                this.loadFrame2();
                return this.extra;
            }
        }
    }

    /**
     * A nonzero target freezes the player and companion for the same number of ticks, so both
     * statics must be set.
     */
    private void freeze(int target, int ticks) {
        if (target == 0) {
            this.flags |= 64;
            this.lastAction = ticks;
        } else {
            this.flags |= 64;
            this.lastAction = ticks;
            player.flags |= 64;
            player.lastAction = ticks;
            companion.flags |= 64;
            companion.lastAction = ticks;
        }
    }

    private void loadFrame2() {
        // Frames are stored as (frame, duration) pairs; the frame byte is read as unsigned, so -2
        // becomes 254.
        this.extra = this.sprite.animFrames[this.actionType][this.animCount << 1];
        if (this.extra < 0) {
            this.extra += 256;
        }

        this.animLimit = this.sprite.animFrames[this.actionType][(this.animCount << 1) + 1];
    }

    /**
     * The mask keeps the top two bits of value out of the clear, so those bits of field always
     * survive; clearFlags(64, f) drops only bit 6.
     */
    private static int clearFlags(int value, int field) {
        return field & ~(value & 0x3FFFFFFF);
    }

    final boolean reset() {
        if (this.type == 5 && this.action >= 0 && this.action < 4) {
            // Chest actors of type 5 own one of four lanes indexed by action 0..3; when the owner
            // is reset on screen state 15, the lane passes to the first other chest on that lane,
            // or stays null.
            if (GameCanvas.screenState == 15 && lanes[this.action] == this) {
                lanes[this.action] = null;
                int index = 0;

                // hand the lane over to another chest actor on the same lane
                for (int j = GameCanvas.headIndex; j >= 0; j = index) {
                    // The active list is walked by index until nextIndex yields a negative value.
                    index = GameCanvas.nextIndex[j];
                    Actor2 other;
                    if ((other = GameCanvas.entities[j]) != this && other.type == 5 && other.action == this.action) {
                        lanes[this.action] = other;
                        break;
                    }
                }
            }
        }
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.hitCount = -1;
        this.accumulator = 0;
        this.carry = 0;
        this.spawnX = 0;
        this.drawFlags = 0;
        this.flags = 0;
        this.flags2 = 0;
        this.statusFlags = 0;
        this.lastAction = -1;
        this.params = null;
        this.sprite = null;
        this.action = -1;
        this.actionTable = null;
        this.counter = 0;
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
        this.damage2 = 0;
        // 12 matches the field's initial value, so a reused actor starts like a new one; type -1
        // marks the slot as free.
        this.cooldown2 = 12;
        this.frameIndex2 = -1;
        this.type = -1;
        this.cooldown3 = 0;
        this.bounceVel = 0;
        return true;
    }

    final void setAnimation(int action) {
        this.setAnimationReset(action, true);
    }

    /**
     * For the player, reset false resumes from savedFrame and savedTick instead of restarting the
     * animation.
     */
    final void setAnimationReset(int action, boolean reset) {
        this.active = false;
        this.actionType = action;
        if (this != player || reset) {
            this.animCount = 0;
            this.animTimer = 0;
        } else {
            this.animCount = this.savedFrame;
            this.animTimer = this.savedTick;
        }

        if (this == player) {
            comboCount = 0;
        }

        // The frame must be loaded before the motion values are applied.
        this.loadFrame2();
        // The companion keeps its current velocity and acceleration across animation changes.
        if (this != companion) {
            this.updateHitBox();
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

    private void updateHitBox() {
        // motionTable holds four values per motion index: velX, velY, accelX, accelY; index 3 uses
        // entries 12 to 15.
        byte moveIdx = this.sprite.animMotion[this.actionType];
        // flags2 bit 16 keeps the current vertical motion.
        if ((this.flags2 & 16) == 0) {
            this.accelY = 0;
            this.velY = 0;
            this.velY += this.sprite.motionTable[(moveIdx << 2) + 1];
            this.accelY += this.sprite.motionTable[(moveIdx << 2) + 3];
        }

        // flags2 bit 8 keeps horizontal velocity but always stops horizontal acceleration.
        if ((this.flags2 & 8) == 0) {
            // Type 22 keeps any horizontal motion it already has and loads table values only when
            // both are zero.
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
            // Table values face right and are negated when facing left.
            if (this.facingLeft2) {
                this.velX = -this.velX;
            }

            this.accelX += this.sprite.motionTable[(moveIdx << 2) + 2];
            if (this.facingLeft2) {
                this.accelX = -this.accelX;
            }
        } else {
            this.accelX = 0;
        }

    }

    public final void initByType() {
        if (GameCanvas.frameImages[this.type] != null) {
            this.sprite.images = GameCanvas.frameImages[this.type];
        } else if (GameCanvas.actors[this.type] != null) {
            this.sprite.fadeImages = GameCanvas.actors[this.type];
        }

        switch (this.type) {
            case 1:
                // Creating a type 1 actor replaces the static player reference.
                player = this;
                this.actionTable = actionScript;
                this.resetLevel();
                if (GameCanvas.baseline != 1) {
                    if (pendingOffset != 0) {
                        bossLocked = false;
                        player.setAction(0);
                    } else {
                        bossLocked = true;
                        this.action = 49;
                        GameCanvas.setOverlay(true);
                        if (GameCanvas.baseline == 0) {
                            GameCanvas.layoutStep = 0;
                        }
                    }
                }
                break;
            case 4:
                this.actionTable = Actor2.stateTable;
                this.setAction(0);
                break;
            case 5:
                this.actionTable = Actor2.chestTable;
                this.checkLaneExit();
                break;
            case 6:
                this.setDirection();
                if (this.slot2 > 0) {
                }
                break;
            case 7:
                // 61440 is 240 pixels in fixed point; out of that range a placed actor (slot2 > 0)
                // releases its chunk and resets, skipping the type flag setup below.
                if (!GameCanvas.fadeInActive && GameCanvas.pendingKey == -1 && Math.abs(player.posX - this.posX) < 61440) {
                    this.activate();
                } else if (this.slot2 > 0 && this.slot != -1) {
                    GameCanvas.getChunkSize(this.slot);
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
                if (this.slot2 > 0) {
                    GameCanvas.knockback[this.slot2] |= 16;
                    if (this.params[5] > 0) {
                    }
                }
                break;
            case 17:
            case 18:
                this.actionTable = hitTable;
                this.resetHitState();
                if (this.slot2 > 0) {
                    GameCanvas.knockback[this.slot2] |= 16;
                }
                break;
            case 19:
            case 20:
                this.initPassive();
                break;
            case 21:
                this.actionTable = gateTable;
                if (this.params != null && this.params.length > 0) {
                    this.hitCount = 21;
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
                    // (1280) left when the gate faces left, and gets hitCount 22.
                    this.attachA = this.spawnRelative(this.type, 16, false, 0, 0);
                    if (this.facingLeft2) {
                        this.attachA.posX -= 1280;
                    }

                    this.attachA.hitCount = 22;
                }
                break;
            case 25:
                this.bounceVel = 36;
                break;
            case 26:
                this.lastY = this.posY;
                break;
            case 27:
                this.initTrap();
                break;
            case 29:
                if (player.action == 49) {
                    this.getBounds(2, bounds);
                    this.lastX = this.posX;
                    this.lastY = this.posY;
                    // The bound is in pixels, so it is shifted into fixed point; the player is
                    // placed 25 pixels (6400) above.
                    this.posY = bounds[1] << 8;
                    player.posX = this.posX;
                    player.posY = this.posY - 6400;
                }
                break;
            case 33:
                this.initTouchSwitch();
                break;
            case 34:
                this.initBehavior2();
                break;
            case 35:
                if (this.params[0] > 0) {
                    this.setAnimationReset(0, true);
                }
                break;
            case 36:
                this.initDoor();
                break;
            default:
                break;
        }

        if (this.type != -1) {
            // For types 9 to 18 the cooldown comes from params[9], or params[13] for type 16, so
            // params must be that long; actors with negative slot2 get 0.
            if ((Sprite.typeFlags[this.type] & 4) != 0) {
                if (this.cooldown3 == 0 && this.slot2 >= 0) {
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

                if (this.slot2 < 0) {
                    this.cooldown3 = 0;
                    return;
                }
            }

        }
    }

    final boolean queueAction(int slot, int type) {
        // Only a free actor (negative slot) can be claimed; slot is assigned last, after the reset
        // and the state read.
        if (this.slot >= 0) {
            return false;
        } else {
            // slot2 is set before reset, which leaves slot2 untouched.
            this.slot2 = type;
            this.reset();
            if (type >= 0) {
                this.readState(GameCanvas.buffer, GameCanvas.intData[type]);
            }

            this.slot = slot;
            return true;
        }
    }

    private void readState(byte[] data, int idx) {
        // Record layout after two skipped bytes: type, animation, 4-byte flags, hitCount, param
        // byte count, X and Y in pixels, 8 skipped bytes, then 2-byte params.
        int off = idx + 2;
        this.type = data[off++];
        this.sprite = GameCanvas.sprites[this.type];
        this.actionType = data[off++];
        int flags = GameCanvas.readIntAt(data, off, 4);
        off += 4;
        this.facingLeft2 = (flags & 1) != 0;
        this.facingLeft = (flags & 2) != 0;
        this.hitCount = data[off++];
        // The count is in bytes, so 6 gives three shorts.
        int paramCount = data[off++] >> 1;
        this.params = new short[paramCount];
        // Pixel coordinates become fixed point: 100 becomes 25600.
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
        this.setAnimationReset(this.actionType, true);
    }

    private short[] getBounds(int mode, short[] out) {
        // Boxes are stored eight shorts per frame, two rectangles of four; frame 3 starts at index
        // 24, and mode 1 reads the second rectangle at 28.
        int index = this.extra << 3;

        try {
            if (mode == 2) {
                // Mode 2 copies the level rectangle for slot2 as stored, with no mirroring and no
                // shift to the actor's position.
                System.arraycopy(GameCanvas.shortTable, this.slot2 << 2, out, 0, 4);
                return out;
            }

            try {
                // A missing sprite yields null only in modes 0 and 1; copy failures are logged and
                // out is returned with whatever it already held.
                if (this.sprite == null) {
                    return null;
                }

                try {
                    System.arraycopy(this.sprite.boxes, index + (mode == 0 ? 0 : 4), out, 0, 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                ErrorLog.log(e);
            }

            // A horizontal flip negates and swaps left and right, so a box spanning -4..10 becomes
            // -10..4.
            if (this.facingLeft2) {
                int t = out[0];
                out[0] = (short) (-out[2]);
                out[2] = (short) (-t);
            }

            if (this.facingLeft) {
                int t = out[1];
                out[1] = (short) (-out[3]);
                out[3] = (short) (-t);
            }

            // Positions are fixed point with 8 fractional bits, so >> 8 gives whole pixels before
            // the box is moved into the world.
            GameCanvas.shiftRect(out, this.posX >> 8, this.posY >> 8);
            return out;
        } catch (Exception e) {
            ErrorLog.log(e);
            return out;
        }
    }

    public final boolean isOnScreen() {
        this.getBounds(0, bounds);
        // A box whose corners coincide counts as absent and is never on screen.
        if (bounds[0] == bounds[2] && bounds[1] == bounds[3]) {
            return false;
        } else {
            // The view is 176 by 208 pixels from the camera corner; the comparisons are strict, so
            // a box that only touches an edge is not visible.
            if (bounds[0] < GameCanvas.cameraX + 176 && bounds[1] < GameCanvas.cameraY + 208 && bounds[2] > GameCanvas.cameraX && bounds[3] > GameCanvas.cameraY) {
                return true;
            }

            return false;
        }
    }

    private boolean overlapsRect(short[] rect) {
        if (rect[0] == rect[2] && rect[1] == rect[3]) {
            return false;
        } else {
            // This overwrites the shared static bounds buffer, so rect must not be that same array
            // or it is clobbered before the test.
            this.getBounds(0, bounds);
            if (bounds[0] == bounds[2] && bounds[1] == bounds[3]) {
                return false;
            } else {
                // Strict comparisons mean rectangles that only share an edge do not overlap.
                if (bounds[0] < rect[2] && bounds[1] < rect[3] && bounds[2] > rect[0] && bounds[3] > rect[1]) {
                    return true;
                }

                return false;
            }
        }
    }

    private int sumFrameTicks(int animId, int startIdx, int mode) {
        // This sums the durations from startIdx to the end; durations 2, 3, 4 from index 1 give 7,
        // and a start past the end gives 0.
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

    final boolean release() {
        if (this.sprite != null) {
            this.sprite = null;
        }

        // Returns false if the actor was already free.
        if (this.slot < 0) {
            return false;
        } else {
            this.slot = -1;
            return true;
        }
    }

    public final void updateLogic() {
        if (!GameCanvas.logicPaused) {
            // While the player's cooldown3 is nonzero, only the player updates, and other actors
            // also do not age.
            if (player.cooldown3 != 0 && this != player) {
                return;
            }

            switch (this.type) {
                case 1:
                    this.update2();
                    break;
                case 4:
                    this.updateMenuInput();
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
                    // Enemies of these types do not act during fades, and their attack counters do
                    // not advance.
                    if (!GameCanvas.fadeInActive && !GameCanvas.fadeOutActive) {
                        this.updateAI();
                        ++this.attacks;
                    }
                    break;
                case 17:
                case 18:
                    if (!GameCanvas.fadeInActive && !GameCanvas.fadeOutActive) {
                        this.updateBehavior();
                        ++this.casts;
                    }
                    break;
                case 21:
                    this.updateGate();
                    break;
                case 22:
                    this.updateProjectile();
                    break;
                case 23:
                    this.handleEventCodes();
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
                    this.armTrap();
                    break;
                case 28:
                    this.handleFloorTrigger();
                    break;
                case 29:
                    this.checkChase();
                    break;
                case 33:
                    this.checkTouchSwitch();
                    break;
                case 34:
                    this.updateBehavior2();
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

    public final void drawSprite(Graphics g) {
        // Types 5, 6 and 7 and actors with drawFlags bit 4 are never drawn, but their animation
        // still advances below.
        if (this.type != 5 && this.type != 6 && this.type != 7 && (this.drawFlags & 4) == 0) {
            if ((Sprite.typeFlags[this.type] & 4) == 0) {
                // Type 100 with negative slot2 flickers after 150 ticks and is drawn only on even
                // ticks.
                if (this.type != 100 || this.slot2 >= 0 || this.age <= 150 || GameCanvas.tick % 2 != 0) {
                    // The glowSteps check prevents division by zero; glowSteps 5 gives alpha 51,
                    // tint 0x33FFFFFF.
                    if (this.sprite.fadeImages != null && this.actTimer != 0 && player.action != 42 && chargeTicks != 4 && this.extra == this.frameIndex && this.glowSteps != 0) {
                        this.tint = 255 / this.glowSteps << 24 | 16777215;
                        // actTimer 1 counts down, so the alpha rises; any other nonzero value
                        // counts up until glowSteps passes glowMax.
                        if (this.actTimer == 1) {
                            --this.glowSteps;
                        } else {
                            ++this.glowSteps;
                        }
                    }

                    // With attrFlags bit 8192 the player is drawn with first argument 1 on even
                    // baseTime.
                    if (this == player && (this.attrFlags & 8192) != 0 && cutsceneMode != 1 && baseTime % 2 == 0) {
                        this.sprite.draw(1, this.extra, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY + 1, this.facingLeft2, this.facingLeft, g, this.actTimer, this.frameIndex, this.tint);
                    } else if ((this == player || this == companion) && baseTime <= 13 + GameCanvas.menuIndex2 && baseTime % 2 == 0 && (player.attrFlags & 8192) == 0) {
                        // blink: skip drawing on this frame
                        ;
                    } else {
                        this.sprite.draw(this.cooldown3, this.extra, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY + 1, this.facingLeft2, this.facingLeft, g, this.actTimer, this.frameIndex, this.tint);
                    }

                    if (this.sprite.fadeImages != null && this.actTimer != 0) {
                        if (this.actTimer == 1) {
                            if (this.glowSteps < 1) {
                                this.actTimer = 0;
                                this.tint = 0;
                            }
                        } else if (this.glowSteps > this.glowMax) {
                            this.actTimer = 0;
                            this.tint = 0;
                        }
                    }
                }
            } else {
                if (this.sprite.fadeImages != null && this.actTimer != 0 && player.action != 42 && chargeTicks != 4 && this.extra == this.frameIndex && this.glowSteps != 0) {
                    this.tint = 255 / this.glowSteps << 24 | 16777215;
                    if (this.actTimer == 1) {
                        --this.glowSteps;
                    } else {
                        ++this.glowSteps;
                    }
                }

                this.sprite.draw(this.cooldown3, this.extra, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY + 1, this.facingLeft2, this.facingLeft, g, this.actTimer, this.frameIndex, this.tint);
                if (this.sprite.fadeImages != null && this.actTimer != 0) {
                    if (this.actTimer == 1) {
                        if (this.glowSteps < 1) {
                            this.actTimer = 0;
                            this.tint = 0;
                        }
                    } else if (this.glowSteps > this.glowMax) {
                        this.actTimer = 0;
                        this.tint = 0;
                    }
                }
            }
        }

        if (this == player && GameCanvas.cheatFlag) {
            // Cycles frames 7 to 9 of sprite 35, 50 pixels above the player.
            GameCanvas.sprites[35].draw(this.cooldown3, 7 + renderCount++ % 3, (this.posX >> 8) - GameCanvas.cameraX, (this.posY >> 8) - GameCanvas.cameraY - 50, false, this.facingLeft, g, this.actTimer, this.frameIndex, this.tint);
        }

        // Animation advances only during draw, and only in screen states 15, 31 and 260.
        if (GameCanvas.screenState == 15 || GameCanvas.screenState == 31 || GameCanvas.screenState == 260) {
            // With chargeTicks 1 to 4 only the player, companion, dying actors and type 22
            // advance, plus actions 6 and up when chargeTicks is 3.
            if (chargeTicks != 0 && chargeTicks <= 4) {
                if (this == player || this == companion || this.dying || this.type == 22 || chargeTicks == 3 && this.actionType >= 6) {
                    this.advanceFrame();
                    return;
                }
                if (this == player || this.type == 22 && this.actionType == 10) {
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
}
