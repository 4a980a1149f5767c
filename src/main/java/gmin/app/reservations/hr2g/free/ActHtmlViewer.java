/*
 * Opens the file or URI from the "fp" extra in a WebView that fills the window, and closes at once
 * when the extra is absent or empty.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import java.io.File;

import app.core.UiHelper;

/**
 * Shows an HTML (or text) file. Extra "fp": the file's path, or its URI.
 */
public class ActHtmlViewer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebView webView = new WebView(this);
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);

        String fp = getIntent().getStringExtra("fp");
        if (fp == null || fp.isEmpty()) {
            finish();
            return;
        }
        String url = fp.contains("://") ? fp : Uri.fromFile(new File(fp)).toString();
        webView.loadUrl(url);
    }
}
