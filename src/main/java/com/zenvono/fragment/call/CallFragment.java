/*
 * Base for top-level call screens hosted by CallActivity, reaching the current channel and engine
 * through that activity. Once its view exists it registers itself with the activity. updateChannel
 * forwards to every child fragment that has a view, first letting it update its channel and then
 * redrawing it.
 */
package com.zenvono.fragment.call;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenvono.activity.CallActivity;
import com.zenvono.sip.CallChannel;
import com.zenvono.sip.PortSipEngine;

public abstract class CallFragment extends Fragment {
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getCallActivity().onFragmentViewCreated(this);
	}

	protected CallActivity getCallActivity() {
		return (CallActivity)getActivity();
	}

	protected CallChannel getCurrentChannel() {
		return getCallActivity().getCurrentChannel();
	}
	
	protected PortSipEngine getEngine() {
		return getCallActivity().getEngine();
	}
	
	public abstract String getFragmentTag();
	
	public void updateChannel(boolean enforce) {
    	for(Fragment item : getChildFragmentManager().getFragments()) {
    		if(item.getView() == null)
    			continue;
			// Every child with a view must be a CallSubFragment, or this cast throws.
			CallSubFragment fragment = (CallSubFragment)item;
    		fragment.updateChannel(enforce);
    		fragment.refreshScreen();
    	}
	}
}
