import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, and every draw goes through screenGraphics, which must be set before any
 * drawing method runs.
 */
public final class GameCanvas extends FullCanvas implements Runnable, Renderable {
  public static Graphics screenGraphics;
  public static int scriptId;
  public static int screenState = 0;
  static Sprite gameLoader;
  static short[] shortTable;
  public static int tickCounter;
  static Actor[] actors;
  static Image baseImage;
  static String[] labels;
  static String[] 選択中;
  public static int sceneId = 0;
  public static int mainSelection;
  public static int statsSelection;
  /**
   * Face 0, style 0 and size 8 are the system face, plain style and small size.
   */
  static final Font smallFont = Font.getFont(0, 0, 8);
  static final int fontHeight = smallFont.getHeight();
  static int initialCount = 3;
  static int pendingKey = -1;
  static int levelComplete = -1;
  static final int[] levelIds = new int[]{2, 3, 4, 5, 6};
  /**
   * Minus binds tighter than >>, so this centers one text line vertically; a fontHeight of 16
   * gives 96.
   */
  static final int bottomY = 208 - fontHeight >> 1;
  static int flagMask = 1;
  /**
   * Index 0 holds 0, so bitMasks[keyAdd + 1] maps keyAdd 0–4 to bits 1–16.
   */
  static final int[] bitMasks = new int[]{0, 1, 2, 4, 8, 16};
  static int counter;
  static final int[] damageValues;
  public static int shakeTimer;
  static int hintOffset;
  static int animBase;
  static int cursorPos2;
  public static int bonusTimer;
  public static int bonusCount;
  public static int lifeBonus;
  public static int armorCount;
  public static int coins;
  public static int keys;
  public static int reloadCount;
  public static int[] playerStats;
  public static boolean menuDone;
  public static boolean demoMode;
  static int charsPerLine;
  public static int pendingAction;
  static int hoverId;
  static int keyAdd;
  static boolean cheatFlag;
  static boolean animating;
  static int recordCount;
  public static int pendingChoice;
  static boolean fadeOutActive;

