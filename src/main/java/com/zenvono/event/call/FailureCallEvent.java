/*
 * Call event carrying only an int lineNumber, set by the constructor.
 */
package com.zenvono.event.call;

public class FailureCallEvent extends CallEvent {
    public int lineNumber;

    public FailureCallEvent(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
