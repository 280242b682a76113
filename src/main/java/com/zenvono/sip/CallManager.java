/*
 * Owns a fixed array of AppDefines.MAX_CALL_LINES call lines and a list of channels, plus the
 * index of the current channel, which is -1 when there is none. Channels follow line state:
 * CallLine.setState calls onCallLineStateChanged, so a Requested line gets a new channel that
 * becomes current. An Idle, Failed or Closed line is removed from its channel, and the channel is
 * dropped once empty. mergeChannel and splitChannel move lines between channels to build and break
 * conferences.
 */
package com.zenvono.sip;

import com.zenvono.AppDefines;

import java.util.ArrayList;
import java.util.List;

public class CallManager{
    private ArrayList<CallChannel> m_channels = new ArrayList<>();
    /**
     * -1 means no current channel; otherwise it is a valid index into m_channels.
     */
    private int m_currentChannelIndex = -1;
    private CallLine[] m_lines= new CallLine[AppDefines.MAX_CALL_LINES];
    /**
     * Each line takes its array index as its number; the reset in its constructor reports Idle,
     * which finds no channel to remove.
     */
    CallManager(){
        for (int i = 0; i < m_lines.length; ++i)
            m_lines[i] = new CallLine(i, this);
    }
    public boolean isCurrentChannelLine(int lineNum) {
        CallChannel c = getCurrentChannel();
        if (c != null) {
            for (CallLine l : c.m_lines) {
                if (lineNum == l.number)
                    return true;
            }
        }
        return false;
    }
    public CallChannel getCurrentChannel() {
        return m_currentChannelIndex >= 0 ? m_channels.get(m_currentChannelIndex) : null;
    }

    public int getCurrentChannelIndex() {
        return m_currentChannelIndex;
    }

    /**
     * Advances cyclically; e.g. with 3 channels and index 2 the next is (2+1)%3 = 0. With one
     * channel the index is unchanged and false is returned, as it is when there is no current
     * channel.
     */
    public boolean switchCurrentChannel() {
        if (m_currentChannelIndex >= 0) {
            int nextIndex = (m_currentChannelIndex + 1) % m_channels.size();
            if (nextIndex != m_currentChannelIndex) {
                m_currentChannelIndex = nextIndex;
                return true;
            }
        }
        return false;
    }
    public int getChannelsCount() {
        return m_channels.size();
    }


    /**
     * Shallow copy of the channel list.
     */
    public List<CallChannel> getChannels() {
        return (List<CallChannel>)m_channels.clone();
    }

    /**
     * Moves all lines of channel into the current channel and drops channel; a current channel
     * must exist, and merging the current channel into itself does nothing.
     */
    public void mergeChannel(CallChannel channel) {
        CallChannel currentChannel = getCurrentChannel();
        if (channel != currentChannel) {
            currentChannel.m_lines.addAll(channel.m_lines);
            m_channels.remove(channel);
            // Removing channel can shift the current one down; e.g. with [A, B, C] and C current
            // at 2, merging A leaves [B, C] and the index becomes 1.
            m_currentChannelIndex = m_channels.indexOf(currentChannel);
        }
    }
    /**
     * Each split-off line gets a new channel appended at the end; the current index is left
     * unchanged.
     */
    public void splitChannel(CallChannel channel) {
        // Removing shifts later lines down, so the second line is split off until only the first
        // is left.
        while (channel.m_lines.size() > 1) {
            CallLine l = channel.m_lines.get(1);
            addChannel(l);
            channel.m_lines.remove(l);
        }
    }
    public CallChannel getChannelForLine(int lineNum) {
        for (CallChannel cc : m_channels) {
            for (CallLine line : cc.m_lines) {
                if (line.number == lineNum)
                    return cc;
            }
        }
        return null;
    }
    /**
     * Any incoming line counts whatever its state, unlike CallChannel.findIncomingLine, which also
     * requires Requested.
     */
    public CallChannel findIncomingChannel() {
        for (CallChannel cc : m_channels) {
            for (CallLine l : cc.m_lines) {
                if (l.isIncoming())
                    return cc;
            }
        }
        return null;
    }

    /**
     * Returns the lowest-numbered free line, or null when every line is busy.
     */
    CallLine findFreeLine() {
        for (CallLine line : m_lines) {
            if(line.isFree()){
                return line;
            }
        }
        return null;
    }

    int getLinesCount() {
        return m_lines.length;
    }
    /**
     * Out-of-range numbers give null instead of an exception.
     */
    public CallLine getLineByNumber(int i) {
        return (i >= 0 && i < m_lines.length) ? m_lines[i] : null;
    }

    CallLine getLineBySession(long sessionId) {
        for (CallLine line : m_lines) {
            if (line.sessionId == sessionId)
                return line;
        }
        return null;
    }

    /**
     * Channels are cleared before the lines reset, so the Idle notifications from each reset find
     * nothing to remove.
     */
    void reset() {
        m_channels.clear();
        m_currentChannelIndex = -1;
        for (CallLine l : m_lines)
            l.reset();
    }
    void onCallLineStateChanged(CallLine line) {
        switch (line.getState()) {
            // A newly Requested line always opens its own channel and becomes current, even while
            // another call is active.
            case Requested:
                addChannel(line);
                m_currentChannelIndex = m_channels.size() - 1;
                break;
            case Connected:
                // A Connected line stays in the channel it already has.
                break;
            case Idle:
            case Failed:
            case Closed:
                removeLine(line);
                break;
        }
    }

    private void addChannel(CallLine l) {
        CallChannel c = new CallChannel();
        c.m_lines.add(l);
        m_channels.add(c);
    }
    /**
     * Removes the line from the first channel holding it; a line in no channel leaves everything
     * unchanged.
     */
    private void removeLine(CallLine l){
        for (int i = 0; i < m_channels.size(); ++i) {
            CallChannel c = m_channels.get(i);
            for (CallLine cLine : c.m_lines) {
                if (l == cLine) {
                    c.m_lines.remove(cLine);
                    if (c.m_lines.size() == 0) {
                        m_channels.remove(c);
                        // After removing channel i, an index past i is decremented, e.g. 2 of 3
                        // becomes 1; an index at i is wrapped modulo the new size.
                        if (m_currentChannelIndex > i) {
                            --m_currentChannelIndex;
                        } else if (m_currentChannelIndex == i) {
                            // E.g. with channels 0 to 2, current 2, and channel 2 removed, 2 % 2
                            // gives 0, so the first channel becomes current.
                            if (m_channels.size() > 0)
                                m_currentChannelIndex %= m_channels.size();
                            else
                                m_currentChannelIndex = -1;
                        }
                    }
                    // Returning right after the removal keeps the for-each loop from continuing
                    // over the list it just changed.
                    return;
                }
            }
        }
    }
}
