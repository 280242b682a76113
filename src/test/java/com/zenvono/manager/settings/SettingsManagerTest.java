/*
 * Checks that after startListenChanges, a set, a setObject and a remove on SettingsManager each
 * put exactly one SettingsEvent on SettingsEventBus. The events arrive in call order and carry the
 * new value.
 */
package com.zenvono.manager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zenvono.AppTestCase;
import com.zenvono.event.settings.SettingsEvent;
import com.zenvono.event.settings.SettingsEventBus;
import com.zenvono.model.Call;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SettingsManagerTest extends AppTestCase {

    @Test
    public void whileListeningEachChangeIsAnnouncedOnceWithItsValue() {
        List<SettingsEvent> events = new ArrayList<>();
        rx.Subscription subscription = SettingsEventBus.subscribe(new rx.Subscriber<SettingsEvent>() {
            @Override public void onCompleted() {}
            @Override public void onError(Throwable e) {}
            @Override public void onNext(SettingsEvent event) { events.add(event); }
        });
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.startListenChanges();
        Call call = new Call(true, 1L, "3002", "Ana");
        settings.set("stun_server", "stun.local");
        settings.setObject("last_call", call);
        settings.remove("stun_server");
        // Runs posted work before the subscription ends, so deliveries made later on the main
        // looper still count.
        idle();
        subscription.unsubscribe();
        assertEquals(3, events.size());
        assertEquals("stun.local", events.get(0).getValue());
        // setObject hands listeners the same Call instance, while remove reports null.
        assertSame(call, events.get(1).getValue());
        assertNull(events.get(2).getValue());
    }
}
