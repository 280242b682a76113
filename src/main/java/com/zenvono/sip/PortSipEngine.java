/*
 * Wraps a PortSIP SDK instance as the app's SIP engine: it registers an account, places, answers,
 * holds and ends calls on numbered lines, and turns SDK callbacks into events on CallEventBus.
 * Requests enter through processRequest; a call that arrives before registration is queued,
 * registration is started, and onRegisterSuccess replays the queue. Registration state lives in
 * m_registered and m_registerInProgress, both changed under the engine's own lock, while each
 * call's session id, state and hold flags live on the CallLine objects held by m_callManager.
 * Callbacks find a line by session id and send no event when no line matches. On some registration
 * failures the engine switches to the other configured server and registers again.
 */
package com.zenvono.sip;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.SparseArrayCompat;

import com.zenvono.AppApplication;
import com.zenvono.AppDefines;
import com.zenvono.R;
import com.zenvono.event.call.CallEventBus;
import com.zenvono.event.call.ClosedCallEvent;
import com.zenvono.event.call.ConnectedCallEvent;
import com.zenvono.event.call.FailureCallEvent;
import com.zenvono.event.call.OutgoingCallEvent;
import com.zenvono.event.call.RegisterCallEvent;
import com.zenvono.event.call.RemoteHoldCallEvent;
import com.zenvono.event.call.UnregisterCallEvent;
import com.zenvono.event.call.UpdateCallEvent;
import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.model.Call;
import com.zenvono.service.PortSipJobService;
import com.zenvono.service.PortSipService;
import com.zenvono.sip.data.CallRequestData;
import com.zenvono.utils.Camera2Utils;
import com.zenvono.utils.CameraUtils;
import com.zenvono.utils.PermissionUtils;
import com.portsip.OnPortSIPEvent;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;

public class PortSipEngine implements OnPortSIPEvent {

    private static final String TAG = "PortSipEngine";
    public static String phoneNumber = "123";

    /**
     * Returned by the line-based methods when getLineByNumber finds no line for the given number,
     * so callers can tell it apart from SDK results, which this class treats as success only when
     * they are 0.
     */
    public static final int ERROR_INVALID_LINE = -1;
    private PortSipSdk m_portSipSdk = null;

    /**
     * Set when register() starts an attempt and cleared when the SDK reports success or failure,
     * or when register() stops early; while it is set, further register() calls return at once and
     * queued calls do not start a second attempt.
     */
    private boolean m_registerInProgress = false;
    public boolean m_registered = false;
    /**
     * Holds call requests made before registration finished; onRegisterSuccess replays them
     * through processRequest, and a failure inside register() clears them.
     */
    private Queue<CallRequestData> m_callRequestsQueue = new LinkedList<>();

    /**
     * Maps camera device ids (keys) to a facing value (values); setVideoDevice treats facing 1 as
     * front and 0 as back. Refilled by initCamerasList on each registration attempt when camera
     * permission is granted.
     */
    private SparseArrayCompat<Integer> m_cameras = new SparseArrayCompat<>();
    private int m_cameraFacingNumber = 0;

    private CallManager m_callManager = new CallManager();
    private IPortSipService m_service;

    //PortSIP SDK property
    private boolean m_speakerOn = false;
    private boolean m_frontCamera = true;
    /**
     * Chooses which server register() passes to setUser: false uses sip_server, true uses
     * sip_server2. onRegisterFailure flips it before each retry, so successive retries alternate
     * between the two.
     */
    private boolean useFailoverServer = false;
    /**
     * Counts retries in the current run of registration failures; onRegisterFailure reads it to
     * decide when to stop retrying and then sets it back to zero.
     */
    public int registerErrorIndex=0;

    /**
     * Several methods cast this service to PortSipService (setTab, notifyIncomingCall, setVolume
     * and others), so the object passed to the constructor must be of that class or those paths
     * throw ClassCastException.
     */
    public interface IPortSipService {
        Context getContext();
        void init();
        void stop();
    }

    public PortSipEngine(IPortSipService service) {
        super();

        m_service = service;

        SettingsManager settings = SettingsManager.getInstance(m_service.getContext());
        Object instanceId = settings.get("sip_sdk_instance_id");
        // The instance id is generated only when settings hold none, so later engines reuse the
        // stored value; register() passes it to setInstanceId.
        if (instanceId == null) {
            settings.set("sip_sdk_instance_id", UUID.randomUUID().toString());
        }

        // Only constructs the SDK object; initialize, the call manager and the event listener are
        // set up in register(), so no call can be placed before a register attempt.
        m_portSipSdk = new PortSipSdk();
    }

    /**
     * The SDK reference is null afterwards, so every other method that touches the SDK would
     * throw; the engine must not be used again after destroy.
     */
    public void destroy() {
        m_portSipSdk.destroyConference();
        m_portSipSdk.DeleteCallManager();
        m_portSipSdk = null;
        Log.d(TAG, "destroy");
    }

    public boolean isRegistered() {
        return m_registered;
    }

