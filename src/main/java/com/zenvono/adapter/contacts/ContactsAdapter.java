/*
 * Base RecyclerView adapter for contact lists that owns a contacts cursor and tracks its state.
 * changeContactsCursor closes and unhooks the previous cursor, caches the _ID column index and
 * registers an observer on the new one. The observer sets the valid flag, runs the
 * onContactsChanged hook and refreshes the list. Subclasses supply counting and binding.
 */
package com.zenvono.adapter.contacts;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvono.R;
import com.zenvono.fragment.contacts.ContactsPageFragment;

public abstract class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {

    Cursor   m_contactsCursor = null;
    int      m_contactsColIndexId = -1;
    /**
     * False until a cursor is set and again after invalidation; subclasses report zero items while
     * it is false.
     */
    boolean  m_contactsValid;
    ContactsPageFragment m_fragment;

    ContactsAdapter(ContactsPageFragment fragment,
                    Cursor cursor) {
        m_fragment = fragment;
        if (cursor != null) {
            changeContactsCursor( cursor );
        }
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(m_fragment.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(v, this);
    }

    /**
     * Only clears the reference and the flag; closing and unregistering happen solely in
     * changeContactsCursor.
     */
    public void resetCursor() {
        m_contactsCursor = null;
        m_contactsValid = false;
    }

    public void setContactsCursor(Cursor cursor) {
        // The identity check matters because changeContactsCursor closes the old cursor; passing
        // the same one again would close the cursor just installed.
        if (m_contactsCursor != cursor) {
            changeContactsCursor( cursor );
            this.notifyDataSetChanged();
        }
    }

    void changeContactsCursor(Cursor cursor) {
        Cursor oldCursor = m_contactsCursor;
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver( m_contactsObserver );
            // The adapter owns each cursor it is given and closes it when replaced.
            m_contactsCursor.close();
        }
        m_contactsCursor = cursor;

        if (cursor != null) {
            m_contactsValid = true;
            // Stays -1 if the cursor lacks an _ID column.
            m_contactsColIndexId = cursor.getColumnIndex( ContactsContract.Contacts._ID );
            m_contactsCursor.registerDataSetObserver( m_contactsObserver );
        } else {
            m_contactsValid = false;
            m_contactsColIndexId = -1;
        }
    }

    /**
     * Called when the contacts cursor requeries, before the list is told of the change.
     */
    void onContactsChanged() {
    }

    private DataSetObserver m_contactsObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // The flag is set before the hook and the refresh, so both see the data as valid.
            m_contactsValid = true;
            onContactsChanged();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            m_contactsValid = false;
        }
    };

}
