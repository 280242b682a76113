/*
 * Stand-in for the SIP SDK, which no registry serves: written from the app's own calls
 * (PortSipEngine and the call screens), not from the SDK.
 */
package com.portsip;

public class PortSipEnumDefine {

    /** Where the call audio should play; PortSipSdk only keeps the choice. */
    public enum AudioDevice {
        EARPIECE,
        SPEAKER_PHONE,
        BLUETOOTH
    }
}
