/*
 * The callback that delivers a contact's new presence state.
 */
package com.motorola.ptt.presence;

/**
 * Receives presence changes of contacts.
 */
public interface PresenceListener {
    void onPresenceChanged(PresenceInfo presenceInfo);
}
