/*
 * Checks that IncomingCallService is the app's call screening service: the manifest must declare
 * it for the screening interface and guard it with BIND_SCREENING_SERVICE. Screening an incoming
 * call from tel:3002 must send back a response for that same call with no restriction set. It runs
 * on the plain Robolectric runner, with no SIP peer.
 */
package com.zenvono.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.CallScreeningService.CallResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallServiceTest {

    @Test
    public void aScreenedCallIsLetThrough() {
        Context app = RuntimeEnvironment.getApplication();
        // resolveService gives null when no service in the package declares the interface, so the
        // test then fails on serviceInfo.
        ServiceInfo declared = app.getPackageManager().resolveService(
                new Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).serviceInfo;
        assertEquals(IncomingCallService.class.getName(), declared.name);
        assertEquals(Manifest.permission.BIND_SCREENING_SERVICE, declared.permission);
        IncomingCallService service = Robolectric.buildService(IncomingCallService.class).create().get();
        Call.Details call = CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:3002"))
                .setCallDirection(Call.Details.DIRECTION_INCOMING).build();
        service.onScreenCall(call);
        // get() fails the test when the service never responded to the call.
        ShadowCallScreeningService.RespondToCallInput answer =
                ((ShadowCallScreeningService) Shadow.extract(service)).getLastRespondToCallInput().get();
        assertSame(call, answer.getCallDetails());
        CallResponse response = answer.getCallResponse();
        // Every flag is false: the call is neither blocked, rejected nor silenced, and it keeps
        // its call log entry and notification.
        assertFalse(response.getDisallowCall() || response.getRejectCall() || response.getSilenceCall()
                || response.getSkipCallLog() || response.getSkipNotification());
    }
}
