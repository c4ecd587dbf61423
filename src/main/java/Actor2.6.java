import java.util.Random;

public final class Actor2 implements Renderable {

	int slot, slot2, actionType, health;

	int energy, damage, armor, damage2;

	int jumpTicks, cooldown2 = 12, action;
	int[] actionTable;
	short[] params;
	int lastAction;

	boolean facingLeft2;
	static short[] box = new short[4];
	static Actor2 player, companion, focus, effect;
	static int idleTimer, baseValue;
	static Actor2[] lanes = new Actor2[4];

	int posX, posY;
	int velX, velY;
	int accelX, accelY;
	int lastYSpeed;
	int accumulator;
	int carry;
	Actor2 child;
	int hitCount;
	int stageKind;
	int flags, flags2, extra;
	int age, attacks, casts;
	int animTimer;
	int animLimit;
	int animCount;
	boolean active;
	static int globalTick;
	static int globalSeed;

	public int statusFlags;

	int frameIndex;

	public int attrFlags;

	public static int levelFlags;

	public static int baseTime = 100;
	public static int animIndex, defaultState, defaultFrame, ammo, bonusPoints, pendingOffset, cooldownA, attackStage;
	static int chargeTicks, direction = 3;
	static boolean bossLocked;
	public static int cutsceneMode;
	static boolean bossAlive;

	public static int ambientLight;

	public static int cacheHits, cacheMisses;

	public int stepX, blinkCount;

	public boolean alerted;

	int lastX, lastY;

	Actor2 attachA, attachB, attachC, attachD;

	static Actor2[] allActors;
	static int actorCount, moveState;

	/**
	 * Each attachment is freed only while it holds a slot. One whose slot is -1 keeps its
	 * reference.
	 */
	private void releaseChildren() {
		if(child != null) {
			if(child.slot != -1) {
				GameCanvas.releaseSlot(child.slot);
				child.reset();	
				child = null;
			}
		}
		
		if(attachA != null) {
			if(attachA.slot != -1) {
				GameCanvas.releaseSlot(attachA.slot);
				attachA.reset();
				attachA = null;
			}
		}
		
		if(attachB != null) {
			if(attachB.slot != -1) {
				GameCanvas.releaseSlot(attachB.slot);
				attachB.reset();
				attachB = null;
			}
		}
		
		if(attachC != null) {
			if(attachC.slot != -1) {
				GameCanvas.releaseSlot(attachC.slot);
				attachC.reset();
				attachC = null;
			}
		}
		
		if(attachD != null) {
			if(attachD.slot != -1) {
				GameCanvas.releaseSlot(attachD.slot);
				attachD.reset();
				attachD = null;
			}
		}
		
	}

	
	public static int deathCount;

	
	/**
	 * arr[3] and arr[4] are the base maxima; each cache hit adds 100 health and each miss adds 50
	 * energy. If anything throws, the fields already assigned keep their new values.
	 */
	private void loadStats2() {
		try {
		int[] arr = GameCanvas.loadPivotData(animIndex);
		defaultState = arr[3] + (cacheHits * 100);
		defaultFrame = arr[4] + (cacheMisses * 50);
		damage = arr[5];
		armor = arr[6];
		companion.loadFrame();
		focus.loadFrame();
		baseValue = arr[2];
		ambientLight = baseValue - ammo;
		
		} catch (Exception exception) {
			ErrorLog.log(exception);
	
	}
	}

