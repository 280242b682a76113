package com.zenvono.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Vibrator;

import com.zenvono.activity.CallActivity;
import com.zenvono.activity.MainActivity;
import com.zenvono.AppTestCase;
import com.zenvono.sip.CallLine;
import com.zenvono.sip.PortSipEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HeadsUpNotificationActionReceiverTest extends AppTestCase {

    /**
     * Lets the peer call line 0, then taps the incoming call notification's action (0 answer,
     * 1 reject): the service gets the action's intent as Android would start it.
     */
    private void ringThenTap(PortSipEngine engine, int action, String label) throws Exception {
        CallLine line = engine.getCallManager().getLineByNumber(0);
        peer.invite(null);
        waitFor(() -> line.getState() == CallLine.CallLineState.Requested);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Drains the started activities so that the answer test later sees only the call screen
        // that answering opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the incoming call screen
        }
        // Notification id 1 holds the incoming call, with answer at index 0 and reject at index 1.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(2, notification.actions.length);
        assertEquals(label, notification.actions[action].title.toString());
        PendingIntent tap = notification.actions[action].actionIntent;
        assertTrue(shadowOf(tap).isServiceIntent());
        Intent intent = shadowOf(tap).getSavedIntent();
        assertEquals(HeadsUpNotificationActionReceiver.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1, as a first start of the service would get.
        Robolectric.buildService(HeadsUpNotificationActionReceiver.class, intent).create().startCommand(0, 1);
        // The vibration stopping shows the tap took effect before the caller checks the peer.
        waitFor(() -> !shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void notificationsRejectEndsTheCallAndAnswerConnectsItAndOpensTheCallScreen() throws Exception {
        PortSipEngine engine = register();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            ringThenTap(engine, 1, "Recusar");
            // 603 is SIP's Decline response to the INVITE; answering is checked by a 200 to the
            // second INVITE.
            waitFor(() -> peer.answered(603, "INVITE"));

            ringThenTap(engine, 0, "Atender");
            waitFor(() -> peer.answered(200, "INVITE"));
            assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            main.destroy();
        }
    }
}
