package midp20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lib.Measurement;
import lib.Root;

import unnamed.BenchmarkMidlet;

/** The shipped 2D game benchmark (/Test/Game2D), run as TestSuite runs it, in the MIDlet started from its JAD once it has ended its own run. */
public class Game2DRunTest {

    @org.junit.Test(timeout = 150000)
    public void replaysTheLevelToAValidFpsResultAtTheReferencePosition() throws Exception {
        Root root = BenchmarkMidlet.startAndFinishOwnRun();
        // Run on the root of the finished own run, so it goes through the same pool and
        // preferences as the MIDlet.
        Measurement m = BenchmarkMidlet.run(root, "/Test/Game2D").getResult();

        // The id comes from the root's table rather than a fixed number.
        assertEquals(root.getResultId("Game2D"), m.id);
        assertEquals(Measurement.UNIT_FRAMESPS, m.unit);
        // 0x10|0x08: valid and in the score; 0x20 would mean the final car position is off the reference
        assertEquals("final position " + Long.toHexString(m.checksum), Measurement.FLAG_INCLUDE_IN_SCORE | 0x10, m.flags);
        // The value holds fps times 10, and the scale holds the frame count.
        assertTrue("fps x10 " + m.value, m.value > 0);
        assertTrue("frames " + m.scale, m.scale > 0);
    }
}
