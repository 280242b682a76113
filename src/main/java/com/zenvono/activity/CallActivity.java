/*
 * Runs the in-call screen for up to two SIP lines, numbered 0 and 1, and keeps a set of public
 * per-line flags in step with the engine's CallManager. Call events from the base class, user
 * actions from the fragments and lifecycle callbacks all change these flags. They then call
 * updateCurrentChannel, updateFragments or updateState so the engine's hold and ring state and the
 * visible fragments follow. Hold, conference, mute and speaker are applied to the PortSipEngine
 * first and then mirrored in the flags. Each finished call's duration is written to CallDbHelper.
 * The screen finishes itself once the CallManager reports no current channel.
 */
package com.zenvono.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvono.AppApplication;
import com.zenvono.R;
import com.zenvono.db.CallDbHelper;
import com.zenvono.event.call.CallEvent;
import com.zenvono.event.call.ClosedCallEvent;
import com.zenvono.event.call.ConnectedCallEvent;
import com.zenvono.event.call.RemoteHoldCallEvent;
import com.zenvono.fragment.call.CallFragment;
import com.zenvono.fragment.call.ControlCallFragment;
import com.zenvono.fragment.call.VideoCallFragment;
import com.zenvono.manager.RingManager;
import com.zenvono.model.Call;
import com.zenvono.sip.CallChannel;
import com.zenvono.sip.CallLine;
import com.zenvono.sip.CallManager;
import com.zenvono.sip.PortSipEngine;

import java.util.List;

public class CallActivity extends CallBaseActivity implements SensorEventListener {


    /**
     * Proximity wake lock, created on each resume and released on pause.
     */
    private PowerManager.WakeLock m_screenWakeLock = null;
    /**
     * Scratch slots used only by updateState, indexed by a channel's first line number, of which
     * only slots 0 and 1 are reset.
     */
    private boolean[]isOnCall = new boolean[10];
    private boolean[]isOnHold = new boolean[10];
    private String[]sCaller = new String[10];

