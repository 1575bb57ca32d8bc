/*
 * Keeps each setting or result as one RMS record: the key written with writeUTF, then the value
 * with writeInt. Every getInt and setInt opens the store, finds the key by a linear scan in
 * findRecord and closes the store in finally, so nothing is cached between calls. Errors are only
 * printed: getInt then returns 0 and setInt returns without reporting.
 */
package BraroTia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// saved results and options: one record (key, int value) per key in the RMS store "FPCBench"
public class Preferences extends FPC {

	private static final String STORE_NAME = "FPCBench";

	// value saved for key, 0 when the key was never saved (not tested)
	static synchronized int getInt(String key) {
		int value = 0;
		try {
			// true creates the store on first use, so a fresh install reads 0 for every key
			// instead of failing.
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				int id = findRecord(store, key);
				// RMS record ids start at 1, so the 0 from findRecord can only mean the key is
				// absent.
				if (id > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
					// Reads past the key to reach the value.
					in.readUTF();
					value = in.readInt();
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return value;
	}

	// writes the value to the store at once
	static synchronized void setInt(String key, int value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(key);
			out.writeInt(value);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				// The class lock shared by getInt and setInt keeps find-then-add whole, so one key
				// never gets two records.
				int id = findRecord(store, key);
				if (id > 0) {
					store.setRecord(id, record, 0, record.length);
				} else {
					store.addRecord(record, 0, record.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	static void putInt(String key, int value) {
		setInt(key, value);
	}

	// setInt already wrote every value through to the store
	static void save() {
	}

	static void loadVibration() {
		// Any stored value other than 1, including 0 for a key never saved, turns the option off.
		vibration = getInt("vibration") == 1;
	}

	static void loadSound() {
		sound = getInt("sound") == 1;
	}

	static void setVibration(boolean on) {
		setInt("vibration", on ? 1 : 0);
	}

	static void setSound(boolean on) {
		setInt("sound", on ? 1 : 0);
	}

	private static int findRecord(RecordStore store, String key) throws RecordStoreException, IOException {
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		try {
			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
				if (key.equals(in.readUTF())) return id;
			}
		} finally {
			// In finally so the enumeration is released even when a record read throws.
			records.destroy();
		}
		return 0;
	}
}
