package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;

import gmin.app.reservations.hr2g.free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.core.UiHelper;

/**
 * Shows an HTML file (a report). Extras: "fp" = the file as a Uri string
 * (file:// or content://) or a plain path, "thx" = theme index of the caller.
 * Only one viewer is shown at a time; {@link #requestClose()} closes it.
 */
public class ActHtmlViewerCL extends Activity {

    /**
     * Guarded by the class monitor because requestClose may read it from any thread while onCreate
     * and onDestroy write it.
     */
    private static ActHtmlViewerCL shownViewer = null;

    private String html = "";
    private int themeIndex = 0;

    /** True while a viewer activity exists. */
    public static synchronized boolean isShown() {
        return shownViewer != null;
    }

    /** Asks the shown viewer (if any) to close; may be called from any thread. */
    public static void requestClose() {
        final ActHtmlViewerCL viewer;
        synchronized (ActHtmlViewerCL.class) {
            // The reference is copied under the lock, so the null check and the posted finish act
            // on the same instance even if onDestroy clears the field in between.
            viewer = shownViewer;
        }
        if (viewer == null) {
            return;
        }
        // finish is called on the main thread through its looper, not on the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                viewer.finish();
            }
        });
    }

    public String getHtml() {
        return html;
    }

    public int getThemeIndex() {
        return themeIndex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (ActHtmlViewerCL.class) {
            shownViewer = this;
        }
        UiHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_html_viewer_cl);
        showFile(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer request rather than the one the
        // activity was started with.
        setIntent(intent);
        showFile(intent);
    }

    @Override
    protected void onDestroy() {
        synchronized (ActHtmlViewerCL.class) {
            // A newer viewer may already have replaced the reference; clearing only this
            // instance's own entry keeps the newer one registered.
            if (shownViewer == this) {
                shownViewer = null;
            }
        }
        super.onDestroy();
    }

    private void showFile(Intent intent) {
        if (intent == null) {
            return;
        }
        themeIndex = intent.getIntExtra("thx", 0);
        String fp = intent.getStringExtra("fp");
        // A missing extra shows an empty page, and so does any read failure, because readText
        // returns "" then.
        html = fp == null ? "" : readText(fp);
        ((WebView) findViewById(R.id.html_wv)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private String readText(String fp) {
        InputStream in = null;
        try {
            Uri uri = Uri.parse(fp);
            // No scheme means a bare path such as /sdcard/report.html; "file" opens the Uri's
            // path; any other scheme is opened through the content resolver.
            if (uri.getScheme() == null) {
                in = new FileInputStream(new File(fp));
            } else if ("file".equals(uri.getScheme())) {
                in = new FileInputStream(new File(uri.getPath()));
            } else {
                in = getContentResolver().openInputStream(uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream; the > 0 test also ends the loop on a zero-byte
            // read.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The bytes are decoded only once all are read, so a multibyte UTF-8 character split
            // across two 4096-byte chunks is still decoded whole.
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Any failure, including an unreadable path or Uri, ends in an empty page rather than
            // an error.
            return "";
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }
}
