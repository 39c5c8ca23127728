/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
 * the DirectGraphics it hands out draws with the MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                // MIDP Graphics has no alpha: the colour's low 24 bits are drawn opaque.
                g.setColor(argbColor & 0xffffff);
                g.drawLine(x1, y1, x2, y2);
                g.drawLine(x2, y2, x3, y3);
                g.drawLine(x3, y3, x1, y1);
            }
        };
    }
}
