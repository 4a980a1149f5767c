/*
 * Backs a documents provider with a real directory in the app's cache, mapping each document id of
 * the form "primary:path" to the file at that path under root. install() must run first: it sets
 * the static root, creates the Backup folder, registers the provider and returns the tree uri a
 * folder picker would hand back. document() and folder() then name things inside that folder.
 * Queries build each cursor row from the file on disk at query time, so names, sizes and directory
 * status follow the current contents. Create, open and delete act on those files directly.
 */
package gmin.app.reservations.hr2g.free;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test host: the device's document picker storage (a DocumentsProvider, as Android's
 * external-storage provider with ids "primary:path"), backed by a folder of the test.
 */
public class SafFolder extends DocumentsProvider {
    public static final String AUTHORITY = "test.externalstorage.documents";
    /**
     * Set by install(); every id lookup resolves against it, so it is null until install() has
     * run.
     */
    static File root;

    /** Registers the provider over a fresh folder and returns the tree uri the folder picker answers with. */
    public static Uri install() {
        root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saf");
        // The Backup folder must exist before any query, because queryDocument throws for a
        // missing file.
        new File(root, "Backup").mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // attachInfo of DocumentsProvider requires both permissions to be MANAGE_DOCUMENTS and the
        // provider to be exported with grantUriPermissions, or registration fails.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(SafFolder.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Backup");
    }

    /** The document uri of a file in the folder, as the document picker returns it. */
    public static Uri document(String name) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:Backup/" + name);
    }

    public static File folder() {
        return new File(root, "Backup");
    }

    private static File file(String docId) {
        // Drops everything up to and including the first colon, so "primary:Backup/a.zip" maps to
        // root/Backup/a.zip; an id without a colon (indexOf gives -1) is used whole.
        return new File(root, docId.substring(docId.indexOf(':') + 1));
    }

    private static void addRow(MatrixCursor c, String docId) {
        File f = file(docId);
        // Every entry gets the same create, delete and write flags; the MIME type is a directory
        // for folders and application/zip for every file, whatever its name.
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, docId).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip")
                .add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_SIZE, f.length());
    }

    /**
     * Default columns used when a caller passes a null projection.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    /**
     * Robolectric's content resolver calls the pre-Android-O query(uri, projection, selection, args, order),
     * which DocumentsProvider refuses; Android itself calls query(uri, projection, queryArgs, signal).
     * Use with @Config(shadows = SafFolder.QueryShadow.class).
     */
    @Implements(DocumentsProvider.class)
    public static class QueryShadow {
        /**
         * The provider instance being shadowed, injected by Robolectric.
         */
        @RealObject DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The Bundle cast selects the queryArgs overload, which DocumentsProvider dispatches
            // by uri to queryDocument or queryChildDocuments.
            return real.query(uri, projection, (android.os.Bundle) null, null);
        }
    }

    @Override public boolean onCreate() { return true; }

    /**
     * No roots are listed; tests reach the folder only through the tree uri returned by install().
     */
    @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[0]); }

    @Override public Cursor queryDocument(String docId, String[] projection) throws FileNotFoundException {
        if (!file(docId).exists()) throw new FileNotFoundException(docId);
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        addRow(c, docId);
        return c;
    }

    @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        // listFiles gives null for a missing or non-directory parent, which leaves the cursor
        // empty; child ids append "/name" to the parent id so that file() maps them back.
        File[] files = file(parentId).listFiles();
        if (files != null) for (File f : files) addRow(c, parentId + "/" + f.getName());
        return c;
    }

    @Override public ParcelFileDescriptor openDocument(String docId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // parseMode turns the resolver's mode string, such as "r" or "w", into the open flags.
        return ParcelFileDescriptor.open(file(docId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        try {
            // An existing file is left as it is, and its id is still returned.
            file(parentId + "/" + displayName).createNewFile();
        } catch (IOException e) {
            // This method may only throw FileNotFoundException, so an IOException is rewrapped
            // with its message.
            throw new FileNotFoundException(e.getMessage());
        }
        return parentId + "/" + displayName;
    }

    @Override public void deleteDocument(String docId) { file(docId).delete(); }

    /**
     * Prefix test with a trailing slash: "primary:Backup" contains "primary:Backup/x" but not
     * "primary:Backup2".
     */
    @Override public boolean isChildDocument(String parentId, String docId) { return docId.startsWith(parentId + "/"); }
}
