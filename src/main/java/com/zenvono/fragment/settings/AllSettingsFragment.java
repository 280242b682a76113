/*
 * Shows the top-level settings list, routes taps on it to the parent tab fragment and sets the
 * screen title.
 */
package com.zenvono.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvono.R;
import com.zenvono.adapter.AllSettingsAdapter;

public class AllSettingsFragment extends SettingsFragment {
    public static final String FRAGMENT_TAG = "AllSettings";

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_settings_all, container, false);
    }

    @Override
    protected void initView(View view, Bundle state) {
        super.initView(view, state);

        ListView lvItems = view.findViewById(R.id.lv_items);
        // The adapter supplies the rows, so its order must match the position numbers handled in
        // the switch below.
        lvItems.setAdapter(new AllSettingsAdapter(getContext()));

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only position 0 is handled, opening the account settings through the parent
                // SettingsTabFragment; taps on any other row do nothing.
                switch (position) {
                    case 0:
                        getSettingsTabFragment().showAccountSettings();
                        break;
                }
            }
        });

        // titleBar is the layout's toolbar, found by SettingsFragment.initView.
        TextView tvTitle = titleBar.findViewById(R.id.tv_title);
        // Needs super.initView to have run first, since that call sets titleBar.
        tvTitle.setText(R.string.title_settings);
    }

    public static AllSettingsFragment createFragment() {
        return new AllSettingsFragment();
    }
}
