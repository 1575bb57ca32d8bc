package lib;

import java.io.IOException;

import javax.microedition.lcdui.Item;

/**
 * A helper reached through the ObjectPool for platform calls that
 * not every configuration or profile offers.
 */
public interface Callback {

    /** The given thread has to stop what it is doing. */
    public void interruptThread(Thread thread);

    /** The given item is to be shown. */
    public void setCurrentItem(Item item);

    /** Flashes the backlight for the given milliseconds. */
    public void flashBacklight(int ms);

    /** Hands the given URL to the platform. */
    public boolean platformRequest(String url) throws IOException;
}
