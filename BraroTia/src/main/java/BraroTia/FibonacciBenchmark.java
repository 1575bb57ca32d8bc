/*
 * Runs the CPU benchmark on its own thread. It computes and prints FPC.testBlockSize Fibonacci
 * terms and times the run in whole seconds. Progress goes through the shared PiBench count and
 * gauge: PiBench.setCount(0) must come first, and the loop relies on advance() moving that count
 * up to the block size. After the loop it keeps the best (lowest) time per block size in
 * Preferences and appends a summary to FPC.completedForm. It then saves preferences and, if sound
 * is on, plays a tune for five seconds.
 */
package BraroTia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class FibonacciBenchmark extends Thread {
    public final void run() {
        // Ten progress updates per run. testBlockSize must be at least 10, or interval is 0 and
        // the modulo below throws ArithmeticException. Example: 16000 gives an update every 1600
        // terms.
        int interval = FPC.testBlockSize / 10; // um progresso de 10 vezes

        PiBench.setCount(0);


        long start = System.currentTimeMillis();

        int j = 1, k = 1, temp;
        System.out.print(j + " " + k + " ");

        while (PiBench.getCount() < FPC.testBlockSize) {
            // The sum wraps in int arithmetic once terms pass 2^31-1, after about 46 terms. The
            // loop only counts steps, so timing is unaffected.
            temp = j + k;
            j = k;
            k = temp;
            System.out.print("" + temp + " ");

            PiBench.advance();

            // Fires when the shared count lands on an exact multiple of interval, pushing the
            // current progress to the gauge.
            if (PiBench.getCount() % interval == 0) {
                PiBench.gauge.setValue(PiBench.currentValue()); //show progress
                PiBench.setMark(PiBench.getCount() + 3);
            }
        }

        // terminato el test
        long now = System.currentTimeMillis();
        long time = now - start;
        // Milliseconds are truncated to whole seconds, so 2999 ms becomes 2 and a run under one
        // second records 0.
        int dareupload = (int) (time / 1000);

        // Pins the gauge at 10 once the run ends, matching the ten progress steps.
        PiBench.gauge.setValue(10);

        //almacenar los mejores resultados
        if (FPC.testBlockSize == 16000) {
            // Each supported block size has its own global and preference key. Any other size is
            // timed and shown but not stored.
            FPC.cpuSeconds16k = dareupload;
            int valore1 = Preferences.getInt("dareupload16");
            // A lower time is better. A stored 0 counts as no earlier result and is always
            // overwritten. The flag saying a test has run is set only when a new best is stored.
            if (valore1 > FPC.cpuSeconds16k || valore1 == 0) {
                Preferences.setInt("dareupload16", FPC.cpuSeconds16k);
                Preferences.setInt("almenoUnTest", 1); // da qui so che almeno un test lo abbiamo fatto
            }
        }
        if (FPC.testBlockSize == 32000) {
            FPC.cpuSeconds32k = dareupload;
            int valore2 = Preferences.getInt("dareupload32");
            if (valore2 > FPC.cpuSeconds32k || valore2 == 0) {
                Preferences.setInt("dareupload32", FPC.cpuSeconds32k);
                Preferences.setInt("almenoUnTest", 1);
            }
        }

        if (FPC.testBlockSize == 64000) {
            FPC.cpuSeconds64k = dareupload;
            int valore3 = Preferences.getInt("dareupload64");
            if (valore3 > FPC.cpuSeconds64k || valore3 == 0) {
                Preferences.setInt("dareupload64", FPC.cpuSeconds64k);
                Preferences.setInt("almenoUnTest", 1);
            }
        }

        if (FPC.testBlockSize == 128000) {
            FPC.cpuSeconds128k = dareupload;
            int valore4 = Preferences.getInt("dareupload128");
            if (valore4 > FPC.cpuSeconds128k || valore4 == 0) {
                Preferences.setInt("dareupload128", FPC.cpuSeconds128k);
                Preferences.setInt("almenoUnTest", 1);
            }
        }


        if (FPC.testBlockSize == 256000) {
            FPC.cpuSeconds256k = dareupload;
            int valore5 = Preferences.getInt("dareupload256");
            if (valore5 > FPC.cpuSeconds256k || valore5 == 0) {
                Preferences.setInt("dareupload256", FPC.cpuSeconds256k);
                Preferences.setInt("almenoUnTest", 1);
            }
        }

        if (FPC.testBlockSize == 512000) {
            FPC.cpuSeconds512k = dareupload;
            int valore6 = Preferences.getInt("dareupload512");
            if (valore6 > FPC.cpuSeconds512k || valore6 == 0) {
                Preferences.setInt("dareupload512", FPC.cpuSeconds512k);
                Preferences.setInt("almenoUnTest", 1);
            }
        }

        if (FPC.testBlockSize == 1024000) {
            FPC.cpuSeconds1m = dareupload;
            int valore7 = Preferences.getInt("dareupload1m");
            if (valore7 > FPC.cpuSeconds1m || valore7 == 0) {
                Preferences.setInt("dareupload1m", FPC.cpuSeconds1m);
                Preferences.setInt("almenoUnTest", 1);
            }
        }

        if (FPC.testBlockSize == 2048000) {
            FPC.cpuSeconds2m = dareupload;
            int valore8 = Preferences.getInt("dareupload2m");
            if (valore8 > FPC.cpuSeconds2m || valore8 == 0) {
                Preferences.setInt("dareupload2m", FPC.cpuSeconds2m);
                Preferences.setInt("almenoUnTest", 1);
            }
        }


        // The form is shown before the result line is appended, and set current again afterwards
        // at the end of the result block.
        FPC.showForm(FPC.completedForm);

        //visualizzare los resultados en el form final
        String print = PiBench.getLabel() + FPC.testBlockSize
                + " Fibonacci numbers in " + dareupload + " seconds.\n" + "**************\n";
        StringItem resultItem = new StringItem(null, print);
        resultItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        resultItem.setLayout(StringItem.LAYOUT_LEFT);

        FPC.completedForm.append(resultItem);

        FPC.display.setCurrent(FPC.completedForm);

        // Writes the stored bests only after the form is updated, so the result is visible even if
        // saving is slow.
        Preferences.save();

        if (FPC.sound) {
            InputStream in = null;
            Player player = null;
            try {
                in = getClass().getResourceAsStream("/moic.mid");
                // Any failure while loading or playing the tune is swallowed, so sound never stops
                // the benchmark from finishing.
                player = Manager.createPlayer(in, "audio/midi");
                player.realize();
                player.start();
                // suona per 5 secondi, poi chiude il player
                Thread.sleep(5000);
            }
            catch (Exception te) {
            }
            finally {
                // Runs however the try exits and closes player and stream separately, so a null
                // from a failed step is skipped.
                if (player != null) player.close();
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                }
            }
        }

    }
}
