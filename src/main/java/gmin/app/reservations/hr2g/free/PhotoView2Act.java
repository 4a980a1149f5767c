/*
 * Displays one image file read-only, reusing the photo screen layout with its edit and delete
 * buttons hidden so that only cancel, which closes the screen, is left. The header shows the file
 * name, and the description line shows the full path.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import app.core.PhotoHelper;
import app.core.UiHelper;

/**
 * Shows an image file full screen (started by the file manager's "view" action).
 * Extra: "ifp" = path of the image file.
 */
public class PhotoView2Act extends Activity {

    private final Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view_act);

        findViewById(R.id.edit_btn).setVisibility(View.GONE);
        findViewById(R.id.delete_btn).setVisibility(View.GONE);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String path = getIntent().getStringExtra("ifp");
        // A missing extra, or a path that is not a regular file (a folder or a deleted file),
        // closes the screen before any view is filled.
        if (path == null || !new File(path).isFile()) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.hdr_label)).setText(new File(path).getName());
        ((TextView) findViewById(R.id.photo_descr_tv)).setText(path);

        // The progress view is made visible first and handed to PhotoHelper.loadImage together
        // with the image view.
        View progress = findViewById(R.id.photo_progress);
        progress.setVisibility(View.VISIBLE);
        PhotoHelper.loadImage(activity, path, (ImageView) findViewById(R.id.photo_iv), progress);
    }
}
