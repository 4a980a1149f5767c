/*
 * Stores the app's settings as name/value rows in SQLite and creates and seeds the app's other
 * tables on first start. Static helpers read every setting into a ContentValues map, read or
 * overwrite one setting by name, and move the backup folder to a default location under the first
 * external files directory, then store that path. initDatabase runs on an instance that holds a
 * Context. It probes each table with a query, creates any table whose probe throws, and fills the
 * newly created tables with rows built from resources and fixed values. Row ids returned while
 * seeding groups, services and users are kept in local arrays and variables and written into the
 * appointment rows, so the sections must keep their order. Each method opens its own
 * DatabaseHelper and closes it before a normal return, and getConfigValue and setConfigValue share
 * the class lock.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import app.reminder.CacheRefresher;
import common.AppDefaults;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Instances exist only to carry a Context into initDatabase; every other operation is static and
 * takes the Context as an argument. Table and column names are read from string resources at each
 * use rather than held in constants. To rename a column, change the resource: every query, CREATE
 * statement and ContentValues key that reads it then uses the new name. Existing databases keep
 * the old column, because no code here renames or migrates one.
 */
public class ConfigDatabase {

    /**
     * Set once by the constructor and read only by initDatabase, which uses it directly and
     * through getApplicationContext() to reach resources.
     */
    private Context context;

    //----------------------------------------------------------------------------------------------
    public ConfigDatabase(Context context) {
        this.context = context;
    }

    //----------------------------------------------------------------------------------------------
    public static ContentValues loadConfig( Context curContext ) {
        // Copies every row of the settings table into a map from parameter name to parameter
        // value, both as strings. The map is empty, never null, when the query throws or the table
        // has no rows, so a caller has to handle a missing key itself. Unlike getConfigValue and
        // setConfigValue, this method is not synchronized.
        ContentValues cv = new ContentValues();

        String tbl = (curContext.getResources().getString(R.string.db_tbl_config));
        // Only the name and value columns are requested; the rows are read back below by looking
        // up these same column names, so both lists must name the same resources.
        String[] columns = {
                (curContext.getString(R.string.tc_cfg_param_name)),
                (curContext.getString(R.string.tc_cfg_param_value))
        };

        // A new helper for this call, closed before returning. The map stays usable afterwards
        // because each value has already been put into cv as a String.
        DatabaseHelper databaseHelper = new DatabaseHelper(curContext);

        Cursor mCursor = null;
        // Counts query failures. Any non-zero count skips the reading block, which leaves cv empty
        // and makes a missing table look the same as an empty one.
        int bError = 0;
        try {
            // No selection, grouping, order or limit, so all rows come back in whatever order
            // SQLite returns them. A missing table makes query throw, and the catch below turns
            // that into bError.
            mCursor = databaseHelper.getWritableDatabase().query(tbl, columns, null, null, null, null, null, null);
        } catch (Exception ex) {
            bError++;
        }

        if( bError==0 ) {
            if (mCursor != null) {
                // moveToFirst returns false on an empty result, so the do-while body runs only
                // when at least one row exists, and then exactly once per row.
                if ((mCursor.moveToFirst())) {
                    do {
                        // Column indexes are looked up by name on every row. The name column is
                        // the primary key in the table that initDatabase creates, so each key
                        // appears once and no put overwrites an earlier row. A NULL in the value
                        // column becomes a null entry under its name, not a missing key.
                        cv.put(mCursor.getString(mCursor.getColumnIndex(curContext.getResources().getString(R.string.tc_cfg_param_name))),
                                mCursor.getString(mCursor.getColumnIndex(curContext.getResources().getString(R.string.tc_cfg_param_value)))
                        );
                    } while (mCursor.moveToNext());
                }
            }
        }

        // Reached on both paths. When query threw, mCursor is still null and only the helper is
        // closed.
        if (mCursor != null) mCursor.close();
        databaseHelper.close();
        return cv;
    }

    //----------------------------------------------------------------------------------------------
    synchronized public static String getConfigValue( Context curContext, String cfgName ) {
        // Returns the value of one named setting, or null when no row matches, when the query
        // throws, or when the stored value is NULL; callers cannot tell these cases apart. As a
        // static synchronized method it holds the ConfigDatabase class lock, which setConfigValue
        // also takes. A read and a write through these two methods therefore never overlap within
        // one process.
        String cfgValue = null;

        DatabaseHelper databaseHelper = new DatabaseHelper(curContext.getApplicationContext());
        ContentValues cv = new ContentValues();

        // The name column is requested along with the value, although only the value is read from
        // the result.
        String[] fields = {
                (curContext.getResources().getString(R.string.tc_cfg_param_name)),
                (curContext.getResources().getString(R.string.tc_cfg_param_value)),
        };

        // The name is passed as a bound ? argument, so quotes or other characters in cfgName are
        // compared literally and never parsed as SQL.
        String whereClause = (curContext.getResources().getString(R.string.tc_cfg_param_name)) + " = ?";
        String tbl = (curContext.getResources().getString(R.string.db_tbl_config));

        Cursor mCursor = null;
        try {
            // Example: asking for the language parameter name returns what initDatabase stored.
            // That is "en" when the language given there was shorter than two characters, or the
            // given text otherwise, unless setConfigValue has changed it since.
            mCursor = databaseHelper.getWritableDatabase().query(tbl, fields, whereClause, new String[]{ cfgName }, null, null, null, null);
            if (mCursor != null) {
                // Only the first row is read. With the name as primary key there is at most one,
                // and an empty result leaves cfgValue null.
                if ((mCursor.moveToFirst())) {
                    cfgValue = mCursor.getString(mCursor.getColumnIndex(curContext.getResources().getString(R.string.tc_cfg_param_value)));
                }
            }
        } catch (Exception ex) {
        }

        // Runs after both the normal path and the swallowed exception, so the cursor and the
        // helper are released either way.
        if (mCursor != null) mCursor.close();
        databaseHelper.close();
        return cfgValue;
    }

