/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: only what this game
 * calls. The emulator has no lights or vibrator, so each call prints one line of what the phone
 * would do.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    // ライトの明るさ;
    public static void setLights(int num, int level)
    {
        // Prints only; Nokia sets backlight.
        System.out.println("DeviceControl: light " + num + " level " + level);
    }

    // 振動;
    public static void startVibra(int freq, long duration)
    {
        System.out.println("DeviceControl: vibra " + freq + "% for " + duration + " ms");
    }
}
