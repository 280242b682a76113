package com.zenvono.utils;

import com.google.gson.Gson;

/**
 * One Gson shared by the settings stores.
 */
public class SingletonGson {

    private static Gson m_instance = null;

    /**
     * Synchronized, so two first callers cannot build two instances.
     */
    public static synchronized Gson getInstance() {
        if (m_instance == null) {
            m_instance = new Gson();
        }
        return m_instance;
    }
}
