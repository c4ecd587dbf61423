/**
 * Position, velocity and acceleration are in 1/256 pixel units (>> 8 gives pixels), and tiles are
 * 16 pixels. The static actor references single out the actors that update and moveAndCollide
 * treat specially.
 */
public final class Actor2 implements Renderable {
    int slot;
    int slot2;
    Sprite sprite;
    int actionType;
    int health;
    int energy;
    int damage;
    int counter;
    int action;
    int[] values;
    short[] params;
    boolean facingLeft;
    boolean facingLeft2;
    int variant;
    static short[] scriptData = new short[4];
    static short[] bounds = new short[4];
    static Actor2 player;
    static Actor2 anchor2;
    static Actor2 companion;
    static Actor2 focus;
    static Actor2 boss;
    static Actor2 effect;
    static Actor2 auraRef;
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    Actor2 child;
    int type;
    int flags;
    int flags2;
    int extra;
    int animTimer;
    int animLimit;
    int animCount;
    boolean active;
    public int statusFlags;
    public int attrFlags;
    static boolean chained;
    public static int levelFlags;
    public static int baseTime = 100;
    public static int bonus;
    public static int attackStage;
    public static int difficulty;
    static int chargeTicks;
    static int lastSource;
    public static int cutsceneMode;
    public int bounceVel;
    public static int bossLane;
    public static Effects gameRef;
    public static int activeCount;
    public int blinkCount;
    public boolean attacking;
    boolean dying;
    boolean locked = false;
    int lastX;
    int lastY;
    static Actor2 anchor;
    static int offsetX;
    static int maxHp;
    int hitFlags;

    /**
     * player, boss in actionType 16 and auraRef are drawn at fixed screen points, and focus at
     * anchor2's position. Other actors are drawn only for frames other than 5 to 7 and only below
     * pixel row 70.
     */
    public final void update() {

        if (this == player) {
            Sprite playerSprite = sprite;
            int frame = extra;
            playerSprite.draw(0, frame, 128, 114, facingLeft2, facingLeft, Game.graphics, 0, -1, 0);
        } else if (this == boss && actionType == 16) {
            sprite.draw(0, extra, 162, 200, facingLeft2, facingLeft, Game.graphics, 0, -1, 0);
        } else if (this == auraRef) {
            sprite.draw(0, extra, 88, 204, facingLeft2, facingLeft, Game.graphics, 0, -1, 0);
        } else if (this == focus) {
            sprite.draw(0, extra, anchor2.posX >> 8, anchor2.posY >> 8, facingLeft2, facingLeft, Game.graphics, 0, -1, 0);
        } else {
            if (extra != 5 && extra != 6 && extra != 7 && posY >> 8 > 70) {
                sprite.draw(0, extra, posX >> 8, posY >> 8, facingLeft2, facingLeft, Game.graphics, 0, -1, 0);
                System.out.println(posY >> 8);
            }

        }
        // A negative animTimer is never incremented, so with a positive animLimit the frame never
        // advances.
        if (animTimer >= 0) {
            animTimer++;
        }
        if (animTimer < animLimit) {
            return;
        }
        animCount++;
        // At the frame count the frame wraps to 0 and active is set. auraRef outside actionType 16
        // instead holds at the count and stops here.
        if (animCount >= sprite.frameCounts[actionType]) {
            if (!(this == auraRef && actionType != 16)) {
                animCount = 0;
                active = true;
            }else{
                return;
            }

        }
        // The timer restarts at 0, so animLimit 3 advances one frame every 3 calls.
        animTimer = 0;
        loadFrame2();
    }

