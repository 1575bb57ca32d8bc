/*
 * NetMeterPresenta rebuilds netMeterForm with the description, the connection and test choices and
 * the gauge. NetMeterStart copies the choices into the static flags, removes the previous run's
 * results and starts SpeedTestThread. UploadTest posts UPLOAD_SIZE bytes and times them, and
 * showResults appends the speeds of the run and stores any that beat the saved ones. The static
 * fields are shared by these calls and the test thread, and NetMeterStart resets them before each
 * run.
 */
package BraroTia;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

// NetMeter: download (HTTP or socket, SpeedTestThread) and upload (HTTP POST) speed test
public class NetMeter extends FPC {

	/**
	 * Range 0..20; an upload of UPLOAD_SIZE bytes only reaches 9, since the gauge moves once every
	 * sampleInterval bytes.
	 */
	static Gauge gauge = new Gauge("Progress", false, 20, 0);
	/**
	 * Cleared by NetMeterStart; UploadTest checks it before starting, between blocks and after the
	 * response, and a set flag ends the upload without a result.
	 */
	static boolean kill_connection = false;
	/**
	 * Flags held as 1 or 0; showResults prints only the enabled tests.
	 */
	static int useHttp = 1;
	static int downloadEnabled = 1;
	static int uploadEnabled = 1;
	static int progressCount = 0;
	static int byteCounter = 0;
	// bytes per gauge step
	static int sampleInterval = 10240;
	static long startTime, endTime, elapsedSeconds;
	static long download_test = 0;
	static long upload_test = 0;
	static String httpUrl = "http://downloads.example/FPC/netmeter.bin";
	static String uploadUrl = "http://downloads.example/FPC/upload";
	static String socketRequest = "GET /FPC/netmeter.bin HTTP/1.0\r\nHost: downloads.example\r\n\r\n";

	// bytes sent by the upload test
	private static final int UPLOAD_SIZE = 102400;
	private static ChoiceGroup connectionChoice = new ChoiceGroup("Connection", Choice.EXCLUSIVE, new String[]{"Http", "Socket"}, null);
	private static ChoiceGroup testChoice = new ChoiceGroup("Test", Choice.MULTIPLE, new String[]{"Download", "Upload"}, null);
	// items kept on netMeterForm between two runs: logo, description, choices, gauge
	private static int formItems = 0;

	static void NetMeterPresenta() {
		int formSize = netMeterForm.size();
		for (int x = 0; x < formSize; x++) {
			netMeterForm.delete(0);
		}
		showForm(netMeterForm);
		StringItem netItem = new StringItem("\n", "NetMeter measures the download and upload speed of your internet connection.\n" +
				"Choose the connection and the tests, then press Start.");
		netItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		netItem.setLayout(Item.LAYOUT_LEFT);
		netMeterForm.append(netItem);
		testChoice.setSelectedFlags(new boolean[]{true, true});
		netMeterForm.append(connectionChoice);
		netMeterForm.append(testChoice);
		gauge.setValue(0);
		netMeterForm.append(gauge);
		// Everything appended after these formItems items is output of a run, which NetMeterStart
		// removes.
		formItems = netMeterForm.size();
	}

	static void NetMeterStart() {
		kill_connection = false;
		useHttp = connectionChoice.getSelectedIndex() == 0 ? 1 : 0;
		downloadEnabled = testChoice.isSelected(0) ? 1 : 0;
		uploadEnabled = testChoice.isSelected(1) ? 1 : 0;
		// Deleting at index formItems repeatedly shifts each later item down, so only run output
		// goes and the choices stay.
		while (netMeterForm.size() > formItems) {
			netMeterForm.delete(formItems);
		}
		// Zeroed so showResults neither shows nor stores a speed left from a previous run.
		download_test = 0;
		upload_test = 0;
		progressCount = 0;
		gauge.setValue(0);
		new SpeedTestThread().start();
	}

	// posts UPLOAD_SIZE bytes to url and times them (called on the SpeedTestThread)
	static void UploadTest(String url) {
		if (kill_connection) return;
		StringItem item = new StringItem("\n", "Using Http...\nUploading...\n");
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		item.setLayout(Item.LAYOUT_LEFT);
		netMeterForm.append(item);
		HttpConnection connection = null;
		OutputStream out = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Content-Length", String.valueOf(UPLOAD_SIZE));
			// A 1024-byte block written 100 times gives UPLOAD_SIZE exactly, because 102400 / 1024
			// = 100.
			byte[] block = new byte[1024];
			gauge.setValue(0);
			progressCount = 0;
			byteCounter = 0;
			startTime = System.currentTimeMillis();
			out = connection.openOutputStream();
			while (byteCounter < UPLOAD_SIZE && kill_connection == false) {
				out.write(block);
				byteCounter += block.length;
				// True every 10 blocks, since 10240 / 1024 = 10, so an upload sets the gauge to 0
				// through 9.
				if (byteCounter % sampleInterval == 0) {
					gauge.setValue(progressCount++);
				}
			}
			out.close();
			int code = connection.getResponseCode();
			// Taken after the response code arrives, so the elapsed time includes the server's
			// reply.
			endTime = System.currentTimeMillis();
			if (kill_connection) return;
			if (code != HttpConnection.HTTP_OK) {
				netMeterForm.append("Upload failed: HTTP " + code + "\n");
				return;
			}
			long elapsed = endTime - startTime;
			// Kb/sec: (bytes / 1024) / (elapsed / 1000)
			upload_test = (byteCounter * 1000L) / (1024L * (elapsed > 0 ? elapsed : 1));
			showResults();
		} catch (IOException e) {
			netMeterForm.append("Upload failed: " + e.toString() + "\n");
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
			try {
				if (connection != null) connection.close();
			} catch (IOException e) {
			}
		}
	}

	// shows the speeds of this run and saves the best ones
	static void showResults() {
		String result = "";
		if (downloadEnabled == 1) result += "Download speed= " + download_test + " Kb/sec\n";
		if (uploadEnabled == 1) result += "Upload speed= " + upload_test + " Kb/sec\n";
		StringItem item = new StringItem("\n", result);
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		item.setLayout(Item.LAYOUT_LEFT);
		netMeterForm.append(item);
		// Only a higher speed replaces the stored one, and only then is almenoUnTest set; the cast
		// narrows the long speed to the int the store holds.
		if (download_test > Preferences.getInt("download_test")) {
			Preferences.setInt("download_test", (int) download_test);
			Preferences.setInt("almenoUnTest", 1);
		}
		if (upload_test > Preferences.getInt("upload_test")) {
			Preferences.setInt("upload_test", (int) upload_test);
			Preferences.setInt("almenoUnTest", 1);
		}
	}
}
