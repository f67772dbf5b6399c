// Stand-in for the Urban Airship SDK's PushPreferences: the push, sound and vibrate switches,
// kept in SharedPreferences.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPreferences {
    private static final String PREFS = "com.urbanairship.push";
    private static final String PUSH_ENABLED = "push_enabled";
    private static final String SOUND_ENABLED = "sound_enabled";
    private static final String VIBRATE_ENABLED = "vibrate_enabled";

    private final SharedPreferences mPrefs;

    PushPreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isPushEnabled() {
        return mPrefs.getBoolean(PUSH_ENABLED, true);
    }

    void setPushEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(PUSH_ENABLED, enabled).commit();
    }

    public boolean isSoundEnabled() {
        return mPrefs.getBoolean(SOUND_ENABLED, true);
    }

    public void setSoundEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(SOUND_ENABLED, enabled).commit();
    }

    public boolean isVibrateEnabled() {
        return mPrefs.getBoolean(VIBRATE_ENABLED, true);
    }

    public void setVibrateEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(VIBRATE_ENABLED, enabled).commit();
    }
}
