/*
 * Runs the ringing screen for incoming calls. It rings on create, and once the service connects it
 * picks the first incoming line from the CallManager. Answer, reject and back act on that line,
 * m_line, and after a reject or a close selectIncomingLine moves to the next incoming line if
 * there is one. When the shown line connects and no other line is ringing, it opens CallActivity.
 * When the line closes unanswered and nothing else rings, it stores the call with zero duration,
 * posts a missed-call notification and finishes.
 */
package com.zenvono.activity;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenvono.R;
import com.zenvono.db.CallDbHelper;
import com.zenvono.event.call.CallEvent;
import com.zenvono.event.call.ClosedCallEvent;
import com.zenvono.event.call.ConnectedCallEvent;
import com.zenvono.manager.RingManager;
import com.zenvono.model.Call;
import com.zenvono.service.NotificationService;
import com.zenvono.sip.CallChannel;
import com.zenvono.sip.CallLine;
import com.zenvono.sip.CallManager;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.utils.ContactUtils;
import com.portsip.PortSipEnumDefine;

public class IncomingCallActivity extends CallBaseActivity {

    public boolean ACTION_AUTO_ANSWER = false;
    private static final int REQUEST_ID = 1;

    TextView tvLine;
    TextView tvName;
    Button btAtender;
    Button btRejeitar;

    /**
     * Call of the line on screen; it is written to history with zero duration when that line
     * closes before being answered.
     */
    Call currentCall;
    NotificationService notificationService = new NotificationService();

    /**
     * Asks the system for the dialer role; the result comes back under REQUEST_ID.
     */
    public void requestRole() {
        RoleManager roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);
        Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);

        startActivityForResult(intent, REQUEST_ID);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ringing starts before the layout is set; the layout call also subscribes this screen to
        // call events.
        RingManager ringManager = RingManager.getInstance(this);
        ringManager.startIncomingRing(this);

        setContentView(R.layout.activity_incoming_call);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


        tvLine = findViewById(R.id.tv_line);
        tvName = findViewById(R.id.tv_name);

        btAtender = findViewById(R.id.btAtender);
        btRejeitar = findViewById(R.id.btRejeitar);

        btAtender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // m_line is set only after the service connects, so a tap before then is ignored.
                // The other line (1 - number) is held so the answered call gets the audio path.
                if (m_line == null) return;
                btAtender.setEnabled(false);
                getEngine().answer(m_line.number, false);
                getEngine().setHold(1-m_line.number, true);
            }
        });

        btRejeitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a reject the screen stays open only while another incoming line exists.
                if (m_line == null) return;
                getEngine().reject(m_line.number);
                if(!selectIncomingLine()){
                    finish();
                }
            }
        });
    }

    /**
     * Stops ringing, sends audio back to the earpiece and removes the incoming-call notification.
     */
    @Override
    public void onDestroy() {
        RingManager ringManager = RingManager.getInstance(this);
        ringManager.stopIncomingRing();

        PortSipEngine engine = getEngine();
        engine.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);

        notificationService.stopIncomingNotification(this);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intent.getAction();
        // Only the stored intent changes; the line on screen is not re-selected.
        setIntent(intent);
    }

    /**
     * Back rejects the shown line, moving to the next incoming one if there is one; otherwise it
     * leaves normally.
     */
    @Override
    public void onBackPressed() {
        if (m_line == null) return;
        PortSipEngine engine = getEngine();
        engine.reject(m_line.number);
        boolean nextline = selectIncomingLine();
        if(!nextline) {
            super.onBackPressed();
        }
    }

    /**
     * Picks the first incoming line once the service connects; with none the screen finishes.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        if (!selectIncomingLine()) {
            finish();
        }
    }

    @Override
    protected void onCallEvent(CallEvent event) {
        super.onCallEvent(event);
        if (event instanceof ConnectedCallEvent) {
            ConnectedCallEvent cce = (ConnectedCallEvent) event;

            PortSipEngine engine = getEngine();
            engine.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);

            // Only a connect on the shown line moves on; if no other line rings, CallActivity
            // takes over.
            if (m_line != null && m_line.number == cce.lineNumber) {
                boolean nextline = selectIncomingLine();
                if (!nextline) {
                    Intent intent = CallActivity.getStartIntent(this);
                    startActivity(intent);
                    finish();
                }

            }
        } else if (event instanceof ClosedCallEvent) {
            ClosedCallEvent cce = (ClosedCallEvent) event;
            if (m_line != null && m_line.number == cce.lineNumber) {
                // Zero duration marks a call that was never answered.
                currentCall.duration = 0;
                CallDbHelper db = new CallDbHelper();
                db.add(currentCall);
                boolean nextline = selectIncomingLine();

                // Reached only when the closed line was the one shown and no other incoming line
                // remains.
                if (!nextline) {

                    notificationService.missedCallNotification(currentCall.userName, this);
                    finish();
                }
            }
        }
    }


    /**
     * Returns false when no incoming channel or line exists. Otherwise it updates m_line,
     * currentCall and the labels, and enables the answer button for the line.
     */
    private boolean selectIncomingLine() {
        CallManager callManager = getEngine().getCallManager();
        CallChannel channel = callManager.findIncomingChannel();
        if (channel != null) {
            m_line = channel.findIncomingLine();
            if (m_line != null) {

                currentCall = m_line.call;
                btAtender.setEnabled(true);
                tvLine.setText("Chamando...");
                tvName.setText(ContactUtils.getName(this,m_line.call));

                return true;
            }
        }
        return false;
    }

    /**
     * Line on screen; null until selectIncomingLine finds an incoming line.
     */
    public CallLine m_line = null;

    /**
     * SINGLE_TOP sends a repeat launch to onNewIntent when this screen is already on top instead
     * of opening a second one.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

}
