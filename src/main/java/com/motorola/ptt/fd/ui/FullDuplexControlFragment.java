/*
 * Drives the in-call controls of an active full-duplex call: hang-up, audio route and microphone
 * mute. The route button mirrors the active path reported by the NDM audio manager. It is
 * refreshed on resume and, while resumed, on every mode change from the audio mode manager, whose
 * listener is registered in onResume and removed in onPause. Tapping the route button either opens
 * a route menu when Bluetooth is connected or toggles the mode directly.
 */
package com.motorola.ptt.fd.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ViewUtils;

public final class FullDuplexControlFragment extends
        AbstractFullDuplexControlFragment<FullDuplexControlListener> {

    private final static String TAG = FullDuplexControlFragment.class.getSimpleName();



    private AudioModeManager mAudioModeManager;
    private NDMAudioManager mNdmAudioManager;

    private ImageButton mAudioRouteButton;
    private ImageButton mMuteButton;

    /**
     * Kept as a field so the same instance is passed to both register and unregister.
     */
    private final AudioModeManager.ModeChangeListener mAudioRouteListener = new AudioModeManager.ModeChangeListener() {
        @Override
        public void onAudioModeChange() {
            updateAudioRouteButton();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAudioModeManager = AudioModeManager.getInstance();
        mNdmAudioManager = NDMAudioManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed before registering because route changes made while paused were not delivered
        // to this fragment.
        updateAudioRouteButton();
        mAudioModeManager.registerListener(mAudioRouteListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        mAudioModeManager.unregisterListener(mAudioRouteListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_full_duplex_control, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHangUpButton.requestFocus();

        mAudioRouteButton = view.findViewById(R.id.audio_route_button);
        mAudioRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Bluetooth is connected the user picks a route from a menu; otherwise a tap
                // just toggles the mode.
                if (mNdmAudioManager.isBluetoothConnected()) {
                    showAudioRouteMenu();
                } else {
                    mAudioModeManager.toggleAudioMode();
                }
            }
        });

        mMuteButton = view.findViewById(R.id.mute_button);
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            // The mute state lives in this listener, not in the audio manager, so it starts
            // unmuted each time the view is created and is never read back from the microphone.
            private boolean mMuted = false;

            @Override
            public void onClick(View v) {
                // Flip toggle whenever we get clicked
                mMuted = !mMuted;
                mNdmAudioManager.muteMicrophone(mMuted);
                if (mMuted) {
                    // The icon shows the current state, while the spoken description names the
                    // action the next tap will perform.
                    mMuteButton.setImageResource(R.drawable.fd_mute);
                    mMuteButton.setContentDescription(getString(R.string.talkback_fd_unmute_btn));
                } else {
                    mMuteButton.setImageResource(R.drawable.fd_unmute);
                    mMuteButton.setContentDescription(getString(R.string.talkback_fd_mute_btn));
                }
            }
        });

    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
        ViewUtils.setViewEnabledAnimated(enabled, mHangUpButton, mAudioRouteButton, mMuteButton);
    }

    private void showAudioRouteMenu() {
        // Returns without a menu when the fragment is no longer attached, since PopupMenu needs a
        // context.
        if (getContext() == null) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(getContext(), mAudioRouteButton, Gravity.CENTER);
        popupMenu.inflate(R.menu.speaker_mode_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The chosen menu item id is passed as the requested route, so the menu resource
                // ids must be values audioRouteChange accepts.
                mAudioModeManager.audioRouteChange(menuItem.getItemId());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Maps the active path to an icon; for example, path 2 shows the headset icon and disables the
     * button, while paths 0, 1 and 3 keep it enabled. An unknown path is only logged and the
     * button keeps its previous look.
     */
    private void updateAudioRouteButton() {
        int activePath = mNdmAudioManager.getActivePath();
        switch(activePath) {
            case 3: // bluetooth
                mAudioRouteButton.setImageResource(R.drawable.fd_bluetooth_connected);
                ViewUtils.setViewEnabledAnimated(true, mAudioRouteButton);
                break;
            case 0: // handset
                mAudioRouteButton.setImageResource(R.drawable.fd_speaker_off);
                ViewUtils.setViewEnabledAnimated(true, mAudioRouteButton);
                break;
            case 2: // headset
                mAudioRouteButton.setImageResource(R.drawable.fd_headset);
                ViewUtils.setViewEnabledAnimated(false, mAudioRouteButton);
                break;
            case 1: // speaker
                mAudioRouteButton.setImageResource(R.drawable.fd_speaker_on);
                ViewUtils.setViewEnabledAnimated(true, mAudioRouteButton);
                break;
            default:
                OLog.e(TAG, "Unknown active path " + activePath);
                break;
        }
    }
}
