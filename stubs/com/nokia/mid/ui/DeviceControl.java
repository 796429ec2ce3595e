/*
 * Stand-in for the Nokia UI API's DeviceControl (not served by any registry). The backlight and
 * the vibrator are devices: this keeps what it was last asked and drives nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static int lightLevel;
    public static int vibraDuration;
    public static int vibraIntensity;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }

    public static void startVibra(int duration, int intensity) {
        vibraDuration = duration;
        vibraIntensity = intensity;
    }
}
