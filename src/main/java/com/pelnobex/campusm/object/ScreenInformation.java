/*
 * Reduces the activity's configuration to two small integer codes for screen size and orientation.
 * The configuration is read fresh on each call, so rotations are reflected.
 */
package com.pelnobex.campusm.object;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Size class and orientation of the activity's screen, read from its current configuration.
 */
public class ScreenInformation {
    private final Activity activity;

    public ScreenInformation(Activity activity) {
        this.activity = activity;
    }

    /**
     * 0 for small and normal screens, 1 for large, 2 for xlarge.
     */
    public int getScreenSize() {
        // screenLayout packs other flags as well, so the mask keeps only the size bits. An
        // undefined size also ends up as 0.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return 2;
        } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return 1;
        }
        return 0;
    }

    /**
     * 1 for landscape, 0 otherwise.
     */
    public int getScreenOrientation() {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 1;
        }
        return 0;
    }
}
