/*
 * Runs as an Android foreground service that creates the PortSipEngine, makes it reachable through
 * AppApplication and ServiceBinder, and turns start intents into engine work. Each logged-in start
 * first checks the intent's action (push message, new push token, registration refresh, finish)
 * and then passes the intent's PortSipRequestData, possibly null, to the engine's processRequest.
 * A push token comes from Firebase at creation or from an ACTION_PUSH_TOKEN intent.
 * refreshPushToken sends it to the push server and then refreshes registration. Each
 * refreshRegistration restarts a 180-second CountDownTimer whose finish calls refreshRegistration
 * again, so registration is refreshed at least every three minutes until onDestroy stops the
 * timer.
 */
package com.zenvono.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvono.AppApplication;
import com.zenvono.R;
import com.zenvono.activity.MainActivity;
import com.zenvono.manager.RingManager;
import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.PortSipRequestData;
import com.zenvono.sip.data.UnregisterRequestData;
import com.zenvono.utils.SharedPreferencesUtil;

import java.net.URL;

import org.json.JSONObject;

public class PortSipService extends Service implements PortSipEngine.IPortSipService{

    private static final String TAG = "PortSipService";

    /**
     * Key under which request() stores a Parcelable PortSipRequestData and onStartCommand reads it
     * back.
     */
    public static final String INTENT_REQUEST_DATA = "request_data";
    /**
     * Actions matched in onStartCommand: ACTION_PUSH_MESSAGE and REFRESH_REGISTRATION both lead to
     * refreshRegistration, ACTION_PUSH_TOKEN carries the token under EXTRA_PUSHTOKEN, and
     * ACTION_FINISH logs out and stops the service.
     */
    public static final String ACTION_PUSH_MESSAGE = "l5android.PushMessageIncoming";
    public static final String ACTION_PUSH_TOKEN = "l5android.PushToken";
    public static final String EXTRA_PUSHTOKEN = "token";
    public static final String REFRESH_REGISTRATION = "l5android.RefreshRegistration";
    public static final String ACTION_FINISH = "l5android.ACTION_FINISH";

    /**
     * Id passed to startForeground for the persistent service notification.
     */
    private static final int NOTIFICATION_ID = 101;

    private PortSipEngine m_engine;
    /**
     * Filled from resources in onCreate before showServiceNotification reads it.
     */
    private String m_notifyMsg = "";
    private final NotificationService notificationService;
    
    SentryService sentryService = new SentryService();
    /**
     * The scheduled registration-refresh timer, or null when none is running; replaced by
     * startTimer and cleared by stopTimer.
     */
    CountDownTimer waitTimer;

    /**
     * Partial wake lock created lazily by keepCpuRun and released in onDestroy.
     */
    private PowerManager.WakeLock m_wakeLock;
    public PortSipService() {
        super();
        notificationService = new NotificationService();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate() PortSipService");
        SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil();
        boolean isLogged = preferencesUtil.loadPreferences(this);
        // The message must be loaded before showServiceNotification below builds the notification
        // from it.
        m_notifyMsg = getString(R.string.notification_foreground_mode);
        m_engine = new PortSipEngine(this);
        // Stored globally so code without a binding reaches the same engine that ServiceBinder
        // hands out.
        AppApplication.getInstance().mEngine = m_engine;
        // Foreground state is entered on every creation because request() and
        // startServiceCompatibility use startForegroundService on Android 8.0+, which requires the
        // service to call startForeground soon after it starts.
        showServiceNotification();
        if(isLogged){
            try {
                // Only a logged-in user's token is fetched; the listener runs later, and a failed
                // task leaves pushToken unchanged so nothing is sent.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            pushToken = task.getResult();
                            refreshPushToken();
                        });
            }catch (IllegalStateException e){
                Log.d(TAG, e.toString());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same ServiceBinder instance.
        return m_binder;
    }

    @Override
    public void onDestroy() {
        m_engine.destroy();

        if (m_wakeLock != null) {
            m_wakeLock.release();
        }

        // Cancelling the timer keeps a pending onFinish from refreshing registration on the
        // destroyed engine.
        stopTimer();

        super.onDestroy();
    }

    /**
     * Latest push token; null until Firebase or an ACTION_PUSH_TOKEN intent supplies one.
     */
    private String pushToken;

