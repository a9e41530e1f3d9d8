/*
 * Builds the conversation screen's top bar. It has a volume seek bar, an audio-route button and an
 * optional row of action buttons that a subclass supplies, and it enables or disables them from
 * the dispatch call state. Volume changes from touch, D-pad keys or the increase/decrease methods
 * all go through the seek bar's listener, which sends the level to NDMAudioManager. Levels above
 * the voice-call stream maximum count as boost, and a one-time warning dialog guards them. The
 * audio-route listener is registered only between onResume and onPause. The preference listener
 * lives from onCreate to onDestroy.
 */
package com.motorola.ptt.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.IConversationContainer;
import com.motorola.ptt.callmanager.IConversationDispatcher;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

import java.util.Objects;

public class TopBarFragment extends Fragment implements IConversationDispatcher {
    private static final String TAG = TopBarFragment.class.getSimpleName();

    /**
     * Step used by increaseVolume and decreaseVolume; one seek-bar unit is one volume level.
     */
    private static final int VOLUME_INCREMENT = 1;

    /**
     * Argument key read in onCreate to get the conversation address, which is later passed to
     * PttUtils.getCallState.
     */
    protected static final String TARGET_ADDRESS = "target_address";

    protected String mAddress;

    /**
     * True only while the seek bar is in key-edit mode, toggled by centre/enter; while false,
     * left/right keys do not change the volume.
     */
    private boolean mAllowVolumeChange;

    private ImageButton mAudioRouteButton;
    /**
     * Voice-call stream maximum read in onCreate; stays 0 if no AudioManager is available.
     * Seek-bar values above it are the boost range.
     */
    private int mMaxVolume;
    /**
     * Filled in onCreateView only when getButtonLayout returns non-zero; null otherwise, so every
     * use checks for null.
     */
    private View[] mButtons;

    protected IConversationContainer mConversationContainer;
    private SeekBar mVolumeSeekBar;
    /**
     * Last value passed to setControlsEnabled; updateAudioRouteButton reuses it so that a route
     * change does not re-enable controls a call state has disabled.
     */
    private boolean mControlsEnabled = true;
    /**
     * Loaded from the "preference_vol_boost_warning" preference on each resume, and cleared once
     * the user accepts the warning.
     */
    private boolean mShouldShowVolumeWarning;
    private NDMAudioManager mNdmAudioManager;

    /**
     * Refreshes the route icon and control states whenever AudioModeManager reports a mode change.
     */
    private final AudioModeManager.ModeChangeListener mAudioRouteListener =
            new AudioModeManager.ModeChangeListener() {
                @Override
                public void onAudioModeChange() {
                    TopBarFragment.this.updateAudioRouteButton();
                }
            };

