/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves: only the member the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Draws the outline of a triangle in an ARGB colour. */
    void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
