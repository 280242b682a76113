/*
 * Tests the dial pad on MainActivity's default tab: typing, backspace and long presses. It also
 * checks what the call button does with an empty number, a valid one and the user's own name.
 * openDialPad creates the SIP service and clears the services started during setup.
 * getNextStartedService then shows only what a call press sent.
 */
package com.zenvono.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zenvono.AppTestCase;
import com.zenvono.R;
import com.zenvono.activity.CallActivity;
import com.zenvono.activity.MainActivity;
import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.service.PortSipService;
import com.zenvono.sip.data.CallRequestData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PhoneTabFragmentTest extends AppTestCase {

    private MainActivity activity;
    private TextView tvNumber;

    @Before
    public void openDialPad() {
        createService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tvNumber = activity.findViewById(R.id.tv_phone_number);
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void digitsBackspaceAndLongPresses() {
        click(R.id.pb_1);
        click(R.id.pb_2);
        click(R.id.pb_star);
        assertEquals("12*", number());
        click(R.id.pb_backspace);
        assertEquals("12", number());
        // A long press on backspace clears the whole number.
        activity.findViewById(R.id.pb_backspace).performLongClick();
        assertEquals("", number());
        // A long press on 0 enters + instead of a digit, so holding 0 and then pressing 5 gives
        // +5.
        activity.findViewById(R.id.pb_0).performLongClick();
        click(R.id.pb_5);
        assertEquals("+5", number());
    }

    @Test
    public void callWithoutNumberAsksForOne() {
        click(R.id.pb_call);
        assertEquals(app.getString(R.string.error_empty_user_name), ShadowToast.getTextOfLatestToast());
        // An empty number sends no request to the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void callSendsTheNumberToTheServiceAndOpensTheCallScreen() {
        click(R.id.pb_3);
        click(R.id.pb_0);
        click(R.id.pb_0);
        click(R.id.pb_2);
        // Sends 3002 as CallRequestData.userName, opens CallActivity and empties the field.
        click(R.id.pb_call);

        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(PortSipService.class.getName(), request.getComponent().getClassName());
        CallRequestData data = request.getParcelableExtra(PortSipService.INTENT_REQUEST_DATA);
        assertEquals("3002", data.userName);
        assertEquals(CallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", number());
    }

    @Test
    public void ownUserNameIsRefused() {
        // With user_name stored as 3001, dialling 3001 is refused with a toast and no request goes
        // out.
        SettingsManager.getInstance(app).set("user_name", "3001");
        click(R.id.pb_3);
        click(R.id.pb_0);
        click(R.id.pb_0);
        click(R.id.pb_1);
        click(R.id.pb_call);
        assertEquals(app.getString(R.string.error_own_user_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String number() {
        return tvNumber.getText().toString();
    }
}
