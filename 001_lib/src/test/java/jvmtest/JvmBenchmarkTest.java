package jvmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import lib.Measurement;
import lib.ObjectPool;
import lib.Root;
import lib.Test;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MainMIDletWeb;

/** JVM benchmark tests through their shipped configuration, in the MIDlet started from its JAD once it has ended its own run. */
public class JvmBenchmarkTest {

    private static Root root;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/Benchmark.jad", "unnamed.MainMIDletWeb"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 120000;
        Object midlet = null;
        while (!(midlet instanceof MainMIDletWeb && Display.getDisplay((MainMIDletWeb) midlet).getCurrent() instanceof Alert)) {
            assertTrue("the MIDlet's own run did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        Field field = MainMIDletWeb.class.getDeclaredField("root");
        field.setAccessible(true);
        root = (Root) field.get(midlet);
    }

    /** Runs the Test at the path as TestSuite.run does; returns it with its results. */
    private static Test run(String path) throws InterruptedException {
        Test test = (Test) ObjectPool.acquire(root, path);
        test.reset();
        test.setMidlet(null);
        assertTrue(path, test.checkRequirements());
        Thread worker = new Thread(test);
        worker.start();
        worker.join();
        return test;
    }

    /** The sub-result of the run with the fixed loop count, whose checksum is checked against the references. */
    private static Measurement sanityCheck(Test test) {
        Measurement[] subs = test.getSubResults();
        assertNotNull(subs);
        for (Measurement m : subs) {
            if (m.getType() == 2) return m;
        }
        throw new AssertionError("no sanity check result");
    }

    private static void assertValidAndMatchingItsReference(String name) throws InterruptedException {
        Test test = run("/Test/" + name);
        assertEquals(0, test.state & 0x70);
        Measurement result = test.getResult();
        assertEquals(root.getResultId(name), result.id);
        assertEquals("flags of " + name, 0x18, result.flags & 0xff);
        assertTrue(result.value > 0);
        Measurement check = sanityCheck(test);
        assertEquals(12000, check.scale);
        assertEquals("checksum " + Long.toHexString(check.sequence) + " of " + name, 0x1a, check.flags & 0xff);
    }

    @org.junit.Test(timeout = 60000)
    public void anIntegerTestIsValidAndItsChecksumMatchesItsReference() throws Exception {
        assertValidAndMatchingItsReference("IntXorChain");
    }

    @org.junit.Test(timeout = 60000)
    public void theFloatMultiplyTestRunsOnCldc11AndIsValidWithAMatchingChecksum() throws Exception {
        assertEquals("1.1", root.sysInfo.getItem("main.cldcVersion").value);
        assertValidAndMatchingItsReference("FloatMul");
    }

    @org.junit.Test(timeout = 60000)
    public void aChecksumNotAmongTheReferencesIsFlagged() throws Exception {
        Test test = run("/Test/JvmSalted");
        assertEquals(0, test.state & 0x70);
        Measurement check = sanityCheck(test);
        assertFalse(root.prefs.loadPreferences("/TestImpl/JvmSalted").containsLong("ChkSumReference_StaticAccess_22621", check.sequence));
        assertEquals(0x20, check.flags & 0x20);
    }
}
