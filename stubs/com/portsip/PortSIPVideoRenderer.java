/*
 * Stand-in for the SIP SDK, which no registry serves: written from the app's own calls
 * (VideoCallFragment and its layout), not from the SDK. There is no video here, so the view
 * draws nothing; PortSipSdk only keeps a reference to it.
 */
package com.portsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PortSIPVideoRenderer extends View {

    public PortSIPVideoRenderer(Context context) {
        super(context);
    }

    public PortSIPVideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
