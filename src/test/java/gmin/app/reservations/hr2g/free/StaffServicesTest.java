/*
 * Exercises staff groups and services through their real screens built by Robolectric, using the
 * CustNav helpers (click, type, row, column, s, openCustomers, option, groupButtons) for clicks,
 * typing and database reads. A screen started for a result is built from the recorded intent, and
 * where the launching screen must react, its result is fed back with receiveResult, so each step
 * checks both the database and the screen that started it. servantOrder reads the group order from
 * the DAO and is the reference for every order assertion.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CustNav.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.core.DatabaseHelper;
import app.core.PendingRow;
import app.core.ServantDao;

/** C5 staff (groups): rename, note, order; C6 services: add, edit, delete; C7 message templates. */
@RunWith(RobolectricTestRunner.class)
public class StaffServicesTest {

    /**
     * Group ids in the order ServantDao.loadServants returns them, which the position button's
     * 1-based number follows; the helper opens and closes its own DatabaseHelper.
     */
    private static List<Long> servantOrder(Activity a) {
        DatabaseHelper db = new DatabaseHelper(a);
        List<Long> ids = new ArrayList<Long>();
        for (PendingRow r : ServantDao.loadServants(a, db)) ids.add(r.getId());
        db.close();
        return ids;
    }

    private static DragEvent drag(int action, View source) {
        // The clip carries the dragged view's tag as text, so the tag must be a CharSequence or
        // the cast fails.
        ClipData data = ClipData.newPlainText("", (CharSequence) source.getTag());
        return DragEventBuilder.newBuilder().setAction(action).setClipData(data)
                .setClipDescription(data.getDescription()).build();
    }

