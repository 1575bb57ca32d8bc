/*
 * Fills the Callback and PooledObject roles with empty lifecycle and platform methods:
 * platformRequest always returns false, and interruptThread is the only method that acts,
 * interrupting a thread only while it is alive.
 */
package cldc11;

import java.io.IOException;

import javax.microedition.lcdui.Item;

import lib.Callback;
import lib.PooledObject;
import lib.Preferences;
import lib.Root;

public final class Cldc11Helper implements Callback, PooledObject {

	public final void init(Root root, Preferences preferences) {
	}

	public final void activate() {
	}

	public final void dispose() {
	}

	public final void reset() {
	}

	/** Interrupts the given thread if it is still alive. */
	public final void interruptThread(Thread thread) {
		// A null thread throws NullPointerException here.
		if (thread.isAlive()) {
			thread.interrupt();
		}
	}

	public final void flashBacklight(int ms) {
	}

	public final boolean platformRequest(String url) throws IOException {
		return false;
	}

	public final void setCurrentItem(Item item) {
	}

}
