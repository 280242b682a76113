package com.zenvono.fragment.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.zenvono.R;
import com.zenvono.fragment.contacts.ContactFragment;
import com.zenvono.fragment.contacts.PagesContactsFragment;
import com.zenvono.model.Contact;
import com.zenvono.utils.ContactUtils;
import com.zenvono.utils.PermissionUtils;

/**
 * Contatos
 */
public class ContactsTabFragment extends TabFragment {

    //region Construction

    public static ContactsTabFragment createFragment() {
        return new ContactsTabFragment();
    }

    //endregion

    //region Members
    private Contact m_updateContact = null;
    //endregion

    //region Lifecycle

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_tab_contacts, container, false);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Only adds the first page when no child is restored; after recreation the child manager
        // already holds the saved fragments, and replacing again would discard them.
        if (fragmentManager.getFragments().size() == 0) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fl_sub_fragment, PagesContactsFragment.createFragment())
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 comes from updateContactData(Contact); -1 is used on the retry after a
        // grant, so a second callback for the same request cannot loop back here.
        if (requestCode == 0) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted
                updateContactData(-1);
            } else {
                // Permission denied
                Toast.makeText(getContext(), R.string.warning_permission_write_contacts, Toast.LENGTH_LONG).show();
            }
        }
    }

    //endregion

    //region Handle

    public void showContact(Contact contact) {
        ContactFragment contactPage = ContactFragment.createFragment(contact);
        pushSubFragment(contactPage, "Contact");
    }

    //endregion

    //region Actions

    public void updateContactData(Contact updateContact) {
        // Kept in a field because the permission result arrives later, and the retry after a grant
        // needs the same contact.
        m_updateContact = updateContact;
        updateContactData(0);
    }

    /**
     * When the permission is not yet granted, nothing is written here; the write happens in
     * onRequestPermissionsResult once the user grants it.
     */
    private void updateContactData(int requestCode) {
        PermissionUtils.AcquirePermissionResult result = PermissionUtils.acquirePermission(this,
                Manifest.permission.WRITE_CONTACTS,
                requestCode);
        if (result == PermissionUtils.AcquirePermissionResult.Granted) {
            ContactUtils.updateContactData(getMainActivity(), m_updateContact);
        }
    }

    //endregion
}
