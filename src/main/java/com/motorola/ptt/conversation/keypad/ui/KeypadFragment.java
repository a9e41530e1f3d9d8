/*
 * Dialer-style keypad that turns on-screen button touches, Enter or D-pad centre on a focused
 * button, and hardware keys forwarded by the host through onKeyDown and onKeyUp into characters in
 * one digit field. All of these paths pass through processEvent: a press starts a DTMF tone and
 * sends a synthetic key-down to the field, and a release stops the tone. A TextWatcher checks each
 * change for the hidden-settings code and the KPI unlock code, and otherwise sorts the address
 * type and reports the number to the listener. A tone generator is created for each press and
 * released on stop, so onPause releases any tone still sounding.
 */
package com.motorola.ptt.conversation.keypad.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.conversation.keypad.KeypadListener;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.hiddensettings.ui.HiddenSettingsActivity;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

public class KeypadFragment extends Fragment implements View.OnTouchListener, View.OnKeyListener {

    private static final String TAG = "KeypadFragment";

    // Relative volume of the DTMF tones played by the keypad
    private static final int TONE_RELATIVE_VOLUME = 80;

    /**
     * Cached system "DTMF tone when dialing" setting, read again in each onResume; it is false
     * until the first resume, so startTone plays nothing before then.
     */
    private boolean mDTMFToneEnabled;

    /**
     * May be null; text changes are then still checked for the special codes but are not reported.
     */
    private KeypadListener mListener;

    /**
     * Buttons never set this field's text directly; they dispatch key events so that
     * DialerKeyListener filters the characters and inserts them at the cursor.
     */
    private EditText mDigits;

    private Button mButton1;
    private Button mButton2;
    private Button mButton3;
    private Button mButton4;
    private Button mButton5;
    private Button mButton6;
    private Button mButton7;
    private Button mButton8;
    private Button mButton9;
    private Button mButtonStar;
    private Button mButton0;
    private Button mButtonPound;
    private ImageButton mBackSpace;

    /**
     * Non-null only while a tone is sounding; startTone makes a new one and stopTone releases it
     * and sets it back to null, so at most one exists at a time.
     */
    private ToneGenerator mToneGenerator;
    /**
     * Set in onCreate only when an activity is attached; startTone reads the ringer mode from it.
     */
    private AudioManager mAudioManager;

    /**
     * When the field holds exactly this text, customer KPI logging is switched on and the field is
     * cleared.
     */
    private static final String UNLOCK_KPI_STRING = "##574#";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            mAudioManager = (AudioManager) getActivity().getSystemService(
                    Context.AUDIO_SERVICE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // A missing setting defaults to 1, so tones stay on unless the system setting says
            // otherwise.
            mDTMFToneEnabled = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases a tone that is still playing, for example while a button is held as the
        // fragment leaves the foreground and its up event may never arrive.
        stopTone();
    }

