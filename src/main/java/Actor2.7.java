public final class Actor2 implements Renderable {
    int slot;
    int slot2;
    int actionType;
    int health;
    int energy;
    int damage2;
    int jumpTicks;
    int action;
    int[] actionTable;

    short[] params;

    boolean facingLeft2;

    static short[] scriptData = new short[4];
    static Actor2 player;
    static Actor2 companion;
    static Actor2 focus;
    static Actor2 effect;
    static Actor2[] lanes = new Actor2[4];

    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int lastYSpeed;
    int accumulator;
    int carry;

    Actor2 child;

    int kind;
    int age;
    boolean active;

    static int globalTick;
    static int globalSeed;

    int actTimer;

    public static short[][] frameData = new short[1][6];

    public static int defaultState;

    public static int mapWidth;

    static int chargeTicks;

    static int direction = 3;

    public static boolean sharedFlag;

    public int counter;

    public static int sharedValue;

    static boolean warpPending;

    public int tag;

    int lastX;
    int lastY;

    static Actor2 anchor;

    static int sharedCounter;

    public static int sharedIndex;

    int frameIndex2 = -1;
    int keyframe = 0;
    int keyFlags;

    /**
     * Scene flags are bits of canvas.playerVars[canvas.sceneId]. Bit params[5] marks this zone as
     * done, and scriptData is shared scratch refilled by every getBounds call.
     */
    private void processAction() {

        getBounds(2, scriptData);
        switch (this.action) {
            case 0: {
                if(this.params[1] == 4) {
                    if ((canvas.playerVars[canvas.sceneId] & 1 << this.params[5]) != 0)
                        return;

                    // fires only while the player overlaps and the referenced scene flag is set.
                    if (player.overlapsRect(scriptData) && (canvas.playerVars[this.params[8] / 100] & 1 << this.params[8] % 100) != 0) {
                        this.health = -1;
                    } else
                        return;
                } else if (this.params[1] == 2) {
                    // zone barrier, only while its scene flag is still clear.
                    if ((canvas.playerVars[canvas.sceneId] & 1 << this.params[5]) == 0) {
                        // A health of -2 marks a barrier whose guard already fell. Health -1 then
                        // forces the trigger below.
                        if (this.health != -2)
                        {
                            final int index;
                            if ((index = canvas.findEntity(this.params[7])) == -1)
                                return;
                            final Actor2 entity;
                            // While the guard lives, its energy is kept nonzero and the zone
                            // waits.
                            if ((entity = canvas.entities[index]).health > 0) {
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

                            canvas.currentScreen = 0;
                            player.action = 34;
                            return;
                        } else {
                            if (effect.active && effect.actionType == 32 && canvas.sceneId == 9) {
                                this.health = -1;
                            }
                        }

                    }
                }

                // A forced zone (health -1) runs at once if no key is pending and no fade-in is
                // active. Otherwise it needs overlap and a clear flag.
                if (this.health != -1 || canvas.pendingKey != -1 || canvas.fadeInActive) {
                    if (!player.overlapsRect(scriptData) || (canvas.playerVars[canvas.sceneId] & 1 << this.params[5]) != 0)
                        break;
                }

                if(chargeTicks != 0) {
                    chargeTicks = 0;
                    canvas.shakeActive = false;
                    player.setAction(0);
                }

                // unload the previous script holder.
                int rung = 0;
                // Only a previous holder still holding a slot is removed, and its frameIndex2 goes
                // back to -1.
                if (canvas.playerRef != null && canvas.playerRef != this && canvas.playerRef.slot != -1) {
                    canvas.playerRef.frameIndex2 = -1;
                    canvas.removeEntity(canvas.playerRef.slot);
                }

                // make this actor the script holder.
                canvas.animSpeed = this.params[4];
                canvas.animLoop = this.slot2;
                canvas.playerRef = this;
                canvas.animIndex = -1;
                canvas.fadeInActive = true;

                final int index;
                Actor2 entity;

                // A params[0] of -1 means no entity; otherwise the entity is found or spawned.
                if (this.params[0] != -1) {
                    if ((index = canvas.findEntity(this.params[0])) == -1) {
                        entity = canvas.spawnEntity(this.params[0], true);
                    } else entity = canvas.entities[index];
                    entity.health = -1;
                    canvas.pendingKey = -1;
                    canvas.fadeOutActive = true;
                }

                // The flag is set before any return so the zone does not fire again. Case 0 also
                // allows bit 0; case 1 only bits above 0.
                if (this.params[5] >= 0)
                    canvas.playerVars[canvas.sceneId] |= 1 << this.params[5];

                this.health = 0;

                // params[6] only ever raises elapsedSeconds; 0, 1 or values not above it are
                // ignored.
                if (this.params[6] > 1 && this.params[6] > canvas.elapsedSeconds) {
                    canvas.activeSlot = this.params[6];
                    canvas.elapsedSeconds = this.params[6];
                    return;
                }
                break;
            }
            case 1: {
                // cave, door, etc.
                if(this.params[1] == 4) {
                    if ((canvas.playerVars[canvas.sceneId] & 1 << this.params[5]) != 0)
                        return;

                    // params[8] packs scene and bit as scene * 100 + bit, so 305 tests bit 5 of
                    // playerVars[3].
                    if (player.overlapsRect(scriptData) && (canvas.playerVars[this.params[8] / 100] & 1 << this.params[8] % 100) != 0) {
                        this.health = -1;
                    } else
                        return;
                }
                if(this.params[1] == 2) {
                    if ((canvas.playerVars[canvas.sceneId] & 1 << this.params[5]) == 0) {

                        if (canvas.sceneId == 0) {
                            int index = canvas.findEntity(this.params[0]);
                            if(index == -1)
                                return;
                            final Actor2 entity;

                            // opens once the player is down to half of the default health.
                            if ((entity = canvas.entities[index]) == player && player.health <= (defaultState >> 1)) {
                                index = canvas.findEntity(this.params[7]);
                                if(index == -1)
                                    return;

                                final Actor2 target;

                                (target = canvas.entities[index]).health = -1;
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
                            if ((index = canvas.findEntity(this.params[7])) == -1)
                                return;
                            final Actor2 entity;
                            if ((entity = canvas.entities[index]).health > 0) {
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

                // A pendingKey and entryLimit of -1 mean no entry is in progress. Both are set
                // from params[2] and params[3] just below.
                if (!canvas.fadeInActive && (player.overlapsRect(scriptData) || this.health == -1) && (canvas.playerVars[canvas.sceneId] & 1 << this.params[5]) == 0 && canvas.pendingKey == -1 && canvas.entryLimit == -1) {

                    if (canvas.sceneId == 7 && this.params[5] == 3)
                        canvas.currentScreen = 70;
                    canvas.menuDone = false;
                    canvas.pendingKey = this.params[2];
                    canvas.entryLimit = this.params[3];

                    if (this.params[1] == 1) {
                        canvas.effectTimer = 0;
                        canvas.currentScreen = 4;
                        canvas.fadeTarget = 1;
                    }
                    if (this.params[1] == 6) {
                        canvas.effectTimer = 0;
                        canvas.currentScreen = 8;
                        canvas.fadeTarget = 1;
                    }

                    if (canvas.playerRef != null && canvas.playerRef != this && canvas.playerRef.slot != -1) {
                        canvas.playerRef.frameIndex2 = -1;
                        if(canvas.playerRef.slot == -1)
                            canvas.playerRef = null;
                        else
                            canvas.removeEntity(canvas.playerRef.slot);
                    }
                    canvas.fadeOutActive = true;
                    canvas.playerRef = this;

                    final int index;
                    final Actor2 entity;
                    if (this.params[0] != -1) {
                        if ((index = canvas.findEntity(this.params[0])) == -1) {
                            entity = canvas.spawnEntity(this.params[0], true);
                        } else entity = canvas.entities[index];
                        // The player itself is never marked with health -1.
                        if (entity != player)
                            entity.health = -1;
                    }

                    if (this.params[5] > 0)
                        canvas.playerVars[canvas.sceneId] |= 1 << this.params[5];
                    if (this.params[6] > 1 && this.params[6] > canvas.elapsedSeconds) {
                        canvas.activeSlot = this.params[6];
                        canvas.elapsedSeconds = this.params[6];
                        if(canvas.sceneId == 7 && this.params[6] == 8) {
                            canvas.currentScreen = 80;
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
                getBounds(2, scriptData);
                if (player.overlapsRect(scriptData)) {
                    if (this.params[1] == 0) {
                        // reset animation state
                        canvas.animStep = 0;
                        // set target base.
                        canvas.animBase = this.params[2];
                        break;
                    }
                    // one-shot variant, remembered in the scene flags.
                    if (this.params[1] == 1 && (canvas.playerVars[canvas.sceneId] & 1 << this.params[5]) == 0) {
                        // reset animation state
                        canvas.animStep = 0;
                        // set target offset.
                        canvas.animBase = this.params[2] - 355 + 34;

                        canvas.playerVars[canvas.sceneId] |= 1 << this.params[5];
                        break;
                    }

                } else
                {
                    // Outside the zone, animStep is raised to at least animTarget.
                    if (canvas.animStep < canvas.animTarget)
                        canvas.animStep = canvas.animTarget;
                }
                break;
            }
        }

    }

    private void resolveTarget() {
        player.lastX = player.posX;
        warpPending = false;

        direction = 3;

        int index = canvas.findEntity(this.params[0]);

        Actor2 target;
        if (index == -1)
            target = canvas.spawnEntity(this.params[0], true);
        else lanes[(target = canvas.entities[index]).action] = target;

        if (target.action == -1) {
            // stay centered on actor.
            player.posX = target.posX;

            // snap to left or right side of the actor.
            if (target.actionType == 2)
                player.posX += 8 << 8;
            else if (target.actionType == 3)
                player.posX -= 8 << 8;
            player.posY = target.posY;
        } else {
            // stay centered on the lane's actor.
            player.posX = lanes[target.action].posX;
            player.posY = lanes[target.action].posY;

            // snap to side.
            if (target.action == 0)
                player.posX += 8 << 8;
            else if (target.action == 2)
                player.posX -= 8 << 8;
        }

        // walk the linked list of live actors.
        for (int i = canvas.headIndex; i >= 0; ) {
            Actor2 entity = canvas.entities[i];
            // next iteration reference.
            i = canvas.nextIndex[i];
            // Actors with a negative slot2 are dropped, except the companion, focus and anchor.
            if ((entity.slot2 < 0) && entity != companion && entity != focus && entity != anchor) {
                canvas.removeEntity(entity.slot);
                entity.reset();
                continue;
            }
            // Knockback bit 4 removes the actor. Kinds 9 to 18 also clear that bit so it does not
            // stick.
            if (entity.slot2 > 0 && (canvas.knockback[entity.slot2] & 1 << 4) != 0) {
                if (entity.kind >= 9 && entity.kind <= 18) {
                    canvas.knockback[entity.slot2] = clearFlags(1 << 4, canvas.knockback[entity.slot2]);
                }
                canvas.removeEntity(entity.slot);
                entity.reset();
                continue;
            }
            // Bit 11 is cleared and the actor is kept this once, skipping the kind 5 check below.
            if (entity.slot2 > 0 && (canvas.knockback[entity.slot2] & 1 << 11) != 0) {
                canvas.knockback[entity.slot2] = clearFlags(1 << 11, canvas.knockback[entity.slot2]);
                continue;
            }

            if (entity.kind == 5 && this.actionType >= 2 && this.actionType <= 5 && target != entity) {
                canvas.removeEntity(entity.slot);
                entity.reset();
            }

        }

        for (int i = 1; i < canvas.hurtTimer; i++) {
            if ((canvas.knockback[i] & 1 << 4) == 0) {
                canvas.knockback[i] = clearFlags(1 << 4, canvas.knockback[i]);
            }
        }


        canvas.mapVisible = true;
        canvas.flagH = true;
        canvas.animStep = canvas.animTarget;

        player.age = 0;
        player.child = null;

        // Only the target's lane survives. An action of -1 matches no lane, so all are cleared.
        for (int i = 0; i < lanes.length; i++)
            if (i != target.action)
                lanes[i] = null;

        canvas.refreshView(false);

        for (int i = 0, n = 1; i < n; i++)
            frameData[i][0] = 0;

    }


    /**
     * Same placement as resolveTarget without side offsets. A byte id of -2 becomes 254.
     */
    private static void focusOnEntity(final int index2) {
        final int index;
        int index3 = index2;
        // ids are stored as signed bytes.
        if(index3 < 0)
            index3 += 256;
        Actor2 entity;
        if ((index = canvas.findEntity(index3)) == -1) {
            entity = canvas.spawnEntity(index3, true);
        } else entity = canvas.entities[index];
        player.posX = entity.posX;
        player.posY = entity.posY;
        canvas.mapVisible = true;
        canvas.flagH = true;
        canvas.refreshView(false);

        for (int i = 0, n = 1; i < n; i++)
            frameData[i][0] = 0;
    }


    /**
     * Returns the zone's overlap with the 176 by 208 camera view as camera-relative x, y, width,
     * height, or null. Camera at 100, 50 with zone 80, 60, 150, 300 gives 0, 10, 50, 198.
     */
    public final int[] getClipRect() {
        getBounds(2, scriptData);
        // zero sized zones have nothing to clip.
        if (scriptData[0] == scriptData[2] && scriptData[1] == scriptData[3])
            return null;

        // define camera rectangle.
        int xRight = canvas.cameraX + 176;
        int yBottom = canvas.cameraY + 208;
        // shared rectangle.
        if (scriptData[0] < xRight && scriptData[1] < yBottom && scriptData[2] > canvas.cameraX && scriptData[3] > canvas.cameraY) {
            // intersection as x, y, width, height relative to the camera.
            final int[] data = new int[4];
            data[0] = Math.max(canvas.cameraX, scriptData[0]);
            data[1] = Math.max(canvas.cameraY, scriptData[1]);
            data[2] = Math.min(xRight, scriptData[2]);
            data[3] = Math.min(yBottom, scriptData[3]);

            data[2] -= data[0];
            data[3] -= data[1];
            data[0] = data[0] == canvas.cameraX ? 0 : data[0] - canvas.cameraX;
            data[1] = data[1] == canvas.cameraY ? 0 : data[1] - canvas.cameraY;

            return data;
        }
        return null;
    }

    /**
     * Steers velocity toward x, y with at most i per axis. The axis with the larger distance gets
     * the full |i| and the other a proportional share. accumulator and carry hold the acceleration
     * magnitudes.
     */
    private void moveToward(final int x, final int y, final int i) {
        // The magnitudes are captured once, because accelX and accelY are overwritten below with
        // signed or zero steps.
        if (this.accumulator == 0 && this.carry == 0) {
            this.accumulator = this.accelX;
            this.carry = this.accelY;
        }

        int dx = 0, dy = 0, ax = 0, ay = 0;
        final boolean x2y;
        int a;
        if (Math.abs(x - this.posX) > Math.abs(y - this.posY)) {
            a = this.posX - x;
            x2y = true;
        } else {
            a = y - this.posY;
            x2y = false;
        }

        try {
            if (x2y) dx = Math.abs(i);
            else dy = Math.abs(i);

            // scale the minor axis speed by the ratio of the distances.
            if (x2y) {
                if ((y - this.posY) == 0) dy = 0;
                else if (a / dx != 0) {
                    // With i 256, an x distance of 1024 and a y distance of 512: (a << 8) / dx is
                    // 1024, so dy is (512 << 8) / 1024 = 128. That is half of dx, as 512 is half
                    // of 1024.
                    dy = Math.abs(((y - this.posY) << 8) / ((a << 8) / dx));
                } else {
                    dy = Math.abs(y - this.posY);
                }
            } else {
                if ((x - this.posX) == 0) this.velX = 0;
                else if (a / dy != 0) {
                    dx = Math.abs(((x - this.posX) << 8) / ((a << 8) / dy));
                } else {
                    dx = Math.abs(x - this.posX);
                }
            }

        } catch (final Exception e) {
            final Exception e2 = e;

            errorLog.log(e);
        }

        if (this.posX > x) dx = -dx;
        if (this.posY > y) dy = -dy;

        // Velocity steps toward the target by the stored magnitude. When one more step would pass
        // it, velX is set to dx and the step cleared.
        if (this.velX > dx) {
            this.accelX = -Math.abs(this.accumulator);
            ax = this.velX + this.accelX;
            if (ax < dx) {
                this.velX = dx;
                this.accelX = 0;
            }
        } else if (this.velX < dx) {
            this.accelX = Math.abs(this.accumulator);
            ax = this.velX + this.accelX;
            if (ax > dx) {
                this.velX = dx;
                this.accelX = 0;
            }
        }

        if (this.velY > dy) {
            this.accelY = -Math.abs(this.carry);
            ay = this.velY + this.accelY;
            if (ay < dy) {
                this.velY = dy;
                this.accelY = 0;
            }
        } else if (this.velY < dy) {
            this.accelY = Math.abs(this.carry);
            ay = this.velY + this.accelY;
            if (ay > dy) {
                this.velY = dy;
                this.accelY = 0;
            }
        } else {
            this.accelY = 0;
        }

        // A final clamp to plus or minus i covers speeds already above it.
        if (Math.abs(this.velX) > i) {
            if (this.velX > 0) this.velX = i;
            else this.velX = -i;
        }
        if (Math.abs(this.velY) > i) {
            if (this.velY > 0) this.velY = i;
            else this.velY = -i;
        }

    }

    final void advanceAnimation() {
        final byte[] data;
        // keyframes are 8 bytes: time, type, unused, x, y, flags.
        final int size = (data = canvas.animData[canvas.animSpeed][this.frameIndex2]).length / 8;
        int offset;
        while (true) {
            offset = this.keyframe * 8;
            this.keyFlags = data[offset + 7];
            if (canvas.animIndex == (data[offset + 0] & 0xFF)) {
                if (canvas.animTick % 3 == 0) {
                    final short a = canvas.combineBytes(data[offset + 3], data[offset + 3 + 1]);
                    final short b = canvas.combineBytes(data[offset + 5], data[offset + 5 + 1]);
                    // Positions are whole units shifted left by 8, the same fixed point used by
                    // the 8 << 8 side offsets.
                    this.posX = a << 8;
                    this.posY = b << 8;

                    final int type = data[offset + 1] & 0xFF;
                    this.facingLeft2 = (this.keyFlags & 0x1) != 0;

                    if (this.kind == 6 && (this.keyFlags & 0x8) != 0)
                        canvas.endScore = 320;
                    else if (this.kind == 6)
                        canvas.endScore = 80;

                    this.setAnimationReset(type, false);

                    // the script holder switches the screen according to its action type.
                    if (this == canvas.playerRef) {
                        if (this.actionType == 5) {
                            canvas.currentScreen = 2;
                            canvas.effectTimer = 0;
                            // The fade target is the time byte of the next keyframe. Only action
                            // type 6 falls back to 1 when this is the last keyframe.
                            canvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        } else if (this.actionType == 4) {
                            canvas.currentScreen = 1;
                            canvas.effectTimer = 0;
                            canvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        } else if (this.actionType == 6) {
                            canvas.currentScreen = 3;
                            canvas.effectTimer = 0;
                            if (offset + 0 + 8 >= data.length) {
                                canvas.fadeTarget = 1;
                            } else
                                canvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        } else if (this.actionType == 7) {
                            canvas.currentScreen = 7;
                            canvas.effectTimer = 0;
                            canvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        } else if (this.actionType == 9) {
                            canvas.currentScreen = 6;
                            canvas.effectTimer = 0;
                            canvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        } else if (this.actionType == 8) {
                            canvas.currentScreen = 5;
                            canvas.effectTimer = 0;
                            canvas.fadeTarget = data[offset + 0 + 8] & 0xFF;
                        }
                    }
                }
                break;
            }
            // Stop searching once animIndex is past the last keyframe, or lies strictly between
            // this keyframe and the next. The first test short-circuits before the last keyframe's
            // successor is read.
            if (canvas.animIndex > (data[data.length - 8 + 0] & 0xFF) || canvas.animIndex > (data[offset + 0] & 0xFF) && canvas.animIndex < (data[offset + 0 + 8] & 0xFF)) {
                break;
            }
            // A smaller animIndex walks back. Below the first keyframe it clamps to 0 and returns
            // without moveAndCollide.
            if (canvas.animIndex < (data[offset + 0] & 0xFF)) {
                this.keyframe--;
                if (this.keyframe < 0) {
                    this.keyframe = 0;
                    return;
                }
                continue;
            }
            if (canvas.animIndex >= (data[offset + 0 + 8] & 0xFF)) {
                this.keyframe++;
            }
        }
        // interpolate the position towards the next keyframe.
        if ((canvas.knockback[this.slot2] & 1 << 6) != 0 && this.keyframe < size - 1) {
            final short a = canvas.combineBytes(data[offset + 3], data[offset + 3 + 1]);
            final short b = canvas.combineBytes(data[offset + 5], data[offset + 5 + 1]);
            final short c = canvas.combineBytes(data[offset + 3 + 8], data[offset + 3 + 8 + 1]);
            final short d = canvas.combineBytes(data[offset + 5 + 8], data[offset + 5 + 8 + 1]);
            // With keyframes at times 2 and 6 and x going from 10 to 50: a4 is 12, and at animTick
            // 9 n28 is 3. That gives 10 + 40 * 3 / 12 = 20, shifted into fixed point as 5120.
            final int a4 = ((data[offset + 0 + 8] & 0xFF) - (data[offset + 0] & 0xFF)) * 3;
            final int n28 = canvas.animTick - (data[offset + 0] & 0xFF) * 3;

            this.posX = a + (c - a) * n28 / a4 << 8;
            this.posY = b + (d - b) * n28 / a4 << 8;
        }

        this.moveAndCollide();
    }

}
