/*
 * Holds central constants: preference keys under which settings are stored, default account
 * values, names for call-list and contact-list change notifications, and fixed limits for call
 * lines and history. The class has no state or logic. Each key is a plain string, so two constants
 * given the same value would read and write the same stored setting.
 */
package com.zenvono;

public class AppDefines {
    /**
     * These are general SIP session keys for the service switch, SDK instance id, transport, SRTP
     * policy, STUN server and port, and video resolution.
     */
    public static final String SETTING_PRACK_ENABLE = "prack_enable";
    public static final String SETTING_SIP_SERVICE_ON = "sip_service_on";
    public static final String SETTING_SIP_SDK_INSTANCE_ID = "sip_sdk_instance_id";
    public static final String SETTING_TRANSPORT = "transport";
    public static final String SETTING_SRTP_POLICY = "srtp";
    public static final String SETTING_STUN_SERVER = "stun_server";
    public static final String SETTING_STUN_PORT = "stun_port";
    public static final String SETTING_VIDEO_RESOLUTION = "video_resolution";

    /**
     * Video codec keys; the text after video_codec_ repeats the codec name used in the constant.
     */
    public static final String SETTING_VIDEO_CODEC_H264 = "video_codec_H264";
    public static final String SETTING_VIDEO_CODEC_VP8 = "video_codec_VP8";
    public static final String SETTING_VIDEO_CODEC_VP9 = "video_codec_VP9";

    /**
     * Audio codec keys follow the same pattern with the audio_codec_ prefix, so each codec has its
     * own stored entry.
     */
    public static final String SETTING_AUDIO_CODEC_PCMU = "audio_codec_PCMU";
    public static final String SETTING_AUDIO_CODEC_PCMA = "audio_codec_PCMA";
    public static final String SETTING_AUDIO_CODEC_DTMF = "audio_codec_DTMF";
    public static final String SETTING_AUDIO_CODEC_G7221 = "audio_codec_G7221";
    public static final String SETTING_AUDIO_CODEC_G722 = "audio_codec_G722";
    public static final String SETTING_AUDIO_CODEC_G729 = "audio_codec_G729";
    public static final String SETTING_AUDIO_CODEC_GSM = "audio_codec_GSM";
    public static final String SETTING_AUDIO_CODEC_AMR = "audio_codec_AMR";
    public static final String SETTING_AUDIO_CODEC_AMRWB = "audio_codec_AMRWB";
    public static final String SETTING_AUDIO_CODEC_ILBC = "audio_codec_ILBC";
    public static final String SETTING_AUDIO_CODEC_OPUS = "audio_codec_OPUS";
    public static final String SETTING_AUDIO_CODEC_SPEEX = "audio_codec_SPEEX";
    public static final String SETTING_AUDIO_CODEC_SPEEXWB = "audio_codec_SPEEXWB";
    public static final String SETTING_AUDIO_CODEC_ISACWB = "audio_codec_ISACWB";
    public static final String SETTING_AUDIO_CODEC_ISACSWB = "audio_codec_ISACSWB";

    /**
     * Account keys cover user name, password, display name, authorization name and domain, plus
     * two separate server entries and the port.
     */
    public static final String SETTING_USER_NAME = "user_name";
    public static final String SETTING_USER_PASSWORD = "user_password";
    public static final String SETTING_USER_DISPLAY_NAME = "user_display_name";
    public static final String SETTING_USER_AUTHORIZATION_NAME = "user_authorization_name";
    public static final String SETTING_USER_DOMAIN = "user_domain";
    public static final String SETTING_SIP_SERVER = "sip_server";
    public static final String SETTING_SIP_SERVER2 = "sip_server2";
    public static final String SETTING_SIP_PORT = "sip_port";

    /**
     * These are call-forwarding keys: an enable flag, the forwarding target and the busy-only
     * option.
     */
    public static final String SETTING_FORWARD_ENABLE  = "forward_enable";
    public static final String SETTING_FORWARD_TO = "forward_to";
    public static final String SETTING_FORWARD_BUSY_ONLY  = "forward_busy_only";

    /**
     * Audio processing feature keys, one per feature, named with the audio_feature_ prefix.
     */
    public static final String SETTING_AUDIO_FEATURE_AEC = "audio_feature_AEC";
    public static final String SETTING_AUDIO_FEATURE_AGC = "audio_feature_AGC";
    public static final String SETTING_AUDIO_FEATURE_CNG = "audio_feature_CNG";
    public static final String SETTING_AUDIO_FEATURE_VAD = "audio_feature_VAD";
    public static final String SETTING_AUDIO_FEATURE_ANS = "audio_feature_ANS";

    /**
     * Default account values matching the server, user name, password and port keys above; the
     * port is an int, unlike the string values.
     */
    public static final String DEFAULT_SIP_SERVER = "pbx.example";
    public static final String DEFAULT_USER_NAME = "3001";
    public static final String DEFAULT_USER_PASSWORD = "YOUR_SIP_PASSWORD";
    public static final int DEFAULT_SIP_PORT = 5060;

    /**
     * The values equal the lower-cased constant names.
     */
    public static final String NOTIFICATION_CALLS_CHANGED = "notification_calls_changed";
    public static final String NOTIFICATION_CONTACTS_CHANGED = "notification_contacts_changed";

    /**
     * Both are counts: 5 call lines and 50 call history entries.
     */
    public static final int MAX_CALL_LINES = 5;
    public static final int MAX_CALL_HISTORY = 50;
}
