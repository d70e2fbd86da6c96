package com.nokia.mid.ui;

/**
 * Stand-in for the phone's backlight control (com.nokia.mid.ui.DeviceControl). There is no light
 * here: it keeps the level it is given.
 */
public final class DeviceControl {
    /** The level last given to setLights, -1 before any. */
    public static int level = -1;

    private DeviceControl() {
    }

    /**
     * Ignores num, which the real class uses to choose the light.
     */
    public static void setLights(int num, int level) {
        DeviceControl.level = level;
    }
}
