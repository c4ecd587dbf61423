import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas whose game state is held entirely in static fields, so every instance shares
 * one set of data. The asset loaders are staged: each call does one step keyed on currentScreen,
 * then advances it.
 */
public final class GameCanvas extends FullCanvas implements Runnable, Renderable {
    public static DirectGraphics directGraphics;
    public static boolean inBattle;
    public static int currentScreen;
    public static int screenState = 0;
    static Sprite[] sprites;
    static Sprite background;
    static Sprite charSprites;
    static Sprite gameLoader;
    static Sprite backgroundPanel;
    static Image backgroundImage;
    public static int tick;
    public static DataInputStream resourceStream;
    public static int resourceCount;
    static byte[] entryBytes;
    static Image[] frameImages;
    static Actor[] actors;
    static Image backImage2;
    static Image[] frameImages2 = new Image[7];
    static Image bannerImage;
    static Image cursorImage;
    static Image fontImage;
    static Image baseImage;
    static Image[] fontImages = new Image[8];
    static String[] labels;
    static String[] menuLabels;
    static String[] hintLabels;
    public static int sceneId = 0;
    public static byte difficulty = 1;
    public static int mainSelection;
    public static int statsSelection;
    public static int cursorPos = -1;
    public static boolean firstFrame = true;
    public static boolean autoAdvance;
    public static int activeSlot = -1;
    public static int centerY = 28;
    public static int[] keyCodes = { 119, 196, 46, 193, 141, 78, 91, 147, 33, 115, 152, 154, 48, 55 };
    public static boolean busy = false;
    public static int animStep2;
    public static int delay = 15;
    static Image gameOverImage;
    public static int saveSlot = 0;
    public static boolean dragging = false;
    static int pendingKey = -1;
    static int entryLimit = -1;
    public static int combo;
    static int flagMask = 1;
    static final int[] buttonIds = { 114, 52, 87, 122 };
    /**
     * Index n above 0 holds 1 << (n - 1); index 0 holds no bit.
     */
    static final int[] bitMasks = { 0, 1, 2, 4, 8, 16 };
    static int counter;
    static boolean flagB;
    public static int shakeTimer;
    static Font currentFont2;
    static int choice;
    static int bonusPoints;
    static int selectedItem;
    static int[] ammoCounts;
    static int gameMode;
    static boolean initialized;
    static int firstVisible;
    static int hintOffset;
    static int animBase;
    static int cursorPos2;
    public static int bonusTimer;
    public static int bonusCount;
    public static int lifeBonus;
    public static int armorCount;
    public static int coins;
    public static int keys;
    static RecordStore recordStore;
    static byte[] progressData;
    static byte[] loadBytes;
    public static int[] playerVars;
    public static int[] enemyVars;
    public static int[] itemVars;
    public static short elapsedSeconds;
    static boolean genuineUnlocked;
    static boolean dirty;
    public static int pendingChoice;
    static boolean isTutorial;
    static Image bgImage;
    static Actor2[] entities;
    static short[] nextIndex;
    static short[] objY;
    static short[] objZ;
    static int[] objKind;
    static int chunkCount;
    static int[] chunkWidths;
    static int[] chunkHeights;
    static byte[][] chunkData;
    static int[] chunkPxW;
    static int[] chunkPxH;
    private static Image[] tileSheets;
    private static int clearColor;
    static boolean inCutscene;
    static boolean dialogOpen;
    public static int effectTimer;
    public static int elapsedMillis;
    public static int endScore;

