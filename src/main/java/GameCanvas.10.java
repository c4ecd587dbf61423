import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, Renderable {

    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
    public static boolean inBattle;
    public static int currentScreen;
    public static int screenState = 0;
    static Sprite gameLoader;
    static byte[] buffer;
    static int[] intData;
    static short[] shortTable;
    static byte[] indexTable;
    static Image[] frameImages;
    static Actor[] actors;
    static Image backImage2;
    static Image[] frameImages2 = new Image[7];
    static Image bannerImage;
    static Image cursorImage;
    static Image buttonImage;
    static Image baseImage;
    static Image[] fontImages = new Image[8];
    static Image backImage;
    static String[] labels;
    public static int cursorY;
    static int resourceCount;
    public static int shakeTimer = -1;
    static final int[] lookupTable;
    public static int tileSize;
    static boolean blinkOn;
    static int isLoading;
    static Font currentFont;
    static int choice;
    static int bonusPoints;
    static int boxY;
    static int dialogX;
    static int selectedItem;
    static int marqueeX;
    static int gameMode;
    public static int cursorFrame;
    public static int mapOffsetY;
    static String nameB;
    static boolean dirty;
    static Actor2[] entities;
    static short[] nextIndex;
    static int headIndex;
    static short[] objZ;
    static int sortedHead;
    static int[] chunkWidths;
    static int[] chunkHeights;
    static byte[][] chunkData;
    static int cameraX;
    static int cameraY;
    static int exitX;
    static short[] groupIds;
    static byte[] groupSizes;
    static short[][] animFrames;
    static byte[][][] animData;
    static boolean fadeInActive;
    static boolean inCutscene;
    static int slotCount;
    static int[] slotFlags;
    static boolean messageShown;
    static boolean shakeActive;
    static int shakeFrames;
    static boolean bossActive;
    static int bossHp;
    static boolean blackoutActive;
    static int blackoutFrames;
    static boolean bossPhase;
    static int bossPhaseTimer;
    static boolean introDone;
    static int introY;
    static boolean burstActive;
    static int burstFrames;
    static boolean hudActive;
    static int blinkCounter;
    static boolean barActive;
    static boolean barVisible;
    static int barWidth;
    static boolean dialogOpen;
    static boolean fadeIn;
    static int fadeAlpha;
    static boolean endFlag;
    public static int fadeTarget;
    public static int effectTimer;
    public static int elapsedMillis;
    private static long lastFrameTime;
    public static boolean gameOver;
    public static int endScore;
    static Random random;
    public static int dataVersion;
    public static int keyPressedMask;
    public static int keyRepeatMask;
    public static int keyLastMask;
    public static int keyHoldTicks;
    public static int keyMask;
    private static int[] cachedValues;
    private static int cacheIndex;
    private static int cacheSize;

    private static void drawBackgroundBands() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(1186117);
        screenGraphics.fillRect(0, 50, 176, 270);
        screenGraphics.setColor(1976390);
        screenGraphics.fillRect(0, 78, 176, 204);
        screenGraphics.setColor(2372233);
        screenGraphics.fillRect(0, 98, 176, 165);
        screenGraphics.setColor(3096220);
        screenGraphics.fillRect(0, 130, 176, 77);
        screenGraphics.setColor(3490739);
        screenGraphics.fillRect(0, 145, 176, 49);
        screenGraphics.setColor(4344764);
        screenGraphics.fillRect(0, 158, 176, 22);
    }

    private static void clearScreenBlack() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
    }

    static void startPulse() {
        introDone = true;
        introY = 22;
    }

    /**
     * From frame 8 up the colour alternates every frame; frames 2 and 3 use the second colour, all
     * others the first.
     */
    private static void drawPulseFrame(int frame) {
        screenGraphics.setClip(0, 0, 176, 208);
        if (frame >= 8) {
            if (frame % 2 == 0) {
                screenGraphics.setColor(16777215);
            } else {
                screenGraphics.setColor(15264096);
            }
        } else if (frame < 4 && frame >= 2) {
            screenGraphics.setColor(15264096);
        } else {
            screenGraphics.setColor(16777215);
        }
        screenGraphics.fillRect(0, 0, 176, 208);
    }

    private static void resetClip(int unused) {
        screenGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * chargeTicks 4 is the value the paint loop uses to draw the burst ring, for 20 frames.
     */
    static void startBurst() {
        Actor2.player.setAction(32);
        Actor2.chargeTicks = 4;
        burstActive = true;
        burstFrames = 20;
        if (messageShown) {
            messageShown = false;
        }
    }

    /**
     * 13 arcs of 15 degrees spaced 28 apart turn 5 degrees per frame. They are centred on the
     * player's x and on the middle of bounds, 10 pixels up.
     */
    private static void drawBurstRing(int frame) {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(11877120);
        screenGraphics.fillRect(0, 0, 176, 208);
        if (Actor2.player.actionType == 23 && Actor2.player.age > 2 && !Actor2.player.active) {
            screenGraphics.setColor(13594368);
            for (int i = 0; i < 13; i++) {
                screenGraphics.fillArc((Actor2.player.posX >> 8) - cameraX - 208,
                        (Actor2.bounds[3] + Actor2.bounds[1] >> 1) - cameraY - 208 - 10, 416, 416, i * 28 + frame * 5, 15);
            }
        }
    }

    private static void showHud() {
        hudActive = true;
    }

    private static void loadEndingImage(int stage) {
        if (stage > 15) {
            setScreen(260);
            Actor2.effect = Actor2.createActor(22, 13, 22528, 56832, true);
        }
    }

    private static void startProgressBar() {
        barActive = true;
        if (!barVisible) {
            barVisible = !barVisible;
        }
        blinkCounter = 20;
    }

    /**
     * barWidth keeps growing across calls, by up to 8 per digit, until it reaches 50 + 8 per
     * digit. For 123 the cap is 74; from 0 it goes 24, 48, 72, 80. A value of 0 or less leaves
     * barWidth unchanged.
     */
    static int computeBarWidth(int value) {
        startProgressBar();
        if (value <= 0) {
            return 0;
        }
        String text = new StringBuffer().append("").append(value).toString();
        for (int i = 1; i <= text.length(); i++) {
            if (barWidth < 50 + text.length() * 8) {
                barWidth += 8;
            }
        }
        return barWidth;
    }

    /**
     * Steps 1 and 2 fill that many thirds, so width 100 gives 33 and 66. Step 3 uses the full
     * width so rounding leaves no gap.
     */
    private static void drawProgressBar(int step) {
        screenGraphics.setClip(0, 0, 176, 208);
        int j = 0;
        screenGraphics.setColor(3482168);
        int barEnd;
        if (step == 3) {
            screenGraphics.fillRect(0, 50, barWidth + 1, 3);
            barEnd = barWidth;
        } else {
            screenGraphics.fillRect(0, 50, step * (barWidth / 3) + 1, 3);
            barEnd = step * (barWidth / 3);
        }
        for (int k = 0; k < 9; k++) {
            if (k == 0) {
                screenGraphics.fillRect(barEnd - 1, 43 + k, 10 - k, 1);
            } else {
                screenGraphics.fillRect(barEnd - 1, 43 + k, 11 - k, 1);
            }
        }
        screenGraphics.setColor(8080571);
        if (step == 3) {
            screenGraphics.fillRect(0, 42, barWidth, 9);
        } else {
            screenGraphics.fillRect(0, 42, step * (barWidth / 3), 9);
        }
        for (int k = 0; k < 9; k++) {
            screenGraphics.fillRect(barEnd, 42 + k, 8 - k, 1);
        }
    }

    static void setOverlay(boolean inFade) {
        dialogOpen = true;
        fadeIn = inFade;
        if (fadeIn) {
            fadeAlpha = 64;
        } else {
            fadeAlpha = 0;
        }
    }

    private static void drawLetterbox(int bar) {
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.fillRect(0, 0, 176, bar);
        screenGraphics.fillRect(0, 208 - bar, 176, bar);
    }

    private static void paintScene(Graphics graphics) {
        drawMap(graphics, cameraX, cameraY);
        if ((fadeInActive || inCutscene) && effectTimer <= fadeTarget) {
            updateTransition(effectTimer, fadeTarget, currentScreen, true);
        }
        // insert every entity with a non-negative key into a list sorted by that key
        int sortHead = -1;
        // Insertion sort into a second linked list, chained through objZ, ordered by ascending
        // hitCount. Entities with a negative key are left out and never drawn. An equal key is
        // placed before the ones already in the list.
        for (int idx = headIndex; idx >= 0; idx = nextIndex[idx]) {
            int key;
            if ((key = entities[idx].hitCount) >= 0) {
                int cur = sortHead;
                int prev = -1;
                while (cur >= 0 && entities[cur].hitCount < key) {
                    prev = cur;
                    cur = objZ[cur];
                }
                if (prev < 0) {
                    sortHead = idx;
                } else {
                    objZ[prev] = (short) idx;
                }
                objZ[idx] = (short) cur;
            }
        }
        sortedHead = sortHead;
        cameraY -= 0;
        if (shakeActive) {
            shakeActive = --shakeFrames > 0
                    && Actor2.player.actionType != 24;
            applyShake();
        }
        if (bossActive) {
            bossActive = --bossHp > -1;
            drawBackgroundBands();
        }
        if (blackoutActive) {
            blackoutActive = --blackoutFrames > -1;
            clearScreenBlack();
        }
        if (introDone) {
            introDone = --introY > -1;
            drawPulseFrame(introY);
        }
        int flash = 1;
        int drawEffects = 1;
        while (sortedHead >= 0) {
            if ((entities[sortedHead].flags & 2) == 0) {
                // chargeTicks 1 to 3 draws only the player, companion, kinds 9 to 18 and some kind
                // 22 actions. Tick 4 draws only entities at or below the player's key. Any other
                // value draws everything.
                if (Actor2.chargeTicks != 0 && Actor2.chargeTicks <= 4) {
                    if (Actor2.chargeTicks != 4) {
                        if (entities[sortedHead] == Actor2.player || entities[sortedHead] == Actor2.companion) {
                            entities[sortedHead].drawSprite(graphics);
                        }
                        if (entities[sortedHead].kind >= 9 && entities[sortedHead].kind <= 18) {
                            entities[sortedHead].drawSprite(graphics);
                        }
                        if (entities[sortedHead].kind == 22
                                && entities[sortedHead].actionType > 9 && entities[sortedHead].actionType <= 10) {
                            entities[sortedHead].drawSprite(graphics);
                        }
                        if (Actor2.chargeTicks == 3 && entities[sortedHead].kind == 22
                                && entities[sortedHead].actionType == 6) {
                            entities[sortedHead].drawSprite(graphics);
                        }
                    } else if (entities[sortedHead].hitCount <= Actor2.player.hitCount) {
                        // flash turns 0 after the first ring, so the burst ring is drawn at most
                        // once per frame, under the first entity keyed 18 or more.
                        if (entities[sortedHead].hitCount >= 18 && burstActive && flash != 0) {
                            burstActive = --burstFrames > 0;
                            drawBurstRing(burstFrames);
                            flash = flash == 0 ? 1 : 0;
                        }
                        entities[sortedHead].drawSprite(graphics);
                    }
                } else {
                    // A failing draw is caught so the remaining entities still get drawn this
                    // frame.
                    try {
                        entities[sortedHead].drawSprite(graphics);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (entities[sortedHead].kind == 23
                            && entities[sortedHead].actionType == 7 && !endFlag) {
                        endFlag = true;
                    }
                    int[] rect;
                    if (entities[sortedHead].kind == 31
                            && entities[sortedHead].actionType == 6
                            && (rect = entities[sortedHead].getClipRect()) != null) {
                        screenGraphics.setColor(14167810);
                        screenGraphics.setClip(0, 0, 176, 208);
                        screenGraphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
                        endFlag = false;
                    }
                    if (entities[sortedHead].kind == 31
                            && entities[sortedHead].actionType == 5) {
                        int[] rect1 = entities[sortedHead].getClipRect();
                        drawEffects = 1;
                        if (Actor2.chargeTicks == 0 || Actor2.chargeTicks == 3
                                || Actor2.chargeTicks == 5) {
                            Overlay.draw(graphics);
                        }
                        // With a rect the overlay is drawn at this entity's depth, then filled
                        // over, and drawEffects stops it being drawn again after the loop.
                        if (rect1 != null) {
                            drawEffects = 0;
                            screenGraphics.setClip(rect1[0], rect1[1], rect1[2], rect1[3]);
                            screenGraphics.setColor(34016);
                            screenGraphics.fillRect(rect1[0], rect1[1], rect1[2], rect1[3]);
                        }
                    }
                }
            }
            sortedHead = objZ[sortedHead];
        }
        // These counters run down to -1 to end their effect and are set back to 0 here.
        if (blackoutFrames == -1) {
            blackoutFrames = 0;
        }
        if (bossHp == -1) {
            bossHp = 0;
        }
        if (Actor2.anchor != null && Actor2.difficulty > 1
                && (Actor2.chargeTicks == 0 || Actor2.chargeTicks == 5)) {
            Actor2.anchor.sprite.render(0, 70, Actor2.viewHeight, Actor2.maxHp, false, false, 0, -1, 0);
        }
        if (drawEffects != 0 && (Actor2.chargeTicks == 0 || Actor2.chargeTicks == 3
                || Actor2.chargeTicks == 5)) {
            Overlay.draw(graphics);
        }
        if (bossPhase) {
            bossPhase = --bossPhaseTimer > 0;
            resetClip(bossPhaseTimer);
        }
        cameraY += 0;
    }

    /**
     * Phase 0 does nothing. Phases 4 and up act only when reverse is set, and 1 to 3 only when it
     * is not. Phases 5 to 7 act as 1 to 3. Phases above 7 snap effectTimer to fadeTarget. Returns
     * true only once level passes limit, which is capped at 255.
     */
    private static boolean updateTransition(int level, int limit, int phase, boolean reverse) {
        if (phase == 0) {
            return false;
        } else if (phase >= 4) {
            if (!reverse) {
                return false;
            }
            if (phase == 4) {
                // The decrement cancels the increment below, so phase 4 holds effectTimer still
                // while the screen stays black.
                effectTimer--;
            } else if (phase > 4 && phase <= 7) {
                phase -= 4;
            } else if (phase >= 7) {
                effectTimer = fadeTarget;
                return false;
            }
        } else if (reverse) {
            return false;
        }
        if (limit >= 255) {
            limit = 255;
        }
        if (level > limit) return true;
        screenGraphics.setClip(0, 0, 176, 208);
        if (phase == 3 || phase == 7 || phase == 4) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
        }
        effectTimer++;
        return false;
    }

    /**
     * Cells outside layer 2 read as 10, so the map edge behaves like that tile.
     */
    public static int getTileValue(int col, int row) {
        int index;
        if ((index = tileIndex(col, row)) < 0) {
            return 10;
        }
        byte value;
        return value = chunkData[2][index];
    }

    private static int tileIndex(int col, int row) {
        if (col < 0 || col >= chunkWidths[2] || row < 0 || row >= chunkHeights[2]) {
            return -1;
        }
        return row * chunkWidths[2] + col;
    }

    /**
     * Fills count + 1 entries from the tile at (x, y) upward, one row per entry. count must be at
     * most 6. Entries past count stay -1, and off-map cells read 10.
     */
    public static byte[] getColumnTiles(int x, int y, int count) {
        byte[] tiles = {-1, -1, -1, -1, -1, -1, -1};
        int tileX = x < 0 ? -1 : (x >> 8) / 16;
        int tileY = y < 0 ? -1 : (y >> 8) / 16;
        int unused = 0;
        for (int i = 0; i <= count; i++) {
            tiles[i] = -1;
            int index;
            if ((index = tileIndex(tileX, tileY - i)) >= 0) {
                tiles[i] = (byte) chunkData[2][index];
            } else {
                tiles[i] = 10;
            }
        }
        return tiles;
    }

    /**
     * Positions carry 8 fraction bits and tiles are 16 pixels: x = 10240 is pixel 40, tile 2.
     */
    public static int getTileAt(int x, int y) {
        return getTileValue((x >> 8) / 16, (y >> 8) / 16);
    }

    static void shiftRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    public final void showNotify() {
        resetInput();
        if (screenState == 15) {
            if (!inCutscene) {
                setScreen(9);
            }
        }
    }

    /**
     * Hiding the canvas switches to screen 9 unless the state is 4 or 28 to 35, already 9, or a
     * cutscene is running.
     */
    public final void hideNotify() {
        resetInput();
        if (screenState != 4 && (screenState < 28 || screenState > 35)) {
            if (screenState == 9) {
                return;
            }
            if (!inCutscene) {
                setScreen(9);
            }
        }
    }

    /**
     * Playtime adds up only for screen states 15 to 240. Each frame is padded to endScore
     * milliseconds by yielding.
     */
    public final void run() {
        while (!gameOver) {
            if (screenState >= 15 && screenState <= 240) {
                if (lastFrameTime != 0L) {
                    elapsedMillis += (int) (System.currentTimeMillis() - lastFrameTime);
                }
            }
            lastFrameTime = System.currentTimeMillis();
            repaint();
            // wait out the rest of the frame, or stop early if the clock went backwards
            do {
                Thread.yield();
            }
            while (System.currentTimeMillis() < lastFrameTime + endScore
                  && System.currentTimeMillis() >= lastFrameTime);
        }
        exitGame();
    }

    /**
     * Inclusive at both ends: (3, 5) gives 3, 4 or 5. Needs max >= min.
     */
    static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    static byte readSignedByte(DataInputStream stream) throws Exception {
        int unused = 0;
        byte readByte;
        return (byte) (readByte = stream.readByte());
    }

    static byte readUnsignedByte(DataInputStream stream) throws Exception {
        int unused = 0;
        int value;
        return (byte) (value = stream.readByte() & 0xff);
    }

    static int readUnsignedShortBE(DataInputStream stream) throws Exception {
        int unused = 0;
        int high;
        int value;
        return value = (high = (stream.readByte() & 0xff) << 8) | stream.readByte() & 0xff;
    }

    static short readShortBE(DataInputStream stream) throws Exception {
        int unused = 0;
        int high;
        int value;
        // The high byte is not masked, so it sign-extends: 0xFF 0xFE gives -2. The unsigned reader
        // above would give 65534.
        return (short) (value = (high = stream.readByte() << 8) | stream.readByte() & 0xff);
    }

    static int readIntBE(DataInputStream stream) throws Exception {
        int unused = 0;
        int part1;
        int part2;
        int part3;
        int value;
        return value = (part3 = (part2 = (part1 = (stream.readByte() & 0xff) << 24)
                | (stream.readByte() & 0xff) << 16) | (stream.readByte() & 0xff) << 8)
                | stream.readByte() & 0xff;
    }

    /**
     * Returns -1 for a null buffer, a range past its end or any read failure. Bytes read before a
     * failure stay written. On success returns length.
     */
    static int readBytesInto(DataInputStream stream, byte[] buffer, int offset,
                             int length) throws Exception {
        if (buffer == null) {
            return -1;
        }
        if (offset + length > buffer.length) {
            return -1;
        }
        int count = 0;
        while (count < length) {
            try {
                buffer[offset + count] = stream.readByte();
                count++;
            } catch (Exception ex) {
                return -1;
            }
        }
        return count;
    }

    private static byte[] copyBytes(byte[] src, int offset, byte[] dest) {
        System.arraycopy(src, offset, dest, 0, dest.length);
        return dest;
    }

    private static short readShortAt(byte[] data, int offset) {
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    /**
     * Transform codes map to DirectGraphics flags: 8192 flips horizontally, 16384 flips
     * vertically, and 90, 180 or 270 rotate. 16474 and 16654 are a vertical flip plus 90 or 270.
     * The whole image is shifted so the source region lands at the destination, measured from the
     * far edge when flipped. The offsets assume a top-left anchor.
     */
    static void drawRotatedImage(Image image, int srcX, int srcY,
                                 int width, int height, int transform,
                                 int destX, int destY, int anchor,
                                 Graphics graphics, DirectGraphics directGraphics) {
        // With renderMode 1 the caller's clip is kept, so the caller must limit drawing to the
        // region itself.
        if (Sprite.renderMode != 1) {
            graphics.setClip(destX, destY, width, height);
        }
        int rotation = 0;
        int drawX;
        int drawY;
        switch (transform) {
            case 1:
                rotation = 16384;
                drawX = destX - srcX;
                drawY = destY - (image.getHeight() - srcY - height);
                break;
            case 2:
                rotation = 8192;
                drawX = destX - (image.getWidth() - srcX - width);
                drawY = destY - srcY;
                break;
            case 3:
                rotation = 180;
                drawX = destX - (image.getWidth() - srcX - width);
                drawY = destY - (image.getHeight() - srcY - height);
                break;
            case 4:
                rotation = 16474;
                drawX = destX - srcY;
                drawY = destY - srcX;
                break;
            case 5:
                rotation = 270;
                drawX = destX - (image.getHeight() - srcY - height);
                drawY = destY - srcX;
                break;
            case 6:
                rotation = 90;
                drawX = destX - srcY;
                drawY = destY - (image.getWidth() - srcX - width);
                break;
            case 7:
                rotation = 16654;
                drawX = destX - (image.getHeight() - srcY - height);
                drawY = destY - (image.getWidth() - srcX - width);
                break;
            default:
                drawX = destX - srcX;
                drawY = destY - srcY;
                break;
        }
        if (rotation == 0) {
            graphics.drawImage(image, drawX, drawY, anchor);
        } else {
            directGraphics.drawImage(image, drawX, drawY, anchor, rotation);
        }
    }

    static short combineBytes(byte hi, byte lo) {
        return (short) (hi << 8 | lo & 0xff);
    }

    /**
     * Big-endian over count bytes, at most 4; {0x01, 0x02} gives 258. Below 4 bytes the result is
     * never negative.
     */
    static int readIntAt(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int shifted;
            value = (shifted = value << 8) | data[offset + i] & 0xff;
        }
        return value;
    }

    private static void loadChunk(int index) throws Exception {
        DataInputStream stream = openResource("/c", index);
        int size;
        // getChunkSize reads the indexTable that openResource just loaded, so the open must come
        // first. Example: ends {100, 250} give chunk 1 a size of 150.
        buffer = new byte[size = getChunkSize(index)];
        stream.readFully(buffer, 0, size);
        stream.close();
        System.gc();
    }

    // reads the offset table at the start of the resource and skips to the given entry
    private static DataInputStream openResource(String path, int index) throws Exception {
        DataInputStream stream;
        resourceCount = (stream = new DataInputStream(path.getClass().getResourceAsStream(path)))
                .readUnsignedShort();
        indexTable = new byte[resourceCount * 4];
        stream.readFully(indexTable, 0, resourceCount * 4);
        int offset = 0;
        if (index > 0) {
            offset = readIntAt(indexTable, (index - 1) * 4, 4);
        }
        stream.skip(offset);
        return stream;
    }

    /**
     * Layout: a 2-byte record count. Each record starts with a 2-byte length L and takes 6 + L
     * bytes, so a record at offset 2 with L = 20 puts the next at 28. A 4-byte value at +4 is cut
     * to a short, and four 2-byte values sit at +14, +16, +18 and +20. intData keeps each record's
     * start offset.
     */
    private static void parseRecords() {
        slotCount = readIntAt(buffer, 0, 2);
        intData = new int[slotCount];
        int offset = 2;
        shortTable = new short[slotCount * 4];
        slotFlags = new int[slotCount];
        for (int i = 0; i < slotCount; i++) {
            intData[i] = offset;
            slotFlags[i] = (short) readIntAt(buffer, offset + 4, 4);
            shortTable[i * 4] = (short) readIntAt(buffer, offset + 10 + 3 + 1, 2);
            shortTable[i * 4 + 1] = (short) readIntAt(buffer, offset + 12 + 3 + 1, 2);
            shortTable[i * 4 + 2] = (short) readIntAt(buffer, offset + 14 + 3 + 1, 2);
            shortTable[i * 4 + 3] = (short) readIntAt(buffer, offset + 16 + 3 + 1, 2);
            offset += 6 + readIntAt(buffer, offset, 2);
        }
        parseGroups(offset);
    }

    private static byte byteAt(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * A zero group count returns early and leaves the previous group arrays in place. Each group
     * holds a 2-byte id, a count byte, then per entry a 2-byte value, a frame-count byte and 8
     * bytes per frame. Counts are signed bytes, so they must be 0 to 127.
     */
    private static void parseGroups(int offset) {
        exitX = byteAt(buffer, offset);
        if (exitX == 0) {
            return;
        }
        offset++;
        groupIds = new short[exitX];
        groupSizes = new byte[exitX];
        animFrames = new short[exitX][];
        animData = new byte[exitX][][];
        for (int i = 0; i < exitX; i++) {
            groupIds[i] = readShortAt(buffer, offset);
            offset += 2;
            byte count = byteAt(buffer, offset);
            offset++;
            groupSizes[i] = (byte) count;
            animFrames[i] = new short[count];
            animData[i] = new byte[count][];
            for (int j = 0; j < count; j++) {
                animFrames[i][j] = readShortAt(buffer, offset);
                offset += 2;
                byte frames = byteAt(buffer, offset);
                offset++;
                animData[i][j] = new byte[frames * 8];
                copyBytes(buffer, offset, animData[i][j]);
                offset += animData[i][j].length;
            }
        }
    }

    private static int getChunkSize(int index) {
        int start = 0;
        if (index > 0) {
            start = readIntAt(indexTable, (index - 1) * 4, 4);
        }
        return readIntAt(indexTable, index * 4, 4) - start;
    }

    private static short[] loadRect(int index, short[] rect) {
        rect[0] = shortTable[index * 4];
        rect[1] = shortTable[index * 4 + 1];
        rect[2] = shortTable[index * 4 + 2];
        rect[3] = shortTable[index * 4 + 3];
        return rect;
    }

    /**
     * Rects are {left, top, right, bottom} and edges are exclusive: {0,0,10,10} and {10,0,20,10}
     * do not overlap. A zero-width rect never overlaps.
     */
    static boolean rectsOverlap(short[] rectA, short[] rectB) {
        if (rectA[0] == rectA[2] || rectB[0] == rectB[2]) {
            return false;
        }
        if (rectA[0] >= rectB[2] || rectA[2] <= rectB[0]) {
            return false;
        }
        if (rectA[1] >= rectB[3] || rectA[3] <= rectB[1]) {
            return false;
        }
        return true;
    }

    /**
     * Clears every key state and empties the queue, so a key held while the canvas was hidden does
     * not stay latched.
     */
    static void resetInput() {
        dataVersion = 0;
        keyPressedMask = 0;
        keyRepeatMask = 0;
        keyLastMask = 0;
        keyHoldTicks = 0;
        keyMask = 0;
        for (int i = 0; i < 6; i++) {
            cachedValues[i] = 0;
        }
        cacheSize = 0;
        cacheIndex = 0;
    }

    // key states are queued in a six-slot ring buffer
    private static boolean enqueueKey(int mask) {
        if ((cacheIndex + 1) % 6 == cacheSize) {
            return false;
        }
        cachedValues[cacheIndex] = mask;
        cacheIndex = (cacheIndex + 1) % 6;
        return true;
    }

    /**
     * An empty queue returns the live keyMask, so a key still held keeps reading as down on every
     * tick.
     */
    private static int dequeueKey() {
        if (cacheIndex == cacheSize) {
            return keyMask;
        }
        int value = cachedValues[cacheSize];
        cacheSize = (cacheSize + 1) % 6;
        return value;
    }

    /**
     * Runs once per tick. keyPressedMask holds only the bits set now but not last tick;
     * dataVersion keeps the last state for the next comparison.
     */
    private static void updateKeyEdges() {
        int pressed = dequeueKey();
        keyPressedMask = ~dataVersion & pressed;
        dataVersion = pressed;
        keyHoldTicks++;
        if (keyPressedMask != 0) {
            // The same key pressed again within four ticks sets keyRepeatMask for that tick.
            // Example: press at tick 0 and again at tick 2, and keyHoldTicks is 2. keyLastMask is
            // then cleared, so a third quick press starts a new pair.
            if (keyLastMask != 0 && keyHoldTicks < 4 && keyLastMask == keyPressedMask) {
                keyRepeatMask = keyPressedMask;
                keyLastMask = 0;
                return;
            }
            keyHoldTicks = 0;
            keyRepeatMask = 0;
            keyLastMask = keyPressedMask;
        } else if (keyRepeatMask != 0) {
            keyRepeatMask = 0;
        }
    }

    static boolean isKeyDown(int mask) {
        if ((dataVersion & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (keyPressedMask != 0) {
            return true;
        }
        return false;
    }

    static boolean isKeyHeld(int mask) {
        if ((keyRepeatMask & mask) != 0) {
            return true;
        }
        return false;
    }

    static boolean isKeyPressed(int mask) {
        if ((keyPressedMask & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Each key gets its own bit so several can be ORed into one mask. Negative codes are the
     * FullCanvas arrow, centre and soft keys; 48 to 57 are '0' to '9', 35 is '#' and 42 is '*'.
     * The digit pad aliases the arrows (2 up, 8 down, 4 left, 6 right, 5 centre). Unknown keys
     * give 0.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
            case 53:
                return 1048576;
            case -4:
            case 54:
                return 8;
            case -3:
            case 52:
                return 4;
            case -2:
            case 56:
                return 2;
            case -1:
            case 50:
                return 1;
            case 35:
                return 32768;
            case 42:
                return 16384;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 128;
            case 55:
                return 2048;
            case 57:
                return 8192;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        int mask = mapKeyCode(keyCode);
        keyMask |= mask;
        enqueueKey(keyMask);
    }

    protected final void keyReleased(int keyCode) {
        keyMask &= ~mapKeyCode(keyCode);
        enqueueKey(keyMask);
    }

    /**
     * Yields up to ten times, stopping early once free memory reads below the value taken before
     * the collection.
     */
    private static void gcAndWait() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                return;
            }
        }
    }
}
