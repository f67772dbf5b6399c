/*
 * Keeps a process-wide dp-to-px factor that activities update from their resources.
 */
package com.velrerio.core.shared;

import android.content.Context;

/**
 * The display density (dp to px factor) of the screen, refreshed by every LiveShare activity.
 */
public class PixelDensity {
    /**
     * 1.0f until the first activity updates it, so sizes derived from it are never 0.
     */
    public static float PIXEL_DENSITY = 1.0f;

    public static void updatePixelDensity(Context context) {
        // Copies DisplayMetrics.density; at 1.5, 10 dp become 15 px.
        PIXEL_DENSITY = context.getResources().getDisplayMetrics().density;
    }
}
