/*
 * On denial, the flag says whether the screen should disable its title button.
 */
package com.motorola.ptt.callmanager;

/**
 * Outcome of a permission request made through IConversationContainer.requestPermission.
 */
public interface PermissionRequestHandler {
    void onPermissionGranted();

    void onPermissionDenied(boolean disableTitleButton);
}
