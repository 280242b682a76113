/*
 * Base for panels nested inside ControlCallFragment; every accessor goes through the parent, which
 * must be a ControlCallFragment, on to the CallActivity. updateChannel does nothing by default,
 * while refreshScreen must be supplied.
 */
package com.zenvono.fragment.call;

import androidx.fragment.app.Fragment;

import com.zenvono.activity.CallActivity;
import com.zenvono.sip.CallChannel;
import com.zenvono.sip.PortSipEngine;

public abstract class CallSubFragment extends Fragment {
	protected ControlCallFragment getControlCallFragment() {
		return (ControlCallFragment)getParentFragment();
	}
	
	protected CallActivity getCallActivity() {
		return getControlCallFragment().getCallActivity();
	}
	
	protected PortSipEngine getEngine() {
		return getControlCallFragment().getEngine();
	}

	protected CallChannel getCurrentChannel() {
		return getControlCallFragment().getCurrentChannel();
	}
	
	public abstract String getFragmentTag();
	
	public void updateChannel(boolean enforce) {
	}
	
	public abstract void refreshScreen();

}
