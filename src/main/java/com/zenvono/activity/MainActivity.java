/*
 * Hosts the main tabs and decides where launches, back presses and outgoing calls lead. onCreate
 * builds a four-page adapter and ties each Tab view to selectTab. It then applies the launching
 * intent through handleIntent, which onNewIntent also calls for later intents; either may switch
 * the tab and remember a call screen intent in m_next. While alive, the instance is published as
 * AppApplication's oMainActivity. Back and up first go to the current tab fragment's navigateBack.
 */
package com.zenvono.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvono.AppApplication;
import com.zenvono.AppDefines;
import com.zenvono.R;
import com.zenvono.adapter.PagerAdapter;
import com.zenvono.event.call.CallEvent;
import com.zenvono.event.call.OutgoingCallEvent;
import com.zenvono.fragment.main.ContactsTabFragment;
import com.zenvono.fragment.main.HistoryTabFragment;
import com.zenvono.fragment.main.PhoneTabFragment;
import com.zenvono.fragment.main.SettingsTabFragment;
import com.zenvono.fragment.main.TabFragment;
import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.data.RegisterRequestData;
import com.zenvono.utils.SharedPreferencesUtil;
import com.zenvono.widget.SwipeLockViewPager;
import com.zenvono.widget.Tab;

/**
 * Main screen: the phone, contacts, history and settings tabs (0 to 3) in a pager, picked through a
 * bar of Tab views, with a return-to-call bar above them.
 */
public class MainActivity extends EventActivity {

    /**
     * handleIntent reads these keys back: EXTRA_TAB as an int, where an absent extra counts as -1,
     * and EXTRA_NEXT as a Parcelable Intent.
     */
    private static final String EXTRA_TAB = "tab";
    private static final String EXTRA_NEXT = "next";

    private SwipeLockViewPager vpTabs;
    /**
     * Indexed like the pager pages, so Tab i must stand for adapter position i.
     */
    private Tab[] m_tabs;
    private TextView tvReturnToCall;
    private PagerAdapter<TabFragment> m_adapter;
    /**
     * The call screen to return to, when the launching intent carried one.
     */
    private Intent m_next = null;

    /**
     * A tab of -1 leaves the current tab as it is.
     */
    public static Intent getStartIntent(Context context, int tab, Intent next) {
        // Both extras are put even when next is null; handleIntent then keeps any call screen
        // intent remembered earlier.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        intent.putExtra(EXTRA_NEXT, next);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // onDestroy clears this only while it still points here, so an older instance being
        // destroyed cannot clear a newer one.
        AppApplication.getInstance().oMainActivity = this;
        // Saves the logged-in flag as true before any request below is sent.
        new SharedPreferencesUtil().savePreferences(this, true);

        tvReturnToCall = findViewById(R.id.tv_return_to_call);
        tvReturnToCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCall();
            }
        });

        m_adapter = new PagerAdapter<TabFragment>(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 1 to 3 falls to the phone tab; getCount keeps positions
                // within 0 to 3.
                switch (position) {
                    case 1:
                        return ContactsTabFragment.createFragment();
                    case 2:
                        return HistoryTabFragment.createFragment();
                    case 3:
                        return SettingsTabFragment.createFragment();
                    default:
                        return PhoneTabFragment.createFragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        };
        vpTabs = findViewById(R.id.vp_tabs);
        vpTabs.setAdapter(m_adapter);

        // The order phone, contacts, history, settings must match getItem's positions 0 to 3.
        m_tabs = new Tab[]{findViewById(R.id.tab_phone), findViewById(R.id.tab_contacts),
                findViewById(R.id.tab_history), findViewById(R.id.tab_settings)};
        for (int i = 0; i < m_tabs.length; ++i) {
            // The anonymous listener needs a final copy, because the loop variable changes.
            final int tab = i;
            m_tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }
        // Brings the Tab checked states in line with the pager's current page before the intent
        // may pick another tab.
        selectTab(vpTabs.getCurrentItem());
        handleIntent(getIntent());

        // As after boot: a service that was on is registered again
        if (SettingsManager.getInstance(this).get(AppDefines.SETTING_SIP_SERVICE_ON, false)) {
            // Runs on every onCreate, including when this screen is recreated, so registration can
            // be requested more than once per process.
            PortSipEngine.request(this, new RegisterRequestData());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, a later getIntent would still return the first launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Another MainActivity may have replaced the reference since this one was created.
        if (AppApplication.getInstance().oMainActivity == this) {
            AppApplication.getInstance().oMainActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when no tab fragment exists yet or the current one
        // did not consume the press.
        if (!navigateBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returns false when the current tab had nothing to go back to.
        return navigateBack();
    }

    /**
     * Called from the call paths off the screen's own flow, so the view changes on the UI thread.
     */
    public void setReturnToCallVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvReturnToCall.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * A call placed from the contacts or history tabs brings up the call screen; CallActivity is
     * singleTop, so one the dial pad already opened only gets the intent.
     */
    @Override
    protected void onCallEvent(CallEvent event) {
        // EventActivity's own handling of the event runs first.
        super.onCallEvent(event);
        if (event instanceof OutgoingCallEvent) {
            showCall();
        }
    }

    private void showCall() {
        // Once a launching intent has supplied a call screen intent, it is reused for every later
        // return; until then, a fresh CallActivity intent is built each time.
        startActivity(m_next != null ? m_next : CallActivity.getStartIntent(this));
    }

    private void handleIntent(Intent intent) {
        // For example, an intent from getStartIntent(context, 2, null) switches to history, while
        // an intent with no extras leaves the tab alone.
        int tab = intent.getIntExtra(EXTRA_TAB, -1);
        if (tab != -1) {
            selectTab(tab);
        }
        // A missing extra reads as null and leaves m_next unchanged.
        Intent next = intent.getParcelableExtra(EXTRA_NEXT);
        if (next != null) {
            m_next = next;
        }
    }

    private void selectTab(int tab) {
        // Passing false switches without the slide animation; the loop then checks only the Tab
        // whose index equals tab.
        vpTabs.setCurrentItem(tab, false);
        for (int i = 0; i < m_tabs.length; ++i) {
            m_tabs[i].setChecked(i == tab);
        }
    }

    private boolean navigateBack() {
        // getFragment can return null for a page the adapter has not created yet.
        TabFragment current = m_adapter.getFragment(vpTabs.getCurrentItem());
        return current != null && current.navigateBack();
    }
}
