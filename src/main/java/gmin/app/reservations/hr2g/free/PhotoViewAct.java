/*
 * Displays one stored customer photo with a header and description read from its database row, and
 * lets the user edit those texts or delete the photo. onCreate reads the extras, opens the
 * DatabaseHelper used by onStart and the delete handler, and wires the three buttons. onStart then
 * reads the row and decodes the image, so it runs again when the screen comes back from the text
 * editor and picks up the new texts. The helper is closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ConfirmDeleteDialog;
import app.core.DatabaseHelper;
import app.core.PhotoHelper;
import app.core.PhotoTable;
import app.core.UiHelper;

/**
 * Shows one customer photo full screen (started by PhotoHelper from a thumbnail, request 21091).
 * Extras: "id" = _id of the photo row, "pfd" = folder of the photo files, "cn" = customer name.
 * The photo's title and description can be edited (EditDescrTextAct) and the photo deleted;
 * a deletion returns RESULT_OK so the caller reloads its thumbnails.
 */
public class PhotoViewAct extends Activity {

    private final Activity activity = this;
    private DatabaseHelper db = null;
    private long photoId = -1;
    private String photoDir = "";
    private String contactName = "";

    /**
     * Only an arg1 equal to R.id.ok_btn deletes the photo; any other value leaves it and returns
     * false.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) {
                return false;
            }
            // The row is deleted by photoId, then RESULT_OK replaces the RESULT_CANCELED set in
            // onCreate.
            PhotoTable.deleteById(photoId, activity, db);
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view_act);

        db = new DatabaseHelper(getApplicationContext());
        photoId = getIntent().getLongExtra("id", -1);
        if (getIntent().getStringExtra("pfd") != null) {
            photoDir = getIntent().getStringExtra("pfd");
        }
        if (getIntent().getStringExtra("cn") != null) {
            contactName = getIntent().getStringExtra("cn");
        }
        // Default result: back, cancel or an edit without a deletion all end as RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor is started without a result request; the edited title and description
                // still appear, because onStart reads the row again when this screen returns.
                Intent intent = new Intent(activity, EditDescrTextAct.class);
                intent.putExtra("tl", contactName);
                intent.putExtra("rid", photoId);
                intent.putExtra("tn", getString(R.string.db_tbl_cuphoto));
                intent.putExtra("dcn1", getString(R.string.tc_cuphoto_title));
                intent.putExtra("dcn2", getString(R.string.tc_cuphoto_descr));
                startActivity(intent);
            }
        });
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDeleteDialog.showConfirmDeleteDialog(v, getString(R.string.text_confirm2delete), deleteCallback, false);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        ContentValues values = PhotoTable.loadValues(photoId, activity, db);
        // When loadValues gives null there is nothing to show, so the screen closes before any
        // view is touched.
        if (values == null) {
            finish();
            return;
        }
        String fileName = values.getAsString(getString(R.string.tc_cuphoto_fname));
        String title = values.getAsString(getString(R.string.tc_cuphoto_title));
        String descr = values.getAsString(getString(R.string.tc_cuphoto_descr));

        // Header example: contact "Customer A" and title "Front" give "Customer A:  Front"; a
        // blank contact gives just "Front"; a null or blank title leaves the contact name as it
        // is.
        String header = contactName;
        if (title != null && !title.trim().isEmpty()) {
            header = header.trim().isEmpty() ? title : header + ":  " + title;
        }
        ((TextView) findViewById(R.id.hdr_label)).setText(header);
        ((TextView) findViewById(R.id.photo_descr_tv)).setText(descr == null ? "" : descr);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The file is decoded scaled to the screen size in pixels with PhotoHelper.fitMode; a null
        // bitmap clears the image view so that an earlier picture does not stay.
        Bitmap bitmap = PhotoHelper.decodeScaledBitmap(photoDir + "/" + fileName, dm.widthPixels, dm.heightPixels, PhotoHelper.fitMode);
        ImageView iv = (ImageView) findViewById(R.id.photo_iv);
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        } else {
            iv.setImageDrawable(null);
        }
    }

    @Override
    protected void onDestroy() {
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }
}
