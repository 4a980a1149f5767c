/*
 * Helpers for moving files into a folder the user picks through the Storage Access Framework. The
 * picked tree URI is stored as a string in the app's private SharedPreferences, under the key
 * named by the saf_tree_uri string resource, and getSavedUri, hasSavedUri, startFilePicker and
 * copyFileToSaf all read it back from there. The request methods launch the system pickers with
 * request codes 17032, 17033 and 17034, so results return to the activity under those codes, and
 * saveTreeUri stores a picked tree. copyFileToSaf then streams a local file into the saved tree
 * and removes the local copy, while getStorageInfo maps an absolute path to an internal or
 * external storage label.
 */
package saf.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import common.DeviceScreen;
import common.Strings;

/**
 * Common helper class to support android SAF access
 */
public class BackupUploader {

    /**
     * Takes a persistable read and write permission for the uri and checks
     * the document it points to.
     *
     * @param context local or application context to access the content resolver.
     * @param uri uri to check access permissions
     * @param accessMsg not used
     * @return true if all checks on the document pass, false otherwise or on any exception
     */
    public boolean hasValidPermission(Context context, Uri uri, String accessMsg) {
        // The permission call throws SecurityException when the URI carries no persistable grant;
        // the catch below turns that, and any failure in the DocumentFile checks, into false.
        try {
            // take persistable Uri Permission for future use
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            androidx.documentfile.provider.DocumentFile startDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri);
            if (!startDir.exists()) {
                return false;
            }

            // The checks run in order: exists, then readable, then writable. A tree that is
            // readable but not writable falls through to the final false, so only a tree that
            // passes all three returns true.
            if (!startDir.canRead()) {
                return false;
            } else if (startDir.canWrite()) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }


    /**
     * helper to get the display name of the document behind the uri
     */
    public String getDisplayName(Context context, Uri uri) {
        String ret = null;
        // With no projection the provider returns all its columns; if it gives no cursor at all,
        // the method returns null.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
            // Only the first row is read, since a single document URI yields one row.
            cursor.moveToFirst();
            ret = cursor.getString(idx);
        }

