/*
 * Decides from a launching intent whether the splash screen should be shown.
 */
package com.velrerio.activity.utils;

import android.content.Intent;
import android.os.Bundle;

import org.apache.commons.lang.StringUtils;

public class ActivityUtils {
    private static final String TAG = "ActivityUtils";

    /**
     * A null intent shows the splash. Otherwise the showSplashScreen extra decides, defaulting to
     * true. The exception is an ACTION_SEND or ACTION_SEND_MULTIPLE intent that carries
     * EXTRA_STREAM, which always skips the splash. The action is checked only when the intent has
     * extras, so without extras the default of true applies.
     */
    public static boolean showSplashScreen(Intent intent) {
        if (intent == null) {
            return true;
        } else {
            boolean showSplashScreen = intent.getBooleanExtra("showSplashScreen", true);

            Bundle data = intent.getExtras();
            if (data != null) {
                String action = intent.getAction();
                if (StringUtils.isBlank(action)) {
                    return showSplashScreen;
                } else {
                    // Shared content skips the splash screen
                    return ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE
                            .equals(action)) && data.containsKey(Intent.EXTRA_STREAM)) ? false : showSplashScreen;
                }
            } else {
                return showSplashScreen;
            }
        }
    }

}
