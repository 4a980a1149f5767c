/*
 * Drives the month overview, the date picker, the time picker and the info popup under
 * Robolectric, and checks what each one draws and which result it hands back. Each test builds its
 * activity from an intent with extras, clicks views, then reads the result code and result intent
 * from the activity's shadow. The helpers days and dayButton find the tappable IndexedButton day
 * cells through CalSupport.find, and slot finds a time button by its value inside one list layout.
 * The month and date tests call TestApp.startMain first, and the date picker is opened from the
 * running main screen.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CalSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.core.IndexedButton;

/** S13 month overview, S14 date picker, S15 time picker, S16 info popup. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /** The day buttons of a month grid (the ones that answer a tap). */
    private static List<IndexedButton> days(Activity a) {
        // Buttons without a click listener are dropped, so the list length equals the number of
        // tappable days, which the tests compare with the month's day count.
        List<IndexedButton> out = new ArrayList<>();
        for (IndexedButton b : find(a.getWindow().getDecorView(), IndexedButton.class)) if (b.hasOnClickListeners()) out.add(b);
        return out;
    }

    private static IndexedButton dayButton(Activity a, int dayOfMonth) {
        // tagC holds the day of the month, since the month test passes tagA, tagB and tagC to
        // Calendar.set as year, month and day; throwing here fails the test at the lookup instead
        // of with a null.
        for (IndexedButton b : days(a)) if (b.tagC == dayOfMonth) return b;
        throw new AssertionError("no day " + dayOfMonth);
    }

    @Test
    public void s13_monthOverviewMarksDaysWithAppointmentsAndReturnsTheTappedDay() throws Exception {
        TestApp.startMain();
        Calendar t = day(0);
        Intent in = new Intent(ctx(), MonthViewActivity.class).putExtra("y", t.get(Calendar.YEAR))
                .putExtra("m", t.get(Calendar.MONTH)).putExtra("d", t.get(Calendar.DAY_OF_MONTH));
        MonthViewActivity mv = Robolectric.buildActivity(MonthViewActivity.class, in).setup().get();
        List<IndexedButton> days = days(mv);
        // A 30-day month must yield exactly 30 tappable cells.
        assertEquals(t.getActualMaximum(Calendar.DAY_OF_MONTH), days.size());
        for (IndexedButton b : days) {
            Calendar d = Calendar.getInstance();
            d.set(b.tagA, b.tagB, b.tagC);
            // The text color tells busy days from free ones: one value when countOn finds
            // appointments on the cell's date, the other when it finds none.
            assertEquals(countOn(d) > 0 ? 0xFFFFFF00 : 0xFFCCCCCC, b.getCurrentTextColor());
        }
        // Tapping today's cell must finish the activity with RESULT_OK and echo today's date, with
        // the time string fixed at 12:00.
        dayButton(mv, t.get(Calendar.DAY_OF_MONTH)).performClick();
        assertTrue(mv.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mv).getResultCode());
        Intent res = shadowOf(mv).getResultIntent();
        assertEquals(t.get(Calendar.YEAR), res.getIntExtra("to_year", -1));
        assertEquals(t.get(Calendar.MONTH), res.getIntExtra("to_month", -1));
        assertEquals(t.get(Calendar.DAY_OF_MONTH), res.getIntExtra("to_day", -1));
        assertEquals("12:00", res.getStringExtra("to_time"));
    }

    @Test
    public void rule_monthOverviewOpensAtJanuaryAndArrowsChangeTheMonth() throws Exception {
        TestApp.startMain();
        // The extras y, m and d choose the month that is shown, here a January.
        Intent in = new Intent(ctx(), MonthViewActivity.class).putExtra("y", 2027).putExtra("m", Calendar.JANUARY).putExtra("d", 15);
        MonthViewActivity mv = Robolectric.buildActivity(MonthViewActivity.class, in).setup().get();
        assertEquals(31, days(mv).size());
        assertEquals(Calendar.JANUARY, days(mv).get(0).tagB);
        mv.findViewById(R.id.date_arr_right).performClick();
        // After one right-arrow tap the cells must belong to February, which has 28 days here.
        assertEquals(28, days(mv).size());
        assertEquals(Calendar.FEBRUARY, days(mv).get(0).tagB);
        mv.findViewById(R.id.cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mv).getResultCode());
        assertTrue(mv.isFinishing());
    }

    @Test
    public void s14_datePickerFromTheMainScreen_monthArrowsAndToday() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        main.findViewById(R.id.date_buttonH).performClick();
        DatePickerAct dp = TestApp.startNext(main, DatePickerAct.class).get();
        Calendar t = day(0);
        assertEquals(t.get(Calendar.MONTH), days(dp).get(0).tagB);
        dp.findViewById(R.id.date_arr_right).performClick();
        // The next month is counted from the first of this month, so getActualMaximum reads that
        // month's own length.
        Calendar next = day(0);
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        assertEquals(next.get(Calendar.MONTH), days(dp).get(0).tagB);
        assertEquals(next.getActualMaximum(Calendar.DAY_OF_MONTH), days(dp).size());

        dp.findViewById(R.id.go_today_btn).performClick();
        assertTrue(dp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dp).getResultCode());
        Intent res = shadowOf(dp).getResultIntent();
        // svi echoes the id of the main screen button that opened the picker, and fd and fm echo
        // the main activity's current day and month fields.
        assertEquals(R.id.date_buttonH, res.getIntExtra("svi", -1));
        assertEquals(t.get(Calendar.DAY_OF_MONTH), res.getIntExtra("to_day", -1));
        assertEquals(t.get(Calendar.MONTH), res.getIntExtra("to_month", -1));
        assertEquals(t.get(Calendar.YEAR), res.getIntExtra("to_year", -1));
        assertEquals(main.day, res.getIntExtra("fd", -1));
        assertEquals(main.month, res.getIntExtra("fm", -1));
    }

    private static TimePickerDlgAct.TimeSlotButton slot(Activity a, int list, int value) {
        for (TimePickerDlgAct.TimeSlotButton b : find(a.findViewById(list), TimePickerDlgAct.TimeSlotButton.class))
            if (b.getValue() == value) return b;
        throw new AssertionError("no slot " + value);
    }

    /** The intent AddAppointmentActivity sends for its time button. */
    private static Intent timeIntent(boolean withSvi) {
        // h and m hold the starting time, which the picker echoes back as fh and fm next to the
        // picked h and m.
        Intent in = new Intent(ctx(), TimePickerDlgAct.class).putExtra("h", 10).putExtra("m", 15).putExtra("mg", 5).putExtra("tt", "");
        return withSvi ? in.putExtra("svi", R.id.time_btn) : in;
    }

    @Test
    public void s15_timePickerReturnsThePickedTime_cancelAndMissingSlotIdReturnNothing() throws Exception {
        TimePickerDlgAct tp = Robolectric.buildActivity(TimePickerDlgAct.class, timeIntent(true)).setup().get();
        // 24 hour slots plus two other children in the hour list, and 12 minute slots plus two in
        // the minute list.
        assertEquals(24 + 2, ((android.view.ViewGroup) tp.findViewById(R.id.hr_ll)).getChildCount());
        assertEquals(12 + 2, ((android.view.ViewGroup) tp.findViewById(R.id.mins_ll)).getChildCount());
        slot(tp, R.id.hr_ll, 14).performClick();
        slot(tp, R.id.mins_ll, 30).performClick();
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 14);
        at.set(Calendar.MINUTE, 30);
        // The header must match formatTime for 14:30, so the test follows the app's own time
        // format rather than a fixed string.
        assertEquals(TimePickerDlgAct.formatTime(tp, at), ((TextView) tp.findViewById(R.id.hdr_time_tv)).getText().toString());
        tp.findViewById(R.id.dlg_ok_btn).performClick();
        assertTrue(tp.isFinishing());
        Intent res = shadowOf(tp).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(tp).getResultCode());
        assertEquals(R.id.time_btn, res.getIntExtra("svi", -1));
        assertEquals(14, res.getIntExtra("h", -1));
        assertEquals(30, res.getIntExtra("m", -1));
        assertEquals(10, res.getIntExtra("fh", -1));
        assertEquals(15, res.getIntExtra("fm", -1));

        TimePickerDlgAct cancel = Robolectric.buildActivity(TimePickerDlgAct.class, timeIntent(true)).setup().get();
        cancel.findViewById(R.id.dlg_cancel_btn).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());

        TimePickerDlgAct noSvi = Robolectric.buildActivity(TimePickerDlgAct.class, timeIntent(false)).setup().get();
        noSvi.findViewById(R.id.dlg_ok_btn).performClick();
        // Without an svi extra, OK leaves the dialog open and returns nothing.
        assertFalse(noSvi.isFinishing());
    }

    @Test
    public void s16_infoPopupShowsRenewalTextAndCloses() {
        InfoDialogAct info = Robolectric.buildActivity(InfoDialogAct.class, new Intent(ctx(), InfoDialogAct.class)).setup().get();
        // The popup shows the renewal text, and its cancel button closes it with RESULT_CANCELED.
        assertEquals(s(R.string.text_PurchaseRenewalRquiredEx), ((TextView) info.findViewById(R.id.msg_tv)).getText().toString());
        info.findViewById(R.id.dlg_cancel_btn).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());
    }
}
