package BraroTia;

import java.util.TimerTask;

// animates the splash (the load bar scrolls on every paint) for about 2.5 seconds, then shows the main menu
final class SplashTask extends TimerTask {

    private static final int FRAMES = 30;
    private static final long FRAME_DELAY = 80L;
    private final SplashCanvas canvas;

    SplashTask(SplashCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * 30 frames at 80 ms is 2400 ms of sleep plus paint time. serviceRepaints waits for each
     * paint, so frames don't merge.
     */
    public final void run() {
        for (int frame = 0; frame < FRAMES; frame++) {
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(FRAME_DELAY);
            } catch (InterruptedException e) {
            }
        }
        SplashCanvas.finish(canvas);
    }
}
