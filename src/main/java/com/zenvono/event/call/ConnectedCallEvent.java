/*
 * Call event carrying only an int lineNumber, set by the constructor.
 */
package com.zenvono.event.call;

public class ConnectedCallEvent extends CallEvent {
    public int lineNumber;

    public ConnectedCallEvent(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
