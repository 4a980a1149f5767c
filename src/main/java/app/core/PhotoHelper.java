/*
 * Manages customer photos kept under a configured backup folder. It copies a newly taken image
 * into the photo subfolder and records it in the photo table. It also builds thumbnail views for a
 * customer and deletes photo files and records. Every file path is the config value for the backup
 * path plus the photo_dir string, and each method stops early when that value is null or empty.
 * Thumbnails are cached beside each photo as a file whose name has "t" in front;
 * showPhotoThumbnails creates one through decodeScaledBitmap on first display, and the long-click
 * dialog sends delete requests back to deleteCallback.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gmin.app.reservations.hr2g.free.PhotoViewAct;
import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.widget.PhotoThumbView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class PhotoHelper {
    /**
     * Used for resources, config lookups, content queries and finding views; the database is
     * handed to every PhotoTable call.
     */
    Activity activity;
    DatabaseHelper database;

    public PhotoHelper(Activity activity, DatabaseHelper database) {
        this.activity = activity;
        this.database = database;
    }

    /**
     * Queries the external images collection sorted by _ID descending and returns the DATA path of
     * the first row, the image with the highest id. The loop breaks after one row. Returns null
     * when the cursor is null or empty.
     */
    private String findLatestImagePath() {
        String imgLoc = null;
        long imgId = 0;

        String selection = null;
        String[] selectionArgs = null;
        String[] projection = new String[] {
                MediaStore.Images.Media._ID
                , MediaStore.Images.Media.DATA
        };
        String sortOrder = MediaStore.Images.Media._ID + " DESC";

        Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (c != null)
            if (c.moveToFirst()) {
                    do {
                        imgId = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
                        imgLoc = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                        break;
                    }while (c.moveToNext());
            }
        try {if (c != null)c.close();} catch (Exception ex) {ex.printStackTrace();}

        return imgLoc;
    }

    /**
     * Below API 23 the source is the newest MediaStore image and sourceLocation is not used to
     * pick it; from 23 on the given path is used. The file is copied into the photo folder under
     * its own name, the source is deleted, and a row with the customer id and file name is
     * inserted. A path that cannot be split, an unset backup path or a copy exception ends the
     * method before any row is inserted.
     */
    public void savePhoto(Context context, long customerId, String sourceLocation) {
        String sphotoFileName;
        String sourcePhotoLocation = null;

        if (Build.VERSION.SDK_INT < 23) {
            sourcePhotoLocation = findLatestImagePath();
        }else {
            sourcePhotoLocation = sourceLocation;
        }

        if (sourcePhotoLocation == null) {return;}
        if (sourcePhotoLocation.equals("")) {return;}

        String sourcePhotoDirectory = null;
        File sourcePhotoFile;

        try {
            sourcePhotoFile = new File(sourcePhotoLocation);
            sphotoFileName = sourcePhotoFile.getName();
            sourcePhotoDirectory = sourcePhotoFile.getAbsolutePath().replace(sourcePhotoFile.getName(), "");
        }catch (Exception ex) {
            return;
        }

        new ConfigDatabase(activity);
        String folder = ConfigDatabase.loadConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (folder == null) {return;}
        if (folder.equals(""))  {return;}
        // Photos live in "<backup path>/<photo_dir>". Every method here that touches photo files
        // rebuilds this same layout.
        String photoFileDirectory = folder + "/" + activity.getResources().getString(R.string.photo_dir);

        try {
            byte[] buffer = new byte[1024];
            int length;

            // Creating folder if it is not already existing
            File directory = new File(photoFileDirectory);
            if (!directory.exists()) {
                // mkdirs also creates missing parent folders. Its result is not checked, so a
                // failure surfaces as an exception from the FileOutputStream below.
                directory.mkdirs();
            }

            InputStream is = new FileInputStream(sourcePhotoLocation);
            OutputStream os = new FileOutputStream(photoFileDirectory + "/" + sphotoFileName);
            // read returns -1 at end of stream. Only the first length bytes of each buffer are
            // written, so a short final read copies no stale bytes.
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            is.close();
            os.flush();
            os.close();

            // Delete the source photo once it has been copied
            new File(sourcePhotoLocation).delete();
        } catch (Exception e) {return;}

        // Add the photo record
        ContentValues cv = new ContentValues();
        cv.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), customerId);
        cv.put(activity.getResources().getString(R.string.tc_cuphoto_fname), sphotoFileName);
        PhotoTable.insert(cv, activity, database);

        // Below API 23 the copied file came from MediaStore, so this also removes the caller's
        // file at sourceLocation. On 23 and up it names the file already deleted above.
        if (sourceLocation != null) {new File(sourceLocation).delete();}
    }

    /**
     * Acts only when arg1 is the delete button id, and expects obj to carry the photo id. It
     * deletes the photo and its "t" thumbnail, then removes the table row. It then finds the
     * PhotoThumbView with that id in photo_list and removes it. Every path returns false.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.delete_btn) {
                ConfigDatabase configDatabase = new ConfigDatabase(activity);
                ContentValues configValues = ConfigDatabase.loadConfig(activity);

                String configColIndex = null;
                int i;

                configColIndex = activity.getResources().getString(R.string.app_cfg_param_bcp_path);
                String s = configValues.getAsString(configColIndex);
                String folder = null;
                if (s == null) {return false;}
                if (s.equals("")) {return false;}
                folder = s + "/" + activity.getResources().getString(R.string.photo_dir);

                // obj must be a boxed Long. The cast throws if obj is null or of another type.
                long photoId = (long) msg.obj;

                ContentValues cValPhFileName = PhotoTable.loadValues(photoId, activity, database);
                if (cValPhFileName == null) {return false;}
                String fileNameStr = cValPhFileName.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
                try {
                    new File(folder + "/" + fileNameStr).delete();
                    // A thumbnail may not exist yet, because showPhotoThumbnails writes it only
                    // when the photo is first displayed.
                    if (new File(folder + "/t" + fileNameStr).exists()) {
                        new File(folder + "/t" + fileNameStr).delete();
                    }
                }catch (Exception ex) {return false;}

                // The row is deleted only if the file deletes threw nothing. When loadValues
                // returns null, nothing at all is deleted.
                PhotoTable.deleteById(photoId, activity, database);

                boolean removeImageView = false;
                int idx = -1;
                // Children that are not PhotoThumbView are skipped by continue. The first
                // thumbnail whose photoId matches stops the loop with idx at its index. If none
                // match, removeImageView stays false and no view is removed.
                for (i = 0; i < ((LinearLayout) activity.findViewById(R.id.photo_list)).getChildCount(); i++) {
                    removeImageView = false;
                    if (((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(i) instanceof PhotoThumbView) {
                        if (   ((PhotoThumbView) ((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(i)).photoId == photoId) {
                            removeImageView = true;
                        }
                    }else {continue;}

                    idx = -1;
                    if (removeImageView == true) {idx =  i;break;}
                }

                if (removeImageView == true) {
                    ((LinearLayout) activity.findViewById(R.id.photo_list)).removeViewAt(idx);
                }else {
                    return false;
                }
            }
            return false;
        }
    };

    /**
     * For each photo row of the customer, loads or builds a thumbnail and adds a PhotoThumbView to
     * the container. Every container change is posted to handler, so the changes run on that
     * handler's thread in the order posted. The removeAllViews post is queued before any addView,
     * so the old views are cleared first.
     */
    public void showPhotoThumbnails(
              Handler handler
            , ProgressDialog dialog
            , final LinearLayout container
            , long customerId, String contactName
    ) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
            }
        });

        new ConfigDatabase(activity);
        String folder = ConfigDatabase.loadConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (folder == null) {return;}
        if (folder.equals(""))  {return;}
        String photoFileDirectory = folder + "/" + activity.getResources().getString(R.string.photo_dir);

        File photoFile;
        Bitmap realImage;
        FileOutputStream fOut;
        ArrayList<PendingRow> photoRecords = PhotoTable.loadRecords(customerId, activity, database);
        if (photoRecords == null) {return;}

        for (final PendingRow photoRecord : photoRecords) {
            ContentValues configValues = photoRecord.getValues();
            String photoFileName = configValues.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

            photoFile = new File(photoFileDirectory + "/" + photoFileName);

            Bitmap thumbBitMap = null;

            // The thumbnail is the photo path with "t" in front of the file name; for example
            // photo "a.jpg" gives "<dir>/ta.jpg".
            String thumbNailName = photoFileDirectory + "/t" + photoFileName;
            File thumbNailFile = new File(thumbNailName);
            // With no cached thumbnail, the full photo is scaled to the landscape thumbnail size
            // and saved as JPEG at quality 100. Later calls decode that file at its stored size,
            // since -1, -1 means no scaling. Write failures are swallowed, so the thumbnail is
            // rebuilt on the next call.
            if (!thumbNailFile.exists()) {
                realImage = decodeScaledBitmap(photoFileDirectory + "/" + photoFileName, activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landWidth), activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landHeight), fitMode);
                try {
                    fOut = new FileOutputStream(thumbNailFile);
                    realImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                }catch (Exception ex1) {
                }
            }else {
                realImage = decodeScaledBitmap(thumbNailName, -1, -1, fitMode);
            }
            // A bitmap that could not be decoded skips this record, so no view is added for it.
            if (realImage == null) {continue;}
            thumbBitMap = realImage;

            // Create the imageview for the photo
            final PhotoThumbView thumbnailView = new PhotoThumbView(activity, photoRecord.getId());
            thumbnailView.setImageBitmap(thumbBitMap);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);
            lp.rightMargin = 0;
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts the launch through a Handler on the current thread's looper, so the
                    // activity starts after the click handling returns. The extras carry the photo
                    // row id, the photo folder and the contact name. The result comes back with
                    // request code 21091.
                    new Handler().post(new Runnable(){
                        public void run(){
                            Intent photoIntent = new Intent(activity, PhotoViewAct.class);
                            photoIntent.putExtra("id", photoRecord.getId());
                            photoIntent.putExtra("pfd", photoFileDirectory);
                            photoIntent.putExtra("cn", contactName);
                            activity.startActivityForResult(photoIntent, 21091); 
                        }
                    });

                }
            });

            thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Opens the shared edit/delete dialog for this photo id, and the dialog
                    // replies through deleteCallback. Returning false leaves the long click
                    // unconsumed.
                    EditDeleteDialog.showEditDeleteDialog(photoRecord.getId(), 4, v, "Photo : " + contactName, deleteCallback);
                    return false;
                }
            });

            handler.post(new Runnable() {
                @Override
                public void run() {
                    container.addView(thumbnailView, lp);
                    container.invalidate();
                }
            });
        }
    }

    /**
     * decodeScaledBitmap compares its fitTp with this value. On a match, the height scale is
     * replaced by the width scale, which keeps the aspect ratio. showPhotoThumbnails passes
     * fitMode itself, so its thumbnails always keep proportions.
     */
    public static int fitMode = 1; /*1 for fitCenter - as if it uses precendence of width; 2 for fitXY*/

    /**
     * Returns the largest power of two that still leaves half of each stored dimension at least
     * the target. Example: a 4000x3000 image with a 400x300 target has halves of 2000x1500. The
     * sample grows 1→2→4→8, then stops because 2000/8=250 is under 400, so it returns 8 and the
     * image decodes at 500x375. It returns 1 when the image is not larger than the target in
     * either dimension.
     */
    public static int calculateInSampleSize(
              BitmapFactory.Options options
            , int srcWidth // of the dimension to fit
            , int srcHeight // of the dimension to fit
    ) {
        // get dimensions
        final int srcHeight2 = options.outHeight;
        final int srcWidth2 = options.outWidth;

        int inSampleSize = 1;
        // calculate size of the sample using dimensions to fit
        if (srcHeight2 > srcHeight || srcWidth2 > srcWidth) {

            final int halfHeight = srcHeight2 / 2;
            final int halfWidth = srcWidth2 / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both dimensions at least as large as the dimensions to fit
            while ((halfHeight / inSampleSize) >= srcHeight
                    && (halfWidth / inSampleSize) >= srcWidth
            ) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Decodes in two passes: the first reads only the stored size, the second reads the pixels.
     * When a target is given, inSampleSize comes from calculateInSampleSize. The sampled bitmap is
     * then scaled per axis by target/actual and rotated by the EXIF angle, both in one matrix.
     * Returns null if the file cannot be decoded.
     */
    public static Bitmap decodeScaledBitmap(String filePath, int dstWidth, int dstHeight, int fitTp)
    {
        // first we must pass in 'true' for inJustDecodeBounds in decode function
        Bitmap bitmap;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inScaled = true;
        bounds.inJustDecodeBounds = true;
        bounds.inPreferredConfig = Bitmap.Config.RGB_565;
        // With inJustDecodeBounds set, decodeFile returns no bitmap and fills in only outWidth and
        // outHeight.
        BitmapFactory.decodeFile(filePath, bounds);

        // now we determine the sample size of the bitmap by 'skipping' pixels as determined by inSampleSize
        if (dstWidth != -1) {
            bounds.inSampleSize = calculateInSampleSize(bounds, dstWidth * 1, dstHeight * 1);
        }else {
            bounds.inSampleSize = 1; // this is default value
        }

        int tryIndex = 0;
        bounds.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeFile(filePath, bounds);
        if (bitmap == null) return null;
        int bmW = bitmap.getWidth();
        int bmH = bitmap.getHeight();
        boolean success = false;
        float curX = 1.0f;
        float curY = 1.0f;

        if (dstWidth != -1)
        {
            int w = dstWidth;
            // Example: a 320-wide target on a 500x375 sampled bitmap gives curX 0.64. In fit mode
            // curY is also 0.64, so the result before rotation is 320x240.
            curX = (float) w / bmW;

            int h = dstHeight;
            curY = (float) h / bmH;

            if (fitTp == fitMode) {
                curY = curX;
            }
        }
        Matrix m = new Matrix();
        if (dstWidth != -1) {m.postScale(curX, curY);}
        int rotateTo = getExifRotation(filePath);
        m.postRotate(rotateTo);
        Bitmap scaledBitmap = null;
        // Makes up to four attempts to build the transformed bitmap. After an exception, the
        // source area shrinks to 75% per side, cropping from the top-left corner; for example
        // 500x375 becomes 375x281. If all four attempts fail, null is returned.
        while(tryIndex < 4) {
            tryIndex++;
            try {
                scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmW, bmH, m, false);
                success = true;
            }catch (Exception ex) {
                // retry with a smaller source area
                bmW = (int) (bmW * 0.75);
                bmH = (int) (bmH * 0.75);
            }
            if (success == true) {break;}
        }

        return scaledBitmap;
    }

    /**
     * Maps the EXIF orientation tag to degrees for postRotate: 90, 180 or 270. Any other value, a
     * missing tag or a read failure gives 0, and mirrored orientations also fall to 0.
     */
    private static int getExifRotation(String filePath) {
        int rotation = 0;

        try {
            File file = new File(filePath);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());

            //Please note that Exif data is not guaranteed to be in the file
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return rotation;
    }

    /**
     * Loads a local file into the view through Picasso, resized to the view's bounds. The memory
     * cache is bypassed both for reading and for storing. The progress indicator is hidden on
     * success and on error alike.
     */
    public static void loadImage(final Context context, String imagePath, ImageView targetImageView, final View progressIndicator) {
        final View pind = progressIndicator;
        Picasso.with(context)
                .load("file:///" + imagePath)
                .fit()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(targetImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        pind.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        pind.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Deletes the photo file and its "t" thumbnail for every photo row of the customer, but leaves
     * the table rows in place. Nothing is deleted when the backup path is unset or the records
     * fail to load. Delete results are ignored, so missing files are passed over silently.
     */
    public static void deleteAllPhotoFiles(long customerId, Activity activity, DatabaseHelper database) {
        ConfigDatabase configDatabase = new ConfigDatabase(activity);
        ContentValues configValues;

        String configColIndex = null;

        configValues = ConfigDatabase.loadConfig(activity);

        configColIndex = activity.getResources().getString(R.string.app_cfg_param_bcp_path);
        String s = configValues.getAsString(configColIndex);
        String folder = null;
        if (s == null) {return;}
        if (s.equals("")) {return;}
        folder = s + "/" + activity.getResources().getString(R.string.photo_dir);

        ArrayList<PendingRow> photoRecords = PhotoTable.loadRecords(customerId, activity, database);

        String photoFileDirectory = folder;
        if (photoRecords == null) {return;}
        for (PendingRow r: photoRecords) {
            ContentValues cvPhoto = r.getValues();
            String photoFileName = cvPhoto.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

            File photoFile = new File(photoFileDirectory + "/" + photoFileName);

            try {
                photoFile.delete();
            }catch (Exception ex){
            }

            String thumbNailName = photoFileDirectory + "/t" + photoFileName;
            File thumbNailFile = new File(thumbNailName);

            try {
                thumbNailFile.delete();
            }catch (Exception ex){
            }
        }
    }
    /**
     * Deletes one photo's file and its "t" thumbnail, found by row id. The row itself stays in the
     * table. Nothing is deleted if the backup path is unset or the row cannot be loaded.
     */
    public static void deletePhotoFile(long photoId, Activity activity, DatabaseHelper database) {
        ConfigDatabase configDatabase = new ConfigDatabase(activity);
        ContentValues configValues;

        String configColIndex = null;

        configValues = ConfigDatabase.loadConfig(activity);

        configColIndex = activity.getResources().getString(R.string.app_cfg_param_bcp_path);
        String s = configValues.getAsString(configColIndex);
        String folder = null;
        if (s == null) {return;}
        if (s.equals("")) {return;}
        folder = s + "/" + activity.getResources().getString(R.string.photo_dir);

        ContentValues cvPhoto = PhotoTable.loadValues(photoId, activity, database);
        if (cvPhoto == null) {return;}

        String photoFileDirectory = folder;
        String photoFileName = cvPhoto.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
        File photoFile = new File(photoFileDirectory + "/" +
            photoFileName);
        try {
            photoFile.delete();
        }catch (Exception ex){
        }

        String thumbNailName = photoFileDirectory + "/t" + photoFileName;
        File thumbNailFile = new File(thumbNailName);

        try {
            thumbNailFile.delete();
        }catch (Exception ex){
        }
    }
}
