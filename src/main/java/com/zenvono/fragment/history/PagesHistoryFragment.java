/*
 * Hosts the history pages in a ViewPager, fed by a HistoryPagerAdapter built on the child fragment
 * manager. Creating the adapter in onCreate lets it outlive view recreation. The clear button
 * empties the call records of both pages, and page changes are forwarded to selectTab.
 */
package com.zenvono.fragment.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.zenvono.R;
import com.zenvono.adapter.history.HistoryPagerAdapter;
import com.zenvono.widget.Tab;

public class PagesHistoryFragment extends HistoryFragment {
    private HistoryPagerAdapter m_adapter;

    private ViewPager vPager;
    private Tab vTab0,vTab1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The child fragment manager makes the pages children of this fragment, so their
        // getParentFragment casts resolve to this class.
        m_adapter = new HistoryPagerAdapter(getChildFragmentManager());
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_history_pages, container, false);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);

        view.findViewById(R.id.bt_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes the adapter holds two pages; each clear() deletes that page's direction
                // from the database.
                m_adapter.getFragment(0).clear();
                m_adapter.getFragment(1).clear();
            }
        });

        //pager
        vPager = view.findViewById(R.id.pager);
        vPager.setAdapter(m_adapter);
        // A limit of page count minus one keeps every page alive next to the current one, so the
        // page fragments stay attached while off screen.
        vPager.setOffscreenPageLimit(m_adapter.getCount()-1);
        vPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int state){}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

            @Override
            public void onPageSelected(int position){
                selectTab(position);
            }
        });

        // Applies the initial page, since onPageSelected does not fire for the page shown at
        // setup.
        selectTab(vPager.getCurrentItem());
    }

    private void selectTab(final int iPosition){

    }

    public static PagesHistoryFragment createFragment(){
        return new PagesHistoryFragment();
    }
}