    /**
     * Reads the 376-byte progress layout that saveProgress writes: 49 bytes of scalars, 100
     * shorts, three blocks of 10 ints and 7 bytes. The read types and their order must stay in
     * step with the writes, field by field. Null or empty progressData leaves all state untouched.
     * Always returns true, even when a read fails. A short buffer throws partway; the exception is
     * only logged, and fields read before it keep their new values.
     */
    private static boolean loadProgress() {
        Object placeholder = null;
        try {
            if (progressData != null && progressData.length > 0) {
                final ByteArrayInputStream input = new ByteArrayInputStream(progressData);
                DataInputStream dataIn;
                Actor2.mapWidth = (dataIn = new DataInputStream(input)).readByte();
                sceneId = dataIn.readByte();
                // The int product wraps for stored values above 2147483 seconds.
                elapsedMillis = dataIn.readInt() * 1000;
                autoAdvance = dataIn.readBoolean();
                activeSlot = dataIn.readByte();
                Actor2.queuedState = dataIn.readInt();
                Actor2.lives = dataIn.readInt();
                Actor2.cacheHits = dataIn.readInt();
                Actor2.cacheMisses = dataIn.readInt();
                Actor2.animIndex = dataIn.readByte();
                Actor2.ammo = dataIn.readInt();
                Actor2.musicVolume = dataIn.readByte();
                Actor2.pendingOffset = dataIn.readShort();
                Actor2.bonusPoints = dataIn.readInt();
                elapsedSeconds = dataIn.readShort();
                difficulty = dataIn.readByte();
                Actor2.selectedSlot = dataIn.readShort();
                flagMask = dataIn.readInt();
                Cursor.cursorTick = dataIn.readInt();
                int pad = 0;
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
            final Exception ex2 = ex;
            ErrorLog.log(ex2);
        }
        return true;
    }

    /**
     * Options record of 14 bytes: three ints, then two booleans. With save false, only loadBytes
     * is rebuilt.
     */
    private static void saveOptions(final boolean save) {
        Object placeholder = null;
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(output)).writeInt(GameCanvas.armorCount);
            dataOut.writeInt(GameCanvas.coins);
            dataOut.writeInt(GameCanvas.keys);
            dataOut.writeBoolean(GameCanvas.genuineUnlocked);
            dataOut.writeBoolean(GameCanvas.dirty);
            dataOut.close();
            gcAndWait();
            loadBytes = output.toByteArray();
            if (save) {
                recordStore = RecordStore.openRecordStore("MK.sav", true);
                if (recordStore.getNumRecords() != 0) {
                    // setRecord replaces an existing record, so the store must already hold record
                    // id 4. Otherwise RMS throws, the exception is only logged, and loadBytes
                    // still holds the new data.
                    recordStore.setRecord(4, loadBytes, 0, loadBytes.length);
                } else {
                    recordStore.setRecord(4, loadBytes, 0, loadBytes.length);
                }
            }
        } catch (Exception ex) {
            final Exception ex2 = ex;
            ErrorLog.log(ex2);
        }
    }

    /**
     * Rebuilds progressData in memory only. The record store is not touched here, and
     * saveOptions(false) just refreshes loadBytes.
     */
    private static void saveProgress() {
        Object placeholder = null;
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(output)).writeByte(Actor2.mapWidth);
            dataOut.writeByte(sceneId);
            // Time is stored in whole seconds: 12345 ms is saved as 12 and restored as 12000, so
            // the sub-second part is lost.
            dataOut.writeInt(elapsedMillis / 1000);
            dataOut.writeBoolean(autoAdvance);
            // writeByte keeps the low 8 bits and readByte sign-extends them, so byte fields
            // round-trip only within -128..127. An activeSlot of -1 survives as 0xFF. Short fields
            // likewise round-trip only within -32768..32767.
            dataOut.writeByte(activeSlot);
            dataOut.writeInt(Actor2.player.health);
            dataOut.writeInt(Actor2.player.energy);
            dataOut.writeInt(Actor2.cacheHits);
            dataOut.writeInt(Actor2.cacheMisses);
            dataOut.writeByte(Actor2.animIndex);
            dataOut.writeInt(Actor2.ammo);
            dataOut.writeByte(Actor2.musicVolume);
            dataOut.writeShort(Actor2.pendingOffset);
            dataOut.writeInt(Actor2.bonusPoints);
            dataOut.writeShort(elapsedSeconds);
            dataOut.writeByte(difficulty);
            dataOut.writeShort(Actor2.selectedSlot);
            dataOut.writeInt(flagMask);
            dataOut.writeInt(Cursor.cursorTick);
            int pad = 0;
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
            GameCanvas.progressData = output.toByteArray();
            saveOptions(false);
        } catch (Exception ex) {
            final Exception ex2 = ex;
            ErrorLog.log(ex2);
        }
    }

    /**
     * pendingChoice receives the screen being left. The transition checks keyed on (previous, new)
     * pairs run first; the general resets at the end run on every call.
     */
    public static void setScreen(final int screen) {
        GameCanvas.pendingChoice = GameCanvas.screenState;
        GameCanvas.screenState = screen;
        GameCanvas.endScore = 70;
        if ((GameCanvas.pendingChoice == 46 || GameCanvas.pendingChoice == 9 || GameCanvas.pendingChoice == 25 || GameCanvas.pendingChoice == 260 || GameCanvas.pendingChoice == 31 || GameCanvas.pendingChoice == 250) && GameCanvas.screenState == 5) {
            Effects.reset();
            Effects.overlayEnabled = true;
            GameCanvas.sprites[1].image = null;
            GameCanvas.frameImages[1] = null;
        }
        if ((GameCanvas.pendingChoice == 12 || GameCanvas.pendingChoice == 250) && GameCanvas.screenState == 15) {
            Effects.reset();
            Actor2.gameRef = null;
            Effects.overlayEnabled = false;
            Actor2.baseTime = 13;
        }
        if (screen == 12 || screen == 5 || screen == 6 || screen == 20) {
            GameCanvas.hintOffset = randomRange(0, 30);
        }
        if (screen == 4) {
            GameCanvas.statsSelection = 0;
            GameCanvas.combo = 12;
        }
        if (screen == 2) {
            GameCanvas.tick = 0;
        }
        // mainSelection is kept when entering screens 22 to 26, and when leaving 25 for any screen
        // but 15.
        if ((screen < 22 || screen > 26) && (GameCanvas.pendingChoice != 25 || screen == 15)) {
            GameCanvas.mainSelection = 0;
        }
        if (screen == 250) {
            GameCanvas.bonusPoints = 1;
        }
        if (screen == 15 && (GameCanvas.pendingChoice == 9 || (GameCanvas.pendingChoice >= 22 && GameCanvas.pendingChoice <= 26))) {
            gcAndWait();
        }
        if (screen == 3) {
            GameCanvas.initialized = false;
            GameCanvas.bonusPoints = 0;
            GameCanvas.delay = 15;
            Actor2.bossLocked = false;
            GameCanvas.dialogOpen = false;
            Actor2.bossLane = 0;
        }
        if (screen == 16 && GameCanvas.autoAdvance && GameCanvas.activeSlot < GameCanvas.elapsedSeconds) {
            GameCanvas.delay = 1;
        }
        // Entering or leaving screen 16 points the selection at the previous scene: sceneId 3
        // gives 2, and 0 stays 0. This overrides the reset above.
        if (GameCanvas.pendingChoice == 16 || screen == 16) {
            if (GameCanvas.sceneId != 0) {
                GameCanvas.mainSelection = GameCanvas.sceneId - 1;
            }
            else {
                GameCanvas.mainSelection = GameCanvas.sceneId;
            }
            Actor2.bossLocked = false;
            GameCanvas.dialogOpen = false;
            Actor2.bossLane = 0;
        }
        // The staged loaders count currentScreen upward. The listed targets keep its value, so
        // leaving a loader through 2, 3, 15, 16 or 250 leaves it above 100.
        if (screen != 2 && screen != 15 && screen != 3 && screen != 7 && screen != 16 && screen != 250 && (screen != 9 || !GameCanvas.inCutscene)) {
            GameCanvas.currentScreen = 0;
        }
        if (screen == 15 || screen == 28 || screen == 35) {
            GameCanvas.firstFrame = true;
        }
        if (screen != 12) {
            GameCanvas.shakeTimer = 0;
        }
        // Snapshots the player's animation on entering 28, except when coming from 3. player may
        // still be null here.
        if (screen == 28 && GameCanvas.pendingChoice != 3 && Actor2.player != null) {
            Actor2.player.savedSeq = Actor2.player.actionType;
            Actor2.player.savedFrame = Actor2.player.animCount;
            Actor2.player.savedTick = Actor2.player.animTimer;
        }
        // Screen 7 forwards to 2 through a nested call. Afterwards screenState is 2 and
        // pendingChoice is 7, so the screen left before 7 is lost. The checks above have already
        // run once with 7, and the trailing resets run twice.
        if (screen == 7) {
            setScreen(2);
        }
        GameCanvas.saveSlot = 0;
        GameCanvas.dragging = false;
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
        final int groupCount = (menuStream = new DataInputStream("".getClass().getResourceAsStream("/ms"))).readByte() - 2;
        if (GameCanvas.hintLabels == null) {
            GameCanvas.hintLabels = new String[groupCount];
            for (int i = 0; i < groupCount; ++i) {
                GameCanvas.hintLabels[i] = menuStream.readUTF();
            }
        }
        Cursor.cursorLabel = menuStream.readUTF();
        Cursor.cursorHint = menuStream.readUTF();
        Cursor.cursorLabel = Config.titleText;
        Cursor.cursorHint = Config.hintText;
        // A non-numeric level value throws NumberFormatException out of this method.
        bonusTimer = Integer.parseInt(Config.levelValues[0]);
        bonusCount = Integer.parseInt(Config.levelValues[1]);
        lifeBonus = Integer.parseInt(Config.levelValues[2]);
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
                switch (currentScreen) {
                    case 25: {
                        if (GameCanvas.cursorPos != -1) {
                            GameCanvas.sceneId = GameCanvas.cursorPos;
                            GameCanvas.cursorPos = -1;
                        }
                        loadChunk(GameCanvas.sceneId);
                        parseRecords();
                        break;
                    }
                    case 30: {
                        GameCanvas.frameImages[21] = Image.createImage("/tf");
                        fontImages[0] = Image.createImage("/npc1");
                        // Resulting slots: 0 and 1 hold npc1 and npc2, 3 and 4 hold npc3 and npc4,
                        // and 7 holds npc5. Slots 2, 5 and 6 are left as they were.
                        for (int index = 0; index < 8; ++index) {
                            if (index == 0 || index == 1) {
                                fontImages[index] = Image.createImage("/npc" + (index + 1));
                            }
                            else if (index == 3 || index == 4) {
                                fontImages[index] = Image.createImage("/npc" + index);
                            }
                            else if (index == 7) {
                                fontImages[index] = Image.createImage("/npc5");
                            }
                        }
                        break;
                    }
                    case 35: {
                        // One image object is shared by slots 11 to 14.
                        final Image image = Image.createImage("/fh_1");
                        frameImages[11] = image;
                        frameImages[12] = image;
                        frameImages[13] = image;
                        frameImages[14] = image;
                        frameImages[28] = Image.createImage("/d_c");
                        frameImages[29] = Image.createImage("/cl");
                        break;
                    }
                    case 65: {
                        frameImages[17] = Image.createImage("/b_1");
                        frameImages[18] = Image.createImage("/b_2");
                        // Slots 19 and 20 alias 17 and 18 rather than holding copies.
                        frameImages[19] = frameImages[17];
                        frameImages[20] = frameImages[18];
                        break;
                    }
                    case 70: {
                        frameImages[23] = Image.createImage("/sw");
                        break;
                    }
                    case 20: {
                        frameImages[4] = Image.createImage("/wp");
                        break;
                    }
                    case 75: {
                        frameImages[31] = Image.createImage("/e_s1");
                        frameImages[32] = Image.createImage("/e_s2");
                        frameImages[16] = Image.createImage("/tw");
                        frameImages[34] = Image.createImage("/it");
                        frameImages[36] = Image.createImage("/np");
                        GameCanvas.sprites[34].image = GameCanvas.frameImages[34];
                        break;
                    }
                    case 85: {
                        frameImages[22] = Image.createImage("/ef");
                        break;
                    }
                    case 50: {
                        Sprite.stepCounter = 0;
                        if (sceneId == 0) {
                            Image.createImage("/smsP");
                        }
                        break;
                    }
                    case 80: {
                        GameCanvas.frameImages[35] = Image.createImage("/ht");
                        GameCanvas.sprites[35].image = GameCanvas.frameImages[35];
                        break;
                    }
                    case 95: {
                        // The effect sprite must point at slot 22, filled at step 85, before the
                        // level is built.
                        Effects.effectSprite = GameCanvas.sprites[22];
                        Effects.effectSprite.image = GameCanvas.frameImages[22];
                        loadLevel(sceneId);
                        initDisplay();
                        gcAndWait();
                        break;
                    }
                    case 40: {
                        switch (GameCanvas.sceneId) {
                            // Scenes outside 0 to 7 keep the previous tile sheets and clear
                            // colour.
                            case 7: {
                                GameCanvas.tileSheets[0] = Image.createImage("/s91");
                                GameCanvas.tileSheets[1] = Image.createImage("/s92");
                                break;
                            }
                            case 6: {
                                GameCanvas.tileSheets[0] = Image.createImage("/s31");
                                GameCanvas.tileSheets[1] = Image.createImage("/s32");
                                break;
                            }
                            case 5: {
                                GameCanvas.tileSheets[0] = Image.createImage("/s21");
                                GameCanvas.tileSheets[1] = Image.createImage("/s22");
                                break;
                            }
                            case 4: {
                                GameCanvas.tileSheets[0] = Image.createImage("/s31");
                                GameCanvas.tileSheets[1] = Image.createImage("/s32");
                                break;
                            }
                            case 3: {
                                GameCanvas.tileSheets[0] = Image.createImage("/s21");
                                GameCanvas.tileSheets[1] = Image.createImage("/s22");
                                break;
                            }
                            case 2: {
                                GameCanvas.tileSheets[0] = Image.createImage("/s61");
                                GameCanvas.tileSheets[1] = Image.createImage("/s62");
                                break;
                            }
                            case 1: {
                                GameCanvas.tileSheets[0] = Image.createImage("/s_h");
                                GameCanvas.tileSheets[1] = Image.createImage("/s32");
                                break;
                            }
                            case 0: {
                                GameCanvas.tileSheets[0] = Image.createImage("/s91");
                                GameCanvas.tileSheets[1] = Image.createImage("/s92");
                                break;
                            }
                        }
                        switch (GameCanvas.sceneId) {
                            case 0: {
                                GameCanvas.clearColor = 4670609;
                                break;
                            }
                            case 1: {
                                GameCanvas.clearColor = 48377;
                                break;
                            }
                            case 2: {
                                GameCanvas.clearColor = 4936288;
                                break;
                            }
                            case 3: {
                                GameCanvas.clearColor = 4670609;
                                break;
                            }
                            case 4: {
                                GameCanvas.clearColor = 48377;
                                break;
                            }
                            case 5: {
                                GameCanvas.clearColor = 6592452;
                                break;
                            }
                            case 6: {
                                GameCanvas.clearColor = 16754827;
                                break;
                            }
                            case 7: {
                                GameCanvas.clearColor = 15842716;
                                break;
                            }
                        }
                        break;
                    }
                    case 55: {
                        GameCanvas.frameImages[9] = Image.createImage("/sks");
                        GameCanvas.frameImages[15] = Image.createImage("/bd");
                        break;
                    }
                    case 60: {
                        if (GameCanvas.gameOverImage == null) {
                            GameCanvas.gameOverImage = Image.createImage("/go");
                        }
                        GameCanvas.frameImages[27] = Image.createImage("/vs");
                        GameCanvas.frameImages[24] = Image.createImage("/ca");
                        GameCanvas.frameImages[25] = Image.createImage("/f_p");
                        GameCanvas.frameImages[26] = Image.createImage("/l_p");
                        GameCanvas.frameImages[30] = Image.createImage("/s_p");
                        break;
                    }
                    case 10: {
                        resetScene();
                        clearSceneData();
                        break;
                    }
                    case 90: {
                        flushLayers(4640);
                        break;
                    }
                }
            }
            catch (Exception ex) {
                final Exception ex2 = ex;
                ErrorLog.log(ex2);
            }
        }
        catch (Exception ex) {
            final Exception ex3 = ex;
            ErrorLog.log(ex3);
        }
        GameCanvas.currentScreen += 5;
        if (GameCanvas.currentScreen > 100) {
            // A fresh state, with mapWidth, bonusPoints and sceneId all 0, goes to screen 250,
            // which sets bonusPoints to 1. Any other state goes to 15.
            if (Actor2.mapWidth == 0 && GameCanvas.bonusPoints == 0 && GameCanvas.sceneId == 0) {
                setScreen(250);
            }
            else {
                setScreen(15);
            }
            initStats();
            GameCanvas.sprites[34].label = GameCanvas.actors[34];
            GameCanvas.isTutorial = true;
            GameCanvas.initialized = true;
        }
    }

    /**
     * Same completion rule as loadAssetsForState, but isTutorial is left unchanged.
     */
    private static void loadSceneAssets() throws Exception {
        // Only steps 35 and 45 go on to load the level layout.
        levelStep: {
            switch (currentScreen) {
                case 10: {
                    resetScene();
                    clearSceneData();
                    break levelStep;
                }
                case 25: {
                    if (GameCanvas.cursorPos != -1) {
                        GameCanvas.sceneId = GameCanvas.cursorPos;
                        GameCanvas.cursorPos = -1;
                    }
                    loadChunk(GameCanvas.sceneId);
                    parseRecords();
                    break levelStep;
                }
                case 45: {
                    // A plain break leaves only the switch and so reaches loadLevel; the labelled
                    // breaks skip it.
                    break;
                }
                case 35: {
                    switch (GameCanvas.sceneId) {
                        case 7: {
                            GameCanvas.tileSheets[0] = Image.createImage("/s91");
                            GameCanvas.tileSheets[1] = Image.createImage("/s92");
                            break;
                        }
                        case 6: {
                            GameCanvas.tileSheets[0] = Image.createImage("/s31");
                            GameCanvas.tileSheets[1] = Image.createImage("/s32");
                            break;
                        }
                        case 5: {
                            GameCanvas.tileSheets[0] = Image.createImage("/s21");
                            GameCanvas.tileSheets[1] = Image.createImage("/s22");
                            break;
                        }
                        case 4: {
                            GameCanvas.tileSheets[0] = Image.createImage("/s31");
                            GameCanvas.tileSheets[1] = Image.createImage("/s32");
                            break;
                        }
                        case 3: {
                            GameCanvas.tileSheets[0] = Image.createImage("/s21");
                            GameCanvas.tileSheets[1] = Image.createImage("/s22");
                            break;
                        }
                        case 2: {
                            GameCanvas.tileSheets[0] = Image.createImage("/s61");
                            GameCanvas.tileSheets[1] = Image.createImage("/s62");
                            break;
                        }
                        case 1: {
                            GameCanvas.tileSheets[0] = Image.createImage("/s_h");
                            GameCanvas.tileSheets[1] = Image.createImage("/s32");
                            break;
                        }
                        case 0: {
                            GameCanvas.tileSheets[0] = Image.createImage("/s91");
                            GameCanvas.tileSheets[1] = Image.createImage("/s92");
                            break;
                        }
                    }
                    break;
                }
                case 55: {
                    initDisplay();
                    break levelStep;
                }
                case 65: {
                    switch (GameCanvas.sceneId) {
                        case 0: {
                            GameCanvas.clearColor = 4670609;
                            break;
                        }
                        case 1: {
                            GameCanvas.clearColor = 48377;
                            break;
                        }
                        case 2: {
                            GameCanvas.clearColor = 4936288;
                            break;
                        }
                        case 3: {
                            GameCanvas.clearColor = 4670609;
                            break;
                        }
                        case 4: {
                            GameCanvas.clearColor = 48377;
                            break;
                        }
                        case 5: {
                            GameCanvas.clearColor = 6592452;
                            break;
                        }
                        case 6: {
                            GameCanvas.clearColor = 16754827;
                            break;
                        }
                        case 7: {
                            GameCanvas.clearColor = 15842716;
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
            loadLevel(GameCanvas.sceneId);
        }
        GameCanvas.currentScreen += 5;
        if (GameCanvas.currentScreen > 100) {
            if (Actor2.mapWidth == 0 && GameCanvas.bonusPoints == 0 && GameCanvas.sceneId == 0) {
                setScreen(250);
            }
            else {
                setScreen(15);
            }
            initStats();
            GameCanvas.sprites[34].label = GameCanvas.actors[34];
            GameCanvas.initialized = true;
        }
    }

    /**
     * Steps of 20: calls at 0, 20, ..., 100, six in all. Passing 100 moves to screen 16.
     */
    private static void loadBmAssets() throws Exception {
        try {
            switch (GameCanvas.currentScreen) {
                case 40: {
                    GameCanvas.frameImages[37] = Image.createImage("/bmg");
                    GameCanvas.sprites[37].image = GameCanvas.frameImages[37];
                    flushLayers(100);
                    break;
                }
                case 20: {
                    Actor2.boss = new Actor2();
                    // The boss is linked to sprite 37 at step 20, but that sprite only receives
                    // its image at step 40.
                    Actor2.boss.sprite = GameCanvas.sprites[37];
                    if (GameCanvas.bgImage == null) {
                        GameCanvas.bgImage = Image.createImage("/bm");
                    }
                    break;
                }
                case 0: {
                    GameCanvas.dialogOpen = false;
                    Actor2.chargeTicks = 0;
                    resetScene();
                    gcAndWait();
                    break;
                }
            }
        }
        catch (Exception ex) {
            final Exception ex2 = ex;
            ErrorLog.log(ex2);
        }
        GameCanvas.currentScreen += 20;
        if (GameCanvas.currentScreen > 100) {
            setScreen(16);
        }
    }

    /**
     * Steps of 10, eleven calls in all. Sprite data loaded at step 30 must exist before step 40
     * uses sprites[1].
     */
    private static void loadMenuAssets() throws Exception {
        try {
            switch (GameCanvas.currentScreen) {
                case 10: {
                    resetScene();
                    break;
                }
                case 40: {
                    GameCanvas.backImage2 = GameCanvas.baseImage;
                    GameCanvas.cursorImage = Image.createImage("/zm");
                    GameCanvas.bannerImage = Image.createImage("/xz");
                    GameCanvas.backImage2 = Image.createImage("/xzl");
                    // gameLoader comes from loadSpriteSheet. If it is null, this step throws, the
                    // error is logged, and the counter still advances.
                    if (GameCanvas.gameLoader.image != null) {
                        GameCanvas.frameImages[1] = GameCanvas.gameLoader.image;
                    }
                    else {
                        GameCanvas.frameImages[1] = Image.createImage("/mk");
                    }
                    GameCanvas.sprites[1].image = GameCanvas.frameImages[1];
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
            final Exception ex2 = ex;
            ErrorLog.log(ex2);
        }
        GameCanvas.currentScreen += 10;
        if (GameCanvas.currentScreen > 100) {
            // pendingChoice here is the screen that was left to enter the current one.
            if (GameCanvas.pendingChoice == 1) {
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
            // The first record is skipped by its stored length. gameLoader, background and
            // charSprites are therefore records 1, 2 and 3, and gameLoader matches index 1 of
            // sprites.
            final int skipLen = GameCanvas.resourceStream.readUnsignedShort();
            GameCanvas.resourceStream.skip(skipLen);
            GameCanvas.resourceStream.readUnsignedShort();
            Sprite loaderSprite;
            (loaderSprite = new Sprite()).readFrom(GameCanvas.resourceStream);
            gameLoader = loaderSprite;
            GameCanvas.gameLoader.image = Image.createImage("/mk");
            final Sprite panelSprite = new Sprite();
            GameCanvas.resourceStream.readUnsignedShort();
            panelSprite.readFrom(GameCanvas.resourceStream);
            background = panelSprite;
            GameCanvas.background.image = Image.createImage("/if");
            final Sprite charSprite = new Sprite();
            GameCanvas.resourceStream.readUnsignedShort();
            charSprite.readFrom(GameCanvas.resourceStream);
            charSprites = charSprite;
            GameCanvas.charSprites.image = Image.createImage("/ft");
            backgroundImage = Image.createImage("/smsF");
            GameCanvas.resourceStream.close();
            GameCanvas.resourceStream = null;
        }
        catch (Exception ex) {
            final Exception ex2 = ex;
            ErrorLog.log(ex2);
        }
    }

    private static void loadSpriteData() throws Exception {
        GameCanvas.resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
        GameCanvas.resourceCount = GameCanvas.resourceStream.readUnsignedShort();
        // These arrays are created once and keep the size from the first count read. entryBytes,
        // stamps, sprites and spriteIds are rebuilt on every call.
        if (GameCanvas.frameImages == null) {
            GameCanvas.frameImages = new Image[GameCanvas.resourceCount];
            GameCanvas.actors = new Actor[GameCanvas.resourceCount];
        }
        GameCanvas.entryBytes = new byte[GameCanvas.resourceCount];
        Sprite.stamps = new long[GameCanvas.resourceCount];
        for (int index = 0; index < GameCanvas.resourceCount; ++index) {
            GameCanvas.entryBytes[index] = GameCanvas.resourceStream.readByte();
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
        GameCanvas.chunkCount = data[offset++];
        GameCanvas.chunkData = new byte[GameCanvas.chunkCount][];
        GameCanvas.chunkWidths = new int[GameCanvas.chunkCount];
        GameCanvas.chunkHeights = new int[GameCanvas.chunkCount];
        GameCanvas.chunkPxW = new int[GameCanvas.chunkCount];
        GameCanvas.chunkPxH = new int[GameCanvas.chunkCount];
        for (int c = 0; c < GameCanvas.chunkCount; ++c) {
            GameCanvas.chunkWidths[c] = readShortAt(data, offset);
            offset += 2;
            GameCanvas.chunkHeights[c] = readShortAt(data, offset);
            offset += 2;
            // Each tile spans 16 pixels: 20 by 15 tiles gives 320 by 240 pixels.
            GameCanvas.chunkPxW[c] = GameCanvas.chunkWidths[c] * 16;
            GameCanvas.chunkPxH[c] = GameCanvas.chunkHeights[c] * 16;
            // skip two header bytes
            ++offset;
            ++offset;
            GameCanvas.chunkData[c] = new byte[GameCanvas.chunkWidths[c] * GameCanvas.chunkHeights[c]];
            copyBytes(data, offset, GameCanvas.chunkData[c]);
            offset += GameCanvas.chunkData[c].length;
        }
        System.gc();
    }

    /**
     * Fixed pool of 60 slots with parallel arrays. Every entity is created up front, so no slot is
     * ever null.
     */
    private static void initObjects() {
        GameCanvas.entities = new Actor2[60];
        GameCanvas.nextIndex = new short[60];
        GameCanvas.objY = new short[60];
        GameCanvas.objZ = new short[60];
        GameCanvas.objKind = new int[60];
        for (int index = 0; index < 60; ++index) {
            GameCanvas.entities[index] = new Actor2();
        }
    }
}
