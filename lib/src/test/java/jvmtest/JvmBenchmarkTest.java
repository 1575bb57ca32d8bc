package jvmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import lib.Measurement;
import lib.Root;
import lib.Test;

import org.junit.BeforeClass;

import unnamed.BenchmarkMidlet;

/** JVM benchmark tests through their shipped configuration, in the MIDlet started from its JAD once it has ended its own run. */
public class JvmBenchmarkTest {

    /**
     * All tests share the one MIDlet run started before the class.
     */
    private static Root root;

    @BeforeClass
    public static void startMidlet() throws Exception {
        root = BenchmarkMidlet.startAndFinishOwnRun();
    }

    /** The sub-result of the run with the fixed loop count, whose checksum is checked against the references. */
    private static Measurement sanityCheck(Test test) {
        Measurement[] subs = test.getSubResults();
        assertNotNull(subs);
        for (Measurement m : subs) {
            // The first sub-result of type 2 is taken.
            if (m.getType() == 2) return m;
        }
        throw new AssertionError("no sanity check result");
    }

    private static void assertValidAndMatchingItsReference(String name) throws InterruptedException {
        Test test = BenchmarkMidlet.run(root, "/Test/" + name);
        // None of the state bits in 0x70 may be set.
        assertEquals(0, test.state & 0x70);
        Measurement result = test.getResult();
        assertEquals(root.getResultId(name), result.id);
        // The low byte must equal 0x18 exactly, so 0x08 and 0x10 are set and no other low flag is.
        assertEquals("flags of " + name, 0x18, result.flags & 0xff);
        assertTrue(result.value > 0);
        Measurement check = sanityCheck(test);
        assertEquals(12000, check.scale);
        // The message shows the checksum in hex, so it can be compared with the references.
        assertEquals("checksum " + Long.toHexString(check.checksum) + " of " + name, 0x1a, check.flags & 0xff);
    }

    @org.junit.Test(timeout = 60000)
    public void anIntegerTestIsValidAndItsChecksumMatchesItsReference() throws Exception {
        assertValidAndMatchingItsReference("IntXorChain");
    }

    @org.junit.Test(timeout = 60000)
    public void theFloatMultiplyTestRunsOnCldc11AndIsValidWithAMatchingChecksum() throws Exception {
        // The float test requires a CLDC 1.1 platform.
        assertEquals("1.1", root.sysInfo.getItem("main.cldcVersion").value);
        assertValidAndMatchingItsReference("FloatMul");
    }

    @org.junit.Test(timeout = 60000)
    public void aChecksumNotAmongTheReferencesIsFlagged() throws Exception {
        Test test = BenchmarkMidlet.run(root, "/Test/JvmSalted");
        assertEquals(0, test.state & 0x70);
        Measurement check = sanityCheck(test);
        // This precondition keeps the test meaningful: the salted checksum must be absent from the
        // references.
        assertFalse(root.prefs.loadPreferences("/TestImpl/JvmSalted").containsLong("ChkSumReference_StaticAccess_22621", check.checksum));
        assertEquals(0x20, check.flags & 0x20);
    }

    /** With no random data to read, the int and long data loads end, and the results are not flagged valid (0x08). */
    @org.junit.Test(timeout = 60000)
    public void withNoRandomDataTheTestEndsWithAResultNotFlaggedValid() throws Exception {
        Test test = BenchmarkMidlet.run(root, "/Test/JvmNoRandom");
        assertEquals(0, test.state & 0x70);
        Measurement result = test.getResult();
        assertEquals(root.getResultId("LongXorChain"), result.id);
        // Bit 0x10 must be set and 0x08 must be clear.
        assertEquals(0x10, result.flags & 0x18);
        assertEquals(0, sanityCheck(test).flags & Measurement.FLAG_INCLUDE_IN_SCORE);
    }
}
