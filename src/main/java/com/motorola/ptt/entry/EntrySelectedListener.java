/*
 * Callbacks for an entry list: one for a click on an entry, one for focus moving.
 */
package com.motorola.ptt.entry;

public interface EntrySelectedListener {

    void onEntryClicked(Entry entry);

    /**
     * @param entry the entry that got the focus, or null when it lost it
     */
    void onEntrySelected(Entry entry);
}
