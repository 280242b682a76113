/*
 * Call event carrying only an int lineNumber, set by the constructor.
 */
package com.zenvono.event.call;

public class UpdateCallEvent extends CallEvent {
    public int lineNumber;

    public UpdateCallEvent(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
