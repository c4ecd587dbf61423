import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lavax.microedition.io.Connector;

public final class GameCanvas extends FullCanvas implements Runnable, Renderable {
    public static Midlet midlet;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean inBattle;
    public static int menuSelection;
    public static int screenState = 0;
    static Sprite[] sprites;
    static Sprite background;
    static Sprite charSprites;
    static Sprite backgroundPanel2;
    static Sprite backgroundPanel;
    static Image loadingImage;
    static byte[] levelData;
    static int[] tileData;
    static short[] tileIndices;
    static byte[] tileFlags;
    public static int tick;
    public static DataInputStream resourceStream;
    public static int resourceCount;
    static byte[] mapBytes;
    static Image[] tileImages;
    static Actor[] actors;
    static Image backImage2;
    static Image[] frameImages2 = new Image[7];
    static Image zoomImage;
    static Image bannerImage;
    static Image cursorImage;
    static Image buttonImage;
    static Image[] fontImages = new Image[8];
    static Image backImage;
    static String[] labels;
    static String[] menuLabels;
    static String[] hintLabels;
    static boolean clearScreenPending;
    static boolean screenCleared;
    public static int baseline = 0;
    public static int selectedIndex;
    public static int menuCounter;
    public static int menuOffset;
    public static boolean confirmMode;
    public static byte difficulty = 1;
    public static int menuIndex;
    public static int menuTop;
    static int menuRows;
    static final Font smallFont = Font.getFont(0, 0, 8);
    static final Font largeFont = Font.getFont(0, 1, 16);
    static Font currentFont = smallFont;
    static final int fontHeight = smallFont.getHeight();
    static int difficulty2 = 3;
    static String messageText = "text";
    public static int debugLevel = -1;
    public static int pageIndex = 0;
    public static boolean firstFrame = true;
    public static boolean autoAdvance;
    public static int cursorPos2 = -1;
    public static int centerX = 146;
    public static int centerY = 28;
    public static int[] keyCodes = {119, 196, 46, 193, 141, 78, 91, 147, 33, 115, 152, 154, 48, 55};
    public static boolean busy = false;
    public static int animStep2;
    public static int delay = 15;
    static Image gameOverImage;
    public static int loadProgress = 0;
    public static boolean loadingDone = false;
    static int hoverId = -1;
    static int hoverId2 = -1;
    static final int[] levelIds = {2, 3, 4, 5, 6};
    static int titleStep = 0;
    public static int menuState;
    /**
     * Subtraction binds tighter than the shift, so this is (208 - fontHeight) / 2; with a 12-pixel
     * font it gives 98.
     */
    static final int bottomY = 208 - fontHeight >> 1;
    static boolean dirtyFlag;
    static int flagMask = 1;
    static final int[] buttonIds = {114, 52, 87, 122};
    static final int[] bitMasks = {0, 1, 2, 4, 8, 16};
    static int fadeSteps;
    static boolean fadeDone;
    static int scrollY;
    static final int[] damageValues;
    public static int scoreTotal;
    static boolean soundPlaying;
    static int textScroll;
    static Font currentFont2;
    static int resultStep;
    static int levelScore;
    static int boxY;
    static int activeButton;
    static int buttonSpacing;
    static int buttonStep;
    static int buttonIndex;
    static int pressedButton;
    static int releasedButton;
    static int[] ammoCounts;
    static int panelX;
    static int panelY;
    static int panelRows;
    static boolean panelOpen;
    static int panelScroll;
    static int panelWidth;
    static final int marqueeBaselineY;
    static boolean marqueeActive;
    static int marqueeX;
    static final int textX;
    static int hpMax;
    static int hpCurrent;
    static int hintOffset;
    static int hintTimer;
    static int hintHeight;
    public static int slot0PlayTime;
    public static int slot1PlayTime;
    public static int slot2PlayTime;
    public static int slot0Level;
    public static int slot1Level;
    public static int slot2Level;
    public static int saveSlot;
    public static int[] playerStats;
    public static boolean musicOn;
    public static boolean vibrateOn;
    public static boolean soundLoaded;
    static int volume;
    public static int currentTrack;
    static int queuedTrack;
    static int lastTrack;
    static boolean trackLooping;
    static int trackTimer;
    public static int cameraMode;
    public static int cursorFrame;
    public static int cursorSize;
    static String nameA;
    static String nameB;
    static String nameC;
    static String nameD;
    static boolean animating;
    static int nameLength;
    static byte nameCharIndex;
    private static int lineCount;
    private static String[] lines;
    public static final Font measureFont;
    public static final int lineHeight;
    public static final int baselineOffset;
    static RecordStore recordStore;
    static byte[] entryBytes;
    static byte[] backupData;
    public static int[] playerVars;
    public static int[] enemyVars;
    public static int[] itemVars;
    public static short unlockedLevels;
    public static Cursor loader;
    static boolean genuineUnlocked;
    static boolean dirty;
    static byte byteMode;
    public static int pendingChoice;
    static boolean isTutorial;
    static Image bgImage;
    static Actor2[] actorPool;
    static short[] pathX;
    static short[] pathY;
    static int pathLength;
    static int pathIndex;
    static short[] tileMap;
    static int tileMapWidth;
    static int[] layerOffsets;
    static int mapWidth;
    static int mapHeight;
    static int[] rowOffsets;
    static int[] columnOffsets;
    static byte[][] collisionMap;
    static int[] spawnX;
    static int[] spawnY;
    static boolean mapDirty;
    static boolean mapLoaded;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int scrollTargetX;
    static int scrollTargetY;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static DirectGraphics bufferDirectGraphics;
    public static int[] clipRect;
    private static Image[] effectImages;
    private static int effectFrame;
    static int bufferX;
    static int bufferY;
    static int tileStartX;
    static int tileStartY;
    static int tileEndX;
    static int tileEndY;
    static int drawOffsetX;
    static int drawOffsetY;
    static int shakeX;
    static int shakeY;
    static int shakeTime;
    static int shakePower;
    static short[] viewBounds;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraSpeed;
    static boolean cameraLocked;
    static boolean cameraFollow;
    static int eventIndex;
    static int eventTimer;
    static int eventParam;
    static int eventTarget;
    static int eventX;
    static int eventY;
    static int eventCount;
    static boolean eventRunning;
    static int scriptPos;
    static short[] scriptData;
    static byte[] scriptFlags;
    static short[][] triggerTable;
    static byte[][][] dialogData;
    static int dialogIndex;
    static int dialogLine;
    static int dialogChar;
    static int dialogSpeaker;
    static Actor2 focusActor;
    static boolean dialogWaiting;
    static boolean fadeInActive;
    static boolean fadeOutActive;
    static int fadeLevel;
    static int[] fadePalette;
    static short[] fadeColors;
    static int messageId;
    static boolean messageShown;
    static int flashTimer;
    static int quakeStrength;
    static boolean flashing;
    static int flashLeft;
    static boolean warpActive;
    static int warpTimer;
    static boolean rainActive;
    static int rainTimer;
    static boolean blackoutActive;
    static int blackoutTimer;
    static boolean titleShown;
    static int titleTimer;
    static boolean bossActive;
    static int bossTimer;
    static boolean bossDefeated;
    static int bossHp;
    static boolean effectActive;
    static int effectTicks;
    static boolean spellActive;
    static int spellTimer;
    static boolean chargeActive;
    static int chargeMax;
    static boolean dialogOpen;
    static boolean fadeIn;
    static int fadeAlpha;
    static boolean paused;
    public static int fadeTarget;
    public static int effectTimer;
    public static int money;
    public static int experience;
    public static int playerLevel;
    public static int killCount;
    private static long lastFrameTime;
    public static boolean gameOver;
    public static int endScore;
    static Random random;
    public static int rewardGold;
    public static int rewardExp;
    public static int rewardItem;
    public static int rewardCount;
    public static int rewardType;
    public static int rewardTimer;
    private static int[] cachedValues;
    private static int cacheIndex;
    private static int cacheSize;

