/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves: hands out a
 * DirectGraphics that draws into the given Graphics. Only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
