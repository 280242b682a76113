package com.zenvono.sip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenvono.AppApplication;
import com.zenvono.AppTestCase;
import com.zenvono.R;
import com.zenvono.activity.CallActivity;
import com.zenvono.event.call.CallEvent;
import com.zenvono.event.call.CallEventBus;
import com.zenvono.sip.data.CallRequestData;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.header.ToHeader;
import javax.sip.message.Request;

/**
 * Base of the call tests: records the events on CallEventBus, opens the app's screens as Android
 * would and closes them (and their subscriptions to the bus) when the test ends.
 */
public abstract class SipTestCase extends AppTestCase {

    /**
     * Copy-on-write so the list can be read while events are added from another thread.
     */
    protected final List<CallEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Subscribed when the test instance is built, before the test runs, so no event of the test is
     * missed.
     */
    private final rx.Subscription m_events = CallEventBus.subscribe(new rx.Subscriber<CallEvent>() {
        @Override public void onCompleted() {}
        @Override public void onError(Throwable e) {}
        @Override public void onNext(CallEvent event) { events.add(event); }
    });
    private final List<ActivityController<?>> m_screens = new ArrayList<>();

    @After
    public void closeScreens() {
        // The bus outlives the test; without this the subscriber keeps collecting after the test
        // ends.
        m_events.unsubscribe();
        for (ActivityController<?> screen : m_screens) {
            // Destroys every screen opened by open(), in the order they were opened.
            screen.destroy();
        }
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        m_screens.add(screen);
        // setup() runs create, start and resume, as Android does when showing a screen.
        return screen.setup().get();
    }

    /** Waits for the next activity started anywhere in the app and returns its intent. */
    protected Intent nextStartedActivity() {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        // Each read consumes the intent, so later calls see only newer starts.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Dials the number as the dial pad does and opens the call screen. */
    protected CallActivity dial(String number) throws Exception {
        register();
        PortSipEngine.request(app, new CallRequestData(number, false));
        deliverServiceIntents();
        return open(CallActivity.class, CallActivity.getStartIntent(app));
    }

    /** Waits for the call screen the app opens for a call and for the call to connect on it. */
    protected void assertCallScreenShows(String name) {
        Intent started = nextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        CallActivity call = open(CallActivity.class, started);
        TextView tvName = call.findViewById(R.id.tv_name);
        TextView tvLine = call.findViewById(R.id.tv_line);
        // Waits for both the connected line and the screen's label, not just one of them.
        waitFor(() -> line().getState() == CallLine.CallLineState.Connected && tvLine.getText().toString().equals("Em chamada..."));
        assertEquals(name, tvName.getText().toString());
    }

    protected static <T> T last(List<?> items, Class<T> type) {
        // Scans from the end so the newest event of the type wins; null when there is none.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (type.isInstance(items.get(i))) {
                return type.cast(items.get(i));
            }
        }
        return null;
    }

    protected static PortSipEngine engine() {
        return AppApplication.getInstance().getEngine();
    }

    /** The first line, the one a single call takes. */
    protected static CallLine line() {
        return engine().getCallManager().getLineByNumber(0);
    }

    /** The in-dialog INVITEs the peer got, the last first. */
    protected List<Request> reInvites() {
        List<Request> result = new ArrayList<>();
        for (Request invite : peer.received(Request.INVITE)) {
            // A To tag marks an INVITE sent within an existing dialog; the first INVITE of a call
            // has none.
            if (((ToHeader) invite.getHeader(ToHeader.NAME)).getTag() != null) {
                // Inserting at the front puts the newest first.
                result.add(0, invite);
            }
        }
        return result;
    }
}
