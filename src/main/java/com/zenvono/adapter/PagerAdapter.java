/*
 * Extends FragmentPagerAdapter so that each page fragment returned by instantiateItem is
 * remembered by position, and callers can fetch the live page with getFragment. destroyItem
 * detaches through the superclass, removes the fragment from the manager at once and then forgets
 * it. getItemPosition makes the pager rebuild every page on notifyDataSetChanged.
 */
package com.zenvono.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class PagerAdapter<T extends Fragment> extends FragmentPagerAdapter {

    private FragmentManager m_fragmentManager;
    private Map<Integer, T> m_map = new HashMap<>();

    public PagerAdapter(FragmentManager fm) {
        super(fm);
        this.m_fragmentManager = fm;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T fragment = ( T ) super.instantiateItem(container, position);
        // Recording here covers both newly created and restored fragments, since both pass through
        // the superclass call.
        m_map.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);

        try {
            // commitNow removes the fragment synchronously. If nothing was recorded for this
            // position, getFragment returns null, and the catch lets the map cleanup below still
            // run.
            m_fragmentManager.beginTransaction().remove(getFragment(position)).commitNow();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        m_map.remove(position);
    }

    public T getFragment(int position) {
        return m_map.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE marks every page as changed, so a data change destroys and re-creates all
        // pages instead of keeping stale ones.
        return POSITION_NONE;
    }

}
