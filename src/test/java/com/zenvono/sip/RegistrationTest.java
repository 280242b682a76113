/*
 * Drives PortSipEngine's registration against the SipPeer. It covers the digest challenge, failing
 * over to SETTING_SIP_SERVER2 after a 403 or a timeout, a blank second server, a blank extension,
 * unregistering, and a call requested before registering. Results are read from the events that
 * SipTestCase records, with last() picking the newest event of a given type. requestRegistration
 * only sends the request and hands it to the service, so a test can set the peer's mode first and
 * then watch the failures; register() is used where a registration must succeed.
 */
package com.zenvono.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvono.AppDefines;
import com.zenvono.R;
import com.zenvono.SipPeer;
import com.zenvono.event.call.RegisterCallEvent;
import com.zenvono.event.call.UnregisterCallEvent;
import com.zenvono.manager.settings.SettingsManager;
import com.zenvono.sip.data.CallRequestData;
import com.zenvono.sip.data.RegisterRequestData;
import com.zenvono.sip.data.UnregisterRequestData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;

public class RegistrationTest extends SipTestCase {

    @Test
    public void aDigestChallengeIsAnsweredAndTheServiceIsOn() throws Exception {
        register();
        // The first REGISTER is challenged, and the second answers it with an Authorization
        // header.
        assertEquals(2, peer.received("REGISTER").size());
        assertTrue(peer.received("REGISTER").get(1).getHeader(AuthorizationHeader.NAME) != null);
        // Events arrive on the bus asynchronously, so the test waits for the first one before
        // reading it.
        waitFor(() -> !events.isEmpty());
        assertTrue(((RegisterCallEvent) events.get(0)).success);
        // get returns an object, so the value is compared with a boxed true.
        assertEquals(true, SettingsManager.getInstance(app).get("sip_service_on"));
    }

    @Test
    public void aForbiddenRegistrationFailsAndIsTriedOnTheSecondServer() throws Exception {
        // The peer answers every REGISTER with Forbidden.
        startPeer().registerMode = SipPeer.Mode.FORBID;
        SettingsManager.getInstance(app).set(AppDefines.SETTING_SIP_SERVER2, "localhost");
        requestRegistration();
        waitFor(() -> peer.received(Request.REGISTER).size() == 2 && last(events, RegisterCallEvent.class) != null);
        RegisterCallEvent failure = last(events, RegisterCallEvent.class);
        assertFalse(failure.success);
        // A Forbidden answer is reported with the invalid credentials text.
        assertEquals(app.getString(R.string.invalid_credentials), failure.message);
        List<Request> registers = peer.received(Request.REGISTER);
        // The first attempt goes to the first server and the second to SETTING_SIP_SERVER2.
        assertEquals("127.0.0.1", ((SipURI) registers.get(0).getRequestURI()).getHost());
        assertEquals("localhost", ((SipURI) registers.get(1).getRequestURI()).getHost());
        assertFalse(engine().isRegistered());
    }

    @Test
    public void aTimedOutRegistrationIsTriedOnTheSecondServerThenOnceMoreOnTheFirst() throws Exception {
        // The peer never answers a REGISTER.
        startPeer().registerMode = SipPeer.Mode.TIME_OUT;
        SettingsManager.getInstance(app).set(AppDefines.SETTING_SIP_SERVER2, "localhost");
        requestRegistration();
        waitFor(() -> peer.received(Request.REGISTER).size() == 3);
        List<String> hosts = new ArrayList<>();
        for (Request register : peer.received(Request.REGISTER)) {
            hosts.add(((SipURI) register.getRequestURI()).getHost());
        }
        // After a timeout the engine goes on from the second server back to the first, so three
        // attempts are made, whereas the Forbidden test waits for two.
        assertEquals(Arrays.asList("127.0.0.1", "localhost", "127.0.0.1"), hosts);
    }

    @Test
    public void aBlankSecondServerRetriesTheFirst() throws Exception {
        startPeer().registerMode = SipPeer.Mode.FORBID;
        // A new empty String, not the literal, so only a check of its content treats it as blank.
        SettingsManager.getInstance(app).set(AppDefines.SETTING_SIP_SERVER2, new String()); // as a cleared field gives it
        requestRegistration();
        waitFor(() -> peer.received(Request.REGISTER).size() == 2);
        // With no usable second server, the retry goes to the first server again.
        assertEquals("127.0.0.1", ((SipURI) peer.received(Request.REGISTER).get(1).getRequestURI()).getHost());
    }

    @Test
    public void aBlankExtensionIsReportedAndRegisteringWorksOnceItIsFilledIn() throws Exception {
        startPeer();
        SettingsManager.getInstance(app).set(AppDefines.SETTING_USER_NAME, new String()); // as a cleared field gives it
        requestRegistration();
        waitFor(() -> last(events, RegisterCallEvent.class) != null);
        // A blank extension is reported in an event instead of being sent to the server.
        assertEquals("Por favor informe o ramal.", last(events, RegisterCallEvent.class).message);
        SettingsManager.getInstance(app).set(AppDefines.SETTING_USER_NAME, SipPeer.USER);
        // The same flow succeeds once the user name is set back.
        register();
    }

    @Test
    public void aTryingForASessionWithNoLineIsIgnored() throws Exception {
        // 12345 is a session id that no line holds; the test passes if the callback returns
        // without throwing.
        register().onInviteTrying(12345);
    }

    @Test
    public void unregisterSendsExpiresZero() throws Exception {
        PortSipEngine engine = register();
        PortSipEngine.request(app, new UnregisterRequestData());
        deliverServiceIntents();
        // The last REGISTER the peer got is the unregister.
        Request last = peer.received(Request.REGISTER).get(peer.received(Request.REGISTER).size() - 1);
        assertEquals(0, ((ExpiresHeader) last.getHeader(ExpiresHeader.NAME)).getExpires());
        assertFalse(engine.isRegistered());
        // Unregistering turns the "sip_service_on" setting off.
        assertEquals(false, SettingsManager.getInstance(app).get("sip_service_on"));
        assertTrue(last(events, UnregisterCallEvent.class).success);
    }

    @Test
    public void aCallRequestedBeforeRegisteringIsPlacedOnceRegistered() throws Exception {
        startPeer();
        createService();
        // The call is requested while the service is not registered; the engine registers first
        // and then places it.
        PortSipEngine.request(app, new CallRequestData("3002", false));
        deliverServiceIntents();
        waitFor(() -> line().getState() == CallLine.CallLineState.Connected);
        assertTrue(engine().isRegistered());
        // The INVITE is addressed to the requested number 3002.
        assertEquals("3002", ((SipURI) peer.received(Request.INVITE).get(0).getRequestURI()).getUser());
    }

    /** Creates the service and hands it a register request, as Connect does, without waiting. */
    private void requestRegistration() {
        createService();
        PortSipEngine.request(app, new RegisterRequestData());
        deliverServiceIntents();
    }
}
