/*
 * Turns configuration rows into tagged text records and back. exportConfig reads the config table,
 * keeps only rows whose parameter name is in a fixed whitelist, and emits one string per kept row.
 * Each string holds the Base64-encoded name and value inside numbered tags "0" and "1".
 * importConfig reverses one such record: it collects the decoded "0" and "1" parts into a
 * ContentValues and hands it to updateConfig, which updates the row with that parameter name.
 * Import only updates existing rows, so a name with no matching row changes nothing.
 */
package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

public class ConfigStore {
    /**
     * Returns one string per whitelisted row, in cursor order, or an empty list when the cursor is
     * null or has no rows.
     */
    public static ArrayList<String> exportConfig(Activity activity, DatabaseHelper database) {
        ArrayList<String> xmlExport  = new ArrayList<String>();

        String configTbl = activity.getResources().getString(R.string.db_tbl_config);
        String configTagStr = activity.getResources().getString(R.string.a0f);

        String selection = null;
        String[] selectionArgs = null;
        String[] columns = new String[] {"*"};
        String orderBy = null;
        String groupBy = null;
        String having = null;
        String limit = null;
        // All columns are read with no filter or ordering, so record order is whatever the
        // database returns.
        Cursor c = database.getWritableDatabase().query(configTbl, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        String ltStr = activity.getResources().getString(R.string.lt);
        String ntltStr = activity.getResources().getString(R.string.nlt);

        String gtStr = activity.getResources().getString(R.string.gt);

        String dataIndexStr= activity.getResources().getString(R.string.dr);
        String enddataIndexStr= activity.getResources().getString(R.string.ndr);

        // k numbers the exported records from 0 and counts only rows that pass the whitelist, so
        // skipped rows leave no gaps in the numbering.
        int k = 0;
        // The opening config tag goes into dataStr only once here; since dataStr is reset to ""
        // after each add, it appears only at the front of the first exported record.
        String dataStr = activity.getResources().getString(R.string.ltt) + configTagStr + activity.getResources().getString(R.string.nltt);

        // Whitelist of parameter names allowed into the export; a row with any other name is
        // skipped entirely.
        String prmNames[] = new String[] {
                  activity.getResources().getString(R.string.app_cfg_param_time_slot_size)
                , activity.getResources().getString(R.string.app_cfg_param_show_from_hour)
                , activity.getResources().getString(R.string.app_cfg_param_show_to_hour)
                , activity.getResources().getString(R.string.app_cfg_param_sms_sign)
                , activity.getResources().getString(R.string.appCfg_msgSimpleTemplate)
                , activity.getResources().getString(R.string.appCfg_msgExtTemplate)
                , activity.getResources().getString(R.string.appCfg_msgRmdTemplate)

                , activity.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate)
                , activity.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate)

                , activity.getResources().getString(R.string.appCfg_autoSmsOnRsvCreated)
                , activity.getResources().getString(R.string.appCfg_autoSmsOnRsvCancelled)

                , activity.getResources().getString(R.string.appCfg_defaultRsvDur)
                , activity.getResources().getString(R.string.appCfg_defaultRsvRmd)
                , activity.getResources().getString(R.string.appCfg_defaultRsvSmsRmd)
                , activity.getResources().getString(R.string.appCfg_paymentUnits)

                , activity.getResources().getString(R.string.appCfg_webCal_coName)
                , activity.getResources().getString(R.string.appCfg_webCal_coDescr)
                , activity.getResources().getString(R.string.appCfg_webCal_coTel)
                , activity.getResources().getString(R.string.appCfg_webCal_coEma)
                , activity.getResources().getString(R.string.appCfg_webCal_coLocLat)
                , activity.getResources().getString(R.string.appCfg_webCal_coLocLng)
                , activity.getResources().getString(R.string.appCfg_webCal_subDir)
                , activity.getResources().getString(R.string.appCfg_webCal_pass)
                , activity.getResources().getString(R.string.appCfg_webCal_orderNo)

                , activity.getResources().getString(R.string.app_cfg_param_calendar_layout_type)
                , activity.getResources().getString(R.string.app_cfg_param_view_days)
                , activity.getResources().getString(R.string.app_cfg_param_show_days)
                , activity.getResources().getString(R.string.app_cfg_param_keep_days)
                , activity.getResources().getString(R.string.app_cfg_param_use_as_label)
                , activity.getResources().getString(R.string.app_cfg_param_useGsm)
                , activity.getResources().getString(R.string.appCfg_alertPeriodMs)
        };
        if (c != null)
        {
            if (c.moveToFirst()) {
                do {
                    boolean foundInParamNames = false;
                    for (String prmNn : prmNames) {
                        // Linear search of the whitelist for each row, comparing the row's
                        // parameter-name column.
                        if (c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_cfg_param_name))).equals(prmNn)) {
                            foundInParamNames = true;
                            break;
                        }
                    }
                    // Inside a do-while, continue jumps to the while condition, so moveToNext
                    // still runs and the skipped row does not advance k.
                    if (foundInParamNames == false)
                        continue;

