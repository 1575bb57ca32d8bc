package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import lib.Submit;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The benchmark MIDlet started from its JAD in MicroEmulator's headless host: it runs its suite, then submits to a host with no server. */
public class StartTest {

    @Test(timeout = 60000)
    public void runsTheSuiteThenShowsTheSubmitFailureWithNoServer() throws Exception {
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/Benchmark.jad", "unnamed.MainMIDletWeb"}));
        host.setDaemon(true);
        host.start();
        Displayable shown = null;
        while (!(shown instanceof Alert)) {
            Thread.sleep(20);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            shown = midlet instanceof MainMIDletWeb ? Display.getDisplay((MainMIDletWeb) midlet).getCurrent() : null;
        }
        Alert alert = (Alert) shown;
        assertTrue(alert.getTitle(), Arrays.asList("Connection Failed", "Submission failed").contains(alert.getTitle()));
        assertEquals(alert.getTitle().startsWith("Connection") ? Submit.openFailure.getMessage() : Submit.submitFailure.getMessage(), alert.getString());
    }
}
