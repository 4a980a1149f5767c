/*
 * Opens the app's SQLite database, named by R.string.db_name, at schema version 4. Creating the
 * database adds nothing here. The only upgrade step, from 3 to 4, changes no tables in onUpgrade
 * itself: it schedules an exact alarm three seconds later that broadcasts a tagged intent to
 * BootCompleteReceiver.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

public class DatabaseHelper  extends SQLiteOpenHelper
{
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new numbers on
     * the next open.
     */
    private static int databaseVersion = 4;
    private Context appContext;

    public DatabaseHelper(Context context)
    {
        super(context, context.getResources().getString(R.string.db_name), null, databaseVersion);

        String dbName = context.getResources().getString(R.string.db_name);
        // Kept so that onUpgrade, which receives only the database, can schedule the alarm;
        // onUpgrade checks it for null.
        appContext = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    
    }

    private void scheduleUpgradeAlarm(Context cx, int customIndex) {
        int _id = customIndex; // action-index
        AlarmManager amgr = (AlarmManager)cx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(cx, gmin.app.reservations.hr2g.free.rmd.BootCompleteReceiver.class);
        intent.setAction("hr2gf938uk9fd5");
        intent.setData(android.net.Uri.parse("myalarms://" + _id));
        intent.putExtra("tmsg", "DB-UPGRADE-ACTION");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(cx, _id, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        int nm = 3;
        // Fires 3 seconds after now; RTC_WAKEUP with setExactAndAllowWhileIdle lets it run even
        // while the device is idle.
        cal.add(Calendar.SECOND, nm);
        long timeInMillis = cal.getTimeInMillis();
        androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(amgr, AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        // Only the exact step 3 to 4 schedules the alarm; an upgrade such as 2 to 4 does nothing.
        if (oldVersion==3 && newVersion==4) {
            if (appContext !=null) scheduleUpgradeAlarm(appContext, 0);
        }
    }
    
}
