/*
 * Keeps short-lived settings in a private preference file named session; clear empties the file
 * and the cache together.
 */
package com.zenvono.manager.settings;

import android.content.Context;
import android.content.SharedPreferences;

class SessionPreferenceManager extends PreferenceManager {

    SessionPreferenceManager(Context context, SettingsManager settingsManager) {
        super(context, settingsManager);
    }

    @Override
    protected SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * Both are emptied without any change events; later gets return null or the default.
     */
    void clear(){
        m_preferences.edit().clear().apply();
        m_settings.clear();
    }
}
