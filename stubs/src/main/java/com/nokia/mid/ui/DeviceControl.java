/* Stand-in for Nokia's DeviceControl (a device API no registry serves): keeps the backlight level it is given. */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lightLevel;

    public static void setLights(int num, int level) {
        if (num != 0 || level < 0 || level > 100) throw new IllegalArgumentException();
        lightLevel = level;
    }
}
