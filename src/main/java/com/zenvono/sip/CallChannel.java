/*
 * Groups the call lines shown as one call; a channel with two or more lines is a conference. The
 * state queries combine lines: connected needs every line Connected, while muted, held and video
 * need just one line with that property.
 */
package com.zenvono.sip;

import java.util.ArrayList;
import java.util.List;

public class CallChannel{
    ArrayList<CallLine> m_lines = new ArrayList<>();
    CallChannel(){}
    public boolean isConference(){
        return m_lines.size() > 1;
    }
    /**
     * Returns a shallow copy, so callers can iterate while CallManager changes the list.
     */
    public List<CallLine> getLines() {
        return (List<CallLine>)m_lines.clone();
    }
    /**
     * An empty channel counts as connected.
     */
    public boolean isConnected() {
        for (CallLine l : m_lines) {
            if (l.getState() != CallLine.CallLineState.Connected)
                return false;
        }
        return true;
    }
    public boolean isVideoExists(){
        for (CallLine l : m_lines) {
            if (l.videoExists)
                return true;
        }
        return false;
    }
    public boolean isMuted(){
        for (CallLine l : m_lines) {
            if (l.muted)
                return true;
        }
        return false;
    }
    public boolean isHeld(){
        for (CallLine l : m_lines) {
            // Only the Local flag counts; a line held with only the Remote flag returns false.
            if (l.holdState.is(HoldState.Flags.Local))
                return true;
        }
        return false;
    }
    /**
     * Returns the first line that is still Requested and incoming, or null.
     */
    public CallLine findIncomingLine() {
        for (CallLine l : m_lines) {
            if (l.getState() == CallLine.CallLineState.Requested && l.isIncoming()) {
                return l;
            }
        }
        return null;
    }
}
