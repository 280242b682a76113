/*
 * Stand-in for Google's Firebase Cloud Messaging client, which no registry serves. Google's push
 * service is not rebuilt: the token is one made on this device the first time and kept in the
 * app's preferences.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFERENCES_NAME = "firebase_messaging";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging m_instance = null;

    private final Context m_context;

    private FirebaseMessaging(Context context) {
        m_context = context;
    }

    /**
     * Throws IllegalStateException while no application runs, as the real client does before it is
     * initialised.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (m_instance == null) {
            Context context;
            try {
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                context = null;
            }
            if (context == null) {
                throw new IllegalStateException("No application to keep the push token in");
            }
            m_instance = new FirebaseMessaging(context);
        }
        return m_instance;
    }

    /**
     * Completes at once with a random UUID kept in preferences, unlike Firebase, whose token comes
     * from its servers.
     */
    public Task<String> getToken() {
        SharedPreferences preferences = m_context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }
}
