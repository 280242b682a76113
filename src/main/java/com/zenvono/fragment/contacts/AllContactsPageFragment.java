/*
 * Fills the all-contacts list page. It creates an AllContactsAdapter with no cursor in onCreate,
 * which runs before the base class attaches the adapter in onCreateView. The parent pages fragment
 * then pushes each contacts cursor into this adapter, and the page refreshes its empty-state view.
 */
package com.zenvono.fragment.contacts;

import android.database.Cursor;
import android.os.Bundle;

import com.zenvono.adapter.contacts.AllContactsAdapter;
import com.zenvono.adapter.contacts.ContactsAdapter;

public class AllContactsPageFragment extends ContactsPageFragment {
    private AllContactsAdapter m_adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_adapter = new AllContactsAdapter(this, null);
    }

    @Override
    public void onDestroy() {
        m_adapter = null;

        super.onDestroy();
    }

    @Override
    protected ContactsAdapter getAdapter() {
        return m_adapter;
    }

    @Override
    void setContactsCursor(Cursor contactsCursor) {
        // The adapter must hold the new cursor before updateView runs, because updateView reads
        // the adapter's item count.
        m_adapter.setContactsCursor(contactsCursor);

        updateView();
    }

    public static AllContactsPageFragment createFragment() {
        return new AllContactsPageFragment();
    }
}