    @Test
    public void staffRenamedAndReordered() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        CustomersActivity list = openCustomers(main);
        click(list.findViewById(R.id.add_new_btn));
        ShadowActivity.IntentForResult toForm = shadowOf(list).getNextStartedActivityForResult();
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, toForm.intent).setup().get();

        click(form.findViewById(R.id.edit_cu_group_btn));
        ShadowActivity.IntentForResult toGroup = shadowOf(form).getNextStartedActivityForResult();
        // The group editor is launched with servant_id; its position button shows the 1-based
        // place, so index 0 shows "1".
        long group = toGroup.intent.getLongExtra("servant_id", -1);
        List<Long> order = servantOrder(form);
        UpdateServantActivity edit = Robolectric.buildActivity(UpdateServantActivity.class, toGroup.intent).setup().get();
        assertEquals("" + (order.indexOf(group) + 1), ((Button) edit.findViewById(R.id.dialog_position_btn)).getText().toString());
        type(edit, R.id.cu_group_name, "Room A");
        type(edit, R.id.note, "ground floor");

        // order: drag the first group onto the third, then OK
        click(edit.findViewById(R.id.sort_groups_btn));
        Intent toSort = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(group, toSort.getLongExtra("id", -1));
        SetGrpListPositionAct sort = Robolectric.buildActivity(SetGrpListPositionAct.class, toSort).setup().get();
        ViewGroup items = sort.findViewById(R.id.items_list_ll);
        View first = ((ViewGroup) items.getChildAt(0)).getChildAt(0), third = ((ViewGroup) items.getChildAt(2)).getChildAt(0);
        // Drag events are sent by hand: DRAG_STARTED to every item, ENTERED on the source and then
        // the target, and DROP on the third item.
        first.performLongClick();
        for (int i = 0; i < items.getChildCount(); i++)
            ((ViewGroup) items.getChildAt(i)).getChildAt(0).dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, first));
        first.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED, first));
        third.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED, first));
        third.dispatchDragEvent(drag(DragEvent.ACTION_DROP, first));
        TestApp.idle();
        // After the drop, the first button's label sits in the third slot.
        assertEquals(((Button) first).getText(), ((Button) ((ViewGroup) items.getChildAt(2)).getChildAt(0)).getText());
        click(sort.findViewById(R.id.ok_btn));
        assertTrue(sort.isFinishing());
        List<Long> expected = new ArrayList<Long>(order);
        // Moving index 0 to index 2: for [a,b,c,d], remove gives [b,c,d] and the insert gives
        // [b,c,a,d].
        expected.add(2, expected.remove(0));
        assertEquals(expected, servantOrder(form));
        // "reset" puts back the order of the first start
        SetGrpListPositionAct reset = Robolectric.buildActivity(SetGrpListPositionAct.class, toSort).setup().get();
        click(reset.findViewById(R.id.reset_btn));
        click(reset.findViewById(R.id.ok_btn));
        assertEquals(order, servantOrder(form));

        // rename saved; the customer form shows the new name
        click(edit.findViewById(R.id.ok_btn));
        // OK on the group editor saves the name and note, and its result carries servant_db_id.
        ContentValues servant = row(R.string.db_tbl_servant, group);
        assertEquals("Room A", servant.getAsString(s(R.string.tc_servant_name)));
        assertEquals("ground floor", servant.getAsString(s(R.string.tc_servant_note)));
        assertEquals(group, shadowOf(edit).getResultIntent().getLongExtra("servant_db_id", -1));
        shadowOf(form).receiveResult(toGroup.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Fed that result, the customer form labels its group button with the surname followed
        // directly by the name, with no separator.
        assertEquals(servant.getAsString(s(R.string.tc_servant_surname)) + "Room A",
                ((Button) form.findViewById(R.id.customer_group_sel_btn)).getText().toString());
    }

    @Test
    public void defaultGroupForNewCustomers() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        option(main, R.id.app_opt_settings);
        AppConfigActivity settings = TestApp.startNext(main, AppConfigActivity.class).get();
        click(settings.findViewById(R.id.group_select_btn));
        // The fifth group (index 4) chosen in settings becomes the only row flagged default once
        // OK is clicked.
        click(groupButtons().getChildAt(4));
        click(settings.findViewById(R.id.ok_btn));
        long group = servantOrder(main).get(4);
        assertEquals("1", row(R.string.db_tbl_servant, group).getAsString(s(R.string.tc_servant_is_default)));
        assertEquals(1, column(R.string.db_tbl_servant, R.string.tc_id, s(R.string.tc_servant_is_default) + "=1").size());

        // a new customer starts in the default group
        CustomersActivity list = openCustomers(main);
        click(list.findViewById(R.id.add_new_btn));
        CreateUserActivity form = TestApp.startNext(list, CreateUserActivity.class).get();
        ContentValues servant = row(R.string.db_tbl_servant, group);
        // The new-customer form preselects the default group, labelled surname plus name.
        assertEquals(servant.getAsString(s(R.string.tc_servant_surname)) + servant.getAsString(s(R.string.tc_servant_name)),
                ((Button) form.findViewById(R.id.customer_group_sel_btn)).getText().toString());
        type(form, R.id.name, "Newcomer");
        click(form.findViewById(R.id.ok_btn));
        long id = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
        // The saved customer's group id column holds that default group's id.
        assertEquals("" + group, row(R.string.db_tbl_user, id).getAsString(s(R.string.tc_user_group_id)));
    }

    @Test
    public void serviceAddedEditedDeleted() throws Exception {
        // appointment form -> services picker: add, then a long press on the row to edit and to delete
        CsAppMl21Activity main = TestApp.startMain().get();
        click(main.findViewById(R.id.main_add_round_btn));
        AddAppointmentActivity form = TestApp.startNext(main, AddAppointmentActivity.class).get();
        click(form.findViewById(R.id.add_srvc_iv));
        ServiceSelectAct sel = TestApp.startNext(form, ServiceSelectAct.class).get();
        LinearLayout rows = sel.findViewById(R.id.srvc_rows_ll);
        int before = rows.getChildCount();
        // The first row's service name is its label up to the first newline; this pick stays at
        // quantity 1 through every later change.
        String picked = ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString().split("\n")[0];
        // Picks one of the first service, so its quantity label reads " 1 " afterwards.
        AppointmentJobsTest.plus(rows.getChildAt(0), 1);

        click(sel.findViewById(R.id.add_new_btn));
        Intent started = shadowOf(sel).peekNextStartedActivity();
        // The editor opens with id -1 for a new service, and then its delete button is hidden.
        assertEquals(-1L, started.getLongExtra("id", 0));
        ServiceEditAct add = TestApp.startNext(sel, ServiceEditAct.class).get();
        assertEquals(View.GONE, add.findViewById(R.id.delete_btn).getVisibility());
        type(add, R.id.item_name, "Beard trim");
        type(add, R.id.item_descr, "wash and cut");
        // A comma decimal "12,5" is stored as 12.5.
        type(add, R.id.price_et, "12,5");
        click(add.findViewById(R.id.ok_btn));
        // OK is refused until a duration is set, so the screen stays open.
        assertFalse("no duration yet: not saved", add.isFinishing());
        click(add.findViewById(R.id.duration_btn));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_rsvDur_45min));
        assertEquals(s(R.string.text_rsvDur_45min), ((Button) add.findViewById(R.id.duration_btn)).getText().toString());
        click(add.findViewById(R.id.ok_btn));
        assertTrue(add.isFinishing());
        // Number of services after the add, used by the delete check at the end.
        int count = column(R.string.db_tbl_service, R.string.tc_id, null).size();
        long id = Long.parseLong(column(R.string.db_tbl_service, R.string.tc_id,
                s(R.string.tc_srvc_name) + " = ?", "Beard trim").get(0));
        ContentValues row = row(R.string.db_tbl_service, id);
        assertEquals("wash and cut", row.getAsString(s(R.string.tc_srvc_note)));
        assertEquals("45", row.getAsString(s(R.string.tc_srvc_def_dur_mins)));
        assertEquals(12.5, row.getAsDouble(s(R.string.tc_srvc_price)), 0.001);
        assertEquals("1", row.getAsString(s(R.string.tc_srvc_enabled)));
        // Feeding the result back makes the picker rebuild its rows: there is one more row, and
        // the earlier pick is kept.
        shadowOf(sel).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(before + 1, rows.getChildCount());
        assertEquals("the quantity picked stays", " 1 ", quantity(serviceRow(rows, picked)));

        AppointmentJobsTest.plus(serviceRow(rows, "Beard trim"), 1);
        assertTrue(serviceRow(rows, "Beard trim").performLongClick());
        started = shadowOf(sel).peekNextStartedActivity();
        ServiceEditAct edit = TestApp.startNext(sel, ServiceEditAct.class).get();
        assertEquals(id, started.getLongExtra("id", -1));
        assertEquals("Beard trim", ((EditText) edit.findViewById(R.id.item_name)).getText().toString());
        // The price is shown with two decimals; replacing the comma lets the check pass under
        // either decimal separator.
        assertEquals("12.50", ((EditText) edit.findViewById(R.id.price_et)).getText().toString().replace(',', '.'));
        type(edit, R.id.item_name, "Beard trim long");
        // An unparseable price "x" is saved as 0, and unticking enabled stores "0", while the
        // duration set earlier stays 45.
        type(edit, R.id.price_et, "x");
        click(edit.findViewById(R.id.isEnabled_cb));
        click(edit.findViewById(R.id.ok_btn));
        row = row(R.string.db_tbl_service, id);
        assertEquals("Beard trim long", row.getAsString(s(R.string.tc_srvc_name)));
        assertEquals("45", row.getAsString(s(R.string.tc_srvc_def_dur_mins)));
        assertEquals("an unreadable price is 0", 0, row.getAsDouble(s(R.string.tc_srvc_price)), 0.001);
        assertEquals("0", row.getAsString(s(R.string.tc_srvc_enabled)));
        shadowOf(sel).receiveResult(started, Activity.RESULT_OK, null);
        // disabled, but picked: still shown, under its new name
        assertEquals(" 1 ", quantity(serviceRow(rows, "Beard trim long")));

        // The third editing session deletes: the enabled box shows the stored 0, and delete needs
        // a confirming OK.
        serviceRow(rows, "Beard trim long").performLongClick();
        started = shadowOf(sel).peekNextStartedActivity();
        ServiceEditAct del = TestApp.startNext(sel, ServiceEditAct.class).get();
        assertFalse(((CheckBox) del.findViewById(R.id.isEnabled_cb)).isChecked());
        click(del.findViewById(R.id.delete_btn));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        assertTrue(del.isFinishing());
        // The row is gone, and the table has one service fewer than it had after the add.
        assertNull(row(R.string.db_tbl_service, id));
        assertEquals(count - 1, column(R.string.db_tbl_service, R.string.tc_id, null).size());
        shadowOf(sel).receiveResult(started, Activity.RESULT_OK, null);
        // The picker is back to its starting row count, with the first pick still at quantity 1.
        assertEquals(before, rows.getChildCount());
        assertEquals(" 1 ", quantity(serviceRow(rows, picked)));
    }

    /** The picker's row whose label starts with the service's name. */
    private static View serviceRow(LinearLayout rows, String name) {
        // Matches the name plus a newline, so "Beard trim" does not match a row labelled "Beard
        // trim long".
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) rows.getChildAt(i);
            if (((TextView) r.getChildAt(0)).getText().toString().startsWith(name + "\n")) return r;
        }
        throw new AssertionError("no row for " + name);
    }

    private static String quantity(View row) {
        // The quantity label is the row's third child, its text padded with spaces, as in " 1 ".
        return ((TextView) ((ViewGroup) row).getChildAt(2)).getText().toString();
    }
}
