/*
 * Finds the label for the stored record-PTT choice by matching it against two parallel resource
 * arrays.
 */
package com.motorola.ptt.call;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;

/**
 * Helpers for call settings.
 */
public final class CallUtils {
    private CallUtils() {
    }

    /**
     * The label of the chosen "record PTT" option (preference_record_ptt), as listed by
     * RecordPttSettingsActivity.
     */
    public static String getPreferredPttLabel(Context context) {
        // Stored as a long while the values array is int; the comparison widens each int, so a
        // stored 1L matches 1.
        long stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("preference_record_ptt", 0L);
        String[] labels = context.getResources().getStringArray(R.array.preferences_record_ptt_labels);
        int[] values = context.getResources().getIntArray(R.array.preferences_record_ptt_values);
        // Stops at the shorter array, so a length mismatch cannot index past either one.
        for (int i = 0; i < values.length && i < labels.length; i++) {
            if (values[i] == stored) {
                return labels[i];
            }
        }
        // With no match, for example stored 5 against values {0, 1, 2}, the first label is
        // returned.
        return labels.length > 0 ? labels[0] : "";
    }
}
