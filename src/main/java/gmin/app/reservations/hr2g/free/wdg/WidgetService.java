package gmin.app.reservations.hr2g.free.wdg;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import gmin.app.reservations.hr2g.free.R;

import app.widget.AppointmentListFactory;

/**
 * Serves the rows of the home screen widget list (the day's time line of appointments).
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AppointmentListFactory(getApplicationContext(), intent);
    }

    /** Redraws every placed widget (after appointments changed). */
    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
        if (ids != null && ids.length > 0) {
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        }
    }
}
