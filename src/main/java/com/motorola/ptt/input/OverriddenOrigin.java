/*
 * Ranks sources that override button addresses: origins given no argument get priority 0, and the
 * input queue serves higher priorities first.
 */
package com.motorola.ptt.input;

public enum OverriddenOrigin {
    ALERT(2),
    RECENTS,
    ENTRY_LIST(1),
    EVENT_DETAILS;

    private final int mPriority;

    OverriddenOrigin() {
        this(0);
    }

    OverriddenOrigin(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }
}
