/*
 * Call event pairing an int lineNumber with a hold flag, both set by the constructor.
 */
package com.zenvono.event.call;

public class RemoteHoldCallEvent extends CallEvent {
    public int lineNumber;
    public boolean hold;

    public RemoteHoldCallEvent(int lineNumber, boolean hold) {
        this.lineNumber = lineNumber;
        this.hold = hold;
    }
}
