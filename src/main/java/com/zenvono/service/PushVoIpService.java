/*
 * Receives Firebase Cloud Messaging events and forwards them to PortSipService as start intents.
 * Data messages whose msg_type is "voip" or "voice" both start it with ACTION_PUSH_MESSAGE, which
 * makes it refresh SIP registration. A new token is sent to it with ACTION_PUSH_TOKEN.
 */
package com.zenvono.service;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushVoIpService extends FirebaseMessagingService {
    SentryService sentryService = new SentryService();
    /** Tag for the FCM Service ***/
    private static final String TAG = "FCM Service";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d(TAG, "Message deleted ");
    }

    /** FCM message is received here **/
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Voip Push
        Map<String,String> data = remoteMessage.getData();
        // A missing msg_type gives null, which matches neither check, so such messages only reach
        // the superclass.
        String msg_type = data.get("msg_type");
        if("voip".equals(msg_type)){
            Intent intent = new Intent(this, PortSipService.class);
            intent.setAction(PortSipService.ACTION_PUSH_MESSAGE);
            PortSipService.startServiceCompatibility(this, intent);
        }

        // Voice Push
        if("voice".equals(msg_type)){
            String title = data.get("title");
            String send_from = data.get("send_from");
            String send_to = data.get("send_to");
            String body = data.get("body");
            String xpushId = data.get("x-push-id");

            Intent intent = new Intent(this, PortSipService.class);
            intent.setAction(PortSipService.ACTION_PUSH_MESSAGE);
            PortSipService.startServiceCompatibility(this, intent);
        }
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        // Firebase calls this when the token changes; the token goes straight to PortSipService,
        // which posts it to the push server and registers again.
        sendRegistrationToServer(token);
        Log.d(TAG, "Refreshed token");
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
    }

    /**
     * Passes the new token to PortSipService.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Intent intent = new Intent(PushVoIpService.this, PortSipService.class);
        intent.setAction(PortSipService.ACTION_PUSH_TOKEN);
        intent.putExtra(PortSipService.EXTRA_PUSHTOKEN,token);
        // startServiceCompatibility picks startForegroundService on Android 8.0+, which lets this
        // background component start the service.
        PortSipService.startServiceCompatibility(PushVoIpService.this, intent);
    }
}
