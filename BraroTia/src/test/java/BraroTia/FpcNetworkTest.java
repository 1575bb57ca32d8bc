/*
 * Drives FPC Bench's Update, NetMeter and Upload screens end to end against a local FpcServer. The
 * class setup starts the server, routes HTTP through it with the proxy system properties, collects
 * the host's messages, and starts the MIDlet once for all tests. Each test starts from the main
 * menu, presses commands through FpcScreens and waits for screens by title and text. It then
 * checks what the screen shows and what the server recorded. The tests share the server's recorded
 * lists and the MIDlet's Preferences, so they index entries by position or by a size taken
 * beforehand.
 */
package BraroTia;

import static BraroTia.FpcScreens.await;
import static BraroTia.FpcScreens.press;
import static BraroTia.FpcScreens.pressKey;
import static BraroTia.FpcScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import stubs.FpcServer;

/** FPC Bench's Update, NetMeter and Upload against the stand-in server, reached as the MIDlet's HTTP proxy and,
 * for NetMeter's socket, through stubs/hosts (pom.xml argLine); commands pressed through FPC's own commandAction. */
public class FpcNetworkTest {

    /**
     * One server for the whole class; its download, upload and result lists keep growing across
     * tests.
     */
    private static FpcServer server;
    private static Path updateFile;
    private static FPC fpc;
    /**
     * A Vector, because the host's listener adds to it on its own thread while the test thread
     * polls it.
     */
    private static final List<String> hostMessages = new Vector<>();

    @BeforeClass
    public static void startServerAndFpcBench() throws Exception {
        updateFile = Files.createTempFile("update", ".txt");
        // The port passed here is 0, and the port actually used is read back through port() for
        // the proxy property; the temp file holds the update answer that the tests rewrite.
        server = new FpcServer(0, updateFile);
        // Set before FpcScreens.start(), so the MIDlet's first connection already goes through the
        // local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Message.addListener((level, title, text, throwable) -> hostMessages.add(text));
        fpc = FpcScreens.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
        Files.delete(updateFile);
    }

    @Before
    public void backToMainMenu() throws Exception {
        // Leaves whatever screen the previous test ended on; the empty text matches any main form
        // titled FPC Bench.
        press("backCommand");
        await("FPC Bench", "");
    }

    @Test(timeout = 60000)
    public void updateTellsLatestOrFoundAndDownloadHandsTheJadToTheHost() throws Exception {
        // 3.1 is also the version the upload test expects the MIDlet to send, so this answer
        // reports that no update exists.
        Files.write(updateFile, "3.1\n".getBytes(StandardCharsets.ISO_8859_1));
        press("updateCommand");
        await("Info", "You have the latest version available.");
        press("backCommand");
        // A higher version followed by a JAD URL makes the Update screen offer that URL for
        // download.
        Files.write(updateFile, "3.2 http://downloads.example/FPC/FPC_Bench_3.jad\n".getBytes(StandardCharsets.ISO_8859_1));
        press("updateCommand");
        Displayable update = await("Update", "Found an update!");
        // getCommands is not public, so it is reached by reflection; each label is followed by a
        // space, which gives exactly "Download Exit ".
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        StringBuilder labels = new StringBuilder();
        for (Object c : (Vector<?>) getCommands.invoke(update)) labels.append(((Command) c).getLabel()).append(' ');
        assertEquals("Download Exit ", labels.toString());
        press("downloadCommand");
        while (hostMessages.isEmpty()) Thread.sleep(10);
        assertEquals("MIDlet requests that the device handle the following URL: http://downloads.example/FPC/FPC_Bench_3.jad", hostMessages.get(0));
    }

