/*
 * Shows a floating dialog of round buttons above an anchor view: a cancel button plus, when the
 * user is voice note capable, a voice note button, joined by a thin connector line. onCreateView
 * builds the buttons stacked at the bottom. onStart or setAnchorView then places the window so its
 * bottom lines up with the anchor's, and a ValueAnimator spreads the buttons upward and grows the
 * connector. Closing by the cancel button, an outside touch, a dialog cancel or a PTT key press
 * runs the same animation in reverse and dismisses the dialog when it ends. The bar listener
 * receives Opened, Closing and Closed statuses and voice note clicks, so it must be set before any
 * of them fire.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PrivateOptionsBarFragment extends DialogFragment {

    private View mAnchorView;
    private View mConnectorView;

    /**
     * The most recent animation, kept so that a new one can start from its current value.
     */
    private ValueAnimator mAnimator;

    private PrivateControlBarListener mListener;
    /**
     * Buttons in the order they were added: index 0 is cancel and stays at the bottom, and index i
     * is lifted i steps by the animation.
     */
    private List<ImageButton> mButtonsList;

    private PrivateOptionsBarFragment.OnDismissListener mOnDismissListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mButtonsList = new ArrayList<>();

        setStyle(STYLE_NO_FRAME, R.style.PrivateConversationOptionsDialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        RelativeLayout optionsBar = new RelativeLayout(getContext());

        ViewGroup.LayoutParams optionsBarParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        optionsBar.setLayoutParams(optionsBarParams);

        CapabilityManager capabilityManager =
                CapabilityManager.getInstance(MainApp.getInstance());

        addButton(optionsBar, R.drawable.ic_minus, R.string.talkback_cancel_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        close();
                    }
                });

        // The cancel button takes initial focus, so key navigation starts on it.
        mButtonsList.get(0).requestFocus();

        if (capabilityManager.isSelfVoiceNoteCapable()) {
            addButton(optionsBar, R.drawable.button_voicenote, R.string.talkback_vn_btn,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            close();
                            mListener.onVoiceNoteClicked();
                        }
                    });
        }

        // The connector is 1 dp wide with height 0 until the animation sets it. It is centred and
        // bottom-aligned with 10 dp margins, and it is added at child index 0 so it is drawn
        // beneath the buttons. It is added to the bar only when an activity is attached.
        mConnectorView = new View(getContext());
        mConnectorView.setBackgroundColor(Color.DKGRAY);

        if (getActivity() != null) {
            RelativeLayout.LayoutParams connectorParams = new RelativeLayout.LayoutParams(
                    (int) ViewUtils.getPixelsFromDp(getActivity(), 1),
                    0);
            connectorParams.bottomMargin = (int) ViewUtils.getPixelsFromDp(getActivity(), 10);
            connectorParams.topMargin = (int) ViewUtils.getPixelsFromDp(getActivity(), 10);
            connectorParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            connectorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            mConnectorView.setLayoutParams(connectorParams);
            mConnectorView.setFocusable(false);
            optionsBar.addView(mConnectorView, 0);
        }

        return optionsBar;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        Context context = activity;
        // Overriding cancel makes back presses and other cancels run the closing animation instead
        // of dismissing at once. ACTION_OUTSIDE arrives only because setDialogPosition sets
        // FLAG_WATCH_OUTSIDE_TOUCH.
        Dialog dialog = new Dialog(context, getTheme()) {
            @Override
            public void cancel() {
                PrivateOptionsBarFragment.this.close();
            }

            @Override
            public boolean onTouchEvent(final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    PrivateOptionsBarFragment.this.close();
                }
                return super.onTouchEvent(event);
            }
        };

        // PTT key events go to the activity so push-to-talk still works while the dialog has
        // focus. Any non-up action also starts closing. Returning true stops the dialog from
        // handling these keys, and other keys return false for default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                //We need redirect the ptt input to the activity
                if (getActivity() != null && PttUtils.isPttKeycode(keyCode, getActivity())) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        getActivity().onKeyUp(keyCode, event);
                    } else {
                        getActivity().onKeyDown(keyCode, event);
                        PrivateOptionsBarFragment.this.close();
                    }
                    return true;
                }

                return false;
            }
        });

        return dialog;
    }

    /**
     * Positions the dialog immediately if it already exists; otherwise onStart positions it once
     * the dialog is up.
     */
    public void setAnchorView(final View anchorView) {
        mAnchorView = anchorView;

        if (getDialog() != null) {
            setDialogPosition();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mAnchorView != null) {
            setDialogPosition();
        }
    }

    void setBarListener(final PrivateControlBarListener listener) {
        mListener = listener;
    }

    /**
     * Uses the anchor's on-screen coordinates with TOP|START gravity, so x and y act as offsets
     * from the top-left corner. NOT_TOUCH_MODAL lets touches outside the window pass to windows
     * behind it.
     */
    private void setDialogPosition() {
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }

        int[] location = new int[2];
        mAnchorView.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();

        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        int height = measureHeight();
        int width;

        View contentView = window.getDecorView();
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        width = contentView.getMeasuredWidth();

        window.setLayout(width, height);
        window.setGravity(Gravity.TOP | Gravity.START);

        windowParams.x = x;
        // Aligns the window's bottom with the anchor's bottom. For example, an anchor at y 1000
        // with height 48 and a window height of 120 gives y 928, and the window ends at 1048, like
        // the anchor.
        windowParams.y = y - height + mAnchorView.getMeasuredHeight();
        window.setAttributes(windowParams);

        // Every positioning starts the opening animation, including a repeat from setAnchorView.
        setButtonsPositionAnimated(false);
    }

    /**
     * n buttons of size s with gaps of s/2. For s = 48 and n = 2 this is 24·1 + 48·2 = 120, which
     * matches the top button's bottom margin of 72 plus its own 48.
     */
    private int measureHeight() {
        int smallButtonHeight = (int) getResources().getDimension(R.dimen.controlbar_action_button_size);
        int boundaryMargin = smallButtonHeight / 2;

        return (boundaryMargin * (mButtonsList.size() - 1)) + smallButtonHeight * mButtonsList.size();
    }

    private void setButtonsPositionAnimated(final boolean reverse) {
        if (!isAdded()) {
            return;
        } //lets handle only if screen not destroyed

        float endValue = reverse ? 0f : 1f;
        float startValue = 0f;
        long duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Continues from the running animator's value and shortens the time by the fraction
        // already played. With 200 ms and a fraction of 0.25, the new run lasts 150 ms. Under the
        // Android Animator contract, cancelling a still-running animator also runs its end
        // listener with its own direction.
        if (mAnimator != null) {
            startValue = (float) mAnimator.getAnimatedValue();

            if (mAnimator.getAnimatedFraction() < 1) {
                duration = (long) (duration - (duration * mAnimator.getAnimatedFraction()));
            }

            mAnimator.cancel();
        } else if (reverse) {
            startValue = 1f;
        }

        mAnimator = ValueAnimator.ofFloat(startValue, endValue);

        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                if (!isAdded()) {
                    return;
                } //lets handle only if screen not destroyed

                float value = (float) animation.getAnimatedValue();

                // The loop stops at i = 1, so the cancel button keeps a zero margin. Button i gets
                // (s/2 + s)·i scaled by value: for s = 48, i = 1 and value 0.5, that is 72·0.5 =
                // 36 px, and the compound *= truncates to int.
                for (int i = mButtonsList.size() - 1; i > 0; i--) {
                    ImageButton button = mButtonsList.get(i);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();

                    int publicButtonSize = (int) getResources()
                            .getDimension(R.dimen.controlbar_action_button_size);
                    int margin = publicButtonSize / 2;

                    params.bottomMargin = (margin + publicButtonSize) * i;
                    params.bottomMargin *= value;

                    button.setLayoutParams(params);
                }

                ViewGroup.LayoutParams layoutParams = mConnectorView.getLayoutParams();
                // The connector grows by the same fraction of the full bar height as the buttons.
                layoutParams.height = (int) (measureHeight() * value);
                mConnectorView.setLayoutParams(layoutParams);
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {

                // A closing run dismisses the dialog when it ends. Both directions then report
                // their final status, which needs mListener to be set.
                if (getDialog() != null && reverse) {
                    getDialog().dismiss();
                }
                mListener.optionsMenuStatusChanged(reverse ? PrivateControlBarListener.OptionsMenuStatus.Closed
                        : PrivateControlBarListener.OptionsMenuStatus.Opened);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });
        mAnimator.start();
    }

    /**
     * Inserts a bottom-aligned square button sized by controlbar_action_button_size at child index
     * 0. Only its bottom margin changes later, during the animation. Appending to mButtonsList
     * fixes each button's step index.
     */
    private void addButton(final RelativeLayout optionsBar,
                           final int imageResId,
                           final int resContentDescId,
                           final View.OnClickListener onClickListener) {
        int padding = (int) getResources().getDimension(R.dimen.controlbar_button_padding);
        ImageButton button = new ImageButton((optionsBar.getContext()));
        button.setImageResource(imageResId);
        button.setContentDescription(getString(resContentDescId));
        button.setOnClickListener(onClickListener);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setBackgroundResource(R.drawable.highlight_circle_background);
        button.setPadding(padding, padding, padding, padding);
        int height = (int) getResources().getDimension(R.dimen.controlbar_action_button_size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        button.setLayoutParams(params);

        optionsBar.addView(button, 0);

        mButtonsList.add(button);
    }

    /**
     * Starts the reverse animation, then reports Closing; Closed follows when that animation ends.
     */
    private void close() {
        setButtonsPositionAnimated(true);
        mListener.optionsMenuStatusChanged(PrivateControlBarListener.OptionsMenuStatus.Closing);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /**
     * Dismissal callback set by the owner, called after the DialogFragment's own onDismiss.
     */
    public interface OnDismissListener {
        void onDismiss();
    }
}
