package com.zenvono;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The far end of the SIP tests, on 127.0.0.1: a registrar with digest authentication, a callee
 * and a caller, written with JAIN-SIP. It records every request and response it gets.
 */
public class SipPeer implements SipListener {

    public static final String USER = "3001";
    public static final String PASSWORD = "secret";
    private static final String REALM = "zenvono";

    /**
     * registerMode reads FORBID and TIME_OUT, and any other value goes through the digest check;
     * inviteMode reads ACCEPT and REJECT_BUSY, and any other value, RING included, stops after
     * 180.
     */
    public enum Mode { ACCEPT, FORBID, TIME_OUT, REJECT_BUSY, RING }

    public final int port;
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final List<Response> responses = new CopyOnWriteArrayList<>();
    /** REGISTER answers: ACCEPT after one digest challenge, or FORBID with 403. */
    public volatile Mode registerMode = Mode.ACCEPT;
    /** INVITE answers, each after a 100 Trying: ACCEPT (180 then 200), REJECT_BUSY (486) or RING (180 only). */
    public volatile Mode inviteMode = Mode.ACCEPT;

    private final SipStack m_stack;
    private final SipProvider m_provider;
    private final AddressFactory m_addresses;
    private final HeaderFactory m_headers;
    private final MessageFactory m_messages;
    /**
     * Set by invite, by an incoming initial INVITE that is not rejected and by a 2xx to an INVITE;
     * inDialog sends on whichever was set last.
     */
    private volatile Dialog m_dialog;
    /**
     * Kept only so cancel can build a CANCEL for it.
     */
    private volatile ClientTransaction m_invite;

