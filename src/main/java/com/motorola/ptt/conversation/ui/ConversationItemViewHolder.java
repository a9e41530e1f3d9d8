/*
 * Holds the row's EventView; the constructor casts its view, so only EventView instances may be
 * passed in.
 */
package com.motorola.ptt.conversation.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.conversation.event.ui.EventView;

public class ConversationItemViewHolder extends RecyclerView.ViewHolder {
   public final EventView eventView;

   public ConversationItemViewHolder(View itemView) {
      super(itemView);
      eventView = (EventView) itemView;
   }
}
