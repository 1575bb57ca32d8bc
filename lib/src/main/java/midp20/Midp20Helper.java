/*
 * Forwards MIDP 2.0 calls for item focus, backlight flashing and platform requests to the display
 * and MIDlet held by the Root given to init, so init must run before any of them. The activate,
 * dispose, reset and interruptThread methods keep no state and do nothing.
 */
package midp20;

import java.io.IOException;

import javax.microedition.lcdui.Item;

import lib.Callback;
import lib.PooledObject;
import lib.Preferences;
import lib.Root;

public final class Midp20Helper implements Callback, PooledObject {
    Root root;

    public final void init(Root r, Preferences p) {
        root = r;
    }

    public final void activate() {
    }

    public final void dispose() {
    }

    public final void reset() {
    }

    public final void interruptThread(Thread t) {
    }

    public final void setCurrentItem(Item i) {
        root.display.setCurrentItem(i);
    }

    public final void flashBacklight(int ms) {
        root.display.flashBacklight(ms);
    }

    public final boolean platformRequest(String url) throws IOException {
        return root.midlet.platformRequest(url);
    }
}
