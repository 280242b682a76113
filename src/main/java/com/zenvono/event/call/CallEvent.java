/*
 * Base type for events sent through CallEventBus; message stays null unless a subclass sets it.
 */
package com.zenvono.event.call;

public abstract class CallEvent {
    public String message;

    public CallEvent() {
        this.message = null;
    }
}
