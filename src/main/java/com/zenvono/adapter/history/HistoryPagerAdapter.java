/*
 * Serves the history tab's two pages, creating a fresh fragment for each position the pager asks
 * for.
 */
package com.zenvono.adapter.history;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvono.adapter.PagerAdapter;
import com.zenvono.fragment.history.HistoryPageFragment;
import com.zenvono.fragment.history.IncomingHistoryPageFragment;
import com.zenvono.fragment.history.OutgoingHistoryPageFragment;

/**
 * Page 0 lists the incoming calls, page 1 the outgoing ones.
 */
public class HistoryPagerAdapter extends PagerAdapter<HistoryPageFragment> {

    public HistoryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the outgoing page; getCount keeps positions to 0 and 1.
        return position == 0 ? IncomingHistoryPageFragment.createFragment() : OutgoingHistoryPageFragment.createFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