    /**
     * Single path that turns seek-bar movement into a volume level and handles the boost warning.
     */
    private class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Activity activity = getActivity();
            AnalyticsWrapper.VolumeBarHolders actionFragment = null;
            if (activity != null && fromUser) {
                BaseActivity baseActivity = (BaseActivity) activity;
                actionFragment = baseActivity.getActionFragment();
            }
            // While the warning is still due, a move into boost does not change the volume; the
            // dialog decides instead.
            if (mShouldShowVolumeWarning && progress > mMaxVolume) {
                if (activity != null && !activity.isFinishing()) {
                    showVolumeWarning(actionFragment);
                }
            } else if (progress != mNdmAudioManager.getCurrentVolumeLevel()) {
                // Secondary progress is capped at mMaxVolume, so only the normal range shows as
                // secondary fill.
                if (progress > mMaxVolume) {
                    seekBar.setSecondaryProgress(mMaxVolume);
                } else {
                    seekBar.setSecondaryProgress(progress);
                }
                mNdmAudioManager.setCurrentVolumeLevel(progress);
            }
        }

        /**
         * Example with mMaxVolume 7 and a bar max of 10: dragging to 9 disables the bar and snaps
         * it to 7, which sets the volume to 7. Pressing OK clears the warning and sets progress 9
         * again, so level 9 is applied. Cancel leaves it at 7.
         */
        private void showVolumeWarning(final AnalyticsWrapper.VolumeBarHolders action) {
            final int progress = mVolumeSeekBar.getProgress();
            // Disabled before the snap so the user cannot drag while the dialog is open; onDismiss
            // re-enables it for both buttons.
            mVolumeSeekBar.setEnabled(false);
            mVolumeSeekBar.setProgress(mMaxVolume);
            Context context = Objects.requireNonNull(getActivity());
            new AlertDialog.Builder(context)
                    .setTitle(R.string.high_volume_warning_title)
                    .setMessage(R.string.high_volume_warning)
                    .setPositiveButton(R.string.ok_label,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Persists the choice so the warning is not shown again after
                                    // the next resume.
                                    PreferenceManager.getDefaultSharedPreferences
                                            (MainApp.getInstance())
                                            .edit()
                                            .putBoolean("preference_vol_boost_warning",
                                                    false)
                                            .apply();
                                    mShouldShowVolumeWarning = false;
                                    mVolumeSeekBar.setProgress(progress);
                                    AnalyticsWrapper.logVolumeBarSelectedAction(action, true);
                                }
                            })
                    .setNegativeButton(R.string.cancel_label,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AnalyticsWrapper.logVolumeBarSelectedAction(action, false);
                                }
                            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mVolumeSeekBar.setEnabled(true);
                        }
                    }).show();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // NOT USED - INTENTIONALLY BLANK
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Logs once per drag, when the finger lifts, with a flag for whether the final
            // position is in the boost range.
            int progress = seekBar.getProgress();
            Activity activity = getActivity();
            AnalyticsWrapper.VolumeBarHolders action = null;
            if (activity != null) {
                BaseActivity baseActivity = (BaseActivity) activity;
                action = baseActivity.getActionFragment();
            }
            if (progress > mMaxVolume) {
                AnalyticsWrapper.logVolumeBarSelectedAction(action, true);
            } else {
                AnalyticsWrapper.logVolumeBarSelectedAction(action, false);
            }

        }
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only the pending-subscription key matters: the attach button, if present, is
                    // disabled while a subscription is pending.
                    if ("preference_subscription_pending".equals(key)) {
                        Boolean isPending = sharedPreferences.getBoolean("preference_subscription_pending", false);
                        if (mButtons != null) {
                            for (View view : mButtons) {
                                if (view.getId() == R.id.attach_button) {
                                    ViewUtils.setViewEnabledAnimated(!isPending, view);
                                    break;
                                }
                            }
                        }
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a context nothing is set up, including mNdmAudioManager, which onViewCreated and
        // the volume code rely on.
        if (getContext() != null) {
            AudioManager audioManager =
                    (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            mNdmAudioManager = NDMAudioManager.getInstance();
            if (audioManager != null) {
                mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            }
            if (getArguments() != null) {
                mAddress = getArguments().getString(TARGET_ADDRESS);
            }

            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IConversationContainer) {
            mConversationContainer = (IConversationContainer) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        View root =
                inflater.inflate(R.layout.fragment_top_bar, container, false);
        // A return of 0 from getButtonLayout means no action buttons.
        if (getButtonLayout() != 0) {
            LinearLayout buttonsLayout = root.findViewById(R.id.buttons_layout);
            // View.inflate with a non-null root attaches the layout and returns that root, so
            // wrapperLayout is buttons_layout itself and child 0 is the inflated button layout.
            LinearLayout wrapperLayout =
                    (LinearLayout) View.inflate(root.getContext(), getButtonLayout(), buttonsLayout);
            LinearLayout layout = (LinearLayout) wrapperLayout.getChildAt(0);
            int childCount = layout.getChildCount();
            mButtons = new ImageButton[childCount];
            for (int i = 0; i < childCount; i++) {
                mButtons[i] = layout.getChildAt(i);
            }
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVolumeSeekBar = view.findViewById(R.id.volume_seek);
        // With boost allowed, the bar goes three steps past the stream maximum, for example 7 + 3
        // = 10.
        if (mNdmAudioManager.isVolBoostDisabled()) {
            mVolumeSeekBar.setMax(mMaxVolume);
        } else {
            mVolumeSeekBar.setMax(mMaxVolume + 3);
        }
        mVolumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener());

        mAudioRouteButton = view.findViewById(R.id.audio_route_button);
        mAudioRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                AnalyticsWrapper.VolumeBarHolders actionFragment = null;
                if (activity != null) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    actionFragment = baseActivity.getActionFragment();
                }
                AudioModeManager mm = AudioModeManager.getInstance();
                // Without Bluetooth there are only two routes, so a tap toggles between them; with
                // Bluetooth a menu lets the user pick.
                if (!mNdmAudioManager.isBluetoothConnected()) {
                    mm.toggleAudioMode();
                } else {
                    showAudioRouteMenu(mm);
                }
                AnalyticsWrapper.logAudioRouteClickedAction(actionFragment);
            }
        });
        mVolumeSeekBar.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to the first key-down; releases and auto-repeats fall through so
                // they are not consumed.
                if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
                    return false;
                }

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left is always consumed, so focus never leaves the bar to the left.
                        if (mAllowVolumeChange) {
                            decreaseVolume();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mAllowVolumeChange) {
                            increaseVolume();
                        } else {
                            mAudioRouteButton.requestFocus();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        mAllowVolumeChange = !mAllowVolumeChange;
                        // The selected state is the visible sign of edit mode and is kept in step
                        // with mAllowVolumeChange.
                        mVolumeSeekBar.setSelected(!mVolumeSeekBar.isSelected());
                        return true;
                }
                return false;
            }
        });

        mVolumeSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus always leaves edit mode, so the next focus starts with the keys
                // moving focus.
                if(!hasFocus){
                    mAllowVolumeChange = false;
                    mVolumeSeekBar.setSelected(false);
                }
            }
        });

        // Applies the current call state at once when there are buttons; onResume applies it again
        // through updateUiForScreenLocked.
        if (mButtons != null) {
            updateUiForDispatchCallState(PttUtils.getCallState(mAddress));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Volume is re-synced before the route button is updated, and the listener is registered
        // only after the button has been refreshed once.
        updateVolumeBar();
        updateAudioRouteButton();
        AudioModeManager.getInstance().registerListener(mAudioRouteListener);
        updateUiForScreenLocked();
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioModeManager.getInstance().unregisterListener(mAudioRouteListener);
    }

    /**
     * Subclass hook; when it returns false, call state is ignored and every button and control is
     * disabled.
     */
    protected boolean canEnableButtons() {
        return true;
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        boolean enable = canEnableButtons();
        if (enable) {
            // Only CONNECTING and TALKING change the result: CONNECTING enables only if PTT is not
            // held, TALKING always disables, and other states keep the hook's value.
            switch (state) {
                case CONNECTING:
                    enable = !MainApp.getInstance().getMainServiceBinder().getIsPttPressed();
                    break;
                case TALKING:
                    enable = false;
                    break;
            }
        }

        setButtonsEnabled(enable);
        setControlsEnabled(enable);
    }

    /**
     * The padlock overrides the caller, so a button is never enabled while the container shows the
     * padlock.
     */
    protected void setButtonEnabled(boolean enabled, ImageButton button, boolean animate) {
        if (button != null) {
            if (mConversationContainer != null && mConversationContainer.shouldShowPadlock()) {
                enabled = false;
            }

            if (animate) {
                ViewUtils.setViewEnabledAnimated(enabled, button);
            } else {
                ViewUtils.setViewEnabled(enabled, button);
            }
        }
    }

    /**
     * Runs the update through runOnUiThread; does nothing once the fragment is detached. The
     * padlock or a subscription error forces every button off.
     */
    private void setButtonsEnabled(boolean enabled) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (mButtons != null) {
                ViewUtils.setViewEnabledAnimated((mConversationContainer != null && mConversationContainer.shouldShowPadlock()) || (getContext() != null && AccountUtils.hasSubscriptionError(getContext())) ? false : enabled, mButtons);
            }
        });
    }

    @Override
    public void updateUiForVnRecording(boolean recording) {
        setControlsEnabled(!recording);
        setButtonsEnabled(!recording);
    }

    public boolean increaseVolume() {
        // With a headset on, returns true without changing the level; otherwise returns whether
        // the bar accepted the change.
        return PttHeadphoneStateManager.INSTANCE.isHeadsetOn() || adjustVolume(VOLUME_INCREMENT);
    }

    public boolean decreaseVolume() {
        return PttHeadphoneStateManager.INSTANCE.isHeadsetOn() || adjustVolume(-VOLUME_INCREMENT);
    }

    private void updateVolumeBar() {
        // Re-reads the warning flag and syncs the level so the bar matches changes made while
        // paused. Secondary progress is capped, for example min(7, 9) = 7.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mShouldShowVolumeWarning =
                prefs.getBoolean("preference_vol_boost_warning", true);
        NDMAudioManager.getInstance().syncVolumeLevel();
        int volume = mNdmAudioManager.getCurrentVolumeLevel();
        mVolumeSeekBar.setProgress(volume);
        mVolumeSeekBar.setSecondaryProgress(Math.min(mMaxVolume, volume));
    }

    private boolean adjustVolume(int delta) {
        boolean adjusted = false;
        // A disabled bar (during the warning, for Bluetooth, or while a call disables controls)
        // ignores key and button volume changes; the bar clamps progress to its range, and its
        // listener applies the new level.
        if (mVolumeSeekBar.isEnabled()) {
            mVolumeSeekBar.incrementProgressBy(delta);
            adjusted = true;
        }
        return adjusted;
    }

    public void setControlsEnabled(boolean enabled) {
        mControlsEnabled = enabled;

        // Volume stays off on one route and the route button off on another, even when enabled is
        // true.
        boolean volumeControlsEnabled = enabled && canChangeVolume();
        setVolumeBarEnabled(volumeControlsEnabled);

        final boolean isAudioRouteEnabled = enabled && canChangeAudioRoute();
        ViewUtils.setViewEnabledAnimated(isAudioRouteEnabled, mAudioRouteButton);
    }

    private void updateAudioRouteButton() {
        int activePath = mNdmAudioManager.getActivePath();
        // Active path: 0 default, 1 speaker, 2 wired headset, 3 bluetooth
        switch (activePath) {
            case 0:
                mAudioRouteButton.setImageResource(R.drawable.ic_menu_speaker_off);
                break;
            case 1:
                mAudioRouteButton.setImageResource(R.drawable.ic_menu_speaker_on);
                break;
            case 2:
                mAudioRouteButton.setImageResource(R.drawable.ic_menu_headset);
                break;
            case 3:
                mAudioRouteButton.setImageResource(R.drawable.ic_menu_ptt_bluetooth_connected);
                break;
            default:
                OLog.e(TAG, "Unknown active path " + activePath);
        }

        // Same rules as setControlsEnabled, but the route button changes without animation.
        boolean volumeControlsEnabled = mControlsEnabled && canChangeVolume();
        setVolumeBarEnabled(volumeControlsEnabled);

        final boolean isAudioRouteEnabled = mControlsEnabled && canChangeAudioRoute();
        ViewUtils.setViewEnabled(isAudioRouteEnabled, mAudioRouteButton);
    }

    private boolean canChangeAudioRoute() {
        // Route changes are blocked on path 2, the wired-headset path in updateAudioRouteButton's
        // mapping.
        return mNdmAudioManager.getActivePath() != 2;
    }

    private boolean canChangeVolume() {
        // Volume is blocked on path 3, the Bluetooth path in that mapping.
        return mNdmAudioManager.getActivePath() != 3;
    }

    private void setVolumeBarEnabled(boolean enabled) {
        // Acts only on a real change, so the tint is not reapplied each time. A grey SRC_IN filter
        // marks the bar as disabled, and clearing it restores the normal colours.
        if (mVolumeSeekBar.isEnabled() != enabled) {
            mVolumeSeekBar.setEnabled(enabled);
            if (enabled) {
                mVolumeSeekBar.getProgressDrawable().setColorFilter(null);
            } else {
                mVolumeSeekBar.getProgressDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Subclass hook naming the button layout to inflate; 0 means no buttons.
     */
    protected int getButtonLayout() {
        return 0;
    }

    private void showAudioRouteMenu(final AudioModeManager audioModeManager) {
        PopupMenu popupMenu = new PopupMenu(TopBarFragment.this.getContext(), mAudioRouteButton);
        popupMenu.inflate(R.menu.speaker_mode_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The chosen menu item id is passed straight to AudioModeManager as the route.
                audioModeManager.audioRouteChange(item.getItemId());
                return true;
            }
        });
        popupMenu.show();
    }

    public void updateUiForScreenLocked() {
        // Guards against calls while the fragment is not attached to an activity.
        if (isAdded()) {
            updateUiForDispatchCallState(PttUtils.getCallState(mAddress));
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the listener does not outlive the fragment.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        super.onDestroy();
    }
}
