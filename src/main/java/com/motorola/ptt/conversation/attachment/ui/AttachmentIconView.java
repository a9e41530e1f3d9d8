/*
 * Builds one attachment option as a clickable, focusable row. All constructors go through init,
 * which inflates the option layout into this view and then, only when XML attributes exist, sets
 * the label, content description, icon and background tint from them. A view created in code
 * without attributes shows no label and keeps whatever icon the inflated layout has.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;

/**
 * View containing an attachment form option.
 *
 * The label, icon and background tint are read from the XML attributes
 * of {@code R.styleable.AttachmentIconView}. Without attributes the label is hidden.
 */
public final class AttachmentIconView extends LinearLayout {
    /**
     * @see android.view.View#View(Context)
     */
    public AttachmentIconView(Context pContext) {
        // No attribute set is available here, so init hides the label.
        super(pContext);
        init(pContext, null);
    }

    /**
     * @see android.view.View#View(Context, AttributeSet)
     */
    public AttachmentIconView(Context pContext, AttributeSet aAttrs) {
        super(pContext, aAttrs);
        init(pContext, aAttrs);
    }

    /**
     * @see android.view.View#View(Context, AttributeSet, int)
     */
    public AttachmentIconView(Context pContext, AttributeSet aAttr, int aStyle) {
        super(pContext, aAttr, aStyle);
        init(pContext, aAttr);
    }

    private void init(Context pContext, @Nullable AttributeSet aAttrs) {
        // Inflation must come first, because the findViewById calls below search the layout it
        // attaches to this view.
        inflate(pContext, R.layout.view_attachment_icon, this);
        setClickable(true);
        setFocusable(true);

        TextView textView = findViewById(R.id.attachment_label);
        ImageView backgroundView = findViewById(R.id.attachment_icon);

        if (aAttrs != null) {
            TypedArray attr =
                    pContext.obtainStyledAttributes(aAttrs,
                            R.styleable.AttachmentIconView);

            // Label text
            String label = attr.getString(2);
            // A missing label attribute yields null, which leaves the text empty and clears the
            // content description.
            textView.setText(label);
            setContentDescription(label);

            // Background tint color
            int color = attr.getColor(
                    0,
                    ContextCompat.getColor(pContext, R.color.theme_color));
            // Icon drawable
            Drawable icon = attr.getDrawable(1);

            backgroundView.setImageDrawable(icon);
            // SRC_ATOP keeps the background's shape and alpha but paints it in the chosen color,
            // which falls back to the theme color when the attribute is absent.
            backgroundView.getBackground()
                    .setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // Recycle only after every attribute has been read, since the TypedArray must not be
            // touched afterwards.
            attr.recycle();
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
