package com.zenvono.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The channel rules that the call screen's second line, conference and split rest on. */
public class CallManagerTest {

    private final CallManager manager = new CallManager();

    /** Each line takes its own channel when its call is requested, as the engine does. */
    private void request(int... lines) {
        // Lines are requested in the order given, so the last one takes the current channel.
        for (int line : lines) {
            manager.getLineByNumber(line).setState(CallLine.CallLineState.Requested);
        }
    }

    @Test
    public void splittingAConferenceGivesEachOfItsLinesAChannel() {
        request(0, 1, 2);
        // Merging each channel into the current one leaves one channel holding all three lines.
        for (CallChannel channel : manager.getChannels()) {
            manager.mergeChannel(channel);
        }
        assertEquals(1, manager.getChannelsCount());
        // Splitting gives each line its own channel again: 3 channels of 1 line each.
        manager.splitChannel(manager.getCurrentChannel());
        assertEquals(3, manager.getChannelsCount());
        for (CallChannel channel : manager.getChannels()) {
            assertEquals(1, channel.m_lines.size());
        }
    }

    @Test
    public void theCurrentCallStaysCurrentWhenAnEarlierOneEnds() {
        request(0, 1, 2);
        manager.getLineByNumber(0).setState(CallLine.CallLineState.Closed);
        assertTrue(manager.isCurrentChannelLine(2));
    }

    @Test
    public void resetLeavesNoCurrentChannel() {
        request(0);
        manager.reset();
        assertNull(manager.getCurrentChannel());
    }
}
