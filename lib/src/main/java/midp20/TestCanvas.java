/*
 * A GameCanvas that reports the display's alpha levels and full-screen width and height as info
 * items. It finds the full-screen size by toggling full-screen mode and waiting for the size to
 * settle. init must run before getItems, setName or prepare, because they use the Root, Display
 * and Preferences it stores. The platform's sizeChanged and hideNotify callbacks share the
 * volatile size fields and the state byte with the measuring code. When the canvas is hidden, or
 * resized away from its measured full size, a state of 1 becomes 0x10.
 */
package midp20;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import lib.InfoItem;
import lib.Preferences;
import lib.Root;
import lib.SysInfoModule;
import lib.Test;

/**
 * TestCanvas객체는 SysInfoModule인터페이스를 구현하는 클래스 이다.
 */
public class TestCanvas extends GameCanvas implements SysInfoModule {
    protected volatile boolean sizeDirty;
    protected boolean sized;
    public volatile byte state;
    protected Display display;
    protected Root root;
    protected Preferences preferences;
    protected volatile int fullWidth;
    protected volatile int fullHeight;
    protected volatile int width;
    protected volatile int height;

    /**
     * "supressKeyEvents" parameter can be used to prevent a <code>TestCanvas</code> from receiving key events
     * directly.
     */
    protected TestCanvas(boolean supressKeyEvents) {
        super(supressKeyEvents);
        display = null;
        root = null;
        preferences = null;
    }

    /**
     * Constructs a TestCanvas with default key handling.
     */
    public TestCanvas() {
        this(false);
    }

    public final void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);

        width = w;
        height = h;

        // Once the canvas is measured, sized stays true only while the new size matches the
        // recorded full-screen size. An unmeasured canvas is never marked sized here.
        if (sized) {
            sized = w == fullWidth && h == fullHeight;
        }

        // Lets the wait loop in measureFullScreen stop as soon as the platform reports a size.
        sizeDirty = true;

        // After the size check, the state also moves from 1 to 0x10 whenever the canvas is not at
        // its measured full size.
        if (state == 1 && !sized) {
            state = 0x10;
        }
    }

    protected final void hideNotify() {
        super.hideNotify();

        if (state == 1) {
            state = 0x10;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        // the off-screen buffer: a host whose flushGraphics repaints through paint shows the frames
        super.paint(g);
    }

    /**
     * The name is ignored. This pushes the canvas as the current screen if it isn't already, then
     * blocks until the UI manager reports it shown.
     */
    public final void setName(String name) {
        if (root.uiManager.currentScreen != this) {
            root.uiManager.pushScreenWithPriority(this, null, null, 0, null, null);
        }

        root.uiManager.waitForShown();
    }

    protected final void measureFullScreen() {
        width = getWidth();
        height = getHeight();

        // Clearing sized stops sizeChanged from judging sizes against an old measurement while
        // full-screen mode is toggled.
        sizeDirty = sized = false;

        // Turning full-screen mode off and then on makes the platform apply it again even if it
        // was already set.
        setFullScreenMode(false);
        setFullScreenMode(true);
        repaint();
        serviceRepaints();
        width = getWidth();
        height = getHeight();

        // Wait briefly for the full-screen size to settle.
        for (int i = 0; i < 8; i++) {
            // Waits at most 8 × 50 ms = 400 ms. It stops sooner if the size already reaches a
            // previous measurement, has grown by more than 7 pixels in either direction since the
            // read above, or has been reported through sizeChanged.
            if (fullWidth > 0 && (width >= fullWidth && height >= fullHeight)) {
                break;
            }

            if (getWidth() > width + 7) {
                break;
            }

            if (getHeight() > height + 7) {
                break;
            }

            if (sizeDirty) {
                break;
            }

            Test.sleepInterruptibly(50);
        }

        // Only a larger size replaces the recorded one. A recorded 240x320 against a current
        // 240x300 is kept, while a first run starting from 0x0 takes the current size.
        if (fullWidth < width || fullHeight < height) {
            fullWidth = getWidth();
            fullHeight = getHeight();
        }

        repaint();
        serviceRepaints();
        sized = true;
    }

    public InfoItem[] getItems() {
        setName("Midp20SysInfo");

        if (!sized) {
            measureFullScreen();
        }

        // Width and height are read from getWidth and getHeight after measuring, not from the
        // recorded full size.
        InfoItem[] items = new InfoItem[]{new InfoItem("ui.alphaLevels", "Alpha Levels", display.numAlphaLevels(),
                (byte) 0, (byte) 21), new InfoItem("ui.displayWidthFull", "Full Screen Width", getWidth(), (byte) 0,
                (byte) 6), new InfoItem("ui.displayHeightFull", "Full Screen Height", getHeight(), (byte) 0,
                (byte) 6)};

        if (preferences.getBoolean("OnlyGetSysInfo", false)) {
            prepare();
        }

        return items;
    }

    public void init(Root r, Preferences p) {
        root = r;
        preferences = p;
        display = Display.getDisplay(root.midlet);
    }

    public void activate() {
    }

    /**
     * Clears measurements and state, so the next getItems measures the full screen again.
     */
    public void reset() {
        sized = sizeDirty = false;
        fullWidth = 0;
        fullHeight = 0;
        width = 0;
        height = 0;
        state = 0;
    }

    public final void prepare() {
        root.uiManager.popTo(this, false);
    }

    /**
     * Passes the canvas back to the UI manager through prepare before dropping its references, so
     * init must run again before further use.
     */
    public void dispose() {
        prepare();
        display = null;
        root = null;
        preferences = null;
    }

    public final byte getState() {
        return state;
    }

    public final void setState(byte state) {
        this.state = state;
    }
}
