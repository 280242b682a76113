/*
 * Call event carrying an int lineNumber and a destinationName string, both set by the constructor.
 */
package com.zenvono.event.call;

public class OutgoingCallEvent extends CallEvent {
    public int lineNumber;
    public String destinationName;

    public OutgoingCallEvent(int lineNumber, String destinationName) {
        this.lineNumber = lineNumber;
        this.destinationName = destinationName;
    }
}
