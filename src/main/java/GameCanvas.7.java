import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas whose state is all static, shared by every instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable, Renderable {

    public static Midlet midlet;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int currentScreen;
    public static int screenState = 0;

    static Sprite[] sprites;
    static Sprite background;
    static Sprite charSprites;
    static byte[] buffer;
    static int[] intData;
    static byte[] indexTable;
    public static int tick;
    static Actor[] actors;
    static Image bannerImage;
    static Image baseImage;

    static String[] labels;
    static String[] menuLabels;
    public static int sceneId = 0;
    public static int selectedIndex;
    public static int menuCounter;
    public static int menuCounter2;
    public static byte difficulty = 1;
    /** Index of the selected save slot. */
    public static int statsSelection;
    static final Font smallFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font currentFont = smallFont;
    static int difficulty2 = 3;
    static String messageText = "text";
    public static int cursorPos = -1;
    public static int menuIndex2 = 0;
    public static boolean firstFrame = true;
    public static boolean autoAdvance;
    public static int activeSlot = -1;
    public static int centerX = 146;
    public static int centerY = 28;
    public static int[] keyCodes = {119, 196, 46, 193, 141, 78, 91, 147, 33, 115, 152, 154, 48, 55};
    public static int menuState;
    static int layoutStep = 1;


    /**
     * Bit masks tested against layoutStep when choosing the cursor frame.
     */
    static final int[] bitMasks = {0, 1, 2, 4, 8, 16};
    static int counter;
    static final int[] damageValues;
    public static int shakeTimer;
    static int extraCount;
    static int lastPicked;
    static int lastHover;
    static int[] ammoCounts;

    static int gameMode;
    static int animTarget;
    static int animStep;
    static int animBase;

    static int cursorPos2;
    public static int lifeBonus;
    public static int armorCount;
    public static int coins;
    public static int keys;
    /**
     * When set, the HUD item and cursor keys are ignored.
     */
    static boolean cheatFlag;

    /**
     * Height of the black bars drawn by {@link #updateFade(Graphics, int)}.
     */
    static int scoreBonus;

    // Character sets of the bitmap font, in glyph order
    static String nameA;
    static String nameB;
    static String nameC;
    static String nameD;

    /** When set, drawTextBlock leaves the clip unchanged. */
    static boolean animating;
    /** Number of following characters still drawn in red. */
    static byte highlightTimer;

    private static int pendingIndex;
    private static String[] extraLabels;
    public static final Font measureFont;


    /** RMS record store that holds the save slots + metadata. */
    static RecordStore recordStore;
    /** Save slot payload (records 1 to 3). */
    static byte[] progressData;
    /** Metadata record 4. */
    static byte[] loadBytes;
    public static short elapsedSeconds;
    public static Cursor loader;

    static boolean genuineUnlocked;
    static boolean dirty;
    static boolean cinematicMode;
    static boolean inCutscene;
    static int blinkCounter;
    /** When true the bonus counter panel is shown. */
    static boolean barActive;
    /** Phase of the bonus panel animation (0..3). */
    static int blinkPhase2;
    /** Direction of the bonus panel animation. */
    static boolean barVisible;
    public static int fadeTarget;
    public static int effectTimer;
    public static int elapsedMillis;


    public static int slot0PlayTime;
    public static int slot1PlayTime;
    public static int slot2PlayTime;

    /**
     * Per-frame gameplay HUD; also handles the item and cursor keys.
     */
    private static void drawHud() {
        graphics.setColor(0x452c4b);
        graphics.setClip(0, 0, 176, 30);
        graphics.fillRect(0, 0, 176, 30);
        background.drawFrame(0, 0, 88, 0, false, false, 0, -1, 0);
        drawWrappedText(0, "lv.", 0, 5, 8, 0, 0, 3);
        // Shows animIndex + 1 as two separate digit glyphs, e.g. animIndex 11 shows "1" and "2".
        drawWrappedText(0, "" + ((Actor2.animIndex + 1) / 10), 0, 30, 8, 0, 0, 3);
        drawWrappedText(0, "" + ((Actor2.animIndex + 1) % 10), 0, 40, 8, 0, 0, 3);
        // Bars take a percentage, e.g. health 30 of defaultState 60 gives 50. defaultState and
        // defaultFrame must be non-zero or the division throws.
        drawBar(0x4e, 5, 90, (Actor2.player.health * 100) / Actor2.defaultState, 0, false);
        drawBar(0x4e, 15, 90, (Actor2.player.energy * 100) / Actor2.defaultFrame, 1, false);
        drawWrappedText(0, "" + Actor2.player.health, 0, 75, 1, 8, 0xb0, 2);
        drawWrappedText(3, "" + Actor2.player.energy, 0, 75, 0xb, 8, 0xb0, 2);
        if (Actor2.bonusPoints > 0 && barActive) {
            // blinkCounter only runs down on screen 15 while no charge is active; reaching 0 flips
            // barVisible and starts the panel closing.
            if (screenState == 15 && Actor2.chargeTicks == 0 && blinkCounter > 0) {
                blinkCounter--;
                if (blinkCounter == 0) {
                    barVisible = !barVisible;
                }
            }
            // blinkPhase2 climbs to 3 while barVisible is set and falls back to 0 once it is
            // cleared; reaching 0 toggles barActive, which hides the panel from the next frame.
            if ((blinkPhase2 < 3) && (barVisible)) {
                blinkPhase2++;
            } else if ((blinkPhase2 > 0) && (!barVisible)) {
                blinkPhase2--;
                if (blinkPhase2 == 0) {
                    barActive = !barActive;
                }
            }
            drawProgressBar(blinkPhase2);
            sprites[34].drawFrame(0, 26, 10, 50, false, false, 0, -1, 0);
            drawWrappedText(4, labels[129] + ":", 0, 18, 37, 0, 0, 1);
            drawWrappedText(4, "" + Actor2.bonusPoints, 0, 0x3c, 0x24, 4, 0xb0, 1);
        }
        // auraRef and boss are created lazily on the first HUD frame, both using the background
        // sprite.
        if (Actor2.auraRef == null) {
            Actor2.auraRef = new Actor2();
            Actor2.auraRef.sprite = background;
            Actor2.auraRef.setAnimation(15);
        }
        if (Actor2.boss == null) {
            Actor2.boss = new Actor2();
            Actor2.boss.sprite = background;
            Actor2.boss.setAnimation(16);
        }
        // Item and cursor input is handled only on screen 15 outside cutscenes, or on screen 6,
        // and only while the player's action is 0.
        if ((!inCutscene && screenState == 15) || screenState == 6) {
            if (Actor2.player.action == 0) {
                // The count for item n lives at ammoCounts[n * 2 + 1], e.g. lastPicked 1
                // decrements ammoCounts[3]. applyBonus is still called when lastPicked is -1; the
                // switch then changes no count.
                if (isKeyPressed(0x800) && !cheatFlag) {
                    applyBonus(false, lastPicked);
                    Actor2.auraRef.setAnimation(10);
                    switch (lastPicked) {
                        default:
                            break;

                        case 0:
                            ammoCounts[(lastPicked * 2) + 1]--;
                            break;

                        case 1:
                            ammoCounts[(lastPicked * 2) + 1]--;
                            break;
                    }
                } else if (isKeyPressed(0x2000) && !cheatFlag) {
                    applyBonus(false, lastHover);
                    Actor2.auraRef.setAnimation(11);
                    switch (lastHover) {
                        default:
                            break;

                        case 2:
                            ammoCounts[(lastHover * 2) + 1]--;
                            break;

                        case 3:
                            ammoCounts[(lastHover * 2) + 1]--;
                            break;
                    }
                } else if (!isKeyPressed(0x10)) {
                    if (isKeyPressed(0x4000) && !cheatFlag) {
                        // cursorPos2 cycles through 18..20 in both directions: 21 wraps to 18 and
                        // 17 wraps to 20.
                        cursorPos2++;
                        if (cursorPos2 > 20) {
                            cursorPos2 = 18;
                        }
                        Actor2.auraRef.setAnimation(13);
                    } else if (isKeyPressed(0x8000) && !cheatFlag) {
                        cursorPos2--;
                        if (cursorPos2 < 18) {
                            cursorPos2 = 20;
                        }
                        Actor2.auraRef.setAnimation(14);
                    }
                }
            }
            background.drawFrame(0, 0x32, 0x58, 0xcc, false, false, 0, -1, 0);
            // bitMasks[(cursorPos2 - 18) + 1] maps cursor 18..20 to masks 1, 2 and 4; when
            // layoutStep lacks that bit, the frame three higher is drawn. E.g. layoutStep 1 and
            // cursorPos2 19 test 1 & 2 = 0, so frame 22 is shown.
            sprites[34].drawFrame(0, ((layoutStep & bitMasks[(cursorPos2 - 18) + 1]) == 0) ? (cursorPos2 + 3) : cursorPos2, 0x68, 0xb6, false, false, 0, -1, 0);
            drawAmmoRows(2, 4);
            // lastPicked and lastHover are recomputed here, after the key handling above, so a key
            // press always uses the values from the previous frame. Item 0 wins over item 1 and
            // item 2 over item 3; -1 means both counts are zero.
            if (ammoCounts[1] > 0) {
                lastPicked = 0;
                sprites[34].drawFrame(0, 16, 0x34, 0xcb, false, false, 0, -1, 0);
            } else if (ammoCounts[3] > 0) {
                lastPicked = 1;
                sprites[34].drawFrame(0, 17, 0x34, 0xcb, false, false, 0, -1, 0);
            } else {
                lastPicked = -1;
            }
            if (ammoCounts[5] > 0) {
                lastHover = 2;
                sprites[34].drawFrame(0, 14, 0x4c, 0xcb, false, false, 0, -1, 0);
            } else if (ammoCounts[7] > 0) {
                lastHover = 3;
                sprites[34].drawFrame(0, 15, 0x4c, 0xcb, false, false, 0, -1, 0);
            } else {
                lastHover = -1;
            }
            Actor2.auraRef.update();
        }
        // On screen 8 the transition runs twice per frame: here with mode 4 and again below with
        // mode 8.
        if ((cinematicMode || inCutscene)
                && (effectTimer <= fadeTarget)
                && (currentScreen == 8)) {
            updateTransition(effectTimer, fadeTarget, 4, true);
        }
        drawExtras();
        // The title is drawn for animTarget - animStep more frames.
        if (animStep < animTarget) {
            drawTitle(5, animBase);
            animStep++;
        }
        // difficulty2 climbs by one per frame until it reaches 3.
        if (difficulty2 < 3) {
            difficulty2++;
            int count = 0;
        }
        if ((cinematicMode || inCutscene)
                && (effectTimer <= fadeTarget)) {
            updateTransition(effectTimer, fadeTarget, currentScreen, false);
        }
    }

    /**
     * Grows the black curtain by 5 px per frame up to {@code target} while
     * cinematicMode is set and draws the top and bottom bars on
     * {@code graphics}; otherwise shrinks it back to 0 without drawing.
     */
    private static void updateFade(Graphics graphics, int target) {
        graphics.setClip(0, 0, 176, 208);
        if (cinematicMode) {
            // Grows 5 px per frame and clamps at target, e.g. a target of 30 is reached after 6
            // frames.
            scoreBonus += 5;
            if (scoreBonus >= target) {
                scoreBonus = target;
            }
            GameCanvas.graphics.setColor(0);
            graphics.fillRect(0, 0, 176, scoreBonus);
            graphics.fillRect(0, 208 - scoreBonus, 176, scoreBonus);
        } else {
            // While shrinking, nothing is drawn; the height bottoms out at 0.
            scoreBonus -= 5;
            if (scoreBonus >= 0) {
                return;
            }
            scoreBonus = 0;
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
    private static int charKind(int mode, char c) {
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
                int indexOf;
                if ((indexOf = nameA.indexOf(c)) >= 0) {
                    charSprites.drawFrame(slot, indexOf, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;
            case 1:
                if ((indexOf = nameA.indexOf(c)) >= 0) {
                    charSprites.drawFrame(slot, indexOf, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;
            case 2:
                if ((indexOf = nameC.indexOf(c) + nameA.length() + nameB.length()) >= 0) {
                    charSprites.drawFrame(slot, indexOf, x, y, false, false, 0, -1, 0);
                    return;
                }
                break;
            case 3:
                if ((indexOf = nameD.indexOf(c)
                        + nameA.length() + nameB.length() + nameC.length()) >= 0) {
                    charSprites.drawFrame(slot, indexOf, x, y, false, false, 0, -1, 0);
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
    private static int charWidth2(final char c) {
        int charWidth;
        return charWidth = currentFont.charWidth(c);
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
        int mark = start;
        int pos = mark;
        int length = text.length();
        // "lv." is drawn as one glyph, the first frame after nameA, nameB and nameC.
        if (text.equals("lv.")) {
            if ((pos = nameA.length() + nameB.length() + nameC.length()) >= 0) {
                charSprites.drawFrame(0, pos, x, y, false, false, 0, -1, 0);
            }
        } else {
            while (mark != length) {
                int c = 0;
                for (; pos < length && ((c += charKind(font, text.charAt(pos))) < maxWidth || maxWidth == 0); pos++) {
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
                    int even;
                    even = x;
                    // align 8 puts the right edge at x and 1 centres on x; any other value is
                    // left-aligned.
                    if (align == 8) {
                        even = x - c;
                    } else if (align == 1) {
                        even = x - (c / 2);
                    }
                    drawTextRun(mode, text, mark, pos, even, y, font);
                }
                if (pos == length) {
                    if (y < 0) {
                        return true;
                    }
                    return false;
                }
                mark = pos;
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
                x += charKind(kind, charAt);
            } catch (Exception ex) {
                ErrorLog.logException(ex);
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
                        lineWidth += charWidth2(text.charAt(pos));
                    }
                }
            } else {
                lineWidth = 0;
                for (; pos < size && ((lineWidth += charWidth2(text.charAt(pos))) < wrapWidth || wrapWidth == 0); pos++) {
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
    private static void drawShadowText(final String text, int start, final int end, int x, int y, Font font, int colour, boolean hasShadowColor, int layer) {
        int sx = x;
        int sy = y;
        Font font2 = font;
        graphics.setFont(font2);
        graphics.setColor(colour);
        for (int i = start; i < end; i++) {
            try {
                char charAt = text.charAt(i);
                if (hasShadowColor) {
                    graphics.setColor(layer);
                    graphics.drawChar(charAt, sx + 1, sy, 20);
                    graphics.drawChar(charAt, sx, sy + 1, 20);
                    graphics.drawChar(charAt, sx - 1, sy, 20);
                    graphics.drawChar(charAt, sx, sy - 1, 20);
                    graphics.drawChar(charAt, sx + 1, sy + 1, 20);
                    graphics.drawChar(charAt, sx - 1, sy - 1, 20);
                    graphics.drawChar(charAt, sx + 1, sy - 1, 20);
                    graphics.drawChar(charAt, sx - 1, sy + 1, 20);
                    char c=charAt;
                    // A '4' or '2' followed by character 20803 sets highlightTimer to 4, so this
                    // character and the next three are drawn red. The timer is static and carries
                    // across calls.
                    if ((c == '4' | c == '2') && i + 1 < text.length()) {
                        char c2 = text.charAt(i + 1);
                        c = c2;
                        if (c2 == 20803) {
                            highlightTimer = 4;
                        }
                    }
                    if (highlightTimer > 0) {
                        graphics.setColor(0xff0000);
                        highlightTimer--;
                    } else {
                        graphics.setColor(colour);
                    }

                } else {
                    char c = charAt;
                    if ((c == '4' | c == '2') && i + 1 < text.length()) {
                        char c3 = text.charAt(i + 1);
                        c = c3;
                        if (c3 == 20803) {
                            highlightTimer = 4;
                        }
                    }
                    if (highlightTimer > 0) {
                        graphics.setColor(0xff0000);
                        highlightTimer--;
                    } else {
                        graphics.setColor(colour);
                    }
                }
                // On screen 250 with currentScreen below 100, the colour depends on the line's y
                // in 20 px bands, darker toward the top; from y 100 down the colour chosen above
                // stays.
                if (screenState == 250 && currentScreen < 100) {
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
                graphics.drawString(new StringBuffer().append("").append(charAt).toString(), sx, sy, 20);
            }
            int charWidth = charWidth2(charAt);
            sx += charWidth;
        } catch (Exception e) {
            ErrorLog.logException(e);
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
            w += charWidth2(s.charAt(i));
        }
        return w;
    }

    /**
     * Horizontal marquee. One scroll offset, pendingIndex, is shared by all slots, and extraLabels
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
                                   final int c) {
        if (text == null || text == "") return;
        // The first call fills every slot with "" so the equals test below never sees null.
        if (GameCanvas.extraLabels[0] == null) {
            for (int i = 0; i < GameCanvas.extraLabels.length; ++i) {
                GameCanvas.extraLabels[i] = "";
            }
        }
        // New text restarts the scroll at -c, i.e. c px to the right of x.
        if (!GameCanvas.extraLabels[slot].equals(text)) {
            GameCanvas.pendingIndex = -c;
            GameCanvas.extraLabels[slot] = text;
        }
        g.setClip(x, y, w - 3, h);
        g.setFont(GameCanvas.smallFont);
        g.drawString(GameCanvas.extraLabels[slot], x - GameCanvas.pendingIndex, y, 0x14);
        GameCanvas.pendingIndex += speed;
        // Once the text has scrolled fully past, it re-enters from the right edge, e.g. w 100
        // restarts it 100 px right of x; speed is px per call.
        if (GameCanvas.pendingIndex > GameCanvas.measureFont.stringWidth(text)) {
            GameCanvas.pendingIndex = -w;
        }
        return;
    }

    private static void resetGame() {
        autoAdvance = false;
        sceneId = 0;
        activeSlot = -1;
        layoutStep = 1;
        elapsedSeconds = 0;
        elapsedMillis = 0;
        difficulty = 1;
        Actor2.queuedState = 0;
        Actor2.lives = 0;
        Actor2.armorCount = 0;
        Actor2.coins = 0;
        Actor2.ammo = 0;
        Actor2.bonusPoints = 0;
        Actor2.mapWidth = 0;
        Actor2.pendingOffset = 0;
        Actor2.selectedSlot = 0;
        Actor2.animIndex = 0;
        Cursor.stage = 0;
    }

    /**
     * Store layout: records 1 to 3 are save slots and record 4 is metadata. If the count is not 4,
     * the current progressData is appended three times, then loadBytes, and the store is closed.
     */
    protected static boolean openSave() {
        try {
            recordStore = RecordStore.openRecordStore("MK.sav", true);
            if ((recordStore.getNumRecords() == 0)
                    || (recordStore.getNumRecords() != 4)) {
                recordStore.addRecord(progressData, 0, progressData.length);
                recordStore.addRecord(progressData, 0, progressData.length);
                recordStore.addRecord(progressData, 0, progressData.length);
                recordStore.addRecord(loadBytes, 0, loadBytes.length);
                recordStore.closeRecordStore();
                return true;
            }
            DataInputStream dataInputStream = null;
            try {

                // Each slot starts with a byte mapWidth, a byte sceneId and an int of seconds,
                // kept as milliseconds, e.g. 90 becomes 90000. Slot 0 fills mapHeight,
                // selectedIndex and slot0PlayTime; slot 1 fills cameraShake, menuCounter and
                // slot1PlayTime; slot 2 fills pauseFrames, menuCounter2 and slot2PlayTime.
                for (int i = 0; i < 3; i++) {
                    progressData = recordStore.getRecord(i + 1);
                    if (progressData != null) {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(progressData);
                        dataInputStream = new DataInputStream(byteArrayInputStream);
                        Actor2.mapWidth = dataInputStream.readByte();
                        sceneId = dataInputStream.readByte();
                        elapsedMillis = dataInputStream.readInt() * 1000;
                        if (i == 0) {
                            Actor2.mapHeight = Actor2.mapWidth;
                            selectedIndex = sceneId;
                            slot0PlayTime = elapsedMillis;
                        } else if (i == 1) {
                            Actor2.cameraShake = Actor2.mapWidth;
                            menuCounter = sceneId;
                            slot1PlayTime = elapsedMillis;
                        } else {
                            Actor2.pauseFrames = Actor2.mapWidth;
                            menuCounter2 = sceneId;
                            slot2PlayTime = elapsedMillis;
                        }
                    }
                }
                loadBytes = recordStore.getRecord(4);
                readMeta();
                // Clears the mapWidth, sceneId and elapsedMillis left by the last slot read, after
                // the per-slot copies were taken.
                resetGame();
                return true;
            } catch (Exception ex) {
                ErrorLog.logException(ex);
                return false;
            }
        } catch (Exception ex2) {
            ErrorLog.logException(ex2);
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
                // statsSelection 0..2 picks record 1..3.
                progressData = recordStore.getRecord(statsSelection + 1);
                loadBytes = recordStore.getRecord(4);
                recordStore.closeRecordStore();
                return true;
            }
            recordStore.addRecord(progressData, 0, progressData.length);
            recordStore.addRecord(loadBytes, 0, loadBytes.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ErrorLog.logException(ex);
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
                recordStore.setRecord(statsSelection + 1, progressData, 0, progressData.length);
                recordStore.setRecord(4, loadBytes, 0, loadBytes.length);
                return true;
            }
            recordStore.addRecord(progressData, 0, progressData.length);
            recordStore.addRecord(loadBytes, 0, loadBytes.length);
            return true;
        } catch (Exception ex) {
            ErrorLog.logException(ex);
            return false;
        }
    }

    /** Draws prompt 12 and handles its two answer keys. */
    private static void showTitle() {
        drawSlotList(9);
        drawTextBlock(labels[12], 0, 88, 95, 1, 1, 0, 0, false, 0xFFC57C, false, true, 0x664136);
        // menuState 9 keeps runLoad polled each frame until it finishes, then moves to screen 15.
        if (menuState == 9) {
            if (runLoad(1)) {
                setScreen(15);
                menuState = 0;
                return;
            }
        }
        else if (isKeyPressed(0x110000)) {
            // runLoad starts on the next frame
            menuState = 9;
        } else if (isKeyPressed(0x20000)) {
            // Key 0x20000 goes to screen 15 without running runLoad.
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
    private static boolean runLoad(int mode) {
        // loader is null only when no task runs: the first call starts the tasks and later calls
        // poll them. Only task 1 is tracked; task 6 runs untracked.
        if (loader == null) {
            if (mode == 1) {
                int old = 0;
                // Mode 1 saves with mapWidth 1, then puts back 0 if it was 0; any other non-zero
                // value is left as 1, e.g. 3 becomes 1.
                if (Actor2.mapWidth != 0) {
                    old = 1;
                }
                Actor2.mapWidth = 1;
                saveProgress();
                if (old == 0) {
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
    private static boolean runSaveTask() {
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
        // Record 4 layout: int armorCount, int coins, int keys, boolean genuineUnlocked, boolean
        // dirty. Always returns true; a read failure is logged and leaves the fields read so far
        // set.
        DataInputStream dataInputStream = null;
        try {
            if ((loadBytes != null) && (loadBytes.length > 0)) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(loadBytes);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                armorCount = dataInputStream.readInt();
                coins = dataInputStream.readInt();
                keys = dataInputStream.readInt();
                // A keys value equal to lifeBonus is kept as 0.
                if (keys == lifeBonus) {
                    keys = 0;
                }
                genuineUnlocked = dataInputStream.readBoolean();
                dirty = dataInputStream.readBoolean();
                dataInputStream.close();
                if (dirty) {
                    // 31 sets bits 1, 2, 4, 8 and 16, so every cursor frame test in drawHud finds
                    // its bit set.
                    layoutStep = 31;
                }
            } else {
                genuineUnlocked = false;
                dirty = false;
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
        return true;
    }
}
