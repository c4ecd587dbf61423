import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas of 176 by 208 pixels whose state is all static. Every draw method writes to
 * screenGraphics, which must be set first; only drawBackground checks it for null.
 */
public final class GameCanvas
        extends FullCanvas
        implements Runnable, Renderable {
    public static Graphics screenGraphics;
    public static boolean inBattle;
    public static int currentMode;
    public static int screenState = 0;
    static Sprite[] sprites;
    static Sprite background;
    static Sprite extraSprite;
    static Sprite backgroundPanel;
    static Image backgroundImage;
    static byte[] byteTable;
    static int[] intTable;
    static short[] shortTable;
    static byte[] byteBuffer;
    public static int loadProgress;
    public static DataInputStream dataStream;
    public static int dataOffset;
    static byte[] dataBuffer;
    static Image[] images;
    static Element[] elements;
    static Image tileImage;
    static Image[] iconImages = new Image[7];
    static Image panelImage;
    static Image overlayImage;
    static Image auxImage;
    static String[] labels;
    static String[] messages;
    public static int sceneId = 0;
    public static int selectedIndex;
    public static int menuCounter;
    public static int menuCounter2;
    /**
     * The options menu toggles this between 0 and 1.
     */
    public static byte difficulty = 1;
    public static int mainSelection;
    public static int statsSelection;
    static final Font smallFont = Font.getFont(0, 0, 8);
    static Font currentFont = smallFont;
    public static boolean firstFrame = true;
    public static boolean stateFlag;
    public static int pendingId = -1;
    static Image gameOverImage;
    /**
     * tickBlink keeps this in the range -1..4.
     */
    public static int blinkOffset = 0;
    public static boolean blinkDirection = false;
    /**
     * Its length sets how many entries the mode menu can select.
     */
    static final int[] layerIndices = {2, 3, 4, 5, 6};
    static int animPhase = 0;
    public static int menuState;
    static boolean confirmOpen;
    public static int menuIndex;
    static int dialogX;
    static int hintOffset;
    public static int currentSection;
    static int recordCount;
    static byte[] progressData;
    public static Cursor loader;
    public static int pendingChoice;
    static boolean shaking;
    static boolean flashPending;
    static boolean hudActive;
    /**
     * Play times are in milliseconds; the slot screen divides them by 1000.
     */
    public static int slot0PlayTime;
    public static int slot1PlayTime;
    public static int slot2PlayTime;
    public static boolean quitRequested;

    private static void drawBattleView() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
        // Action 42 shows the game-over image, and the player is not drawn.
        if (Actor2.player.action == 42) {
            tickBlink();
            drawFooterIcons(999, 3);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.drawImage(gameOverImage, 88, 69, 17);
        }
        if (isKeyPressed(131072)) {
            setScreen(5);
        }
        if (Actor2.player.action != 42) {
            Actor2.player.drawSprite(screenGraphics);
            if (Actor2.player.active) {
                // While actionType stays 28 the action is re-applied and the frame ends here,
                // skipping the restore below.
                if (Actor2.player.actionType == 28) {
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
                flashPending = false;
                hudActive = false;
                setScreen(15);
                // The slot is read before the effect is dropped; -1 means there is nothing to
                // respawn.
                if (Actor2.effect.slot != -1) {
                    spawnEffect(Actor2.effect.slot);
                }
                Actor2.effect = null;
            }
        }
    }

    private static void drawInfoScreen() {
        drawBackgroundFrame();
        drawPanelBackground(6);
        drawScreenOverlay(6);
        drawScreen(6);
        if (isKeyPressed(1245184)) {
            setScreen(3);
            recordCount = 0;
        }
    }

    private static void drawStageSelect() {
        drawBackgroundFrame();
        drawScreenOverlay(4);
        drawScreen(4);
        int offset;
        if (menuIndex == 0) {
            background.drawFrame(0, 41, 88, 103, false, false, 0, -1, 0);
            drawBar(43, 101, 85, 100, 2, false);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawString(labels[97], 88 - animPhase, 113, 20);
            animPhase += 2;
            // The first page's label moves left 2 pixels a frame from x 88. It starts over once it
            // has moved 66 pixels plus its own width.
            if (animPhase > 61 + currentFont.stringWidth(labels[97]) + 5) {
                animPhase = 0;
            }
        } else if (menuIndex == 1) {
            background.drawFrame(0, 50, 88, 114, false, false, 0, -1, 0);
            background.drawFrame(0, 2, 12, 124, false, false, 0, -1, 0);
            background.drawFrame(0, 4, 144, 124, false, false, 0, -1, 0);
            screenGraphics.setColor(16752439);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.fillRect(52, 65, 24, 2);
            screenGraphics.fillRect(52, 65, 2, 20);
            screenGraphics.fillRect(76, 65, 2, 20);
            screenGraphics.fillRect(64, 58, 2, 8);
            screenGraphics.fillRect(101, 65, 24, 2);
            screenGraphics.fillRect(101, 65, 2, 20);
            screenGraphics.fillRect(125, 65, 2, 20);
            screenGraphics.fillRect(113, 58, 2, 8);
            screenGraphics.fillRect(19, 143, 2, 10);
            screenGraphics.fillRect(152, 143, 2, 10);
            screenGraphics.fillRect(19, 153, 10, 2);
            screenGraphics.fillRect(144, 153, 10, 2);
            drawTextBlock(labels[119], 0, 52, 42, 1, 1, 0, 0, false, 0xffffff, false, false, 0);
            drawTextBlock(labels[120], 0, 117, 42, 1, 1, 0, 0, false, 0xffffff, false, false, 0);
            drawTextBlock(labels[117], 0, 11, 168, 0, 1, 0, 0, false, 0xffffff, false, false, 0);
            drawTextBlock(labels[118], 0, 110, 155, 0, 1, 0, 0, false, 0xffffff, false, false, 0);
        } else if (menuIndex == 2) {
            firstFrame = true;
            background.drawFrame(0, 0, 82, 89, false, false, 0, -1, 0);
            drawWrappedText(0, "lv.", 0, 9, 97, 0, 0, 3);
            drawWrappedText(0, "1", 0, 28, 97, 0, 0, 3);
            drawWrappedText(0, "9", 0, 38, 97, 0, 0, 3);
            drawBar(72, 94, 90, 100, 0, true);
            drawBar(72, 104, 80, 100, 1, true);
            drawWrappedText(5, "525", 0, 69, 90, 8, 176, 2);
            drawWrappedText(5, "210", 0, 69, 100, 8, 176, 2);
            screenGraphics.setColor(16752439);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.fillRect(32, 82, 2, 8);
            screenGraphics.fillRect(142, 54, 2, 40);
            screenGraphics.fillRect(142, 109, 2, 30);
            screenGraphics.fillRect(127, 54, 16, 2);
            screenGraphics.fillRect(127, 138, 17, 2);
            drawTextBlock(labels[122], 0, 14, 59, 0, 1, 0, 0, false, 0xffffff, false, false, 0);
            drawTextBlock(labels[121], 0, 67, 37, 0, 1, 0, 0, false, 0xffffff, false, false, 0);
            drawTextBlock(labels[123], 0, 70, 140, 0, 1, 0, 0, false, 0xffffff, false, false, 0);
        } else if (menuIndex > 2) {
            screenGraphics.setClip(0, 0, 176, 208);
            drawPanelBackground(4);
            // From page 3 on, anchor2 is previewed when pendingChoice is 9 or 25, and the player
            // otherwise. The leader is always updated if present.
            if (Actor2.anchor2 != null && (pendingChoice == 9 || pendingChoice == 25)) {
                Actor2.anchor2.update();
            } else if (Actor2.player != null && pendingChoice == 3) {
                Actor2.player.update();
            }
            if (Actor2.leader != null) {
                Actor2.leader.update();
            }
        }
        if (menuIndex > 2) {
            screenGraphics.setClip(19, 155, 135, 35);
            screenGraphics.setColor(0xffffff);
            screenGraphics.setFont(smallFont);
            // Pages 3 to 8 take their hints from labels 28 to 33.
            String hint = labels[28 + menuIndex - 3];
            // Hints narrower than the 135-pixel box are centred, since anchor 17 is top and
            // horizontal centre. Wider hints are drawn top-left and scroll 4 pixels a frame.
            if ((offset = textWidth(hint)) < 135) {
                screenGraphics.drawString(labels[28 + menuIndex - 3], 88, 155, 17);
            } else {
                // hint too wide for the box: scroll it
                screenGraphics.drawString(labels[28 + menuIndex - 3], hintOffset + 19, 155, 20);
                // The text is reset once its right end reaches x 38, that is when hintOffset +
                // width <= 19. After the decrement below it restarts at x 169, just past the
                // clip's right edge at 154.
                if (hintOffset <= -offset + 19) {
                    hintOffset = 154;
                }
                hintOffset -= 4;
            }
        }
        drawWrappedText(0, menuIndex + 1 + "/" + 9, 0, menuIndex < 9 ? 78 : 71, 186, 0, 0, 2);
        if (isKeyPressed(4)) {
            // Pages are clamped to 0..8, not wrapped.
            if (--menuIndex < 0) {
                menuIndex = 0;
            }
            recordCount = 0;
            // Changing page restarts the hint scroll at x 88.
            hintOffset = 69;
        } else if (isKeyPressed(1048584)) {
            if (++menuIndex >= 8) {
                menuIndex = 8;
            }
            recordCount = 0;
            hintOffset = 69;
        } else if (isKeyPressed(131072)) {
            setScreen(pendingChoice);
            recordCount = 0;
            // Leaving restores the player's saved sequence unless pendingChoice or screenState is
            // 3.
            if (pendingChoice != 3 && screenState != 3 && Actor2.player != null) {
                Actor2.player.setAnimationReset(Actor2.player.savedSeq, false);
            }
        }
        // This creates the leader if it is missing, and either spawns the player or resets anchor2
        // to fixed values.
        if (menuIndex > 2 && isKeyPressed(1048588)) {
            if (Actor2.player == null) {
                Actor2.player = spawnActor(-1, true);
                Actor2.player.kind = 1;
                Actor2.player.sprite = sprites[1];
                Actor2.player.facingLeft2 = false;
                Actor2.player.hitCount = 16;
                Actor2.player.setAnimation(1);
            } else {
                if (Actor2.anchor2 == null) {
                    Actor2.anchor2 = new Actor2();
                }
                Actor2.anchor2.kind = -1;
                Actor2.anchor2.posX = 32768;
                Actor2.anchor2.posY = 29184;
                Actor2.anchor2.kind = 1;
                Actor2.anchor2.sprite = sprites[1];
                Actor2.anchor2.facingLeft2 = false;
                Actor2.anchor2.hitCount = 16;
                Actor2.anchor2.setAnimation(1);
            }
            if (Actor2.leader == null) {
                Actor2.leader = new Actor2();
                Actor2.leader.posX = 12544;
                Actor2.leader.posY = 32512;
                Actor2.leader.kind = 2;
                Actor2.leader.sprite = background;
                Actor2.leader.facingLeft2 = false;
                Actor2.leader.hitCount = 16;
                Actor2.leader.setAnimation(1);
            }
            // Each page pairs one animation for the previewed actor with one for the leader. For
            // example, page 5 plays 4 and 3.
            switch (menuIndex) {
                case 3: {
                    if (pendingChoice == 9 || pendingChoice == 25) {
                        Actor2.anchor2.setAnimationReset(1, true);
                    } else {
                        Actor2.player.setAnimationReset(1, true);
                    }
                    Actor2.leader.setAnimationReset(1, true);
                }
                break;
                case 4: {
                    if (pendingChoice == 9 || pendingChoice == 25) {
                        Actor2.anchor2.setAnimationReset(2, true);
                    } else {
                        Actor2.player.setAnimationReset(2, true);
                    }
                    Actor2.leader.setAnimationReset(2, true);
                }
                break;
                case 5: {
                    if (pendingChoice == 9 || pendingChoice == 25) {
                        Actor2.anchor2.setAnimationReset(4, true);
                    } else {
                        Actor2.player.setAnimationReset(4, true);
                    }
                    Actor2.leader.setAnimationReset(3, true);
                }
                break;
                case 6: {
                    if (pendingChoice == 9 || pendingChoice == 25) {
                        Actor2.anchor2.setAnimationReset(11, true);
                    } else {
                        Actor2.player.setAnimationReset(11, true);
                    }
                    Actor2.leader.setAnimationReset(4, true);
                }
                break;
                case 7: {
                    if (pendingChoice == 9 || pendingChoice == 25) {
                        Actor2.anchor2.setAnimationReset(17, true);
                    } else {
                        Actor2.player.setAnimationReset(17, true);
                    }
                    Actor2.leader.setAnimationReset(5, true);
                }
                break;
                case 8: {
                    if (pendingChoice == 9 || pendingChoice == 25) {
                        Actor2.anchor2.setAnimationReset(6, true);
                    } else {
                        Actor2.player.setAnimationReset(6, true);
                    }
                    Actor2.leader.setAnimationReset(8, true);
                }
            }
        }
    }

    private static void drawOptionsMenu() {
        drawBackgroundFrame();
        drawPanelBackground(5);
        drawItemPanels(1, 22, 5911143, 4598860, menuIndex, 16758383, 8410654, 3, 3, 5);
        drawMenuLabels(1, 22, 5);
        tickBlink();
        // The two arrows move in opposite directions with blinkOffset, on the row at y = 92 +
        // menuIndex * 22.
        background.drawFrame(0, 44, 113 - blinkOffset, 92 + menuIndex * 22, false, false, 0, -1, 0);
        background.drawFrame(0, 43, 148 + blinkOffset, 92 + menuIndex * 22, false, false, 0, -1, 0);
        // When pendingChoice is 25, the main menu is drawn behind this screen and still takes its
        // input.
        if (pendingChoice == 25) {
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
            setScreen(pendingChoice);
        }
    }

    /**
     * The first call only loads both images, and drawing starts on the next call. The logo appears
     * once loadProgress passes 30, and the method returns true once it passes 60.
     */
    private static boolean showSplashScreen() {
        try {
            if (iconImages[0] != null && screenGraphics != null) {
                if (loadProgress > 0) {
                    drawBackground(screenState);
                } else {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillRect(0, 0, 176, 208);
                }
                // Anchor 3 centres the image on the 176 by 208 screen.
                screenGraphics.drawImage(iconImages[1], 88, 104, 3);
            } else {
                iconImages[0] = Image.createImage("/logo.png");
                iconImages[1] = Image.createImage("/2401.png");
            }
            if (loadProgress > 30) {
                screenGraphics.drawImage(iconImages[0], 88, 104, 3);
            }
            return loadProgress > 60;
        } catch (IOException exception) {
            ErrorLog.report(exception);
            return false;
        }
    }

    private static void drawTitleScreen() {
        drawBackground(screenState);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.drawImage(overlayImage, 88, 0, 17);
        // Anchor 33 is bottom-centre, so the panel rests on the screen's bottom edge.
        screenGraphics.drawImage(panelImage, 88, 208, 33);
        screenGraphics.drawImage(tileImage, 88, 90, 17);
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
        if (screenGraphics != null) {
            switch (state) {
                default: {
                    screenGraphics.setColor(8307707);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    backgroundPanel.drawFrameOn(0, 0, 88, 104, false, false, screenGraphics, 0, -1, 0);
                    break;
                }
                case 28:
                case 29:
                case 30:
                case 270: {
                    screenGraphics.setColor(8307707);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    backgroundPanel.drawFrameOn(0, 0, 88, 104, false, false, screenGraphics, 0, -1, 0);
                    break;
                }
                case 0: {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    break;
                }
                case 1: {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 12: {
                    screenGraphics.setColor(8307707);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    backgroundPanel.drawFrameOn(0, 0, 88, 104, false, false, screenGraphics, 0, -1, 0);
                }
            }
            // The clip is reset so later drawing can cover the whole screen.
            screenGraphics.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Anchors 36 and 40 are bottom-left and bottom-right, so the labels sit at y 206 against the
     * two screen edges. A null label leaves that side empty.
     */
    private static void drawFooter(String leftLabel, String rightLabel) {
        screenGraphics.setColor(16575680);
        if (leftLabel != null) {
            screenGraphics.drawString(leftLabel, 0, 206, 36);
        }
        if (rightLabel != null) {
            screenGraphics.drawString(rightLabel, 176, 206, 40);
        }
    }

    // 999 leaves that corner empty
    private static void drawFooterIcons(int leftIcon, int rightIcon) {
        if (leftIcon != 999) {
            background.drawFrame(0, leftIcon, 4, 184, false, false, 0, -1, 0);
        }
        if (rightIcon != 999) {
            background.drawFrame(0, rightIcon, 155, 184, false, false, 0, -1, 0);
        }
    }

    /**
     * Starting from 0, blinkOffset runs -1, 0, 1, 2, 3, 4, 3, 2, 1, 0 and repeats every 10 calls.
     */
    private static void tickBlink() {
        if (blinkDirection) {
            ++blinkOffset;
        } else {
            --blinkOffset;
        }
        if (blinkOffset > 3) {
            blinkDirection = false;
        } else if (blinkOffset < 0) {
            blinkDirection = true;
        }
    }

    private static void drawModeMenu() {
        // The value is taken before input is read, so this frame draws the selection it started
        // with.
        int selection = mainSelection;
        if (loader != null) {
            loader = null;
        }
        drawScreenOverlay(3);
        if (selection == 5) {
            switch (Config.flags & 2) {
                default: {
                    screenGraphics.setClip(60, 178, 55, 12);
                    screenGraphics.drawImage(backgroundImage, 65, 166, 0);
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
            --mainSelection;
        } else if (isKeyPressed(10)) {
            ++mainSelection;
        } else if (isKeyPressed(0x110000)) {
            if (mainSelection == 0) {
                setScreen(4);
            }
            if (mainSelection == 1) {
                setScreen(28);
            } else if (mainSelection == 2) {
                setScreen(29);
            } else if (mainSelection == 3) {
                setScreen(270);
            }
            // Entry 4 leads to screen 30 either way. The wrap below keeps it out of reach while
            // bit 2 of Config.flags is clear.
            switch (Config.flags & 2) {
                default: {
                    if (mainSelection != 4) break;
                    setScreen(30);
                    break;
                }
                case 0: {
                    if (mainSelection != 4) break;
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
                // of layerIndices is used here.
                if (mainSelection < 0) {
                    mainSelection = layerIndices.length - 1;
                } else if (mainSelection > layerIndices.length - 1) {
                    mainSelection = 0;
                }
                break;
            }
            case 0: {
                if (mainSelection < 0) {
                    mainSelection = layerIndices.length - 2;
                } else if (mainSelection > layerIndices.length - 2) {
                    mainSelection = 0;
                }
            }
        }
    }

    private static void drawBlankScreen() {
        drawScreen(0);
        screenGraphics.setClip(0, 0, 176, 208);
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
            screenGraphics.setColor(8410654);
            screenGraphics.setClip(3, 156, 170, 50);
            screenGraphics.fillRoundRect(3, 156, 170, 50, 20, 20);
        }
        for (int column = 0; column < columns; ++column) {
            background.drawFrame(0, frame + 4, left + column * 14, y, false, false, 0, -1, 0);
            background.drawFrame(0, frame + 5, left + column * 14, y + height - 3, false, false, 0, -1, 0);
        }
        if (remainder != 0) {
            // The extra tile is shifted back so it overlaps the last full tile and ends flush.
            // With 5 columns and a remainder of 2 it starts at left + 58 and ends at left + 72,
            // which is width - 28.
            background.drawFrame(0, frame + 4, left + columns * 14 - 14 + remainder, y, false, false, 0, -1, 0);
            background.drawFrame(0, frame + 5, left + columns * 14 - 14 + remainder, y + height - 3, false, false, 0, -1, 0);
        }
        for (int row = 0; row < rows; ++row) {
            background.drawFrame(0, frame + 2, left - 14, y + 14 + row * 14, false, false, 0, -1, 0);
            background.drawFrame(0, frame + 2, left - 14 + width, y + 14 + row * 14, true, false, 0, -1, 0);
        }
        // These side pieces start at mid-height and step by 4 pixels, so they overlap rather than
        // tile.
        for (int row = 0; row < rows; ++row) {
            background.drawFrame(0, frame + 3, left - 14, y + (height >> 1) + row * 4, false, false, 0, -1, 0);
            background.drawFrame(0, frame + 3, left - 14 + width, y + (height >> 1) + row * 4, true, false, 0, -1, 0);
        }
        // Corners are drawn last so they cover the ends of the edge tiles. The right-hand copies
        // are mirrored.
        background.drawFrame(0, frame, left - 14, y, false, false, 0, -1, 0);
        background.drawFrame(0, frame, left + width - 14, y, true, false, 0, -1, 0);
        background.drawFrame(0, frame + 1, left - 14, y - 14 + height, false, false, 0, -1, 0);
        background.drawFrame(0, frame + 1, left + width - 14, y - 14 + height, true, false, 0, -1, 0);
    }

    private static void drawStatsMenu() {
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
                if (Actor2.mapHeight == 0) {
                    drawWrappedText(slot == statsSelection ? 2 : 0, labels[148], 0, 120, 42 + slot * 47, 0, 0, 0);
                    drawWrappedText(slot == statsSelection ? 2 : 0, "00:00:00", 0, 150, 66 + slot * 47, 8, 176, 0);
                } else {
                    seconds = slot0PlayTime / 1000;
                    // Play time is kept in milliseconds. Minutes and seconds are each split into
                    // tens and units to get two digits; hours are not padded. Example: 3725000 ms
                    // gives 3725 s and "1:02:05".
                    String time = seconds / 3600 + ":" + seconds % 3600 / 60 / 10 + seconds % 3600 / 60 % 10 + ":" + seconds % 60 / 10 + seconds % 60 % 10;
                    drawWrappedText(slot == statsSelection ? 2 : 0, time, 0, 150, 66 + slot * 47, 8, 176, 0);
                    // rankNames has seven entries, so selectedIndex must be 1..7 whenever slot 0
                    // is in use. menuCounter and menuCounter2 follow the same rule for slots 1 and
                    // 2.
                    drawWrappedText(slot == statsSelection ? 2 : 0, rankNames[selectedIndex - 1], 0, 120, 42 + slot * 47, 1, 0, 0);
                }
            } else if (slot == 1) {
                if (Actor2.cameraShake == 0) {
                    drawWrappedText(slot == statsSelection ? 2 : 0, labels[148], 0, 120, 42 + slot * 47, 0, 0, 0);
                    drawWrappedText(slot == statsSelection ? 2 : 0, "00:00:00", 0, 150, 66 + slot * 47, 8, 176, 0);
                } else {
                    seconds = slot1PlayTime / 1000;
                    String time = seconds / 3600 + ":" + seconds % 3600 / 60 / 10 + seconds % 3600 / 60 % 10 + ":" + seconds % 60 / 10 + seconds % 60 % 10;
                    drawWrappedText(slot == statsSelection ? 2 : 0, time, 0, 150, 66 + slot * 47, 8, 176, 0);
                    drawWrappedText(slot == statsSelection ? 2 : 0, rankNames[menuCounter - 1], 0, 120, 42 + slot * 47, 1, 0, 0);
                }
            } else if (Actor2.pauseFrames == 0) {
                drawWrappedText(slot == statsSelection ? 2 : 0, labels[148], 0, 120, 42 + slot * 47, 0, 0, 0);
                drawWrappedText(slot == statsSelection ? 2 : 0, "00:00:00", 0, 150, 66 + slot * 47, 8, 176, 0);
            } else {
                seconds = slot2PlayTime / 1000;
                String time = seconds / 3600 + ":" + seconds % 3600 / 60 / 10 + seconds % 3600 / 60 % 10 + ":" + seconds % 60 / 10 + seconds % 60 % 10;
                drawWrappedText(slot == statsSelection ? 2 : 0, time, 0, 150, 66 + slot * 47, 8, 176, 0);
                drawWrappedText(slot == statsSelection ? 2 : 0, rankNames[menuCounter2 - 1], 0, 120, 42 + slot * 47, 1, 0, 0);
            }
            ++slot;
        }
        tickBlink();
        // menuState drives the slot screen. States 12, 8, 9 and 13 run a task every frame until it
        // reports done, and 1 shows the delete confirmation. Only in other states do the
        // navigation keys below act.
        if (menuState == 12) {
            if (runSaveTask()) {
                menuState = 0;
            }
        } else if (menuState == 8) {
            if (runLoadTask()) {
                menuState = 0;
            }
        } else if (menuState == 9) {
            if (runLoad(0)) {
                menuState = 0;
            }
        } else if (menuState == 1) {
            drawSlotList(9);
            drawTextBlock(labels[146], 0, 88, 95, 1, 1, 0, 0, false, 16762236, false, true, 6701366);
            // Confirming clears progressData and zeroes the selected slot's marker so it lists as
            // empty, then moves on to state 9.
            if (isKeyPressed(0x110000)) {
                progressData = new byte[0];
                if (statsSelection == 0) {
                    Actor2.mapHeight = 0;
                } else if (statsSelection == 1) {
                    Actor2.cameraShake = 0;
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
            --statsSelection;
        } else if (isKeyPressed(10)) {
            ++statsSelection;
        } else if (isKeyPressed(0x110000)) {
            if (pendingChoice == 3) {
                menuState = 13;
            } else if (pendingChoice == 15) {
                menuState = 9;
            }
        } else if (isKeyPressed(131072)) {
            if (pendingChoice == 3) {
                setScreen(3);
            } else if (pendingChoice == 25) {
                setScreen(25);
            } else {
                setScreen(15);
            }
            menuState = 0;
        } else if (isKeyPressed(16)) {
            menuState = 1;
        }
        // The three slots wrap around in both directions.
        if (statsSelection < 0) {
            statsSelection = 2;
        } else if (statsSelection > 2) {
            statsSelection = 0;
        }
    }

    private static void drawPauseMenu() {
        drawBackgroundFrame();
        drawScreen(10);
        drawPanelBackground(10);
        drawItemPanels(4, 31, 5911143, 4598860, menuIndex, 16758383, 8410654, 3, 3, 10);
        drawMenuLabels(4, 31, 10);
        // While the confirmation is open it takes all input and the menu keys are ignored.
        // Confirming goes to screen 5.
        if (confirmOpen) {
            drawSlotList(17);
            drawScreen(17);
            if (isKeyPressed(0x110000)) {
                confirmOpen = !confirmOpen;
                setScreen(5);
            } else if (isKeyPressed(131072)) {
                firstFrame = true;
                confirmOpen = !confirmOpen;
            }
            return;
        }
        if (isKeyPressed(0x110000)) {
            if (menuIndex == 0) {
                setScreen(15);
            }
            if (menuIndex == 1) {
                setScreen(29);
            }
            if (menuIndex == 2) {
                setScreen(28);
            }
            if (menuIndex == 3) {
                confirmOpen = true;
                return;
            }
        } else if (isKeyPressed(131072)) {
            setScreen(15);
            if (currentSection != sceneId) {
            }
            return;
        } else if (isKeyPressed(1)) {
            // The four entries wrap in both directions.
            if (--menuIndex < 0) {
                menuIndex = 3;
            }
            return;
        } else if (isKeyPressed(2) && ++menuIndex > 3) {
            menuIndex = 0;
        }
    }

    private static void drawQuitMenu() {
        drawBackgroundFrame();
        drawPanelBackground(7);
        drawScreenOverlay(7);
        drawScreen(7);
        if (isKeyPressed(0x110000)) {
            quitRequested = true;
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
        drawItemPanels(4, 21, 5911143, 4598860, menuIndex, 16758383, 8410654, 3, 3, 15);
        drawMenuLabels(4, 21, 15);
        if (confirmOpen) {
            drawSlotList(17);
            drawScreen(17);
            if (isKeyPressed(0x110000)) {
                confirmOpen = !confirmOpen;
                setScreen(5);
            } else if (isKeyPressed(131072)) {
                firstFrame = true;
                confirmOpen = !confirmOpen;
            }
            return;
        }
        handleMenuInput();
        if (isKeyPressed(0x110000)) {
            if (menuIndex == 0) {
                setScreen(15);
            }
            if (menuIndex == 1) {
                setScreen(29);
            }
            if (menuIndex == 2) {
                setScreen(28);
            }
            if (menuIndex == 3) {
                confirmOpen = true;
                return;
            }
        } else if (isKeyPressed(131072)) {
            setScreen(15);
            if (currentSection != sceneId) {
            }
            return;
        } else if (isKeyPressed(1)) {
            if (--menuIndex < 0) {
                menuIndex = 3;
            }
            return;
        } else if (isKeyPressed(2) && ++menuIndex > 3) {
            menuIndex = 0;
        }
    }
}
