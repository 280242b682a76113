/*
 * Exercises MainActivity's contacts tab against a contacts provider registered in storeContacts.
 * It holds three people and two rows of ContactUtils.MIME_TYPE, one marked "false" and one "true".
 * Tests open the activity on tab 1, wait for the All and Favourites pages' RecyclerViews to fill,
 * and read rows by forcing a layout. They cover the search box and its delay, the contact page's
 * labels and dialling, and the row written on leaving a contact. They also cover denied
 * READ_CONTACTS or WRITE_CONTACTS answered through the permission screen. contactsChanged counts
 * NOTIFICATION_CONTACTS_CHANGED broadcasts.
 */
package com.zenvono.fragment.contacts;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvono.AppDefines;
import com.zenvono.ContactsProviderStandIn;
import com.zenvono.R;
import com.zenvono.activity.MainActivity;
import com.zenvono.adapter.contacts.FavoritesContactsAdapter;
import com.zenvono.service.PortSipService;
import com.zenvono.sip.SipTestCase;
import com.zenvono.sip.data.CallRequestData;
import com.zenvono.utils.ContactUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsTabTest extends SipTestCase {

    private ContactsProviderStandIn provider;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Starts at 0 in every test because JUnit builds a new test instance per test; only the
     * receiver below increments it.
     */
    private int contactsChanged;
    private final BroadcastReceiver contactsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ++contactsChanged;
        }
    };

    @Before
    public void storeContacts() {
        // Contact 2 has four numbers of different types, used for the label order on the contact
        // page. Contact 3 has no MIME_TYPE row and is used by the row-creation test. The two
        // values given to row() come back as data1 and data2, as assertRow reads them.
        provider = ContactsProviderStandIn.register()
                .contact(1, "Bruno Costa", "3003", Phone.TYPE_HOME)
                .contact(2, "Ana Lima", "+55 (11) 91234 5678", Phone.TYPE_MOBILE, "3002", Phone.TYPE_WORK,
                        "3004", Phone.TYPE_HOME, "3005", Phone.TYPE_OTHER)
                .contact(3, "Carla Dias", "3006", Phone.TYPE_MOBILE)
                .row(1, ContactUtils.MIME_TYPE, "3003", "false")
                .row(2, ContactUtils.MIME_TYPE, "2001", "true");
        // Both permissions are granted by default; tests that need a refusal deny one before
        // building the activity.
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        // Registered before any activity is built, so broadcasts sent during setup are counted
        // too.
        LocalBroadcastManager.getInstance(app).registerReceiver(contactsChangedReceiver, new IntentFilter(AppDefines.NOTIFICATION_CONTACTS_CHANGED));
    }

    @After
    public void unregister() {
        // LocalBroadcastManager is a process-wide singleton, so without this the receiver would
        // keep counting into later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(contactsChangedReceiver);
    }

    @Test
    public void allContactsAreListedByNameAndASearchShowsOnlyMatchesTillItsTextIsCut() {
        open();
        // Names come back sorted by name even though the contacts were stored as Bruno, Ana,
        // Carla.
        assertEquals(Arrays.asList("Ana Lima", "Bruno Costa", "Carla Dias"), names(AllContactsPageFragment.class));

        // Matching ignores case: LIM finds Ana Lima.
        search("LIM");
        waitFor(() -> count(AllContactsPageFragment.class) == 1);
        assertEquals(Arrays.asList("Ana Lima"), names(AllContactsPageFragment.class));

        search("xyz");
        waitFor(() -> count(AllContactsPageFragment.class) == 0);
        // With no match the list is empty and tv_empty shows the contacts_not_found text.
        TextView empty = find(AllContactsPageFragment.class).getView().findViewById(R.id.tv_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.contacts_not_found), empty.getText().toString());

        // Cutting xyz to xy brings all three contacts back although xy matches no name, so
        // shortening the text resets the list rather than filtering it.
        search("xy");
        waitFor(() -> count(AllContactsPageFragment.class) == 3);
    }

    @Test
    public void leavingBeforeTheSearchDelayEndsStartsNoSearch() {
        open();
        ((SearchView) activity.findViewById(R.id.v_search)).setQuery("LIM", false);
        // The query is set, then the activity is destroyed before the search's delay ends. The
        // test passes only if running the looper 600 ms past that point throws nothing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void favouritesShowOnlyContactsWhoseRowSaysTrue() {
        open();
        // The favourites page loads on its own, so the test waits for it instead of reading it
        // right after open().
        waitFor(() -> count(FavoritesContactsPageFragment.class) > 0);
        assertEquals(Arrays.asList("Ana Lima"), names(FavoritesContactsPageFragment.class));

        // Builds a second adapter by hand over every contact and a cursor of raw contact ids whose
        // DATA2 is "true". With contacts 1 to 3 and one true row, that of contact 2, getItemCount
        // must be 1.
        FavoritesContactsAdapter adapter = new FavoritesContactsAdapter(find(FavoritesContactsPageFragment.class),
                app.getContentResolver().query(Contacts.CONTENT_URI, ContactUtils.contactProjection, null, null, null));
        adapter.setFavoritesCursor(app.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID},
                Data.DATA2 + " = ?", new String[]{"true"}, null));
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void grantingReadContactsLoadsAllContactsAndFavourites() {
        // With READ_CONTACTS denied at build time, the tab asks for it. That request stays open
        // until answerPermissionRequest answers it.
        shadowOf(app).denyPermissions(READ_CONTACTS);
        activity = Robolectric.buildActivity(MainActivity.class, MainActivity.getStartIntent(app, 1, null)).setup().get();
        idle();
        // The grant is set before the answer is delivered, so any permission check made while
        // handling the answer already passes.
        shadowOf(app).grantPermissions(READ_CONTACTS);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // Both pages fill only after the grant: 3 contacts and the one favourite.
        waitFor(() -> count(AllContactsPageFragment.class) == 3 && count(FavoritesContactsPageFragment.class) == 1);
    }

    @Test
    public void contactPageShowsNumbersDialsThemCleanedAndWritesItsRowOnLeaving() throws Exception {
        // This test dials, so it registers first.
        register();
        // Position 0 in the sorted list is Ana Lima, the contact with four numbers.
        openContact(0);
        // Labels follow the numbers' types mobile, work, home and other, in slots 1 to 4.
        String[] labels = {"Celular", "Trabalho", "Casa", "Outros"};
        String[] numbers = {"+55 (11) 91234 5678", "3002", "3004", "3005"};
        for (int i = 0; i < 4; ++i) {
            // Slot ids are looked up by name because they are numbered phoneType1 to phoneType4
            // and phoneNumber1 to phoneNumber4.
            assertEquals(labels[i], text("phoneType" + (i + 1)));
            assertEquals(numbers[i], text("phoneNumber" + (i + 1)));
        }

        // Tapping the first number dials it with the plus sign, brackets and spaces removed: "+55
        // (11) 91234 5678" becomes 5511912345678.
        activity.findViewById(R.id.phoneNumber1).performClick();
        CallRequestData call = deliverServiceIntents().getParcelableExtra(PortSipService.INTENT_REQUEST_DATA);
        assertEquals("5511912345678", call.userName);
        assertCallScreenShows("5511912345678");

        // Leaving the page sends exactly one change notice. Contact 2 keeps a single row with user
        // name 2001 and favourite true.
        leaveContact();
        assertEquals(1, contactsChanged);
        assertRow(2, "2001", "true");
    }

    @Test
    public void aContactWithoutRowGetsAnEmptyNonFavouriteOneOnceWriteContactsIsGranted() {
        // With WRITE_CONTACTS denied, opening Carla Dias (position 2, contact 3) and leaving
        // writes no row. The permission request stays open.
        shadowOf(app).denyPermissions(WRITE_CONTACTS);
        openContact(2);
        leaveContact();
        assertTrue(provider.rows(3, ContactUtils.MIME_TYPE).isEmpty());

        shadowOf(app).grantPermissions(WRITE_CONTACTS);
        // Once the grant is answered, the pending row is written with an empty user name and
        // favourite false, and one change notice goes out.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertRow(3, "", "false");
        assertEquals(1, contactsChanged);
    }

    @Test
    public void refusedReadContactsShowsTheWarning() {
        // As in the grant test, the request is left open, but here it is refused and the tab
        // reports it with a toast.
        shadowOf(app).denyPermissions(READ_CONTACTS);
        activity = Robolectric.buildActivity(MainActivity.class, MainActivity.getStartIntent(app, 1, null)).setup().get();
        idle();
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.warning_permission_read_contacts), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts MainActivity on tab 1 and waits until the All page lists all three contacts. The
     * controller is kept so a test can drive the lifecycle itself.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class, MainActivity.getStartIntent(app, 1, null)).setup();
        activity = controller.get();
        waitFor(() -> count(AllContactsPageFragment.class) == 3);
    }

    private void openContact(int position) {
        open();
        row(AllContactsPageFragment.class, position).performClick();
        // Lets the contact page open before its views are read.
        idle();
    }

    private void leaveContact() {
        // btVoltar leaves the contact page; idle() lets the row write and broadcast finish before
        // assertions.
        activity.findViewById(R.id.btVoltar).performClick();
        idle();
    }

    /**
     * Answers the permission request still open, as the system's permission screen does.
     */
    private void answerPermissionRequest(int result) {
        // Takes the activity the permission request started for a result and reads which
        // permissions it named. Only one result code is sent, so this fits requests for a single
        // permission.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // receiveResult hands the answer back through the activity's result handling, as the
        // system screen would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
    }

    private void search(String text) {
        ((SearchView) activity.findViewById(R.id.v_search)).setQuery(text, false);
        // Sets the query without submitting, then advances the main looper 500 ms so the search's
        // delay has passed before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void assertRow(long contactId, String userName, String favourite) {
        // Requires exactly one MIME_TYPE row for the contact, with the user name in data1 and the
        // favourite flag as text in data2.
        List<ContentValues> rows = provider.rows(contactId, ContactUtils.MIME_TYPE);
        assertEquals(1, rows.size());
        assertEquals(userName, rows.get(0).getAsString("data1"));
        assertEquals(favourite, rows.get(0).getAsString("data2"));
    }

    private String text(String idName) {
        // getIdentifier returns 0 for an unknown name, so a misspelt slot fails the lookup below.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int count(Class<? extends ContactsPageFragment> page) {
        return list(page).getAdapter().getItemCount();
    }

    private List<String> names(Class<? extends ContactsPageFragment> page) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(page); ++i) {
            names.add(((TextView) row(page, i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private View row(Class<? extends ContactsPageFragment> page, int position) {
        RecyclerView list = list(page);
        // RecyclerView binds holders only after layout, so the list is measured and laid out at a
        // fixed 320 by 2000 px. A position outside the laid-out rows has no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private RecyclerView list(Class<? extends ContactsPageFragment> page) {
        return find(page).getView().findViewById(R.id.rv_contacts);
    }

    private <T extends Fragment> T find(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * Searches depth-first through child managers because the pages sit inside the tab fragment.
     * Returns the first instance of type, or null.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            T found = type.isInstance(fragment) ? type.cast(fragment) : find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
