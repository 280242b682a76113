/*
 * Drives MainActivity through Robolectric to check three things: which tab it opens on, how VIEW
 * intents with sip and l5 links fill the dial pad's number, and what happens on a call placed
 * before the SIP service runs. That call must both start PortSipService and open CallActivity.
 * Each test builds a fresh activity with setup(), which takes it through create, start and resume.
 * Assertions therefore read the views as they first appear.
 */
package com.zenvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenvono.AppApplication;
import com.zenvono.AppTestCase;
import com.zenvono.R;
import com.zenvono.service.PortSipService;
import com.zenvono.widget.Tab;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    @Test
    public void opensOnThePhoneTabAndTheStartIntentPicksTheSettingsTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked by identity, so the application object must hold this very activity in
        // oMainActivity after setup.
        assertSame(activity, AppApplication.getInstance().oMainActivity);
        // Page 0 of the ViewPager is the phone tab: tab_phone is checked and the dial pad's number
        // field is shown.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.vp_tabs)).getCurrentItem());
        assertTrue(((Tab) activity.findViewById(R.id.tab_phone)).isChecked());
        assertTrue(activity.findViewById(R.id.tv_phone_number).isShown());

        // Index 3 selects the settings tab, as the checks on s_user_name and tab_settings below
        // confirm.
        Intent settings = MainActivity.getStartIntent(app, 3, null);
        activity = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        // Runs posted work, such as the page switch, before the views are read.
        idle();
        assertTrue(activity.findViewById(R.id.s_user_name).isShown());
        assertTrue(((Tab) activity.findViewById(R.id.tab_settings)).isChecked());
    }

    @Test
    public void sipAndL5LinksFillTheNumber() {
        Intent sip = new Intent(Intent.ACTION_VIEW, Uri.parse("sip://5511912345678"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, sip).setup().get();
        assertEquals("5511912345678", ((TextView) activity.findViewById(R.id.tv_phone_number)).getText().toString());

        Intent l5 = new Intent(Intent.ACTION_VIEW, Uri.parse("l5://3002"));
        activity = Robolectric.buildActivity(MainActivity.class, l5).setup().get();
        assertEquals("3002", ((TextView) activity.findViewById(R.id.tv_phone_number)).getText().toString());
        // Once the field holds digits, the backspace key is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_backspace).getVisibility());
    }

    @Test
    public void viewIntentWithoutDataLeavesTheNumberEmpty() {
        // An ACTION_VIEW intent with no data URI must still build the activity and leave the field
        // empty.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_phone_number)).getText().toString());
    }

    @Test
    public void callBeforeTheServiceRunsRequestsItAndOpensTheCallScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the services started during setup, so the next started service is the one the
        // call press caused.
        shadowOf(app).clearStartedServices();
        // Dials 3, then calls without createService() having run, so the activity has to request
        // the service itself.
        activity.findViewById(R.id.pb_3).performClick();
        activity.findViewById(R.id.pb_call).performClick();
        assertEquals(PortSipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(CallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