    /**
     * Returns false only for an Unregister request and true otherwise, including a null request or
     * a type handled by the default branch.
     */
    public boolean processRequest(PortSipRequestData requestData) {
        boolean result = true;

        if (requestData != null) {
            Log.d(TAG, "processRequest \"" + requestData.getRequestType().name() + "\"");

            switch (requestData.getRequestType()) {
                case Register:
                    register();
                    break;

                case Unregister:
                    unregister();
                    result = false;
                    break;

                case Call:
                    CallRequestData data = (CallRequestData)requestData;

                    // The check and the enqueue share the lock with onRegisterSuccess, so a
                    // request either lands in the queue before it is drained or sees m_registered
                    // true and dials directly.
                    synchronized (this) {
                        if (!m_registered) {
                            m_callRequestsQueue.add(data);

                            if (!m_registerInProgress) {
                                register();
                            }

                            // This break leaves the switch, not only the synchronized block, so a
                            // queued request is not also dialed now.
                            break;
                        }
                    }

                    call(data);
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Returns the SDK's result, or 1 when the SDK call throws, so a non-zero value covers both an
     * SDK error code and an exception.
     */
    public int refreshRegistration(){
        try{
            return m_portSipSdk.refreshRegistration(0);
        } catch (Exception e){
            e.printStackTrace();
            return 1;
        }

    }

    /**
     * Runs under the engine lock. The flags are set before the queue is drained because
     * processRequest dials directly only when m_registered is true; with the flag still false each
     * replayed request would be queued again.
     */
    @Override
    public synchronized void onRegisterSuccess(String statusText, int statusCode, String sipMessage) {
        Log.d("SIPEvent", "onRegisterSuccess");

        m_registerInProgress = false;
        m_registered = true;

        m_service.init();

        SettingsManager settingsManager = SettingsManager.getInstance(m_service.getContext());
        settingsManager.set("sip_service_on", true);

        CallEventBus.send(new RegisterCallEvent(true));

        CallRequestData data;
        // Each replay re-enters the lock this method already holds, which Java monitors allow.
        while ((data = m_callRequestsQueue.poll()) != null) {
            processRequest(data);
        }
    }

    /**
     * Flags are cleared first so the register() calls below are not blocked by the in-progress
     * guard. Trace for repeated 408 replies: index 0 flips the server, registers and becomes 1;
     * index 1 flips, registers and becomes 2; index 2 resets to 0 and returns with no event. For a
     * 503 with index 0 the server flips once and the index becomes 1; the next non-408 failure
     * finds index 1, resets it and returns.
     */
    @Override
    public synchronized void onRegisterFailure(String statusText, int statusCode, String sipMessage) {
        Log.d("SIPEvent", "onRegisterFailure");

        m_registerInProgress = false;
        m_registered = false;

        // Every line is reset, so no call state from before the failure survives.
        m_callManager.reset();
        Log.i(TAG, "onRegisterFailure: " + statusCode);

        PortSipService service = (PortSipService)m_service;

        // TimeOut = 408 --> Switch between servers. 2 servers max..
        if (statusCode == 408 ){
            if(registerErrorIndex > 1){
                registerErrorIndex = 0;
                return;
            }
            useFailoverServer = !useFailoverServer;
            register();
            registerErrorIndex+=1;
        }else{
            // A non-408 failure that arrives while a retry run is counted ends the run quietly:
            // the index goes back to 0 and neither the tab change nor the failure event follows.
            if(registerErrorIndex >0){
                registerErrorIndex = 0;
                return;
            }
        }
        // Server errors and 400..407 client errors: retry on the other server
        if(statusCode >= 500 || (statusCode >= 400 && statusCode < 408) ){
            // 408 is outside this range, so a timeout is not retried a second time in the same
            // callback; codes below 400 and from 409 to 499 skip the retry and go straight to the
            // failure event.
            useFailoverServer = !useFailoverServer;
            register();
            registerErrorIndex+=1;
        }

        // Every failure that reaches here sends the same invalid-credentials text, whatever the
        // status code, including right after a retry was started above.
        service.setTab(3);
        CallEventBus.send(new RegisterCallEvent(false, m_service.getContext().getResources().getString(R.string.invalid_credentials)));
    }

    /**
     * Takes the first free line for the new session; with no free line the call is rejected with
     * 486, the SIP Busy Here response.
     */
    @Override
    public void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage) {
        Log.d("SIPEvent", "onInviteIncoming");

        CallLine idleLine  = m_callManager.findFreeLine();
        if (idleLine != null) {
            idleLine.sessionId = sessionId;
            idleLine.setState(CallLine.CallLineState.Requested);
            idleLine.holdState.reset();
            idleLine.audioExists = existsAudio;
            idleLine.videoExists = existsVideo;

            try {
                // Audio is routed to the earpiece for each incoming call; any exception from
                // routing is only printed and the call still proceeds.
                setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
            } catch (Exception e){
                e.printStackTrace();
            }
            long timestamp = System.currentTimeMillis();
            idleLine.call = new Call(false, timestamp, callerDisplayName, caller);


            Log.d("SIPEvent", "Will start IncomingCallIntent");
            // The three markers are exact, case-sensitive substring searches on the raw INVITE
            // text; any one of them makes the call answered at once without video, after the
            // auto-answer notice, instead of showing the incoming-call notice.
            Boolean answerAfter = sipMessage.indexOf("Call-Info: answer-after=0") != -1;
            Boolean pAutoAnswer = sipMessage.indexOf("P-Auto-answer: normal") != -1;
            boolean autoAnswerAsteriskUrakana = sipMessage.indexOf("X-Callbox-CTI: teams") != -1;

            PortSipService service = (PortSipService)m_service;
            //answerAfter is 0
            if (answerAfter) {
                service.notifyAutoAnswer(callerDisplayName);
                answer(idleLine.number, false);
            } else if (pAutoAnswer) {
                service.notifyAutoAnswer(callerDisplayName);
                answer(idleLine.number, false);
            } else if (autoAnswerAsteriskUrakana) {
                service.notifyAutoAnswer(callerDisplayName);
                answer(idleLine.number, false);
            } else  {
                service.notifyIncomingCall(callerDisplayName);
            }
        } else {
            m_portSipSdk.rejectCall(sessionId, 486);
        }
    }

    @Override
    public void onInviteTrying(long sessionId) {
        Log.d("SIPEvent", "onInviteTrying");

        CallLine line = m_callManager.getLineBySession(sessionId);
        if (line != null) {
            // The event carries the dialed name that call() stored in line.call.userName.
            CallEventBus.send(new OutgoingCallEvent(line.number, line.call.userName));
        }
    }

    @Override
    public void onInviteSessionProgress(long sessionId, String audioCodecs, String videoCodecs, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage) {
        Log.d("SIPEvent", "onInviteSessionProgress");
    }

    @Override
    public void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage) {
        Log.d("SIPEvent", "onInviteRinging");
    }

    @Override
    public void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage) {
        Log.d("SIPEvent", "onInviteAnswered");

        CallLine line = m_callManager.getLineBySession(sessionId);
        if (line != null) {
            line.audioExists = existsAudio;
            line.videoExists = existsVideo;

            // Replaces the display name on the call record with the callee's, once the far end has
            // answered.
            line.call.displayName = calleeDisplayName;
        }
    }

