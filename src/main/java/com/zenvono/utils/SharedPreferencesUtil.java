package com.zenvono.utils;

import android.content.Context;

/**
 * Keeps the logged-in flag; PortSipService drops every request while it is false.
 */
public class SharedPreferencesUtil {

    private static final String PREFERENCES_NAME = "login";
    private static final String KEY_LOGGED = "logged";

    /**
     * False until savePreferences(context, true) has run.
     */
    public boolean loadPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LOGGED, false);
    }

    public void savePreferences(Context context, boolean logged) {
        // apply writes to disk in the background. loadPreferences in the same process sees the new
        // value at once.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_LOGGED, logged).apply();
    }
}
