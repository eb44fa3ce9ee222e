/*
 * Reads the screen width in pixels once, at construction.
 */
package util;

import android.content.Context;

/**
 * Screen size of the device.
 */
public class ScreenInfo {
    // Screen width in pixels.
    public final int width;

    public ScreenInfo(Context context) {
        // Fixed when the object is built, so it keeps the old width after a rotation.
        width = context.getResources().getDisplayMetrics().widthPixels;
    }
}
