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
	boolean facingLeft;
	boolean facingLeft2;
	int timer;
	static short[] box = new short[4];
	static short[] bounds = new short[4];
	static Actor2 player;
	static Actor2 leader;
	static Actor2 focus;
	static int idleTimer;
	static Actor2 companion;
	static Actor2 boss;
	static Actor2 auraRef;
	static int baseValue;
	static Actor2 effect;
	static Actor2[] lanes = new Actor2[4];
	static Actor2 anchorActor;
	int posX;
	int posY;
	int speedX;
	int speedY;
	int lastYSpeed;
	int msDelay;
	Actor2 child;
	int hitCount;
	int flags2;
	int age;
	int animCount;
	boolean active;
	int cooldown;
	public int attrFlags;
	public static int baseTime = 100;
	public static int animIndex;
	public static int defaultState;
	public static int defaultFrame;
	public static int ammo;
	public static int bonusPoints;
	public static short selectedSlot;
	public static short[] inventory = new short[100];
	public static int comboStep;
	public static int cooldownA;
	public static int attackStage;
	public static int timerFlag;
	static int chargeTicks;
	static boolean liftEnabled;
	static int anchorSlot;
	static boolean nearEnemy;
	static boolean gameOver;
	public static int cutsceneMode;
	public static boolean autoRepeat;
	public int counter;
	static boolean bossLocked = true;
	public static int liftSlot;
	public static int timerTicks;
	static boolean cutsceneRunning;
	public static int cacheHits;
	public static int cacheMisses;
	int lastX;
	int lastY;
	static Actor2 timerActor;
	Actor2 attachA;

	private void armTrap() {
		if(actionType!=1){
			return;
		}else{
			if(!active||slot==-1){
				return;
			}
			if(slot2<0)
				return;
			// The count is raised first, so the new entry lands at index selectedSlot - 1, and
			// checkTrapHit scans 0 to selectedSlot - 1. The array holds 100 entries.
			selectedSlot++;			
			// Packs the stage number into the top four bits and slot2 into the low twelve; for
			// example, baseline 2 and slot2 37 give (2 << 12) | 37 = 8229. checkTrapHit unpacks it
			// with the same split, and the & 0xf there recovers the stage even when the short
			// turns negative.
			inventory[selectedSlot-1] = (short) ((gameCanvas.baseline << 12) | (slot2&0xFFF));
			
			// The knockback bit is set before the slot is released, so the entry is already marked
			// when reset() clears this actor.
			gameCanvas.knockback[slot2]|=0x400;
			gameCanvas.releaseSlot(slot);
			reset();
			return;
			
		}
	}


	private void updateTimer() {
		if(actionType==0){
			if(counter>0){
				counter--;
			}else{
				setAnimationReset(1, true);
			}
		}else{
			if(active){
				counter=36;
				setAnimationReset(0, true);	
			}
		}
		moveAndCollide();
	}

	private void updateAi() {
		// 99 means "no new action". Only a different value, or the active/flags2 case, reaches
		// setAction at the end of the method.
		char c = 99;
		if (params != null && params.length > 0) {
			int r = 0;
			switch (params[0]) {
			case 1: // '\001'
			case 3: // '\003'
				r = 40;
				break;

			case 2: // '\002'
				r = 80;
				break;
			}
			switch (action) {
			default:
				break;

			case 0: // '\0'
				if (isNear(params[1], r)) {
					switch (params[0]) {
					case 1: // '\001'
						c = '\r';
						break;

					case 2: // '\002'
						c = '\026';
						break;

					case 3: // '\003'
						c = '\001';
						break;
					}
					attachA.setAnimationReset(14, true);
				}
				break;

			case 3: // '\003'
				if (active) {
					switch (params[0]) {
					case 1: // '\001'
						c = '\016';
						break;

					case 2: // '\002'
						c = '\027';
						break;

					case 3: // '\003'
						c = '\002';
						break;
					}
				}
				break;

			case 4: // '\004'
				if (child != null)
					child.setAction(11);
				if (active)
					attachA.setAnimationReset(16, true);
				break;

			case 2: // '\002'
				if (player.action != 34) {
					boolean flag = false;
					switch (params[0]) {
					case 1: // '\001'
					case 3: // '\003'
						// Positions are in 1/256 units, since tile bounds are shifted left by 8 to
						// compare with them. This accepts a player up to 80 units (20480 >> 8)
						// above this actor, and not below it.
						if (isNear(params[1], 80) && player.posY >= posY - 20480 && player.posY <= posY)
							flag = true;
						break;

					case 2: // '\002'
						if (isNear(params[1], 80))
							flag = true;
						break;
					}
					if (flag) {
						boolean flag1;
						if (cutsceneMode != 2)
							flag1 = Math.abs(player.posX - posX) <= 4096;
						else{
							int influenceDirection   = facingLeft2?-12800:12800, actionOffset = 14080;
							flag1 = Math.abs(player.posX - (posX + influenceDirection)) <= 2048 && Math.abs(player.posY - (posY + actionOffset)) <= 2048;
						}
						if (flag1) {
							switch (params[0]) {
							case 1: // '\001'
								c = '\017';
								break;

							case 2: // '\002'
								c = '\030';
								break;

							case 3: // '\003'
								c = '\003';
								break;
							}
							attachA.setAnimationReset(15, true);
							if (chargeTicks != 0) {
								chargeTicks = 0;
								gameCanvas.chargeHintShown = false;
							}
							player.setAnimationReset(0, true);
							// Action 34 locks the player. The check above and the guard before
							// setAction skip the player while it holds.
							player.action=34;
							if (companion.action > 0) {
								companion.startAction(0);
							}
							// From the normal form this picks form 1 to 3 from params[0]. If a
							// form is already active, -1 asks for a return to normal. The
							// actionType 32 branch of updateEffect applies either change.
							if (cutsceneMode == 0) {
								switch (params[0]) {
								case 1: // '\001'
									cutsceneMode = 1;
									break;

								case 2: // '\002'
									cutsceneMode = 2;
									break;

								case 3: // '\003'
									cutsceneMode = 3;
									break;
								}
							} else {
								cutsceneMode = -1;
							}
						}
					} else {
						switch (params[0]) {
						case 1: // '\001'
							c = '\020';
							break;

						case 2: // '\002'
							c = '\031';
							break;

						case 3: // '\003'
							c = '\004';
							break;
						}
						attachA.setAnimationReset(18, true);
					}
				} else {
					// Only on the first tick of this action does it spawn the effect and snap the
					// player to it, 15 units (3840 >> 8) below it.
					if (age == 1) {
						if (facingLeft2) {
							if (cutsceneMode > 0) {
								player.facingLeft2 = true;
								if (cutsceneMode != 2){
									effect = spawnRelative(22, 32, true, 17920, -3840);
								}else{
									effect = spawnRelative(22, 32, true, 20480, 10752);
								}
							} else {
								player.facingLeft2 = false;
								effect = spawnRelative(22, 32, true, -17920, -3840);
							}
						} else if (cutsceneMode > 0) {
							player.facingLeft2 = false;
							if (cutsceneMode != 2){
								effect = spawnRelative(22, 32, false, 17920, -3840);
							}else{
								effect = spawnRelative(22, 32, false, 20480, 10752);
							}
						} else {
							player.facingLeft2 = true;
							effect = spawnRelative(22, 32, false, -17920, -3840);
						}
						effect.hitCount = 21;
						player.posX = effect.posX;
						player.posY = effect.posY + 3840;
					}
				}
				break;

			case 1: // '\001'
				// While untransformed, hitCount is held at 18.
				if (cutsceneMode==0&&hitCount != 18)
					hitCount = 18;
				if (active) {
					if (child == null) {
						child = spawnRelative(21, 12, facingLeft2, 0, 0);
						child.params = params;
						child.hitCount = 18;
					} else {
						child.setAction(10);
					}
					attachA.setAnimationReset(17, true);
					hitCount = 21;
				}
				break;
			}
		} else if (actionType < 14 || actionType > 18) {
			// Takes at most 5 from jumpTicks, and the same from health, each tick. For example, 12
			// pending ticks cost 5, 5, then 2.
			if (jumpTicks >= 5) {
				jumpTicks -= 5;
				health -= 5;
			} else {
				health -= jumpTicks;
				jumpTicks = 0;
			}
			nearEnemy = false;
			gameOver = false;
			if (gameCanvas.difficulty == 0) {
				// Integer percent of the stage maximum. With defaultState 200 the health threshold
				// is 30, and with defaultFrame 150 the energy threshold is 30.
				if (player.health > 0 && player.health <= (15 * defaultState) / 100)
					nearEnemy = true;
				if (player.energy <= (20 * defaultFrame) / 100)
					gameOver = true;
				if (nearEnemy && player.health > 0) {
					gameCanvas.applyBonus(false, gameCanvas.lastPicked);
					switch (gameCanvas.lastPicked) {
					default:
						break;

					case 0: // '\0'
						// Counts sit at odd indexes of ammoCounts, so lastPicked 1 uses index 3.
						gameCanvas.ammoCounts[gameCanvas.lastPicked * 2 + 1]--;
						break;

					case 1: // '\001'
						gameCanvas.ammoCounts[gameCanvas.lastPicked * 2 + 1]--;
						break;
					}
				}
				if (gameOver) {
					gameCanvas.applyBonus(false, gameCanvas.lastHover);
					switch (gameCanvas.lastHover) {
					default:
						break;

					case 2: // '\002'
						gameCanvas.ammoCounts[gameCanvas.lastHover * 2 + 1]--;
						break;

					case 3: // '\003'
						gameCanvas.ammoCounts[gameCanvas.lastHover * 2 + 1]--;
						break;
					}
				}
			}
			if (action != 23 && action != 34 && action != 42 && action != 33)
				if (gameCanvas.isKeyDown(36)) {
					if (!facingLeft2){
						// speedX is stored signed by facing, so turning around negates it instead
						// of recomputing it.
						speedX = -speedX;
						facingLeft2 = true;
					}
				} else if (gameCanvas.isKeyDown(136)) {
					if (facingLeft2)
					{
						speedX = -speedX;
						facingLeft2 = false;
					}
				}
			// keep the player standing on the carried platform
			if ((attrFlags & 0x2000) != 0 && (attrFlags & 0x80) != 0) {
				if (child != null && child.counter != 0){
					if (((attrFlags & 1) == 0 || player.posY >= player.lastY || child.counter >= 0)){
						player.posY = child.posY - 3840;}
			
				}
			}
			switch (action) {
			default:
				break;

			case 0: // '\0'
				if ((attrFlags & 1) == 0 && (attrFlags & 0x400) == 0) {
					if(cutsceneMode==3){
						c = '"';
						break;
					}
				}
				if (gameCanvas.isKeyDown(12)) {
					if (gameCanvas.isKeyDown(4))
						facingLeft2 = true;
					else
						facingLeft2 = false;
					switch (cutsceneMode) {
					case 1: // '\001'
						c = '\022';
						break;

					case 2: // '\002'
						c = '\033';
						break;

					case 3: // '\003'
						c = '\006';
						break;
					}
					break;
				}
				if (gameCanvas.isKeyDown(1048576) && gameCanvas.pendingKey == -1) {
					switch (cutsceneMode) {
					case 1: // '\001'
						c = '\024';
						attackStage = 22;
						break;

					case 2: // '\002'
						c = '\035';
						attackStage = 21;
						break;

					case 3: // '\003'
						c = '\b';
						attackStage = 20;
						break;
					}
					break;
				}
				if (gameCanvas.isKeyPressed(1) || gameCanvas.isKeyDown(1)) {
					if (cutsceneMode == 3) {
						if ((attrFlags & 0x400) == 0) {
							c = '\037';
							autoRepeat = true;
						}
					} else if(cutsceneMode == 2){
						c = ' ';
						autoRepeat = true;
					}else if(cutsceneMode == 1){
						if (child == null) {
							if ((attrFlags & 0x2000) != 0 && (attrFlags & 1) != 0) {}
						} else if ((attrFlags & 0x2000) != 0 && (attrFlags & 1) != 0 && lastY - posY < 24576) {
							child.counter = 10;
						}
					}
					break;
				}
				if (!gameCanvas.isKeyPressed(2) && !gameCanvas.isKeyDown(2))
					break;
				if (cutsceneMode == 3) {
					if ((attrFlags & 0x400) != 0) {
						c = '\036';
						getBounds(0, box);
						// Moves the actor to the bottom edge of its bounds, converted to 1/256
						// units, when it lets go.
						posY = box[3] << 8;
						attrFlags = clearFlags(1024, attrFlags);
						facingLeft = false;
					}
				} else if (cutsceneMode == 2 && gameCanvas.isKeyDown(2))
					c = ' ';
				break;

			case 14: // '\016'
				if (cutsceneMode != 2) {
					if ((attrFlags & 0x20) != 0) {
						getBounds(0, box);
						// Both top corners must touch tile type 10 before the actor grabs. Bit
						// 0x400 then marks the hold, and line 449 clears it again.
						if ((gameCanvas.getTileAt(box[0] << 8, box[1] - 1 << 8) & 0x3f) == 10
								&& (gameCanvas.getTileAt(box[2] << 8, box[1] - 1 << 8) & 0x3f) == 10) {
							c = '\005';
							posY = box[1] << 8;
							attrFlags |= 0x400;
							facingLeft = true;
						}
					} else if ((attrFlags & 1) != 0)
						c = '\005';
				} else if (gameCanvas.isKeyDown(3)) {
					if (gameCanvas.isKeyDown(1))
						autoRepeat = true;
				} else if (cutsceneMode == 2)
					c = '\032';
				break;

			case 1: // '\001'
				if ((attrFlags & 1) == 0 && (attrFlags & 0x400) == 0 && age > 1&& cutsceneMode != 2) {
					speedX /= 2;
					if(cutsceneMode==3)
						c = '"';
					break;
				}
			
				if (gameCanvas.isKeyDown(12))
					break;
				switch (cutsceneMode) {
				case 1: // '\001'
					c = '\021';
					break;

				case 2: // '\002'
					c = '\032';
					break;

				case 3: // '\003'
					c = '\005';
					break;
				}
				break;
			}
			baseTime++;
		}
		// The player is never passed to setAction while locked in action 34.
		if ((c & 0xff) != 99 || (active && (flags2 & 2) != 0))
			if (this != player || player.action != 34) {
				setAction(c);
				if (cutsceneMode != 2) {
					if (this == player && action == 14 && (attrFlags & 0x20) == 0
							&& (attrFlags & 0x10) != 0 && (attrFlags & 1) != 0){
						// Reverses vertical speed when a rising jump hits the ceiling (flag 0x10)
						// while the actor is also flagged 1.
						speedY=-speedY;
						
					}
				} else if (autoRepeat) {
					speedY = -speedY;
					autoRepeat = false;
				}
			}
		moveAndCollide();
	}

	private void updateAnimatedObject() {
		if (actionType != 0) {
			if (actionType >= 1 && actionType < 5) {
				// Of types 1 to 4, only type 4 is consumed here.
				if (active && slot != -1 && slot2 >= 0 && actionType == 4) {
					gameCanvas.knockback[slot2] |= 0x400;
					gameCanvas.releaseSlot(slot);
					reset();
					return;
				}
			} else if (actionType >= 10 && actionType <= 14) {
				if (active) {
					if (actionType == 10) {
						counter++;
						// Fires every 35 ticks, since the counter restarts at 0 after passing 34.
						if (counter > 34) {
							setAnimationReset(11, true);
							counter = 0;
						}
					} else if (actionType == 11) {
						setAnimationReset(13, true);
					} else if (actionType == 12) {
						setAnimationReset(14, true);
					} else if (actionType == 14) {
						setAnimationReset(10, true);
					}
				}
			} else if (actionType == 6) {
				if (active) {
					setAnimationReset(6, true);
				}
			} else if (actionType == 7) {
				if (active) {
					setAnimationReset(7, true);
				}
			} else if (actionType == 15) {
				if (active) {
					setAnimationReset(15, true);
				}
			} else if (actionType == 16) {
				if (active) {
					setAnimationReset(16, true);
				}
			} else if (actionType == 17) {
				if (active) {
					setAnimationReset(17, true);
				}
			} else if (active && slot != -1) {
				gameCanvas.releaseSlot(slot);
				reset();
				return;
			}
		}
		if (actionType == 17) {
			return;
		}
		moveAndCollide();
	}

	private void checkCollected() {
		getBounds(2, box);
		if (params[0] == 1 && gameCanvas.dirty) {
			gameCanvas.knockback[slot2] |= 0x400;
			gameCanvas.releaseSlot(slot);
			reset();
			return;
		}
		if (gameCanvas.flagMask == 31 && params[0] == 1) {
			gameCanvas.releaseSlot(slot);
			reset();
		}
	}

	private void updateMovement() {
		if (actionType >= 0 && actionType <= 2 || actionType == 4 && speedY != 0) {
			getBounds(2, box);
			switch (params[0]) {
			case 0: // '\0'
			case 1: // '\001'
				// The actor bounces between the edges of box. The counter records which edge it
				// last reached, and that edge chooses the next direction.
				if (posX <= box[0] << 8) {
					counter = 1;
					setAnimationReset(3, true);
				} else if (posX >= box[2] << 8) {
					counter = 0;
					setAnimationReset(3, true);
				}
				break;

			case 2: // '\002'
			case 3: // '\003'
				if (posY <= box[1] << 8) {
					counter = 3;
					setAnimationReset(4, true);
				} else if (posY >= box[3] << 8) {
					counter = 2;
					setAnimationReset(4, true);
				}
				break;
			}
		} else if (actionType == 3) {
			if (active) {
				switch (counter) {
				case 0: // '\0'
					setAnimationReset(0, true);
					break;

				case 1: // '\001'
					setAnimationReset(1, true);
					break;
				}
			}
		} else if (actionType == 4 && speedY == 0) {
			if (active) {
				switch (counter) {
				case 2: // '\002'
					setAnimationReset(2, true);
					break;

				case 3: // '\003'
					setAnimationReset(4, true);
					speedY = 1536;
					break;

				default:
					speedY = 1536;
					break;
				}
			}
		} else if (actionType == 7) {
			// k is the step size per tick, so params[2] = 3 moves 768, or 3 units.
			int k = params[2] << 8;
			if (counter == 0) {
				if (speedX != 0 || speedY != 0) {
					speedX = 0;
					speedY = 0;
				}
				getBounds(2, box);
				if (player.overlapsRect(box)) {
					setAnimationReset(6, true);
				}
			} else {
				// Counter counts steps taken away from lastX/lastY. When the actor stops with no
				// wall flag set, it drops back to 0 and waits for the player again.
				if (counter != 0 && speedX == 0 && speedY == 0 && (attrFlags & 0x3c) == 0) {
					counter = 0;
				}
				if ((attrFlags & 0x3c) != 0)
					if (!gameCanvas.messageShown) {
						gameCanvas.raiseEvent(1);
					}
				switch (params[0]) {
				case 0: // '\0'
					if ((attrFlags & 8) != 0 || speedX > 0) {
						// The last step is clamped to land exactly on lastX. If 500 remain and k
						// is 768, speedX becomes 500.
						if (lastX - posX >= k)
							speedX = k;
						else
							{
							speedX = lastX - posX;}
						counter--;
					} else {
						speedX = -k;
						counter++;
					}
					break;

				case 1: // '\001'
					if ((attrFlags & 4) != 0 || speedX < 0) {
						if (posX - lastX >= k)
							speedX = -k;
						else
							speedX = -(posX - lastX);
						counter--;
					} else {
						speedX = k;
						counter++;
					}
					break;

				case 2: // '\002'
					if ((attrFlags & 0x20) != 0 || speedY > 0) {
						if (lastY - posY >= k)
							speedY = k;
						else
							speedY = lastY - posY;
						counter--;
					} else {
						speedY = -k;
						counter++;
					}
					break;

				case 3: // '\003'
					if ((attrFlags & 0x10) != 0 || speedY < 0) {
						if (posY - lastY >= k)
							speedY = -k;
						else
							speedY = -(posY - lastY);
						counter--;
					} else {
						speedY = k;
						counter++;
					}
					break;
				}
			}
		} else if (actionType == 6) {
			if (active) {
				setAnimationReset(7, true);
				counter++;
				lastX = posX;
				lastY = posY;
			}
		}
		moveAndCollide();
		// carry the player standing on this platform
		if ((player.attrFlags & 0x8000) != 0 && (player.attrFlags & 0x80) != 0 && actionType <= 4) {
			getBounds(0, box);
			if (anchorSlot == slot && (player.overlapsRect(box) || player.counter == params[0])) {
				if (params[0] >= 2) {
					player.posY = posY - 3328;
					player.counter = 0;
					return;
				}
				// lastX is updated right after the delta is applied, so the same movement is never
				// added twice.
				player.posX = player.posX + (posX - lastX);
				lastX = posX;
				player.counter = 0;
			}
		}
	}

	private void handleFloorTrigger() {
		if (actionType == 3) {
			if (active) {
				setAnimationReset(1, true);
			}
		} else if (actionType == 6) {
			if (active) {
				setAnimationReset(4, true);
			}
		} else if (actionType == 2 || actionType == 5) {
			if (active && slot != -1 && slot2 >= 0) {
				gameCanvas.knockback[slot2] |= 0x400;
				gameCanvas.releaseSlot(slot);
				reset();
				return;
			}
		}
	}

	private void checkTrapHit() {
		int i;
		if (slot2 > 0) {
			for (i = 0; i < selectedSlot; i++) {
				if (gameCanvas.baseline == (inventory[i] >> 12 & 0xf)) {
					if (slot != -1) {
						if ((inventory[i] & 0xfff) == slot2) {
							gameCanvas.knockback[slot2] |= 0x400;
							gameCanvas.releaseSlot(slot);
							reset();
							return;
						}
					}
				}
			}
		}

	}

	private void handleMoveEvent() {
		if (actionType == 1) {
			if (active) {
				setAnimationReset(2, true);
			}
		} else if (actionType == 2) {
			getBounds(2, box);
			if (player.overlapsRect(box)) {
				setAnimationReset(3, true);
			}
		} else if (actionType == 3) {
			if (active) {
				if (posX < player.posX)
					faceTarget(false);
				else
					faceTarget(true);
				setAnimationReset(4, true);
			}
		} else if (actionType == 4) {
			if (active) {
				getBounds(2, box);
				if (!player.overlapsRect(box)) {
					setAnimationReset(2, true);
				}
				if (active) {
					if (posX < player.posX)
						faceTarget(false);
					else
						faceTarget(true);
					setAnimationReset(4, true);
				}
			}
		} else if (actionType == 5) {
			getBounds(2, box);
			if (active) {
				if (!player.overlapsRect(box)) {
					setAnimationReset(2, true);
				} else {
					setAnimationReset(4, true);
				}
			}
		} else if (actionType == 6) {
			if (active) {
				setAnimationReset(0, true);
			}
		} else if (actionType == 0) {
			counter++;
			if (counter > 34) {
				setAnimationReset(1, true);
				counter = 0;
			}
		}

		moveAndCollide();
	}
	private void checkTouchSwitch() {
		getBounds(2, box);
		if (params[0] == 1 && gameCanvas.flagMask == 31) {
			gameCanvas.releaseSlot(slot);
			reset();
			return;
		}
		// The lock lifts only after the player steps off, so screen 42 opens once per visit.
		if (!player.overlapsRect(box) && params[0] == 1) {
			bossLocked = false;
		}
		if(player.overlapsRect(box)&& params[0] != 0){
			if(params[0]==1&&!bossLocked&&!gameCanvas.dirty){
				bossLocked = true;
				gameCanvas.resetInput();
				gameCanvas.menuOpen = false;
				gameCanvas.menuIndex = 0;
				gameCanvas.hintOffset=0;
				gameCanvas.setScreen(42);
				return;
			}
			if(params[0]==1&&gameCanvas.dirty){
				gameCanvas.knockback[slot2] |= 0x400;
				gameCanvas.releaseSlot(slot);
				reset();
				return;				
			}else{
				// The player is sent to screen 40, and the switch is freed only when it still
				// holds a slot.
				if(params[0]==2&&!gameCanvas.genuineUnlocked){
					gameCanvas.hintOffset = 0;
					gameCanvas.setScreen(40);
					if(slot!=-1){
						gameCanvas.knockback[slot2]|=0x400;
						gameCanvas.releaseSlot(slot);
						reset();
						return;
						}
				}
			}
		}
	}

	private void updateLift() {
		if (liftEnabled) {
			if (player.action == 49) {
				getBounds(2, bounds);
				// The lift moves 6 units (1536 >> 8) per tick and keeps the player 22 units (5632
				// >> 8) above it. The final step snaps to the exact stop.
				if (posY <= lastY) {
					if (posY + 1536 <= lastY) {
						posY += 1536;
						player.posY = posY - 5632;
						return;
					}
					posY += lastY - posY;
					player.posY = posY - 5632;
					player.setAction(2);
					// Halves the player's vertical speed as the lift arrives.
					player.speedY = player.speedY >> 1;
					if (params[0] == gameCanvas.baseline && (gameCanvas.baseline == gameCanvas.nextStage || gameCanvas.baseline == 0)) {
						setAnimationReset(2, true);
						return;
					}
					setAnimationReset(0, true);
					return;
				}
			} else if ((player.attrFlags & 0x10000) != 0 && slot2 == liftSlot) {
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
					// This sets posY to the top of bounds, the same snap as at line 888.
					posY -= posY - (bounds[1] << 8);
					player.posY = posY - 5632;
					gameCanvas.setScreen(6);
					// entering the first stage resets the stock
					if (gameCanvas.baseline == 0) {
						// Stock counts are written at odd indexes, 1 to 13.
						ammo = 0;
						bonusPoints = 0;
						animIndex = 0;
						gameCanvas.ammoCounts[1] = 5;
						gameCanvas.ammoCounts[3] = 2;
						gameCanvas.ammoCounts[5] = 5;
						gameCanvas.ammoCounts[7] = 2;
						gameCanvas.ammoCounts[9] = 0;
						gameCanvas.ammoCounts[11] = 0;
						gameCanvas.ammoCounts[13] = 0;
					}
					// maxStage and nextStage change only when a higher stage is reached.
					if (params[0] > gameCanvas.maxStage) {
						gameCanvas.nextStage = params[0];
						gameCanvas.maxStage = params[0];
						return;
					}
				}
			}
		} else if (params[0] == gameCanvas.baseline && (gameCanvas.baseline == gameCanvas.nextStage || gameCanvas.baseline == 0)) {
			gameCanvas.nextStage = -1;
			if (slot != -1 && slot2 >= 0) {
				gameCanvas.knockback[slot2] |= 0x400;
				gameCanvas.releaseSlot(slot);
				reset();
				return;
			}
		}
	}

	private void updateEffect() {
		if (actionType == 28) {
			if (active) {
				setAnimationReset(29, true);
			}
		} else if (actionType == 29) {
			if (active && gameCanvas.cutsceneDone) {
				setAnimationReset(30, true);
			}
		} else if (actionType == 30) {
			if (slot != -1 && active) {
				cutsceneRunning = false;
				gameCanvas.releaseSlot(slot);
				reset();
				return;
			}
		} else if (actionType == 32 && cutsceneMode != 0) {
			// switch the player between the normal and the transformed form
			if (cutsceneMode > 0) {
				player.spriteIndex = 21;
				player.sprite = gameCanvas.sprites[21];
				player.actionTable = transformFrames;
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
				player.spriteIndex = 1;
				player.sprite = gameCanvas.sprites[1];
				player.actionTable = normalFrames;
				// Restores the normal sprite 1 and frame table, and the caller then resets
				// cutsceneMode -1 to 0.
				player.setAction(0);
				player.action = 34;
			}
			// baseTime restarts after every form switch.
			baseTime = 0;
			if (slot != -1 && active) {
				if (cutsceneMode == -1) {
					cutsceneMode = 0;
				}
				// Unlocks the player from action 34 and flags it 1 before this effect is freed.
				player.action = 0;
				player.attrFlags |= 1;
				gameCanvas.releaseSlot(slot);
				reset();
				return;
			}
		} else {
			if (actionType == 7 || actionType == 8) {
				if (age > 25 && slot != -1) {
					gameCanvas.releaseSlot(slot);
				} else if ((attrFlags & 0x10) != 0 && Math.abs(speedY) >= 256) {
					// Each bounce keeps three quarters of the speed, so 1024 becomes -768. Once
					// the speed is below 256 it stops bouncing.
					speedY = -speedY * 3 / 4;
					lastYSpeed = speedY;
				}
				moveAndCollide();
				return;
			}
			if (this == timerActor) {
				// timerFlag stays set until timerTicks reaches 0.
				if (timerTicks > 0) {
					timerTicks--;
				} else {
					timerFlag = 0;
				}
				if (active) {
					setAnimationReset(0, true);
					return;
				}
			} else if (active && slot != -1 && this != timerActor) {
				gameCanvas.releaseSlot(slot);
				reset();
				return;
			}
		}
		moveAndCollide();
	}
	