    static {
        int[] lowBitMasks = {1, 3, 7, 15, 31};
        fadeSteps = 14;
        fadeDone = false;
        damageValues = new int[]{124, 119, 132, 139, 138};
        soundPlaying = false;
        textScroll = 0;
        resultStep = 0;
        levelScore = 0;
        boxY = 120;
        activeButton = buttonIds[0];
        buttonSpacing = 2;
        buttonStep = 1;
        buttonIndex = 0;
        pressedButton = -1;
        releasedButton = -1;
        ammoCounts = new int[21];
        panelX = 40;
        panelY = 88;
        panelRows = 3;
        panelScroll = 0;
        panelWidth = 86;
        // Centers one text line in a 33-pixel band starting at y 161; with a 13-pixel font this is
        // 161 + 10 = 171.
        marqueeBaselineY = 161 + (33 - fontHeight >> 1);
        marqueeActive = false;
        int[] buttonPoints = {119, 95, 173, 124, 173, 187, 119, 216, 66, 187, 66, 124};
        marqueeX = 0;
        // Same centering as marqueeBaselineY over a 39-pixel band from 152; with a 13-pixel font
        // this is 152 + 13 = 165.
        textX = 152 + (39 - fontHeight >> 1);
        hpMax = 50;
        hpCurrent = hpMax;
        hintOffset = 30;
        hintHeight = 18;
        slot0Level = 0;
        slot1Level = 0;
        slot2Level = 0;
        saveSlot = 0;
        playerStats = new int[2];
        musicOn = true;
        vibrateOn = true;
        soundLoaded = false;
        currentTrack = -1;
        queuedTrack = -1;
        lastTrack = -1;
        trackLooping = false;
        cursorSize = 3;
        nameA = "";
        nameB = "";
        nameC = "";
        nameD = "";
        animating = false;
        nameLength = 0;
        nameCharIndex = 0;
        lineCount = 0;
        lines = new String[10];
        measureFont = Font.getFont(0, 1, 8);
        Font.getFont(0, 1, 0);
        Font.getFont(64, 1, 16);
        lineHeight = measureFont.getHeight() - 1;
        measureFont.stringWidth("\u5bbd");
        baselineOffset = measureFont.getBaselinePosition();
        entryBytes = new byte[0];
        backupData = new byte[0];
        playerVars = new int[10];
        enemyVars = new int[10];
        itemVars = new int[10];
        byteMode = 0;
        mapDirty = true;
        clipRect = new int[4];
        effectImages = new Image[7];
        effectFrame = 0;
        viewBounds = new short[4];
        cameraLocked = false;
        cameraFollow = false;
        messageId = -1;
        messageShown = false;
        flashTimer = 0;
        quakeStrength = 4;
        flashing = false;
        warpActive = false;
        rainActive = false;
        blackoutActive = false;
        bossActive = false;
        chargeMax = 50;
        fadeTarget = 50;
        // effectTimer starts equal to fadeTarget (50), and screen 31 only leaves when effectTimer
        // is greater, so entering that screen does not switch to battle at once.
        effectTimer = fadeTarget;
        endScore = 70;
        random = new Random();
        cachedValues = new int[6];
    }

