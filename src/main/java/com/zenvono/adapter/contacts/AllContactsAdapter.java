/*
 * Shows every row of the contacts cursor held by ContactsAdapter as one list item, in cursor
 * order. Binding moves the cursor to the position, parses a Contact, fills in its extra data and
 * hands it to the view holder.
 */
package com.zenvono.adapter.contacts;

import android.database.Cursor;

import com.zenvono.fragment.contacts.AllContactsPageFragment;
import com.zenvono.model.Contact;
import com.zenvono.utils.ContactUtils;

public class AllContactsAdapter extends ContactsAdapter {

    public AllContactsAdapter(AllContactsPageFragment fragment,
                              Cursor cursor) {
        super(fragment, cursor);
    }

    @Override
    public int getItemCount() {
        // After the observer invalidates the cursor, the list reports empty rather than reading
        // stale rows.
        return  (m_contactsValid) ? m_contactsCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (m_contactsValid && m_contactsCursor.moveToPosition(position)) {
            // Uses the contact _ID as the stable item id. It returns 0 when the cursor is invalid
            // or the position cannot be reached.
            return m_contactsCursor.getLong(m_contactsColIndexId);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        if (m_contactsCursor == null)
            throw new IllegalStateException("onBindViewHolder should only be called " +
                    "when the cursor is not null");

        // The cursor is shared by all rows, so it must be moved before each parse; a position
        // beyond the row count fails here.
        if (!m_contactsCursor.moveToPosition(position))
            throw new IllegalStateException("could not move cursor to position " + position);

        Contact contact = ContactUtils.parseContact( m_contactsCursor );
        ContactUtils.fillContactData( m_fragment.getContext(), contact );
        holder.setContent( m_fragment.getContext(), contact );
    }

}
