/*
 * Shows the device's colour count, its screen size and whether the canvas is double-buffered, over
 * a red-to-yellow gradient, and returns to the main form on any key. For screen heights of 208 and
 * 234 the text reports 220 and 320 instead. Drawing always uses the real getHeight().
 */
package BraroTia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DisplayInfoCanvas extends Canvas {


    private final FPC midlet;

    public DisplayInfoCanvas(FPC midlet) {
        this.midlet = midlet;
    }

    public final void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();

        if (this.getHeight() == 208) height = 220;
        else if (this.getHeight() == 234) height = 320;

        // Read through the shared display held on FPC. That display must be set before the canvas
        // is painted.
        int colors = FPC.display.numColors();

        g.setColor(255, 0, 0);
        g.setColor(255, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Strip k starts at y = k and is k pixels tall, so strips overlap. Green rises from 0 to
        // 254, giving a red-to-yellow ramp at the top.
        for (int k = 0; k < 255; k++) {
            g.setColor(255, k, 0);
            g.fillRect(0, k, getWidth(), k);

        }

        g.setColor(255, 255, 0);
        g.drawString(colors + " colors", this.getWidth() / 2, this.getHeight() / 2, g.HCENTER | g.TOP);
        g.drawString("at " + width + "x" + height, this.getWidth() / 2, this.getHeight() / 2 + 20, g.HCENTER | g.TOP);
        g.drawString("Double Buffer= " + isDoubleBuffered(), this.getWidth() / 2, this.getHeight() / 2 + 40, g.HCENTER | g.TOP);

        // The underlined large font is set only after the three info lines are drawn. The title is
        // drawn BOTTOM-anchored at mid-height, so it sits just above them.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
        g.drawString("DISPLAY INFO", this.getWidth() / 2, this.getHeight() / 2, g.HCENTER | g.BOTTOM);

    }

    protected final void keyPressed(int k) {
        // Any key leaves the canvas by putting the main form back on the shared display.
        FPC.display.setCurrent(midlet.mainForm);
    }
}
