package BraroTia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** FPC Bench started from its JAD in MicroEmulator's headless host; its commands pressed through FPC's own commandAction, its screens read. */
final class FpcScreens {

    /**
     * Set if the splash showed during start. It is never reset, so it covers the one startup.
     */
    static boolean sawSplash;

    /** Starts FPC Bench and waits for its main menu, noting whether the splash showed on the way. */
    static FPC start() throws InterruptedException {
        // The host runs on a daemon thread so it can't keep the JVM alive. The system class loader
        // lets this test read the MIDlet's own FPC statics.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/FPC.jad", "BraroTia.FPC"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // FPC's statics are read only once the host has made the MIDlet (its Commands need the host's device)
            boolean made = MIDletBridge.getCurrentMIDlet() instanceof FPC;
            // Stays null until both instance and display exist, so the loop keeps polling.
            Displayable d = !made || FPC.instance == null || FPC.display == null ? null : FPC.display.getCurrent();
            sawSplash |= d instanceof SplashCanvas;
            if (d != null && d == FPC.instance.mainForm) break;
            Thread.sleep(10);
        }
        // After 30 s only a missing instance fails; if the main form never showed, start returns
        // anyway.
        assertNotNull("FPC Bench did not start", FPC.instance);
        return FPC.instance;
    }

    /** Presses a command as the phone's menu does: FPC's commandAction on the MIDlet's event thread. */
    static void press(String commandField) throws Exception {
        Field field = FPC.class.getDeclaredField(commandField);
        field.setAccessible(true);
        Command command = (Command) field.get(FPC.instance);
        // The screen is captured on the calling thread, before the command is queued.
        Displayable current = FPC.display.getCurrent();
        onEventThread(() -> FPC.instance.commandAction(command, current));
    }

    /** Presses a key (a game action) through the host's own key path. */
    static void pressKey(int gameAction) throws InterruptedException {
        DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int key = DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
        host.keyPressed(key);
        host.keyReleased(key);
        // This empty action returns only after the key events queued before it have been handled.
        onEventThread(() -> { });
    }

    /** Runs an action on the MIDlet's event thread after the events already queued, and waits until it has run. */
    private static void onEventThread(Runnable action) throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        FPC.display.callSerially(() -> {
            action.run();
            handled.countDown();
        });
        // The latch counts down only after the action has run. If the action throws, this fails
        // after 30 s.
        assertTrue("the event thread died", handled.await(30, TimeUnit.SECONDS));
    }

    /**
     * Polls every 10 ms, for up to 60 s, for a screen with this title whose text contains the
     * given text. That is the same 60 s as each test's own timeout.
     */
    static Displayable await(String title, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            Displayable d = FPC.display.getCurrent();
            if (d != null && title.equals(d.getTitle()) && text(d).contains(text)) return d;
            if (System.currentTimeMillis() > end) fail("no screen " + title + " with " + text + "; shown: " + (d == null ? null : d.getTitle() + " " + text(d)));
            Thread.sleep(10);
        }
    }

    /**
     * Alert text, then each Form item's label and StringItem text, run together without
     * separators. Other screens give "".
     */
    static String text(Displayable d) {
        StringBuilder text = new StringBuilder();
        try {
            if (d instanceof Alert) text.append(((Alert) d).getString());
            for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                if (item.getLabel() != null) text.append(item.getLabel());
                if (item instanceof StringItem) text.append(((StringItem) item).getText());
            }
        } catch (RuntimeException changedMeanwhile) {
            return "";
        }
        return text.toString();
    }
}
