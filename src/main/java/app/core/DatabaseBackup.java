/*
 * Creates and restores encrypted backups of the app's database. createBackup writes a header and
 * every table's exported lines through an AES cipher stream into a text file, zips it with other
 * content, prunes older archives, deletes the text file and passes the archive to an uploader.
 * restoreBackup extracts an archive, decrypts that text file line by line inside one database
 * transaction, and sends each record by its type tag to the matching table's import method. Both
 * directions get their cipher from createCipher, so a backup only decrypts while the stored backup
 * password matches the one used when it was written.
 */
package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr2g.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DatabaseBackup {

	/**
	 * The same IV is used to encrypt and decrypt; it must stay 16 bytes for AES and unchanged, or
	 * existing backups stop decrypting.
	 */
	private final static byte[] ivBytes = new byte[]{0x4A,(byte) 0xEF, 0x7B, (byte) 0xDF, (byte) 0x93, 0x54, 0x5D, 0x47, 0x49, (byte) 0xF7, 0x0C, (byte) 0xF2, 0x6C, (byte) 0xF8, (byte) 0xDB, 0x3D}; // iv
	/**
	 * restoreBackup compares its version argument with this; only on a match are tables cleared
	 * and records imported, otherwise lines are parsed but nothing is written.
	 */
	public static int formatVersion = 2;
	
	/**
	 * restoreBackup skips this first line without checking it; write errors here are swallowed, so
	 * the backup goes on without a header.
	 */
	private static void writeHeader(CipherOutputStream fw) {
		try {
			String line0 = encodeBase64("hrflb") + "\n";
            fw.write(line0.getBytes());
		} catch (Exception e) {}
	}
	/**
	 * Null entries and a null list write nothing; a failed write is rethrown as RuntimeException
	 * so createBackup can close and delete the partial file.
	 */
	private static void writeLines(CipherOutputStream fw, ArrayList<String> lst) {
		if (lst==null) return;
		Iterator<String> iter = lst.iterator();
        while (iter.hasNext()) {
        	String line = iter.next();
        	if (line==null) continue;

            try { fw.write((line+"\n").getBytes()); } catch (Exception e) { throw new RuntimeException(e); }
        }
	}

    /**
     * Uses NO_WRAP like encodeBase64, turning bytes back into text with the platform default
     * charset.
     */
    public static String decodeBase64(String inputStr) {
        byte[] decodedBytes = Base64.decode(inputStr.getBytes(), Base64.NO_WRAP);
        return new String(decodedBytes);
    }

    /**
     * restoreBackup calls this after opening its transaction, so a restore that fails later rolls
     * these deletes back as well.
     */
    private static void restoreAllData(Activity activity, DatabaseHelper appDb, boolean c2f_only) {
        gmin.app.reservations.hr2g.free.AppointmentRepository.deleteAllAppointments(activity, appDb);

		CustomerTable.deleteAll(activity, appDb);
		ServantDao.deleteAll(activity, appDb);
		PhotoTable.deleteAll(activity, appDb);
		TodoTaskRepository.deleteAllTodoTasks(activity, appDb);
		ServiceStore.deleteAllServices(activity, appDb);
		HistoryRepository.deleteAll(activity, appDb);

	}
	private static void restorePreferences(Activity activity, DatabaseHelper appDb, boolean c2f_only) {
	}
    private static void afterRestore(Activity activity, DatabaseHelper appDb) {
	}

	/**
	 * Returns the archive path, or null if the cipher or output file cannot be opened, a write or
	 * close fails, or the archive is missing or empty.
	 */
	public static String createBackup(String bcpDirPath, Activity act, DatabaseHelper appDb) {
		Resources resources = act.getResources();
		Calendar now = Calendar.getInstance();
		String zipFnModif = "";
		android.content.SharedPreferences sharedPref = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
		// The "ntbcp" preference chooses the name marker: unset or false gives "-full-", true
		// gives "-cloud-" and logs an analytics event when allowed.
		if (!sharedPref.getBoolean("ntbcp", false)) zipFnModif = "-" + "full-";
		else {
			zipFnModif = "-" + "cloud-";
            // log event to FA
            if (app.common.AnalyticsPolicy.isEnabled(act)) {
                try {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(act);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NTB-hr2g-free");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "NTB_hr2g_free");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ntb_cnt");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                } catch (Exception ign) {}
            }
		}
		// The format gives year, month, day, hour and minute, so names look like
		// "bcp-full-YYYYMMDD-HHMM" plus the suffix resource, and backups within the same minute
		// share a name.
		String zipFn = "bcp" + zipFnModif + String.format(Locale.getDefault(), "%tY%tm%td-%tH%tM", now, now, now, now, now) + resources.getString(R.string.text_bcp_zipFileSuffix);

	    // 1. save main data into special text file
	    String bcpTxtFn = resources.getString(R.string.text_bcp_DbDataFileName);
			
    	String bcpTxtFnPath = bcpDirPath +"/"+bcpTxtFn;
        File fout = new File(bcpTxtFnPath);
        // Removing an earlier copy means a failed open leaves no stale data file behind to be
        // zipped.
        if (fout.exists()) fout.delete();
        Cipher cph = null;
        CipherOutputStream fw = null;
        FileOutputStream fos = null; 
        try {
            cph = createCipher(act, Cipher.ENCRYPT_MODE);
            
    		fos = new FileOutputStream(bcpTxtFnPath, false);
    		fw = new CipherOutputStream(fos, cph);
		} catch (Exception e) {
	        e.printStackTrace();
			return null;
		}
		try {
		// Sections are written in this order, but restore handles each line by its own type tag
		// rather than by position.
		writeHeader(fw);
		writeLines(fw, ConfigStore.exportConfig(act, appDb));
		writeLines(fw, ServantDao.exportServants(act, appDb));
		writeLines(fw, CustomerTable.serializeAll(act, appDb));
		writeLines(fw, gmin.app.reservations.hr2g.free.AppointmentRepository.exportAppointments(act, appDb));
		writeLines(fw, PhotoTable.exportAll(act, appDb));
		writeLines(fw, TodoTaskRepository.exportTodoTasks(act, appDb));
		writeLines(fw, ServiceStore.exportServices(act, appDb));
		writeLines(fw, HistoryRepository.serializeAll(act, appDb));
		} catch (RuntimeException e) {
			try { fw.close(); } catch (Exception ign) {}
			fout.delete();
			return null;
		}
        
        try {
			// Closing completes the cipher stream; if it fails, the data file is removed and null
			// returned.
			fw.flush();
			fw.close();
		} catch (Exception e) {
			fout.delete();
			return null;
		}
        
        // 2. save all files to zip
        ZipUtil.createBackupArchive(bcpDirPath,
				zipFn,
				(sharedPref.getBoolean("ntbcp", false)==false) ? new String[]{resources.getString(R.string.text_bcp_DbDataFileName), resources.getString(R.string.photo_dir), "HTML"} :
												   new String[]{resources.getString(R.string.text_bcp_DbDataFileName)});
        File zf = new File(bcpDirPath+File.separator+zipFn);
        // A missing or empty archive counts as failure and the unzipped data file is removed.
        if (!zf.exists() || zf.length()==0) {
            fout.delete();
            return null;
        }

        // delete old backup archives
        try {
            // Deletes every other archive with the backup suffix except the new one; in cloud mode
            // archives containing "-full-" are kept. If list returns null the loop throws and the
            // catch ends pruning.
            File workingDir = new File(bcpDirPath);
            String[] tmp = workingDir.list();
            for (String fn: tmp) {
                if (fn.endsWith(resources.getString(R.string.text_bcp_zipFileSuffix))) {
                	// ntb-copy
                	if (sharedPref.getBoolean("ntbcp", false)==true && fn.contains("-full-")) {
                		// leave these auto-backups alone
                	}
                	else {
		                if (fn.equals(zipFn)) continue;
		                if (fn.endsWith(bcpTxtFn)) continue;
		                File f = new File(bcpDirPath+"/"+fn);
		                f.delete();
                	}
                }
            }
        } catch (Exception e) {}

        // 3. delete the new data file
		File f = new File(bcpDirPath+File.separator+resources.getString(R.string.text_bcp_DbDataFileName));
      	// After zipping only the archive stays in the directory.
      	f.delete();
      	
		// NTB processing
        saf.util.BackupUploader bUp = new saf.util.BackupUploader();
        // The uploader's outcome does not affect the return value.
        bUp.copyFileToSaf(act, bcpDirPath, zipFn);
		
		return bcpDirPath+File.separator+zipFn;
	}
	
	/**
	 * Builds a 32-byte AES key from built-in bytes whose leading bytes are overwritten by the
	 * UTF-8 password, e.g. a 5-byte password replaces bytes 0 to 4 and one over 32 bytes is cut to
	 * 32. CFB8 with no padding keeps ciphertext the same length as the text. Returns null if any
	 * step throws.
	 */
	private static Cipher createCipher(Context ctx, int cph_mode) { //ENCRYPT_MODE=1, DECRYPT_MODE=2
		Cipher result = null;
		byte[] keyBytes = "REPLACE_WITH_32_BYTE_BACKUP_KEY!".getBytes();
		try {
			android.content.SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
			String pass = sharedPref.getString(ctx.getString(R.string.appBackupPass_shPrefName), "");
			if (!pass.isEmpty()) {
				byte[] tmp_bytes = pass.getBytes("UTF-8");
				System.arraycopy(tmp_bytes, 0, keyBytes, 0, tmp_bytes.length < keyBytes.length ? tmp_bytes.length: keyBytes.length);
			}
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			result = Cipher.getInstance("AES/CFB8/NoPadding");
			result.init(cph_mode, skeySpec, ivSpec);
		} catch (Exception e) { e.printStackTrace(); }
		return result;
	}

    /**
     * Type tags are matched against string resources; a tag with no match is ignored. The config
     * and history importers are not given only_c2f.
     */
    private static void restoreRecord(Activity act, DatabaseHelper appDb, String r_type, long rec_id, String[] subrec_vals, boolean only_c2f) {
        Resources resources = act.getResources();
        if (r_type.equals(resources.getString(R.string.a0f))) ConfigStore.importConfig(act, appDb, subrec_vals);
        else if (r_type.equals(resources.getString(R.string.a2f))) ServantDao.importServant(act, appDb, rec_id, subrec_vals, only_c2f);
        else if (r_type.equals(resources.getString(R.string.a3f))) CustomerTable.saveFromStrings(act, appDb, rec_id, subrec_vals, only_c2f);
        else if (r_type.equals(resources.getString(R.string.a15f))) gmin.app.reservations.hr2g.free.AppointmentRepository.restoreAppointment(act, appDb, rec_id, subrec_vals, only_c2f);
        else if (r_type.equals(resources.getString(R.string.a16f))) PhotoTable.importRow(act, appDb, rec_id, subrec_vals, only_c2f);
        else if (r_type.equals(resources.getString(R.string.a17f))) TodoTaskRepository.importTodoTask(act, appDb, rec_id, subrec_vals, only_c2f);
        else if (r_type.equals(resources.getString(R.string.a21f))) ServiceStore.saveServiceFromStrings(act, appDb, rec_id, subrec_vals, only_c2f);
        else if (r_type.equals(resources.getString(R.string.a40f))) HistoryRepository.restoreEntry(act, appDb, rec_id, subrec_vals);
    }
	
	/**
	 * Returns true only when the file was read to its end, committed, and contained only legal
	 * type tags and numeric row ids.
	 */
	public static boolean restoreBackup(boolean c2f_only, int version, Uri uri, Activity act, DatabaseHelper appDb_) {
		ContentValues cons = ConfigDatabase.loadConfig(act);
        if (cons==null) return false;
		String f_path = cons.getAsString(act.getString(R.string.app_cfg_param_bcp_path));
		// A first pass extracts only the info file to confirm the archive is a backup before the
		// full extraction.
		app.core.ZipUtil.extractZip(act, uri, f_path, app.core.ZipUtil.FILTER_INFO_ONLY);
        if (!(new File(f_path+File.separator+"info.dat").exists())) return false;
 
		if (!app.core.ZipUtil.extractZip(act, uri, f_path, app.core.ZipUtil.SKIP_DIRECTORIES)) return false;

		String readingFile = f_path +File.separator+ act.getString(R.string.text_bcp_DbDataFileName);
		File rfile = new File(readingFile);
    	if (!rfile.exists()) return false;
        try {
            // One transaction covers the deletes and all imports; setTransactionSuccessful is
            // reached only at end of file, so any break or exception rolls everything back.
            appDb_.getWritableDatabase().beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        boolean dataIntact = true;
        Cipher cph = null;
        CipherInputStream fis = null;
        FileInputStream txtFile = null;
        try {
            cph = createCipher(act, Cipher.DECRYPT_MODE);
            txtFile = new FileInputStream(readingFile);
		    fis = new CipherInputStream(txtFile, cph);
		    String ln, existingRowTypeId=null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            // Tables are cleared before any line is read, still inside the transaction.
            if (version == formatVersion) {
                if (c2f_only) restorePreferences(act, appDb_, c2f_only);
                else restoreAllData(act, appDb_, c2f_only);
            }
            reader.readLine(); // skip header line
		    while (true) {
				/* record line: [<t>type</t>]<dr=rowId><f0>field0</f0><f1>field1</f1>....</dr>
				   a line without <t> uses the type of the last typed line
				 */
                ln = reader.readLine();
                if (ln == null) {
                    if (c2f_only==true && version == formatVersion) afterRestore(act, appDb_);
                    appDb_.getWritableDatabase().setTransactionSuccessful();
                    break;
                }
                if (ln.startsWith("<t>")==true) {
                    // For "<t>a3f</t><dr=12><f0>Ann</f0></dr>" this yields "a3f"; later lines
                    // without a tag keep using it.
                    String rTypeId = ln.substring(ln.indexOf("<t>")+"<t>".length(), ln.indexOf("</t>"));
                    // Only tags "a0f" through "a49f" are accepted; any other tag stops the restore
                    // with dataIntact false.
                    boolean isLegalRType =false; for (int _k=0; _k<50; _k++) if (rTypeId.equals("a"+_k+"f")) {isLegalRType=true;break;}
                    if (isLegalRType==false) {dataIntact = false; break;}
                    else existingRowTypeId = rTypeId; // changes record for DRs to be attached to.
                }
                // The character just before "<f0>" is dropped, so "<dr=12><f0>" gives "12"; a line
                // without "<dr=" or "<f0>" makes substring throw, which the outer catch handles.
                String rowid_new = ln.substring(ln.indexOf("<dr=")+"<dr=".length(), ln.indexOf("<f0>")-1);
                String subrec_raw = ln.substring(ln.indexOf("<f0>"), ln.length());
                String subrec_arr[];
                Long rec_id = null;
			    try {
				    rec_id = Long.parseLong(rowid_new);
			    } catch (Exception e) {}
                if (rec_id == null) {dataIntact = false; break;}
                // Splitting "<f0>Ann</f0><f1>x</f1></dr>" gives "<f0>Ann" and "<f1>x"; the
                // trailing empty piece is dropped, and opening tags stay on each element for the
                // importers.
                subrec_arr = Pattern.compile("</t>|</f[0-9]+>|</dr>").split(subrec_raw);
                for (String el: subrec_arr) if (el == null) continue;
				
                if (version==formatVersion) {
                    // Lines read before any type tag are skipped.
                    if (existingRowTypeId!=null && !existingRowTypeId.equals("")) {
                        restoreRecord(act, appDb_, existingRowTypeId, rec_id, Pattern.compile("</t>|</f[0-9]+>|</dr>").split(subrec_raw), c2f_only);
                    }
                }
		    }

		} catch (Exception e) {
		    dataIntact = false;
		    e.printStackTrace();
		} finally {
			// Ends the transaction on every path; it commits only if setTransactionSuccessful ran.
			appDb_.getWritableDatabase().endTransaction();
		}     
		
		try {
		    if (fis!=null) fis.close();
		    if (txtFile!=null) txtFile.close();
		} catch (Exception e){}

        try {
            // Notifications are refreshed even after a failed restore, so they match whatever the
            // database now holds.
            new app.reminder.CacheRefresher().refreshNotifications(act, appDb_);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WebCalUpdateHelper webCalHelper = new WebCalUpdateHelper();
            // Sets the web calendar update time for both slots 1 and 2 to the current moment.
            webCalHelper.saveWebCalUpdateTime(act, System.currentTimeMillis(), 1);
            webCalHelper.saveWebCalUpdateTime(act, System.currentTimeMillis(), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		
		// On success the decrypted data file and info.dat are removed; on failure they stay and
		// false is returned.
		if (dataIntact==true) { // delete readingFile
			File rf = new File(readingFile);
            if (rf.exists()) rf.delete();
            rf = new File(f_path+File.separator+"info.dat");
            if (rf.exists()) rf.delete();
		}
		else return false;
		return (fis!=null) ? true : false;
	}
	
	/**
	 * Pairs with decodeBase64: default charset bytes, NO_WRAP so the result has no line breaks
	 * inside a line.
	 */
	public static String encodeBase64(String inputStr) {
        return Base64.encodeToString(inputStr.getBytes(), Base64.NO_WRAP);
	}
}
