/*
 * Screens incoming calls through the system's call screening hook: each call gets a default
 * response, which lets it through, and each invocation is logged.
 */
package com.zenvono.service;

import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.util.Log;

public class IncomingCallService extends CallScreeningService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("CallBouncer", "onStartCommand()");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onScreenCall(Call.Details callDetails) {
        // Default response: every call is let through
        CallResponse.Builder builder = new CallResponse.Builder();
        Log.e("CallBouncer", "Call screening service triggered");
        respondToCall(callDetails, builder.build());
    }
}
