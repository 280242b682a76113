/*
 * Call event with a success flag; the one-argument constructor leaves the inherited message null,
 * the two-argument one sets it.
 */
package com.zenvono.event.call;

public class UnregisterCallEvent extends CallEvent {
    public boolean success;

    public UnregisterCallEvent(boolean success) {
        this(success, null);
    }

    public UnregisterCallEvent(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