                    dataStr += dataIndexStr + k + gtStr;

                    // Example: a row with name N and value V, exported as record 2, becomes the dr
                    // string, then 2, then the gt string, followed by tag 0 wrapping Base64(N) and
                    // tag 1 wrapping Base64(V); the "" + prefix turns a null column into the text
                    // "null" before encoding.
                    dataStr += ltStr + "0" + gtStr + DatabaseBackup.encodeBase64("" + c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_cfg_param_name)))) + ntltStr + "0" + gtStr;
                    dataStr += ltStr + "1" + gtStr + DatabaseBackup.encodeBase64("" + c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_cfg_param_value)))) + ntltStr + "1" + gtStr;

                    // Adding at size() is a plain append; enddataIndexStr closes the record.
                    xmlExport.add(xmlExport.size(), dataStr + enddataIndexStr);
                    dataStr = "";

                    k++;
                } while (c.moveToNext());
            }
        }
        if (c != null){c.close();}

        return xmlExport;
    }

    /**
     * cv must carry the parameter-name column, whose value becomes the WHERE argument; every key
     * in cv, the name included, is written to the matching rows. Returns true whatever the number
     * of rows matched.
     */
    public static boolean updateConfig(ContentValues cv, Activity activity, DatabaseHelper database) {
        String tbl = activity.getResources().getString(R.string.db_tbl_config);

        String updateWhere = activity.getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        // The "" + prefix makes a missing name the literal string "null" rather than a null bind
        // argument.
        String[] param = new String[] {"" + cv.getAsString(activity.getResources().getString(R.string.tc_cfg_param_name))};

        database.getWritableDatabase().update(tbl, cv, updateWhere, param);

        return true;
    }

    /**
     * tmp holds the lines of one exported record; lines not opening with tag 0 or tag 1 are
     * ignored. A later line with the same tag overwrites the earlier one in cv, so if several
     * records are passed together, only the last name and value survive.
     */
    public static void importConfig(Activity activity, DatabaseHelper database, String[] tmp) {
        ContentValues cv = new ContentValues();
        String colName;

        String ltStr = activity.getResources().getString(R.string.lt);
        String gtStr = activity.getResources().getString(R.string.gt);

        try {
            for (String s: tmp) {
                if (s.startsWith(ltStr + "0" + gtStr)) {
                    colName = activity.getResources().getString(R.string.tc_cfg_param_name);
                    // Everything after the first '>' character is kept as the payload for
                    // decodeBase64.
                    s = s.substring(s.indexOf(">") + 1, s.length());
                }else
                if (s.startsWith(ltStr + "1" + gtStr)) {
                    colName = activity.getResources().getString(R.string.tc_cfg_param_value);
                    s = s.substring(s.indexOf(">") + 1, s.length());
                }else {
                    continue;
                }

                s = DatabaseBackup.decodeBase64(s);
                cv.put(colName, s);
            }
        } catch (Exception ex) {cv = null;}

        if(cv != null){
            updateConfig(cv, activity, database);
        }
    }


}
