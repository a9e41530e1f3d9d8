/*
 * Adds a member-list toggle to the content top bar's attachment callback.
 */
package com.motorola.ptt.conversation.crowd.ui;

import com.motorola.ptt.conversation.ui.ContentTopBarListener;

public interface CrowdTopBarListener extends ContentTopBarListener {

    void onToggleMemberList();
}
