/*
 * After registering, the finish action must clear the saved login flag, unregister with a REGISTER
 * whose Expires is 0, leave the foreground with its notification removed, and stop the service
 * itself.
 */
package com.zenvono.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenvono.AppTestCase;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowService;

import javax.sip.header.ExpiresHeader;

public class PortSipServiceTest extends AppTestCase {

    @Test
    public void finishLogsOutUnregistersRemovesTheNotificationAndStops() throws Exception {
        PortSipEngine engine = register();
        app.startService(new Intent(app, PortSipService.class).setAction(PortSipService.ACTION_FINISH));
        // Hands the intent just started to the running PortSipService.
        deliverServiceIntents();
        assertFalse(new SharedPreferencesUtil().loadPreferences(app));
        assertFalse(engine.isRegistered());
        // isRegistered is already false, but the Expires 0 REGISTER reaches the peer later, so the
        // test waits for it.
        waitFor(() -> peer.received("REGISTER").stream()
                .anyMatch(request -> ((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires() == 0));
        ShadowService service = shadowOf(serviceController.get());
        assertTrue(service.isForegroundStopped() && service.getNotificationShouldRemoved());
        assertTrue(service.isStoppedBySelf());
    }
}
