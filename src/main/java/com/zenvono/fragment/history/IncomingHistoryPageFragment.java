/*
 * History page showing incoming calls only, as isOutgoing returns false.
 */
package com.zenvono.fragment.history;

public class IncomingHistoryPageFragment extends HistoryPageFragment {
    public static IncomingHistoryPageFragment createFragment(){
        return new IncomingHistoryPageFragment();
    }

    @Override
    protected boolean isOutgoing() {
        return false;
    }
}
