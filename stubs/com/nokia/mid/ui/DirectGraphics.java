/*
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry), with the two calls
 * the game makes: 4444 ARGB pixels (flip horizontal or none) and a polygon whose ARGB colour
 * blends. Both go through Image.createRGBImage and drawImage, which blend and clip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** format is 4444 (ARGB, 4 bits each); manipulation 8192 mirrors each row. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                int color = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                int target = (manipulation & 8192) != 0 ? width - 1 - col : col;
                argb[row * width + target] = color;
            }
        }
        drawArgb(argb, x, y, width, height);
    }

    /** Fills the polygon (even-odd rule, pixel centres) with an ARGB colour. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int width = right - left, height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            double py = top + row + 0.5;
            for (int col = 0; col < width; col++) {
                double px = left + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    argb[row * width + col] = argbColor;
                }
            }
        }
        drawArgb(argb, left, top, width, height);
    }

    private void drawArgb(int[] argb, int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
