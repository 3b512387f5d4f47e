/*
 * Converts an HTML string to styled Spanned text, passing the legacy mode flag on API 24 and later
 * and using the single-argument overload on older versions.
 */
package it.synonor.ciesign.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public final class HtmlUtils {

    // Singleton
    public static final HtmlUtils instance = new HtmlUtils();

    private HtmlUtils() {
        // Actually Empty
    }

    public final Spanned fromHtml(String html) {
        Spanned fromHtml;
        if (Build.VERSION.SDK_INT >= 24) {
            fromHtml = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            fromHtml = Html.fromHtml(html);
        }
        return fromHtml;
    }
}
