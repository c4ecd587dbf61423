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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class GameCanvas extends FullCanvas implements Runnable, Renderable {
    public static Midlet midlet;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean inBattle;
    public static int menuSelection;
    public static int screenState = 0;
    static Sprite[] sprites;
    static Sprite uiSprite;
    static Sprite fontSprite;
    static Sprite backgroundPanel2;
    static Sprite backgroundPanel;
    static Image loadingImage;
    static byte[] levelData;
    static int[] recordOffsets;
    static short[] recordBoxes;
    static byte[] chunkEnds;
    public static int tick;
    public static DataInputStream resourceStream;
    public static int resourceCount;
    static byte[] mapBytes;
    static Image[] typeImages;
    static Actor[] actors;
    static Image backImage2;
    static Image[] splashImages = new Image[7];
    static Image zoomImage;
    static Image bannerImage;
    static Image cursorImage;
    static Image buttonImage;
    static Image[] npcImages = new Image[8];
    static Image backImage;
    static String[] labels;
    static String[] menuLabels;
    static String[] hintLabels;
    static boolean clearScreenPending;
    static boolean screenCleared;
    public static int currentLevel = 0;
    public static int savedLevel0;
    public static int savedLevel1;
    public static int savedLevel2;
    public static boolean confirmMode;
    /**
     * The options menu toggles this between 0 and 1.
     */
    public static byte difficulty = 1;
    public static int menuIndex;
    public static int slotCursor;
    static int chunkCount;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font currentFont = smallFont;
    static final int fontHeight = smallFont.getHeight();
    static int difficulty2 = 3;
    static String messageText = "text";
    public static int debugLevel = -1;
    public static int pageIndex = 0;
    public static boolean firstFrame = true;
    public static boolean autoAdvance;
    public static int newLevel = -1;
    public static int markerX = 146;
    public static int markerY = 28;
    public static int[] levelIconXY = {119, 196, 46, 193, 141, 78, 91, 147, 33, 115, 152, 154, 48, 55};
    public static boolean levelHintShown = false;
    public static int markerBob;
    public static int unlockFade = 15;
    static Image gameOverImage;
    /**
     * tickBlink keeps this in the range -1..4.
     */
    public static int arrowBob = 0;
    public static boolean arrowBobRising = false;
    static int dialogEntry = -1;
    static int dialogLastEntry = -1;
    /**
     * Its length sets how many entries the mode menu can select.
     */
    static final int[] modeLabelIds = {2, 3, 4, 5, 6};
    static int helpScrollX = 0;
    public static int menuState;
    /**
     * Subtraction binds tighter than the shift, so this is (208 - fontHeight) / 2; with a 12-pixel
     * font it gives 98.
     */
    static final int bottomY = 208 - fontHeight >> 1;
    static boolean quitConfirmOpen;
    static int flagMask = 1;
    static final int[] skillIconXY = {114, 52, 87, 122};
    static final int[] bitMasks = {0, 1, 2, 4, 8, 16};
    static int skillIconLift;
    static boolean levelTooLow;
    static int scrollY;
    static final int[] tabLabelIds;
    public static int menuCursor;
    static boolean soundPlaying;
    static int textScroll;
    static Font currentFont2;
    static int resultStep;
    static int levelScore;
    static int dialogY;
    static int dialogX;
    static int yesStyle;
    static int noStyle;
    static int confirmOpen;
    static int quickItemA;
    static int quickItemB;
    static int[] ammoCounts;
    static int itemUseAnim;
    static int descScrollX;
    static int descScrollSpeed;
    static boolean panelOpen;
    static int itemListTop;
    static int panelWidth;
    static final int marqueeBaselineY;
    static boolean errorPopupOpen;
    static int marqueeX;
    static final int itemDescY;
    static int titleDuration;
    static int titleFrame;
    static int hintOffset;
    static int titleHintId;
    static int selectedSkill;
    public static int slot0PlayTime;
    public static int slot1PlayTime;
    public static int slot2PlayTime;
    public static int slot0Level;
    public static int slot1Level;
    public static int slot2Level;
    public static int saveSlot;
    public static int[] markupState;
    public static boolean dialogIdle;
    public static boolean vibrateOn;
    public static boolean soundLoaded;
    static int volume;
    public static int dialogEndScreen;
    static int dialogWaitKey;
    static int dialogSkillDigit;
    static boolean waitingForKey;
    static int curtainHeight;
    public static int cameraMode;
    public static int cursorFrame;
    public static int cursorSize;
    static String nameA;
    static String nameB;
    static String nameC;
    static String nameD;
    static boolean animating;
    static int creditsScroll;
    static byte redCharsLeft;
    private static int marqueeScroll;
    private static String[] marqueeTexts;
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
    public static int previousScreen;
    static boolean isTutorial;
    static Image levelMapImage;
    static Actor2[] actorPool;
    static short[] nextShell;
    static short[] prevShell;
    static int activeHead;
    static int freeHead;
    static short[] drawNext;
    static int listCursor;
    static int[] tempIds;
    static int activeShellCount;
    static int layerCount;
    static int[] layerWidths;
    static int[] layerHeights;
    static byte[][] layerTiles;
    static int[] layerPixelWidths;
    static int[] layerPixelHeights;
    static boolean mapDirty;
    static boolean mapLoaded;
    static int drawnLeft;
    static int drawnRight;
    static int drawnTop;
    static int drawnBottom;
    static int bufferWidth;
    static int bufferHeight;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static DirectGraphics bufferDirectGraphics;
    public static int[] sheetColumns;
    private static Image[] tilesetImages;
    private static int mapFillColor;
    static int overrideTargetX;
    static int overrideTargetY;
    static int overrideX;
    static int overrideY;
    static int minCenterY;
    static int maxCenterY;
    static int minCenterX;
    static int maxCenterX;
    static int viewCenterX;
    static int viewCenterY;
    static boolean logicPaused;
    static int cameraVelX;
    static int cameraVelY;
    static short[] viewBounds;
    static int cameraX;
    static int cameraY;
    static int lockMinX;
    static int lockMaxX;
    static int prevCameraX;
    static boolean cameraLocked;
    static boolean autoScroll;
    static int autoScrollEndX;
    static int scrollFloorX;
    static int eventParam;
    static int eventTarget;
    static int eventX;
    static int eventY;
    static int eventCount;
    static boolean atRightLimit;
    static int sceneCount;
    static short[] sceneLengths;
    static byte[] sceneActorCounts;
    static short[][] sceneActorIds;
    static byte[][][] sceneKeyframes;
    static int sceneIndex;
    static int sceneStep;
    static int sceneTime;
    static int sceneOwnerId;
    static Actor2 focusActor;
    static boolean dialogWaiting;
    static boolean sceneActive;
    static boolean fadeOutActive;
    static int recordCount;
    static int[] recordFlags;
    static short[] shellOfActor;
    static int messageId;
    static boolean shaking;
    static int shakeFramesLeft;
    static int quakeStrength;
    static boolean flashing;
    static int flashLeft;
    static boolean blackBackdropActive;
    static int blackBackdropFrames;
    static boolean rainActive;
    static int rainTimer;
    static boolean blackoutActive;
    static int blackoutTimer;
    static boolean titleShown;
    static int titleTimer;
    static boolean pulseActive;
    static int pulseFrames;
    static boolean burstActive;
    static int burstFrames;
    static boolean effectActive;
    static int effectTicks;
    static boolean spellActive;
    static int spellTimer;
    static boolean chargeActive;
    static int progressBarWidth;
    static boolean letterboxShown;
    static boolean letterboxClosing;
    static int letterboxAlpha;
    static boolean paused;
    public static int fadeTarget;
    public static int effectTimer;
    public static int playTimeMs;
    /**
     * Play times are in milliseconds; the slot screen divides them by 1000.
     */
    public static int savedTime0;
    public static int savedTime1;
    public static int savedTime2;
    private static long lastFrameTime;
    public static boolean gameOver;
    public static int frameMillis;
    static Random random;
    public static int keysDown;
    public static int keysPressed;
    public static int keysDoubleTapped;
    public static int lastTapKeys;
    public static int ticksSinceTap;
    public static int heldKeys;
    private static int[] keyQueue;
    private static int keyQueueTail;
    private static int keyQueueHead;

    static {
        skillIconLift = 14;
        levelTooLow = false;
        tabLabelIds = new int[]{124, 119, 132, 139, 138};
        soundPlaying = false;
        textScroll = 0;
        resultStep = 0;
        levelScore = 0;
        dialogY = 120;
        dialogX = skillIconXY[0];
        yesStyle = 2;
        noStyle = 1;
        confirmOpen = 0;
        quickItemA = -1;
        quickItemB = -1;
        ammoCounts = new int[21];
        itemUseAnim = 40;
        descScrollX = 88;
        descScrollSpeed = 3;
        itemListTop = 0;
        panelWidth = 86;
        // Centers one text line in a 33-pixel band starting at y 161; with a 13-pixel font this is
        // 161 + 10 = 171.
        marqueeBaselineY = 161 + (33 - fontHeight >> 1);
        errorPopupOpen = false;
        marqueeX = 0;
        // Same centering as marqueeBaselineY over a 39-pixel band from 152; with a 13-pixel font
        // this is 152 + 13 = 165.
        itemDescY = 152 + (39 - fontHeight >> 1);
        titleDuration = 50;
        titleFrame = titleDuration;
        hintOffset = 30;
        selectedSkill = 18;
        slot0Level = 0;
        slot1Level = 0;
        slot2Level = 0;
        saveSlot = 0;
        markupState = new int[2];
        dialogIdle = true;
        vibrateOn = true;
        soundLoaded = false;
        dialogEndScreen = -1;
        dialogWaitKey = -1;
        dialogSkillDigit = -1;
        waitingForKey = false;
        cursorSize = 3;
        nameA = "";
        nameB = "";
        nameC = "";
        nameD = "";
        animating = false;
        creditsScroll = 0;
        redCharsLeft = 0;
        marqueeScroll = 0;
        marqueeTexts = new String[10];
        measureFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = measureFont.getHeight() - 1;
        baselineOffset = measureFont.getBaselinePosition();
        entryBytes = new byte[0];
        backupData = new byte[0];
        playerVars = new int[10];
        enemyVars = new int[10];
        itemVars = new int[10];
        byteMode = 0;
        mapDirty = true;
        sheetColumns = new int[4];
        tilesetImages = new Image[7];
        mapFillColor = 0;
        viewBounds = new short[4];
        cameraLocked = false;
        autoScroll = false;
        messageId = -1;
        shaking = false;
        shakeFramesLeft = 0;
        quakeStrength = 4;
        flashing = false;
        blackBackdropActive = false;
        rainActive = false;
        blackoutActive = false;
        pulseActive = false;
        progressBarWidth = 50;
        fadeTarget = 50;
        // effectTimer starts equal to fadeTarget (50), and screen 31 only leaves when effectTimer
        // is greater, so entering that screen does not switch to battle at once.
        effectTimer = fadeTarget;
        frameMillis = 70;
        random = new Random();
        keyQueue = new int[6];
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
            (slot = new Sprite()).readFrom(resourceStream);
            backgroundPanel = slot;
            backgroundPanel.image = Image.createImage("/bg");

            // The stream is closed and released before the tables are built; nothing after this
            // point reads from it.
            resourceStream.close();
            resourceStream = null;
            createBuffer();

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
                    drawBackground(0);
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
                    if (showSplashScreen()) {
                        loadSpriteSheet();
                        confirmMode = false;
                        setScreen(5);
                    }
                    break;

                case 1:
                    drawBackground(screenState);
                    graphics.setColor(0x00FFFFFF);
                    drawBlankScreen();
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
                    drawTitleScreen();
                    refresh();
                    break;

                case 3:
                    drawBackground(screenState);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(bannerImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(backImage2, 88, 90, Graphics.TOP | Graphics.HCENTER);
                    drawModeMenu();
                    drawFooterIcons(1, 3);
                    break;

                case 4:
                    if (previousScreen != 3) {
                        paintScene(graphics);
                        drawHud();
                    } else {
                        drawBackground(screenState);
                    }
                    drawSaveSlotMenu();
                    drawFooterIcons(1, 3);
                    break;

                case 5:
                    drawBackground(screenState);
                    loadMenuAssets();
                    drawProgressScreen();
                    break;

                case 6:
                    drawBackground(screenState);
                    loadBmAssets();
                    drawProgressScreen();
                    break;

                case 9:
                    if (previousScreen == 29 || previousScreen == 9 ||
                            previousScreen == 28 || previousScreen == 15) {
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
                        drawPauseMenu();
                        drawFooterIcons(1, 3);
                    } else if (previousScreen < 22 || previousScreen > 26) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        drawFooter("返回游戏", null);
                        if (isKeyPressed(65536)) setScreen(previousScreen);
                    } else {
                        if (firstFrame) {
                            paintScene(graphics);
                            drawHud();
                            graphics.setColor(5785204);
                            graphics.setClip(0, 0, 176, 208);
                            graphics.fillRect(0, 0, 176, 208);
                            firstFrame = false;
                        }
                        drawPauseMenu();
                        drawFooterIcons(1, 3);
                    }
                    break;

                case 10:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        firstFrame = false;
                    }
                    showSavePrompt();
                    drawFooterIcons(1, 3);
                    break;

                case 12:
                    drawBackground(screenState);
                    if (!isTutorial) loadAssetsForState();
                    else loadSceneAssets();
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
                    if (Actor2.chargeTicks == 5) {
                        Actor2.direction--;
                        if (Actor2.direction <= 0) {
                            showHud();
                            Actor2.chargeTicks = 0;
                        }
                    }
                    updateWorld();
                    if (sceneActive && isKeyPressed(16)) {
                        runScene();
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
                        if (shakeFramesLeft >= 0 && Actor2.chargeTicks != 0) {
                            shakeFramesLeft--;
                            if (shakeFramesLeft == 2 || shakeFramesLeft == 0) {
                                graphics.translate(0, 2);
                            } else {
                                graphics.translate(0, 0);
                            }
                        }

                        // updateWorld may already have switched screens this frame, so the scene is
                        // only painted while this screen is still current.
                        if (screenState == 15) {
                            paintScene(graphics);
                            drawHud();
                        }

                        if (Actor2.chargeTicks == 0 || blackoutActive) {
                            updateFade(graphics, 32);
                        }

                        if (inBattle) {
                            // Bit 30 of playerVars[9] ends the battle, but only once any running
                            // fade-out has finished.
                            if ((playerVars[9] & 0x40000000) != 0 && !fadeOutActive)
                                setScreen(32);
                        } else if (Actor2.chargeTicks == 0 && Actor2.player.action != 42
                                && !fadeOutActive && !sceneActive) {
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
                        enterDeathScreen(Actor2.player.age);
                    }

                    if (letterboxShown) {
                        if (letterboxClosing) {
                            // The letterbox opacity moves 2 per frame between 0 and 64, so opening
                            // takes 32 frames; when closing, the box stays open until letterboxAlpha
                            // reaches 0.
                            if (letterboxAlpha > 0) letterboxAlpha -= 2;
                            else letterboxShown = false;
                        } else if (letterboxAlpha < 64) {
                            letterboxAlpha += 2;
                        }
                        drawLetterbox(letterboxAlpha);
                    }
                    break;

                case 16:
                    drawLevelSelect();
                    if (menuState == 11) {
                        drawFooterIcons(1, 3);
                    } else {
                        drawFooterIcons(1, 999);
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
                    drawFooterIcons(1, 3);
                    break;

                case 23:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        firstFrame = false;
                    }
                    drawUseItemMenu();
                    drawFooterIcons(1, 3);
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
                    drawFooterIcons(1, 3);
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
                    drawConfirmMenu();
                    drawFooterIcons(1, 3);
                    break;

                case 26:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        firstFrame = false;
                    }
                    showSlotMenu();
                    drawFooterIcons(1, 3);
                    break;

                case 28:
                    if (previousScreen != 25 && previousScreen != 9) {
                        drawBackground(screenState);
                    } else if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        graphics.setColor(5785204);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.fillRect(0, 0, 176, 208);
                        firstFrame = false;
                    }
                    drawHelpScreen();
                    drawFooterIcons(999, 3);
                    break;

                case 29:
                    if (previousScreen != 25 && previousScreen != 9) {
                        drawBackground(screenState);
                    } else if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        firstFrame = false;
                    }
                    drawOptionsMenu();
                    drawFooterIcons(1, 3);
                    break;

                case 30:
                    drawBackground(screenState);
                    drawQuitMenu();
                    drawFooterIcons(1, 3);
                    break;

                case 31:
                    stepTransition();
                    updateWorld();
                    paintScene(graphics);
                    drawHud();
                    updateFade(graphics, 32);
                    // Reaching the fade target starts the battle: currentLevel 9 selects the result
                    // screen that depends on previousScreen, and the level load screen follows.
                    if (effectTimer > fadeTarget) {
                        Actor2.pendingOffset = 267;
                        currentLevel = 9;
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
                    drawItemShop();
                    drawFooterIcons(1, 3);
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
                    drawFooterIcons(1, 3);
                    break;

                case 35:
                    if (firstFrame) {
                        paintScene(graphics);
                        drawHud();
                        firstFrame = false;
                    }
                    drawItemPanel();
                    drawFooterIcons(1, 3);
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
                    drawFooterIcons(1, 3);
                    break;

                // Level completion screen, chosen by the finished level.
                case 250:
                    // currentLevel holds the 1-based level chosen on the level select screen; levels 2
                    // to 8 award currentLevel * 100.
                    switch (currentLevel) {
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
                            drawResultScreen(262, 700);
                            break;
                        case 8:
                            drawResultScreen(263, 800);
                            break;
                        case 9:
                            // Level 9 has two outcomes: previousScreen 15 awards 1000, any other
                            // value awards 100.
                            if (previousScreen == 15)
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
                    drawDeathScreen();
                    break;

                case 270:
                    drawBackground(screenState);
                    drawCreditsScreen();
                    drawFooterIcons(999, 3);
                    break;

                default:
                    break;
            }
        } catch (Exception dispatchFailed) {
            ErrorLog.log(dispatchFailed);
        }
        tick++;
    }

    /**
     * One frame of the running transition: effectTimer moves on by one until it has passed
     * fadeTarget. Screen 31 leaves once it has.
     */
    private static void stepTransition() {
        if (effectTimer <= fadeTarget) {
            effectTimer++;
        }
    }


    private static void drawItemPanel() {
        drawSlotList(9);
        drawTextBlock(labels[174], 0, 88, 95, 1, 1, 0, 0, false, 16762236, false, true, 6701366);
        // 196608 is bits 131072 and 65536; bit 131072 is tested first, so that key cancels and
        // leaves the item count untouched.
        if (isKeyPressed(196608)) {
            if (isKeyPressed(131072)) {
                Actor2.player.resetForRespawn();
            } else {
                // Using the item consumes one from slot 13 and puts the player back into the idle
                // action for the current form, with full health and energy.
                ammoCounts[13]--;
                if (Actor2.cutsceneMode > 0) {
                    if (Actor2.cutsceneMode == 1) Actor2.player.setAction(17);
                    else if (Actor2.cutsceneMode == 2) Actor2.player.setAction(26);
                    else Actor2.player.setAction(5);
                } else {
                    Actor2.player.setAction(0);
                }
                Actor2.player.health = Actor2.defaultState;
                Actor2.player.energy = Actor2.defaultFrame;
                shaking = false;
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
        graphics.drawImage(levelMapImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        // Each level reads an x,y pair from levelIconXY at index i * 2 and i * 2 + 1; the table holds
        // 14 values, so unlockedLevels, menuIndex and newLevel must stay within 7 levels.
        for (int i = 0; i <= unlockedLevels - 1; i++) {
            // newLevel is 1-based, so newLevel - 1 is the array slot of the newly unlocked
            // level; at its initial value -1 no entry matches and every level draws normally.
            if (i != newLevel - 1) {
                sprites[37].draw(0, i, levelIconXY[i * 2], levelIconXY[i * 2 + 1], false, false, graphics, 1, i, -1);
            } else {
                if (!autoAdvance) unlockFade--;
                if (unlockFade < 1) unlockFade = 1;
                // the newly unlocked level fades in
                sprites[37].draw(0, newLevel - 1, levelIconXY[(newLevel - 1) * 2], levelIconXY[(newLevel - 1) * 2 + 1], false, false, graphics, 1, newLevel - 1, 255 / unlockFade << 24 | 0xffffff);
                if ((unlockedLevels == newLevel && unlockFade == 1) || (autoAdvance && unlockFade == 1)) {
                    sprites[37].draw(0, 9, levelIconXY[(newLevel - 1) * 2], levelIconXY[(newLevel - 1) * 2 + 1] - markerBob % 5, false, false, graphics, 0, -1, 0);
                }
            }
        }
        // Starting from 0, markerBob alternates between 0 and 1 each frame, so the marker drawn
        // with markerBob % 5 bobs by one pixel.
        if (markerBob % 10 == 0) {
            markerBob++;
        } else if (markerBob < 10) {
            markerBob--;
        }
        sprites[37].draw(0, 10, levelIconXY[menuIndex * 2], levelIconXY[menuIndex * 2 + 1], false, false, graphics, 0, -1, 0);
        // markerX and markerY are pixels; the marker (Actor2.partner) stores them in 8-bit fixed point.
        Actor2.partner.posX = markerX << 8;
        Actor2.partner.posY = markerY << 8;
        if (Actor2.partner.animDone) {
            levelHintShown = true;
        }
        Actor2.partner.update();
        if (levelHintShown) {
            if (menuIndex == 0) {
            	drawWrappedText(0,labels[164],0,(markerX-120),(markerY-20),0,0x00B0,0);
            } else if (menuIndex == 1) {
            	drawWrappedText(0,labels[165],0,(markerX-110),(markerY-20),0,0x00B0,0);
            } else if (menuIndex == 2) {
            	drawWrappedText(0,labels[166],0,(markerX-20),(markerY-20),0,0x00B0,0);
            } else if (menuIndex == 3) {
            	drawWrappedText(0,labels[167],0,(markerX-20),(markerY-20),0,0x00B0,0);
            } else if (menuIndex == 4) {
            	drawWrappedText(0,labels[168],0,(markerX-20),(markerY-20),0,0x00B0,0);
            } else if (menuIndex == 5) {
            	drawWrappedText(0,labels[169],0,(markerX-20),(markerY-20),0,0x00B0,0);
            } else if (menuIndex == 6) {
            	drawWrappedText(0,labels[172],0,(markerX-20),(markerY-20),0,0x00B0,0);
            }
        }
        // Navigation and confirm are only accepted while unlockFade sits at its start value 15 or its
        // end value 1, so a fade that is still running can't be interrupted.
        if (isKeyPressed(5) && (unlockFade == 1 || unlockFade == 15)) {
            levelHintShown = false;
            // Bits 1 and 4 move back and bits 2 and 8 move forward, each wrapping within the
            // unlocked levels.
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = unlockedLevels - 1;
            }
        } else if (isKeyPressed(10) && (unlockFade == 1 || unlockFade == 15)) {
            levelHintShown = false;
            menuIndex++;
            if (menuIndex > unlockedLevels - 1) {
                menuIndex = 0;
            }
        }
        // 1114112 is bits 1048576 and 65536; either key confirms the highlighted level.
        if (isKeyPressed(1114112) && (unlockFade == 1 || unlockFade == 15)) {
            // Confirming the newly unlocked level ends its fade-in and resets unlockFade to 15 for the
            // next unlock.
            if (menuIndex + 1 == newLevel) {
                autoAdvance = false;
                unlockFade = 15;
            }
            Actor2.pendingOffset = 0;
            // The marker (Actor2.partner) is released here and dereferenced on every frame of this screen, so this
            // screen must not be drawn again until it is set anew.
            Actor2.partner = null;
            // flagMask and entryMode are only set on the first level entry, while currentLevel is
            // still 0.
            if (currentLevel == 0) {
                if (dirty) {
                    flagMask = 31;
                    Actor2.entryMode = 3;
                } else {
                    flagMask = 1;
                }
            }
            // menuIndex is 0-based and currentLevel is 1-based.
            currentLevel = menuIndex + 1;
            setScreen(12);
        }
    }


    private static void drawDeathScreen() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // Action 42 shows the game-over image, and the player is not drawn.
        if (Actor2.player.action == 42) {
            tickBlink();
            drawFooterIcons(999, 3);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(gameOverImage, 88, 69, Graphics.TOP | Graphics.HCENTER);
        }
        if (isKeyPressed(131072)) {
            setScreen(5);
        }
        if (Actor2.player.action != 42) {
            Actor2.player.drawSprite(graphics);
            if (Actor2.player.animDone) {
                // While currentAnim stays 28 the action is re-applied and the frame ends here,
                // skipping the restore below.
                if (Actor2.player.currentAnim == 28) {
                    Actor2.player.setAction(28);
                    return;
                }
                // Otherwise the player goes back to its last position with default health and
                // energy, the screen flags are cleared, and play returns to screen 15.
                Actor2.player.posX = Actor2.player.lastX;
                Actor2.player.posY = Actor2.player.lastY;
                Actor2.player.setAction(0);
                Actor2.player.health = Actor2.defaultState;
                Actor2.player.energy = Actor2.defaultFrame;
                shaking = false;
                flashing = false;
                effectActive = false;
                setScreen(15);
                // The slot is read before the effect is dropped; -1 means there is nothing to
                // respawn.
                if (Actor2.lastEffect.slot != -1) {
                    deactivateActor(Actor2.lastEffect.slot);
                }
                Actor2.lastEffect = null;
            }
        }
    }

    private static void drawCreditsScreen() {
        drawBackgroundFrame();
        drawPanelBackground(6);
        drawScreenOverlay(6);
        drawScreen(6);
        if (isKeyPressed(1245184)) {
            setScreen(3);
            creditsScroll = 0;
        }
    }

    private static void drawHelpScreen() {
        drawBackgroundFrame();
        drawScreenOverlay(4);
        drawScreen(4);
        int offset;
        if (menuCursor == 0) {
            uiSprite.drawFrame(0, 41, 88, 103, false, false, 0, -1, 0);
            drawBar(43, 101, 85, 100, 2, false);
            graphics.setColor(0xffffff);
            graphics.drawString(labels[97], 88 - helpScrollX, 113, Graphics.TOP | Graphics.LEFT);
            helpScrollX += 2;
            // The first page's label moves left 2 pixels a frame from x 88. It starts over once it
            // has moved 66 pixels plus its own width.
            if (helpScrollX > 61 + currentFont.stringWidth(labels[97]) + 5) {
                helpScrollX = 0;
            }
        } else if (menuCursor == 1) {
            uiSprite.drawFrame(0, 50, 88, 114, false, false, 0, -1, 0);
            uiSprite.drawFrame(0, 2, 12, 124, false, false, 0, -1, 0);
            uiSprite.drawFrame(0, 4, 144, 124, false, false, 0, -1, 0);
            graphics.setColor(16752439);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(52, 65, 24, 2);
            graphics.fillRect(52, 65, 2, 20);
            graphics.fillRect(76, 65, 2, 20);
            graphics.fillRect(64, 58, 2, 8);
            graphics.fillRect(101, 65, 24, 2);
            graphics.fillRect(101, 65, 2, 20);
            graphics.fillRect(125, 65, 2, 20);
            graphics.fillRect(113, 58, 2, 8);
            graphics.fillRect(19, 143, 2, 10);
            graphics.fillRect(152, 143, 2, 10);
            graphics.fillRect(19, 153, 10, 2);
            graphics.fillRect(144, 153, 10, 2);
            drawTextBlock(labels[119], 0, 52, 42, 1, 1, 0, 0, false, 0xffffff, false, false, 0);
            drawTextBlock(labels[120], 0, 117, 42, 1, 1, 0, 0, false, 0xffffff, false, false, 0);
            drawTextBlock(labels[117], 0, 11, 168, 0, 1, 0, 0, false, 0xffffff, false, false, 0);
            drawTextBlock(labels[118], 0, 110, 155, 0, 1, 0, 0, false, 0xffffff, false, false, 0);
        } else if (menuCursor == 2) {
            firstFrame = true;
            uiSprite.drawFrame(0, 0, 82, 89, false, false, 0, -1, 0);
            drawWrappedText(0, "lv.", 0, 9, 97, 0, 0, 3);
            drawWrappedText(0, "1", 0, 28, 97, 0, 0, 3);
            drawWrappedText(0, "9", 0, 38, 97, 0, 0, 3);
            drawBar(72, 94, 90, 100, 0, true);
            drawBar(72, 104, 80, 100, 1, true);
            drawWrappedText(5, "525", 0, 69, 90, 8, 176, 2);
            drawWrappedText(5, "210", 0, 69, 100, 8, 176, 2);
            graphics.setColor(16752439);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(32, 82, 2, 8);
            graphics.fillRect(142, 54, 2, 40);
            graphics.fillRect(142, 109, 2, 30);
            graphics.fillRect(127, 54, 16, 2);
            graphics.fillRect(127, 138, 17, 2);
            drawTextBlock(labels[122], 0, 14, 59, 0, 1, 0, 0, false, 0xffffff, false, false, 0);
            drawTextBlock(labels[121], 0, 67, 37, 0, 1, 0, 0, false, 0xffffff, false, false, 0);
            drawTextBlock(labels[123], 0, 70, 140, 0, 1, 0, 0, false, 0xffffff, false, false, 0);
        } else if (menuCursor > 2) {
            graphics.setClip(0, 0, 176, 208);
            drawPanelBackground(4);
            // From page 3 on, previewActor is previewed when previousScreen is 9 or 25, and the player
            // otherwise. Actor2.effect is always updated if present.
            if (Actor2.previewActor != null && (previousScreen == 9 || previousScreen == 25)) {
                Actor2.previewActor.update();
            } else if (Actor2.player != null && previousScreen == 3) {
                Actor2.player.update();
            }
            if (Actor2.effect != null) {
                Actor2.effect.update();
            }
        }
        if (menuCursor > 2) {
            graphics.setClip(19, 155, 135, 35);
            graphics.setColor(0xffffff);
            graphics.setFont(smallFont);
            // Pages 3 to 8 take their hints from labels 28 to 33.
            String hint = labels[28 + menuCursor - 3];
            // Hints narrower than the 135-pixel box are centred, since anchor 17 is top and
            // horizontal centre. Wider hints are drawn top-left and scroll 4 pixels a frame.
            if ((offset = textWidth(hint)) < 135) {
                graphics.drawString(labels[28 + menuCursor - 3], 88, 155, Graphics.TOP | Graphics.HCENTER);
            } else {
                // hint too wide for the box: scroll it
                graphics.drawString(labels[28 + menuCursor - 3], hintOffset + 19, 155, Graphics.TOP | Graphics.LEFT);
                // The text is reset once its right end reaches x 38, that is when hintOffset +
                // width <= 19. After the decrement below it restarts at x 169, just past the
                // clip's right edge at 154.
                if (hintOffset <= -offset + 19) {
                    hintOffset = 154;
                }
                hintOffset -= 4;
            }
        }
        drawWrappedText(0, menuCursor + 1 + "/" + 9, 0, menuCursor < 9 ? 78 : 71, 186, 0, 0, 2);
        if (isKeyPressed(4)) {
            // Pages are clamped to 0..8, not wrapped.
            if (--menuCursor < 0) {
                menuCursor = 0;
            }
            creditsScroll = 0;
            // Changing page restarts the hint scroll at x 88.
            hintOffset = 69;
        } else if (isKeyPressed(1048584)) {
            if (++menuCursor >= 8) {
                menuCursor = 8;
            }
            creditsScroll = 0;
            hintOffset = 69;
        } else if (isKeyPressed(131072)) {
            setScreen(previousScreen);
            creditsScroll = 0;
            // Leaving restores the player's saved sequence unless previousScreen or screenState is
            // 3.
            if (previousScreen != 3 && screenState != 3 && Actor2.player != null) {
                Actor2.player.setAnimationReset(Actor2.player.savedSeq, false);
            }
        }
        // This creates Actor2.effect if it is missing, and either spawns the player or resets
        // previewActor to fixed values.
        if (menuCursor > 2 && isKeyPressed(1048588)) {
            if (Actor2.player == null) {
                Actor2.player = activateActor(-1, true);
                Actor2.player.type = 1;
                Actor2.player.sprite = sprites[1];
                Actor2.player.facingLeft = false;
                Actor2.player.drawOrder = 16;
                Actor2.player.setAnimation(1);
            } else {
                if (Actor2.previewActor == null) {
                    Actor2.previewActor = new Actor2();
                }
                Actor2.previewActor.type = -1;
                Actor2.previewActor.posX = 32768;
                Actor2.previewActor.posY = 29184;
                Actor2.previewActor.type = 1;
                Actor2.previewActor.sprite = sprites[1];
                Actor2.previewActor.facingLeft = false;
                Actor2.previewActor.drawOrder = 16;
                Actor2.previewActor.setAnimation(1);
            }
            if (Actor2.effect == null) {
                Actor2.effect = new Actor2();
                Actor2.effect.posX = 12544;
                Actor2.effect.posY = 32512;
                Actor2.effect.type = 2;
                Actor2.effect.sprite = uiSprite;
                Actor2.effect.facingLeft = false;
                Actor2.effect.drawOrder = 16;
                Actor2.effect.setAnimation(1);
            }
            // Each page pairs one animation for the previewed actor with one for Actor2.effect. For
            // example, page 5 plays 4 and 3.
            switch (menuCursor) {
                case 3: {
                    if (previousScreen == 9 || previousScreen == 25) {
                        Actor2.previewActor.setAnimationReset(1, true);
                    } else {
                        Actor2.player.setAnimationReset(1, true);
                    }
                    Actor2.effect.setAnimationReset(1, true);
                }
                break;
                case 4: {
                    if (previousScreen == 9 || previousScreen == 25) {
                        Actor2.previewActor.setAnimationReset(2, true);
                    } else {
                        Actor2.player.setAnimationReset(2, true);
                    }
                    Actor2.effect.setAnimationReset(2, true);
                }
                break;
                case 5: {
                    if (previousScreen == 9 || previousScreen == 25) {
                        Actor2.previewActor.setAnimationReset(4, true);
                    } else {
                        Actor2.player.setAnimationReset(4, true);
                    }
                    Actor2.effect.setAnimationReset(3, true);
                }
                break;
                case 6: {
                    if (previousScreen == 9 || previousScreen == 25) {
                        Actor2.previewActor.setAnimationReset(11, true);
                    } else {
                        Actor2.player.setAnimationReset(11, true);
                    }
                    Actor2.effect.setAnimationReset(4, true);
                }
                break;
                case 7: {
                    if (previousScreen == 9 || previousScreen == 25) {
                        Actor2.previewActor.setAnimationReset(17, true);
                    } else {
                        Actor2.player.setAnimationReset(17, true);
                    }
                    Actor2.effect.setAnimationReset(5, true);
                }
                break;
                case 8: {
                    if (previousScreen == 9 || previousScreen == 25) {
                        Actor2.previewActor.setAnimationReset(6, true);
                    } else {
                        Actor2.player.setAnimationReset(6, true);
                    }
                    Actor2.effect.setAnimationReset(8, true);
                }
            }
        }
    }

    private static void drawOptionsMenu() {
        drawBackgroundFrame();
        drawPanelBackground(5);
        drawItemPanels(1, 22, 5911143, 4598860, menuCursor, 16758383, 8410654, 3, 3, 5);
        drawMenuLabels(1, 22, 5);
        tickBlink();
        // The two arrows move in opposite directions with arrowBob, on the row at y = 92 +
        // menuCursor * 22.
        uiSprite.drawFrame(0, 44, 113 - arrowBob, 92 + menuCursor * 22, false, false, 0, -1, 0);
        uiSprite.drawFrame(0, 43, 148 + arrowBob, 92 + menuCursor * 22, false, false, 0, -1, 0);
        // When previousScreen is 25, the main menu is drawn behind this screen and still takes its
        // input.
        if (previousScreen == 25) {
            drawMainMenu();
            handleMenuInput();
        } else {
            drawScreen(5);
        }
        if (isKeyPressed(0x110000)) {
            // Difficulty toggles between 0 and 1; any other value becomes 0.
            if (difficulty == 0) {
                difficulty = 1;
            } else {
                difficulty = 0;
            }
        } else if (isKeyPressed(131072)) {
            setScreen(previousScreen);
        }
    }

    /**
     * The first call only loads both images, and drawing starts on the next call. The logo appears
     * once tick passes 30, and the method returns true once it passes 60.
     */
    private static boolean showSplashScreen() {
        try {
            if (splashImages[0] != null && graphics != null) {
                if (tick > 0) {
                    drawBackground(screenState);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 208);
                }
                // Anchor 3 centres the image on the 176 by 208 screen.
                graphics.drawImage(splashImages[1], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                splashImages[0] = Image.createImage("/logo.png");
                splashImages[1] = Image.createImage("/2401.png");
            }
            if (tick > 30) {
                graphics.drawImage(splashImages[0], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
            }
            return tick > 60;
        } catch (IOException exception) {
            ErrorLog.log(exception);
            return false;
        }
    }

    private static void drawTitleScreen() {
        drawBackground(screenState);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(bannerImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        // Anchor 33 is bottom-centre, so the panel rests on the screen's bottom edge.
        graphics.drawImage(zoomImage, 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(backImage2, 88, 90, Graphics.TOP | Graphics.HCENTER);
        drawScreenOverlay(1);
        drawScreen(1);
        if (anyKeyPressed()) {
            setScreen(3);
        }
    }

    /**
     * State 0 gives a white screen and state 1 a black one. Every other state, listed or not, gets
     * the same fill and panel.
     */
    private static void drawBackground(int state) {
        if (graphics != null) {
            switch (state) {
                default: {
                    graphics.setColor(8307707);
                    graphics.fillRect(0, 0, 176, 208);
                    backgroundPanel.draw(0, 0, 88, 104, false, false, graphics, 0, -1, 0);
                    break;
                }
                case 28:
                case 29:
                case 30:
                case 270: {
                    graphics.setColor(8307707);
                    graphics.fillRect(0, 0, 176, 208);
                    backgroundPanel.draw(0, 0, 88, 104, false, false, graphics, 0, -1, 0);
                    break;
                }
                case 0: {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 208);
                    break;
                }
                case 1: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 12: {
                    graphics.setColor(8307707);
                    graphics.fillRect(0, 0, 176, 208);
                    backgroundPanel.draw(0, 0, 88, 104, false, false, graphics, 0, -1, 0);
                }
            }
            // The clip is reset so later drawing can cover the whole screen.
            graphics.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Anchors 36 and 40 are bottom-left and bottom-right, so the labels sit at y 206 against the
     * two screen edges. A null label leaves that side empty.
     */
    private static void drawFooter(String leftLabel, String rightLabel) {
        graphics.setColor(16575680);
        if (leftLabel != null) {
            graphics.drawString(leftLabel, 0, 206, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != null) {
            graphics.drawString(rightLabel, 176, 206, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // 999 leaves that corner empty
    private static void drawFooterIcons(int leftIcon, int rightIcon) {
        if (leftIcon != 999) {
            uiSprite.drawFrame(0, leftIcon, 4, 184, false, false, 0, -1, 0);
        }
        if (rightIcon != 999) {
            uiSprite.drawFrame(0, rightIcon, 155, 184, false, false, 0, -1, 0);
        }
    }

    /**
     * Starting from 0, arrowBob runs -1, 0, 1, 2, 3, 4, 3, 2, 1, 0 and repeats every 10 calls.
     */
    private static void tickBlink() {
        if (arrowBobRising) {
            ++arrowBob;
        } else {
            --arrowBob;
        }
        if (arrowBob > 3) {
            arrowBobRising = false;
        } else if (arrowBob < 0) {
            arrowBobRising = true;
        }
    }

    private static void drawModeMenu() {
        // The value is taken before input is read, so this frame draws the selection it started
        // with.
        int selection = menuIndex;
        if (loader != null) {
            loader = null;
        }
        drawScreenOverlay(3);
        if (selection == 5) {
            switch (Config.flags & 2) {
                default: {
                    graphics.setClip(60, 178, 55, 12);
                    graphics.drawImage(loadingImage, 65, 166, 0);
                    break;
                }
                case 0: {
                    drawScreen(3);
                }
            }
        } else {
            drawScreen(3);
        }
        tickBlink();
        if (isKeyPressed(5)) {
            --menuIndex;
        } else if (isKeyPressed(10)) {
            ++menuIndex;
        } else if (isKeyPressed(0x110000)) {
            if (menuIndex == 0) {
                setScreen(4);
            }
            if (menuIndex == 1) {
                setScreen(28);
            } else if (menuIndex == 2) {
                setScreen(29);
            } else if (menuIndex == 3) {
                setScreen(270);
            }
            // Entry 4 leads to screen 30 either way. The wrap below keeps it out of reach while
            // bit 2 of Config.flags is clear.
            switch (Config.flags & 2) {
                default: {
                    if (menuIndex != 4) break;
                    setScreen(30);
                    break;
                }
                case 0: {
                    if (menuIndex != 4) break;
                    setScreen(30);
                }
            }
        } else if (isKeyPressed(131072)) {
            setScreen(2);
        }
        // without the flag the last entry is hidden
        switch (Config.flags & 2) {
            default: {
                // With the flag set, entries 0..4 wrap; without it, entries 0..3. Only the length
                // of modeLabelIds is used here.
                if (menuIndex < 0) {
                    menuIndex = modeLabelIds.length - 1;
                } else if (menuIndex > modeLabelIds.length - 1) {
                    menuIndex = 0;
                }
                break;
            }
            case 0: {
                if (menuIndex < 0) {
                    menuIndex = modeLabelIds.length - 2;
                } else if (menuIndex > modeLabelIds.length - 2) {
                    menuIndex = 0;
                }
            }
        }
    }

    private static void drawBlankScreen() {
        drawScreen(0);
        graphics.setClip(0, 0, 176, 208);
    }

    // draws a box from 14-pixel tiles: frame is the corner tile, frame+1..+5 the other edges
    private static void drawFramedBox(int centerX, int top, int width, int height, int frame, int mode) {
        // Only whole 14-pixel tiles fill the top and bottom edges; the leftover width is covered
        // further down. Example: width 100 leaves 72 pixels between the corners, so columns is 5
        // and the remainder is 2.
        int columns = (width - 28) / 14;
        // Half the inner height, counted in tiles, is drawn as side pieces. Example: height 70
        // gives (42 / 14) >> 1 = 1 row.
        int rows = (height - 28) / 14 >> 1;
        int left = centerX - (width >> 1) + 14;
        int y = top;
        int remainder = (width - 28) % 14;
        // Mode 0 also fills a fixed rounded panel at the bottom of the screen, whatever the box
        // arguments are.
        if (mode == 0) {
            graphics.setColor(8410654);
            graphics.setClip(3, 156, 170, 50);
            graphics.fillRoundRect(3, 156, 170, 50, 20, 20);
        }
        for (int column = 0; column < columns; ++column) {
            uiSprite.drawFrame(0, frame + 4, left + column * 14, y, false, false, 0, -1, 0);
            uiSprite.drawFrame(0, frame + 5, left + column * 14, y + height - 3, false, false, 0, -1, 0);
        }
        if (remainder != 0) {
            // The extra tile is shifted back so it overlaps the last full tile and ends flush.
            // With 5 columns and a remainder of 2 it starts at left + 58 and ends at left + 72,
            // which is width - 28.
            uiSprite.drawFrame(0, frame + 4, left + columns * 14 - 14 + remainder, y, false, false, 0, -1, 0);
            uiSprite.drawFrame(0, frame + 5, left + columns * 14 - 14 + remainder, y + height - 3, false, false, 0, -1, 0);
        }
        for (int row = 0; row < rows; ++row) {
            uiSprite.drawFrame(0, frame + 2, left - 14, y + 14 + row * 14, false, false, 0, -1, 0);
            uiSprite.drawFrame(0, frame + 2, left - 14 + width, y + 14 + row * 14, true, false, 0, -1, 0);
        }
        // These side pieces start at mid-height and step by 4 pixels, so they overlap rather than
        // tile.
        for (int row = 0; row < rows; ++row) {
            uiSprite.drawFrame(0, frame + 3, left - 14, y + (height >> 1) + row * 4, false, false, 0, -1, 0);
            uiSprite.drawFrame(0, frame + 3, left - 14 + width, y + (height >> 1) + row * 4, true, false, 0, -1, 0);
        }
        // Corners are drawn last so they cover the ends of the edge tiles. The right-hand copies
        // are mirrored.
        uiSprite.drawFrame(0, frame, left - 14, y, false, false, 0, -1, 0);
        uiSprite.drawFrame(0, frame, left + width - 14, y, true, false, 0, -1, 0);
        uiSprite.drawFrame(0, frame + 1, left - 14, y - 14 + height, false, false, 0, -1, 0);
        uiSprite.drawFrame(0, frame + 1, left + width - 14, y - 14 + height, true, false, 0, -1, 0);
    }

    private static void drawSaveSlotMenu() {
        int seconds;
        String[] rankNames = new String[]{labels[164], labels[165], labels[166], labels[167], labels[168], labels[169], labels[172]};
        drawBackgroundFrame();
        drawSlotList(8);
        drawScreen(8);
        int slot = 0;
        while (slot < 3) {
            if (slot == 0) {
                // A zero marker means the slot is empty: it shows labels[148] and a zero time
                // instead of a rank.
                if (Actor2.slot0Used == 0) {
                    drawWrappedText(slot == slotCursor ? 2 : 0, labels[148], 0, 120, 42 + slot * 47, 0, 0, 0);
                    drawWrappedText(slot == slotCursor ? 2 : 0, "00:00:00", 0, 150, 66 + slot * 47, 8, 176, 0);
                } else {
                    seconds = savedTime0 / 1000;
                    // Play time is kept in milliseconds. Minutes and seconds are each split into
                    // tens and units to get two digits; hours are not padded. Example: 3725000 ms
                    // gives 3725 s and "1:02:05".
                    String time = seconds / 3600 + ":" + seconds % 3600 / 60 / 10 + seconds % 3600 / 60 % 10 + ":" + seconds % 60 / 10 + seconds % 60 % 10;
                    drawWrappedText(slot == slotCursor ? 2 : 0, time, 0, 150, 66 + slot * 47, 8, 176, 0);
                    // rankNames has seven entries, so savedLevel0 must be 1..7 whenever slot 0
                    // is in use. savedLevel1 and savedLevel2 follow the same rule for slots 1 and
                    // 2.
                    drawWrappedText(slot == slotCursor ? 2 : 0, rankNames[savedLevel0 - 1], 0, 120, 42 + slot * 47, 1, 0, 0);
                }
            } else if (slot == 1) {
                if (Actor2.slot1Used == 0) {
                    drawWrappedText(slot == slotCursor ? 2 : 0, labels[148], 0, 120, 42 + slot * 47, 0, 0, 0);
                    drawWrappedText(slot == slotCursor ? 2 : 0, "00:00:00", 0, 150, 66 + slot * 47, 8, 176, 0);
                } else {
                    seconds = savedTime1 / 1000;
                    String time = seconds / 3600 + ":" + seconds % 3600 / 60 / 10 + seconds % 3600 / 60 % 10 + ":" + seconds % 60 / 10 + seconds % 60 % 10;
                    drawWrappedText(slot == slotCursor ? 2 : 0, time, 0, 150, 66 + slot * 47, 8, 176, 0);
                    drawWrappedText(slot == slotCursor ? 2 : 0, rankNames[savedLevel1 - 1], 0, 120, 42 + slot * 47, 1, 0, 0);
                }
            } else if (Actor2.pauseFrames == 0) {
                drawWrappedText(slot == slotCursor ? 2 : 0, labels[148], 0, 120, 42 + slot * 47, 0, 0, 0);
                drawWrappedText(slot == slotCursor ? 2 : 0, "00:00:00", 0, 150, 66 + slot * 47, 8, 176, 0);
            } else {
                seconds = savedTime2 / 1000;
                String time = seconds / 3600 + ":" + seconds % 3600 / 60 / 10 + seconds % 3600 / 60 % 10 + ":" + seconds % 60 / 10 + seconds % 60 % 10;
                drawWrappedText(slot == slotCursor ? 2 : 0, time, 0, 150, 66 + slot * 47, 8, 176, 0);
                drawWrappedText(slot == slotCursor ? 2 : 0, rankNames[savedLevel2 - 1], 0, 120, 42 + slot * 47, 1, 0, 0);
            }
            ++slot;
        }
        tickBlink();
        // menuState drives the slot screen. States 12, 8, 9 and 13 run a task every frame until it
        // reports done, and 1 shows the delete confirmation. Only in other states do the
        // navigation keys below act.
        if (menuState == 12) {
            if (runOpenSaveTask()) {
                menuState = 0;
            }
        } else if (menuState == 8) {
            if (runLoadTask()) {
                menuState = 0;
            }
        } else if (menuState == 9) {
            if (runWriteTask(0)) {
                menuState = 0;
            }
        } else if (menuState == 1) {
            drawSlotList(9);
            drawTextBlock(labels[146], 0, 88, 95, 1, 1, 0, 0, false, 16762236, false, true, 6701366);
            // Confirming clears entryBytes and zeroes the selected slot's marker so it lists as
            // empty, then moves on to state 9.
            if (isKeyPressed(0x110000)) {
                entryBytes = new byte[0];
                if (slotCursor == 0) {
                    Actor2.slot0Used = 0;
                } else if (slotCursor == 1) {
                    Actor2.slot1Used = 0;
                } else {
                    Actor2.pauseFrames = 0;
                }
                menuState = 9;
            } else if (isKeyPressed(131072)) {
                menuState = 0;
            }
        } else if (menuState == 13) {
            // State 13 leaves for screen 12, with inBattle cleared, only after the load task
            // finishes.
            if (runLoadTask()) {
                inBattle = false;
                setScreen(12);
            }
        } else if (isKeyPressed(5)) {
            --slotCursor;
        } else if (isKeyPressed(10)) {
            ++slotCursor;
        } else if (isKeyPressed(0x110000)) {
            if (previousScreen == 3) {
                menuState = 13;
            } else if (previousScreen == 15) {
                menuState = 9;
            }
        } else if (isKeyPressed(131072)) {
            if (previousScreen == 3) {
                setScreen(3);
            } else if (previousScreen == 25) {
                setScreen(25);
            } else {
                setScreen(15);
            }
            menuState = 0;
        } else if (isKeyPressed(16)) {
            menuState = 1;
        }
        // The three slots wrap around in both directions.
        if (slotCursor < 0) {
            slotCursor = 2;
        } else if (slotCursor > 2) {
            slotCursor = 0;
        }
    }

    private static void drawPauseMenu() {
        drawBackgroundFrame();
        drawScreen(10);
        drawPanelBackground(10);
        drawItemPanels(4, 31, 5911143, 4598860, menuCursor, 16758383, 8410654, 3, 3, 10);
        drawMenuLabels(4, 31, 10);
        // While the confirmation is open it takes all input and the menu keys are ignored.
        // Confirming goes to screen 5.
        if (quitConfirmOpen) {
            drawSlotList(17);
            drawScreen(17);
            if (isKeyPressed(0x110000)) {
                quitConfirmOpen = !quitConfirmOpen;
                setScreen(5);
            } else if (isKeyPressed(131072)) {
                firstFrame = true;
                quitConfirmOpen = !quitConfirmOpen;
            }
            return;
        }
        if (isKeyPressed(0x110000)) {
            if (menuCursor == 0) {
                setScreen(15);
            }
            if (menuCursor == 1) {
                setScreen(29);
            }
            if (menuCursor == 2) {
                setScreen(28);
            }
            if (menuCursor == 3) {
                quitConfirmOpen = true;
                return;
            }
        } else if (isKeyPressed(131072)) {
            setScreen(15);
            if (cameraMode != currentLevel) {
            }
            return;
        } else if (isKeyPressed(1)) {
            // The four entries wrap in both directions.
            if (--menuCursor < 0) {
                menuCursor = 3;
            }
            return;
        } else if (isKeyPressed(2) && ++menuCursor > 3) {
            menuCursor = 0;
        }
    }

    private static void drawQuitMenu() {
        drawBackgroundFrame();
        drawPanelBackground(7);
        drawScreenOverlay(7);
        drawScreen(7);
        if (isKeyPressed(0x110000)) {
            gameOver = true;
        } else if (isKeyPressed(131072)) {
            setScreen(3);
        }
    }

    /**
     * This works like the pause menu, but it is drawn over the main menu. handleMenuInput runs
     * before this screen's own keys whenever the confirmation is closed.
     */
    private static void drawConfirmMenu() {
        drawBackgroundFrame();
        drawMainMenu();
        drawPanelBackground(15);
        drawItemPanels(4, 21, 5911143, 4598860, menuCursor, 16758383, 8410654, 3, 3, 15);
        drawMenuLabels(4, 21, 15);
        if (quitConfirmOpen) {
            drawSlotList(17);
            drawScreen(17);
            if (isKeyPressed(0x110000)) {
                quitConfirmOpen = !quitConfirmOpen;
                setScreen(5);
            } else if (isKeyPressed(131072)) {
                firstFrame = true;
                quitConfirmOpen = !quitConfirmOpen;
            }
            return;
        }
        handleMenuInput();
        if (isKeyPressed(0x110000)) {
            if (menuCursor == 0) {
                setScreen(15);
            }
            if (menuCursor == 1) {
                setScreen(29);
            }
            if (menuCursor == 2) {
                setScreen(28);
            }
            if (menuCursor == 3) {
                quitConfirmOpen = true;
                return;
            }
        } else if (isKeyPressed(131072)) {
            setScreen(15);
            if (cameraMode != currentLevel) {
            }
            return;
        } else if (isKeyPressed(1)) {
            if (--menuCursor < 0) {
                menuCursor = 3;
            }
            return;
        } else if (isKeyPressed(2) && ++menuCursor > 3) {
            menuCursor = 0;
        }
    }

	private static void showSlotMenu() {
		GameCanvas.drawBackgroundFrame();
		GameCanvas.drawMainMenu();
		GameCanvas.drawPanelBackground(16);
		GameCanvas.drawScreen(16);
		GameCanvas.drawItemPanels(2, 35, 5911143, 4598860, menuCursor, 16758383, 8410654, 3, 3, 16);
		GameCanvas.drawSlotBars(false);

		GameCanvas.handleMenuInput();
		for (int i = 0; i < 3; ++i) {
			if ((GameCanvas.flagMask & bitMasks[i + 1]) == bitMasks[i + 1]) {
				GameCanvas.sprites[34].drawFrame(0, 18 + i, GameCanvas.skillIconXY[0], GameCanvas.skillIconXY[i + 1], false, false, 0, -1, 0);
				continue;
			}
			GameCanvas.sprites[34].drawFrame(1, 21 + i, GameCanvas.skillIconXY[0], GameCanvas.skillIconXY[i + 1], false, false, 0, -1, 0);
		}
		// The cursor actor is created on first use and kept across frames; handleMenuInput clears
		// it on a key-8 press, so it is rebuilt here.
		if (Actor2.previewActor == null) {
			Actor2.previewActor = new Actor2();
			Actor2.previewActor.sprite = GameCanvas.uiSprite;
			Actor2.previewActor.setAnimation(17);
		}
		switch (menuCursor) {
			case 0:
				// Subtraction binds tighter than the shift: (114 - 5) << 8 = 27904.
				Actor2.previewActor.posX = GameCanvas.skillIconXY[0] - 5 << 8;
				Actor2.previewActor.posY = GameCanvas.skillIconXY[1] - 5 << 8;
				break;
			case 1:
				Actor2.previewActor.posX = GameCanvas.skillIconXY[0] - 5 << 8;
				Actor2.previewActor.posY = GameCanvas.skillIconXY[2] - 5 << 8;
				break;
			case 2:
				Actor2.previewActor.posX = GameCanvas.skillIconXY[0] - 5 << 8;
				Actor2.previewActor.posY = GameCanvas.skillIconXY[3] - 5 << 8;
				break;
		}
		Actor2.previewActor.update();

		// scrolling description of the selected slot
		GameCanvas.graphics.setFont(GameCanvas.smallFont);
		GameCanvas.graphics.setColor(16777215);
		GameCanvas.graphics.setClip(19, 155, 135, 35);
		GameCanvas.graphics.drawString(labels[71 + menuCursor], descScrollX, 168, Graphics.TOP | Graphics.LEFT);
		// The marquee moves descScrollSpeed pixels left per frame and restarts at x = 88 once its
		// right end has passed x = 0, that is, when descScrollX < -width.
		descScrollX -= descScrollSpeed;
		String label = labels[71 + menuCursor];
		int labelWidth = GameCanvas.textWidth(label);
		if (descScrollX < -labelWidth) {
			descScrollX = 88;
		}
		if (GameCanvas.isKeyPressed(131072)) {
			GameCanvas.setScreen(15);
			if (GameCanvas.cameraMode != currentLevel) {
				return;
			}
			return;
		}
		if (GameCanvas.isKeyPressed(1)) {
			// Changing slot restarts the marquee, so the new description starts from the same
			// place.
			descScrollX = 88;
			// menuCursor holds the selected slot and wraps within 0 to 2.
			--menuCursor;
			if (menuCursor < 0) {
				menuCursor = 2;
			}
			return;
		}
		if (GameCanvas.isKeyPressed(2)) {
			descScrollX = 88;
			++menuCursor;
			if (menuCursor > 2) {
				menuCursor = 0;
			}
			return;
		}
	}

	private static void showSlotConfirm() {
		GameCanvas.drawBackgroundFrame();
		GameCanvas.drawPanelBackground(19);
		GameCanvas.drawScreenOverlay(4);
		GameCanvas.drawScreen(19);
		GameCanvas.drawItemPanels(2, 35, 5911143, 4598860, menuCursor, 16758383, 8410654, 3, 3, 19);
		// Must run before the loop below: drawSlotBars(true) sets skillIconLift to 14, which lifts
		// every slot icon and the cursor.
		GameCanvas.drawSlotBars(true);


		for (int i = 0; i < 3; ++i) {
			if ((GameCanvas.flagMask & bitMasks[i + 1]) == bitMasks[i + 1]) {
				GameCanvas.sprites[34].drawFrame(0, 18 + i, GameCanvas.skillIconXY[0], GameCanvas.skillIconXY[i + 1] - skillIconLift, false, false, 0, -1, 0);
				continue;
			}
			GameCanvas.sprites[34].drawFrame(1, 21 + i, GameCanvas.skillIconXY[0], GameCanvas.skillIconXY[i + 1] - skillIconLift, false, false, 0, -1, 0);
		}

		GameCanvas.drawWrappedText(0, new StringBuffer().append(labels[153]).append(":").append(Actor2.gold).toString(), 0, 18, 141, 0, 176, 0);
		GameCanvas.drawWrappedText(0, new StringBuffer().append(labels[152]).append(":").append(Renderable.prices[menuCursor]).toString(), 0, 96, 141, 0, 176, 0);
		if (confirmOpen == 1) {
			switch (menuCursor) {
				case 0:
					dialogY = skillIconXY[1] + 7;
					break;
				case 1:
					dialogY = skillIconXY[2] + 7;
					break;
				case 2:
					dialogY = skillIconXY[3] + 7;
					break;
			}
			GameCanvas.graphics.setClip(0, 0, 176, 208);
			GameCanvas.graphics.setColor(5911143);
			GameCanvas.graphics.fillRoundRect(dialogX, dialogY, 50, 50, 4, 4);
			GameCanvas.graphics.setColor(16758383);
			GameCanvas.graphics.fillRoundRect(dialogX + 2, dialogY + 2, 46, 46, 4, 4);
			GameCanvas.graphics.setColor(5911143);
			GameCanvas.graphics.fillRoundRect(dialogX + 4, dialogY + 4, 42, 42, 4, 4);
			GameCanvas.graphics.setClip(0, 0, 176, 208);
			int row = yesStyle == 2 ? 0 : 1;
			GameCanvas.graphics.setColor(-1068131220);
			GameCanvas.graphics.fillRoundRect(dialogX + 6, dialogY + 6 + row * 19, 38, 19, 4, 4);

			GameCanvas.drawWrappedText(yesStyle, labels[155], 0, dialogX + 12, dialogY + 8, 0, 0, 0);
			GameCanvas.drawWrappedText(noStyle, labels[8], 0, dialogX + 12, dialogY + 28, 0, 0, 0);
		}
		if (Actor2.previewActor == null) {
			Actor2.previewActor = new Actor2();
			Actor2.previewActor.sprite = GameCanvas.uiSprite;
			Actor2.previewActor.setAnimation(17);
		}
		switch (menuCursor) {
			case 0:
				Actor2.previewActor.posX = skillIconXY[0] - 5 << 8;
				Actor2.previewActor.posY = skillIconXY[1] - skillIconLift - 5 << 8;
				break;
			case 1:
				Actor2.previewActor.posX = skillIconXY[0] - 5 << 8;
				Actor2.previewActor.posY = skillIconXY[2] - skillIconLift - 5 << 8;
				break;
			case 2:
				Actor2.previewActor.posX = skillIconXY[0] - 5 << 8;
				Actor2.previewActor.posY = skillIconXY[3] - skillIconLift - 5 << 8;
				break;
			default:
				break;
		}
		Actor2.previewActor.update();

		GameCanvas.graphics.setColor(16777215);
		GameCanvas.graphics.setClip(19, 155, 135, 35);
		GameCanvas.graphics.drawString(labels[71 + menuCursor], descScrollX, marqueeBaselineY, Graphics.TOP | Graphics.LEFT);
		descScrollX -= descScrollSpeed;
		String label = labels[71 + menuCursor];
		int labelWidth = GameCanvas.textWidth(label);
		if (descScrollX < -labelWidth) {
			descScrollX = 88;
		}
		if (errorPopupOpen) {
			GameCanvas.drawSlotList(17);
			if (levelTooLow) {
				GameCanvas.drawScreen(20);
			} else {
				GameCanvas.drawScreen(21);
			}
		}

		if (confirmOpen == 1) {
			// Both directions flip the same pair, since the dialog has two rows. yesStyle and
			// noStyle start as 2 and 1 and are always toggled together, so they stay opposite.
			if (GameCanvas.isKeyPressed(1)) {
				if (yesStyle == 1) {
					yesStyle = 2;
				} else {
					yesStyle = 1;
				}
				if (noStyle == 1) {
					noStyle = 2;
				} else {
					noStyle = 1;
				}
				return;
			}
			if (GameCanvas.isKeyPressed(2)) {
				if (noStyle == 1) {
					noStyle = 2;
				} else {
					noStyle = 1;
				}
				if (yesStyle == 1) {
					yesStyle = 2;
				} else {
					yesStyle = 1;
				}
				return;
			}
			// 1114112 is 65536 | 1048576, so this mask contains the bit that the SMS screens test
			// alone for Yes.
			if (GameCanvas.isKeyPressed(1114112)) {
				confirmOpen = 0;
				firstFrame = true;
				// Buying needs the top row (yesStyle 2), enough points for prices[slot] and a
				// level of at least prices[5 + slot]. confirmOpen is cleared before this test, so
				// every confirm press closes the dialog.
				if (yesStyle == 2 && Actor2.gold >= Renderable.prices[menuCursor] && Actor2.xpLevel >= Renderable.prices[5 + menuCursor]) {
					// Slot 2 can only be bought once slot 0's bit (bitMasks[1]) is set. Otherwise
					// the press just closes the dialog, with no charge and no message.
					if (menuCursor == 2) {
						if ((GameCanvas.flagMask & bitMasks[menuCursor - 1]) == 0) {
							return;
						}
					} else if (menuCursor == 3) {
						if ((GameCanvas.flagMask & bitMasks[menuCursor - 1]) == 0) {
							return;
						}
					} else if (menuCursor == 4 && ((GameCanvas.flagMask & bitMasks[menuCursor - 1]) == 0 || (GameCanvas.flagMask & bitMasks[menuCursor]) == 0)) {
						return;
					}
					Actor2.gold -= Renderable.prices[menuCursor];
					GameCanvas.flagMask |= bitMasks[menuCursor + 1];
					return;
				}
				// Level is checked before points, so when both fall short the popup reports the
				// level.
				if (yesStyle == 2) {
					if (Actor2.xpLevel < Renderable.prices[5 + menuCursor]) {
						errorPopupOpen = true;
						levelTooLow = true;
						return;
					}
					if (Actor2.gold < Renderable.prices[menuCursor]) {
						errorPopupOpen = true;
						levelTooLow = false;
						return;
					}
				}
			}
		} else if (GameCanvas.isKeyPressed(1114112)) {
			firstFrame = true;
			// While the error popup is up, confirm only dismisses it, and left and right stay
			// locked until then.
			if (errorPopupOpen) {
				errorPopupOpen = false;
				return;
			}
			// The dialog opens only for an unowned slot, with the top row preselected.
			if ((GameCanvas.flagMask & bitMasks[menuCursor + 1]) == 0) {
				++confirmOpen;
				yesStyle = 2;
				noStyle = 1;
				return;
			}
		} else if (GameCanvas.isKeyPressed(131072)) {
			dialogEntry = -1;
			errorPopupOpen = false;
			GameCanvas.setScreen(15);
			if (GameCanvas.cameraMode != currentLevel) {
				return;
			}
			return;
		} else if (GameCanvas.isKeyPressed(1) && !errorPopupOpen) {
			descScrollX = 88;
			--menuCursor;
			if (menuCursor < 0) {
				menuCursor = 2;
			}
			return;
		} else if (GameCanvas.isKeyPressed(2) && !errorPopupOpen) {
			descScrollX = 88;
			++menuCursor;
			if (menuCursor > 2) {
				menuCursor = 0;
			}
		}
	}

	/**
	 * Draws the two links between slot icons. The upper link lights when bitMasks[1] is set and
	 * the lower when bitMasks[2] is set. raised shifts both up 14 px and leaves skillIconLift set for
	 * the caller.
	 */
	private static void drawSlotBars(boolean raised) {
		if (!raised) {
			skillIconLift = 0;
		} else {
			skillIconLift = 14;
		}

		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(3874304);
		graphics.fillRect(123, 72 - skillIconLift, 2, 15);
		graphics.fillRect(123, 107 - skillIconLift, 2, 15);
		graphics.setColor(8542720);
		graphics.fillRect(123, 72 - skillIconLift, 3, 15);
		graphics.fillRect(123, 107 - skillIconLift, 3, 15);
		if ((flagMask & bitMasks[1]) != 0) {
			graphics.setColor(7616769);
			graphics.fillRect(123, 72 - skillIconLift, 2, 15);
			graphics.setColor(16695828);
			graphics.fillRect(123, 72 - skillIconLift, 3, 15);
		}

		if ((flagMask & bitMasks[2]) != 0) {
			graphics.setColor(7616769);
			graphics.fillRect(123, 107 - skillIconLift, 2, 15);
			graphics.setColor(16695828);
			graphics.fillRect(123, 107 - skillIconLift, 3, 15);
		}
	}

	private static void showStatsScreen() {
		GameCanvas.drawBackgroundFrame();
		GameCanvas.drawPanelBackground(11);
		GameCanvas.drawScreen(11);
		GameCanvas.drawScreenOverlay(11);
		GameCanvas.drawMainMenu();
		GameCanvas.handleMenuInput();
		// Bars take percentages, so defaultState, defaultFrame and xpForLevel must be non-zero or
		// the division throws ArithmeticException. Example: health 45 of 90 gives 50.
		GameCanvas.drawBar(111, 47, 50, Actor2.player.health * 100 / Actor2.defaultState, 0, false);
		GameCanvas.drawBar(111, 62, 50, Actor2.player.energy * 100 / Actor2.defaultFrame, 1, false);
		GameCanvas.drawBar(30, 184, 115, Actor2.xp * 100 / Actor2.xpForLevel, 2, false);
		GameCanvas.drawWrappedText(0, new StringBuffer().append("").append(Actor2.player.health).append("/").append(Actor2.defaultState).toString(), 0, 161, 34, 8, 176, 2);
		GameCanvas.drawWrappedText(3, new StringBuffer().append("").append(Actor2.player.energy).append("/").append(Actor2.defaultFrame).toString(), 0, 161, 50, 8, 176, 2);
		GameCanvas.drawWrappedText(4, new StringBuffer().append("").append(Actor2.player.damage).toString(), 0, 161, 81, 8, 176, 0);
		GameCanvas.drawWrappedText(3, new StringBuffer().append("").append(Actor2.player.armor).toString(), 0, 161, 97, 8, 176, 0);
		GameCanvas.drawWrappedText(0, new StringBuffer().append("").append(Actor2.gold).toString(), 0, 161, 123, 8, 176, 0);
		int seconds = playTimeMs / 1000;

		// play time as h:mm:ss
		GameCanvas.drawWrappedText(0, new StringBuffer().append(seconds / 3600).append(":").append(seconds % 3600 / 60 / 10).append(seconds % 3600 / 60 % 10).append(":").append(seconds % 60 / 10).append(seconds % 60 % 10).toString(), 0, 161, 155, 8, 176, 0);
		GameCanvas.drawWrappedText(0, "lv.", 0, 17, 158, 0, 0, 3);
		// Level xpLevel + 1 is drawn as two separate digits, e.g. xpLevel 11 shows 1 and 2.
		// From level 100 on, the tens part becomes two digits.
		GameCanvas.drawWrappedText(0, new StringBuffer().append("").append((Actor2.xpLevel + 1) / 10).toString(), 0, 44, 158, 0, 0, 3);
		GameCanvas.drawWrappedText(0, new StringBuffer().append("").append((Actor2.xpLevel + 1) % 10).toString(), 0, 56, 158, 0, 0, 3);
		if (GameCanvas.isKeyPressed(131072)) {
			GameCanvas.setScreen(15);
		}
	}

	/**
	 * Draws five tabs 26 px apart. The selected one is skipped in the loop and drawn last with
	 * frame 18, so it sits on top.
	 */
	private static void drawMainMenu() {
		GameCanvas.tickBlinkPhase();
		int selected = 0;
		for (int i = 0; i < 5; ++i) {
			if (i == menuIndex) {
				selected = i;
				continue;
			}
			GameCanvas.uiSprite.drawFrame(0, 12 + i, 23 + i * 26, 11, false, false, 0, -1, 0);
		}
		GameCanvas.uiSprite.drawFrame(0, 18, 23 + selected * 26, 11, false, false, 0, -1, 0);
		GameCanvas.graphics.setClip(0, 0, 176, 208);
		GameCanvas.drawWrappedText(0, labels[tabLabelIds[selected]], 0, 24 + selected * 26, 16, 0, 0, 0);
	}

	/**
	 * Flips scrollY between 0 and 1 on every third tick.
	 */
	private static void tickBlinkPhase() {
		if (tick % 3 == 0) {
			++scrollY;
			if (scrollY > 1) {
				scrollY = 0;
			}
		}
	}

	/**
	 * Left and right cycle menuIndex through 0 to 4 and switch to screen 22 + menuIndex. Scroll
	 * and marquee state is reset so the new page starts at its top.
	 */
	private static void handleMenuInput() {
		if (GameCanvas.isKeyPressed(4)) {
			--menuIndex;
			itemListTop = 0;
			marqueeX = 0;
			descScrollX = 88;
			itemUseAnim = 40;
			if (menuIndex < 0) {
				menuIndex = 4;
			}
			GameCanvas.setScreen(22 + menuIndex);
			return;
		}
		if (GameCanvas.isKeyPressed(8)) {
			++menuIndex;
			itemListTop = 0;
			marqueeX = 0;
			if (Actor2.previewActor != null) {
				Actor2.previewActor = null;
			}
			descScrollX = 88;
			itemUseAnim = 40;
			if (menuIndex > 4) {
				menuIndex = 0;
			}
			GameCanvas.setScreen(22 + menuIndex);
		}
	}

	/**
	 * The track is built from 11 px tiles plus end caps, and the thumb moves in proportion to
	 * selected / count.
	 */
	private static void drawScrollbar(int x, int y, int barH, int count, int selected, int windowSize) {
		GameCanvas.graphics.setClip(0, 0, 176, 208);

		int tileCount = barH / 11;
		for (int i = 0; i < tileCount; ++i) {
			GameCanvas.uiSprite.drawFrame(0, 10, x - 1, y + i * 11, false, false, 0, -1, 0);
		}

		// One more tile, placed flush with the bottom, covers the remainder. For example, barH 60
		// gives 5 tiles ending at 55 and an extra one at 49.
		GameCanvas.uiSprite.drawFrame(0, 10, x - 1, y + (tileCount - 1) * 11 + barH % 11, false, false, 0, -1, 0);
		GameCanvas.uiSprite.drawFrame(0, 8, x - 1, y - 6, false, false, 0, -1, 0);
		GameCanvas.uiSprite.drawFrame(0, 11, x - 1, y + barH - 2, false, false, 0, -1, 0);

		// thumb position proportional to the selection
		// Multiplying before dividing keeps precision under integer division, and count must be
		// non-zero. Example: barH 60, windowSize 10, selected 2 and count 5 put the thumb 20 px
		// below y.
		int thumbY = y + (barH - windowSize) * selected / count;

		GameCanvas.uiSprite.drawFrame(0, 9, x - 1, thumbY, false, false, 0, -1, 0);
	}

    /**
     * Text starts scrolling only after 30 frames. A send counts only when loader is finished,
     * Cursor.smsResult is 4 and resultStep is 40. genuineUnlocked is set once slot0Level reaches
     * slot0PlayTime.
     */
    private static void showGenuineSmsScreen() {
		graphics.setColor(0x584674);
		graphics.setClip(0, 0, 176, 208);
		graphics.fillRect(0, 0, 176, 208);//移动清屏
		drawWrappedText(0, labels[177], 0, 24, 10, 0, 0, 0);

		textScroll++;
		if (!soundPlaying && textScroll > 30) {
			soundPlaying = !soundPlaying;
		}
		int lineCount = 0;
		int textY = 0;
		graphics.setClip(0, 30, 176, 208);
		if (slot0Level <= 0) {
			textY = 30 - hintOffset;
			String intro = SmsData.texts[0];
			GameCanvas.drawMarkupText(intro, graphics, 0, currentFont.stringWidth(intro), 8, textY, 160, 208, 1);
			// Line count is estimated as width / 4 / volume at 8 px per line, so
			// volume must be non-zero. Example: width 640 with volume 20 gives 8
			// lines, or 64 px.
			lineCount += currentFont.stringWidth(intro) / 4 / volume;
			GameCanvas.drawMarkupText(hintLabels[44], graphics, 0, currentFont.stringWidth(hintLabels[44]), 8, textY + lineCount * 8, 160, 208, 1);
			lineCount += currentFont.stringWidth(hintLabels[44]) / 4 / volume;
		} else {
			textY = 30 - hintOffset;
			GameCanvas.drawMarkupText(hintLabels[47], graphics, 0, currentFont.stringWidth(hintLabels[47]), 8, textY + lineCount * 8, 160, 208, 1);
			lineCount += currentFont.stringWidth(hintLabels[47]) / 4 / volume;
		}
		GameCanvas.drawMarkupText(hintLabels[45], graphics, 0, currentFont.stringWidth(hintLabels[45]), 8, textY + lineCount * 8, 160, 208, 1);
		lineCount += currentFont.stringWidth(hintLabels[45]) / 4 / volume;
		GameCanvas.drawMarkupText(hintLabels[46], graphics, 0, currentFont.stringWidth(hintLabels[46]), 8, textY + lineCount * 8, 160, 208, 1);
		lineCount += currentFont.stringWidth(hintLabels[46]) / 4 / volume;
		// The text scrolls 2 px per frame until all lines have passed, then restarts lineCount * 8
		// px lower, so it comes back up from the bottom.
		if (hintOffset < lineCount * 8 && soundPlaying) {
			hintOffset += 2;
		} else if (soundPlaying) {
			hintOffset = -lineCount * 8;
		}

		graphics.setColor(0x584674);
		GameCanvas.currentFont2 = GameCanvas.largeFont;
		// Clears a strip at the bottom as tall as one wide character of the large font, so the
		// soft keys are drawn on a plain band.
		graphics.fillRect(0, 208 - currentFont2.charWidth('\u5bbd'), 176, currentFont2.charWidth('\u5bbd'));
		GameCanvas.drawFooter("Yes", "No");
		if (isKeyPressed(131072)) {
			soundPlaying = false;
			textScroll = 0;
			hintOffset = 0;
			setScreen(46);
		} else if (isKeyPressed(65536)) {
			resultStep = 40;
			setScreen(43);
		}
		// While a send is pending, or when there is none, byteMode holds the code for this
		// purchase: 0 here, 1 and 2 on the other SMS screens.
		if (loader == null || !loader.finished) {
			if (resultStep == 40) {
				byteMode = 0;
			}
		} else {
			System.out.println(new StringBuffer().append("s_smsReslut").append(Cursor.smsResult).append(", SEND_SUCCES=").append(4).toString());
			if (Cursor.smsResult == 4) {
				soundPlaying = false;
				textScroll = 0;
				hintOffset = 0;
				System.out.println(new StringBuffer().append("SMS_STATE=").append(resultStep).append(",STATE_SMS_SEND_GENUINE=").append(40).append(",s_hasSendG=").append(slot0Level).toString());
				if (resultStep == 40) {
					++slot0Level;
					loader = null;
					if (slot0Level == slot0PlayTime) {
						genuineUnlocked = true;
						setScreen(44);
					}
					// Progress is saved after every successful send, not only on unlock.
					GameCanvas.saveOptions(true);
				}
			} else {
				if (resultStep == 40) {
					byteMode = 0;
				}
				// Any result other than 4 leads to screen 45.
				setScreen(45);
			}
			// loader is cleared after any finished result, so each result is handled once.
			loader = null;
			return;
		}
	}

	private static void showStage3SmsScreen() {
		GameCanvas.graphics.setColor(0x584674);
		GameCanvas.graphics.setClip(0, 0, 176, 208);
		GameCanvas.graphics.fillRect(0, 0, 176, 208);
		GameCanvas.drawWrappedText(0, labels[178], 0, 44, 10, 0, 0, 0);
		++textScroll;
		if (!soundPlaying && textScroll > 30) {
			soundPlaying = !soundPlaying;
		}
		int lineCount = 0;

		GameCanvas.graphics.setClip(0, 60, 176, 208);
		if (slot2Level <= 0) {
			int textY = 60 - hintOffset;
			String intro = SmsData.texts[2];
			GameCanvas.drawMarkupText(intro, GameCanvas.graphics, 0, GameCanvas.currentFont.stringWidth(intro), 8, textY, 160, 624, 1);
			lineCount += GameCanvas.currentFont.stringWidth(intro) / 4 / volume;
			GameCanvas.drawMarkupText(hintLabels[44], GameCanvas.graphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[44]), 8, textY + lineCount * 8, 160, 624, 1);
			lineCount += GameCanvas.currentFont.stringWidth(hintLabels[44]) / 4 / volume;
		} else {
			int textY = 60 - hintOffset;
			GameCanvas.drawMarkupText(hintLabels[49], GameCanvas.graphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[49]), 8, textY + lineCount * 8, 160, 624, 1);
			lineCount += GameCanvas.currentFont.stringWidth(hintLabels[49]) / 4 / volume;
		}
		int textY = 60 - hintOffset;
		GameCanvas.drawMarkupText(hintLabels[45], GameCanvas.graphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[45]), 8, textY + lineCount * 8, 160, 624, 1);
		lineCount += GameCanvas.currentFont.stringWidth(hintLabels[45]) / 4 / volume;
		GameCanvas.drawMarkupText(hintLabels[46], GameCanvas.graphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[46]), 8, textY + lineCount * 8, 160, 624, 1);
		lineCount += GameCanvas.currentFont.stringWidth(hintLabels[46]) / 4 / volume;
		if (hintOffset < lineCount * 8 && soundPlaying) {
			hintOffset += 2;
		} else if (soundPlaying) {
			hintOffset = -lineCount * 8;
		}
		// The shown amounts come from the same hintLabels entries that are parsed on unlock, so
		// shown and granted amounts match.
		String[] rewardAmounts = {hintLabels[9], hintLabels[11], hintLabels[13], hintLabels[15]};
		int[] rewardIcons = {17, 15, 13, 12, 11};
		String[] rewardNames = {hintLabels[8], hintLabels[10], hintLabels[12], hintLabels[14]};
		int rewardTotal = rewardAmounts.length;
		for (int i = 0; i < rewardTotal; ++i) {
			GameCanvas.sprites[34].drawFrame(0, rewardIcons[i], 43 + i * 26, 45, false, false, 0, -1, 0);
			GameCanvas.drawWrappedText(0, rewardAmounts[i], 0, 43 + 8 + i * 26, 39, 0, 176, 0);
		}
		GameCanvas.graphics.setColor(0x584674);
		GameCanvas.currentFont2 = GameCanvas.largeFont;
		GameCanvas.graphics.setClip(0, 0, 176, 208);
		GameCanvas.graphics.fillRect(0, 208 - currentFont2.charWidth('\u5bbd'), 176, currentFont2.charWidth('\u5bbd'));
		GameCanvas.drawFooter("Yes", "No");
		if (GameCanvas.isKeyPressed(131072)) {
			soundPlaying = false;
			textScroll = 0;
			hintOffset = 0;
			// Declining here resets the player through resetForRespawn before going to screen 15.
			Actor2.player.resetForRespawn();
			setScreen(15);
		} else if (isKeyPressed(65536)) {
			resultStep = 41;
			setScreen(43);
		}
		if (loader == null || !loader.finished) {
			if (resultStep == 41) {
				byteMode = 1;
			}
		} else {
			if (Cursor.smsResult == 4) {
				soundPlaying = false;
				textScroll = 0;
				hintOffset = 0;
				if (resultStep == 41) {
					++slot2Level;
					loader = null;
					if (slot2Level == slot2PlayTime) {
						// parseInt throws NumberFormatException if these entries are not plain
						// integers.
						ammoCounts[3] = ammoCounts[3] + Integer.parseInt(hintLabels[9]);
						ammoCounts[7] = ammoCounts[7] + Integer.parseInt(hintLabels[11]);
						ammoCounts[9] = ammoCounts[9] + Integer.parseInt(hintLabels[13]);
						ammoCounts[11] = ammoCounts[11] + Integer.parseInt(hintLabels[15]);
						Actor2.player.health = Actor2.defaultState;
						Actor2.player.energy = Actor2.defaultFrame;
						Actor2.baseTime = 0;
						Actor2.loadStageStats();
						setScreen(44);
					}
					GameCanvas.saveOptions(true);
				}
			} else {
				if (resultStep == 41) {
					byteMode = 1;
				}
				setScreen(45);
			}
			loader = null;
			return;
		}
	}

	private static void showStage2SmsScreen() {
		GameCanvas.graphics.setColor(0x584674);
		GameCanvas.graphics.setClip(0, 0, 176, 208);
		GameCanvas.graphics.fillRect(0, 0, 176, 208);
		GameCanvas.graphics.drawImage(backImage, 88, 60, 3);
		GameCanvas.drawWrappedText(0, labels[179], 0, 19, 10, 0, 0, 0);
		++textScroll;
		if (!soundPlaying && textScroll > 30) {
			soundPlaying = !soundPlaying;
		}
		int lineCount = 0;

		GameCanvas.graphics.setClip(0, 80, 176, 208);
		if (slot1Level <= 0) {
			int textY = 80 - hintOffset;
			String intro = SmsData.texts[1];
			GameCanvas.drawMarkupText(intro, GameCanvas.graphics, 0, GameCanvas.currentFont.stringWidth(intro), 8, textY, 160, 208, 1);
			lineCount += GameCanvas.currentFont.stringWidth(intro) / 4 / volume;
			GameCanvas.drawMarkupText(labels[227], GameCanvas.graphics, 0, GameCanvas.currentFont.stringWidth(labels[227]), 8, textY + lineCount * 8, 160, 208, 1);
			lineCount += GameCanvas.currentFont.stringWidth(labels[227]) / 4 / volume;
		} else {
			int textY = 80 - hintOffset;
			GameCanvas.drawMarkupText(labels[231], GameCanvas.graphics, 0, GameCanvas.currentFont.stringWidth(labels[231]), 8, textY + lineCount * 8, 160, 208, 1);
			lineCount += GameCanvas.currentFont.stringWidth(labels[231]) / 4 / volume;
		}
		int textY = 80 - hintOffset;
		GameCanvas.drawMarkupText(hintLabels[45], GameCanvas.graphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[45]), 8, textY + lineCount * 8, 160, 208, 1);
		lineCount += GameCanvas.currentFont.stringWidth(hintLabels[45]) / 4 / volume;
		GameCanvas.drawMarkupText(hintLabels[46], GameCanvas.graphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[46]), 8, textY + lineCount * 8, 160, 208, 1);
		lineCount += GameCanvas.currentFont.stringWidth(hintLabels[46]) / 4 / volume;
		if (hintOffset < lineCount * 8 && soundPlaying) {
			hintOffset += 2;
		} else if (soundPlaying) {
			hintOffset = -lineCount * 8;
		}
		GameCanvas.graphics.setColor(0x584674);
		GameCanvas.currentFont2 = GameCanvas.largeFont;
		GameCanvas.graphics.fillRect(0, 208 - currentFont2.charWidth('\u5bbd'), 176, currentFont2.charWidth('\u5bbd'));
		GameCanvas.drawFooter("Yes", "No");
		if (GameCanvas.isKeyPressed(131072)) {
			soundPlaying = false;
			textScroll = 0;
			hintOffset = 0;
			setScreen(15);
		} else if (GameCanvas.isKeyPressed(65536)) {
			resultStep = 42;
			setScreen(43);
		}
		if (loader == null || !loader.finished) {
			if (resultStep == 42) {
				byteMode = 2;
			}
		} else {
			if (Cursor.smsResult == 4) {
				if (resultStep == 42) {
					++slot1Level;
					loader = null;
					if (slot1Level == slot1PlayTime) {
						dirty = true;
						// 31 sets bits 1, 2, 4, 8 and 16, which is every entry of bitMasks after
						// index 0, so all slots become owned.
						flagMask = 31;
						Actor2.loadStageStats();
						setScreen(44);
					}
					GameCanvas.saveOptions(true);
				}
			} else {
				if (resultStep == 42) {
					byteMode = 2;
				}
				setScreen(45);
			}
			loader = null;
			return;
		}
	}

	private static void showMessageScreen() {
		GameCanvas.graphics.setColor(0x584674);
		GameCanvas.graphics.setClip(0, 0, 176, 208);
		GameCanvas.graphics.fillRect(0, 0, 176, 208);
		GameCanvas.drawWrappedText(0, labels[180], 0, 24, 10, 0, 0, 0);
		GameCanvas.drawTextBlock(new StringBuffer().append(labels[205]).append(labels[206]).toString(), 0, 10, 40, 0, 7, 166, 0, false, 0xffc57c, false, true, 6701366);
		GameCanvas.drawTextBlock(labels[225], 0, 28, 168, 0, 3, 176, 0, false, 0xffc57c, false, true, 6701366);
		GameCanvas.drawFooterIcons(999, 3);
		// 2097151 is 2^21 - 1 and includes every key bit this class tests.
		if (GameCanvas.isKeyPressed(2097151)) {
			GameCanvas.setScreen(15);
			// Once slot2Level has reached slot2PlayTime, leaving this screen resets it to 0, so the count
			// starts over.
			if (slot2Level == slot2PlayTime) {
				slot2Level = 0;
			}
			return;
		}
	}

    
    private static void drawMainMenu2()
    {
        graphics.setColor(0x584674);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        uiSprite.drawFrame(0, 42, 45, 5, false, false, 0, -1, 0);
        drawWrappedText(0, labels[181], 0, 44, 10, 0, 0, 0);
        drawTextBlock(hintLabels[25], 0, 10, 40, 0, 1, 166, 0, false, 0xffc57c, false, true, 0x664136);
        drawTextBlock(hintLabels[26], 0, 10, 70, 0, 1, 166, 0, false, 0xffc57c, false, true, 0x664136);
        drawTextBlock(hintLabels[27], 0, 10, 90, 0, 1, 166, 0, false, 0xffc57c, false, true, 0x664136);
        drawTextBlock(hintLabels[28], 0, 10, 110, 0, 1, 166, 0, false, 0xffc57c, false, true, 0x664136);
        drawTextBlock(hintLabels[29], 0, 10, 130, 0, 2, 166, 0, false, 0xffc57c, false, true, 0x664136);
        drawFooterIcons(999, 3);
        if(isKeyPressed(0x20000))
        {
            // byteMode is set by updateTransaction from previousScreen; a value other than 0, 1 or
            // 2 leaves this screen open on the key press.
            if(byteMode == 0)
            {
                setScreen(40);
                return;
            }
            if(byteMode == 1)
            {
                setScreen(41);
                return;
            }
            if(byteMode == 2)
                setScreen(42);
        }
    }
    
    private static void drawConfirmDialog()
    {
        graphics.setColor(0x584674);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
        drawMarkupText(labels[221], graphics, 0, currentFont.stringWidth(labels[221]), 8, -15, 160, 208, 1);
        // rowOffset is the number of 8-pixel lines the second text is pushed down. For example, a
        // width of 320 with volume 20 gives 320 / 4 / 20 = 4, so it is drawn at 15 + 32 =
        // 47. volume must not be zero or the division throws.
        int rowOffset = currentFont.stringWidth(labels[38]) / 4 / volume;
        drawMarkupText(labels[239], graphics, 0, currentFont.stringWidth(labels[239]), 8, 15 + rowOffset * 8, 160, 208, 1);
        if(isKeyPressed(0x20000))
        {
        setScreen(40);
        } else
        if(isKeyPressed(0x10000))
            setScreen(5);
        drawFooter("No", "Yes");
    }
    
    private static void drawPromptDialog()
    {
        graphics.setColor(0x584674);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
        drawMarkupText(hintLabels[52], graphics, 0, currentFont.stringWidth(hintLabels[52]), 8, 15, 160, 208, 1);
        if(isKeyPressed(0x20000))
        {
            if(previousScreen == 40)
                setScreen(previousScreen);
            else
                setScreen(15);
            soundPlaying = false;
            textScroll = 0;
            hintOffset = 0;
        } else
        if(isKeyPressed(0x10000))
        {
            // resultStep takes previousScreen only when that is 40, 41 or 42; any other value keeps the
            // previous resultStep for updateTransaction.
            switch(previousScreen)
            {
            case 40: // '('
                resultStep = 40;
                break;

            case 41: // ')'
                resultStep = 41;
                break;

            case 42: // '*'
                resultStep = 42;
                break;
            }
            // Clearing these before leaving lets the next screen's blink and scroll start from
            // zero.
            soundPlaying = false;
            textScroll = 0;
            hintOffset = 0;
            setScreen(43);
        }
        drawFooter("Yes", "No");
    }
    
    private static void updateTransaction()
    {
        graphics.setColor(0x584674);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        drawWrappedText(0, labels[182], 0, 59, 10, 0, 0, 0);
        drawTextBlock(labels[203], 0, 10, 104, 0, 2, 166, 0, false, 0xffc57c, false, true, 0x664136);
        // This is polled every frame. The first call starts a Cursor, and later calls only wait
        // for it to report finished.
        if(loader == null)
        {
            // With bit 8 of featureFlags set, firstUse is false whatever the counters hold.
            // Otherwise it is true only while the counter for the chosen screen is still zero. A
            // resultStep outside 40..42 leaves firstUse as it was.
            if((Config.featureFlags & 8) != 0)
            {
                Cursor.firstUse = false;
            } else
            {
                switch(resultStep)
                {
                case 40: // '('
                    if(slot0Level == 0)
                        Cursor.firstUse = true;
                    else
                        Cursor.firstUse = false;
                    break;

                case 41: // ')'
                    if(slot2Level == 0)
                        Cursor.firstUse = true;
                    else
                        Cursor.firstUse = false;
                    break;

                case 42: // '*'
                    if(slot1Level == 0)
                        Cursor.firstUse = true;
                    else
                        Cursor.firstUse = false;
                    break;
                }
            }
            loader = new Cursor(2);
            loader.start();
        } else
        if(loader.finished)
        {
            if(Cursor.smsResult == 4)
            {
                if(resultStep == 40 || resultStep == 41 || resultStep == 42)
                {
                    setScreen(resultStep);
                    return;
                }
                // Each branch below requires resultStep to be 40, 41 or 42.
                if(resultStep == 40)
                {
                    slot0Level++;
                    saveOptions(true);
                } else
                if(resultStep == 41)
                {
                    ammoCounts[3] += Integer.parseInt(hintLabels[9]);
                    ammoCounts[7] += Integer.parseInt(hintLabels[11]);
                    ammoCounts[9] += Integer.parseInt(hintLabels[13]);
                    ammoCounts[11] += Integer.parseInt(hintLabels[15]);
                    Actor2.player.health = Actor2.defaultState;
                    Actor2.player.energy = Actor2.defaultFrame;
                    Actor2.baseTime = 0;
                    Actor2.loadStageStats();
                    slot2Level++;
                    saveOptions(true);
                } else
                if(resultStep == 42)
                {
                    slot1Level++;
                    saveOptions(true);
                }
                setScreen(44);
            } else
            {
                // byteMode records which of screens 40, 41 and 42 to go back to; drawMainMenu2
                // maps 0, 1 and 2 back to those screens, so the two mappings must change together.
                if(previousScreen == 40)
                    byteMode = 0;
                else
                if(previousScreen == 41)
                    byteMode = 1;
                else
                if(previousScreen == 42)
                    byteMode = 2;
                setScreen(45);
            }
            // Dropping the finished loader makes the next call here start a new Cursor.
            loader = null;
        }
    }
    
    private static void drawResultScreen(int textId, int result)
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // The text starts at the bottom edge, y = 208, and rises by 2 pixels per frame as
        // hintOffset grows.
        drawTextBlock(menuLabels[textId], 0, 88, -hintOffset + 208, 1, 100, 88, 30, true, 0xffffff, false, false, 0);
        drawTextBlock(labels[159], 0, 88, 183, 1, 1, 88, 0, true, 0xffffff, false, false, 0);
        // How far the text scrolls before the screen closes by itself
        int limit = 470;
        // Only scene 7 with result 700 changes the limit among the values listed last; 600, 100,
        // 1000 and 700 elsewhere keep 470. At 2 pixels per frame, 470 closes after 235 frames and
        // 350 after 175.
        if(result == 200 || result == 800)
            limit = 480;
        else
        if(result == 400)
            limit = 420;
        else
        if(result == 600 || result == 700 || result == 100 || result == 1000)
            if(currentLevel == 7 && result == 700)
                limit = 350;
        // Key 16 skips the scroll, with the same exit target as the automatic close.
        if(isKeyPressed(16))
        {
            if(currentLevel == 7 && result == 700)
                setScreen(5);
            else
                setScreen(15);
        } else
        if(hintOffset < limit)
            hintOffset += 2;
        else
        if(currentLevel == 7 && result == 700)
            setScreen(5);
        else
            setScreen(15);
    }
    
    private static void initStats()
    {
        // Icon frames and prices are rewritten on every call outside the tutorial. Counts and
        // world state below are reset only before initialization and when no progress is saved.
        if(!isTutorial)
        {
            ammoCounts[0] = 16;
            ammoCounts[2] = 17;
            ammoCounts[4] = 14;
            ammoCounts[6] = 15;
            ammoCounts[8] = 13;
            ammoCounts[10] = 12;
            ammoCounts[12] = 11;
            ammoCounts[14] = Renderable.itemPrices[0];
            ammoCounts[15] = Renderable.itemPrices[1];
            ammoCounts[16] = Renderable.itemPrices[2];
            ammoCounts[17] = Renderable.itemPrices[3];
            ammoCounts[18] = Renderable.itemPrices[4];
            ammoCounts[19] = Renderable.itemPrices[5];
            ammoCounts[20] = Renderable.itemPrices[6];
        }
        if(!panelOpen && Actor2.mapWidth == 0)
        {
            ammoCounts[1] = Renderable.startItemCounts[0];
            ammoCounts[3] = Renderable.startItemCounts[1];
            ammoCounts[5] = Renderable.startItemCounts[2];
            ammoCounts[7] = Renderable.startItemCounts[3];
            ammoCounts[9] = Renderable.startItemCounts[4];
            ammoCounts[11] = Renderable.startItemCounts[5];
            ammoCounts[13] = Renderable.startItemCounts[6];
            int count = 0;
            for(int index = 0; index < 10; index++)
            {
                playerVars[index] = 0;
                enemyVars[index] = 0;
                itemVars[index] = 0;
            }

            // All 100 event flags are cleared, along with the first 10 entries of each vars array.
            for(int index = 0; index < 100; index++)
                Actor2.inventory[index] = 0;

        }
    }
    
    /**
     * Applies item slot 0..6 only while its count is above zero. The count is not decremented
     * here, so the caller must do that. silent only suppresses the visual effect.
     */
    public static void applyBonus(boolean silent, int slot)
    {
        switch(slot)
        {
        case 0:
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                // The effect is placed 4000 units left of the player, and 8000 units higher unless
                // the player hangs flipped (flippedV) in cutsceneMode 3.
                if(!silent)
                    if(Actor2.cutsceneMode == 3 && Actor2.player.flippedV)
                        Actor2.spawn(22, 12, Actor2.player.posX - 4000, Actor2.player.posY, false).applyPreset(0);
                    else
                        Actor2.spawn(22, 12, Actor2.player.posX - 4000, Actor2.player.posY - 8000, false).applyPreset(0);
                // The heal adds itemEffects[0] and is clamped. For example, health 90 plus 30 with
                // defaultState 100 ends at 100.
                Actor2.player.health += Renderable.itemEffects[0];
                if(Actor2.player.health > Actor2.defaultState)
                {
                    Actor2.player.health = Actor2.defaultState;
                    return;
                }
            }
            break;

        case 1:
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                if(!silent)
                    if(Actor2.cutsceneMode == 3 && Actor2.player.flippedV)
                        Actor2.spawn(22, 12, Actor2.player.posX - 4000, Actor2.player.posY, false).applyPreset(0);
                    else
                        Actor2.spawn(22, 12, Actor2.player.posX - 4000, Actor2.player.posY - 8000, false).applyPreset(0);
                Actor2.player.health = Actor2.defaultState;
                return;
            }
            break;

        case 2:
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                if(!silent)
                    if(Actor2.cutsceneMode == 3 && Actor2.player.flippedV)
                        Actor2.spawn(22, 11, Actor2.player.posX - 4000, Actor2.player.posY, false).applyPreset(0);
                    else
                        Actor2.spawn(22, 11, Actor2.player.posX - 4000, Actor2.player.posY - 8000, false).applyPreset(0);
                Actor2.player.energy += Renderable.itemEffects[2];
                if(Actor2.player.energy > Actor2.defaultFrame)
                {
                    Actor2.player.energy = Actor2.defaultFrame;
                    return;
                }
            }
            break;

        case 3:
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                if(!silent)
                    if(Actor2.cutsceneMode == 3 && Actor2.player.flippedV)
                        Actor2.spawn(22, 11, Actor2.player.posX - 4000, Actor2.player.posY, false).applyPreset(0);
                    else
                        Actor2.spawn(22, 11, Actor2.player.posX - 4000, Actor2.player.posY - 8000, false).applyPreset(0);
                Actor2.player.energy = Actor2.defaultFrame;
                return;
            }
            break;

        case 4:
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                if(!silent)
                    if(Actor2.cutsceneMode == 3 && Actor2.player.flippedV)
                        Actor2.spawn(22, 25, Actor2.player.posX - 4000, Actor2.player.posY, false).applyPreset(0);
                    else
                        Actor2.spawn(22, 25, Actor2.player.posX - 4000, Actor2.player.posY - 8000, false).applyPreset(0);
                // defaultState rises first, so the refill to full uses the new maximum.
                Actor2.defaultState += Renderable.itemEffects[4];
                Actor2.player.health = Actor2.defaultState;
                Actor2.healthUpgrades++;
                return;
            }
            break;

        case 5:
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                if(!silent)
                    if(Actor2.cutsceneMode == 3 && Actor2.player.flippedV)
                        Actor2.spawn(22, 26, Actor2.player.posX - 4000, Actor2.player.posY, false).applyPreset(0);
                    else
                        Actor2.spawn(22, 26, Actor2.player.posX - 4000, Actor2.player.posY - 8000, false).applyPreset(0);
                Actor2.defaultFrame += Renderable.itemEffects[5];
                Actor2.player.energy = Actor2.defaultFrame;
                Actor2.energyUpgrades++;
                return;
            }
            break;

        case 6:
            // Slot 6 only shows its effect and changes no stats.
            if(ammoCounts[slot * 2 + 1] > 0 && !silent)
                if(Actor2.cutsceneMode == 3 && Actor2.player.flippedV)
                    Actor2.spawn(22, 27, Actor2.player.posX - 4000, Actor2.player.posY, false).applyPreset(0);
                else
                    Actor2.spawn(22, 27, Actor2.player.posX - 4000, Actor2.player.posY - 8000, false).applyPreset(0);
            break;
        }
    }
    
    private static void drawUseItemMenu()
    {
        drawBackgroundFrame();
        drawPanelBackground(12);
        drawScreen(12);
        drawMainMenu();
        drawScrollbar(155, 70, 79, 6, menuCursor, 9);
        drawItemPanels(4, 23, 0x5a3267, 0x462c4c, menuCursor, 0xffb66f, 0x80561e, 3, 3, 12);
        // The bars take a percentage. For example, health 45 of defaultState 60 gives 45 * 100 / 60 = 75.
        // defaultState and defaultFrame must be non-zero.
        drawBar(39, 46, 47, Actor2.player.health * 100 / Actor2.defaultState, 0, false);
        drawBar(115, 46, 47, Actor2.player.energy * 100 / Actor2.defaultFrame, 1, false);
        graphics.setFont(smallFont);
        graphics.setColor(0xffffff);
        graphics.setClip(19, 155, 135, 35);
        graphics.drawString(labels[83 + menuCursor], descScrollX, 170, Graphics.TOP | Graphics.LEFT);
        // The description scrolls left by descScrollSpeed pixels per frame. It restarts at x = 88 once
        // its whole width has passed the left edge.
        descScrollX -= descScrollSpeed;
        String label = labels[83 + menuCursor];
        int labelWidth = textWidth(label);
        if(descScrollX < -labelWidth)
            descScrollX = 88;
        drawWrappedText(0, (new StringBuffer()).append("").append(Actor2.player.health).append("/").append(Actor2.defaultState).toString(), 0, 38, 34, 0, 176, 2);
        drawWrappedText(3, (new StringBuffer()).append("").append(Actor2.player.energy).append("/").append(Actor2.defaultFrame).toString(), 0, 115, 34, 0, 176, 2);
        handleMenuInput();
        int row = 0;
        // Four of the seven items are visible. The loop relies on itemListTop staying at max(0,
        // menuCursor - 3), so visibleIndex never passes 6.
        for(int visibleIndex = itemListTop; visibleIndex < itemListTop + 4; visibleIndex++)
        {
            if(menuCursor != visibleIndex)
            {
                graphics.setClip(70, 0, 90, 208);
                graphics.drawString(labels[76 + visibleIndex], panelWidth - 10, panelWidth + 23 * row - 17, 0);
            }
            int countX = 46;
            // A single-digit count is moved 10 pixels right so that counts line up on their right
            // edge. The shop's 99 cap keeps counts to two digits there.
            if(ammoCounts[visibleIndex * 2 + 1] < 10)
                countX = 56;
            drawWrappedText(0, (new StringBuffer()).append("").append(ammoCounts[visibleIndex * 2 + 1]).toString(), 0, countX, 68 + 23 * row, 0, 176, 0);
            sprites[34].drawFrame(0, ammoCounts[visibleIndex * 2], 27, 83 + 23 * row, false, false, 0, -1, 0);
            drawWrappedText(0, "x", 0, 36, 69 + 23 * row, 0, 176, 0);
            // After an item is used, itemUseAnim runs from 0 up to 40, drawing frames 30..34
            // (itemUseAnim / 8 + 30) on the selected row. List navigation waits for it to reach 40.
            if(itemUseAnim < 40)
            {
                int clampedRow;
                // Selections 4..6 scroll the list, so they are always drawn in the bottom row, row
                // 3.
                if((clampedRow = menuCursor) > 3)
                    clampedRow = 3;
                sprites[34].drawFrame(0, itemUseAnim / 8 + 30, 27, 83 + 23 * clampedRow, false, false, 0, -1, 0);
                itemUseAnim++;
            }
            row++;
        }
        if(menuCursor <= 3)
            drawScrollingText(graphics, labels[76 + menuCursor], 80, panelWidth + 23 * menuCursor - 18, 70, 20, 2, menuCursor, 120);
        else
            drawScrollingText(graphics, labels[76 + menuCursor], 80, panelWidth + 23 * 3 - 18, 70, 20, 2, menuCursor, 120);
        if(confirmOpen == 1)
        {
            // The box is drawn beside the selected row: 51 + 23 * row, with rows past 3 held at
            // 120.
            switch(menuCursor)
            {
            case 0:
                dialogY = 51;
                break;

            case 1:
                dialogY = 74;
                break;

            case 2:
                dialogY = 97;
                break;

            default:
                dialogY = 120;
                break;
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0x5a3267);
            graphics.fillRoundRect(103, dialogY, 50, 50, 4, 4);
            graphics.setColor(0xffb66f);
            graphics.fillRoundRect(105, dialogY + 2, 46, 46, 4, 4);
            graphics.setColor(0x5a3267);
            graphics.fillRoundRect(107, dialogY + 4, 42, 42, 4, 4);
            graphics.setClip(0, 0, 176, 208);
            // The top option is yesStyle 2 and the bottom is 1. Up and down both toggle, since
            // there are only two options. noStyle flips in step with yesStyle.
            int cursorRow = yesStyle == 2 ? 0 : 1;
            graphics.setColor(0xc0559c6c);
            graphics.fillRoundRect(109, dialogY + 6 + cursorRow * 19, 38, 19, 4, 4);
            drawWrappedText(0, labels[9], 0, 115, dialogY + 8, 0, 0, 1);
            drawWrappedText(0, labels[8], 0, 115, dialogY + 28, 0, 0, 1);
        }
        if(confirmOpen == 1)
        {
            if(isKeyPressed(1))
            {
                if(yesStyle == 1)
                    yesStyle = 2;
                else
                    yesStyle = 1;
                if(noStyle == 1)
                    noStyle = 2;
                else
                    noStyle = 1;
            } else
            if(isKeyPressed(2))
            {
                if(noStyle == 1)
                    noStyle = 2;
                else
                    noStyle = 1;
                if(yesStyle == 1)
                    yesStyle = 2;
                else
                    yesStyle = 1;
            } else
            if(isKeyPressed(0x100000))
            {
                // Only the top option uses the item, silently, and the count drop here is what
                // consumes it.
                confirmOpen = 0;
                if(yesStyle == 2)
                {
                    applyBonus(true, menuCursor);
                    ammoCounts[menuCursor * 2 + 1]--;
                    itemUseAnim = 0;
                }
            }
        } else
        {
            // While menuState is 6 the list ignores input.
            if(menuState == 6)
                return;
            if(isKeyPressed(0x110000))
            {
                // The dialog opens only for an item the player still holds, with the top option
                // preselected.
                if(ammoCounts[menuCursor * 2 + 1] > 0)
                {
                    confirmOpen++;
                    yesStyle = 2;
                    noStyle = 1;
                }
            } else
            if(isKeyPressed(1) && itemUseAnim == 40)
            {
                // Up from the first item wraps to item 6 with itemListTop 3, so item 6 is the
                // bottom row. Moving between 4 and 3 shifts the window by one, so itemListTop
                // stays menuCursor - 3.
                if(menuCursor > 0)
                {
                    descScrollX = 88;
                    if(menuCursor >= 4)
                        itemListTop--;
                    menuCursor--;
                } else
                {
                    menuCursor = 6;
                    itemListTop = 3;
                }
            } else
            if(isKeyPressed(2) && itemUseAnim == 40)
            {
                // menuCursor is incremented before the test, so going from 3 to 4 already scrolls
                // the window. Down from item 6 wraps to the top.
                if(menuCursor < 6)
                {
                    descScrollX = 88;
                    menuCursor++;
                    if(menuCursor >= 4)
                        itemListTop++;
                } else
                {
                    menuCursor = 0;
                    itemListTop = 0;
                }
            } else
            if(isKeyPressed(0x20000))
            {
                itemListTop = 0;
                setScreen(15);
            }
        }
    }
    
    private static void drawItemShop()
    {
        drawBackgroundFrame();
        drawPanelBackground(18);
        drawScrollbar(155, 47, 79, 6, menuCursor, 9);
        drawItemPanels(4, 23, 0x5a3267, 0x462c4c, menuCursor, 0xffb66f, 0x80561e, 3, 3, 18);
        drawScreen(18);
        graphics.setColor(0xffffff);
        graphics.setClip(12, 160, 152, 38);
        graphics.drawString(labels[83 + menuCursor], descScrollX, marqueeBaselineY, Graphics.TOP | Graphics.LEFT);
        descScrollX -= descScrollSpeed;
        String label = labels[83 + menuCursor];
        int labelWidth = textWidth(label);
        if(descScrollX < -labelWidth)
            descScrollX = 88;
        drawWrappedText(0, (new StringBuffer()).append(labels[153]).append(":").append(Actor2.gold).toString(), 0, 18, 141, 0, 176, 0);
        // The price shown is the one for the selected item, read from ammoCounts[14 + menuCursor].
        drawWrappedText(0, (new StringBuffer()).append(labels[152]).append(":").append(ammoCounts[14 + menuCursor]).toString(), 0, 96, 141, 0, 176, 0);
        int row = 0;
        for(int visibleIndex = itemListTop; visibleIndex < itemListTop + 4; visibleIndex++)
        {
            if(menuCursor != visibleIndex)
            {
                graphics.setClip(70, 0, 77, 208);
                graphics.drawString(labels[76 + visibleIndex], panelWidth - 10, 60 + 23 * row - 17, 0);
            }
            int countX = 46;
            if(ammoCounts[visibleIndex * 2 + 1] < 10)
                countX = 56;
            drawWrappedText(0, (new StringBuffer()).append("").append(ammoCounts[visibleIndex * 2 + 1]).toString(), 0, countX, 46 + 23 * row, 0, 176, 0);
            sprites[34].drawFrame(0, ammoCounts[visibleIndex * 2], 27, 60 + 23 * row, false, false, 0, -1, 0);
            drawWrappedText(0, "x", 0, 36, 46 + 23 * row, 0, 176, 0);
            row++;
        }
        
        if(menuCursor <= 3)
            drawScrollingText(graphics, labels[76 + menuCursor], 75, panelWidth - 23 - 18 + 23 * menuCursor, 70, 20, 2, menuCursor, 120);
        else
            drawScrollingText(graphics, labels[76 + menuCursor], 75, panelWidth - 23 - 18 + 23 * 3, 70, 20, 2, menuCursor, 120);
        if(confirmOpen == 1)
        {
            // Same row mapping as the upgrade dialog, 23 pixels lower: 61 + 23 * row.
            switch(menuCursor)
            {
            case 0:
                dialogY = 61;
                break;

            case 1:
                dialogY = 84;
                break;

            case 2:
                dialogY = 107;
                break;

            default:
                dialogY = 130;
                break;
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0x5a3267);
            graphics.fillRoundRect(103, dialogY, 50, 50, 4, 4);
            graphics.setColor(0xffb66f);
            graphics.fillRoundRect(105, dialogY + 2, 46, 46, 4, 4);
            graphics.setColor(0x5a3267);
            graphics.fillRoundRect(107, dialogY + 4, 42, 42, 4, 4);
            graphics.setClip(0, 0, 176, 208);
            int cursorRow = yesStyle == 2 ? 0 : 1;
            graphics.setColor(0xc0559c6c);
            graphics.fillRoundRect(109, dialogY + 6 + cursorRow * 19, 38, 19, 4, 4);
            drawWrappedText(yesStyle, labels[155], 0, 115, dialogY + 8, 0, 0, 0);
            drawWrappedText(noStyle, labels[8], 0, 115, dialogY + 28, 0, 0, 0);
        }
        if(errorPopupOpen)
        {
            drawSlotList(17);
            drawScreen(21);
        }
        if(confirmOpen == 1)
        {
            if(isKeyPressed(1))
            {
                if(yesStyle == 1)
                    yesStyle = 2;
                else
                    yesStyle = 1;
                if(noStyle == 1)
                    noStyle = 2;
                else
                    noStyle = 1;
            } else
            if(isKeyPressed(2))
            {
                if(noStyle == 1)
                    noStyle = 2;
                else
                    noStyle = 1;
                if(yesStyle == 1)
                    yesStyle = 2;
                else
                    yesStyle = 1;
            } else
            if(isKeyPressed(0x100000))
            {
                confirmOpen = 0;
                // A purchase needs the top option and enough money. For example, gold 150 and
                // price 40 leaves 110 and adds one to the count.
                if(yesStyle == 2 && Actor2.gold >= ammoCounts[14 + menuCursor])
                {
                    
                    // Counts never pass 99. Here the purchase is dropped and the dialog closes
                    // without charging.
                    if(ammoCounts[menuCursor * 2 + 1] >= 99)
                    {
                        errorPopupOpen = false;
                        return;
                    }
                    ammoCounts[menuCursor * 2 + 1]++;
                    Actor2.gold -= ammoCounts[14 + menuCursor];
                }
                 else
                if(Actor2.gold < ammoCounts[14 + menuCursor] && yesStyle == 2)
                    errorPopupOpen = true;
            }
        } else
        {
            if(menuState == 6)
                return;
            if(isKeyPressed(0x110000))
            {
                firstFrame = true;
                // While the error is shown, the select key only dismisses it and up and down are
                // ignored.
                if(errorPopupOpen)
                    errorPopupOpen = false;
                else
                if(ammoCounts[menuCursor * 2 + 1] < 99)
                {
                    confirmOpen++;
                    yesStyle = 2;
                    noStyle = 1;
                }
            } else
            if(isKeyPressed(1) && !errorPopupOpen)
            {
                if(menuCursor > 0)
                {
                    descScrollX = 88;
                    if(menuCursor >= 4)
                        itemListTop--;
                    menuCursor--;
                } else
                {
                    menuCursor = 6;
                    itemListTop = 3;
                }
            } else
            if(isKeyPressed(2) && !errorPopupOpen)
            {
                if(menuCursor < 6)
                {
                    descScrollX = 88;
                    menuCursor++;
                    if(menuCursor >= 4)
                        itemListTop++;
                } else
                {
                    menuCursor = 0;
                    itemListTop = 0;
                }
            } else
            if(isKeyPressed(0x20000))
            {
                // Leaving the shop resets the list window and error, so the next visit starts at
                // the top.
                dialogEntry = -1;
                itemListTop = 0;
                setScreen(15);
                errorPopupOpen = false;
            }
        }
    }
    
    private static void setPreviewAnimation(int index)
    {
        // Indices outside 0..6 leave both actors unchanged. Only index 2 also sets the side actor.
        switch(index)
        {
        case 0:
            Actor2.previewActor.setAnimationReset(2, true);
            return;

        case 1:
            Actor2.previewActor.setAnimationReset(5, true);
            return;

        case 2:
            Actor2.previewActor.setAnimationReset(16, true);
            Actor2.leader.setAnimation(4);
            return;

        case 3:
            Actor2.previewActor.setAnimationReset(7, true);
            return;

        case 4:
            Actor2.previewActor.setAnimationReset(11, true);
            return;

        case 5:
            Actor2.previewActor.setAnimationReset(12, true);
            return;

        case 6:
            Actor2.previewActor.setAnimationReset(17, true);
            break;
        }
    }

    /**
     * Draws and runs the seven-entry list screen: an animated preview, a scrolling description of
     * the selected entry, and up/down navigation that wraps at both ends.
     */
    private static void drawAttackMenu() {
        drawBackgroundFrame();
        drawMainMenu();
        drawPanelBackground(13);
        drawItemPanels(5, 22, 5911143, 4598860, menuCursor, 16758383, 8410654, 3, 3, 13);
        drawScrollbar(80, 42, 96, 6, menuCursor, 12);


        handleMenuInput();
        // The preview actor is built once and reused every frame. Leaving this screen clears it,
        // so it is rebuilt on the next visit.
        if (Actor2.previewActor == null) {
            Actor2.previewActor = new Actor2();
            Actor2.previewActor.type = -1;
            Actor2.previewActor.posX = 32768;
            Actor2.previewActor.posY = 29184;
            Actor2.previewActor.type = 1;
            Actor2.previewActor.sprite = sprites[1];
            Actor2.previewActor.facingLeft = false;
            Actor2.previewActor.drawOrder = 16;
            Actor2.previewActor.setAnimation(2);
        }
        Actor2.previewActor.update();

        for (int i = 0; i < 5; ++i) {
            sprites[34].drawFrame(0, 34, 24, 54 + 22 * i, false, false, 0, -1, 0);
        }

        // The clip keeps the marquee inside the description box, so text scrolling past its edges
        // is cut off.
        graphics.setColor(16777215);
        graphics.setClip(15, 152, 146, 39);
        graphics.setFont(smallFont);

        // Descriptions come from labels[64..70] and names from labels[16..22], so labels needs at
        // least 71 entries.
        graphics.drawString(labels[64 + menuCursor], descScrollX, itemDescY, Graphics.TOP | Graphics.LEFT);
        // Entry 2 also advances Actor2.leader, which must be non-null whenever that entry is
        // selected.
        if (menuCursor == 2) {
            firstFrame = true;
            Actor2.leader.update();
        }

        // scroll the description text leftwards, restarting once it has fully left the box
        descScrollX -= descScrollSpeed;

        String s = labels[64 + menuCursor];
        int textWidth = textWidth(s);
        // The description restarts at x 88 once its right end has passed x 0. If descScrollSpeed is 0 the
        // text never moves.
        if (descScrollX < -textWidth) {
            descScrollX = 88;
        }

        for (int i = 0; i < 5; ++i)
            if (menuCursor != i + itemListTop) {
                // Unselected names are cut to a 40 px column.
                graphics.setClip(35, 0, 40, 208);
                graphics.drawString(labels[16 + i + itemListTop], 36, 37 + 22 * i, 0);
            }
        // There are seven entries (0..6), and navigation keeps itemListTop at max(0, menuCursor -
        // 4). So an entry above 4 always sits in the bottom row, at y 125 = 37 + 22 * 4.
        if (menuCursor <= 4) {
            drawScrollingText(graphics, labels[16 + menuCursor], 35, 37 + 22 * menuCursor, 40, 20, 2, menuCursor, 70);
        } else {
            drawScrollingText(graphics, labels[16 + menuCursor], 35, 125, 40, 20, 2, menuCursor, 70);
        }
        // On this key the preview actor is dropped and the list scroll reset before switching to
        // screen 15.
        if (isKeyPressed(131072)) {
            if (Actor2.previewActor != null) {
                Actor2.previewActor = null;
            }
            setScreen(15);
            itemListTop = 0;
            if (cameraMode != currentLevel) {
                return;
            }
            return;
        }
        if (isKeyPressed(1)) {
            descScrollX = 88;
            // Moving up out of 5 or 6 shrinks the scroll offset by one. Stepping up from 0 wraps
            // to the last entry with offset 2, so rows 2..6 show.
            menuCursor--;

            if (menuCursor >= 4) {
                itemListTop--;
            } else if (menuCursor < 0) {
                menuCursor = 6;
                itemListTop = 2;
            }

            setPreviewAnimation(menuCursor);
        } else if (isKeyPressed(2)) {
            descScrollX = 88;
            // Moving down into 5 or 6 grows the offset by one. Past 6 the list wraps to the top
            // with offset 0. Both directions reset the marquee so the new description starts at
            // the right.
            menuCursor++;
            if (menuCursor >= 5) {
                if (menuCursor > 6) {
                    menuCursor = 0;
                    itemListTop = 0;
                } else {
                    itemListTop++;
                }
            }
            setPreviewAnimation(menuCursor);
        }
    }

    /**
     * Draws itemCount panels spaced rowSpacing apart in the given layout. An unknown
     * layout draws nothing.
     */
    private static void drawItemPanels(int itemCount, int rowSpacing, int outerColor, int innerColor, int selectedIndex, int selOuterColor, int selInnerColor, int arcWidth, int arcHeight, int layout) {

        // The shared Graphics keeps whatever clip was last set, for example the narrow label
        // column above. So the clip is reset to the full 176 x 208 screen before drawing.
        graphics.setClip(0, 0, 176, 208);
        switch (layout) {
            case 15:
                for (int i = 0; i < itemCount; ++i) {
                    // An item takes the selected colours when it is the selected index, or when
                    // the selection lies past the last item and it is the last item. So a
                    // selection beyond the shown count pins the highlight to the final panel. Each
                    // panel is an outer fill with a 2 px inset fill over it, so the inset must be
                    // drawn second.
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? outerColor : selOuterColor);

                    graphics.fillRoundRect(16, 49 + i * rowSpacing, 144, 19, arcWidth, arcHeight);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? innerColor : selInnerColor);

                    graphics.fillRoundRect(18, 51 + i * rowSpacing, 140, 15, arcWidth, arcHeight);
                }
                break;
            case 5:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? outerColor : selOuterColor);

                    graphics.fillRoundRect(18, 85 + i * rowSpacing, 140, 20, arcWidth, arcHeight);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? innerColor : selInnerColor);

                    graphics.fillRoundRect(20, 87 + i * rowSpacing, 136, 16, arcWidth, arcHeight);
                }
                break;
            case 13:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? outerColor : selOuterColor);

                    graphics.fillRoundRect(14, 36 + i * rowSpacing, 20, 20, arcWidth, arcHeight);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? innerColor : selInnerColor);

                    graphics.fillRoundRect(16, 38 + i * rowSpacing, 16, 16, arcWidth, arcHeight);
                    graphics.setColor(5911143);

                    graphics.fillRect(38, 54 + i * rowSpacing, 42, 2);
                }
                break;
            case 10:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? outerColor : selOuterColor);

                    graphics.fillRoundRect(25, 52 + i * rowSpacing, 128, 26, arcWidth, arcHeight);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? innerColor : selInnerColor);

                    graphics.fillRoundRect(26, 54 + i * rowSpacing, 126, 22, arcWidth, arcHeight);
                }
                break;
            case 12:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? outerColor : selOuterColor);

                    graphics.fillRoundRect(17, 65 + i * rowSpacing, 20, 20, arcWidth, arcHeight);
                    graphics.fillRoundRect(43, 65 + i * rowSpacing, 24, 20, arcWidth, arcHeight);
                    graphics.fillRoundRect(73, 65 + i * rowSpacing, 80, 20, arcWidth, arcHeight);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? innerColor : selInnerColor);

                    graphics.fillRoundRect(19, 67 + i * rowSpacing, 16, 16, arcWidth, arcHeight);
                    graphics.fillRoundRect(45, 67 + i * rowSpacing, 20, 16, arcWidth, arcHeight);
                    graphics.fillRoundRect(75, 67 + i * rowSpacing, 76, 16, arcWidth, arcHeight);
                }
                break;
            case 18:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? outerColor : selOuterColor);

                    graphics.fillRoundRect(17, 42 + i * rowSpacing, 20, 20, arcWidth, arcHeight);
                    graphics.fillRoundRect(43, 42 + i * rowSpacing, 24, 20, arcWidth, arcHeight);
                    graphics.fillRoundRect(73, 42 + i * rowSpacing, 80, 20, arcWidth, arcHeight);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? innerColor : selInnerColor);

                    graphics.fillRoundRect(19, 44 + i * rowSpacing, 16, 16, arcWidth, arcHeight);
                    graphics.fillRoundRect(45, 44 + i * rowSpacing, 20, 16, arcWidth, arcHeight);
                    graphics.fillRoundRect(75, 44 + i * rowSpacing, 76, 16, arcWidth, arcHeight);
                }
                break;
            case 16:
                for (int i = 0; i < itemCount; ++i) {
                    // Each frame depends only on flagMask bits 1, 2 and 4 (bitMasks[1..3]): frame
                    // 84 when the bit is clear, the other frame when it is set.
                    uiSprite.drawFrame(0, (flagMask & bitMasks[1]) == 0 ? 84 : 21, 112, 50, false, false,
                            0, -1, 0);
                    uiSprite.drawFrame(0, (flagMask & bitMasks[2]) == 0 ? 84 : 21, 112, 85, false, false,
                            0, -1, 0);
                    uiSprite.drawFrame(0, (flagMask & bitMasks[3]) == 0 ? 84 : 21, 112, 120, false, false,
                            0, -1, 0);
                }
                break;
            case 19:
                for (int i = 0; i < itemCount; ++i) {
                    uiSprite.drawFrame(0, (flagMask & bitMasks[1]) == 0 ? 84 : 57, 112, 36, false, false, 0, -1, 0);

                    uiSprite.drawFrame(0, (flagMask & bitMasks[2]) == 0 ? 84 : 57, 112, 71, false, false, 0, -1, 0);

                    uiSprite.drawFrame(0, (flagMask & bitMasks[3]) == 0 ? 84 : 57, 112, 106, false, false, 0, -1, 0);
                }
                break;

        }
    }

    /**
     * Draws labels for the first itemCount items in the given layout. The selected item
     * uses text style 0 and the others style 1. Items past index 3 get no label.
     */
    private static void drawMenuLabels(int itemCount, int spacing, int layout) {

        graphics.setClip(0, 0, 176, 208);
        switch (layout) {
            case 5:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(16777215);
                    if (i == 0) {
                        drawWrappedText(i == menuCursor ? 0 : 1, labels[115], 0, 30, 89 + i * spacing, 0, 0, 0);
                        // Difficulty 0 shows labels[113]; any other value shows labels[114].
                        drawWrappedText(i == menuCursor ? 0 : 1, difficulty == 0 ? labels[113] : labels[114], 0, 123, 89 + i * spacing, 0, 0, 0);
                    }

                }
                break;
            case 15:
                for (int i = 0; i < itemCount; ++i) {

                    if (i == 0) {
                        drawWrappedText(i == menuCursor ? 0 : 1, labels[106], 0, 26, 52 + i * spacing, 0, 0, 0);
                    } else if (i == 1) {
                        drawWrappedText(i == menuCursor ? 0 : 1, labels[108], 0, 31, 52 + i * spacing, 0, 0, 0);
                    } else if (i == 2) {
                        drawWrappedText(i == menuCursor ? 0 : 1, labels[3], 0, 66, 52 + i * spacing, 0, 0, 0);
                    } else if (i == 3) {
                        drawWrappedText(i == menuCursor ? 0 : 1, labels[109], 0, 46, 52 + i * spacing, 0, 0, 0);
                    }
                }
                break;
            case 10:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(16777215);
                    if (i == 0) {
                        drawWrappedText(i == menuCursor ? 0 : 1, labels[106], 0, 28, 58 + i * spacing, 0, 0, 0);
                    } else if (i == 1) {

                        drawWrappedText(i == menuCursor ? 0 : 1, labels[107], 0, 28, 58 + i * spacing, 0, 0, 0);
                    } else if (i == 2) {
                        drawWrappedText(i == menuCursor ? 0 : 1, labels[3], 0, 63, 58 + i * spacing, 0, 0, 0);
                    } else if (i == 3) {
                        drawWrappedText(i == menuCursor ? 0 : 1, labels[109], 0, 53, 58 + i * spacing, 0, 0, 0);
                    }
                }
                break;
        }
    }

    private static void drawProgressScreen() {
        drawPanelFrame();
        drawScreen(2);
        // barWidth is taken before menuSelection is clamped, so it is capped on its own. At 50 the
        // bar is 166 * 50 / 100 = 83 px. At 120 it would be 199 and is cut to 166.
        int barWidth = 166 * menuSelection / 100;
        if (menuSelection > 100) {
            menuSelection = 100;
        }
        if (barWidth > 166) {
            barWidth = 166;
        }
        if (screenState == 6 || screenState == 12 || screenState == 5 || screenState == 250
                || previousScreen == 6 || previousScreen == 5 || previousScreen == 12) {

            drawTextBlock(labels[28 + hintOffset], 0, 17, 45, 0, 3, 140, 0, false, 16762236, false, true, 6701366);

            // This runs only inside the block above, which previousScreen 12 already satisfies. The
            // new offset takes effect on the next frame, which then shows labels[116].
            if (screenState == 15 && previousScreen == 12) {
                hintOffset = 88;
            }
        }

        graphics.setColor(8734332);

        // The track is drawn first and the bar over it, one pixel left and up.
        graphics.fillRect(5, 171, 166, 11);
        graphics.setColor(14033408);

        graphics.fillRect(4, 170, barWidth, 11);


        graphics.setColor(16762236);
        drawWrappedText(0, labels[173], 0, 86, 187, 0, 176, 0);
        // Tens and units are joined as text, so 7 shows as "07%" and 100 as "100%".
        drawWrappedText(0, "" + (menuSelection / 10) + "" + (menuSelection % 10) + "%", 0, 171, 187, 8, 176, 0);

        // Frames 4 to 9 cycle with tick, and the sprite rides the tip of the bar.
        backgroundPanel2.drawFrame(0, 4 + tick % 6, 4 + barWidth, 171, false, false, 0, -1, 0);


        // Under screenState 250 the bar starts again from empty, but only after a frame has been
        // drawn at 100.
        if (screenState == 250 && menuSelection == 100) {
            menuSelection = 0;
        }

    }

    /**
     * Tiles edge frames 18 px apart around a filled box. One corner frame is mirrored into all
     * four corners with the flip flags. The fill goes first so the border covers its edges.
     */
    private static void drawPanelFrame() {

        graphics.setColor(5785204);

        graphics.fillRect(13, 20, 150, 103);

        for (int i = 0; i < 7; ++i) {

            uiSprite.drawFrame(0, 7, 23 + 18 * i, 15, false, false, 0, -1, 0);
            uiSprite.drawFrame(0, 7, 23 + 18 * i, 123, false, false, 0, -1, 0);
        }
        for (int i = 0; i < 4; ++i) {

            uiSprite.drawFrame(0, 6, 9, 35 + 18 * i, false, false, 0, -1, 0);
            uiSprite.drawFrame(0, 6, 162, 35 + 18 * i, false, false, 0, -1, 0);
        }

        uiSprite.drawFrame(0, 5, 5, 12, false, false, 0, -1, 0);

        uiSprite.drawFrame(0, 5, 171, 12, true, false, 0, -1, 0);

        uiSprite.drawFrame(0, 5, 5, 131, false, true, 0,
                -1, 0);

        uiSprite.drawFrame(0, 5, 171, 131, true, true,
                0, -1, 0);
    }

    /**
     * Full-screen version of the same border: 8 tiles across, 9 down, with mirrored corners over a
     * fill drawn first.
     */
    private static void drawBackgroundFrame() {
        graphics.setColor(6376065);

        graphics.fillRect(6, 6, 164, 196);
        for (int i = 0; i < 8; ++i) {

            uiSprite.drawFrame(0, 7, 24 + 18 * i, 4, false, false, 0, -1, 0);
            uiSprite.drawFrame(0, 7, 24 + 18 * i, 198, false, false, 0, -1, 0);
        }
        for (int i = 0; i < 9; ++i) {

            uiSprite.drawFrame(0, 6, 5, 25 + 18 * i, false, false, 0, -1, 0);
            uiSprite.drawFrame(0, 6, 165, 25 + 18 * i, false, false, 0, -1, 0);
        }

        uiSprite.drawFrame(0, 5, 1, 1, false, false, 0, -1, 0);
        uiSprite.drawFrame(0, 5, 174, 1, true, false, 0, -1, 0);
        uiSprite.drawFrame(0, 5, 1, 206, false, true, 0, -1, 0);
        uiSprite.drawFrame(0, 5, 174, 206, true, true, 0, -1, 0);
    }

    private static void drawScreenOverlay(int type) {
        switch (type) {
            case 11:
                // The clip crops the image to a 45 x 61 window. It stays in place for any drawing
                // that follows.
                graphics.setClip(23, 61, 45, 61);
                graphics.drawImage(npcImages[0], 23, 61, 0);
                uiSprite.drawFrame(0, 85, 15, 182, false, false, 0, -1, 0);

                uiSprite.drawFrame(0, 85, 159, 182, true, false,
                        0, -1, 0);
                break;
            case 1:


                break;
            case 3:

                uiSprite.drawFrame(0, 42, 45, 173, false, false, 0, -1, 0);

                // arrowBob pushes the two arrows apart by the same amount on each side: left at 50
                // - arrowBob, right at 126 + arrowBob.
                uiSprite.drawFrame(0, 20, 50 - arrowBob, 174, true, false, 0, -1, 0);

                uiSprite.drawFrame(0, 20, 126 + arrowBob, 174, false, false, 0, -1, 0);
                break;
            case 10:

                uiSprite.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);
                break;
            case 4:
                uiSprite.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);
                break;
            case 7:

                uiSprite.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);
                break;
            case 6:

                uiSprite.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);
                break;
            case 5:

                uiSprite.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);
                break;
            case 8:

                uiSprite.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);

                // These arrows follow slotCursor with the same 47 px row step used by drawSlotList,
                // so the two must change together.
                uiSprite.drawFrame(0, 20, 0 - arrowBob, 40 + slotCursor * 47, false, false, 0, -1, 0);

                uiSprite.drawFrame(0, 20, 176 + arrowBob, 40 + slotCursor * 47, true, false,
                        0, -1, 0);
                break;
        }
    }

    private static void drawPanelBackground(int type) {
        graphics.setClip(0, 0, 176, 208);

        switch (type) {
            case 7:
                graphics.setColor(4533323);

                // In every layout an inner fill laid over an outer one forms the border, so the
                // order of fills matters.
                graphics.fillRoundRect(11, 46, 153, 139, 3, 3);
                graphics.setColor(5911143);

                graphics.fillRoundRect(23, 83, 128, 64, 3, 3);
                graphics.setColor(4533323);
                graphics.fillRoundRect(24, 84, 126, 62, 3, 3);

                break;

            case 5:
                graphics.setColor(4664653);

                graphics.fillRoundRect(13, 61, 150, 115, 3, 3);
                break;

            case 12:
                graphics.setColor(4598860);

                graphics.fillRoundRect(10, 34, 156, 21, 3, 3);
                graphics.setColor(4598860);

                graphics.fillRoundRect(12, 60, 152, 98, 3, 3);
                graphics.setColor(4598860);
                graphics.fillRoundRect(12, 162, 152, 34, 3, 3);
                graphics.setColor(2624533);

                // Each bar is drawn dark first, then a lighter copy one pixel right and up,
                // leaving a 1 px dark edge beneath it.
                graphics.fillRect(38, 47, 48, 5);
                graphics.fillRect(114, 47, 48, 5);
                graphics.setColor(2757423);
                graphics.fillRect(39, 46, 48, 5);
                graphics.fillRect(115, 46, 48, 5);
                break;
            case 16:

                graphics.setColor(4664653);
                graphics.fillRoundRect(12, 36, 152, 124, 3, 3);
                graphics.setColor(10762959);

                graphics.fillRoundRect(16, 50, 144, 25, 3, 3);
                graphics.setColor(9704397);
                graphics.fillRoundRect(16, 85, 144, 25, 3, 3);
                graphics.setColor(8264143);
                graphics.fillRoundRect(16, 120, 144, 25, 3, 3);
                graphics.setColor(4664653);
                graphics.fillRoundRect(12, 161, 152, 33, 3, 3);
                break;
            case 19:
                graphics.setColor(4664653);
                graphics.fillRoundRect(12, 31, 152, 106, 3, 3);
                graphics.setColor(10762959);
                graphics.fillRoundRect(16, 36, 144, 25, 3, 3);
                graphics.setColor(9704397);
                graphics.fillRoundRect(16, 71, 144, 25, 3, 3);
                graphics.setColor(8264143);
                graphics.fillRoundRect(16, 106, 144, 25, 3, 3);
                graphics.setColor(4598860);
                graphics.fillRoundRect(13, 138, 75, 21, 3, 3);
                graphics.fillRoundRect(91, 138, 72, 21, 3, 3);
                graphics.setColor(4664653);
                graphics.fillRoundRect(12, 161, 152, 33, 3, 3);
                break;
            case 15:
                graphics.setColor(4599116);
                graphics.fillRoundRect(12, 34, 152, 113, 3, 3);
                graphics.fillRoundRect(12, 151, 152, 40, 3, 3);
                break;
            case 18:
                graphics.setColor(4598860);
                graphics.fillRoundRect(12, 34, 152, 98, 3, 3);
                graphics.setColor(4598860);
                graphics.fillRoundRect(13, 137, 73, 21, 3, 3);
                graphics.fillRoundRect(91, 137, 72, 21, 3, 3);
                graphics.setColor(4598860);
                graphics.fillRoundRect(12, 162, 152, 34, 3, 3);
                break;
            case 11:
                graphics.setColor(4664653);
                graphics.fillRoundRect(80, 36, 83, 38, 3, 3);


                graphics.setColor(4664653);
                graphics.fillRoundRect(80, 77, 83, 38, 3, 3);

                graphics.setColor(4664653);
                graphics.fillRoundRect(80, 119, 83, 54, 3, 3);

                graphics.setColor(4664653);
                graphics.fillRoundRect(16, 157, 54, 16, 3, 3);
                graphics.setColor(5911143);

                graphics.fillRect(82, 54, 27, 2);
                graphics.fillRect(112, 54, 50, 2);
                graphics.fillRect(82, 70, 27, 2);
                graphics.fillRect(112, 70, 50, 2);
                graphics.fillRect(82, 95, 79, 2);
                graphics.fillRect(82, 111, 79, 2);
                graphics.setColor(2624533);

                graphics.fillRect(110, 63, 51, 5);
                graphics.fillRect(110, 48, 51, 5);
                graphics.setColor(2757423);
                graphics.fillRect(111, 62, 51, 5);
                graphics.fillRect(111, 47, 51, 5);
                break;
            case 10:
                graphics.setColor(4533323);

                graphics.fillRoundRect(17, 39, 144, 143, 3, 3);
                break;
            case 6:
                graphics.setColor(4533323);

                graphics.fillRoundRect(12, 44, 152, 139, 3, 3);
                break;
            case 4:
                graphics.setColor(4533323);

                graphics.fillRoundRect(12, 33, 75, 100, 3, 3);

                graphics.fillRoundRect(89, 33, 75, 100, 3, 3);

                graphics.fillRoundRect(12, 143, 152, 42, 3, 3);

                graphics.setColor(5579349);

                graphics.fillRoundRect(16, 37, 67, 92, 3, 3);

                graphics.fillRoundRect(93, 37, 67, 92, 3, 3);

                graphics.fillRoundRect(16, 147, 144, 34, 3, 3);
                graphics.setColor(4533323);

                graphics.fillRoundRect(18, 39, 63, 88, 3, 3);

                graphics.fillRoundRect(95, 39, 63, 88, 3, 3);

                graphics.fillRoundRect(18, 149, 140, 30, 3, 3);
                break;
            case 13:
                graphics.setColor(4599116);

                graphics.fillRoundRect(12, 34, 75, 112, 3, 3);
                graphics.setColor(9396382);

                graphics.fillRoundRect(89, 34, 75, 112, 3, 3);
                graphics.setColor(6044261);

                graphics.fillRoundRect(91, 36, 71, 108, 3, 3);
                graphics.setColor(7289218);

                graphics.fillRoundRect(93, 56, 67, 68, 3, 3);

                graphics.setColor(4599116);
                graphics.fillRect(95, 58, 63, 64);
                graphics.setColor(4664653);

                graphics.fillRoundRect(12, 152, 152, 39, 3, 3);
        }
    }

    /**
     * Mode 8 draws three save slots 47 px apart. The slot at slotCursor is drawn 1 px larger on every
     * side in highlight colours; a slotCursor outside 0..2 highlights none. Modes 9 and 17 draw one
     * framed box, 17 being wider. Other modes draw nothing.
     */
    private static void drawSlotList(int mode) {
        graphics.setClip(0, 0, 176, 208);

        if (mode == 8) {
            for (int i = 0; i < 3; ++i)
                if (i != slotCursor) {
                    graphics.setColor(4467529);
                    graphics.fillRoundRect(14, 38 + i * 47, 148, 25, 3, 3);
                    graphics.fillRoundRect(48, 61 + i * 47, 114, 19, 3, 3);
                    graphics.setColor(5911143);
                    graphics.fillRect(50, 62 + i * 47, 108, 2);
                } else {
                    graphics.setColor(16758383);
                    graphics.fillRoundRect(13, 37 + i * 47, 150, 27, 3, 3);
                    graphics.fillRoundRect(47, 60 + i * 47, 116, 21, 3, 3);
                    graphics.setColor(11301481);
                    graphics.fillRoundRect(15, 39 + i * 47, 146, 23, 3, 3);
                    graphics.fillRoundRect(49, 60 + i * 47, 112, 19, 3, 3);
                    graphics.setColor(16758383);
                    graphics.fillRect(51, 62 + i * 47, 106, 2);
                }
            graphics.setColor(4467529);
            graphics.fillRoundRect(27, 178, 122, 18, 3, 3);

        } else if (mode == 9) {
            graphics.setColor(16758383);

            graphics.fillRoundRect(8, 79, 160, 50, 3, 3);
            graphics.setColor(8410654);

            graphics.fillRoundRect(10, 81, 156, 46, 3, 3);
        } else if (mode == 17) {
            graphics.setColor(16758383);

            graphics.fillRoundRect(5, 79, 166, 50, 3, 3);
            graphics.setColor(8410654);

            graphics.fillRoundRect(7, 81, 162, 46, 3, 3);
        }
    }

  private static void drawScreen(int screen) {
    int i;
    String text;
    // The clip is reset first because the credits screen narrows it.
    graphics.setClip(0, 0, 176, 208);
    switch (screen) {
      case 0:
        drawWrappedText(0, labels[161], 0, 90, 52, 1, 176, 0);
        drawWrappedText(0, labels[0], 0, 4, 192, 0, 0, 0);
        drawWrappedText(0, labels[1], 0, 131, 192, 0, 0, 0);
        break;
      case 1:
        // Skipping every fifth tick makes the text blink.
        if (tick % 5 != 0) {
          drawWrappedText(0, labels[7], 0, 88, 178, 1, 176, 0);
        }
        break;
      case 2:
        text = labels[13];
        drawTextBlock(text, 0, 88, 24, 1, 1, 176, 0, false, 16762236, false, true, 6701366);
        break;
      case 3:
        drawWrappedText(0, labels[modeLabelIds[menuIndex]], 0, 88, 178, 1, 176, 0);
        break;
      case 4:
        drawWrappedText(0, labels[3], 0, 88, 17, 1, 176, 0);
        break;
      case 5:
        drawWrappedText(0, labels[107], 0, 88, 17, 1, 176, 0);
        break;
      case 6:
        drawWrappedText(0, labels[5], 0, 88, 17, 1, 176, 0);
        text = Config.credits;
        animating = true;
        graphics.setClip(12, 44, 152, 139);
        // Credits scroll 2 px per frame inside the clip from y 44 to 183. Restarting at -49 puts
        // the text at y 196, below the clip, so it scrolls in from the bottom.
        creditsScroll += 2;
        // 滚动到底后从下方重新开始
        if (creditsScroll > 22 * fontHeight + 16 + 69) {
          creditsScroll = -49;
        }

        drawTextBlock(text, 0, 88, 147 - creditsScroll, 1, 22, 140, 0, true, 16762236, false, true, 6701366);
        animating = false;
        break;
      case 7:
        drawWrappedText(0, labels[6], 0, 88, 16, 1, 176, 0);
        drawWrappedText(0, labels[10], 0, 88, 107, 1, 176, 0);
        break;
      case 8:
        drawWrappedText(0, labels[141], 0, 88, 17, 1, 176, 0);
        text = labels[142];

        for (i = 0; i < 3; ++i) {
          if (i == 1) {
            text = labels[143];
          } else if (i == 2) {
            text = labels[144];
          }

          // The selected row is drawn in color 2, and rows are 47 px apart.
          drawWrappedText(i == slotCursor ? 2 : 0, text, 0, 46, 44 + i * 47, 1, 0, 0);
          drawWrappedText(i == slotCursor ? 2 : 0, labels[131], 0, 75, 66 + i * 47, 1, 176, 0);
        }

        drawWrappedText(0, labels[145], 0, 88, 180, 1, 176, 0);
        break;
      case 10:
        drawWrappedText(0, labels[103], 0, 88, 17, 1, 176, 0);
        break;
      case 11:
        drawWrappedText(0, labels[125], 0, 82, 40, 0, 0, 0);
        drawWrappedText(0, labels[126], 0, 82, 56, 0, 0, 0);
        drawWrappedText(4, labels[127], 0, 82, 81, 0, 0, 0);
        drawWrappedText(3, labels[128], 0, 82, 97, 0, 0, 0);
        drawWrappedText(0, labels[129], 0, 82, 123, 0, 0, 0);
        drawWrappedText(0, labels[131], 0, 82, 155, 0, 0, 0);
        break;
      case 12:
        drawWrappedText(0, labels[125], 0, 11, 38, 0, 0, 0);
        drawWrappedText(0, labels[126], 0, 88, 38, 0, 0, 0);
        break;
      case 16:
        // Each level label stays in color 1 until xpLevel reaches its threshold.
        drawWrappedText(Actor2.xpLevel >= Renderable.prices[0 + 5] ? 0 : 1, "lv.", 0, 32, 56, 0, 0, 3);
        drawWrappedText(Actor2.xpLevel >= Renderable.prices[0 + 5] ? 0 : 1, "1", 0, 59, 56, 0, 0, 3);
        drawWrappedText(Actor2.xpLevel >= Renderable.prices[2 + 5] ? 0 : 1, "lv.", 0, 32, 91, 0, 0, 3);
        drawWrappedText(Actor2.xpLevel >= Renderable.prices[2 + 5] ? 0 : 1, "5", 0, 59, 91, 0, 0, 3);
        drawWrappedText(Actor2.xpLevel >= Renderable.prices[4 + 5] ? 0 : 1, "lv.", 0, 32, 126, 0, 0, 3);
        drawWrappedText(Actor2.xpLevel >= Renderable.prices[4 + 5] ? 0 : 1, "12", 0, 59, 126, 0, 0, 3);
        break;
      case 17:
        drawWrappedText(0, labels[110], 0, 88, bottomY, 1, 176, 0);
        break;
      case 18:
        drawWrappedText(0, labels[154], 0, 88, 17, 1, 176, 0);
        break;
      case 19:
        int lockColor = Actor2.xpLevel >= Renderable.prices[0 + 5] ? 0 : 1;
        drawWrappedText(lockColor, "lv.", 0, 32, 42, 0, 0, 3);
        drawWrappedText(lockColor, "1", 0, 59, 42, 0, 0, 3);
        lockColor = Actor2.xpLevel >= Renderable.prices[2 + 5] ? 0 : 1;
        drawWrappedText(lockColor, "lv.", 0, 32, 77, 0, 0, 3);
        drawWrappedText(lockColor, "5", 0, 59, 77, 0, 0, 3);
        lockColor = Actor2.xpLevel >= Renderable.prices[4 + 5] ? 0 : 1;
        drawWrappedText(lockColor, "lv.", 0, 32, 112, 0, 0, 3);
        drawWrappedText(lockColor, "12", 0, 59, 112, 0, 0, 3);
        drawWrappedText(0, labels[156], 0, 88, 17, 1, 176, 0);
        break;
      case 20:
        drawWrappedText(0, labels[11], 0, 88, bottomY, 1, 176, 0);
        break;
      case 21:
        drawWrappedText(0, labels[15], 0, 88, bottomY, 1, 176, 0);
    }

  }

  private static void drawTitle(int style, int hintId) {
    graphics.setClip(0, 0, 176, 208);
    // A new hint restarts its scroll at 30 px; titleHintId holds the id of the hint drawn last.
    if (titleHintId != hintId) {
      hintOffset = 30;
    }

    int width;
    if (style == 1 || style == 2) {
      graphics.setColor(35, 35, 35);
      graphics.setColor(16, 17, 19);
      graphics.fillRect(0, 180, 176, 4);
      graphics.setColor(72, 71, 66);
      graphics.fillRect(1, 181, 174, 2);
      graphics.setColor(114, 114, 112);
      graphics.drawLine(2, 183, 173, 183);
      // 999 means no hint text.
      if (hintId != 999) {
        String hint = labels[hintId];
        width = textWidth(hint);
        if (width < 176) {
          drawTextBlock(labels[hintId], 0, 88, 155, 1, 3, 0, 0, false, 16777215, false, false, 0);
        } else {
          // 文字过长时循环滚动
          drawTextBlock(labels[hintId], 0, hintOffset + width + 40, 155, 4, 3, 0, 0, false, 16777215, false, false, 0);
          drawTextBlock(labels[hintId], 0, hintOffset, 155, 4, 3, 0, 0, false, 16777215, false, false, 0);
          // Two copies are drawn width + 40 px apart and shifted 4 px per call. Wrapping at
          // -(width + 40) keeps the loop seamless, so a width of 200 repeats every 60 calls.
          if (hintOffset <= -width - 40) {
            hintOffset = 0;
          }

          hintOffset -= 4;
        }
      }
    } else if (style == 4) {
      graphics.setColor(4731476);
      graphics.fillRect(0, 62, 240, 19);
      if (hintId != 999) {
        String hint = labels[hintId];
        width = textWidth(hint);
        if (width < 176) {
          drawTextBlock(labels[hintId], 0, 88, 62, 1, 3, 0, 0, false, 16777215, false, false, 0);
        } else {
          drawTextBlock(labels[hintId], 0, hintOffset + width + 40, 62, 4, 3, 0, 0, false, 16777215, false, false, 0);
          drawTextBlock(labels[hintId], 0, hintOffset, 62, 4, 3, 0, 0, false, 16777215, false, false, 0);
          if (hintOffset <= -width - 40) {
            hintOffset = 0;
          }

          hintOffset -= 4;
        }
      }
    } else if (style == 5) {
      graphics.setColor(0);
      graphics.fillRect(0, 35, 176, 22);
      graphics.setColor(3877160);
      graphics.setColor(5651509);
      graphics.drawLine(0, 35, 176, 35);
      graphics.drawLine(0, 35 + 21, 176, 35 + 21);
      // Style 5 reads its hints from menuLabels instead of labels.
      if (hintId != 999) {
        String hint = menuLabels[hintId];
        width = textWidth(hint);
        if (width < 176) {
          drawTextBlock(menuLabels[hintId], 0, 88, 35, 1, 3, 0, 0, false, 16777215, false, false, 0);
        } else {
          drawTextBlock(menuLabels[hintId], 0, hintOffset + width + 40, 35, 4, 3, 0, 0, false, 16777215, false, false, 0);
          drawTextBlock(menuLabels[hintId], 0, hintOffset, 35, 4, 3, 0, 0, false, 16777215, false, false, 0);
          if (hintOffset <= -width - 40) {
            hintOffset = 0;
          }

          hintOffset -= 4;
        }
      }
    }

    titleHintId = hintId;
  }

  private static void drawBar(int x, int y, int width, int percent, int style, boolean reversed) {
    graphics.setClip(0, 0, 176, 208);
    if (style == 2) {
      // The style-2 frame is positioned for screen 28 or for the bottom bar; x and y do not move
      // it.
      int left = screenState == 28 ? 44 : 30;
      int top = screenState == 28 ? 100 : 183;
      graphics.setColor(7682304);
      graphics.fillRect(left, top, screenState == 28 ? 84 : 113, screenState == 28 ? 1 : 1);
      graphics.setColor(5384448);
      graphics.fillRect(left, top + 7, screenState == 28 ? 84 : 113, screenState == 28 ? 1 : 1);
      graphics.setColor(2366768);
      graphics.fillRect(left - 1, top + 1, screenState == 28 ? 85 : 115, screenState == 28 ? 2 : 1);
      graphics.setColor(3287106);
      graphics.fillRect(left - 1, top + 2, screenState == 28 ? 84 : 117, screenState == 28 ? 1 : 3);
      graphics.fillRect(left, top + 8, screenState == 28 ? 84 : 115, screenState == 28 ? 1 : 1);
      graphics.setColor(4536155);
      graphics.fillRect(left - 1, top + 5, screenState == 28 ? 84 : 117, screenState == 28 ? 2 : 2);
      graphics.fillRect(left, top + 9, screenState == 28 ? 84 : 115, screenState == 28 ? 1 : 1);
    }

    // Zero or negative percent draws nothing, since a zero-length drawLine would still light one
    // pixel. filled is capped at width: width 50 with percent 30 gives 15, and with 150 gives 50.
    // A reversed bar fills leftward from x + width.
    if (percent > 0) {
      int filled;
      if ((filled = width * percent / 100) > width) {
        filled = width;
      }

      switch (style) {
        case 0:
          graphics.setColor(16266513);
          break;
        case 1:
          graphics.setColor(5213430);
          break;
        case 2:
          graphics.setColor(10493685);
      }

      if (reversed) {
        graphics.drawLine(x + width, y, x + width - filled, y);
      } else {
        graphics.drawLine(x, y, x + filled, y);
      }

      switch (style) {
        case 0:
          graphics.setColor(16205350);
          break;
        case 1:
          graphics.setColor(7052790);
          break;
        case 2:
          graphics.setColor(10493685);
      }

      if (reversed) {
        graphics.drawLine(x + width, y + 1, x + width - filled, y + 1);
      } else {
        graphics.drawLine(x, y + 1, x + filled, y + 1);
      }

      switch (style) {
        case 0:
          graphics.setColor(16266513);
          break;
        case 1:
          graphics.setColor(5213430);
          break;
        case 2:
          graphics.setColor(11615740);
      }

      if (reversed) {
        graphics.drawLine(x + width, y + 2, x + width - filled, y + 2);
      } else {
        graphics.drawLine(x, y + 2, x + filled, y + 2);
      }

      switch (style) {
        case 0:
          graphics.setColor(14033408);
          break;
        case 1:
          graphics.setColor(2583008);
          break;
        case 2:
          graphics.setColor(10493685);
      }

      if (reversed) {
        graphics.drawLine(x + width, y + 3, x + width - filled, y + 3);
      } else {
        graphics.drawLine(x, y + 3, x + filled, y + 3);
      }

      switch (style) {
        case 0:
          graphics.setColor(15738112);
          break;
        case 1:
          graphics.setColor(3110903);
          break;
        case 2:
          graphics.setColor(7017126);
      }

      if (reversed) {
        graphics.drawLine(x + width, y + 4, x + width - filled, y + 4);
      } else {
        graphics.drawLine(x, y + 4, x + filled, y + 4);
      }

      // Style 2 gets a sixth row on screens 22 and 28, or when previousScreen is 22.
      if ((screenState == 22 || previousScreen == 22 || screenState == 28) && style == 2) {
        graphics.setColor(8979681);
        if (reversed) {
          graphics.drawLine(x + width, y + 5, x + width - filled, y + 5);
        } else {
          graphics.drawLine(x, y + 5, x + filled, y + 5);
        }
      }

    }
  }

  private static void refresh() {
    Effects.draw(graphics);
    Effects.reset();
  }

  private static void setTextColor(Graphics graphics, String code) {
    switch (Integer.valueOf(code)) {
      case 0:
        graphics.setColor(16575680);
        break;
      case 1:
        graphics.setColor(16711680);
        break;
      case 2:
        graphics.setColor(65280);
        break;
      case 3:
        graphics.setColor(255);
        break;
      // An unknown code keeps the current color, and a non-numeric code throws
      // NumberFormatException.
      default:
    }

  }

  private static int getCodeValue(String code) {
    int value = 0;
    if (saveSlot > 0) {
      switch (Integer.valueOf(code)) {
        case 0:
          // Mode 1 shows the amount held and mode 2 what remains of the total; slot0PlayTime 10 with
          // slot0Level 3 shows 7. Any other mode or code gives 0.
          if (saveSlot == 1) {
            value = slot0Level;
          } else if (saveSlot == 2) {
            value = slot0PlayTime - slot0Level;
          }
          break;
        case 1:
          if (saveSlot == 1) {
            value = slot1Level;
          } else if (saveSlot == 2) {
            value = slot1PlayTime - slot1Level;
          }
          break;
        case 2:
          if (saveSlot == 1) {
            value = slot2Level;
          } else if (saveSlot == 2) {
            value = slot2PlayTime - slot2Level;
          }
      }

    }

    return value;
  }

  // 逐字绘制带标记的文本：']' 前一位为颜色码，'{' 开始数值标记，'}' 前一位为数值索引
  private static int[] drawMarkupText(String text, Graphics graphics, int start, int shown, int x, int y, int width, int height, int mode) {
    int[] result = new int[2];
    String valueText = "";

    try {
      Font font = smallFont;
      int charWidth = font.charWidth('S');
      int digitWidth = font.charWidth('0');
      int lineHeight = font.getHeight() + 1;
      int maxChars = width / charWidth;
      int maxLines = height / lineHeight;
      int lines = 0;
      int lineChars = 0;
      int penX = x;
      int penY = y;
      int lastShown = shown;
      int pos = start;
      int k;
      // When resuming mid-text, this walks back to the last ']' so the page starts in the color
      // already in effect.
      if (start > 0) {
        for (k = pos; k >= 0; --k) {
          if (text.charAt(k) == ']') {
            setTextColor(graphics, text.substring(k - 1, k));
            break;
          }
        }
      }

      for (k = pos; k < text.length(); ++k) {
        if (text.charAt(k) == ']') {
          setTextColor(graphics, text.substring(k - 1, k));
        } else if (text.charAt(k) == '[') {
          ++k;
        } else {
          if (text.charAt(k) == '}') {
            String code = text.substring(k - 1, k);
            valueText = "" + getCodeValue(code);
          } else if (text.charAt(k) == '{') {
            if (text.substring(k + 1, k + 2).equals("+")) {
              saveSlot = 1;
            } else if (text.substring(k + 1, k + 2).equals("-")) {
              saveSlot = 2;
            } else {
              saveSlot = 3;
            }

            k += 2;
            continue;
          }

          // Outside screens 40–47 the color is reset before every character, so color codes only
          // take effect on those screens.
          switch (screenState) {
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
              break;
            default:
              graphics.setColor(16575680);
          }

          graphics.setFont(smallFont);
          // After '}', the counter value is drawn in place of the '}' itself. Clearing saveSlot
          // lets the next character draw normally.
          if (saveSlot > 0 && !valueText.equals("")) {
            graphics.drawString(valueText, penX, penY, 0);
            penX += digitWidth;
            saveSlot = 0;
            valueText = "";
          } else {
            graphics.drawString(String.valueOf(text.charAt(k)), penX, penY, 0);
            // Digits advance by the fixed width of '0' so numbers line up. vibrateOn records
            // whether the last drawn character was a digit.
            if (text.charAt(k) >= '0' && text.charAt(k) <= '9') {
              penX += digitWidth;
              vibrateOn = true;
            } else {
              vibrateOn = false;
            }

            if (!vibrateOn) {
              if (text.charAt(k) == ' ') {
                penX += font.charWidth(' ');
              } else {
                penX += font.charWidth(text.charAt(k));
              }
            }
          }

          // Both limits must be reached before wrapping; maxChars is based on the width of 'S'.
          if (++lineChars >= maxChars && penX >= width) {
            penX = x;
            penY += lineHeight;
            lineChars = 0;
            ++lines;
          }

          // Each call reveals at most one character past lastShown and then stops. Holding key
          // 196624 in a mode other than 1 keeps revealing until the page is full or the text ends.
          if (k > lastShown) {
            if (mode == 1) {
              lastShown = k;
              break;
            }

            if (!isKeyPressed(196624)) {
              lastShown = k;
              break;
            }

            lastShown = k;
            if (lines == maxLines || k == text.length() - 1) {
              result[0] = pos;
              result[1] = lastShown;
              return result;
            }
          }

          // On a full page, mode 1 turns the page at once; other modes wait for key 1179664 on
          // screen 15. Past the end of the text, dialogEntry moves to the next entry and both
          // indices restart at 0.
          if (lines >= maxLines) {
            if (mode == 1) {
              if ((pos = k + 1) >= text.length()) {
                ++dialogEntry;
                lastShown = 0;
                pos = 0;
              }
              break;
            }

            if (isKeyPressed(1179664) && screenState == 15) {
              resetInput();
              if ((pos = k + 1) >= text.length()) {
                ++dialogEntry;
                lastShown = 0;
                pos = 0;
              }
            }
            break;
          }

          if (k == text.length() - 1) {
            if (mode == 1) {
              lastShown = 0;
              pos = 0;
              break;
            }

            if (isKeyPressed(1179664) && screenState == 15) {
              ++dialogEntry;
              lastShown = 0;
              pos = 0;
              resetInput();
            }
            break;
          }
        }
      }

      // volume is updated only when drawing finishes without an exception.
      volume = maxChars;
      result[0] = pos;
      result[1] = lastShown;
      return result;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return result;
  }

  private static void processEntry() {
    if (dialogEntry == -1) {
      return;
    }

    if (dialogIdle) {
      return;
    }

    // Each entry starts with two digits that must parse, or a NumberFormatException is thrown, but
    // they are otherwise ignored.
    String entry = menuLabels[dialogEntry];
    Integer.parseInt(entry.substring(0, 1));
    Integer.parseInt(entry.substring(1, 2));
    String text = entry.substring(2);
    dialogWaitKey = -1;
    dialogSkillDigit = -1;
    // 行尾数字为按键值，其前一位数字为附加值
    char keyChar;
    // A trailing digit d sets dialogWaitKey to 1 << (d + 4), because + binds tighter than <<, so '2'
    // gives 64. A digit just before it becomes dialogSkillDigit. Text that really ends in a digit loses that
    // digit, and empty text throws.
    if ((keyChar = text.charAt(text.length() - 1)) >= '0' && keyChar <= '9') {
      dialogWaitKey = 1 << (keyChar - 48) + 4;
      char extraChar;
      if ((extraChar = (text = text.substring(0, text.length() - 1)).charAt(text.length() - 1)) >= '0' && extraChar <= '9') {
        dialogSkillDigit = extraChar - 48;
        text = text.substring(0, text.length() - 1);
        System.out.println("得到了按键值:" + keyChar + " 附加值:" + extraChar);
        // dialogSkillDigit must be 0–4 because bitMasks has six entries; dialogSkillDigit 2 sets bit 4 through
        // bitMasks[3].
        selectedSkill = 18 + dialogSkillDigit;
        flagMask |= bitMasks[dialogSkillDigit + 1];
      }
    }

    drawFramedBox(88, 152, 176, 56, 69, 0);
    graphics.setClip(0, 0, 176, 208);
    // markupState carries the {page start, revealed} pair between frames and needs at least two
    // entries before the first call.
    markupState = drawMarkupText(text, graphics, markupState[0], markupState[1], 20, 158, 136, 48, 2);
    Actor2.partner.update();
    // dialogLastEntry is the last entry index. Once drawMarkupText pushes dialogEntry past it, the
    // sequence ends and the dialog state is reset. fadeOutActive suppresses the screen change for
    // dialogEndScreen.
    if (dialogEntry > dialogLastEntry) {
      if (!fadeOutActive) {
        switch (dialogEndScreen) {
          case 33:
            setScreen(33);
            break;
          case 34:
            setScreen(34);
            break;
          default:
            break;
        }
      }

      dialogEntry = -1;
      dialogLastEntry = -1;
      dialogIdle = true;
      fadeOutActive = false;
      if (menuSelection == 8) {
        currentLevel = 0;
        Actor2.xpLevel = 2;
        setScreen(12);
      }

      if (menuSelection == 80 && currentLevel == 7) {
        setScreen(6);
      }

      // dialogWaitKey comes from the entry shown when the sequence ended, so only a key digit on that
      // last entry restores energy and health.
      if (dialogWaitKey >= 0) {
        waitingForKey = true;
        Actor2.player.energy = Actor2.defaultFrame;
        Actor2.player.health = Actor2.defaultState;
      }

      if (menuSelection == 70 && currentLevel == 7) {
        setScreen(250);
      }
    }
  }

    /**
     * Per-frame gameplay HUD; also handles the item and cursor keys.
     */
    private static void drawHud() {
        graphics.setColor(0x452c4b);
        graphics.setClip(0, 0, 176, 30);
        graphics.fillRect(0, 0, 176, 30);
        uiSprite.drawFrame(0, 0, 88, 0, false, false, 0, -1, 0);
        drawWrappedText(0, "lv.", 0, 5, 8, 0, 0, 3);
        // Shows xpLevel + 1 as two separate digit glyphs, e.g. xpLevel 11 shows "1" and "2".
        drawWrappedText(0, "" + ((Actor2.xpLevel + 1) / 10), 0, 30, 8, 0, 0, 3);
        drawWrappedText(0, "" + ((Actor2.xpLevel + 1) % 10), 0, 40, 8, 0, 0, 3);
        // Bars take a percentage, e.g. health 30 of defaultState 60 gives 50. defaultState and
        // defaultFrame must be non-zero or the division throws.
        drawBar(0x4e, 5, 90, (Actor2.player.health * 100) / Actor2.defaultState, 0, false);
        drawBar(0x4e, 15, 90, (Actor2.player.energy * 100) / Actor2.defaultFrame, 1, false);
        drawWrappedText(0, "" + Actor2.player.health, 0, 75, 1, 8, 0xb0, 2);
        drawWrappedText(3, "" + Actor2.player.energy, 0, 75, 0xb, 8, 0xb0, 2);
        if (Actor2.gold > 0 && spellActive) {
            // effectTicks only runs down on screen 15 while no charge is active; reaching 0 flips
            // chargeActive and starts the panel closing.
            if (screenState == 15 && Actor2.chargeTicks == 0 && effectTicks > 0) {
                effectTicks--;
                if (effectTicks == 0) {
                    chargeActive = !chargeActive;
                }
            }
            // spellTimer climbs to 3 while chargeActive is set and falls back to 0 once it is
            // cleared; reaching 0 toggles spellActive, which hides the panel from the next frame.
            if ((spellTimer < 3) && (chargeActive)) {
                spellTimer++;
            } else if ((spellTimer > 0) && (!chargeActive)) {
                spellTimer--;
                if (spellTimer == 0) {
                    spellActive = !spellActive;
                }
            }
            drawProgressBar(spellTimer);
            sprites[34].drawFrame(0, 26, 10, 50, false, false, 0, -1, 0);
            drawWrappedText(4, labels[129] + ":", 0, 18, 37, 0, 0, 1);
            drawWrappedText(4, "" + Actor2.gold, 0, 0x3c, 0x24, 4, 0xb0, 1);
        }
        // hudButtons and partner are created lazily on the first HUD frame, both using the
        // uiSprite sprite.
        if (Actor2.hudButtons == null) {
            Actor2.hudButtons = new Actor2();
            Actor2.hudButtons.sprite = uiSprite;
            Actor2.hudButtons.setAnimation(15);
        }
        if (Actor2.partner == null) {
            Actor2.partner = new Actor2();
            Actor2.partner.sprite = uiSprite;
            Actor2.partner.setAnimation(16);
        }
        // Item and cursor input is handled only on screen 15 outside cutscenes, or on screen 6,
        // and only while the player's action is 0.
        if ((!fadeOutActive && screenState == 15) || screenState == 6) {
            if (Actor2.player.action == 0) {
                // The count for item n lives at ammoCounts[n * 2 + 1], e.g. quickItemA 1
                // decrements ammoCounts[3]. applyBonus is still called when quickItemA is -1;
                // the switch then changes no count.
                if (isKeyPressed(0x800) && !waitingForKey) {
                    applyBonus(false, quickItemA);
                    Actor2.hudButtons.setAnimation(10);
                    switch (quickItemA) {
                        default:
                            break;

                        case 0:
                            ammoCounts[(quickItemA * 2) + 1]--;
                            break;

                        case 1:
                            ammoCounts[(quickItemA * 2) + 1]--;
                            break;
                    }
                } else if (isKeyPressed(0x2000) && !waitingForKey) {
                    applyBonus(false, quickItemB);
                    Actor2.hudButtons.setAnimation(11);
                    switch (quickItemB) {
                        default:
                            break;

                        case 2:
                            ammoCounts[(quickItemB * 2) + 1]--;
                            break;

                        case 3:
                            ammoCounts[(quickItemB * 2) + 1]--;
                            break;
                    }
                } else if (!isKeyPressed(0x10)) {
                    if (isKeyPressed(0x4000) && !waitingForKey) {
                        // selectedSkill cycles through 18..20 in both directions: 21 wraps to 18 and
                        // 17 wraps to 20.
                        selectedSkill++;
                        if (selectedSkill > 20) {
                            selectedSkill = 18;
                        }
                        Actor2.hudButtons.setAnimation(13);
                    } else if (isKeyPressed(0x8000) && !waitingForKey) {
                        selectedSkill--;
                        if (selectedSkill < 18) {
                            selectedSkill = 20;
                        }
                        Actor2.hudButtons.setAnimation(14);
                    }
                }
            }
            uiSprite.drawFrame(0, 0x32, 0x58, 0xcc, false, false, 0, -1, 0);
            // bitMasks[(selectedSkill - 18) + 1] maps cursor 18..20 to masks 1, 2 and 4; when
            // flagMask lacks that bit, the frame three higher is drawn. E.g. flagMask 1 and
            // selectedSkill 19 test 1 & 2 = 0, so frame 22 is shown.
            sprites[34].drawFrame(0, ((flagMask & bitMasks[(selectedSkill - 18) + 1]) == 0) ? (selectedSkill + 3) : selectedSkill, 0x68, 0xb6, false, false, 0, -1, 0);
            drawFooterIcons(2, 4);
            // quickItemA and quickItemB are recomputed here, after the key handling above,
            // so a key press always uses the values from the previous frame. Item 0 wins over
            // item 1 and item 2 over item 3; -1 means both counts are zero.
            if (ammoCounts[1] > 0) {
                quickItemA = 0;
                sprites[34].drawFrame(0, 16, 0x34, 0xcb, false, false, 0, -1, 0);
            } else if (ammoCounts[3] > 0) {
                quickItemA = 1;
                sprites[34].drawFrame(0, 17, 0x34, 0xcb, false, false, 0, -1, 0);
            } else {
                quickItemA = -1;
            }
            if (ammoCounts[5] > 0) {
                quickItemB = 2;
                sprites[34].drawFrame(0, 14, 0x4c, 0xcb, false, false, 0, -1, 0);
            } else if (ammoCounts[7] > 0) {
                quickItemB = 3;
                sprites[34].drawFrame(0, 15, 0x4c, 0xcb, false, false, 0, -1, 0);
            } else {
                quickItemB = -1;
            }
            Actor2.hudButtons.update();
        }
        // On screen 8 the transition runs twice per frame: here with mode 4 and again below with
        // mode 8.
        if ((sceneActive || fadeOutActive)
                && (effectTimer <= fadeTarget)
                && (menuSelection == 8)) {
            updateTransition(effectTimer, fadeTarget, 4, true);
        }
        processEntry();
        // The title is drawn for titleDuration - titleFrame more frames.
        if (titleFrame < titleDuration) {
            drawTitle(5, titleHintId);
            titleFrame++;
        }
        // difficulty2 climbs by one per frame until it reaches 3.
        if (difficulty2 < 3) {
            difficulty2++;
            int count = 0;
        }
        if ((sceneActive || fadeOutActive)
                && (effectTimer <= fadeTarget)) {
            updateTransition(effectTimer, fadeTarget, menuSelection, false);
        }
    }

    /**
     * Grows the black curtain by 5 px per frame up to {@code target} while
     * sceneActive is set and draws the top and bottom bars on
     * {@code graphics}; otherwise shrinks it back to 0 without drawing.
     */
    private static void updateFade(Graphics graphics, int target) {
        graphics.setClip(0, 0, 176, 208);
        if (sceneActive) {
            // Grows 5 px per frame and clamps at target, e.g. a target of 30 is reached after 6
            // frames.
            curtainHeight += 5;
            if (curtainHeight >= target) {
                curtainHeight = target;
            }
            GameCanvas.graphics.setColor(0);
            graphics.fillRect(0, 0, 176, curtainHeight);
            graphics.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
        } else {
            // While shrinking, nothing is drawn; the height bottoms out at 0.
            curtainHeight -= 5;
            if (curtainHeight >= 0) {
                return;
            }
            curtainHeight = 0;
        }
    }

    /**
     * Destroys the MIDlet and exits.
     */
    private static void exitGame() {
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Returns the advance width of a bitmap font glyph in the given mode.
     */
    private static int glyphWidth(int mode, char c) {
        // Width tables for the bitmap fonts. Mode 1 gives 14 px to any character outside its set,
        // and an unknown mode gives 0.
        switch (mode) {
            case 0:
                if ((c >= '0' && c <= '9') || c == ':' || c == '%' || c == '!') {
                    return 6;
                }
                return (c == 'k'
                        || c == 'i' || c == 'l' || c == 'e' || c == 't')
                        ? 5 : 8;
            case 1:
                if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')
                        || c == ':' || c == '%' || c == 'B'
                        || c == 'O' || c == 'S' || c == '.'
                        || c == '-')) {
                    return 14;
                }
                if (c == ':' || c == '.') {
                    return 4;
                }
                if (c >= 'a' && c <= 'z') {
                    if (c == 'i') {
                        return 6;
                    }
                    if (c == 'n') {
                        return 9;
                    }
                    return (c == 'g' || c == 'a'
                            || c == 'd') ? 8 : 7;
                }
                return 8;
            case 2:
                return 7;
            case 3:
                return 13;
            default:
                return 0;
        }
    }

    /**
     * All glyphs share one strip ordered nameA, nameB, nameC, nameD, so a kind's index is offset
     * by the lengths of the sets before it. E.g. with nameA 10 and nameB 26 characters long, the
     * third character of nameC is frame 38. Kinds 0 and 1 draw nothing for characters missing from
     * nameA.
     */
    private static void drawSymbol(int slot, char c, int kind, int x, int y) {
        switch (kind) {
            case 0:
                int frame;
                if ((frame = nameA.indexOf(c)) >= 0) {
                    fontSprite.drawFrame(slot, frame, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;
            case 1:
                if ((frame = nameA.indexOf(c)) >= 0) {
                    fontSprite.drawFrame(slot, frame, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;
            case 2:
                if ((frame = nameC.indexOf(c) + nameA.length() + nameB.length()) >= 0) {
                    fontSprite.drawFrame(slot, frame, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;
            case 3:
                if ((frame = nameD.indexOf(c)
                        + nameA.length() + nameB.length() + nameC.length()) >= 0) {
                    fontSprite.drawFrame(slot, frame, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Returns the width of {@code c} in the current font.
     */
    private static int fontCharWidth(final char c) {
        return currentFont.charWidth(c);
    }

    /**
     * Draws bitmap text in sprite slot mode, wrapping a line when its summed glyph width reaches
     * maxWidth (0 for no limit); font picks both the width table and the glyph set. Returns true
     * only when the text ends on a line above the screen.
     */
    private static boolean drawWrappedText(int mode, String text,
                                           int start, int x, int y,
                                           int align, int maxWidth, int font) {
        switch (font) {
            case 0:
                // Font 0 glyphs are drawn 5 px higher.
                y -= 5;
                break;
        }
        int lineStart = start;
        int pos = lineStart;
        int length = text.length();
        // "lv." is drawn as one glyph, the first frame after nameA, nameB and nameC.
        if (text.equals("lv.")) {
            if ((pos = nameA.length() + nameB.length() + nameC.length()) >= 0) {
                fontSprite.drawFrame(0, pos, x, y, false, false, 0, -1, 0);
            }
        } else {
            while (lineStart != length) {
                int lineWidth = 0;
                for (; pos < length && ((lineWidth += glyphWidth(font, text.charAt(pos))) < maxWidth || maxWidth == 0); pos++) {
                }
                if (pos >= length) {
                    pos = length;
                }
                // Stops once a line starts below the 208 px screen; lines above the top are
                // measured but not drawn.
                if (y > 208) {
                    return false;
                }
                if (y >= 0) {
                    int lineX;
                    lineX = x;
                    // align 8 puts the right edge at x and 1 centres on x; any other value is
                    // left-aligned.
                    if (align == 8) {
                        lineX = x - lineWidth;
                    } else if (align == 1) {
                        lineX = x - (lineWidth / 2);
                    }
                    drawTextRun(mode, text, lineStart, pos, lineX, y, font);
                }
                if (pos == length) {
                    if (y < 0) {
                        return true;
                    }
                    return false;
                }
                lineStart = pos;
                // Line spacing follows the current system font height plus 1, even for bitmap
                // glyphs.
                y += currentFont.getHeight() + 1;
            }
        }
        if (y < 0) {
            return true;
        }
        return false;
    }

    /**
     * A failing glyph is logged and skipped so the rest of the run still draws.
     */
    private static void drawTextRun(int mode, String s, int start, int end, int x, int y, int kind) {
        for (int i = start; i < end; i++) {
            try {
                char charAt = s.charAt(i);
                drawSymbol(mode, charAt, kind, x, y);
                x += glyphWidth(kind, charAt);
            } catch (Exception ex) {
                ErrorLog.log(ex);
            }
        }
    }

    /**
     * Draws text line by line in a system font, optionally outlined.
     *
     * @param text        source string
     * @param from        start index into text
     * @param x           anchor x in px
     * @param y           top of the first line in px
     * @param align       1 = centered, 8 = right-aligned, else left-aligned
     * @param lines       maximum number of lines to draw
     * @param wrapWidth   wrap width in px, 0 for no limit
     * @param clipBottom  px cut off at the bottom of the clip
     * @param pipeBreaks  break lines only at '|'
     * @param color       text color 0xRRGGBB
     * @param largeText   use the large font
     * @param shadow      draw an outline in shadowColor
     * @param shadowColor outline color 0xRRGGBB
     * @return -1 when the text ends, 0 when a line falls below the screen,
     *         else the index where drawing stopped
     */
    private static int drawTextBlock(
                                     final String text,
                                     int from,
                                     int x,
                                     int y,
                                     final int align,
                                     int lines,
                                     final int wrapWidth,
                                     final int clipBottom,
                                     final boolean pipeBreaks,
                                     final int color,
                                     final boolean largeText,
                                     final boolean shadow,
                                     final int shadowColor) {

        // Screen 270 shifts x left by half the wrap width, and its '|' lines count as width 0, so
        // centring there relies on this shift.
        if (screenState == 270) {
            x -= wrapWidth / 2;
        }
        // While animating, the caller's clip is kept.
        if (!animating) {
            if (clipBottom != 0) {
                graphics.setClip(0, 0, 176, 208 - clipBottom);
            } else {
                graphics.setClip(0, 0, 176, 208);
            }
        }

        if (largeText) {
            currentFont = largeFont;
        } else {
            currentFont = smallFont;
        }

        int pos = from;
        int size = text.length();
        for (; lines > 0; lines--) {
            int lineWidth;
            if (pipeBreaks) {
                lineWidth = 0;
                for (; pos < size && text.charAt(pos) != '|'; pos++) {
                    if (screenState == 270) {
                        lineWidth += 0;
                    } else {
                        lineWidth += fontCharWidth(text.charAt(pos));
                    }
                }
            } else {
                lineWidth = 0;
                for (; pos < size && ((lineWidth += fontCharWidth(text.charAt(pos))) < wrapWidth || wrapWidth == 0); pos++) {
                }
                if (pos >= size) {
                    pos = size;
                }
            }
            if (y > 208) {
                return 0;
            }
            // A line whose top is at y 0 or above is not drawn but still uses up one of the lines.
            if (y > 0) {
                int shift = x;
                if (align == 8) {
                    shift = x - lineWidth;
                } else if (align == 1) {
                    shift = x - (lineWidth / 2);
                }
                if (y >= -50) {
                    drawShadowText(text, from, pos, shift, y, currentFont, color, shadow, shadowColor);
                }
            }
            if (pos == size) {
                return -1;
            }
            y += currentFont.getHeight() + 1;
            // Steps over the '|' so the next line starts after it.
            if (pipeBreaks) {
                pos++;
            }
            from = pos;
        }
        // Returned when lines runs out: the index where the next line would begin.
        return pos;
    }

    /**
     * The outline is eight copies offset by one pixel in colour layer, with the glyph drawn on
     * top. Anchor 20 is TOP | LEFT.
     */
    private static void drawShadowText(final String text, int start, final int end, int x, int y, Font font, int colour, boolean shadow, int shadowColor) {
        int sx = x;
        int sy = y;
        graphics.setFont(font);
        graphics.setColor(colour);
        for (int i = start; i < end; i++) {
            try {
                char ch = text.charAt(i);
                if (shadow) {
                    graphics.setColor(shadowColor);
                    graphics.drawChar(ch, sx + 1, sy, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChar(ch, sx, sy + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChar(ch, sx - 1, sy, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChar(ch, sx, sy - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChar(ch, sx + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChar(ch, sx - 1, sy - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChar(ch, sx + 1, sy - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChar(ch, sx - 1, sy + 1, Graphics.TOP | Graphics.LEFT);
                    char c=ch;
                    // A '4' or '2' followed by character 20803 sets redCharsLeft to 4, so this
                    // character and the next three are drawn red. The timer is static and carries
                    // across calls.
                    if ((c == '4' | c == '2') && i + 1 < text.length()) {
                        char nextChar = text.charAt(i + 1);
                        c = nextChar;
                        if (nextChar == 20803) {
                            redCharsLeft = 4;
                        }
                    }
                    if (redCharsLeft > 0) {
                        graphics.setColor(0xff0000);
                        redCharsLeft--;
                    } else {
                        graphics.setColor(colour);
                    }

                } else {
                    char c = ch;
                    if ((c == '4' | c == '2') && i + 1 < text.length()) {
                        char nextChar = text.charAt(i + 1);
                        c = nextChar;
                        if (nextChar == 20803) {
                            redCharsLeft = 4;
                        }
                    }
                    if (redCharsLeft > 0) {
                        graphics.setColor(0xff0000);
                        redCharsLeft--;
                    } else {
                        graphics.setColor(colour);
                    }
                }
                // On screen 250 with menuSelection below 100, the colour depends on the line's y
                // in 20 px bands, darker toward the top; from y 100 down the colour chosen above
                // stays.
                if (screenState == 250 && menuSelection < 100) {
                    if (sy < 20) {
                        graphics.setColor(0x3a3535);
                    } else if (sy < 40) {
                        graphics.setColor(0x5e5e5e);
                    } else if (sy < 60) {
                        graphics.setColor(0x858585);
                    } else if (sy < 80) {
                        graphics.setColor(0xb1b1b1);
                    } else if (sy < 100) {
                        graphics.setColor(0xe1e1e1);
                    }
                }
            // Characters outside the screen plus a 40 px margin are skipped but still advance x.
            if (sx <= 176 && sx > -40 && sy >= -40 && sy <= 208) {
                graphics.drawString(new StringBuffer().append("").append(ch).toString(), sx, sy, Graphics.TOP | Graphics.LEFT);
            }
            int charWidth = fontCharWidth(ch);
            sx += charWidth;
        } catch (Exception e) {
            ErrorLog.log(e);
        }
        }
    }

    /**
     * Returns the pixel width of {@code s} in the current font.
     */
    private static int textWidth(String s) {
        int strLen = s.length();
        if (strLen <= 0) {
            return 0;
        }
        int w = 0;
        for (int i = 0; i < strLen; i++) {
            w += fontCharWidth(s.charAt(i));
        }
        return w;
    }

    /**
     * Horizontal marquee. One scroll offset, marqueeScroll, is shared by all slots, and marqueeTexts
     * must already be allocated.
     */
    private static void drawScrollingText(
                                          final Graphics g,
                                   final String text,
                                   final int x,
                                   final int y,
                                   final int w,
                                   int h,
                                   final int speed,
                                   int slot,
                                   final int startGap) {
        if (text == null || text == "") return;
        // The first call fills every slot with "" so the equals test below never sees null.
        if (GameCanvas.marqueeTexts[0] == null) {
            for (int i = 0; i < GameCanvas.marqueeTexts.length; ++i) {
                GameCanvas.marqueeTexts[i] = "";
            }
        }
        // New text restarts the scroll at -startGap, i.e. startGap px to the right of x.
        if (!GameCanvas.marqueeTexts[slot].equals(text)) {
            GameCanvas.marqueeScroll = -startGap;
            GameCanvas.marqueeTexts[slot] = text;
        }
        g.setClip(x, y, w - 3, h);
        g.setFont(GameCanvas.smallFont);
        g.drawString(GameCanvas.marqueeTexts[slot], x - GameCanvas.marqueeScroll, y, Graphics.TOP | Graphics.LEFT);
        GameCanvas.marqueeScroll += speed;
        // Once the text has scrolled fully past, it re-enters from the right edge, e.g. w 100
        // restarts it 100 px right of x; speed is px per call.
        if (GameCanvas.marqueeScroll > GameCanvas.measureFont.stringWidth(text)) {
            GameCanvas.marqueeScroll = -w;
        }
        return;
    }

    private static void resetGame() {
        autoAdvance = false;
        currentLevel = 0;
        newLevel = -1;
        flagMask = 1;
        unlockedLevels = 0;
        playTimeMs = 0;
        difficulty = 1;
        Actor2.savedHealth = 0;
        Actor2.savedEnergy = 0;
        Actor2.healthUpgrades = 0;
        Actor2.energyUpgrades = 0;
        Actor2.xp = 0;
        Actor2.gold = 0;
        Actor2.mapWidth = 0;
        Actor2.pendingOffset = 0;
        Actor2.selectedSlot = 0;
        Actor2.xpLevel = 0;
        Cursor.cursorTick = 0;
    }

    /**
     * Store layout: records 1 to 3 are save slots and record 4 is metadata. If the count is not 4,
     * the current entryBytes is appended three times, then backupData, and the store is closed.
     */
    protected static boolean openSave() {
        try {
            recordStore = RecordStore.openRecordStore("MK.sav", true);
            if ((recordStore.getNumRecords() == 0)
                    || (recordStore.getNumRecords() != 4)) {
                recordStore.addRecord(entryBytes, 0, entryBytes.length);
                recordStore.addRecord(entryBytes, 0, entryBytes.length);
                recordStore.addRecord(entryBytes, 0, entryBytes.length);
                recordStore.addRecord(backupData, 0, backupData.length);
                recordStore.closeRecordStore();
                return true;
            }
            DataInputStream dataInputStream = null;
            try {

                // Each slot starts with a byte mapWidth, a byte currentLevel and an int of seconds,
                // kept as milliseconds, e.g. 90 becomes 90000. Slot 0 fills slot0Used,
                // savedLevel0 and savedTime0; slot 1 fills slot1Used, savedLevel1 and
                // savedTime1; slot 2 fills pauseFrames, savedLevel2 and savedTime2.
                for (int i = 0; i < 3; i++) {
                    entryBytes = recordStore.getRecord(i + 1);
                    if (entryBytes != null) {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(entryBytes);
                        dataInputStream = new DataInputStream(byteArrayInputStream);
                        Actor2.mapWidth = dataInputStream.readByte();
                        currentLevel = dataInputStream.readByte();
                        playTimeMs = dataInputStream.readInt() * 1000;
                        if (i == 0) {
                            Actor2.slot0Used = Actor2.mapWidth;
                            savedLevel0 = currentLevel;
                            savedTime0 = playTimeMs;
                        } else if (i == 1) {
                            Actor2.slot1Used = Actor2.mapWidth;
                            savedLevel1 = currentLevel;
                            savedTime1 = playTimeMs;
                        } else {
                            Actor2.pauseFrames = Actor2.mapWidth;
                            savedLevel2 = currentLevel;
                            savedTime2 = playTimeMs;
                        }
                    }
                }
                backupData = recordStore.getRecord(4);
                recordStore.closeRecordStore();
                readMeta();
                // Clears the mapWidth, currentLevel and playTimeMs left by the last slot read, after
                // the per-slot copies were taken.
                resetGame();
                return true;
            } catch (Exception ex) {
                ErrorLog.log(ex);
                return false;
            }
        } catch (Exception ex) {
            ErrorLog.log(ex);
        }
        return false;
    }

    /**
     * Reads the selected save slot and the metadata record; if the store does
     * not hold four records, appends both instead.
     */
    protected static boolean loadSlot() {
        try {
            recordStore = RecordStore.openRecordStore("MK.sav", true);
            if ((recordStore.getNumRecords() != 0)
                    && (recordStore.getNumRecords() == 4)) {
                // slotCursor 0..2 picks record 1..3.
                entryBytes = recordStore.getRecord(slotCursor + 1);
                backupData = recordStore.getRecord(4);
                recordStore.closeRecordStore();
                return true;
            }
            recordStore.addRecord(entryBytes, 0, entryBytes.length);
            recordStore.addRecord(backupData, 0, backupData.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ErrorLog.log(ex);
            return false;
        }
        return true;
    }

    protected static boolean writeSlot() {
        try {
            recordStore =
                    RecordStore.openRecordStore("MK.sav", true);
            // A non-empty store is assumed to hold all four records; record 4 is rewritten on
            // every save.
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(slotCursor + 1, entryBytes, 0, entryBytes.length);
                recordStore.setRecord(4, backupData, 0, backupData.length);
                recordStore.closeRecordStore();
                return true;
            }
            recordStore.addRecord(entryBytes, 0, entryBytes.length);
            recordStore.addRecord(backupData, 0, backupData.length);
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ErrorLog.log(ex);
            return false;
        }
    }

    /** Draws prompt 12 and handles its two answer keys. */
    private static void showSavePrompt() {
        drawSlotList(9);
        drawTextBlock(labels[12], 0, 88, 95, 1, 1, 0, 0, false, 0xFFC57C, false, true, 0x664136);
        // menuState 9 keeps runWriteTask polled each frame until it finishes, then moves to screen 15.
        if (menuState == 9) {
            if (runWriteTask(1)) {
                setScreen(15);
                menuState = 0;
                return;
            }
        }
        else if (isKeyPressed(0x110000)) {
            // runWriteTask starts on the next frame
            menuState = 9;
        } else if (isKeyPressed(0x20000)) {
            // Key 0x20000 goes to screen 15 without running runWriteTask.
            setScreen(15);
            menuState = 0;
        }
    }

    private static void drawMessage(int kind) {
        graphics.setClip(0, 0, 176, 208);
        switch (kind) {
        case 0:
            drawSlotList(9);
            drawTextBlock(labels[147], 0, 88, 94, 1, 1, 102, 0, false, 16777215, false, false, 0);
            break;
        case 1:
            drawSlotList(9);
            drawTextBlock(labels[149], 0, 88, 94, 1, 1, 102, 0, false, 16777215, false, false, 0);
            break;
        }
    }

    // Starts loader tasks 1 and 6 once and reports whether task 1 has finished.
    // Mode 1 first calls saveProgress with mapWidth forced to 1.
    private static boolean runWriteTask(int mode) {
        // loader is null only when no task runs: the first call starts the tasks and later calls
        // poll them. Only task 1 is tracked; task 6 runs untracked.
        if (loader == null) {
            if (mode == 1) {
                int mapWidthWasSet = 0;
                // Mode 1 saves with mapWidth 1, then puts back 0 if it was 0; any other non-zero
                // value is left as 1, e.g. 3 becomes 1.
                if (Actor2.mapWidth != 0) {
                    mapWidthWasSet = 1;
                }
                Actor2.mapWidth = 1;
                saveProgress();
                if (mapWidthWasSet == 0) {
                    Actor2.mapWidth = 0;
                }
            }
            loader = new Cursor(1);
            loader.start();
            new Cursor(6).start();
        }
        if (loader.finished) {
            // Clearing loader lets the next call start a fresh pair of tasks.
            loader = null;
            return true;
        } else {
            drawMessage(0);
            return false;
        }
    }

    // Starts loader task 5 once and reports whether it has finished.
    private static boolean runOpenSaveTask() {
        if (loader == null) {
            loader = new Cursor(5);
            loader.start();
        }
        if (loader.finished) {
            loader = null;
            return true;
        } else {
            drawMessage(1);
            return false;
        }
    }

    // Starts loader task 0 once; when it has finished, calls loadProgress.
    private static boolean runLoadTask() {
        if (loader == null) {
            loader = new Cursor(0);
            loader.start();
        }
        if (loader.finished) {
            // loadProgress runs once the task reports finished, before loader is cleared.
            loadProgress();
            loader = null;
            return true;
        } else {
            drawMessage(1);
            return false;
        }
    }

    /**
     * Reads the fields of the metadata record (RMS record 4).
     */
    private static boolean readMeta() {
        // Record 4 layout: int slot0Level, int slot1Level, int slot2Level, boolean
        // genuineUnlocked, boolean dirty. Always returns true; a read failure is logged and leaves
        // the fields read so far set.
        DataInputStream dataInputStream = null;
        try {
            if ((backupData != null) && (backupData.length > 0)) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(backupData);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                slot0Level = dataInputStream.readInt();
                slot1Level = dataInputStream.readInt();
                slot2Level = dataInputStream.readInt();
                // A slot2Level value equal to slot2PlayTime is kept as 0.
                if (slot2Level == slot2PlayTime) {
                    slot2Level = 0;
                }
                genuineUnlocked = dataInputStream.readBoolean();
                dirty = dataInputStream.readBoolean();
                dataInputStream.close();
                if (dirty) {
                    // 31 sets bits 1, 2, 4, 8 and 16, so every cursor frame test in drawHud finds
                    // its bit set.
                    flagMask = 31;
                }
            } else {
                genuineUnlocked = false;
                dirty = false;
            }
        } catch (Exception ex) {
            ErrorLog.log(ex);
        }
        return true;
    }
    /**
     * Reads the 376-byte progress layout that saveProgress writes: 49 bytes of scalars, 100
     * shorts, three blocks of 10 ints and 7 bytes. The read types and their order must stay in
     * step with the writes, field by field. Null or empty entryBytes leaves all state untouched.
     * Always returns true, even when a read fails. A short buffer throws partway; the exception is
     * only logged, and fields read before it keep their new values.
     */
    private static boolean loadProgress() {
        try {
            if (entryBytes != null && entryBytes.length > 0) {
                final ByteArrayInputStream input = new ByteArrayInputStream(entryBytes);
                DataInputStream dataIn;
                Actor2.mapWidth = (dataIn = new DataInputStream(input)).readByte();
                currentLevel = dataIn.readByte();
                // The int product wraps for stored values above 2147483 seconds.
                playTimeMs = dataIn.readInt() * 1000;
                autoAdvance = dataIn.readBoolean();
                newLevel = dataIn.readByte();
                Actor2.savedHealth = dataIn.readInt();
                Actor2.savedEnergy = dataIn.readInt();
                Actor2.healthUpgrades = dataIn.readInt();
                Actor2.energyUpgrades = dataIn.readInt();
                Actor2.xpLevel = dataIn.readByte();
                Actor2.xp = dataIn.readInt();
                Actor2.musicVolume = dataIn.readByte();
                Actor2.pendingOffset = dataIn.readShort();
                Actor2.gold = dataIn.readInt();
                unlockedLevels = dataIn.readShort();
                difficulty = dataIn.readByte();
                Actor2.selectedSlot = dataIn.readShort();
                flagMask = dataIn.readInt();
                Cursor.cursorTick = dataIn.readInt();
                for (int j = 0; j < 100; ++j) {
                    Actor2.inventory[j] = dataIn.readShort();
                }
                for (int j = 0; j < 10; ++j) {
                    playerVars[j] = dataIn.readInt();
                }
                for (int j = 0; j < 10; ++j) {
                    enemyVars[j] = dataIn.readInt();
                }
                for (int j = 0; j < 10; ++j) {
                    itemVars[j] = dataIn.readInt();
                }
                // Even ammoCounts entries keep their current values on load.
                for (int j = 0; j < 7; ++j) {
                    ammoCounts[j * 2 + 1] = dataIn.readByte();
                }
                // dirty comes from the options record, not this one. When set, it overrides the
                // loaded mask with all five bits of bitMasks (1|2|4|8|16 = 31).
                if (dirty) {
                    flagMask = 31;
                }
            }
        } catch (Exception ex) {
            ErrorLog.log(ex);
        }
        return true;
    }

    /**
     * Options record of 14 bytes: three ints, then two booleans. With save false, only backupData
     * is rebuilt.
     */
    private static void saveOptions(final boolean save) {
        Object placeholder = null;
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(output)).writeInt(GameCanvas.slot0Level);
            dataOut.writeInt(GameCanvas.slot1Level);
            dataOut.writeInt(GameCanvas.slot2Level);
            dataOut.writeBoolean(GameCanvas.genuineUnlocked);
            dataOut.writeBoolean(GameCanvas.dirty);
            dataOut.close();
            gcAndWait();
            backupData = output.toByteArray();
            if (save) {
                recordStore = RecordStore.openRecordStore("MK.sav", true);
                if (recordStore.getNumRecords() != 0) {
                    // setRecord replaces an existing record, so the store must already hold record
                    // id 4. Otherwise RMS throws, the exception is only logged, and backupData
                    // still holds the new data.
                    recordStore.setRecord(4, backupData, 0, backupData.length);
                } else {
                    recordStore.setRecord(4, backupData, 0, backupData.length);
                }
            }
        } catch (Exception ex) {
            final Exception ex2 = ex;
            ErrorLog.log(ex2);
        }
    }

    /**
     * Rebuilds entryBytes in memory only. The record store is not touched here, and
     * saveOptions(false) just refreshes backupData.
     */
    private static void saveProgress() {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(output)).writeByte(Actor2.mapWidth);
            dataOut.writeByte(currentLevel);
            // Time is stored in whole seconds: 12345 ms is saved as 12 and restored as 12000, so
            // the sub-second part is lost.
            dataOut.writeInt(playTimeMs / 1000);
            dataOut.writeBoolean(autoAdvance);
            // writeByte keeps the low 8 bits and readByte sign-extends them, so byte fields
            // round-trip only within -128..127. A newLevel of -1 survives as 0xFF. Short fields
            // likewise round-trip only within -32768..32767.
            dataOut.writeByte(newLevel);
            dataOut.writeInt(Actor2.player.health);
            dataOut.writeInt(Actor2.player.energy);
            dataOut.writeInt(Actor2.healthUpgrades);
            dataOut.writeInt(Actor2.energyUpgrades);
            dataOut.writeByte(Actor2.xpLevel);
            dataOut.writeInt(Actor2.xp);
            dataOut.writeByte(Actor2.musicVolume);
            dataOut.writeShort(Actor2.pendingOffset);
            dataOut.writeInt(Actor2.gold);
            dataOut.writeShort(unlockedLevels);
            dataOut.writeByte(difficulty);
            dataOut.writeShort(Actor2.selectedSlot);
            dataOut.writeInt(flagMask);
            dataOut.writeInt(Cursor.cursorTick);
            for (int j = 0; j < 100; ++j) {
                dataOut.writeShort(Actor2.inventory[j]);
            }
            for (int j = 0; j < 10; ++j) {
                dataOut.writeInt(playerVars[j]);
            }
            for (int j = 0; j < 10; ++j) {
                dataOut.writeInt(enemyVars[j]);
            }
            for (int j = 0; j < 10; ++j) {
                dataOut.writeInt(itemVars[j]);
            }
            // Only the odd ammoCounts entries 1, 3, ..., 13 are persisted, so the array needs at
            // least 14 entries. Even entries are not part of the layout.
            for (int j = 0; j < 7; ++j) {
                dataOut.writeByte(ammoCounts[j * 2 + 1]);
            }
            dataOut.close();
            gcAndWait();
            GameCanvas.entryBytes = output.toByteArray();
            saveOptions(false);
        } catch (Exception ex) {
            ErrorLog.log(ex);
        }
    }

    /**
     * previousScreen receives the screen being left. The transition checks keyed on (previous, new)
     * pairs run first; the general resets at the end run on every call.
     */
    public static void setScreen(final int screen) {
        GameCanvas.previousScreen = GameCanvas.screenState;
        GameCanvas.screenState = screen;
        GameCanvas.frameMillis = 70;
        if ((GameCanvas.previousScreen == 46 || GameCanvas.previousScreen == 9 || GameCanvas.previousScreen == 25 || GameCanvas.previousScreen == 260 || GameCanvas.previousScreen == 31 || GameCanvas.previousScreen == 250) && GameCanvas.screenState == 5) {
            Effects.reset();
            Effects.overlayEnabled = true;
            GameCanvas.sprites[1].image = null;
            GameCanvas.typeImages[1] = null;
        }
        if ((GameCanvas.previousScreen == 12 || GameCanvas.previousScreen == 250) && GameCanvas.screenState == 15) {
            Effects.reset();
            Actor2.comboCounter = null;
            Effects.overlayEnabled = false;
            Actor2.baseTime = 13;
        }
        if (screen == 12 || screen == 5 || screen == 6 || screen == 20) {
            GameCanvas.hintOffset = randomRange(0, 30);
        }
        if (screen == 4) {
            GameCanvas.slotCursor = 0;
            GameCanvas.menuState = 12;
        }
        if (screen == 2) {
            GameCanvas.tick = 0;
        }
        // menuIndex is kept when entering screens 22 to 26, and when leaving 25 for any screen
        // but 15.
        if ((screen < 22 || screen > 26) && (GameCanvas.previousScreen != 25 || screen == 15)) {
            GameCanvas.menuIndex = 0;
        }
        if (screen == 250) {
            GameCanvas.levelScore = 1;
        }
        if (screen == 15 && (GameCanvas.previousScreen == 9 || (GameCanvas.previousScreen >= 22 && GameCanvas.previousScreen <= 26))) {
            gcAndWait();
        }
        if (screen == 3) {
            GameCanvas.panelOpen = false;
            GameCanvas.levelScore = 0;
            GameCanvas.unlockFade = 15;
            Actor2.ridingLift = false;
            GameCanvas.letterboxShown = false;
            Actor2.stageIndex = 0;
        }
        if (screen == 16 && GameCanvas.autoAdvance && GameCanvas.newLevel < GameCanvas.unlockedLevels) {
            GameCanvas.unlockFade = 1;
        }
        // Entering or leaving screen 16 points the selection at the previous scene: currentLevel 3
        // gives 2, and 0 stays 0. This overrides the reset above.
        if (GameCanvas.previousScreen == 16 || screen == 16) {
            if (GameCanvas.currentLevel != 0) {
                GameCanvas.menuIndex = GameCanvas.currentLevel - 1;
            }
            else {
                GameCanvas.menuIndex = GameCanvas.currentLevel;
            }
            Actor2.ridingLift = false;
            GameCanvas.letterboxShown = false;
            Actor2.stageIndex = 0;
        }
        // The staged loaders count menuSelection upward. The listed targets keep its value, so
        // leaving a loader through 2, 3, 15, 16 or 250 leaves it above 100.
        if (screen != 2 && screen != 15 && screen != 3 && screen != 7 && screen != 16 && screen != 250 && (screen != 9 || !GameCanvas.fadeOutActive)) {
            GameCanvas.menuSelection = 0;
        }
        if (screen == 15 || screen == 28 || screen == 35) {
            GameCanvas.firstFrame = true;
        }
        if (screen != 12) {
            GameCanvas.menuCursor = 0;
        }
        // Snapshots the player's animation on entering 28, except when coming from 3. player may
        // still be null here.
        if (screen == 28 && GameCanvas.previousScreen != 3 && Actor2.player != null) {
            Actor2.player.savedSeq = Actor2.player.currentAnim;
            Actor2.player.savedFrame = Actor2.player.animCount;
            Actor2.player.savedTick = Actor2.player.animTimer;
        }
        // Screen 7 forwards to 2 through a nested call. Afterwards screenState is 2 and
        // previousScreen is 7, so the screen left before 7 is lost. The checks above have already
        // run once with 7, and the trailing resets run twice.
        if (screen == 7) {
            setScreen(2);
        }
        GameCanvas.arrowBob = 0;
        GameCanvas.arrowBobRising = false;
        GameCanvas.effectTimer = 0;
        Sprite.stepCounter = 0;
        if (Actor2.iconImages != null) {
            Actor2.iconImages = null;
        }
    }

    /**
     * "/s" holds a count, a byte length, then that many UTF strings, followed by the menu section
     * in the same form.
     */
    private static void loadStrings() throws Exception {
        DataInputStream stream;
        final short stringCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/s"))).readShort();
        final int blockSize = stream.readInt();
        if (GameCanvas.labels == null) {
            GameCanvas.labels = new String[stringCount];
            for (int i = 0; i < stringCount; ++i) {
                GameCanvas.labels[i] = stream.readUTF();
            }
        }
        else {
            // Used when labels are already loaded. The stored block size must equal the encoded
            // length of those strings, or the menu section is read from the wrong offset.
            stream.skip(blockSize);
        }
        final short menuCount = stream.readShort();
        stream.readInt();
        // Menu labels are reloaded on every call, unlike labels and hintLabels.
        GameCanvas.menuLabels = new String[menuCount];
        for (int i = 0; i < menuCount; ++i) {
            GameCanvas.menuLabels[i] = stream.readUTF();
        }
        DataInputStream menuStream;
        // The first byte minus 2 gives the hint count; a stored 7 yields 5 hints.
        final int hintCount = (menuStream = new DataInputStream("".getClass().getResourceAsStream("/ms"))).readByte() - 2;
        if (GameCanvas.hintLabels == null) {
            GameCanvas.hintLabels = new String[hintCount];
            for (int i = 0; i < hintCount; ++i) {
                GameCanvas.hintLabels[i] = menuStream.readUTF();
            }
        }
        Cursor.cursorLabel = menuStream.readUTF();
        Cursor.cursorHint = menuStream.readUTF();
        Cursor.cursorLabel = Config.titleText;
        Cursor.cursorHint = Config.hintText;
        // A non-numeric level value throws NumberFormatException out of this method.
        slot0PlayTime = Integer.parseInt(Config.levelValues[0]);
        slot1PlayTime = Integer.parseInt(Config.levelValues[1]);
        slot2PlayTime = Integer.parseInt(Config.levelValues[2]);
        menuStream.close();
    }

    /**
     * Fixed 15-byte records: 1+4+4+2+2+1+1. Index 3 starts at byte 45.
     */
    public static int[] loadPivotData(final int index) throws Exception {
        final int[] values = new int[7];
        final DataInputStream pivot = new DataInputStream("".getClass().getResourceAsStream("/pv"));
        pivot.skip(15 * index);
        values[0] = pivot.readByte();
        values[1] = pivot.readInt();
        values[2] = pivot.readInt();
        values[3] = pivot.readShort();
        values[4] = pivot.readShort();
        values[5] = pivot.readByte();
        values[6] = pivot.readByte();
        return values;
    }

    /**
     * One step per call, matched only on multiples of 5. A run of 21 calls, from 0 to 100,
     * completes the load. A failing step is logged but still counted, and its slots keep their
     * previous images.
     */
    private static void loadAssetsForState() {
        try {
            try {
                switch (menuSelection) {
                    case 25: {
                        if (GameCanvas.debugLevel != -1) {
                            GameCanvas.currentLevel = GameCanvas.debugLevel;
                            GameCanvas.debugLevel = -1;
                        }
                        loadChunk(GameCanvas.currentLevel);
                        parseRecords();
                        break;
                    }
                    case 30: {
                        GameCanvas.typeImages[21] = Image.createImage("/tf");
                        npcImages[0] = Image.createImage("/npc1");
                        // Resulting slots: 0 and 1 hold npc1 and npc2, 3 and 4 hold npc3 and npc4,
                        // and 7 holds npc5. Slots 2, 5 and 6 are left as they were.
                        for (int index = 0; index < 8; ++index) {
                            if (index == 0 || index == 1) {
                                npcImages[index] = Image.createImage("/npc" + (index + 1));
                            }
                            else if (index == 3 || index == 4) {
                                npcImages[index] = Image.createImage("/npc" + index);
                            }
                            else if (index == 7) {
                                npcImages[index] = Image.createImage("/npc5");
                            }
                        }
                        break;
                    }
                    case 35: {
                        // One image object is shared by slots 11 to 14.
                        final Image image = Image.createImage("/fh_1");
                        typeImages[11] = image;
                        typeImages[12] = image;
                        typeImages[13] = image;
                        typeImages[14] = image;
                        typeImages[28] = Image.createImage("/d_c");
                        typeImages[29] = Image.createImage("/cl");
                        break;
                    }
                    case 65: {
                        typeImages[17] = Image.createImage("/b_1");
                        typeImages[18] = Image.createImage("/b_2");
                        // Slots 19 and 20 alias 17 and 18 rather than holding copies.
                        typeImages[19] = typeImages[17];
                        typeImages[20] = typeImages[18];
                        break;
                    }
                    case 70: {
                        typeImages[23] = Image.createImage("/sw");
                        break;
                    }
                    case 20: {
                        typeImages[4] = Image.createImage("/wp");
                        break;
                    }
                    case 75: {
                        typeImages[31] = Image.createImage("/e_s1");
                        typeImages[32] = Image.createImage("/e_s2");
                        typeImages[16] = Image.createImage("/tw");
                        typeImages[34] = Image.createImage("/it");
                        typeImages[36] = Image.createImage("/np");
                        GameCanvas.sprites[34].image = GameCanvas.typeImages[34];
                        break;
                    }
                    case 85: {
                        typeImages[22] = Image.createImage("/ef");
                        break;
                    }
                    case 50: {
                        Sprite.stepCounter = 0;
                        if (currentLevel == 0) {
                            backImage = Image.createImage("/smsP");
                        }
                        break;
                    }
                    case 80: {
                        GameCanvas.typeImages[35] = Image.createImage("/ht");
                        GameCanvas.sprites[35].image = GameCanvas.typeImages[35];
                        break;
                    }
                    case 95: {
                        // The effect sprite must point at slot 22, filled at step 85, before the
                        // level is built.
                        Effects.effectSprite = GameCanvas.sprites[22];
                        Effects.effectSprite.image = GameCanvas.typeImages[22];
                        loadLevel(currentLevel);
                        initLevel();
                        gcAndWait();
                        break;
                    }
                    case 40: {
                        switch (GameCanvas.currentLevel) {
                            // Scenes outside 0 to 7 keep the previous tile sheets and clear
                            // colour.
                            case 7: {
                                GameCanvas.tilesetImages[0] = Image.createImage("/s91");
                                GameCanvas.tilesetImages[1] = Image.createImage("/s92");
                                break;
                            }
                            case 6: {
                                GameCanvas.tilesetImages[0] = Image.createImage("/s31");
                                GameCanvas.tilesetImages[1] = Image.createImage("/s32");
                                break;
                            }
                            case 5: {
                                GameCanvas.tilesetImages[0] = Image.createImage("/s21");
                                GameCanvas.tilesetImages[1] = Image.createImage("/s22");
                                break;
                            }
                            case 4: {
                                GameCanvas.tilesetImages[0] = Image.createImage("/s31");
                                GameCanvas.tilesetImages[1] = Image.createImage("/s32");
                                break;
                            }
                            case 3: {
                                GameCanvas.tilesetImages[0] = Image.createImage("/s21");
                                GameCanvas.tilesetImages[1] = Image.createImage("/s22");
                                break;
                            }
                            case 2: {
                                GameCanvas.tilesetImages[0] = Image.createImage("/s61");
                                GameCanvas.tilesetImages[1] = Image.createImage("/s62");
                                break;
                            }
                            case 1: {
                                GameCanvas.tilesetImages[0] = Image.createImage("/s_h");
                                GameCanvas.tilesetImages[1] = Image.createImage("/s32");
                                break;
                            }
                            case 0: {
                                GameCanvas.tilesetImages[0] = Image.createImage("/s91");
                                GameCanvas.tilesetImages[1] = Image.createImage("/s92");
                                break;
                            }
                        }
                        switch (GameCanvas.currentLevel) {
                            case 0: {
                                GameCanvas.mapFillColor = 4670609;
                                break;
                            }
                            case 1: {
                                GameCanvas.mapFillColor = 48377;
                                break;
                            }
                            case 2: {
                                GameCanvas.mapFillColor = 4936288;
                                break;
                            }
                            case 3: {
                                GameCanvas.mapFillColor = 4670609;
                                break;
                            }
                            case 4: {
                                GameCanvas.mapFillColor = 48377;
                                break;
                            }
                            case 5: {
                                GameCanvas.mapFillColor = 6592452;
                                break;
                            }
                            case 6: {
                                GameCanvas.mapFillColor = 16754827;
                                break;
                            }
                            case 7: {
                                GameCanvas.mapFillColor = 15842716;
                                break;
                            }
                        }
                        break;
                    }
                    case 55: {
                        GameCanvas.typeImages[9] = Image.createImage("/sks");
                        GameCanvas.typeImages[15] = Image.createImage("/bd");
                        break;
                    }
                    case 60: {
                        if (GameCanvas.gameOverImage == null) {
                            GameCanvas.gameOverImage = Image.createImage("/go");
                        }
                        GameCanvas.typeImages[27] = Image.createImage("/vs");
                        GameCanvas.typeImages[24] = Image.createImage("/ca");
                        GameCanvas.typeImages[25] = Image.createImage("/f_p");
                        GameCanvas.typeImages[26] = Image.createImage("/l_p");
                        GameCanvas.typeImages[30] = Image.createImage("/s_p");
                        break;
                    }
                    case 10: {
                        resetLevel();
                        clearImages();
                        break;
                    }
                    case 90: {
                        flushLayers(4640);
                        break;
                    }
                }
            }
            catch (Exception ex) {
                ErrorLog.log(ex);
            }
        }
        catch (Exception ex) {
            ErrorLog.log(ex);
        }
        GameCanvas.menuSelection += 5;
        if (GameCanvas.menuSelection > 100) {
            // A fresh state, with mapWidth, levelScore and currentLevel all 0, goes to screen 250,
            // which sets levelScore to 1. Any other state goes to 15.
            if (Actor2.mapWidth == 0 && GameCanvas.levelScore == 0 && GameCanvas.currentLevel == 0) {
                setScreen(250);
            }
            else {
                setScreen(15);
            }
            initStats();
            GameCanvas.sprites[34].fadeImages = GameCanvas.actors[34];
            GameCanvas.isTutorial = true;
            GameCanvas.panelOpen = true;
        }
    }

    /**
     * Same completion rule as loadAssetsForState, but isTutorial is left unchanged.
     */
    private static void loadSceneAssets() throws Exception {
        // Only steps 35 and 45 go on to load the level layout.
        levelStep: {
            switch (menuSelection) {
                case 10: {
                    resetLevel();
                    clearImages();
                    break levelStep;
                }
                case 25: {
                    if (GameCanvas.debugLevel != -1) {
                        GameCanvas.currentLevel = GameCanvas.debugLevel;
                        GameCanvas.debugLevel = -1;
                    }
                    loadChunk(GameCanvas.currentLevel);
                    parseRecords();
                    break levelStep;
                }
                case 45: {
                    // A plain break leaves only the switch and so reaches loadLevel; the labelled
                    // breaks skip it.
                    break;
                }
                case 35: {
                    switch (GameCanvas.currentLevel) {
                        case 7: {
                            GameCanvas.tilesetImages[0] = Image.createImage("/s91");
                            GameCanvas.tilesetImages[1] = Image.createImage("/s92");
                            break;
                        }
                        case 6: {
                            GameCanvas.tilesetImages[0] = Image.createImage("/s31");
                            GameCanvas.tilesetImages[1] = Image.createImage("/s32");
                            break;
                        }
                        case 5: {
                            GameCanvas.tilesetImages[0] = Image.createImage("/s21");
                            GameCanvas.tilesetImages[1] = Image.createImage("/s22");
                            break;
                        }
                        case 4: {
                            GameCanvas.tilesetImages[0] = Image.createImage("/s31");
                            GameCanvas.tilesetImages[1] = Image.createImage("/s32");
                            break;
                        }
                        case 3: {
                            GameCanvas.tilesetImages[0] = Image.createImage("/s21");
                            GameCanvas.tilesetImages[1] = Image.createImage("/s22");
                            break;
                        }
                        case 2: {
                            GameCanvas.tilesetImages[0] = Image.createImage("/s61");
                            GameCanvas.tilesetImages[1] = Image.createImage("/s62");
                            break;
                        }
                        case 1: {
                            GameCanvas.tilesetImages[0] = Image.createImage("/s_h");
                            GameCanvas.tilesetImages[1] = Image.createImage("/s32");
                            break;
                        }
                        case 0: {
                            GameCanvas.tilesetImages[0] = Image.createImage("/s91");
                            GameCanvas.tilesetImages[1] = Image.createImage("/s92");
                            break;
                        }
                    }
                    break;
                }
                case 55: {
                    initLevel();
                    break levelStep;
                }
                case 65: {
                    switch (GameCanvas.currentLevel) {
                        case 0: {
                            GameCanvas.mapFillColor = 4670609;
                            break;
                        }
                        case 1: {
                            GameCanvas.mapFillColor = 48377;
                            break;
                        }
                        case 2: {
                            GameCanvas.mapFillColor = 4936288;
                            break;
                        }
                        case 3: {
                            GameCanvas.mapFillColor = 4670609;
                            break;
                        }
                        case 4: {
                            GameCanvas.mapFillColor = 48377;
                            break;
                        }
                        case 5: {
                            GameCanvas.mapFillColor = 6592452;
                            break;
                        }
                        case 6: {
                            GameCanvas.mapFillColor = 16754827;
                            break;
                        }
                        case 7: {
                            GameCanvas.mapFillColor = 15842716;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break levelStep;
                }
                default: {
                    break levelStep;
                }
            }
            loadLevel(GameCanvas.currentLevel);
        }
        GameCanvas.menuSelection += 5;
        if (GameCanvas.menuSelection > 100) {
            if (Actor2.mapWidth == 0 && GameCanvas.levelScore == 0 && GameCanvas.currentLevel == 0) {
                setScreen(250);
            }
            else {
                setScreen(15);
            }
            initStats();
            GameCanvas.sprites[34].fadeImages = GameCanvas.actors[34];
            GameCanvas.panelOpen = true;
        }
    }

    /**
     * Steps of 20: calls at 0, 20, ..., 100, six in all. Passing 100 moves to screen 16.
     */
    private static void loadBmAssets() throws Exception {
        try {
            switch (GameCanvas.menuSelection) {
                case 40: {
                    GameCanvas.typeImages[37] = Image.createImage("/bmg");
                    GameCanvas.sprites[37].image = GameCanvas.typeImages[37];
                    flushLayers(100);
                    break;
                }
                case 20: {
                    Actor2.partner = new Actor2();
                    // The partner is linked to sprite 37 at step 20, but that sprite only receives
                    // its image at step 40.
                    Actor2.partner.sprite = GameCanvas.sprites[37];
                    if (GameCanvas.levelMapImage == null) {
                        GameCanvas.levelMapImage = Image.createImage("/bm");
                    }
                    break;
                }
                case 0: {
                    GameCanvas.letterboxShown = false;
                    Actor2.chargeTicks = 0;
                    resetLevel();
                    gcAndWait();
                    break;
                }
            }
        }
        catch (Exception ex) {
            ErrorLog.log(ex);
        }
        GameCanvas.menuSelection += 20;
        if (GameCanvas.menuSelection > 100) {
            setScreen(16);
        }
    }

    /**
     * Steps of 10, eleven calls in all. Sprite data loaded at step 30 must exist before step 40
     * uses sprites[1].
     */
    private static void loadMenuAssets() throws Exception {
        try {
            switch (GameCanvas.menuSelection) {
                case 10: {
                    resetLevel();
                    break;
                }
                case 40: {
                    GameCanvas.backImage2 = GameCanvas.buttonImage;
                    GameCanvas.bannerImage = Image.createImage("/zm");
                    GameCanvas.zoomImage = Image.createImage("/xz");
                    GameCanvas.backImage2 = Image.createImage("/xzl");
                    // backgroundPanel2 comes from loadSpriteSheet. If it is null, this step throws,
                    // the error is logged, and the counter still advances.
                    if (GameCanvas.backgroundPanel2.image != null) {
                        GameCanvas.typeImages[1] = GameCanvas.backgroundPanel2.image;
                    }
                    else {
                        GameCanvas.typeImages[1] = Image.createImage("/mk");
                    }
                    GameCanvas.sprites[1].image = GameCanvas.typeImages[1];
                    break;
                }
                case 30: {
                    if (GameCanvas.sprites == null) {
                        loadSpriteData();
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            ErrorLog.log(ex);
        }
        GameCanvas.menuSelection += 10;
        if (GameCanvas.menuSelection > 100) {
            // previousScreen here is the screen that was left to enter the current one.
            if (GameCanvas.previousScreen == 1) {
                setScreen(2);
            }
            else {
                setScreen(3);
            }
        }
    }

    /**
     * sprites and actors must each hold at least resourceCount entries. Only indices where both
     * are present are reset.
     */
    private static void flushLayers(final int frames) {
        for (int index = 0; index < GameCanvas.resourceCount; ++index) {
            if (GameCanvas.sprites[index] != null && GameCanvas.actors[index] != null) {
                GameCanvas.actors[index].setState(0);
            }
        }
        Actor.updateAll(0, frames);
    }

    /**
     * "/a" layout: a count, then count entries of 9 bytes each (one byte plus one long, as
     * loadSpriteData reads them). Each sprite record follows, preceded by its 2-byte length.
     */
    private static void loadSpriteSheet() {
        try {
            GameCanvas.resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
            GameCanvas.resourceCount = GameCanvas.resourceStream.readUnsignedShort();
            GameCanvas.resourceStream.skip(GameCanvas.resourceCount * 9);
            // The first record is skipped by its stored length. backgroundPanel2, uiSprite
            // and fontSprite are therefore records 1, 2 and 3, and backgroundPanel2 matches
            // index 1 of sprites.
            final int skipLen = GameCanvas.resourceStream.readUnsignedShort();
            GameCanvas.resourceStream.skip(skipLen);
            GameCanvas.resourceStream.readUnsignedShort();
            Sprite loaderSprite;
            (loaderSprite = new Sprite()).readFrom(GameCanvas.resourceStream);
            backgroundPanel2 = loaderSprite;
            GameCanvas.backgroundPanel2.image = Image.createImage("/mk");
            final Sprite panelSprite = new Sprite();
            GameCanvas.resourceStream.readUnsignedShort();
            panelSprite.readFrom(GameCanvas.resourceStream);
            uiSprite = panelSprite;
            GameCanvas.uiSprite.image = Image.createImage("/if");
            final Sprite charSprite = new Sprite();
            GameCanvas.resourceStream.readUnsignedShort();
            charSprite.readFrom(GameCanvas.resourceStream);
            fontSprite = charSprite;
            GameCanvas.fontSprite.image = Image.createImage("/ft");
            loadingImage = Image.createImage("/smsF");
            GameCanvas.resourceStream.close();
            GameCanvas.resourceStream = null;
        }
        catch (Exception ex) {
            ErrorLog.log(ex);
        }
    }

    private static void loadSpriteData() throws Exception {
        GameCanvas.resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
        GameCanvas.resourceCount = GameCanvas.resourceStream.readUnsignedShort();
        // These arrays are created once and keep the size from the first count read. mapBytes,
        // stamps, sprites and spriteIds are rebuilt on every call.
        if (GameCanvas.typeImages == null) {
            GameCanvas.typeImages = new Image[GameCanvas.resourceCount];
            GameCanvas.actors = new Actor[GameCanvas.resourceCount];
        }
        Sprite.typeFlags = GameCanvas.mapBytes = new byte[GameCanvas.resourceCount];
        Sprite.stamps = new long[GameCanvas.resourceCount];
        for (int index = 0; index < GameCanvas.resourceCount; ++index) {
            GameCanvas.mapBytes[index] = GameCanvas.resourceStream.readByte();
            Sprite.stamps[index] = GameCanvas.resourceStream.readLong();
        }
        GameCanvas.sprites = new Sprite[GameCanvas.resourceCount];
        Sprite.spriteIds = new int[GameCanvas.resourceCount];
        for (int index = 0; index < GameCanvas.resourceCount; ++index) {
            GameCanvas.resourceStream.readUnsignedShort();
            final Sprite loaderSprite = new Sprite();
            GameCanvas.sprites[index] = loaderSprite;
            loaderSprite.readFrom(GameCanvas.resourceStream);
            Sprite.spriteIds[index] = loaderSprite.spriteCode;
        }
        GameCanvas.resourceStream.close();
        GameCanvas.resourceStream = null;
    }

    /**
     * The level file is "/l" plus the number, e.g. "/l3". Layout: one count byte, then per chunk a
     * 2-byte width, a 2-byte height, two further bytes, and width*height tile bytes. The total is
     * 1 + the sum of (6 + w*h) over all chunks.
     */
    private static void loadLevel(final int level) throws Exception {
        final DataInputStream stream = openResource(new StringBuffer().append("/l").append(level).toString(), 0);
        final byte[] data = new byte[getChunkSize(0)];
        stream.readFully(data, 0, data.length);
        stream.close();
        System.gc();
        int offset = 0;
        // The count byte is signed, so a stored value above 127 becomes negative and the array
        // allocations throw.
        GameCanvas.layerCount = data[offset++];
        GameCanvas.layerTiles = new byte[GameCanvas.layerCount][];
        GameCanvas.layerWidths = new int[GameCanvas.layerCount];
        GameCanvas.layerHeights = new int[GameCanvas.layerCount];
        GameCanvas.layerPixelWidths = new int[GameCanvas.layerCount];
        GameCanvas.layerPixelHeights = new int[GameCanvas.layerCount];
        for (int layer = 0; layer < GameCanvas.layerCount; ++layer) {
            GameCanvas.layerWidths[layer] = readShortAt(data, offset);
            offset += 2;
            GameCanvas.layerHeights[layer] = readShortAt(data, offset);
            offset += 2;
            // Each tile spans 16 pixels: 20 by 15 tiles gives 320 by 240 pixels.
            GameCanvas.layerPixelWidths[layer] = GameCanvas.layerWidths[layer] * 16;
            GameCanvas.layerPixelHeights[layer] = GameCanvas.layerHeights[layer] * 16;
            // skip two header bytes
            ++offset;
            ++offset;
            GameCanvas.layerTiles[layer] = new byte[GameCanvas.layerWidths[layer] * GameCanvas.layerHeights[layer]];
            copyBytes(data, offset, GameCanvas.layerTiles[layer]);
            offset += GameCanvas.layerTiles[layer].length;
        }
        System.gc();
    }

    /**
     * Fixed pool of 60 slots with parallel arrays. Every entity is created up front, so no slot is
     * ever null.
     */
    private static void initObjects() {
        GameCanvas.actorPool = new Actor2[60];
        GameCanvas.nextShell = new short[60];
        GameCanvas.prevShell = new short[60];
        GameCanvas.drawNext = new short[60];
        GameCanvas.tempIds = new int[60];
        for (int index = 0; index < 60; ++index) {
            GameCanvas.actorPool[index] = new Actor2();
        }
    }
    static int idleTicks;

    /**
     * Call this before clearing bufferGraphics-dependent state. The sprite caches of kinds 1 and 2
     * are kept, and every other cache is dropped.
     */
    private static void resetActorPool() {
        activeShellCount = 0;
        int i = 0;
        while (i < 60) {
            nextShell[i] = (short)(i + 1);
            prevShell[i] = (short)(i - 1);
            actorPool[i].slot = -1;
            if (actorPool[i].sprite != null && (actorPool[i].sprite.image != null || actorPool[i].sprite.fadeImages != null) &&
                actorPool[i].type != 1 && actorPool[i].type != 2) {
                actorPool[i].sprite.image = null;
                actorPool[i].sprite.fadeImages = null;
            }
            actorPool[i].reset();
            // temporary ids are negative; their low 6 bits give the shell index
            tempIds[i] = -i - 64;
            actorPool[i].child = null;
            i++;
        }

        // The loop links 0..59 in order. Only the two ends need fixing here, so no index points
        // outside the pool.
        prevShell[0] = -1;
        nextShell[59] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Returns null when the pool is full, when claimSlot refuses, or when a non-negative id
     * already owns a shell and forceSlot is false. forceSlot skips only that last check. A
     * negative actorId takes the shell's temporary id from tempIds.
     */
    static Actor2 activateActor(int actorId, boolean forceSlot) {
        short shellId = (short)freeHead;
        if (shellId < 0) {
            return null;
        }

        boolean activate = true;
        if (actorId >= 0 && !forceSlot && shellOfActor[actorId] >= 0) {
            activate = false;
        }

        // The shell is moved from the free head to the active head. onActivated runs only for
        // non-negative ids.
        if (activate && actorPool[shellId].claimSlot(shellId, actorId)) {
            if (actorId >= 0) {
                shellOfActor[actorId] = shellId;
            } else {
                actorId = actorPool[shellId].recordId = tempIds[shellId];
            }

            freeHead = nextShell[shellId];
            if (freeHead >= 0) {
                prevShell[freeHead] = -1;
            }

            nextShell[shellId] = (short)activeHead;
            if (activeHead >= 0) {
                prevShell[activeHead] = shellId;
            }

            activeHead = shellId;
            activeShellCount++;

            String message = " ++ _active_actors_count " + activeShellCount + " : actorID = " + actorId + " : shellID = "
                + shellId + ", pos = (" + (actorPool[shellId].posX >> 8) + ", " + (actorPool[shellId].posY >> 8)
                + ")" + ", animationID(actionID) =  "
                + (actorId < 0 ? "unknown now" : (actorPool[shellId].type + "(" + actorPool[shellId].currentAnim + ")"));
            ErrorLog.debug(message);
            if (actorId >= 0) {
                actorPool[shellId].initByType();
            }
            return actorPool[shellId];
        }
        return null;
    }

    /**
     * Returns null and changes nothing when release() refuses. Otherwise the shell is unlinked
     * from wherever it sits in the active list and pushed on the free head.
     */
    static Actor2 deactivateActor(int shellId) {
        int actorId;
        if (actorPool[shellId].release()) {
            actorId = actorPool[shellId].recordId;
            if (actorId >= 0) {
                shellOfActor[actorId] = -1;
            } else {
                // This bumps the temporary id's generation, so ids handed out earlier no longer
                // match. For shell 5, the id -69 becomes -133; (-(-133)) & 63 is still 5, but
                // actorSlot now rejects -69.
                tempIds[shellId] = tempIds[shellId] - 64;
            }

            if (prevShell[shellId] >= 0) {
                nextShell[prevShell[shellId]] = nextShell[shellId];
            } else {
                activeHead = nextShell[shellId];
            }

            if (nextShell[shellId] >= 0) {
                prevShell[nextShell[shellId]] = prevShell[shellId];
            }

            prevShell[shellId] = -1;
            nextShell[shellId] = (short)freeHead;
            if (freeHead >= 0) {
                prevShell[freeHead] = (short)shellId;
            }

            freeHead = shellId;
            activeShellCount--;

            String message = " -- _active_actors_count " + activeShellCount + " : actorID = " + actorId + " : shellID = "
                + shellId + ", pos = (" + (actorPool[shellId].posX >> 8) + ", " + (actorPool[shellId].posY >> 8)
                + ")" + ", animationID(actionID) = " + actorPool[shellId].type + "("
                + actorPool[shellId].currentAnim + ")";
            ErrorLog.debug(message);
            return actorPool[shellId];
        }
        return null;
    }

    /**
     * Returns -1 for a non-negative id that has no shell and for a stale temporary id. The compare
     * against tempIds is what detects staleness.
     */
    static int actorSlot(int actorId) {
        if (actorId >= 0) {
            return shellOfActor[actorId];
        }
        int shellId = (-actorId) & 63;
        return actorId == tempIds[shellId] ? shellId : -1;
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
        return actorPool[slot];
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
        bufferDirectGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
    }

    /**
     * Only the cell columns and rows newly exposed since the last call are redrawn, unless
     * mapLoaded forces a full redraw. Columns are handled first over the new row range, then
     * rows over the new column range, so a diagonal move also fills the corner.
     */
    private static void updateViewCells(int originX, int originY) {
        boolean force = mapLoaded;
        mapLoaded = false;
        int left = originX / 16;
        int right = left + 11;
        int top = originY / 16;
        int bottom = top + 13;

        if (force) {
            redrawCells(left, top, right, bottom);
            drawnLeft = left;
            drawnTop = top;
            drawnRight = right;
            drawnBottom = bottom;
        }

        if (drawnLeft != left || drawnRight != right) {
            int firstCol;
            int lastCol;
            if (drawnLeft < left) {
                firstCol = drawnRight + 1;
                lastCol = right;
            } else {
                firstCol = left;
                lastCol = drawnLeft - 1;
            }
            redrawCells(firstCol, top, lastCol, bottom);
            drawnLeft = left;
            drawnRight = right;
        }

        if (drawnTop != top || drawnBottom != bottom) {
            int firstRow;
            int lastRow;
            if (drawnTop < top) {
                firstRow = drawnBottom + 1;
                lastRow = bottom;
            } else {
                firstRow = top;
                lastRow = drawnTop - 1;
            }
            redrawCells(left, firstRow, right, lastRow);
            drawnTop = top;
            drawnBottom = bottom;
        }
    }

    private static void drawScrollingBackground(Graphics g, int scrollX, int scrollY) {
        if (!mapDirty) {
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
        g.drawImage(bufferImage, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Cell ranges are clamped to layer 0. Every other drawn layer is indexed with its own width,
     * so it must be at least as large as layer 0. Buffer positions wrap modulo the buffer size.
     */
    private static void redrawCells(int left, int top, int right, int bottom) {
        int bufferCellY = 0;
        int bufferCellX = 0;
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

        bufferCellY = (top * 16) % bufferHeight;

        bufferGraphics.setColor(mapFillColor);
        int row = top;
        while (row <= bottom) {
            bufferCellX = (left * 16) % bufferWidth;
            int col = left;
            while (col <= right) {
                bufferGraphics.setClip(bufferCellX, bufferCellY, 16, 16);
                bufferGraphics.fillRect(bufferCellX, bufferCellY, 16, 16);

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
                    int srcY = (tileId / sheetColumns[layerId]) * 16;
                    int srcX = (tileId % sheetColumns[layerId]) * 16;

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
                                bufferGraphics.setClip(bufferCellX, bufferCellY, 16, 16);
                                bufferGraphics.drawImage(tilesetImages[layerId], bufferCellX - srcX, bufferCellY - srcY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                drawRotatedImage(
                                    tilesetImages[layerId],
                                    srcX,
                                    srcY,
                                    16,
                                    16,
                                    flipMode,
                                    bufferCellX,
                                    bufferCellY,
                                    Graphics.TOP | Graphics.LEFT,
                                    bufferGraphics,
                                    bufferDirectGraphics
                                );
                            }
                        } catch (Exception ex) {
                            ErrorLog.log(ex);
                        }
                    }
                }

                bufferCellX += 16;
                if (bufferCellX >= bufferWidth) {
                    bufferCellX -= bufferWidth;
                }
                col++;
            }

            bufferCellY += 16;
            if (bufferCellY >= bufferHeight) {
                bufferCellY -= bufferHeight;
            }
            row++;
        }
    }

    private static void resetScroll() {
        minCenterY = 0;
        maxCenterY = Integer.MAX_VALUE;
        minCenterX = 0;
        maxCenterX = Integer.MAX_VALUE;
        overrideX = 0;
        overrideY = 0;
        overrideTargetX = -1;
        overrideTargetY = -1;
        clearLock();
    }

    private static void clearLock() {
        lockMinX = -1;
        lockMaxX = -1;
    }

    /**
     * smooth=true takes the averaged path, and false snaps straight to the target.
     * Fixed camera coordinates apply to one call only, because they are cleared near the end.
     */
    static void updateCamera(boolean smooth) {
        if (autoScroll) {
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

        if (!sceneActive && !fadeOutActive) {
            if (cameraLocked) {
                targetX = viewCenterX;
                targetY = viewCenterY;
            } else {
                if (eventParam == 0 && eventY >= 0 && !autoScroll) {
                    eventCount += eventX;
                    eventY--;
                }
                targetX = overrideX < 0 ? overrideTargetX
                    : (Actor2.player.posX >> 8) + Actor2.cameraOffsetX + eventCount;
                targetY = overrideY < 0 ? overrideTargetY
                    : (Actor2.player.posY >> 8) + Actor2.cameraOffsetY + eventTarget;
            }
        } else {
            targetX = overrideX < 0 ? overrideTargetX
                : (focusActor.posX >> 8) + Actor2.cameraOffsetX;
            targetY = overrideY < 0 ? overrideTargetY
                : (focusActor.posY >> 8) + Actor2.cameraOffsetY;
        }

        // The target is placed 88 pixels (half the width) from the left edge and 160 pixels from
        // the top, then clamped to the layer 0 size.
        targetX -= 88;
        if (targetX <= 0) {
            targetX = 0;
        }

        if ((targetX += eventParam) >= layerPixelWidths[0] - 176) {
            targetX = layerWidths[0] * 16 - 176;
            atRightLimit = true;
        } else {
            atRightLimit = false;
        }

        targetY -= 160;
        if (targetY <= 0) {
            targetY = 0;
        }

        if ((targetY += eventTarget) >= layerPixelHeights[0] - 208) {
            targetY = layerHeights[0] * 16 - 208;
        }

        if (!sceneActive || focusActor != null && focusActor.currentAnim != 6) {
            // Non-null cameraLimits act as walls: 2 is right, 0 is left, 3 is bottom, 1 is top. They are
            // skipped in cinematic mode unless the target's currentAnim is not 6.
            if (Actor2.cameraLimits[2] != null && targetX >= (Actor2.cameraLimits[2].posX >> 8) - 176) {
                targetX = (Actor2.cameraLimits[2].posX >> 8) - 176;
                atRightLimit = true;
            }
            if (Actor2.cameraLimits[0] != null && targetX <= Actor2.cameraLimits[0].posX >> 8) {
                targetX = Actor2.cameraLimits[0].posX >> 8;
            }
            if (Actor2.cameraLimits[3] != null && targetY >= (Actor2.cameraLimits[3].posY >> 8) - 208) {
                targetY = (Actor2.cameraLimits[3].posY >> 8) - 208;
            }
            if (Actor2.cameraLimits[1] != null && targetY <= Actor2.cameraLimits[1].posY >> 8) {
                targetY = Actor2.cameraLimits[1].posY >> 8;
            }
        }

        if (sceneActive) {
            cameraX = targetX;
            cameraY = targetY;
        } else if (smooth) {
            // The old velocity is averaged in. For example, a 100-pixel gap from rest moves 25
            // pixels, and the next frame gives (75 + 25) / 4 = 25 again. Only x is capped, at 30
            // per frame.
            cameraVelX = targetX - cameraX + cameraVelX;
            cameraVelY = targetY - cameraY + cameraVelY;
            cameraVelX /= 4;
            cameraVelY /= 4;

            if (!sceneActive) {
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

            if (!autoScroll) {
                cameraX += cameraVelX;
            }
            cameraY += cameraVelY;
        } else {
            if (!autoScroll) {
                cameraX = targetX;
            }
            cameraY = targetY;
            cameraVelX = 0;
            cameraVelY = 0;
        }

        // Auto-scroll advances 3 pixels per frame until the level's right end or autoScrollEndX.
        // On stopping, it stores cameraX in scrollFloorX, which then serves as a floor for cameraX.
        if (autoScroll) {
            if (cameraX + 176 < layerWidths[0] * 16 - 1) {
                if (autoScrollEndX != 0) {
                    if (cameraX + 176 < autoScrollEndX) {
                        cameraX += 3;
                    } else {
                        autoScroll = false;
                        scrollFloorX = cameraX;
                    }
                } else {
                    cameraX += 3;
                }
            } else {
                autoScroll = false;
                scrollFloorX = cameraX;
            }
        }

        // The min and max scroll limits clamp the view centre once and are then reset, so they
        // must be set again to hold.
        if (cameraY + 104 < minCenterY) {
            cameraY = minCenterY - 104;
            minCenterY = 0;
        }

        if (cameraY + 104 > maxCenterY) {
            cameraY = maxCenterY - 104;
            maxCenterY = Integer.MAX_VALUE;
        }

        if (cameraX + 88 < minCenterX) {
            cameraX = minCenterX - 88;
            minCenterX = 0;
        }

        if (cameraX + 88 > maxCenterX) {
            cameraX = maxCenterX - 88;
            maxCenterX = Integer.MAX_VALUE;
        }

        if (shaking) {
            // The offset is still applied on the frame when shaking turns false. A shakeFramesLeft
            // value of 3 therefore moves the view on 4 frames.
            shaking = --shakeFramesLeft >= 0;
            quakeStrength = -quakeStrength;
            cameraY += quakeStrength;
        }

        if (lockMinX != -1 && lockMaxX != -1) {
            if (cameraX <= lockMinX) {
                cameraX = lockMinX;
            }
            // Crossing lockMaxX reverts cameraX to the previous frame's value rather than
            // clamping it.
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
        viewCenterX = cameraX + 88;
        viewCenterY = cameraY + 104;
        overrideX = 0;
        overrideY = 0;
        overrideTargetX = -1;
        overrideTargetY = -1;
        // This runs after viewBounds and viewCenterX are written, so those keep this frame's value
        // before the floor is applied.
        if (scrollFloorX != 0 && cameraX <= scrollFloorX) {
            cameraX = scrollFloorX;
        }
    }

    /**
     * A sceneTrack of -1 marks an actor outside the scene. Each scripted actor gets its record
     * index. sceneTime starts at 3 to match the per-step increase in updateWorld.
     */
    private static void startScene() {
        int idx = activeHead;
        while (idx >= 0) {
            actorPool[idx].sceneTrack = -1;
            idx = nextShell[idx];
        }

        sceneStep = 0;
        sceneTime = 0;

        int i = 0;
        while (i < sceneActorCounts[sceneIndex]) {
            short actorId = sceneActorIds[sceneIndex][i];
            Actor2 actor = findActor(actorId);
            actor.sceneTrack = i;
            actor.sceneKeyframe = 0;
            actor.flags = 0;
            if (actor == Actor2.player) {
                Actor2.player.setAction(0);
            }
            actor.advanceAnimation();
            i++;
        }
        sceneStep = 1;
        sceneTime = 3;
        dialogWaiting = true;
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
                byte[] data = sceneKeyframes[sceneIndex][i];
                int frameSize = 8;
                int frameCount = data.length / frameSize;
                int offset = (frameCount - 1) * frameSize;
                // Offsets 3-4 and 5-6 of the last record are combined and shifted into position
                // units.
                Actor2.player.posX = combineBytes(data[offset + 3], data[offset + 3 + 1]) << 8;
                Actor2.player.posY = combineBytes(data[offset + 5], data[offset + 5 + 1]) << 8;
                Actor2.player.attrFlags |= 1;
            }
            actor.sceneTrack = -1;
            i++;
        }

        short shellId = shellOfActor[sceneOwnerId];
        if (actorPool[shellId].health == 0) {
            sceneIndex = -1;
            sceneStep = -1;
            if (shellId >= 0) {
                // The camera target id is read from the pending shell before that shell is
                // released.
                int slot = actorSlot(actorPool[shellId].params[0]);
                deactivateActor(actorPool[shellId].slot);
                if (slot != -1) {
                    focusActor = actorPool[slot];
                }
            }
            sceneOwnerId = -1;
            dialogWaiting = false;
            sceneActive = false;
            messageId = -1;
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
        Actor2.cameraLimits[0] = null;
        Actor2.cameraLimits[1] = null;
        Actor2.cameraLimits[2] = null;
        Actor2.cameraLimits[3] = null;
        Actor2.player = null;
        Actor2.effect = null;
        Actor2.previewActor = null;
        if (cursorImage != null) {
            cursorImage = null;
        }
        Actor2.companion = null;
        Actor2.leader = null;
        Actor2.lastEffect = null;
        Actor2.comboLabel = null;
        levelMapImage = null;
        tilesetImages[0] = null;
        tilesetImages[1] = null;
        if (layerTiles != null) {
            layerTiles = null;
        }
        sceneLengths = null;
        sceneActorCounts = null;
        sceneActorIds = null;
        sceneKeyframes = null;
        sceneIndex = -1;
        sceneStep = -1;
        sceneOwnerId = -1;
        dialogWaiting = false;
        dialogIdle = true;
        vibrateOn = true;
        dialogEntry = -1;
        dialogLastEntry = -1;
        fadeOutActive = false;
        Actor2.bossAlive = false;
        titleFrame = titleDuration;
        cameraMode = -1;
        bufferGraphics.setClip(0, 0, 176, 208);
        gcAndWait();
    }

    private static void clearImages() {
        bannerImage = null;
        buttonImage = null;
        splashImages = null;
        splashImages = new Image[7];
        zoomImage = null;
        backImage2 = null;
    }

    /**
     * The tile sheets must be loaded first. Every slot starts with no shell, and mapLoaded
     * and clearScreenPending make the next update redraw all cells and snap the camera.
     */
    private static void initLevel() {
        mapLoaded = true;

        int i = 0;
        while (i < layerCount) {
            if (i != 2) {
                sheetColumns[i] = tilesetImages[i].getWidth() / 16;
            }
            i++;
        }

        shellOfActor = null;
        shellOfActor = new short[recordCount];
        i = 0;
        while (i < recordCount) {
            shellOfActor[i] = -1;
            i++;
        }

        resetScroll();
        clearScreenPending = true;
        tick = 0;
    }

    private static void updateWorld() {
        int idx = 0;

        // While waitingForKey is set, the whole world waits on the key and no actor moves.
        if (waitingForKey) {
            if (!isKeyPressed(dialogWaitKey)) {
                return;
            }
            waitingForKey = false;
            Actor2.baseTime = 0;
            heldKeys |= dialogWaitKey;
            enqueueKey(heldKeys);
        }

        if (sceneActive || fadeOutActive) {
            if (dialogWaiting && !isKeyPressed(16)) {
                if (!fadeOutActive || !isKeyPressed(1048576)) {
                    resetInput();
                }
            }
        }

        if (!isKeyPressed(1245200) && dialogEntry != -1) {
            resetInput();
        }

        idx = activeHead;
        while (idx >= 0) {
            // The next index is saved first because updateLogic may release this actor, which
            // relinks it onto the free list.
            listCursor = nextShell[idx];
            Actor2 actor = actorPool[idx];

            if (sceneActive && actor.sceneTrack >= 0) {
                actor.advanceAnimation();
            } else if (!(actor.type == 6 && sceneActive) && (actor.drawFlags & 2) == 0) {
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
                        if (actor.type >= 9 && actor.type <= 18 && actor.action != 0 && actor.action != 98 && actor.action != 97 && actor.action != 7) {
                            actor.locked = actor.isOnScreen();
                            if (actor.locked) {
                                // lastSource counts actors that become locked this frame.
                                Actor2.lastSource += 1;
                            }
                        }
                    }

                    if (actor == Actor2.player && (Actor2.player.flags & 64) == 0 || actor.type == 5 || actor == Actor2.companion) {
                        actor.updateLogic();
                    }

                    if (actor.type == 22 && (actor.currentAnim >= 9 && actor.currentAnim <= 10)) {
                        actor.updateLogic();
                    }

                    if (actor.type == 6 && actor.currentAnim != 3) {
                        actor.updateLogic();
                    }

                    if (Actor2.chargeTicks == 3 && (actor.type == 22 && actor.currentAnim == 6 || actor.dying || actor.type == 21)) {
                        actor.updateLogic();
                    }
                } else if (actor == Actor2.player || (actor.type == 22 && actor.currentAnim == 10)) {
                    actor.updateLogic();
                }
            }

            idx = listCursor;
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
                if (sceneStep >= sceneLengths[sceneIndex]) {
                    if (currentLevel == 9 && sceneIndex == 5) {
                        setScreen(250);
                    }
                    endScene();
                }
            }
        }

        idx = 0;
        while (idx < recordCount) {
            int flag = recordFlags[idx];
            int slot = shellOfActor[idx];
            if (slot < 0) {
                // Outside cinematic mode, an empty slot is filled when its rect is on screen or
                // flag 16 is set, unless flag 4 or 1024 is set. In cinematic mode, only
                // messageId is filled. messageId is filled in any mode unless flag 1024 is
                // set.
                if ((sceneActive || (flag & 16) == 0) && (sceneActive || !rectsOverlap(viewBounds, loadRect(idx, Actor2.rectBuffer))) || (flag & 4) != 0 || (flag & 1024) != 0) {
                    if (messageId != idx || (flag & 1024) != 0) {
                        idx++;
                        continue;
                    }
                }
                activateActor(idx, false);
            } else {
                // Shells are released only outside cinematic mode with no pending trigger, and
                // only when the slot is off screen and has none of flags 16, 32 or 2048.
                if (!sceneActive && dialogEntry == -1) {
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
                || Actor2.ridingLift && !sceneActive && !fadeOutActive) {
            screenCleared = false;
        } else if (!screenCleared && !clearScreenPending) {
            updateCamera(true);
        } else {
            updateCamera(false);
            screenCleared = false;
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
                shakeFramesLeft = 3;
            } else {
                shakeFramesLeft = 3;
                shaking = true;
            }
        } else {
            shakeFramesLeft = 1;
            shaking = true;
        }
    }

    static void startFlash() {
        flashing = true;
        flashLeft = 1;
    }

    static void startBlackBackdrop() {
        blackBackdropActive = true;
        blackBackdropFrames = 19;
    }

    private static void drawBackgroundBands() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1186117);
        graphics.fillRect(0, 50, 176, 270);
        graphics.setColor(1976390);
        graphics.fillRect(0, 78, 176, 204);
        graphics.setColor(2372233);
        graphics.fillRect(0, 98, 176, 165);
        graphics.setColor(3096220);
        graphics.fillRect(0, 130, 176, 77);
        graphics.setColor(3490739);
        graphics.fillRect(0, 145, 176, 49);
        graphics.setColor(4344764);
        graphics.fillRect(0, 158, 176, 22);
    }

    private static void clearScreenBlack() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    static void startPulse() {
        pulseActive = true;
        pulseFrames = 22;
    }

    /**
     * From frame 8 up the colour alternates every frame; frames 2 and 3 use the second colour, all
     * others the first.
     */
    private static void drawPulseFrame(int frame) {
        graphics.setClip(0, 0, 176, 208);
        if (frame >= 8) {
            if (frame % 2 == 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(15264096);
            }
        } else if (frame < 4 && frame >= 2) {
            graphics.setColor(15264096);
        } else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(0, 0, 176, 208);
    }

    private static void resetClip(int unused) {
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * chargeTicks 4 is the value the paint loop uses to draw the burst ring, for 20 frames.
     */
    static void startBurst() {
        Actor2.player.setAction(32);
        Actor2.chargeTicks = 4;
        burstActive = true;
        burstFrames = 20;
        if (shaking) {
            shaking = false;
        }
    }

    /**
     * 13 arcs of 15 degrees spaced 28 apart turn 5 degrees per frame. They are centred on the
     * player's x and on the middle of bounds, 10 pixels up.
     */
    private static void drawBurstRing(int frame) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(11877120);
        graphics.fillRect(0, 0, 176, 208);
        if (Actor2.player.currentAnim == 23 && Actor2.player.age > 2 && !Actor2.player.animDone) {
            graphics.setColor(13594368);
            for (int i = 0; i < 13; i++) {
                graphics.fillArc((Actor2.player.posX >> 8) - cameraX - 208,
                        (Actor2.bounds[3] + Actor2.bounds[1] >> 1) - cameraY - 208 - 10, 416, 416, i * 28 + frame * 5, 15);
            }
        }
    }

    private static void showHud() {
        effectActive = true;
    }

    private static void enterDeathScreen(int age) {
        if (age > 15) {
            setScreen(260);
            Actor2.lastEffect = Actor2.spawn(22, 13, 22528, 56832, true);
        }
    }

    private static void startProgressBar() {
        spellActive = true;
        if (!chargeActive) {
            chargeActive = !chargeActive;
        }
        effectTicks = 20;
    }

    /**
     * progressBarWidth keeps growing across calls, by up to 8 per digit, until it reaches 50 + 8 per
     * digit. For 123 the cap is 74; from 0 it goes 24, 48, 72, 80. A value of 0 or less leaves
     * progressBarWidth unchanged.
     */
    static int computeBarWidth(int value) {
        startProgressBar();
        if (value <= 0) {
            return 0;
        }
        String text = new StringBuffer().append("").append(value).toString();
        for (int i = 1; i <= text.length(); i++) {
            if (progressBarWidth < 50 + text.length() * 8) {
                progressBarWidth += 8;
            }
        }
        return progressBarWidth;
    }

    /**
     * Steps 1 and 2 fill that many thirds, so width 100 gives 33 and 66. Step 3 uses the full
     * width so rounding leaves no gap.
     */
    private static void drawProgressBar(int step) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(3482168);
        int barEnd;
        if (step == 3) {
            graphics.fillRect(0, 50, progressBarWidth + 1, 3);
            barEnd = progressBarWidth;
        } else {
            graphics.fillRect(0, 50, step * (progressBarWidth / 3) + 1, 3);
            barEnd = step * (progressBarWidth / 3);
        }
        for (int k = 0; k < 9; k++) {
            if (k == 0) {
                graphics.fillRect(barEnd - 1, 43 + k, 10 - k, 1);
            } else {
                graphics.fillRect(barEnd - 1, 43 + k, 11 - k, 1);
            }
        }
        graphics.setColor(8080571);
        if (step == 3) {
            graphics.fillRect(0, 42, progressBarWidth, 9);
        } else {
            graphics.fillRect(0, 42, step * (progressBarWidth / 3), 9);
        }
        for (int k = 0; k < 9; k++) {
            graphics.fillRect(barEnd, 42 + k, 8 - k, 1);
        }
    }

    static void setOverlay(boolean inFade) {
        letterboxShown = true;
        letterboxClosing = inFade;
        if (letterboxClosing) {
            letterboxAlpha = 64;
        } else {
            letterboxAlpha = 0;
        }
    }

    private static void drawLetterbox(int bar) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, bar);
        graphics.fillRect(0, 208 - bar, 176, bar);
    }

    private static void paintScene(Graphics graphics) {
        drawScrollingBackground(graphics, cameraX, cameraY);
        if ((sceneActive || fadeOutActive) && effectTimer <= fadeTarget) {
            updateTransition(effectTimer, fadeTarget, menuSelection, true);
        }
        // insert every entity with a non-negative key into a list sorted by that key
        int sortHead = -1;
        // Insertion sort into a second linked list, chained through drawNext, ordered by ascending
        // drawOrder. Entities with a negative key are left out and never drawn. An equal key is
        // placed before the ones already in the list.
        for (int idx = activeHead; idx >= 0; idx = nextShell[idx]) {
            int key;
            if ((key = actorPool[idx].drawOrder) >= 0) {
                int cur = sortHead;
                int prev = -1;
                while (cur >= 0 && actorPool[cur].drawOrder < key) {
                    prev = cur;
                    cur = drawNext[cur];
                }
                if (prev < 0) {
                    sortHead = idx;
                } else {
                    drawNext[prev] = (short) idx;
                }
                drawNext[idx] = (short) cur;
            }
        }
        listCursor = sortHead;
        cameraY -= 0;
        if (blackBackdropActive) {
            blackBackdropActive = --blackBackdropFrames > 0
                    && Actor2.player.currentAnim != 24;
            clearScreenBlack();
        }
        if (rainActive) {
            rainActive = --rainTimer > -1;
            drawBackgroundBands();
        }
        if (blackoutActive) {
            blackoutActive = --blackoutTimer > -1;
            clearScreenBlack();
        }
        if (pulseActive) {
            pulseActive = --pulseFrames > -1;
            drawPulseFrame(pulseFrames);
        }
        int ringPending = 1;
        int drawEffects = 1;
        while (listCursor >= 0) {
            if ((actorPool[listCursor].flags & 2) == 0) {
                // chargeTicks 1 to 3 draws only the player, companion, kinds 9 to 18 and some kind
                // 22 actions. Tick 4 draws only entities at or below the player's key. Any other
                // value draws everything.
                if (Actor2.chargeTicks != 0 && Actor2.chargeTicks <= 4) {
                    if (Actor2.chargeTicks != 4) {
                        if (actorPool[listCursor] == Actor2.player || actorPool[listCursor] == Actor2.companion) {
                            actorPool[listCursor].drawSprite(graphics);
                        }
                        if (actorPool[listCursor].type >= 9 && actorPool[listCursor].type <= 18) {
                            actorPool[listCursor].drawSprite(graphics);
                        }
                        if (actorPool[listCursor].type == 22
                                && actorPool[listCursor].currentAnim > 9 && actorPool[listCursor].currentAnim <= 10) {
                            actorPool[listCursor].drawSprite(graphics);
                        }
                        if (Actor2.chargeTicks == 3 && actorPool[listCursor].type == 22
                                && actorPool[listCursor].currentAnim == 6) {
                            actorPool[listCursor].drawSprite(graphics);
                        }
                    } else if (actorPool[listCursor].drawOrder <= Actor2.player.drawOrder) {
                        // ringPending turns 0 after the first ring, so the burst ring is drawn at most
                        // once per frame, under the first entity keyed 18 or more.
                        if (actorPool[listCursor].drawOrder >= 18 && burstActive && ringPending != 0) {
                            burstActive = --burstFrames > 0;
                            drawBurstRing(burstFrames);
                            ringPending = ringPending == 0 ? 1 : 0;
                        }
                        actorPool[listCursor].drawSprite(graphics);
                    }
                } else {
                    // A failing draw is caught so the remaining entities still get drawn this
                    // frame.
                    try {
                        actorPool[listCursor].drawSprite(graphics);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (actorPool[listCursor].type == 23
                            && actorPool[listCursor].currentAnim == 7 && !paused) {
                        paused = true;
                    }
                    int[] rect;
                    if (actorPool[listCursor].type == 31
                            && actorPool[listCursor].currentAnim == 6
                            && (rect = actorPool[listCursor].getClipRect()) != null) {
                        GameCanvas.graphics.setColor(14167810);
                        GameCanvas.graphics.setClip(0, 0, 176, 208);
                        GameCanvas.graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
                        paused = false;
                    }
                    if (actorPool[listCursor].type == 31
                            && actorPool[listCursor].currentAnim == 5) {
                        int[] overlayRect = actorPool[listCursor].getClipRect();
                        drawEffects = 1;
                        if (Actor2.chargeTicks == 0 || Actor2.chargeTicks == 3
                                || Actor2.chargeTicks == 5) {
                            Effects.draw(graphics);
                        }
                        // With a rect the overlay is drawn at this entity's depth, then filled
                        // over, and drawEffects stops it being drawn again after the loop.
                        if (overlayRect != null) {
                            drawEffects = 0;
                            GameCanvas.graphics.setClip(overlayRect[0], overlayRect[1], overlayRect[2], overlayRect[3]);
                            GameCanvas.graphics.setColor(34016);
                            GameCanvas.graphics.fillRect(overlayRect[0], overlayRect[1], overlayRect[2], overlayRect[3]);
                        }
                    }
                }
            }
            listCursor = drawNext[listCursor];
        }
        // These counters run down to -1 to end their effect and are set back to 0 here.
        if (blackoutTimer == -1) {
            blackoutTimer = 0;
        }
        if (rainTimer == -1) {
            rainTimer = 0;
        }
        if (Actor2.comboLabel != null && Actor2.comboHits > 1
                && (Actor2.chargeTicks == 0 || Actor2.chargeTicks == 5)) {
            Actor2.comboLabel.sprite.drawFrame(0, 70, Actor2.comboLabelX, Actor2.comboLabelY, false, false, 0, -1, 0);
        }
        if (drawEffects != 0 && (Actor2.chargeTicks == 0 || Actor2.chargeTicks == 3
                || Actor2.chargeTicks == 5)) {
            Effects.draw(graphics);
        }
        if (titleShown) {
            titleShown = --titleTimer > 0;
            resetClip(titleTimer);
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
        graphics.setClip(0, 0, 176, 208);
        if (phase == 3 || phase == 7 || phase == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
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
        return layerTiles[2][index];
    }

    private static int tileIndex(int col, int row) {
        if (col < 0 || col >= layerWidths[2] || row < 0 || row >= layerHeights[2]) {
            return -1;
        }
        return row * layerWidths[2] + col;
    }

    /**
     * Fills count + 1 entries from the tile at (x, y) upward, one row per entry. count must be at
     * most 6. Entries past count stay -1, and off-map cells read 10.
     */
    public static byte[] getColumnTiles(int x, int y, int count) {
        byte[] tiles = {-1, -1, -1, -1, -1, -1, -1};
        int tileX = x < 0 ? -1 : (x >> 8) / 16;
        int tileY = y < 0 ? -1 : (y >> 8) / 16;
        for (int i = 0; i <= count; i++) {
            tiles[i] = -1;
            int index;
            if ((index = tileIndex(tileX, tileY - i)) >= 0) {
                tiles[i] = layerTiles[2][index];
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
            if (!fadeOutActive) {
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
            if (!fadeOutActive) {
                setScreen(9);
            }
        }
    }

    /**
     * Playtime adds up only for screen states 15 to 240. Each frame is padded to frameMillis
     * milliseconds by yielding.
     */
    public final void run() {
        while (!gameOver) {
            if (screenState >= 15 && screenState <= 240) {
                if (lastFrameTime != 0L) {
                    playTimeMs += (int) (System.currentTimeMillis() - lastFrameTime);
                }
            }
            lastFrameTime = System.currentTimeMillis();
            repaint();
            // wait out the rest of the frame, or stop early if the clock went backwards
            do {
                Thread.yield();
            }
            while (System.currentTimeMillis() < lastFrameTime + frameMillis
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
        return stream.readByte();
    }

    static byte readUnsignedByte(DataInputStream stream) throws Exception {
        return (byte) (stream.readByte() & 0xff);
    }

    static int readUnsignedShortBE(DataInputStream stream) throws Exception {
        return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
    }

    static short readShortBE(DataInputStream stream) throws Exception {
        // The high byte is not masked, so it sign-extends: 0xFF 0xFE gives -2. The unsigned reader
        // above would give 65534.
        return (short) (stream.readByte() << 8 | stream.readByte() & 0xff);
    }

    static int readIntBE(DataInputStream stream) throws Exception {
        return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16
                | (stream.readByte() & 0xff) << 8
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
                rotation = DirectGraphics.FLIP_VERTICAL;
                drawX = destX - srcX;
                drawY = destY - (image.getHeight() - srcY - height);
                break;
            case 2:
                rotation = DirectGraphics.FLIP_HORIZONTAL;
                drawX = destX - (image.getWidth() - srcX - width);
                drawY = destY - srcY;
                break;
            case 3:
                rotation = 180;
                drawX = destX - (image.getWidth() - srcX - width);
                drawY = destY - (image.getHeight() - srcY - height);
                break;
            case 4:
                rotation = DirectGraphics.FLIP_VERTICAL | 90;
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
                rotation = DirectGraphics.FLIP_VERTICAL | 270;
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
        // getChunkSize reads the chunkEnds that openResource just loaded, so the open must come
        // first. Example: ends {100, 250} give chunk 1 a size of 150.
        levelData = new byte[size = getChunkSize(index)];
        stream.readFully(levelData, 0, size);
        stream.close();
        System.gc();
    }

    // reads the offset table at the start of the resource and skips to the given entry
    private static DataInputStream openResource(String path, int index) throws Exception {
        DataInputStream stream;
        chunkCount = (stream = new DataInputStream(path.getClass().getResourceAsStream(path)))
                .readUnsignedShort();
        chunkEnds = new byte[chunkCount * 4];
        stream.readFully(chunkEnds, 0, chunkCount * 4);
        int offset = 0;
        if (index > 0) {
            offset = readIntAt(chunkEnds, (index - 1) * 4, 4);
        }
        stream.skip(offset);
        return stream;
    }

    /**
     * Layout: a 2-byte record count. Each record starts with a 2-byte length L and takes 6 + L
     * bytes, so a record at offset 2 with L = 20 puts the next at 28. A 4-byte value at +4 is cut
     * to a short, and four 2-byte values sit at +14, +16, +18 and +20. recordOffsets keeps each record's
     * start offset.
     */
    private static void parseRecords() {
        recordCount = readIntAt(levelData, 0, 2);
        recordOffsets = new int[recordCount];
        int offset = 2;
        recordBoxes = new short[recordCount * 4];
        recordFlags = new int[recordCount];
        for (int i = 0; i < recordCount; i++) {
            recordOffsets[i] = offset;
            recordFlags[i] = (short) readIntAt(levelData, offset + 4, 4);
            recordBoxes[i * 4] = (short) readIntAt(levelData, offset + 10 + 3 + 1, 2);
            recordBoxes[i * 4 + 1] = (short) readIntAt(levelData, offset + 12 + 3 + 1, 2);
            recordBoxes[i * 4 + 2] = (short) readIntAt(levelData, offset + 14 + 3 + 1, 2);
            recordBoxes[i * 4 + 3] = (short) readIntAt(levelData, offset + 16 + 3 + 1, 2);
            offset += 6 + readIntAt(levelData, offset, 2);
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
        sceneCount = byteAt(levelData, offset);
        if (sceneCount == 0) {
            return;
        }
        offset++;
        sceneLengths = new short[sceneCount];
        sceneActorCounts = new byte[sceneCount];
        sceneActorIds = new short[sceneCount][];
        sceneKeyframes = new byte[sceneCount][][];
        for (int i = 0; i < sceneCount; i++) {
            sceneLengths[i] = readShortAt(levelData, offset);
            offset += 2;
            byte count = byteAt(levelData, offset);
            offset++;
            sceneActorCounts[i] = count;
            sceneActorIds[i] = new short[count];
            sceneKeyframes[i] = new byte[count][];
            for (int j = 0; j < count; j++) {
                sceneActorIds[i][j] = readShortAt(levelData, offset);
                offset += 2;
                byte frames = byteAt(levelData, offset);
                offset++;
                sceneKeyframes[i][j] = new byte[frames * 8];
                copyBytes(levelData, offset, sceneKeyframes[i][j]);
                offset += sceneKeyframes[i][j].length;
            }
        }
    }

    private static int getChunkSize(int index) {
        int start = 0;
        if (index > 0) {
            start = readIntAt(chunkEnds, (index - 1) * 4, 4);
        }
        return readIntAt(chunkEnds, index * 4, 4) - start;
    }

    private static short[] loadRect(int index, short[] rect) {
        rect[0] = recordBoxes[index * 4];
        rect[1] = recordBoxes[index * 4 + 1];
        rect[2] = recordBoxes[index * 4 + 2];
        rect[3] = recordBoxes[index * 4 + 3];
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
        keysDown = 0;
        keysPressed = 0;
        keysDoubleTapped = 0;
        lastTapKeys = 0;
        ticksSinceTap = 0;
        heldKeys = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    // key states are queued in a six-slot ring buffer
    private static boolean enqueueKey(int mask) {
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = mask;
        keyQueueTail = (keyQueueTail + 1) % 6;
        return true;
    }

    /**
     * An empty queue returns the live heldKeys, so a key still held keeps reading as down on
     * every tick.
     */
    private static int dequeueKey() {
        if (keyQueueTail == keyQueueHead) {
            return heldKeys;
        }
        int value = keyQueue[keyQueueHead];
        keyQueueHead = (keyQueueHead + 1) % 6;
        return value;
    }

    /**
     * Runs once per tick. keysPressed holds only the bits set now but not last tick;
     * keysDown keeps the last state for the next comparison.
     */
    private static void updateKeyEdges() {
        int pressed = dequeueKey();
        keysPressed = ~keysDown & pressed;
        keysDown = pressed;
        ticksSinceTap++;
        if (keysPressed != 0) {
            // The same key pressed again within four ticks sets keysDoubleTapped for that tick.
            // Example: press at tick 0 and again at tick 2, and ticksSinceTap is 2. lastTapKeys is
            // then cleared, so a third quick press starts a new pair.
            if (lastTapKeys != 0 && ticksSinceTap < 4 && lastTapKeys == keysPressed) {
                keysDoubleTapped = keysPressed;
                lastTapKeys = 0;
                return;
            }
            ticksSinceTap = 0;
            keysDoubleTapped = 0;
            lastTapKeys = keysPressed;
        } else if (keysDoubleTapped != 0) {
            keysDoubleTapped = 0;
        }
    }

    static boolean isKeyDown(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    static boolean isKeyDoubleTapped(int mask) {
        if ((keysDoubleTapped & mask) != 0) {
            return true;
        }
        return false;
    }

    static boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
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
            case KEY_NUM5:
                return 1048576;
            case -4:
            case KEY_NUM6:
                return 8;
            case -3:
            case KEY_NUM4:
                return 4;
            case -2:
            case KEY_NUM8:
                return 2;
            case -1:
            case KEY_NUM2:
                return 1;
            case KEY_POUND:
                return 32768;
            case KEY_STAR:
                return 16384;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 128;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM9:
                return 8192;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        int mask = mapKeyCode(keyCode);
        heldKeys |= mask;
        enqueueKey(heldKeys);
    }

    protected final void keyReleased(int keyCode) {
        heldKeys &= ~mapKeyCode(keyCode);
        enqueueKey(heldKeys);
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
