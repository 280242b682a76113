/*
 * History page showing outgoing calls only, as isOutgoing returns true.
 */
package com.zenvono.fragment.history;

public class OutgoingHistoryPageFragment extends HistoryPageFragment {
    public static OutgoingHistoryPageFragment createFragment(){
        return new OutgoingHistoryPageFragment();
    }

    @Override
    protected boolean isOutgoing() {
        return true;
    }
}
