/*
 * Builds and unpacks zip archives on Android. createBackupArchive writes a timestamp into
 * info.dat, zips the named files and folders plus info.dat into an uncompressed archive through
 * the recursive addToZip, then deletes info.dat. extractZip streams a zip from a content Uri into
 * a folder and drops entries whose canonical path would land outside it. In FILTER_INFO_ONLY mode
 * it extracts only a top-level info.dat and stops there.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * Mode for extractZip that writes only the entry named exactly info.dat and ends the scan
     * right after it.
     */
    public static int FILTER_INFO_ONLY = 1;    
    public static int SKIP_DIRECTORIES = 2; 
    /**
     * Missing or null files are ignored. Directories recurse with their name appended to the
     * prefix, so an empty prefix and a directory data holding sub/b.txt give the entry
     * "data/sub/b.txt". Empty directories produce no entry.
     */
    public static void addToZip( ZipOutputStream zos, File f, String folder ) {
            try {
                if(f != null && f.exists()) {
                    String FileName = f.getName(); 
                    if(!(null==folder || folder.isEmpty()))
                        FileName = folder + "/" + f.getName();
                    if(f.isDirectory()) {
                        for(File f2 : f.listFiles()) {
                            addToZip(zos, f2, FileName );
                        }
                    } else {
                        byte[] buffer = new byte[1024];
                        FileInputStream fis = new FileInputStream(f);
                        zos.putNextEntry(new ZipEntry(FileName));
                        int length;
                        while((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                        zos.closeEntry();
                        fis.close();
                    }
                } 
            } catch (IOException ioe) {
                Log.e("", "addToZip failed", ioe);
                // Rethrowing unchecked aborts the caller's loop at the first failed file.
                throw new RuntimeException(ioe);
        }

    }
    
    /**
     * Any other mode extracts every entry. It returns false only when an exception escapes, and
     * skipped entries still count as success.
     */
    public static boolean extractZip(final android.content.Context context, final Uri zipFile, final String folderPath, int mode) {
        boolean ret = true;
        try {
            File targetDir = new File(folderPath);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            byte[] buffer  = new byte[16384];
            InputStream is = context.getContentResolver().openInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(is);
            ZipEntry ze = zin.getNextEntry();
            String fname = "";
            while (ze != null) {
                if(!ze.isDirectory()) {
                    fname = ze.getName();
                    // True unless filtering is on and the name differs from info.dat.
                    if(!(mode == FILTER_INFO_ONLY && !fname.equals("info.dat"))) {
                        final File outfile = new File(folderPath + File.separator + fname);
                        // skip entries that would be written outside the target folder
                        if(!outfile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                            // The entry must be advanced before continue, or the loop would handle
                            // the same entry forever.
                            ze = zin.getNextEntry();
                            continue;
                        }
                        // Canonicalising resolves ".." segments. Entry "a/../b/c.txt" under "/x"
                        // gives fname "c.txt" and parent "/x/b", which is created first.
                        fname = outfile.getCanonicalPath();
                        fname = fname.substring(fname.lastIndexOf("/") + 1);
                        String path = outfile.getCanonicalPath();
                        path = path.substring(0, path.lastIndexOf("/"));
                        File folder = new File(path);
                        folder.mkdirs();
                        File file = new File(path, fname);
                        file.createNewFile();
                        FileOutputStream fout = new FileOutputStream(file);
                        int read;

                        // The stream yields only the current entry's bytes and ends at its
                        // boundary.
                        while ((read = zin.read(buffer)) > 0) {
                            fout.write(buffer, 0, read);

                        }
                        fout.close();

                    }
                } else if(mode != FILTER_INFO_ONLY) {
                    // create a directory
                    File newFile = new File(folderPath + File.separator + ze.getName());

                    if(newFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator))
                        newFile.mkdirs();
                }
                // The check below runs after advancing, with fname still holding the last file
                // entry's name.
                ze = zin.getNextEntry();

                if(mode == FILTER_INFO_ONLY && fname.equals("info.dat")) {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new FileReader(new File(folderPath + File.separator + fname)));

                        String line = "";
                        // The file is read to its end and each line is discarded.
                        while( (line = reader.readLine() ) != null){
                        }
                        reader.close();
                    } catch (IOException ioe) {
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
    
    /**
     * Names in fname are relative to folderPath, and the archive is written into that same folder.
     * On failure the partial archive is deleted and nothing is thrown.
     */
    public static void createBackupArchive(String folderPath, String ofileName, String[] fname){
        FileOutputStream fos = null;
        try{
            Date d = new Date(); 
            String info = "";
            for (int i=0; i<1; i++) {
                // Yields year, month and day, a hyphen, then hour and minute, as "YYYYMMDD-HHMM".
                info += String.format("%tY%tm%td-%tH%tM", d, d, d, d, d); 
                info += "\n";
            }
            fos = new FileOutputStream(folderPath + File.separator + "info.dat");
            fos.write(info.getBytes());
            fos.flush();
            fos.close();

            fos =   new FileOutputStream(  folderPath + File.separator + ofileName );
            File fist = null;
            ZipOutputStream zos = new ZipOutputStream( fos );
            // Level 0 stores entries without compression.
            zos.setLevel( 0);
            for( String file : fname ) {
                fist = new File( folderPath + File.separator + file );
                addToZip( zos, fist, "");
            }
            // info.dat goes in last and is removed from disk, so only the archive keeps it.
            fist = new File( folderPath + File.separator + "info.dat"); 
            addToZip( zos, fist, "");
            fist.delete();

            zos.flush();
            zos.close();
            fos.flush();
            fos.close();
        }catch(Exception e){
            Log.e("", e.getMessage());
            try { fos.close(); } catch (Exception ignored) {}
            // The partial archive is deleted so a failed backup leaves no truncated file.
            new File( folderPath + File.separator + ofileName ).delete();
        } 
    }
 
}
