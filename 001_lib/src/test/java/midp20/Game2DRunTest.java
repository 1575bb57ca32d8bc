package midp20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import lib.Measurement;
import lib.ObjectPool;
import lib.Root;
import lib.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MainMIDletWeb;

/** The shipped 2D game benchmark (/Test/Game2D), run as TestSuite runs it, in the MIDlet started from its JAD once it has ended its own run. */
public class Game2DRunTest {

    @org.junit.Test(timeout = 150000)
    public void replaysTheLevelToAValidFpsResultAtTheReferencePosition() throws Exception {
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/Benchmark.jad", "unnamed.MainMIDletWeb"}));
        host.setDaemon(true);
        host.start();
        Object midlet = null;
        while (!(midlet instanceof MainMIDletWeb && Display.getDisplay((MainMIDletWeb) midlet).getCurrent() instanceof Alert)) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        Field field = MainMIDletWeb.class.getDeclaredField("root");
        field.setAccessible(true);
        Root root = (Root) field.get(midlet);

        Test test = (Test) ObjectPool.acquire(root, "/Test/Game2D");
        assertTrue(test.checkRequirements());
        Thread worker = new Thread(test);
        worker.start();
        worker.join();
        Measurement m = test.getResult();

        assertEquals(root.getResultId("Game2D"), m.id);
        assertEquals(13, m.unit);
        // 0x10|0x08: valid and in the score; 0x20 would mean the final car position is off the reference
        assertEquals("final position " + Long.toHexString(m.sequence), Measurement.FLAG_INCLUDE_IN_SCORE | 0x10, m.flags);
        assertTrue("fps x10 " + m.value, m.value > 0);
        assertTrue("frames " + m.scale, m.scale > 0);
    }
}
