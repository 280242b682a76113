/*
 * Tests the account settings screen, opened on tab 3, through its input rows. Connect saves the
 * typed values into SettingsManager under fixed keys and sends Unregister then Register to
 * PortSipService. Disconnect asks for confirmation first, and an out-of-range port is dropped. The
 * all-settings list's first item opens this screen.
 */
package com.zenvono.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenvono.AppTestCase;
import com.zenvono.R;
import com.zenvono.activity.MainActivity;
import com.zenvono.fragment.main.SettingsTabFragment;
import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.service.PortSipService;
import com.zenvono.sip.PortSipRequestData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountSettingsFragmentTest extends AppTestCase {

    private MainActivity activity;

    @Before
    public void openAccountSettings() {
        activity = Robolectric.buildActivity(MainActivity.class, MainActivity.getStartIntent(app, 3, null)).setup().get();
        idle();
        // Clears services started during setup, so nextRequest sees only what the buttons sent.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void connectStoresTheAccountUnderTheEngineKeysAndRegistersAgain() {
        type(R.id.s_user_name, "3001");
        type(R.id.s_password, "secret");
        type(R.id.s_server, "pbx.local");
        type(R.id.s_server2, "pbx2.local");
        // Fields left empty get values too: port 5060 and transport UDP, and the display name
        // copies the user name.
        activity.findViewById(R.id.tv_connect).performClick();

        SettingsManager settings = SettingsManager.getInstance(app);
        assertEquals("3001", settings.get("user_name"));
        assertEquals("3001", settings.get("user_display_name"));
        assertEquals("secret", settings.get("user_password"));
        assertEquals("pbx.local", settings.get("sip_server"));
        assertEquals("pbx2.local", settings.get("sip_server2"));
        assertEquals(Integer.valueOf(5060), settings.get("sip_port"));
        assertEquals("UDP", settings.get("transport"));
        // Two requests in this order: the old registration is dropped before the new one starts.
        assertEquals(PortSipRequestData.RequestType.Unregister, nextRequest());
        assertEquals(PortSipRequestData.RequestType.Register, nextRequest());
    }

    @Test
    public void disconnectAsksFirstAndUnregistersOnlyOnYes() {
        // The first prompt is answered No, so nothing is sent.
        activity.findViewById(R.id.tv_disconnect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Asked again and answered Yes, only Unregister is sent.
        activity.findViewById(R.id.tv_disconnect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PortSipRequestData.RequestType.Unregister, nextRequest());
    }

    @Test
    public void aPortBeyondTheIntRangeIsDroppedAndConnectStillRegisters() {
        type(R.id.s_user_name, "3001");
        // Eleven digits exceed the int range, so sip_port stays unset rather than falling back to
        // 5060, and connect still goes ahead.
        type(R.id.s_port, "99999999999");
        activity.findViewById(R.id.tv_connect).performClick();

        assertNull(SettingsManager.getInstance(app).get("sip_port"));
        assertEquals(PortSipRequestData.RequestType.Unregister, nextRequest());
        assertEquals(PortSipRequestData.RequestType.Register, nextRequest());
    }

    @Test
    public void allSettingsShowsItsTitleAndItsFirstRowOpensTheAccount() {
        SettingsTabFragment tab = null;
        // Keeps the last SettingsTabFragment found among the activity's fragments; the test
        // assumes there is one.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            tab = fragment instanceof SettingsTabFragment ? (SettingsTabFragment) fragment : tab;
        }
        // commitNow replaces the sub-fragment at once, so the title can be read right away.
        tab.getChildFragmentManager().beginTransaction().replace(R.id.fl_sub_fragment, AllSettingsFragment.createFragment()).commitNow();
        assertEquals(app.getString(R.string.title_settings), ((TextView) tab.getView().findViewById(R.id.tv_title)).getText().toString());

        ((ListView) tab.getView().findViewById(R.id.lv_items)).performItemClick(null, 0, 0);
        // After idle, item 0 of lv_items has put AccountSettingsFragment in the same container.
        idle();
        assertTrue(tab.getChildFragmentManager().findFragmentById(R.id.fl_sub_fragment) instanceof AccountSettingsFragment);
    }

    /**
     * Each setting row is a compound view whose text goes into its et_value child.
     */
    private void type(int settingId, String text) {
        ((EditText) activity.findViewById(settingId).findViewById(R.id.et_value)).setText(text);
    }

    private PortSipRequestData.RequestType nextRequest() {
        // Fails with a NullPointerException if no service was started.
        PortSipRequestData data = shadowOf(app).getNextStartedService().getParcelableExtra(PortSipService.INTENT_REQUEST_DATA);
        return data.getRequestType();
    }
}
