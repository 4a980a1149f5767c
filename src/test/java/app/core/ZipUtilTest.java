/*
 * Checks ZipUtil's backup archive round trip on real temporary folders. createBackupArchive packs
 * the named files and folders together with a generated info.dat. extractZip unpacks the archive
 * under a filter flag and skips any entry whose path would leave the target folder.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Creates missing parent folders, so nested paths such as photos/p1.jpg can be written
     * directly.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void backupArchiveExtractsToTheSameFilesAndFolders() throws Exception {
        File src = tmp.newFolder("src");
        write(new File(src, "data.hrb"), "encrypted data");
        write(new File(src, "photos/p1.jpg"), "photo one");
        // Entry names are relative to the source folder, and the archive bcp.zip is written into
        // that same folder.
        ZipUtil.createBackupArchive(src.getPath(), "bcp.zip", new String[] {"data.hrb", "photos"});
        assertFalse("info.dat is only inside the archive", new File(src, "info.dat").exists());

        File out = tmp.newFolder("out");
        // Even with SKIP_DIRECTORIES, the file inside photos comes back within its folder, as the
        // next assertions show.
        assertTrue(ZipUtil.extractZip(ctx, Uri.fromFile(new File(src, "bcp.zip")), out.getPath(), ZipUtil.SKIP_DIRECTORIES));
        assertEquals("encrypted data", read(new File(out, "data.hrb")));
        assertEquals("photo one", read(new File(out, "photos/p1.jpg")));
        // The info file holds eight digits, a dash, four digits and a newline, and nothing else.
        assertTrue(read(new File(out, "info.dat")).matches("\\d{8}-\\d{4}\\n"));
    }

    @Test
    public void infoOnlyModeExtractsNothingButInfo() throws Exception {
        File src = tmp.newFolder("src");
        write(new File(src, "data.hrb"), "x");
        ZipUtil.createBackupArchive(src.getPath(), "bcp.zip", new String[] {"data.hrb"});
        File out = tmp.newFolder("out");
        // FILTER_INFO_ONLY extracts info.dat and leaves every other entry out.
        assertTrue(ZipUtil.extractZip(ctx, Uri.fromFile(new File(src, "bcp.zip")), out.getPath(), ZipUtil.FILTER_INFO_ONLY));
        assertTrue(new File(out, "info.dat").exists());
        assertFalse(new File(out, "data.hrb").exists());
    }

    @Test
    public void entriesLeavingTheTargetFolderAreSkipped() throws Exception {
        File zip = tmp.newFile("evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write("bad".getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("ok.txt"));
            zos.write("good".getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        File out = tmp.newFolder("out");
        // The call still returns true: the escaping entry is skipped rather than treated as a
        // failure, and later entries are still extracted.
        assertTrue(ZipUtil.extractZip(ctx, Uri.fromFile(zip), out.getPath(), 0));
        assertFalse(new File(out.getParentFile(), "escaped.txt").exists());
        assertEquals("good", read(new File(out, "ok.txt")));
    }
}
