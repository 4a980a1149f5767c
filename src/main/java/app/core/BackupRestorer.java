/*
 * Writes and reads AES-encrypted backup files of the app's database tables. createBackup gets a
 * cipher from createCipher, writes a Base64 header line, then each table's exported lines in a
 * fixed order, and on success deletes the other .hrb files in the folder. restoreBackup reads the
 * same format inside one database transaction: it empties the tables, skips the header, tracks the
 * current table from <t> tags, splits each record line into fields and passes them to
 * restoreRecord, which picks an importer by table tag. Both directions rebuild the key from the
 * same shared preference, so it must not change between backup and restore.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.R;
import app.reminder.CacheRefresher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupRestorer {
	/**
	 * restoreBackup imports records only when the caller's version equals this value; with any
	 * other version it still empties the tables and parses every line but restores nothing.
	 */
	public static int currentVersion = 2;

	private static void writeHeader( CipherOutputStream cos){
		try{
		// restoreBackup reads and discards this line without checking it; write errors here are
		// swallowed.
		cos.write( ( encodeBase64( "hrflb" ) + "\n").getBytes() );
		}
		catch(Exception e){}
	}
	
	private static void writeLines( CipherOutputStream cos, ArrayList<String> ls){
		if( ls != null )
			for(String s : ls){
				// Null entries are skipped so they are not written as the text "null".
				if(s == null) continue;
				try{
				cos.write( ( "" + s + "\n" ).getBytes() );
				}catch(Exception e){ throw new IllegalStateException(e); }
			}
	}

	/**
	 * NO_WRAP matches encodeBase64; the decoded bytes become a String in the platform default
	 * charset.
	 */
	public static String decodeBase64( String toDecode ){
		return new String( Base64.decode(toDecode.getBytes(), Base64.NO_WRAP) );
	}
	
	/**
	 * Runs inside restoreBackup's transaction, so if the restore is not marked successful these
	 * deletions roll back too.
	 */
	private static void reloadAllData(Activity act, DatabaseHelper dh, boolean leftOverRestoration){
		AppointmentRepository.deleteAllAppointments(act, dh);
		CustomerTable.deleteAll(act, dh);
		ServantDao.deleteAll(act, dh);
		PhotoTable.deleteAll(act, dh);
		TodoTaskRepository.deleteAllTodoTasks(act, dh);
		ServiceStore.deleteAllServices(act, dh);
		HistoryRepository.deleteAll(act, dh);
	}
	
	public static String createBackup(String outputDir, Activity act, DatabaseHelper dh){
		act.getResources();
		Calendar dt = Calendar.getInstance();
		// Local time as year, month, day, hour and minute, giving names like
		// bcp-YYYYMMDD-HHMM.hrb; two backups in the same minute get the same name, hence the
		// delete below.
		String newfileName = "bcp-" + String.format(Locale.getDefault(), "%tY%tm%td-%tH%tM", dt,dt,dt,dt,dt )+".hrb";
		String fullPath = outputDir + "/" + newfileName;
		File old = new File( fullPath );
		if( old.exists() ) old.delete();
		CipherOutputStream cos = null;
		try{
			Cipher cipher = createCipher(act, Cipher.ENCRYPT_MODE);
			FileOutputStream fos = new FileOutputStream( fullPath, false );
		
			cos = new CipherOutputStream( fos, cipher );
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
			
		writeHeader( cos );
		
		try{
		// Each exported line must carry the <dr= and <f0> markers that restoreBackup cuts out; a
		// RuntimeException from any exporter or from writeLines deletes the partial file.
		writeLines( cos, ConfigStore.exportConfig(act, dh) );
		writeLines( cos, ServantDao.exportServants(act, dh) );
		writeLines( cos, CustomerTable.serializeAll(act, dh) );
		writeLines( cos, AppointmentRepository.exportAppointments(act, dh) );
		writeLines( cos, PhotoTable.exportAll(act, dh) );
		writeLines( cos, TodoTaskRepository.exportTodoTasks(act, dh) );
		writeLines( cos, ServiceStore.exportServices(act, dh) );
		writeLines(cos, HistoryRepository.serializeAll(act, dh));
		}catch(RuntimeException e){
			e.printStackTrace();
			try{ cos.close(); }catch(Exception ex){}
			new File( fullPath ).delete();
			return null;
		}
			
		try{
		// Closing finishes the cipher stream; if it fails the file is deleted so no partial backup
		// is left.
		cos.flush();
		cos.close();
		}catch(Exception e){
			e.printStackTrace();
			new File( fullPath ).delete();
			return null;
		}
		
		//delete all old..
		try{
		File dir = new File( outputDir );
		// Keeps only the new backup; if list() returns null the loop throws and the empty handler
		// ignores it.
		for( String s : dir.list() )
			if( s.endsWith(".hrb") && !s.endsWith( newfileName) )
				new File( outputDir + "/" + s ).delete();
		}catch(Exception e){}
		
		return fullPath;
	}

	private static final byte[] iv = { (byte) 0x4A, (byte) 0xEF, (byte) 0x7B, (byte) 0xDF, (byte) 0x93, (byte) 0x54, (byte) 0x5D, (byte) 0x47, (byte) 0x49, (byte) 0xF7, (byte) 0x0C, (byte) 0xF2, (byte) 0x6C, (byte) 0xF8, (byte) 0xDB, (byte) 0x3D};
	
	/**
	 * Starts from a 32-byte key and, when the preference holds a non-empty value, overwrites its
	 * leading bytes with up to 32 UTF-8 bytes of it; a 5-byte value replaces bytes 0 to 4 and
	 * keeps the rest. The same iv is used in both modes so decryption matches encryption, and CFB8
	 * without padding keeps the output length equal to the input. Returns null if any step throws.
	 */
	private static Cipher createCipher(Context ctx, int mode){
		byte[] bs = "REPLACE_WITH_32_BYTE_BACKUP_KEY!".getBytes();
		Cipher cipher = null;
		try{
			SharedPreferences sp = ctx.getSharedPreferences( ctx.getPackageName(), Context.MODE_PRIVATE );
			String secpass = ctx.getString( R.string.appBackupPass_shPrefName );
			String customKey = sp.getString( secpass, "");
			if(!customKey.isEmpty()){
				byte[] btmp = customKey.getBytes("UTF-8");
				System.arraycopy(btmp, 0, bs, 0, (btmp.length < bs.length ? btmp.length : bs.length ) );
			}
			SecretKeySpec key = new SecretKeySpec(bs, "AES");
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init( mode, key, ivspec);		
		}catch(Exception e){
			e.printStackTrace();
		}
		return cipher;
	}
	
	private static void restoreRecord(Activity act, DatabaseHelper dh, String tbl, long recordId, String [] data, boolean leftOverRestoration){
		// A tag that matches none of these resources is ignored without error.
		if(tbl.equals(act.getResources().getString(R.string.a0f)))
			ConfigStore.importConfig(act, dh, data);
		else if(tbl.equals(act.getResources().getString(R.string.a2f)))
			ServantDao.importServant(act, dh, recordId, data, leftOverRestoration);
		else if(tbl.equals(act.getResources().getString(R.string.a3f)))
			CustomerTable.saveFromStrings(act, dh, recordId, data, leftOverRestoration);
		else if(tbl.equals(act.getResources().getString(R.string.a15f)))
			AppointmentRepository.restoreAppointment(act, dh, recordId, data, leftOverRestoration);
		else if(tbl.equals(act.getResources().getString(R.string.a16f)))
			PhotoTable.importRow(act, dh, recordId, data, leftOverRestoration);
		else if(tbl.equals(act.getResources().getString(R.string.a17f)))
			TodoTaskRepository.importTodoTask(act, dh, recordId, data, leftOverRestoration);
		else if(tbl.equals(act.getResources().getString(R.string.a21f)))
			ServiceStore.saveServiceFromStrings(act, dh, recordId, data, leftOverRestoration);
		else if(tbl.equals(act.getResources().getString(R.string.a40f)))
			HistoryRepository.restoreEntry(act, dh, recordId, data);
	}

	/**
	 * Returns true only if the file is readable, the transaction starts, every line parses and no
	 * exception occurs.
	 */
	public static boolean restoreBackup(boolean leftOverRestoration, int version, String fullPath, Activity act, DatabaseHelper dh){
		boolean hadAnyError = false;
		try{
			File f = new File( fullPath );
			if( !f.canRead() )
				return false;
		}catch(Exception e){}
		
		try{
	        dh.getWritableDatabase().beginTransaction();
		}catch(Exception e){ e.printStackTrace();
			return false; }
		CipherInputStream cis = null;
		FileInputStream fis = null;
		try{
			Cipher cipher = createCipher(act, Cipher.DECRYPT_MODE); 
			fis = new FileInputStream( fullPath);
			cis = new CipherInputStream(fis, cipher);
			BufferedReader br = new BufferedReader( new InputStreamReader(cis) );
			// Tables are emptied only after the cipher stream has been opened, and inside the
			// transaction.
			reloadAllData(act, dh, leftOverRestoration);
			
			String curLn;
			br.readLine();//header
			String currentTable = null;
			while( (curLn = br.readLine()) != null ){
				if( curLn.startsWith("<t>") ){
					// A line such as <t>a3f</t>... yields a3f; lines without a leading <t> keep
					// the previous line's table.
					currentTable = curLn.substring(curLn.indexOf("<t>")+3, curLn.indexOf("</t>"));
					// only table tags a0f..a49f are accepted
					boolean knownTable = false;
					for(int i = 0; i < 50; i++)
						if( currentTable.equals("a" + i + "f") ){
							knownTable = true;
							break;
						}
					if( !knownTable ){
						hadAnyError = true;
						break;
					}
				}
				Long dbrId = null;
				// For ...<dr=42><f0>... the text runs from after "<dr=" to one character before
				// "<f0>", dropping the '>' to leave "42"; if a marker is missing, substring throws
				// and the outer catch marks an error.
				String id = curLn.substring( curLn.indexOf("<dr=")+4, curLn.indexOf("<f0>")-1 );
					try{
						dbrId = Long.parseLong( id );
					}catch(Exception ex){}
				String dataStr = curLn.substring(curLn.indexOf("<f0>"),curLn.length());
					
					// An id that does not parse stops reading; the transaction is then not marked
					// successful, so the deletions are undone.
					if( dbrId == null ){
						hadAnyError = true;
						break;
					}
						Pattern p = Pattern.compile("</t>|</f[0-9]+>|</dr>");
						for(String s : p.split(dataStr)){}
						if(version == currentVersion && currentTable != null && !currentTable.equals("") ){
							// Splitting "<f0>Ann</f0><f1>x</f1></dr>" on closing tags gives
							// "<f0>Ann" and "<f1>x", so each field still starts with its opening
							// tag, and trailing empty strings are dropped.
							String [] data = p.split(dataStr);
							restoreRecord(act, dh, currentTable, dbrId, data, leftOverRestoration);
						}
				}
		if( !hadAnyError )
			dh.getWritableDatabase().setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
			hadAnyError = true;
		} 
		finally{dh.getWritableDatabase().endTransaction();}
		
		try{
		// Runs whether or not the restore succeeded, after the transaction has ended.
		new CacheRefresher().refreshNotifications(act, dh);
		}catch(Exception e){ e.printStackTrace(); }
		try{
		WebCalUpdateHelper wuh = new WebCalUpdateHelper();
		wuh.saveWebCalUpdateTime(act, System.currentTimeMillis(), 1);
		wuh.saveWebCalUpdateTime(act, System.currentTimeMillis(), 2);
		}catch(Exception e){ e.printStackTrace(); }
		
		try{
			// A null stream means the cipher stream was never opened, which counts as a failure.
			if(cis == null) hadAnyError = true;
			if( cis != null)
				cis.close();
			if(fis != null)
				fis.close();
		}catch(Exception e){}
		
		return !hadAnyError;
	}
	
	public static String encodeBase64( String toEncode ){
		// NO_WRAP keeps the result on one line, so the header stays a single line.
		return Base64.encodeToString( toEncode.getBytes() , Base64.NO_WRAP );
	}
	
}
