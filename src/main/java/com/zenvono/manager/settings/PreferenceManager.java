/*
 * Keeps an in-memory map that mirrors one SharedPreferences file, writes changes back to that
 * file, and reports each effective change to the owning SettingsManager. Subclasses only choose
 * the file, through getPreferences. Reads are served from the map alone. set and setObject compare
 * the new value with the cached one and skip both the write and the notification when nothing
 * changed. Objects are stored as JSON strings through a shared Gson instance, and edits made to
 * the file by other code reach the map only between startListenChanges and stopListenChanges.
 */
package com.zenvono.manager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvono.utils.SingletonGson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

abstract class PreferenceManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Package-visible so the session subclass can clear the file directly; it is replaced on every
     * refresh.
     */
    SharedPreferences m_preferences;
    /**
     * Cache of every stored value, filled from getAll on refresh; a key missing here reads as
     * null.
     */
    Map<String, Object> m_settings;
    private SettingsManager m_settingsManager;

    /**
     * The cache is loaded during construction, so the subclass's getPreferences runs before the
     * subclass constructor body and must not depend on subclass fields.
     */
    PreferenceManager(Context context, SettingsManager settingsManager) {
        m_settingsManager = settingsManager;
        refresh(context);
    }

    /**
     * Rebuilds the cache from scratch, so values written to the file since the last load become
     * visible; getAll's map is copied because it must not be modified.
     */
    void refresh(Context context) {
        m_preferences = getPreferences(context);
        m_settings = new HashMap<>(m_preferences.getAll());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A removed key reads back as null here, so the cache keeps a null entry and listeners
        // receive null. A change made through this manager is already cached and announced.
        Object value = sharedPreferences.getAll().get(key);
        if (Objects.equals(value, m_settings.get(key)))
            return;
        m_settings.put(key, value);
        notifyChange(key, value);
    }

    void startListenChanges() {
        m_preferences.registerOnSharedPreferenceChangeListener(this);
    }

    void stopListenChanges() {
        m_preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    <T> T get(String key) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the result, with a
        // ClassCastException.
        return (T) m_settings.get(key);
    }

    <T> T get(String key, T def) {
        // A stored null and a missing key both yield def; for example, get("x", 5) on an empty
        // cache returns 5.
        Object value = this.get(key);
        if (value == null)
            return def;
        return (T) value;
    }

    <T > void set(String key, T value){

        T old = get(key);
        boolean edited = true;

        // Either branch clears edited when the new value equals the cached one; for example,
        // set("vol", 3) with 3 already cached writes nothing and sends no event.
        if (value.getClass().getSimpleName().equals("String")) {
            if(value.equals(old)) {
                edited = false;
            }
        } else {
            if (value.equals(old)) {
                edited = false;
            }
        }

        if(edited){
            // The cache and the file are updated before listeners hear of the change, so a
            // listener that reads the setting back sees the new value.
            _set(key, value);
            notifyChange(key, value);
        }
    }

    private  <T > void  _set(String key, T value)  {
        m_settings.put(key, value);
        // The file write uses apply and is asynchronous, so reads right after a set rely on the
        // cache entry placed just above.
        setPreference(key, value);
    }

    void remove(String key){
        // Only keys present in the cache are removed and announced, with null as the new value.
        if (m_settings.containsKey(key)) {
            m_settings.remove(key);
            m_preferences.edit().remove(key).apply();
            notifyChange(key, null);
        }
    }

    <T> T getObject(String key, Class<T> classOfT) {
        // A missing key, or JSON that Gson cannot parse, yields null; parse errors are printed
        // rather than thrown.
        String json = this.get(key);
        T t = null;
        if (json != null) {
            try {
                t = SingletonGson.getInstance().fromJson(json, classOfT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return t;
    }

    void setObject(String key, Object value){

        // The old value is decoded with the new value's class, so the change test depends on that
        // class's equals. When the values differ, the JSON text is cached and written, but
        // listeners receive the object itself.
        Object old = getObject(key, value.getClass());

        if(!value.equals(old)) {
            _set(key, SingletonGson.getInstance().toJson(value));
            notifyChange(key, value);
        }
    }

    private <T> void setPreference(String key, T value) {
        // Chooses the typed editor call by the value's simple class name; a value of a class not
        // listed here is put in the cache by _set but not written to the file.
        switch (value.getClass().getSimpleName()){
            case "String":
                m_preferences.edit().putString(key, (String)value).apply();
                break;
            case "Integer":
            case "int":
                m_preferences.edit().putInt(key, (int)value).apply();
                break;
            case "boolean":
            case "Boolean":
                m_preferences.edit().putBoolean(key, (boolean)value).apply();
                break;
            case "Float":
            case "float":
                m_preferences.edit().putFloat(key, (float)value).apply();
                break;
            case "Long":
            case "long":
                m_preferences.edit().putLong(key, (long)value).apply();
                break;
        }
    }

    /**
     * Every change event goes through the owner, which posts it on the settings event bus.
     */
    private void notifyChange(String key, Object value){
        m_settingsManager.notifyChange(key, value);
    }

    protected abstract SharedPreferences getPreferences(Context context);
}