    /**
     * Registers this device with the push server and then refreshes SIP registration; a null or
     * empty token returns before doing either.
     */
    private void refreshPushToken(){
        if(TextUtils.isEmpty(pushToken)){
            return;
        }
        try{
            // The device id, the user_name setting, the trimmed sip_server setting and the token
            // all become query parameters of the request URL.
            String push_device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            SettingsManager mSettingsManager = SettingsManager.getInstance(this);
            String ramal = mSettingsManager.get("user_name");
            String callbox = mSettingsManager.get("sip_server");

            String baseUrl = "https://push.pbx-service.example/android/registra_ramal?request_token=YOUR_REQUEST_TOKEN&push_device_id="+push_device_id;
            baseUrl += "&push_callbox=" + callbox.trim() + "&push_ramal=" + ramal + "&push_os=android&push_token=" + pushToken;

            URL url = new URL(baseUrl);
            postRequest(url);
        }catch (Exception e){
            e.printStackTrace();
        }
        refreshRegistration();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand() PortSipService");
        SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil();
        boolean isLogged = preferencesUtil.loadPreferences(this);
        // Before login the service stays sticky but ignores the intent, so no request reaches the
        // engine.
        if(!isLogged) {
            return START_STICKY;
        }
        Log.i(TAG, "register " + m_engine.isRegistered());
        // Stays null when the intent is null, as after a sticky restart, or carries no request
        // data; processRequest still receives it.
        PortSipRequestData request = null;

        if (intent != null) {
            request = intent.getParcelableExtra(INTENT_REQUEST_DATA);
            Log.i(TAG, "Actions"+ intent.getAction());
            // Push message
            String strAction = intent.getAction();
            // The action checks are separate if blocks, but the action strings differ, so at most
            // one matches per intent.
            if (ACTION_PUSH_MESSAGE.equals(strAction)) {
                refreshRegistration();
            }

            // Push token
            if(ACTION_PUSH_TOKEN.equals(intent.getAction())){
                sentryService.SentryLog(TAG + " " + intent.getAction());
                pushToken = intent.getStringExtra(EXTRA_PUSHTOKEN);
                // refreshPushToken already refreshes registration; after it, the engine's
                // registered flag is cleared and unregister then register run in that order.
                refreshPushToken();
                m_engine.m_registered = false;
                m_engine.unregister();
                m_engine.register();
            }

            if(REFRESH_REGISTRATION.equals(intent.getAction())){
                refreshRegistration();
            }

            if (ACTION_FINISH.equals(intent.getAction())) {
                preferencesUtil.savePreferences(getApplicationContext(), false);

                // The same unregister request is both sent through PortSipEngine.request and kept
                // in request, so processRequest below also receives it.
                request = new UnregisterRequestData();
                PortSipEngine.request(getBaseContext(), request);

                // Remove a notificação de primeiro plano
                stopForeground(true);

                // stopSelf does not interrupt this method, so processRequest below still runs; the
                // service is destroyed only after this returns and no client remains bound.
                stop();
            }
        }
        // Every logged-in start ends here, whatever the action was.
        m_engine.processRequest(request);

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so its request is processed again.
        return START_REDELIVER_INTENT;
    }

    /**
     * The timer restarts first, so the next automatic refresh is 180 s from now; e.g. a push 60 s
     * into a cycle moves the next timed refresh from 180 s to 240 s.
     */
    private void refreshRegistration(){
        restartTimer();
        m_engine.refreshRegistration();
    }

