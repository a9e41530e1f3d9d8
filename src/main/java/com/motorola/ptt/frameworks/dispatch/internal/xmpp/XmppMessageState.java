/*
 * Single-constant enum, so every message carries ordinal 0.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

/**
 * Chat state sent along a chat message. Its ordinal goes on the wire, 0 meaning no chat state.
 */
public enum XmppMessageState {
    XMPP_CHAT_NONE
}
