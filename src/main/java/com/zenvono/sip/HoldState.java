/*
 * Tracks which hold flags, Local and Remote, are set on a line; both can be set at once, and reset
 * clears them.
 */
package com.zenvono.sip;

import java.util.EnumSet;

public class HoldState {
    public enum Flags {
        Local,
        Remote,
    }
    private EnumSet<Flags> m_set = EnumSet.noneOf(Flags.class);

    public boolean is(Flags flag) { return m_set.contains(flag); }
    public void set(Flags flag) { m_set.add(flag); }
    public void clear(Flags flag) { m_set.remove(flag); }
    public void reset() { m_set.clear(); }
}