  private static void drawScreen(int screen) {
    int i;
    String text;
    // The clip is reset first because the credits screen narrows it.
    screenGraphics.setClip(0, 0, 176, 208);
    switch (screen) {
      case 0:
        drawText(0, labels[161], 0, 90, 52, 1, 176, 0);
        drawText(0, labels[0], 0, 4, 192, 0, 0, 0);
        drawText(0, labels[1], 0, 131, 192, 0, 0, 0);
        break;
      case 1:
        // Skipping every fifth tick makes the text blink.
        if (tickCounter % 5 != 0) {
          drawText(0, labels[7], 0, 88, 178, 1, 176, 0);
        }
        break;
      case 2:
        text = labels[13];
        drawTextBlock(text, 0, 88, 24, 1, 1, 176, 0, false, 16762236, false, true, 6701366);
        break;
      case 3:
        drawText(0, labels[levelIds[mainSelection]], 0, 88, 178, 1, 176, 0);
        break;
      case 4:
        drawText(0, labels[3], 0, 88, 17, 1, 176, 0);
        break;
      case 5:
        drawText(0, labels[107], 0, 88, 17, 1, 176, 0);
        break;
      case 6:
        drawText(0, labels[5], 0, 88, 17, 1, 176, 0);
        text = Config.credits;
        animating = true;
        screenGraphics.setClip(12, 44, 152, 139);
        // Credits scroll 2 px per frame inside the clip from y 44 to 183. Restarting at -49 puts
        // the text at y 196, below the clip, so it scrolls in from the bottom.
        recordCount += 2;
        // 滚动到底后从下方重新开始
        if (recordCount > 22 * fontHeight + 16 + 69) {
          recordCount = -49;
        }

        drawTextBlock(text, 0, 88, 147 - recordCount, 1, 22, 140, 0, true, 16762236, false, true, 6701366);
        animating = false;
        break;
      case 7:
        drawText(0, labels[6], 0, 88, 16, 1, 176, 0);
        drawText(0, labels[10], 0, 88, 107, 1, 176, 0);
        break;
      case 8:
        drawText(0, labels[141], 0, 88, 17, 1, 176, 0);
        text = labels[142];

        for (i = 0; i < 3; ++i) {
          if (i == 1) {
            text = labels[143];
          } else if (i == 2) {
            text = labels[144];
          }

          // The selected row is drawn in color 2, and rows are 47 px apart.
          drawText(i == statsSelection ? 2 : 0, text, 0, 46, 44 + i * 47, 1, 0, 0);
          drawText(i == statsSelection ? 2 : 0, labels[131], 0, 75, 66 + i * 47, 1, 176, 0);
        }

        drawText(0, labels[145], 0, 88, 180, 1, 176, 0);
        break;
      case 10:
        drawText(0, labels[103], 0, 88, 17, 1, 176, 0);
        break;
      case 11:
        drawText(0, labels[125], 0, 82, 40, 0, 0, 0);
        drawText(0, labels[126], 0, 82, 56, 0, 0, 0);
        drawText(4, labels[127], 0, 82, 81, 0, 0, 0);
        drawText(3, labels[128], 0, 82, 97, 0, 0, 0);
        drawText(0, labels[129], 0, 82, 123, 0, 0, 0);
        drawText(0, labels[131], 0, 82, 155, 0, 0, 0);
        break;
      case 12:
        drawText(0, labels[125], 0, 11, 38, 0, 0, 0);
        drawText(0, labels[126], 0, 88, 38, 0, 0, 0);
        break;
      case 16:
        // Each level label stays in color 1 until animIndex reaches its threshold.
        drawText(Actor2.animIndex >= Renderable.thresholds[0 + 5] ? 0 : 1, "lv.", 0, 32, 56, 0, 0, 3);
        drawText(Actor2.animIndex >= Renderable.thresholds[0 + 5] ? 0 : 1, "1", 0, 59, 56, 0, 0, 3);
        drawText(Actor2.animIndex >= Renderable.thresholds[2 + 5] ? 0 : 1, "lv.", 0, 32, 91, 0, 0, 3);
        drawText(Actor2.animIndex >= Renderable.thresholds[2 + 5] ? 0 : 1, "5", 0, 59, 91, 0, 0, 3);
        drawText(Actor2.animIndex >= Renderable.thresholds[4 + 5] ? 0 : 1, "lv.", 0, 32, 126, 0, 0, 3);
        drawText(Actor2.animIndex >= Renderable.thresholds[4 + 5] ? 0 : 1, "12", 0, 59, 126, 0, 0, 3);
        break;
      case 17:
        drawText(0, labels[110], 0, 88, bottomY, 1, 176, 0);
        break;
      case 18:
        drawText(0, labels[154], 0, 88, 17, 1, 176, 0);
        break;
      case 19:
        int lockColor = Actor2.animIndex >= Renderable.thresholds[0 + 5] ? 0 : 1;
        drawText(lockColor, "lv.", 0, 32, 42, 0, 0, 3);
        drawText(lockColor, "1", 0, 59, 42, 0, 0, 3);
        lockColor = Actor2.animIndex >= Renderable.thresholds[2 + 5] ? 0 : 1;
        drawText(lockColor, "lv.", 0, 32, 77, 0, 0, 3);
        drawText(lockColor, "5", 0, 59, 77, 0, 0, 3);
        lockColor = Actor2.animIndex >= Renderable.thresholds[4 + 5] ? 0 : 1;
        drawText(lockColor, "lv.", 0, 32, 112, 0, 0, 3);
        drawText(lockColor, "12", 0, 59, 112, 0, 0, 3);
        drawText(0, labels[156], 0, 88, 17, 1, 176, 0);
        break;
      case 20:
        drawText(0, labels[11], 0, 88, bottomY, 1, 176, 0);
        break;
      case 21:
        drawText(0, labels[15], 0, 88, bottomY, 1, 176, 0);
    }

  }

