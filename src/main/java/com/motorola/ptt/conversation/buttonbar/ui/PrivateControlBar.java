/*
 * Builds the action bar for a private conversation, choosing its left and right buttons from the
 * user's own capabilities and the current dispatch call state. updateCapabilities derives the
 * flags that setLeftButton and setRightButton read. updateUiForDispatchCallState re-runs those
 * setters when the call goes idle and hides the right button while a call is connecting or active.
 * A nested controller registers a one-time pre-draw listener on the bar's view, gated by a default
 * shared preference; it is started in onResume and removed in onPause.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

import java.lang.ref.WeakReference;

public class PrivateControlBar<T extends PrivateControlBarListener> extends ContentControlBar<T> {

    /**
     * Checked in onResume, where the pre-draw hint starts only while this is null.
     */
    private PrivateOptionsBarFragment mOptionsBarDialog;

    private PrivateControlBar<T>.OptionsBarHintController mOptionsBarHintController;

    /**
     * Derived in updateCapabilities from the three capability flags; it selects the option variant
     * of the right button and gates the hint.
     */
    private boolean mShowOptionsDialog;

    private boolean mFullDuplexCapable;

    /**
     * Stores the address and focus flag under the "address" and "requestFocusOnCreate" argument
     * keys, the same keys TalkgroupControlBar uses.
     */
    public static PrivateControlBar newInstance(String address, boolean requestFocusOnCreate) {
        Bundle args = new Bundle();
        args.putString("address", address);
        args.putBoolean("requestFocusOnCreate", requestFocusOnCreate);
        PrivateControlBar f = new PrivateControlBar();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here because it needs the view; onResume and onPause both dereference it, so
        // they rely on onViewCreated having run first.
        mOptionsBarHintController = new OptionsBarHintController(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hint starts only when options are worthwhile, no options dialog is held and the call
        // at mAddress is idle; otherwise nothing is registered.
        if (mShowOptionsDialog && mOptionsBarDialog == null) {
            if (PttUtils.getCallState(mAddress) == DispatchCall.State.IDLE_OR_DISCONNECTED) {
                mOptionsBarHintController.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes a pending pre-draw listener so it cannot fire after the fragment leaves the
        // foreground; it does nothing if start never registered one.
        mOptionsBarHintController.stop();
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        super.updateUiForDispatchCallState(state);

        switch (state) {
            // Going idle rebuilds both buttons from the capability flags, which restores a right
            // button hidden in an earlier state.
            case IDLE_OR_DISCONNECTED:
                setLeftButton();
                setRightButton();
                break;

            case CONNECTING:
                // While connecting, the right button is both hidden and disabled; the active
                // states below only hide it and leave its enabled state as it was.
                setRightButtonVisible(false);
                setRightButtonEnabled(false);
                break;

            case LISTENING:
            case TALKING:
            case LISTEN_INHIBIT:
            case TALK_INHIBIT:
                setRightButtonVisible(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * True only when the user is full duplex capable and the main service binder reports OMICRON
     * as the current call technology.
     */
    private boolean canUpgradeCall() {
        return mFullDuplexCapable &&
                (MainApp.getInstance().getMainServiceBinder().getCurrentCallTech() ==
                        Dispatch.Technology.OMICRON);
    }

    @Override
    protected void setRightButton() {
        // The option button, a voice note button too, takes precedence over the plain voice note
        // button. Without voice notes, the right button is hidden.
        if (mShowOptionsDialog && mVoiceNoteCapable) {
            setVoiceNoteOptionButton();
        } else {
            if (mVoiceNoteCapable) {
                setVoiceNoteButton();
            } else {
                setRightButtonVisible(false);
            }
        }
    }

    @Override
    protected void setLeftButton() {
        if (mMessageCapable) {
            setMessageButton();
        }
    }

    /**
     * Replaces the right button only when a context exists and the capability manager still
     * reports voice note; otherwise the current right button stays. A click logs a single click
     * and forwards to the listener, while a long click only logs and returns true to consume the
     * press.
     */
    private void setVoiceNoteOptionButton() {
        CapabilityManager capabilityManager =
                CapabilityManager.getInstance(MainApp.getInstance());
        if (getContext() != null
                && capabilityManager.isSelfVoiceNoteCapable()) {

            setRightButton(R.drawable.button_voicenote,
                    R.string.talkback_vn_btn,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsWrapper.logVoiceNoteClick(
                                    AnalyticsWrapper.VoiceNoteClick.SINGLE);
                            mListener.onVoiceNoteClicked();
                        }
                    },
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AnalyticsWrapper.logVoiceNoteClick(
                                    AnalyticsWrapper.VoiceNoteClick.LONG);
                            return true;
                        }
                    });
        }
    }

    @Override
    protected void updateCapabilities() {
        mVoiceNoteCapable = mCapabilityManager.isSelfVoiceNoteCapable();
        mMessageCapable = mCapabilityManager.isSelfMessageCapable();
        mFullDuplexCapable = mCapabilityManager.isSelfFullDuplexCapable();

        // True when at least two of message, full duplex and voice note hold. For example, message
        // plus voice note gives true, and voice note alone gives false.
        mShowOptionsDialog = ((mMessageCapable && (mFullDuplexCapable || mVoiceNoteCapable))
                || (mFullDuplexCapable && mVoiceNoteCapable));
    }

    public void updateUiForScreenLocked(boolean screenLocked) {
        // Passes the lock flag straight through to ViewUtils for both buttons.
        ViewUtils.setViewEnabledAnimated(screenLocked, mRightButton, mLeftButton);
    }

    /**
     * Holds the bar view through a WeakReference so the controller does not keep the view alive
     * after it is gone.
     */
    private class OptionsBarHintController implements ViewTreeObserver.OnPreDrawListener {

        private WeakReference<View> mWeakView;

        private OptionsBarHintController(final View view) {
            mWeakView = new WeakReference<>(view);
        }

        public void start() {
            View view = mWeakView.get();

            if (view == null) {
                return;
            }

            // The preference defaults to true and is written false right after the listener is
            // added, so only the first start registers it until that preference is cleared.
            // apply() writes asynchronously.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());

            //show hint only once
            if (prefs.getBoolean("preference_show_private_options_menu", true)) {

                view.getViewTreeObserver().addOnPreDrawListener(this);
                prefs.edit()
                        .putBoolean("preference_show_private_options_menu", false)
                        .apply();
            }
        }

        /**
         * Removes itself on the first pre-draw pass and returns true so that frame still draws.
         */
        @Override
        public boolean onPreDraw() {
            View view = mWeakView.get();

            if (view != null) {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
            }

            return true;
        }

        public void stop() {
            View view = mWeakView.get();

            if (view != null) {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
            }
        }
    }
}