    /**
     * Resolves this tick's velocity against tiles and other actors into moveX and moveY (1/256
     * pixels), then applies them. Contact bits: 0x10 floor, 0x20 ceiling, 4 right wall, 8 left
     * wall, 1 at rest, 0x200 slope snap, 0x100 started on a slope.
     */
    private void moveAndCollide() {
        // scriptData and bounds are shared static buffers, and every getBounds call overwrites
        // them. Here kind 0 fills the body box in pixels, with indexes 0 and 2 as the x edges and
        // 1 and 3 as the y edges.
        getBounds(0, scriptData);
        // This adds 768 (3 pixels per tick) of fall when no acceleration is set and velY is below
        // 1792. A single pass can therefore reach at most 2559; for example, 1536 becomes 2304. An
        // empty box skips it.
        if (!Game.fadeInActive && (flags2 & 0x80) == 0 && (attrFlags & 1) == 0 && (statusFlags & 2) != 0 && scriptData[0] != scriptData[2] && scriptData[1] != scriptData[3] && accelY == 0 && player.actionType != 24 && (player.type != 0x15 || player.action != 14) && (player.attrFlags & 0x400) == 0 && (player.attrFlags & 0x800) == 0 && (type != 18 || bounceVel != 1) && velY < 1792) {
            velY += 768;
        }
        int xSide;
        int ySide;
        // xSide and ySide select the leading edge in scriptData: index 2 or 0 for x, and index 3
        // or 1 for y. Zero velocity counts as moving right or down.
        xSide = velX >= 0 ? 2 : 0;
        ySide = velY >= 0 ? 3 : 1;
        int moveX = 0;
        int moveY = 0;
        int hits[] = null;
        byte tiles[] = new byte[7];
        // attrFlags is rebuilt on every call. Only bit 0x400 carries over, and the contact bits
        // from the previous tick are cleared.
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
        // For most non-player actors, posY is pulled to the box bottom (scriptData[3] pixels, in
        // 1/256 units) so the tile probes below start from the feet. savedY keeps the real value,
        // and line 927 restores it before moveY is added; without that restore the actor would
        // jump to its box bottom every tick.
        if (scriptData[3] != posY >> 8 && type != 110 && type != 23 && this != player && type != 0x15) {
            posY = scriptData[3] << 8;
        }
        short nextBounds[] = new short[4];
        // An exact one-pixel move (256) reaches one pixel further on its leading side, so the
        // probe still crosses into the next pixel column.
        if (moveX == 256) {
            nextBounds[0] = (short) (scriptData[0] + (moveX >> 8));
            nextBounds[1] = (short) (scriptData[1] + (moveY >> 8));
            nextBounds[2] = (short) (scriptData[2] + (moveX >> 8) + 1);
            nextBounds[3] = (short) (scriptData[3] + (moveY >> 8));
        } else if (moveX == -256) {
            nextBounds[0] = (short) ((scriptData[0] + (moveX >> 8)) - 1);
            nextBounds[1] = (short) (scriptData[1] + (moveY >> 8));
            nextBounds[2] = (short) (scriptData[2] + (moveX >> 8));
            nextBounds[3] = (short) (scriptData[3] + (moveY >> 8));
        } else {
            nextBounds[0] = (short) (scriptData[0] + (moveX >> 8));
            nextBounds[1] = (short) (scriptData[1] + (moveY >> 8));
            nextBounds[2] = (short) (scriptData[2] + (moveX >> 8));
            nextBounds[3] = (short) (scriptData[3] + (moveY >> 8));
        }
        if ((velY != 0 || velX != 0) && ((Sprite.typeFlags[type] & 1) != 0 || (flags2 & 0x40) != 0) && (flags2 & 0x20) == 0 && scriptData[0] != scriptData[2] && scriptData[1] != scriptData[3] && (flags2 & 0x80) == 0) {
            int xEdgeShift = xSide >> 1;
            int yEdgeShift = ySide >> 1;
            // lead and trail are the innermost pixels on the leading and trailing edges. Edges 2
            // and 3 are exclusive, hence the minus 1 when moving right or down. For example,
            // moving right with x edges 20 and 40 gives leadX 39 and trailX 20.
            int leadX = ((int) scriptData[xSide]) - xEdgeShift;
            int leadY = ((int) scriptData[ySide]) - yEdgeShift;
            int trailX = (((int) scriptData[2 - xSide]) - 1) + xEdgeShift;
            int trailY = (((int) scriptData[4 - ySide]) - 1) + yEdgeShift;
            short targetX = nextBounds[xSide];
            short targetY = nextBounds[ySide];
            // Shifting by 4 turns pixels into 16-pixel tile indexes, so pixel 39 is tile 2.
            int leadTileX = leadX >> 4;
            int trailTileX = trailX >> 4;
            int targetTileX = targetX >> 4;
            int leadTileY = leadY >> 4;
            int trailTileY = trailY >> 4;
            int targetTileY = targetY >> 4;
            int stepX = xSide - 1;
            int stepY = ySide - 2;
            boolean sameRow = leadTileY == targetTileY;
            boolean sameColumn = leadTileX == targetTileX;
            // The end index is one tile past the target in the step direction, so the loops
            // include the target tile. stepX and stepY are each +1 or -1.
            int endTileX = targetTileX + stepX;
            int endTileY = targetTileY + stepY;
            // hits has room for 50 (x, y, tile) triples. The inner loop stops adding once hitCount
            // reaches 148, so tiles past the 50th are dropped, while the outer loop still runs to
            // its end.
            hits = new int[150];
            int endX = endTileX;
            int hitCount = 0;
            int columnLength = 0;
            int startTileX = sameRow ? trailTileX : sameColumn ? trailTileX : leadTileX;
            // gather the tiles swept by this move as (x, y, tile) triples
            for (int tileX = startTileX; tileX != endX; tileX += stepX) {
                int tileY = sameColumn ? leadTileY : trailTileY;
                int endY = endTileY;
                // columnLength is taken from the first swept column only. The code below indexes
                // hits as columns of exactly columnLength triples: the triple at k * columnLength
                // * 3 starts column k, and the one at (k + 1) * columnLength * 3 - 3 ends it.
                if (columnLength == 0) {
                    columnLength = Math.abs(tileY - endY);
                }
                for (; tileY != endY && hitCount < hits.length - 2; tileY += stepY) {
                    // hitCount is advanced before getTileValue runs, so if the lookup throws, that
                    // slot keeps the 0 the fresh array started with. The triple still counts, and
                    // the sweep carries on with the next tile.
                    try {
                        hits[hitCount++] = tileX;
                        hits[hitCount++] = tileY;
                        hits[hitCount++] = Game.getTileValue(tileX, tileY);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            // Pure vertical move: the first kind 10 tile in the sweep stops the box at that tile's
            // near edge. For example, moving down with the bottom edge at 40 and a hit in tile row
            // 3 gives moveY = 48 - 40 - 1 = 7 pixels. Moving up with the top at 40 and a hit in
            // row 1 gives 16 - 39 + 15 = -8, so the top lands at 32, the bottom of that row.
            if (velX == 0) {
                tiles[5] = (byte) Game.getTileAt(posX, posY);
                for (int hit = 0; hit < hitCount; hit += 3) {
                    if ((hits[hit + 2] & 0x3f) == 10) {
                        // When rising out of a slope tile (kinds 7 to 9 at the feet), set 0x100
                        // and skip the first entry of each column. The slope's own row then does
                        // not stop the jump.
                        if (velY < 0 && tiles[5] != -1 && (tiles[5] & 0x3f) >= 7 && (tiles[5] & 0x3f) <= 9) {
                            attrFlags |= 0x100;
                            if (hit % (columnLength * 3) == 0) {
                                continue;
                            }
                        }
                        moveY = ((hits[hit + 1] << 4) - (scriptData[ySide] - (1 - (ySide >> 1)))) + ((1 - (ySide >> 1)) << 4) - 1;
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
                // Pure horizontal move. Sample the column ahead at posX + velX: 5 tiles starting
                // 32 pixels below when faster than 4096 (16 pixels per tick), otherwise 3 tiles
                // starting 16 pixels below. getColumnTiles must return at least 7 entries, because
                // indexes 5 and 6 are written next.
                tiles[0] = -1;
                tiles[1] = -1;
                if (velX > 4096) {
                    tiles[2] = -1;
                    tiles = Game.getColumnTiles(posX + velX, posY + 0x2000, 5);
                } else {
                    tiles = Game.getColumnTiles(posX + velX, posY + 0x1000, 3);
                }
                tiles[5] = -1;
                tiles[5] = (byte) Game.getTileAt(posX, posY);
                tiles[6] = (byte) Game.getTileAt(posX, posY + 0x800);
                // tile kinds 7 to 9 are slopes: snap the height to the slope surface
                if (tiles[6] != -1 && (tiles[6] & 0x3f) >= 7 && (tiles[6] & 0x3f) <= 10 && tiles[5] == -1) {
                    int row = velX <= 4096 ? 1 : 2;
                    moveX = velX;
                    if ((tiles[row] & 0x3f) == 7) {
                        boolean flipped = (tiles[row] & 0x80) != 0;
                        moveY = (((posY >> 8) / 16) * 16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16)) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    } else if ((tiles[row] & 0x3f) == 8) {
                        boolean flipped = (tiles[row] & 0x80) != 0;
                        moveY = (((posY >> 8) / 16) * 16 + Math.abs(((flipped ? -1 : 0) * 16 + (posX + moveX >> 8) % 16) / 2) - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    } else if ((tiles[row] & 0x3f) == 9) {
                        boolean flipped = (tiles[row] & 0x80) != 0;
                        moveY = (((posY >> 8) / 16) * 16 + (16 + Math.abs(((flipped ? -1 : 0) * 16) + ((posX + moveX >> 8) % 16))) / 2 - 1) << 8;
                        moveY -= posY;
                        attrFlags |= 0x210;
                    }
                    // This entry is one tile lower and is tested after the row result, so a slope
                    // found here overrides it.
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

                    // If no slope lies ahead, step up onto a kind 10 tile that has an empty tile
                    // above it (only the lower three entries qualify). At the last entry, moving
                    // against the slope's flip direction drops the actor to the next tile
                    // boundary.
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
                // Stop at a side wall only when this tick neither landed nor started on a slope.
                // For example, moving right with the right edge at 40 and a hit in column 3 gives
                // moveX = 48 - 40 - 1 = 7 pixels.
                if ((attrFlags & 0x10) == 0 && (attrFlags & 0x100) == 0) {
                    for (int hit = 0; hit < hitCount; hit += 3) {
                        if ((hits[hit + 2] & 0x3f) == 10) {
                            moveX = ((hits[hit] << 4) - (scriptData[xSide] - (1 - (xSide >> 1)))) + ((1 - (xSide >> 1)) << 4) - (xSide >> 1);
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
                        if ((hit + 3) % columnLength * 3 == 0) {
                            if ((attrFlags & 0x30) == 0) {
                                moveY = ((hits[hit + 1] << 4) - (scriptData[ySide] - (1 - (ySide >> 1)))) + ((1 - (ySide >> 1)) << 4) - (ySide >> 1);
                                moveY <<= 8;
                                if (velY >= 0) {
                                    attrFlags |= 0x10;
                                } else {
                                    attrFlags |= 0x20;
                                }
                            }
                        } else {
                            if ((attrFlags & 0x30) == 0) {
                                moveY = ((hits[hit + 1] << 4) - (scriptData[ySide] - (1 - (ySide >> 1)))) + ((1 - (ySide >> 1)) << 4) - (ySide >> 1);
                                moveY <<= 8;
                                if (velY >= 0) {
                                    attrFlags |= 0x10;
                                } else {
                                    attrFlags |= 0x20;
                                }
                            }
                            if (hit > columnLength * 3) {
                                moveX = ((hits[hit] << 4) - (scriptData[xSide] - (1 - (xSide >> 1)))) + ((1 - (xSide >> 1)) << 4) - (xSide >> 1);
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

                // After landing, horizontal travel is cut back so the path keeps its diagonal
                // slope up to the contact point. For example, with velY 1024, velX 512 and moveY
                // 768: (768 << 8) / 1024 = 192, then 192 * 512 >> 8 = 384.
                if ((attrFlags & 0x10) != 0) {
                    int slideX;
                    if (Math.abs(slideX = ((moveY << 8) / velY) * velX >> 8) < Math.abs(moveX)) {
                        moveX = slideX;
                    }
                }
            } else {
                // General diagonal move: the first kind 10 triple decides the outcome. Times to
                // reach it on each axis are in 1/256 ticks, so moveX 2048 at velX 1024 gives about
                // 512, or two ticks.
                boolean found = false;
                tiles[5] = (byte) Game.getTileAt(posX, posY);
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
                            moveX = ((hits[hit] << 4) - (scriptData[xSide] - (1 - (xSide >> 1)))) + ((1 - (xSide >> 1)) << 4) - (xSide >> 1);
                            moveX <<= 8;
                            if (xSide == 0) {
                                attrFlags |= 8;
                            } else {
                                attrFlags |= 4;
                            }
                            if (hit + 2 - 3 > 0 && (hits[(hit + 2) - 3] & 0x3f) == 10) {
                                moveY = ((hits[(hit + 1) - 3] << 4) - (scriptData[ySide] - (1 - (ySide >> 1)))) + ((1 - (ySide >> 1)) << 4) - (ySide >> 1);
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
                        moveX = ((hits[hit] << 4) - (scriptData[xSide] - (1 - (xSide >> 1)))) + ((1 - (xSide >> 1)) << 4) - (xSide >> 1);
                        moveY = ((hits[hit + 1] << 4) - (scriptData[ySide] - (1 - (ySide >> 1)))) + ((1 - (ySide >> 1)) << 4) - (ySide >> 1);
                        moveX <<= 8;
                        moveY <<= 8;
                        int timeX;
                        int timeY;
                        if (moveX != 0 && moveY != 0) {
                            timeX = Math.abs(((moveX + (stepX * 8)) << 8) / velX);
                            timeY = Math.abs(((moveY + (stepX * 8)) << 8) / velY);
                            // A distance pointing against the velocity means the hit lies behind
                            // on that axis. The tile where the other axis arrives is probed, and a
                            // kind above 10 lets the full velocity through.
                            if ((moveX > 0 && velX < 0) || (moveX < 0 && velX > 0)) {
                                int reachX = (timeY * velX) >> 8;
                                tiles[0] = (byte) Game.getTileAt(posX + reachX, (posY + moveY) + 8);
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
                            if ((moveY > 0 && velY < 0) || (moveY < 0 && velY > 0)) {
                                int reachY = (timeX * velY) >> 8;
                                tiles[0] = (byte) Game.getTileAt((posX + moveX) + 8, posY + reachY);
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
                            // X is advanced to where it stands when the Y contact time elapses,
                            // backed off by 8 pixels (0x800). If that point already reaches the
                            // hit column, Y takes its full velocity instead.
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
                        // moveX of 0 means the box already touches the hit column. If the hit lies
                        // within the box's own height in rows, it is a side wall and Y keeps its
                        // velocity; otherwise it is a floor or ceiling.
                        if (moveX == 0) {
                            if (hit % (columnLength * 3) <= ((((scriptData[3] - scriptData[1]) / 16) + 1) * 3)) {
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
            // Tile resolution never moves the actor further than its velocity this tick, except
            // after a slope snap (0x100 or 0x200), where the snap may exceed it.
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
                // After landing, snap to a slope under the new spot. The tile at the new point is
                // tested first, then the tile 1 pixel lower, which gives the next tile down.
                if ((attrFlags & 0x10) != 0) {
                    tiles[0] = (byte) Game.getTileAt(posX + moveX, (posY + moveY) + 256);
                    tiles[1] = (byte) Game.getTileAt(posX + moveX, posY + moveY);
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
        nextBounds[0] = (short) (scriptData[0] + (moveX >> 8));
        nextBounds[1] = (short) (scriptData[1] + (moveY >> 8));
        nextBounds[2] = (short) (scriptData[2] + (moveX >> 8));
        nextBounds[3] = (short) (scriptData[3] + (moveY >> 8));
        // Walk the Game entity list from headIndex through nextIndex until a negative index. next
        // is read first so that every continue can advance the walk.
        if (scriptData[0] != scriptData[2] && scriptData[1] != scriptData[3] && (flags2 & 1) == 0 && (Sprite.typeFlags[type] & 1) != 0) {
            int index = Game.headIndex;
            while (index >= 0) {
                short next = Game.nextIndex[index];
                Actor2 actor;
                if ((actor = Game.entities[index]) != this && (actor.flags2 & 1) == 0) {
                    // Types 8 and 29, and type 26 in actionType 0 to 5, carry other actors. These
                    // platform types never land on each other.
                    if (actor.type == 8 || actor.type == 29 || (actor.type == 26 && actor.actionType >= 0 && actor.actionType <= 5)) {
                        if (type == 8 || type == 26 || type == 29) {
                            index = next;
                            continue;
                        }
                        if (actor.overlapsRect(nextBounds) && velY >= 0) {
                            // There is no landing when velY is exactly 768, the gravity nudge
                            // alone, or for the player in action 14 while at rest.
                            if (this == player && player.action == 14 && velY == 0 || velY == 768) {
                                index = next;
                                continue;
                            }
                            // Land only when posY is not already below bounds[1] + 1 pixels, so an
                            // actor passing up through a platform is not pulled back onto it.
                            if ((posY <= ((((int) bounds[1]) + 1) << 8))) {
                                moveY = ((((int) bounds[1]) + 1) << 8) - posY;
                                if (velY == 0) {
                                    // When standing still, attach only if the box shifted by moveX
                                    // overlaps the platform horizontally. 0x91 combines the rest
                                    // bit 1, landing 0x10 and 0x80. Type 26 adds 0x8000 and copies
                                    // params[0] into bounceVel. Type 29 adds 0x10000, and only
                                    // when that bit is not set yet.
                                    if ((scriptData[2] << 8) + moveX >= bounds[0] << 8 && (scriptData[0] << 8) + moveX <= bounds[2] << 8) {
                                        if (actor.type == 26 && actor.actionType != 5) {
                                            attrFlags |= 0x8091;
                                            bounceVel = actor.params[0];
                                            actor.lastX = actor.posX;
                                            lastSource = actor.slot;
                                        } else if (actor.type == 29 && (attrFlags & 0x10000) == 0) {
                                            attrFlags |= 0x10091;
                                            bossLane = actor.slot2;
                                        } else {
                                            attrFlags |= 0x91;
                                        }
                                    }
                                } else {
                                    // When falling onto a platform, scale horizontal travel by
                                    // moveY / velY. If a side wall already stopped X (0xc), only a
                                    // shorter value replaces it.
                                    if ((attrFlags & 0xc) == 0) {
                                        moveX = (velX * moveY) / velY;
                                    } else if (Math.abs(moveX) > Math.abs((velX * moveY) / velY)) {
                                        moveX = (velX * moveY) / velY;
                                    }
                                    if (actor.type == 26 && actor.actionType != 5) {
                                        if (actor.type == 29 && (attrFlags & 0x10000) == 0) {
                                            attrFlags |= 0x10091;
                                            bossLane = actor.slot2;
                                        } else {
                                            attrFlags |= 0x8091;
                                            bounceVel = actor.params[0];
                                            actor.lastX = actor.posX;
                                            lastSource = actor.slot;
                                        }
                                    } else {
                                        attrFlags |= 0x91;
                                    }
                                }
                            }
                        }
                    }
                    if (actor.type == 31 && actor.actionType == 5 && this == player && (attrFlags & 0x80) == 0) {
                        actor.getBounds(2, bounds);
                        if (Game.rectsOverlap(bounds, nextBounds) || ((posY > (bounds[3] << 8)) && (attrFlags & 0x800) == 0)) {
                            attrFlags |= 0x800;
                            if (velY >= 0) {
                                if (posY <= bounds[1] << 8) {
                                    attrFlags |= 0x1000;
                                }
                                if (this == player && cutsceneMode != 2) {
                                    // This places the point (height + 8) / 2 below the box top at
                                    // bounds[1]. With the top at 100, height 24 and bounds[1] at
                                    // 110, the move is 110 - 116 = -6 pixels.
                                    moveY = ((int) bounds[1] - (((int) scriptData[1]) + (((int) scriptData[3]) - ((int) scriptData[1]) + 8 >> 1))) << 8;
                                    if (velY > 0) {
                                        if (moveY > velY) {
                                            moveY = velY;
                                        } else {
                                            attrFlags |= 0x10;
                                        }
                                    }
                                }
                            } else if (nextBounds[1] <= bounds[1] && posY > bounds[1] << 8 && this == player && cutsceneMode == 2) {
                                moveY = bounds[1] - scriptData[1] << 8;
                                attrFlags |= 0x20;
                            }
                            // This actor's remaining checks are skipped once the 0x800 contact is
                            // handled.
                            index = next;
                            continue;
                        }
                    }
                    if (actor.type == 31 && actor.actionType == 6 && this == player && chargeTicks == 0) {
                        actor.getBounds(2, bounds);
                        bounds[1] -= 10;
                        if (Game.rectsOverlap(bounds, nextBounds) && Game.rectsOverlap(scriptData, bounds)) {
                            attrFlags |= 0x2000;
                        }
                    }
                    if (actor.type == 23 && actor.actionType == 7 && this == player && cutsceneMode != 1 && chargeTicks == 0) {
                        actor.getBounds(1, bounds);
                        if (Game.rectsOverlap(bounds, nextBounds) && Game.rectsOverlap(scriptData, bounds)) {
                            attrFlags |= 0x2000;
                            // player.attack runs only when Game.menuIndex2 is 0. It is forced to 0
                            // once baseTime exceeds 13 + menuIndex2.
                            if (baseTime > 13 + Game.menuIndex2) {
                                Game.menuIndex2 = 0;
                            }
                            if (Game.menuIndex2 == 0) {
                                player.attack(actor.params[1], 3);
                            }
                        }
                    }
                    if (actor.type == 25 && this == player && cutsceneMode != 1 && chargeTicks == 0) {
                        actor.getBounds(1, bounds);
                        if (Game.rectsOverlap(bounds, nextBounds) && player.action != 33 && player.action != 42 && player.action != 19) {
                            attrFlags |= 0x2000;
                            player.attack(actor.params[0], 3);
                        }
                    }
                    // An actor whose knockback entry has bit 0x80 acts as a side wall. For
                    // example, with the right edge at 30 and bounds[0] at 35, moving right gives
                    // moveX = 6 pixels, capped at velX, and 4 is set only when the cap does not
                    // apply.
                    if (actor.slot2 >= 0 && (Game.knockback[actor.slot2] & 0x80) != 0 && actor.overlapsRect(nextBounds)) {
                        if (scriptData[2] <= bounds[0] + 1 && velX > 0) {
                            moveX = bounds[0] + 1 - scriptData[2] << 8;
                            if (moveX > velX) {
                                moveX = velX;
                            } else {
                                attrFlags |= 4;
                            }
                        } else if (scriptData[0] >= bounds[2] - 1 && velX < 0) {
                            moveX = bounds[2] - 1 - scriptData[0] << 8;
                            if (moveX < velX) {
                                moveX = velX;
                            } else {
                                attrFlags |= 8;
                            }
                        }
                        if (this == player && cutsceneMode == 2 && (attrFlags & 8) == 0 && nextBounds[1] <= bounds[3] && posY > bounds[3] << 8 && velY < 0 && scriptData[1] >= bounds[3]) {
                            moveY = bounds[3] - scriptData[1] << 8;
                            attrFlags |= 0x20;
                        }
                    }
                    if (actor.type >= 9 && actor.type <= 18 && actor.action != 98 && actor.action != 97 && actor.action != 7 && actor.action != 0 && (actor.hitFlags & 2) == 0
                            && this == player && actionType == 27 && (flags & 0x40) == 0 && actor.overlapsRect(nextBounds)) {
                        lastX = actor.posX;
                        lastY = actor.posY;
                        player.posX = actor.posX;
                        player.posY = actor.posY;
                        moveX = 0;
                        moveY = 0;
                        // savedY is updated too, so the restore at line 927 keeps the snapped y.
                        savedY = player.posY;
                        player.setAction(31);
                        Game.startPulse();
                        // (b3 + b1) << 7 is the box's middle y in 1/256 units. For example, 100
                        // and 120 give 28160, which is 110 << 8.
                        effect = createActor(22, 6, actor.posX, bounds[3] + bounds[1] << 7, false);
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
                getBounds(1, scriptData);
                if (player.overlapsRect(scriptData) && baseTime > 13 + Game.menuIndex2) {
                    if (posX > player.posX) {
                        player.facingLeft2 = false;
                    } else {
                        player.facingLeft2 = true;
                    }
                    Game.menuIndex2 = 0;
                    player.attack(damage, 0);
                    if (type >= 9 && type <= 14) {
                        attacking = true;
                    }
                    if (action == 98 && type == 16) {
                        loadAction(31);
                    }
                }
            }
        } else if ((type == 23) & (actionType != 7)) {
            getBounds(1, scriptData);
            if ((player.overlapsRect(scriptData)) & (baseTime > 13) & ((player.action != 33) & (player.action != 42) & (player.action != 19))) {
                player.attack(params[1], 0);
            }
        } else if ((type != 24) & (type != 26)) {
            // Attacker pass, using the kind 1 box now in scriptData. A zero-width box attacks
            // nothing unless the type is 22 or chargeTicks is 3.
            if (((((this == companion) | (this == focus)) & (action == 1)) | ((type == 22) & (actionType == 9)) | (this == player)) != false) {
                getBounds(1, scriptData);
                if (scriptData[0] != scriptData[2] || type == 22 || chargeTicks == 3) {
                    int index = Game.headIndex;
                    while (index >= 0) {
                        short next = Game.nextIndex[index];
                        Actor2 actor = Game.entities[index];
                        // index is advanced at the top, so every continue moves on to the next
                        // actor.
                        index = next;
                        if ((actor.hitFlags & 2) != 0) {
                            continue;
                        }
                        if (actor.type >= 9 && actor.type <= 18 && (actor.flags & 0x40) == 0 && actor.action != 98 && actor.action != 97 && actor.action != 7) {
                            boolean hitNow;
                            // locked keeps an enemy taking hits after overlap ends. Only the
                            // player sets it, and only while cutsceneMode is 0.
                            if (actor.health > 0 && ((hitNow = actor.overlapsRect(scriptData)) || actor.locked)) {
                                if (hitNow && this == player && cutsceneMode == 0) {
                                    actor.locked = true;
                                }
                                if (bounds[0] != bounds[2] || actor.locked) {
                                    if (this == companion || this == focus || type == 22 || this == player) {
                                        try {
                                            // blinkCount holds the attackStage of the last hit, so
                                            // one stage hits an enemy once. Locked enemies bypass
                                            // this check.
                                            if (actor.blinkCount != attackStage && chargeTicks == 0 || actor.locked && chargeTicks == 0 || actor.locked && chargeTicks == 3 && player.active) {
                                                chained = true;
                                                if (actor.locked && chargeTicks == 0) {
                                                    // These fixed amounts replace player.damage for
                                                    // locked enemies and for stages 5 and 6. chargeTicks
                                                    // 3 toggles the lock and deals 0.
                                                    if (attackStage == 18) {
                                                        actor.takeDamage(540, 1);
                                                    } else {
                                                        actor.takeDamage(340, 1);
                                                    }
                                                } else if (chargeTicks == 3) {
                                                    actor.locked = !actor.locked;
                                                    actor.takeDamage(0, 1);
                                                } else {
                                                    int hitDamage = player.damage;
                                                    if (attackStage == 5) {
                                                        hitDamage = 90;
                                                    } else if (attackStage == 6) {
                                                        hitDamage = 44;
                                                    }
                                                    actor.takeDamage(hitDamage, 0);
                                                }
                                                // difficulty rises by one per hit except in stages
                                                // 17 and 18, and activeCount is reset to 30 on each
                                                // hit.
                                                if ((attackStage != 17) & (attackStage != 18)) {
                                                    difficulty++;
                                                }
                                                activeCount = 30;
                                                if (difficulty > 1) {
                                                    String countText;
                                                    // The text is 10 pixels per digit; for example, 12
                                                    // is 20 pixels wide. Its x is the camera plus
                                                    // offsetX minus that width, shifted into 1/256
                                                    // units.
                                                    int textWidth = (countText = (new StringBuffer()).append("").append(difficulty).toString()).length() * 10;
                                                    int textX = Game.cameraX + offsetX - textWidth << 8;
                                                    int textY = ((Game.cameraY + maxHp) - 35) << 8;
                                                    // anchor is created only once, so later counts do
                                                    // not move it. gameRef is created on the first hit
                                                    // and only updated afterwards.
                                                    if (anchor == null) {
                                                        anchor = createActor(22, 0, textX, textY, false);
                                                    }
                                                }
                                                if (gameRef == null) {
                                                    gameRef = Effects.create(difficulty, 3, 0, 0, 0, 0, false, false, false, false);
                                                } else {
                                                    gameRef.setCount(difficulty);
                                                }
                                            }
                                        } catch (Exception exception) {
                                            // A failure is logged and the walk continues with the
                                            // next actor.
                                            ErrorLog.record(exception);
                                        }
                                    } else {
                                        actor.takeDamage(bonus + damage, 1);
                                    }
                                }
                                // This is recorded for every live enemy that overlaps or is
                                // locked, even when the hit was skipped.
                                actor.blinkCount = attackStage;
                            }
                            continue;
                        }
                        if (actor.type == 23) {
                            if (actor.overlapsRect(scriptData)) {
                                if (actor.actionType >= 1 && actor.actionType <= 3) {
                                    // Types 23 in actionType 1 to 3 and type 24 alternate on
                                    // successive hits, with bounceVel serving as the toggle.
                                    if (actor.bounceVel == 0) {
                                        actor.bounceVel++;
                                        actor.child = createActor(23, 5, actor.posX, actor.posY, false);
                                        continue;
                                    }
                                    actor.setAnimationReset(4, true);
                                    actor.bounceVel = 0;
                                    continue;
                                }
                                if (actor.actionType == 13) {
                                    actor.setAnimationReset(12, true);
                                    effect = createActor(22, 6, actor.posX, bounds[3] + bounds[1] << 7, false);
                                    effect.setAnimationReset(6, true);
                                }
                            }
                            continue;
                        }
                        if (actor.type == 24) {
                            if (actor.overlapsRect(scriptData)) {
                                if (actor.bounceVel == 0) {
                                    actor.bounceVel++;
                                    actor.setAnimationReset(5, true);
                                } else {
                                    actor.setAnimationReset(6, true);
                                    actor.bounceVel = 0;
                                }
                                effect = createActor(22, 6, actor.posX, bounds[3] + bounds[1] << 7, false);
                                effect.setAnimationReset(6, true);
                            }
                            continue;
                        }
                        if (actor.type == 27) {
                            if (actor.overlapsRect(scriptData)) {
                                if (actor.actionType == 0) {
                                    actor.setAnimationReset(1, true);
                                }
                                actor.spawnSwarm(actor.params[0]);
                                effect = createActor(22, 6, actor.posX, bounds[3] + bounds[1] << 7, false);
                                effect.setAnimationReset(6, true);
                            }
                            continue;
                        }
                        if (actor.type == 28 && actor.overlapsRect(scriptData)) {
                            if (actor.actionType == 1) {
                                actor.setAnimationReset(3, true);
                            } else if (actor.actionType == 4) {
                                actor.setAnimationReset(6, true);
                            }
                        }
                    }

                }
            }
        } else {
            getBounds(1, scriptData);
            if ((player.overlapsRect(scriptData)) & (baseTime > 13) & ((player.action != 33) & (player.action != 42) & (player.action != 19))) {
                if (type == 26) {
                    player.attack(params[1], 2);
                } else {
                    player.attack(params[0], 0);
                }
            }
        }
        // The hit checks above refilled scriptData with the kind 1 box. Reload the body box before
        // the final tile probes, which read its edges.
        getBounds(0, scriptData);
        // For the player with 0x400, the edge tiles 1 pixel above posY are tested. If the tile
        // ahead is not kind 10, moveX snaps to a tile boundary. For example, a right edge at 40
        // with a 3-pixel move gives (43 / 16 * 16) - 40 = -8 pixels.
        if ((((this == player) & ((attrFlags & 0x400) != 0))) != false) {
            tiles[0] = (byte) Game.getTileAt((scriptData[0] << 8) + moveX, posY - 256);
            tiles[1] = (byte) Game.getTileAt((scriptData[2] << 8) + moveX, posY - 256);
            if (!facingLeft2 && (tiles[1] & 0x3f) != 10) {
                moveX = ((scriptData[2] + (moveX >> 8)) / 16 * 16 - scriptData[2]) << 8;
            } else if (facingLeft2 && (tiles[0] & 0x3f) != 10) {
                moveX = (((scriptData[0] + (moveX >> 8)) / 16 + 1) * 16 - scriptData[0]) << 8;
            }
        }
        if ((flags2 & 0x20) == 0) {
            // For enemies in action 98 or 97, a move that points away from the wall they touch
            // skips the whole update, including acceleration.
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
            // This undoes the temporary posY snap made for the sweep. The order matters: restore
            // first, then add moveY.
            posY = savedY;
            posY += moveY;
            velX += accelX;
            velY += accelY;
            // velY is capped at 7936 (31 pixels per tick). The player marks levelFlags 4 when it
            // reaches the cap.
            if (velY > 7936) {
                velY = 7936;
                if (this == player) {
                    levelFlags |= 4;
                }
            }
        }
        if (velY == 0 && scriptData[0] != scriptData[2] && scriptData[1] != scriptData[3] && (flags2 & 0x80) == 0 && (attrFlags & 0x10) == 0 && (attrFlags & 0x200) == 0 && (attrFlags & 0x100) == 0 && ((Sprite.typeFlags[type] & 1) != 0 || (flags2 & 0x40) != 0) && (attrFlags & 0x400) == 0) {
            if (type == 23 && actionType >= 10 && actionType <= 14 || type == 26 && actionType == 5) {
                return;
            }
            if (type >= 9 && type <= 18 && (action == 98 || action == 97)) {
                return;
            }
            tiles[0] = (byte) Game.getTileAt(posX, posY);
            if ((attrFlags & 0x10) == 0 && (tiles[0] != -1) & ((tiles[0] & 0x3f) >= 7) & ((tiles[0] & 0x3f) <= 9)) {
                attrFlags |= 0x10;
            } else {
                tiles[0] = (byte) Game.getTileAt(scriptData[0] << 8, posY + 512);
                tiles[1] = (byte) Game.getTileAt(scriptData[2] << 8, posY + 512);
                if ((((tiles[0] & 0x3f) == 10) | ((tiles[1] & 0x3f) == 10)) != false) {
                    attrFlags |= 0x10;
                    tiles[0] = (byte) Game.getTileAt(scriptData[2] << 8, posY + 0);
                    tiles[1] = (byte) Game.getTileAt(scriptData[0] << 8, posY + 0);
                    if ((tiles[0] & 0x3f) != 10 && (tiles[1] & 0x3f) != 10) {
                        // posY >> 12 is the tile row. For example, posY 0x5400 is row 5: the first
                        // case moves to 0x5F00 (pixel 95), the second to 0x4F00 (pixel 79).
                        posY = ((posY >> 12) + 1 << 12) - 256;
                    } else {
                        posY = (posY >> 12 << 12) - 256;
                    }
                }
            }
        }
        if ((((this == player) & (action == 11))) != false && (attrFlags & 0x20) == 0) {
            // Probe 8 pixels above the box top at both x edges, since posY sits at the feet.
            tiles[0] = (byte) Game.getTileAt(scriptData[0] << 8, (posY - ((scriptData[3] - scriptData[1]) << 8)) - 2048);
            tiles[1] = (byte) Game.getTileAt(scriptData[2] << 8, (posY - ((scriptData[3] - scriptData[1]) << 8)) - 2048);
            if ((((tiles[0] & 0x3f) == 10) | ((tiles[1] & 0x3f) == 10)) != false) {
                attrFlags |= 0x20;
            }
        }
        // Landing contact while not rising sets the rest bit 1 and clears velY, unless flags2
        // 0x100 is set.
        if ((attrFlags & 0x10) == 0 || (flags2 & 0x100) != 0 || (velY < 0)) {
            return;
        } else {
            attrFlags |= 1;
            velY = 0;
            return;
        }
    }

}
