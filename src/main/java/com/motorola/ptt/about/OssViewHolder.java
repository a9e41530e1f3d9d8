/*
 * Row holder that caches the name TextView from an item_oss row so the adapter can set its text on
 * each bind.
 */
package com.motorola.ptt.about;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;

final class OssViewHolder extends RecyclerView.ViewHolder {

  final TextView ossName;

  OssViewHolder(final View itemView) {
    super(itemView);
    this.ossName = (TextView) itemView.findViewById(R.id.name);
  }
}
