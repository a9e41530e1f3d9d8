package com.motorola.ptt.logout.ui;

/**
 * Implemented by the activity hosting LockedAccountLogoutDialog. Its onAttach casts the context to
 * this type.
 */
public interface ConfirmPasswordDialogListener {

    /**
     * Called when a password is entered inside {@link LockedAccountLogoutDialog}
     *
     * @param password the entered password
     * @return whether the password was accepted
     */
    boolean onPasswordEntered(String password);

}
