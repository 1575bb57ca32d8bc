/*
 * Sends every saved benchmark value to sendUrl. displayUpload shows uploadForm only once a test
 * has saved a result, and sendInfo runs send on a new thread so the blocking HTTP POST stays off
 * the caller's thread. send builds a form-urlencoded body from the two text fields, the platform,
 * the version, each RESULT_KEYS value from Preferences and the eight cpuSeconds counters, then
 * reports the outcome with an alert or showError.
 */
package BraroTia;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Upload: sends the saved results to the FPC Bench ranking on the vendor's server
public class InviaRisultati extends FPC {

	static String sendUrl = "http://www.benchvendor.example/FPC/results";

	static Item uploadText = new StringItem("\n", "Send your saved results to the FPC Bench ranking on www.benchvendor.example.\n" +
			"Enter your nickname and phone model, then press Send.");
	static Item nicknameField = new TextField("Nickname", "", 32, TextField.ANY);
	static Item phoneModelField = new TextField("Phone model", "", 64, TextField.ANY);

	// the saved results sent
	private static final String[] RESULT_KEYS = {"avgFpsTest1", "avgFpsTest2", "avgFpsTest3", "avgFpsTest4",
			"avgFpsTest5", "avgFpsTest6", "avgFpsTest7", "avgFpsTest8", "totalScore",
			"dareupload16", "dareupload32", "dareupload64", "dareupload128", "dareupload256",
			"dareupload512", "dareupload1m", "dareupload2m", "dareRMS", "dareRmsRead", "sizeRMS",
			"memoriaTotale", "download_test", "upload_test"};

	static void displayUpload() {
		// almenoUnTest is set to 1 by the benchmarks when they save; 0, the value of a key never
		// saved, means there is nothing to send.
		if (Preferences.getInt("almenoUnTest") == 0) {
			showError("There are no saved results to upload: run a test first.");
			return;
		}
		display.setCurrent(uploadForm);
	}

	static void sendInfo() {
		new Thread() {
			public void run() {
				send();
			}
		}.start();
	}

	private static void send() {
		StringBuffer body = new StringBuffer();
		// The fields are declared as Item, so they are cast back to TextField to read the text.
		body.append("nick=").append(encode(((TextField) nicknameField).getString()));
		body.append("&model=").append(encode(((TextField) phoneModelField).getString()));
		body.append("&platform=").append(encode(System.getProperty("microedition.platform")));
		body.append("&version=").append(encode(version));
		for (int i = 0; i < RESULT_KEYS.length; i++) {
			// Keys never saved are sent as 0; the key names need no encoding, being only letters,
			// digits and underscores.
			body.append('&').append(RESULT_KEYS[i]).append('=').append(Preferences.getInt(RESULT_KEYS[i]));
		}
		// Sent as spareCounter1..8 in this order, 16k first.
		int[] counters = {cpuSeconds16k, cpuSeconds32k, cpuSeconds64k, cpuSeconds128k, cpuSeconds256k, cpuSeconds512k, cpuSeconds1m, cpuSeconds2m};
		for (int i = 0; i < counters.length; i++) {
			body.append("&spareCounter").append(i + 1).append('=').append(counters[i]);
		}
		byte[] data = body.toString().getBytes();
		HttpConnection connection = null;
		OutputStream out = null;
		try {
			connection = (HttpConnection) Connector.open(sendUrl);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", String.valueOf(data.length));
			out = connection.openOutputStream();
			out.write(data);
			// Closing the stream ends the request body before getResponseCode; the second close in
			// finally ignores any IOException.
			out.close();
			int code = connection.getResponseCode();
			if (code == HttpConnection.HTTP_OK) {
				Alert sent = new Alert("Upload", "Your results have been sent. Thank you!", null, AlertType.CONFIRMATION);
				sent.setTimeout(3000);
				// The confirmation shows for 3 seconds, then the main menu.
				display.setCurrent(sent, instance.mainForm);
			} else {
				showError("Upload failed: the server answered HTTP " + code + ".");
			}
		} catch (Exception e) {
			// Catching every Exception, including one from Connector.open or the cast, makes any
			// failure end on an error screen.
			showError("Upload failed: " + e.toString());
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

	// form-urlencodes a value (null as empty)
	private static String encode(String value) {
		if (value == null) return "";
		StringBuffer encoded = new StringBuffer();
		byte[] bytes = value.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			// Masked to 0..255 so bytes above 127 are not negative.
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_') {
				encoded.append((char) c);
			} else {
				// OR-ing 0x100 forces three hex digits so substring(1) keeps a leading zero; e.g.
				// a newline (0x0A) becomes %0A and a space %20.
				encoded.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
			}
		}
		return encoded.toString();
	}
}
