/*
 * Lets long-press context menus on RecyclerView children carry the adapter position of the pressed
 * item. showContextMenuForChild stores the position in a RecyclerViewContextMenuInfo before
 * calling the framework, which then reads it back through getContextMenuInfo. The field must
 * therefore be set before the super call.
 */
package com.motorola.ptt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView extension to add support for onCreateContextMenu
 */
public class ContextMenuRecyclerView extends RecyclerView {

  public ContextMenuRecyclerView(@NonNull Context context) {
    super(context);
  }

  public ContextMenuRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public ContextMenuRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Info from the most recent long press; it is never cleared, so later requests keep returning it
   * instead of the default info.
   */
  private RecyclerViewContextMenuInfo mContextMenuInfo;

  @Override
  protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
    if (null != mContextMenuInfo) {
      return mContextMenuInfo;
    }
    return super.getContextMenuInfo();
  }

  @Override
  public boolean showContextMenuForChild(View originalView) {
    final int longPressPosition = getChildAdapterPosition(originalView);
    // A child with no adapter position yields NO_POSITION; then no menu is shown and false is
    // returned.
    if (longPressPosition != RecyclerView.NO_POSITION) {
      mContextMenuInfo = new RecyclerViewContextMenuInfo(longPressPosition);
      return super.showContextMenuForChild(originalView);
    }

    return false;
  }

  public static final class RecyclerViewContextMenuInfo implements ContextMenu.ContextMenuInfo {

    public RecyclerViewContextMenuInfo(int position) {
      mPosition = position;
    }

    /**
     * Adapter position of the long-pressed child, taken from getChildAdapterPosition.
     */
    private final int mPosition;

    public int getPosition() {
      return mPosition;
    }
  }
}
