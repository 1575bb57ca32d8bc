/*
 * Measures record-store write and read speed over ten rounds, each on a fresh store holding one 10
 * KB record. In each round the open and close times are added to both totals, while the write time
 * goes only to the write total and the read time only to the read total. In the fourth round it
 * also reports the space available in the store. The totals are turned into speeds, the best
 * results are stored in Preferences, and both speeds are appended to FPC.rmsSpeedForm.
 */
package BraroTia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

// test velocità Rms veloce su 10 test
final class RmsSpeedTest extends Thread {
    public final void run() {
        RmsSpeedometer.dareRMS = 0;
        RmsSpeedometer.dareRmsRead = 0;
        // The payload is filled with the repeating byte pattern 1..255, 0, so it is not all zeros.
        byte[] csave = new byte[10240];

        int counterByte = 0;
        for (int save = 0; save < csave.length; ++save) {
            ++counterByte;
            counterByte %= 256;
            csave[save] = (byte) (counterByte);
        }

        for (int t = 0; t < 10; ++t) {
            long start = System.currentTimeMillis();
            try {
                // Any open failure is only logged. The later steps then fail on the shared store
                // and are logged in turn, so the round still counts in the timing.
                RmsSpeedometer.setStore(RecordStore.openRecordStore("provarms", true));
            } catch (Exception e) {
                System.err.println(e.toString());
            }

            long end = System.currentTimeMillis();

            RmsSpeedometer.dareRMS += (end - start);
            RmsSpeedometer.dareRmsRead += (end - start);


            // The store size is sampled once, in round index 3, and shown in whole kilobytes,
            // truncated.
            if (t == 3) {
                try {
                    // spazio disponibile nel recordstore
                    RmsSpeedometer.sizeRMS = RmsSpeedometer.getStore().getSizeAvailable() / 1024;
                    String print = "RMS Size= " + RmsSpeedometer.sizeRMS + " Kb\n";
                    StringItem sizeItem = new StringItem("\n", print);
                    sizeItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    sizeItem.setLayout(StringItem.LAYOUT_LEFT);
                    FPC.rmsSpeedForm.append(sizeItem);
                }
                catch (Exception e) {
                }
            }


            try {
                start = System.currentTimeMillis();
                RmsSpeedometer.getStore().addRecord(csave, 0, csave.length);
                end = System.currentTimeMillis();
                RmsSpeedometer.dareRMS += (end - start);
            } catch (Exception e) {
                System.err.println(e.toString());
            }

            try {
                byte[] cload = new byte[csave.length];
                start = System.currentTimeMillis();
                // Reads record id 1. The store is deleted at the end of every round, so each
                // round's single record gets id 1 in a fresh store.
                RmsSpeedometer.getStore().getRecord(1, cload, 0);
                end = System.currentTimeMillis();
                RmsSpeedometer.dareRmsRead += (end - start);
            } catch (Exception e) {
                System.err.println(e.toString());
            }

            start = System.currentTimeMillis();
            try {
                RmsSpeedometer.getStore().closeRecordStore();
            } catch (Exception e) {
                System.err.println(e.toString());
            }
            end = System.currentTimeMillis();

            RmsSpeedometer.dareRMS += (end - start);
            RmsSpeedometer.dareRmsRead += (end - start);

            // listRecordStores returns null when the MIDlet owns no stores. Deleting here makes
            // the next round open a new, empty store.
            if (RecordStore.listRecordStores() != null) {
                try {
                    RecordStore.deleteRecordStore("provarms");
                } catch (Exception e) {
                    System.err.println(e.toString());
                }
            }
        }

        // under 1 ms in all: count 1 ms, as the speed cannot be measured finer
        if (RmsSpeedometer.dareRMS == 0) RmsSpeedometer.dareRMS = 1;
        if (RmsSpeedometer.dareRmsRead == 0) RmsSpeedometer.dareRmsRead = 1;
        // Ten rounds of 10240 bytes divided by total milliseconds gives bytes per millisecond,
        // about kilobytes per second. Example: 102400 bytes in 200 ms gives 512.
        RmsSpeedometer.dareRMS = (csave.length * 10) / RmsSpeedometer.dareRMS;
        RmsSpeedometer.dareRmsRead = (csave.length * 10) / RmsSpeedometer.dareRmsRead;

        // memorizzare i migliori risultati RMS
        int rmstoreOld = Preferences.getInt("dareRMS");
        int rmstoreOldRead = Preferences.getInt("dareRmsRead");
        int sizeRMSold = Preferences.getInt("sizeRMS");

        // A higher value counts as better, so the size and each speed are stored only if they beat
        // the saved value.
        if (sizeRMSold < RmsSpeedometer.sizeRMS) Preferences.setInt("sizeRMS", RmsSpeedometer.sizeRMS);

        if (rmstoreOld < RmsSpeedometer.dareRMS) Preferences.setInt("dareRMS", (int) RmsSpeedometer.dareRMS);

        if (rmstoreOldRead < RmsSpeedometer.dareRmsRead) Preferences.setInt("dareRmsRead", (int) RmsSpeedometer.dareRmsRead);

        // Set whenever this test finishes, even if no new best was stored.
        Preferences.setInt("almenoUnTest", 1); // almeno un test è stato eseguito

        String print = "RMS Write Speed= " + RmsSpeedometer.dareRMS + " Kb/s\n" + "RMS Read Speed= " + RmsSpeedometer.dareRmsRead + " Kb/s\n";
        StringItem speedItem = new StringItem("\n", print);
        speedItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        speedItem.setLayout(StringItem.LAYOUT_LEFT);

        FPC.rmsSpeedForm.append(speedItem);
    }

}
