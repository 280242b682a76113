/*
 * Call event with a success flag; the one-argument constructor leaves the inherited message null,
 * the two-argument one sets it.
 */
package com.zenvono.event.call;

public class RegisterCallEvent extends CallEvent {
    public boolean success;

    public RegisterCallEvent(boolean success) {
        this(success, null);
    }

    public RegisterCallEvent(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
