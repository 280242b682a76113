/*
 * Shows only the contacts whose _ID equals the RAW_CONTACT_ID of some row in a second favorites
 * cursor. The favorites cursor is managed like the contacts cursor, and mapContacts rebuilds the
 * match map whenever either cursor is swapped or reports a change. List position p is the p-th map
 * entry in ascending contacts position, so favorites appear in contacts cursor order.
 */
package com.zenvono.adapter.contacts;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.ContactsContract;
import android.util.SparseArray;

import com.zenvono.fragment.contacts.FavoritesContactsPageFragment;
import com.zenvono.model.Contact;
import com.zenvono.utils.ContactUtils;

public class FavoritesContactsAdapter extends ContactsAdapter {

    Cursor  m_favoritesCursor = null;
    int     m_favoritesColIndexId = -1;
    boolean m_favoritesValid;

    // contacts cursor position -> favorites cursor position
    SparseArray<Integer> m_contactsMap = new SparseArray<>();

    public FavoritesContactsAdapter(FavoritesContactsPageFragment fragment,
                                    Cursor cursor) {
        // The cursor is taken only once this class's fields exist, since changeContactsCursor
        // rebuilds the match map.
        super( fragment, null );
        changeContactsCursor( cursor );
    }

    @Override
    public int getItemCount() {
        // The item count is the number of matched contacts, and it is zero unless both cursors are
        // valid.
        return  (m_contactsValid && m_favoritesValid) ? m_contactsMap.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // keyAt and valueAt index map entries by order, so list position 1 means the second
        // matched contact, not contacts row 1.
        if (m_contactsValid &&
                m_favoritesValid &&
                m_favoritesCursor.moveToPosition( m_contactsMap.valueAt( position ) ) &&
                m_contactsCursor.moveToPosition( m_contactsMap.keyAt( position ) )) {
            return m_contactsCursor.getLong( m_contactsColIndexId );
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        if (m_contactsCursor == null ||
                m_favoritesCursor == null)
        {
            throw new IllegalStateException("onBindViewHolder should only be called " +
                    "when the cursor is not null");
        }

        // Both cursors are moved because mapContacts leaves them at wherever its loops stopped.
        if (!m_favoritesCursor.moveToPosition( m_contactsMap.valueAt( position ) ) ||
                !m_contactsCursor.moveToPosition( m_contactsMap.keyAt( position ) ))
        {
            throw new IllegalStateException("could not move cursor to position " + position);
        }

        Contact contact = ContactUtils.parseContact( m_contactsCursor );
        ContactUtils.fillContactData( m_fragment.getContext(), contact );
        holder.setContent( m_fragment.getContext(), contact );
    }

    @Override
    void changeContactsCursor(Cursor cursor) {
        super.changeContactsCursor( cursor );

        // Runs after the superclass has set the cursor and its valid flag, so the rebuild sees the
        // new state.
        mapContacts();
    }

    @Override
    void onContactsChanged() {
        // A requery of the contacts cursor also rebuilds the matches.
        mapContacts();
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
        // Clears the matches along with the cursor references; like the superclass, it does not
        // close the favorites cursor.
        m_contactsMap.clear();
        m_favoritesCursor = null;
        m_favoritesValid = false;
    }

    public void setFavoritesCursor(Cursor cursor) {
        if (m_favoritesCursor != cursor) {
            changeFavoritesCursor( cursor );
            this.notifyDataSetChanged();
        }
    }

    private void changeFavoritesCursor(Cursor cursor) {
        Cursor oldCursor = m_favoritesCursor;
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver( m_favoritesObserver );
            m_favoritesCursor.close();
        }
        m_favoritesCursor = cursor;

        if (cursor != null) {
            m_favoritesValid = true;
            // Favorites are matched by RAW_CONTACT_ID, not by contact _ID; the index is -1 if the
            // column is absent.
            m_favoritesColIndexId = cursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID );
            m_favoritesCursor.registerDataSetObserver( m_favoritesObserver );
        } else {
            m_favoritesValid = false;
            m_favoritesColIndexId = -1;
        }

        mapContacts();
    }

    /**
     * Compares every contacts row with every favorites row. For example, contacts ids [10, 20, 30]
     * and favorites ids [30, 10] give the map {0→1, 2→0}, so list item 0 is contacts row 0 and
     * item 1 is contacts row 2. When two favorites rows share an id, the later j overwrites the
     * earlier one, so each contact appears at most once.
     */
    private void mapContacts() {
        m_contactsMap.clear();

        // With either cursor missing or invalid, the map stays empty.
        if (!m_contactsValid || !m_favoritesValid) {
            return;
        }

        int favoritesCount = m_favoritesCursor.getCount();
        // With no favorites, nothing can match, so the contacts scan is skipped.
        if (favoritesCount > 0) {
            for(int i = 0; i < m_contactsCursor.getCount(); i += 1) {
                m_contactsCursor.moveToPosition( i );
                long contactId = m_contactsCursor.getLong( m_contactsColIndexId );

                for(int j = 0; j < favoritesCount; j += 1) {
                    m_favoritesCursor.moveToPosition( j );
                    if (contactId == m_favoritesCursor.getLong( m_favoritesColIndexId )) {
                        m_contactsMap.put(i, j);
                    }
                }
            }
        }
    }

    private DataSetObserver m_favoritesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // Matches are rebuilt before the refresh so the list reads the new mapping.
            m_favoritesValid = true;
            mapContacts();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            m_favoritesValid = false;
        }
    };

}
