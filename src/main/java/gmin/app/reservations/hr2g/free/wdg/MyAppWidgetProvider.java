/*
 * Builds each placed widget's RemoteViews from a list bound to WidgetService, with a click
 * template that opens the launcher activity. Sizes the launcher reports are kept in dp in the
 * package-named shared preferences and read back in pixels, with the dp defaults used until a size
 * is stored. The shown day is a static field that each onUpdate resets to the current time, so it
 * lasts only as long as the process.
 */
package gmin.app.reservations.hr2g.free.wdg;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import gmin.app.reservations.hr2g.free.CsAppStartActivity;
import gmin.app.reservations.hr2g.free.R;

/**
 * Home screen widget: a list (served by {@link WidgetService}) with one row, the time
 * line of today's appointments; a tap opens the app.
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    /** Size of the widget in dp when the launcher did not tell it (appwidget_info min size). */
    private static final int DEFAULT_WIDTH_DP = 250;
    private static final int DEFAULT_HEIGHT_DP = 110;

    private static final String PREF_WIDTH_DP = "wdgWdp";
    private static final String PREF_HEIGHT_DP = "wdgHdp";

    /**
     * -1 means not set; any value not above zero makes getSelectedDay() use the current time.
     */
    private static long selectedDay = -1;

    /** Day shown by the widget (ms); today unless set. */
    public static long getSelectedDay() {
        return selectedDay > 0 ? selectedDay : System.currentTimeMillis();
    }

    public static void setSelectedDay(long dayMillis) {
        selectedDay = dayMillis;
    }

    /** Widget width in px. */
    public static int getWidgetWidth(Context context) {
        return dpToPx(context, prefs(context).getInt(PREF_WIDTH_DP, DEFAULT_WIDTH_DP));
    }

    /** Widget height in px. */
    public static int getWidgetHeight(Context context) {
        return dpToPx(context, prefs(context).getInt(PREF_HEIGHT_DP, DEFAULT_HEIGHT_DP));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every update of the widgets moves the shown day back to now.
        selectedDay = System.currentTimeMillis();
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Width comes from the minimum width and height from the maximum height; a missing option
        // reads as 0 and leaves the stored value unchanged.
        int w = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int h = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        SharedPreferences.Editor editor = prefs(context).edit();
        if (w > 0) editor.putInt(PREF_WIDTH_DP, w);
        if (h > 0) editor.putInt(PREF_HEIGHT_DP, h);
        // commit() writes the sizes synchronously before the list is told to reload with them.
        editor.commit();
        appWidgetManager.notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, R.id.widget_list);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    static RemoteViews buildViews(Context context, int appWidgetId) {
        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Putting the intent's own URI form into its data makes the intent differ per widget id,
        // since extras do not count in intent matching, so each widget gets its own list factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        views.setRemoteAdapter(R.id.widget_list, serviceIntent);

        Intent openApp = new Intent(context, CsAppStartActivity.class);
        openApp.setAction(Intent.ACTION_MAIN);
        openApp.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_MUTABLE lets the fill-in intents of the list rows be merged into this template.
        PendingIntent template = PendingIntent.getActivity(context, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.widget_list, template);
        return views;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 250 dp at density 1.5 gives 375.0 + 0.5 = 375.5, cut to
        // 375; 110 dp at 2.625 gives 288.75 + 0.5 = 289.25, so 289.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
