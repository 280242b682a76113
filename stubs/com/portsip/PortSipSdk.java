/*
 * Stand-in for the SIP SDK, which no registry serves: written from the calls that the app's
 * PortSipEngine makes, not from the SDK.
 *
 * Really signal over SIP (JAIN-SIP): CreateCallManager and DeleteCallManager (make and drop the
 * stack), initialize (listens on UDP, TLS or TCP), setUser, setInstanceId, registerServer,
 * refreshRegistration, unRegisterServer, removeUser, call, hangUp, answerCall, rejectCall, hold,
 * unHold, updateCall, sendDtmf, refer, and addSipMessageHeader (its headers go on later requests
 * of that method). Incoming INVITE, re-INVITE, ACK, CANCEL, BYE, INFO, OPTIONS, MESSAGE and
 * NOTIFY are answered, other requests get 501. One digest challenge (401/407) is answered per
 * request, and a registration is refreshed before it runs out.
 *
 * Only keep their state and answer 0, as there is no media here (no RTP; the SDP only names the
 * codecs): addAudioCodec, addVideoCodec, clearAudioCodec, clearVideoCodec, createAudioConference,
 * destroyConference, joinToConference, removeFromConference, enableCallForward,
 * disableCallForward, displayLocalVideo, enable3GppTags, enableAEC, enableAGC, enableANS,
 * enableCNG, enableVAD, enableReliableProvisional, muteSession, sendVideo, setAudioDevice,
 * setLocalVideoWindow, setRemoteVideoWindow, setSrtpPolicy, setVideoDeviceId and
 * setVideoResolution. sendDtmf always uses SIP INFO, since RFC 2833 digits travel in RTP. The
 * STUN and outbound servers given to setUser are kept, not used. setLicenseKey accepts no key.
 *
 * Threads: the SIP work runs on one worker thread per stack. The public methods wait for it;
 * JAIN-SIP's own threads only hand their events over to it. Callbacks are posted to the Android
 * main looper (see post), never run inside the call that caused them.
 */
