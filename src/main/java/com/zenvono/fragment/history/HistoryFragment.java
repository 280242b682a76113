/*
 * Base for the history screens. The final onCreateView always runs the subclass's inflateView and
 * then initView. When the layout has a view with the titlebar id, initView installs it as the main
 * activity's action bar with the title hidden. getTabFragment requires the parent fragment to be a
 * HistoryTabFragment.
 */
package com.zenvono.fragment.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zenvono.R;
import com.zenvono.activity.MainActivity;
import com.zenvono.fragment.main.HistoryTabFragment;

public abstract class HistoryFragment extends Fragment {
    protected Toolbar titleBar=null;

    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflateView(inflater, container);
        initView(view,savedInstanceState);
        return view;
    }

    protected abstract View inflateView(LayoutInflater inflater, final ViewGroup container);

    protected void initView(final View view, Bundle savedInstanceState){
        titleBar=view.findViewById(R.id.titlebar);
        // Layouts without a titlebar view leave the current action bar untouched.
        if(titleBar!=null) {
            MainActivity mainActivity=getTabFragment().getMainActivity();
            mainActivity.setSupportActionBar(titleBar);
            ActionBar supportActionBar = mainActivity.getSupportActionBar();
            if(supportActionBar!=null){
                supportActionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    protected HistoryTabFragment getTabFragment(){
        // The cast fails with ClassCastException if this fragment is hosted by any other parent.
        return (HistoryTabFragment)getParentFragment();
    }
}
