/*
 * Reads, writes, serializes and displays customer rows of one SQLite table. The table and column
 * names all come from string resources, so every query looks them up through the passed Activity
 * or Context. Loaders return a row either as a ContentValues map or as a PendingRow that pairs the
 * row id with such a map. The display-name, coordinate, contact-flag and footer helpers build on
 * loadUserValues or loadNameValues. serializeAll turns each row into a delimited string of
 * numbered Base64 fields, and saveFromStrings reads the same numbered fields back, matches the
 * phone-book link against device contacts and inserts the row. showFooter and clearFooter fill and
 * empty a footer panel in the hosting Activity.
 */
package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.MapCustomersOSMAct;

import java.util.ArrayList;

/**
 * Holds only static helpers and no fields, so each call gets its database helper and resource
 * source as parameters and no state carries over between calls.
 */
public class CustomerTable {

	
	/**
	 * A null where clause makes SQLiteDatabase.delete remove every row and return the count
	 * removed, which is never negative, so the result is true whenever delete returns at all; a
	 * database error surfaces as an exception, not as false.
	 */
	public static boolean deleteAll(Activity activity, DatabaseHelper db2 ){
		boolean ok=false;
		String TABLE_NAME = activity.getResources().getString(R.string.db_tbl_user);
		SQLiteDatabase WriteableDatabase = db2.getWritableDatabase(); 
		int cnt = WriteableDatabase.delete(TABLE_NAME, null, null);
		if (cnt>=0)
			ok=true;
		return ok;
	}

	
	
	
	/**
	 * Builds one string per row: DRC, the unencoded id, GT, then ten fields numbered 0 to 9 in a
	 * fixed order, then NDRC. The numbering must stay in step with the prefixes that
	 * saveFromStrings checks. Returns null, not an empty list, when the table has no rows, and the
	 * row order is whatever the unordered query yields.
	 */
	public static ArrayList<String> serializeAll(Activity activity, DatabaseHelper db2 ){
		ArrayList<String> strings = new ArrayList<String>();
		String TABLE_NAME = activity.getResources().getString(R.string.db_tbl_user);
		String orderByClause = activity.getResources().getString(R.string.a3f);
		String[] columns = {activity.getResources().getString(R.string.tc_id)};
		SQLiteDatabase readableDatabase = db2.getWritableDatabase(); 
		
		// Only the id column is read here. Each row's fields come from a separate loadUserValues
		// query made inside the loop.
		Cursor cursor = readableDatabase.query(
				TABLE_NAME, 
				columns, null,null,null,null,null,null);

		String LT = activity.getResources().getString(R.string.lt);
		String NLT = activity.getResources().getString(R.string.nlt);
		String GT = activity.getResources().getString(R.string.gt);
		String DRC = activity.getResources().getString(R.string.dr);
		String NDRC = activity.getResources().getString(R.string.ndr);
		
		// The header is put into response before the loop, and response is cleared after each row
		// is stored, so only the first string carries it: with three rows, element 0 is header
		// plus row one and elements 1 and 2 hold just their rows.
		String response = activity.getResources().getString(R.string.ltt)+orderByClause+activity.getResources().getString(R.string.nltt);
		if ( cursor != null  && cursor.moveToFirst() ) {
			int i = 0;
			do {
				
				Long cuId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
				
				response += DRC+cuId+GT;
				// The PendingRow only wraps the loaded map so the fields below can be read from
				// it; it is not kept after the loop.
				ContentValues values = loadUserValues(cuId, activity, db2);
				PendingRow photoRecord = new PendingRow(cuId, values);
				
				
				
				int subindex=0;
				// each field: LT index GT encoded value NLT index GT
				response+=LT+subindex+GT;
				// Each value is concatenated to an empty string before encoding, so numbers are
				// written in decimal text (group id 5 is encoded from "5") and a null column is
				// encoded from the four letters null.
				Long serv = photoRecord.getValues().getAsLong(activity.getResources().getString(R.string.tc_user_group_id));
				response+=BackupRestorer.encodeBase64(""+serv);
				response+=NLT+subindex+GT;
				subindex++;
				response+=LT+subindex+GT;
				response+=BackupRestorer.encodeBase64(""+
				photoRecord.getValues().getAsInteger(activity.getResources().getString(R.string.tc_user_phonebook_id)));
				response+=NLT+subindex+GT;
				subindex++;
				response+=LT+subindex+GT;
				response+=BackupRestorer.encodeBase64(""+photoRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_user_surname)));
				response+=NLT+subindex+GT;
				subindex++;
				response+=LT+subindex+GT;
				response+=BackupRestorer.encodeBase64(""+photoRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_user_name)));
				response+=NLT+subindex+GT;
				subindex++;
				response+=LT+subindex+GT;
				response+=BackupRestorer.encodeBase64(""+photoRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_user_tel_no)));
				response+=NLT+subindex+GT;
				subindex++;
				response+=LT+subindex+GT;
				response+=BackupRestorer.encodeBase64(""+photoRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_user_email)));
				response+=NLT+subindex+GT;
				subindex++;
				response+=LT+subindex+GT;
				response+=BackupRestorer.encodeBase64(""+photoRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_user_address)));
				response+=NLT+subindex+GT;
				subindex++;
				response+=LT+subindex+GT;
				response+=BackupRestorer.encodeBase64(""+photoRecord.getValues().getAsString(activity.getResources().getString(R.string.tc_user_note)));
				response+=NLT+subindex+GT;
				subindex++;
				response+=LT+subindex+GT;
				// Latitude and longitude use Double's text form, for example 52.5 becomes "52.5",
				// which saveFromStrings parses back with new Double.
				response+=BackupRestorer.encodeBase64(""+photoRecord.getValues().getAsDouble(activity.getResources().getString(R.string.tc_user_loc_lat)));
				response+=NLT+subindex+GT;
				subindex++;
				
				response+=LT+subindex+GT;
				response+=BackupRestorer.encodeBase64(""+photoRecord.getValues().getAsDouble(activity.getResources().getString(R.string.tc_user_loc_lng)));
				response+=NLT+subindex+GT;
				subindex++;
				
				
				
				// close delimiter
				response+=NDRC;
				// i always equals the current list size, so add(i, ...) appends and the list keeps
				// cursor order.
				strings.add(i, response);
				response="";
				i++;
			} while (  cursor.moveToNext() );
		} else
			strings=null;
		// The cursor is closed on both the filled and the empty path.
		if ( cursor != null )
			cursor.close();
		return strings;
	}
	
	
	
	
	/**
	 * Collects the phone-book ids of rows whose phone-book column is greater than zero. The array
	 * is sized from the cursor count before the loop. When no row qualifies, the empty array from
	 * the declaration is returned, never null.
	 */
	public static int[] getPhonebookIds(Activity activity, DatabaseHelper db2 ){
		ArrayList<String> ids = new ArrayList<String>();
		String TABLE_NAME = activity.getResources().getString(R.string.db_tbl_user);

		String[] columns = 
			{
			  activity.getResources().getString(R.string.tc_id),
			  activity.getResources().getString(R.string.tc_user_phonebook_id)
			};
		
		SQLiteDatabase readableDatabase = db2.getWritableDatabase(); 
		
		String selection = 		
				activity.getResources().getString(R.string.tc_user_phonebook_id)
				+" > ?";
		
		String group_id = "0";
		// The single placeholder value for the "> ?" test, so rows with a zero or negative
		// phone-book id are excluded.
		String[] selectionArgs = { group_id };


		Cursor cursor = readableDatabase.query(
											   TABLE_NAME, 
				 							   columns, 
				 							   selection, selectionArgs, 
				 							   // groupBy,having,orderByClause,limit
				 							   null,null,null,null);
		
		
		int i = 0;
		int[] result = {};
		
		if ( cursor != null && cursor.moveToFirst() ) {
			// getCount fixes the array length up front, and each loop pass writes the next slot in
			// cursor order.
			int fillNo = cursor.getCount();
			int[] phIds = new int[fillNo];
			do {
				Long cuId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
				int phoneId = 
						(cursor.getInt(
								  cursor.getColumnIndex(
								        activity.getResources().getString(R.string.tc_user_phonebook_id))));
				phIds[i] = phoneId; 
				i++;
			} while (  (i<=fillNo) && ( cursor.moveToNext() ) );
			result = phIds;
		}
		
		if ( cursor != null )
			cursor.close();
		return result;
	}

	
	/**
	 * Queries all columns of the row whose id equals userId and copies ten of them into the map
	 * with typed getters: group id as long, phone-book id as int, surname, name, telephone, email,
	 * address and note as strings, latitude and longitude as doubles. The id itself is not copied.
	 * Returns null when no row matches, and callers such as showFooter and getContactFlags test
	 * for that.
	 */
	public static ContentValues loadUserValues(long userId, Context context, DatabaseHelper db2)
	{
		ContentValues values = new ContentValues(); 
		String TABLE_NAME = context.getResources().getString(R.string.db_tbl_user);
		SQLiteDatabase readableDatabase = db2.getWritableDatabase(); 

		// Define 'where' part of query.
		String selection = context.getResources().getString(R.string.tc_id)+" = ?";
		
		// Specify arguments in placeholder order.
		String[] selectionArgs = {
				""+userId
				};

		Cursor cursor = readableDatabase.query(
				TABLE_NAME, new String[]{"*"},  
				selection,  selectionArgs, 
				 null,  null,  null,null);
		if ( (cursor == null) || ( ! cursor.moveToFirst() ) ) {
			// not found
			values = null;
		} else {
			values.put( 
				     	context.getResources().getString(R.string.tc_user_group_id), 
					cursor.getLong(
								cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_group_id)))
					  );
			values.put( 
			     	    context.getResources().getString(R.string.tc_user_phonebook_id), 
				cursor.getInt(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_phonebook_id)))
				  );

			values.put( 
				     	context.getResources().getString(R.string.tc_user_surname), 
						cursor.getString(
								cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_surname)))
					  );
			values.put( 
				     	context.getResources().getString(R.string.tc_user_name), 
						cursor.getString(
								cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_name)))
					  );


			values.put( 
			     		context.getResources().getString(R.string.tc_user_tel_no), 
						cursor.getString(
								cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_tel_no)))
					  );

			values.put( 
		     			context.getResources().getString(R.string.tc_user_email), 
						cursor.getString(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_email)))
					  );
			values.put( 
 		     		    context.getResources().getString(R.string.tc_user_address), 
						cursor.getString(
								cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_address)))
					  );
			values.put( 
 		     		    context.getResources().getString(R.string.tc_user_note), 
						cursor.getString(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_note)))
					  );
			
			values.put( 
 		     		    context.getResources().getString(R.string.tc_user_loc_lat), 
 		     		    cursor.getDouble(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_loc_lat)))
					  );

			values.put( 
 		     		    context.getResources().getString(R.string.tc_user_loc_lng), 
		     		    cursor.getDouble(
							cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_loc_lng)))
					  );
		}
		if ( cursor != null )
			cursor.close();
		return values;
	}
	
	
	
	
	
	/**
	 * Same id lookup as loadUserValues, but it queries only group id, surname and name. Returns
	 * null when the id is not found, which getDisplayName turns into an empty name.
	 */
	public static ContentValues loadNameValues(long entryId, Context context, DatabaseHelper db2)
	{
		ContentValues values = new ContentValues(); 
		String TABLE_NAME = context.getResources().getString(R.string.db_tbl_user);
		SQLiteDatabase readableDatabase = db2.getWritableDatabase(); 

		// Define 'where' part of query.
		String selection = context.getResources().getString(R.string.tc_id)+" = ?";
		
		// Specify arguments in placeholder order.
		String[] selectionArgs = {
				""+entryId
				};
		
		
		String[] columns = 
			{
			 context.getResources().getString(R.string.tc_user_group_id),
			 context.getResources().getString(R.string.tc_user_surname),
			 context.getResources().getString(R.string.tc_user_name)
			};

		
		Cursor cursor = readableDatabase.query(
				TABLE_NAME, 
				columns,  
				
				selection,  selectionArgs, 
				 null,  null,  null,null);
		
		if ( (cursor == null) || ( ! cursor.moveToFirst() ) ) {
			// not found
			values = null;
		} else {
			values.put( 
				     	context.getResources().getString(R.string.tc_user_group_id), 
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_group_id)))
					  );

			values.put( 
				     	context.getResources().getString(R.string.tc_user_surname), 
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_surname)))
					  );
			
			values.put( 
				     	context.getResources().getString(R.string.tc_user_name), 
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_name)))
					  );

		}
		
		if ( cursor != null )
			cursor.close();
		return values;
	}
	
	
	
	
	/**
	 * Returns every row with no filter on the coordinates, each as a PendingRow holding id, group
	 * id, latitude and longitude. An empty table gives an empty list, whereas loadAllSorted and
	 * loadSummaries return null in that case.
	 */
	public static ArrayList<PendingRow> loadLocatedUsers(Activity activity, DatabaseHelper db2){
		ArrayList<PendingRow> records = new ArrayList<PendingRow>();
		String TABLE_NAME = activity.getResources().getString(R.string.db_tbl_user);
		
		
		String[] columns = 
			{
			 activity.getResources().getString(R.string.tc_id),	
			 activity.getResources().getString(R.string.tc_user_group_id),
			 activity.getResources().getString(R.string.tc_user_loc_lat),
			 activity.getResources().getString(R.string.tc_user_loc_lng)
			};

		SQLiteDatabase readableDatabase = db2.getWritableDatabase(); 
		Cursor cursor = readableDatabase.query(
											   TABLE_NAME,  
											   columns,   
											   null, 		 
											   null, 
											   null, 		
											   null, 
				                               null,
				                               null);

		int i = 0;
		if ( cursor != null && cursor.moveToFirst() ) {
			do {
				Long cuId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
				ContentValues values = new ContentValues(); 
				values.put( 
					     	activity.getResources().getString(R.string.tc_user_group_id), 
							cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_group_id)))
					  );
				values.put( 
				     			activity.getResources().getString(R.string.tc_user_loc_lat), 
								cursor.getDouble(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_loc_lat)))
					  );
				values.put( 
		     			activity.getResources().getString(R.string.tc_user_loc_lng), 
						cursor.getDouble(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_loc_lng)))
					  );
				PendingRow photoRecord = new PendingRow(cuId, values);
				records.add(i, photoRecord);
				i++;
			} while (  cursor.moveToNext() );
		}
		if ( cursor != null )
			cursor.close();
		
		return records; 
	}
	
	
	
	/**
	 * Copies one customer's coordinates under the plain keys "lat" and "lng". The id must exist:
	 * for an unknown id loadUserValues returns null, and that null is then dereferenced here.
	 */
	public static ContentValues loadLatLng(long dbCuId, Context context, DatabaseHelper db2)
	{
		ContentValues values = new ContentValues();
		ContentValues userValues = CustomerTable.loadUserValues(dbCuId, context, db2);
		values.put("lat", userValues.getAsDouble(context.getResources().getString(R.string.tc_user_loc_lat)));
		values.put("lng", userValues.getAsDouble(context.getResources().getString(R.string.tc_user_loc_lng)));
		return values; 
	}
	
	
	/**
	 * Loads every column of every row as PendingRows, in the same ten-field layout as
	 * loadUserValues, ordered by surname and then name. Returns null when the table has no rows.
	 */
	public static ArrayList<PendingRow> loadAllSorted(int order, Activity activity, DatabaseHelper db2){
		ArrayList<PendingRow> records = new ArrayList<PendingRow>();
		String TABLE_NAME = activity.getResources().getString(R.string.db_tbl_user);
		
		// In SQL a COLLATE applies to the term it follows, so only the name term compares
		// case-insensitively, while surname uses the column's own collation.
		String orderByClause = 
				activity.getResources().getString(R.string.tc_user_surname)
				+","+
				activity.getResources().getString(R.string.tc_user_name)
				+" COLLATE NOCASE";
		String[] columns = {"*"};

		SQLiteDatabase readableDatabase = db2.getWritableDatabase(); 
		Cursor cursor = readableDatabase.query(
											   TABLE_NAME,  
											   columns,   
											   null, 		 
											   null, 
											   null, 		
											   null, 
				                               orderByClause,
				                               null);

		int i = 0;
		if ( cursor != null && cursor.moveToFirst() ) {
			do {
				Long cuId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
				ContentValues values = new ContentValues(); 
				values.put( 
					     	activity.getResources().getString(R.string.tc_user_group_id), 
							cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_group_id)))
					  );
				values.put( 
				     		activity.getResources().getString(R.string.tc_user_phonebook_id), 
							cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_phonebook_id)))
					  );
				values.put( 
			     			activity.getResources().getString(R.string.tc_user_surname), 
							cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_surname)))
				  );
				values.put( 
		     				activity.getResources().getString(R.string.tc_user_name), 
							cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_name)))
				  );
				values.put( 
	     				activity.getResources().getString(R.string.tc_user_tel_no), 
						cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_tel_no)))
			    );
				values.put( 
	     				activity.getResources().getString(R.string.tc_user_email), 
						cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_email)))
			    );

				values.put( 
	     				activity.getResources().getString(R.string.tc_user_address), 
						cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_address)))
			    );
				values.put( 
	     				activity.getResources().getString(R.string.tc_user_note), 
						cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_note)))
			    );
				

				values.put( 
			     	activity.getResources().getString(R.string.tc_user_loc_lat), 
					cursor.getDouble(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_loc_lat)))
				);
				values.put( 
			     	activity.getResources().getString(R.string.tc_user_loc_lng), 
					cursor.getDouble(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_loc_lng)))
				);
				

				PendingRow photoRecord = new PendingRow(cuId, values);
				records.add(i, photoRecord);
				i++;
			} while (  cursor.moveToNext() );
		} else
			records = null;
		if ( cursor != null )
			cursor.close();
		return records;
	}
	
	

	/**
	 * Builds a display name from loadNameValues according to nameFormat. 0 gives the surname only,
	 * 1 gives the name only, 2 gives surname, a space and name, and any other value joins surname
	 * and name with no separator. For an unknown id it returns an empty string.
	 */
	public static String getDisplayName(Context context, DatabaseHelper db2, long dbCuId, int nameFormat)
	{
		String response = "";
		ContentValues values = CustomerTable.loadNameValues(dbCuId, context, db2);
		if (values==null)
			return response;
		
		// With format 1 the surname is skipped, so response stays "" and ends up as just the name.
		if (nameFormat!=1)
		  response = values.getAsString(context.getResources().getString(R.string.tc_user_surname));
		if (nameFormat==0)
			return response;
		
		// Only format 2 adds the separator, and only after a non-empty surname: "Smith" and "Ann"
		// give "Smith Ann" with format 2 but "SmithAnn" with format 3, and an empty surname with
		// format 2 gives "Ann".
		if (nameFormat==2)
			if (!response.isEmpty())
				response+=" ";
		response += values.getAsString(context.getResources().getString(R.string.tc_user_name));

		return response;
	}
	

	


	/**
	 * Lighter list for summaries holding id, group id, surname, name and telephone per row, with
	 * the same ordering as loadAllSorted. Returns null when the table is empty.
	 */
	public static ArrayList<PendingRow> loadSummaries(Activity activity, DatabaseHelper db2){
		ArrayList<PendingRow> records = new ArrayList<PendingRow>();
		
		String TABLE_NAME = activity.getResources().getString(R.string.db_tbl_user);
		
		String[] columns = 
			{
			 activity.getResources().getString(R.string.tc_id),	
			 activity.getResources().getString(R.string.tc_user_group_id),
			 activity.getResources().getString(R.string.tc_user_surname),
			 activity.getResources().getString(R.string.tc_user_name),
			 activity.getResources().getString(R.string.tc_user_tel_no)
			};

		String orderByClause = 
				activity.getResources().getString(R.string.tc_user_surname)
				+","+
				 activity.getResources().getString(R.string.tc_user_name)
				 +" COLLATE NOCASE";
		
		
		SQLiteDatabase readableDatabase = db2.getWritableDatabase(); 
		Cursor cursor = readableDatabase.query(
											   TABLE_NAME,  
											   columns,   
											   null, 		 
											   null, 
											   null, 		
											   null, 
				                               orderByClause,
				                               null);

		int i = 0;
		if ( cursor != null && cursor.moveToFirst() ) {
			do {
				Long cuId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
				ContentValues values = new ContentValues(); 
				
				values.put( 
				     		activity.getResources().getString(R.string.tc_user_surname), 
						cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_surname)))
					  );
				
				values.put( 
			     				activity.getResources().getString(R.string.tc_user_name), 
							cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_name)))
						  );

				values.put( 
			     				activity.getResources().getString(R.string.tc_user_group_id), 
						cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_group_id)))
					  );
				values.put( 
	     				activity.getResources().getString(R.string.tc_user_tel_no), 
					cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_user_tel_no)))
				  );
				
				
				PendingRow photoRecord = new PendingRow(cuId, values);
				records.add(i, photoRecord);
				i++;
			} while (  cursor.moveToNext() );
		} else
			records = null;
		if ( cursor != null )
			cursor.close();
		return records;
	}
	
	
	
	/**
	 * Blanks the seven footer text views and hides footer A. The round add button is made visible
	 * again only when the host is a CsAppMl21Activity.
	 */
	public static void clearFooter(Activity activity){
		( (TextView) activity.findViewById(R.id.fotter_hour_tv)  ).setText("");
		( (TextView) activity.findViewById(R.id.fotter_dur_tv)  ).setText("");

		( (TextView) activity.findViewById(R.id.fotter_cu_name_tv)  ).setText("");
		( (TextView) activity.findViewById(R.id.fotter_cu_tel_tv)  ).setText("");
		( (TextView) activity.findViewById(R.id.fotter_cu_email_tv)  ).setText("");
		( (TextView) activity.findViewById(R.id.fotter_cu_address_tv)  ).setText("");
		( (TextView) activity.findViewById(R.id.fotter_cu_note_tv)  ).setText("");

		activity.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
		if ( activity instanceof CsAppMl21Activity )
			activity.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
	}
	

	/**
	 * insertOrThrow returns the new row id and throws SQLException on failure instead of returning
	 * -1. When values already hold the id column, as saveFromStrings supplies, that id is used, so
	 * a row with the same id already present makes the insert throw.
	 */
	public static long insertUser(ContentValues values, Activity activity, DatabaseHelper db2) {
		String TABLE_NAME = activity.getResources().getString(R.string.db_tbl_user);
		SQLiteDatabase WriteableDatabase = db2.getWritableDatabase();
		return WriteableDatabase.insertOrThrow(TABLE_NAME, null, values);
	}
	
	
	

	
	/**
	 * Parses the element strings of one serialized row. An element is matched by the prefix LT,
	 * field index, GT. Its value is Base64-decoded and converted: index 0 to Long, 1 to Integer, 8
	 * and 9 to Double, the rest kept as strings. Elements with any other prefix are ignored. If
	 * all parsing succeeds, the phone-book link is reconciled and the row is inserted.
	 */
	public static void saveFromStrings(Activity activity, DatabaseHelper db2, long dbCuId, String[] elements, boolean useRelationsInput) {
		
		ContentValues values = new ContentValues();
		String LT = activity.getResources().getString(R.string.lt); 
		String GT = activity.getResources().getString(R.string.gt); 
		try {
			// The serialized id is stored first, so the inserted row keeps the id it was
			// serialized under.
			values.put(activity.getResources().getString(R.string.tc_id), dbCuId);
			// each element: LT field index GT encoded value
			for (String element : elements)
				if ( element.startsWith(LT+
										0+
										GT) ) {
					// The value is everything after the first '>' character in the element,
					// decoded and then converted to the column's type.
					values.put(
							    activity.getResources().getString(R.string.tc_user_group_id), 
							   	new Long(
							   			BackupRestorer.decodeBase64(element.substring(element.indexOf(">")+1, element.length()))
										)
							  );
				} else if ( element.startsWith(LT+
										1+
										GT) ) {
					values.put(
							    activity.getResources().getString(R.string.tc_user_phonebook_id), 
							   	new Integer(
							   		  			BackupRestorer.decodeBase64(element.substring(element.indexOf(">")+1, element.length()))
										  )
							  );
				} else if ( element.startsWith(LT+
						2+
						GT) ) {
					values.put(
							    activity.getResources().getString(R.string.tc_user_surname), 
							    BackupRestorer.decodeBase64(element.substring(element.indexOf(">")+1, element.length()))
							  );
				} else if ( element.startsWith(LT+
						3+
						GT) ) {
					values.put(
							     activity.getResources().getString(R.string.tc_user_name), 
							    BackupRestorer.decodeBase64(element.substring(element.indexOf(">")+1, element.length()))
							  );
				} else if ( element.startsWith(LT+
						4+
						GT) ) {
					values.put(
							    activity.getResources().getString(R.string.tc_user_tel_no), 
							    BackupRestorer.decodeBase64(element.substring(element.indexOf(">")+1, element.length()))
							  );
				} else if ( element.startsWith(LT+
						5+
						GT) ) {
					values.put(
    						    activity.getResources().getString(R.string.tc_user_email), 
    						    BackupRestorer.decodeBase64(element.substring(element.indexOf(">")+1, element.length()))
    						  );
				} else if ( element.startsWith(LT+
						6+
						GT) ) {
					values.put(
    						    activity.getResources().getString(R.string.tc_user_address), 
    						    BackupRestorer.decodeBase64(element.substring(element.indexOf(">")+1, element.length()))
    						  );
				} else if ( element.startsWith(LT+
						7+
						GT) ) {
					values.put(
    						    activity.getResources().getString(R.string.tc_user_note), 
    						    BackupRestorer.decodeBase64(element.substring(element.indexOf(">")+1, element.length()))
    						  );
				} else if ( element.startsWith(LT+
						8+
						GT) ) {
					values.put(
    						    activity.getResources().getString(R.string.tc_user_loc_lat), 
    						    new Double(
    						    		BackupRestorer.decodeBase64(element.substring(element.indexOf(">")+1, element.length()))
    						   )
    						  );
				} else if ( element.startsWith(LT+
						9+
						GT) ) {
					values.put(
    						    activity.getResources().getString(R.string.tc_user_loc_lng), 
    						    new Double(
    						    		BackupRestorer.decodeBase64(element.substring(element.indexOf(">")+1, element.length()))
    						   )
    						  );
				}
		} catch (Exception e) {
			// Any failure in decoding or number parsing discards the whole row rather than
			// inserting a partial one, so nothing is written for that element set.
			values = null;
		}

		if (values != null) {
        	resolvePhonebookId(activity, values);
			
        	insertUser(values, activity, db2);
		}
	}

	
	/**
	 * Runs only when the phone-book id in values is greater than zero, so that key must be
	 * present. It looks up a device contact by surname, name and telephone. If the lookup returns
	 * the same id, nothing changes. If it returns another id, that id replaces the stored one:
	 * stored 12, found 40, and 40 is kept. If it returns -1, a new contact is added with surname,
	 * name, telephone, email and address, and the id returned for it is stored.
	 */
	private static void resolvePhonebookId(Activity activity, ContentValues values) {
		boolean exists = false;
		if ( values.getAsInteger(activity.getResources().getString(R.string.tc_user_phonebook_id)) > 0)
			exists = true;
		
		if (exists) {
			int oldPhId = (int) values.getAsInteger(activity.getResources().getString(R.string.tc_user_phonebook_id));
			int currPhId = 
					ContactsHelper.findContactId( 
						    values.getAsString(activity.getResources().getString(R.string.tc_user_surname)),
						    values.getAsString(activity.getResources().getString(R.string.tc_user_name)),		
						    values.getAsString(activity.getResources().getString(R.string.tc_user_tel_no)),
						    activity);

		    if ( oldPhId != currPhId) {
		    	
		    	if (currPhId != -1) {
		    		// contact found under another id
		    	    
		    		values.remove(activity.getResources().getString(R.string.tc_user_phonebook_id));
		    		values.put(activity.getResources().getString(R.string.tc_user_phonebook_id), currPhId);
		    		
		    	} else {
		    		// no matching contact: add a new one
        		    int id = 
        			ContactsHelper.addContact( 
        				    activity,
        				    values.getAsString(activity.getResources().getString(R.string.tc_user_surname)),
        				    values.getAsString(activity.getResources().getString(R.string.tc_user_name)),		
        				    values.getAsString(activity.getResources().getString(R.string.tc_user_tel_no)),
        				    values.getAsString(activity.getResources().getString(R.string.tc_user_email)),
        				    values.getAsString(activity.getResources().getString(R.string.tc_user_address))
        					  );		

		    		values.put(activity.getResources().getString(R.string.tc_user_phonebook_id), new Integer(id));
		    	}
		    }
		}
	}

	
	
	/**
	 * Fills the footer for one customer. The text views are blanked first, so a failed lookup
	 * leaves no stale data from the previous customer. The method returns early, before any
	 * visibility change, when either the customer or its servant is missing.
	 */
	public static void showFooter(final long dbCuId, final Activity activity, DatabaseHelper db2){
		((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText("");
		((TextView) activity.findViewById(R.id.fotter_dur_tv)).setText("");

		((TextView) activity.findViewById(R.id.fotter_cu_name_tv)).setText("");
		((TextView) activity.findViewById(R.id.fotter_cu_tel_tv)).setText("");
		((TextView) activity.findViewById(R.id.fotter_cu_email_tv)).setText("");
		((TextView) activity.findViewById(R.id.fotter_cu_address_tv)).setText("");
		((TextView) activity.findViewById(R.id.fotter_cu_note_tv)).setText("");
		
		
		// A second query follows for the name, since the name view is filled through
		// getDisplayName with format 2.
		ContentValues values = CustomerTable.loadUserValues(dbCuId, activity, db2);
		
		if (values == null)
			return;
		
		
		( (TextView) activity.findViewById(R.id.fotter_cu_name_tv)  ).setText(CustomerTable.getDisplayName(activity, db2, dbCuId, 2));
		( (TextView) activity.findViewById(R.id.fotter_cu_name_tv)  ).setVisibility(View.VISIBLE);
		
		
		// An empty telephone hides its view instead of showing a blank line; email and address
		// follow the same pattern, while the note is shown even when empty.
		if (values.getAsString(activity.getResources().getString(R.string.tc_user_tel_no)).isEmpty())
			( (TextView) activity.findViewById(R.id.fotter_cu_tel_tv)  ).setVisibility(View.GONE);
		else {
			( (TextView) activity.findViewById(R.id.fotter_cu_tel_tv) ).setText(values.getAsString(activity.getResources().getString(R.string.tc_user_tel_no)));
			( (TextView) activity.findViewById(R.id.fotter_cu_tel_tv) ).setVisibility(View.VISIBLE);
		}
		

		if (values.getAsString(activity.getResources().getString(R.string.tc_user_email)).isEmpty())
			( (TextView) activity.findViewById(R.id.fotter_cu_email_tv)  ).setVisibility(View.GONE);
		else {
			( (TextView) activity.findViewById(R.id.fotter_cu_email_tv) ).setText(values.getAsString(activity.getResources().getString(R.string.tc_user_email)));
			( (TextView) activity.findViewById(R.id.fotter_cu_email_tv) ).setVisibility(View.VISIBLE);
		}
		
		// Line breaks in the address are replaced by two spaces so the address reads as one line
		// in the footer.
		if (values.getAsString(activity.getResources().getString(R.string.tc_user_address)).isEmpty())
			( (TextView) activity.findViewById(R.id.fotter_cu_address_tv)  ).setVisibility(View.GONE);
		else {
	    ((TextView) activity.findViewById(R.id.fotter_cu_address_tv)).setText(
	    		
	    		values.getAsString(activity.getResources().getString(R.string.tc_user_address)).replace("\n", "  ")
	    		
	    		);
	    ((TextView) activity.findViewById(R.id.fotter_cu_address_tv)).setVisibility(View.VISIBLE);
		}
	    
	    ( (TextView) activity.findViewById(R.id.fotter_cu_note_tv) ).setText(values.getAsString(activity.getResources().getString(R.string.tc_user_note)));
	    
		
		
		
		
	    // The servant is looked up by the customer's group id. If none is found, the method ends
	    // before the icon, click handlers, height and visibility are set, so the footer's
	    // visibility stays as it was.
	    ContentValues sv = ServantDao.getServant(
					values.getAsLong(activity.getResources().getString(R.string.tc_user_group_id)), 
					activity,
					db2); 
		if (sv==null)
			return; 
		
		// The background icon of the footer button is chosen from the servant's const id through
		// ServantDao.getServiceIcon.
		int resource = ServantDao.getServiceIcon(activity, sv.getAsInteger(activity.getResources().getString(R.string.tc_servant_const_id)));
		
		( (LinearLayout) activity.findViewById(R.id.fotter_btn) ).setBackgroundResource(resource);
		

		
		((LinearLayout) activity.findViewById(R.id.fotter_btn))
	    .setOnClickListener(new View.OnClickListener() 
		{
		   // Tapping the servant button closes the footer through clearFooter.
		   @Override
		   public void onClick(View view) 
		   {
			   CustomerTable.clearFooter(activity);
		   }
		});
	    
		// The host is cast to MapCustomersOSMAct only when footer C is tapped, so this handler
		// needs that activity type. dbCuId is captured as final, so the dialog opens for the
		// customer shown when the footer was filled.
		activity.findViewById(R.id.listview_footerC).setOnClickListener(new View.OnClickListener() 
		{
		   @Override
		   public void onClick(View view) 
		   {
			   ((MapCustomersOSMAct) activity).showCustomerDialog(dbCuId, activity.findViewById(R.id.listview_footerC));
		   }
		});
	    
		 
	    // The footer height is reset from the dimension resource on each call, and invalidate
	    // requests a redraw with the new layout parameters.
	    ViewGroup.LayoutParams layoutParams = ((LinearLayout) activity.findViewById(R.id.listview_footerA)).getLayoutParams(); 
	    int dispWidth = activity.getResources().getDisplayMetrics().widthPixels;
	    int dispHeight = activity.getResources().getDisplayMetrics().heightPixels; 
	     
	    layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);
	    ((LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(layoutParams); 
	    ((LinearLayout) activity.findViewById(R.id.listview_footerA)).invalidate(); 
		 
	    // The footer is made visible only at the end, after its content, icon and handlers are all
	    // in place.
	    activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
	}
	
	
	
	public static void reset(Activity activity, DatabaseHelper db2 ){
	}
	
	
	
	/**
	 * Returns a bit mask: bit 0 is set for a non-empty telephone and bit 1 for a non-empty email.
	 * A negative id, an unknown id or an empty map gives 0.
	 */
	public static int getContactFlags(long dbCuId, Context context, DatabaseHelper db2){
		int result = 0;

		if ( dbCuId < 0 )
			return result; 

		ContentValues cv = CustomerTable.loadUserValues(dbCuId, context, db2);
		if ( (cv == null) || (cv.size() == 0) )
			return result; 
			
		boolean phone= ! cv.getAsString(context.getResources().getString(R.string.tc_user_tel_no)).isEmpty();		
		result = phone? 1 : 0;
		boolean email = ! cv.getAsString(context.getResources().getString(R.string.tc_user_email)).isEmpty();
		// Shift binds tighter than OR, so the email bit moves to value 2 before it is merged:
		// telephone only gives 1, email only gives 2, both give 3.
		result = result | (email? 1 : 0) << 1;
		return result;
	}

	
}
