/*
 * Runs the benchmark MIDlet end to end against a local stub result server, with the JVM's HTTP
 * proxy properties pointing requests at the stub. Once the results-page form shows, the test
 * checks the one posted XML body and the URL on the form. It then fires the form's proceed command
 * and waits for the MIDlet to leave and for the host to report the URL. An Alert instead of the
 * form means the submit failed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import lib.ScreenStack;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import stubs.ResultServer;

/** The MIDlet runs the short test suite, submits to the result server, shows the results page form; OK hands the URL to the host and the MIDlet quits. */
public class SubmitTest {

    @Test(timeout = 60000)
    public void submitsTheResultsThenOkOpensTheResultsPageAndQuits() throws Exception {
        // The stub's port is read back through port() rather than fixed.
        ResultServer server = new ResultServer(0);
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            // A Vector, because the listener can add from host threads while this thread polls the
            // list.
            List<String> hostMessages = new Vector<>();
            Message.addListener((level, title, text, throwable) -> hostMessages.add(text));
            // Waiting for either outcome makes a failed submit show its Alert text instead of
            // running to the timeout.
            MainMIDletWeb midlet = BenchmarkMidlet.startUntil(d -> d instanceof Alert || d != null && "Opening results page".equals(d.getTitle()));
            Displayable shown = Display.getDisplay(midlet).getCurrent();
            if (shown instanceof Alert) fail(shown.getTitle() + ": " + ((Alert) shown).getString());

            assertEquals(1, server.results().size());
            String xml = server.results().get(0);
            assertTrue(xml, xml.contains("<System_Info>") && xml.contains("<MidpVersion>") && xml.contains("</System_Info>"));
            assertTrue(xml, xml.contains("<Settings>") && xml.contains("</Settings>"));
            // the short suite (src/test/resources/TestSuite/Main.txt) runs /Test/IntXorChain, result id 65
            assertTrue(xml, xml.contains("<Results>") && xml.contains("<Formatted><![CDATA[TestSuiteMain]]></Formatted>") && xml.contains("<Plain>65</Plain>"));
            // Item 1 of the form is taken to hold the results URL.
            String url = ((StringItem) ((Form) shown).get(1)).getText();
            assertEquals("http://results.benchvendor.example/result/1", url);

            // Reflection reaches the listener the form registered; handing it PROCEED_COMMAND acts
            // as pressing OK.
            Method getCommandListener = Displayable.class.getDeclaredMethod("getCommandListener");
            getCommandListener.setAccessible(true);
            ((CommandListener) getCommandListener.invoke(shown)).commandAction(ScreenStack.PROCEED_COMMAND, shown);
            while (MIDletBridge.getCurrentMIDlet() == midlet) Thread.sleep(20);
            // The wait above ends once the bridge's MIDlet changes; this checks that no
            // MainMIDletWeb replaced it.
            assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMIDletWeb);
            while (hostMessages.isEmpty()) Thread.sleep(20);
            assertEquals("MIDlet requests that the device handle the following URL: " + url, hostMessages.get(0));
        } finally {
            // Stops the stub even when an assertion fails.
            server.stop();
        }
    }
}
