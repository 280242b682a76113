/*
 * Holds one contact row's avatar and name views and the Contact last bound to the row. The click
 * listener is set once in the constructor but reads m_contact only at click time, so it reports
 * whichever contact setContent stored last.
 */
package com.zenvono.adapter.contacts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvono.R;
import com.zenvono.model.Contact;
import com.zenvono.utils.ContactUtils;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    private ContactsAdapter m_adapter;

    private Contact m_contact;

    private ImageView ivAvatar;
    private TextView tvName;

    public ContactViewHolder(View view, ContactsAdapter adapter) {
        super(view);
        this.m_adapter = adapter;

        ivAvatar = view.findViewById( R.id.iv_avatar );
        tvName = view.findViewById( R.id.tv_name );

        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_adapter.m_fragment.onContactClick( m_contact );
            }
        } );
    }

    public void setContent(Context context, Contact contact) {
        m_contact = contact;
        tvName.setText( m_contact.name );
        // The thumbnail is requested at the avatar's layout height, so the layout needs a fixed
        // pixel height; match_parent or wrap_content would give -1 or -2.
        int size = ivAvatar.getLayoutParams().height;
        ivAvatar.setImageBitmap( ContactUtils.getContactPhotoThumbnail( context, m_contact, size ) );
    }

}
