package com.zenvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.service.PortSipService;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.data.RegisterRequestData;
import com.zenvono.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the app's process-wide singletons start anew for each test, and Android's part
 * in starting and binding PortSipService is played here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected ServiceController<PortSipService> serviceController;
    protected SipPeer peer;

    private static final String HTTPS = "zenvono.https.requests";

    static {
        // One stand-in per JVM answers every https request with 200 "{}", so no test reaches the
        // network. URL takes one factory per JVM while each Robolectric sandbox loads this class
        // anew, so the flag and the record live in the (JVM-wide) system properties.
        synchronized (System.getProperties()) {
            // Only the first load in the JVM installs the factory. URL throws an Error when a
            // factory is set a second time.
            if (System.getProperty(HTTPS) == null) {
                System.setProperty(HTTPS, "");
                // Returning null leaves every other protocol to the default handlers.
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) {
                        return new HttpURLConnection(url) {
                            @Override public void connect() { connected = true; }
                            @Override public void disconnect() {}
                            @Override public boolean usingProxy() { return false; }
                            @Override public InputStream getInputStream() { return new ByteArrayInputStream("{}".getBytes()); }
                            // A request is recorded only when its response code is read.
                            @Override public int getResponseCode() {
                                synchronized (System.getProperties()) {
                                    // Appended under the lock, so that two requests recorded at
                                    // once both stay in the list.
                                    System.setProperty(HTTPS, System.getProperty(HTTPS) + method + " " + url + "\n");
                                }
                                return 200;
                            }
                        };
                    }
                });
            }
        }
    }

    /** The https requests made so far in this JVM, each as "METHOD url". */
    protected static List<String> httpsRequests() {
        // With no request yet, "".split gives one empty string. After two requests the trailing
        // newline is dropped, leaving two entries.
        return Arrays.asList(System.getProperty(HTTPS, "").split("\n"));
    }

    @Before
    public void resetSingletons() throws Exception {
        app = AppApplication.getInstance();
        // The singletons are cleared by reflection so each test builds them anew. The field names
        // must match those classes.
        setStatic(SettingsManager.class, "m_instance", null);
        setStatic(com.zenvono.manager.RingManager.class, "m_instance", null);
        // Robolectric opens no media it is not told about; the default ringtone would be null
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stopServiceAndPeer() {
        // Only a service this test created is destroyed.
        if (serviceController != null) {
            serviceController.destroy();
        }
        if (peer != null) {
            peer.stop();
        }
    }

    /**
     * Starts the SIP peer and points the account's settings at it, logged in.
     */
    protected SipPeer startPeer() throws Exception {
        peer = new SipPeer();
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.set(AppDefines.SETTING_USER_NAME, SipPeer.USER);
        settings.set(AppDefines.SETTING_USER_PASSWORD, SipPeer.PASSWORD);
        settings.set(AppDefines.SETTING_SIP_SERVER, "127.0.0.1");
        settings.set(AppDefines.SETTING_SIP_PORT, peer.port);
        // Without the logged-in flag PortSipService drops the register request.
        new SharedPreferencesUtil().savePreferences(app, true);
        return peer;
    }

    /**
     * Registers the account with the peer through PortSipService, as the app's Connect does.
     */
    protected PortSipEngine register() throws Exception {
        // A peer the test has already started is reused.
        if (peer == null) {
            startPeer();
        }
        if (serviceController == null) {
            createService();
        }
        // This only starts an intent for the service. Robolectric records it until
        // deliverServiceIntents runs it.
        PortSipEngine.request(app, new RegisterRequestData());
        deliverServiceIntents();
        PortSipEngine engine = AppApplication.getInstance().getEngine();
        // Registration completes on other threads that post back to the main looper.
        waitFor(engine::isRegistered);
        return engine;
    }

    /**
     * Creates PortSipService, as Android does when the first screen binds to it, and hands its
     * binder to every later bindService.
     */
    protected PortSipService createService() {
        serviceController = Robolectric.buildService(PortSipService.class).create();
        PortSipService service = serviceController.get();
        // Later bindService calls for PortSipService receive this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PortSipService.class), service.onBind(null));
        return service;
    }

    /**
     * Delivers the intents started for PortSipService to its onStartCommand, as Android would, and
     * returns the last one (null when none).
     */
    protected Intent deliverServiceIntents() {
        Intent last = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are taken off the queue and dropped.
            if (PortSipService.class.getName().equals(intent.getComponent().getClassName())) {
                serviceController.withIntent(intent).startCommand(0, 0);
                last = intent;
            }
        }
        return last;
    }

    /**
     * Runs the main looper until the condition holds, for work that other threads post to it.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // 20_000_000_000 ns is a 20-second limit.
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            // The looper runs before every check, so work posted in the meantime has run. Checks
            // are 20 ms apart.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target sets a static field.
        field.set(null, value);
    }
}
