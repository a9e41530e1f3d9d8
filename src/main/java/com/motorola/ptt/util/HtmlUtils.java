/*
 * Converts an HTML string to a styled Spanned, using the legacy-mode overload on API 24 and later
 * and the single-argument form on older releases.
 */
package com.motorola.ptt.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public final class HtmlUtils {

    public static Spanned fromHtml(String source) {

        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(source);
        }
        return spanned;
    }
}