    public void setListener(KeypadListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.keypad_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mButton1 = (Button) view.findViewById(R.id.one);
        mButton2 = (Button) view.findViewById(R.id.two);
        mButton3 = (Button) view.findViewById(R.id.three);
        mButton4 = (Button) view.findViewById(R.id.four);
        mButton5 = (Button) view.findViewById(R.id.five);
        mButton6 = (Button) view.findViewById(R.id.six);
        mButton7 = (Button) view.findViewById(R.id.seven);
        mButton8 = (Button) view.findViewById(R.id.eight);
        mButton9 = (Button) view.findViewById(R.id.nine);
        mButton0 = (Button) view.findViewById(R.id.zero);
        mButtonStar = (Button) view.findViewById(R.id.star);
        mButtonPound = (Button) view.findViewById(R.id.pound);

        // The touch listener acts on ACTION_DOWN rather than on click, so a digit goes in the
        // moment a finger lands and its tone lasts until the finger lifts.
        mButton1.setOnTouchListener(this);
        mButton2.setOnTouchListener(this);
        mButton3.setOnTouchListener(this);
        mButton4.setOnTouchListener(this);
        mButton5.setOnTouchListener(this);
        mButton6.setOnTouchListener(this);
        mButton7.setOnTouchListener(this);
        mButton8.setOnTouchListener(this);
        mButton9.setOnTouchListener(this);
        mButton0.setOnTouchListener(this);
        mButtonStar.setOnTouchListener(this);
        mButtonPound.setOnTouchListener(this);

        // Lets Enter or D-pad centre on a focused button act like a touch (see onKey).
        mButton1.setOnKeyListener(this);
        mButton2.setOnKeyListener(this);
        mButton3.setOnKeyListener(this);
        mButton4.setOnKeyListener(this);
        mButton5.setOnKeyListener(this);
        mButton6.setOnKeyListener(this);
        mButton7.setOnKeyListener(this);
        mButton8.setOnKeyListener(this);
        mButton9.setOnKeyListener(this);
        mButton0.setOnKeyListener(this);
        mButtonStar.setOnKeyListener(this);
        mButtonPound.setOnKeyListener(this);

        mBackSpace = (ImageButton) view.findViewById(R.id.backspace);
        mBackSpace.setOnTouchListener(this);
        mBackSpace.setOnKeyListener(this);
        mBackSpace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                // Clearing fires the TextWatcher with empty text, which reports an empty number
                // and disables backspace; the ACTION_UP that ends this long press still reaches
                // onTouch and sends a delete, which then has nothing to remove.
                clear();
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                mDigits.setCursorVisible(false);
                return true;
            }
        });

        mDigits = (EditText) view.findViewById(R.id.digits);
        // Restricts the field to dialable characters and handles the synthetic key events that
        // keyPressed sends.
        mDigits.setKeyListener(DialerKeyListener.getInstance());
        mDigits.setOnTouchListener(this);

        /*
         * Disable the software keyboard.
         */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Keeps the soft keyboard hidden while the field still takes focus and shows a cursor;
            // older versions fall back to selectable text.
            mDigits.setShowSoftInputOnFocus(false);
        } else {
            mDigits.setTextIsSelectable(true);
        }

        mDigits.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String number = s.toString();
                // Special codes are checked before anything else; a hidden-settings match clears
                // the field, which re-enters this watcher with an empty string.
                if (HiddenSettingsActivity.openSesame(getActivity(), number)) {
                    clear();
                    return;
                }

                if(UNLOCK_KPI_STRING.equals(number)) {
                    // Returns without notifying the listener; unlockKpiLogging clears the field,
                    // and the resulting empty text is then reported in the usual way.
                    unlockKpiLogging();
                    return;
                }

                if (mListener != null) {

                    // The type is worked out from the raw text before any amendment, so it
                    // reflects what the user typed.
                    EventSource.AddressTypeSource addressType = getAddressTyped(number);

                    // Any PTT Address Entered
                    if (PttUtils.isValidPttAddress(number)) {
                        // Only valid PTT addresses are rewritten into dispatch form; any other
                        // text is reported as typed.
                        number = DispatchNumberUtils.amendNumberToDispatchNumber(number);
                    }

                    mListener.onNumberChanged(number, addressType);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                final int length = s.length();
                // Any non-empty text enables backspace, including text restored all at once, and
                // an empty field disables it.
                if (length > 0) {
                    enableBackspace(true);
                } else if (length == 0) {
                    enableBackspace(false);
                }
            }
        });

        // Every callback returns false, so no selection action mode (the copy and paste bar) ever
        // starts on the digit field.
        mDigits.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            // Prevent showing context menu.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        mDigits.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The cursor is shown only while the field has focus.
                mDigits.setCursorVisible(hasFocus);
            }
        });

        // The field starts empty, so backspace starts disabled; the watcher enables it on the
        // first character.
        enableBackspace(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        processEvent(v, event.getAction());
        // Returning false lets each view handle the touch as well: buttons still show their
        // pressed state, backspace still detects long presses, and the field still places its
        // cursor.
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        // onKey receives both down and up events; for Enter or centre only non-repeated events are
        // passed on, so the down starts the tone and enters the digit and the up stops the tone.
        int key  = keyEvent.getKeyCode();
        int repeatCount  = keyEvent.getRepeatCount();
        // For delete or clear, only the event whose repeat count is exactly 3 fires the long
        // click, so holding the key clears the field once rather than on every repeat.
        if ((repeatCount == 0)
                && (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER)) {
            processEvent(v, keyEvent.getAction());
        } else if ((repeatCount == 3)
                && (key == KeyEvent.KEYCODE_DEL || key == KeyEvent.KEYCODE_CLEAR)) {
            // Holding delete or clear acts as a long press on backspace, clearing all digits
            mBackSpace.performLongClick();
        }
        // Returning false leaves the key event to the normal handling as well.
        return false;
    }

    /**
     * Group numbers take priority; otherwise the address type comes from the number of
     * '*'-separated fields: "123" gives 1 (MemberOnly), "12*345" gives 2 (FleetAndMember),
     * "1*12*345" gives 3 (CompleteUFMI). String.split drops trailing empty strings, so "12*" and
     * "" both give 1. Four or more fields, or a null number, give null.
     */
    private EventSource.AddressTypeSource getAddressTyped(String number) {
        EventSource.AddressTypeSource addressTypeSource = null;
        if (number != null) {
            if (PttUtils.isValidGroupNumber(number)) {
                addressTypeSource = EventSource.AddressTypeSource.TalkGroup;
            } else {
                switch (number.split("[*]").length) {
                    case 1:
                        addressTypeSource = EventSource.AddressTypeSource.MemberOnly;
                        break;
                    case 2:
                        addressTypeSource = EventSource.AddressTypeSource.FleetAndMember;
                        break;
                    case 3:
                        addressTypeSource = EventSource.AddressTypeSource.CompleteUFMI;
                        break;
                    default:
                        break;
                }
            }
        }
        return addressTypeSource;
    }
    
    private void processEvent(View view, int action) {
        int id = view.getId();
        // The cursor is hidden before the key is dispatched, so typing at the end of the text
        // keeps it hidden, while editing in the middle leaves it visible.
        if ((mDigits.isSelected() && id != R.id.digits)
                || (mDigits.getSelectionStart() == mDigits.length())
                || (mDigits.length() == 0)) {
            //Remove the cursor of the keypad shouldn't be visible in below cases
            //1) Digit entered and lost focus to other edit fields
            //2) End of entered digit's are moved outside of edittext View by  scrolling
            mDigits.setCursorVisible(false);
        }
        // Only the twelve keypad ids react to a press; backspace and the field itself ignore
        // ACTION_DOWN.
        if (action == MotionEvent.ACTION_DOWN) {
            switch (id) {
                case R.id.one:
                    startTone(ToneGenerator.TONE_DTMF_1);
                    keyPressed(KeyEvent.KEYCODE_1);
                    break;
                case R.id.two:
                    startTone(ToneGenerator.TONE_DTMF_2);
                    keyPressed(KeyEvent.KEYCODE_2);
                    break;
                case R.id.three:
                    startTone(ToneGenerator.TONE_DTMF_3);
                    keyPressed(KeyEvent.KEYCODE_3);
                    break;
                case R.id.four:
                    startTone(ToneGenerator.TONE_DTMF_4);
                    keyPressed(KeyEvent.KEYCODE_4);
                    break;
                case R.id.five:
                    startTone(ToneGenerator.TONE_DTMF_5);
                    keyPressed(KeyEvent.KEYCODE_5);
                    break;
                case R.id.six:
                    startTone(ToneGenerator.TONE_DTMF_6);
                    keyPressed(KeyEvent.KEYCODE_6);
                    break;
                case R.id.seven:
                    startTone(ToneGenerator.TONE_DTMF_7);
                    keyPressed(KeyEvent.KEYCODE_7);
                    break;
                case R.id.eight:
                    startTone(ToneGenerator.TONE_DTMF_8);
                    keyPressed(KeyEvent.KEYCODE_8);
                    break;
                case R.id.nine:
                    startTone(ToneGenerator.TONE_DTMF_9);
                    keyPressed(KeyEvent.KEYCODE_9);
                    break;
                case R.id.zero:
                    startTone(ToneGenerator.TONE_DTMF_0);
                    keyPressed(KeyEvent.KEYCODE_0);
                    break;
                case R.id.star:
                    startTone(ToneGenerator.TONE_DTMF_S);
                    keyPressed(KeyEvent.KEYCODE_STAR);
                    break;
                case R.id.pound:
                    startTone(ToneGenerator.TONE_DTMF_P);
                    keyPressed(KeyEvent.KEYCODE_POUND);
                    break;
                default:
                    break;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Every up event stops the tone, whichever view sent it; backspace deletes on release,
            // unlike the digits, which enter on press.
            stopTone();
            switch (id) {
                case R.id.backspace:
                    keyPressed(KeyEvent.KEYCODE_DEL);
                    break;
                case R.id.digits:
                    // Tapping the field shows the cursor only when there is text to place it in.
                    mDigits.setCursorVisible(mDigits.length() != 0);
                    break;
                default:
                    break;
            }
        }
    }

    private void keyPressed(int keyCode) {
        // Only a down event is sent, which is enough for the field's key listener to insert the
        // character (or delete one, for KEYCODE_DEL) at the cursor; onKeyUp reuses this method for
        // hardware delete.
        mDigits.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mDigits.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    private void enableBackspace(boolean enable) {
        // Disables the view for input and also applies the enabled or disabled look through
        // ViewUtils.
        mBackSpace.setEnabled(enable);
        ViewUtils.setViewEnabled(enable, mBackSpace);
    }

    /**
     * Play a DTMF tone locally, using the audio stream
     * {@link android.media.AudioManager#STREAM_DTMF}.
     *
     * @param group Tone to play
     */
    private void startTone(int group) {
        // Do not play dtmf tones when they are disabled in the system settings
        if (!mDTMFToneEnabled) {
            // Checks run in this order: the system setting, then the ringer mode, and only then is
            // any earlier tone replaced.
            return;
        }

        // Do not play the tone when the ringer is silent or vibrating
        int ringerMode = mAudioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // Stopping first means a quick second press releases the previous generator before a new
        // one is created.
        stopTone();
        if (getActivity() != null) {
            // Makes the hardware volume keys adjust the DTMF stream while the keypad is in use.
            getActivity().setVolumeControlStream(AudioManager.STREAM_DTMF);
        }
        mToneGenerator
                = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_RELATIVE_VOLUME);
        mToneGenerator.startTone(group);
    }

    /**
     * Stop tone.
     */
    private void stopTone() {
        // Does nothing when no tone is active, so onPause and every up event can call it
        // unconditionally.
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    public String getNumber() {
        // Returns the raw text, not the amended dispatch form the listener may receive.
        return mDigits.getText().toString();
    }

    public void clear() {
        // Fires the TextWatcher with empty text, so the listener receives an empty number and
        // backspace is disabled.
        mDigits.getText().clear();
    }

    private void unlockKpiLogging() {
        // The flag is saved in the default shared preferences, and OLog is also told to enable
        // customer logging at once.
        final SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("preference_olog_customer_logging_enabled", true);
        editor.apply();
        OLog.i(TAG, "Customer logging enabled");

        OLog.enableCustomerLogging();
        // Clear the entered code
        clear();

        Toast.makeText(getActivity(), "KPI Logging Enabled!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles a key press from a hardware keyboard.
     *
     * @param keyCode The code to be processed
     *
     * @return {@code true} if the key was correctly handled
     */
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Only the first down event (repeat count 0) is acted on; repeats return true with no
        // action, so a held digit neither repeats nor restarts its tone.
        boolean keyPressedFromKeyboard = true;
        if (event.getRepeatCount() == 0) {
            Button buttonPressed = null;
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    buttonPressed = mButton0;
                    break;
                case KeyEvent.KEYCODE_1:
                    buttonPressed = mButton1;
                    break;
                case KeyEvent.KEYCODE_2:
                    buttonPressed = mButton2;
                    break;
                case KeyEvent.KEYCODE_3:
                    buttonPressed = mButton3;
                    break;
                case KeyEvent.KEYCODE_4:
                    buttonPressed = mButton4;
                    break;
                case KeyEvent.KEYCODE_5:
                    buttonPressed = mButton5;
                    break;
                case KeyEvent.KEYCODE_6:
                    buttonPressed = mButton6;
                    break;
                case KeyEvent.KEYCODE_7:
                    buttonPressed = mButton7;
                    break;
                case KeyEvent.KEYCODE_8:
                    buttonPressed = mButton8;
                    break;
                case KeyEvent.KEYCODE_9:
                    buttonPressed = mButton9;
                    break;
                case KeyEvent.KEYCODE_STAR:
                    buttonPressed = mButtonStar;
                    break;
                case KeyEvent.KEYCODE_POUND:
                    buttonPressed = mButtonPound;
                    break;
                default:
                    break;
            }

            if (buttonPressed != null) {
                // The mapped button goes through the same path as a touch, so its tone and digit
                // follow the event's down action. Delete is not handled here; onKeyUp handles it.
                processEvent(buttonPressed, event.getAction());
            } else {
                // Keys that are not mapped return false so the host can handle them.
                keyPressedFromKeyboard = false;
            }
        }

        return keyPressedFromKeyboard;
    }

    /**
     * Handles a key release from a hardware keyboard.
     *
     * @param keyCode The code to be processed
     *
     * @return {@code true} if the key was correctly handled
     */
    public boolean onKeyUp(final int keyCode) {
        boolean keyReleasedFromKeyboard = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_CLEAR:
                // When the field is focused, it handles delete through its own key listener, so
                // returning false here avoids deleting twice; otherwise one character is removed,
                // as the backspace button does.
                if (!mDigits.isFocused()) {
                    keyPressed(KeyEvent.KEYCODE_DEL);
                } else {
                    keyReleasedFromKeyboard = false;
                }
                break;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_POUND:
                // Digits were already entered on key down, so their release only ends the tone.
                stopTone();
                break;
            default:
                keyReleasedFromKeyboard = false;
                break;
        }

        return keyReleasedFromKeyboard;
    }

}
