import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is drawn into a 176x208 area, and all state is held in static fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable, Renderable
{
    public static Graphics screenGraphics;
    public static int currentScreen;
    static Sprite sprites[];
    static Sprite background;
    static Sprite backgroundPanel;
    static byte buffer[];
    static int intData[];
    static short shortTable[];
    static Image backImage;
    static String labels[];
    static String menuLabels[];
    static String hintLabels[];
    public static int sceneId = 0;
    public static int selectedIndex = 0;
    public static int menuCounter = 0;
    public static int menuCounter2 = 0;
    public static boolean confirmMode = false;
    public static byte difficulty = 1;
    public static int menuIndex = 0;
    public static int cursorY = 0;
    static final Font smallFont = Font.getFont(0, 0, 8);
    static Font currentFont = smallFont;
    public static boolean firstFrame = true;
    static int pendingKey = -1;
    public static int combo;
    public static int shakeTimer;
    static boolean blinkOn;
    static int extraCount;
    static int choice;
    static int boxY;
    static int selectedItem;
    static int multiplier;
    static int dialogStep;
    // Per item: icon frame at even slots, count at odd slots; prices from slot 14 on
    static int ammoCounts[];
    static int animFrame;
    static int marqueeX;
    static int gameMode;
    static boolean initialized;
    static int firstVisible;
    static int listTop;
    static final int marqueeBaselineY;
    static boolean errorShown;
    static int hintOffset;
    public static int armorCount;
    public static int coins;
    public static int keys;
    static int charsPerLine;
    public static int playerVars[];
    public static int enemyVars[];
    public static int itemVars[];
    public static Cursor loader;
    static byte byteMode;
    public static int pendingChoice;
    static boolean isTutorial;
    
    private static void drawMainMenu2()
    {
        screenGraphics.setColor(0x584674);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.fillRect(0, 0, 176, 208);
        background.drawFrame(0, 42, 45, 5, false, false, 0, -1, 0);
        drawLabel(0, labels[181], 0, 44, 10, 0, 0, 0);
        drawTextBlock(hintLabels[25], 0, 10, 40, 0, 1, 166, 0, false, 0xffc57c, false, true, 0x664136);
        drawTextBlock(hintLabels[26], 0, 10, 70, 0, 1, 166, 0, false, 0xffc57c, false, true, 0x664136);
        drawTextBlock(hintLabels[27], 0, 10, 90, 0, 1, 166, 0, false, 0xffc57c, false, true, 0x664136);
        drawTextBlock(hintLabels[28], 0, 10, 110, 0, 1, 166, 0, false, 0xffc57c, false, true, 0x664136);
        drawTextBlock(hintLabels[29], 0, 10, 130, 0, 2, 166, 0, false, 0xffc57c, false, true, 0x664136);
        drawSoftKeyIcons(999, 3);
        if(isKeyPressed(0x20000))
        {
            // byteMode is set by updateTransaction from pendingChoice; a value other than 0, 1 or
            // 2 leaves this screen open on the key press.
            if(byteMode == 0)
            {
                switchScreen(40);
                return;
            }
            if(byteMode == 1)
            {
                switchScreen(41);
                return;
            }
            if(byteMode == 2)
                switchScreen(42);
        }
    }
    
    private static void drawConfirmDialog()
    {
        screenGraphics.setColor(0x584674);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.fillRect(0, 0, 176, 208);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setClip(0, 0, 176, 208);
        drawWrappedText(labels[221], screenGraphics, 0, currentFont.stringWidth(labels[221]), 8, -15, 160, 208, 1);
        // rowOffset is the number of 8-pixel lines the second text is pushed down. For example, a
        // width of 320 with charsPerLine 20 gives 320 / 4 / 20 = 4, so it is drawn at 15 + 32 =
        // 47. charsPerLine must not be zero or the division throws.
        int rowOffset = currentFont.stringWidth(labels[38]) / 4 / charsPerLine;
        drawWrappedText(labels[239], screenGraphics, 0, currentFont.stringWidth(labels[239]), 8, 15 + rowOffset * 8, 160, 208, 1);
        if(isKeyPressed(0x20000))
        {
        switchScreen(40);
        } else
        if(isKeyPressed(0x10000))
            switchScreen(5);
        drawSoftKeys("No", "Yes");
    }
    
    private static void drawPromptDialog()
    {
        screenGraphics.setColor(0x584674);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.fillRect(0, 0, 176, 208);
        screenGraphics.setClip(0, 0, 176, 208);
        drawWrappedText(hintLabels[52], screenGraphics, 0, currentFont.stringWidth(hintLabels[52]), 8, 15, 160, 208, 1);
        if(isKeyPressed(0x20000))
        {
            if(pendingChoice == 40)
                switchScreen(pendingChoice);
            else
                switchScreen(15);
            blinkOn = false;
            extraCount = 0;
            hintOffset = 0;
        } else
        if(isKeyPressed(0x10000))
        {
            // choice takes pendingChoice only when that is 40, 41 or 42; any other value keeps the
            // previous choice for updateTransaction.
            switch(pendingChoice)
            {
            case 40: // '('
                choice = 40;
                break;

            case 41: // ')'
                choice = 41;
                break;

            case 42: // '*'
                choice = 42;
                break;
            }
            // Clearing these before leaving lets the next screen's blink and scroll start from
            // zero.
            blinkOn = false;
            extraCount = 0;
            hintOffset = 0;
            switchScreen(43);
        }
        drawSoftKeys("Yes", "No");
    }
    
    private static void updateTransaction()
    {
        screenGraphics.setColor(0x584674);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.fillRect(0, 0, 176, 208);
        drawLabel(0, labels[182], 0, 59, 10, 0, 0, 0);
        drawTextBlock(labels[203], 0, 10, 104, 0, 2, 166, 0, false, 0xffc57c, false, true, 0x664136);
        // This is polled every frame. The first call starts a Cursor, and later calls only wait
        // for it to report finished.
        if(loader == null)
        {
            // With bit 8 of featureFlags set, firstUse is false whatever the counters hold.
            // Otherwise it is true only while the counter for the chosen screen is still zero. A
            // choice outside 40..42 leaves firstUse as it was.
            if((AppConfig.featureFlags & 8) != 0)
            {
                Cursor.firstUse = false;
            } else
            {
                switch(choice)
                {
                case 40: // '('
                    if(armorCount == 0)
                        Cursor.firstUse = true;
                    else
                        Cursor.firstUse = false;
                    break;

                case 41: // ')'
                    if(keys == 0)
                        Cursor.firstUse = true;
                    else
                        Cursor.firstUse = false;
                    break;

                case 42: // '*'
                    if(coins == 0)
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
            if(Cursor.resultCode == 4)
            {
                if(choice == 40 || choice == 41 || choice == 42)
                {
                    switchScreen(choice);
                    return;
                }
                // Each branch below requires choice to be 40, 41 or 42.
                if(choice == 40)
                {
                    armorCount++;
                    saveOptions(true);
                } else
                if(choice == 41)
                {
                    ammoCounts[3] += Integer.parseInt(hintLabels[9]);
                    ammoCounts[7] += Integer.parseInt(hintLabels[11]);
                    ammoCounts[9] += Integer.parseInt(hintLabels[13]);
                    ammoCounts[11] += Integer.parseInt(hintLabels[15]);
                    GameWorld.player.hp = GameWorld.maxHp;
                    GameWorld.player.mp = GameWorld.maxMp;
                    GameWorld.statusTimer = 0;
                    GameWorld.refreshStatus();
                    keys++;
                    saveOptions(true);
                } else
                if(choice == 42)
                {
                    coins++;
                    saveOptions(true);
                }
                switchScreen(44);
            } else
            {
                // byteMode records which of screens 40, 41 and 42 to go back to; drawMainMenu2
                // maps 0, 1 and 2 back to those screens, so the two mappings must change together.
                if(pendingChoice == 40)
                    byteMode = 0;
                else
                if(pendingChoice == 41)
                    byteMode = 1;
                else
                if(pendingChoice == 42)
                    byteMode = 2;
                switchScreen(45);
            }
            // Dropping the finished loader makes the next call here start a new Cursor.
            loader = null;
        }
    }
    
    private static void drawResultScreen(int screen, int result)
    {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
        // The text starts at the bottom edge, y = 208, and rises by 2 pixels per frame as
        // hintOffset grows.
        drawTextBlock(menuLabels[screen], 0, 88, -hintOffset + 208, 1, 100, 88, 30, true, 0xffffff, false, false, 0);
        drawTextBlock(labels[159], 0, 88, 183, 1, 1, 88, 0, true, 0xffffff, false, false, 0);
        int pad = 0;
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
            if(sceneId == 7 && result == 700)
                limit = 350;
        // Key 16 skips the scroll, with the same exit target as the automatic close.
        if(isKeyPressed(16))
        {
            if(sceneId == 7 && result == 700)
                switchScreen(5);
            else
                switchScreen(15);
        } else
        if(hintOffset < limit)
            hintOffset += 2;
        else
        if(sceneId == 7 && result == 700)
            switchScreen(5);
        else
            switchScreen(15);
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
        if(!initialized && GameWorld.savedProgress == 0)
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
                GameWorld.eventFlags[index] = 0;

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
        case 0: // '\0'
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                // The effect is placed 4000 units left of the player, and 8000 units higher unless
                // the player is lowered in map mode 3.
                if(!silent)
                    if(GameWorld.mapMode == 3 && GameWorld.player.lowered)
                        GameWorld.spawnEffect(22, 12, GameWorld.player.x - 4000, GameWorld.player.y, false).setDirection(0);
                    else
                        GameWorld.spawnEffect(22, 12, GameWorld.player.x - 4000, GameWorld.player.y - 8000, false).setDirection(0);
                // The heal adds itemEffects[0] and is clamped. For example, hp 90 plus 30 with
                // maxHp 100 ends at 100.
                GameWorld.player.hp += Renderable.itemEffects[0];
                if(GameWorld.player.hp > GameWorld.maxHp)
                {
                    GameWorld.player.hp = GameWorld.maxHp;
                    return;
                }
            }
            break;

        case 1: // '\001'
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                if(!silent)
                    if(GameWorld.mapMode == 3 && GameWorld.player.lowered)
                        GameWorld.spawnEffect(22, 12, GameWorld.player.x - 4000, GameWorld.player.y, false).setDirection(0);
                    else
                        GameWorld.spawnEffect(22, 12, GameWorld.player.x - 4000, GameWorld.player.y - 8000, false).setDirection(0);
                GameWorld.player.hp = GameWorld.maxHp;
                return;
            }
            break;

        case 2: // '\002'
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                if(!silent)
                    if(GameWorld.mapMode == 3 && GameWorld.player.lowered)
                        GameWorld.spawnEffect(22, 11, GameWorld.player.x - 4000, GameWorld.player.y, false).setDirection(0);
                    else
                        GameWorld.spawnEffect(22, 11, GameWorld.player.x - 4000, GameWorld.player.y - 8000, false).setDirection(0);
                GameWorld.player.mp += Renderable.itemEffects[2];
                if(GameWorld.player.mp > GameWorld.maxMp)
                {
                    GameWorld.player.mp = GameWorld.maxMp;
                    return;
                }
            }
            break;

        case 3: // '\003'
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                if(!silent)
                    if(GameWorld.mapMode == 3 && GameWorld.player.lowered)
                        GameWorld.spawnEffect(22, 11, GameWorld.player.x - 4000, GameWorld.player.y, false).setDirection(0);
                    else
                        GameWorld.spawnEffect(22, 11, GameWorld.player.x - 4000, GameWorld.player.y - 8000, false).setDirection(0);
                GameWorld.player.mp = GameWorld.maxMp;
                return;
            }
            break;

        case 4: // '\004'
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                if(!silent)
                    if(GameWorld.mapMode == 3 && GameWorld.player.lowered)
                        GameWorld.spawnEffect(22, 25, GameWorld.player.x - 4000, GameWorld.player.y, false).setDirection(0);
                    else
                        GameWorld.spawnEffect(22, 25, GameWorld.player.x - 4000, GameWorld.player.y - 8000, false).setDirection(0);
                // maxHp rises first, so the refill to full uses the new maximum.
                GameWorld.maxHp += Renderable.itemEffects[4];
                GameWorld.player.hp = GameWorld.maxHp;
                GameWorld.hpUpgrades++;
                return;
            }
            break;

        case 5: // '\005'
            if(ammoCounts[slot * 2 + 1] > 0)
            {
                if(!silent)
                    if(GameWorld.mapMode == 3 && GameWorld.player.lowered)
                        GameWorld.spawnEffect(22, 26, GameWorld.player.x - 4000, GameWorld.player.y, false).setDirection(0);
                    else
                        GameWorld.spawnEffect(22, 26, GameWorld.player.x - 4000, GameWorld.player.y - 8000, false).setDirection(0);
                GameWorld.maxMp += Renderable.itemEffects[5];
                GameWorld.player.mp = GameWorld.maxMp;
                GameWorld.mpUpgrades++;
                return;
            }
            break;

        case 6: // '\006'
            // Slot 6 only shows its effect and changes no stats.
            if(ammoCounts[slot * 2 + 1] > 0 && !silent)
                if(GameWorld.mapMode == 3 && GameWorld.player.lowered)
                    GameWorld.spawnEffect(22, 27, GameWorld.player.x - 4000, GameWorld.player.y, false).setDirection(0);
                else
                    GameWorld.spawnEffect(22, 27, GameWorld.player.x - 4000, GameWorld.player.y - 8000, false).setDirection(0);
            break;
        }
    }
    
    private static void drawUpgradeMenu()
    {
        drawBackgroundFrame();
        drawPanelBackground(12);
        drawScreen(12);
        drawMainMenu();
        drawScrollbar(155, 70, 79, 6, shakeTimer, 9);
        drawItemPanels(4, 23, 0x5a3267, 0x462c4c, shakeTimer, 0xffb66f, 0x80561e, 3, 3, 12);
        // The bars take a percentage. For example, hp 45 of maxHp 60 gives 45 * 100 / 60 = 75.
        // maxHp and maxMp must be non-zero.
        drawBar(39, 46, 47, GameWorld.player.hp * 100 / GameWorld.maxHp, 0, false);
        drawBar(115, 46, 47, GameWorld.player.mp * 100 / GameWorld.maxMp, 1, false);
        screenGraphics.setFont(smallFont);
        screenGraphics.setColor(0xffffff);
        screenGraphics.setClip(19, 155, 135, 35);
        screenGraphics.drawString(labels[83 + shakeTimer], marqueeX, 170, 20);
        // The description scrolls left by gameMode pixels per frame. It restarts at x = 88 once
        // its whole width has passed the left edge.
        marqueeX -= gameMode;
        String label = labels[83 + shakeTimer];
        labels[83 + shakeTimer].length();
        int labelWidth = textWidth(label);
        if(marqueeX < -labelWidth)
            marqueeX = 88;
        drawLabel(0, (new StringBuffer()).append("").append(GameWorld.player.hp).append("/").append(GameWorld.maxHp).toString(), 0, 38, 34, 0, 176, 2);
        drawLabel(3, (new StringBuffer()).append("").append(GameWorld.player.mp).append("/").append(GameWorld.maxMp).toString(), 0, 115, 34, 0, 176, 2);
        handleMenuInput();
        int row = 0;
        // Four of the seven items are visible. The loop relies on firstVisible staying at max(0,
        // shakeTimer - 3), so visibleIndex never passes 6.
        for(int visibleIndex = firstVisible; visibleIndex < firstVisible + 4; visibleIndex++)
        {
            if(shakeTimer != visibleIndex)
            {
                screenGraphics.setClip(70, 0, 90, 208);
                screenGraphics.drawString(labels[76 + visibleIndex], listTop - 10, listTop + 23 * row - 17, 0);
            }
            int countX = 46;
            // A single-digit count is moved 10 pixels right so that counts line up on their right
            // edge. The shop's 99 cap keeps counts to two digits there.
            if(ammoCounts[visibleIndex * 2 + 1] < 10)
                countX = 56;
            drawLabel(0, (new StringBuffer()).append("").append(ammoCounts[visibleIndex * 2 + 1]).toString(), 0, countX, 68 + 23 * row, 0, 176, 0);
            sprites[34].drawFrame(0, ammoCounts[visibleIndex * 2], 27, 83 + 23 * row, false, false, 0, -1, 0);
            drawLabel(0, "x", 0, 36, 69 + 23 * row, 0, 176, 0);
            // After an item is used, animFrame runs from 0 up to 40, drawing frames 30..34
            // (animFrame / 8 + 30) on the selected row. List navigation waits for it to reach 40.
            if(animFrame < 40)
            {
                int clampedRow;
                // Selections 4..6 scroll the list, so they are always drawn in the bottom row, row
                // 3.
                if((clampedRow = shakeTimer) > 3)
                    clampedRow = 3;
                sprites[34].drawFrame(0, animFrame / 8 + 30, 27, 83 + 23 * clampedRow, false, false, 0, -1, 0);
                animFrame++;
            }
            row++;
        }
        if(shakeTimer <= 3)
            drawSelectedLabel(screenGraphics, labels[76 + shakeTimer], 80, listTop + 23 * shakeTimer - 18, 70, 20, 2, shakeTimer, 120);
        else
            drawSelectedLabel(screenGraphics, labels[76 + shakeTimer], 80, listTop + 23 * 3 - 18, 70, 20, 2, shakeTimer, 120);
        if(dialogStep == 1)
        {
            // The box is drawn beside the selected row: 51 + 23 * row, with rows past 3 held at
            // 120.
            switch(shakeTimer)
            {
            case 0: // '\0'
                boxY = 51;
                break;

            case 1: // '\001'
                boxY = 74;
                break;

            case 2: // '\002'
                boxY = 97;
                break;

            default:
                boxY = 120;
                break;
            }
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.setColor(0x5a3267);
            screenGraphics.fillRoundRect(103, boxY, 50, 50, 4, 4);
            screenGraphics.setColor(0xffb66f);
            screenGraphics.fillRoundRect(105, boxY + 2, 46, 46, 4, 4);
            screenGraphics.setColor(0x5a3267);
            screenGraphics.fillRoundRect(107, boxY + 4, 42, 42, 4, 4);
            screenGraphics.setClip(0, 0, 176, 208);
            // The top option is selectedItem 2 and the bottom is 1. Up and down both toggle, since
            // there are only two options. multiplier flips in step with selectedItem.
            int cursorRow = selectedItem == 2 ? 0 : 1;
            screenGraphics.setColor(0xc0559c6c);
            screenGraphics.fillRoundRect(109, boxY + 6 + cursorRow * 19, 38, 19, 4, 4);
            drawLabel(0, labels[9], 0, 115, boxY + 8, 0, 0, 1);
            drawLabel(0, labels[8], 0, 115, boxY + 28, 0, 0, 1);
        }
        if(dialogStep == 1)
        {
            if(isKeyPressed(1))
            {
                if(selectedItem == 1)
                    selectedItem = 2;
                else
                    selectedItem = 1;
                if(multiplier == 1)
                    multiplier = 2;
                else
                    multiplier = 1;
            } else
            if(isKeyPressed(2))
            {
                if(multiplier == 1)
                    multiplier = 2;
                else
                    multiplier = 1;
                if(selectedItem == 1)
                    selectedItem = 2;
                else
                    selectedItem = 1;
            } else
            if(isKeyPressed(0x100000))
            {
                // Only the top option uses the item, silently, and the count drop here is what
                // consumes it.
                dialogStep = 0;
                if(selectedItem == 2)
                {
                    applyBonus(true, shakeTimer);
                    ammoCounts[shakeTimer * 2 + 1]--;
                    animFrame = 0;
                }
            }
        } else
        {
            // While combo is 6 the list ignores input.
            if(combo == 6)
                return;
            if(isKeyPressed(0x110000))
            {
                // The dialog opens only for an item the player still holds, with the top option
                // preselected.
                if(ammoCounts[shakeTimer * 2 + 1] > 0)
                {
                    dialogStep++;
                    selectedItem = 2;
                    multiplier = 1;
                }
            } else
            if(isKeyPressed(1) && animFrame == 40)
            {
                // Up from the first item wraps to item 6 with firstVisible 3, so item 6 is the
                // bottom row. Moving between 4 and 3 shifts the window by one, so firstVisible
                // stays shakeTimer - 3.
                if(shakeTimer > 0)
                {
                    marqueeX = 88;
                    if(shakeTimer >= 4)
                        firstVisible--;
                    shakeTimer--;
                } else
                {
                    shakeTimer = 6;
                    firstVisible = 3;
                }
            } else
            if(isKeyPressed(2) && animFrame == 40)
            {
                // shakeTimer is incremented before the test, so going from 3 to 4 already scrolls
                // the window. Down from item 6 wraps to the top.
                if(shakeTimer < 6)
                {
                    marqueeX = 88;
                    shakeTimer++;
                    if(shakeTimer >= 4)
                        firstVisible++;
                } else
                {
                    shakeTimer = 0;
                    firstVisible = 0;
                }
            } else
            if(isKeyPressed(0x20000))
            {
                firstVisible = 0;
                switchScreen(15);
            }
        }
    }
    
    private static void drawStatsMenu()
    {
        drawBackgroundFrame();
        drawPanelBackground(18);
        drawScrollbar(155, 47, 79, 6, shakeTimer, 9);
        drawItemPanels(4, 23, 0x5a3267, 0x462c4c, shakeTimer, 0xffb66f, 0x80561e, 3, 3, 18);
        drawScreen(18);
        screenGraphics.setColor(0xffffff);
        screenGraphics.setClip(12, 160, 152, 38);
        screenGraphics.drawString(labels[83 + shakeTimer], marqueeX, marqueeBaselineY, 20);
        marqueeX -= gameMode;
        String label = labels[83 + shakeTimer];
        labels[83 + shakeTimer].length();
        int labelWidth = textWidth(label);
        if(marqueeX < -labelWidth)
            marqueeX = 88;
        drawLabel(0, (new StringBuffer()).append(labels[153]).append(":").append(GameWorld.money).toString(), 0, 18, 141, 0, 176, 0);
        // The price shown is the one for the selected item, read from ammoCounts[14 + shakeTimer].
        drawLabel(0, (new StringBuffer()).append(labels[152]).append(":").append(ammoCounts[14 + shakeTimer]).toString(), 0, 96, 141, 0, 176, 0);
        int row = 0;
        for(int visibleIndex = firstVisible; visibleIndex < firstVisible + 4; visibleIndex++)
        {
            if(shakeTimer != visibleIndex)
            {
                screenGraphics.setClip(70, 0, 77, 208);
                screenGraphics.drawString(labels[76 + visibleIndex], listTop - 10, 60 + 23 * row - 17, 0);
            }
            int countX = 46;
            if(ammoCounts[visibleIndex * 2 + 1] < 10)
                countX = 56;
            drawLabel(0, (new StringBuffer()).append("").append(ammoCounts[visibleIndex * 2 + 1]).toString(), 0, countX, 46 + 23 * row, 0, 176, 0);
            sprites[34].drawFrame(0, ammoCounts[visibleIndex * 2], 27, 60 + 23 * row, false, false, 0, -1, 0);
            drawLabel(0, "x", 0, 36, 46 + 23 * row, 0, 176, 0);
            row++;
        }
        
        if(shakeTimer <= 3)
            drawSelectedLabel(screenGraphics, labels[76 + shakeTimer], 75, listTop - 23 - 18 + 23 * shakeTimer, 70, 20, 2, shakeTimer, 120);
        else
            drawSelectedLabel(screenGraphics, labels[76 + shakeTimer], 75, listTop - 23 - 18 + 23 * 3, 70, 20, 2, shakeTimer, 120);
        if(dialogStep == 1)
        {
            // Same row mapping as the upgrade dialog, 23 pixels lower: 61 + 23 * row.
            switch(shakeTimer)
            {
            case 0: // '\0'
                boxY = 61;
                break;

            case 1: // '\001'
                boxY = 84;
                break;

            case 2: // '\002'
                boxY = 107;
                break;

            default:
                boxY = 130;
                break;
            }
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.setColor(0x5a3267);
            screenGraphics.fillRoundRect(103, boxY, 50, 50, 4, 4);
            screenGraphics.setColor(0xffb66f);
            screenGraphics.fillRoundRect(105, boxY + 2, 46, 46, 4, 4);
            screenGraphics.setColor(0x5a3267);
            screenGraphics.fillRoundRect(107, boxY + 4, 42, 42, 4, 4);
            screenGraphics.setClip(0, 0, 176, 208);
            int cursorRow = selectedItem == 2 ? 0 : 1;
            screenGraphics.setColor(0xc0559c6c);
            screenGraphics.fillRoundRect(109, boxY + 6 + cursorRow * 19, 38, 19, 4, 4);
            drawLabel(selectedItem, labels[155], 0, 115, boxY + 8, 0, 0, 0);
            drawLabel(multiplier, labels[8], 0, 115, boxY + 28, 0, 0, 0);
        }
        if(errorShown)
        {
            drawSlotList(17);
            drawScreen(21);
        }
        if(dialogStep == 1)
        {
            if(isKeyPressed(1))
            {
                if(selectedItem == 1)
                    selectedItem = 2;
                else
                    selectedItem = 1;
                if(multiplier == 1)
                    multiplier = 2;
                else
                    multiplier = 1;
            } else
            if(isKeyPressed(2))
            {
                if(multiplier == 1)
                    multiplier = 2;
                else
                    multiplier = 1;
                if(selectedItem == 1)
                    selectedItem = 2;
                else
                    selectedItem = 1;
            } else
            if(isKeyPressed(0x100000))
            {
                dialogStep = 0;
                // A purchase needs the top option and enough money. For example, money 150 and
                // price 40 leaves 110 and adds one to the count.
                if(selectedItem == 2 && GameWorld.money >= ammoCounts[14 + shakeTimer])
                {
                    
                    // Counts never pass 99. Here the purchase is dropped and the dialog closes
                    // without charging.
                    if(ammoCounts[shakeTimer * 2 + 1] >= 99)
                    {
                        errorShown = false;
                        return;
                    }
                    ammoCounts[shakeTimer * 2 + 1]++;
                    GameWorld.money -= ammoCounts[14 + shakeTimer];
                }
                 else
                if(GameWorld.money < ammoCounts[14 + shakeTimer] && selectedItem == 2)
                    errorShown = true;
            }
        } else
        {
            if(combo == 6)
                return;
            if(isKeyPressed(0x110000))
            {
                firstFrame = true;
                // While the error is shown, the select key only dismisses it and up and down are
                // ignored.
                if(errorShown)
                    errorShown = false;
                else
                if(ammoCounts[shakeTimer * 2 + 1] < 99)
                {
                    dialogStep++;
                    selectedItem = 2;
                    multiplier = 1;
                }
            } else
            if(isKeyPressed(1) && !errorShown)
            {
                if(shakeTimer > 0)
                {
                    marqueeX = 88;
                    if(shakeTimer >= 4)
                        firstVisible--;
                    shakeTimer--;
                } else
                {
                    shakeTimer = 6;
                    firstVisible = 3;
                }
            } else
            if(isKeyPressed(2) && !errorShown)
            {
                if(shakeTimer < 6)
                {
                    marqueeX = 88;
                    shakeTimer++;
                    if(shakeTimer >= 4)
                        firstVisible++;
                } else
                {
                    shakeTimer = 0;
                    firstVisible = 0;
                }
            } else
            if(isKeyPressed(0x20000))
            {
                // Leaving the shop resets the list window and error, so the next visit starts at
                // the top.
                pendingKey = -1;
                firstVisible = 0;
                switchScreen(15);
                errorShown = false;
            }
        }
    }
    
    private static void showScreen(int index)
    {
        // Indices outside 0..6 leave both actors unchanged. Only index 2 also sets the side actor.
        switch(index)
        {
        case 0: // '\0'
            GameWorld.mainActor.setAction(2, true);
            return;

        case 1: // '\001'
            GameWorld.mainActor.setAction(5, true);
            return;

        case 2: // '\002'
            GameWorld.mainActor.setAction(16, true);
            GameWorld.sideActor.setAction(4);
            return;

        case 3: // '\003'
            GameWorld.mainActor.setAction(7, true);
            return;

        case 4: // '\004'
            GameWorld.mainActor.setAction(11, true);
            return;

        case 5: // '\005'
            GameWorld.mainActor.setAction(12, true);
            return;

        case 6: // '\006'
            GameWorld.mainActor.setAction(17, true);
            break;
        }
    }
}
