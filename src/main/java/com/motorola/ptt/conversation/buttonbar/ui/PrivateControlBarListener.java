/*
 * Callbacks from the private control bar: options menu status changes, plus full duplex and alert
 * toggles carrying their checked state.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

public interface PrivateControlBarListener extends ContentControlBarListener {

    enum OptionsMenuStatus {
        Opening,
        Opened,
        Closing,
        Closed
    }

    void optionsMenuStatusChanged(OptionsMenuStatus status);

    void onFullDuplexClicked(boolean checked);

    void onAlertClicked(boolean checked);

}
