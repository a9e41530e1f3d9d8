/*
 * Base fragment for a two-button control bar. onCreate takes the target address from saved state
 * or, failing that, from the fragment arguments, and onSaveInstanceState writes it back under the
 * same key. Subclasses inflate their layout through createView, and onViewCreated here then looks
 * up the left and right ImageButtons, so the button helpers work only after super.onViewCreated
 * has run. Each time the fragment starts, the call state for the address is fetched and passed to
 * updateUiForDispatchCallState, which does nothing here unless a subclass overrides it. The
 * listener set through setControlBarListener is stored for subclasses to call.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

/**
 * A control bar with two buttons in which a listener can be attached
 * to react on user actions.
 *
 *
 * @param <T> The specific {@link ControlBarListener}
 */
public abstract class TwoButtonsControlBar<T extends ControlBarListener> extends Fragment
    implements IControlBar<T> {

    /**
     * Bundle key used for both the creation arguments and the saved instance state, so a recreated
     * fragment keeps the same address.
     */
    protected static final String ADDRESS = "address";
    protected ImageButton mRightButton;
    protected ImageButton mLeftButton;
    protected T mListener;
    protected String mAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments; if neither exists, mAddress stays null
        // and is passed as null to the call-state lookup in onStart.
        if(savedInstanceState != null) {
            mAddress = savedInstanceState.getString(ADDRESS);
        } else if (getArguments() != null){
            mAddress = getArguments().getString(ADDRESS);
        }
    }

    protected View createView(final LayoutInflater inflater, final ViewGroup container,
        final int layoutResourceId) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResourceId, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLeftButton = (ImageButton) view.findViewById(R.id.left_button);
        mRightButton = (ImageButton) view.findViewById(R.id.right_button);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the bar picks up call state changes that happened while the
        // fragment was stopped.
        final DispatchCall.State state = PttUtils.getCallState(mAddress);
        updateUiForDispatchCallState(state);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString(ADDRESS, mAddress);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setControlBarListener(final T listener) {
        mListener = listener;
    }

    @Override
    public void updateUiForVnRecording(final boolean isRecording) {
        // Not needed, will be overridden if necessary.
    }

    @Override
    public void updateUiForDispatchCallState(final DispatchCall.State state) {
        // Not needed, will be overridden if necessary.
    }

    public boolean isDismissible() {
        return true;
    }

    protected void setLeftButtonVisible(final boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button gives up its layout space.
        mLeftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setLeftButtonEnabled(final boolean enabled) {
        ViewUtils.setViewEnabledAnimated(enabled, mLeftButton);
    }

    protected void setRightButtonEnabled(final boolean enabled) {
        ViewUtils.setViewEnabledAnimated(enabled, mRightButton);
    }

    protected void setRightButtonVisible(final boolean visible) {
        mRightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the icon, the talkback text resolved from a string resource id and the click handler,
     * then forces the button visible and enabled, which undoes any earlier hide or disable.
     */
    protected void setLeftButton(final int icon, final int contentDescription,
        final View.OnClickListener listener) {
        mLeftButton.setImageResource(icon);
        mLeftButton.setContentDescription(getString(contentDescription));
        mLeftButton.setOnClickListener(listener);

        setLeftButtonVisible(true);
        setLeftButtonEnabled(true);
    }

    protected void setRightButton(final int icon, final int contentDescription,
        final View.OnClickListener listener) {
        mRightButton.setImageResource(icon);
        mRightButton.setContentDescription(getString(contentDescription));
        mRightButton.setOnClickListener(listener);

        setRightButtonVisible(true);
        setRightButtonEnabled(true);
    }

    /**
     * Delegates to the three-argument version first, so the button is also made visible and
     * enabled, then adds the long-press handler on top.
     */
    protected void setRightButton(final int icon, final int contentDescription,
        final View.OnClickListener listener,
        final View.OnLongClickListener longListener) {

        setRightButton(icon, contentDescription, listener);
        mRightButton.setOnLongClickListener(longListener);
    }
}
