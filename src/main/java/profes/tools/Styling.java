package profes.tools;

import android.os.Build;
import android.text.Html;

/**
 * Text helpers for message bodies, which are stored as HTML (line breaks as <br/>).
 */
public class Styling {

    /**
     * The plain text of an HTML body: tags dropped, entities decoded, <br> and paragraphs turned
     * into line breaks. A null body gives "".
     */
    public static String html2text(String html) {
        if (html == null) return "";
        CharSequence text;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(html);
        }
        return text.toString().trim();
    }
}