        return ret;
    }

    /**
     * Reads the stored tree URI; an empty string, which is also the default when nothing was
     * saved, gives null.
     */
    public Uri getSavedUri(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        String wpPathUriString = prefs.getString(context.getString(Strings.saf_tree_uri), "");
        Uri ret = null;

        if (!wpPathUriString.isEmpty()) {
            ret = Uri.parse(wpPathUriString);
        }

        return ret;
    }

    /**
     * True when a tree URI is stored and, on KitKat or later, hasValidPermission still accepts it;
     * before KitKat a stored string is enough. The check also re-takes the persistable grant as a
     * side effect.
     */
    public boolean hasSavedUri(Context context) {
        boolean ret = false;

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String savedUri = prefs.getString(context.getString(Strings.saf_tree_uri), "");

        if (!savedUri.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (true == hasValidPermission(context, Uri.parse(savedUri),"XXX_SafFsUtils" ) ) ret = true;
            } else {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Copies targetDir/fileName into the saved tree under the same name, replacing any document
     * already there with that name, then deletes the local file. Returns the new document's URI,
     * or null when no tree is saved or any step throws.
     */
    public Uri copyFileToSaf(Context context, String targetDir, String fileName) {
        FileInputStream fis = null;
        Uri uriFile = null;

        try {
            File dbFile = new File(targetDir + File.separator + fileName);
            fis = new FileInputStream(dbFile);

            BackupUploader backupUploader = new BackupUploader();
            final Uri dirUri = backupUploader.getSavedUri(context);

            if (null != dirUri) {
                androidx.documentfile.provider.DocumentFile pickedDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, dirUri);

                androidx.documentfile.provider.DocumentFile tempFile = pickedDir.findFile(fileName);
                // Removing the old document first lets the new one take the same name instead of
                // sitting beside the old one.
                if (null != tempFile) tempFile.delete();

                tempFile = pickedDir.createFile( "application/*" , fileName);

                OutputStream os = context.getContentResolver().openOutputStream(tempFile.getUri());

                // Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte
                // file, for example, goes over in writes of 1024, 1024 and 452 bytes.
                byte[] dbBuffer = new byte[1024];
                int len = 0;
                while ((len = fis.read(dbBuffer)) > 0) {
                    os.write(dbBuffer, 0, len);
                }
                os.flush();
                os.close();
                fis.close();
                // The local source is deleted only after the copy has been flushed and both
                // streams closed; an exception before this point leaves the local file in place.
                new File(targetDir + File.separator + fileName).delete();

                uriFile = tempFile.getUri();
            }
        } catch (Exception e) {
        }

        return uriFile;

    }




    /**
     * Stores the tree picked through ACTION_OPEN_DOCUMENT_TREE: it takes the persistable
     * read/write grant, then writes the URI string, and commit saves synchronously so that
     * hasSavedUri sees it at once. A null Intent does nothing.
     */
    public void saveTreeUri(Activity context, Intent data) {
        if (data != null) {
            Uri uri = data.getData();

            persistUriPermission(context, uri, "XXX_SafFsUtils");

            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putString(context.getString(Strings.saf_tree_uri), uri.toString());
            editor.commit();
        }
    }



    /**
     * Takes a persistable read-only grant for a single picked document and returns its URI, or
     * null when the Intent or its data is null.
     */
    public Uri takePersistableUri(Activity context, Intent data) {
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
            if (uri != null) {
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        return uri;
    }


    /**
     * With a tree already saved, the tree picker opens straight away under code 17032; otherwise a
     * confirmation dialog comes first, and the picker opens only when the dialog's message has
     * arg1 equal to 1.
     */
    public void requestTreeAccess(Activity activity) {

        if (true == hasSavedUri(activity)) {
             Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
             intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
             activity.startActivityForResult(intent, 17032);
        } else {
            DeviceScreen.showConfirmDialog(activity,
                    activity.getString(Strings.saf_dialog_title),
                    activity.getString(Strings.saf_dialog_message),
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg == null) return false;
                            if (msg.arg1 != 1) return false;

                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            activity.startActivityForResult(intent, 17032);

                            return false;
                        }
                    }
            );
        }
    }

    /**
     * Same flow as requestTreeAccess but with request code 17033, so the activity's result
     * handling can tell the two requests apart.
     */
    public void requestDocumentTreeAccess(Activity activity) {

        if (true == hasSavedUri(activity)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(intent, 17033);
        } else {
            DeviceScreen.showConfirmDialog(activity,
                    activity.getString(Strings.saf_dialog_title),
                    activity.getString(Strings.saf_dialog_message),
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg == null) return false;
                            if (msg.arg1 != 1) return false;

                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            activity.startActivityForResult(intent, 17033);

                            return false;
                        }
                    }
            );
        }
    }





    public void startFilePicker(Activity activity, Uri mWpPathTreeUri) {
        String wpPathUriString = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString(activity.getString(Strings.saf_tree_uri), "");

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        if (null != wpPathUriString) {
            if (!wpPathUriString.isEmpty()) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, mWpPathTreeUri);
            }
        }
        activity.startActivityForResult(intent, 17034);
    }


    /**
     * A SecurityException from a URI with no persistable grant is swallowed, so saveTreeUri still
     * records the URI.
     */
    public void persistUriPermission(Context context, Uri uri, String accessMsg) {
        final ContentResolver resolver = context.getContentResolver();

        try {
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
        }
    }

    /**
     * Path and storage-label suffix pair produced by getStorageInfo; both start as given and are
     * rewritten through the setters.
     */
    public class TilesDirInfo {
        String path;
        String suffix;
        public TilesDirInfo(String path, String suffix) {
            super();
            this.path = path;
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
        public String getPath() {
            return path;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }
        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Check the directory path if is located in internal or external storage,
     * may return an empty suffix if the provided path is not internal or external
     *
     * @param absolutePath full directory path
     */

    public TilesDirInfo getStorageInfo(Context context, String absolutePath) {
        // Starts with the unchanged path and an empty suffix; each app-specific files directory
        // that contains the marker may then strip its storage root from the path and set a label.
        TilesDirInfo tilesDirInfo = new TilesDirInfo(absolutePath, "");

        // Index 0 of getExternalFilesDirs is the primary storage and gets the internal label;
        // higher indices are secondary volumes and get the external label.
        for (int i = 0; i < ContextCompat.getExternalFilesDirs (context, null).length; i++) {

            String path = "" + ContextCompat.getExternalFilesDirs(context, null)[i];
            String sSDC = context.getString(Strings.storage_path_marker);

            if (path.contains(sSDC)) {
                // For a directory of the form /storage/vol/<marker>/..., rootDir is /storage/vol:
                // the text before the marker, minus the separator in front of it.
                String rootDir = path.substring(0, path.indexOf(sSDC) - 1);
                // The root is stripped on every match; for a path on another volume, replace finds
                // nothing and leaves the path unchanged.
                tilesDirInfo.setPath(tilesDirInfo.getPath().replace(rootDir, "") );

                // Colons are removed from the label before it becomes the suffix, and a later
                // volume whose root also matches overwrites an earlier suffix.
                if (i == 0) {
                    if (true == absolutePath.contains(rootDir)) {
                        tilesDirInfo.setSuffix(context.getString(Strings.internal_storage_label).replace(":", ""));
                    }
                } else {
                    if (true == absolutePath.contains(rootDir)) {
                        tilesDirInfo.setSuffix(context.getString(Strings.external_storage_label).replace(":", ""));
                    }
                }
            }
        }
        return tilesDirInfo;
    }
}
