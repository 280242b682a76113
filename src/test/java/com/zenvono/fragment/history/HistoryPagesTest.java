/*
 * Checks MainActivity's history tab, opened on tab 2, against calls written straight into
 * CallDbHelper. It covers which direction's page each call lands on, order and row contents, and
 * the clear button. It also covers the cap of fifty calls per direction and a stored contact's
 * name shown for a matching number. The last cases are the call button on a row and the favourites
 * action on a call's contact page. Rows are read by walking two levels of child fragments and
 * laying out the RecyclerView.
 */
package com.zenvono.fragment.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvono.ContactsProviderStandIn;
import com.zenvono.R;
import com.zenvono.activity.MainActivity;
import com.zenvono.db.CallDbHelper;
import com.zenvono.fragment.main.HistoryTabFragment;
import com.zenvono.model.Call;
import com.zenvono.sip.SipTestCase;
import com.zenvono.utils.ContactUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryPagesTest extends SipTestCase {

    /**
     * NOW is a fixed time in milliseconds, so expected dates do not depend on the clock; DAY steps
     * calls back by whole days.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final long NOW = 1_780_000_000_000L;

    private MainActivity activity;

    @Before
    public void openHistory() {
        activity = Robolectric.buildActivity(MainActivity.class, MainActivity.getStartIntent(app, 2, null)).setup().get();
        idle();
    }

    @Test
    public void callsShowOnTheirDirectionsPageNewestFirst() {
        // Incoming: 3002 a day ago lasting 30 s, and 3003 now with zero duration. Outgoing: 3004
        // two days ago.
        add(false, NOW - DAY, 30_000, "3002");
        add(false, NOW, 0, "3003");
        add(true, NOW - 2 * DAY, 5_000, "3004");
        idle();

        RecyclerView incoming = page(IncomingHistoryPageFragment.class);
        assertEquals(2, incoming.getAdapter().getItemCount());
        // The zero-duration incoming call gets the red incoming icon and the 30 s one the plain
        // icon; the newest is first.
        assertRow(incoming, 0, "3003", NOW, R.drawable.icon_call_in_red);
        assertRow(incoming, 1, "3002", NOW - DAY, R.drawable.icon_call_in);
        RecyclerView outgoing = page(OutgoingHistoryPageFragment.class);
        assertEquals(1, outgoing.getAdapter().getItemCount());
        assertRow(outgoing, 0, "3004", NOW - 2 * DAY, R.drawable.icon_call_out);

        // bt_clear empties both pages. tv_empty, a sibling of the incoming list, then shows the
        // history_empty text.
        activity.findViewById(R.id.bt_clear).performClick();
        idle();
        assertEquals(0, incoming.getAdapter().getItemCount());
        assertEquals(0, outgoing.getAdapter().getItemCount());
        TextView empty = ((View) incoming.getParent()).findViewById(R.id.tv_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.history_empty), empty.getText().toString());
    }

    @Test
    public void pastFiftyCallsOfADirectionTheOldestGo() {
        // Fifty-one incoming calls a second apart, call0 the oldest; the single outgoing call is
        // counted apart.
        for (int i = 0; i < 51; ++i) {
            add(false, NOW + i * 1000L, 1000, "call" + i);
        }
        add(true, NOW, 1000, "out");
        idle();

        // The cap is per direction: 51 incoming calls leave 50, while the one outgoing call stays.
        assertEquals(50, new CallDbHelper().getCount(false));
        assertEquals(1, new CallDbHelper().getCount(true));
        RecyclerView incoming = page(IncomingHistoryPageFragment.class);
        assertEquals(50, incoming.getAdapter().getItemCount());
        // With 50 kept and the newest first, index 49 is the oldest survivor, call1, so call0 was
        // the one dropped.
        assertEquals("call1", new CallDbHelper().getAll(false).get(49).userName);
    }

    @Test
    public void aCallToAStoredContactsNumberShowsTheContactsName() {
        // The contact's number is stored formatted, yet the digits-only call 5511912345678 still
        // shows Ana Lima, while 3009 has no contact and shows as the number.
        ContactsProviderStandIn.register().contact(1, "Ana Lima", "+55 (11) 91234 5678", Phone.TYPE_MOBILE);
        add(false, NOW, 1000, "5511912345678");
        add(false, NOW - DAY, 1000, "3009");
        idle();

        RecyclerView incoming = page(IncomingHistoryPageFragment.class);
        assertRow(incoming, 0, "Ana Lima", NOW, R.drawable.icon_call_in);
        assertRow(incoming, 1, "3009", NOW - DAY, R.drawable.icon_call_in);
    }

    @Test
    public void ligarOnARowCallsItsNumberOnTheCallScreen() throws Exception {
        register();
        add(false, NOW, 1000, "3003");
        idle();

        shadowOf(app).clearNextStartedActivities(); // the contacts tab's permission request
        // btCall on row 0 sends the call for 3003 to the service; deliverServiceIntents passes it
        // on so the call screen opens.
        row(page(IncomingHistoryPageFragment.class), 0).findViewById(R.id.btCall).performClick();
        deliverServiceIntents();
        assertCallScreenShows("3003");
    }

    @Test
    public void favouritesOnAnEntryIsWrittenToTheContactsRow() {
        // Contact 1's row starts with favourite false, and WRITE_CONTACTS is granted so the change
        // can be written.
        ContactsProviderStandIn provider = ContactsProviderStandIn.register()
                .contact(1, "Ana Lima", "3003", Phone.TYPE_MOBILE).row(1, ContactUtils.MIME_TYPE, "3003", "false");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Calls showContact directly on the history tab, passing the contact found by number 3003
        // and a call to it.
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof HistoryTabFragment) {
                ((HistoryTabFragment) tab).showContact(ContactUtils.getContact(app, "3003"), new Call(false, NOW, "3003", "sip:3003@pbx.local"));
            }
        }
        idle();
        // Clicking the favourites action's image must change the row's data2 from false to true.
        activity.findViewById(R.id.w_action_favorites).findViewById(R.id.iv_image).performClick();
        assertEquals("true", provider.rows(1, ContactUtils.MIME_TYPE).get(0).getAsString("data2"));
    }

    private static void add(boolean outgoing, long time, long duration, String userName) {
        // The remote address is built as sip:<userName>@pbx.local, and duration is set after
        // construction.
        Call call = new Call(outgoing, time, userName, "sip:" + userName + "@pbx.local");
        call.duration = duration;
        new CallDbHelper().add(call);
    }

    private RecyclerView page(Class<? extends HistoryPageFragment> type) {
        // Walks the top fragments, their children and then their grandchildren, since the
        // direction pages sit two child levels below the activity. Throws if the page is absent
        // rather than returning null.
        for (Fragment pages : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : pages.getChildFragmentManager().getFragments()) {
                for (Fragment page : child.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page)) {
                        return page.getView().findViewById(R.id.rv_calls);
                    }
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static View row(RecyclerView list, int position) {
        // Holders exist only after layout, so the list is measured and laid out at a fixed 320 by
        // 2000 px first.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertRow(RecyclerView list, int position, String name, long time, int icon) {
        View row = row(list, position);
        assertEquals(name, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The expected text uses dd/MM and HH:mm with the default time zone and locale, so the row
        // must format time the same way.
        assertEquals(new SimpleDateFormat("dd/MM").format(new Date(time)), ((TextView) row.findViewById(R.id.txtData)).getText().toString());
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(time)), ((TextView) row.findViewById(R.id.txtHora)).getText().toString());
        ImageView avatar = row.findViewById(R.id.iv_avatar);
        // getCreatedFromResId checks which drawable resource was loaded, not how it looks.
        assertEquals(icon, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }
}
