package lib;

import java.io.IOException;

import javax.microedition.lcdui.Item;

/**
 * A helper reached through the ObjectPool for platform calls that
 * not every configuration or profile offers.
 */
public interface Callback {

    /** The given thread has to stop what it is doing. */
    public void onThreadChanged(Thread thread);

    /** The given item is to be shown. */
    public void onItemChanged(Item item);

    /** Signals progress, given in milliseconds. */
    public void onProgress(int ms);

    /** Hands the given command (an URL) to the platform. */
    public boolean handleCommand(String command) throws IOException;
}
