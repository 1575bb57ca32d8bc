/*
 * Clears rmsSpeedForm, shows it with a status line and starts RmsSpeedTest; the speed and size
 * fields and the record store reference, reached through getStore and setStore, are static state
 * for that test.
 */
package BraroTia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

// RMS speedometer: shows rmsSpeedForm and starts RmsSpeedTest, which appends its results there
public class RmsSpeedometer extends FPC {

	static long dareRMS = 0;
	static long dareRmsRead = 0;
	static int sizeRMS = 0;
	private static RecordStore store;

	static RecordStore getStore() {
		return store;
	}

	static void setStore(RecordStore recordStore) {
		store = recordStore;
	}

	static void testRmsOnScreen() {
		int formSize = rmsSpeedForm.size();
		for (int x = 0; x < formSize; x++) {
			rmsSpeedForm.delete(0);
		}
		showForm(rmsSpeedForm);
		StringItem testItem = new StringItem("\n", "Testing RMS write and read speed...\n");
		testItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		testItem.setLayout(Item.LAYOUT_LEFT);
		rmsSpeedForm.append(testItem);
		// Started on its own thread so the form is shown while the test runs.
		new RmsSpeedTest().start();
	}
}
