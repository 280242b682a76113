/*
 * Carries out the answer and reject buttons of the incoming-call notification on a worker thread.
 * The intent action chooses between answering on the engine and then opening the call screen, or
 * hanging up. The line comes from the linha extra and is 0 when that extra is absent. After either
 * action, or any other non-null action, the ringing stops and notification 0 is cancelled.
 */
package com.zenvono.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import com.zenvono.AppApplication;
import com.zenvono.activity.CallActivity;
import com.zenvono.manager.RingManager;

public class HeadsUpNotificationActionReceiver extends IntentService {

    /**
     * NotificationService uses these as the PendingIntent request codes for the answer and reject
     * buttons.
     */
    static final int CALL_RECEIVE_ACTION = 1;
    static final int CALL_REJECT_ACTION  = 2;

    public HeadsUpNotificationActionReceiver() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        int lineNumber = intent.getIntExtra("linha", 0);

        switch (intent.getAction()){
            case "RECEIVE_CALL":
                AppApplication.getInstance().getEngine().answer(lineNumber, false);
                Log.d("Clicou!", "Clicou atender");

                Intent it = CallActivity.getStartIntent(this);
                // CLEAR_TOP with SINGLE_TOP brings a call screen that already exists to the front,
                // and NEW_TASK lets the activity start from a non-activity context.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                it.setAction("android.intent.action.MAIN");
                it.addCategory("android.intent.category.LAUNCHER");

                // The start goes through the application's oMainActivity reference rather than
                // through this service.
                AppApplication.getInstance().oMainActivity.startActivity(it);
                break;
            case "CANCEL_CALL":
                AppApplication.getInstance().getEngine().hangUp(lineNumber);
                Log.d("Clicou!", "Clicou rejeitar");
                break;
        }

        RingManager.getInstance(this).stop();
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(0);
    }
}
