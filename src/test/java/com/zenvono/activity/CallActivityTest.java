/*
 * Drives CallActivity against a SipPeer through the helpers of SipTestCase and checks both the
 * screen and the SIP requests the peer recorded. Most tests first connect an outgoing call to
 * 3002. The busy case instead sets the peer to reject before dialing.
 */
package com.zenvono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvono.R;
import com.zenvono.SipPeer;
import com.zenvono.db.CallDbHelper;
import com.zenvono.event.call.FailureCallEvent;
import com.zenvono.model.Call;
import com.zenvono.sip.CallLine;
import com.zenvono.sip.PortSipEngine;
import com.zenvono.sip.SipTestCase;
import com.zenvono.sip.data.CallRequestData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import javax.sip.header.ReferToHeader;
import javax.sip.message.Request;

public class CallActivityTest extends SipTestCase {

    private CallActivity activity;

    /**
     * Returns only once the line is Connected and the status label already shows the in-call text.
     */
    private CallActivity connect() throws Exception {
        activity = dial("3002");
        waitFor(() -> line().getState() == CallLine.CallLineState.Connected && text(R.id.tv_line).equals("Em chamada..."));
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void answeredCallShowsItsTimerAndThePeersByeStoresIt() throws Exception {
        connect();
        assertEquals("3002", text(R.id.tv_name));
        assertEquals("", text(R.id.tv_call_info));
        // Advancing the main looper one second lets the timer tick, and the pattern accepts any
        // value from 00:00 to 00:09.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(R.id.tv_call_info).matches("00:0\\d"));

        peer.inDialog(Request.BYE, null);
        waitFor(activity::isFinishing);
        List<Call> history = new CallDbHelper().getAll(true);
        assertEquals(1, history.size());
        assertEquals("3002", history.get(0).userName);
    }

    @Test
    public void busyPeerFailsTheCall() throws Exception {
        // The mode is set before dialing, so the INVITE gets 100 then 486 and no 180.
        startPeer().inviteMode = SipPeer.Mode.REJECT_BUSY;
        activity = dial("3002");
        waitFor(() -> last(events, FailureCallEvent.class) != null);
        assertEquals(0, last(events, FailureCallEvent.class).lineNumber);
        assertEquals(CallLine.CallLineState.Failed, line().getState());
        assertNull(activity.getCurrentChannel());
    }

    @Test
    public void holdSendsSendonlyAndResumeSendrecv() throws Exception {
        connect();
        // Hold sends a re-INVITE whose SDP is sendonly and relabels the button Continuar; a second
        // press brings back sendrecv and the label Espera.
        click(R.id.pb_hold);
        waitFor(() -> !reInvites().isEmpty());
        assertTrue(SipPeer.body(reInvites().get(0)).contains("a=sendonly"));
        assertEquals("Continuar", text(R.id.txtEspera));

        click(R.id.pb_hold);
        waitFor(() -> SipPeer.body(reInvites().get(0)).contains("a=sendrecv"));
        assertEquals("Espera", text(R.id.txtEspera));
    }

    @Test
    public void numpadKeySendsItsDtmfInfo() throws Exception {
        connect();
        click(R.id.pb_numpad);
        // Each key sends its own INFO, and the INFO order and the on-screen 5# follow the press
        // order.
        click(R.id.bt_5);
        click(R.id.bt_Sharp);
        waitFor(() -> peer.received(Request.INFO).size() == 2);
        assertTrue(SipPeer.body(peer.received(Request.INFO).get(0)).contains("Signal=5"));
        assertTrue(SipPeer.body(peer.received(Request.INFO).get(1)).contains("Signal=#"));
        assertEquals("5#", text(R.id.tv_call_info));
    }

    @Test
    public void transferScreenRefersTheCallToTheTypedNumber() throws Exception {
        connect();
        click(R.id.pb_transfer);
        TransferActivity transfer = open(TransferActivity.class, shadowOf(activity).getNextStartedActivity());
        // An empty number shows the error toast and sends no REFER.
        transfer.findViewById(R.id.bt_transfer).performClick();
        assertEquals(app.getString(R.string.error_empty_user_name), ShadowToast.getTextOfLatestToast());
        assertTrue(peer.received(Request.REFER).isEmpty());

        ((TextView) transfer.findViewById(R.id.et_number)).setText(" 3003 ");
        transfer.findViewById(R.id.bt_transfer).performClick();
        assertTrue(transfer.isFinishing());
        waitFor(() -> !peer.received(Request.REFER).isEmpty());
        ReferToHeader referTo = (ReferToHeader) peer.received(Request.REFER).get(0).getHeader(ReferToHeader.NAME);
        assertEquals("sip:3003@127.0.0.1", referTo.getAddress().getURI().toString());
    }

    @Test
    public void backDuringACallShowsTheReturnToCallBanner() throws Exception {
        // MainActivity is opened before the call, so its return-to-call banner exists when back
        // leaves the call screen.
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        connect();
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_return_to_call).getVisibility());
    }

    @Test
    public void holdIsDisabledDuringAConference() throws Exception {
        connect();
        PortSipEngine.request(app, new CallRequestData("3003", false));
        deliverServiceIntents();
        waitFor(() -> engine().getCallManager().getLineByNumber(1).getState() == CallLine.CallLineState.Connected
                && text(R.id.txtAddcall).equals("Conferência"));
        click(R.id.pb_newcall);
        assertTrue(activity.isOnConference);
        assertFalse(activity.findViewById(R.id.pb_hold).isEnabled());
    }
}
