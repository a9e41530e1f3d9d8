// Stand-in for the searchable spinner library (com.toptoche.searchablespinner), which the
// registry does not serve. A tap opens a dialog with the given title, a search field that filters
// the adapter's items by their text, the list itself, and a button with the given text that closes
// it; picking an item selects it in the spinner.
package com.toptoche.searchablespinner;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchableSpinner extends AppCompatSpinner {

    private String mTitle;
    private String mPositiveButtonText;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setPositiveButton(String text) {
        mPositiveButtonText = text;
    }

    /**
     * The library opens its search dialog from a touch listener when the finger lifts, not from
     * performClick; this stub opens it from performClick instead, so whatever triggers a click (a
     * tap, accessibility or a test's performClick) opens the dialog here.
     */
    @Override
    public boolean performClick() {
        final SpinnerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return super.performClick();
        }
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(String.valueOf(adapter.getItem(i)));
        }
        final List<Integer> shownPositions = new ArrayList<>();
        final ArrayAdapter<String> shown = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);

        EditText search = new EditText(getContext());
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setHint(android.R.string.search_go);
        ListView list = new ListView(getContext());
        list.setAdapter(shown);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);
        filter(labels, "", shown, shownPositions);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(mTitle).setView(content);
        if (mPositiveButtonText != null) {
            builder.setPositiveButton(mPositiveButtonText, null);
        }
        final AlertDialog dialog = builder.show();

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(labels, s.toString(), shown, shownPositions);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(shownPositions.get(position));
                dialog.dismiss();
            }
        });
        return true;
    }

    /** Shows the labels that contain the query, ignoring case, and remembers their positions. */
    private static void filter(List<String> labels, String query, ArrayAdapter<String> shown, List<Integer> positions) {
        String needle = query.trim().toLowerCase(Locale.getDefault());
        shown.clear();
        positions.clear();
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).toLowerCase(Locale.getDefault()).contains(needle)) {
                shown.add(labels.get(i));
                positions.add(i);
            }
        }
    }
}