private void loadFrame() {
		if (idleTimer < 20) {
			sprite = gameCanvas.sprites[4];
			sprite.frameSet = gameCanvas.actors[4];
		}
		int args[] = newIntBuffer(idleTimer);
		// args[0] packs two values. For example, 12034 gives damage 34 and armor 12.
		damage = args[0]%1000;
		armor = args[0]/1000;
	startAction(0);

	}

private int copyPlayerState() {
	

	facingLeft2 = player.facingLeft2;
	startAction(1);
	posY = player.posY;
	posX = player.posX;
		return 0;
}

private void updateMenuInput() {

	if (cutsceneMode != 0)
		return;
	if (gameCanvas.fadeInActive || gameCanvas.fadeOutActive) {
		// Fades hold the idle count at 0, so the idle event cannot fire during a transition.
		idleTimer = 0;
		setAction(0);
		return;
	}
	// The event fires only when both counters hit their exact values at the same time.
	if (idleTimer == 100 && animCount == 5) {
		gameCanvas.raiseEvent(1);
		gameCanvas.flushInput();
		idleTimer = 0;
	}
	if (active && (flags2 & 2) != 0)
		startAction(99);

	moveAndCollide();
}
	public static void loadStageStats() {
		// Each call advances animIndex by three. Every iteration overwrites the same fields, so
		// values from the last load that succeeds remain.
		for(int n = 0; n<3; n++){
		animIndex++;
		
		try
		{
			int[] l = gameCanvas.loadPivotData(animIndex);
			// Entry 3 plus 100 per cacheHits is the health cap, and entry 4 plus 50 per
			// cacheMisses is the energy cap. Both also refill the player.
			defaultState = l[2*1+1] + cacheHits*100;
			defaultFrame = l[2*2] + cacheMisses*50;
			player.health = defaultState;
			player.energy = defaultFrame;
			player.damage = l[5];
			player.armor = l[6];
			baseValue = l[2];
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		}
		ammo=0;
	}
}
