/*
 * Shows the call history tab. The history pages fragment goes into the sub-fragment container the
 * first time the view is built. showContact then pushes a detail page built from both the contact
 * and the chosen call onto the child back stack, so going back returns to the history pages.
 */
package com.zenvono.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvono.R;
import com.zenvono.fragment.history.ContactHistoryFragment;
import com.zenvono.fragment.history.PagesHistoryFragment;
import com.zenvono.model.Call;
import com.zenvono.model.Contact;

/**
 * Histórico de Chamadas
 */
public class HistoryTabFragment extends TabFragment {

    //region Construction

    public static HistoryTabFragment createFragment() {
        return new HistoryTabFragment();
    }

    //endregion

    //region Lifecycle

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_tab_history, container, false);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Only an empty child manager gets the initial page; after recreation the restored
        // fragments, including any pushed detail page, are kept as they are.
        if (fragmentManager.getFragments().size() == 0) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fl_sub_fragment, PagesHistoryFragment.createFragment())
                    .commit();
        }
    }

    //endregion

    //region Handle

    public void showContact(Contact contact, Call call) {
        Fragment contactPage = ContactHistoryFragment.createFragment(contact, call);
        // Added to the back stack under the tag "Contact", so the tab's back navigation pops it
        // and the history pages show again.
        pushSubFragment(contactPage, "Contact");
    }

    //endregion
}
