/*
 * Gives the app one settings facade that routes each read, write and removal by key to a
 * persistent or a session preference manager. The integer overloads turn a string resource id into
 * its text and use that text as the key. Changes reported by either manager come back through
 * notifyChange and are posted as a SettingsEvent on the settings event bus. isPersistent picks the
 * store and returns true for every key, so all reads and writes go to the persistent manager.
 */
package com.zenvono.manager.settings;

import android.content.Context;
import android.content.res.Resources;

import com.zenvono.event.settings.SettingsEvent;
import com.zenvono.event.settings.SettingsEventBus;

public class SettingsManager {

    private static SettingsManager m_instance = null;

    /**
     * Lazy, double-checked creation; only the first caller's context is used, for the resources
     * and both preference files, and contexts passed later are ignored.
     */
    public static SettingsManager getInstance(Context context){
        if(m_instance == null) {
            synchronized (SettingsManager.class) {
                if(m_instance == null) {
                    m_instance = new SettingsManager(context);
                }
            }
        }
        return m_instance;
    }

    /**
     * Resources are taken first because getName needs them, and both managers exist before
     * setDefaultSettings runs.
     */
    private SettingsManager(Context context) {
        m_resources = context.getResources();
        m_persistentPreferenceManager = new PersistentPreferenceManager(context, this);
        m_sessionPreferenceManager = new SessionPreferenceManager(context, this);
        setDefaultSettings(context);
    }

    /**
     * Reloads both caches, picking up values written to either file since the last load.
     */
    public void refresh(Context context){
        m_persistentPreferenceManager.refresh(context);
        m_sessionPreferenceManager.refresh(context);
    }

    public void clearSession(){
        m_sessionPreferenceManager.clear();
    }

    public void startListenChanges(){
        m_persistentPreferenceManager.startListenChanges();
        m_sessionPreferenceManager.startListenChanges();
    }

    public void stopListenChanges(){
        m_sessionPreferenceManager.stopListenChanges();
        m_persistentPreferenceManager.stopListenChanges();
    }

    /**
     * The id must name a string resource; getString throws Resources.NotFoundException for any
     * other id.
     */
    public <T> T get(int id) {
        return get(getName(id));
    }

    public <T> T get(String key) {
        if (isPersistent(key)){
            return m_persistentPreferenceManager.get(key);
        }else{
            return m_sessionPreferenceManager.get(key);
        }
    }

    public <T> T get(int id, T def) {
        return get(getName(id), def);
    }

    public <T> T get(String key, T def) {
        if(isPersistent(key)){
            return m_persistentPreferenceManager.get(key, def);
        }else{
            return m_sessionPreferenceManager.get(key, def);
        }
    }

    public <T > void set(int id, T value)  {
        set(getName(id), value);
    }

    /**
     * The value must not be null, because the managers call getClass and equals on it.
     */
    public <T > void set(String key, T value) {
        if (isPersistent(key)){
            m_persistentPreferenceManager.set(key, value);
        }else{
            m_sessionPreferenceManager.set(key, value);
        }
    }

    public void remove(int id) {
        remove(getName(id));
    }

    /**
     * Removing a key that is absent does nothing and sends no event.
     */
    public void remove(String key) {
        if(isPersistent(key)) {
            m_persistentPreferenceManager.remove(key);
        }else{
            m_sessionPreferenceManager.remove(key);
        }
    }

    public <T> T getObject(int id, Class<T> classOfT) {
        return getObject(getName(id), classOfT);
    }

    public <T> T getObject(String key, Class<T> classOfT) {
        if(isPersistent(key)){
            return m_persistentPreferenceManager.getObject(key, classOfT);
        }else{
            return m_sessionPreferenceManager.getObject(key, classOfT);
        }
    }

    public void setObject(int id, Object value){
        setObject(getName(id), value);
    }

    /**
     * Stores the value as JSON text; read it back with getObject and the same class.
     */
    public void setObject(String key, Object value){
        if(isPersistent(key)) {
            m_persistentPreferenceManager.setObject(key, value);
        }else{
            m_sessionPreferenceManager.setObject(key, value);
        }
    }

    protected String getName(int id){
        return m_resources.getString(id);
    }

    /**
     * Called by both managers after a cache change; the value is null for a removal and is the
     * original object, not the JSON, for setObject.
     */
    void notifyChange(String key, Object value){
        SettingsEventBus.send(new SettingsEvent(key, value));
    }

    protected boolean isPersistent(int id){
        return true;
    }

    /**
     * Every key counts as persistent, so the session branches in this class are not taken.
     */
    protected boolean isPersistent(String key){
        return true;
    }

    /**
     * Hook for seeding defaults; it is empty, so the first reads fall back to each caller's
     * default.
     */
    protected void setDefaultSettings(Context context){

    }

    private PersistentPreferenceManager m_persistentPreferenceManager;
    private SessionPreferenceManager m_sessionPreferenceManager;
    private Resources m_resources;
}
