import java.util.Random;

public final class Actor2 implements Renderable {
int slot;
int spawnSlot;
int anim;
int health;
int energy;
int attack;
int defense;
int lastDamage;
int hitCooldown = 12;
int action;
int[] data;
short[] stats;
int holdTimer;
boolean facingLeft;
static short[] bounds = new short[4];
static Actor2 player;
static int baseValue;
static Actor2 effect;
int posX;
int posY;
int velX;
int velY;
int accelX;
int accelY;
int homeX;
Actor2 child;
int stage;
int behaviorFlags;
int auxState;
int age;
int attackTimer;
int recoilTimer;
int frameTimer;
boolean grounded;
public int stateFlags;
int actTimer;
public int contactFlags;
public static int baseTime = 100;
public static int animIndex;
public static int defaultState;
public static int defaultFrame;
public static int ammo;
public static int attackStage;
public static int difficulty;
public static int cutsceneMode;
public int rangedMode;
public static int ambientLight;
public static int cacheHits;
public static int cacheMisses;
public int stepX;
public int blinkCount;
public boolean alerted;
public boolean attacking;
boolean dying;
boolean locked = false;
static int frameBudget;
int lastX;
int lastY;
int burstTicks;
int comboStep;
public int idleTimer;
public int queuedAction;
public int attackCounter;
public int queuedFrame;
public boolean hasQueuedAction;
Actor2 attachA;
Actor2 attachB;
Actor2 attachC;
Actor2 attachD;
public static int deathCount;

/**
 * Subtracts amount from the ambientLight countdown. Only when the countdown reaches zero or below
 * does the next table entry load, and the overflow is carried into it. Example: ambientLight 30
 * and amount 50 leave -20, so ammo becomes 20, and a next entry of 100 leaves ambientLight at 80.
 */
private void loadFrame(int amount, boolean burst) {
    ambientLight -= amount;
    if (ambientLight > 0) {
        return;
    }
    if (burst && cutsceneMode == 0) {
        GameCanvas.startBurst();
    }
    baseTime = 0xd;
    try {
        animIndex++;
        // ammo is replaced by the overflow here, not added to.
        ammo = -ambientLight;
        int[] frameData;
        // Example: frameData[3] of 500 with cacheHits 2 gives 700.
        defaultState = (frameData = GameCanvas.loadPivotData(animIndex))[3] + cacheHits * 100;
        defaultFrame = frameData[4] + cacheMisses * 50;
        player.health = defaultState;
        player.energy = defaultFrame;
        player.attack = frameData[5];
        player.defense = frameData[6];
        baseValue = frameData[2];
        // Whatever exceeds the next entry's value is carried over again
        if (baseValue <= ammo) {
            ambientLight = baseValue;
            // The recursive call passes false, so startBurst fires at most once even when several
            // entries are crossed. Example: an overflow of 20 against an entry of 15 sets
            // ambientLight to 15, uses it up, and carries 5 on to the entry after.
            loadFrame(ammo, false);
        } else {
            ambientLight = baseValue - ammo;
        }
        return;
    } catch (Exception e) {
        ErrorLog.record(e);
        return;
    }
}

/**
 * Skipped for anim 5 and above. Stage 16 does not get stateFlags bit 2.
 */
private void resetState() {
    if (anim >= 5) {
		return;
	}
    blinkCount = 0;
    stepX = 0;
    holdTimer = -1;
    alerted = false;
    this.dying = false;
    this.locked = false;
    lastX = 0;
    lastY = 0;
    burstTicks = 0;
    comboStep = 0;
    actTimer = 0;
    loadStats();
    setAction(1);
    if (stage == 16) {
		return;
	}
    stateFlags |= 2;
}

private void updateAI() {
    int next = 99;
    if (action != 0 && action != 98 && action != 97) {
        if (this.dying) {
            if (player.anim == 24) {
                getBounds(0, bounds);
                // On every third frame of player anim 24, from 1 through 22, a hit effect spawns.
                if (player.age == 1 || player.age == 4 || player.age == 7 || player.age == 10 || player.age == 13 || player.age == 16 || player.age == 19 || player.age == 22) {
                    Effects.spawnEffect(37 + GameCanvas.randomRange(-5, 5), 2, posX, bounds[1] << 8, 0, 0, false, posX < player.posX, true, true);
                    difficulty++;
                }
            }
            // Once the player's sequence reaches frame 22 with health spent, dying is cleared and
            // the kill is processed a single time.
            if (player.age >= 22 && health <= 0) {
                this.dying = !this.dying;
                throwAttack();
            }
            return;
        }
        // burstTicks counts down from the 5 set in takeDamage. Effects spawn on even ticks, and
        // actors spawn at ticks 4, 2 and 0 at left, middle and right offsets.
        if (burstTicks > 0) {
            int tick = 0;
            int spriteId;
            if (attackStage == 18) {
				spriteId = 180;
			} else {
				spriteId = 113;
			}
            getBounds(0, bounds);
            burstTicks--;
            if (burstTicks % 2 == 0) {
                Effects.spawnEffect(spriteId + GameCanvas.randomRange(-15, 15), 2, posX, bounds[1] << 8, 0, 0, false, posX < player.posX, true, false);
            }
            if (burstTicks == 4) {
                // 1280 and 1792 are 5 and 7 scaled by 256.
                effect = createActor(22, 6, posX - 1280, bounds[3] << 8, false);
            }
            if (burstTicks == 2) {
                // Half the sum shifted by 7 equals the midpoint of the two edges scaled by 256.
                effect = createActor(22, 6, posX, (bounds[3] + bounds[1] - 5) << 7, false);
            }
            if (burstTicks == 0) {
                effect = createActor(22, 6, posX + 1792, bounds[3] << 8, false);
            }
        } else if (burstTicks == 0 && frameBudget > 0 && action == 5) {
            frameBudget--;
            if (this.health > 0) {
                loadAction(1);
            } else {
                getBounds(0, bounds);
                throwAttack();
            }
        }
    }
    if (stage == 16) {
        if (this.spawnSlot >= 0 && this.grounded && isNear(stats[1], 150)) {
            faceTarget(false);
        }
    } else if (this.spawnSlot >= 0 && this.grounded && action != 5 && action != 99 && action != 0 && action != 4 && action != 3) {
        if (isNear(stats[1], 70) && action != 6) {
            faceTarget(true);
        } else if (action != 6) {
            // The patrol span runs from homeX minus stats[6] to homeX plus stats[7], both scaled
            // by 256. Contact bit 4 forces a turn to the left and bit 8 a turn to the right, and
            // velX is negated with each turn.
            if (posX <= homeX + (stats[7] << 8) && (contactFlags & 4) == 0) {
                if ((posX < homeX - (stats[6] << 8) || (contactFlags & 8) != 0) && facingLeft) {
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
            if ((contactFlags & 1) == 0 && this.grounded) {
                accelX = 0;
            } else if ((contactFlags & 1) != 0 && this.grounded) {
                if (stage <= 9 && this.anim == 6) {
                    next = 8;
                } else if (stage >= 11 && stage <= 14 && this.anim == 5) {
                    next = 18;
                } else if (this.anim == 3) {
                    next = 40;
                }
            }
            if (age == 1 || age == 4) {
                boolean load = false;
                    if (stage <= 9 && this.anim == 7) {
						load = true;
					} else if (stage >= 11 && stage <= 14 && this.anim == 6) {
						load = true;
					} else if (this.anim == 4) {
						load = true;
					}
                if (load) {
                    GameCanvas.setPhase(0);
                }
            }
            if (((stage >= 11 && stage <= 14 && this.anim == 7) || (stage <= 9 && this.anim == 8) || (stage >= 15 && this.anim == 5) || stage == 16) && this.grounded && alerted) {
                alerted = false;
                spawnRandomDrops();
            }
            break;
        case 1:
            if (stage == 16) {
                if (isNear(stats[1], 150)) {
                    if (stage == 16 && isWithinRange((facingLeft ? -1 : 1) * 17920, 6400, 20, 70)) {
                        if (attackTimer > stats[5] && this.grounded) {
                            // Shifting out the sign bit keeps the remainder non-negative, so 3 of
                            // the 10 residues pick action 1 and the other 7 pick 29.
                            next = (rng.nextInt() >>> 1) % 10 < 3 ? 1 : 29;
                        }
                    } else {
                        next = 32;
                    }
                }
            } else if (isNear(stats[1], 70) && this.grounded) {
                if (stage == 9) {
                    // comboStep alternates 9, 10, 9, 10 and is used directly as the next action
                    // number.
                    if (comboStep <= 0) {
						comboStep = 9;
					} else if (comboStep < 10) {
						comboStep++;
					} else {
						comboStep = 9;
					}
                    next = comboStep;
                } else if (stage >= 11 && stage <= 14) {
					next = 26;
				} else {
					next = 35;
				}
                faceTarget(true);
            } else if (this.grounded) {
                if (stage == 15) {
                    next = 36;
                } else {
                    next = 2;
                }
            }
            break;
        case 2:
            if (stage == 16) {
                if (isNear(stats[1], 150)) {
                    if (posX > player.posX) {
                        moveToward(player.posX + 17920, player.posY - 12800, 1280);
                    } else if (posX < player.posX) {
                        moveToward(player.posX - 17920, player.posY - 12800, 1280);
                    }
                    if (stage == 16 && isWithinRange((facingLeft ? -1 : 1) * 17920, 6400, 20, 70)) {
                        if (attackTimer > stats[5] && this.grounded) {
                            next = (rng.nextInt() >>> 1) % 10 < 3 ? 1 : 29;
                        }
                    }
                } else {
                    next = 1;
                }
            } else {
                if (isNear(stats[1], 70)) {
                    if (stage == 9) {
                        if (comboStep <= 0) {
							comboStep = 9;
						} else if (comboStep < 10) {
							comboStep++;
						} else {
							comboStep = 9;
						}
                        next = comboStep;
                    } else if (stage >= 11 && stage <= 14) {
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
                    if (stage >= 11) {
                        next = 15;
                    } else {
                        next = 4;
                    }
                }
            }
            break;
        case 5:
            blinkCount = 0;
            break;
        case 6:
            if (stage <= 9) {
                if ((this.anim == 9 || this.anim == 10) && this.grounded && attacking) {
                    next = 27;
                    attacking = false;
                    stepX = 22;
                }
            } else {
                if (this.grounded && attacking) {
                    next = 27;
                    attacking = false;
                    stepX = 22;
                }
                if (stage == 16 && this.anim == 3 && age == 11) {
                    child = spawnRelative(stage, 5, facingLeft, 5376, -1280);
                    child.loadAction(30);
                    // The child shares this stats array, so a change to the table affects both
                    // actors.
                    child.stats = stats;
                    child.loadStats();
                    attackTimer = 0;
                }
            }
            break;
        case 97:
            if (this.slot != -1 && this.grounded) {
                GameCanvas.playSound(this.slot);
                reset();
                // Returning here skips moveAndCollide for the actor that was just reset.
                return;
            }
            break;
        case 98:
            if ((contactFlags & 0x3c) != 0 && stage == 16) {
                next = 31;
            }
            break;
        default:
            break;
    }
    // 99 means no change, and only the low byte is compared. setAction still runs with 99 when
    // grounded and behaviorFlags bit 2 is set.
    if ((next & 0xFF) != 99 || (this.grounded && (behaviorFlags & 2) != 0)) {
        setAction(next);
    }
    moveAndCollide();
}

/**
 * Reads the shared static bounds, so it must be called after getBounds has filled them.
 */
private void throwAttack() {
    int delta = 0;
    // A negative deathCount is left unchanged, which stops counting.
    if (deathCount >= 0) {
		deathCount++;
	}
    this.alerted = true;
    short drop;
    if (stage == 16) {
		drop = stats[12];
	} else {
		drop = stats[8];
	}
    // loadFrame replaces ammo with its own overflow if the countdown runs out.
    ammo += drop;
    loadFrame(drop, true);
    Effects.spawnEffect(drop, 0, posX - 0, (bounds[1] << 8) - 3840, 0, 0, false, false, true, false);
    Effects.spawnEffect(-100, 0, posX - 1536, (bounds[1] << 8) - 4352, 0, 0, false, false, true, false);
    if (stage <= 9) {
        loadAction(7);
    } else if (stage == 15) {
        loadAction(39);
    } else if (stage == 16) {
        loadAction(0);
    } else {
        loadAction(17);
    }
}

/**
 * Stage 16 tables hold attack and defense one slot later than the tables of other stages.
 */
private void loadStats() {
    this.health = stats[0];
    if (stage != 16) {
        this.attack = stats[2];
        this.defense = stats[3];
    } else {
        this.attack = stats[3];
        this.defense = stats[4];
    }
}

/**
 * attackType 1 skips variance, and at attackStage 9 it always deals 370 but shows 74. Other hits
 * roll up to 10% up or down, or up to 20% up at attackStage 4. Integer division truncates: 200
 * with a roll of 7 adds 14. A separate chance roll adds 50 to 90 percent of player.attack (a roll
 * of 75 on an attack of 40 adds 30) and sets the hit type to 0.
 */
private int takeDamage(int amount, int attackType) {
    int hitType = 1;
    int variance = GameCanvas.randomRange(0, 1);
    if (attackType == 1) {
        hitType = 0;
        if (attackStage == 9) {
			amount = 370;
		}
    } else {
        if (variance == 0) {
            amount += (GameCanvas.randomRange(0, 10) * amount) / 100;
        } else {
            if (attackStage == 4) {
				amount += (GameCanvas.randomRange(0, 20) * amount) / 100;
			} else {
				amount -= (GameCanvas.randomRange(0, 10) * amount) / 100;
			}
        }
        if (GameCanvas.randomRange(0, 100) <= 10) {
            amount += (GameCanvas.randomRange(50, 90) * player.attack) / 100;
            hitType = 0;
        }
    }
    // Health can go below zero. lastDamage records the amount before the display override below.
    this.health -= amount;
    this.hitCooldown = 0;
    this.lastDamage = amount;
    if (attackType == 1 && attackStage == 9) {
		amount = 74;
	}
    int xOff = 0;
    getBounds(0, bounds);
    // The remainder's magnitude is below the table length, so after Math.abs the index always
    // falls inside hitOffsetX and hitOffsetY.
    int rand = Math.abs(new Random().nextInt() % Renderable.hitOffsetX.length);
    // Locked actors of stages 17 and 18 show only the number. Other locked actors start the 5-tick
    // burst and are unlocked.
    if (this.locked) {
        if (stage >= 17 && stage <= 18) {
            // Addition binds before the shift, so this is the vertical midpoint of the bounds
            // scaled by 256, the same units as the position fields.
            Effects.spawnEffect(amount, 2, posX + Renderable.hitOffsetX[rand], (bounds[3] + bounds[1] << 7) + Renderable.hitOffsetY[rand], 0, 0, false, posX < player.posX, false, false);
        }
    } else {
        int fx = hitType == 0 ? 2 : 1;
        if (hitType == 0) {
            Effects.spawnEffect(amount, fx, posX + Renderable.hitOffsetX[rand], (bounds[3] + bounds[1] << 7) + Renderable.hitOffsetY[rand], 0, 0, false, posX < player.posX, false, false);
        } else {
            Effects.spawnEffect(amount, fx, posX + Renderable.hitOffsetX[rand], (bounds[3] + bounds[1] << 7) + Renderable.hitOffsetY[rand], 0, 0, false, posX < player.posX, false, false);
        }
    }
    if (this.dying) {
		this.dying = !this.dying;
	}
    if (stage >= 17 && stage <= 18) {
        if (this.locked) {
            this.locked = false;
        }
        if (this.health > 0) {
            if (action != 6 && action != 7) {
                loadAction(7);
            } else {
                setFreezeTimer(1, 1);
            }
        } else {
            releaseChildren();
            // Negative table entries hold values above Short.MAX_VALUE
            int finish = stats[8] < 0 ? stats[8] & 0xFFFF : stats[8];
            ammo += finish;
            // With energy 0 the kill ends with phase 1, a spawned actor and a burst. Otherwise
            // action 47 plays and the burst is suppressed.
            if (energy == 0) {
                loadAction(0);
                GameCanvas.setPhase(1);
				spawnRelative(22, 32, false, 0, 0);
				loadFrame(finish, true);
            } else {
                loadAction(47);
                loadFrame(finish, false);
            }
            Effects.spawnEffect(finish, 0, posX - 0, (bounds[1] << 8) - 3840, 0, 0, false, false, true, false);
            Effects.spawnEffect(-100, 0, posX - 1536, (bounds[1] << 8) - 4352, 0, 0, false, false, true, false);
        }
    } else {
        stepX = 0;
        if (this.locked) {
            if (stage <= 9) {
				loadAction(33);
			} else if (stage == 15) {
				loadAction(37);
			} else {
				loadAction(34);
			}
            burstTicks = 5;
            this.locked = false;
        } else if (this.health > 0) {
            if (stage <= 9) {
				loadAction(6);
			} else if (stage == 15) {
				loadAction(38);
			} else {
				loadAction(16);
			}
        } else if (this.health <= 0) {
            throwAttack();
        }
    }
    if (player.action == 23 && attackType == 0) {
		effect = createActor(22, 6, posX, ((bounds[3] + bounds[1]) << 7), false);
	}
    return amount;
}

/**
 * Velocities are in units of 1/256. Types 2 and 3 mirror types 0 and 1, and type 4 starts moving
 * in the direction of accelY. Any other type keeps the current velocities but still sets homeX and
 * flag 0x100.
 */
public final void applyPreset(int type) {
    switch (type) {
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
    homeX = 1048576;
    behaviorFlags |= 0x100;
}

/**
 * velX is negated only when facing changes, so its sign keeps matching the facing. Equal x
 * positions face left, and an airborne actor turns only when force is true.
 */
private void faceTarget(boolean force) {
    if (action == 98) {
		return;
	}
    if (this.grounded || force) {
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
 * Skipped for anim 6 and above. Stage 17 starts with 4 queued attacks.
 */
private void resetHitState() {
    if (anim >= 6) {
		return;
	}
    idleTimer = 0;
    holdTimer = -1;
    queuedAction = 0;
    this.attackCounter = 0;
    queuedFrame = 0;
    this.locked = false;
    this.hasQueuedAction = false;
    this.attachA = null;
    this.attachB = null;
    this.attachC = null;
    this.attachD = null;
    if (stage == 17) {
		attackCounter = 4;
	}
    loadStats();
    setAction(1);
    stateFlags |= 2;
}

private void updateBehavior() {
    int next = 99;
    if (action != 0 && action != 7 && action != 9 && this.dying) {
        if (player.anim == 24) {
            getBounds(0, bounds);
            if (player.age == 1 || player.age == 4 || player.age == 7 || player.age == 10 || player.age == 13 || player.age == 16 || player.age == 19 || player.age == 22) {
                Effects.spawnEffect(37 + GameCanvas.randomRange(-5, 5), 2, posX, bounds[1] << 8, 0, 0, false, posX < player.posX, true, true);
                difficulty++;
            }
        }
        return;
    }
    // With energy 1, behaviour pauses while a fade runs. Health of exactly -1 then triggers the
    // same ending as a kill with energy 0.
    if (energy == 1 && (GameCanvas.fadeInActive || GameCanvas.fadeOutActive)) {
		return;
	}
    if (energy == 1 && health == -1) {
        energy = 0;
        loadAction(0);
        GameCanvas.setPhase(1);
		effect = spawnRelative(22, 32, false, 0, 0);
    }
    if (player.grounded) {
		blinkCount = 0;
	}
    switch (action) {
        case 0:
            if (this.slot != -1 && this.spawnSlot >= 0) {
                // Bit 0x400 is set on this spawn slot before the reset, and the return skips
                // movement.
                GameCanvas.spawnFlags[this.spawnSlot] |= 0x400;
                GameCanvas.playSound(this.slot);
                reset();
                return;
            }
            break;
        case 1:
            faceTarget(true);
            if (isNear(stats[1], 160) && this.grounded) {
                if (stage == 17) {
                    // Stage 17 makes attackCounter attacks of 8 or 9, then switches to action 12
                    // with an idle of 40. The counter is refilled to 4 while health is at least
                    // half of stats[0], and to 2 below that. Example: stats[0] of 300 gives a
                    // threshold of 150.
                    if (attackCounter > 0) {
                        next = GameCanvas.randomRange(8, 9);
                        attackCounter--;
                    } else {
                        next = 12;
                        if (health >= (stats[0] >> 1)) {
							attackCounter = 4;
						} else {
							attackCounter = 2;
						}
                        idleTimer = 40;
                    }
                } else if (stage == 18 && rangedMode == 0) {
                    attackCounter++;
                    if (attackCounter < 4) {
						next = 34;
					}
                }
            } else {
                if (this.grounded) {
					next = 2;
				}
            }
            // Stage 18 switches to ranged mode after three close attacks. In that mode a distance
            // under 20480 picks 45, but the 19200 to 21760 band overlaps it and takes over, giving
            // two 39s and then a 37.
            if (stage == 18 && this.grounded) {
                if (attackCounter >= 3 && next != 34 && rangedMode == 0) {
                    rangedMode = 1;
                    next = 36;
                    attackCounter = 0;
                }
                if (rangedMode == 1 && next != 36) {
                    int distance;
                    if ((distance = Math.abs(player.posX - posX)) < 20480) {
						next = 45;
					}
                    if (distance > 19200 && distance < 21760) {
                        attackCounter += 1;
                        if (attackCounter < 3) {
							next = 39;
						} else {
                            next = 37;
                            attackCounter = 0;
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
            if (isNear(stats[1], 160)) {
                if (stage == 17) {
                    if (attackCounter > 0) {
                        next = GameCanvas.randomRange(8, 9);
                        attackCounter--;
                    } else {
                        next = 12;
                        if (health >= (stats[0] >> 1)) {
							attackCounter = 4;
						} else {
							attackCounter = 2;
						}
                        idleTimer = 40;
                    }
                } else if (stage == 18 && rangedMode == 0) {
                    attackCounter++;
                    if (attackCounter < 4) {
						next = 34;
					}
                }
            }
            if (stage == 18 && rangedMode == 1) {
                int distance = Math.abs(player.posX - posX);
                if (this.grounded) {
                    if (distance < 20480) {
						next = 45;
					} else {
						next = 2;
					}
                }
                if (distance > 19200 && distance < 21760 || (contactFlags & 0xC) != 0) {
                    attackCounter++;
                    if (attackCounter < 3) {
						next = 39;
					} else {
                        next = 37;
                        attackCounter = 0;
                    }
                }
            }
            break;
        case 5:
            if (this.grounded) {
				blinkCount = 0;
			}
            break;
        case 6:
            if (stage == 17 && this.anim == 9 && age == 1 && child != null) {
                child.posX = posX;
                child.posY = posY;
                child.facingLeft = this.facingLeft;
                child.loadAction(13);
            }
            if (stage == 17 && this.anim == 10 && age == 7) {
                if (child != null) {
                    child.posX = posX;
                    child.posY = posY;
                    child.facingLeft = this.facingLeft;
                    child.loadAction(14);
                }
                GameCanvas.setPhase(1);
            }
            // At ages 4, 9, 14 and 19 of anim 11, child, attachA, attachB and attachC each launch
            // once. An existing one is reused; otherwise a new one is spawned that shares this
            // stats array.
            if (stage == 18 && this.anim == 11) {
                faceTarget(true);
                int frames;
                if (age == 4) {
                    if (child != null) {
                        child.posX = posX;
                        child.posY = posY;
                        child.facingLeft = this.facingLeft;
                        child.loadAction(42);
                        // child.velY must be nonzero or this division throws. frames is the number
                        // of steps the vertical gap takes. Example: a gap of 12800 at velY 1280
                        // gives 10, and a horizontal gap of 25600 then gives velX 2560, capped at
                        // 3840. A gap smaller than one step uses a fixed 1280.
                        if ((frames = Math.abs(player.posY - posY) / child.velY) == 0) {
							child.velX = 1280;
						} else {
                            child.velX = Math.abs(player.posX - posX) / frames;
                            if (child.velX > 3840) {
								child.velX = 3840;
							}
                        }
                        // The speed is computed without sign and then signed by facing. lastX
                        // keeps it so that a restart of anim 13 can restore it.
                        child.velX = this.facingLeft ? -child.velX : child.velX;
                        child.lastX = child.velX;
                    } else {
                        child = spawnRelative(stage, 13, this.facingLeft, 0, 0);
                        child.loadAction(42);
                        child.stats = stats;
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
                        this.attachA = spawnRelative(stage, 13, this.facingLeft, 0, 0);
                        this.attachA.loadAction(42);
                        this.attachA.stats = stats;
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
                        this.attachB = spawnRelative(stage, 13, this.facingLeft, 0, 0);
                        this.attachB.loadAction(42);
                        this.attachB.stats = stats;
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
                        this.attachC = spawnRelative(stage, 13, this.facingLeft, 0, 0);
                        this.attachC.loadAction(42);
                        this.attachC.stats = stats;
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
            if (stage == 18 && this.anim == 8 && this.grounded) {
                rangedMode = 0;
                if (this.attachD != null) {
                    this.attachD.posX = posX;
                    this.attachD.posY = posY;
                    this.attachD.facingLeft = this.facingLeft;
                    this.attachD.loadAction(43);
                } else {
                    this.attachD = spawnRelative(stage, 15, this.facingLeft, 0, 0);
                    this.attachD.loadAction(43);
                    this.attachD.stats = stats;
                    this.attachD.loadStats();
                }
            }
            if (stage == 18 && this.anim == 14 && (contactFlags & 0x11) != 0) {
                next = 6;
                // attachD is created only when anim 8 runs grounded, so this step depends on that
                // having happened before anim 14.
                this.attachD.loadAction(46);
            }
            recoilTimer = 0;
            break;
        case 7:
            if (stage == 18) {
                if (this.anim == 12 || this.anim == 13 || this.anim == 15) {
                    if (this.anim == 13 && age == 4) {
                        setAnimationReset(12, true);
                        velX = lastX;
                    }
                    if ((contactFlags & 0x3c) != 0 && this.grounded) {
                        next = 44;
                    }
                }
            } else {
                if (this.grounded) {
					next = 15;
				}
            }
            break;
        case 8:
            // idleTimer counts down from the 40 set with action 12, then the actor returns to
            // action 1.
            if (idleTimer > 0) {
				idleTimer--;
			} else {
				next = 1;
			}
            break;
        default:
            break;
    }
    if ((next & 0xFF) != 99 || (this.grounded && (behaviorFlags & 2) != 0)) {
        setAction(next);
        if (this.anim == 14) {
            int distance;
            // This uses the same step-count aim as the projectiles, applied to this actor's own
            // leap when anim 14 starts, with a cap of 5120. velY must be nonzero.
            if ((distance = Math.abs(player.posY - posY) / velY) == 0) {
				velX = 2560;
			} else {
                velX = Math.abs(player.posX - posX) / distance;
                if (velX > 5120) {
					velX = 5120;
				}
            }
            velX = this.facingLeft ? -velX : velX;
        }
        // A queued action overrides whatever was just chosen and restores its saved frame timer.
        if (this.hasQueuedAction) {
            setAction(queuedAction);
            frameTimer = queuedFrame;
            this.hasQueuedAction = false;
        }
    }
    // holdTimer 0 freezes movement for one update and then returns to -1, the free state.
    if (holdTimer != 0) {
        moveAndCollide();
        // While anim 14 runs, attachD is pinned to this actor's position every update.
        if (stage == 18 && this.anim == 14 && this.attachD != null) {
            this.attachD.posX = posX;
            this.attachD.posY = posY;
            return;
        }
    } else {
        holdTimer = -1;
    }
}
}
