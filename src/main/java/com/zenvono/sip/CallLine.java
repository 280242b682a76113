/*
 * Represents one reusable call slot with a fixed number, plus its call, PortSIP session id, hold,
 * mute and media flags. Every state change is reported to the owning CallManager, which puts the
 * line in a new channel when it becomes Requested and removes it from its channel when it becomes
 * Idle, Failed or Closed.
 */
package com.zenvono.sip;

import com.zenvono.model.Call;

public class CallLine{
    public Call call = null;
    public long sessionId;
    public HoldState holdState = new HoldState();
    public boolean muted;
    public boolean audioExists, videoExists;
    public int number;
    CallManager m_callManager;

    /**
     * Returning to Idle goes through setState, so the manager drops the line from its channel;
     * sessionId -1 marks no session.
     */
    public void reset() {
        holdState.reset();
        audioExists = videoExists = false;
        call = null;
        sessionId = -1;
        muted = false;

        setState(CallLineState.Idle);
    }

    CallLine(int number, CallManager callManager) {
        this.number = number;
        m_callManager = callManager;
        reset();
    }

    private CallLineState m_state;
    public CallLineState getState() {
        return m_state;
    }
    /**
     * Only a real change is reported; setting the current state again does nothing.
     */
    public void setState(CallLineState state) {
        if (m_state != state) {
            m_state = state;

            m_callManager.onCallLineStateChanged(this);
        }
    }

    public enum CallLineState {
        Idle,
        Requested,
        Connected,
        Failed,
        Closed,
    }
    /**
     * Failed and Closed lines count as free, so findFreeLine can reuse them without a reset first.
     */
    boolean isFree(){
        switch (m_state){
            case Failed:
            case Closed:
            case Idle:
                return true;
            default:
                return false;
        }
    }
    public boolean isActive(){
        switch (m_state){
            case Connected:
            case Requested:
                return true;
            default:
                return false;
        }
    }


    /**
     * A line with no call is neither incoming nor outgoing.
     */
    public boolean isIncoming(){
        return call != null ? !call.outgoing : false;
    }
    /**
     * Requires call to be set; with call null this throws NullPointerException.
     */
    public void setIsIncoming(boolean incoming){
        this.call.outgoing = !incoming;
    }
    public boolean isOutgoing(){
        return call != null ? call.outgoing : false;
    }
}
