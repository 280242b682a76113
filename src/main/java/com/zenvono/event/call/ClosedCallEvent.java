/*
 * Call event carrying only an int lineNumber, set by the constructor.
 */
package com.zenvono.event.call;

public class ClosedCallEvent extends CallEvent {
    public int lineNumber;

    public ClosedCallEvent(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