    /** Opens the SMS connection; returns true when it fails. */
    public static boolean openMessageConnection() {
        try {
            Cursor.connection = (MessageConnection) Connector.open(Cursor.address);
            Cursor.message = (TextMessage) Cursor.connection.newMessage(messageText);
            Cursor.state = 2;
            return false;
        } catch (IOException connectFailed) {
            return true;
        }
    }

    public static void loadGameData() {
        try {
            initObjects();
            Effects.init();
            // The resource starts with a count, then that many 9-byte entries that are skipped,
            // then a second unsigned short that is read and discarded before the sprite data.
            resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
            resourceCount = resourceStream.readUnsignedShort();
            resourceStream.skip(resourceCount * 9);
            resourceStream.readUnsignedShort();

            Sprite slot;
            (slot = new Sprite()).load(resourceStream);
            backgroundPanel = slot;
            backgroundPanel.image = Image.createImage("/bg");

            // The stream is closed and released before the tables are built; nothing after this
            // point reads from it.
            resourceStream.close();
            resourceStream = null;
            initTables();

            loadStrings();
            // The four names take their defaults from the first four menu labels, so loadStrings
            // must run first.
            nameA = menuLabels[0];
            nameB = menuLabels[1];
            nameC = menuLabels[2];
            nameD = menuLabels[3];
            difficulty = 1;
            backImage2 = Image.createImage("/closesond");
        } catch (Exception loadFailed) {
            ErrorLog.log(loadFailed);
        }
    }

