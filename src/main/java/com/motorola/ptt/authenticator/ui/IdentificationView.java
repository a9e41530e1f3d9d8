/*
 * A login entry view that shows either one identifier field or, in simple-login mode, a
 * country-code field plus a phone-number field, and joins or splits the login across them. In
 * phone mode, each edit to the country code detaches the old PhoneNumberFormattingTextWatcher,
 * attaches one for the new country, and rewrites the number as bare digits. getLogin joins the
 * country code with the number's digits. setLogin splits a login back apart using the package's
 * default code length. mCountryCode stays null outside phone mode, so most methods check it before
 * use.
 */
package com.motorola.ptt.authenticator.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.util.TelephonyUtils;

public final class IdentificationView extends LinearLayout {

    /**
     * Split length that setLogin uses when getPackageCountryCode returns null.
     */
    private static final int DEFAULT_COUNTRY_CODE_LENGTH = 2;
    private TextInputLayout mIdentificationInputLayout;
    private EditText mUserId;
    private EditText mCountryCode;
    /**
     * The formatter currently attached to mUserId, kept so it can be detached before a formatter
     * for another country replaces it.
     */
    private PhoneNumberFormattingTextWatcher mTextWatcher;

    public IdentificationView(Context context) {
        super(context, null);
        init(context);
    }

    public IdentificationView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public IdentificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public IdentificationView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {

        // In a layout-editor preview only the phone layout is inflated and no child views are
        // looked up, so every field reference stays null.
        if (isInEditMode()) {
            LayoutInflater.from(context).inflate(R.layout.view_edit_phone, this);
        } else {
            boolean isSimpleLoginModeOn = MainApp.isSimpleLoginModeOn();

            int viewId = R.layout.view_edit_identification;
            if (isSimpleLoginModeOn) {
                viewId = R.layout.view_edit_phone;
            }
            LayoutInflater.from(context).inflate(viewId, this);

            mIdentificationInputLayout = findViewById(R.id.identification_input_layout);
            mUserId = findViewById(R.id.identification);

            // Only the phone layout has a country-code field; in the other layout mCountryCode
            // stays null, which the null checks elsewhere rely on.
            if (isSimpleLoginModeOn) {
                String defaultCountryCode = getPackageCountryCode();
                mCountryCode = findViewById(com.motorola.mototalk.R.id.country_code);
                mCountryCode.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The previous formatter is removed first, so at most one formatter,
                        // matching the current country code, is attached to the number.
                        if (mTextWatcher != null) {
                            mUserId.removeTextChangedListener(mTextWatcher);
                            mTextWatcher = null;
                        }

                        // An empty country code leaves the number field with no formatter.
                        if (editable.toString().isEmpty()) {
                            return;
                        }

                        String isoCountry = TelephonyUtils
                                .getIsoCountryCode(editable.toString());

                        // The PhoneNumberFormattingTextWatcher(String) constructor needs API 21.
                        // An unknown country code, or an older API level, leaves the number
                        // unformatted.
                        if (isoCountry != null && Build.VERSION.SDK_INT >=
                                Build.VERSION_CODES.LOLLIPOP) {
                            mTextWatcher = new PhoneNumberFormattingTextWatcher(isoCountry);
                            mUserId.addTextChangedListener(mTextWatcher);
                        }

                        // The number is set again as digits only, so the newly attached formatter
                        // works from raw digits; for example "(11) 9876-5432" is rewritten as
                        // "1198765432".
                        String unformattedNumber = mUserId.getText().toString();
                        if (!unformattedNumber.isEmpty()) {
                            mUserId.setText(unformattedNumber.replaceAll("[^0-9]", ""));
                        }

                    }
                });

