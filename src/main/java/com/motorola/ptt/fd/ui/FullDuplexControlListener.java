/*
 * Single callback, fired when the hang-up control is clicked.
 */
package com.motorola.ptt.fd.ui;

public interface FullDuplexControlListener {

    void onHangUpClicked();
}