    /**
     * Moves src to dest depth-first. For a directory, each child is moved into dest under its own
     * name, then the emptied source directory is deleted. A plain file is renamed onto dest after
     * its parent directory is created when missing. Every step that reports failure throws a
     * RuntimeException with no message. That stops the walk at once: items already moved stay at
     * the destination and the rest stay at the source, with no rollback.
     */
    private static void moveRecursively(File src, File dest) {
        if(src.isDirectory()) {
            // listFiles returns only the direct children; the recursive call handles deeper
            // levels. For an empty directory the loop does nothing, so the directory is deleted
            // without a matching directory being made under dest.
            for (File file : src.listFiles()) {
                moveRecursively(file, new File(dest, file.getName()));
            }
            // delete succeeds on a directory only when it is empty, so this step relies on every
            // child having been moved away by the loop above.
            if(!src.delete()) {
                throw new RuntimeException();
            }
        } else {
            // Short-circuit order matters: mkdirs runs only when the parent is missing, and a
            // false from it means the parent could not be created. Example: moving old/sub/a.txt
            // to new/sub/a.txt creates new/sub first and then renames the file into it.
            if(!dest.getParentFile().exists() && !dest.getParentFile().mkdirs()) {
                throw new RuntimeException();
            } else if(!src.renameTo(dest)) {
                throw new RuntimeException();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    synchronized public static void setConfigValue( Context curContext, String cfgName, String setVal ) {
        // Overwrites the value of an existing setting. It never inserts, so a name with no row in
        // the table changes nothing and raises no error. It holds the same class lock as
        // getConfigValue.
        DatabaseHelper databaseHelper = new DatabaseHelper(curContext.getApplicationContext());
        // A single ContentValues carries the one column being changed; the clear() below leaves it
        // holding only that pair.
        ContentValues cv = new ContentValues();

        // The bound ? limits the update to the row whose name equals cfgName exactly.
        String whereClause = (curContext.getResources().getString(R.string.tc_cfg_param_name)) + " = ?";
        String tbl = (curContext.getResources().getString(R.string.db_tbl_config));

        cv.clear();
        // Concatenation with an empty string turns the argument into text, so a null setVal is
        // stored as the four-letter text null, not as SQL NULL. Only the value column is written,
        // so the name and primary key stay unchanged.
        cv.put(curContext.getResources().getString(R.string.tc_cfg_param_value), "" + setVal);

        // The affected-row count is not checked. Exceptions from getWritableDatabase or update are
        // not caught here and reach the caller.
        databaseHelper.getWritableDatabase().update(tbl,cv, whereClause, new String[]{ cfgName });

        databaseHelper.close();
    }

    //----------------------------------------------------------------------------------------------
    public static void updateBackupPath( Context curContext ) {
        // Resets the backup-path setting to the default folder, after first moving whatever lives
        // at the stored path into that folder. This method is not synchronized. It calls
        // getConfigValue, which opens a second helper while this one exists.
        DatabaseHelper databaseHelper = new DatabaseHelper(curContext);
        ContentValues cv = new ContentValues();

        // Matches rows by name with a bound argument, like setConfigValue.
        String whereClause = (curContext.getString(R.string.tc_cfg_param_name)) + " = ?";
        String paramName = curContext.getString(R.string.app_cfg_param_bcp_path);
        String tbl = (curContext.getResources().getString(R.string.db_tbl_config));

        // Read before anything changes, so the comparison below sees the old path. The row must
        // exist and hold a non-null value, because the result is dereferenced by the equals call
        // below.
        String currSetting = ConfigDatabase.getConfigValue(curContext,
                curContext.getString(R.string.app_cfg_param_bcp_path));

        // The first entry of getExternalFilesDirs is the app-specific directory on primary shared
        // storage. String concatenation turns that File into its path text, and the subfolder name
        // comes from a string resource. initDatabase uses the same formula for the value it first
        // stores.
        String defaultBackupFolder = ContextCompat.getExternalFilesDirs(curContext, null)[0] + File.separator +
                curContext.getString(R.string.appSafSubDirName_prefix);

        // The comparison is on plain strings. The same folder written differently, for example
        // with a trailing separator, counts as different and starts a move.
        if(!currSetting.equals( defaultBackupFolder ) ) {
            try {
                java.io.File srcFolder = new File(currSetting);
                java.io.File destFolder = new File(defaultBackupFolder);
                // Moves the whole tree and, when every step succeeds, deletes the old folder too.
                // If srcFolder does not exist, it is handled as a plain file; the parent creation
                // or the rename then fails and throws into the catch below.
                moveRecursively(srcFolder, destFolder);
            }
            catch (Exception exc) {
                // A failed or partial move is printed and then ignored. The method still goes on
                // to store the default path below.
                exc.printStackTrace();
            }
        }

        cv.clear();
        // The name column is written with the same name it is matched on, so the row keeps its key
        // and only the value changes to the default folder path.
        cv.put(curContext.getString(R.string.tc_cfg_param_name), curContext.getString(R.string.app_cfg_param_bcp_path));
        cv.put(curContext.getString(R.string.tc_cfg_param_value), defaultBackupFolder);

        // Updates the single row whose name is the backup-path parameter. If that row is missing
        // nothing is written, and the move above has still happened.
        databaseHelper.getWritableDatabase().update(tbl,cv, whereClause, new String[]{ paramName });
        databaseHelper.close();
    }

    //----------------------------------------------------------------------------------------------
    // Creates every missing table and fills new ones with default settings and sample data.
    public boolean initDatabase( String appLanguage ) {
        // rv starts true and nothing assigns it again, so every normal return yields true.
        // Failures show instead as exceptions: none of the insertOrThrow calls below sits inside a
        // try, so an SQLException from any of them leaves initDatabase at that point. The tables
        // and rows created before that point remain.
        boolean rv = true;

        // Resources of the application context, used for column names and seed values. Table names
        // are read through context.getResources() instead.
        Resources res = context.getApplicationContext().getResources();

        // One helper serves every section and is closed only at the very end. Every
        // getWritableDatabase() call below goes through this same helper.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        String strSQL;
        Cursor mCursor = null;
        // The empty selection and argument array are shared by every probe query, so each probe
        // reads the whole table without a WHERE clause.
        String[] whereArgs = new String[0];
        String where = "";
        // Reused by each section. It turns false when that section's probe query throws, which is
        // the only signal that a table is missing.
        boolean bTableOK = true;

        //------------------------------------------------------------------------------------------
        String sourceTableSearch = (context.getResources().getString(R.string.db_tbl_config));

        // Probe for the settings table. Any exception from query, typically the one for a missing
        // table, counts as no table. A table that exists but is empty is left as it is, so seeding
        // happens only together with creation.
        bTableOK = true;
        try {
            // Empty strings for groupBy, having, orderBy and limit are treated by
            // SQLiteDatabase.query like null, so no such clause is added. This probe, unlike the
            // later ones, fetches every row's name.
            mCursor = databaseHelper.getWritableDatabase().query(sourceTableSearch, new String[]{context.getString(R.string.tc_cfg_param_name)}, where, whereArgs, "", "", "", "");
        } catch (Exception ex) {
            bTableOK = false;
        }

        if (!bTableOK) {
            // The name is the primary key, so each setting has at most one row. Inserting an
            // existing name again would make insertOrThrow throw.
            strSQL = "CREATE TABLE " + sourceTableSearch + "(" +
                    res.getString(R.string.tc_cfg_param_name) + " TEXT PRIMARY KEY," +
                    res.getString(R.string.tc_cfg_param_value) + " TEXT )";

            bTableOK = true;
            // For this table, a failed CREATE sets the flag to false, and the whole seeding block
            // below is skipped.
            try {
                databaseHelper.getWritableDatabase().execSQL(strSQL);
            } catch (Exception ex) {
                bTableOK = false;
            }

            if (bTableOK) {
                // setVersion writes SQLite's user_version, setLocale sets the locale used for
                // localized collation, and setLockingEnabled controls the helper-side locks around
                // database access. All three apply to the whole database file, not just this
                // table.
                databaseHelper.getWritableDatabase().setVersion(1);
                databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
                databaseHelper.getWritableDatabase().setLockingEnabled(true);

                // One ContentValues is reused for every setting. The clear() before each pair
                // keeps an earlier name or value from being carried into the next insert.
                ContentValues initialValues = new ContentValues();

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_show_days));
                // Stored as a single comma-separated text value.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "1,2,3,4,5,6");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_time_slot_size));
                // Every value column is TEXT, so numbers given as strings, like this one, are
                // stored exactly as written.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "15");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_keep_days));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "ALWAYS");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_show_from_hour));
                // Hour values are stored as HH:mm text; this row and the next hold two such times.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "10:00");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_show_to_hour));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "19:00");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_use_as_label));
                // The value is an int from an integer resource. Because the column has TEXT
                // affinity, SQLite stores the number as its text form.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), res.getInteger(R.integer.OPT_LABEL_USE_TITLE));
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                String defaultLanguage = appLanguage;
                // Example: an appLanguage of "" or "d" becomes "en", while "de" or "pt_BR" is
                // stored unchanged. Length is the only check, and appLanguage must not be null
                // because length() is called on it.
                if( defaultLanguage.length()<2 ) {
                    defaultLanguage = "en";
                }
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_language));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), defaultLanguage);
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.app_cfg_param_sms_sign));
                initialValues.put(res.getString(R.string.tc_cfg_param_value),  "Android Application");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_calendar_layout_type));
                // Prefixing with an empty string turns the integer resource into text before the
                // put. Row 236 stores its integer directly, and with TEXT affinity both end up as
                // text.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), ""+res.getInteger(R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY));
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_view_days));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "7");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_lastSyncTs));
                // Stored as the text -1.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "-1");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_dev1));
                // Several parameters start as empty strings, which getConfigValue later returns as
                // "" rather than null.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_dev2));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_useGsm));
                // "Y" when PhoneActions reports that the device can send SMS or make voice calls,
                // and "N" only when it reports neither. The check is made once, when the table is
                // created.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), (PhoneActions.isSmsCapable(context) || PhoneActions.isVoiceCapable(context)) ? "Y" : "N");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                AppDefaults appDefaults = new AppDefaults();
                // Same formula as in updateBackupPath, so on a new install the stored setting
                // already equals the default and updateBackupPath finds nothing to move.
                String defaultBackupFolder = ContextCompat.getExternalFilesDirs(context, null)[0] +
                        File.separator +
                        context.getString(R.string.appSafSubDirName_prefix);
                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_bcp_path));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), defaultBackupFolder);
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);
                // The folder is created here only when the table is new. mkdirs also creates
                // missing parents; its boolean result is ignored and any exception is swallowed,
                // so seeding goes on even if the folder cannot be made.
                File f = new File( defaultBackupFolder );
                if( !f.isDirectory() ) {
                    try {
                        f.mkdirs();
                    } catch( Exception ee ) {
                    }
                }

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_rmdToneName));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_rmdToneUriStr));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_rmdVolume));
                // Plain numeric text, like the other numeric seeds in this table.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "5");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_alertPeriodMs));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "10000");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_msgSimpleTemplate));
                // Message templates are copied from string resources when the table is created.
                // Later changes to those resources, or a change of device language, do not alter
                // the values already stored.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), res.getString(R.string.msgText_simpleMessage_default));
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_msgExtTemplate));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), res.getString(R.string.msgText_extendedMessage_default));
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_msgRmdTemplate));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), res.getString(R.string.msgText_reminder_default));
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_adCnt_dpAct));
                // Two counters start at text "0"; nothing in this class increments them.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_adCnt_mtvAct));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_defaultRsvDur));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_defaultRsvRmd));
                // Stored as text -1, like the last-sync value above.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "-1");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_defaultRsvSmsRmd));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "-1");
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                // Currency.getInstance(Locale) throws IllegalArgumentException when the locale's
                // country is not a supported ISO 3166 country, for example with a language-only
                // locale. The catch leaves the symbol empty, so the resource fallback below
                // applies. getSymbol formats the symbol for the default display locale.
                String defaultPayUnitSymbol = "";
                try {
                    defaultPayUnitSymbol = Currency.getInstance(
                            context.getResources().getConfiguration().locale
                    ).getSymbol();
                } catch (IllegalArgumentException ex) {
                }
                // Example: with a locale that has no country, the symbol stays "" and the
                // text_defaultPayUnit resource is stored. An empty symbol from a valid currency
                // takes the same fallback.
                if( defaultPayUnitSymbol.isEmpty() ) {
                    defaultPayUnitSymbol = res.getString(R.string.text_defaultPayUnit);
                }
                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_paymentUnits));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), defaultPayUnitSymbol);
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_lastKnownLocation));
                // Each coordinate pair is stored as one comma-separated text value. This one has
                // no space after the comma and the next one has one, so code that splits these
                // values should allow for both.
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "52.516449,13.420381" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_targetLocation));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "52.515703, 13.423432" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_targetOnMapEnabled));
                // Flags in this group are stored as "1"/"0" text, while useGsm above uses "Y"/"N".
                initialValues.put(res.getString(R.string.tc_cfg_param_value),  "1" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_trackMyLocation));
                initialValues.put(res.getString(R.string.tc_cfg_param_value),  "0" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), res.getString(R.string.msgText_autoConfirm_created));
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), res.getString(R.string.msgText_autoConfirm_cancelled));
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_autoSmsOnRsvCreated));
                // The two automatic messages after creating and cancelling start off as "0", like
                // the other on/off flags.
                initialValues.put(res.getString(R.string.tc_cfg_param_value),  "0" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_autoSmsOnRsvCancelled));
                initialValues.put(res.getString(R.string.tc_cfg_param_value),  "0" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_distanceUnit));
                initialValues.put(res.getString(R.string.tc_cfg_param_value),  "0" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coName));
                // Web-calendar parameters all start empty, except the two coordinate parts below,
                // which start as "0".
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coDescr));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coTel));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coEma));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coLocLat));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "0" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_coLocLng));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "0" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_subDir));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_pass));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_webCal_orderNo));
                initialValues.put(res.getString(R.string.tc_cfg_param_value), "" );
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableSearch, null, initialValues);
            }
        }

        //------------------------------------------------------------------------------------------
        int defaultGroupsCount = 20;
        // Twenty slots for ids returned by the group inserts, of which the section below fills
        // fifteen. Entries are set only when the group table is created in this call. Otherwise,
        // and for slots 15 to 19, they keep Java's default of 0, and that is the value the user
        // and appointment sections store.
        long[] groupIDs = new long[defaultGroupsCount];
        String sourceTableContracts = (context.getResources().getString(R.string.db_tbl_servant));

        bTableOK = true;
        try {
            // The probe asks only for _id with limit "1", so at most one row is fetched. Only an
            // exception marks the table as missing.
            mCursor = databaseHelper.getWritableDatabase().query(sourceTableContracts, new String[]{"_id"}, where, whereArgs, "", "", "", "1");
        } catch (Exception ex) {
            bTableOK = false;
        }

        if (!bTableOK) {
            // AUTOINCREMENT gives each row its own _id, which insertOrThrow returns and the code
            // keeps. Column defaults cover every column the seed rows omit, for example phonebook
            // id -1 and available 1.
            strSQL = "CREATE TABLE " + sourceTableContracts + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.tc_servant_phonebook_id) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_servant_name) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_servant_surname) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_servant_tel_no) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_servant_email) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_servant_note) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_servant_is_default) + " INTEGER DEFAULT 0," +
                    res.getString(R.string.tc_servant_available) + " INTEGER DEFAULT 1," +
                    res.getString(R.string.tc_servant_const_id) + " INTEGER," +
                    res.getString(R.string.tc_grp_list_position) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";

            try {
                databaseHelper.getWritableDatabase().execSQL(strSQL);
            } catch (Exception ex) {
            }
            bTableOK = true;
            // The version, locale and locking settings are applied again here. They are
            // database-wide, so they repeat what the settings section may already have set.
            databaseHelper.getWritableDatabase().setVersion(1);
            databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
            databaseHelper.getWritableDatabase().setLockingEnabled(true);

            if (bTableOK) {
                ContentValues initialValues = new ContentValues();

                // testGrp is the next free slot in groupIDs. Each assignment below stores the new
                // row id and then advances, giving slots 0 to 14 in insert order.
                int testGrp = 0;

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp1_name) );
                initialValues.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp1_name) );
                // Each group copies its name resource into the note too. It also gets a fixed id
                // from an integer resource, stored alongside the generated _id.
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT1_CONST_ID)));
                // List positions come from ServantDao.indexTable entries 1 to 15. That array needs
                // at least sixteen elements, or the last of these lines throws
                // ArrayIndexOutOfBoundsException.
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[1] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp2_name) );
                initialValues.put(res.getString(R.string.tc_servant_note), res.getString(R.string.test_cu_grp2_name) );
                // Only this second group sets is_default to 1. All others take the column default
                // 0, so exactly one seeded group is the default.
                initialValues.put(res.getString(R.string.tc_servant_is_default), 1 );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT2_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[2] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp3_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp3_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT3_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[3] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp4_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp4_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT4_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[4] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp5_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp5_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT5_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[5] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp6_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp6_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT6_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[6] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp7_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp7_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT7_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[7] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp8_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp8_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT8_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[8] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp9_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp9_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT9_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[9] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp10_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp10_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT10_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[10] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp11_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp11_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT11_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[11] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp12_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp12_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT12_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[12] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp13_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp13_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT13_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[13] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp14_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp14_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT14_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[14] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_servant_name), res.getString(R.string.test_cu_grp15_name) );
                initialValues.put(res.getString(R.string.tc_servant_note),  res.getString(R.string.test_cu_grp15_name) );
                initialValues.put(res.getString(R.string.tc_servant_const_id), Integer.valueOf(res.getInteger(R.integer.SERVANT15_CONST_ID)));
                initialValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.indexTable[15] );
                groupIDs[testGrp++] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableContracts, null, initialValues);
            }
        }

        //------------------------------------------------------------------------------------------
        defaultGroupsCount = 17;
        // Seventeen slots, of which the loop below fills the first four. The remaining slots, and
        // all slots when the table already existed, stay 0.
        long[] serviceIDs = new long[defaultGroupsCount];
        String sourceTableServices = (context.getResources().getString(R.string.db_tbl_service));

        bTableOK = true;
        try {
            // Same probe shape as the group table: _id only, limit one, and an exception means
            // missing.
            mCursor = databaseHelper.getWritableDatabase().query(sourceTableServices, new String[]{"_id"}, where, whereArgs, "", "", "", "1");
        } catch (Exception ex) {
            bTableOK = false;
        }

        if (!bTableOK) {
            // Price is REAL and the default duration INTEGER, which is why the text resources are
            // parsed before each insert.
            strSQL = "CREATE TABLE " + sourceTableServices + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.tc_srvc_name) + " TEXT    DEFAULT ''," +
                    res.getString(R.string.tc_srvc_note) + " TEXT    DEFAULT ''," +
                    res.getString(R.string.tc_srvc_is_default) + " INTEGER DEFAULT  0," +
                    res.getString(R.string.tc_srvc_enabled) + " INTEGER DEFAULT  1," +
                    res.getString(R.string.tc_srvc_def_dur_mins) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_srvc_price) + " REAL DEFAULT 0.0)";

            try {
                databaseHelper.getWritableDatabase().execSQL(strSQL);
            } catch (Exception ex) {
            }
            bTableOK = true;
            databaseHelper.getWritableDatabase().setVersion(1);
            databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());

            if (bTableOK) {
                ContentValues initialValues = new ContentValues();
                // The four arrays are parallel: index ii picks one entry from each, so they must
                // keep the same length and order. If another array were shorter than the name
                // array, the loop would throw ArrayIndexOutOfBoundsException.
                String[] srvcNameArray = new String[]{
                        res.getString(R.string.test_srvc3_name),
                        res.getString(R.string.test_srvc4_name),
                        res.getString(R.string.test_srvc5_name),
                        res.getString(R.string.test_srvc6_name)
                };
                String[] srvcDescrArray = new String[]{
                        res.getString(R.string.test_srvc3_descr),
                        res.getString(R.string.test_srvc4_descr),
                        res.getString(R.string.test_srvc5_descr),
                        res.getString(R.string.test_srvc6_descr)
                };
                String[] srvcPriceArray = new String[]{
                        res.getString(R.string.test_srvc3_price),
                        res.getString(R.string.test_srvc4_price),
                        res.getString(R.string.test_srvc5_price),
                        res.getString(R.string.test_srvc6_price)
                };
                String[] srvcDurArray = new String[]{
                        res.getString(R.string.test_srvc3_dur_mins),
                        res.getString(R.string.test_srvc4_dur_mins),
                        res.getString(R.string.test_srvc5_dur_mins),
                        res.getString(R.string.test_srvc6_dur_mins)
                };

                for (int ii = 0; ii < srvcNameArray.length; ii++) {
                    initialValues.clear();
                    initialValues.put(res.getString(R.string.tc_srvc_name), srvcNameArray[ii]);
                    initialValues.put(res.getString(R.string.tc_srvc_note), srvcDescrArray[ii]);
                    // Only the first service (ii == 0) is marked default. The others get 0 set
                    // explicitly, although the column default is also 0.
                    if (ii == 0) {
                        initialValues.put(res.getString(R.string.tc_srvc_is_default), Integer.valueOf(1));
                    } else {
                        initialValues.put(res.getString(R.string.tc_srvc_is_default), Integer.valueOf(0));
                    }
                    // Double.parseDouble and Integer.parseInt throw NumberFormatException on text
                    // that is not a plain number, such as a price with a decimal comma. That
                    // exception would end initDatabase here.
                    initialValues.put(res.getString(R.string.tc_srvc_price), Double.valueOf(Double.parseDouble(srvcPriceArray[ii])));
                    initialValues.put(res.getString(R.string.tc_srvc_def_dur_mins), Integer.valueOf(Integer.parseInt(srvcDurArray[ii])));
                    // serviceIDs[0] to serviceIDs[3] receive the new ids in array order; the
                    // appointment seeds refer to exactly these four slots.
                    serviceIDs[ii] = databaseHelper.getWritableDatabase().insertOrThrow(sourceTableServices, null, initialValues);
                }
            }
        }

        //------------------------------------------------------------------------------------------
        long customerId1 = 0;
        // The customer ids start at 0 and are replaced by insert ids only when the user table is
        // created here. The appointment section puts them into participant lists in both cases.
        long customerId2 = 0;
        long customerId3 = 0;
        long customerId4 = 0;
        long customerId5 = 0;
        long customerId6 = 0;
        long customerId7 = 0;
        String sourceTable = (context.getResources().getString(R.string.db_tbl_user));

        bTableOK = true;
        try {
            // Probes the user table the same way; any exception leads to creation and seeding.
            mCursor = databaseHelper.getWritableDatabase().query(sourceTable, new String[]{"_id"}, where, whereArgs, "", "", "", "1");
        } catch (Exception ex) {
            bTableOK = false;
        }

        if (!bTableOK) {
            // Name, surname, phone, email and note have no default, so omitted values are NULL.
            // The address defaults to '' and the two coordinates to -1.0.
            strSQL = "CREATE TABLE " + sourceTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.tc_user_group_id) + " INTEGER," +
                    res.getString(R.string.tc_user_phonebook_id) + " INTEGER," +
                    res.getString(R.string.tc_user_name) + " TEXT," +
                    res.getString(R.string.tc_user_surname) + " TEXT, " +
                    res.getString(R.string.tc_user_tel_no) + " TEXT, " +
                    res.getString(R.string.tc_user_email) + " TEXT," +
                    res.getString(R.string.tc_user_address) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_user_loc_lat) + " REAL DEFAULT -1.0," +
                    res.getString(R.string.tc_user_loc_lng) + " REAL DEFAULT -1.0," +
                    res.getString(R.string.tc_user_note) + " TEXT," +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";

            try {
                databaseHelper.getWritableDatabase().execSQL(strSQL);
            } catch (Exception ex) {
            }
            bTableOK = true;
            databaseHelper.getWritableDatabase().setVersion(1);
            databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
            databaseHelper.getWritableDatabase().setLockingEnabled(true);

            if (bTableOK) {
                ContentValues initialValues = new ContentValues();

                initialValues.clear();
                // Users 1 to 7 are linked in order to the first seven groups, groupIDs[0] to
                // groupIDs[6].
                initialValues.put(res.getString(R.string.tc_user_group_id), Long.valueOf(groupIDs[0]) );
                initialValues.put(res.getString(R.string.tc_user_phonebook_id), Integer.valueOf(-1));
                initialValues.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer1_surname) );
                initialValues.put(res.getString(R.string.tc_user_surname),res.getString(R.string.test_customer1_name) );
                initialValues.put(res.getString(R.string.tc_user_tel_no), "+41601601601");
                initialValues.put(res.getString(R.string.tc_user_email),  "ema@ema1.com");
                // The address is the resource text with a suffix _1 to _7 that matches the user's
                // position in this list.
                initialValues.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_1");
                initialValues.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer1_note) );
                // Coordinates are put as Double and go straight into the REAL columns.
                initialValues.put(res.getString(R.string.tc_user_loc_lat), 52.605481 );
                initialValues.put(res.getString(R.string.tc_user_loc_lng), 13.231884 );
                // The returned row id is kept for the appointment participant lists built below.
                customerId1 = databaseHelper.getWritableDatabase().insertOrThrow(sourceTable, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_user_group_id), Long.valueOf(groupIDs[1]) );
                initialValues.put(res.getString(R.string.tc_user_phonebook_id), Integer.valueOf(-1));
                initialValues.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer2_surname) );
                initialValues.put(res.getString(R.string.tc_user_surname),res.getString(R.string.test_customer2_name) );
                initialValues.put(res.getString(R.string.tc_user_tel_no), "+42602602602");
                initialValues.put(res.getString(R.string.tc_user_email),  "ema@ema2.com");
                initialValues.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_2");
                initialValues.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer2_note) );
                initialValues.put(res.getString(R.string.tc_user_loc_lat), 52.199137 );
                initialValues.put(res.getString(R.string.tc_user_loc_lng), 13.920575 );
                customerId2 = databaseHelper.getWritableDatabase().insertOrThrow(sourceTable, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_user_group_id), Long.valueOf(groupIDs[2]) );
                initialValues.put(res.getString(R.string.tc_user_phonebook_id), Integer.valueOf(-1));
                initialValues.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer3_surname) );
                initialValues.put(res.getString(R.string.tc_user_surname),res.getString(R.string.test_customer3_name) );
                initialValues.put(res.getString(R.string.tc_user_tel_no), "+43603603603");
                initialValues.put(res.getString(R.string.tc_user_email),  "ema@ema3.com");
                initialValues.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_3");
                initialValues.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer3_note) );
                initialValues.put(res.getString(R.string.tc_user_loc_lat), 52.625187 );
                initialValues.put(res.getString(R.string.tc_user_loc_lng), 13.686836 );
                customerId3 = databaseHelper.getWritableDatabase().insertOrThrow(sourceTable, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_user_group_id), Long.valueOf(groupIDs[3]) );
                initialValues.put(res.getString(R.string.tc_user_phonebook_id), Integer.valueOf(-1));
                initialValues.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer4_surname) );
                initialValues.put(res.getString(R.string.tc_user_surname),res.getString(R.string.test_customer4_name) );
                initialValues.put(res.getString(R.string.tc_user_tel_no), "+44604604604");
                initialValues.put(res.getString(R.string.tc_user_email),  "ema@ema4.com");
                initialValues.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_4");
                initialValues.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer4_note) );
                initialValues.put(res.getString(R.string.tc_user_loc_lat), 52.541306 );
                initialValues.put(res.getString(R.string.tc_user_loc_lng), 13.226110 );
                customerId4 = databaseHelper.getWritableDatabase().insertOrThrow(sourceTable, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_user_group_id), Long.valueOf(groupIDs[4]) );
                initialValues.put(res.getString(R.string.tc_user_phonebook_id), Integer.valueOf(-1));
                initialValues.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer5_surname) );
                initialValues.put(res.getString(R.string.tc_user_surname),res.getString(R.string.test_customer5_name) );
                initialValues.put(res.getString(R.string.tc_user_tel_no), "+45605605605");
                initialValues.put(res.getString(R.string.tc_user_email),  "ema@ema5.com");
                initialValues.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_5");
                initialValues.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer5_note) );
                initialValues.put(res.getString(R.string.tc_user_loc_lat), 52.506425 );
                initialValues.put(res.getString(R.string.tc_user_loc_lng), 14.135757 );
                customerId5 = databaseHelper.getWritableDatabase().insertOrThrow(sourceTable, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_user_group_id), Long.valueOf(groupIDs[5]) );
                initialValues.put(res.getString(R.string.tc_user_phonebook_id), Integer.valueOf(-1));
                initialValues.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer6_surname) );
                initialValues.put(res.getString(R.string.tc_user_surname),res.getString(R.string.test_customer6_name) );
                initialValues.put(res.getString(R.string.tc_user_tel_no), "+46606606606");
                initialValues.put(res.getString(R.string.tc_user_email),  "ema@ema6.com");
                initialValues.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_6");
                initialValues.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer6_note) );
                initialValues.put(res.getString(R.string.tc_user_loc_lat), 52.409990 );
                initialValues.put(res.getString(R.string.tc_user_loc_lng), 13.060056 );
                customerId6 = databaseHelper.getWritableDatabase().insertOrThrow(sourceTable, null, initialValues);

                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_user_group_id), Long.valueOf(groupIDs[6]) );
                initialValues.put(res.getString(R.string.tc_user_phonebook_id), Integer.valueOf(-1));
                initialValues.put(res.getString(R.string.tc_user_name), res.getString(R.string.test_customer7_surname) );
                initialValues.put(res.getString(R.string.tc_user_surname),res.getString(R.string.test_customer7_name) );
                initialValues.put(res.getString(R.string.tc_user_tel_no), "+47607607607");
                initialValues.put(res.getString(R.string.tc_user_email),  "ema@ema7.com");
                initialValues.put(res.getString(R.string.tc_user_address), res.getString(R.string.text_address)+"_7");
                initialValues.put(res.getString(R.string.tc_user_note), res.getString(R.string.test_customer7_note) );
                initialValues.put(res.getString(R.string.tc_user_loc_lat), 52.415183 );
                initialValues.put(res.getString(R.string.tc_user_loc_lng), 12.437325 );
                customerId7 = databaseHelper.getWritableDatabase().insertOrThrow(sourceTable, null, initialValues);
            }
        }

        //------------------------------------------------------------------------------------------
        String sourceTableCuPhoto = (context.getResources().getString(R.string.db_tbl_cuphoto));

        bTableOK = true;
        try {
            mCursor = databaseHelper.getWritableDatabase().query(sourceTableCuPhoto, new String[]{"_id"}, where, whereArgs, "", "", "", "1");
        } catch (Exception ex) {
            bTableOK = false;
        }

        if (!bTableOK) {
            // The photo table is only created; no rows are seeded. The user id column defaults to
            // -1.
            strSQL = "CREATE TABLE " + sourceTableCuPhoto + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.tc_cuphoto_cuId) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_cuphoto_fname) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_cuphoto_title) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_cuphoto_descr) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";

            try {
                databaseHelper.getWritableDatabase().execSQL(strSQL);
            } catch (Exception ex) {
            }
        }

        //------------------------------------------------------------------------------------------
        String sourceTableAppointment = (context.getResources().getString(R.string.db_tbl_appointment));
        bTableOK = true;
        try {
            // Same probe shape; rows are seeded below only when this probe fails.
            mCursor = databaseHelper.getWritableDatabase().query(sourceTableAppointment, new String[]{"_id"}, where, whereArgs, "", "", "", "1");
        } catch (Exception ex) {
            bTableOK = false;
        }

        if (!bTableOK) {
            // The repeat-mode and state defaults are read from integer resources when the table is
            // created. They are written into the schema, so changing those resources later does
            // not change this table's defaults. SQLite gives the DATE columns NUMERIC affinity.
            strSQL = "CREATE TABLE " + sourceTableAppointment + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.tc_rsv_repeat_mode) +  " INTEGER DEFAULT " + res.getInteger(R.integer.DONT_REPEAT_CONST_ID)+"," +
                    res.getString(R.string.tc_rsv_seq_id) +       " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_rsv_seq_to_date) +  " DATE DEFAULT 'NULL'," +
                    res.getString(R.string.tc_rsv_state) +        " INTEGER DEFAULT " + res.getInteger(R.integer.APPOINTMENT_STATE_OK) + "," +
                    res.getString(R.string.tc_rsv_year) +         " INTEGER," +
                    res.getString(R.string.tc_rsv_month) +        " INTEGER," +
                    res.getString(R.string.tc_rsv_day) +          " INTEGER," +
                    res.getString(R.string.tc_rsv_hour) +         " INTEGER," +
                    res.getString(R.string.tc_rsv_minute) +       " INTEGER," +
                    res.getString(R.string.tc_rsv_duration) +     " INTEGER," +
                    res.getString(R.string.tc_rsv_title) +        " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_rsv_note) +         " TEXT," +
                    res.getString(R.string.tc_rsv_grp_id) +       " INTEGER," +
                    res.getString(R.string.tc_rdb_id) +           " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_reminder_minutes) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_reminder_mode) +    " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_sms_reminder_mode) +" INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_rsv_persons_list) + " TEXT DEFAULT '', " +
                    res.getString(R.string.tc_rsv_progress_note) +" TEXT DEFAULT '',"+
                    res.getString(R.string.tc_rsv_loc_lat) +      " REAL DEFAULT -1.0," +
                    res.getString(R.string.tc_rsv_loc_lng) +      " REAL DEFAULT -1.0," +
                    res.getString(R.string.tc_rsv_srvcs) +        " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_rsv_rtc_start_ts) + " DATE DEFAULT 0,"+
                    res.getString(R.string.tc_rsv_rtc_duration_ms) + " DATE DEFAULT 0)";
            try {
                databaseHelper.getWritableDatabase().execSQL(strSQL);
            } catch (Exception ex) {
            }

            // One ContentValues serves all 24 inserts. Each block clears it first, so columns set
            // only in the first block, such as repeat mode and reminder mode, fall back to column
            // defaults in the other blocks.
            ContentValues initialValues = new ContentValues();

            // Starts at the current date and time. Only the date fields are read, and the calendar
            // moves forward one day at the end of each loop pass.
            Calendar aCal = Calendar.getInstance();
            int uniqueIDCounter = 0;

            // Three days of eight appointments each give 24 rows, titled with a counter that runs
            // from 0 to 23.
            final int rDays = 3;
            for (int ii = 0; ii < rDays; ii++) {
                int currYear = aCal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based and is stored unchanged, so these rows hold a
                // zero-based month, for example 0 for a January date.
                int currMonth = aCal.get(Calendar.MONTH);
                int currDay = aCal.get(Calendar.DAY_OF_MONTH);

                bTableOK = true;
                databaseHelper.getWritableDatabase().setVersion(1);
                databaseHelper.getWritableDatabase().setLocale(Locale.getDefault());
                databaseHelper.getWritableDatabase().setLockingEnabled(true);

                if (bTableOK) {
                    //------------------10:15 (+ii hours)----------------------------------------------
                    String srvcDuration = (serviceIDs[0]) + ":0";
                    initialValues.clear();
                    initialValues.put(res.getString(R.string.tc_rsv_repeat_mode),  res.getInteger(R.integer.DONT_REPEAT_CONST_ID)  );
                    // A fixed date text; only this first block of each day sets it.
                    initialValues.put(res.getString(R.string.tc_rsv_seq_to_date),  "2013-07-01");
                    initialValues.put(res.getString(R.string.tc_rsv_year),         currYear  );
                    initialValues.put(res.getString(R.string.tc_rsv_month),        currMonth  );
                    initialValues.put(res.getString(R.string.tc_rsv_day),          currDay  );
                    // The hour is offset by the loop index, so this block falls at 10:15 on the
                    // first day, 11:15 on the second and 12:15 on the third.
                    initialValues.put(res.getString(R.string.tc_rsv_hour),         10+ii  );
                    initialValues.put(res.getString(R.string.tc_rsv_minute),       15);
                    initialValues.put(res.getString(R.string.tc_rsv_duration),     15);
                    if( ii==0 ) {
                        // Participants are user ids joined by commas and differ per day. If the
                        // users received ids 1 to 7, this first-day list reads 7,2.
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), customerId7+","+customerId2);
                    }
                    else if (ii==1 ) {
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), customerId2+","+customerId3);
                    }
                    else {
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), customerId7+","+customerId6);
                    }

                    initialValues.put(res.getString(R.string.tc_rsv_state),res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                    initialValues.put(res.getString(R.string.tc_rsv_title),  res.getString(R.string.text_Title)+uniqueIDCounter);
                    initialValues.put(res.getString(R.string.tc_rsv_note),  res.getString(R.string.test_appointment1_note));
                    // Group ids are picked from groupIDs by fixed index; index 8 is one of the
                    // fifteen filled slots when the group table was created in this call.
                    initialValues.put(res.getString(R.string.tc_rsv_grp_id), Long.valueOf(groupIDs[8]));
                    // Only this block sets a reminder mode, 1; the other blocks leave the column
                    // default -1.
                    initialValues.put(res.getString(R.string.tc_reminder_mode), 1);
                    initialValues.put(res.getString(R.string.tc_rsv_srvcs), srvcDuration );
                    databaseHelper.getWritableDatabase().insertOrThrow(sourceTableAppointment,null, initialValues);
                    uniqueIDCounter++;

                    //--------------10:30 (+ii hours)---------------------------------------------------
                    srvcDuration = "," + (serviceIDs[1]) + ":0," + (serviceIDs[2]) + ":3";
                    initialValues.clear();
                    initialValues.put(res.getString(R.string.tc_rsv_year),         currYear  );
                    initialValues.put(res.getString(R.string.tc_rsv_month),        currMonth  );
                    initialValues.put(res.getString(R.string.tc_rsv_day),          currDay  );
                    initialValues.put(res.getString(R.string.tc_rsv_hour),         10 + ii  );
                    initialValues.put(res.getString(R.string.tc_rsv_minute),       30);
                    initialValues.put(res.getString(R.string.tc_rsv_duration),     15);
                    if( ii==0 ) {
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), customerId2+","+customerId3);
                    }
                    else if (ii==1 ) {
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), customerId3+","+customerId4);
                    }
                    else {
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), customerId5+","+customerId3);
                    }

                    initialValues.put(res.getString(R.string.tc_rsv_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                    initialValues.put(res.getString(R.string.tc_rsv_title), res.getString(R.string.text_Title) + ((uniqueIDCounter)));
                    initialValues.put(res.getString(R.string.tc_rsv_note), res.getString(R.string.test_appointment2_note));
                    initialValues.put(res.getString(R.string.tc_rsv_grp_id), Long.valueOf(groupIDs[0]));
                    initialValues.put(res.getString(R.string.tc_rsv_srvcs), srvcDuration );
                    databaseHelper.getWritableDatabase().insertOrThrow(sourceTableAppointment,null, initialValues);
                    uniqueIDCounter++;

                    //--------------10:45 (+ii hours)---------------------------------------------------
                    srvcDuration = "," + (serviceIDs[2]) + ":3," + (serviceIDs[3]) + ":0";
                    initialValues.clear();
                    initialValues.put(res.getString(R.string.tc_rsv_year),         currYear  );
                    initialValues.put(res.getString(R.string.tc_rsv_month),        currMonth  );
                    initialValues.put(res.getString(R.string.tc_rsv_day),          currDay  );
                    initialValues.put(res.getString(R.string.tc_rsv_hour),         10 + ii  );
                    initialValues.put(res.getString(R.string.tc_rsv_minute),       45);
                    initialValues.put(res.getString(R.string.tc_rsv_duration),     15);
                    if( ii==0 ) {
                        // A single participant is stored as the bare id text, built by prefixing
                        // an empty string, with no comma.
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), ""+customerId3);
                    }
                    else if (ii==1 ) {
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), ""+customerId6);
                    }
                    else {
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), ""+customerId7);
                    }

                    initialValues.put(res.getString(R.string.tc_rsv_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                    initialValues.put(res.getString(R.string.tc_rsv_title), res.getString(R.string.text_Title) + uniqueIDCounter );
                    initialValues.put(res.getString(R.string.tc_rsv_note), res.getString(R.string.test_appointment3_note));
                    initialValues.put(res.getString(R.string.tc_rsv_grp_id), Long.valueOf(groupIDs[3]));
                    initialValues.put(res.getString(R.string.tc_rsv_srvcs), srvcDuration );
                    databaseHelper.getWritableDatabase().insertOrThrow(sourceTableAppointment, null, initialValues);
                    uniqueIDCounter++;

                    //--------------11:00 (+ii hours)---------------------------------------------------
                    initialValues.clear();
                    // From this block on no services text is set, so the column keeps its default
                    // ''.
                    initialValues.put(res.getString(R.string.tc_rsv_year),         currYear  );
                    initialValues.put(res.getString(R.string.tc_rsv_month),        currMonth  );
                    initialValues.put(res.getString(R.string.tc_rsv_day),          currDay  );
                    initialValues.put(res.getString(R.string.tc_rsv_hour),         11 + ii  );
                    initialValues.put(res.getString(R.string.tc_rsv_minute),       0);
                    // Thirty minutes, the only duration in this set that is not 15.
                    initialValues.put(res.getString(R.string.tc_rsv_duration),     30);
                    if( ii==0 ) {
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), customerId6+","+customerId7);
                    }
                    else if (ii==1 ) {
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), customerId1+","+customerId2);
                    }
                    else {
                        initialValues.put(res.getString(R.string.tc_rsv_persons_list), customerId6+","+customerId5);
                    }

                    initialValues.put(res.getString(R.string.tc_rsv_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                    initialValues.put(res.getString(R.string.tc_rsv_title),  res.getString(R.string.text_Title)+uniqueIDCounter);
                    initialValues.put(res.getString(R.string.tc_rsv_note), res.getString(R.string.test_appointment4_note));
                    initialValues.put(res.getString(R.string.tc_rsv_grp_id), Long.valueOf(groupIDs[2]) );
                    databaseHelper.getWritableDatabase().insertOrThrow(sourceTableAppointment,null, initialValues);
                    uniqueIDCounter++;

                    //-------------11:30 (+ii hours)----------------------------------------------------
                    initialValues.clear();
                    initialValues.put(res.getString(R.string.tc_rsv_year),         currYear  );
                    initialValues.put(res.getString(R.string.tc_rsv_month),        currMonth  );
                    initialValues.put(res.getString(R.string.tc_rsv_day),          currDay  );
                    initialValues.put(res.getString(R.string.tc_rsv_hour),         11 + ii  );
                    initialValues.put(res.getString(R.string.tc_rsv_minute),       30);
                    initialValues.put(res.getString(R.string.tc_rsv_duration),     15);
                    // This block and the three after it have the same single participant on every
                    // day, unlike the earlier blocks, which vary by ii.
                    initialValues.put(res.getString(R.string.tc_rsv_persons_list), ""+customerId1);
                    initialValues.put(res.getString(R.string.tc_rsv_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                    initialValues.put(res.getString(R.string.tc_rsv_title),  res.getString(R.string.text_Title)+uniqueIDCounter);
                    initialValues.put(res.getString(R.string.tc_rsv_note), res.getString(R.string.test_appointment5_note));
                    initialValues.put(res.getString(R.string.tc_rsv_grp_id), Long.valueOf(groupIDs[6]) );
                    databaseHelper.getWritableDatabase().insertOrThrow(sourceTableAppointment,null, initialValues);
                    uniqueIDCounter++;

                    //-------------11:45 (+ii hours)----------------------------------------------------
                    initialValues.clear();
                    initialValues.put(res.getString(R.string.tc_rsv_year),         currYear  );
                    initialValues.put(res.getString(R.string.tc_rsv_month),        currMonth  );
                    initialValues.put(res.getString(R.string.tc_rsv_day),          currDay  );
                    initialValues.put(res.getString(R.string.tc_rsv_hour),         11 + ii  );
                    initialValues.put(res.getString(R.string.tc_rsv_minute),       45);
                    initialValues.put(res.getString(R.string.tc_rsv_duration),     15);
                    initialValues.put(res.getString(R.string.tc_rsv_persons_list), ""+customerId1);
                    initialValues.put(res.getString(R.string.tc_rsv_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                    initialValues.put(res.getString(R.string.tc_rsv_title),  res.getString(R.string.text_Title)+uniqueIDCounter);
                    initialValues.put(res.getString(R.string.tc_rsv_note), res.getString(R.string.test_appointment6_note));
                    initialValues.put(res.getString(R.string.tc_rsv_grp_id), Long.valueOf(groupIDs[1]) );
                    databaseHelper.getWritableDatabase().insertOrThrow(sourceTableAppointment,null, initialValues);
                    uniqueIDCounter++;

                    //--------------12:00 (+ii hours)---------------------------------------------------
                    initialValues.clear();
                    initialValues.put(res.getString(R.string.tc_rsv_year),         currYear  );
                    initialValues.put(res.getString(R.string.tc_rsv_month),        currMonth  );
                    initialValues.put(res.getString(R.string.tc_rsv_day),          currDay  );
                    // Example for the last day (ii = 2): 12 + 2 gives 14, so this row is at 14:00
                    // and the next at 14:15, titled with counters 22 and 23.
                    initialValues.put(res.getString(R.string.tc_rsv_hour),         12+ii  );
                    initialValues.put(res.getString(R.string.tc_rsv_minute),       0);
                    initialValues.put(res.getString(R.string.tc_rsv_duration),     15);
                    initialValues.put(res.getString(R.string.tc_rsv_persons_list), ""+customerId2);
                    initialValues.put(res.getString(R.string.tc_rsv_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                    initialValues.put(res.getString(R.string.tc_rsv_title),  res.getString(R.string.text_Title)+uniqueIDCounter);
                    initialValues.put(res.getString(R.string.tc_rsv_note), res.getString(R.string.test_appointment7_note));
                    initialValues.put(res.getString(R.string.tc_rsv_grp_id), Long.valueOf(groupIDs[10]) );
                    databaseHelper.getWritableDatabase().insertOrThrow(sourceTableAppointment,null, initialValues);
                    uniqueIDCounter++;

                    //---------------12:15 (+ii hours)--------------------------------------------------
                    initialValues.clear();
                    initialValues.put(res.getString(R.string.tc_rsv_year),         currYear  );
                    initialValues.put(res.getString(R.string.tc_rsv_month),        currMonth  );
                    initialValues.put(res.getString(R.string.tc_rsv_day),          currDay  );
                    initialValues.put(res.getString(R.string.tc_rsv_hour),         12 + ii  );
                    initialValues.put(res.getString(R.string.tc_rsv_minute),       15);
                    initialValues.put(res.getString(R.string.tc_rsv_duration),     15);
                    initialValues.put(res.getString(R.string.tc_rsv_persons_list), ""+customerId3);
                    initialValues.put(res.getString(R.string.tc_rsv_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
                    initialValues.put(res.getString(R.string.tc_rsv_title),  res.getString(R.string.text_Title)+uniqueIDCounter);
                    initialValues.put(res.getString(R.string.tc_rsv_note), res.getString(R.string.test_appointment8_note));
                    initialValues.put(res.getString(R.string.tc_rsv_grp_id), Long.valueOf(groupIDs[12]) );
                    databaseHelper.getWritableDatabase().insertOrThrow(sourceTableAppointment,null, initialValues);
                    uniqueIDCounter++;
                }
                // Adding to DAY_OF_MONTH rolls over month and year boundaries. A run on the last
                // day of a month therefore seeds the next month's first days, because YEAR, MONTH
                // and DAY_OF_MONTH are read again at the top of each pass.
                aCal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        //----------------------------------------------------------------------------------------------
        String sourceTableToDoTasks = (context.getResources().getString(R.string.db_tbl_todotask));
        bTableOK = true;
        try {
            mCursor = databaseHelper.getWritableDatabase().query(sourceTableToDoTasks, new String[]{"_id"}, where, whereArgs, "", "", "", "1");
        } catch (Exception ex) {
            bTableOK = false;
        }

        if (!bTableOK) {
            // Due, done and creation times are DATE columns with -1 defaults. The seed stores due
            // times as epoch milliseconds from Calendar.getTimeInMillis.
            strSQL = "CREATE TABLE " + sourceTableToDoTasks + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.tc_todotask_due_ts) +  " DATE DEFAULT -1," +
                    res.getString(R.string.tc_todotask_rsv_id) +  " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_todotask_subitem_id) +  " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_todotask_subitem_type) +  " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_todotask_done) +  " INTEGER DEFAULT 0," +
                    res.getString(R.string.tc_todotask_done_ts) +  " DATE DEFAULT -1," +
                    res.getString(R.string.tc_todotask_title) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_todotask_desc) +  " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_todotask_progress) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_create_ts) +  " DATE DEFAULT -1," +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1, " +
                    res.getString(R.string.tc_todotask_reminder_mode) + " INTEGER DEFAULT -1 )";
            try {
                databaseHelper.getWritableDatabase().execSQL(strSQL);
            } catch (Exception ex) {
            }

            // Five tasks, due fifteen minutes apart from 07:00 today: 07:00, 07:15, 07:30, 07:45
            // and 08:00.
            int nDays = 5;

            Calendar aCal = Calendar.getInstance();

            // Moves today's time to 07:00:00 by setting the hour, minute and second fields. The
            // date comes from the current moment, and the millisecond field is left unchanged.
            aCal.set(Calendar.SECOND, 0);
            aCal.set(Calendar.HOUR_OF_DAY, 7);
            aCal.set(Calendar.MINUTE, 0);
            for (int ii = 0; ii < nDays; ii++) {
                ContentValues initialValues = new ContentValues();
                initialValues.clear();
                initialValues.put(res.getString(R.string.tc_todotask_due_ts),   aCal.getTimeInMillis());
                // Only the fourth task (ii == 3, due 07:45) is marked done; the rest are set to 0
                // explicitly.
                if (ii == 3) {
                    initialValues.put(res.getString(R.string.tc_todotask_done), 1);
                } else {
                    initialValues.put(res.getString(R.string.tc_todotask_done), 0);
                }
                // Titles are the resource text followed by -1 to -5, numbered from one rather than
                // from the loop index.
                initialValues.put(res.getString(R.string.tc_todotask_title), res.getString(R.string.text_Task) + "-" + (ii + 1));
                databaseHelper.getWritableDatabase().insertOrThrow(sourceTableToDoTasks, null, initialValues);
                aCal.add(Calendar.MINUTE, 15);
            }
        }

        //------------------------------------------------------------------------------------------
        String sourceTableHistory = (context.getResources().getString(R.string.db_tbl_history));
        bTableOK = true;
        try {
            mCursor = databaseHelper.getWritableDatabase().query(sourceTableHistory, new String[]{"_id"}, where, whereArgs, "", "", "", "1");
        } catch (Exception ex) {
            bTableOK = false;
        }

        if (!bTableOK) {
            // History columns for the group, participants, services, employee and resource are
            // TEXT, and the payment amounts are REAL with 0.0 defaults. No column holds an id into
            // the other tables created here.
            strSQL = "CREATE TABLE " + sourceTableHistory + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.tc_hist_complete_ts) + " DATE DEFAULT -1," +
                    res.getString(R.string.tc_hist_title) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_hist_td_due_ts) +  " DATE DEFAULT -1," +
                    res.getString(R.string.tc_hist_rsv_grp_name) +  " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_hist_rsv_from_ts) +  " DATE DEFAULT -1," +
                    res.getString(R.string.tc_hist_rsv_to_ts) +  " DATE DEFAULT -1," +
                    res.getString(R.string.tc_hist_rsv_dur) +  " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_hist_desc) +  " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_hist_progress) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_hist_closing_comment) +  " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_hist_rsv_participants_text) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_hist_rsv_services_text) + " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_hist_rsv_paymentTotal) + "  REAL DEFAULT 0.0,"+
                    res.getString(R.string.tc_hist_rsv_paymentDiscount) + "  REAL DEFAULT 0.0,"+
                    res.getString(R.string.tc_hist_rsv_paymentAdvance) + "  REAL DEFAULT 0.0,"+
                    res.getString(R.string.tc_hist_rsv_paymentDeposit) + "  REAL DEFAULT 0.0,"+
                    res.getString(R.string.tc_hist_rsv_paymentUnit) + " TEXT DEFAULT '',"+
                    res.getString(R.string.tc_hist_rsv_employee_text) +  " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_hist_rsv_resource_text) +  " TEXT DEFAULT ''," +
                    res.getString(R.string.tc_hist_rsv_adults_cnt) + " INTEGER DEFAULT 0," +
                    res.getString(R.string.tc_hist_rsv_children_cnt) + " INTEGER DEFAULT 0," +
                    res.getString(R.string.tc_hist_rsv_loc_lat) + " REAL DEFAULT -1.0," +
                    res.getString(R.string.tc_hist_rsv_loc_lon) + " REAL DEFAULT -1.0 )";

            // The history table is only created; no rows are inserted into it.
            try {
                databaseHelper.getWritableDatabase().execSQL(strSQL);
            }
            catch (Exception ex) {
                String err = ex.toString();
            }

            ContentValues initialValues = new ContentValues();

            Calendar aCal = Calendar.getInstance();

        }

        String sourceTableReminder = (context.getResources().getString(R.string.tbl_reminder));
        bTableOK = true;
        try {
            mCursor = databaseHelper.getWritableDatabase().query(sourceTableReminder, new String[]{"_id"}, where, whereArgs, "", "", "", "1");
        } catch (Exception ex) {
            bTableOK = false;
        }

        if (!bTableOK) {
            // Reminder rows hold a parent id and a type, both defaulting to -1, and two DATE
            // timestamps defaulting to 0.
            strSQL = "CREATE TABLE " + sourceTableReminder + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.tc_rmd_parent_id) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_rmd_type) +  " INTEGER DEFAULT -1," +
                    res.getString(R.string.tc_rmd_ts) +  " DATE DEFAULT 0,"+
                    res.getString(R.string.tc_rmd_lastfired_ts) + " DATE DEFAULT 0 )";
            // As in the other sections, an exception from CREATE is swallowed and the code below
            // still runs.
            try {
                databaseHelper.getWritableDatabase().execSQL(strSQL);
            } catch (Exception ex) {
            }

            Calendar aCal = Calendar.getInstance();
            aCal.set(Calendar.SECOND, 0);

            // Runs only when the reminder table was created in this call, after the appointment
            // and task sections above have finished. It receives the still-open helper, which is
            // closed below only after this call returns.
            CacheRefresher cacheRefresher = new CacheRefresher();
            cacheRefresher.refreshNotifications(context, databaseHelper);
        }

        // Releases the cursor held from the most recent probe and closes the helper that every
        // section above shared. This is the only close of that helper in initDatabase.
        if (mCursor != null) mCursor.close();
        databaseHelper.close();
        return rv;
    }
}
