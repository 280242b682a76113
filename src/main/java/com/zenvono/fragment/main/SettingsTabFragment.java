/*
 * Shows the settings tab. On first view creation, the account settings fragment is placed in the
 * sub-fragment container. showAccountSettings pushes another account settings page onto the child
 * back stack, so back navigation returns to the previous page.
 */
package com.zenvono.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.zenvono.R;
import com.zenvono.fragment.settings.AccountSettingsFragment;

/**
 * Configurações
 */
public class SettingsTabFragment extends TabFragment {

    //region Construction

    public static SettingsTabFragment createFragment() {
        return new SettingsTabFragment();
    }

    //endregion

    //region Lifecycle

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_tab_settings, container, false);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The initial page is added only when the child manager restored nothing, so recreation
        // does not stack a second settings page over the restored one.
        if (fragmentManager.getFragments().size() == 0) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fl_sub_fragment, AccountSettingsFragment.createFragment())
                    .commit();
        }
    }

    //endregion

    //region Handle

    public void showAccountSettings() {
        AccountSettingsFragment accountPage = AccountSettingsFragment.createFragment();
        // Pushed under the tag "AccountSettings", so the tab's back navigation can pop it and
        // reveal the page beneath.
        pushSubFragment(accountPage, "AccountSettings");
    }

    //endregion
}
