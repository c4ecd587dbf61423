/*
 * Holds one decoded sprite record and draws its frames. readFrom fills the arrays in the record's
 * own order, so its reads must keep that sequence. draw finds a frame's rect by index, works out
 * the flipped destination and hands the blit to GameCanvas.drawRotatedImage. The fade path builds
 * a new RGB image of that frame alone, with scaled alpha. The caller's clip is saved before the
 * blit and restored afterwards.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectUtils;

/**
 * One record of the sprite archive "/a": the frames of a sheet image, their boxes, the animations
 * and the motion table. A record is, all numbers big-endian:
 * <pre>
 * s16 spriteCode
 * u8  frame count F, then F times: s16 srcX, srcY, width, height, offsetX, offsetY
 *     (the region of the image and its top-left corner relative to the anchor)
 * F times 8 s16: the body box and the attack box {left, top, right, bottom}
 * u8  animation count A, then A times: u8 motion index, u8 frame count n, n times u8 frame, u8 ticks
 * u8  motion count M, then M times 4 s16: velX, velY, accelX, accelY in 1/256 px
 * </pre>
 */
public class Sprite {
    /** Per actor type, the flag byte of its "/a" header entry (GameCanvas.mapBytes): 1 solid, 4 coloured variants. */
    static byte[] typeFlags;
    static long[] stamps;
    static int[] spriteIds;
    static int stepCounter;
    /** 1 while the caller keeps its own clip for drawRotatedImage. */
    static int renderMode;

    Image image;
    Actor fadeImages;
    int spriteCode;
    int scale;
    short[] frameRects;
    short[] boxes;
    byte[][] animFrames;
    byte[] animLengths;
    byte[] animMotion;
    short[] motionTable;

    void readFrom(DataInputStream stream) throws Exception {
        spriteCode = GameCanvas.readShortBE(stream);
        // The 0xff mask keeps a count byte above 127 positive (0 to 255).
        int frames = GameCanvas.readUnsignedByte(stream) & 0xff;
        // Six shorts per frame, so frame f starts at f * 6; draw relies on this stride.
        frameRects = new short[frames * 6];
        for (int i = 0; i < frameRects.length; i++) {
            frameRects[i] = GameCanvas.readShortBE(stream);
        }
        // Eight shorts per frame: the body box, then the attack box.
        boxes = new short[frames * 8];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = GameCanvas.readShortBE(stream);
        }
        int anims = GameCanvas.readUnsignedByte(stream) & 0xff;
        animFrames = new byte[anims][];
        animLengths = new byte[anims];
        animMotion = new byte[anims];
        for (int a = 0; a < anims; a++) {
            animMotion[a] = GameCanvas.readSignedByte(stream);
            animLengths[a] = GameCanvas.readSignedByte(stream);
            // Two bytes per step: the frame, then its ticks.
            animFrames[a] = new byte[animLengths[a] * 2];
            GameCanvas.readBytesInto(stream, animFrames[a], 0, animFrames[a].length);
        }
        // Four shorts per motion: velX, velY, accelX, accelY.
        motionTable = new short[(GameCanvas.readUnsignedByte(stream) & 0xff) * 4];
        for (int i = 0; i < motionTable.length; i++) {
            motionTable[i] = GameCanvas.readShortBE(stream);
        }
    }

    /** Draws on the canvas's Graphics; see draw. */
    void drawFrame(int variant, int frame, int x, int y, boolean flipH, boolean flipV,
                   int fadeMode, int fadeFrame, int argb) {
        draw(variant, frame, x, y, flipH, flipV, GameCanvas.graphics, fadeMode, fadeFrame, argb);
    }

    /**
     * Draws frame at the anchor (x, y), mirrored about the anchor by the flips. With fadeMode set,
     * fadeFrame is drawn with the alpha of argb, when that alpha is not 0.
     */
    void draw(int variant, int frame, int x, int y, boolean flipH, boolean flipV, Graphics g,
              int fadeMode, int fadeFrame, int argb) {
        // The start of this frame's six-short rect; frame 3, for example, reads entries 18 to 23.
        int r = frame * 6;
        // With no image or a frame outside the table, nothing is drawn.
        if (image == null || frame < 0 || r >= frameRects.length) {
            return;
        }
        int srcX = frameRects[r];
        int srcY = frameRects[r + 1];
        int width = frameRects[r + 2];
        int height = frameRects[r + 3];
        // When flipped, the offset is mirrored about the anchor: with offsetX 4, width 20 and x
        // 100, destX is 76 instead of 104.
        int destX = flipH ? x - frameRects[r + 4] - width : x + frameRects[r + 4];
        int destY = flipV ? y - frameRects[r + 5] - height : y + frameRects[r + 5];
        int transform = (flipH ? 2 : 0) | (flipV ? 1 : 0);
        Image source = image;
        // The unsigned shift keeps the alpha in 0 to 255 even when argb's top bit is set.
        int alpha = argb >>> 24;
        // Only the chosen fadeFrame is faded; with alpha 0, the frame is drawn from the sheet
        // unchanged.
        if (fadeMode != 0 && frame == fadeFrame && alpha != 0) {
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, srcX, srcY, width, height);
            for (int i = 0; i < pixels.length; i++) {
                // Scales each pixel's own alpha by alpha / 255 and keeps its colour: a pixel alpha
                // of 255 with an argb alpha of 128 becomes 128.
                pixels[i] = (pixels[i] >>> 24) * alpha / 255 << 24 | pixels[i] & 0xFFFFFF;
            }
            source = Image.createRGBImage(pixels, width, height, true);
            // The new image holds only this frame, so its source corner is 0,0.
            srcX = 0;
            srcY = 0;
        }
        // The clip is saved so that drawing on g after the blit keeps the caller's clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        GameCanvas.drawRotatedImage(source, srcX, srcY, width, height, transform, destX, destY,
                Graphics.TOP | Graphics.LEFT, g, DirectUtils.getDirectGraphics(g));
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
