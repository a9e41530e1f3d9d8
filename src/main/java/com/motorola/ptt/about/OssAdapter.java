/*
 * Backs the open-source list. It holds OssItem entries, shows each name in a row inflated from
 * item_oss, and makes each row open the viewer activity with that entry's name and text.
 */
package com.motorola.ptt.about;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;

import java.util.ArrayList;
import java.util.List;

final class OssAdapter extends RecyclerView.Adapter<OssViewHolder> {
  /**
   * Starts empty, so the item count is zero until the loader delivers.
   */
  private List<OssItem> mOssItems = new ArrayList<>();

  /**
   * Keeps the caller's list object itself, so a later clear() empties that same list.
   */
  void setOssItems(final List<OssItem> items) {
    this.mOssItems = items;
    notifyDataSetChanged();
  }

  void clear() {
    mOssItems.clear();
    notifyDataSetChanged();
  }

  boolean isEmpty() {
    return mOssItems.isEmpty();
  }

  @Override
  public OssViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    // Passing false lets RecyclerView attach the row itself, while the parent still supplies its
    // layout params.
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_oss, parent, false);
    return new OssViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final OssViewHolder holder, final int position) {
    final OssItem ossItem = mOssItems.get(position);
    holder.ossName.setText(ossItem.getName());

    // The listener captures this row's item, and the extra keys must match the ones
    // OssViewerActivity reads.
    holder.itemView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            final Context context = v.getContext();
            final Intent intent = new Intent(context, OssViewerActivity.class);
            intent.putExtra("extra_about_oss_title", ossItem.getName());
            intent.putExtra("extra_about_oss_content", ossItem.getContent());
            context.startActivity(intent);
          }
        });
  }

  @Override
  public int getItemCount() {
    return this.mOssItems.size();
  }
}
