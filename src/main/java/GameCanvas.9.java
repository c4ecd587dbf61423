import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static and shared with other classes. The screen is 176 by 208 pixels, and
 * actor positions hold pixels shifted left by 8 bits, so 256 units make one pixel.
 */
public final class GameCanvas extends FullCanvas implements Runnable, Renderable {
    public static Graphics screenGraphics;
    public static int frameCount;
    static GameData gameData;
    public static int menuState;
    static byte[] scriptData;
    static Image spriteSheet;
    static Image[] iconImages = new Image[7];
    static Image tileImage;
    static Image panelImage;
    static Image fontImage;
    static Image overlayImage;
    static boolean snapCamera;
    static boolean updateCameraFlag;
    public static int sceneId = 0;
    static int pendingTrigger = -1;
    static int lastTrigger = -1;
    static final int[] levelSequence = {2, 3, 4, 5, 6};
    static int levelSequenceIndex = 0;
    public static int selectedOption;
    /**
     * Subtraction binds tighter than the shift, so this is (208 - PANEL_HEIGHT) / 2, which centres
     * the panel vertically on the screen.
     */
    static final int PANEL_TOP = 208 - PANEL_HEIGHT >> 1;
    static boolean optionToggle;
    static int optionLevel = 1;
    static final int[] colorValues = {114, 52, 87, 122};
    static final int[] bitValues = {0, 1, 2, 4, 8, 16};
    static int menuCursor;
    static boolean menuVisible;
    static int menuScroll;
    static final int[] lookupTable;
    static int idleTicks;
    static int defaultSceneId;
    static int savedSceneId;
    public static boolean reloadRequested;
    public static boolean resetRequested;
    static int pendingFlags;
    static boolean flagsPending;
    public static int currentSection;
    static Image backBuffer;
    /**
     * There are 60 shells. Each shell index is on exactly one of two doubly linked lists, active
     * (activeHead) or free (freeHead), with -1 ending each list.
     */
    static Actor2[] actors;
    static short[] nextActorIdx;
    static short[] prevActorIdx;
    static int activeHead;
    static int freeHead;
    static int nextIterIdx;
    static int[] actorIdMap;
    static int activeCount;
    static int layerCount;
    static int[] layerWidths;
    static int[] layerHeights;
    static byte[][] layerTiles;
    static int[] layerPixelWidths;
    static int[] layerPixelHeights;
    static boolean tilesReady;
    static boolean viewportChanged;
    static int cellLeft;
    static int cellRight;
    static int cellTop;
    static int cellBottom;
    static int bufferWidth;
    static int bufferHeight;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static DirectGraphics bufferDirect;
    public static int[] layerTileCols;
    private static Image[] tileSheets;
    private static int clearColor;
    static int fixedCameraX;
    static int fixedCameraY;
    static int fixedXFlag;
    static int fixedYFlag;
    static int minScrollY;
    static int maxScrollY;
    static int minScrollX;
    static int maxScrollX;
    static int cameraX;
    static int cameraY;
    static int cameraVelX;
    static int cameraVelY;
    static short[] viewBounds;
    static int viewMidX;
    static int viewMidY;
    static int lockMinX;
    static int lockMaxX;
    static int prevCameraX;
    static boolean cameraFrozen;
    static boolean scrolling;
    static int defaultScrollX;
    static int defaultCamY;
    static int scrollOffsetX;
    static int scrollOffsetY;
    static int shakeStep;
    static int shakeCount;
    static int shakeAccum;
    static boolean atRightEdge;
    static short[] sceneSteps;
    static byte[] sceneActorCounts;
    static short[][] sceneActorIds;
    static byte[][][] sceneActorData;
    static int sceneIndex;
    static int sceneStep;
    static int sceneTime;
    static int pendingActorSlot;
    static Actor2 cameraTarget;
    static boolean sceneRunning;
    static boolean cinematicMode;
    static boolean inCutscene;
    static int slotCount;
    static int[] slotFlags;
    static short[] slotActorIdx;
    static int pendingSlot;
    static boolean shaking;
    static int shakeFrames;
    static int shakeDir;
    static boolean flashPending;
    static int flashStep;
    static boolean vibratePending;
    static int vibrateLength;
    public static int activeFlags;

