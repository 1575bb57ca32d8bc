/*
 * Runs the shipped VertexCount benchmark through the MIDlet started once for the class. It checks
 * the result against bounds derived from the test's own preferences, then checks that every
 * Graphics3D property is mirrored as an m3g system-info item. Two further tests build pieces
 * directly. One sets up a VertexCount from a named configuration and reads its applied shading
 * from PolygonMode through reflection. The other uses a SequenceSceneManager whose World subclass
 * records the time passed to animate.
 */
package m3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.World;

import lib.InfoItem;
import lib.Measurement;
import lib.Preferences;
import lib.Root;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BenchmarkMidlet;

/** The shipped VertexCount test, run through lib.Test as TestSuite runs it, in the MIDlet started from its JAD (headless). */
public class VertexCountTest {

    /** Vertices of the torus-knot tube at BatchTriangleCountReq 10000: 221 per ring, 23 rings. */
    private static final int VERTICES = 5083;

    private static Root root;

    @BeforeClass
    public static void start() throws Exception {
        root = BenchmarkMidlet.startAndFinishOwnRun();
    }

    @Test(timeout = 120000)
    public void endsWithAVertexRateFromItsFramesAndTheM3gItemsInTheSystemInfo() throws Exception {
        Measurement result = BenchmarkMidlet.run(root, "/Test/VertexCount").getResult();

        Preferences prefs = root.prefs.loadPreferences("/TestImpl/VertexCount");
        // The defaults, 10000 ms and no warmup, apply only when the configuration lacks these
        // keys.
        int length = prefs.getInt("TTestLength", 10000), warmup = prefs.getInt("TWarmup", 0);
        // BatchCountSqrt is squared, so its default of 3 gives 9 batches.
        int batches = prefs.getInt("BatchCountSqrt", 3) * prefs.getInt("BatchCountSqrt", 3);
        assertEquals(root.getResultId("VertexCount"), result.id);
        // The mask requires the include-in-score flag to be set and bit 64 to be clear.
        assertEquals(Measurement.FLAG_INCLUDE_IN_SCORE, result.flags & (Measurement.FLAG_INCLUDE_IN_SCORE | 64));
        assertEquals(Measurement.UNIT_VERTICESPS, result.unit);
        assertEquals(length, result.checksum);
        assertTrue(result.scale > 0);
        // value = fps * vertices * batches / 100, fps = frames * 1000 / (elapsed - warmup),
        // the run ending in the first frame past TTestLength (within the code's own 500 ms grace)
        double perMs = (double) result.scale * VERTICES * batches * 1000 / 100;
        // Worked through: 100 frames and 9 batches give perMs 45,747,000, so at TTestLength 10000
        // with no warmup the value may be at most about 4574.7 and, by the next bound, at least
        // about 4356.9; the factor and the +1 absorb rounding.
        assertTrue(result.value + " > " + perMs / (length - warmup), result.value <= perMs / (length - warmup) * 1.00001 + 1);
        assertTrue(result.value + " < " + perMs / (length + 500 - warmup), result.value >= perMs / (length + 500 - warmup));

        Hashtable properties = Graphics3D.getProperties();
        for (Enumeration keys = properties.keys(); keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            InfoItem item = root.sysInfo.getItem("m3g." + key);
            assertNotNull(key, item);
            Object value = properties.get(key);
            // Only Integer and Boolean properties are compared by value; any other type just needs
            // an item to exist under its key.
            if (value instanceof Integer) assertEquals(key, ((Integer) value).intValue(), item.intValue);
            if (value instanceof Boolean) assertEquals(key, ((Boolean) value).booleanValue(), item.flag);
        }
        assertNotNull(root.sysInfo.getItem("m3g.bilinearFiltering"));
    }

    /** The polygon shading (164 flat, 165 smooth) of a VertexCount set up from the test configuration /TestImpl/VertexCount<value>. */
    private static int shading(String value) throws Exception {
        VertexCount test = new VertexCount();
        test.init(root, root.prefs.loadPreferences("/TestImpl/VertexCount" + value));
        PolygonMode mode = new PolygonMode();
        test.applyPolygonSettings(mode);
        // The mode is read after dispose, so the shading set by applyPolygonSettings must stay on
        // the PolygonMode itself.
        test.dispose();
        Field shading = PolygonMode.class.getDeclaredField("shading");
        shading.setAccessible(true);
        return shading.getInt(mode);
    }

    @Test(timeout = 120000)
    public void shadingPreferenceSetsThePolygonShading() throws Exception {
        assertEquals(164, shading("Flat"));
        assertEquals(165, shading("Smooth"));
    }

    @Test(timeout = 120000)
    public void aSegmentPlaysFromItsStartFrame() {
        // A one-element array lets the anonymous World record the time it is given, since a local
        // variable cannot be reassigned from inside it.
        int[] time = {-1};
        World world = new World() {
            public int animate(int t) {
                time[0] = t;
                return 0;
            }
        };
        world.setActiveCamera(new Camera());
        SequenceSceneManager scenes = new SequenceSceneManager();
        scenes.loadSegments(new Object[] {world}, 30, new Segment[] {new Segment(0, 0, 100, 200, 1.0F)});

        scenes.setFrame(10);
        scenes.animate();

        // The expected 110 is frame 10 counted from 100, the third Segment argument.
        assertEquals(110, time[0]);
    }
}
