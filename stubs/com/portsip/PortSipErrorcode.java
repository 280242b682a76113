/*
 * Stand-in for the SIP SDK, which no registry serves: written from the app's own calls, not from
 * the SDK. These are this replacement's own codes (PortSipErrorDecoder names them by reflection);
 * all are negative and distinct.
 */
package com.portsip;

public class PortSipErrorcode {

    /** No SIP stack: CreateCallManager or initialize was not called, or DeleteCallManager was. */
    public static final int ERROR_NOT_INITIALIZED = -1001;
    /** initialize was called twice on the same stack. */
    public static final int ERROR_ALREADY_INITIALIZED = -1002;
    /** Only UDP (0), TLS (1) and TCP (2) are supported. */
    public static final int ERROR_TRANSPORT_NOT_SUPPORTED = -1003;
    /** The local SIP port could not be opened. */
    public static final int ERROR_LISTEN_FAILED = -1004;
    /** No license key is accepted: there is nothing to unlock. */
    public static final int ERROR_LICENSE_KEY_NOT_ACCEPTED = -1005;
    /** setUser needs a user name and a SIP server. */
    public static final int ERROR_INVALID_ACCOUNT = -1006;
    /** No account was set (setUser), or it was removed (removeUser). */
    public static final int ERROR_NO_ACCOUNT = -1007;
    /** No call has this session id. */
    public static final int ERROR_UNKNOWN_SESSION = -1008;
    /** The call is not in a state that allows this, e.g. a re-INVITE is still pending. */
    public static final int ERROR_SESSION_STATE = -1009;
    /** An argument is out of range, e.g. a DTMF code. */
    public static final int ERROR_INVALID_ARGUMENT = -1010;
    /** JAIN-SIP could not build or send the message. */
    public static final int ERROR_SIP_FAILED = -1011;
}
