package BraroTia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class FibonacciBenchmark extends Thread {
    public final void run() {
        int interval = FPC.testBlockSize / 10; // um progresso de 10 vezes

        PiBench.setCount(0);


        long start = System.currentTimeMillis();

        int j = 1, k = 1, temp;
        System.out.print(j + " " + k + " ");

        while (PiBench.getCount() < FPC.testBlockSize) {
            temp = j + k;
            j = k;
            k = temp;
            System.out.print("" + temp + " ");

            PiBench.advance();

            if (PiBench.getCount() % interval == 0) {
                PiBench.gauge.setValue(PiBench.currentValue()); //show progress
                PiBench.setMark(PiBench.getCount() + 3);
            }
        }

        // terminato el test
        long now = System.currentTimeMillis();
        long time = now - start;
        int dareupload = (int) (time / 1000);

        PiBench.gauge.setValue(10);

        //almacenar los mejores resultados
        if (FPC.testBlockSize == 16000) {
            FPC.spareCounter1 = dareupload;
            int valore1 = Preferences.getInt("dareupload16");
            if (valore1 > FPC.spareCounter1 || valore1 == 0) {
                Preferences.setInt("dareupload16", FPC.spareCounter1);
                Preferences.setInt("almenoUnTest", 1); // da qui so che almeno un test lo abbiamo fatto
            }
        }
        if (FPC.testBlockSize == 32000) {
            FPC.spareCounter2 = dareupload;
            int valore2 = Preferences.getInt("dareupload32");
            if (valore2 > FPC.spareCounter2 || valore2 == 0) {
                Preferences.setInt("dareupload32", FPC.spareCounter2);
                Preferences.setInt("almenoUnTest", 1);
            }
        }

        if (FPC.testBlockSize == 64000) {
            FPC.spareCounter3 = dareupload;
            int valore3 = Preferences.getInt("dareupload64");
            if (valore3 > FPC.spareCounter3 || valore3 == 0) {
                Preferences.setInt("dareupload64", FPC.spareCounter3);
                Preferences.setInt("almenoUnTest", 1);
            }
        }

        if (FPC.testBlockSize == 128000) {
            FPC.spareCounter4 = dareupload;
            int valore4 = Preferences.getInt("dareupload128");
            if (valore4 > FPC.spareCounter4 || valore4 == 0) {
                Preferences.setInt("dareupload128", FPC.spareCounter4);
                Preferences.setInt("almenoUnTest", 1);
            }
        }


        if (FPC.testBlockSize == 256000) {
            FPC.spareCounter5 = dareupload;
            int valore5 = Preferences.getInt("dareupload256");
            if (valore5 > FPC.spareCounter5 || valore5 == 0) {
                Preferences.setInt("dareupload256", FPC.spareCounter5);
                Preferences.setInt("almenoUnTest", 1);
            }
        }

        if (FPC.testBlockSize == 512000) {
            FPC.spareCounter6 = dareupload;
            int valore6 = Preferences.getInt("dareupload512");
            if (valore6 > FPC.spareCounter6 || valore6 == 0) {
                Preferences.setInt("dareupload512", FPC.spareCounter6);
                Preferences.setInt("almenoUnTest", 1);
            }
        }

        if (FPC.testBlockSize == 1024000) {
            FPC.spareCounter7 = dareupload;
            int valore7 = Preferences.getInt("dareupload1m");
            if (valore7 > FPC.spareCounter7 || valore7 == 0) {
                Preferences.setInt("dareupload1m", FPC.spareCounter7);
                Preferences.setInt("almenoUnTest", 1);
            }
        }

        if (FPC.testBlockSize == 2048000) {
            FPC.spareCounter8 = dareupload;
            int valore8 = Preferences.getInt("dareupload2m");
            if (valore8 > FPC.spareCounter8 || valore8 == 0) {
                Preferences.setInt("dareupload2m", FPC.spareCounter8);
                Preferences.setInt("almenoUnTest", 1);
            }
        }


        FPC.showForm(FPC.completedForm);

        //visualizzare los resultados en el form final
        String print = PiBench.getLabel() + FPC.testBlockSize
                + " Fibonacci numbers in " + dareupload + " seconds.\n" + "**************\n";
        StringItem textField2 = new StringItem(null, print);
        textField2.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        textField2.setLayout(StringItem.LAYOUT_LEFT);

        FPC.completedForm.append(textField2);

        FPC.display.setCurrent(FPC.completedForm);

        Preferences.save();

        if (FPC.sound) {
            InputStream in = null;
            Player player = null;
            try {
                in = getClass().getResourceAsStream("/moic.mid");
                player = Manager.createPlayer(in, "audio/midi");
                player.realize();
                player.start();
                // suona per 5 secondi, poi chiude il player
                Thread.sleep(5000);
            }
            catch (Exception te) {
            }
            finally {
                if (player != null) player.close();
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                }
            }
        }

    }
}
