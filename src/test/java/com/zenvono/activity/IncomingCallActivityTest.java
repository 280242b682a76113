/*
 * Tests the incoming call screen. A registered app receives INVITEs from SipPeer, and the tests
 * check the answers the peer records, the screens started and the stored call history.
 */
package com.zenvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.zenvono.R;
import com.zenvono.db.CallDbHelper;
import com.zenvono.model.Call;
import com.zenvono.sip.CallLine;
import com.zenvono.sip.SipTestCase;

import org.junit.Test;

import java.util.List;

public class IncomingCallActivityTest extends SipTestCase {

    private IncomingCallActivity activity;

    /** The peer calls the registered app, which opens the incoming call screen. */
    private IncomingCallActivity ring() throws Exception {
        register();
        peer.invite(null);
        Intent started = nextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        activity = open(IncomingCallActivity.class, started);
        return activity;
    }

    @Test
    public void answeringConnectsAndOpensTheCallScreen() throws Exception {
        ring();
        // Bruno is the From display name that SipPeer.invite sends.
        assertEquals("Bruno", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        activity.findViewById(R.id.btAtender).performClick();
        waitFor(() -> line().getState() == CallLine.CallLineState.Connected && activity.isFinishing());
        assertTrue(peer.answered(200, "INVITE"));
        Intent started = nextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        CallActivity call = open(CallActivity.class, started);
        assertEquals("Em chamada...", ((TextView) call.findViewById(R.id.tv_line)).getText().toString());
    }

    @Test
    public void answeringOneOfTwoCallsLeavesTheOtherAnswerable() throws Exception {
        ring();
        peer.invite(null);
        waitFor(() -> engine().getCallManager().getLineByNumber(1).getState() == CallLine.CallLineState.Requested);
        activity.findViewById(R.id.btAtender).performClick();
        waitFor(() -> line().getState() == CallLine.CallLineState.Connected);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.btAtender).isEnabled());
    }

    @Test
    public void rejectingSendsBusy() throws Exception {
        ring();
        activity.findViewById(R.id.btRejeitar).performClick();
        // Rejecting finishes the screen at once, while the 486 reaches the peer later.
        assertTrue(activity.isFinishing());
        waitFor(() -> peer.answered(486, "INVITE"));
    }

    @Test
    public void callersCancelStoresAMissedCall() throws Exception {
        ring();
        // A CANCEL before answering stores a missed call from Bruno with zero duration, read back
        // with getAll(false).
        peer.cancel();
        waitFor(activity::isFinishing);
        List<Call> missed = new CallDbHelper().getAll(false);
        assertEquals(1, missed.size());
        assertEquals("Bruno", missed.get(0).userName);
        assertEquals(0, missed.get(0).duration);
    }

    @Test
    public void answerAfterZeroIsAnsweredAtOnce() throws Exception {
        register();
        // An answer-after=0 Call-Info header skips the incoming screen, so CallActivity starts
        // directly and the 200 follows without a tap.
        peer.invite("Call-Info: answer-after=0");
        assertEquals(CallActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        waitFor(() -> peer.answered(200, "INVITE") && line().getState() == CallLine.CallLineState.Connected);
    }
}
