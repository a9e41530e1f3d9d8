/*
 * Header row; the adapter binds it without click or focus listeners.
 */
package com.motorola.ptt.entry;

public final class Section extends NamedListItem {

    public Section(String name) {
        super(LIST_SECTION, name);
    }
}