    public boolean isOnCall1 = false;
    public boolean isOnCall2 = false;
    public boolean isRinging1 = false;
    public boolean isRinging2 = false;
    public boolean isOnHold1 = false;
    public boolean isOnHold2 = false;
    public boolean isOnConference = false;
    public boolean isMuted = false;
    public boolean isOnSpeaker = false;
    /**
     * Line that mute and hold act on; call events and getCurrentChannel overwrite it.
     */
    public int iCurrentLine = 0;
    public String sCaller1 = "";
    public String sCaller2 = "";


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Replacing the container means the control fragment is the base entry, under any fragment
        // later pushed with pushFragment.
        Fragment controlFragment = ControlCallFragment.createFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_fragment, controlFragment)
                .commit();

        getEngine();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.getInt("iLine") == 0){
                sCaller1 = extras.getString("CallerName");
                if(extras.getString("isRinging").equals("true")){
                    isRinging1=true;
                }
                isOnCall1=true;
            }else if(extras.getInt("iLine") == 1){
                sCaller2 = extras.getString("CallerName");
                if(extras.getString("isRinging").equals("true")){
                    isRinging2=true;
                }
                isOnCall2=true;
            }

            // updateFragments skips fragments whose views do not exist yet; onFragmentViewCreated
            // refreshes those later.
            updateFragments(true);
        }

    }

    /**
     * Stops the outgoing ringback that updateCurrentChannel may have started for a line still in
     * the Requested state.
     */
    @Override
    public void onDestroy() {

        RingManager ringManager = RingManager.getInstance(this);
        ringManager.stopOutgoingRing();
        super.onDestroy();
    }

    /**
     * Re-arms the proximity lock and clears the transfer flag, so the transfer button opens
     * TransferActivity again after returning. It then syncs with the engine, which can finish the
     * screen if no channel is left.
     */
    @Override
    protected void onResume() {

        super.onResume();
        startProximityLock();
        m_transfer = false;
        if (getEngine() != null) {
            updateCurrentChannel(false);
        }
    }

    /**
     * Releases the proximity wake lock so the screen is not switched off by the sensor while this
     * screen is in the background.
     */
    @Override
    protected void onPause() {
        stopProximitiLock();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it and not the launch intent.
        setIntent(intent);
        if (getEngine() != null) {
            updateCurrentChannel(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The return-to-call banner on the main screen is shown only while a call is up. Failures
        // are only logged because the main activity may not exist.
        if(isOnCall1 || isOnCall2){
            try {
                AppApplication.getInstance().oMainActivity.setReturnToCallVisible(true);
            }catch (Exception ex){
                Log.d("CallActivity", "Error AppApplication.getInstance().oMainActivity.setReturnToCallVisible(true);");
            }
        }
        finish();
    }


    /**
     * First sync after binding passes enforce=true to the fragments.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        updateCurrentChannel(true);
    }

    /**
     * Adds line bookkeeping to the base toast handling for three events: connected, closed and
     * remote hold.
     */
    @Override
    protected void onCallEvent(CallEvent event) {
        super.onCallEvent(event);
        if (event instanceof ConnectedCallEvent) {
            ConnectedCallEvent cce = (ConnectedCallEvent) event;
            // The event's line becomes the current line, so mute and hold act on the line that
            // just connected.
            iCurrentLine = cce.lineNumber;
            CallManager callManager = getEngine().getCallManager();

            // Ringback only belongs to the channel on screen, so it is stopped only when the
            // connected line is part of it.
            if (callManager.isCurrentChannelLine(cce.lineNumber)) {
                RingManager ringManager = RingManager.getInstance(this);
                ringManager.stopOutgoingRing();
            }
            CallLine line = callManager.getLineByNumber(cce.lineNumber);
            // Restarting the clock at connect makes the stored history duration count talk time
            // only, not ringing time.
            line.call.time = System.currentTimeMillis();
            line.call.duration = 0;

            if(iCurrentLine == 0){
                sCaller1 = line.call.userName;
                isOnCall1=true;
                isRinging1=false;
            }else if(iCurrentLine == 1){
                sCaller2 = line.call.userName;
                isOnCall2=true;
                isRinging2=false;
            }

            updateFragments(false);

        } else if (event instanceof ClosedCallEvent) {
            ClosedCallEvent cce = (ClosedCallEvent) event;
            CallManager callManager = getEngine().getCallManager();
            iCurrentLine = cce.lineNumber;
            CallLine line = callManager.getLineByNumber(cce.lineNumber);
            // Stores the closed call with its duration measured from the time set at connect.
            historyCall(line.call);

            if(iCurrentLine == 0){
                isOnCall1=false;
                isRinging1=false;
            }else if(iCurrentLine == 1){
                isRinging2=false;
                isOnCall2=false;
            }

            if(!isOnCall1 && !isOnCall2){
                //desliga viva voz
                try {
                    AppApplication.getInstance().oMainActivity.setReturnToCallVisible(false);
                }catch (Exception ex){
                    Log.d("CallActivity", "Error AppApplication.getInstance().oMainActivity.setReturnToCallVisible(false);");
                }
                // Runs only when neither line is up: it hides the main screen's return banner and
                // turns speaker off in both AudioManager and the engine.
                isOnSpeaker = false;
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(isOnSpeaker);
                AppApplication.getInstance().getEngine().turnSpeaker(isOnSpeaker);
            }

            // May finish the activity if the CallManager has no current channel left.
            updateCurrentChannel(false);
            updateFragments(false);
        } else if (event instanceof RemoteHoldCallEvent) {
            RemoteHoldCallEvent hce = (RemoteHoldCallEvent) event;
            getEngine().getCallManager();
            iCurrentLine = hce.lineNumber;
            // Only the hold flag is set; the engine's hold state is left unchanged.
            if(iCurrentLine == 0)isOnHold1=true;
            else if(iCurrentLine == 1)isOnHold2=true;
            updateFragments(false);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Only logs the first sensor value, the proximity distance.
     */
    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        float distance = event.values[0];
        Log.d("Proximity","distance = "+ Float.toString(distance));
    }

    public void onFragmentViewCreated(CallFragment fragment) {
        super.onAttachFragment(fragment);
        if (getEngine() != null) {
            fragment.updateChannel(true);
        }
    }

    /**
     * Returns null when there is no engine. As a side effect it moves iCurrentLine to the
     * manager's current channel index.
     */
    public CallChannel getCurrentChannel() {

        PortSipEngine engine = AppApplication.getInstance().getEngine();
        if(engine != null) {
            iCurrentLine = engine.getCallManager().getCurrentChannelIndex();
            return engine.getCallManager().getCurrentChannel();
        }
        return null;
    }

    /**
     * Resumes the current channel: lines still in the Requested state get ringback, and every
     * other line is taken off hold. With no current channel the screen finishes.
     */
    public void updateCurrentChannel(boolean enforce) {

        CallChannel channel = getCurrentChannel();
        if (channel != null) {
            PortSipEngine engine = getEngine();
            for (CallLine line : channel.getLines()) {
                if (line.getState() == CallLine.CallLineState.Requested) {
                    RingManager ringManager = RingManager.getInstance(this);
                    ringManager.startOutgoingRing();
                } else {
                    engine.setHold(line.number, false);
                }
            }
            updateFragments(enforce);
        } else {
            finish();
        }
    }

    /**
     * Does nothing if the CallManager refuses to switch; otherwise it holds the old channel and
     * resumes the new one.
     */
    public void switchCurrentChannel() {

        PortSipEngine engine = getEngine();
        CallManager callManager = engine.getCallManager();
        // Captured before the switch, because afterwards getCurrentChannel returns the new
        // channel.
        CallChannel prev = callManager.getCurrentChannel();
        boolean switched = callManager.switchCurrentChannel();
        if (switched) {
            // put on hold
            holdChannel(prev, true);
            updateCurrentChannel(false);
        }
    }

    public void holdCurrentChannel(boolean onHold) {
        CallChannel channel = getCurrentChannel();
        holdChannel(channel, onHold);
    }

    /**
     * Hangs up every line of the current channel. History and the per-line flags come from its
     * first line only, and speaker is turned off once no line is up.
     */
    public void closeCurrentChannel() {
        CallChannel channel = getCurrentChannel();
        if(channel != null) {
            CallLine line = channel.getLines().get(0);
            historyCall(line.call);

            if(line.number == 0){
                isOnCall1=false;
                isRinging1=false;
            }else if(line.number == 1){
                isRinging2=false;
                isOnCall2=false;
            }
        }
        closeChannel(channel);

        // Runs after hang-up so a next channel, if any, is resumed; with none the screen finishes.
        updateCurrentChannel(false);

        //desliga viva voz
        if(!isOnCall1 && !isOnCall2){
            try {
                AppApplication.getInstance().oMainActivity.setReturnToCallVisible(false);
            }catch (Exception ex){
                Log.d("CallActivity", "Error AppApplication.getInstance().oMainActivity.setReturnToCallVisible(false);");
            }
            isOnSpeaker = false;
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(isOnSpeaker);
            AppApplication.getInstance().getEngine().turnSpeaker(isOnSpeaker);
        }

    }

    /**
     * A null channel is ignored.
     */
    private void holdChannel(CallChannel channel, boolean onHold) {
        PortSipEngine engine = getEngine();
        if (channel != null) {
            for (CallLine line : channel.getLines()) {
                engine.setHold(line.number, onHold);
            }
        }
    }

    /**
     * The conference mixer is destroyed before the lines hang up. Exceptions are printed and not
     * rethrown.
     */
    private void closeChannel(CallChannel channel) {
        try {

            PortSipEngine engine = AppApplication.getInstance().getEngine();
            if(channel != null && channel.isConference()) {
                engine.destroyConference();
            }

            for (CallLine line : channel.getLines()) {
                if(engine!=null) {
                    engine.hangUp(line.number);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Holds the current call before going to MainActivity, passing this screen's start intent
     * along, and closes this screen.
     */
    public void makeCall() {
        holdCurrentChannel(true);
        Intent intent = MainActivity.getStartIntent(this, 0, getStartIntent(this));
        startActivity(intent);
        finish();
    }

    /**
     * The speaker state is applied both to Android's AudioManager and to the SIP engine so they
     * stay in step.
     */
    public void toogleSpeaker(){
        isOnSpeaker = !isOnSpeaker;

        AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(isOnSpeaker);
        AppApplication.getInstance().getEngine().turnSpeaker(isOnSpeaker);

        refreshScreen();
    }

    public void toogleConference(){
        if(isOnConference) {
            endConference();
        }else{
            // Hold flags are cleared before joining, because a conference takes all lines off
            // hold.
            isOnHold1 = false;
            isOnHold2 = false;
            startConference();
        }
    }

    /**
     * True after TransferActivity has been opened; reset on resume.
     */
    boolean m_transfer = false;
    private Intent transferIntent;
    public void toogleTransfer(){
        // m_transfer is cleared on resume, so a press after returning opens TransferActivity again.
        // A second press before this screen pauses only clears the flag.
        if(!m_transfer) {
            m_transfer = true;
            transferIntent = new Intent(this, TransferActivity.class);
            transferIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(transferIntent);
        }else{
            m_transfer = false;
        }
    }

    public void startConference(){
        PortSipEngine engine = getEngine();
        // If the mixer cannot be created, no lines join and isOnConference stays false.
        boolean created = engine.createConference(false);

        if(created) {
            CallManager callManager = engine.getCallManager();

            for (CallChannel channel : callManager.getChannels()) {
                // put all calls into conference
                for (CallLine line : channel.getLines()) {
                    engine.joinConference(line.number);
                }
                // The channel is merged after its lines have joined the mixer.
                callManager.mergeChannel(channel);
            }
        }

        // Stays false when the mixer could not be created.
        isOnConference = created;
        updateCurrentChannel(false);
    }

    public void endConference(){
        PortSipEngine engine = getEngine();
        CallManager callManager = engine.getCallManager();

        CallChannel channel = callManager.getCurrentChannel();
        if (channel.isConference()) {
            // destroy audio mixer
            engine = getEngine();
            for (CallLine line : channel.getLines()) {
                engine.leaveConference(line.number);
            }
            engine.destroyConference();
            callManager.splitChannel(channel);
            // move the first call to on hold
            engine.setHold(0, true);

            isOnHold1 = true;
        }

        // Cleared even when the current channel was not a conference.
        isOnConference = false;
        updateCurrentChannel(false);
    }


    /**
     * Pushed onto the back stack, so popFragment returns to the previous fragment.
     */
    public void showVideo() {
        pushFragment(VideoCallFragment.createFragment());
    }


    /**
     * Sends the tone on every line of the current channel, so in a conference all parties receive
     * it.
     */
    public void sendDtmf(int dtmf) {
        PortSipEngine engine = getEngine();
        CallChannel channel = getCurrentChannel();
        for (CallLine line : channel.getLines()) {
            engine.sendDtmf(line.number, dtmf);
        }
    }

    /**
     * Only fragments whose views exist are refreshed; each one is cast to CallFragment.
     */
    private void updateFragments(boolean enforce) {
        FragmentManager fm = getSupportFragmentManager();
        for (Fragment fragment : fm.getFragments()) {

            if (fragment.getView() != null) {
                CallFragment current = (CallFragment)fragment;
                current.updateChannel(enforce);
            }
        }
    }

    /**
     * Duration is in milliseconds from call.time to now. For example, time 10,000 and now 70,000
     * store a duration of 60,000.
     */
    private void historyCall(Call call) {
        long duration = System.currentTimeMillis() - call.time;
        call.duration = duration;

        CallDbHelper db = new CallDbHelper();
        db.add(call);
    }

    /**
     * The fragment's tag names both the fragment and its back stack entry.
     */
    public void pushFragment(CallFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction()
                .replace(R.id.fl_fragment, fragment, fragment.getFragmentTag());
        t.addToBackStack(fragment.getFragmentTag());
        t.commit();
    }

    public void popFragment() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
    }


    /**
     * From Lollipop on, acquires a proximity screen-off wake lock so the display turns off when
     * the phone is held to the ear. Exceptions are only printed.
     */
    private void startProximityLock() {
            if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.LOLLIPOP){
                try {

                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if(pm!=null)
                    {
                        // A new lock is created on each call, replacing the field's earlier value.
                        m_screenWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,CallActivity.class.getCanonicalName() + ".ScreenLock");
                        if(m_screenWakeLock!=null)
                        {
                            m_screenWakeLock.acquire();
                        }
                    }
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
    }


    /**
     * Releases the wake lock created by startProximityLock, if one exists.
     */
    private void stopProximitiLock()
    {

        if(m_screenWakeLock!=null)
        {
            m_screenWakeLock.release();
        }

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers that are not activities start this screen.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public List<CallChannel>getChannels(){
        return getEngine().getCallManager().getChannels();
    }

    /**
     * Toggles one shared mute flag and applies it only to iCurrentLine, then re-reads state from
     * the engine.
     */
    public void toogleMute(){
        isMuted = !isMuted;
        PortSipEngine engine = getEngine();
        engine.mute(iCurrentLine, isMuted);
        updateState();
    }

    public void toogleHold() {
        PortSipEngine engine = getEngine();
        if(iCurrentLine == 0){
            engine.setHold(iCurrentLine, !isOnHold1);
            isOnHold1 = !isOnHold1;
        }else if(iCurrentLine == 1){
            engine.setHold(iCurrentLine, !isOnHold2);
            isOnHold2 = !isOnHold2;
        }
        updateState();
    }

    public void switchLines(){
        PortSipEngine engine = getEngine();
        engine.setHold(0, !isOnHold1);
        isOnHold1 = !isOnHold1;
        engine.setHold(1, !isOnHold2);
        isOnHold2 = !isOnHold2;
        iCurrentLine = 1 - iCurrentLine;
        updateState();
    }

    /**
     * Rebuilds the line flags from the engine's channels, keyed by each channel's first line
     * number.
     */
    public void updateState(){
        // Slots 0 and 1 start empty, so a line with no channel reads as not on call, not on hold
        // and with no caller.
        isOnCall[0]=false;
        isOnCall[1]=false;
        isOnHold[0]=false;
        isOnHold[1]=false;
        sCaller[0]="";
        sCaller[1]="";

        PortSipEngine engine = getEngine();
        if(engine != null){
            List<CallChannel> channels = engine.getCallManager().getChannels();

            for(int i=0; i<channels.size(); i++) {
                CallChannel channel = channels.get(i);
                int number = channel.getLines().get(0).number;

                if (channel.isConnected()) {
                    isOnCall[number] = true;
                    sCaller[number] = channel.getLines().get(0).call.userName;
                } else {
                    isOnCall[number] = false;
                }

                if (channel.isHeld()) {
                    isOnHold[number] = true;
                } else {
                    isOnHold[number] = false;
                }

                // Each channel overwrites this, so the last channel in the list decides it; with
                // no engine it keeps its old value.
                isOnConference = channel.isConference();
            }
        }

        // In a conference both lines count as on call and off hold, and the caller names keep
        // their previous values.
        if(isOnConference){
            isOnCall1=true;
            isOnCall2=true;
            isOnHold1=false;
            isOnHold2=false;
        }else{
            isOnCall1=isOnCall[0];
            isOnCall2=isOnCall[1];
            isOnHold1=isOnHold[0];
            isOnHold2=isOnHold[1];
            sCaller1=sCaller[0];
            sCaller2=sCaller[1];
        }
    }

    /**
     * Recomputes the line flags from the engine through updateState.
     */
    public void refreshScreen() {
        updateState();
    }
}
