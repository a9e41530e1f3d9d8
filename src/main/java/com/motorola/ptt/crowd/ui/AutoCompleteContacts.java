/*
 * Auto-complete text field whose dropdown items are CrowdMemberContact objects. Picking one writes
 * the contact's name into the field; items of any other type would fail the cast.
 */
package com.motorola.ptt.crowd.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class AutoCompleteContacts extends AppCompatAutoCompleteTextView {

    public AutoCompleteContacts(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(final Object selectedItem) {
        CrowdMemberContact item = (CrowdMemberContact) selectedItem;
        return item.getName();
    }
}
