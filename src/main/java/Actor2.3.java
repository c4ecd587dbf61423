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
	int cooldown3;
	int action;
	int[] actionTable;
	short[] params;
	int lastAction;
	boolean facingLeft;
	boolean facingLeft2;
	int counter;

	static short[] scriptData = new short[4];
	static short[] coords = new short[4];

	static Actor2 player;

	static int nextMode;
	static Actor2 auraActor;
	static Actor2 auraAlt;
	static Actor2 spawned;
	static Actor2 hintActor;
	int posX;
	int posY;
	int velX;
	int velY;
	int accumulator;
	int carry;
	Actor2 child;
	int hitCount;
	int flags2;
	int age;
	boolean active;

	public int statusFlags;

	int frameIndex;
	int glowMax;
	int actTimer;

	public int attrFlags;

	static boolean frameFlag;
	public static int levelFlags;
	public static int airTime;
	public static int baseTime = 100;
	public static int savedStage;
	public static int resumeStage;
	public static int savedHealth;
	public static int savedEnergy;
	public static int defaultState;
	public static int defaultFrame;
	public static int startEffect;
	public static int cooldown;
	public static short[] eventLog = new short[100];
	public static int comboStep;
	public static int cooldownA;
	public static int attackStage;
	public static int hitStreak;
	static int chargeTicks;
	static int lives = 3;
	static boolean chained;
	static int lastSource;
	static boolean nearEnemy;
	static boolean gameOver;
	public static int cutsceneMode;
	public int bounceVel;
	public static Scene scene;
	int lastX;
	int lastY;
	public static int globalCounter;

	public final void setAction(int index) {
		if (index == 99 || index == 98) {
			index = this.counter;
		}

		// actionTable holds four ints per action: action, animation, counter and flags2. Index 5,
		// for example, reads entries 20 to 23. Indices 98 and 99 are redirected to the stored
		// counter, so a table entry can name its own follow-up action.
		this.action = this.actionTable[index * 4];
		this.flags2 = this.actionTable[index * 4 + 3];
		this.setAnimationReset(this.actionTable[index * 4 + 1], true);
		this.counter = this.actionTable[index * 4 + 2];
		this.age = 0;
	}

	/**
	 * Same table read as setAction, but without the 98/99 redirect. Here counter is written before
	 * the animation reset instead of after it.
	 */
	private void loadAction(int index) {
		this.action = this.actionTable[index * 4];
		this.flags2 = this.actionTable[index * 4 + 3];
		this.counter = this.actionTable[index * 4 + 2];
		this.setAnimationReset(this.actionTable[index * 4 + 1], true);
		this.age = 0;
	}

	/**
	 * Only 99 is redirected here. The animation is the action index itself, except index 1, which
	 * swaps in sprite 4 and plays nextMode. If that fails, action, counter and flags2 are already
	 * updated, and only the animation falls back to 0.
	 */
	private void startAction(int index) {
		if (index == 99) {
			index = this.counter;
		}

		this.action = this.actionTable[index * 4];
		this.flags2 = this.actionTable[index * 4 + 3];
		this.counter = this.actionTable[index * 4 + 2];

		try {
			if (index == 1) {
				this.sprite = Engine.sprites[4];
				this.sprite.owner = Engine.actors[4];
				this.setAnimationReset(nextMode, true);
			} else {
				this.setAnimationReset(index, true);
			}

			this.age = 0;
		} catch (Exception ex) {
			this.setAnimationReset(0, true);
			Main.log(ex);
		}

	}

	private static void resetAttackState() {
		nextMode = 0;
		Engine.modeLocked = false;
		// resumeStage is kept when gameType is 0.
		if (Engine.gameType != 0) {
			resumeStage = 0;
		}
	}

	private void initPlayer() {
		this.sprite.scale = 256;
		this.statusFlags |= 2;
		this.attrFlags |= 1;
		this.lastAction = -1;
		levelFlags = 0;
		this.setAction(0);
		comboStep = 0;
		cooldownA = 0;
		attackStage = 0;
		hitStreak = 0;
		lives = 3;
		Engine.cursorPos2 = 18;
		cutsceneMode = 0;
		Engine.messageShown = false;
		Engine.noticeShown = false;
		Engine.warningShown = false;
		if (Engine.levelIndex == 0) {
			resetAttackState();
		}

		// The two aura actors are created on the first call only and reused by later calls.
		if (auraActor == null) {
			auraActor = createActor(4, 0, 0, 0, false);
			auraActor.hitCount = 20;
			auraAlt = createActor(4, 0, 0, 0, false);
			auraAlt.hitCount = 20;
		}

		this.initStats();
		// A saved health of 0 cannot be told apart from "nothing saved", so it falls back to the
		// defaults. Only savedHealth is cleared afterwards.
		if (savedHealth != 0) {
			this.health = savedHealth;
			this.energy = savedEnergy;
			savedHealth = 0;
		} else {
			this.health = defaultState;
			this.energy = defaultFrame;
		}

		Engine.refreshHud(false);
		// A negative value is read as an unsigned byte, so -1 becomes 255. Only values above 0 are
		// applied.
		if (startEffect < 0) {
			startEffect = 256 + startEffect;
		}

		if (startEffect > 0) {
			applyStartEffect(startEffect);
		}
	}

	private void update2() {
		// While chained, the rest of the update is skipped. The chain is cleared once attrFlags
		// bit 1 is set.
		if (chained) {
			if ((this.attrFlags & 65536) != 0) {
				return;
			}

			if (this.action != 49) {
				// levelFlags bit 1 makes the halving happen once. The arithmetic shift rounds
				// toward negative infinity, so -3 >> 1 is -2.
				if (this.velY >= 0 && (levelFlags & 1) == 0) {
					player.setAction(5);
					levelFlags |= 1;
					player.velX = player.velX >> 1;
					player.velY = player.velY >> 1;
				} else {
					if ((levelFlags & 1) != 0 && this.active) {
						if (this.actionType == 11) {
							player.setAction(6);
						}
					}
				}

				this.moveAndCollide();
				if ((this.attrFlags & 1) != 0) {
					chained = false;
				}
			}
			return;
		}
		lastSource = -1000;
		if (cutsceneMode != 0) {
			return;
		}
		if (cooldownA > 0 && attackStage != 0) {
			cooldownA--;
		}

		if (cooldownA <= 0 && this.action != 23 && chargeTicks == 0 && this.active) {
			attackStage = 0;
		}

		// pending damage is moved into health at most 5 points per tick
		if (this.jumpTicks >= 5) {
			this.jumpTicks -= 5;
			this.health -= 5;
		} else {
			// A remainder under 5 drains at once, so 12 pending points drain as 5, 5, 2.
			this.health -= this.jumpTicks;
			this.jumpTicks = 0;
		}

		nearEnemy = false;
		gameOver = false;
		if (Engine.difficulty == 0) {
			// The multiplication runs before the division, so a defaultState of 90 gives a limit
			// of 15*90/100 = 13.
			if (player.health > 0 && player.health <= 15 * defaultState / 100) {
				nearEnemy = true;
			}

			if (player.energy <= 20 * defaultFrame / 100) {
				gameOver = true;
			}

			// This runs on every tick while the condition holds. Only picks 0 and 1 decrement a
			// count, at ammoCounts index 1 or 3.
			if (nearEnemy && player.health > 0) {
				Engine.applyBonus(false, Engine.lastPicked);
				switch (Engine.lastPicked) {
				case 0:
					Engine.ammoCounts[Engine.lastPicked * 2 + 1]--;
					break;
				case 1:
					Engine.ammoCounts[Engine.lastPicked * 2 + 1]--;
				}
			}

			if (gameOver) {
				Engine.applyBonus(false, Engine.lastHover);
				// Only hovers 2 and 3 decrement, at ammoCounts index 5 or 7.
				switch (Engine.lastHover) {
				case 2:
					Engine.ammoCounts[Engine.lastHover * 2 + 1]--;
					break;
				case 3:
					Engine.ammoCounts[Engine.lastHover * 2 + 1]--;
				}
			}
		}
		// The full update runs only below 3. Otherwise the value drops on even ticks and snaps to
		// 0 under 3, so 6 needs four even ticks.
		if (this.cooldown3 < 3) {
			this.cooldown3 = 0;
			// 99 means "no new action". It is applied only when flags2 bit 2 allows it, and then
			// setAction turns it into counter.
			int next = 99;
			if ((player.attrFlags & 2048) != 0 && this.action != 15 && this.action != 16 && this.action != 19) {
				next = 37;
				chargeTicks = 0;
				Engine.shakeActive = false;
			}

			// Facing changes negate velX so motion follows the new direction. The listed actions
			// keep their facing.
			if (this.action != 23 && this.action != 34 && this.action != 42 && this.action != 33 && this.action != 48 && this.action != 12 && this.action != 24) {
				if (Engine.isKeyDown(36)) {
					if (!this.facingLeft2) {
						this.velX = -this.velX;
						this.facingLeft2 = true;
					}
				} else if (Engine.isKeyDown(136) && this.facingLeft2) {
					this.velX = -this.velX;
					this.facingLeft2 = false;
				}
			}

			switch (this.action) {
			case 0:
					if ((this.attrFlags & 65536) != 0) {
						if (this.active) {
							chained = true;
							Engine.setOverlay(false);
						}
					} else if ((this.attrFlags & 1) == 0) {
						next = 18;
					} else if (Engine.isKeyHeld(12) && Engine.pendingKey == -1) {
						if (Engine.isKeyPressed(4)) {
							this.facingLeft2 = true;
						} else {
							this.facingLeft2 = false;
						}

						next = 9;
						this.comboStep = 0;
						this.cooldownA = 0;
						this.attackStage = 10;
						spawned = Actor2.createActor(22, 4, player.posX, player.posY, false);
						spawned.facingLeft2 = this.facingLeft2;
						spawned.setAnimationReset(4, true);
					} else if (Engine.isKeyDown(12)) {
                                                if (Engine.isKeyDown(4)) {
                                                        this.facingLeft2 = true;
                                                } else {
                                                        this.facingLeft2 = false;
                                                }

                                                next = 15;
					} else if (Engine.isKeyPressed(32)) {
						next = 2;
						this.facingLeft2 = true;
						spawned = Actor2.createActor(22, 3, player.posX, player.posY, false);
						spawned.setAnimationReset(3, true);
					} else if (Engine.isKeyPressed(128)) {
						next = 2;
						this.facingLeft2 = false;
						spawned = Actor2.createActor(22, 3, player.posX, player.posY, false);
						spawned.setAnimationReset(3, true);
					} else if (Engine.isKeyPressed(1)) {
						next = 3;
						spawned = Actor2.createActor(22, 3, player.posX, player.posY, false);
						spawned.setAnimationReset(3, true);
					} else if (Engine.isKeyPressed(2)) {
						if ((this.attrFlags & 128) != 0 && Engine.isKeyPressed(2)) {
							this.getBounds(0, scriptData);
							boolean blocked = false;
							byte[] tiles = new byte[2];
							// Bounds are shifted back into position units, where 256 equals one
							// pixel. The drop moves one pixel down unless either tile under the
							// two bounds edges has low bits 10.
							tiles[0] = (byte) Engine.getTileAt(scriptData[0] << 8, this.posY + 256);
							tiles[1] = (byte) Engine.getTileAt(scriptData[2] << 8, this.posY + 256);
							if ((tiles[0] & 0x3F) == 10 || (tiles[1] & 0x3F) == 10) {
								blocked = true;
							}

							if (!blocked) {
								next = 6;
								this.posY += 256;
							}
						}
					} else if (Engine.isKeyDown(1048576) && Engine.pendingKey == -1 && !Engine.fadeInActive) {
						// each press advances the attack combo by one stage
						switch (this.attackStage) {
						case 0:
							nextMode = 1;
							next = 10;
							this.attackStage = 1;
							break;
						case 1:
							nextMode = 2;
							next = 11;
							this.attackStage = 2;
							break;
						case 2:
							nextMode = 3;
							next = 12;
							this.attackStage = 3;
							break;
						case 3:
							nextMode = 4;
							next = 13;
							this.attackStage = 4;
						}
					} else if (Engine.isKeyPressed(16) && Engine.pendingKey == -1 && !Engine.fadeInActive) {
						// The cursor runs from 18, so cursorPos2 18 tests bitMasks[1].
						if ((Engine.flagMask & Engine.bitMasks[Engine.cursorPos2 - 18 + 1]) != 0 && canAfford()) {
							switch (Engine.cursorPos2) {
							case 18:
								nextMode = 6;
								next = 21;
								this.attackStage = 5;
								break;
							case 19:
								next = 24;
								this.attackStage = 6;
								break;
							case 20:
								next = 30;
								this.attackStage = 9;
								chargeTicks = 3;
								baseTime = 0x0D;
								Engine.clearBursts();
								this.setFreezeTimer(0, 8);
							}

							this.cooldownA = 0;
						}

						// hintActor is built once, with animation 15, then switched to 12 on every
						// press.
						if (hintActor == null) {
							hintActor = new Actor2();
							hintActor.sprite = Engine.background;
							hintActor.setAnimation(15);
						}

						hintActor.setAnimation(12);
					}
				break;
			case 1:
				if ((this.attrFlags & 1) == 0 && this.age > 1) {
					this.setAction(17);
					this.velX /= 2;
				} else {
					if (!Engine.isKeyDown(12)) {
						if (this.age >= 5) {
							next = 1;
							spawned = Actor2.createActor(22, 5, player.posX, player.posY, false);
							spawned.facingLeft2 = !this.facingLeft2;
							spawned.setAnimationReset(5, true);
						} else {
							next = 0;
						}
					}
				}
				break;
			case 14:
				if ((player.attrFlags & 2048) == 0 && (this.attrFlags & 1) != 0 && (this.attrFlags & 4096) == 0) {
					levelFlags = clearFlags(3, levelFlags);
					if (airTime > 6) {
						levelFlags |= 4;
					}

					if ((levelFlags & 4) != 0) {
						next = 7;
						levelFlags = clearFlags(4, levelFlags);
					} else {
						next = 7;
					}

					spawned = Actor2.createActor(22, 2, player.posX, player.posY, false);
					spawned.setAnimationReset(2, true);
				} else if (Engine.isKeyPressed(12) && this.velX == 0) {
					if (this.facingLeft2) {
						this.velX = -2048;
					} else {
						this.velX = 2048;
					}
				} else if (Engine.isKeyPressed(161) && (levelFlags & 1) == 0) {
					if (Engine.isKeyPressed(1)) {
						next = 4;
					} else {
						next = 5;
					}

					levelFlags = clearFlags(2, levelFlags);
					levelFlags |= 1;
				} else if (Engine.isKeyDown(161) && this.active && this.actionType == 11) {
					;
				} else if (this.actionType == 4 && !Engine.isKeyDown(161) && airTime == 1) {
					levelFlags |= 8;
				} else if (Engine.isKeyPressed(1048576) && (levelFlags & 2) == 0 && Engine.pendingKey == -1) {
					levelFlags |= 2;
					player.bounceVel = this.velX;
					next = 14;
					nextMode = 5;
					this.attackStage = -1;
				} else if (Engine.isKeyPressed(8192) && (levelFlags & 2) == 0 || !Engine.isKeyPressed(32768) || (levelFlags & 2) != 0) {
					;
				}
				break;
			case 15:
				if ((levelFlags & 1) != 0 || (levelFlags & 4) != 0) {
					levelFlags = clearFlags(3, levelFlags);
				}

				if (Engine.isKeyPressed(1)) {
					levelFlags = clearFlags(2, levelFlags);
					next = 3;
				} else if (Engine.isKeyPressed(32)) {
					next = 2;
					this.facingLeft2 = true;
				} else if (Engine.isKeyPressed(128)) {
					next = 2;
					this.facingLeft2 = false;
				} else if (Engine.isKeyDown(12)) {
					if (Engine.isKeyDown(4)) {
						this.facingLeft2 = true;
					} else {
						this.facingLeft2 = false;
					}

					next = 38;
				}
				break;
			case 16:
				if (!Engine.isKeyDown(12)) {
					next = 37;
				}
				break;
			case 23:
				if ((levelFlags & 2) == 0) {
					if ((Engine.isKeyPressed(1048576) || Engine.isKeyDown(1048576) && this.active) && Engine.pendingKey == -1 && !Engine.fadeInActive) {

						switch (this.actionType) {
						case 13:
							nextMode = 2;
							this.comboStep = 11;
							this.attackStage = 2;
							break;
						case 14:
							nextMode = 3;
							this.comboStep = 12;
							this.attackStage = 3;
							break;
						case 15:
							nextMode = 4;
							this.comboStep = 13;
							this.attackStage = 4;
						}
					}

					if (this.actionType == 22 && this.age == 3) {
						// In position units, 12800 is 50 pixels ahead and 2560 is 10 pixels down.
						spawned = Actor2.createActor(22, 9, player.posX + (this.facingLeft2 ? -12800 : 12800), player.posY + 2560, false);
						spawned.facingLeft2 = this.facingLeft2;
						spawned.setAnimationReset(9, true);
						spawned.actTimer = 0x02;
						spawned.frameIndex = 0x8C;
						spawned.glowMax = spawned.sumFrameTicks(9, 8, spawned.actTimer);
					}

					if (this.actionType <= 16) {
						if (this.facingLeft2) {
							if (Engine.isKeyPressed(8) || Engine.isKeyDown(8)) {
								next = 8;
								nextMode = 0;
								spawned = Actor2.createActor(22, 5, player.posX, player.posY, false);
								spawned.facingLeft2 = this.facingLeft2;
								spawned.setAnimationReset(5, true);
							}
						} else if (Engine.isKeyPressed(4) || Engine.isKeyDown(4)) {
							next = 8;
							this.comboStep = 0;
							nextMode = 0;
							this.attackStage = 0;
							this.cooldownA = 0;
							spawned = Actor2.createActor(22, 5, player.posX, player.posY, false);
							spawned.facingLeft2 = this.facingLeft2;
							spawned.setAnimationReset(5, true);
						}
					}
				}
				break;
			case 24:
				if (this.actionType == 27 && this.active) {
					chargeTicks = 0;
				}

				if (this.actionType == 24) {
					if (this.age == 4) {
						spawned = Actor2.createActor(22, 6, this.lastX, this.lastY, false);
					}

					if (this.age == 6) {
						spawned = Actor2.createActor(22, 6, this.lastX, this.lastY, false);
					}

					if (this.age == 7) {
						spawned = Actor2.createActor(22, 6, this.lastX + 2048, this.lastY - 2560, false);
					}

					if (this.age == 9) {
						spawned = Actor2.createActor(22, 6, this.lastX, this.lastY, false);
					}

					if (this.age == 11) {
						spawned = Actor2.createActor(22, 6, this.lastX, this.lastY, false);
					}

					if (this.active) {
						this.moveAndCollide();
						if (chargeTicks != 4) {
							chargeTicks = 0;
						}
					}
				}

				if (this.actionType == 23) {
					// the child actor holds the remaining offset (posX/posY) and step size (lastX/lastY)
					if (this.age == 0) {
						child = new Actor2();
						child.posX = 88 - ((player.posX >> 8) - Engine.cameraX);
						child.posY = 104 - ((player.posY >> 8) - Engine.cameraY);
						// Offsets are rounded up to even so that halving the step lands exactly on
						// 0. An offset of 40 counts 40, 20, 0, while 41 would count 41, 21, 1, -19
						// and never stop.
						if (child.posX % 2 != 0) {
							++child.posX;
						}

						child.lastX = child.posX;
						if (child.posY % 2 != 0) {
							++child.posY;
						}

						child.lastY = child.posY;
					}

					if (!this.active) {
						if (child.posX != 0) {
							// lastX << 7 moves half the pixel offset in position units. An offset
							// of 40 moves 5120, which is 20 pixels, on each of two ticks.
							this.posX += child.lastX << 7;
							child.posX -= child.lastX >> 1;
						}

						if (child.posY != 0) {
							this.posY += child.posY << 7;
							child.posY -= child.lastY >> 1;
						}
					}

					// coords[1] is taken from the player's bounds, so the effect spawns at that
					// edge rather than at posY.
					if (this.age == 1) {
						player.getBounds(0, coords);
						spawned = Actor2.createActor(22, 10, player.posX, coords[1] << 8, false);
					}

					// At age 15 the offsets flip, and the same stepping carries the actor back the
					// way it came.
					if (this.age == 15) {
						child.lastX = -child.lastX;
						child.lastY = -child.lastY;
						child.posX = child.lastX;
						child.posY = child.lastY;
					}

					if (this.active) {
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
							nextMode = 0;
							if (!Engine.messageShown && Engine.flashTimer > 0) {
								Engine.messageShown = true;
							}

							this.attrFlags |= 1;
							child = null;
						}
					}
				}
				break;
			case 32:
				if (this.active) {
					nextMode = 7;
					this.attackStage = 10;
					auraActor.copyPlayerState();
				}
				break;
			case 33:
				if ((this.attrFlags & 2048) != 0) {
					if (this.active) {
						next = 98;
					}
				} else {
					if (this.actionType == 9 && (this.attrFlags & 1) == 0) {
						next = 18;
					}

					if (this.actionType == 25 && (this.attrFlags & 1) == 0 && this.active) {
						next = 18;
					}

					if (this.active && (this.attrFlags & 1) != 0) {
						next = 98;
					}

					if (this.actionType == 26 && this.age == 1) {
						spawned = Actor2.createActor(22, 2, player.posX, player.posY, false);
						spawned.setAnimationReset(2, true);
						Engine.startEffect(0);
					}

					if (this.actionType == 28 && this.active) {
						baseTime = 0;
					}

					if (this.actionType == 29 && (this.attrFlags & 1) != 0) {
						next = 34;
					}
				}
				break;
			case 42:
				if (this.active) {
					this.velX = 0;
					this.velY = 0;
					this.statusFlags = 0;
					Engine.endScore = 70;
				}
			}

			if ((next & 255) != 99 || this.active && (this.flags2 & 2) != 0) {
				if (this.action == 23) {
					if (this.active && next != 8) {
						this.setAction(this.comboStep);
						// attackStage -1 marks the airborne attack started from action 14. Its
						// landing converts the stored bounce speed into horizontal speed.
						if (this.attackStage == -1 && this.comboStep == 0) {
							this.setAction(18);
							if (player.bounceVel != 0) {
								// Speed is scaled by 16896/25600, so 2048 becomes 1351. The
								// product overflows int once |bounceVel| exceeds about 127,100.
								player.velX = 16896 * player.bounceVel / 25600;
								player.bounceVel = 0;
							}
						}

						this.comboStep = 0;
					} else {
						this.setAction(next);
					}

					// Leaving a combo action always sets a 4-tick window in which attackStage is
					// kept.
					this.cooldownA = 4;
				} else {
					this.setAction(next);
				}

				if (nextMode != 7) {
					auraActor.copyPlayerState();
				}

				// Mode 4 becomes 100 instead of being cleared, so the final combo stage stays
				// distinguishable on later ticks.
				if (nextMode == 4) {
					nextMode = 100;
				} else {
					nextMode = 0;
				}
			}

			if (this.action != 42) {
				// Action types 23 and 24 move the actor themselves in case 24, so moving them
				// again here would double their motion.
				if (this.actionType != 23 && this.actionType != 24) {
					this.moveAndCollide();
				}
			} else if (!this.active) {
				this.moveAndCollide();
			}

			auraActor.posX = this.posX;
			auraActor.posY = this.posY;
			if (frameFlag) {
				frameFlag = !frameFlag;
			}

			++baseTime;
			if (cooldown > 0) {
				--cooldown;
			}

		} else {
			// Counting on even ticks halves the rate at which the counter falls.
			if (Engine.tick % 2 == 0) {
				this.cooldown3--;
			}

			if (this.cooldown3 < 3) {
				this.cooldown3 = 0;
			}

		}
	}
}
