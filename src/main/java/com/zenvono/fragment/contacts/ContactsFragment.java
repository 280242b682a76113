/*
 * Base class for the screens in the contacts tab. onCreateView is fixed to call inflateView and
 * then initView. initView makes any view with id titlebar the main activity's support action bar
 * and hides its title text. getTabFragment casts the parent fragment, so subclasses must sit
 * directly under a ContactsTabFragment.
 */
package com.zenvono.fragment.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zenvono.R;
import com.zenvono.activity.MainActivity;
import com.zenvono.fragment.main.ContactsTabFragment;

public abstract class ContactsFragment  extends Fragment {
    protected Toolbar titleBar = null;

    protected ContactsTabFragment getTabFragment() {
        return (ContactsTabFragment)getParentFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container);

        initView(view, savedInstanceState);

        return view;
    }

    protected abstract View inflateView(LayoutInflater inflater, ViewGroup container);

    protected void initView(View view, Bundle savedInstanceState) {
        titleBar = view.findViewById(R.id.titlebar);
        if (titleBar != null) {
            MainActivity mainActivity = getTabFragment().getMainActivity();
            mainActivity.setSupportActionBar(titleBar);
            ActionBar actionBar = mainActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }
}
