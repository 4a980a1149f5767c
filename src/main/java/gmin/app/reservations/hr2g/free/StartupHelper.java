package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;

import app.core.DatabaseHelper;
import app.reminder.CacheRefresher;

/**
 * Work done when the main calendar opens: the reminder list is rebuilt and the reminder alarms are
 * set again (alarms do not survive an update or a force stop of the app).
 */
public class StartupHelper {

    public static void prepare(Activity activity) {
        Context context = activity.getApplicationContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        new CacheRefresher().refreshNotifications(context, dbHelper);
        dbHelper.close();
    }
}
