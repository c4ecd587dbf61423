/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves: draws an image
 * flipped or rotated through MIDP's Graphics.drawRegion. Only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nokia declares DirectGraphics as an interface with more drawing and pixel methods; this stub is
 * a class that draws only through drawImage, which goes through drawRegion.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Nokia's manipulation: a flip bit and a counter-clockwise rotation in degrees. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                transform(manipulation), x, y, anchor);
    }

    static int transform(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int degrees = manipulation & 0x1FFF;
        if (flipV) { // a vertical flip is a horizontal flip turned by 180 degrees
            flipH = !flipH;
            degrees += 180;
        }
        switch ((degrees % 360 + 360) % 360) {
            case 90: return flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case 180: return flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270: return flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default: return flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
