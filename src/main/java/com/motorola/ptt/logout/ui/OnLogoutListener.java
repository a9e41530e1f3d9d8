/*
 * The single callback that carries a logout request to the screen that performs it.
 */
package com.motorola.ptt.logout.ui;

/**
 * Implemented by the screen that performs a logout when the user asks for one.
 */
public interface OnLogoutListener {
    void onRequestLogout();
}
