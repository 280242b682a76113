/*
 * Shows the contacts tab. On first view creation it loads the contact pages fragment into the
 * sub-fragment container. When showContact is called, it swaps that fragment for one contact's
 * detail page and adds the swap to the child back stack, so going back returns to the pages.
 */
package com.zenvono.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.zenvono.R;
import com.zenvono.fragment.contacts.ContactFragment;
import com.zenvono.fragment.contacts.PagesContactsFragment;
import com.zenvono.model.Contact;

/**
 * Contatos
 */
public class ContactsTabFragment extends TabFragment {

    //region Construction

    public static ContactsTabFragment createFragment() {
        return new ContactsTabFragment();
    }

    //endregion

    //region Lifecycle

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_tab_contacts, container, false);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The child manager restores its fragments after recreation, so the initial page is added
        // only when nothing was restored; otherwise a restored detail page would be replaced.
        if (fragmentManager.getFragments().size() == 0) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fl_sub_fragment, PagesContactsFragment.createFragment())
                    .commit();
        }
    }

    //endregion

    //region Handle

    public void showContact(Contact contact) {
        ContactFragment contactPage = ContactFragment.createFragment(contact);
        // The same tag names the fragment and its back-stack entry, so popping the child back
        // stack restores the contact pages.
        pushSubFragment(contactPage, "Contact");
    }

    //endregion
}
