/*
 * Adds onRequestJoinGroup to the dispatch button callbacks.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

public interface TalkgroupControlBarListener extends DispatchControlBarListener {

    void onRequestJoinGroup();
}
