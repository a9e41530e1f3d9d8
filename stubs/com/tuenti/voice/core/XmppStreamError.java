package com.tuenti.voice.core;

/**
 * Stand-in for the outside voice client's stream error conditions (see VoiceClient): the XMPP
 * stream error element names (RFC 6120 4.9.3) with '-' written as '_'.
 */
public enum XmppStreamError {
    conflict, not_authorized, system_shutdown, undefined_condition;

    /** Unknown or missing conditions give undefined_condition. */
    public static XmppStreamError fromString(String condition) {
        if (condition != null) {
            for (XmppStreamError error : values()) {
                if (error.name().equals(condition.replace('-', '_'))) {
                    return error;
                }
            }
        }
        return undefined_condition;
    }
}
