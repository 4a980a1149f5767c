/*
 * A single Robolectric test follows one customer photo from the camera to deletion. AsyncTasks are
 * routed to a paused executor, so every thumbnail load runs only at the points where the test
 * calls runAll and then idles the main looper. A fake camera app answers the capture intent, and
 * the test writes the JPEG itself. It then replays the lifecycle of returning from the camera:
 * restart, result, resume. After the customer is saved, it checks the stored file, the
 * "t"-prefixed thumbnail file, both viewer activities, and the long-press delete that removes the
 * files, the row and the view.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CustNav.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import app.core.ConfigDatabase;
import app.widget.PhotoThumbView;

/** C4: a customer photo taken with the camera, its thumbnail, the photo viewed, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Test
    public void photoAddedShownViewedAndDeleted() throws Exception {
        // the thumbnails load in an AsyncTask: its executor is run by the test
        PausedExecutorService background = new PausedExecutorService();
        // From here on, AsyncTasks queue on this executor. Without background.runAll() the
        // thumbnail loads would never run, and the strip would stay empty.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // An app handling ACTION_IMAGE_CAPTURE is installed before the form opens, so the
        // add-photo button has a camera to start.
        installApp("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        CsAppMl21Activity main = TestApp.startMain().get();
        CustomersActivity list = openCustomers(main);
        click(list.findViewById(R.id.add_new_btn));
        // The form is built from the intent the list started for a result, so it gets the same
        // extras as in the app. setup() takes it through create, start and resume.
        ActivityController<CreateUserActivity> c = Robolectric.buildActivity(CreateUserActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup();
        CreateUserActivity form = c.get();
        // Runs the first thumbnail load. A new customer has no photos, so the strip stays empty.
        background.runAll();
        TestApp.idle();
        LinearLayout strip = form.findViewById(R.id.photo_list);
        assertEquals(0, strip.getChildCount());

        // the camera app writes the picture where the intent says
        click(form.findViewById(R.id.add_photo_btn));
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // EXTRA_OUTPUT is the uri where the camera is told to write the picture.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        // (the provider's file of that uri: the camera writes it)
        File shot = new File(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        assertTrue(shot.isFile());
        try (OutputStream os = new FileOutputStream(shot)) {
            // Writes the 400x300 picture as a JPEG at quality 90 into the file, as the camera app
            // would.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // back from the camera: onRestart/onStart (whose thumbnail load runs at once, as on a phone),
        // then the result, then onResume
        c.pause().stop();
        // Runs onRestart and onStart. The load they queue is run before the result arrives, as on
        // a phone.
        c.restart();
        background.runAll();
        TestApp.idle();
        // The result is delivered with the same intent the camera got, so the form can find the
        // output uri again. Only after resume and another load does the new thumbnail appear.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        c.resume();
        background.runAll();
        TestApp.idle();
        assertEquals(1, strip.getChildCount());

        // the customer is saved: the photo taken before is now theirs
        type(form, R.id.first_name, "Photo");
        click(form.findViewById(R.id.ok_btn));
        long id = customerId("Photo");
        // Reads the file names of all photo rows whose customer id is the new customer. Exactly
        // one row proves the photo taken before saving was attached to them.
        List<String> files = column(R.string.db_tbl_cuphoto, R.string.tc_cuphoto_fname,
                s(R.string.tc_cuphoto_cuId) + "=?", "" + id);
        assertEquals(1, files.size());
        // The photo directory is the configured backup path plus "/" plus the photo directory
        // name.
        String dir = ConfigDatabase.getConfigValue(form, s(R.string.app_cfg_param_bcp_path)) + "/" + s(R.string.photo_dir);
        File photo = new File(dir, files.get(0));
        assertTrue(photo.isFile());
        // The camera's file is gone while the copy in the photo directory exists, so saving moved
        // the picture.
        assertFalse(shot.exists());

        // its form shows the thumbnail
        type(list, R.id.cu_filter_input, "");
        click(tapCustomer(list, id).findViewById(R.id.edit_btn));
        // A fresh form is built from the edit intent, and its thumbnail load is run explicitly
        // below.
        form = Robolectric.buildActivity(CreateUserActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        background.runAll();
        TestApp.idle();
        strip = form.findViewById(R.id.photo_list);
        assertEquals(1, strip.getChildCount());
        PhotoThumbView thumb = (PhotoThumbView) strip.getChildAt(0);
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // The 400x300 picture is wider than it is tall, and the width of the shown bitmap is
        // checked against the landscape thumbnail width.
        assertEquals(form.getResources().getDimensionPixelSize(R.dimen.photoThumb_landWidth), shown.getWidth());
        // The thumbnail file sits in the same directory under the photo's name prefixed with "t".
        assertTrue(new File(dir, "t" + files.get(0)).isFile());

        // a tap shows the photo
        click(thumb);
        Intent view = shadowOf(form).getNextStartedActivity();
        // The viewer intent carries the photo row id under "id". The default of -1 would fail the
        // comparison if the extra were missing.
        assertEquals(thumb.photoId, view.getLongExtra("id", -1));
        PhotoViewAct viewer = Robolectric.buildActivity(PhotoViewAct.class, view).setup().get();
        assertNotNull(((ImageView) viewer.findViewById(R.id.photo_iv)).getDrawable());

        // the file viewer shows it through Picasso, which decodes on its own threads
        Intent file = new Intent(main, PhotoView2Act.class).putExtra("ifp", photo.getPath());
        PhotoView2Act viewer2 = Robolectric.buildActivity(PhotoView2Act.class, file).setup().get();
        View progress = viewer2.findViewById(R.id.photo_progress);
        // Polls up to 200 times. Each pass advances the main looper by 50 ms and sleeps 10 ms of
        // real time so Picasso's threads can finish. That bounds the wait at about 10 s of looper
        // time and 2 s of real time.
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals(View.GONE, progress.getVisibility());
        assertNotNull(((ImageView) viewer2.findViewById(R.id.photo_iv)).getDrawable());

        // long press → delete: file, thumbnail file, row and view go
        thumb.performLongClick();
        // Idling runs the work posted by the long press, so the dialog exists before it is
        // fetched.
        TestApp.idle();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn));
        assertFalse(photo.exists());
        assertFalse(new File(dir, "t" + files.get(0)).exists());
        // The query has no selection, so this proves no photo rows are left at all.
        assertEquals(0, column(R.string.db_tbl_cuphoto, R.string.tc_id, null).size());
        // The strip of the same form is emptied without reopening the form.
        assertEquals(0, strip.getChildCount());
    }
}
