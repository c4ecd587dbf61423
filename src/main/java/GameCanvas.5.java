import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, Renderable {
    public static Graphics graphics;

    public static int currentScreen;
    public static int screenState = 0;

    static Sprite[] sprites;
    static Sprite background;
    static Sprite gameLoader;
    static Sprite backgroundPanel;
    static Image backgroundImage;

    static byte[] buffer;
    static int[] intData;

    static short[] shortTable;

    public static int tick;
    static Image[] fontImages = new Image[8];
    static Image backImage;
    static String[] labels;
    static String[] menuLabels;
    public static int sceneId = 0;
    public static byte difficulty = 1;

    public static int cursorY;
    static int stateFlag;

    /**
     * System face, plain style, small size. largeFont is bold and large.
     */
    static final Font smallFont = Font.getFont(0, 0, 8);
    static final Font largeFont = Font.getFont(0, 1, 16);
    static Font currentFont = smallFont;

    public static boolean firstFrame = true;
    public static int saveSlot = 0;
    static int flagMask = 1;
    /**
     * Index 0 tests no bit. Indices 1 to 5 each test a single bit of flagMask.
     */
    static final int[] bitMasks = new int[]{0, 1, 2, 4, 8, 16};
    public static int menuIndex;
    static int marqueeX;
    static int gameMode;
    static int bonusLevel;
    static final int textX;
    static int hintOffset;
    public static int highScore;
    public static int pendingChoice;



    /**
     * Draws and runs the seven-entry list screen: an animated preview, a scrolling description of
     * the selected entry, and up/down navigation that wraps at both ends.
     */
    private static void drawOptionsMenu() {
        drawBackgroundFrame();
        drawMainMenu();
        byte t = 13;
        drawPanelBackground(t);
        int count = 5;
        int top = 22;
        int secondL = 5911143;
        int firstL = 4598860;
        int iSlt = 16758383;
        int iSl2 = 8410654;
        int arc = 3;
        int arc2 = 3;
        drawItemPanels(count, top, secondL, firstL, menuIndex, iSlt, iSl2, arc, arc2, t);
        int posY = 42;
        int posX = 80;
        int width = 96;
        int height = 6;
        int n = 12;
        drawScrollbar(posX, posY, width, height, menuIndex, n);


        handleMenuInput();
        // The preview actor is built once and reused every frame. Leaving this screen clears it,
        // so it is rebuilt on the next visit.
        if (Actor2.anchor2 == null) {
            Actor2.anchor2 = new Actor2();
            Actor2.anchor2.direction = -1;
            Actor2.anchor2.posX = 32768;
            Actor2.anchor2.posY = 29184;
            Actor2.anchor2.direction = 1;
            Actor2.anchor2.sprite = sprites[1];
            Actor2.anchor2.facingLeft2 = false;
            Actor2.anchor2.hitCount = 16;
            Actor2.anchor2.setAnimation(2);
        }
        Actor2.anchor2.update();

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
        graphics.drawString(labels[64 + menuIndex], marqueeX, textX, 20);
        // Entry 2 also advances Actor2.focus, which must be non-null whenever that entry is
        // selected.
        if (menuIndex == 2) {
            firstFrame = true;
            Actor2.focus.update();
        }

        // scroll the description text leftwards, restarting once it has fully left the box
        marqueeX -= gameMode;

        String s = labels[64 + menuIndex];
        int charCount = labels[64 + menuIndex].length();
        int textWidth = textWidth(s);
        // The description restarts at x 88 once its right end has passed x 0. If gameMode is 0 the
        // text never moves.
        if (marqueeX < -textWidth) {
            marqueeX = 88;
        }

        for (int i = 0; i < 5; ++i)
            if (menuIndex != i + bonusLevel) {
                // Unselected names are cut to a 40 px column.
                graphics.setClip(35, 0, 40, 208);
                graphics.drawString(labels[16 + i + bonusLevel], 36, 37 + 22 * i, 0);
            }
        // There are seven entries (0..6), and navigation keeps bonusLevel at max(0, menuIndex -
        // 4). So an entry above 4 always sits in the bottom row, at y 125 = 37 + 22 * 4.
        if (menuIndex <= 4) {
            drawScrollingText(graphics, labels[16 + menuIndex], 35, 37 + 22 * menuIndex, 40, 20, 2, menuIndex, 70);
        } else {
            drawScrollingText(graphics, labels[16 + menuIndex], 35, 125, 40, 20, 2, menuIndex, 70);
        }
        // On this key the preview actor is dropped and the list scroll reset before switching to
        // screen 15.
        if (isKeyPressed(131072)) {
            if (Actor2.anchor2 != null) {
                Actor2.anchor2 = null;
            }
            setScreen(15);
            bonusLevel = 0;
            if (highScore != sceneId) {
                return;
            }
            return;
        }
        if (isKeyPressed(1)) {
            marqueeX = 88;
            // Moving up out of 5 or 6 shrinks the scroll offset by one. Stepping up from 0 wraps
            // to the last entry with offset 2, so rows 2..6 show.
            menuIndex--;

            if (menuIndex >= 4) {
                bonusLevel--;
            } else if (menuIndex < 0) {
                menuIndex = 6;
                bonusLevel = 2;
            }

            showScreen(menuIndex);
        } else if (isKeyPressed(2)) {
            marqueeX = 88;
            // Moving down into 5 or 6 grows the offset by one. Past 6 the list wraps to the top
            // with offset 0. Both directions reset the marquee so the new description starts at
            // the right.
            menuIndex++;
            if (menuIndex >= 5) {
                if (menuIndex > 6) {
                    menuIndex = 0;
                    bonusLevel = 0;
                } else {
                    bonusLevel++;
                }
            }
            showScreen(menuIndex);
        }
    }

    /**
     * Draws itemCount panels spaced yOffset apart in the layout chosen by renderType. An unknown
     * renderType draws nothing.
     */
    private static void drawItemPanels(int itemCount, int yOffset, int color1, int color2, int selectedIndex, int selColor1, int selColor2, int arc, int arc2, int renderType) {

        // The shared Graphics keeps whatever clip was last set, for example the narrow label
        // column above. So the clip is reset to the full 176 x 208 screen before drawing.
        graphics.setClip(0, 0, 176, 208);
        switch (renderType) {
            case 15:
                for (int i = 0; i < itemCount; ++i) {
                    // An item takes the selected colours when it is the selected index, or when
                    // the selection lies past the last item and it is the last item. So a
                    // selection beyond the shown count pins the highlight to the final panel. Each
                    // panel is an outer fill with a 2 px inset fill over it, so the inset must be
                    // drawn second.
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color1 : selColor1);

                    graphics.fillRoundRect(16, 49 + i * yOffset, 144, 19, arc, arc2);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color2 : selColor2);

                    graphics.fillRoundRect(18, 51 + i * yOffset, 140, 15, arc, arc2);
                }
                break;
            case 5:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color1 : selColor1);

                    graphics.fillRoundRect(18, 85 + i * yOffset, 140, 20, arc, arc2);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color2 : selColor2);

                    graphics.fillRoundRect(20, 87 + i * yOffset, 136, 16, arc, arc2);
                }
                break;
            case 13:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color1 : selColor1);

                    graphics.fillRoundRect(14, 36 + i * yOffset, 20, 20, arc, arc2);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color2 : selColor2);

                    graphics.fillRoundRect(16, 38 + i * yOffset, 16, 16, arc, arc2);
                    graphics.setColor(5911143);

                    graphics.fillRect(38, 54 + i * yOffset, 42, 2);
                }
                break;
            case 10:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color1 : selColor1);

                    graphics.fillRoundRect(25, 52 + i * yOffset, 128, 26, arc, arc2);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color2 : selColor2);

                    graphics.fillRoundRect(26, 54 + i * yOffset, 126, 22, arc, arc2);
                }
                break;
            case 12:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color1 : selColor1);

                    graphics.fillRoundRect(17, 65 + i * yOffset, 20, 20, arc, arc2);
                    graphics.fillRoundRect(43, 65 + i * yOffset, 24, 20, arc, arc2);
                    graphics.fillRoundRect(73, 65 + i * yOffset, 80, 20, arc, arc2);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color2 : selColor2);

                    graphics.fillRoundRect(19, 67 + i * yOffset, 16, 16, arc, arc2);
                    graphics.fillRoundRect(45, 67 + i * yOffset, 20, 16, arc, arc2);
                    graphics.fillRoundRect(75, 67 + i * yOffset, 76, 16, arc, arc2);
                }
                break;
            case 18:
                for (int i = 0; i < itemCount; ++i) {
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color1 : selColor1);

                    graphics.fillRoundRect(17, 42 + i * yOffset, 20, 20, arc, arc2);
                    graphics.fillRoundRect(43, 42 + i * yOffset, 24, 20, arc, arc2);
                    graphics.fillRoundRect(73, 42 + i * yOffset, 80, 20, arc, arc2);
                    graphics.setColor(i != selectedIndex && (selectedIndex < itemCount || i != itemCount - 1) ? color2 : selColor2);

                    graphics.fillRoundRect(19, 44 + i * yOffset, 16, 16, arc, arc2);
                    graphics.fillRoundRect(45, 44 + i * yOffset, 20, 16, arc, arc2);
                    graphics.fillRoundRect(75, 44 + i * yOffset, 76, 16, arc, arc2);
                }
                break;
            case 16:
                for (int i = 0; i < itemCount; ++i) {
                    // Each frame depends only on flagMask bits 1, 2 and 4 (bitMasks[1..3]): frame
                    // 84 when the bit is clear, the other frame when it is set.
                    background.drawFrame(0, (flagMask & bitMasks[1]) == 0 ? 84 : 21, 112, 50, false, false,
                            0, -1, 0);
                    background.drawFrame(0, (flagMask & bitMasks[2]) == 0 ? 84 : 21, 112, 85, false, false,
                            0, -1, 0);
                    background.drawFrame(0, (flagMask & bitMasks[3]) == 0 ? 84 : 21, 112, 120, false, false,
                            0, -1, 0);
                }
                break;
            case 19:
                for (int i = 0; i < itemCount; ++i) {
                    background.drawFrame(0, (flagMask & bitMasks[1]) == 0 ? 84 : 57, 112, 36, false, false, 0, -1, 0);

                    background.drawFrame(0, (flagMask & bitMasks[2]) == 0 ? 84 : 57, 112, 71, false, false, 0, -1, 0);

                    background.drawFrame(0, (flagMask & bitMasks[3]) == 0 ? 84 : 57, 112, 106, false, false, 0, -1, 0);
                }
                break;

        }
    }

    /**
     * Draws labels for the first type items in the layout chosen by panelIndex. The selected item
     * uses text style 0 and the others style 1. Items past index 3 get no label.
     */
    private static void drawMenuLabels(int type, int spacing, int panelIndex) {

        graphics.setClip(0, 0, 176, 208);
        switch (panelIndex) {
            case 5:
                for (int i = 0; i < type; ++i) {
                    graphics.setColor(16777215);
                    if (i == 0) {
                        drawWrappedText(i == menuIndex ? 0 : 1, labels[115], 0, 30, 89 + i * spacing, 0, 0, 0);
                        // Difficulty 0 shows labels[113]; any other value shows labels[114].
                        drawWrappedText(i == menuIndex ? 0 : 1, difficulty == 0 ? labels[113] : labels[114], 0, 123, 89 + i * spacing, 0, 0, 0);
                    }

                }
                break;
            case 15:
                for (int i = 0; i < type; ++i) {

                    if (i == 0) {
                        drawWrappedText(i == menuIndex ? 0 : 1, labels[106], 0, 26, 52 + i * spacing, 0, 0, 0);
                    } else if (i == 1) {
                        drawWrappedText(i == menuIndex ? 0 : 1, labels[108], 0, 31, 52 + i * spacing, 0, 0, 0);
                    } else if (i == 2) {
                        drawWrappedText(i == menuIndex ? 0 : 1, labels[3], 0, 66, 52 + i * spacing, 0, 0, 0);
                    } else if (i == 3) {
                        drawWrappedText(i == menuIndex ? 0 : 1, labels[109], 0, 46, 52 + i * spacing, 0, 0, 0);
                    }
                }
                break;
            case 10:
                for (int i = 0; i < type; ++i) {
                    graphics.setColor(16777215);
                    if (i == 0) {
                        drawWrappedText(i == menuIndex ? 0 : 1, labels[106], 0, 28, 58 + i * spacing, 0, 0, 0);
                    } else if (i == 1) {

                        drawWrappedText(i == menuIndex ? 0 : 1, labels[107], 0, 28, 58 + i * spacing, 0, 0, 0);
                    } else if (i == 2) {
                        drawWrappedText(i == menuIndex ? 0 : 1, labels[3], 0, 63, 58 + i * spacing, 0, 0, 0);
                    } else if (i == 3) {
                        drawWrappedText(i == menuIndex ? 0 : 1, labels[109], 0, 53, 58 + i * spacing, 0, 0, 0);
                    }
                }
                break;
        }
    }

    private static void drawProgressScreen() {
        drawPanelFrame();
        drawScreen(2);
        // barWidth is taken before currentScreen is clamped, so it is capped on its own. At 50 the
        // bar is 166 * 50 / 100 = 83 px. At 120 it would be 199 and is cut to 166.
        int barWidth = 166 * currentScreen / 100;
        if (currentScreen > 100) {
            currentScreen = 100;
        }
        if (barWidth > 166) {
            barWidth = 166;
        }
        if (screenState == 6 || screenState == 12 || screenState == 5 || screenState == 250
                || pendingChoice == 6 || pendingChoice == 5 || pendingChoice == 12) {

            drawTextBlock(labels[28 + hintOffset], 0, 17, 45, 0, 3, 140, 0, false, 16762236, false, true, 6701366);

            // This runs only inside the block above, which pendingChoice 12 already satisfies. The
            // new offset takes effect on the next frame, which then shows labels[116].
            if (screenState == 15 && pendingChoice == 12) {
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
        drawWrappedText(0, "" + (currentScreen / 10) + "" + (currentScreen % 10) + "%", 0, 171, 187, 8, 176, 0);

        // Frames 4 to 9 cycle with tick, and the sprite rides the tip of the bar.
        gameLoader.drawFrame(0, 4 + tick % 6, 4 + barWidth, 171, false, false, 0, -1, 0);


        // Under screenState 250 the bar starts again from empty, but only after a frame has been
        // drawn at 100.
        if (screenState == 250 && currentScreen == 100) {
            currentScreen = 0;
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

            background.drawFrame(0, 7, 23 + 18 * i, 15, false, false, 0, -1, 0);
            background.drawFrame(0, 7, 23 + 18 * i, 123, false, false, 0, -1, 0);
        }
        for (int i = 0; i < 4; ++i) {

            background.drawFrame(0, 6, 9, 35 + 18 * i, false, false, 0, -1, 0);
            background.drawFrame(0, 6, 162, 35 + 18 * i, false, false, 0, -1, 0);
        }

        background.drawFrame(0, 5, 5, 12, false, false, 0, -1, 0);

        background.drawFrame(0, 5, 171, 12, true, false, 0, -1, 0);

        background.drawFrame(0, 5, 5, 131, false, true, 0,
                -1, 0);

        background.drawFrame(0, 5, 171, 131, true, true,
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

            background.drawFrame(0, 7, 24 + 18 * i, 4, false, false, 0, -1, 0);
            background.drawFrame(0, 7, 24 + 18 * i, 198, false, false, 0, -1, 0);
        }
        for (int i = 0; i < 9; ++i) {

            background.drawFrame(0, 6, 5, 25 + 18 * i, false, false, 0, -1, 0);
            background.drawFrame(0, 6, 165, 25 + 18 * i, false, false, 0, -1, 0);
        }

        background.drawFrame(0, 5, 1, 1, false, false, 0, -1, 0);
        background.drawFrame(0, 5, 174, 1, true, false, 0, -1, 0);
        background.drawFrame(0, 5, 1, 206, false, true, 0, -1, 0);
        background.drawFrame(0, 5, 174, 206, true, true, 0, -1, 0);
    }

    private static void drawScreenOverlay(int type) {
        switch (type) {
            case 11:
                // The clip crops the image to a 45 x 61 window. It stays in place for any drawing
                // that follows.
                graphics.setClip(23, 61, 45, 61);
                graphics.drawImage(fontImages[0], 23, 61, 0);
                background.drawFrame(0, 85, 15, 182, false, false, 0, -1, 0);

                background.drawFrame(0, 85, 159, 182, true, false,
                        0, -1, 0);
                break;
            case 1:


                break;
            case 3:

                background.drawFrame(0, 42, 45, 173, false, false, 0, -1, 0);

                // saveSlot pushes the two arrows apart by the same amount on each side: left at 50
                // - saveSlot, right at 126 + saveSlot.
                background.drawFrame(0, 20, 50 - saveSlot, 174, true, false, 0, -1, 0);

                background.drawFrame(0, 20, 126 + saveSlot, 174, false, false, 0, -1, 0);
                break;
            case 10:

                background.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);
                break;
            case 4:
                background.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);
                break;
            case 7:

                background.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);
                break;
            case 6:

                background.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);
                break;
            case 5:

                background.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);
                break;
            case 8:

                background.drawFrame(0, 42, 44, 11, false, false, 0, -1, 0);

                // These arrows follow cursorY with the same 47 px row step used by drawSlotList,
                // so the two must change together.
                background.drawFrame(0, 20, 0 - saveSlot, 40 + cursorY * 47, false, false, 0, -1, 0);

                background.drawFrame(0, 20, 176 + saveSlot, 40 + cursorY * 47, true, false,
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
     * Mode 8 draws three save slots 47 px apart. The slot at cursorY is drawn 1 px larger on every
     * side in highlight colours; a cursorY outside 0..2 highlights none. Modes 9 and 17 draw one
     * framed box, 17 being wider. Other modes draw nothing.
     */
    private static void drawSlotList(int mode) {
        graphics.setClip(0, 0, 176, 208);

        if (mode == 8) {
            for (int i = 0; i < 3; ++i)
                if (i != cursorY) {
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
}