    @Override
    public void onInviteFailure(long sessionId, String reason, int statusCode, String sipMessage) {
        Log.d("SIPEvent", "onInviteFailure");

        CallLine line = m_callManager.getLineBySession(sessionId);
        if (line != null) {
            // The line is marked Failed rather than reset, so it keeps its session id and call
            // record.
            line.setState(CallLine.CallLineState.Failed);
            line.sessionId = sessionId;

            CallEventBus.send(new FailureCallEvent(line.number));
        }
    }

    @Override
    public void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage) {
        Log.d("SIPEvent", "onInviteUpdated");

        CallLine line = m_callManager.getLineBySession(sessionId);
        if (line != null) {
            // Any update marks the line Connected and refreshes only the video flag; the audio
            // flag keeps the value set when the call began or was answered.
            line.setState(CallLine.CallLineState.Connected);
            line.videoExists = existsVideo;

            CallEventBus.send(new UpdateCallEvent(line.number));
        }
    }

    @Override
    public void onInviteConnected(long sessionId) {
        Log.d("SIPEvent", "onInviteConnected");

        CallLine line = m_callManager.getLineBySession(sessionId);
        if (line != null) {
            line.setState(CallLine.CallLineState.Connected);
            line.sessionId = sessionId;

            CallEventBus.send(new ConnectedCallEvent(line.number));
        }
    }

    @Override
    public void onInviteBeginingForward(String s) {
        Log.d("SIPEvent", "onInviteBeginingForward");
    }

    @Override
    public void onInviteClosed(long sessionId) {
        Log.d("SIPEvent", "onInviteClosed");
        // The return-to-call control is hidden and the incoming notification stopped even when no
        // line matched the session; an exception from the activity lookup is only logged.
        CallLine line = m_callManager.getLineBySession(sessionId);
        if (line != null) {
            line.setState(CallLine.CallLineState.Closed);
            line.sessionId = sessionId;

            CallEventBus.send(new ClosedCallEvent(line.number));
        }
        try{
            AppApplication.getInstance().oMainActivity.setReturnToCallVisible(false);
        } catch (Exception e){
            Log.d("SIPEvent", "onInviteClosed AppApplication.getInstance().oMainActivity.setReturnToCallVisible(false);");
        }
        ((PortSipService)m_service).stopIncomingNotification();
    }

    @Override
    public void onDialogStateUpdated(String temp, String dialogState, String shareLineStatus, String debug) {
        Log.d("SIPEvent", "onDialogStateUpdated");

        String text = "The userName ";
        text += temp;
        text += " dialog state is updated: ";
        text += dialogState;
        text += ", dialog id: ";
        text += shareLineStatus;
        text += ", outgoing: ";
        text += debug;
    }

    @Override
    public void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {
        Log.d("SIPEvent", "onRemoteUnHold");
        CallLine line = m_callManager.getLineBySession(sessionId);
        if (line != null) {
            // Remote and Local are separate flags on holdState, so a remote unhold leaves a hold
            // placed from this side in force.
            line.holdState.clear(HoldState.Flags.Remote);

            CallEventBus.send(new RemoteHoldCallEvent(line.number, false));
        }
    }

    @Override
    public void onRemoteHold(long sessionId) {
        Log.d("SIPEvent", "onRemoteHold");
        CallLine line = m_callManager.getLineBySession(sessionId);
        if (line != null) {
            // Sets only the Remote flag; setHold compares against the Local flag, so local hold
            // requests still work while the far end holds.
            line.holdState.set(HoldState.Flags.Remote);

            CallEventBus.send(new RemoteHoldCallEvent(line.number, true));
        }
    }

    @Override
    public void onReceivedRefer(long sessionId, long l, String refereTo, String referSipMessage, String s2) {
        Log.d("SIPEvent", "onReceivedRefer");
    }

    @Override
    public void onReferAccepted(long sessionId) {
        Log.d("SIPEvent", "onReferAccepted");

        CallLine line = m_callManager.getLineBySession(sessionId);
        if (line != null) {
            // The line is marked Closed without any CallEventBus event, unlike onInviteClosed.
            line.setState(CallLine.CallLineState.Closed);
            line.sessionId = sessionId;
        }
    }

    @Override
    public void onReferRejected(long sessionId, String s, int i) {
        Log.d("SIPEvent", "onReferRejected");
    }

    @Override
    public void onTransferTrying(long sessionId) {
        Log.d("SIPEvent", "onTransferTrying");
    }

    @Override
    public void onTransferRinging(long sessionId) {
        Log.d("SIPEvent", "onTransferRinging");
    }

    @Override
    public void onACTVTransferSuccess(long sessionId) {
        Log.d("SIPEvent", "onACTVTransferSuccess");
        // After a successful transfer the original session is hung up from this side and its line
        // marked Closed.
        CallLine line = m_callManager.getLineBySession(sessionId);
        if (line != null) {
            line.setState(CallLine.CallLineState.Closed);
            line.sessionId = sessionId;
            m_portSipSdk.hangUp(sessionId);
        }
    }

    @Override
    public void onACTVTransferFailure(long sessionId, String s, int i) {
        Log.d("SIPEvent", "onACTVTransferFailure");
        m_callManager.getLineBySession(sessionId);
    }

    @Override
    public void onReceivedSignaling(long sessionId, String s) {
        Log.d("SIPEvent", "onReceivedSignaling");
    }

    @Override
    public void onSendingSignaling(long sessionId, String s) {
        Log.d("SIPEvent", "onSendingSignaling");
    }

    @Override
    public void onWaitingVoiceMessage(String s, int i, int i1, int i2, int i3) {
        Log.d("SIPEvent", "onWaitingVoiceMessage");
    }

    @Override
    public void onWaitingFaxMessage(String s, int i, int i1, int i2, int i3) {
        Log.d("SIPEvent", "onWaitingFaxMessage");
    }

    @Override
    public void onRecvDtmfTone(long sessionId, int tone) {
        Log.d("SIPEvent", "onRecvDtmfTone");
    }

    @Override
    public void onRecvOptions(String optionsMessage) {
        Log.d("SIPEvent", "onRecvOptions");

        // The options request is handed to the service; the message text itself is not used here.
        PortSipService service = (PortSipService)m_service;
        service.receiverOptions();
    }

    @Override
    public void onRecvInfo(String s) {
        Log.d("SIPEvent", "onRecvInfo: " + s);
    }

    @Override
    public void onRecvNotifyOfSubscription(long l, String s, byte[] bytes, int i) {
        Log.d("SIPEvent", "onRecvNotifyOfSubscription");
    }

    @Override
    public void onPresenceRecvSubscribe(long l, String s, String s1, String s2) {
        Log.d("SIPEvent", "onPresenceRecvSubscribe");
    }

    @Override
    public void onPresenceOnline(String s, String s1, String s2) {
        Log.d("SIPEvent", "onPresenceOnline");
    }

    @Override
    public void onPresenceOffline(String s, String s1) {
        Log.d("SIPEvent", "onPresenceOffline");
    }

    @Override
    public void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength) {
        Log.d("SIPEvent", "onRecvMessage");
    }

    @Override
    public void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength, String sipMessage) {
        Log.d("SIPEvent", "onRecvOutOfDialogMessage");
        // Only text/plain bodies are shown; new String(byte[]) decodes them with the platform
        // default charset. Other types are only logged.
        if ("text".equals(mimeType) && "plain".equals(subMimeType)) {
            Toast.makeText(m_service.getContext(), "you have a message from: " + from + "  " + new String(messageData), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSendMessageSuccess(long sessionId, long messageId) {
        Log.d("SIPEvent", "onSendMessageSuccess");
    }

    @Override
    public void onSendMessageFailure(long sessionId, long messageId, String reason, int code) {
        Log.d("SIPEvent", "onSendMessageFailure");
    }

    @Override
    public void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to) {
        Log.d("SIPEvent", "onSendOutOfDialogMessageSuccess");
    }

    @Override
    public void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code) {
        Log.d("SIPEvent", "onSendOutOfDialogMessageFailure");
    }

    @Override
    public void onSubscriptionFailure(long l, int i) {
        Log.d("SIPEvent", "onSubscriptionFailure");
    }

    @Override
    public void onSubscriptionTerminated(long l) {
        Log.d("SIPEvent", "onSubscriptionTerminated");
    }

    @Override
    public void onPlayAudioFileFinished(long sessionId, String s) {
        Log.d("SIPEvent", "onPlayAudioFileFinished");
    }

    @Override
    public void onPlayVideoFileFinished(long sessionId) {
        Log.d("SIPEvent", "onPlayVideoFileFinished");
    }

    @Override
    public void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] data, int length) {
        Log.d("SIPEvent", "onReceivedRTPPacket");
    }

    @Override
    public void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] msg, int msgLen) {
        Log.d("SIPEvent", "onSendingRTPPacket");
    }

    @Override
    public void onAudioRawCallback(long l, int i, byte[] bytes, int i1, int i2) {
        Log.d("SIPEvent", "onAudioRawCallback");
    }

    @Override
    public void onVideoRawCallback(long l, int i, int i1, int i2, byte[] bytes, int i3) {
        Log.d("SIPEvent", "onVideoRawCallback");
    }

    /**
     * Does the whole attempt synchronously under the engine lock: guard, SDK re-creation, settings
     * reads, setUser and registerServer. A 0 from registerServer only means the request was sent;
     * m_registerInProgress stays true until onRegisterSuccess or onRegisterFailure runs.
     */
    public void register() {
        synchronized (this) {
            if (!m_registered) {
                if (!m_registerInProgress) {
                    m_registerInProgress = true;

                } else {
                    return;
                }
            } else {
                return;
            }

            Context context = m_service.getContext();

            // Speaker and camera choices return to their defaults on every attempt, together with
            // the fresh call manager created below.
            m_speakerOn = false;
            m_frontCamera = true;

            //Detecting camera device
            initCamerasList(context);

            // The old call manager is deleted before a new one is created, so each attempt starts
            // from a fresh SDK state, and the listener is attached to the new one right after.
            m_portSipSdk.DeleteCallManager();
            m_portSipSdk.CreateCallManager(m_service.getContext());

            m_portSipSdk.setOnPortSIPEvent(this);

            //User Agent
            String versionName = "0.0.0";
            // If the package lookup throws, the version stays "0.0.0" and registration carries on.
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (Exception ex) {}
            // The user agent combines the app version with the device's
            // Settings.Secure.ANDROID_ID.
            String UA = "Callbox Softphone v." + versionName + "@android:" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            SettingsManager settingsManager = SettingsManager.getInstance(context);
            //Initialize the SDK, set the network configuration parameters in this function.
            int transport = getTransportType(settingsManager.get("transport"));
            //1. Get a random local port number
            Random rand = new Random();
            // nextInt(10000) yields 0 to 9999, so the local port lies between 5060 and 15059; for
            // example 1234 gives 6294.
            int localSipPort = rand.nextInt(10000) + 5060;
            //2. Set the path for storing the SDK log file.
            String logPath = context.getExternalFilesDir(null).getAbsolutePath();

            // The maximum number of lines comes from m_callManager, so the SDK's session count
            // matches the lines findFreeLine can hand out.
            int initResult = m_portSipSdk.initialize(transport, "0.0.0.0", localSipPort, 4,
                    logPath, m_callManager.getLinesCount(), UA,
                    0, 0, "" , "", false, null);


            String errorMessage = null;
            // Only an initialize result of 0 continues; any other value goes straight to the error
            // handling at the end with "initialize failed".
            if (initResult == 0) {
                // Key
                m_portSipSdk.setLicenseKey("YOUR_PORTSIP_LICENSE_KEY");

                // Runs after initCamerasList above and picks a front camera, since m_frontCamera
                // was just reset to true.
                setVideoDevice();

                int srtpType = getSrtpType(settingsManager.get("srtp"));
                m_portSipSdk.setSrtpPolicy(srtpType);

                configure();

                m_portSipSdk.enable3GppTags(false);

                String userName = settingsManager.get("user_name");
                String displayName = settingsManager.get("user_display_name");
                String authName = settingsManager.get("user_authorization_name", userName); // If this item is not set, the authorization name uses the UserName
                String userPassword = settingsManager.get("user_password");
                String userDomain = settingsManager.get("user_domain", "");
                String SIPServer = settingsManager.get("sip_server");
                String SIPServer2 = settingsManager.get("sip_server2");
                // Spaces and newlines are stripped from both server values; a missing or empty
                // sip_server2 falls back to sip_server, so the failover flow then registers
                // against the same server.
                if(SIPServer != null)SIPServer = SIPServer.replace(" ", "").replace("\n", "");
                //Failover server
                if(SIPServer2 != null)SIPServer2 = SIPServer2.replace(" ", "").replace("\n", "");
                else SIPServer2 = SIPServer;
                if("".equals(SIPServer2))SIPServer2=SIPServer;

                int SIPServerPort = settingsManager.get("sip_port", AppDefines.DEFAULT_SIP_PORT);
                String stunServer = settingsManager.get("stun_server", "");
                int STUNServerPort = settingsManager.get("stun_port", 3478);

                // When one of these values is empty, the in-progress flag is cleared so a later
                // register() can run again, and a failure event asks for the missing value.
                if ("".equals(userName)) {
                    m_registerInProgress = false;
                    CallEventBus.send(new RegisterCallEvent(false, "Por favor informe o ramal."));
                    return;
                } else if ("".equals(userPassword)){
                    m_registerInProgress = false;
                    CallEventBus.send(new RegisterCallEvent(false, "Por favor informe a senha."));
                    return;
                } else if ("".equals(SIPServer)){
                    m_registerInProgress = false;
                    CallEventBus.send(new RegisterCallEvent(false, "Por favor informe o endere\u00e7o do CallBox."));
                    return;
                }
                else {


                    // Set account credentials
                    int result;
                    //Normal Flow
                    if(!useFailoverServer)result = m_portSipSdk.setUser(userName, displayName, authName, userPassword, userDomain, SIPServer, SIPServerPort, stunServer, STUNServerPort, null, 5060);
                        //Failover Flow
                    else result = m_portSipSdk.setUser(userName, displayName, authName, userPassword, userDomain, SIPServer2, SIPServerPort, stunServer, STUNServerPort, null, 5060);
                    // registerServer is only tried when setUser returned 0; each failing step
                    // names itself in errorMessage.
                    if (result == 0) {
                        String instanceId = SettingsManager.getInstance(context).get("sip_sdk_instance_id");

                        // Instance ID identifies this device when several clients register with the same account
                        m_portSipSdk.setInstanceId(instanceId);

                        // Register with a 90 second refresh interval
                        result = m_portSipSdk.registerServer(90,0);
                        if (result != 0) {
                            errorMessage = "registerServer failed";
                        }
                    } else {
                        errorMessage = "setUser failed";
                    }
                }
            } else {
                errorMessage = "initialize failed";
            }

            // Any failed step clears the queued calls and all lines and ends the attempt, so
            // queued dials are dropped rather than retried.
            if (!TextUtils.isEmpty(errorMessage)) {
                synchronized (this) {
                    m_callRequestsQueue.clear();
                    m_callManager.reset();

                    m_registerInProgress = false;
                }

                CallEventBus.send(new RegisterCallEvent(false, errorMessage));
            }
        }
    }

    /**
     * "None" and any missing or unknown value give 0, "Force" gives 1 and "Prefer" gives 2; the
     * numbers do not follow the order of the setting names, so a new value needs its own mapping.
     */
    private int getSrtpType(String srtp) {
        if (srtp == null) {
            return 0;
        }

        switch (srtp) {
            case "None":
                return 0;

            case "Prefer":
                return 2;

            case "Force":
                return 1;

            default:
                return 0;
        }
    }

    /**
     * A missing or unknown value gives 0, the same as "UDP".
     */
    private int getTransportType(String value) {
        if (value == null) {
            return 0;
        }
        switch (value) {
            case "UDP":
                return 0;

            case "TLS":
                return 1;

            case "TCP":
                return 2;

            case "PERS":
                return 3;

            default:
                return 0;
        }
    }

    /**
     * Does nothing unless registered, including while a registration is only in progress; the
     * in-progress flag is not changed here.
     */
    public synchronized void unregister() {
        if (m_registered) {
            m_portSipSdk.removeUser();
            m_portSipSdk.unRegisterServer();
            m_portSipSdk.DeleteCallManager();
            m_registered = false;

            SettingsManager settingsManager = SettingsManager.getInstance(m_service.getContext());
            settingsManager.set("sip_service_on", false);

            m_service.stop();

            CallEventBus.send(new UnregisterCallEvent(true));
        }
    }

    /**
     * Called from register() after setSrtpPolicy; it reads settings every time, so changes take
     * effect at the next registration attempt.
     */
    void configure() {
        SettingsManager settingsManager = SettingsManager.getInstance(m_service.getContext());

        // Audio codecs, by payload type
        m_portSipSdk.clearAudioCodec();
        m_portSipSdk.addAudioCodec(9);
        m_portSipSdk.addAudioCodec(8);
        m_portSipSdk.addAudioCodec(0);
        m_portSipSdk.addAudioCodec(18);
        m_portSipSdk.addAudioCodec(3);
        m_portSipSdk.addAudioCodec(97);
        m_portSipSdk.addAudioCodec(98);
        m_portSipSdk.addAudioCodec(99);
        m_portSipSdk.addAudioCodec(100);
        m_portSipSdk.addAudioCodec(102);
        m_portSipSdk.addAudioCodec(103);
        m_portSipSdk.addAudioCodec(104);
        m_portSipSdk.addAudioCodec(105);

        // Video codecs, by payload type
        m_portSipSdk.clearVideoCodec();
        m_portSipSdk.addVideoCodec(125);
        m_portSipSdk.addVideoCodec(120);
        m_portSipSdk.addVideoCodec(122);

        // When never set, AEC, AGC, CNG and VAD default to on and ANS to off.
        m_portSipSdk.enableAEC(settingsManager.get("audio_feature_AEC", true));
        m_portSipSdk.enableAGC(settingsManager.get("audio_feature_AGC", true));
        m_portSipSdk.enableCNG(settingsManager.get("audio_feature_CNG", true));
        m_portSipSdk.enableVAD(settingsManager.get("audio_feature_VAD", true));
        m_portSipSdk.enableANS(settingsManager.get("audio_feature_ANS", false));

        boolean isCallForwardEnabled = settingsManager.get("forward_enable", false);
        boolean isForwardBusyOnlyEnabled = settingsManager.get("forward_busy_only", false);
        String forwardTo = settingsManager.get("forward_to", null);
        // Forwarding needs both the switch and a non-empty target; otherwise it is disabled
        // explicitly, which also turns off forwarding left from an earlier configure.
        if (isCallForwardEnabled && !TextUtils.isEmpty(forwardTo)) {
            m_portSipSdk.enableCallForward(isForwardBusyOnlyEnabled, forwardTo);
        } else {
            m_portSipSdk.disableCallForward();
        }

        boolean isPrackEnabled = settingsManager.get("prack_enable", false);
        m_portSipSdk.enableReliableProvisional(isPrackEnabled);

        //video quality
        String videoResolution = settingsManager.get("video_resolution", "CIF");
        int width;
        int height;
        // An unknown name falls back to CIF, 352x288, the same size as the default setting.
        switch (videoResolution) {
            case "QCIF":
                width = 176;
                height = 144;
                break;

            case "CIF":
                width = 352;
                height = 288;
                break;

            case "VGA":
                width = 640;
                height = 480;
                break;

            case "720P":
                width = 1280;
                height = 720;
                break;

            case "1080P":
                width = 1920;
                height = 1080;
                break;

            default:
                width = 352;
                height = 288;
        }

        m_portSipSdk.setVideoResolution(width, height);
    }

    /**
     * Returns 0 without an SDK call when the line already has the requested state. line.muted
     * changes only on a 0 result, so it keeps matching what the SDK applied; muted goes in the
     * second and fourth flag positions and false in the first and third.
     */
    public int mute(int lineNumber, boolean muted) {
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        if (line != null) {
            int result = 0;

            if (line.muted != muted) {
                result = m_portSipSdk.muteSession(line.sessionId, false, muted, false, muted);
                if (result == 0) {
                    line.muted = muted;
                }
            }

            return result;
        }

        return ERROR_INVALID_LINE;
    }

    public boolean isSpeakerOn() {
        return m_speakerOn;
    }

    /**
     * Calls the SDK directly, not this class's setAudioDevice, so the Android AudioManager mode
     * and speakerphone flag are left as they are. A request for the current state returns 0;
     * m_speakerOn changes only on success.
     */
    public int turnSpeaker(boolean isOn) {
        int result = 0;

        if (m_speakerOn != isOn) {
            if (isOn) {
                result = m_portSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
            } else {
                result = m_portSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
            }

            if (result == 0) {
                m_speakerOn = isOn;
            }
        }

        return result;
    }

    /**
     * Puts the AudioManager in MODE_IN_COMMUNICATION before routing, then sets Bluetooth SCO and
     * speakerphone to match the target; other device values only change the mode. Returns the SDK
     * result, or 2 when anything in the block throws.
     */
    public int setAudioDevice(PortSipEnumDefine.AudioDevice audioDevice) {
       try {
           AudioManager audioManager = (AudioManager) AppApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
           //MODE_RINGTONE==1| MODE_IN_CALL==2| MODE_IN_COMMUNICATION==3| MODE_NORMAL==0
           audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

           if (audioDevice == PortSipEnumDefine.AudioDevice.EARPIECE) {
               m_portSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
               audioManager.setBluetoothScoOn(false);
               audioManager.setSpeakerphoneOn(false);
           } else if (audioDevice == PortSipEnumDefine.AudioDevice.BLUETOOTH) {
               audioManager.setBluetoothScoOn(true);
               audioManager.setSpeakerphoneOn(false);
           } else if (audioDevice == PortSipEnumDefine.AudioDevice.SPEAKER_PHONE) {
               audioManager.setBluetoothScoOn(false);
               audioManager.setSpeakerphoneOn(true);
           }
           return m_portSipSdk.setAudioDevice(audioDevice);
       }catch(Exception e){
           e.printStackTrace();
           return 2;
       }

    }

    public AudioDeviceInfo[] getAudioDevices() {
        AudioManager mAudioManager = (AudioManager) AppApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] audioDevices = new AudioDeviceInfo[]{};
        // AudioManager.getDevices exists from API 23, so older devices get the empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        }
        return audioDevices;
    }
    /**
     * True only when an output device of TYPE_BLUETOOTH_SCO is present; below API 23 the result is
     * always false.
     */
    public boolean isBluetoothConnected(){
        boolean isConnected = false;
        AudioManager audioManager = (AudioManager) AppApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int i=0; i < devices.length; i++) {
               if(devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO){
                   isConnected = true;
                   break;
               }
            }
        }
        return isConnected;
    }

    /**
     * Acts only when the Local hold flag differs from onHold, so a repeated request returns 0. The
     * flag follows the SDK result; a failure is logged through PortSipErrorDecoder and its code
     * returned.
     */
    public int setHold(int lineNumber, boolean onHold){
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        if (line != null) {
            int result = 0;
            if (line.holdState.is(HoldState.Flags.Local) != onHold) {
                if (onHold) {
                    result = m_portSipSdk.hold(line.sessionId);
                } else {
                    result = unHold(line.sessionId);
                }
                if (result == 0) {
                    if (onHold) {
                        line.holdState.set(HoldState.Flags.Local);
                    } else {
                        line.holdState.clear(HoldState.Flags.Local);
                    }
                } else {
                    PortSipErrorDecoder.log(TAG, (onHold ? "hold" : "unHold"), result);
                }
            }

            return result;
        }

        return ERROR_INVALID_LINE;
    }

    /**
     * setVolume(0) returns the earlier level, which is restored once unhold and the call updates
     * are done; the calling thread blocks for up to 600 ms in the retry loop.
     */
    private int unHold(long sessionId) {
        int result = 0;

        PortSipService portSipService = ((PortSipService)m_service);
        int volume = portSipService.setVolume(0);

        result = m_portSipSdk.unHold(sessionId);

        int updateResult = m_portSipSdk.updateCall(sessionId, true, false);
        Log.d(TAG, "setHold: " + updateResult);

        // Retry the update up to three times; the reported result stays unHold's
        int counter = 0;
        // Trace: the first updateCall fails, then each pass waits 200 ms and retries; the third
        // retry sets counter to 3 and ends the loop, so at most four updateCall attempts run. An
        // interrupted sleep skips counter++, so that pass is not counted.
        while (updateResult != 0) {
            try {
                Thread.sleep(200);

                updateResult = m_portSipSdk.updateCall(sessionId, true, false);

                counter++;
                if (counter == 3) {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        portSipService.setVolume(volume);

        Log.d(TAG, "setHold: " + result);
        return result;
    }

    public int getCamerasNumber() {
        return m_cameras.size();
    }

    public int getCamerasFacingNumber() {
        return m_cameraFacingNumber;
    }

    /**
     * Local preview is turned off while the device changes and then back on. m_frontCamera flips
     * even when no camera has the new facing, and the selected device then stays as it was.
     */
    public void switchCamera() {
        m_portSipSdk.displayLocalVideo(false);

        m_frontCamera = !m_frontCamera;
        setVideoDevice();

        m_portSipSdk.displayLocalVideo(true);
    }

    /**
     * Every camera whose facing matches is applied in turn, so with two front cameras the one at
     * the higher index ends up selected; with no match nothing is changed.
     */
    private void setVideoDevice() {
        int facingId = m_frontCamera ? 1 : 0;
        for (int i = 0; i < m_cameras.size(); ++i) {
            if (m_cameras.valueAt(i) == facingId) {
                m_portSipSdk.setVideoDeviceId(m_cameras.keyAt(i));
            }
        }
    }

    /**
     * Without camera permission it returns early and keeps the previous list and facing count.
     * From API 21 the list comes from Camera2Utils, before that from CameraUtils.
     */
    private void initCamerasList(Context context) {
        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.CAMERA)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_cameras = Camera2Utils.getCameraList(m_service.getContext());
        } else {
            m_cameras = CameraUtils.getCameraList(m_service.getContext());
        }


        m_cameraFacingNumber = 0;

        // Count distinct camera facings
        List<Integer> unique = new ArrayList<>();
        for (int i = 0; i < m_cameras.size(); ++i) {
            int facingId = m_cameras.valueAt(i);

            int j = 0;
            for (; j < unique.size() && facingId != unique.get(j); ++j);

            if (j >= unique.size()) {
                unique.add(facingId);
                ++m_cameraFacingNumber;
            }
        }
    }

    public CallManager getCallManager() {
        return m_callManager;
    }

    /**
     * Checks run in order: a free line, a non-empty audio codec list, a session id above 0; each
     * failure shows a toast and leaves the line untouched. The line is filled only after the SDK
     * returns the session id, so later callbacks can find it by that id.
     */
    private void call(CallRequestData data) {
        CallLine newLine = m_callManager.findFreeLine();

        if (newLine == null) {
            Toast.makeText(m_service.getContext(), R.string.error_all_lines_busy, Toast.LENGTH_LONG).show();
            return;
        }

        if (m_portSipSdk.isAudioCodecEmpty()) {
            Toast.makeText(m_service.getContext(), R.string.error_empty_audio_codec, Toast.LENGTH_LONG).show();
            return;
        }

        long sessionId = m_portSipSdk.call(data.userName, true, false);
        if (sessionId <= 0) {
            Toast.makeText(m_service.getContext(), R.string.error_call, Toast.LENGTH_LONG).show();
            return;
        }

        newLine.sessionId = sessionId;
        newLine.setState(CallLine.CallLineState.Requested);
        newLine.holdState.reset();
        newLine.videoExists = data.sendVideo;

        long timestamp = System.currentTimeMillis();
        newLine.call = new Call(true, timestamp, data.userName, null);
    }

    /**
     * The line goes to Idle whatever the SDK returns; an unknown line number is ignored.
     */
    public void hangUp(int lineNumber) {
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        if (line != null) {
            m_portSipSdk.hangUp(line.sessionId);
            line.setState(CallLine.CallLineState.Idle);
        }
    }

    /**
     * The incoming flag is cleared even when answerCall fails; the result is only logged.
     */
    public void answer(int lineNumber, boolean sendVideo) {
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        if (line != null) {
            int result = m_portSipSdk.answerCall(line.sessionId, sendVideo);
            line.setIsIncoming(false);
            Log.d(TAG, "answer: " + String.valueOf(result));
        }
    }

    /**
     * Only lines still marked incoming can be rejected, so an answered or outgoing line is left
     * alone; the line is reset after the 486 reply whatever its result.
     */
    public void reject(int lineNumber) {
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        if (line != null && line.isIncoming()) {
            int result = m_portSipSdk.rejectCall(line.sessionId, 486);
            line.reset();
            Log.d(TAG, "reject: " + String.valueOf(result));
        }
    }

    /**
     * Binds the renderer to the line's session; an unknown line gives ERROR_INVALID_LINE and no
     * SDK call.
     */
    public int setRemoteVideoWindow(int lineNumber, PortSIPVideoRenderer videoRenderer) {
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        if (line != null) {
            return m_portSipSdk.setRemoteVideoWindow(line.sessionId, videoRenderer);
        }

        return ERROR_INVALID_LINE;
    }

    public void setLocalVideoWindow(PortSIPVideoRenderer videoRenderer) {
        m_portSipSdk.setLocalVideoWindow(videoRenderer);
    }

    public void displayLocalVideo(boolean showVideo) {
        m_portSipSdk.displayLocalVideo(showVideo);
    }

    public int sendVideo(int lineNumber, boolean sendState) {
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        if (line != null) {
            return m_portSipSdk.sendVideo(line.sessionId, sendState);
        }

        return ERROR_INVALID_LINE;
    }

    public boolean createConference(boolean videoConference) {
        int result = videoConference ? 0 : m_portSipSdk.createAudioConference();
        Log.d(TAG, "createConference: " + String.valueOf(result));

        return result == 0;
    }

    public void destroyConference() {
        m_portSipSdk.destroyConference();
    }

    /**
     * Joins the line's session to the current conference; an unknown line gives
     * ERROR_INVALID_LINE.
     */
    public int joinConference(int lineNumber) {
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        if (line != null) {
            return m_portSipSdk.joinToConference(line.sessionId);
        }

        return ERROR_INVALID_LINE;
    }

    public void leaveConference(int lineNumber) {
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        if (line != null) {
            int result =  m_portSipSdk.removeFromConference(line.sessionId);
            Log.d(TAG, "leaveConference: " + String.valueOf(result));
        }
    }

    /**
     * Sends on the line's session; an unknown line gives ERROR_INVALID_LINE and sends nothing.
     */
    public int sendDtmf(int lineNumber, int dtmfIndex) {
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        if (line != null) {
            return m_portSipSdk.sendDtmf(line.sessionId, 0, dtmfIndex, 160, true);
        }

        return ERROR_INVALID_LINE;
    }

    public int outOfDialogRefer(int lineNumber, String transferToUrl, String localName, String localAddress) {
        CallLine line = m_callManager.getLineByNumber(lineNumber);
        // Sends a REFER on the line's session to transferToUrl, or returns ERROR_INVALID_LINE when
        // the line is unknown.
        return line != null ? m_portSipSdk.refer(line.sessionId, transferToUrl) : ERROR_INVALID_LINE;
    }

    /**
     * On IllegalStateException from the service path the request goes to the job service, but only
     * on API 23 and above; below that, and for any other exception, the request is logged and
     * dropped.
     */
    public static void request(Context context, PortSipRequestData requestData){
        try {
            Log.d("Call Request","Vai fazer call request no PortSipEngine");
            PortSipService.request(context, requestData);
            Log.d("Call Request","Vai fazer call request no PortSipEngine");
        }catch (IllegalStateException e){
            Log.d("Call Request","Erro de IllegalStateException");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PortSipJobService.request(context, requestData);
            }
        }catch (Exception e){
            Log.d("Call Request","Erro no PortSipEngine:"+e.getMessage());
        }
    }
    /**
     * Same fallback as request() but without the API check; exceptions other than
     * IllegalStateException reach the caller.
     */
    public void makeRequest(Context context, PortSipRequestData requestData){
        try {
            PortSipService.request(context, requestData);
        }catch (IllegalStateException e){
            PortSipJobService.request(context, requestData);
        }
    }

    /**
     * Add SIP message Header.
     * <p>
     * This should be called before an INVITE, REFER, BYE, INFO and SUBSCRIBE request sent.
     *
     * @param sessionId   The session ID of the call.
     *
     * @param methodName  The method of SIP message.can be "INVITE" or "REFER" or "BYE" or "INFO" or "SUBSCRIBE"
     *
     * @param msgType     The type of the message. Can be one of the following values:
     *
     *                    0:add to the INVITE request.
     *
     *                    1:add to the 200(INVITE) response message.
     *
     *                    2:add to the BYE request.
     *
     *                    4:add to the REFER request.
     *
     *                    6:add to the Notify message.
     *
     *                    8: add to the INFO message.
     *
     *                    10: add to the SUBSCRIBE message.
     *
     * @param headerName  Name of header.
     * @param headerValue Value of header.
     */
    public void addSipMessageHeader(int sessionId, String methodName, int msgType, String headerName, String headerValue) {
        // The int session id widens to the SDK's long parameter; session ids elsewhere in this
        // class are long.
        m_portSipSdk.addSipMessageHeader(sessionId, methodName, msgType, headerName, headerValue);
    }
}
