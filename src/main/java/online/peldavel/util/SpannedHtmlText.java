/*
 * Converts an HTML string to styled text, using the flag-taking Html.fromHtml from Android N
 * onwards and the single-argument form on older versions.
 */
package online.peldavel.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class SpannedHtmlText {

    public static Spanned fromHTML(String html) {

        Spanned spanned;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);

        } else {

            spanned = Html.fromHtml(html);
        }

        return spanned;
    }
}
