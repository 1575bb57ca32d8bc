package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import lib.Submit;

import org.junit.Test;

/** The benchmark MIDlet started from its JAD in MicroEmulator's headless host: it runs its suite, then submits to a host with no server. */
public class StartTest {

    @Test(timeout = 60000)
    public void runsTheSuiteThenShowsTheSubmitFailureWithNoServer() throws Exception {
        MainMIDletWeb midlet = BenchmarkMidlet.startUntil(d -> d instanceof Alert);
        Alert alert = (Alert) Display.getDisplay(midlet).getCurrent();
        // Which title appears depends on whether opening the connection or the submission itself
        // failed.
        assertTrue(alert.getTitle(), Arrays.asList("Connection Failed", "Submission failed").contains(alert.getTitle()));
        // The alert text must match the failure of the matching kind.
        assertEquals(alert.getTitle().startsWith("Connection") ? Submit.openFailure.getMessage() : Submit.submitFailure.getMessage(), alert.getString());
    }
}
