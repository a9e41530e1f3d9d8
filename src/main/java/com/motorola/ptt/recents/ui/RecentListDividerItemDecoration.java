/*
 * Draws the theme's list divider along the bottom edge of each visible row whose adapter view type
 * is 2, spanning the full width of the RecyclerView; other rows get no divider.
 */
package com.motorola.ptt.recents.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/*package*/ final class RecentListDividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = {
        android.R.attr.listDivider
    };

    private final Drawable mDivider;

    /**
     * The divider drawable is read once, and this reusable rect means drawing allocates nothing
     * per frame.
     */
    private final Rect mBounds;

    /*package*/ RecentListDividerItemDecoration(@NonNull final Context context) {
        // The TypedArray is recycled right after the drawable is read, as TypedArray requires.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        mBounds = new Rect();
        styledAttributes.recycle();
    }

    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view,
            @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // Only delegates to the default implementation for type 2 rows, which leaves the offsets
        // at zero; the divider therefore reserves no space and is drawn over the row's bottom
        // edge.
        if (parent.getAdapter() != null && position != RecyclerView.NO_POSITION &&
                parent.getAdapter().getItemViewType(position) == 2) {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }

    @Override
    public void onDraw(@NonNull final Canvas canvas, @NonNull final RecyclerView parent,
            @NonNull final RecyclerView.State state) {
        if (parent.getLayoutManager() != null) {
            canvas.save();
            final int right = parent.getWidth();
            final int left = 0;

            final int childCount = parent.getChildCount();
            final RecyclerView.Adapter<?> adapter = parent.getAdapter();
            for (int i = 0; i < childCount; ++i) {
                final View child = parent.getChildAt(i);
                final int position = parent.getChildAdapterPosition(child);
                if (adapter != null && position != RecyclerView.NO_POSITION &&
                        adapter.getItemViewType(position) == 2) {
                    parent.getDecoratedBoundsWithMargins(child, mBounds);

                    // Adding the rounded translation keeps the divider attached to a row while it
                    // animates. For example, with a decorated bottom of 300 and a translationY of
                    // 12.6, bottom is 313, and an intrinsic height of 2 gives a top of 311.
                    final int bottom =
                            Math.round(child.getTranslationY()) + mBounds.bottom;
                    final int top = bottom - mDivider.getIntrinsicHeight();
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(canvas);
                }
            }
            canvas.restore();
        }
    }
}