    public SipPeer() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed so the stack can
        // listen on that number.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "peer-" + port);
        m_stack = new SipStackImpl(properties);
        m_addresses = new AddressFactoryImpl();
        m_headers = new HeaderFactoryImpl();
        m_messages = new MessageFactoryImpl();
        m_provider = m_stack.createSipProvider(m_stack.createListeningPoint("127.0.0.1", port, "udp"));
        m_provider.addSipListener(this);
    }

    public void stop() {
        m_stack.stop();
    }

    public List<Request> received(String method) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests) {
            if (request.getMethod().equals(method)) {
                result.add(request);
            }
        }
        return result;
    }

    public boolean answered(int status, String method) {
        for (Response response : responses) {
            // Looks only at responses this peer received, so it checks answers the app sent,
            // matched by status and CSeq method.
            if (response.getStatusCode() == status && ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod().equals(method)) {
                return true;
            }
        }
        return false;
    }

    public static String body(Message message) {
        return message.getRawContent() == null ? "" : new String(message.getRawContent(), StandardCharsets.UTF_8);
    }

    /** Calls the app at the Contact address of its last REGISTER, with an extra header line if given. */
    public void invite(String extraHeader) throws Exception {
        // Takes the Contact of the first recorded REGISTER and throws when none has arrived; with
        // the transport parameter dropped the URI defaults to UDP.
        ContactHeader contact = (ContactHeader) received(Request.REGISTER).get(0).getHeader(ContactHeader.NAME);
        SipURI target = (SipURI) contact.getAddress().getURI().clone();
        target.removeParameter("transport");
        SipURI from = m_addresses.createSipURI("3002", "127.0.0.1");
        from.setPort(port);
        // From is 3002 at this peer with display name Bruno and a tag unique per call; the To has
        // no tag, which makes this an initial INVITE.
        Request invite = m_messages.createRequest(target, Request.INVITE, m_provider.getNewCallId(),
                m_headers.createCSeqHeader(1L, Request.INVITE),
                m_headers.createFromHeader(m_addresses.createAddress("Bruno", from), "peer" + System.nanoTime()),
                m_headers.createToHeader(m_addresses.createAddress(target), null),
                new ArrayList<>(List.of(m_headers.createViaHeader("127.0.0.1", port, "udp", null))),
                m_headers.createMaxForwardsHeader(70));
        invite.addHeader(m_headers.createContactHeader(m_addresses.createAddress(from)));
        if (extraHeader != null) {
            // Split on the first ": ", so "Call-Info: answer-after=0" gives the name Call-Info and
            // the value answer-after=0.
            ExtensionHeaderImpl header = new ExtensionHeaderImpl(extraHeader.split(": ")[0]);
            header.setValue(extraHeader.split(": ", 2)[1]);
            invite.addHeader(header);
        }
        invite.setContent(sdp("sendrecv"), m_headers.createContentTypeHeader("application", "sdp"));
        m_invite = m_provider.getNewClientTransaction(invite);
        // The dialog is taken from the client transaction before sending, so inDialog can use it
        // once the call is answered.
        m_dialog = m_invite.getDialog();
        m_invite.sendRequest();
    }

    public void cancel() throws Exception {
        m_provider.getNewClientTransaction(m_invite.createCancel()).sendRequest();
    }

    /** Sends a request in the dialog of the last call, a re-INVITE with the given direction. */
    public void inDialog(String method, String direction) throws Exception {
        // A null direction sends no body, as for BYE; a direction such as sendonly sends an SDP
        // offer carrying that attribute.
        Request request = m_dialog.createRequest(method);
        if (direction != null) {
            request.setContent(sdp(direction), m_headers.createContentTypeHeader("application", "sdp"));
        }
        m_dialog.sendRequest(m_provider.getNewClientTransaction(request));
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        requests.add(request);
        try {
            // Reuses the stack's server transaction when there is one; ACK never gets one because
            // it is not answered.
            ServerTransaction transaction = event.getServerTransaction() != null ? event.getServerTransaction()
                    : request.getMethod().equals(Request.ACK) ? null : m_provider.getNewServerTransaction(request);
            switch (request.getMethod()) {
                case Request.ACK:
                    return;
                case Request.REGISTER:
                    transaction.sendResponse(register(request));
                    return;
                case Request.INVITE:
                    // A To tag marks a request inside an existing dialog, so a re-INVITE is
                    // answered at once with 200 and SDP.
                    if (((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null) {
                        transaction.sendResponse(withSdp(response(200, request)));
                        return;
                    }
                    transaction.sendResponse(response(100, request));
                    if (inviteMode == Mode.REJECT_BUSY) {
                        transaction.sendResponse(response(486, request));
                    } else {
                        transaction.sendResponse(response(180, request));
                        // Kept after 180, so inDialog can use the incoming call even when no 200
                        // follows.
                        m_dialog = transaction.getDialog();
                        if (inviteMode == Mode.ACCEPT) {
                            transaction.sendResponse(withSdp(response(200, request)));
                        }
                    }
                    return;
                case Request.REFER:
                    transaction.sendResponse(response(202, request));
                    return;
                default:
                    transaction.sendResponse(response(200, request));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response register(Request request) throws Exception {
        AuthorizationHeader authorization = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        // Mode checks come before the credentials, so FORBID answers 403 even to a first REGISTER
        // without Authorization.
        if (registerMode == Mode.FORBID) {
            return response(403, request);
        }
        if (registerMode == Mode.TIME_OUT) {
            return response(408, request);
        }
        // The challenge nonce is not stored, so a later REGISTER is checked against whatever nonce
        // it carries.
        if (authorization == null) {
            Response challenge = response(401, request);
            challenge.addHeader(m_headers.createHeader("WWW-Authenticate",
                    "Digest realm=\"" + REALM + "\", nonce=\"n" + System.nanoTime() + "\", algorithm=MD5"));
            return challenge;
        }
        // Digest without qop: the MD5 of HA1, the nonce and HA2, where HA1 hashes
        // user:realm:password and HA2 hashes REGISTER:uri; a mismatch gets 403 rather than a new
        // challenge.
        String expected = md5(md5(USER + ":" + REALM + ":" + PASSWORD) + ":" + authorization.getNonce() + ":"
                + md5("REGISTER:" + authorization.getURI()));
        return response(expected.equals(authorization.getResponse()) ? 200 : 403, request);
    }

    private Response response(int status, Request request) throws Exception {
        Response response = m_messages.createResponse(status, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        // The tag comes from the Call-ID hash, so every response above 100 for one call carries
        // the same To tag, while 100 Trying carries none.
        if (to.getTag() == null && status > 100) {
            to.setTag("peer" + Math.abs(request.getHeader("Call-ID").hashCode()));
        }
        SipURI contact = m_addresses.createSipURI("3002", "127.0.0.1");
        contact.setPort(port);
        response.addHeader(m_headers.createContactHeader(m_addresses.createAddress(contact)));
        return response;
    }

    private Response withSdp(Response response) throws Exception {
        response.setContent(sdp("sendrecv"), m_headers.createContentTypeHeader("application", "sdp"));
        return response;
    }

    private static String sdp(String direction) {
        // Fixed audio offer on port 40000 with payload types 0 and 8; only the final attribute
        // line changes with direction.
        return "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 40000 RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=" + direction + "\r\n";
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as unsigned, and %032x pads leading zeros, so the hex is
        // always 32 characters.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        responses.add(response);
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // Only a 2xx to an INVITE needs this side's ACK, built with the same CSeq number; this
        // covers both first answers and answers to re-INVITEs.
        if (cseq.getMethod().equals(Request.INVITE) && response.getStatusCode() / 100 == 2) {
            try {
                m_dialog = event.getDialog();
                m_dialog.sendAck(m_dialog.createAck(cseq.getSeqNumber()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
