/*
 * Receives the number typed so far and how that address was entered.
 */
package com.motorola.ptt.conversation.keypad;

import com.motorola.ptt.analytics.EventSource;

public interface KeypadListener {

    void onNumberChanged(String number, EventSource.AddressTypeSource addressTyped);
}
