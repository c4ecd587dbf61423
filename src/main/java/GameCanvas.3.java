import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
		extends FullCanvas
		implements Runnable, Renderable {

	public static Graphics screenGraphics;
	public static int currentMode;
	static Sprite[] sprites;
	static Sprite background;
	static Image screenImage;
	static byte[] byteData;
	static int[] intData;
	static short[] shortData;
	public static int tick;
	static Image logoImage;
	static Image frameImage;
	static Image[] iconImages = new Image[8];
	static Image backImage;
	static String[] labels;
	static String[] extraLabels;
	static String[] hintLabels;
	static boolean stateFlag;
	static boolean optionFlag;
	public static int baseline = 0;
	public static int menuIndex;
	static final Font smallFont = Font.getFont(0, 0, 8);
	static final Font largeFont = Font.getFont(0, 1, 16);
	static Font currentFont = smallFont;
	public static boolean firstFrame = true;
	static int pendingKey = -1;
	/**
	 * One bit per owned slot: slot i is owned when bitMasks[i + 1] is set. The start value 1
	 * equals bitMasks[1], so slot 0 begins owned.
	 */
	static int flagMask = 1;
	/**
	 * Used here as coordinates: entry 0 is the x of the slot column, and entries 1 to 3 are the y
	 * of slots 0 to 2.
	 */
	static final int[] buttonIds = {114, 52, 87, 122};
	/**
	 * Index 0 holds 0, so slot i maps to entry i + 1, and a test against entry 0 always passes.
	 */
	static final int[] bitMasks = {0, 1, 2, 4, 8, 16};
	static int slotOffset;
	static boolean levelTooLow;
	static int blinkPhase;
	static int[] damageValues;
	public static int shakeTimer;
	static boolean blinkOn;
	static int counter;
	static Font currentFont2;
	static int choice;
	static int boxY;
	static int dialogX;
	static int selectedItem;
	static int multiplier;
	static int dialogStep;
	static int[] ammoCounts;
	static int animFrame;
	static int marqueeX;
	static int marqueeStep;
	static int firstVisible;
	static int marqueeBaselineY;
	static boolean errorShown;
	static int scrollOffset;
	static int hintOffset;
	public static int bonusTimer;
	public static int bonusCount;
	public static int lifeBonus;
	public static int armorCount;
	public static int coins;
	public static int keys;
	static int charsPerLine;
	public static int highScore;
	public static Cursor loader;
	static boolean genuineUnlocked;
	static boolean fullUnlocked;
	static byte byteMode;
	public static int elapsedMillis;

	private static void showSlotMenu() {
		GameCanvas.drawBackgroundFrame();
		GameCanvas.drawMainMenu();
		GameCanvas.drawPanelBackground(16);
		GameCanvas.drawScreen(16);
		GameCanvas.drawItemPanels(2, 35, 5911143, 4598860, shakeTimer, 16758383, 8410654, 3, 3, 16);
		GameCanvas.drawSlotBars(false);

		GameCanvas.handleMenuInput();
		for (int i = 0; i < 3; ++i) {
			if ((GameCanvas.flagMask & bitMasks[i + 1]) == bitMasks[i + 1]) {
				GameCanvas.sprites[34].paint(0, 18 + i, GameCanvas.buttonIds[0], GameCanvas.buttonIds[i + 1], false, false, 0, -1, 0);
				continue;
			}
			GameCanvas.sprites[34].paint(1, 21 + i, GameCanvas.buttonIds[0], GameCanvas.buttonIds[i + 1], false, false, 0, -1, 0);
		}
		// The cursor actor is created on first use and kept across frames; handleMenuInput clears
		// it on a key-8 press, so it is rebuilt here.
		if (Actor2.anchor2 == null) {
			Actor2.anchor2 = new Actor2();
			Actor2.anchor2.sprite = GameCanvas.background;
			Actor2.anchor2.setAnimation(17);
		}
		switch (shakeTimer) {
			case 0:
				// Subtraction binds tighter than the shift: (114 - 5) << 8 = 27904.
				Actor2.anchor2.posX = GameCanvas.buttonIds[0] - 5 << 8;
				Actor2.anchor2.posY = GameCanvas.buttonIds[1] - 5 << 8;
				break;
			case 1:
				Actor2.anchor2.posX = GameCanvas.buttonIds[0] - 5 << 8;
				Actor2.anchor2.posY = GameCanvas.buttonIds[2] - 5 << 8;
				break;
			case 2:
				Actor2.anchor2.posX = GameCanvas.buttonIds[0] - 5 << 8;
				Actor2.anchor2.posY = GameCanvas.buttonIds[3] - 5 << 8;
				break;
		}
		Actor2.anchor2.update();

		// scrolling description of the selected slot
		GameCanvas.screenGraphics.setFont(GameCanvas.smallFont);
		GameCanvas.screenGraphics.setColor(16777215);
		GameCanvas.screenGraphics.setClip(19, 155, 135, 35);
		GameCanvas.screenGraphics.drawString(labels[71 + shakeTimer], marqueeX, 168, 20);
		// The marquee moves marqueeStep pixels left per frame and restarts at x = 88 once its
		// right end has passed x = 0, that is, when marqueeX < -width.
		marqueeX -= marqueeStep;
		String label = labels[71 + shakeTimer];
		labels[71 + shakeTimer].length();
		int labelWidth = GameCanvas.textWidth(label);
		if (marqueeX < -labelWidth) {
			marqueeX = 88;
		}
		if (GameCanvas.isKeyPressed(131072)) {
			GameCanvas.setScreen(15);
			if (GameCanvas.highScore != baseline) {
				return;
			}
			return;
		}
		if (GameCanvas.isKeyPressed(1)) {
			// Changing slot restarts the marquee, so the new description starts from the same
			// place.
			marqueeX = 88;
			// shakeTimer holds the selected slot and wraps within 0 to 2.
			--shakeTimer;
			if (shakeTimer < 0) {
				shakeTimer = 2;
			}
			return;
		}
		if (GameCanvas.isKeyPressed(2)) {
			marqueeX = 88;
			++shakeTimer;
			if (shakeTimer > 2) {
				shakeTimer = 0;
			}
			return;
		}
	}

	private static void showSlotConfirm() {
		GameCanvas.drawBackgroundFrame();
		GameCanvas.drawPanelBackground(19);
		GameCanvas.drawScreenOverlay(4);
		GameCanvas.drawScreen(19);
		GameCanvas.drawItemPanels(2, 35, 5911143, 4598860, shakeTimer, 16758383, 8410654, 3, 3, 19);
		// Must run before the loop below: drawSlotBars(true) sets slotOffset to 14, which lifts
		// every slot icon and the cursor.
		GameCanvas.drawSlotBars(true);


		for (int i = 0; i < 3; ++i) {
			if ((GameCanvas.flagMask & bitMasks[i + 1]) == bitMasks[i + 1]) {
				GameCanvas.sprites[34].paint(0, 18 + i, GameCanvas.buttonIds[0], GameCanvas.buttonIds[i + 1] - slotOffset, false, false, 0, -1, 0);
				continue;
			}
			GameCanvas.sprites[34].paint(1, 21 + i, GameCanvas.buttonIds[0], GameCanvas.buttonIds[i + 1] - slotOffset, false, false, 0, -1, 0);
		}

		GameCanvas.drawText(0, new StringBuffer().append(labels[153]).append(":").append(Actor2.bonusPoints).toString(), 0, 18, 141, 0, 176, 0);
		GameCanvas.drawText(0, new StringBuffer().append(labels[152]).append(":").append(Renderable.prices[shakeTimer]).toString(), 0, 96, 141, 0, 176, 0);
		if (dialogStep == 1) {
			switch (shakeTimer) {
				case 0:
					boxY = buttonIds[1] + 7;
					break;
				case 1:
					boxY = buttonIds[2] + 7;
					break;
				case 2:
					boxY = buttonIds[3] + 7;
					break;
			}
			GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
			GameCanvas.screenGraphics.setColor(5911143);
			GameCanvas.screenGraphics.fillRoundRect(dialogX, boxY, 50, 50, 4, 4);
			GameCanvas.screenGraphics.setColor(16758383);
			GameCanvas.screenGraphics.fillRoundRect(dialogX + 2, boxY + 2, 46, 46, 4, 4);
			GameCanvas.screenGraphics.setColor(5911143);
			GameCanvas.screenGraphics.fillRoundRect(dialogX + 4, boxY + 4, 42, 42, 4, 4);
			GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
			int row = selectedItem == 2 ? 0 : 1;
			GameCanvas.screenGraphics.setColor(-1068131220);
			GameCanvas.screenGraphics.fillRoundRect(dialogX + 6, boxY + 6 + row * 19, 38, 19, 4, 4);

			GameCanvas.drawText(selectedItem, labels[155], 0, dialogX + 12, boxY + 8, 0, 0, 0);
			GameCanvas.drawText(multiplier, labels[8], 0, dialogX + 12, boxY + 28, 0, 0, 0);
		}
		if (Actor2.anchor2 == null) {
			Actor2.anchor2 = new Actor2();
			Actor2.anchor2.sprite = GameCanvas.background;
			Actor2.anchor2.setAnimation(17);
		}
		switch (shakeTimer) {
			case 0:
				Actor2.anchor2.posX = buttonIds[0] - 5 << 8;
				Actor2.anchor2.posY = buttonIds[1] - slotOffset - 5 << 8;
				break;
			case 1:
				Actor2.anchor2.posX = buttonIds[0] - 5 << 8;
				Actor2.anchor2.posY = buttonIds[2] - slotOffset - 5 << 8;
				break;
			case 2:
				Actor2.anchor2.posX = buttonIds[0] - 5 << 8;
				Actor2.anchor2.posY = buttonIds[3] - slotOffset - 5 << 8;
				break;
			default:
				break;
		}
		Actor2.anchor2.update();

		GameCanvas.screenGraphics.setColor(16777215);
		GameCanvas.screenGraphics.setClip(19, 155, 135, 35);
		GameCanvas.screenGraphics.drawString(labels[71 + shakeTimer], marqueeX, marqueeBaselineY, 20);
		marqueeX -= marqueeStep;
		String label = labels[71 + shakeTimer];
		labels[71 + shakeTimer].length();
		int labelWidth = GameCanvas.textWidth(label);
		if (marqueeX < -labelWidth) {
			marqueeX = 88;
		}
		if (errorShown) {
			GameCanvas.drawPopup(17);
			if (levelTooLow) {
				GameCanvas.drawScreen(20);
			} else {
				GameCanvas.drawScreen(21);
			}
		}

		if (dialogStep == 1) {
			// Both directions flip the same pair, since the dialog has two rows. selectedItem and
			// multiplier start as 2 and 1 and are always toggled together, so they stay opposite.
			if (GameCanvas.isKeyPressed(1)) {
				if (selectedItem == 1) {
					selectedItem = 2;
				} else {
					selectedItem = 1;
				}
				if (multiplier == 1) {
					multiplier = 2;
				} else {
					multiplier = 1;
				}
				return;
			}
			if (GameCanvas.isKeyPressed(2)) {
				if (multiplier == 1) {
					multiplier = 2;
				} else {
					multiplier = 1;
				}
				if (selectedItem == 1) {
					selectedItem = 2;
				} else {
					selectedItem = 1;
				}
				return;
			}
			// 1114112 is 65536 | 1048576, so this mask contains the bit that the SMS screens test
			// alone for Yes.
			if (GameCanvas.isKeyPressed(1114112)) {
				dialogStep = 0;
				firstFrame = true;
				// Buying needs the top row (selectedItem 2), enough points for prices[slot] and a
				// level of at least prices[5 + slot]. dialogStep is cleared before this test, so
				// every confirm press closes the dialog.
				if (selectedItem == 2 && Actor2.bonusPoints >= Renderable.prices[shakeTimer] && Actor2.animIndex >= Renderable.prices[5 + shakeTimer]) {
					// Slot 2 can only be bought once slot 0's bit (bitMasks[1]) is set. Otherwise
					// the press just closes the dialog, with no charge and no message.
					if (shakeTimer == 2) {
						if ((GameCanvas.flagMask & bitMasks[shakeTimer - 1]) == 0) {
							return;
						}
					} else if (shakeTimer == 3) {
						if ((GameCanvas.flagMask & bitMasks[shakeTimer - 1]) == 0) {
							return;
						}
					} else if (shakeTimer == 4 && ((GameCanvas.flagMask & bitMasks[shakeTimer - 1]) == 0 || (GameCanvas.flagMask & bitMasks[shakeTimer]) == 0)) {
						return;
					}
					Actor2.bonusPoints -= Renderable.prices[shakeTimer];
					GameCanvas.flagMask |= bitMasks[shakeTimer + 1];
					return;
				}
				// Level is checked before points, so when both fall short the popup reports the
				// level.
				if (selectedItem == 2) {
					if (Actor2.animIndex < Renderable.prices[5 + shakeTimer]) {
						errorShown = true;
						levelTooLow = true;
						return;
					}
					if (Actor2.bonusPoints < Renderable.prices[shakeTimer]) {
						errorShown = true;
						levelTooLow = false;
						return;
					}
				}
			}
		} else if (GameCanvas.isKeyPressed(1114112)) {
			firstFrame = true;
			// While the error popup is up, confirm only dismisses it, and left and right stay
			// locked until then.
			if (errorShown) {
				errorShown = false;
				return;
			}
			// The dialog opens only for an unowned slot, with the top row preselected.
			if ((GameCanvas.flagMask & bitMasks[shakeTimer + 1]) == 0) {
				++dialogStep;
				selectedItem = 2;
				multiplier = 1;
				return;
			}
		} else if (GameCanvas.isKeyPressed(131072)) {
			pendingKey = -1;
			errorShown = false;
			GameCanvas.setScreen(15);
			if (GameCanvas.highScore != baseline) {
				return;
			}
			return;
		} else if (GameCanvas.isKeyPressed(1) && !errorShown) {
			marqueeX = 88;
			--shakeTimer;
			if (shakeTimer < 0) {
				shakeTimer = 2;
			}
			return;
		} else if (GameCanvas.isKeyPressed(2) && !errorShown) {
			marqueeX = 88;
			++shakeTimer;
			if (shakeTimer > 2) {
				shakeTimer = 0;
			}
		}
	}

	/**
	 * Draws the two links between slot icons. The upper link lights when bitMasks[1] is set and
	 * the lower when bitMasks[2] is set. raised shifts both up 14 px and leaves slotOffset set for
	 * the caller.
	 */
	private static void drawSlotBars(boolean raised) {
		if (!raised) {
			slotOffset = 0;
		} else {
			slotOffset = 14;
		}

		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.setColor(3874304);
		screenGraphics.fillRect(123, 72 - slotOffset, 2, 15);
		screenGraphics.fillRect(123, 107 - slotOffset, 2, 15);
		screenGraphics.setColor(8542720);
		screenGraphics.fillRect(123, 72 - slotOffset, 3, 15);
		screenGraphics.fillRect(123, 107 - slotOffset, 3, 15);
		if ((flagMask & bitMasks[1]) != 0) {
			screenGraphics.setColor(7616769);
			screenGraphics.fillRect(123, 72 - slotOffset, 2, 15);
			screenGraphics.setColor(16695828);
			screenGraphics.fillRect(123, 72 - slotOffset, 3, 15);
		}

		if ((flagMask & bitMasks[2]) != 0) {
			screenGraphics.setColor(7616769);
			screenGraphics.fillRect(123, 107 - slotOffset, 2, 15);
			screenGraphics.setColor(16695828);
			screenGraphics.fillRect(123, 107 - slotOffset, 3, 15);
		}
	}

	private static void showStatsScreen() {
		GameCanvas.drawBackgroundFrame();
		GameCanvas.drawPanelBackground(11);
		GameCanvas.drawScreen(11);
		GameCanvas.drawScreenOverlay(11);
		GameCanvas.drawMainMenu();
		GameCanvas.handleMenuInput();
		// Bars take percentages, so defaultState, defaultFrame and baseValue must be non-zero or
		// the division throws ArithmeticException. Example: health 45 of 90 gives 50.
		GameCanvas.drawBar(111, 47, 50, Actor2.player.health * 100 / Actor2.defaultState, 0, false);
		GameCanvas.drawBar(111, 62, 50, Actor2.player.energy * 100 / Actor2.defaultFrame, 1, false);
		GameCanvas.drawBar(30, 184, 115, Actor2.ammo * 100 / Actor2.baseValue, 2, false);
		GameCanvas.drawText(0, new StringBuffer().append("").append(Actor2.player.health).append("/").append(Actor2.defaultState).toString(), 0, 161, 34, 8, 176, 2);
		GameCanvas.drawText(3, new StringBuffer().append("").append(Actor2.player.energy).append("/").append(Actor2.defaultFrame).toString(), 0, 161, 50, 8, 176, 2);
		GameCanvas.drawText(4, new StringBuffer().append("").append(Actor2.player.damage).toString(), 0, 161, 81, 8, 176, 0);
		GameCanvas.drawText(3, new StringBuffer().append("").append(Actor2.player.armor).toString(), 0, 161, 97, 8, 176, 0);
		GameCanvas.drawText(0, new StringBuffer().append("").append(Actor2.bonusPoints).toString(), 0, 161, 123, 8, 176, 0);
		int seconds = elapsedMillis / 1000;

		// play time as h:mm:ss
		GameCanvas.drawText(0, new StringBuffer().append(seconds / 3600).append(":").append(seconds % 3600 / 60 / 10).append(seconds % 3600 / 60 % 10).append(":").append(seconds % 60 / 10).append(seconds % 60 % 10).toString(), 0, 161, 155, 8, 176, 0);
		GameCanvas.drawText(0, "lv.", 0, 17, 158, 0, 0, 3);
		// Level animIndex + 1 is drawn as two separate digits, e.g. animIndex 11 shows 1 and 2.
		// From level 100 on, the tens part becomes two digits.
		GameCanvas.drawText(0, new StringBuffer().append("").append((Actor2.animIndex + 1) / 10).toString(), 0, 44, 158, 0, 0, 3);
		GameCanvas.drawText(0, new StringBuffer().append("").append((Actor2.animIndex + 1) % 10).toString(), 0, 56, 158, 0, 0, 3);
		if (GameCanvas.isKeyPressed(131072)) {
			GameCanvas.setScreen(15);
		}
	}

	/**
	 * Draws five tabs 26 px apart. The selected one is skipped in the loop and drawn last with
	 * frame 18, so it sits on top.
	 */
	private static void drawMainMenu() {
		GameCanvas.tickBlink();
		int selected = 0;
		for (int i = 0; i < 5; ++i) {
			if (i == menuIndex) {
				selected = i;
				continue;
			}
			GameCanvas.background.paint(0, 12 + i, 23 + i * 26, 11, false, false, 0, -1, 0);
		}
		GameCanvas.background.paint(0, 18, 23 + selected * 26, 11, false, false, 0, -1, 0);
		GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
		GameCanvas.drawText(0, labels[damageValues[selected]], 0, 24 + selected * 26, 16, 0, 0, 0);
	}

	/**
	 * Flips blinkPhase between 0 and 1 on every third tick.
	 */
	private static void tickBlink() {
		if (tick % 3 == 0) {
			++blinkPhase;
			if (blinkPhase > 1) {
				blinkPhase = 0;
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
			firstVisible = 0;
			scrollOffset = 0;
			marqueeX = 88;
			animFrame = 40;
			if (menuIndex < 0) {
				menuIndex = 4;
			}
			GameCanvas.setScreen(22 + menuIndex);
			return;
		}
		if (GameCanvas.isKeyPressed(8)) {
			++menuIndex;
			firstVisible = 0;
			scrollOffset = 0;
			if (Actor2.anchor2 != null) {
				Actor2.anchor2 = null;
			}
			marqueeX = 88;
			animFrame = 40;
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
		int sy = y;
		GameCanvas.screenGraphics.setClip(0, 0, 176, 208);

		int w = barH / 11;
		for (int i = 0; i < w; ++i) {
			GameCanvas.background.paint(0, 10, x - 1, y + i * 11, false, false, 0, -1, 0);
		}

		// One more tile, placed flush with the bottom, covers the remainder. For example, barH 60
		// gives 5 tiles ending at 55 and an extra one at 49.
		GameCanvas.background.paint(0, 10, x - 1, y + (w - 1) * 11 + barH % 11, false, false, 0, -1, 0);
		GameCanvas.background.paint(0, 8, x - 1, y - 6, false, false, 0, -1, 0);
		GameCanvas.background.paint(0, 11, x - 1, y + barH - 2, false, false, 0, -1, 0);

		// thumb position proportional to the selection
		int h = barH - windowSize;
		// Multiplying before dividing keeps precision under integer division, and count must be
		// non-zero. Example: barH 60, windowSize 10, selected 2 and count 5 put the thumb 20 px
		// below y.
		int top = h * selected;
		int cellH = top / count;

		sy += cellH;

		GameCanvas.background.paint(0, 9, x - 1, sy, false, false, 0, -1, 0);
	}

    /**
     * Text starts scrolling only after 30 frames. A send counts only when loader is done,
     * Cursor.smsResult is 4 and choice is 40. genuineUnlocked is set once armorCount reaches
     * bonusTimer.
     */
    private static void showGenuineSmsScreen() {
		screenGraphics.setColor(0x584674);
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.fillRect(0, 0, 176, 208);//移动清屏
		drawText(0, labels[177], 0, 24, 10, 0, 0, 0);

		counter++;
		if (!blinkOn && counter > 30) {
			blinkOn = !blinkOn;
		}
		int lineCount = 0;
		int textY = 0;
		screenGraphics.setClip(0, 30, 176, 208);
		if (armorCount <= 0) {
			textY = 30 - hintOffset;
			String intro = SmsData.texts[0];
			GameCanvas.drawWrappedText(intro, screenGraphics, 0, currentFont.stringWidth(intro), 8, textY, 160, 208, 1);
			// Line count is estimated as width / 4 / charsPerLine at 8 px per line, so
			// charsPerLine must be non-zero. Example: width 640 with charsPerLine 20 gives 8
			// lines, or 64 px.
			lineCount += currentFont.stringWidth(intro) / 4 / charsPerLine;
			GameCanvas.drawWrappedText(hintLabels[44], screenGraphics, 0, currentFont.stringWidth(hintLabels[44]), 8, textY + lineCount * 8, 160, 208, 1);
			lineCount += currentFont.stringWidth(hintLabels[44]) / 4 / charsPerLine;
		} else {
			textY = 30 - hintOffset;
			GameCanvas.drawWrappedText(hintLabels[47], screenGraphics, 0, currentFont.stringWidth(hintLabels[47]), 8, textY + lineCount * 8, 160, 208, 1);
			lineCount += currentFont.stringWidth(hintLabels[47]) / 4 / charsPerLine;
		}
		GameCanvas.drawWrappedText(hintLabels[45], screenGraphics, 0, currentFont.stringWidth(hintLabels[45]), 8, textY + lineCount * 8, 160, 208, 1);
		lineCount += currentFont.stringWidth(hintLabels[45]) / 4 / charsPerLine;
		GameCanvas.drawWrappedText(hintLabels[46], screenGraphics, 0, currentFont.stringWidth(hintLabels[46]), 8, textY + lineCount * 8, 160, 208, 1);
		lineCount += currentFont.stringWidth(hintLabels[46]) / 4 / charsPerLine;
		// The text scrolls 2 px per frame until all lines have passed, then restarts lineCount * 8
		// px lower, so it comes back up from the bottom.
		if (hintOffset < lineCount * 8 && blinkOn) {
			hintOffset += 2;
		} else if (blinkOn) {
			hintOffset = -lineCount * 8;
		}

		screenGraphics.setColor(0x584674);
		GameCanvas.currentFont2 = GameCanvas.largeFont;
		// Clears a strip at the bottom as tall as one wide character of the large font, so the
		// soft keys are drawn on a plain band.
		screenGraphics.fillRect(0, 208 - currentFont2.charWidth('\u5bbd'), 176, currentFont2.charWidth('\u5bbd'));
		GameCanvas.drawSoftKeys("Yes", "No");
		if (isKeyPressed(131072)) {
			blinkOn = false;
			counter = 0;
			hintOffset = 0;
			setScreen(46);
		} else if (isKeyPressed(65536)) {
			choice = 40;
			setScreen(43);
		}
		// While a send is pending, or when there is none, byteMode holds the code for this
		// purchase: 0 here, 1 and 2 on the other SMS screens.
		if (loader == null || !loader.done) {
			if (choice == 40) {
				byteMode = 0;
			}
		} else {
			System.out.println(new StringBuffer().append("s_smsReslut").append(Cursor.smsResult).append(", SEND_SUCCES=").append(4).toString());
			if (Cursor.smsResult == 4) {
				blinkOn = false;
				counter = 0;
				hintOffset = 0;
				System.out.println(new StringBuffer().append("SMS_STATE=").append(choice).append(",STATE_SMS_SEND_GENUINE=").append(40).append(",s_hasSendG=").append(armorCount).toString());
				if (choice == 40) {
					++armorCount;
					loader = null;
					if (armorCount == bonusTimer) {
						genuineUnlocked = true;
						setScreen(44);
					}
					// Progress is saved after every successful send, not only on unlock.
					GameCanvas.saveOptions(true);
				}
			} else {
				if (choice == 40) {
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
		GameCanvas.screenGraphics.setColor(0x584674);
		GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
		GameCanvas.screenGraphics.fillRect(0, 0, 176, 208);
		GameCanvas.drawText(0, labels[178], 0, 44, 10, 0, 0, 0);
		++counter;
		if (!blinkOn && counter > 30) {
			blinkOn = !blinkOn;
		}
		int lineCount = 0;

		GameCanvas.screenGraphics.setClip(0, 60, 176, 208);
		if (keys <= 0) {
			int textY = 60 - hintOffset;
			String intro = SmsData.texts[2];
			GameCanvas.drawWrappedText(intro, GameCanvas.screenGraphics, 0, GameCanvas.currentFont.stringWidth(intro), 8, textY, 160, 624, 1);
			lineCount += GameCanvas.currentFont.stringWidth(intro) / 4 / charsPerLine;
			GameCanvas.drawWrappedText(hintLabels[44], GameCanvas.screenGraphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[44]), 8, textY + lineCount * 8, 160, 624, 1);
			lineCount += GameCanvas.currentFont.stringWidth(hintLabels[44]) / 4 / charsPerLine;
		} else {
			int textY = 60 - hintOffset;
			GameCanvas.drawWrappedText(hintLabels[49], GameCanvas.screenGraphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[49]), 8, textY + lineCount * 8, 160, 624, 1);
			lineCount += GameCanvas.currentFont.stringWidth(hintLabels[49]) / 4 / charsPerLine;
		}
		int textY = 60 - hintOffset;
		GameCanvas.drawWrappedText(hintLabels[45], GameCanvas.screenGraphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[45]), 8, textY + lineCount * 8, 160, 624, 1);
		lineCount += GameCanvas.currentFont.stringWidth(hintLabels[45]) / 4 / charsPerLine;
		GameCanvas.drawWrappedText(hintLabels[46], GameCanvas.screenGraphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[46]), 8, textY + lineCount * 8, 160, 624, 1);
		lineCount += GameCanvas.currentFont.stringWidth(hintLabels[46]) / 4 / charsPerLine;
		if (hintOffset < lineCount * 8 && blinkOn) {
			hintOffset += 2;
		} else if (blinkOn) {
			hintOffset = -lineCount * 8;
		}
		// The shown amounts come from the same hintLabels entries that are parsed on unlock, so
		// shown and granted amounts match.
		String[] rewardAmounts = {hintLabels[9], hintLabels[11], hintLabels[13], hintLabels[15]};
		int[] rewardIcons = {17, 15, 13, 12, 11};
		String[] rewardNames = {hintLabels[8], hintLabels[10], hintLabels[12], hintLabels[14]};
		int rewardTotal = rewardAmounts.length;
		for (int i = 0; i < rewardTotal; ++i) {
			GameCanvas.sprites[34].paint(0, rewardIcons[i], 43 + i * 26, 45, false, false, 0, -1, 0);
			GameCanvas.drawText(0, rewardAmounts[i], 0, 43 + 8 + i * 26, 39, 0, 176, 0);
		}
		GameCanvas.screenGraphics.setColor(0x584674);
		GameCanvas.currentFont2 = GameCanvas.largeFont;
		GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
		GameCanvas.screenGraphics.fillRect(0, 208 - currentFont2.charWidth('\u5bbd'), 176, currentFont2.charWidth('\u5bbd'));
		GameCanvas.drawSoftKeys("Yes", "No");
		if (GameCanvas.isKeyPressed(131072)) {
			blinkOn = false;
			counter = 0;
			hintOffset = 0;
			// Declining here resets the player through resetForRespawn before going to screen 15.
			Actor2.player.resetForRespawn();
			setScreen(15);
		} else if (isKeyPressed(65536)) {
			choice = 41;
			setScreen(43);
		}
		if (loader == null || !loader.done) {
			if (choice == 41) {
				byteMode = 1;
			}
		} else {
			if (Cursor.smsResult == 4) {
				blinkOn = false;
				counter = 0;
				hintOffset = 0;
				if (choice == 41) {
					++keys;
					loader = null;
					if (keys == lifeBonus) {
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
				if (choice == 41) {
					byteMode = 1;
				}
				setScreen(45);
			}
			loader = null;
			return;
		}
	}

	private static void showStage2SmsScreen() {
		GameCanvas.screenGraphics.setColor(0x584674);
		GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
		GameCanvas.screenGraphics.fillRect(0, 0, 176, 208);
		GameCanvas.screenGraphics.drawImage(backImage, 88, 60, 3);
		GameCanvas.drawText(0, labels[179], 0, 19, 10, 0, 0, 0);
		++counter;
		if (!blinkOn && counter > 30) {
			blinkOn = !blinkOn;
		}
		int lineCount = 0;

		GameCanvas.screenGraphics.setClip(0, 80, 176, 208);
		if (coins <= 0) {
			int textY = 80 - hintOffset;
			String intro = SmsData.texts[1];
			GameCanvas.drawWrappedText(intro, GameCanvas.screenGraphics, 0, GameCanvas.currentFont.stringWidth(intro), 8, textY, 160, 208, 1);
			lineCount += GameCanvas.currentFont.stringWidth(intro) / 4 / charsPerLine;
			GameCanvas.drawWrappedText(labels[227], GameCanvas.screenGraphics, 0, GameCanvas.currentFont.stringWidth(labels[227]), 8, textY + lineCount * 8, 160, 208, 1);
			lineCount += GameCanvas.currentFont.stringWidth(labels[227]) / 4 / charsPerLine;
		} else {
			int textY = 80 - hintOffset;
			GameCanvas.drawWrappedText(labels[231], GameCanvas.screenGraphics, 0, GameCanvas.currentFont.stringWidth(labels[231]), 8, textY + lineCount * 8, 160, 208, 1);
			lineCount += GameCanvas.currentFont.stringWidth(labels[231]) / 4 / charsPerLine;
		}
		int textY = 80 - hintOffset;
		GameCanvas.drawWrappedText(hintLabels[45], GameCanvas.screenGraphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[45]), 8, textY + lineCount * 8, 160, 208, 1);
		lineCount += GameCanvas.currentFont.stringWidth(hintLabels[45]) / 4 / charsPerLine;
		GameCanvas.drawWrappedText(hintLabels[46], GameCanvas.screenGraphics, 0, GameCanvas.currentFont.stringWidth(hintLabels[46]), 8, textY + lineCount * 8, 160, 208, 1);
		lineCount += GameCanvas.currentFont.stringWidth(hintLabels[46]) / 4 / charsPerLine;
		if (hintOffset < lineCount * 8 && blinkOn) {
			hintOffset += 2;
		} else if (blinkOn) {
			hintOffset = -lineCount * 8;
		}
		GameCanvas.screenGraphics.setColor(0x584674);
		GameCanvas.currentFont2 = GameCanvas.largeFont;
		GameCanvas.screenGraphics.fillRect(0, 208 - currentFont2.charWidth('\u5bbd'), 176, currentFont2.charWidth('\u5bbd'));
		GameCanvas.drawSoftKeys("Yes", "No");
		if (GameCanvas.isKeyPressed(131072)) {
			blinkOn = false;
			counter = 0;
			hintOffset = 0;
			setScreen(15);
		} else if (GameCanvas.isKeyPressed(65536)) {
			choice = 42;
			setScreen(43);
		}
		if (loader == null || !loader.done) {
			if (choice == 42) {
				byteMode = 2;
			}
		} else {
			if (Cursor.smsResult == 4) {
				if (choice == 42) {
					++coins;
					loader = null;
					if (coins == bonusCount) {
						fullUnlocked = true;
						// 31 sets bits 1, 2, 4, 8 and 16, which is every entry of bitMasks after
						// index 0, so all slots become owned.
						flagMask = 31;
						Actor2.loadStageStats();
						setScreen(44);
					}
					GameCanvas.saveOptions(true);
				}
			} else {
				if (choice == 42) {
					byteMode = 2;
				}
				setScreen(45);
			}
			loader = null;
			return;
		}
	}

	private static void showMessageScreen() {
		GameCanvas.screenGraphics.setColor(0x584674);
		GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
		GameCanvas.screenGraphics.fillRect(0, 0, 176, 208);
		GameCanvas.drawText(0, labels[180], 0, 24, 10, 0, 0, 0);
		GameCanvas.drawTextBlock(new StringBuffer().append(labels[205]).append(labels[206]).toString(), 0, 10, 40, 0, 7, 166, 0, false, 0xffc57c, false, true, 6701366);
		GameCanvas.drawTextBlock(labels[225], 0, 28, 168, 0, 3, 176, 0, false, 0xffc57c, false, true, 6701366);
		GameCanvas.drawCounter(999, 3);
		// 2097151 is 2^21 - 1 and includes every key bit this class tests.
		if (GameCanvas.isKeyPressed(2097151)) {
			GameCanvas.setScreen(15);
			// Once keys has reached lifeBonus, leaving this screen resets it to 0, so the count
			// starts over.
			if (keys == lifeBonus) {
				keys = 0;
			}
			return;
		}
	}

}
