/*
 * Two callbacks, marking the start and the end of a search.
 */
package com.motorola.ptt.entry.ui;

public interface SearchListener {

    void onSearchStart();

    void onSearchStop();
}
