/*
 * Runs a test suite on a background worker thread, then submits its results and opens the returned
 * result page in the platform browser, keeping one progress form on screen in the meantime. Work
 * is passed as byte action codes (0 run tests, 1 quit, 2 submit results, 3 open result page).
 * scheduleAction either starts a new worker with the code or queues it for the live worker, and
 * run drains queued codes in a loop. The suite reports back through testStarted and testFinished,
 * whose shared counter decides when submission or quitting follows. Volatile flags let UI
 * callbacks and the worker see each other's state, and once aborted is set no further action
 * starts.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import lib.ObjectPool;
import lib.Root;
import lib.ScreenStack;
import lib.Submit;
import lib.Test;
import lib.TestSuite;
import m3g.EffectSettings;

public final class MainMIDletWeb extends MIDlet implements Runnable, CommandListener {

	public final String appName;

	private TestSuite suite = null;
	/**
	 * Makes only the first startApp show the loading screen.
	 */
	private volatile boolean loaded = false;
	private volatile boolean aborted = false;
	private volatile boolean running = false;
	private volatile boolean cancelled = false;
	/**
	 * Counts tests started but not yet finished; reset to zero whenever a new worker starts.
	 */
	private volatile int pendingTests = 0;
	/**
	 * One preallocated exception, thrown whenever a conditional destroy arrives while the worker
	 * is alive.
	 */
	private final static MIDletStateChangeException destroyRefusal = new MIDletStateChangeException();
	private final Root root;
	private String resultUrl = null;
	/**
	 * Minus one means no action is queued; otherwise it holds the next action code for the worker.
	 */
	private volatile byte pendingAction = -1;
	private volatile Thread worker = null;

	/**
	 * The progress form is recognised only as the first screen on the stack, a Form titled appName
	 * with exactly one item; anything else gives null, so a new one is built.
	 */
	private Form findProgressForm() {
		final Displayable d = root.uiManager.getFirstScreen();
		if (d instanceof Form) {
			final Form f = (Form) d;
			final String title = f.getTitle();
			if ((title != null) && title.equals(appName) && (f.size() == 1))
				return f;
		}
		return null;
	}

	/**
	 * A null label or message keeps the current text, or uses the defaults on a new form. Returns
	 * the form so run can use it as the screen after an alert.
	 */
	private Form showProgress(final String label, final String message) {
		Form progressScreen = findProgressForm();
		if (progressScreen == null) {
			final StringItem item = new StringItem(label != null ? label
					: "Please wait", message != null ? message : "Processing");
			progressScreen = new Form(appName, new Item[] { item });
			root.uiManager.pushScreen(progressScreen, this, null,
					ScreenStack.EXIT_ONLY, null);

		} else {
			final StringItem item = (StringItem) progressScreen.get(0);
			if (label != null) {
				item.setLabel(label);
			}
			if (message != null) {
				item.setText(message);
			}
		}

		// Brings the form back with the lowest possible priority value whenever another screen is
		// current.
		if (root.uiManager.currentScreen != progressScreen)
			root.uiManager.pushScreenWithPriority(progressScreen, this, null,
					Integer.MIN_VALUE, ScreenStack.EXIT_ONLY, null);

		return progressScreen;
	}

	public MainMIDletWeb() {
		appName = this.getAppProperty("MIDlet-Name");
		root = new Root(this, "/Misc/Root");
		root.uiManager.fallbackListener = this;
	}

	private void showLoading() {
		showProgress("Loading", appName);
		loaded = true;
	}

	public final void startApp() {
		root.collectGarbage(true);

		if (!loaded) {
			showLoading();
		}

		// Each start or resume queues action 0, running the tests.
		scheduleAction((byte) 0);
	}

	public final void pauseApp() {
		this.resumeRequest();
	}

	/**
	 * Acts only while a suite exists, is running and the worker is alive. Setting cancelled makes
	 * testFinished quit instead of submitting.
	 */
	private void stopSuite() {
		final Thread w = worker;
		TestSuite s;
		if ((s = suite) == null)
			return;
		if (!running)
			return;
		if (w == null)
			return;
		if (!w.isAlive())
			return;

		cancelled = true;
		s.setState((byte) 32);
	}

	private void interruptWorker() {
		final Thread w = worker;
		final Thread t = Thread.currentThread();
		// Skips a missing or dead worker and never interrupts the calling thread itself.
		if ((w == null) || !w.isAlive() || (t == w))
			return;

		root.interruptThread(w);
	}

	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		final Thread w = worker;
		if ((w != null) && w.isAlive() && !unconditional)
			throw destroyRefusal;

		showProgress("Closing " + appName, "Aborting tests");

		// Set before stopping, so testFinished, scheduleAction and run ignore everything from here
		// on.
		aborted = true;
		stopSuite();
		interruptWorker();

		if (suite != null) {
			ObjectPool.returnObject(suite);
			suite = null;
		}

		ObjectPool.resetAll();
	}

	private void quit() {
		showProgress("Closing " + appName, "");

		// destroyApp(true) cannot hit the refusal, and any other error is swallowed so
		// notifyDestroyed is still reached.
		try {
			destroyApp(true);
		} catch (Throwable t) {
		}

		notifyDestroyed();
	}

	private void runTests() {
		final TestSuite s = getSuite();
		s.reset();

		if (root.sysInfo.m3gItem.flag) {
			EffectSettings.resetInstance((byte) 0);
			EffectSettings.resetInstance((byte) 2);
			EffectSettings.resetInstance((byte) 1);
		}

		runSuite();
	}

	private void runSuite() {
		final TestSuite s = getSuite();
		running = true;
		cancelled = false;
		root.uiManager.resetStack();
		ObjectPool.releaseAll();

		// A stopSuite arriving during the stack reset and pool release skips the run entirely.
		if (cancelled) {
			running = false;
			return;
		}

		try {
			s.run();
		} finally {
			// Cleared even if run throws, so stopSuite cannot cancel a suite that has ended.
			running = false;
		}
	}

	public final void testStarted() {
		++pendingTests;
	}

	/**
	 * With two starts and two finishes the counter reaches zero on the second finish. If that test
	 * is an uncancelled TestSuite, action 2 submits results; otherwise the app quits.
	 */
	public final void testFinished(final Test test) {
		--pendingTests;
		if (aborted)
			return;

		if ((pendingTests <= 0))
			if ((test instanceof TestSuite) && !cancelled)
				scheduleAction((byte) 2);
			else
				quit();
	}

	public final void run() {
		for (byte action = pendingAction; action >= 0; action = pendingAction) {
			if (aborted)
				return;

			// Cleared before the action runs, so an action queued during it, such as submit from
			// testFinished, is taken on the next pass.
			pendingAction = -1;

			try {
				switch (action) {
				case 0:
					runTests();
					break;
				case 1:
					quit();
					break;
				case 2:
					submitResults();
					break;
				case 3:
					openResultPage();
					break;
				}
			} catch (final Throwable error) {
				Alert alert = null;
				// The two Submit failures are shared instances, so identity picks their alert
				// titles; any other error gets a generic one.
				if (error == Submit.openFailure) {
					alert = new Alert("Connection Failed", error.getMessage(),
							null, AlertType.WARNING);
				} else if (error == Submit.submitFailure) {
					alert = new Alert("Submission failed", error.getMessage(),
							null, AlertType.WARNING);
				}
				if (alert == null) {
					alert = new Alert("Error", "Unexpected error occured",
							null, AlertType.WARNING);
				}
				root.uiManager.showAlert(alert, showProgress(null, null));
				return;
			}
		}
		synchronized (this) {
			worker = null;
			// an action queued after the loop's last look starts a new worker
			if (pendingAction >= 0)
				scheduleAction(pendingAction);
		}

		// Pops the progress form off the stack for as long as it is the current screen.
		while ((root.uiManager.stackDepth > 0)
				&& (root.uiManager.currentScreen == findProgressForm()))
			root.uiManager.goBack();
	}

	private synchronized void scheduleAction(final byte nextAction) {
		if (aborted) {
			return;
		}
		// A new worker starts when there is none or it has died.
		if ((this.worker == null) || !this.worker.isAlive()) {
			showProgress("Please Wait", "Processing...");
			pendingTests = 0;
			pendingAction = nextAction;
			worker = new Thread(this);
			worker.start();
		} else if (pendingAction < 0) {
			// only queue when the running worker has no action pending
			showProgress("Please Wait", "Processing...");
			pendingAction = nextAction;
		}
	}

	private TestSuite getSuite() {
		if (suite == null) {
			// Fetched lazily from the pool and kept until destroyApp returns it.
			suite = (TestSuite) ObjectPool.acquire(root, "/TestSuite/Main");
		}
		suite.setMidlet(this);
		return suite;
	}

	private void submitResults() {
		showProgress("Please Wait", "Submitting results");

		root.sysInfo.log("submitted");

		final Submit submit = (Submit) ObjectPool.acquire(root,
				"/Misc/Submit");
		try {
			submit.exportXml.suite = getSuite();
			submit.submit();

			final String url = submit.redirectUrl;
			// A missing redirect throws the shared submitFailure, which run shows as the
			// submission alert.
			if (url == null) {
				showProgress("Error", "Submit failed");
				throw Submit.submitFailure;
			}

			resultUrl = url;

			final Form form = new Form("Opening results page", //
					new StringItem[] {
							new StringItem("Opening results page",
									"Press ok to proceed. "),
							new StringItem(null, url),
							new StringItem(null,
									"(If the browser does not open, "
											+ "you can manually try to open this address.)") });

			// The byte 3 attached here returns through getCommandData in commandAction and
			// schedules openResultPage.
			root.uiManager.pushScreenWithPriority(form, this, null, 50,
					ScreenStack.OK_EXIT_COMMANDS, new Byte[] {
							new Byte((byte) 3), null });
		} finally {
			ObjectPool.returnObject(submit);
		}
	}

	private void openResultPage() {
		final String url = resultUrl;
		// Cleared so the page is requested only once.
		resultUrl = null;
		try {
			root.platformRequest(url);
			quit();
		} catch (Throwable t) {
			final Form form = new Form("Error", new StringItem[] {
					new StringItem("Error",
							"Opening web page automatically failed. "),
					new StringItem(null, url),
					new StringItem(null,
							"(You can manually try to open the address.)") });
			root.uiManager.pushScreenWithPriority(form, this, null, 50,
					ScreenStack.EXIT_ONLY, null);
		}
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (c.getCommandType() == Command.EXIT) {
			quit();
		} else if (c == ScreenStack.ACTIVATE_BASE_COMMAND) {
			showProgress("Loading", appName);
		} else {
			// Commands carrying a Byte schedule that action code; other commands are ignored.
			final Object o = root.uiManager.getCommandData(c);
			if (o instanceof Byte) {
				scheduleAction(((Byte) o).byteValue());
			}
		}
	}
}
