/*
 * Stand-in for the SIP SDK, which no registry serves: written from the app's own calls, not from
 * the SDK. It declares exactly the callbacks that PortSipEngine overrides, with its signatures.
 * PortSipSdk calls them on the Android main looper; it only ever calls onRegisterSuccess,
 * onRegisterFailure, onInviteIncoming, onInviteTrying, onInviteSessionProgress, onInviteRinging,
 * onInviteAnswered, onInviteFailure, onInviteConnected, onInviteClosed, onRemoteHold,
 * onRemoteUnHold, onReferAccepted, onReferRejected, onRecvOptions, onRecvInfo, onRecvMessage and
 * onRecvOutOfDialogMessage. The others have nothing behind them here (media, presence, etc.).
 */
package com.portsip;

public interface OnPortSIPEvent {

    void onRegisterSuccess(String statusText, int statusCode, String sipMessage);

    void onRegisterFailure(String statusText, int statusCode, String sipMessage);

    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage);

    void onInviteTrying(long sessionId);

    void onInviteSessionProgress(long sessionId, String audioCodecs, String videoCodecs, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage);

    void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage);

    void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage);

    void onInviteFailure(long sessionId, String reason, int statusCode, String sipMessage);

    void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage);

    void onInviteConnected(long sessionId);

    void onInviteBeginingForward(String s);

    void onInviteClosed(long sessionId);

    void onDialogStateUpdated(String temp, String dialogState, String shareLineStatus, String debug);

    void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

    void onRemoteHold(long sessionId);

    void onReceivedRefer(long sessionId, long l, String refereTo, String referSipMessage, String s2);

    void onReferAccepted(long sessionId);

    void onReferRejected(long sessionId, String s, int i);

    void onTransferTrying(long sessionId);

    void onTransferRinging(long sessionId);

    void onACTVTransferSuccess(long sessionId);

    void onACTVTransferFailure(long sessionId, String s, int i);

    void onReceivedSignaling(long sessionId, String s);

    void onSendingSignaling(long sessionId, String s);

    void onWaitingVoiceMessage(String s, int i, int i1, int i2, int i3);

    void onWaitingFaxMessage(String s, int i, int i1, int i2, int i3);

    void onRecvDtmfTone(long sessionId, int tone);

    void onRecvOptions(String optionsMessage);

    void onRecvInfo(String s);

    void onRecvNotifyOfSubscription(long l, String s, byte[] bytes, int i);

    void onPresenceRecvSubscribe(long l, String s, String s1, String s2);

    void onPresenceOnline(String s, String s1, String s2);

    void onPresenceOffline(String s, String s1);

    void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);

    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength, String sipMessage);

    void onSendMessageSuccess(long sessionId, long messageId);

    void onSendMessageFailure(long sessionId, long messageId, String reason, int code);

    void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to);

    void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code);

    void onSubscriptionFailure(long l, int i);

    void onSubscriptionTerminated(long l);

    void onPlayAudioFileFinished(long sessionId, String s);

    void onPlayVideoFileFinished(long sessionId);

    void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] data, int length);

    void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] msg, int msgLen);

    void onAudioRawCallback(long l, int i, byte[] bytes, int i1, int i2);

    void onVideoRawCallback(long l, int i, int i1, int i2, byte[] bytes, int i3);
}
