package com.zenvono.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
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

    /** Lets the peer call line 0, then taps the call notification's action. */
    private void ringThenTap(PortSipEngine engine, String action) throws Exception {
        CallLine line = engine.getCallManager().getLineByNumber(0);
        peer.invite(null);
        waitFor(() -> line.getState() == CallLine.CallLineState.Requested);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(0, new Notification());
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the incoming call screen
        }
        Robolectric.buildService(HeadsUpNotificationActionReceiver.class).create().get()
                .onHandleIntent(new Intent(action).putExtra("linha", 0));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void cancelHangsUpAndReceiveAnswersAndOpensTheCallScreen() throws Exception {
        PortSipEngine engine = register();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            ringThenTap(engine, "CANCEL_CALL");
            waitFor(() -> peer.answered(603, "INVITE"));

            ringThenTap(engine, "RECEIVE_CALL");
            waitFor(() -> peer.answered(200, "INVITE"));
            assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            main.destroy();
        }
    }
}