	private int takeDamage(int amount, int type) {
		if(!GameCanvas.fadeInActive && !GameCanvas.fadeOutActive) {
			// Hits land only once baseTime exceeds 13 + menuIndex2. A type 3 hit needs just more
			// than 6.
			if( baseTime > (13 + GameCanvas.menuIndex2) || (type == 3 && baseTime > 6) ) {
				direction--;
				
				if(type != 3)
				GameCanvas.resetCounter(0);
				
				// Bit 0x10 doubles incoming damage. A type 1 hit sets that bit below.
				if (( levelFlags & 0x10)!= 0)
					amount *= 2;
				
				// Type 3 ignores armor. Other hits lose armor but always deal at least 1, e.g. 10
				// against armor 4 gives 6, and against armor 12 gives 1.
				if (type == 3) {
					damage2 = amount;
				} else if (amount - armor > 0)
					damage2 = amount - armor;
				else
					damage2 = 1;
				
				getBounds(0, box);
				
				if (type != 3) {
					// (box[1] + box[3]) << 7 is the box's vertical midpoint shifted by 8, e.g. 10
					// and 30 give 5120 = 20 << 8.
					Effects.spawnEffect(damage2, 1, posX, (box[3] + box[1]) << 7, 0, 0, false, false, true, false);
					effect = createActor(22, 6, posX, (box[3] + box[1]) << 7, false);
					effect.setAnimationReset(6, true);
				}
				else
					Effects.spawnEffect(damage2, 1, posX, box[1] << 8, 0, 0, false, false, true, false);
				
				// jumpTicks holds damage not yet taken from health. Any earlier pending amount is
				// applied before the new hit replaces it.
				if (jumpTicks > 0)
				health -= jumpTicks;
				jumpTicks = damage2;
				
				if(type != 3)
				{
				cooldown2 = 0;
				idleTimer = 0;
				cooldownA = 0;
				attackStage = 0;
				companion.resetHitState(0);
				focus.resetHitState(0);
				}
				levelFlags = resetstateWeird(3, levelFlags);
				
				// Lethality is judged on health minus the pending damage, not on health alone.
				if (health - jumpTicks > 0) {
					if (type == 1) {
						if ((levelFlags & 0x10) == 0) {
							setAction(41);
							levelFlags |= 0x10;
						}
					} else if (type == 3)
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
								if (type == 2) {
									setAction(33);
									direction = 3;
								} else {
									// direction counts hits down from 3. When it reaches 0 the
									// heavier reaction plays and the counter refills.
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
					// With a positive ammoCounts[13] the player goes to screen 35 with stats
					// zeroed. Otherwise the hint offset is cleared and screen 41 is shown.
					if (( GameCanvas.ammoCounts[13]) > 0) {
						health = 0;
						jumpTicks = 0;
						GameCanvas.setScreen(35);
					} else {
						GameCanvas.hintOffset = 0;
						GameCanvas.setScreen(41);
					}
				}
			}
			// Callers always get 0, whether or not the hit applied.
			return 0;
		}
		return 0;
	}
	
	public final void resetForRespawn() {
		if(cutsceneMode > 0) {
			cutsceneMode = 0;
			attrFlags = 0;
			player.stageKind = 1;
			player.sprite = GameCanvas.sprites[1];
			player.actionTable = viewCenterYOffset;
		}
		
		
		health = 0;
		jumpTicks = 0;
		
		lastX = posX;
		lastY = posY;
		setAction(20);
		// The player is thrown opposite to facingLeft2: 768 sideways and 768 upward in velocity
		// units.
		if(!facingLeft2)
			player.velX = -768;
		else 
			player.velX = 768;
		player.velY = -768;
		GameCanvas.endScore = 150;
		chargeTicks = 5;
		direction = 6;
		GameCanvas.refreshHud();
	}

	
	/**
	 * The half sizes are shifted by 8 into position units, and the test is strict.
	 */
	private boolean isWithinRange(int left, int top, int halfW, int halfH) {
		if(Math.abs(player.posX - (posX + left)) < halfW << 8)
		if(Math.abs(player.posY - (posY + top)) < halfH << 8)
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
			// params[0] packs room * 100 + bit, e.g. 1203 means bit 3 of playerVars[12].
			int room = (params[0] / 100) % 100;
			int bit = params[0] % 100;
			// Normally the actor is removed while the flag is clear. With params[1] == 3 it is
			// removed once the flag is set.
			if (params[1] != 3) {
				if(slot != -1) {
			if ((GameCanvas.playerVars[room] & (1 << bit)) == 0) {
				GameCanvas.knockback[slot2] |= 1024;
				
				GameCanvas.releaseSlot(slot);
				reset();
				return;
			}
				}
			} else {
				if(slot != -1) 
			if ((GameCanvas.playerVars[room] &(1 << bit)) != 0) {
			GameCanvas.knockback[slot2] |= 1024;
				GameCanvas.releaseSlot(slot);
				reset();
				return;
			}
		}
	}
	}
	
