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

    public final void onThreadChanged(Thread t) {
    }

    public final void onItemChanged(Item i) {
        root.display.setCurrentItem(i);
    }

    public final void onProgress(int ms) {
        root.display.flashBacklight(ms);
    }

    public final boolean handleCommand(String command) throws IOException {
        return root.midlet.platformRequest(command);
    }
}
