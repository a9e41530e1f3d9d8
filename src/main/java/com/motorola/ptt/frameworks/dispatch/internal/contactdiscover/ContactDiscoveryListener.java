/*
 * A single-method callback, so a lambda can implement it; each call passes the found contacts and
 * an exception together.
 */
package com.motorola.ptt.frameworks.dispatch.internal.contactdiscover;

import java.util.List;

/**
 * Receives the contacts found by a contact discovery request, or the error that ended it.
 */
public interface ContactDiscoveryListener {
    void onContactDiscoveryResponse(List<ContactDiscoveredInfo> discoveredContacts,
            ContactDiscoveryException e);
}