	private void checkSwitch() {
		action = actionType;
		if(params[3] > 0) {
			int room = (params[3] / 100) % 100;
			int bit = params[3] % 100;
			if (params[2] != 3) {
				if(slot != -1 )
			if ((GameCanvas.playerVars[room] & (1 << bit)) == 0) {
				GameCanvas.releaseSlot(slot);
				reset();
				return;
			}
			} else {
				
			// In this branch only params[3] == 1 goes on to the flag test. Any other value marks
			// slot2 and keeps the actor.
			if(params[3] != 1) {
		GameCanvas.knockback[slot2] |= 1024;
				return;
			}
				
				if(slot != -1) 
			if ((GameCanvas.playerVars[room] & (1 << bit)) != 0) {
				GameCanvas.releaseSlot(slot);
				reset();
				return;
			}
		}
		}
	}
	
	private void checkDoorTouch() {
		getBounds(2, box);
		
		if(player.overlapsRect(box) && !GameCanvas.fadeInActive && !GameCanvas.fadeOutActive) {
			if (GameCanvas.isKeyPressed(1048576)
					&& player.action == 0) {
				switch (params[2]) {
				case 1:
					GameCanvas.pendingAction = 33;
				break;
				case 2:
					GameCanvas.pendingAction = 34;
				break;
				}
				// menuDone works as a one-shot latch, so the pending key and limit are copied only
				// once until it is set again.
				if (GameCanvas.menuDone) {
					GameCanvas.menuDone = false;
					GameCanvas.pendingKey = params[0];
					GameCanvas.entryLimit = params[1];
				}
		}

			// vibrateEnabled re-arms only after the player leaves the box. The extra actor spawns
			// at most once per entry, and only while bossAlive is false.
			if(GameCanvas.vibrateEnabled) {
				if(!bossAlive) {
				createActor(22, 28, posX, posY - 15000, false);
			GameCanvas.vibrateEnabled = false;
			bossAlive = true;
			return;
				}
		}
	}
		
		else
			GameCanvas.vibrateEnabled = true;
}

	
	private void setLaneParams() {
		// Even states move right and odd states move left. Values outside 0..7 leave the
		// velocities unchanged.
		switch(moveState) {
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
	
	private void resetState2() {
		

		// The default branch clears flags2 again, so bit 256 survives only for action types
		// 18..23.
		flags2 |= 256;
		switch (actionType) {
		
		case 18: 
		
			setLaneParams();
			
		break;
		case 19: 
			
			setLaneParams();
			
			break;
		case 20: 
			
			setLaneParams();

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
			flags2 = 0;
			break;
		}
		blinkCount = 0;
		stepX = 0;
		lastAction = -1;

		alerted = false;
		statusFlags |= 2;
		
		action = 0;
	}
	
	
private void updateBehavior2() {
		
		// Children are moved to their parent before this actor's movement, so they trail by one
		// update.
		for (int i = 0; i < Actor2.actorCount; ++i) {
		if(allActors[i].child != null) {
			allActors[i].child.posX = allActors[i].posX;
			allActors[i].child.posY = allActors[i].posY;
		}
		}
		
		moveState = 0;
		
		switch (action)
		{
			
		
		case 0: 
			getBounds(0, box);
			if(player.overlapsRect(box)) {
				action = 1;
				if(slot2 > 0)
				GameCanvas.knockback[slot2] |= 1024;
			}
			if ((attrFlags & 16) != 0) {
				
				// Bounce: fast falls reverse at half speed, e.g. 3000 becomes -1500. Slower ones
				// stop and drop their acceleration.
				if (Math.abs(velY) >= 2500)
					velY = (-velY * 1) / 2;
				else {
					velY = 0;
					accelY = 0;
				}
			}

				// After 50 ticks a type 18..20 drop gives up its slot and spawns its matching type
				// 21..23 counterpart.
				if ((actionType == 18 || actionType == 19 || actionType == 20)  && age > 50) {
					GameCanvas.releaseSlot(slot);
					
					if(actionType == 18)
					spawnRelative(34, 21, false, 0, 0);
					if(actionType == 19)
					spawnRelative(34, 22, false, 0, 0);
					if(actionType == 20)
					spawnRelative(34, 23, false, 0, 0);
					
				}
				
				if ((actionType == 21 || actionType == 22 || actionType == 23)  && slot != -1 && age > 25) {
					GameCanvas.releaseSlot(slot);
					
				}
				
				if ((attrFlags & 8) != 0)
					{
					if (Math.abs(velY) >= 1500)
						velX = (-velX * 1) / 2;
					}
					if ((attrFlags & 4) != 0)
					{
					if (Math.abs(velY) >= 1500)
						velX = (-velX * 1) / 2;
					}


		break;
		case 1:
			if (slot != -1) {
				if(active) {
			
			switch(actionType) {
			
			
			case 0:
			createActor(22, 14, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.health += Renderable.effectIds[0];
			break;
			case 1:
			createActor(22, 15, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.health += Renderable.effectIds[1];
			break;
			case 2:
			createActor(22, 16, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.health += Renderable.effectIds[2];
			break;
			case 3:
			createActor(22, 17, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.health += Renderable.effectIds[3];
			break;
			case 4:
			createActor(22, 18, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.health += Renderable.effectIds[4];
			break;
			case 5:
			createActor(22, 19, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.health += Renderable.effectIds[5];
			break;
				
			case 6:
			createActor(22, 20, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.health = defaultState;
			break;
			case 7:
			createActor(22, 21, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.energy += Renderable.effectIds[7];
			break;
			case 8:
			createActor(22, 22, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.energy += Renderable.effectIds[8];
			break;
			case 9:
			createActor(22, 23, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.energy += Renderable.effectIds[9];
			break;
			case 10:
			createActor(22, 24, player.posX - 4000, player.posY - 8000, false).setState(0);
			player.energy = defaultFrame;
			break;
		
		case 18:
		case 21:
			bonusPoints += 5;
			GameCanvas.computeBarWidth(bonusPoints);
		break;
		case 19:
		case 22:
			bonusPoints += 10;
			GameCanvas.computeBarWidth(bonusPoints);
		break;
		case 20:
		case 23:
			bonusPoints += 30;
			GameCanvas.computeBarWidth(bonusPoints);
		break;
		
		}
			
			// Pickups may overshoot while adding, so both stats are clamped to their maxima
			// afterwards.
			if (player.energy > defaultFrame)
				player.energy = defaultFrame;
			if (player.health > defaultState)
			player.health = defaultState;
			
			
			// The child's slot goes back first because reset() on this actor does not free it
			// here.
			if(child != null) {
				if(child.slot != -1) {
					GameCanvas.releaseSlot(child.slot);
				}
			}
			GameCanvas.releaseSlot(slot);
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
	
	
	  private void spawnSwarm(int params) {
			// low nibble: drop kind + 1, then three 4-bit counts of coin types
			int left = params & 0xf;
			int top = (params >> 4) & 0xf;
			int halfW = (params >> 8) & 0xf;
			int halfH = (params >> 12) & 0xf;
			for (int i = 0; i < top; ++i) {
				spawnRelative(34, 18, false, 0, -6400);
			moveState++;
			}
			
			for (int i = 0; i < halfW; ++i) {
				spawnRelative(34, 19, false, 0, -6400);
				moveState++;
			}
			
			for (int i = 0; i < halfH; ++i) {
				spawnRelative(34, 20, false, 0, -6400);
				moveState++;
			}
			
			if(left != 0) {
			spawnRelative(34, left - 1, false, 0, -256);
		}
			
		}
	  
private void spawnRandomDrops() {
	int left ;
	Random rn = new Random();
	// Stage kind 16 reads its packed drop word from params[6], every other kind from params[4].
	if (stageKind == 16)
		left = 6;
	else
		left = 4;
			
			int top = params[left] & 0xf;
			int top2 = (params[left] >> 4) & 0xf;
			int halfW = (params[left] >> 8) & 0xf;
			int halfH = (params[left] >> 12) & 0xf;
			
			// Scales the player's stat to 0..20 of its maximum, e.g. health 50 of defaultState 100
			// gives 10.
			int percent = (player.health * 20) / defaultState;
			int percent2 = (player.energy * 20) / defaultFrame;
			
			// drop kinds up to 3 depend on health, the rest on energy
			percent = top <= 3 ? percent : percent2;
			
			if (top != 0) {
				
				
				if (percent > 8) {
				
				// Clearing the sign bit keeps the roll in 0..19, so "19 <=" is a 1-in-20 chance.
				// The later thresholds 17, 12, 11 and 10 give 3, 8, 9 and 10 in 20.
				if (19 <= (rn.nextInt() << 1 >>> 1) % 20) {
					spawnRelative(34, top - 1, false, 0, -10240);
				}
			} else if (percent > 6) {

				if (17 <= (rn.nextInt() << 1 >>> 1) % 20) {
					spawnRelative(34, top - 1, false, 0, -10240);
				}

			} else if (percent > 4) {

				if (12 <= (rn.nextInt() << 1 >>> 1) % 20) {
					spawnRelative(34, top - 1, false, 0, -10240);
				}

			} else if (percent > 2) {

				if (11 <= (rn.nextInt() << 1 >>> 1) % 20) {
					spawnRelative(34, top - 1, false, 0, -10240);
				}
			} else {

				if (10 <= (rn.nextInt() << 1 >>> 1) % 20) {
					spawnRelative(34, top - 1, false, 0, -10240);
				}

			}
		}

		// moveState counts the coins spawned so far. setLaneParams reads it, so each coin gets the
		// next velocity preset.
		for (int i = 0; i < top2; ++i) {
			spawnRelative(34, 18, false, 0, -10240);
		moveState++;
	}
		
		for (int i = 0; i < halfW; ++i) {
			spawnRelative(34, 19, false, 0, -10240);
		moveState++;
	}
		
		for (int i = 0; i < halfH; ++i) {
			spawnRelative(34, 20, false, 0, -10240);
		moveState++;
	}
		
		
	}

	  /**
	   * Costs are 35, 42 and 75 energy, deducted only when affordable. Other cursor positions
	   * always pass at no cost.
	   */
	  private static boolean canAfford() {
			switch (GameCanvas.cursorPos2) {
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
		  getBounds(2, box);
			if(params[0] > 0) {
				if(actionType == 0)
				{
				if (player.overlapsRect(box)) {
					setAnimationReset(params[0], true);
					return;
				}
				
				}
				else if(!player.overlapsRect(box) && active) {
					setAnimationReset(0, true);
					return;
				}
		}
		
			else {
	// A type 1 trigger starts a transition only when no fade-out is running and no key or limit is
	// pending.
	if (player.overlapsRect(box)) {
				if(actionType != 0)
				if (actionType == 1) {
				if(!GameCanvas.fadeOutActive && GameCanvas.pendingKey == -1 && GameCanvas.entryLimit == -1) {
					
					if((player.attrFlags & 1) != 0)
					player.setAction(0);
					else 
					player.setAction(18);
						GameCanvas.menuDone = false;
						GameCanvas.fadeOutActive = true;
						
						setAnimationReset(0, true);

					GameCanvas.playerRef = this;
					GameCanvas.entryLimit = params[2];
					GameCanvas.pendingKey = params[1];
				}
				
			}
	}
				if(actionType == 0 && !GameCanvas.fadeOutActive) {
				
					if(slot != -1)
					if(slot2 >= 0) {
					GameCanvas.knockback[slot2] |= 1024;
					GameCanvas.releaseSlot(slot);
					reset();
					return;
				}
				
				}
	}
	  }

	private void checkLaneExit() {
		 if (actionType == 2) {
			setAction(0);
		
		if(player != null && posX <= player.posX)
			lanes[action] = this;
		else {
			GameCanvas.releaseSlot(slot);
			reset();
		}
		} 
 else if (actionType == 3) {
	setAction(1);
	if(player != null && posX >= player.posX)
		lanes[action] = this;
	else {
		GameCanvas.releaseSlot(slot);
		reset();
	}
	} 
 else if (actionType == 4) {
		setAction(2);
	if(player != null && posY <= player.posY)
		lanes[action] = this;
	else {
		GameCanvas.releaseSlot(slot);
		reset();
	}
	} 
 else if (actionType == 5) {
		setAction(3);
	if(player != null && posY >= player.posY)
		lanes[action] = this;
	else {
		GameCanvas.releaseSlot(slot);
		reset();
	}
	} 
 else if(actionType == 0) {
		setAction(4);
	} else if(actionType == 8) {
		setAction(5);
	}
	}
	
	private void checkPlayerSighted() {
		if(GameCanvas.cameraReady || player.action == 42)
			return;
		
		if(bossLocked)
			return;
		
		switch(action) {
		case 0:
		// 32768 is 128 << 8, i.e. a band 128 units wide in box scale, matching the << 8 used by
		// isWithinRange.
		if (player.posX < posX && Math.abs(player.posY - posY) < 32768) {
			resolveTarget();
			
			return;
		}
		
		// Only the first actor seen in each direction claims the lane. Later ones leave it as it
		// is.
		if(lanes[0] == null)	
		lanes[0] = this;
		break;
		case 1:
		if (player.posY < posY && Math.abs(player.posX - posX) < 32768) {
			resolveTarget();
			
			return;
		}
		if(lanes[1] == null)	
		lanes[1] = this;
		break;
		case 2:
		if (player.posX > posX && Math.abs(player.posY - posY) < 32768) {
			resolveTarget();
			
			return;
		}
		if(lanes[2] == null)	
		lanes[2] = this;
		break;
		case 3:
		if (player.posY > posY && Math.abs(player.posX - posX) < 32768) {
			resolveTarget();
			
			return;
		}
		if(lanes[3] == null)	
		lanes[3] = this;
		break;
		
		case 4:
			getBounds(0, box);
			if (player.overlapsRect(box)) {
				GameCanvas.setScreen(6);
				// The stored time only ever grows, and activeSlot mirrors it.
				if (params[1] > GameCanvas.elapsedSeconds)
					GameCanvas.activeSlot = GameCanvas.elapsedSeconds = params[1];
			}
			break;
			case 5:
				getBounds(2, box);
				if (player.overlapsRect(box)) {
					if (GameCanvas.isKeyPressed(1048576) && !GameCanvas.fadeOutActive && player.action == 0) {
					GameCanvas.resetInput();
					pendingOffset = slot2;
					player.setAction(0);
					GameCanvas.setScreen(10);
					}
				}
	
		break;
	
	}
		

	}

	
	private void activate() {
		if(actionType == 0) {
			if ((GameCanvas.enemyVars[GameCanvas.sceneId] & (1 << params[5])) == 0) {
		deathCount = 0;
		GameCanvas.knockback[slot2] |= 16;
		Actor2 spawnP1 = null, spawnP2 = null;
		int indexer;
		// findEntity returns -1 when the entity is absent. Only newly spawned entities get bit 16
		// set in their knockback entry.
		if ((indexer = GameCanvas.findEntity(params[0])) == -1) {
			spawnP1 = GameCanvas.spawnEntity(params[0], true);
			GameCanvas.knockback[spawnP1.slot2] |= 16;
		}

		else
			spawnP1 = GameCanvas.entities[indexer];
		spawnP1.setAnimationReset(6, true);
		if ((indexer = GameCanvas.findEntity(params[1])) == -1) {
			spawnP2 = GameCanvas.spawnEntity(params[1], true);
			GameCanvas.knockback[spawnP2.slot2] |= 16;
		}

		else
			spawnP2 = GameCanvas.entities[indexer];
		spawnP2.setAnimationReset(3, true);

	}
	else {
		if(slot != -1 && slot2 >= 0) {
		GameCanvas.knockback[slot2] |= 1024;
		GameCanvas.releaseSlot(slot);
		reset();
		return;
			}
			}
		}
	
	}
	
	private void tryActivate() {
		if(actionType == 0)
		 if ((GameCanvas.enemyVars[GameCanvas.sceneId]
					& (1 << params[5])) == 0) {
		 
			 boolean performTransition = false;
			 Actor2 spawnP1 = null;
			 int indexer;
			 // With params[2] == 0 the trigger fires after params[4] deaths. Otherwise it waits
			 // for entity params[3] to reach zero health.
			 if(params[2] == 0) {
			if (deathCount >= params[4])
				performTransition = true;
			 }
			else {
				if(child == null && (indexer = GameCanvas.findEntity(params[3])) > 0)
				child = GameCanvas.entities[indexer];
				if(child != null)
					if(child.health <= 0) {
					performTransition = true;
						child = null;
					}
			}
			if(performTransition) {
			if ((indexer = GameCanvas.findEntity(params[0])) > 0)
				spawnP1 = GameCanvas.entities[indexer];
			if(spawnP1 != null) {
				if(spawnP1.actionType == 4 || spawnP1.actionType == 6)		
				spawnP1.setAnimationReset(5, true);
			}
			if ((indexer = GameCanvas.findEntity(params[1])) > 0)
				spawnP1 = GameCanvas.entities[indexer];
			if(spawnP1 != null) {
				if(spawnP1.actionType == 1 || spawnP1.actionType == 3)		
				spawnP1.setAnimationReset(2, true);
			}
			
			if(slot != -1 && slot2 >= 0) {
			if((GameCanvas.sceneId == 2 || GameCanvas.sceneId == 8) && params[2] == 1) {
				GameCanvas.autoAdvance = true;
			GameCanvas.delay = 1;
					GameCanvas.activeSlot = 1;
			}
			// Setting bit params[5] in enemyVars stops activate and tryActivate from firing again
			// in this scene.
			GameCanvas.enemyVars[GameCanvas.sceneId] |= (1 << params[5]);
			GameCanvas.knockback[slot2] |= 1024;
		GameCanvas.releaseSlot(slot);
		// deathCount becomes -1 after firing, so the count restarts from below zero until activate
		// sets it to 0.
		deathCount = -1;
		reset();
		return;
			}
			}
		}
	}
	
	
	private void setDirection() {
		
		
		// Types 0 and 1 swap to actions 1 and 0 and mark slot2 with bit 16. Types 2 and 3 keep
		// their own number.
		if(actionType == 0) {
			action = 1;
			GameCanvas.knockback[slot2] |= 16;
		} else if(actionType == 1) {
			action = 0;
			GameCanvas.knockback[slot2] |= 16;
			
		} else if(actionType == 2) {
			action = 2;
			
		} else if(actionType == 3) {
			action = 3;
			
		}
	}
	
}
