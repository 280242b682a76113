/*
 * Base class for each list page in the contacts pager. onCreateView inflates a shared layout with
 * an empty-state text and a vertical RecyclerView with dividers, and attaches the adapter from
 * getAdapter. Subclasses take cursors through setContactsCursor, then updateView switches between
 * the list and the empty text. A tapped contact goes up through PagesContactsFragment to
 * ContactsTabFragment.showContact.
 */
package com.zenvono.fragment.contacts;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvono.R;
import com.zenvono.adapter.contacts.ContactsAdapter;
import com.zenvono.fragment.main.ContactsTabFragment;
import com.zenvono.model.Contact;

public abstract class ContactsPageFragment extends Fragment {
    private TextView tvEmpty;

    private RecyclerView rvContacts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_contacts, container, false);

        tvEmpty = view.findViewById(R.id.tv_empty);

        rvContacts = view.findViewById(R.id.rv_contacts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvContacts.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        rvContacts.addItemDecoration(itemDecoration);
        rvContacts.setHasFixedSize(true);
        // Called during onCreateView, so subclasses must already have created their adapter in
        // onCreate.
        rvContacts.setAdapter(getAdapter());

        return view;
    }

    public void onContactClick(Contact contact) {
            PagesContactsFragment pagesContactsFragment = getPagesFragment();
            ContactsTabFragment contactsTabFragment = pagesContactsFragment.getTabFragment();
            contactsTabFragment.showContact(contact);
    };

    protected PagesContactsFragment getPagesFragment() {
        return (PagesContactsFragment)getParentFragment();
    }

    abstract ContactsAdapter getAdapter();

    void updateView() {
        // Needs onCreateView to have run, since it reads rvContacts and tvEmpty. The empty message
        // follows the parent's isSearch. Example: the query "ana" with no matches shows
        // contacts_not_found, while no query and no contacts shows contacts_empty.
        if (rvContacts.getAdapter().getItemCount() > 0) {
            tvEmpty.setVisibility(View.INVISIBLE);
            rvContacts.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setText(getPagesFragment().isSearch() ? R.string.contacts_not_found : R.string.contacts_empty);
            tvEmpty.setVisibility(View.VISIBLE);
            rvContacts.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Casts the attached adapter back to ContactsAdapter, the type that getAdapter returns. The
     * parent pages fragment calls this when its loader is reset.
     */
    void resetContactsCursor() {
        ((ContactsAdapter)rvContacts.getAdapter()).resetCursor();
    }

    /**
     * PagesContactsFragment passes the same cursor to every page; both implementations shown then
     * call updateView.
     */
    abstract void setContactsCursor(Cursor contactsCursor);
}