  private static void drawTitle(int style, int hintId) {
    screenGraphics.setClip(0, 0, 176, 208);
    // A new hint restarts its scroll at 30 px; animBase holds the id of the hint drawn last.
    if (animBase != hintId) {
      hintOffset = 30;
    }

    int width;
    if (style == 1 || style == 2) {
      screenGraphics.setColor(35, 35, 35);
      screenGraphics.setColor(16, 17, 19);
      screenGraphics.fillRect(0, 180, 176, 4);
      screenGraphics.setColor(72, 71, 66);
      screenGraphics.fillRect(1, 181, 174, 2);
      screenGraphics.setColor(114, 114, 112);
      screenGraphics.drawLine(2, 183, 173, 183);
      // 999 means no hint text.
      if (hintId != 999) {
        String hint = labels[hintId];
        labels[hintId].length();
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
      screenGraphics.setColor(4731476);
      screenGraphics.fillRect(0, 62, 240, 19);
      if (hintId != 999) {
        String hint = labels[hintId];
        labels[hintId].length();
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
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 35, 176, 22);
      screenGraphics.setColor(3877160);
      screenGraphics.setColor(5651509);
      screenGraphics.drawLine(0, 35, 176, 35);
      screenGraphics.drawLine(0, 35 + 21, 176, 35 + 21);
      // Style 5 reads its hints from 選択中 instead of labels.
      if (hintId != 999) {
        String hint = 選択中[hintId];
        選択中[hintId].length();
        width = textWidth(hint);
        if (width < 176) {
          drawTextBlock(選択中[hintId], 0, 88, 35, 1, 3, 0, 0, false, 16777215, false, false, 0);
        } else {
          drawTextBlock(選択中[hintId], 0, hintOffset + width + 40, 35, 4, 3, 0, 0, false, 16777215, false, false, 0);
          drawTextBlock(選択中[hintId], 0, hintOffset, 35, 4, 3, 0, 0, false, 16777215, false, false, 0);
          if (hintOffset <= -width - 40) {
            hintOffset = 0;
          }

          hintOffset -= 4;
        }
      }
    }

    animBase = hintId;
  }

  private static void drawBar(int x, int y, int width, int percent, int style, boolean reversed) {
    screenGraphics.setClip(0, 0, 176, 208);
    if (style == 2) {
      // The style-2 frame is positioned for screen 28 or for the bottom bar; x and y do not move
      // it.
      int left = screenState == 28 ? 44 : 30;
      int top = screenState == 28 ? 100 : 183;
      screenGraphics.setColor(7682304);
      screenGraphics.fillRect(left, top, screenState == 28 ? 84 : 113, screenState == 28 ? 1 : 1);
      screenGraphics.setColor(5384448);
      screenGraphics.fillRect(left, top + 7, screenState == 28 ? 84 : 113, screenState == 28 ? 1 : 1);
      screenGraphics.setColor(2366768);
      screenGraphics.fillRect(left - 1, top + 1, screenState == 28 ? 85 : 115, screenState == 28 ? 2 : 1);
      screenGraphics.setColor(3287106);
      screenGraphics.fillRect(left - 1, top + 2, screenState == 28 ? 84 : 117, screenState == 28 ? 1 : 3);
      screenGraphics.fillRect(left, top + 8, screenState == 28 ? 84 : 115, screenState == 28 ? 1 : 1);
      screenGraphics.setColor(4536155);
      screenGraphics.fillRect(left - 1, top + 5, screenState == 28 ? 84 : 117, screenState == 28 ? 2 : 2);
      screenGraphics.fillRect(left, top + 9, screenState == 28 ? 84 : 115, screenState == 28 ? 1 : 1);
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
          screenGraphics.setColor(16266513);
          break;
        case 1:
          screenGraphics.setColor(5213430);
          break;
        case 2:
          screenGraphics.setColor(10493685);
      }

      if (reversed) {
        screenGraphics.drawLine(x + width, y, x + width - filled, y);
      } else {
        screenGraphics.drawLine(x, y, x + filled, y);
      }

      switch (style) {
        case 0:
          screenGraphics.setColor(16205350);
          break;
        case 1:
          screenGraphics.setColor(7052790);
          break;
        case 2:
          screenGraphics.setColor(10493685);
      }

      if (reversed) {
        screenGraphics.drawLine(x + width, y + 1, x + width - filled, y + 1);
      } else {
        screenGraphics.drawLine(x, y + 1, x + filled, y + 1);
      }

      switch (style) {
        case 0:
          screenGraphics.setColor(16266513);
          break;
        case 1:
          screenGraphics.setColor(5213430);
          break;
        case 2:
          screenGraphics.setColor(11615740);
      }

      if (reversed) {
        screenGraphics.drawLine(x + width, y + 2, x + width - filled, y + 2);
      } else {
        screenGraphics.drawLine(x, y + 2, x + filled, y + 2);
      }

      switch (style) {
        case 0:
          screenGraphics.setColor(14033408);
          break;
        case 1:
          screenGraphics.setColor(2583008);
          break;
        case 2:
          screenGraphics.setColor(10493685);
      }

      if (reversed) {
        screenGraphics.drawLine(x + width, y + 3, x + width - filled, y + 3);
      } else {
        screenGraphics.drawLine(x, y + 3, x + filled, y + 3);
      }

      switch (style) {
        case 0:
          screenGraphics.setColor(15738112);
          break;
        case 1:
          screenGraphics.setColor(3110903);
          break;
        case 2:
          screenGraphics.setColor(7017126);
      }

      if (reversed) {
        screenGraphics.drawLine(x + width, y + 4, x + width - filled, y + 4);
      } else {
        screenGraphics.drawLine(x, y + 4, x + filled, y + 4);
      }

      // Style 2 gets a sixth row on screens 22 and 28, or when pendingChoice is 22.
      if ((screenState == 22 || pendingChoice == 22 || screenState == 28) && style == 2) {
        screenGraphics.setColor(8979681);
        if (reversed) {
          screenGraphics.drawLine(x + width, y + 5, x + width - filled, y + 5);
        } else {
          screenGraphics.drawLine(x, y + 5, x + filled, y + 5);
        }
      }

    }
  }

