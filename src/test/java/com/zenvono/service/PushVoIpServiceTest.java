/*
 * Checks how PushVoIpService turns push messages into PortSipService intents. A "voip" or "voice"
 * message starts ACTION_PUSH_MESSAGE, which re-registers and replaces the service's waitTimer; a
 * "chat" message starts nothing. A new token starts ACTION_PUSH_TOKEN with the token, which
 * re-registers and posts the token over HTTPS. The timer fires after 180 seconds of main looper
 * time, re-registers and puts a new timer in place. A token that exists when the service is
 * created is posted and starts the timer.
 */
package com.zenvono.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.CountDownTimer;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenvono.AppTestCase;
import com.zenvono.sip.PortSipEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class PushVoIpServiceTest extends AppTestCase {

    /**
     * Hands PushVoIpService the intent Google's push service would send, then PortSipService the
     * intent that started; returns it (null when none).
     */
    private Intent push(String action, String extra, String value) {
        Intent declared = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        // Fails unless the manifest declares PushVoIpService for Firebase's messaging event.
        assertEquals(PushVoIpService.class.getName(), app.getPackageManager().resolveService(declared, 0).serviceInfo.name);
        // Starting the service passes the intent's extras on as message data, or its token as a
        // new token.
        Robolectric.buildService(PushVoIpService.class, new Intent(action).putExtra(extra, value)).create().startCommand(0, 1);
        // Gives the PortSipService intent that the push started, or null.
        return deliverServiceIntents();
    }

    private int registers() {
        return peer.received("REGISTER").size();
    }

    @Test
    public void voipAndVoicePushesRefreshTheRegistrationAndRestartTheThreeMinuteTimer() throws Exception {
        register();
        PortSipService service = serviceController.get();
        for (String type : new String[] {"voip", "voice"}) {
            // Kept so the test can check that the push replaced the timer rather than keeping it.
            CountDownTimer timer = service.waitTimer;
            int before = registers();
            assertEquals(PortSipService.ACTION_PUSH_MESSAGE, push(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "msg_type", type).getAction());
            waitFor(() -> registers() >= before + 2); // a REGISTER, challenged, then again with the digest
            assertNotNull(service.waitTimer);
            assertNotSame(timer, service.waitTimer);
        }
        CountDownTimer timer = service.waitTimer;
        int before = registers();
        // At 179 seconds the three-minute timer has not fired yet, so it is still the same object;
        // one more second makes 180, and then a new timer replaces it.
        ShadowLooper.idleMainLooper(179, TimeUnit.SECONDS);
        assertSame(timer, service.waitTimer);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotSame(timer, service.waitTimer);
        waitFor(() -> registers() >= before + 2);
        // A message type other than voip or voice starts no service intent.
        assertNull(push(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "msg_type", "chat"));
    }

    @Test
    public void aNewTokenIsPostedAndRegistersAgain() throws Exception {
        PortSipEngine engine = register();
        int before = registers();
        Intent started = push(FirebaseMessagingService.ACTION_NEW_TOKEN, FirebaseMessagingService.EXTRA_TOKEN, "token-2");
        assertEquals(PortSipService.ACTION_PUSH_TOKEN, started.getAction());
        assertEquals("token-2", started.getStringExtra(PortSipService.EXTRA_PUSHTOKEN));
        waitFor(() -> engine.isRegistered() && registers() >= before + 2);
        // The token is posted with extension 3001, the OS and the token as the last query
        // parameters, in that order.
        waitFor(() -> httpsRequests().stream().anyMatch(request -> request.endsWith("&push_ramal=3001&push_os=android&push_token=token-2")));
    }

    @Test
    public void aLoggedInServicePostsTheTokenOnCreateThenRefreshes() throws Exception {
        startPeer();
        // The messaging client keeps the token it first made in the app's preferences, so the
        // service posts this same token.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The service is created without a register request; the token post comes from creating it
        // alone.
        PortSipService service = createService();
        String post = "POST https://push.pbx-service.example/android/registra_ramal?";
        waitFor(() -> httpsRequests().stream().anyMatch(request -> request.startsWith(post)
                && request.contains("&push_ramal=3001&") && request.endsWith("&push_token=" + token)));
        // Creating the service also starts the timer.
        assertNotNull(service.waitTimer);
    }
}
