/*
 * Shows a lock icon on the conversation background colour as the fragment's whole view. The view
 * is clickable, so taps land on it rather than on the content it covers. A tap runs requestUnlock,
 * which on API 26 and above asks KeyguardManager to dismiss the keyguard for the hosting activity.
 * After a successful dismissal, a host that implements IConversationContainer and is not finishing
 * is told through onKeyguardDismiss.
 */
package com.motorola.ptt.conversation;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.IConversationContainer;

/**
 * Covers the conversation content while the device is locked. Tapping it asks the system to
 * dismiss the keyguard, and once the user has unlocked, the container is told so.
 */
public class PadlockFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView padlock = new ImageView(inflater.getContext());
        padlock.setImageResource(android.R.drawable.ic_lock_lock);
        padlock.setScaleType(ImageView.ScaleType.CENTER);
        padlock.setBackgroundColor(ContextCompat.getColor(inflater.getContext(),
                R.color.conversation_background_color));
        padlock.setClickable(true);
        padlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUnlock();
            }
        });
        return padlock;
    }

    private void requestUnlock() {
        // Held in a final local so the dismiss callback reaches this activity even if the fragment
        // detaches in the meantime.
        final Activity activity = getActivity();
        // requestDismissKeyguard exists only from API 26 (O); below that, and for a detached
        // fragment, a tap does nothing.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        KeyguardManager keyguardManager =
                (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    // The callback can arrive after the user has left, so a finishing activity, or
                    // one that is not an IConversationContainer, is not told.
                    if (activity instanceof IConversationContainer && !activity.isFinishing()) {
                        ((IConversationContainer) activity).onKeyguardDismiss();
                    }
                }
            });
        }
    }
}
