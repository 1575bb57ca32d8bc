/*
 * Draws the start-up splash screen. On the first paint the splash image is scaled down to fit the
 * canvas. Each paint then draws that image centred, two corner images, and a strip of loading
 * tiles that moves right by 2 px per paint. The constructor loads the images and records
 * pointer-event support in SystemInfo.touchSupport. showNotify schedules a SplashTask on the
 * canvas's timer, and finish cancels that timer, drops the images and shows the owner's main form.
 */
package BraroTia;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    /**
     * Replaced by its scaled copy during the first paint.
     */
    private Image splashImage;
    private Image versionImage;
    private Image dpImage;
    private Image loadingImage;
    private int canvasWidth;
    private int canvasHeight;
    private Timer animationTimer;
    /**
     * Stays zero only until the first paint, because paint adds scrollSpeed each time; that is
     * what makes the scaling block run once.
     */
    private int frameCount;
    private float scrollSpeed;
    private int scrollOffset;
    private final FPC owner;

    public SplashCanvas(FPC owner) {
        this.owner = owner;
        loadingImage = null;
        animationTimer = new Timer();
        frameCount = 0;
        scrollOffset = 0;

        try {
            // Loading stops at the first image that fails, and the failure is only printed, so the
            // images after it stay null.
            splashImage = Image.createImage("/icons/splash.png");
            versionImage = Image.createImage("/icons/verSplash.png");
            dpImage = Image.createImage("/icons/dpSplash.png");
            loadingImage = Image.createImage("/icons/load.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // With neither event kind the text is set outright; otherwise it is appended, so a device
        // with both gets "PointerEvents\nMotionPointerEvents".
        if (!hasPointerEvents() && !hasPointerMotionEvents()) {
            SystemInfo.touchSupport = "not supported";
            return;
        }
        if (hasPointerEvents()) {
            SystemInfo.touchSupport += "PointerEvents";
        }
        if (hasPointerMotionEvents()) {
            SystemInfo.touchSupport += "\nMotionPointerEvents";
        }
    }

    protected final void keyPressed(int i) {
    }

    protected final void pointerPressed(int i, int j) {
    }

    protected final void showNotify() {
        // Schedules the task once, 1 ms after the canvas is shown. A Timer already cancelled by
        // finish rejects new tasks, so this must not run after finish.
        animationTimer.schedule(new SplashTask(this), 1L);
    }

    public final void paint(Graphics graphics) {
        if (frameCount == 0) {
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            scrollSpeed = 12;
            Image sourceImage = splashImage;
            int availableHeight = canvasHeight;
            int scaledWidth = canvasWidth;
            int sourceWidth = sourceImage.getWidth();
            int sourceHeight = sourceImage.getHeight();
            int newHeight;
            // The source height is kept when it fits. Otherwise the height is derived from
            // canvasWidth, not from the clamped width: a 240x320 image on a 176x208 canvas gets
            // 320*176/240 = 234.
            if (availableHeight >= sourceHeight) {
                newHeight = sourceHeight;
            } else {
                newHeight = sourceImage.getHeight() * scaledWidth / sourceImage.getWidth();
            }
            // Clamping the width to the source means the image is only ever shrunk or left at its
            // size.
            if (scaledWidth >= sourceWidth) {
                scaledWidth = sourceWidth;
            }
            // Scale horizontally column by column, stepping through the source in 16.16 fixed point
            Image widthScaledImage;
            Graphics widthGraphics = (widthScaledImage = Image.createImage(scaledWidth, sourceHeight)).getGraphics();
            int stepX;
            // Starting at half a step samples the middle of each source span. For 240 to 176
            // columns, stepX is 240*65536/176 = 89367, so target columns 0 and 1 take source
            // columns 0 and 2.
            int sourceX = (stepX = (sourceWidth << 16) / scaledWidth) / 2;
            for (int tx = 0; tx < scaledWidth; tx++) {
                widthGraphics.setClip(tx, 0, 1, sourceHeight);
                // With a one-column clip, shifting the whole image left by the chosen source
                // column puts exactly that column at tx.
                widthGraphics.drawImage(sourceImage, tx - (sourceX >> 16), 0, Graphics.TOP | Graphics.LEFT);
                sourceX += stepX;
            }
            // Then scale the result vertically row by row
            Image scaledImage;
            Graphics heightGraphics = (scaledImage = Image.createImage(scaledWidth, newHeight)).getGraphics();
            int stepY;
            int sourceY = (stepY = (sourceHeight << 16) / newHeight) / 2;
            for (int ty = 0; ty < newHeight; ty++) {
                heightGraphics.setClip(0, ty, scaledWidth, 1);
                heightGraphics.drawImage(widthScaledImage, 0, ty - (sourceY >> 16), Graphics.TOP | Graphics.LEFT);
                sourceY += stepY;
            }
            splashImage = scaledImage;
        }
        frameCount += scrollSpeed;
        try {
            graphics.setColor(0x000000);
            // Each frame is cleared to black, which erases the strip at its previous position.
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // Both corner images are placed using versionImage's height, 13 px above the bottom
            // edge, which leaves room for the loading strip.
            graphics.drawImage(versionImage, 1, getHeight() - 13 - versionImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(dpImage, getWidth() - 1, getHeight() - 13 - versionImage.getHeight(), Graphics.RIGHT | Graphics.TOP);
            // Tiles are drawn every 12 px from w+30 left of the edge to just past the right edge,
            // all shifted by scrollOffset. For w = 176, offsets run from -206 to 214.
            for (int lineOffset = -(getWidth() + 30); lineOffset < getWidth() + 30 + 12; lineOffset += 12) {
                graphics.drawImage(loadingImage, scrollOffset + lineOffset, getHeight() - loadingImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
            scrollOffset += 2;
            graphics.setColor(0xff0000);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    static void finish(SplashCanvas splash) {
        // After the timer is cancelled no further splash tasks run; the image references are
        // cleared and a collection is requested before the main form takes over the display.
        splash.animationTimer.cancel();
        splash.loadingImage = null;
        splash.dpImage = null;
        splash.versionImage = null;
        splash.splashImage = null;
        System.gc();
        FPC.display.setCurrent(splash.owner.mainForm);
    }
}
