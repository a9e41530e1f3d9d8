/*
 * Text-message input bar where the right button sends, the left button clears the text and
 * cancels, and Enter or D-pad center in the text field also sends. newInstance stores the address
 * in the arguments that the base class reads in onCreate. When the view is created, the field
 * takes focus, the soft keyboard is requested, the send button starts disabled and any saved draft
 * for the address is restored. After that, a TextWatcher keeps the send button's enabled state and
 * tint in step with whether the trimmed text is non-empty. The same watcher mirrors the untrimmed
 * text into the draft store and removes the draft when the field becomes empty.
 */
package com.motorola.ptt.conversation.buttonbar.ui.messaging;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.frameworks.dispatch.internal.attachments.ContentManager;

public final class MessageControlBar extends TwoButtonsControlBar<MessageControlBarListener> {

    private EditText mMessage;
    /**
     * Assigned only when a context is available in onViewCreated, while onStop uses it without a
     * null check.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Creates a fragment containing a {@link MessageControlBar}.
     *
     * @param address The address to which send messages.
     * @return A fragment containing a {@link MessageControlBar}.
     */
    public static MessageControlBar newInstance(final String address) {
        final Bundle args = new Bundle();
        args.putString(ADDRESS, address);

        final MessageControlBar fragment = new MessageControlBar();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.control_bar_message);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMessage = (EditText) view.findViewById(R.id.text);
        mMessage.requestFocus();

        // The watcher is added before the draft is restored at the end of this method, so setting
        // the draft text also runs the watcher, which enables send and stores the same draft
        // again.
        mMessage.addTextChangedListener(mMessageWatcher);
        if (getContext() != null) {
            mInputMethodManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (mInputMethodManager != null) {
            mInputMethodManager.showSoftInput(mMessage, 0);
        }

        mMessage.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean handled = false;
                final int keyValue = event.getKeyCode();

                final int action = event.getAction();
                // Only the first key-down counts, so holding Enter does not send repeatedly;
                // key-ups and repeats return false.
                if ((action == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
                    if (keyValue == KeyEvent.KEYCODE_ENTER ||
                        keyValue == KeyEvent.KEYCODE_DPAD_CENTER) {
                        final String text = mMessage.getText().toString().trim();
                        if (!TextUtils.isEmpty(text)) {
                            sendMessage(text);
                        }
                        // Set even when the trimmed text is empty, so the Enter or center press is
                        // consumed here and not passed on to the field.
                        handled = true;
                    }
                }
                return handled;
            }
        });

        setRightButton(R.drawable.ic_send,
            R.string.talkback_send_btn,
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // No empty check is needed here because refreshSendButton keeps this button
                    // disabled while the trimmed text is empty.
                    sendMessage(mMessage.getText().toString().trim());
                }
            });

        setLeftButton(R.drawable.button_cancel,
            R.string.talkback_cancel_btn, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Clearing the text fires the watcher, which removes the stored draft before
                    // the listener hears onCancel.
                    mMessage.setText("");
                    mListener.onCancel();
                }
            });
        // Send starts disabled; restoring a draft below re-enables it through the watcher.
        refreshSendButton(false);

        final ContentManager manager = ContentManager.getInstance();
        if (manager != null){
            final String msg = manager.getMessageDraft(mAddress);
            if (!TextUtils.isEmpty(msg)) {
                mMessage.setText(msg);
                // Puts the cursor after the restored text, so a 5-character draft leaves the caret
                // at index 5.
                mMessage.setSelection(msg.length());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mInputMethodManager.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
    }

    private void refreshSendButton(final boolean hasText) {
        // A color resource id, resolved to an actual color only when a context is attached; the
        // enabled state is set either way.
        final int iconColor = hasText ? R.color.send_button_enabled : R.color.send_button_disabled;
        mRightButton.setEnabled(hasText);
        if (getContext() != null) {
            mRightButton.setColorFilter(ContextCompat.getColor(getContext(), iconColor));
        }
    }
    /**
     * Clearing the text afterwards fires the watcher, which disables send and removes the draft
     * for the address.
     */
    private void sendMessage(final String message) {
        mListener.onSend(message);
        mMessage.setText("");
        mMessage.requestFocus();
    }

    private final TextWatcher mMessageWatcher = new TextWatcher() {
        public void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) {
            return;
        }

        public void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) {
            return;
        }

        public void afterTextChanged(final Editable s) {
            if (mMessage != null) {
                final String messageString = s.toString();
                final String trimmedMsg = messageString.trim();
                // Whitespace-only input such as "   " trims to empty, so send stays disabled.
                final boolean hasText = !TextUtils.isEmpty(trimmedMsg);
                refreshSendButton(hasText);
                final ContentManager manager = ContentManager.getInstance();
                if (manager != null) {
                    // The draft check uses the untrimmed text, so "   " is still saved as a draft
                    // even though send is disabled.
                    if (TextUtils.isEmpty(messageString)){
                        manager.removeMessageDraft(mAddress);
                    } else {
                        manager.setMessageDraft(mAddress, messageString);
                    }
                }
            }
        }
    };
}
