package app.store;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the "nas" signal to ad click URLs. The parameter goes before "adurl" (which must stay last,
 * it holds the landing URL) or, without one, at the end of the query.
 */
final class ValueLookup {

    /** The URIs of the list, each with the signal added. */
    static Object applyToList(List uris, String signal) {
        ArrayList<Uri> result = new ArrayList<>();
        for (Object uri : uris) {
            result.add(applyToUri((Uri) uri, signal));
        }
        return result;
    }

    /** The URI with "nas=signal" added; the URI itself when the signal is empty. */
    static Uri applyToUri(Uri uri, String signal) {
        if (TextUtils.isEmpty(signal)) {
            return uri;
        }
        String text = uri.toString();
        int adUrl = text.indexOf("&adurl=");
        if (adUrl == -1) {
            adUrl = text.indexOf("?adurl=");
        }
        if (adUrl == -1) {
            return uri.buildUpon().appendQueryParameter("nas", signal).build();
        }
        int start = adUrl + 1;
        return Uri.parse(text.substring(0, start) + "nas=" + signal + "&" + text.substring(start));
    }
}