  private static void refresh() {
    Effects.render(screenGraphics);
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
    if (reloadCount > 0) {
      switch (Integer.valueOf(code)) {
        case 0:
          // Mode 1 shows the amount held and mode 2 what remains of the total; bonusTimer 10 with
          // armorCount 3 shows 7. Any other mode or code gives 0.
          if (reloadCount == 1) {
            value = armorCount;
          } else if (reloadCount == 2) {
            value = bonusTimer - armorCount;
          }
          break;
        case 1:
          if (reloadCount == 1) {
            value = coins;
          } else if (reloadCount == 2) {
            value = bonusCount - coins;
          }
          break;
        case 2:
          if (reloadCount == 1) {
            value = keys;
          } else if (reloadCount == 2) {
            value = lifeBonus - keys;
          }
      }

    }

    return value;
  }

  // 逐字绘制带标记的文本：']' 前一位为颜色码，'{' 开始数值标记，'}' 前一位为数值索引
  private static int[] drawWrappedText(String text, Graphics graphics, int start, int shown, int x, int y, int width, int height, int mode) {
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
              reloadCount = 1;
            } else if (text.substring(k + 1, k + 2).equals("-")) {
              reloadCount = 2;
            } else {
              reloadCount = 3;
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
          // After '}', the counter value is drawn in place of the '}' itself. Clearing reloadCount
          // lets the next character draw normally.
          if (reloadCount > 0 && !valueText.equals("")) {
            graphics.drawString(valueText, penX, penY, 0);
            penX += digitWidth;
            reloadCount = 0;
            valueText = "";
          } else {
            graphics.drawString(String.valueOf(text.charAt(k)), penX, penY, 0);
            // Digits advance by the fixed width of '0' so numbers line up. demoMode records
            // whether the last drawn character was a digit.
            if (text.charAt(k) >= '0' && text.charAt(k) <= '9') {
              penX += digitWidth;
              demoMode = true;
            } else {
              demoMode = false;
            }

            if (!demoMode) {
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
          // screen 15. Past the end of the text, pendingKey moves to the next entry and both
          // indices restart at 0.
          if (lines >= maxLines) {
            if (mode == 1) {
              if ((pos = k + 1) >= text.length()) {
                ++pendingKey;
                lastShown = 0;
                pos = 0;
              }
              break;
            }

            if (isKeyPressed(1179664) && screenState == 15) {
              resetInput();
              if ((pos = k + 1) >= text.length()) {
                ++pendingKey;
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
              ++pendingKey;
              lastShown = 0;
              pos = 0;
              resetInput();
            }
            break;
          }
        }
      }

      // charsPerLine is updated only when drawing finishes without an exception.
      charsPerLine = maxChars;
      result[0] = pos;
      result[1] = lastShown;
      return result;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return result;
  }

  private static void processEntry() {
    if (pendingKey == -1) {
      return;
    }

    if (menuDone) {
      return;
    }

    // Each entry starts with two digits that must parse, or a NumberFormatException is thrown, but
    // they are otherwise ignored.
    String entry = 選択中[pendingKey];
    Integer.parseInt(entry.substring(0, 1));
    Integer.parseInt(entry.substring(1, 2));
    String text = entry.substring(2);
    hoverId = -1;
    keyAdd = -1;
    // 行尾数字为按键值，其前一位数字为附加值
    char keyChar;
    // A trailing digit d sets hoverId to 1 << (d + 4), because + binds tighter than <<, so '2'
    // gives 64. A digit just before it becomes keyAdd. Text that really ends in a digit loses that
    // digit, and empty text throws.
    if ((keyChar = text.charAt(text.length() - 1)) >= '0' && keyChar <= '9') {
      hoverId = 1 << (keyChar - 48) + 4;
      char extraChar;
      if ((extraChar = (text = text.substring(0, text.length() - 1)).charAt(text.length() - 1)) >= '0' && extraChar <= '9') {
        keyAdd = extraChar - 48;
        text = text.substring(0, text.length() - 1);
        System.out.println("得到了按键值:" + keyChar + " 附加值:" + extraChar);
        // keyAdd must be 0–4 because bitMasks has six entries; keyAdd 2 sets bit 4 through
        // bitMasks[3].
        cursorPos2 = 18 + keyAdd;
        flagMask |= bitMasks[keyAdd + 1];
      }
    }

    drawPanel(88, 152, 176, 56, 69, 0);
    screenGraphics.setClip(0, 0, 176, 208);
    // playerStats carries the {page start, revealed} pair between frames and needs at least two
    // entries before the first call.
    playerStats = drawWrappedText(text, screenGraphics, playerStats[0], playerStats[1], 20, 158, 136, 48, 2);
    Actor2.speaker.update();
    // levelComplete is the last entry index. Once drawWrappedText pushes pendingKey past it, the
    // sequence ends and the dialog state is reset. fadeOutActive suppresses the screen change for
    // pendingAction.
    if (pendingKey > levelComplete) {
      if (!fadeOutActive) {
        switch (pendingAction) {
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

      pendingKey = -1;
      levelComplete = -1;
      menuDone = true;
      fadeOutActive = false;
      if (scriptId == 8) {
        sceneId = 0;
        Actor2.animIndex = 2;
        setScreen(12);
      }

      if (scriptId == 80 && sceneId == 7) {
        setScreen(6);
      }

      // hoverId comes from the entry shown when the sequence ended, so only a key digit on that
      // last entry restores energy and health.
      if (hoverId >= 0) {
        cheatFlag = true;
        Actor2.player.energy = Actor2.defaultFrame;
        Actor2.player.health = Actor2.defaultState;
      }

      if (scriptId == 70 && sceneId == 7) {
        setScreen(250);
      }
    }
  }
}
