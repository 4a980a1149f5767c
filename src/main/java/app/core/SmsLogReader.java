/*
 * Builds a text view of the SMS log file kept in the configured backup directory: a header naming
 * the file, then each file line with tabs expanded to six spaces. It returns an empty string when
 * the config or the backup path is missing. Any exception while opening or reading is ignored, so
 * the caller gets the header plus whatever lines were read before it.
 */
package app.core;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.hr2g.free.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class SmsLogReader {

    public static String readSmsLog(Activity appCtx, ConfigDatabase  cfgdb, DatabaseHelper db)
    {
        ContentValues cfg = ConfigDatabase.loadConfig(appCtx);

        if (cfg== null)
        {
            return "";
        }

        String bcp = cfg.getAsString(appCtx.getResources().getString(R.string.app_cfg_param_bcp_path));

        if (bcp == null)
        {
            return "";
        }

        String ret = "";
        ret = appCtx.getResources().getString(R.string.text_File) + ":  "
                + bcp.replace("\\mnt","" )
                +"/"+appCtx.getResources().getString(R.string.text_smsLogFileName) + "\n\n";


        FileInputStream fis;
        try
        {
            fis = new FileInputStream(bcp +"/"+appCtx.getResources().getString(R.string.text_smsLogFileName));

            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            String strLine = "";
            while ((strLine = br.readLine()) != null)   {
                // Each tab becomes six spaces, so "a\tb" is shown as "a      b".
                strLine = strLine.replace("\t","      ");

                ret = ret + strLine +"\n";
            }
            br.close();
            fis.close();

        } catch (Exception e) {
        }



        return ret;
    }
}
