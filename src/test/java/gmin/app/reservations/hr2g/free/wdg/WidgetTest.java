/*
 * Checks the home screen widget end to end under Robolectric. It starts the main calendar,
 * registers a widget instance with the shadow AppWidgetManager, then drives WidgetService's row
 * factory directly. The single row is a bitmap whose height comes from the configured time slot
 * size and the appointment button height, and whose width equals the provider's widget width.
 * Deleting every appointment and calling onDataSetChanged on the same factory then checks the
 * empty-day height.
 */
package gmin.app.reservations.hr2g.free.wdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TestApp;

/** H7 the home screen widget: one list row, the time line of today's appointments. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void h7_widgetListShowsTodaysAppointments() throws Exception {
        org.robolectric.android.controller.ActivityController<CsAppMl21Activity> main = TestApp.startMain();
        Context c = main.get().getApplicationContext();
        // createWidget inflates R.layout.app_widget through MyAppWidgetProvider and returns the
        // new widget id, which the service intent below carries as EXTRA_APPWIDGET_ID.
        int id = shadowOf(AppWidgetManager.getInstance(c)).createWidget(MyAppWidgetProvider.class, R.layout.app_widget);
        assertNotNull(shadowOf(AppWidgetManager.getInstance(c)).getViewFor(id).findViewById(R.id.widget_list));
        main.pause();                                               // the calendar refreshes the widget when left

        Intent intent = new Intent(c, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setupService creates the service and onGetViewFactory hands out its factory; onCreate is
        // called, as a launcher would, before any row is asked for.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(intent);
        rows.onCreate();
        assertEquals(1, rows.getCount());
        RemoteViews rv = rows.getViewAt(0);
        // apply inflates the RemoteViews with a throwaway FrameLayout as parent, giving real views
        // whose ImageView drawable holds the drawn bitmap.
        ImageView img = rv.apply(c, new FrameLayout(c)).findViewById(R.id.widget_row_image);
        Bitmap bmp = ((BitmapDrawable) img.getDrawable()).getBitmap();

        // sample data today: 10:15 .. 12:30 in rows of the time slot size
        int slot = Integer.parseInt(app.core.ConfigDatabase.getConfigValue(c, c.getString(R.string.app_cfg_param_time_slot_size)));
        int line = c.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        // The sample span is 10:15 to 12:30, 135 minutes; integer division by the slot gives whole
        // rows, plus half a line. With a slot of 15 and a line of 40 px: 9 * 40 + 20 = 380 px; a
        // slot of 30 gives 4 rows, since 135 / 30 truncates.
        assertEquals((12 * 60 + 30 - (10 * 60 + 15)) / slot * line + line / 2, bmp.getHeight());
        assertEquals(MyAppWidgetProvider.getWidgetWidth(c), bmp.getWidth());

        // an empty day: the time line from the working hours' start, without appointments
        new app.core.DatabaseHelper(c).getWritableDatabase().delete(c.getString(R.string.db_tbl_appointment), null, null);
        // Reloads the rows from the emptied appointment table on the same factory.
        rows.onDataSetChanged();
        bmp = ((BitmapDrawable) ((ImageView) rows.getViewAt(0).apply(c, new FrameLayout(c))
                .findViewById(R.id.widget_row_image)).getDrawable()).getBitmap();
        // The expected height is the widget height less one and a half lines, truncated to int:
        // with a line of 40 px, 60 px are taken off.
        assertEquals(MyAppWidgetProvider.getWidgetHeight(c) - (int) (line * 1.5), bmp.getHeight());
    }
}