    @Test(timeout = 60000)
    public void netMeterDownloadsOverHttpAndSocketUploadsAndStoresTheSpeeds() throws Exception {
        // Zeroes the stored speeds so the values read back afterwards come from this run.
        Preferences.setInt("download_test", 0);
        Preferences.setInt("upload_test", 0);
        openNetMeter(0, true);
        press("startNetMeterCommand");
        String text = text(await("NetMeter", "Upload speed= "));
        int download = number(text, "Download speed= (\\d+) Kb/sec");
        int upload = number(text, "Upload speed= (\\d+) Kb/sec");
        // Expected Kb/sec; each measured speed must lie from half of it to 110 percent of it, e.g.
        // a rate of 100 accepts 50 to 110.
        int rate = FpcServer.LINK_RATE / 1024;
        assertTrue(text, download >= rate / 2 && download <= rate * 11 / 10 && upload >= rate / 2 && upload <= rate * 11 / 10);
        assertEquals("http " + FpcServer.DOWNLOAD_SIZE + " of " + FpcServer.DOWNLOAD_SIZE, server.downloads().get(0));
        assertEquals(Integer.valueOf(102400), server.uploads().get(0));
        assertEquals(download, Preferences.getInt("download_test"));
        assertEquals(upload, Preferences.getInt("upload_test"));

        // Back stops a running socket download, and the upload after it
        openNetMeter(1, true);
        press("startNetMeterCommand");
        while (NetMeter.gauge.getValue() == 0) Thread.sleep(10);
        press("backCommand");
        while (server.downloads().size() < 2) Thread.sleep(10);
        // The second server entry must be a socket transfer that stopped short of DOWNLOAD_SIZE.
        assertTrue(server.downloads().get(1), server.downloads().get(1).matches("socket \\d+ of " + FpcServer.DOWNLOAD_SIZE) && !server.downloads().get(1).startsWith("socket " + FpcServer.DOWNLOAD_SIZE));
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof SpeedTestThread)) Thread.sleep(10);
        assertEquals(1, server.uploads().size());

        // and the next Start runs to the end
        openNetMeter(1, false);
        press("startNetMeterCommand");
        text = text(await("NetMeter", "Download speed= "));
        assertTrue(text, text.contains("Using Socket...") && !text.contains("Upload"));
        assertEquals("socket " + FpcServer.DOWNLOAD_SIZE + " of " + FpcServer.DOWNLOAD_SIZE, server.downloads().get(2));
        assertTrue(text, number(text, "Download speed= (\\d+) Kb/sec") >= rate / 2);

        press("backCommand");
        press("savedResultsCommand");
        text = text(await("Saved results", "NetMeter"));
        assertTrue(text, text.contains("Download speed: " + Preferences.getInt("download_test") + "Kb/sec") && text.contains("Upload speed: " + upload + "Kb/sec"));
        // The stored download value may have been replaced by the socket run, but it must not be
        // below the first run's figure.
        assertTrue(Preferences.getInt("download_test") >= download);
    }

    @Test(timeout = 60000)
    public void uploadSendsTheSavedResultsToTheServer() throws Exception {
        // Seeds saved results so that Saved results lists a 16k line and Upload has values to
        // send.
        Preferences.setInt("almenoUnTest", 1);
        Preferences.setInt("dareupload16", 4);
        Preferences.setInt("sizeRMS", 512);
        press("savedResultsCommand");
        await("Saved results", "16k: 4 sec");
        press("uploadCommand");
        await("Upload", "Nickname");
        ((TextField) InviaRisultati.nicknameField).setString("tester one");
        ((TextField) InviaRisultati.phoneModelField).setString("Nokia N95");
        // Remembers how many results exist, so this send is found by index however many earlier
        // runs added.
        int before = server.results().size();
        press("sendCommand");
        assertTrue(await("Upload", "Your results have been sent. Thank you!") instanceof Alert);
        Map<String, String> fields = server.results().get(before);
        assertEquals("tester one", fields.get("nick"));
        assertEquals("Nokia N95", fields.get("model"));
        assertEquals("4", fields.get("dareupload16"));
        assertEquals("512", fields.get("sizeRMS"));
        assertEquals("3.1", fields.get("version"));
        // The post must carry exactly this many fields, no more and no fewer.
        assertEquals(23 + 8 + 4, fields.size());
    }

    /** Opens NetMeter from the main menu and picks the connection (0 Http, 1 Socket: Down and Select keys) and whether to upload. */
    private static void openNetMeter(int connection, boolean upload) throws Exception {
        press("netMeterCommand");
        Form form = (Form) await("NetMeter", "Choose the connection");
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if ("Connection".equals(item.getLabel())) {
                // Each round moves down and selects; at most two rounds are tried, and the
                // assertion below fails if the choice does not land on the wanted index.
                for (int tries = 0; ((ChoiceGroup) item).getSelectedIndex() != connection && tries < 2; tries++) {
                    pressKey(Canvas.DOWN);
                    pressKey(Canvas.FIRE);
                }
                assertEquals(connection, ((ChoiceGroup) item).getSelectedIndex());
            }
            // The first flag (download) is always set; the second turns the upload on or off.
            if ("Test".equals(item.getLabel())) ((ChoiceGroup) item).setSelectedFlags(new boolean[] {true, upload});
        }
    }

    /**
     * Returns the first capture group of the first match as an int, failing with the whole screen
     * text when nothing matches.
     */
    private static int number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return Integer.parseInt(m.group(1));
    }
}