                // This runs after the listener is registered, so the default code also goes
                // through the formatter setup above.
                mCountryCode.setText(defaultCountryCode);
                setCustomPhoneHint(context);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Enabling a LinearLayout does not enable its children, so each field is set explicitly.
        mUserId.setEnabled(enabled);
        if (mCountryCode != null) {
            mCountryCode.setEnabled(enabled);
        }
    }

    /**
     * Flavors code customization to prefix phone number.
     *
     * @return Country dial code.
     */
    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    private String getPackageCountryCode() {
        // Gives one manifest package a default dial code; every other package gets null, which
        // leaves the country field unset and makes setLogin split at DEFAULT_COUNTRY_CODE_LENGTH.
        switch (MainApp.sManifestPackage) {
            case "com.motorola.ptt.prip.br":
                return "55";
            default:
                return null;
        }
    }

    /**
     * Flavors code customization for custom phone number hint.
     */
    private void setCustomPhoneHint(Context context) {
        if ("com.motorola.ptt.prip.br".equals(MainApp.sManifestPackage)) {
            mIdentificationInputLayout
                    .setHint(context.getString(R.string.simp_login_phonenumber_br_hint));
        } else {
            mIdentificationInputLayout.setHint(context.getString(R.string.phone_number_label));
        }
    }

    /**
     * The watcher is registered on both fields so an edit to either part of the login is reported;
     * removeTextChangedListener detaches it from both.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        mUserId.addTextChangedListener(watcher);
        if (mCountryCode != null) {
            mCountryCode.addTextChangedListener(watcher);
        }
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        mUserId.removeTextChangedListener(watcher);
        if (mCountryCode != null) {
            mCountryCode.removeTextChangedListener(watcher);
        }
    }

    public void setLogin(String login) {
        if (login == null) {
            login = "";
        }

        // In phone mode the first countryCodeLength characters go to the country field and the
        // rest to the number. With a default of "55", "5511987654321" gives "55" and
        // "11987654321", while "5" gives country "5" and an empty number.
        if (mUserId.getInputType() == InputType.TYPE_CLASS_PHONE) {
            String defaultCountryCode = getPackageCountryCode();
            int countryCodeLength = DEFAULT_COUNTRY_CODE_LENGTH;
            if (defaultCountryCode != null) {
                countryCodeLength = defaultCountryCode.length();
            }
            // Nothing is rewritten when the login already equals the joined fields, so the country
            // watcher does not fire and reformat for no change.
            if (!getLogin().equals(login)) {
                if (login.length() > countryCodeLength) {
                    mCountryCode.setText(login.substring(0, countryCodeLength));
                    mUserId.setText(login.substring(countryCodeLength));
                } else {
                    mCountryCode.setText(login);
                    mUserId.setText("");
                }
            }
        } else {
            mUserId.setText(login);
        }

    }

    public String getFormattedLogin() {
        if (mCountryCode != null) {
            // Example: code "55" and number "11 98765" give "+55 11 98765".
            return "+" + mCountryCode.getText().toString() + ' ' + mUserId.getText().toString();
        }

        return mUserId.getText().toString();
    }

    public String getLogin() {
        if (mCountryCode != null) {
            // Only the number is stripped to digits, which drops the formatter's separators; the
            // country code is used as typed.
            return mCountryCode.getText().toString()
                    + getUserId().replaceAll("[^0-9]", "");
        }

        return getUserId();
    }

    public String getUserId() {
        return mUserId.getText().toString();
    }

    public void setUserId(String userId) {
        mUserId.setText(userId);
    }

    /**
     * The index counts across the country code and then the number, matching getLogin's order.
     * With code "55", index 4 selects position 2 of the number.
     */
    public void setSelection(final int index) {

        if (mCountryCode != null) {
            final int ccLength = mCountryCode.getText().length();
            if (ccLength > index) {
                mCountryCode.setSelection(index);
            } else {
                mUserId.setSelection(index - ccLength);
            }
        } else {
            mUserId.setSelection(index);
        }
    }

    @Override
    public boolean requestFocus(int direction,
            Rect previouslyFocusedRect) {
        // In phone mode focus goes to the country field while it is empty, so it is filled first.
        if (mUserId.getInputType() == InputType.TYPE_CLASS_PHONE) {
            if (TextUtils.isEmpty(mCountryCode.getText())) {
                return mCountryCode.requestFocus();
            } else {
                return mUserId.requestFocus();
            }
        } else {
            return mUserId.requestFocus();
        }
    }

    /**
     * True only when the number is non-empty and, when the country field exists, the country code
     * is non-empty too.
     */
    public boolean isLoginTyped() {
        if ((mCountryCode == null || !TextUtils.isEmpty(mCountryCode.getText()))
                && !TextUtils.isEmpty(getUserId())) {
            return true;
        } else {
            return false;
        }
    }
}
