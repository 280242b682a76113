/*
 * Checks that BootCompletedReceiver, which the manifest routes both boot and connectivity
 * broadcasts to, starts PortSipService only when it should. After boot it sends a Register
 * request, but only when both the "sip_service_on" setting and the saved login flag are true. On a
 * connectivity change it starts REFRESH_REGISTRATION only when the network type name differs from
 * the one last seen in the static netStatus and the user is logged in. Because netStatus is
 * static, it outlives receiver instances and tests, so it is reset before each test.
 */
package com.zenvono.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvono.AppTestCase;
import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.service.PortSipService;
import com.zenvono.sip.PortSipRequestData;
import com.zenvono.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class BootCompletedReceiverTest extends AppTestCase {

    @Before
    public void loggedInWithNoNetworkSeen() {
        // The first network type seen after this reset is only recorded and starts nothing, so the
        // first WIFI change in the network test returns null.
        BootCompletedReceiver.netStatus = "";
        // The true flag stands for a logged-in user; the tests later save false to check that
        // nothing starts after logout.
        new SharedPreferencesUtil().savePreferences(app, true);
    }

    /** Delivers the broadcast as Android does, and returns the intent it started (null when none). */
    private Intent receive(String action) {
        Intent intent = new Intent(action);
        // Fails the test if the manifest does not route this action to BootCompletedReceiver;
        // get(0) throws when no receiver matches at all.
        assertEquals(BootCompletedReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        new BootCompletedReceiver().onReceive(app, intent);
        // getNextStartedService removes the intent it returns, so each call sees only what this
        // one broadcast started.
        return shadowOf(app).getNextStartedService();
    }

    private Intent networkChangesTo(int type, String name) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // Without the type name the receiver would have no name to record; the last assertion
        // shows that netStatus holds this name.
        ReflectionHelpers.setField(network, "mTypeName", name); // left out by Robolectric
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        return receive(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Test
    public void afterBootRegistersOnlyWhenTheServiceWasOnAndLoggedIn() {
        // The setting "sip_service_on" is unset here, so being logged in alone does not register.
        assertNull(receive(Intent.ACTION_BOOT_COMPLETED));
        SettingsManager.getInstance(app).set("sip_service_on", true);
        PortSipRequestData request = receive(Intent.ACTION_BOOT_COMPLETED).getParcelableExtra(PortSipService.INTENT_REQUEST_DATA);
        assertEquals(PortSipRequestData.RequestType.Register, request.getRequestType());
        new SharedPreferencesUtil().savePreferences(app, false);
        assertNull(receive(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void aChangeOfNetworkTypeRefreshesTheRegistration() {
        // Going from no network to WIFI only records WIFI, and a second WIFI change is no change
        // at all.
        assertNull(networkChangesTo(ConnectivityManager.TYPE_WIFI, "WIFI"));
        assertNull(networkChangesTo(ConnectivityManager.TYPE_WIFI, "WIFI"));
        assertEquals(PortSipService.REFRESH_REGISTRATION, networkChangesTo(ConnectivityManager.TYPE_MOBILE, "MOBILE").getAction());
        new SharedPreferencesUtil().savePreferences(app, false);
        // When logged out, a change to WIFI starts nothing and is not recorded either, so
        // netStatus still says MOBILE.
        assertNull(networkChangesTo(ConnectivityManager.TYPE_WIFI, "WIFI"));
        assertEquals("MOBILE", BootCompletedReceiver.netStatus);
    }
}
