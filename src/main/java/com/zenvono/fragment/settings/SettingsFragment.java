package com.zenvono.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zenvono.R;
import com.zenvono.fragment.main.SettingsTabFragment;

/**
 * Base class for the settings screens; subclasses provide a layout and bind their views in
 * initView, where titleBar is the layout's titlebar toolbar, or null without one.
 */
public abstract class SettingsFragment extends Fragment {
    protected Toolbar titleBar = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container);
        initView(view, savedInstanceState);
        return view;
    }

    protected abstract View inflateView(LayoutInflater inflater, ViewGroup container);

    protected void initView(View view, Bundle state) {
        titleBar = view.findViewById(R.id.titlebar);
    }

    protected SettingsTabFragment getSettingsTabFragment() {
        // Assumes this fragment is nested inside a SettingsTabFragment; any other parent makes the
        // cast throw.
        return (SettingsTabFragment)getParentFragment();
    }
}