    /** Standard MIDP paint hook - delegates to the screen dispatcher. */
    protected final void paint(Graphics canvasGraphics) {
        // Every draw helper works on these static fields, so they are refreshed on each paint call
        // before dispatch.
        graphics = canvasGraphics;
        directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);
        renderScreen();
    }

    /** Main screen dispatcher - one case per game screen. */
    private static void renderScreen() {
        try {
            // Key edges are computed once before dispatch so every screen sees the same pressed
            // and released state for this frame.
            updateKeyEdges();
            switch (screenState) {

                case -1: // debug level picker
                    drawBackdrop(0);
                    graphics.setColor(16711680);
                    graphics.drawString(new StringBuffer().append("").append(debugLevel).toString(), 88, 104, 0);
                    // Bit 4 steps left and bit 8 steps right through levels 0 to 7, wrapping at
                    // both ends.
                    if (isKeyPressed(4)) {
                        debugLevel--;
                        if (debugLevel < 0) {
                            debugLevel = 7;
                        }
                        break;
                    }
                    if (isKeyPressed(8)) {
                        debugLevel++;
                        if (debugLevel > 7) {
                            debugLevel = 0;
                        }
                        break;
                    }
                    if (isKeyPressed(1048576)) {
                        setScreen(12);
                        break;
                    }
                    if (isKeyPressed(131072)) {
                        setScreen(3);
                        debugLevel = -1;
                    }
                    break;

                case 0:
                    if (splashFinished()) {
                        loadSpriteSheet();
                        confirmMode = false;
                        setScreen(5);
                    }
                    break;

                case 1:
                    drawBackdrop(screenState);
                    graphics.setColor(0x00FFFFFF);
                    drawExitPrompt();
                    // 1130496 combines bits 1048576, 65536 and 16384; 163840 combines 131072 and
                    // 32768.
                    if (isKeyPressed(1130496)) {
                        confirmMode = true;
                        setScreen(5);
                    } else if (isKeyPressed(163840)) {
                        confirmMode = false;
                        setScreen(5);
                    }
                    break;

                case 2:
                    updateGameOver();
                    refresh();
                    break;

                case 3:
                    drawBackdrop(screenState);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(bannerImage, 88, 0, 17);
                    graphics.drawImage(backImage2, 88, 90, 17);
                    updateSoundPrompt();
                    handleSoftKeys(1, 3);
                    break;

                case 4:
                    if (pendingChoice != 3) {
                        paintScene(graphics);
                        drawHud();
                    } else {
                        drawBackdrop(screenState);
                    }
                    updateGameplay();
                    handleSoftKeys(1, 3);
                    break;

                case 5:
                    drawBackdrop(screenState);
                    loadMenuAssets();
                    drawProgressScreen();
                    break;

                case 6:
                    drawBackdrop(screenState);
                    loadBmAssets();
                    drawProgressScreen();
                    break;

                case 9:
                    if (pendingChoice == 29 || pendingChoice == 9 ||
                            pendingChoice == 28 || pendingChoice == 15) {
                        // The scene and its backdrop are drawn only on the first frame after
                        // entry; later frames draw just the menu on top.
                        if (firstFrame) {
                            paintScene(graphics);
                            drawHud();
                            // The mask with 0 discards the first constant, so the color is
                            // 5785204, the same fill used by the other menus.
                            graphics.setColor(0x0058474C & 0 | 5785204);
                            graphics.setClip(0, 0, 176, 208);
                            graphics.fillRect(0, 0, 176, 208);
                            firstFrame = false;
                        }
                        updatePauseMenu();
                        handleSoftKeys(1, 3);
                    } else if (pendingChoice < 22 || pendingChoice > 26) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        drawSoftKeys("返回游戏", null);
                        if (isKeyPressed(65536)) setScreen(pendingChoice);
                    } else {
                        if (firstFrame) {
                            paintScene(graphics);
                            drawHud();
                            graphics.setColor(5785204);
                            graphics.setClip(0, 0, 176, 208);
                            graphics.fillRect(0, 0, 176, 208);
                            firstFrame = false;
                        }
                        updatePauseMenu();
                        handleSoftKeys(1, 3);
                    }
                    break;

                case 10:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        firstFrame = false;
                    }
                    updateRecordScreen();
                    handleSoftKeys(1, 3);
                    break;

                case 12:
                    drawBackdrop(screenState);
                    if (!isTutorial) updateLevelLoad();
                    else updateTutorialLoad();
                    drawProgressScreen();
                    // The load step may switch to the result screen; the hint offset is adjusted
                    // only when that happens in this frame.
                    if (screenState == 250) hintOffset = 40;
                    break;

                case 13: // free camera movement
                    if (tick > 36) tick = 36;
                    // tick grows by one per frame and is clamped to 36, so holding a direction
                    // ramps the scroll speed up to 72 pixels per frame; it drops back to 0 when no
                    // key is held.
                    int scrollSpeed = tick * 2;
                    if (isKeyPressed(8192)) {
                        setScreen(15);
                    } else if (isKeyDown(4)) {
                        // Actor positions are in 8-bit fixed point, hence the shift by 8, while
                        // the camera moves in whole pixels.
                        Actor2.player.posX -= scrollSpeed << 8;
                        cameraX -= scrollSpeed;
                    } else if (isKeyDown(8)) {
                        Actor2.player.posX += scrollSpeed << 8;
                        cameraX += scrollSpeed;
                    } else if (isKeyDown(1)) {
                        Actor2.player.posY -= scrollSpeed << 8;
                        cameraY -= scrollSpeed;
                    } else if (isKeyDown(2)) {
                        Actor2.player.posY += scrollSpeed << 8;
                        cameraY += scrollSpeed;
                    } else if (isKeyPressed(16)) {
                        // Cycles 1..9, then -3, -2, -1, and skips 0 on the way back to 1.
                        if (++cursorFrame > 9) cursorFrame = -3;
                        if (cursorFrame == 0) cursorFrame = 1;
                    } else {
                        tick = 0;
                    }
                    setOverlay(false);
                    paintScene(graphics);
                    break;

                case 15:
                    if (Actor2.sceneMode == 5) {
                        Actor2.sceneTimer--;
                        if (Actor2.sceneTimer <= 0) {
                            showHud();
                            Actor2.sceneMode = 0;
                        }
                    }
                    updateGame();
                    if (fadeInActive && isKeyPressed(16)) {
                        skipFade();
                        stepTransition();
                    }

                    if (clearScreenPending) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        screenCleared = true;
                        clearScreenPending = false;
                    } else {
                        // screen shake
                        if (flashTimer >= 0 && Actor2.sceneMode != 0) {
                            flashTimer--;
                            if (flashTimer == 2 || flashTimer == 0) {
                                graphics.translate(0, 2);
                            } else {
                                graphics.translate(0, 0);
                            }
                        }

                        // updateGame may already have switched screens this frame, so the scene is
                        // only painted while this screen is still current.
                        if (screenState == 15) {
                            paintScene(graphics);
                            drawHud();
                        }

                        if (Actor2.sceneMode == 0 || blackoutActive) {
                            updateFade(graphics, 32);
                        }

                        if (inBattle) {
                            // Bit 30 of playerVars[9] ends the battle, but only once any running
                            // fade-out has finished.
                            if ((playerVars[9] & 0x40000000) != 0 && !fadeOutActive)
                                setScreen(32);
                        } else if (Actor2.sceneMode == 0 && Actor2.player.actionId != 42
                                && !fadeOutActive && !fadeInActive) {
                            if (isKeyPressed(65536)) setScreen(9);
                            else if (isKeyPressed(131072)) setScreen(22);
                        }
                    }

                    if (flashing) {
                        graphics.setClip(0, 0, 176, 208);
                        // The fill still runs on the frame flashLeft reaches 0, so a flashLeft of
                        // 3 gives three white frames.
                        flashing = --flashLeft > 0;
                        graphics.setColor(0x00FFFFFF);
                        graphics.fillRect(0, 0, 176, 208);
                    }

                    if (effectActive) {
                        drawEffect(Actor2.player.variant);
                    }

                    if (dialogOpen) {
                        if (fadeIn) {
                            // The letterbox opacity moves 2 per frame between 0 and 64, so opening
                            // takes 32 frames; when closing, the box stays open until fadeAlpha
                            // reaches 0.
                            if (fadeAlpha > 0) fadeAlpha -= 2;
                            else dialogOpen = false;
                        } else if (fadeAlpha < 64) {
                            fadeAlpha += 2;
                        }
                        drawLetterbox(fadeAlpha);
                    }
                    break;

                case 16:
                    drawLevelSelect();
                    if (menuState == 11) {
                        handleSoftKeys(1, 3);
                    } else {
                        handleSoftKeys(1, 999);
                    }
                    break;

                case 22:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        graphics.setColor(5785204);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.fillRect(0, 0, 176, 208);
                        firstFrame = false;
                    }
                    showStatsScreen();
                    handleSoftKeys(1, 3);
                    break;

                case 23:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        firstFrame = false;
                    }
                    drawUpgradeMenu();
                    handleSoftKeys(1, 3);
                    break;

                case 24:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        graphics.setColor(5785204);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.fillRect(0, 0, 176, 208);
                        firstFrame = false;
                    }
                    drawAttackMenu();
                    handleSoftKeys(1, 3);
                    break;

                case 25:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        graphics.setColor(5785204);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.fillRect(0, 0, 176, 208);
                        firstFrame = false;
                    }
                    drawSkillMenu();
                    handleSoftKeys(1, 3);
                    break;

                case 26:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        firstFrame = false;
                    }
                    showSlotMenu();
                    handleSoftKeys(1, 3);
                    break;

                case 28:
                    if (pendingChoice != 25 && pendingChoice != 9) {
                        drawBackdrop(screenState);
                    } else if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        graphics.setColor(5785204);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.fillRect(0, 0, 176, 208);
                        firstFrame = false;
                    }
                    drawInventory();
                    handleSoftKeys(999, 3);
                    break;

                case 29:
                    if (pendingChoice != 25 && pendingChoice != 9) {
                        drawBackdrop(screenState);
                    } else if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        firstFrame = false;
                    }
                    drawOptions();
                    handleSoftKeys(1, 3);
                    break;

                case 30:
                    drawBackdrop(screenState);
                    drawBattleIntro();
                    handleSoftKeys(1, 3);
                    break;

                case 31:
                    stepTransition();
                    updateGame();
                    paintScene(graphics);
                    drawHud();
                    updateFade(graphics, 32);
                    // Reaching the fade target starts the battle: baseline 9 selects the result
                    // screen that depends on pendingChoice, and the level load screen follows.
                    if (effectTimer > fadeTarget) {
                        Actor2.eventId = 267;
                        baseline = 9;
                        inBattle = true;
                        setScreen(12);
                    }
                    break;

                case 33:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        graphics.setColor(5785204);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.fillRect(0, 0, 176, 208);
                        firstFrame = false;
                    }
                    drawStatsMenu();
                    handleSoftKeys(1, 3);
                    break;

                case 34:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        graphics.setColor(5785204);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.fillRect(0, 0, 176, 208);
                        firstFrame = false;
                    }
                    showSlotConfirm();
                    handleSoftKeys(1, 3);
                    break;

                case 35:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        firstFrame = false;
                    }
                    drawItemPanel();
                    handleSoftKeys(1, 3);
                    break;

                case 40:
                    showGenuineSmsScreen();
                    break;

                case 41:
                    showStage3SmsScreen();
                    break;

                case 42:
                    showStage2SmsScreen();
                    break;

                case 43:
                    updateTransaction();
                    break;

                case 44:
                    showMessageScreen();
                    break;

                case 45:
                    drawMainMenu2();
                    break;

                case 46:
                    drawConfirmDialog();
                    break;

                case 47:
                    drawPromptDialog();
                    break;

                case 230:
                    handleSoftKeys(1, 3);
                    break;

                // Level completion screen, chosen by the finished level.
                case 250:
                    // baseline holds the 1-based level chosen on the level select screen; levels 2
                    // to 8 award baseline * 100.
                    switch (baseline) {
                        case 2:
                            drawResultScreen(257, 200);
                            break;
                        case 3:
                            drawResultScreen(258, 300);
                            break;
                        case 4:
                            drawResultScreen(259, 400);
                            break;
                        case 5:
                            drawResultScreen(260, 500);
                            break;
                        case 6:
                            drawResultScreen(261, 600);
                            break;
                        case 7:
                            drawResultScreen(255, 700);
                            break;
                        case 8:
                            drawResultScreen(263, 800);
                            break;
                        case 9:
                            // Level 9 has two outcomes: pendingChoice 15 awards 1000, any other
                            // value awards 100.
                            if (pendingChoice == 15)
                                drawResultScreen(255, 1000);
                            else
                                drawResultScreen(264, 100);
                            break;
                        default:
                            drawResultScreen(256, levelScore);
                            break;
                    }
                    break;

                case 260:
                    drawEnding();
                    break;

                case 270:
                    drawBackdrop(screenState);
                    drawItemInfo();
                    handleSoftKeys(999, 3);
                    break;

                default:
                    break;
            }
        } catch (Exception dispatchFailed) {
            ErrorLog.log(dispatchFailed);
        }
        tick++;
    }


    private static void drawItemPanel() {
        drawSlotList(9);
        drawText(labels[174], 0, 88, 95, 1, 1, 0, 0, false, 16762236, false, true, 6701366);
        // 196608 is bits 131072 and 65536; bit 131072 is tested first, so that key cancels and
        // leaves the item count untouched.
        if (isKeyPressed(196608)) {
            if (isKeyPressed(131072)) {
                Actor2.player.resetAction();
            } else {
                // Using the item consumes one from slot 13 and puts the player back into the idle
                // action for the current form, at the spawn point.
                ammoCounts[13]--;
                if (Actor2.form > 0) {
                    if (Actor2.form == 1) Actor2.player.setAction(17);
                    else if (Actor2.form == 2) Actor2.player.setAction(26);
                    else Actor2.player.setAction(5);
                } else {
                    Actor2.player.setAction(0);
                }
                Actor2.player.homeX = Actor2.spawnX;
                Actor2.player.homeY = Actor2.spawnY;
                messageShown = false;
                flashing = false;
                effectActive = false;
                Actor2.pendingEffect = 0;
            }
            // Both choices return to the gameplay screen.
            setScreen(15);
        }
    }

    /**
     * Level Select
     */
    private static void drawLevelSelect() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(bgImage, 88, 0, 17);
        // Each level reads an x,y pair from keyCodes at index i * 2 and i * 2 + 1; the table holds
        // 14 values, so unlockedLevels, menuIndex and cursorPos2 must stay within 7 levels.
        for (int i = 0; i <= unlockedLevels - 1; i++) {
            // cursorPos2 is 1-based, so cursorPos2 - 1 is the array slot of the newly unlocked
            // level; at its initial value -1 no entry matches and every level draws normally.
            if (i != cursorPos2 - 1) {
                sprites[37].draw(0, i, keyCodes[i * 2], keyCodes[i * 2 + 1], false, false, graphics, 1, i, -1);
            } else {
                if (!autoAdvance) delay--;
                if (delay < 1) delay = 1;
                // the newly unlocked level fades in
                sprites[37].draw(0, cursorPos2 - 1, keyCodes[(cursorPos2 - 1) * 2], keyCodes[(cursorPos2 - 1) * 2 + 1], false, false, graphics, 1, cursorPos2 - 1, 255 / delay << 24 | 0xffffff);
                if ((unlockedLevels == cursorPos2 && delay == 1) || (autoAdvance && delay == 1)) {
                    sprites[37].draw(0, 9, keyCodes[(cursorPos2 - 1) * 2], keyCodes[(cursorPos2 - 1) * 2 + 1] - animStep2 % 5, false, false, graphics, 0, -1, 0);
                }
            }
        }
        // Starting from 0, animStep2 alternates between 0 and 1 each frame, so the marker drawn
        // with animStep2 % 5 bobs by one pixel.
        if (animStep2 % 10 == 0) {
            animStep2++;
        } else if (animStep2 < 10) {
            animStep2--;
        }
        sprites[37].draw(0, 10, keyCodes[menuIndex * 2], keyCodes[menuIndex * 2 + 1], false, false, graphics, 0, -1, 0);
        // centerX and centerY are pixels; the marker stores them in 8-bit fixed point.
        Actor2.marker.posX = centerX << 8;
        Actor2.marker.posY = centerY << 8;
        if (Actor2.marker.finished) {
            busy = true;
        }
        Actor2.marker.update();
        if (busy) {
            if (menuIndex == 0) {
            	drawTextBox(0,labels[164],0,(centerX-120),(centerY-20),0,0x00B0,0);
            } else if (menuIndex == 1) {
            	drawTextBox(0,labels[165],0,(centerX-110),(centerY-20),0,0x00B0,0);
            } else if (menuIndex == 2) {
            	drawTextBox(0,labels[166],0,(centerX-20),(centerY-20),0,0x00B0,0);
            } else if (menuIndex == 3) {
            	drawTextBox(0,labels[167],0,(centerX-20),(centerY-20),0,0x00B0,0);
            } else if (menuIndex == 4) {
            	drawTextBox(0,labels[168],0,(centerX-20),(centerY-20),0,0x00B0,0);
            } else if (menuIndex == 5) {
            	drawTextBox(0,labels[169],0,(centerX-20),(centerY-20),0,0x00B0,0);
            } else if (menuIndex == 6) {
            	drawTextBox(0,labels[172],0,(centerX-20),(centerY-20),0,0x00B0,0);
            }
        }
        // Navigation and confirm are only accepted while delay sits at its start value 15 or its
        // end value 1, so a fade that is still running can't be interrupted.
        if (isKeyPressed(5) && (delay == 1 || delay == 15)) {
            busy = false;
            // Bits 1 and 4 move back and bits 2 and 8 move forward, each wrapping within the
            // unlocked levels.
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = unlockedLevels - 1;
            }
        } else if (isKeyPressed(10) && (delay == 1 || delay == 15)) {
            busy = false;
            menuIndex++;
            if (menuIndex > unlockedLevels - 1) {
                menuIndex = 0;
            }
        }
        // 1114112 is bits 1048576 and 65536; either key confirms the highlighted level.
        if (isKeyPressed(1114112) && (delay == 1 || delay == 15)) {
            // Confirming the newly unlocked level ends its fade-in and resets delay to 15 for the
            // next unlock.
            if (menuIndex + 1 == cursorPos2) {
                autoAdvance = false;
                delay = 15;
            }
            Actor2.eventId = 0;
            // The marker is released here and dereferenced on every frame of this screen, so this
            // screen must not be drawn again until it is set anew.
            Actor2.marker = null;
            // flagMask and entryMode are only set on the first level entry, while baseline is
            // still 0.
            if (baseline == 0) {
                if (dirty) {
                    flagMask = 31;
                    Actor2.entryMode = 3;
                } else {
                    flagMask = 1;
                }
            }
            // menuIndex is 0-based and baseline is 1-based.
            baseline = menuIndex + 1;
            setScreen(12);
        }
    }


}