    /**
     * Call this before clearing bufferGraphics-dependent state. The sprite caches of kinds 1 and 2
     * are kept, and every other cache is dropped.
     */
    private static void resetActorPool() {
        activeCount = 0;
        int i = 0;
        while (i < 60) {
            nextActorIdx[i] = (short)(i + 1);
            prevActorIdx[i] = (short)(i - 1);
            actors[i].slot = -1;
            if (actors[i].sprite != null && (actors[i].sprite.primaryCache != null || actors[i].sprite.secondaryCache != null) &&
                actors[i].kind != 1 && actors[i].kind != 2) {
                actors[i].sprite.primaryCache = null;
                actors[i].sprite.secondaryCache = null;
            }
            actors[i].reset();
            // temporary ids are negative; their low 6 bits give the shell index
            actorIdMap[i] = -i - 64;
            actors[i].child = null;
            i++;
        }

        // The loop links 0..59 in order. Only the two ends need fixing here, so no index points
        // outside the pool.
        prevActorIdx[0] = -1;
        nextActorIdx[59] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Returns null when the pool is full, when queueAction refuses, or when a non-negative id
     * already owns a shell and forceSlot is false. forceSlot skips only that last check. A
     * negative actorId takes the shell's temporary id from actorIdMap.
     */
    static Actor2 activateActor(int actorId, boolean forceSlot) {
        StringBuffer notice = new StringBuffer();
        notice.append("actor #").append(actorId).append(" has been already activated.");
        short shellId = (short)freeHead;
        if (shellId < 0) {
            return null;
        }

        boolean activate = true;
        if (actorId >= 0 && !forceSlot && slotActorIdx[actorId] >= 0) {
            activate = false;
        }

        // The shell is moved from the free head to the active head. onActivated runs only for
        // non-negative ids.
        if (activate && actors[shellId].queueAction(shellId, actorId)) {
            if (actorId >= 0) {
                slotActorIdx[actorId] = shellId;
            } else {
                actorId = actors[shellId].slot2 = actorIdMap[shellId];
            }

            freeHead = nextActorIdx[shellId];
            if (freeHead >= 0) {
                prevActorIdx[freeHead] = -1;
            }

            nextActorIdx[shellId] = (short)activeHead;
            if (activeHead >= 0) {
                prevActorIdx[activeHead] = shellId;
            }

            activeHead = shellId;
            activeCount++;

            String message = " ++ _active_actors_count " + activeCount + " : actorID = " + actorId + " : shellID = "
                + shellId + ", pos = (" + (actors[shellId].posX >> 8) + ", " + (actors[shellId].posY >> 8)
                + ")" + ", animationID(actionID) =  "
                + (actorId < 0 ? "unknown now" : (actors[shellId].kind + "(" + actors[shellId].actionType + ")"));
            ErrorLog.debug(message);
            if (actorId >= 0) {
                actors[shellId].onActivated();
            }
            return actors[shellId];
        }
        return null;
    }

    /**
     * Returns null and changes nothing when release() refuses. Otherwise the shell is unlinked
     * from wherever it sits in the active list and pushed on the free head.
     */
    static Actor2 deactivateActor(int shellId) {
        int actorId;
        if (actors[shellId].release()) {
            actorId = actors[shellId].slot2;
            if (actorId >= 0) {
                slotActorIdx[actorId] = -1;
            } else {
                // This bumps the temporary id's generation, so ids handed out earlier no longer
                // match. For shell 5, the id -69 becomes -133; (-(-133)) & 63 is still 5, but
                // actorSlot now rejects -69.
                actorIdMap[shellId] = actorIdMap[shellId] - 64;
            }

            if (prevActorIdx[shellId] >= 0) {
                nextActorIdx[prevActorIdx[shellId]] = nextActorIdx[shellId];
            } else {
                activeHead = nextActorIdx[shellId];
            }

            if (nextActorIdx[shellId] >= 0) {
                prevActorIdx[nextActorIdx[shellId]] = prevActorIdx[shellId];
            }

            prevActorIdx[shellId] = -1;
            nextActorIdx[shellId] = (short)freeHead;
            if (freeHead >= 0) {
                prevActorIdx[freeHead] = (short)shellId;
            }

            freeHead = shellId;
            activeCount--;

            String message = " -- _active_actors_count " + activeCount + " : actorID = " + actorId + " : shellID = "
                + shellId + ", pos = (" + (actors[shellId].posX >> 8) + ", " + (actors[shellId].posY >> 8)
                + ")" + ", animationID(actionID) = " + actors[shellId].kind + "("
                + actors[shellId].actionType + ")";
            ErrorLog.debug(message);
            return actors[shellId];
        }
        return null;
    }

    /**
     * Returns -1 for a non-negative id that has no shell and for a stale temporary id. The compare
     * against actorIdMap is what detects staleness.
     */
    static int actorSlot(int actorId) {
        if (actorId >= 0) {
            return slotActorIdx[actorId];
        }
        int shellId = (-actorId) & 63;
        return actorId == actorIdMap[shellId] ? shellId : -1;
    }

    /**
     * A missing non-negative id is activated on demand with forceSlot set. A temporary id is never
     * recreated, and the result is null if the pool is full.
     */
    private static Actor2 findActor(int actorId) {
        int slot = actorSlot(actorId);
        if (slot < 0) {
            Actor2 actor;
            return actorId >= 0 && (actor = activateActor(actorId, true)) != null ? actor : null;
        }
        return actors[slot];
    }

    /**
     * The buffer is one 16-pixel cell wider and taller than the screen, which gives 12 by 14
     * cells. This matches the +11 and +13 in updateViewCells.
     */
    private static void createBuffer() {
        bufferWidth = 192;
        bufferHeight = 224;
        if (bufferImage == null) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
        }

        bufferGraphics = bufferImage.getGraphics();
        bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics);
    }

    /**
     * Only the cell columns and rows newly exposed since the last call are redrawn, unless
     * viewportChanged forces a full redraw. Columns are handled first over the new row range, then
     * rows over the new column range, so a diagonal move also fills the corner.
     */
    private static void updateViewCells(int viewX, int viewY) {
        boolean force = viewportChanged;
        viewportChanged = false;
        int left = viewX / 16;
        int right = left + 11;
        int top = viewY / 16;
        int bottom = top + 13;

        if (force) {
            redrawCells(left, top, right, bottom);
            cellLeft = left;
            cellTop = top;
            cellRight = right;
            cellBottom = bottom;
        }

        if (cellLeft != left || cellRight != right) {
            int l1;
            int l2;
            if (cellLeft < left) {
                l1 = cellRight + 1;
                l2 = right;
            } else {
                l1 = left;
                l2 = cellLeft - 1;
            }
            redrawCells(l1, top, l2, bottom);
            cellLeft = left;
            cellRight = right;
        }

        if (cellTop != top || cellBottom != bottom) {
            int l1;
            int l2;
            if (cellTop < top) {
                l1 = cellBottom + 1;
                l2 = bottom;
            } else {
                l1 = top;
                l2 = cellTop - 1;
            }
            redrawCells(left, l1, right, l2);
            cellTop = top;
            cellBottom = bottom;
        }
    }

    private static void drawScrollingBackground(Graphics g, int scrollX, int scrollY) {
        if (!tilesReady) {
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
            return;
        }

        // the buffer wraps around, so the view may need up to four pieces
        int scrollXLeft = scrollX % bufferWidth;
        int scrollYTop = scrollY % bufferHeight;
        int scrollXRight = (scrollX + 176) % bufferWidth;
        int scrollYBottom = (scrollY + 208) % bufferHeight;

        if (scrollXRight > scrollXLeft) {
            if (scrollYBottom > scrollYTop) {
                drawBufferRegion(g, scrollXLeft, scrollYTop, 176, 208, 0, 0);
            } else {
                drawBufferRegion(g, scrollXLeft, scrollYTop, 176, 208 - scrollYBottom, 0, 0);
                drawBufferRegion(g, scrollXLeft, 0, 176, scrollYBottom, 0, 208 - scrollYBottom);
            }
        } else {
            if (scrollYBottom > scrollYTop) {
                drawBufferRegion(g, scrollXLeft, scrollYTop, 176 - scrollXRight, 208, 0, 0);
                drawBufferRegion(g, 0, scrollYTop, scrollXRight, 208, 176 - scrollXRight, 0);
            } else {
                drawBufferRegion(g, scrollXLeft, scrollYTop, 176 - scrollXRight, 208 - scrollYBottom, 0, 0);
                drawBufferRegion(g, scrollXLeft, 0, 176 - scrollXRight, scrollYBottom, 0,
                    208 - scrollYBottom);
                drawBufferRegion(g, 0, scrollYTop, scrollXRight, 208 - scrollYBottom, 176 - scrollXRight, 0);
                drawBufferRegion(g, 0, 0, scrollXRight, scrollYBottom, 176 - scrollXRight,
                    208 - scrollYBottom);
            }
        }
    }

    /**
     * Anchor 20 is TOP|LEFT. The whole buffer is drawn offset so that (srcX, srcY) lands on (dstX,
     * dstY), and the clip keeps only the wanted piece.
     */
    private static void drawBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        g.setClip(dstX, dstY, width, height);
        g.drawImage(bufferImage, dstX - srcX, dstY - srcY, 20);
    }

    /**
     * Cell ranges are clamped to layer 0. Every other drawn layer is indexed with its own width,
     * so it must be at least as large as layer 0. Buffer positions wrap modulo the buffer size.
     */
    private static void redrawCells(int left, int top, int right, int bottom) {
        int bufferA = 0;
        int bufferB = 0;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= layerWidths[0]) {
            right = layerWidths[0] - 1;
        }
        if (bottom >= layerHeights[0]) {
            bottom = layerHeights[0] - 1;
        }

        bufferA = (top * 16) % bufferHeight;

        bufferGraphics.setColor(clearColor);
        int row = top;
        while (row <= bottom) {
            bufferB = (left * 16) % bufferWidth;
            int col = left;
            while (col <= right) {
                bufferGraphics.setClip(bufferB, bufferA, 16, 16);
                bufferGraphics.fillRect(bufferB, bufferA, 16, 16);

                for (int layerId = 0; layerId < layerCount; layerId++) {
                    // Layer 2 has no tile sheet; initLevel skips it as well.
                    if (layerId == 2) {
                        continue;
                    }

                    int tileIndex = layerWidths[layerId] * row + col;
                    int tileValue = layerTiles[layerId][tileIndex] & 255;
                    int flipMode = 0;
                    // low 6 bits select the tile, the top two bits the flip
                    int tileId = tileValue & 63;
                    int srcY = (tileId / layerTileCols[layerId]) * 16;
                    int srcX = (tileId % layerTileCols[layerId]) * 16;

                    if ((tileValue & 128) != 0 && (tileValue & 64) != 0) {
                        flipMode = 3;
                    } else if ((tileValue & 128) != 0) {
                        flipMode = 2;
                    } else if ((tileValue & 64) != 0) {
                        flipMode = 1;
                    }

                    // A raw byte of -1 (255) marks an empty cell, which shows the clear colour
                    // already filled in. A failure on one tile is logged and the remaining tiles
                    // are still drawn.
                    if (layerTiles[layerId][tileIndex] != -1) {
                        try {
                            if (flipMode == 0) {
                                bufferGraphics.setClip(bufferB, bufferA, 16, 16);
                                bufferGraphics.drawImage(tileSheets[layerId], bufferB - srcX, bufferA - srcY, 20);
                            } else {
                                drawRotatedImage(
                                    tileSheets[layerId],
                                    srcX,
                                    srcY,
                                    16,
                                    16,
                                    flipMode,
                                    bufferB,
                                    bufferA,
                                    20,
                                    bufferGraphics,
                                    bufferDirect
                                );
                            }
                        } catch (Exception ex) {
                            Exception e = ex;
                            ErrorLog.report(ex);
                        }
                    }
                }

                bufferB += 16;
                if (bufferB >= bufferWidth) {
                    bufferB -= bufferWidth;
                }
                col++;
            }

            bufferA += 16;
            if (bufferA >= bufferHeight) {
                bufferA -= bufferHeight;
            }
            row++;
        }
    }

    private static void resetScroll() {
        minScrollY = 0;
        maxScrollY = Integer.MAX_VALUE;
        minScrollX = 0;
        maxScrollX = Integer.MAX_VALUE;
        fixedXFlag = 0;
        fixedYFlag = 0;
        fixedCameraX = -1;
        fixedCameraY = -1;
        clearLock();
    }

    private static void clearLock() {
        lockMinX = -1;
        lockMaxX = -1;
    }

    /**
     * Despite its name, instant=true is the smoothed path, and false snaps straight to the target.
     * Fixed camera coordinates apply to one call only, because they are cleared near the end.
     */
    static void updateCamera(boolean instant) {
        if (scrolling) {
            if ((Actor2.player.posX >> 8) - 10 <= cameraX) {
                // This parses as (cameraX + 10) << 8. During auto-scroll the player is kept from
                // 10 pixels past the left edge up to the right edge.
                Actor2.player.posX = cameraX + 10 << 8;
                Actor2.player.velX += 1;
            } else if (Actor2.player.posX >> 8 >= cameraX + 176) {
                Actor2.player.posX = cameraX + 176 << 8;
            }
        }

        int targetX;
        int targetY;

        if (!cinematicMode && !inCutscene) {
            if (cameraFrozen) {
                targetX = viewMidX;
                targetY = viewMidY;
            } else {
                if (scrollOffsetX == 0 && shakeCount >= 0 && !scrolling) {
                    shakeAccum += shakeStep;
                    shakeCount--;
                }
                targetX = fixedXFlag < 0 ? fixedCameraX
                    : (Actor2.player.posX >> 8) + Actor2.cameraOffsetX + shakeAccum;
                targetY = fixedYFlag < 0 ? fixedCameraY
                    : (Actor2.player.posY >> 8) + Actor2.cameraOffsetY + scrollOffsetY;
            }
        } else {
            targetX = fixedXFlag < 0 ? fixedCameraX
                : (cameraTarget.posX >> 8) + Actor2.cameraOffsetX;
            targetY = fixedYFlag < 0 ? fixedCameraY
                : (cameraTarget.posY >> 8) + Actor2.cameraOffsetY;
        }

        // The target is placed 88 pixels (half the width) from the left edge and 160 pixels from
        // the top, then clamped to the layer 0 size.
        targetX -= 88;
        if (targetX <= 0) {
            targetX = 0;
        }

        if ((targetX += scrollOffsetX) >= layerPixelWidths[0] - 176) {
            targetX = layerWidths[0] * 16 - 176;
            atRightEdge = true;
        } else {
            atRightEdge = false;
        }

        targetY -= 160;
        if (targetY <= 0) {
            targetY = 0;
        }

        if ((targetY += scrollOffsetY) >= layerPixelHeights[0] - 208) {
            targetY = layerHeights[0] * 16 - 208;
        }

        if (!cinematicMode || cameraTarget != null && cameraTarget.actionType != 6) {
            // Non-null lanes act as walls: 2 is right, 0 is left, 3 is bottom, 1 is top. They are
            // skipped in cinematic mode unless the target's actionType is not 6.
            if (Actor2.lanes[2] != null && targetX >= (Actor2.lanes[2].posX >> 8) - 176) {
                targetX = (Actor2.lanes[2].posX >> 8) - 176;
                atRightEdge = true;
            }
            if (Actor2.lanes[0] != null && targetX <= Actor2.lanes[0].posX >> 8) {
                targetX = Actor2.lanes[0].posX >> 8;
            }
            if (Actor2.lanes[3] != null && targetY >= (Actor2.lanes[3].posY >> 8) - 208) {
                targetY = (Actor2.lanes[3].posY >> 8) - 208;
            }
            if (Actor2.lanes[1] != null && targetY <= Actor2.lanes[1].posY >> 8) {
                targetY = Actor2.lanes[1].posY >> 8;
            }
        }

        if (cinematicMode) {
            cameraX = targetX;
            cameraY = targetY;
        } else if (instant) {
            // The old velocity is averaged in. For example, a 100-pixel gap from rest moves 25
            // pixels, and the next frame gives (75 + 25) / 4 = 25 again. Only x is capped, at 30
            // per frame.
            cameraVelX = targetX - cameraX + cameraVelX;
            cameraVelY = targetY - cameraY + cameraVelY;
            cameraVelX /= 4;
            cameraVelY /= 4;

            if (!cinematicMode) {
                if (cameraVelX < -30) {
                    cameraVelX = -30;
                }
                if (cameraVelX > 30) {
                    cameraVelX = 30;
                }
            } else {
                if (cameraVelX < -20000) {
                    cameraVelX = -20000;
                }
                if (cameraVelX > 20000) {
                    cameraVelX = 20000;
                }
            }

            if (!scrolling) {
                cameraX += cameraVelX;
            }
            cameraY += cameraVelY;
        } else {
            if (!scrolling) {
                cameraX = targetX;
            }
            cameraY = targetY;
            cameraVelX = 0;
            cameraVelY = 0;
        }

        // Auto-scroll advances 3 pixels per frame until the level's right end or defaultScrollX.
        // On stopping, it stores cameraX in defaultCamY, which then serves as a floor for cameraX.
        if (scrolling) {
            if (cameraX + 176 < layerWidths[0] * 16 - 1) {
                if (defaultScrollX != 0) {
                    if (cameraX + 176 < defaultScrollX) {
                        cameraX += 3;
                    } else {
                        scrolling = false;
                        defaultCamY = cameraX;
                    }
                } else {
                    cameraX += 3;
                }
            } else {
                scrolling = false;
                defaultCamY = cameraX;
            }
        }

        // The min and max scroll limits clamp the view centre once and are then reset, so they
        // must be set again to hold.
        if (cameraY + 104 < minScrollY) {
            cameraY = minScrollY - 104;
            minScrollY = 0;
        }

        if (cameraY + 104 > maxScrollY) {
            cameraY = maxScrollY - 104;
            maxScrollY = Integer.MAX_VALUE;
        }

        if (cameraX + 88 < minScrollX) {
            cameraX = minScrollX - 88;
            minScrollX = 0;
        }

        if (cameraX + 88 > maxScrollX) {
            cameraX = maxScrollX - 88;
            maxScrollX = Integer.MAX_VALUE;
        }

        if (shaking) {
            // The offset is still applied on the frame when shaking turns false. A shakeFrames
            // value of 3 therefore moves the view on 4 frames.
            shaking = --shakeFrames >= 0;
            shakeDir = -shakeDir;
            cameraY += shakeDir;
        }

        if (lockMinX != -1 && lockMaxX != -1) {
            if (cameraX <= lockMinX) {
                cameraX = lockMinX;
            }
            // Crossing lockMaxX reverts cameraX to the previous frame's value rather than clamping
            // it.
            if (cameraX + 176 >= lockMaxX) {
                cameraX = prevCameraX;
            }

            if (Actor2.player.posX >> 8 <= lockMinX) {
                Actor2.player.posX = lockMinX << 8;
            }
            if (Actor2.player.posX >> 8 >= lockMaxX) {
                Actor2.player.posX = lockMaxX << 8;
            }

            cameraY -= 10;
        }

        prevCameraX = cameraX;
        viewBounds[0] = (short)cameraX;
        viewBounds[1] = (short)cameraY;
        viewBounds[2] = (short)(cameraX + 176);
        viewBounds[3] = (short)(cameraY + 208);
        viewMidX = cameraX + 88;
        viewMidY = cameraY + 104;
        fixedXFlag = 0;
        fixedYFlag = 0;
        fixedCameraX = -1;
        fixedCameraY = -1;
        // This runs after viewBounds and viewMidX are written, so those keep this frame's value
        // before the floor is applied.
        if (defaultCamY != 0 && cameraX <= defaultCamY) {
            cameraX = defaultCamY;
        }
    }

    /**
     * A frameIndex2 of -1 marks an actor outside the scene. Each scripted actor gets its record
     * index. sceneTime starts at 3 to match the per-step increase in updateWorld.
     */
    private static void startScene() {
        int idx = activeHead;
        while (idx >= 0) {
            actors[idx].frameIndex2 = -1;
            idx = nextActorIdx[idx];
        }

        sceneStep = 0;
        sceneTime = 0;

        int i = 0;
        while (i < sceneActorCounts[sceneIndex]) {
            short actorId = sceneActorIds[sceneIndex][i];
            Actor2 actor = findActor(actorId);
            actor.frameIndex2 = i;
            actor.scriptTimer = 0;
            actor.flags = 0;
            if (actor == Actor2.player) {
                Actor2.player.setAction(0);
            }
            actor.advanceAnimation();
            i++;
        }
        sceneStep = 1;
        sceneTime = 3;
        sceneRunning = true;
    }

    /**
     * The scene is torn down only once the pending actor's health is 0. Until then, this runs
     * again on every later update, because sceneStep stays at or past the step count.
     */
    private static void endScene() {
        int i = 0;
        while (i < sceneActorCounts[sceneIndex]) {
            short actorId = sceneActorIds[sceneIndex][i];
            Actor2 actor = findActor(actorId);
            if (actor == Actor2.player) {
                // the last 8-byte record holds the player's final position
                byte[] data = sceneActorData[sceneIndex][i];
                int frameSize = 8;
                int frameCount = data.length / frameSize;
                int offset = (frameCount - 1) * frameSize;
                // Offsets 3-4 and 5-6 of the last record are combined and shifted into position
                // units.
                Actor2.player.posX = combineBytes(data[offset + 3], data[offset + 3 + 1]) << 8;
                Actor2.player.posY = combineBytes(data[offset + 5], data[offset + 5 + 1]) << 8;
                Actor2.player.attrFlags |= 1;
            }
            actor.frameIndex2 = -1;
            i++;
        }

        short shellId = slotActorIdx[pendingActorSlot];
        if (actors[shellId].health == 0) {
            sceneIndex = -1;
            sceneStep = -1;
            if (shellId >= 0) {
                // The camera target id is read from the pending shell before that shell is
                // released.
                int slot = actorSlot(actors[shellId].params[0]);
                deactivateActor(actors[shellId].slot);
                if (slot != -1) {
                    cameraTarget = actors[slot];
                }
            }
            pendingActorSlot = -1;
            sceneRunning = false;
            cinematicMode = false;
            pendingSlot = -1;
        }
    }

    /**
     * This runs updateWorld with no drawing or pacing until the scene index or step turns
     * negative. It never returns if the scene does not end.
     */
    private static void runScene() {
        while (true) {
            if (sceneIndex < 0 || sceneStep < 0) {
                break;
            }
            updateWorld();
        }
    }

    /**
     * bufferGraphics must already exist. References are dropped before gcAndWait so their memory
     * can be reclaimed.
     */
    private static void resetLevel() {
        resetActorPool();
        cameraX = 0;
        cameraY = 0;
        Actor2.lanes[0] = null;
        Actor2.lanes[1] = null;
        Actor2.lanes[2] = null;
        Actor2.lanes[3] = null;
        Actor2.player = null;
        Actor2.leader = null;
        Actor2.anchor2 = null;
        if (fontImage != null) {
            fontImage = null;
        }
        Actor2.companion = null;
        Actor2.focus = null;
        Actor2.effect = null;
        Actor2.anchor = null;
        backBuffer = null;
        tileSheets[0] = null;
        tileSheets[1] = null;
        if (layerTiles != null) {
            layerTiles = (byte[][])null;
        }
        sceneSteps = null;
        sceneActorCounts = null;
        sceneActorIds = (short[][])null;
        sceneActorData = (byte[][][])null;
        sceneIndex = -1;
        sceneStep = -1;
        pendingActorSlot = -1;
        sceneRunning = false;
        reloadRequested = true;
        resetRequested = true;
        pendingTrigger = -1;
        lastTrigger = -1;
        inCutscene = false;
        Actor2.bossAlive = false;
        savedSceneId = defaultSceneId;
        currentSection = -1;
        bufferGraphics.setClip(0, 0, 176, 208);
        gcAndWait();
    }

    private static void clearImages() {
        panelImage = null;
        overlayImage = null;
        iconImages = null;
        iconImages = new Image[7];
        tileImage = null;
        spriteSheet = null;
    }

    /**
     * The tile sheets must be loaded first. Every slot starts with no shell, and viewportChanged
     * and snapCamera make the next update redraw all cells and snap the camera.
     */
    private static void initLevel() {
        viewportChanged = true;

        int i = 0;
        while (i < layerCount) {
            if (i != 2) {
                layerTileCols[i] = tileSheets[i].getWidth() / 16;
            }
            i++;
        }

        slotActorIdx = null;
        slotActorIdx = new short[slotCount];
        i = 0;
        while (i < slotCount) {
            slotActorIdx[i] = -1;
            i++;
        }

        resetScroll();
        snapCamera = true;
        menuState = 0;
    }

    private static void updateWorld() {
        int idx = 0;

        // While flagsPending is set, the whole world waits on the key and no actor moves.
        if (flagsPending) {
            if (!isKeyPressed(pendingFlags)) {
                return;
            }
            flagsPending = false;
            Actor2.baseTime = 0;
            activeFlags |= pendingFlags;
            enqueueKey(activeFlags);
        }

        if (cinematicMode || inCutscene) {
            if (sceneRunning && !isKeyPressed(16)) {
                if (!inCutscene || !isKeyPressed(1048576)) {
                    resetInput();
                }
            }
        }

        if (!isKeyPressed(1245200) && pendingTrigger != -1) {
            resetInput();
        }

        idx = activeHead;
        while (idx >= 0) {
            // The next index is saved first because updateLogic may release this actor, which
            // relinks it onto the free list.
            nextIterIdx = nextActorIdx[idx];
            Actor2 actor = actors[idx];

            if (cinematicMode && actor.frameIndex2 >= 0) {
                actor.advanceAnimation();
            } else if (!(actor.kind == 6 && cinematicMode) && (actor.stateFlags & 2) == 0) {
                // The chargeTicks phases work as follows. At 0 or above 5, every actor updates. At
                // 5, none do. At 1-3, only the listed actors update. At 4, only the player and
                // kind 22 with action 10 update.
                if (Actor2.chargeTicks == 0 || Actor2.chargeTicks > 4) {
                    if (Actor2.chargeTicks == 5) {
                        // no-op
                    } else {
                        actor.updateLogic();
                    }
                } else if (Actor2.chargeTicks != 4) {
                    if (Actor2.chargeTicks <= 2 && !actor.locked) {
                        if (actor.kind >= 9 && actor.kind <= 18 && actor.action != 0 && actor.action != 98 && actor.action != 97 && actor.action != 7) {
                            actor.locked = actor.checkChase();
                            if (actor.locked) {
                                // frameBudget counts actors that become locked this frame.
                                Actor2.frameBudget += 1;
                            }
                        }
                    }

                    if (actor == Actor2.player && (Actor2.player.flags & 64) == 0 || actor.kind == 5 || actor == Actor2.companion) {
                        actor.updateLogic();
                    }

                    if (actor.kind == 22 && (actor.actionType >= 9 && actor.actionType <= 10)) {
                        actor.updateLogic();
                    }

                    if (actor.kind == 6 && actor.actionType != 3) {
                        actor.updateLogic();
                    }

                    if (Actor2.chargeTicks == 3 && (actor.kind == 22 && actor.actionType == 6 || actor.dying || actor.kind == 21)) {
                        actor.updateLogic();
                    }
                } else if (actor == Actor2.player || (actor.kind == 22 && actor.actionType == 10)) {
                    actor.updateLogic();
                }
            }

            idx = nextIterIdx;
        }

        if (Actor2.chargeTicks == 0 || Actor2.chargeTicks == 3) {
            Effects.update();
        }

        if (sceneIndex >= 0) {
            if (sceneStep < 0) {
                startScene();
            } else {
                sceneTime += 3;
                sceneStep++;
                if (sceneStep >= sceneSteps[sceneIndex]) {
                    if (sceneId == 9 && sceneIndex == 5) {
                        setScreen(250);
                    }
                    endScene();
                }
            }
        }

        idx = 0;
        while (idx < slotCount) {
            int flag = slotFlags[idx];
            int slot = slotActorIdx[idx];
            if (slot < 0) {
                // Outside cinematic mode, an empty slot is filled when its rect is on screen or
                // flag 16 is set, unless flag 4 or 1024 is set. In cinematic mode, only
                // pendingSlot is filled. pendingSlot is filled in any mode unless flag 1024 is
                // set.
                if ((cinematicMode || (flag & 16) == 0) && (cinematicMode || !rectsOverlap(viewBounds, loadRect(idx, Actor2.rectBuffer))) || (flag & 4) != 0 || (flag & 1024) != 0) {
                    if (pendingSlot != idx || (flag & 1024) != 0) {
                        idx++;
                        continue;
                    }
                }
                activateActor(idx, false);
            } else {
                // Shells are released only outside cinematic mode with no pending trigger, and
                // only when the slot is off screen and has none of flags 16, 32 or 2048.
                if (!cinematicMode && pendingTrigger == -1) {
                    if ((flag & 16) != 0 || rectsOverlap(viewBounds, loadRect(idx, Actor2.rectBuffer))) {
                        idx++;
                        continue;
                    }
                    if ((flag & 32) != 0 || (flag & 2048) != 0) {
                        idx++;
                        continue;
                    }
                    Actor2 released = deactivateActor(slot);
                    if (released != null) {
                        released.reset();
                    }
                }
            }

            idx++;
        }

        // The camera holds still in charge phases 1, 2 and 4, and while a boss lock holds outside
        // cinematic mode and cutscenes.
        if (Actor2.chargeTicks != 0 && Actor2.chargeTicks <= 2 || Actor2.chargeTicks == 4
                || Actor2.bossLocked && !cinematicMode && !inCutscene) {
            updateCameraFlag = false;
        } else if (!updateCameraFlag && !snapCamera) {
            updateCamera(true);
        } else {
            updateCamera(false);
            updateCameraFlag = false;
        }

        updateViewCells(cameraX, cameraY);
    }

    /**
     * An intensity of 0 shakes for 2 frames and 1 for 4. Other values only set the count and leave
     * shaking as it is.
     */
    static void triggerShake(int intensity) {
        if (intensity != 0) {
            if (intensity != 1) {
                shakeFrames = 3;
            } else {
                shakeFrames = 3;
                shaking = true;
            }
        } else {
            shakeFrames = 1;
            shaking = true;
        }
    }

    static void startFlash() {
        flashPending = true;
        flashStep = 1;
    }

    static void startVibrate() {
        vibratePending = true;
        vibrateLength = 19;
    }

    private static void clearScreen() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
    }
}