    /**
     * Opens MainActivity at the given tab; FLAG_ACTIVITY_NEW_TASK is required when an activity is
     * started from a service context, and any failure is only printed.
     */
    public void setTab(int tab) {
        try {
            Intent startIntent = MainActivity.getStartIntent(this,tab,null);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Sets both the voice-call and music streams to vol, with no UI flags, and returns the
     * voice-call volume from before; e.g. with the voice stream at 5, setVolume(3) returns 5,
     * which a caller can pass back later to restore it.
     */
    public int setVolume(int vol) {
        int retVol = 0;
        AudioManager audioManager;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        retVol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        return retVol;
    }

    @Override
    public void init() {
        keepCpuRun(true);
    }

    /**
     * Posts the foreground notification with m_notifyMsg under NOTIFICATION_ID.
     */
    private void showServiceNotification() {
        startForeground(NOTIFICATION_ID, notificationService.createNotification(m_notifyMsg, this));
    }

    @Override
    public void stop() {
        stopSelf();
    }

    /**
     * The lock is created once, tagged with the class name and made non-reference-counted, so one
     * release undoes any number of acquires; the isHeld checks keep acquire and release from
     * repeating, and acquire has no timeout, so the CPU stays on until released.
     */
    public void keepCpuRun(boolean keep) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (keep) {
            if (null == m_wakeLock) {
                m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
                if (null != m_wakeLock) {
                    m_wakeLock.setReferenceCounted(false);
                }
            }

            if (null != m_wakeLock) {
                synchronized (m_wakeLock) {
                    if (!m_wakeLock.isHeld())
                        m_wakeLock.acquire();
                }
            }
        } else {
            if (null != m_wakeLock) {
                synchronized (m_wakeLock) {
                    if (m_wakeLock.isHeld())
                        m_wakeLock.release();
                }
            }
        }
    }

    /**
     * Sends data to the service as a Parcelable extra; on Android 8.0+ startForegroundService is
     * needed to start a service from the background, and the startForeground call in onCreate
     * satisfies it.
     */
    public static void request(Context context, PortSipRequestData data) {
        Intent intent = new Intent(context, PortSipService.class);
        intent.putExtra(INTENT_REQUEST_DATA, data);

        // Foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Starts the ringtone and posts the incoming-call notification; stopIncomingNotification
     * undoes both.
     */
    public void notifyIncomingCall(String remoteNumber) {
        RingManager.getInstance(this).startIncomingRing(this);
        notificationService.notifyIncomingCall(remoteNumber, this);
    }

    public void notifyAutoAnswer(String remoteNumber) {
        notificationService.notifyAutoAnswer(remoteNumber, this);
    }

    public void stopIncomingNotification() {
        RingManager.getInstance(this).stopIncomingRing();
        notificationService.stopIncomingNotification(this);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; conn then receives a
     * ServiceBinder.
     */
    public static void bind(Context context, ServiceConnection conn) {
        Log.d(TAG, "bind");
        Intent intent = new Intent(context, PortSipService.class);
        context.bindService(intent, conn, BIND_AUTO_CREATE);
    }

    public static void unbind(Context context, ServiceConnection conn) {
        Log.d(TAG, "unbind");
        context.unbindService(conn);
    }

    private final IBinder m_binder = new ServiceBinder();


    /**
     * Binder for local clients; getEngine returns the same engine that onCreate stored in
     * AppApplication.mEngine.
     */
    public class ServiceBinder extends Binder {

        public PortSipEngine getEngine() {
            return m_engine;
        }
    }

    /**
     * Lets the engine use the service as its Context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    public void receiverOptions() {
        Log.d(TAG, "receiverOptions");
    }

    /**
     * Cancelling before starting keeps at most one timer scheduled.
     */
    public void restartTimer(){
        stopTimer();
        startTimer();
    }

    public void startTimer(){
        Log.d(TAG, "Start timer");
        // The tick interval equals the 180 000 ms duration, so the timer serves only to call
        // onFinish three minutes later; onFinish calls refreshRegistration, which restarts this
        // timer and repeats the cycle.
        waitTimer = new CountDownTimer(180000, 180000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("Timer", "onTick");
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "Finish timer");
                refreshRegistration();
            }
        };
        waitTimer.start();
    }

    public void stopTimer(){
        // Nulling the field makes repeated calls do nothing.
        if (waitTimer != null) {
            Log.d(TAG, "Stop timer");
            waitTimer.cancel();
            waitTimer = null;
        }
    }

    /**
     * Same version split as request(), for intents the caller builds with its own action and
     * extras.
     */
    public static void startServiceCompatibility(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void postRequest(URL url) {
        // A new RequestQueue is built per call and stopped once its request is done.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        // All data travels in the URL query and the POST has no body; the response is parsed as
        // JSON only to log it, parse failures are printed and network errors are logged.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Display response
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Log.i(TAG,jsonObject.toString());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, error -> Log.i(TAG,error.toString()));
        queue.add(stringRequest);
    }

}
