/*
 * Caches the row's checkbox, looked up once by id so that binding can set it without repeating the
 * lookup.
 */
package com.motorola.ptt.capabilities.ui;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;

final class CapabilityViewHolder extends RecyclerView.ViewHolder {
    final CheckBox mCheckBox;

    CapabilityViewHolder(View itemView) {
        super(itemView);
        mCheckBox = itemView.findViewById(R.id.check_box);
    }
}
