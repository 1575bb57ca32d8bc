package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import lib.ObjectPool;
import lib.Root;
import lib.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The benchmark MIDlet started from its JAD in MicroEmulator's headless host, and a shipped Test run as TestSuite.run runs it. */
public final class BenchmarkMidlet {

    /** Starts the MIDlet; returns it once the screen it shows (null before it shows one) meets the condition. */
    public static MainMIDletWeb startUntil(Predicate<Displayable> shown) throws InterruptedException {
        // The JAD supplies the MIDlet's properties.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/Benchmark.jad", "unnamed.MainMIDletWeb"}));
        // A daemon thread, so the host never keeps the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // getCurrent is null before the first screen, so the condition must accept null.
            if (midlet instanceof MainMIDletWeb && shown.test(Display.getDisplay((MainMIDletWeb) midlet).getCurrent())) return (MainMIDletWeb) midlet;
            // Fails once 120 s pass without the condition being met.
            assertTrue("the MIDlet's own run did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the MIDlet, waits for its own run (the short suite of src/test/resources/TestSuite/Main.txt) to end on the submit outcome; returns its Root. */
    public static Root startAndFinishOwnRun() throws Exception {
        // An alert means the submit failed. The form titled "Opening results page" means it
        // succeeded.
        MainMIDletWeb midlet = startUntil(d -> d instanceof Alert || d != null && "Opening results page".equals(d.getTitle()));
        // root is read through reflection.
        Field field = MainMIDletWeb.class.getDeclaredField("root");
        field.setAccessible(true);
        return (Root) field.get(midlet);
    }

    /** Runs the Test (or TestSuite) at the path as TestSuite.run does; returns it with its results. */
    public static Test run(Root root, String path) throws InterruptedException {
        Test test = (Test) ObjectPool.acquire(root, path);
        // reset clears any results the instance holds, since acquire may return the one the own
        // run used.
        test.reset();
        test.setMidlet(null); // the MIDlet's own suite may hold this instance: its end must not quit the MIDlet
        assertTrue(path, test.checkRequirements());
        // Run on its own thread and joined, so the results are complete on return.
        Thread worker = new Thread(test);
        worker.start();
        worker.join();
        return test;
    }
}