package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.Timeout;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class PortSipSdk {

    private static final String[] TRANSPORTS = {"udp", "tls", "tcp"};
    // What a client transaction is for, besides its method
    private static final String UNREGISTER = "UNREGISTER";
    private static final String REINVITE = "REINVITE";

    private volatile OnPortSIPEvent m_listener;
    private volatile ScheduledExecutorService m_worker;
    private volatile Thread m_workerThread;
    private volatile Account m_account;
    private volatile String m_instanceId;
    private volatile CountDownLatch m_unregistering;
    private final List<Integer> m_audioCodecs = new CopyOnWriteArrayList<>();
    private final List<Integer> m_videoCodecs = new CopyOnWriteArrayList<>();
    private final List<ExtraHeader> m_extraHeaders = new CopyOnWriteArrayList<>();
    private final Map<String, Object> m_mediaState = new ConcurrentHashMap<>();

    // Used on the worker thread only
    private SipStack m_stack;
    private SipProvider m_provider;
    private ListeningPoint m_listeningPoint;
    private AuthenticationHelper m_authHelper;
    private AddressFactory m_addressFactory;
    private HeaderFactory m_headerFactory;
    private MessageFactory m_messageFactory;
    private String m_transport;
    private int m_port;
    private String m_userAgent;
    private String m_localAddress = "127.0.0.1";
    private Account m_registered;
    private String m_registerCallId;
    private long m_registerCSeq;
    private int m_expires = 3600;
    private ScheduledFuture<?> m_refresh;
    private final Map<Long, Session> m_sessions = new HashMap<>();
    private long m_lastSessionId;

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        m_listener = listener;
    }

    public void CreateCallManager(Context context) {
        if (m_worker != null) {
            return;
        }
        ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "sip-worker");
            thread.setDaemon(true);
            m_workerThread = thread;
            return thread;
        });
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        m_worker = worker;
        sip(() -> {
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "com.portsip." + UUID.randomUUID());
            properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
            // Made directly: SipFactory.createSipStack would keep every dropped stack for good, and
            // SipFactory loads the implementation through javax.sip's class loader, not the app's
            m_stack = new SipStackImpl(properties);
            m_addressFactory = new AddressFactoryImpl();
            m_headerFactory = new HeaderFactoryImpl();
            m_messageFactory = new MessageFactoryImpl();
            m_authHelper = ((SipStackExt) m_stack).getAuthenticationHelper(
                    (transaction, realm) -> credentials(((Pending) transaction.getApplicationData()).account),
                    m_headerFactory);
            return 0;
        });
    }

    /** Drops the stack and its port, and forgets the account and the calls. */
    public void DeleteCallManager() {
        ScheduledExecutorService worker = m_worker;
        if (worker == null) {
            return;
        }
        CountDownLatch unregistering = m_unregistering;
        if (unregistering != null) {
            // Give the Expires 0 REGISTER a moment to be answered (and challenged)
            try {
                unregistering.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        sip(() -> {
            if (m_refresh != null) {
                m_refresh.cancel(false);
            }
            SipStack stack = m_stack;
            SipProvider provider = m_provider;
            if (m_listeningPoint != null) {
                m_stack.deleteListeningPoint(m_listeningPoint); // frees the port at once
            }
            if (stack != null) {
                // stop() takes a second, so it finishes on the worker after this call returns
                worker.execute(() -> {
                    EventScanner scanner = ((SipStackImpl) stack).getEventScanner();
                    stack.stop();
                    // The stopped scanner thread waits for one more event before it ends
                    scanner.addEvent(new EventWrapper(new EventObject(provider != null ? provider : stack), null));
                });
            }
            m_stack = null;
            m_provider = null;
            m_listeningPoint = null;
            m_sessions.clear();
            m_registered = null;
            m_unregistering = null;
            m_account = null;
            return 0;
        });
        worker.shutdown();
        m_worker = null;
    }

    /**
     * logLevel, logPath and maxLines have no effect here: no log is written and the number of
     * concurrent calls is not capped, whereas the SDK's initialize uses them for its log output
     * and for the most call lines it handles at once.
     */
    public int initialize(int transport, String localIp, int localSipPort, int logLevel, String logPath,
                          int maxLines, String userAgent, int unused1, int unused2, String unused3,
                          String unused4, boolean unused5, String unused6) {
        if (transport < 0 || transport >= TRANSPORTS.length) {
            return PortSipErrorcode.ERROR_TRANSPORT_NOT_SUPPORTED;
        }
        return sip(() -> {
            if (m_stack == null) {
                return PortSipErrorcode.ERROR_NOT_INITIALIZED;
            }
            if (m_provider != null) {
                return PortSipErrorcode.ERROR_ALREADY_INITIALIZED;
            }
            try {
                m_listeningPoint = m_stack.createListeningPoint(empty(localIp) ? "0.0.0.0" : localIp,
                        localSipPort, TRANSPORTS[transport]);
            } catch (Exception e) {
                return PortSipErrorcode.ERROR_LISTEN_FAILED;
            }
            m_provider = m_stack.createSipProvider(m_listeningPoint);
            m_provider.addSipListener(new Listener());
            m_transport = TRANSPORTS[transport];
            m_port = m_listeningPoint.getPort();
            m_userAgent = userAgent;
            return 0;
        });
    }

    public int setLicenseKey(String key) {
        return PortSipErrorcode.ERROR_LICENSE_KEY_NOT_ACCEPTED;
    }

    public int setUser(String userName, String displayName, String authName, String password,
                       String userDomain, String sipServer, int sipServerPort, String stunServer,
                       int stunServerPort, String outboundServer, int outboundServerPort) {
        if (empty(userName) || empty(sipServer)) {
            return PortSipErrorcode.ERROR_INVALID_ACCOUNT;
        }
        m_account = new Account(userName, displayName, empty(authName) ? userName : authName, password,
                empty(userDomain) ? sipServer : userDomain, sipServer, sipServerPort > 0 ? sipServerPort : 5060);
        keep("stunServer", stunServer + ":" + stunServerPort);
        keep("outboundServer", outboundServer + ":" + outboundServerPort);
        return 0;
    }

    public void removeUser() {
        m_account = null;
    }

    public int setInstanceId(String instanceId) {
        m_instanceId = instanceId;
        return 0;
    }

    /** retryTimes is not used: the engine retries by itself. */
    public int registerServer(int expires, int retryTimes) {
        return sip(() -> register(m_account, expires));
    }

    /** expires 0 keeps the interval used so far. */
    public int refreshRegistration(int expires) {
        return sip(() -> register(m_account, expires));
    }

    /** Uses the last registered account, which removeUser does not touch. */
    public int unRegisterServer() {
        return sip(() -> {
            Account account = m_registered;
            if (m_provider == null) {
                return PortSipErrorcode.ERROR_NOT_INITIALIZED;
            }
            if (account == null) {
                return PortSipErrorcode.ERROR_NO_ACCOUNT;
            }
            if (m_refresh != null) {
                m_refresh.cancel(false);
            }
            m_registered = null;
            m_unregistering = new CountDownLatch(1);
            return sendRegister(account, 0, UNREGISTER);
        });
    }

    /** Answers the new session id, or an error code (below 0). */
    public long call(String callee, boolean sendSdp, boolean videoCall) {
        return sip(() -> {
            Account account = m_account;
            if (m_provider == null) {
                return PortSipErrorcode.ERROR_NOT_INITIALIZED;
            }
            if (account == null) {
                return PortSipErrorcode.ERROR_NO_ACCOUNT;
            }
            if (empty(callee)) {
                return PortSipErrorcode.ERROR_INVALID_ARGUMENT;
            }
            findLocalAddress(account);
            Session session = new Session(++m_lastSessionId, true, UUID.randomUUID().toString());
            session.video = videoCall;
            session.offered = sendSdp;
            SipURI to = callee.startsWith("sip:") ? (SipURI) m_addressFactory.createURI(callee)
                    : target(callee, account.domain, account.port);
            Request request = request(Request.INVITE, to, account, m_addressFactory.createAddress(to),
                    session.callId, 1);
            if (!account.domain.equals(account.server)) {
                SipURI route = target(null, account.server, account.port);
                route.setLrParam();
                request.addHeader(m_headerFactory.createRouteHeader(m_addressFactory.createAddress(route)));
            }
            if (sendSdp) {
                setSdp(request, sdp(session, null));
            }
            session.request = request;
            session.invite = send(request, new Pending(Request.INVITE, session, account, false), null);
            m_sessions.put(session.id, session);
            return (int) session.id;
        });
    }

    /** CANCEL before the answer, BYE after it; an unanswered incoming call is declined. */
    public int hangUp(long sessionId) {
        return sip(() -> {
            Session session = m_sessions.get(sessionId);
            if (session == null) {
                return PortSipErrorcode.ERROR_UNKNOWN_SESSION;
            }
            session.ended = true;
            if (session.answered) {
                bye(session);
            } else if (session.outgoing) {
                // Kept until the INVITE's final answer: a 2xx that crosses the CANCEL gets a BYE
                m_provider.getNewClientTransaction(session.invite.createCancel()).sendRequest();
                return 0;
            } else {
                session.incoming.sendResponse(response(Response.DECLINE, session.request, session.toTag));
            }
            m_sessions.remove(sessionId);
            return 0;
        });
    }

    public int answerCall(long sessionId, boolean videoCall) {
        return sip(() -> {
            Session session = m_sessions.get(sessionId);
            if (session == null) {
                return PortSipErrorcode.ERROR_UNKNOWN_SESSION;
            }
            if (session.outgoing || session.answered) {
                return PortSipErrorcode.ERROR_SESSION_STATE;
            }
            session.video = videoCall;
            Response ok = response(Response.OK, session.request, session.toTag);
            setSdp(ok, sdp(session, session.offer));
            session.incoming.sendResponse(ok);
            session.answered = true;
            return 0;
        });
    }

    public int rejectCall(long sessionId, int code) {
        return sip(() -> {
            Session session = m_sessions.get(sessionId);
            if (session == null) {
                return PortSipErrorcode.ERROR_UNKNOWN_SESSION;
            }
            if (session.outgoing || session.answered) {
                return PortSipErrorcode.ERROR_SESSION_STATE;
            }
            session.incoming.sendResponse(response(code, session.request, session.toTag));
            m_sessions.remove(sessionId);
            return 0;
        });
    }

    public int hold(long sessionId) {
        return reInvite(sessionId, true, null);
    }

    public int unHold(long sessionId) {
        return reInvite(sessionId, false, null);
    }

    /** Sends a=sendrecv; answers an error code while an earlier re-INVITE is still pending. */
    public int updateCall(long sessionId, boolean enableAudio, boolean enableVideo) {
        return reInvite(sessionId, false, enableVideo);
    }

    /** Sends the digit in SIP INFO (application/dtmf-relay) whatever the method: no RTP here. */
    public int sendDtmf(long sessionId, int dtmfMethod, int code, int duration, boolean playDtmfTone) {
        if (code < 0 || code > 11) {
            return PortSipErrorcode.ERROR_INVALID_ARGUMENT;
        }
        String signal = code == 10 ? "*" : code == 11 ? "#" : String.valueOf(code);
        return inDialog(sessionId, Request.INFO, Request.INFO, (session, request) -> request.setContent(
                "Signal=" + signal + "\r\nDuration=" + duration + "\r\n",
                m_headerFactory.createContentTypeHeader("application", "dtmf-relay")));
    }

    /** Transfers the call: REFER with Refer-To referTo, or sip:referTo@domain for a number. */
    public int refer(long sessionId, String referTo) {
        Account account = m_account;
        if (empty(referTo)) {
            return PortSipErrorcode.ERROR_INVALID_ARGUMENT;
        }
        if (account == null && !referTo.startsWith("sip:")) {
            return PortSipErrorcode.ERROR_NO_ACCOUNT;
        }
        String target = referTo.startsWith("sip:") ? referTo : "sip:" + referTo + "@" + account.domain;
        return inDialog(sessionId, Request.REFER, Request.REFER, (session, request) -> request.addHeader(
                m_headerFactory.createReferToHeader(m_addressFactory.createAddress(target))));
    }

    /** Added to this session's later requests of that method (all sessions' for an id of 0 or less). */
    public int addSipMessageHeader(long sessionId, String methodName, int msgType, String headerName,
                                   String headerValue) {
        m_extraHeaders.add(new ExtraHeader(sessionId, methodName, headerName, headerValue));
        return 0;
    }

    public int addAudioCodec(int codec) {
        if (!m_audioCodecs.contains(codec)) {
            m_audioCodecs.add(codec);
        }
        return 0;
    }

    public int addVideoCodec(int codec) {
        if (!m_videoCodecs.contains(codec)) {
            m_videoCodecs.add(codec);
        }
        return 0;
    }

    public int clearAudioCodec() {
        m_audioCodecs.clear();
        return 0;
    }

    public int clearVideoCodec() {
        m_videoCodecs.clear();
        return 0;
    }

    public boolean isAudioCodecEmpty() {
        return m_audioCodecs.isEmpty();
    }

    public int createAudioConference() {
        return keep("conference", true);
    }

    public int destroyConference() {
        return keep("conference", null);
    }

    public int joinToConference(long sessionId) {
        return keep("conference." + sessionId, true);
    }

    public int removeFromConference(long sessionId) {
        return keep("conference." + sessionId, null);
    }

    public int enableCallForward(boolean forBusyOnly, String forwardTo) {
        return keep("callForward", (forBusyOnly ? "busy:" : "all:") + forwardTo);
    }

    public int disableCallForward() {
        return keep("callForward", null);
    }

    public int displayLocalVideo(boolean show) {
        return keep("displayLocalVideo", show);
    }

    public int enable3GppTags(boolean enable) {
        return keep("3GppTags", enable);
    }

    public int enableAEC(boolean enable) {
        return keep("AEC", enable);
    }

    public int enableAGC(boolean enable) {
        return keep("AGC", enable);
    }

    public int enableANS(boolean enable) {
        return keep("ANS", enable);
    }

    public int enableCNG(boolean enable) {
        return keep("CNG", enable);
    }

    public int enableVAD(boolean enable) {
        return keep("VAD", enable);
    }

    public int enableReliableProvisional(boolean enable) {
        return keep("reliableProvisional", enable);
    }

    public int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
                           boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        return keep("mute." + sessionId,
                new boolean[] {muteIncomingAudio, muteOutgoingAudio, muteIncomingVideo, muteOutgoingVideo});
    }

    public int sendVideo(long sessionId, boolean send) {
        return keep("sendVideo." + sessionId, send);
    }

    public int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        return keep("audioDevice", device);
    }

    public int setLocalVideoWindow(PortSIPVideoRenderer renderer) {
        return keep("localVideoWindow", renderer);
    }

    public int setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer renderer) {
        return keep("remoteVideoWindow." + sessionId, renderer);
    }

    public int setSrtpPolicy(int policy) {
        return keep("srtpPolicy", policy);
    }

    public int setVideoDeviceId(int deviceId) {
        return keep("videoDeviceId", deviceId);
    }

    public int setVideoResolution(int width, int height) {
        return keep("videoResolution", width + "x" + height);
    }

    /** Runs a callback on the Android main looper; package-private so a plain-JVM test can swap it. */
    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void fire(Callback callback) {
        post(() -> {
            OnPortSIPEvent listener = m_listener;
            if (listener != null) {
                callback.on(listener);
            }
        });
    }

    private int keep(String key, Object value) {
        if (value == null) {
            m_mediaState.remove(key);
        } else {
            m_mediaState.put(key, value);
        }
        return 0;
    }

    /** Runs job on the worker thread and waits for its answer. */
    private int sip(Job job) {
        ScheduledExecutorService worker = m_worker;
        if (worker == null) {
            return PortSipErrorcode.ERROR_NOT_INITIALIZED;
        }
        try {
            return Thread.currentThread() == m_workerThread ? job.run() : worker.submit(job::run).get();
        } catch (Exception e) {
            e.printStackTrace();
            return PortSipErrorcode.ERROR_SIP_FAILED;
        }
    }

    /** Hands a JAIN-SIP event over to the worker thread, unless its stack has been dropped. */
    private void queue(EventObject event, Task task) {
        ScheduledExecutorService worker = m_worker;
        try {
            if (worker != null) {
                worker.execute(() -> {
                    if (event.getSource() == m_provider) {
                        guard(task);
                    }
                });
            }
        } catch (RejectedExecutionException e) {
            // The stack is being dropped
        }
    }

    private static void guard(Task task) {
        try {
            task.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int register(Account account, int expires) throws Exception {
        if (m_provider == null) {
            return PortSipErrorcode.ERROR_NOT_INITIALIZED;
        }
        if (account == null) {
            return PortSipErrorcode.ERROR_NO_ACCOUNT;
        }
        if (expires > 0) {
            m_expires = expires;
        }
        if (account != m_registered) {
            m_registered = account;
            m_registerCallId = UUID.randomUUID().toString();
        }
        return sendRegister(account, m_expires, Request.REGISTER);
    }

    private int sendRegister(Account account, int expires, String kind) throws Exception {
        findLocalAddress(account);
        Request request = request(Request.REGISTER, target(null, account.server, account.port), account,
                address(account.displayName, account.user, account.domain), m_registerCallId, ++m_registerCSeq);
        request.addHeader(m_headerFactory.createExpiresHeader(expires));
        send(request, new Pending(kind, null, account, false), null);
        return 0;
    }

    private int reInvite(long sessionId, boolean hold, Boolean video) {
        return inDialog(sessionId, Request.INVITE, REINVITE, (session, request) -> {
            session.localHold = hold;
            if (video != null) {
                session.video = video;
            }
            setSdp(request, sdp(session, null));
        });
    }

    private int inDialog(long sessionId, String method, String kind, Edit edit) {
        return sip(() -> {
            Session session = m_sessions.get(sessionId);
            if (session == null) {
                return PortSipErrorcode.ERROR_UNKNOWN_SESSION;
            }
            if (!session.connected || (kind.equals(REINVITE) && session.reinviting)) {
                return PortSipErrorcode.ERROR_SESSION_STATE;
            }
            Request request = session.dialog.createRequest(method);
            decorate(request, session, m_account);
            edit.apply(session, request);
            send(request, new Pending(kind, session, m_account, false), session.dialog);
            session.reinviting |= kind.equals(REINVITE);
            return 0;
        });
    }

    private void bye(Session session) throws Exception {
        Request request = session.dialog.createRequest(Request.BYE);
        decorate(request, session, m_account);
        send(request, new Pending(Request.BYE, session, m_account, false), session.dialog);
    }

    private ClientTransaction send(Request request, Pending pending, Dialog dialog) throws SipException {
        ClientTransaction transaction = m_provider.getNewClientTransaction(request);
        transaction.setApplicationData(pending);
        if (dialog == null) {
            transaction.sendRequest();
        } else {
            dialog.sendRequest(transaction);
        }
        return transaction;
    }

    private Request request(String method, SipURI uri, Account account, Address to, String callId, long cseq)
            throws Exception {
        Request request = m_messageFactory.createRequest(uri, method,
                m_headerFactory.createCallIdHeader(callId),
                m_headerFactory.createCSeqHeader(cseq, method),
                m_headerFactory.createFromHeader(address(account.displayName, account.user, account.domain), tag()),
                m_headerFactory.createToHeader(to, null),
                new ArrayList<>(Collections.singletonList(
                        m_headerFactory.createViaHeader(m_localAddress, m_port, m_transport, null))),
                m_headerFactory.createMaxForwardsHeader(70));
        decorate(request, null, account);
        return request;
    }

    /** Contact (on INVITE, REFER, REGISTER), User-Agent and the headers of addSipMessageHeader. */
    private void decorate(Request request, Session session, Account account) throws ParseException {
        String method = request.getMethod();
        if (method.equals(Request.INVITE) || method.equals(Request.REFER) || method.equals(Request.REGISTER)) {
            request.setHeader(contact(account));
        }
        if (!empty(m_userAgent)) {
            request.setHeader(m_headerFactory.createUserAgentHeader(Collections.singletonList(m_userAgent)));
        }
        for (ExtraHeader header : m_extraHeaders) {
            if (header.method.equalsIgnoreCase(method)
                    && (header.sessionId <= 0 || (session != null && header.sessionId == session.id))) {
                request.addHeader(m_headerFactory.createHeader(header.name, header.value));
            }
        }
    }

    private ContactHeader contact(Account account) throws ParseException {
        SipURI uri = m_addressFactory.createSipURI(account == null ? null : account.user, m_localAddress);
        uri.setPort(m_port);
        if (!m_transport.equals("udp")) {
            uri.setTransportParam(m_transport);
        }
        ContactHeader contact = m_headerFactory.createContactHeader(m_addressFactory.createAddress(uri));
        if (!empty(m_instanceId)) {
            contact.setParameter("+sip.instance", "\"<urn:uuid:" + m_instanceId + ">\"");
        }
        return contact;
    }

    private SipURI target(String user, String host, int port) throws ParseException {
        SipURI uri = m_addressFactory.createSipURI(user, host);
        uri.setPort(port);
        if (!m_transport.equals("udp")) {
            uri.setTransportParam(m_transport);
        }
        return uri;
    }

    private Address address(String displayName, String user, String host) throws ParseException {
        Address address = m_addressFactory.createAddress(m_addressFactory.createSipURI(user, host));
        if (!empty(displayName)) {
            address.setDisplayName(displayName);
        }
        return address;
    }

    private Response response(int code, Request request, String toTag) throws ParseException {
        Response response = m_messageFactory.createResponse(code, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null && code > 100) {
            to.setTag(toTag != null ? toTag : tag());
        }
        if (code < 300 && request.getMethod().equals(Request.INVITE)) {
            response.addHeader(contact(m_account));
        }
        return response;
    }

    private void respond(RequestEvent event, int code, String sdp) throws Exception {
        ServerTransaction transaction = event.getServerTransaction();
        if (transaction == null) {
            transaction = m_provider.getNewServerTransaction(event.getRequest());
        }
        Response response = response(code, event.getRequest(), null);
        if (sdp != null) {
            setSdp(response, sdp);
        }
        transaction.sendResponse(response);
    }

    private void ack(Dialog dialog, Response response, String sdp) throws Exception {
        Request ack = dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber());
        if (sdp != null) {
            setSdp(ack, sdp);
        }
        dialog.sendAck(ack);
    }

    /** Via, Contact and SDP carry the local address that routes to the server (127.0.0.1 for a local one). */
    private void findLocalAddress(Account account) throws ParseException {
        String local = "127.0.0.1";
        try {
            InetAddress server = InetAddress.getByName(account.server);
            if (!server.isLoopbackAddress()) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.connect(server, account.port);
                    if (!socket.getLocalAddress().isAnyLocalAddress()) {
                        local = socket.getLocalAddress().getHostAddress().replaceAll("%.*", "");
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // An unknown server: the request itself will fail
        }
        m_localAddress = local;
        m_listeningPoint.setSentBy(local + ":" + m_port);
    }

    private void onRequest(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        String method = request.getMethod();
        Session session = find(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
        boolean inDialog = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null;
        String text = request.toString();
        if (session == null && (method.equals(Request.BYE) || method.equals(Request.INFO)
                || method.equals(Request.CANCEL) || (inDialog && method.equals(Request.INVITE)))) {
            respond(event, inDialog || method.equals(Request.CANCEL)
                    ? Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST : Response.NOT_IMPLEMENTED, null);
            return;
        }
        switch (method) {
            case Request.ACK:
                if (session != null && session.answered && !session.connected) {
                    session.connected = true;
                    fire(listener -> listener.onInviteConnected(session.id));
                }
                break;
            case Request.INVITE:
                if (session == null) {
                    incoming(event);
                } else if (inDialog) {
                    reInvited(event, session);
                }
                // else a repeat of the first INVITE: its transaction answers it
                break;
            case Request.CANCEL:
                if (session.outgoing || session.answered) {
                    respond(event, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, null);
                    break;
                }
                respond(event, Response.OK, null);
                session.incoming.sendResponse(response(Response.REQUEST_TERMINATED, session.request, session.toTag));
                m_sessions.remove(session.id);
                fire(listener -> listener.onInviteClosed(session.id));
                break;
            case Request.BYE:
                respond(event, Response.OK, null);
                m_sessions.remove(session.id);
                fire(listener -> listener.onInviteClosed(session.id));
                break;
            case Request.INFO:
                respond(event, Response.OK, null);
                fire(listener -> listener.onRecvInfo(text));
                break;
            case Request.OPTIONS:
                respond(event, Response.OK, null);
                fire(listener -> listener.onRecvOptions(text));
                break;
            case Request.MESSAGE:
                respond(event, Response.OK, null);
                message(request, session, text);
                break;
            case Request.NOTIFY:
                respond(event, Response.OK, null);
                break;
            default:
                respond(event, Response.NOT_IMPLEMENTED, null);
        }
    }

    private void incoming(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        ServerTransaction transaction = event.getServerTransaction() != null
                ? event.getServerTransaction() : m_provider.getNewServerTransaction(request);
        Session session = new Session(++m_lastSessionId, false,
                ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
        session.request = request;
        session.incoming = transaction;
        session.offer = body(request);
        session.toTag = tag();
        transaction.sendResponse(response(Response.RINGING, request, session.toTag));
        session.dialog = transaction.getDialog();
        m_sessions.put(session.id, session);
        Address from = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
        Address to = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress();
        String sdp = session.offer;
        String text = request.toString();
        fire(listener -> listener.onInviteIncoming(session.id, display(from), from.getURI().toString(),
                display(to), to.getURI().toString(), codecs(sdp, "audio"), codecs(sdp, "video"),
                formats(sdp, "audio") != null, formats(sdp, "video") != null, text));
    }

    private void reInvited(RequestEvent event, Session session) throws Exception {
        String sdp = body(event.getRequest());
        respond(event, Response.OK, sdp(session, sdp));
        if (sdp != null && held(sdp)) {
            session.remoteHold = true;
            fire(listener -> listener.onRemoteHold(session.id));
        } else if (sdp != null && session.remoteHold) {
            session.remoteHold = false;
            fire(listener -> listener.onRemoteUnHold(session.id, codecs(sdp, "audio"), codecs(sdp, "video"),
                    formats(sdp, "audio") != null, formats(sdp, "video") != null));
        }
    }

    private void message(Request request, Session session, String text) {
        ContentTypeHeader type = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
        String mimeType = type == null ? "" : type.getContentType();
        String subMimeType = type == null ? "" : type.getContentSubType();
        byte[] data = request.getRawContent() == null ? new byte[0] : request.getRawContent();
        if (session != null) {
            fire(listener -> listener.onRecvMessage(session.id, mimeType, subMimeType, data, data.length));
            return;
        }
        Address from = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
        Address to = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress();
        fire(listener -> listener.onRecvOutOfDialogMessage(display(from), from.getURI().toString(), display(to),
                to.getURI().toString(), mimeType, subMimeType, data, data.length, text));
    }

    private void onResponse(ResponseEvent event) throws Exception {
        ClientTransaction transaction = event.getClientTransaction();
        Pending pending = transaction == null ? null : (Pending) transaction.getApplicationData();
        if (pending == null) {
            return;
        }
        Response response = event.getResponse();
        int code = response.getStatusCode();
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                && !pending.challenged && pending.account != null
                && (pending.session == null || !pending.session.ended)) {
            // Answered once; a second challenge is a failure
            ClientTransaction retry = m_authHelper.handleChallenge(response, transaction, m_provider, 5);
            retry.setApplicationData(new Pending(pending.kind, pending.session, pending.account, true));
            if (pending.session == null) {
                m_registerCSeq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
            } else if (pending.kind.equals(Request.INVITE)) {
                pending.session.invite = retry;
            }
            Dialog dialog = retry.getDialog();
            if (dialog != null && dialog.getState() == DialogState.CONFIRMED) {
                dialog.sendRequest(retry);
            } else {
                retry.sendRequest();
            }
            return;
        }
        outcome(pending, response, code, response.getReasonPhrase(), event.getDialog());
    }

    private void onTimeout(TimeoutEvent event) throws Exception {
        if (event.isServerTransaction() || event.getTimeout() != Timeout.TRANSACTION) {
            return;
        }
        Pending pending = (Pending) event.getClientTransaction().getApplicationData();
        if (pending != null) {
            outcome(pending, null, Response.REQUEST_TIMEOUT, "Request Timeout", null);
        }
    }

    private void outcome(Pending pending, Response response, int code, String reason, Dialog dialog)
            throws Exception {
        String message = response == null ? "" : response.toString();
        Session session = pending.session;
        switch (pending.kind) {
            case Request.REGISTER:
                registered(response, code, reason, message);
                break;
            case UNREGISTER:
                CountDownLatch unregistering = m_unregistering;
                if (code >= 200 && unregistering != null) {
                    unregistering.countDown();
                }
                break;
            case Request.INVITE:
                invited(session, response, code, reason, message, dialog);
                break;
            case REINVITE:
                if (code >= 200) {
                    session.reinviting = false;
                }
                if (code / 100 == 2) {
                    ack(dialog, response, null);
                }
                break;
            case Request.REFER:
                if (code / 100 == 2) {
                    fire(listener -> listener.onReferAccepted(session.id));
                } else if (code >= 300) {
                    fire(listener -> listener.onReferRejected(session.id, reason, code));
                }
                break;
            default:
                // BYE, INFO: nothing to tell
        }
    }

    private void registered(Response response, int code, String reason, String message) {
        if (code < 200) {
            return;
        }
        if (code >= 300) {
            fire(listener -> listener.onRegisterFailure(reason, code, message));
            return;
        }
        ExpiresHeader expires = response.getExpires();
        long delay = Math.max(30000L, (expires != null ? expires.getExpires() : m_expires) * 900L);
        if (m_refresh != null) {
            m_refresh.cancel(false);
        }
        m_refresh = m_worker.schedule(() -> guard(() -> register(m_account, 0)), delay, TimeUnit.MILLISECONDS);
        fire(listener -> listener.onRegisterSuccess(reason, code, message));
    }

    private void invited(Session session, Response response, int code, String reason, String message,
                         Dialog dialog) throws Exception {
        boolean live = !session.ended && m_sessions.get(session.id) == session;
        String sdp = response == null ? null : body(response);
        if (code < 200) {
            if (!live) {
                return;
            }
            if (code == Response.TRYING) {
                fire(listener -> listener.onInviteTrying(session.id));
            } else if (code == Response.RINGING) {
                fire(listener -> listener.onInviteRinging(session.id, reason, code, message));
            } else if (code == Response.SESSION_PROGRESS) {
                fire(listener -> listener.onInviteSessionProgress(session.id, codecs(sdp, "audio"),
                        codecs(sdp, "video"), sdp != null, formats(sdp, "audio") != null,
                        formats(sdp, "video") != null, message));
            }
            return;
        }
        if (code >= 300) {
            m_sessions.remove(session.id);
            if (live) {
                fire(listener -> listener.onInviteFailure(session.id, reason, code, message));
            }
            return;
        }
        session.dialog = dialog;
        ack(dialog, response, session.offered ? null : sdp(session, sdp));
        if (!live) {
            bye(session);
            m_sessions.remove(session.id);
            return;
        }
        if (session.answered) {
            return;
        }
        session.answered = true;
        session.connected = true;
        Address from = ((FromHeader) response.getHeader(FromHeader.NAME)).getAddress();
        Address to = ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress();
        fire(listener -> listener.onInviteAnswered(session.id, display(from), from.getURI().toString(),
                display(to), to.getURI().toString(), codecs(sdp, "audio"), codecs(sdp, "video"),
                formats(sdp, "audio") != null, formats(sdp, "video") != null, message));
        fire(listener -> listener.onInviteConnected(session.id));
    }

    private Session find(String callId) {
        for (Session session : m_sessions.values()) {
            if (session.callId.equals(callId)) {
                return session;
            }
        }
        return null;
    }

    /** A minimal offer (offer null) or answer: codecs by payload number, no media behind it. */
    private String sdp(Session session, String offer) {
        String address = (m_localAddress.contains(":") ? "IP6 " : "IP4 ") + m_localAddress;
        String direction = "a=" + direction(offer, session.localHold) + "\r\n";
        int port = (m_port + 2) & ~1;
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + session.id + " " + ++session.sdpVersion + " IN "
                + address + "\r\ns=-\r\nc=IN " + address + "\r\nt=0 0\r\n");
        if (offer == null || formats(offer, "audio") != null) {
            media(sdp, "audio", m_audioCodecs, formats(offer, "audio"), true, port, direction);
        }
        if (offer == null ? session.video : formats(offer, "video") != null) {
            media(sdp, "video", m_videoCodecs, formats(offer, "video"), session.video, port + 2, direction);
        }
        return sdp.toString();
    }

    private static void media(StringBuilder sdp, String kind, List<Integer> codecs, String offered, boolean active,
                              int port, String direction) {
        List<String> payloads = new ArrayList<>();
        for (int codec : codecs) {
            if (offered == null || (" " + offered + " ").contains(" " + codec + " ")) {
                payloads.add(String.valueOf(codec));
            }
        }
        if (payloads.isEmpty()) {
            active = false;
            payloads.add(empty(offered) ? "0" : offered.split(" ")[0]);
        }
        sdp.append("m=").append(kind).append(' ').append(active ? port : 0).append(" RTP/AVP ")
                .append(String.join(" ", payloads)).append("\r\n");
        for (String payload : payloads) {
            String name = rtpmap(payload);
            if (name != null) {
                sdp.append("a=rtpmap:").append(payload).append(' ').append(name).append("\r\n");
            }
        }
        sdp.append(direction);
    }

    private static String rtpmap(String payload) {
        switch (payload) {
            case "0": return "PCMU/8000";
            case "3": return "GSM/8000";
            case "8": return "PCMA/8000";
            case "9": return "G722/8000";
            case "18": return "G729/8000";
            default: return null;
        }
    }

    /** Our direction: hold sends only; an answer also follows what the offer allows. */
    private static String direction(String offer, boolean hold) {
        boolean send = offer == null || !held(offer);
        boolean receive = !hold && (offer == null || !(offer.contains("a=recvonly") || offer.contains("a=inactive")));
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private static boolean held(String sdp) {
        return sdp.contains("a=sendonly") || sdp.contains("a=inactive") || sdp.contains("c=IN IP4 0.0.0.0");
    }

    /** The payload numbers of the first m=kind line, or null when there is none. */
    private static String formats(String sdp, String kind) {
        if (sdp != null) {
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=" + kind + " ")) {
                    String[] fields = line.trim().split(" ", 4);
                    return fields.length > 3 ? fields[3] : "";
                }
            }
        }
        return null;
    }

    private static String codecs(String sdp, String kind) {
        String formats = formats(sdp, kind);
        return formats == null ? "" : formats;
    }

    private void setSdp(Message message, String sdp) throws ParseException {
        message.setContent(sdp, m_headerFactory.createContentTypeHeader("application", "sdp"));
    }

    private static String body(Message message) {
        byte[] raw = message.getRawContent();
        return raw == null || raw.length == 0 ? null : new String(raw, StandardCharsets.UTF_8);
    }

    private static String display(Address address) {
        return address.getDisplayName() == null ? "" : address.getDisplayName();
    }

    private static String tag() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    private static UserCredentials credentials(Account account) {
        return new UserCredentials() {
            @Override
            public String getUserName() {
                return account.authName;
            }

            @Override
            public String getPassword() {
                return account.password;
            }

            @Override
            public String getSipDomain() {
                return account.server;
            }
        };
    }

    private final class Listener implements SipListener {
        @Override
        public void processRequest(RequestEvent event) {
            queue(event, () -> onRequest(event));
        }

        @Override
        public void processResponse(ResponseEvent event) {
            queue(event, () -> onResponse(event));
        }

        @Override
        public void processTimeout(TimeoutEvent event) {
            queue(event, () -> onTimeout(event));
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

    private interface Job {
        int run() throws Exception;
    }

    private interface Task {
        void run() throws Exception;
    }

    private interface Edit {
        void apply(Session session, Request request) throws Exception;
    }

    private interface Callback {
        void on(OnPortSIPEvent listener);
    }

    private static final class Account {
        final String user, displayName, authName, password, domain, server;
        final int port;

        Account(String user, String displayName, String authName, String password, String domain,
                String server, int port) {
            this.user = user;
            this.displayName = displayName;
            this.authName = authName;
            this.password = password;
            this.domain = domain;
            this.server = server;
            this.port = port;
        }
    }

    /** What a client transaction is for: its application data. */
    private static final class Pending {
        final String kind;
        final Session session;
        final Account account;
        final boolean challenged;

        Pending(String kind, Session session, Account account, boolean challenged) {
            this.kind = kind;
            this.session = session;
            this.account = account;
            this.challenged = challenged;
        }
    }

    private static final class Session {
        final long id;
        final boolean outgoing;
        final String callId;
        Request request;            // the INVITE that opened the call
        ClientTransaction invite;   // outgoing: its transaction
        ServerTransaction incoming; // incoming: its transaction
        Dialog dialog;
        String offer;               // incoming: the caller's SDP
        String toTag;               // incoming: our To tag
        boolean offered = true;     // outgoing: the INVITE carried our SDP
        boolean video, answered, connected, ended, reinviting, localHold, remoteHold;
        long sdpVersion;

        Session(long id, boolean outgoing, String callId) {
            this.id = id;
            this.outgoing = outgoing;
            this.callId = callId;
        }
    }

    private static final class ExtraHeader {
        final long sessionId;
        final String method, name, value;

        ExtraHeader(long sessionId, String method, String name, String value) {
            this.sessionId = sessionId;
            this.method = method;
            this.name = name;
            this.value = value;
        }
    }
}
