/*
 * Backs the shared preference cache with the app's default SharedPreferences file; the caching and
 * change logic comes from the base class, and SettingsManager creates the one instance.
 */
package com.zenvono.manager.settings;

import android.content.Context;
import android.content.SharedPreferences;

class PersistentPreferenceManager extends PreferenceManager {

    PersistentPreferenceManager(Context context, SettingsManager settingsManager) {
        super(context, settingsManager);
    }

    @Override
    protected SharedPreferences getPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
