package com.motorola.ptt.callmanager;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.motorola.ptt.conversation.TopBarFragment;

import java.util.List;

/**
 * Host that conversation controllers drive through frame, title, menu, dialog, progress and
 * permission calls.
 */
public interface IConversationContainer extends IConversationDispatcher {
    public Bundle getExtras();

    /* View manipulation methods */
    public void setContentFrame(Fragment newFrag, String title);

    public void setBottomFrame(Fragment fragment);

    public void setTopFrame(TopBarFragment fragment);

    public void setUserInteractionEnabled(boolean enabled);

    /**
     * Controllers call this when menu choices depend on newly loaded contact data.
     */
    public void updateOptionsMenu();

    public void setTitle(String title, String subtitle, String recordingUri);

    public ProgressDialog showProgress(int resNumber);

    public void dismissProgress();

    public void showErrorMessage(int resId);

    public void showDialog(DialogFragment dialog);

    /**
     * The outcome is reported to handler through onPermissionGranted or onPermissionDenied.
     */
    public void requestPermission(String permission, int requestId, PermissionRequestHandler handler);

    public void onKeyguardDismiss();

    public boolean shouldShowPadlock();

    public void setProximityWakeLock(boolean entertainment, boolean isActive);

    /**
     * When model is shown, the view is dimmed so the previous one is still shown.
     */
    public void dimContent(boolean doDim);

    /**
     * Can the user starts a call at this point?
     */
    public boolean canStartCall();

    public boolean isConversationLocked();

    public void requestProfiles(List<String> teamsId);

    public void showAppIsOffDialog();

    /**
     * Show dialog informing the user of a pending subscription.
     */
    public void showSubscriptionPendingErrorDialog();
}
