/*
 * Stand-in for Firebase's push message, which no registry serves: it holds the data map that the
 * push service delivers.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> m_data;

    /**
     * Firebase's constructor takes a Bundle, not a map.
     */
    public RemoteMessage(Map<String, String> data) {
        m_data = data;
    }

    public Map<String, String> getData() {
        return m_data;
    }
}
