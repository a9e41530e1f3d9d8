/*
 * Applies an enabled state to groups of views, either instantly or with an animation, together
 * with an alpha read from integer resources. Also converts dp to pixels using the display density.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.motorola.ptt.R;

public final class ViewUtils {

    /**
     * Sets the enabled state of multiples views and use animation in their alpha.
     * @param enabled new states of view enabled
     * @param views to apply the enabled states
     */
    public static void setViewEnabledAnimated(boolean enabled, View... views) {
        // The alpha only depends on the enabled state, so the first view's context serves all views.
        float alpha = getStatusAlpha(views[0].getContext(), enabled);

        // At least one view is required, since views[0] is read first. Views already in the
        // requested state are skipped, so repeated calls start no new animations.
        for (View v : views) {
            if (v.isEnabled() != enabled) {
                v.setEnabled(enabled);
                v.animate().alpha(alpha).start();
            }
        }
    }

    /**
     * Sets state and alpha on every view without animation, even on views already in that state.
     * At least one view is required.
     */
    public static void setViewEnabled(boolean enabled, View... views) {
        // The alpha only depends on the enabled state, so the first view's context serves all views.
        float alpha = getStatusAlpha(views[0].getContext(), enabled);

        for (View v : views) {
            v.setEnabled(enabled);
            v.setAlpha(alpha);
        }

    }

    public static float getStatusAlpha(Context context, boolean enabled) {
        int value = enabled ? R.integer.enabled_alpha_value : R.integer.disabled_alpha_value;
        // The resource value is divided by 255 to give an alpha between 0 and 1, for example 128
        // gives about 0.502.
        return context.getResources().getInteger(value)/255f;
    }

    public static float getPixelsFromDp(Context c, float dp) {
        // Multiplies dp by the display density, for example 10 dp at density 2.0 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                c.getResources().getDisplayMetrics());
    }
}
