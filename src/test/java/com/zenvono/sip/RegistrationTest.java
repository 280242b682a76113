package com.zenvono.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvono.AppTestCase;
import com.zenvono.event.call.CallEvent;
import com.zenvono.event.call.CallEventBus;
import com.zenvono.event.call.RegisterCallEvent;
import com.zenvono.manager.settings.SettingsManager;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.header.AuthorizationHeader;

public class RegistrationTest extends AppTestCase {

    @Test
    public void aDigestChallengeIsAnsweredAndTheServiceIsOn() throws Exception {
        List<CallEvent> events = new CopyOnWriteArrayList<>();
        CallEventBus.subscribe(new rx.Subscriber<CallEvent>() {
            @Override public void onCompleted() {}
            @Override public void onError(Throwable e) {}
            @Override public void onNext(CallEvent event) { events.add(event); }
        });
        register();
        assertEquals(2, peer.received("REGISTER").size());
        assertTrue(peer.received("REGISTER").get(1).getHeader(AuthorizationHeader.NAME) != null);
        waitFor(() -> !events.isEmpty());
        assertTrue(((RegisterCallEvent) events.get(0)).success);
        assertEquals(true, SettingsManager.getInstance(app).get("sip_service_on"));
    }
}
