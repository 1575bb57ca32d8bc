/*
 * Shows a fixed wait screen and, the first time it becomes visible, runs
 * SystemInfo.testMaxMemoryAlloc on its own thread so the test does not block painting or the event
 * thread.
 */
package BraroTia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// shown while the max memory alloc test runs; the test shows its result form when it ends
final class MemoryTestCanvas extends Canvas implements Runnable {

    /**
     * showNotify runs each time the canvas is shown; this flag keeps the test from starting twice.
     */
    private boolean started = false;

    protected final void showNotify() {
        if (started) return;
        started = true;
        new Thread(this).start();
    }

    public final void run() {
        SystemInfo.testMaxMemoryAlloc();
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("Max memory alloc", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Test running, please wait...", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }
}
