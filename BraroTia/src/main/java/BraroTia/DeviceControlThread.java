package BraroTia;

import com.nokia.mid.ui.DeviceControl;

// keeps the backlight on (so S60 backlight/keylock does not suspend a running test) while the MIDlet runs
final class DeviceControlThread extends Thread {

    private static final long PERIOD = 5000L;
    private final FPC midlet;

    DeviceControlThread(FPC midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        // Loops only while this MIDlet is the current instance, so the thread stops once quitApp
        // clears FPC.instance.
        while (FPC.instance == midlet) {
            try {
                DeviceControl.setLights(0, 100);
            } catch (Exception e) {
            }
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
                // An interrupt ends the thread instead of looping again.
                return;
            }
        }
    }
}
