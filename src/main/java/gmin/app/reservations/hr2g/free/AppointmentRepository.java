/*
 * Static helpers that read and write appointment rows in an SQLite table through DatabaseHelper,
 * with most table and column names looked up from string resources of the passed Context.
 * Appointment dates are kept as separate year, zero-based month, day, hour and minute columns;
 * several queries rebuild them into a sortable date text inside SQL, and reminder times are
 * derived from per-row mode numbers. Person and service lists are comma-separated strings parsed
 * by parseIdList and parseServiceItems, which buildServicesSummary, fillFooter and the contact
 * lookups use to join customer and service records. fillFooter and clearFooter fill and hide a
 * footer panel in the calling Activity, and exportAppointments and restoreAppointment write and
 * read the same numbered field order for backups. Methods that change the table may also call
 * AutoSmsSender, CacheRefresher or WebCalUpdateHelper in a fixed order around the change.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.BackupRestorer;
import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.PendingRow;
import app.core.ReminderHelper;
import app.core.RtcTimer;
import app.core.ServantDao;
import app.core.ServiceStore;
import app.core.WebCalUpdateHelper;
import app.reminder.AutoSmsSender;
import app.reminder.CacheRefresher;

import gmin.app.reservations.hr2g.free.map.MapMainOSMAct;

import messaging.SmsPayload;
import items.ServiceItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Silences the lint check on Cursor.getColumnIndex, which returns -1 for a column that is not in
 * the result. Every typed getter in this class relies on the named column being present in its
 * query's projection; a missing one would make the getter fail at run time instead of at build
 * time.
 */
@SuppressLint("Range")
public class AppointmentRepository {
    /**
     * Turns a comma-separated id string into a list of Longs. Null or blank input yields an empty
     * list, entries equal to -1 are dropped, and entries that do not parse are skipped silently.
     * Only the whole string is trimmed, so "3, 5" loses the " 5" entry because Long.parseLong does
     * not accept the space. For "3,5,-1,x" the result is [3, 5]; duplicates are kept in their
     * order.
     */
    public static ArrayList<Long> parseIdList(String idsString) {
        ArrayList<Long> users = new ArrayList<>();
        users.clear();
        if (idsString != null) {
            if (idsString.trim().length() > 0) {
                String[] customers = idsString.trim().split(",");
                for (String id : customers) {
                    try {
                        if (Long.parseLong(id) != -1) {
                            users.add(Long.parseLong(id));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return users;
    }

    /**
     * Builds a display text and a total price for a packed service string. Each item is looked up
     * through ServiceStore, and unknown ids are skipped. Names go one per line, then, if anything
     * matched, one more line holds the summed default durations and the total price followed by
     * the first token of the configured payment unit. The result has the keys "txt" and "tot".
     */
    public static ContentValues buildServicesSummary(String servicesTxt, Context parent, DatabaseHelper dbh) {
        String srvNames = "";
        ContentValues servicesValues = new ContentValues();
        // Defaults are set first, so a caller always finds both keys even when no service matches;
        // they stay "" and 0.0 in that case.
        servicesValues.put("txt", "");
        servicesValues.put("tot", 0.0d);
        ArrayList<ServiceItem> srvcs = parseServiceItems(servicesTxt);
        int totalDur = 0;
        double totalCost = 0.0d;
        boolean foundSrvc = false;
        int k = 0;
        while (k < srvcs.size()) {
            // The lookup is by service id only, so the same id listed twice is counted twice in
            // both totals.
            ContentValues serviceValues = ServiceStore.getServiceValues(srvcs.get(k).getServiceId(), parent, dbh);
            // A null result and an empty result both mean the id is not a known service; k still
            // advances in every branch, so the loop cannot stall on a bad id.
            if (serviceValues == null) {
                k++;
            } else if (serviceValues.size() == 0) {
                k++;
            } else {
                if (!srvNames.isEmpty()) {
                    srvNames += "\n";
                }
                srvNames += serviceValues.getAsString(parent.getResources().getString(R.string.tc_srvc_name));
                // An item's own price wins unless it is -1, the value parseServiceItems leaves
                // when the packed entry has no price; then the catalogue price is used. Example:
                // items "12:1:30" and "7:2" with a catalogue price of 20 for id 7 give 30 + 20 =
                // 50.
                totalCost += srvcs.get(k).getPrice() != -1.0d ? srvcs.get(k).getPrice() : serviceValues.getAsDouble(parent.getResources().getString(R.string.tc_srvc_price)).doubleValue();
                // Duration always comes from the service's default minutes, since the packed item
                // carries no duration of its own.
                totalDur += serviceValues.getAsInteger(parent.getResources().getString(R.string.tc_srvc_def_dur_mins)).intValue();
                foundSrvc = true;
                k++;
            }
        }
        // Without any known service the text stays empty and neither the duration nor the price
        // line is added.
        if (foundSrvc) {
            String dueStr = ConfigDatabase.getConfigValue(parent, parent.getResources().getString(R.string.appCfg_paymentUnits));
            // Only the first word of the configured unit text is shown. "EUR, euro" splits on
            // commas and spaces into "EUR", "" and "euro", so the suffix becomes " EUR". An empty
            // first token leaves just a space.
            String paymentUnit = " " + dueStr.trim().split("[,\\ ]")[0];
            srvNames = srvNames + "\n ( " + DateTimeFormats.formatDuration(parent, totalDur);
            // Whole totals print without decimals, others with two: 50.0 gives "50" and 45.5 gives
            // "45.50". String.format uses the default locale, so the decimal separator follows the
            // device settings.
            String pricePattern = totalCost % 1.0d != 0.0d ? "%.2f" : "%.0f";
            // With two services the final text reads "Cut\nWash\n ( duration text / 50 EUR )", the
            // duration text coming from DateTimeFormats.formatDuration.
            srvNames = (srvNames + " / " + String.format(pricePattern, totalCost)) + paymentUnit;
            srvNames += " )";
        }
        // fillFooter reads only "txt" from this result; "tot" carries the summed price for other
        // callers.
        servicesValues.put("txt", srvNames);
        servicesValues.put("tot", totalCost);
        return servicesValues;
    }

    /**
     * Parses "id:qty[:price]" entries separated by commas into ServiceItem objects. An id that
     * does not parse becomes -1 and, like 0, is dropped by the sid > 0 check. A bad quantity
     * becomes 0, and a missing or bad price stays -1. Entries with fewer than two parts are
     * ignored. "12:1:30.5,7:2,0:1:5,x" yields (12,1,30.5) and (7,2,-1).
     */
    public static ArrayList<ServiceItem> parseServiceItems(String packed) {
        ArrayList<ServiceItem> out = new ArrayList<>();
        // Splitting an empty string gives one empty entry, which has fewer than two parts, so ""
        // yields an empty list.
        String[] pairs = packed.split(",");
        int index = 0;
        for (String p : pairs) {
            String[] parts = p.split(":");
            if (parts.length >= 2) {
                long sid = -1;
                try {
                    sid = Long.parseLong(parts[0]);
                } catch (Exception e) {
                }
                int qty = 0;
                try {
                    qty = Integer.parseInt(parts[1]);
                } catch (Exception e) {
                }
                double price = -1.0d;
                try {
                    // With only two parts, parts[2] throws ArrayIndexOutOfBoundsException; the
                    // catch turns that into the default price of -1.
                    price = Double.parseDouble(parts[2]);
                } catch (Exception e) {
                }
                if (sid > 0) {
                    // index always equals out.size(), so add(index, ...) appends in input order.
                    out.add(index, new ServiceItem(sid, qty, price));
                    index++;
                }
            }
        }
        return out;
    }


    /**
     * Fills the footer views of the given Activity for one appointment and shows the footer panel.
     * The fields are cleared first, then filled from loadAppointment, the listed customers, the
     * servant record and buildServicesSummary; pastEv only changes the colour of the time text.
     * The method returns early when the appointment row or its servant record is missing, and the
     * footer's visibility is then unchanged. The map and main activities get extra wiring for
     * clicks and the timer panel.
     */
    public static void fillFooter(final long inRecId, final Activity parent, DatabaseHelper dbh, boolean pastEv) {
        long calType;
        ((TextView) parent.findViewById(R.id.fotter_hour_tv)).setText("");
        ((TextView) parent.findViewById(R.id.fotter_dur_tv)).setText("");
        ((TextView) parent.findViewById(R.id.fotter_cu_name)).setText("");
        ((TextView) parent.findViewById(R.id.fotter_srvcs_tv)).setText("");
        ((TextView) parent.findViewById(R.id.fotter_text)).setText("");
        ((TextView) parent.findViewById(R.id.fotter_text2)).setText("");
        // All six text fields are blank by now, so an early return here leaves no text from a
        // previously shown appointment.
        ContentValues values = loadAppointment(inRecId, parent, dbh);
        if (values == null) {
            return;
        }
        ContentValues values1 = new ContentValues();
        String personNames = "";
        // Each known customer adds a line "Surname Name / phone". The view is rewritten on every
        // match, so it always holds the lines gathered so far. Ids without a customer record are
        // skipped, so customers 3 and 5 plus an unknown id 9 give two lines.
        for (Long nextCustomerID : parseIdList(values.getAsString(parent.getResources().getString(R.string.tc_rsv_persons_list)))) {
            ContentValues customer = CustomerTable.loadUserValues(nextCustomerID, parent, dbh);
            if (customer != null) {
                if (personNames.length() > 0) {
                    personNames = personNames + "\n";
                }
                personNames = (personNames + customer.getAsString(parent.getResources().getString(R.string.tc_user_surname)) + " " + customer.getAsString(parent.getResources().getString(R.string.tc_user_name))) + " / " + customer.getAsString(parent.getResources().getString(R.string.tc_user_tel_no));
                ((TextView) parent.findViewById(R.id.fotter_cu_name)).setText(personNames);
            }
        }
        // The duration text is built before the servant check but is only shown once that check
        // passes.
        String durationTxt = DateTimeFormats.formatDuration(parent, values.getAsInteger(parent.getResources().getString(R.string.tc_rsv_duration)));
        String note = values.getAsString(parent.getResources().getString(R.string.tc_rsv_note));
        ((TextView) parent.findViewById(R.id.fotter_text)).setText(note);
        ((TextView) parent.findViewById(R.id.fotter_text2)).setText(values.getAsString(parent.getResources().getString(R.string.tc_rsv_progress_note)));
        // The servant is looked up by the appointment's group id. Without it the method stops
        // here, after the names and notes are already set but before the icon, date, services and
        // visibility are touched.
        ContentValues servantValues = ServantDao.getServant(values.getAsLong(parent.getResources().getString(R.string.tc_rsv_grp_id)), parent, dbh);
        if (servantValues != null) {
            calType = servantValues.getAsInteger(parent.getResources().getString(R.string.tc_servant_const_id)).intValue();
        } else {
            return;
        }
        // The servant's constant id selects the background icon of the footer button. Tapping that
        // button calls clearFooter, which empties and hides the footer again.
        int ID = ServantDao.getServiceIcon(parent, (int) calType);
        ((LinearLayout) parent.findViewById(R.id.fotter_btn)).setBackgroundResource(ID);
        ((LinearLayout) parent.findViewById(R.id.fotter_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppointmentRepository.clearFooter(parent);
            }
        });
        Calendar calendar = Calendar.getInstance();
        // Seconds are zeroed first because the five-argument set leaves seconds and milliseconds
        // at the current time's values. The stored month is zero-based, as Calendar expects.
        calendar.set(13, 0);
        calendar.set(values.getAsInteger(parent.getResources().getString(R.string.tc_rsv_year)).intValue(), values.getAsInteger(parent.getResources().getString(R.string.tc_rsv_month)).intValue(), values.getAsInteger(parent.getResources().getString(R.string.tc_rsv_day)).intValue(), values.getAsInteger(parent.getResources().getString(R.string.tc_rsv_hour)).intValue(), values.getAsInteger(parent.getResources().getString(R.string.tc_rsv_minute)).intValue());
        // Three lines are built: the short weekday, the day and month, and the clock time taken
        // from the stored hour and minute. pastEv then picks the text colour; -1 is opaque white
        // in ARGB, and the other value is used for past events.
        String calL2 = DateTimeFormats.formatWeekdayShort(parent, calendar)
                + "\n" + DateTimeFormats.formatDayMonth(parent, calendar)
                + "\n" + DateTimeFormats.formatClock(parent, values.getAsInteger(parent.getResources().getString(R.string.tc_rsv_hour)).intValue(), values.getAsInteger(parent.getResources().getString(R.string.tc_rsv_minute)).intValue());

        ((TextView) parent.findViewById(R.id.fotter_hour_tv)).setText(calL2);
        ((TextView) parent.findViewById(R.id.fotter_hour_tv)).setTextColor(pastEv ? -983296 : -1);
        ((TextView) parent.findViewById(R.id.fotter_dur_tv)).setText(durationTxt);

        String srvStr = "";
        // tc_rsv_srvcs is read through parent.getString here and through getResources().getString
        // below; both return the same resource text.
        ContentValues srvVals = buildServicesSummary(values.getAsString(parent.getString(R.string.tc_rsv_srvcs)), parent, dbh);
        if (srvVals != null) {
            if (srvVals.containsKey("txt")) {
                srvStr = srvVals.getAsString("txt");
            }
        }
        // The services line is hidden when the appointment lists no services or none of them
        // resolved to a known service, so unknown ids alone never produce an empty visible row.
        if (values.getAsString(parent.getResources().getString(R.string.tc_rsv_srvcs)).isEmpty() || srvStr.isEmpty()) {
            ((TextView) parent.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
        } else {
            ((TextView) parent.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.VISIBLE);
            ((TextView) parent.findViewById(R.id.fotter_srvcs_tv)).setText(srvStr);
        }
        // Only the map activity gets a click handler on the footer container; it opens that
        // activity's appointment dialog for this record through onFooterMapClick.
        if (parent instanceof MapMainOSMAct) {
            parent.findViewById(R.id.listview_footerC).setOnClickListener(view -> onFooterMapClick(parent, inRecId, view));
        }
        // In the main activity the timer panel is kept on the activity. An existing panel is
        // refreshed for this record, otherwise a new RtcTimer is created and stored, so repeated
        // calls reuse one instance. Each call passes a fresh Handler bound to the calling thread's
        // Looper.
        if (parent instanceof CsAppMl21Activity) {
            Handler rtcHandler = new Handler();
            final CsAppMl21Activity csApp = (CsAppMl21Activity) parent;
            if (csApp.getFooterPanel() != null) {
                csApp.getFooterPanel().refresh(parent, dbh, rtcHandler, null, (TextView) parent.findViewById(R.id.rsv_rtc_duration_btn), inRecId, false);
            } else {
                csApp.setFooterPanel(new RtcTimer(parent, dbh, rtcHandler, null, (TextView) parent.findViewById(R.id.rsv_rtc_duration_btn), inRecId, false));
            }
        }
        ViewGroup.LayoutParams lp = ((LinearLayout) parent.findViewById(R.id.listview_footerA)).getLayoutParams();
        int screenWIdth = parent.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = parent.getResources().getDisplayMetrics().heightPixels;
        // The footer height is reset to the fixed dimension resource on each call before the panel
        // is shown.
        lp.height = parent.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);
        ((LinearLayout) parent.findViewById(R.id.listview_footerA)).setLayoutParams(lp);
        ((LinearLayout) parent.findViewById(R.id.listview_footerA)).invalidate();
        // The panel is made visible last, so every early return above leaves it as it was.
        parent.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
    }

    /**
     * Updates the row with the given _id, changing only the columns present in values. It returns
     * true in every case, whether or not a row matched.
     */
    public static boolean updateAppointment(long rec_id, ContentValues values, Context parent, DatabaseHelper dbh) {
        dbh.getWritableDatabase().update(parent.getResources().getString(R.string.db_tbl_appointment), values, "_id = ?", new String[]{"" + rec_id});
        return true;
    }

    /**
     * Reports whether any appointment has a reminder more than 15 seconds in the future. Only rows
     * not in the cache state, with at least one reminder mode set and dated from the start of
     * today on, are read. Reminder times come from ReminderHelper.getReminderTime, first for the
     * normal mode, then for the SMS mode; the first hit closes the cursor and returns true.
     */
    public static boolean hasFutureReminders(Context parent, DatabaseHelper dbh) {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.set(13, 0);
        String tblName = parent.getString(R.string.db_tbl_appointment);
        String[] columns = {parent.getString(R.string.tc_id), parent.getString(R.string.tc_rsv_year), parent.getString(R.string.tc_rsv_month), parent.getString(R.string.tc_rsv_day), parent.getString(R.string.tc_rsv_hour), parent.getString(R.string.tc_rsv_minute), parent.getString(R.string.tc_rsv_state), parent.getString(R.string.tc_reminder_minutes), parent.getString(R.string.tc_reminder_mode), parent.getString(R.string.tc_sms_reminder_mode)};
        // The SQL rebuilds a timestamp text from the split columns. The month is stored
        // zero-based, hence +1, and substr('0' || x, -2) pads to two digits, so year 2024, month
        // 2, day 5 at 9:07 becomes '2024-03-05 09:07:00'. strftime with the '-0 day' modifier
        // returns NULL for text it cannot parse, and such rows never match. DATETIME('now', 'start
        // of day') is midnight of the current UTC day.
        String dateRestriction = parent.getString(R.string.tc_rsv_state) + " <> ? "
                + " AND ( " + parent.getString(R.string.tc_reminder_mode) + " <> ? OR "
                + parent.getString(R.string.tc_sms_reminder_mode) + " <> ? "
                + " ) AND ( strftime('%Y-%m-%d %H:%M:%S', "
                + parent.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + parent.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + parent.getString(R.string.tc_rsv_day) + "), -2) "
                + " ||' '||substr('0' || (" + parent.getString(R.string.tc_rsv_hour) + "), -2) "
                + " ||':'||substr('0' || (" + parent.getString(R.string.tc_rsv_minute) + "), -2) "
                + " ||':'||'00', '-0 day' ) >= DATETIME('now', 'start of day') )";
        // The three placeholders fill in order: the excluded cache state, then -1 for each
        // reminder mode, so a row needs at least one mode other than -1.
        String[] selectionArgs = {parent.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + "", "-1", "-1"};
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, dateRestriction, selectionArgs, null, null, null, null);
        if (allItems != null && allItems.moveToFirst()) {
            do {
                // Repeats the SQL mode test on the row itself before any time is computed.
                if (allItems.getLong(allItems.getColumnIndex(parent.getString(R.string.tc_reminder_mode))) != -1
                        || allItems.getLong(allItems.getColumnIndex(parent.getString(R.string.tc_sms_reminder_mode))) != -1) {
                    // The shared Calendar is overwritten per row. The five-argument set keeps the
                    // previous seconds, so they are zeroed again just after; milliseconds keep the
                    // value from getInstance.
                    calendar.set(allItems.getInt(allItems.getColumnIndex(parent.getString(R.string.tc_rsv_year))), allItems.getInt(allItems.getColumnIndex(parent.getString(R.string.tc_rsv_month))), allItems.getInt(allItems.getColumnIndex(parent.getString(R.string.tc_rsv_day))), allItems.getInt(allItems.getColumnIndex(parent.getString(R.string.tc_rsv_hour))), allItems.getInt(allItems.getColumnIndex(parent.getString(R.string.tc_rsv_minute))));
                    calendar.set(13, 0);
                    long eventInMillis = calendar.getTimeInMillis();
                    long remindTime = ReminderHelper.getReminderTime(allItems.getInt(allItems.getColumnIndex(parent.getString(R.string.tc_reminder_mode))), eventInMillis);
                    // Reminders due within the next 15 seconds do not count. With now at
                    // 10:00:00.000, a reminder at 10:00:10 is ignored and one at 10:00:20 counts.
                    long minTime = now + 15000;
                    if (remindTime > minTime) {
                        allItems.close();
                        return true;
                    }
                    // This is checked only after the normal reminder failed, so one qualifying
                    // reminder of either kind is enough for true.
                    if (ReminderHelper.getReminderTime(allItems.getInt(allItems.getColumnIndex(parent.getString(R.string.tc_sms_reminder_mode))), eventInMillis) > minTime) {
                        allItems.close();
                        return true;
                    }
                }
            } while (allItems.moveToNext());
        }
        // Reached only when no row qualified; the returns inside the loop close the cursor
        // themselves.
        if (allItems != null) {
            allItems.close();
        }
        return false;
    }

    // Modes 1-6 are offsets before the event, modes 7-10 a fixed hour on the previous day.
    private static long computeReminderTime(Calendar calendar, int reminderMode) {
        // -1 means no reminder. The returned 0 is below any current time, so the later-than-now
        // checks in the callers drop it.
        if (reminderMode == -1) {
            return 0L;
        }
        // Seconds and milliseconds are cleared before the shift and again after it, so every
        // result falls on a whole minute.
        calendar.set(13, 0);
        calendar.set(14, 0);
        // The passed Calendar is changed in place; buildReminderValues resets it with
        // setTimeInMillis before reusing it for the SMS mode. For an event on 10 March at 09:30,
        // mode 3 gives 09:00, mode 5 gives 07:30 and mode 8 gives 11:00 on 9 March.
        switch (reminderMode) {
            case 1:
                // Calendar field 12 is MINUTE and 11 is HOUR_OF_DAY, so cases 1 to 3 subtract
                // minutes and cases 4 to 6 hours. add carries across day and month borders: 00:10
                // minus 15 minutes is 23:55 on the day before.
                calendar.add(12, -5);
                break;
            case 2:
                calendar.add(12, -15);
                break;
            case 3:
                calendar.add(12, -30);
                break;
            case 4:
                calendar.add(11, -1);
                break;
            case 5:
                calendar.add(11, -2);
                break;
            case 6:
                calendar.add(11, -4);
                break;
            case 7:
                // Field 6 is DAY_OF_YEAR, and add(..., -1) rolls the year too, so an event on 1
                // January reminds on 31 December at the set hour. The minute is cleared before the
                // hour is fixed.
                calendar.add(6, -1);
                calendar.set(12, 0);
                calendar.set(11, 8);
                break;
            case 8:
                calendar.add(6, -1);
                calendar.set(12, 0);
                calendar.set(11, 11);
                break;
            case 9:
                calendar.add(6, -1);
                calendar.set(12, 0);
                calendar.set(11, 16);
                break;
            case 10:
                calendar.add(6, -1);
                calendar.set(12, 0);
                calendar.set(11, 19);
                break;
            // Any other mode, including 0 and values above 10, leaves the time unchanged, so the
            // reminder falls at the event itself.
            default:
                break;
        }
        calendar.set(13, 0);
        calendar.set(14, 0);
        return calendar.getTimeInMillis();
    }

    // Returns a bit mask: 1 if any listed person has a phone number, 2 if any has an e-mail.
    public static int getContactFlags(String idsString, Context parent, DatabaseHelper dbh) {
        int flags = 0;
        // Null gives 0 at once; a blank string skips the loop through the length check and also
        // yields 0.
        if (idsString == null) {
            return 0;
        }
        if (idsString.trim().length() > 0) {
            String[] customers = idsString.trim().split(",");
            for (String id : customers) {
                // A parse or lookup failure for one id is caught and skips just that id; flags
                // already set from earlier ids remain. For ids "4,9", where 4 has only a phone and
                // 9 only an e-mail, the result is 1 | 2 = 3.
                try {
                    if (Long.parseLong(id) != -1) {
                        ContentValues customer = CustomerTable.loadUserValues(Long.parseLong(id), parent, dbh);
                        if (customer != null && customer.size() != 0) {
                            if (!customer.getAsString(parent.getResources().getString(R.string.tc_user_tel_no)).isEmpty()) {
                                flags |= 1;
                            }
                            if (!customer.getAsString(parent.getResources().getString(R.string.tc_user_email)).isEmpty()) {
                                flags |= 2;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return flags;
    }

    /**
     * Deletes the rows of the given date whose state is APPOINTMENT_STATE_OK; rows in any other
     * state on that date stay. The month is the zero-based value stored in the table.
     * AutoSmsSender is called with mode 2 before the delete, while the rows are still in the
     * table.
     */
    public static void deleteAppointmentsOnDay(Context cx, DatabaseHelper db, int year, int month, int day) {
        String tblName = cx.getResources().getString(R.string.db_tbl_appointment);
        String whereClause = cx.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                + cx.getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                + cx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                + cx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String[] selectionArgs = {cx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) + "",
                year + "", month + "", day + ""};
        AutoSmsSender.sendAutoConfirmationsForRange(year, month, day, 2, cx, db);
        db.getWritableDatabase().delete(tblName, whereClause, selectionArgs);
    }

    /**
     * Removes every row of the table. SQLiteDatabase.delete returns the number of removed rows,
     * which is never negative, so the result is true whenever the call returns.
     */
    public static boolean deleteAllAppointments(Activity parent, DatabaseHelper dbh) {
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        return dbh.getWritableDatabase().delete(tblName, null, null) >= 0;
    }

    /**
     * Duplicates each APPOINTMENT_STATE_OK row of the source date onto the new date, keeping time,
     * duration, people, services, reminders and location. The _id column is left out, so SQLite
     * assigns new ids, and the two rtc columns are not copied. Confirmations for the new date are
     * triggered with mode 1 only after all inserts.
     */
    public static void copyAppointmentsToDate(Context cx, DatabaseHelper db, int wASelectedYear, int wASelectedMonth, int wASelectedDay, int newYear, int newMonth, int newDay) {
        String tblName = cx.getResources().getString(R.string.db_tbl_appointment);
        String dateRestriction = cx.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                + cx.getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                + cx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                + cx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String[] selectionArgs = {cx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) + "",
                wASelectedYear + "", wASelectedMonth + "", wASelectedDay + ""};
        // "*" reads every column, but only the ones listed below are put into the copy.
        String[] columns = {"*"};
        ContentValues values = new ContentValues();
        Cursor allItems = db.getWritableDatabase().query(tblName, columns, dateRestriction, selectionArgs, null, null, null, null);
        if (allItems != null && allItems.moveToFirst()) {
            do {
                // One ContentValues is reused for all rows, so it is cleared first to keep keys
                // from carrying over between rows.
                values.clear();
                values.put(cx.getResources().getString(R.string.tc_rsv_year), newYear);
                values.put(cx.getResources().getString(R.string.tc_rsv_month), newMonth);
                values.put(cx.getResources().getString(R.string.tc_rsv_day), newDay);
                values.put(cx.getResources().getString(R.string.tc_rsv_repeat_mode), allItems.getInt(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_repeat_mode))));
                values.put(cx.getResources().getString(R.string.tc_rsv_seq_id), allItems.getInt(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_seq_id))));
                values.put(cx.getResources().getString(R.string.tc_rsv_seq_to_date), allItems.getString(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_seq_to_date))));
                values.put(cx.getResources().getString(R.string.tc_rsv_hour), allItems.getInt(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_hour))));
                values.put(cx.getResources().getString(R.string.tc_rsv_minute), allItems.getInt(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_minute))));
                values.put(cx.getResources().getString(R.string.tc_rsv_duration), allItems.getInt(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_duration))));
                values.put(cx.getResources().getString(R.string.tc_rsv_loc_lat), allItems.getDouble(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_loc_lat))));
                values.put(cx.getResources().getString(R.string.tc_rsv_loc_lng), allItems.getDouble(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_loc_lng))));
                values.put(cx.getResources().getString(R.string.tc_rsv_state), allItems.getInt(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_state))));
                values.put(cx.getResources().getString(R.string.tc_rsv_title), allItems.getString(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_title))));
                values.put(cx.getResources().getString(R.string.tc_rsv_note), allItems.getString(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_note))));
                // The group id is carried as a Long; the other ids and modes are copied as
                // Integers, matching loadAppointment.
                values.put(cx.getResources().getString(R.string.tc_rsv_grp_id), Long.valueOf(allItems.getLong(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_grp_id)))));
                values.put(cx.getResources().getString(R.string.tc_reminder_minutes), allItems.getInt(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_reminder_minutes))));
                values.put(cx.getResources().getString(R.string.tc_reminder_mode), allItems.getInt(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_reminder_mode))));
                values.put(cx.getResources().getString(R.string.tc_sms_reminder_mode), allItems.getInt(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_sms_reminder_mode))));
                values.put(cx.getResources().getString(R.string.tc_rsv_progress_note), allItems.getString(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_progress_note))));
                values.put(cx.getResources().getString(R.string.tc_rsv_persons_list), allItems.getString(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_persons_list))));
                values.put(cx.getResources().getString(R.string.tc_rsv_srvcs), allItems.getString(allItems.getColumnIndex(cx.getResources().getString(R.string.tc_rsv_srvcs))));
                // insertOrThrow throws on a failed insert; the exception leaves this method, so
                // the remaining rows are not copied and the confirmation call below is not
                // reached.
                db.getWritableDatabase().insertOrThrow(tblName, null, values);
            } while (allItems.moveToNext());
        }
        if (allItems != null) {
            allItems.close();
        }
        AutoSmsSender.sendAutoConfirmationsForRange(newYear, newMonth, newDay, 1, cx, db);
    }

    /**
     * Takes one customer out of every appointment's person list. Lists that still hold others are
     * rewritten, and appointments left with nobody are deleted. After the whole table is scanned,
     * notifications are rebuilt through CacheRefresher and the web calendar update time is saved.
     */
    public static void removeCustomerFromAppointments(long customerId, Activity parent, DatabaseHelper dbh) {
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = {parent.getResources().getString(R.string.tc_id), parent.getResources().getString(R.string.tc_rsv_persons_list)};
        ArrayList<Long> emptiedIds = new ArrayList<>();
        emptiedIds.clear();
        ContentValues values = new ContentValues();
        // No filter is given, so every row is read; the persons list is parsed in Java rather than
        // matched in SQL.
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, null, null, null, null, null, null);
        if (allItems != null && allItems.moveToFirst()) {
            do {
                Long recId = new Long(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_id))));
                ArrayList<Long> persons = parseIdList(allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_persons_list))));
                if (persons.size() != 0 && persons.contains(Long.valueOf(customerId))) {
                    // List.remove(Object) drops the first match only, so "5,5" becomes "5". For
                    // example, "3,5,8" without 5 is written back as "3,8", while "5" alone marks
                    // the row for deletion.
                    persons.remove(Long.valueOf(customerId));
                    if (persons.size() > 0) {
                        String personsList = "";
                        for (Long personId : persons) {
                            if (personsList.length() > 0) {
                                personsList = personsList + ",";
                            }
                            // The list is rebuilt without spaces, in the form parseIdList reads
                            // back.
                            personsList = personsList + personId.longValue();
                        }
                        values.clear();
                        values.put(parent.getResources().getString(R.string.tc_rsv_persons_list), personsList);
                        updateAppointment(recId, values, parent, dbh);
                    } else {
                        // no persons left: the appointment is deleted below
                        emptiedIds.add(Long.valueOf(recId.longValue()));
                    }
                }
            } while (allItems.moveToNext());
        }
        // The deletes run only after the cursor has walked every row.
        for (Long recId : emptiedIds) {
            String whereClause = parent.getResources().getString(R.string.tc_id) + " = ?";
            dbh.getWritableDatabase().delete(tblName, whereClause, new String[]{"" + recId.longValue()});
        }
        if (allItems != null) {
            allItems.close();
        }
        // These run after all updates and deletes, so they see the final state of the table.
        new CacheRefresher().refreshNotifications(parent, dbh);
        new WebCalUpdateHelper().saveWebCalUpdateTime(parent, System.currentTimeMillis(), 2);
    }

    /**
     * Deletes by _id and records the change time through WebCalUpdateHelper. It returns true
     * whether or not a row matched, and unlike removeCustomerFromAppointments it does not call
     * CacheRefresher.
     */
    public static boolean deleteAppointment(long beRecId, Activity parent, DatabaseHelper dbh) {
        dbh.getWritableDatabase().delete(parent.getResources().getString(R.string.db_tbl_appointment), "_id = ?", new String[]{"" + beRecId});
        new WebCalUpdateHelper().saveWebCalUpdateTime(parent, System.currentTimeMillis(), 2);
        return true;
    }

    /**
     * Serialises every appointment into one string per row for backup. Ids are read first, then
     * each row is reloaded through loadAppointment. A record is the row marker dr, the id, then
     * fields 0 to 22, each wrapped in numbered open and close markers around a base64 value, and a
     * closing ndr; restoreAppointment reads the same numbering. The method returns null, not an
     * empty list, when the table has no rows.
     */
    public static ArrayList<String> exportAppointments(Activity parent, DatabaseHelper dbh) {
        ArrayList<String> list = new ArrayList<>();
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        String tab = parent.getResources().getString(R.string.a15f);
        String[] columns = {parent.getResources().getString(R.string.tc_id)};
        // Only ids are fetched here; loadAppointment runs a second query per row to get the field
        // values.
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, null, null, null, null, null, null);
        String ltt = parent.getResources().getString(R.string.lt);
        String nltt = parent.getResources().getString(R.string.nlt);
        String gtt = parent.getResources().getString(R.string.gt);
        String dr = parent.getResources().getString(R.string.dr);
        String ndr = parent.getResources().getString(R.string.ndr);
        // The header made from ltt, tab and nltt goes in front of the first record only, because
        // buffer is reset to "" after each record.
        String buffer = parent.getResources().getString(R.string.ltt) + tab + parent.getResources().getString(R.string.nltt);
        if (allItems == null || !allItems.moveToFirst()) {
            list = null;
        } else {
            int i = 0;
            while (true) {
                Long customerId = new Long(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_id))));
                ContentValues contentValues = loadAppointment(customerId, parent, dbh);
                PendingRow nextRow = new PendingRow(customerId, contentValues);
                String buffer2 = buffer + dr + customerId + gtt;
                String listviewRow = buffer2;
                // Values become text through "" + value, so a null column is written as the text
                // "null". The field numbers are 0 repeat mode, 1 tc_rsv_seq_id, 2
                // tc_rsv_seq_to_date, 3 to 7 year to minute, 8 duration, 9 state, 10 title, 11
                // note, 12 group id, 13 reminder minutes, 14 reminder mode, 15 progress note, 16
                // SMS reminder mode, 17 persons, 18 services, 19 and 20 latitude and longitude,
                // and 21 and 22 the rtc start and duration.
                String listviewRow2 = listviewRow + ltt + "0" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_rsv_repeat_mode))) + nltt + "0" + gtt;
                String listviewRow3 = listviewRow2 + ltt + "1" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_rsv_seq_id))) + nltt + "1" + gtt;
                String listviewRow4 = listviewRow3 + ltt + "2" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsString(parent.getResources().getString(R.string.tc_rsv_seq_to_date))) + nltt + "2" + gtt;
                String listviewRow5 = listviewRow4 + ltt + "3" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_rsv_year))) + nltt + "3" + gtt;
                String listviewRow6 = listviewRow5 + ltt + "4" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_rsv_month))) + nltt + "4" + gtt;
                String listviewRow7 = listviewRow6 + ltt + "5" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_rsv_day))) + nltt + "5" + gtt;
                String listviewRow8 = listviewRow7 + ltt + "6" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_rsv_hour))) + nltt + "6" + gtt;
                String listviewRow9 = listviewRow8 + ltt + "7" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_rsv_minute))) + nltt + "7" + gtt;
                String listviewRow10 = listviewRow9 + ltt + "8" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_rsv_duration))) + nltt + "8" + gtt;
                String listviewRow11 = listviewRow10 + ltt + "9" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_rsv_state))) + nltt + "9" + gtt;
                String listviewRow12 = listviewRow11 + ltt + "10" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsString(parent.getResources().getString(R.string.tc_rsv_title))) + nltt + "10" + gtt;
                String listviewRow13 = listviewRow12 + ltt + "11" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsString(parent.getResources().getString(R.string.tc_rsv_note))) + nltt + "11" + gtt;
                String listviewRow14 = listviewRow13 + ltt + "12" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsLong(parent.getResources().getString(R.string.tc_rsv_grp_id))) + nltt + "12" + gtt;
                String listviewRow15 = listviewRow14 + ltt + "13" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_reminder_minutes))) + nltt + "13" + gtt;
                String listviewRow16 = listviewRow15 + ltt + "14" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_reminder_mode))) + nltt + "14" + gtt;
                String listviewRow17 = listviewRow16 + ltt + "15" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsString(parent.getResources().getString(R.string.tc_rsv_progress_note))) + nltt + "15" + gtt;
                String listviewRow18 = listviewRow17 + ltt + "16" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsInteger(parent.getResources().getString(R.string.tc_sms_reminder_mode))) + nltt + "16" + gtt;
                String listviewRow19 = listviewRow18 + ltt + "17" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsString(parent.getResources().getString(R.string.tc_rsv_persons_list))) + nltt + "17" + gtt;
                String listviewRow20 = listviewRow19 + ltt + "18" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsString(parent.getResources().getString(R.string.tc_rsv_srvcs))) + nltt + "18" + gtt;
                String listviewRow21 = listviewRow20 + ltt + "19" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsDouble(parent.getResources().getString(R.string.tc_rsv_loc_lat))) + nltt + "19" + gtt;
                String listviewRow22 = listviewRow21 + ltt + "20" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsDouble(parent.getResources().getString(R.string.tc_rsv_loc_lng))) + nltt + "20" + gtt;
                String listviewRow23 = listviewRow22 + ltt + "21" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsLong(parent.getResources().getString(R.string.tc_rsv_rtc_start_ts))) + nltt + "21" + gtt;
                String listviewRow24 = listviewRow23 + ltt + "22" + gtt + BackupRestorer.encodeBase64("" + nextRow.getValues().getAsLong(parent.getResources().getString(R.string.tc_rsv_rtc_duration_ms))) + nltt + "22" + gtt;

                // ndr closes the record. The index i always equals list.size(), so add appends in
                // cursor order.
                buffer = (listviewRow24 + ndr) ;
                int i2 = i + 1;
                list.add(i, buffer);
                if (!allItems.moveToNext()) {
                    break;
                }
                buffer = "";
                i = i2;
            }
        }
        if (allItems != null) {
            allItems.close();
        }
        return list;
    }

    /**
     * Reads every column of the row with the given _id into a ContentValues keyed by the resource
     * column names, including the rtc start and duration columns. It returns null when no row
     * matches, which fillFooter checks for. The _id itself is not put into the values.
     */
    public static ContentValues loadAppointment(long ad_rec_id, Context parent, DatabaseHelper dbh) {
        ContentValues values = new ContentValues();
        String srvcs = "";
        Cursor allItems = dbh.getWritableDatabase().query(parent.getResources().getString(R.string.db_tbl_appointment), new String[]{"*"}, parent.getResources().getString(R.string.tc_id) + " = ?", new String[]{"" + ad_rec_id}, null, null, null, null);
        if (allItems == null || !allItems.moveToFirst()) {
            values = null;
        } else {
            values.put(parent.getResources().getString(R.string.tc_rsv_repeat_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_repeat_mode))));
            values.put(parent.getResources().getString(R.string.tc_rsv_seq_id), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_seq_id))));
            values.put(parent.getResources().getString(R.string.tc_rsv_seq_to_date), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_seq_to_date))));
            values.put(parent.getResources().getString(R.string.tc_rsv_year), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_year))));
            values.put(parent.getResources().getString(R.string.tc_rsv_month), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_month))));
            values.put(parent.getResources().getString(R.string.tc_rsv_day), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_day))));
            values.put(parent.getResources().getString(R.string.tc_rsv_hour), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_hour))));
            values.put(parent.getResources().getString(R.string.tc_rsv_minute), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_minute))));
            values.put(parent.getResources().getString(R.string.tc_rsv_duration), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_duration))));
            values.put(parent.getResources().getString(R.string.tc_rsv_state), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_state))));
            values.put(parent.getResources().getString(R.string.tc_rsv_title), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_title))));
            values.put(parent.getResources().getString(R.string.tc_rsv_note), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_note))));
            values.put(parent.getResources().getString(R.string.tc_rsv_grp_id), Long.valueOf(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_grp_id)))));
            values.put(parent.getResources().getString(R.string.tc_reminder_minutes), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_minutes))));
            values.put(parent.getResources().getString(R.string.tc_reminder_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_mode))));
            values.put(parent.getResources().getString(R.string.tc_sms_reminder_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_sms_reminder_mode))));
            values.put(parent.getResources().getString(R.string.tc_rsv_progress_note), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_progress_note))));
            String srvcs2 = allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_persons_list)));
            values.put(parent.getResources().getString(R.string.tc_rsv_persons_list), srvcs2);
            srvcs = allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_srvcs)));
            values.put(parent.getResources().getString(R.string.tc_rsv_srvcs), srvcs);
            values.put(parent.getResources().getString(R.string.tc_rsv_loc_lat), allItems.getDouble(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_loc_lat))));
            values.put(parent.getResources().getString(R.string.tc_rsv_loc_lng), allItems.getDouble(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_loc_lng))));
            values.put(parent.getResources().getString(R.string.tc_rsv_rtc_start_ts), allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
            values.put(parent.getResources().getString(R.string.tc_rsv_rtc_duration_ms), allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));
        }
        if (allItems != null) {
            allItems.close();
        }
        return values;
    }

    /**
     * Builds reminder records for all non-cache appointments from today on that have a reminder
     * mode set, sorted by date. Each row can yield two entries: type 0 from the normal mode and
     * type 1 from the SMS mode, each with its computed time and a last-fired time of 0. An entry
     * is kept only if its time is more than one second after now, so past reminders and mode -1
     * (time 0) are dropped.
     */
    public static ArrayList<ContentValues> buildReminderValues(Context parent, DatabaseHelper dbh) {
        ArrayList<ContentValues> list = new ArrayList<>();
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = {parent.getResources().getString(R.string.tc_id), parent.getResources().getString(R.string.tc_rsv_year), parent.getResources().getString(R.string.tc_rsv_month), parent.getResources().getString(R.string.tc_rsv_day), parent.getResources().getString(R.string.tc_rsv_hour), parent.getResources().getString(R.string.tc_rsv_minute), parent.getResources().getString(R.string.tc_rsv_state), parent.getResources().getString(R.string.tc_reminder_mode), parent.getResources().getString(R.string.tc_sms_reminder_mode)};
        String[] selectionArgs = {parent.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + "", "-1", "-1"};
        // This is the same timestamp text as in hasFutureReminders, but compared with a strict >,
        // so a row whose rebuilt text equals the start-of-day value is not returned here.
        String dateRestriction = parent.getResources().getString(R.string.tc_rsv_state) + " <> ? "
                + " AND ( " + parent.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
                + parent.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ? "
                + " ) AND ( strftime('%Y-%m-%d %H:%M:%S', "
                + parent.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_day) + "), -2) "
                + " ||' '||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_hour) + "), -2) "
                + " ||':'||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_minute) + "), -2) "
                + " ||':'||'00', '-0 day' ) > DATETIME('now', 'start of day') )";
        // Sorting by the split date columns gives chronological order, because they are compared
        // as numbers.
        String sortOrder = parent.getResources().getString(R.string.tc_rsv_year) + "," + parent.getResources().getString(R.string.tc_rsv_month) + "," + parent.getResources().getString(R.string.tc_rsv_day) + "," + parent.getResources().getString(R.string.tc_rsv_hour) + "," + parent.getResources().getString(R.string.tc_rsv_minute);
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, dateRestriction, selectionArgs, null, null, sortOrder, null);
        if (allItems != null && allItems.moveToFirst()) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(13, 0);
            calendar.set(14, 0);
            long now = System.currentTimeMillis();
            int index = 0;
            do {
                Long E_id = new Long(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_id))));
                int year = allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_year)));
                int month = allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_month)));
                int dayOfMonth = allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_day)));
                int hour = allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_hour)));
                int minute = allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_minute)));
                // The month is zero-based, matching the stored value. Seconds and milliseconds are
                // cleared so the event time falls on a whole minute.
                calendar.set(year, month, dayOfMonth, hour, minute);
                calendar.set(13, 0);
                calendar.set(14, 0);
                long eventInMillis = calendar.getTimeInMillis();
                // computeReminderTime moves the Calendar, so the event time is saved first and
                // restored below.
                long remindTS = computeReminderTime(calendar, allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_mode))));
                // With now at 10:00:00.000 and an event at 10:30, mode 2 gives 10:15 and is kept,
                // while mode 6 gives 06:30 and is dropped.
                if (remindTS > now + 1000) {
                    ContentValues values = new ContentValues();
                    values.put(parent.getString(R.string.tc_rmd_parent_id), E_id);
                    // Both entries point back to the appointment through the parent id; the type
                    // tells which mode produced the time.
                    values.put(parent.getString(R.string.tc_rmd_type), 0);
                    values.put(parent.getString(R.string.tc_rmd_ts), remindTS);
                    values.put(parent.getString(R.string.tc_rmd_lastfired_ts), 0L);
                    list.add(index, values);
                    index++;
                }
                // Restores the event time before the SMS reminder is computed from it.
                calendar.setTimeInMillis(eventInMillis);
                long remindTS2 = computeReminderTime(calendar, allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_sms_reminder_mode))));
                if (remindTS2 > now + 1000) {
                    ContentValues values2 = new ContentValues();
                    values2.put(parent.getString(R.string.tc_rmd_parent_id), E_id);
                    values2.put(parent.getString(R.string.tc_rmd_type), 1);
                    values2.put(parent.getString(R.string.tc_rmd_ts), remindTS2);
                    values2.put(parent.getString(R.string.tc_rmd_lastfired_ts), 0L);
                    list.add(index, values2);
                    index++;
                }
            } while (allItems.moveToNext());
        }
        if (allItems != null) {
            allItems.close();
        }
        return list;
    }

    /**
     * Returns "lat" and "lng" for an appointment: its own coordinates, or, when both are -1, those
     * of the first listed customer whose coordinates are both set. If no customer has both, the
     * values of the last customer record read remain, which may be -1 or a pair with only one
     * value set. Example: own -1/-1, customer 3 at -1/-1, customer 5 at 52.2/21.0 gives 52.2/21.0.
     */
    public static ContentValues getAppointmentLocation(long id, Context ctx, DatabaseHelper dbHelper) {
        ContentValues locations = new ContentValues();
        new ContentValues();
        ContentValues recValues = loadAppointment(id, ctx, dbHelper);
        double lat = recValues.getAsDouble(ctx.getResources().getString(R.string.tc_rsv_loc_lat)).doubleValue();
        double lng = recValues.getAsDouble(ctx.getResources().getString(R.string.tc_rsv_loc_lng)).doubleValue();
        if (lat == -1.0d && lng == -1.0d) {
            // no own location: fall back to the first listed person that has one
            String personsList = recValues.getAsString(ctx.getResources().getString(R.string.tc_rsv_persons_list));
            ArrayList<Long> persons = parseIdList(personsList);
            for (Long cuId : persons) {
                ContentValues customerValues = CustomerTable.loadUserValues(cuId, ctx, dbHelper);
                if (customerValues != null) {
                    if (customerValues.size() != 0) {
                        double latakia = customerValues.getAsDouble(ctx.getResources().getString(R.string.tc_user_loc_lat)).doubleValue();
                        double longeria = customerValues.getAsDouble(ctx.getResources().getString(R.string.tc_user_loc_lng)).doubleValue();
                        lat = latakia;
                        lng = longeria;
                        // A customer counts only when both values are set; otherwise the loop
                        // moves on with that customer's values already copied into lat and lng.
                        if (latakia != -1 && longeria != -1) {
                            break;
                        }
                    }
                }
            }
        }
        locations.put("lat", Double.valueOf(lat));
        locations.put("lng", Double.valueOf(lng));
        return locations;
    }

    /**
     * Returns the rows of all non-cache appointments whose date lies between the local dates of
     * fromDate and toDate, both inclusive, sorted by date and time. Each row carries every column
     * except the services column. The bounds are epoch milliseconds, and only their calendar day
     * counts, so a toDate at 08:00 still includes that whole day.
     */
    public static ArrayList<PendingRow> getAppointmentsInRange(Context parent, DatabaseHelper dbh, long fromDate, long toDate) {
        ArrayList<PendingRow> list = new ArrayList<>();
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = {"*"};
        // -1 leaves the range open on that side
        long fromTs = fromDate == -1 ? 0 : fromDate;
        // With -1 the lower bound becomes epoch 0 and the upper bound the fixed constant here.
        long toTs = toDate == -1 ? 67092816972922L : toDate;
        // DATE(ts/1000, 'unixepoch', 'localtime') turns milliseconds into a local 'YYYY-MM-DD';
        // the integer division drops the millisecond part. The row side is padded from the
        // zero-based month as in the other queries, and the text comparison works because both
        // sides use the same fixed-width form.
        String selection = parent.getResources().getString(R.string.tc_rsv_state) + " <> ? "
                + " AND strftime('%Y-%m-%d', " + parent.getResources().getString(R.string.tc_rsv_year)
                + "||'-'||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_month)
                + "+1), -2) ||'-'||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_day)
                + "), -2), " + " '-0 day' ) "
                + " >= DATE( " + fromTs + "/1000,'unixepoch','localtime') "
                + " AND strftime('%Y-%m-%d', " + parent.getResources().getString(R.string.tc_rsv_year)
                + "||'-'||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_month)
                + "+1), -2) ||'-'||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_day)
                + "), -2), "
                + " '-0 day' ) " + " <= DATE( " + toTs + "/1000,'unixepoch','localtime') ";
        String[] selectionArgs = {parent.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + ""};
        String sortOrder = parent.getResources().getString(R.string.tc_rsv_year) + ","
                + parent.getResources().getString(R.string.tc_rsv_month) + ","
                + parent.getResources().getString(R.string.tc_rsv_day) + ","
                + parent.getResources().getString(R.string.tc_rsv_hour) + ","
                + parent.getResources().getString(R.string.tc_rsv_minute);
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, selection, selectionArgs, null, null, sortOrder, null);
        if (allItems != null && allItems.moveToFirst()) {
            int i = 0;
            while (true) {
                Long rec_id = new Long(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_id))));
                ContentValues contentValues = new ContentValues();
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_repeat_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_repeat_mode))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_seq_id), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_seq_id))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_seq_to_date), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_seq_to_date))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_year), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_year))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_month), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_month))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_day), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_day))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_hour), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_hour))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_minute), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_minute))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_duration), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_duration))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_state), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_state))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_title), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_title))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_note), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_note))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_grp_id), Long.valueOf(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_grp_id)))));
                contentValues.put(parent.getResources().getString(R.string.tc_reminder_minutes), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_minutes))));
                contentValues.put(parent.getResources().getString(R.string.tc_reminder_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_mode))));
                contentValues.put(parent.getResources().getString(R.string.tc_sms_reminder_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_sms_reminder_mode))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_progress_note), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_progress_note))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_persons_list), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_persons_list))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_loc_lat), allItems.getDouble(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_loc_lat))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_loc_lng), allItems.getDouble(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_loc_lng))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_rtc_start_ts), allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_rtc_duration_ms), allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));
                PendingRow nextRow = new PendingRow(rec_id, contentValues);
                int i2 = i + 1;
                list.add(i, nextRow);
                if (!allItems.moveToNext()) {
                    break;
                }
                i = i2;
            }
        }
        if (allItems != null) {
            allItems.close();
        }
        return list;
    }

    /**
     * Returns rows of any state on the given date, with the month zero-based. When that date is
     * today, rows earlier than the current hour and minute are left out. The services and rtc
     * columns are not included.
     */
    public static ArrayList<PendingRow> getAppointmentsForDay(int year, int month, int day, Context parent, DatabaseHelper dbh) {
        Calendar calendar = Calendar.getInstance();
        int localCurrentHour = calendar.get(11);
        int localCurrentMin = calendar.get(12);
        int currentYear = calendar.get(1);
        int currentMonth = calendar.get(2);
        int currentDay = calendar.get(5);
        // isDarkTheme is 1 only when the requested date equals today's date in the device's time
        // zone; it only controls the time filter below.
        int isDarkTheme = currentYear == year && currentMonth == month && currentDay == day ? 1 : 0;
        calendar.set(13, 1);
        calendar.set(12, 0);
        calendar.set(11, 0);
        calendar.set(1, year);
        calendar.set(2, month);
        calendar.set(5, day);
        ArrayList<PendingRow> list = new ArrayList<>();
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = {"*"};
        String dateRestriction = parent.getResources().getString(R.string.tc_rsv_year) + " = ? AND " + parent.getResources().getString(R.string.tc_rsv_month) + " = ? AND " + parent.getResources().getString(R.string.tc_rsv_day) + " = ?";
        String[] selectionArgs = {year + "", month + "", day + ""};
        String sortOrder = parent.getResources().getString(R.string.tc_rsv_year) + "," + parent.getResources().getString(R.string.tc_rsv_month) + "," + parent.getResources().getString(R.string.tc_rsv_day) + "," + parent.getResources().getString(R.string.tc_rsv_hour) + "," + parent.getResources().getString(R.string.tc_rsv_minute) + " DESC";
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, dateRestriction, selectionArgs, null, null, sortOrder, null);
        if (allItems != null && allItems.moveToFirst()) {
            int i = 0;
            do {
                int hour = allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_hour)));
                int minute = allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_minute)));
                // Times are compared as minutes since midnight. At 14:20 (860) a row at 14:05
                // (845) is skipped and a row at 14:20 is kept.
                if (isDarkTheme != 1 || hour * 60 + minute >= localCurrentHour * 60 + localCurrentMin) {
                    Long rec_id = new Long(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_id))));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_repeat_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_repeat_mode))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_seq_id), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_seq_id))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_seq_to_date), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_seq_to_date))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_year), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_year))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_month), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_month))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_day), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_day))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_hour), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_hour))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_minute), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_minute))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_duration), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_duration))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_state), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_state))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_title), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_title))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_note), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_note))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_grp_id), Long.valueOf(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_grp_id)))));
                    contentValues.put(parent.getResources().getString(R.string.tc_reminder_minutes), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_minutes))));
                    contentValues.put(parent.getResources().getString(R.string.tc_reminder_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_mode))));
                    contentValues.put(parent.getResources().getString(R.string.tc_sms_reminder_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_sms_reminder_mode))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_progress_note), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_progress_note))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_persons_list), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_persons_list))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_loc_lat), allItems.getDouble(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_loc_lat))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_loc_lng), allItems.getDouble(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_loc_lng))));
                    PendingRow nextRow = new PendingRow(rec_id.longValue(), contentValues);
                    int i2 = i + 1;
                    list.add(i, nextRow);
                    i = i2;
                }
            } while (allItems.moveToNext());
        }
        if (allItems != null) {
            allItems.close();
        }
        return list;
    }

    /**
     * Returns a slim row (date, time, duration and group id) for each non-cache appointment dated
     * today or later, ordered by date, time and duration. The SQL keeps dates from yesterday on,
     * using DATE('now', '-1 day'), which is in UTC; the Java check then drops anything before
     * today's local date.
     */
    public static ArrayList<PendingRow> getUpcomingAppointments(Context parent, DatabaseHelper dbh) {
        ArrayList<PendingRow> rows = new ArrayList<>();
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = {parent.getResources().getString(R.string.tc_id), parent.getResources().getString(R.string.tc_rsv_year), parent.getResources().getString(R.string.tc_rsv_month), parent.getResources().getString(R.string.tc_rsv_day), parent.getResources().getString(R.string.tc_rsv_hour), parent.getResources().getString(R.string.tc_rsv_minute), parent.getResources().getString(R.string.tc_rsv_state), parent.getResources().getString(R.string.tc_rsv_duration), parent.getResources().getString(R.string.tc_rsv_grp_id)};
        String dateRestriction = parent.getResources().getString(R.string.tc_rsv_state) + " <> ? "
                + " AND ( strftime('%Y-%m-%d', " + parent.getResources().getString(R.string.tc_rsv_year)
                + "||'-'||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_month)
                + "+1), -2) ||'-'||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_day)
                + "), -2), " + " '-0 day' ) "
                + ">=  DATE('now', '-1 day') )";
        String[] selectionArgs = {parent.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + ""};
        String sortOrder = parent.getResources().getString(R.string.tc_rsv_year) + ","
                + parent.getResources().getString(R.string.tc_rsv_month) + ","
                + parent.getResources().getString(R.string.tc_rsv_day) + ","
                + parent.getResources().getString(R.string.tc_rsv_hour) + ","
                + parent.getResources().getString(R.string.tc_rsv_minute) + ","
                + parent.getResources().getString(R.string.tc_rsv_duration);
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, dateRestriction, selectionArgs, null, null, sortOrder, null);
        if (allItems != null && allItems.moveToFirst()) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(13, 0);
            // fromDate is today at 00:01:00 local time. Each row's date is then written into the
            // same Calendar, whose time stays at 00:01:00 with the same milliseconds, so the
            // comparison is by day only: a row dated yesterday falls below fromDate and is
            // skipped, while one dated today equals it and is kept.
            calendar.set(12, 1);
            calendar.set(11, 0);
            long fromDate = calendar.getTimeInMillis();
            int index = 0;
            do {
                Long rec_id = new Long(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_id))));
                calendar.set(1, allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_year))));
                calendar.set(2, allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_month))));
                calendar.set(5, allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_day))));
                if (calendar.getTimeInMillis() >= fromDate) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_year), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_year))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_month), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_month))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_day), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_day))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_hour), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_hour))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_minute), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_minute))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_duration), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_duration))));
                    contentValues.put(parent.getResources().getString(R.string.tc_rsv_grp_id), Long.valueOf(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_grp_id)))));
                    rows.add(index, new PendingRow(rec_id.longValue(), contentValues));
                    index++;
                }
            } while (allItems.moveToNext());
        }
        if (allItems != null) {
            allItems.close();
        }
        return rows;
    }

    /**
     * Returns the non-cache appointments on one date (month zero-based) with the columns needed
     * for a day list. They are ordered by hour, minute and then duration, so of two appointments
     * starting together the shorter comes first.
     */
    public static ArrayList<PendingRow> getAppointmentsOnDay(Context parent, DatabaseHelper dbh, int year, int month, int day) {
        ArrayList<PendingRow> rows = new ArrayList<>();
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = {parent.getResources().getString(R.string.tc_id), parent.getResources().getString(R.string.tc_rsv_title), parent.getResources().getString(R.string.tc_rsv_year), parent.getResources().getString(R.string.tc_rsv_month), parent.getResources().getString(R.string.tc_rsv_day), parent.getResources().getString(R.string.tc_rsv_hour), parent.getResources().getString(R.string.tc_rsv_minute), parent.getResources().getString(R.string.tc_rsv_state), parent.getResources().getString(R.string.tc_rsv_duration), parent.getResources().getString(R.string.tc_rsv_grp_id), parent.getResources().getString(R.string.tc_reminder_mode), parent.getResources().getString(R.string.tc_sms_reminder_mode), parent.getResources().getString(R.string.tc_rsv_persons_list)};
        String dateRestriction = parent.getResources().getString(R.string.tc_rsv_state) + " <> ? "
                + " AND ( " + parent.getResources().getString(R.string.tc_rsv_year)
                + " = ? AND " + parent.getResources().getString(R.string.tc_rsv_month)
                + " = ? AND " + parent.getResources().getString(R.string.tc_rsv_day)
                + " = ? )";
        String[] selectionArgs = {parent.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + "",
                year + "", month + "", day + ""};
        String sortOrder = parent.getResources().getString(R.string.tc_rsv_hour) + "," + parent.getResources().getString(R.string.tc_rsv_minute) + "," + parent.getResources().getString(R.string.tc_rsv_duration);
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, dateRestriction, selectionArgs, null, null, sortOrder, null);
        if (allItems != null && allItems.moveToFirst()) {
            int i = 0;
            while (true) {
                Long rec_id = new Long(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_id))));
                ContentValues contentValues = new ContentValues();
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_year), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_year))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_month), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_month))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_day), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_day))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_hour), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_hour))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_minute), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_minute))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_duration), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_duration))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_grp_id), Long.valueOf(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_grp_id)))));
                contentValues.put(parent.getResources().getString(R.string.tc_reminder_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_mode))));
                contentValues.put(parent.getResources().getString(R.string.tc_sms_reminder_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_sms_reminder_mode))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_title), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_title))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_persons_list), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_persons_list))));
                PendingRow nextRow = new PendingRow(rec_id, contentValues);
                int i2 = i + 1;
                rows.add(i, nextRow);
                if (!allItems.moveToNext()) {
                    break;
                }
                i = i2;
            }
        }
        if (allItems != null) {
            allItems.close();
        }
        return rows;
    }

    /**
     * Collects one entry per distinct phone number among the people on APPOINTMENT_STATE_OK
     * appointments of the date, returned as parallel name, phone and text lists in an SmsPayload.
     * People without a customer record or with an empty phone are skipped. A later person sharing
     * a phone already listed is skipped even with a different name.
     */
    public static SmsPayload getContactsForDay(Context parent, DatabaseHelper dbh, int year, int month, int day) {
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        String dateRestriction = parent.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                + parent.getResources().getString(R.string.tc_rsv_year)
                + " = ? AND " + parent.getResources().getString(R.string.tc_rsv_month)
                + " = ? AND " + parent.getResources().getString(R.string.tc_rsv_day)
                + " = ? ";
        String[] selectionArgs = {parent.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) + "",
                year + "", month + "", day + ""};
        int index = 0;
        String[] columns = {parent.getResources().getString(R.string.tc_rsv_persons_list)};
        ArrayList<String> phoneList = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();
        ArrayList<String> txtList = new ArrayList<>();
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, dateRestriction, selectionArgs, null, null, null, null);
        if (allItems != null && allItems.moveToFirst()) {
            do {
                String persons = allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_persons_list)));
                // Null or empty person lists are skipped before parsing.
                if (persons != null) {
                    if (!persons.isEmpty()) {
                        Iterator<Long> it = parseIdList(persons).iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Long customerId = it.next();
                            ContentValues contentValues = CustomerTable.loadUserValues(customerId.longValue(), parent, dbh);
                            if (contentValues != null) {
                                if (contentValues.size() != 0 && !contentValues.getAsString(parent.getResources().getString(R.string.tc_user_tel_no)).isEmpty() && !phoneList.contains(contentValues.getAsString(parent.getResources().getString(R.string.tc_user_tel_no)))) {
                                    // The name reads "Surname Name" when the surname is non-empty,
                                    // otherwise just the first name.
                                    String nameText = contentValues.getAsString(parent.getResources().getString(R.string.tc_user_surname));
                                    if (nameText != null) {
                                        if (!nameText.isEmpty()) {
                                            nameText = nameText + " ";
                                        }
                                    }
                                    String nameText2 = nameText + contentValues.getAsString(parent.getResources().getString(R.string.tc_user_name));
                                    phoneList.add(index, contentValues.getAsString(parent.getResources().getString(R.string.tc_user_tel_no)));
                                    nameList.add(index, nameText2);
                                    // The three lists are filled at the same index so their
                                    // entries line up; the text slot stays empty.
                                    txtList.add(index, "");
                                    index++;
                                }
                            }
                        }
                    }
                }
            } while (allItems.moveToNext());
        }
        if (allItems != null) {
            allItems.close();
        }
        return new SmsPayload(nameList, phoneList, txtList);
    }

    /**
     * Returns the APPOINTMENT_STATE_OK rows of one date with their time, duration and persons. No
     * sort order is passed, so rows come in whatever order SQLite returns them.
     */
    public static ArrayList<PendingRow> getConfirmedAppointmentsOnDay(Context parent, DatabaseHelper dbh, int year, int month, int day) {
        ArrayList<PendingRow> rows = new ArrayList<>();
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        String dateRestriction = parent.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                + parent.getResources().getString(R.string.tc_rsv_year)
                + " = ? AND " + parent.getResources().getString(R.string.tc_rsv_month)
                + " = ? AND " + parent.getResources().getString(R.string.tc_rsv_day)
                + " = ? ";
        String[] selectionArgs = {parent.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) + "",
                year + "", month + "", day + ""};
        String[] columns = {parent.getResources().getString(R.string.tc_id),
                parent.getResources().getString(R.string.tc_rsv_year),
                parent.getResources().getString(R.string.tc_rsv_month),
                parent.getResources().getString(R.string.tc_rsv_day),
                parent.getResources().getString(R.string.tc_rsv_hour),
                parent.getResources().getString(R.string.tc_rsv_minute),
                parent.getResources().getString(R.string.tc_rsv_duration),
                parent.getResources().getString(R.string.tc_rsv_persons_list)};
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, dateRestriction, selectionArgs, null, null, null, null);
        if (allItems != null && allItems.moveToFirst()) {
            int index = 0;
            while (true) {
                Long rec_id = new Long(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_id))));
                ContentValues contentValues = new ContentValues();
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_year), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_year))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_month), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_month))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_day), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_day))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_hour), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_hour))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_minute), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_minute))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_duration), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_duration))));
                contentValues.put(parent.getResources().getString(R.string.tc_rsv_persons_list), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_persons_list))));
                PendingRow nextRow = new PendingRow(rec_id, contentValues);
                int i = index + 1;
                rows.add(index, nextRow);
                if (!allItems.moveToNext()) {
                    break;
                }
                index = i;
            }
        }
        if (allItems != null) {
            allItems.close();
        }
        return rows;
    }

    /**
     * Returns up to 50 non-cache appointments from today on, in date order, that have a normal or
     * SMS reminder due after a cutoff 3.5 minutes before now. Times come from
     * ReminderHelper.getReminderTime. Each row is returned once, even when both of its reminders
     * qualify, with the time, state, group, reminder, person and location columns.
     */
    public static ArrayList<PendingRow> getDueReminders(Context parent, DatabaseHelper dbh, long now) {
        boolean drives_acc;
        SystemClock.elapsedRealtime();
        ArrayList<PendingRow> list = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(13, 0);
        // The cutoff is now with the seconds zeroed, minus 210000 ms (3 min 30 s). Now at
        // 10:00:40.250 gives 09:56:30.250, so a reminder set for 09:57 still counts.
        long C_now2 = calendar.getTimeInMillis() - 210000;
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = {parent.getResources().getString(R.string.tc_id), parent.getResources().getString(R.string.tc_rsv_year), parent.getResources().getString(R.string.tc_rsv_month), parent.getResources().getString(R.string.tc_rsv_day), parent.getResources().getString(R.string.tc_rsv_hour), parent.getResources().getString(R.string.tc_rsv_minute), parent.getResources().getString(R.string.tc_rsv_duration), parent.getResources().getString(R.string.tc_rsv_state), parent.getResources().getString(R.string.tc_rsv_grp_id), parent.getResources().getString(R.string.tc_reminder_minutes), parent.getResources().getString(R.string.tc_reminder_mode), parent.getResources().getString(R.string.tc_sms_reminder_mode), parent.getResources().getString(R.string.tc_rsv_persons_list), parent.getResources().getString(R.string.tc_rsv_loc_lat), parent.getResources().getString(R.string.tc_rsv_loc_lng)};
        String[] selectionArgs = {parent.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + "", "-1", "-1"};
        String dateRestriction = parent.getResources().getString(R.string.tc_rsv_state) + " <> ? "
                + " AND ( " + parent.getResources().getString(R.string.tc_reminder_mode)
                + " <> ? OR " + parent.getResources().getString(R.string.tc_sms_reminder_mode)
                + " <> ? "
                + " ) AND ( strftime('%Y-%m-%d %H:%M:%S', "
                + parent.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("
                + parent.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
                + parent.getResources().getString(R.string.tc_rsv_day) + "), -2) "
                + " ||' '||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_hour)
                + "), -2) "
                + " ||':'||substr('0' || (" + parent.getResources().getString(R.string.tc_rsv_minute)
                + "), -2) "
                + " ||':'||'00', '-0 day' ) >= DATETIME('now', 'start of day') )";
        String sortOrder = parent.getResources().getString(R.string.tc_rsv_year) + "," + parent.getResources().getString(R.string.tc_rsv_month) + "," + parent.getResources().getString(R.string.tc_rsv_day) + "," + parent.getResources().getString(R.string.tc_rsv_hour) + "," + parent.getResources().getString(R.string.tc_rsv_minute);
        Cursor allItems = dbh.getWritableDatabase().query(tblName, columns, dateRestriction, selectionArgs, null, null, sortOrder, null);
        if (allItems != null && allItems.moveToFirst()) {
            int index = 0;
            while (list.size() < 100) {
                Long rec_id = new Long(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_id))));
                // drives_acc ends up true when either mode differs from -1, repeating the SQL
                // condition on the row.
                boolean drives_acc2 = allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_mode))) != -1;
                if (!drives_acc2) {
                    drives_acc = allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_sms_reminder_mode))) != -1;
                } else {
                    drives_acc = true;
                }
                if (drives_acc) {
                    // The Calendar was seeded from now, so event times keep now's milliseconds;
                    // the seconds are zeroed just after.
                    calendar.set(allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_year))), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_month))), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_day))), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_hour))), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_minute))));
                    calendar.set(13, 0);
                    long eventInMillis = calendar.getTimeInMillis();
                    long remindTime = ReminderHelper.getReminderTime(allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_mode))), eventInMillis);
                    long remind_sms_time = ReminderHelper.getReminderTime(allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_sms_reminder_mode))), eventInMillis);
                    // A mode must be above -1 for its reminder to count, and its time must be
                    // after the cutoff.
                    if ((allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_mode))) > -1 && remindTime > C_now2) || (allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_sms_reminder_mode))) > -1 && remind_sms_time > C_now2)) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_year), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_year))));
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_month), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_month))));
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_day), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_day))));
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_hour), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_hour))));
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_minute), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_minute))));
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_duration), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_duration))));
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_state), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_state))));
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_grp_id), Long.valueOf(allItems.getLong(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_grp_id)))));
                        contentValues.put(parent.getResources().getString(R.string.tc_reminder_minutes), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_minutes))));
                        contentValues.put(parent.getResources().getString(R.string.tc_reminder_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_reminder_mode))));
                        contentValues.put(parent.getResources().getString(R.string.tc_sms_reminder_mode), allItems.getInt(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_sms_reminder_mode))));
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_persons_list), allItems.getString(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_persons_list))));
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_loc_lat), allItems.getDouble(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_loc_lat))));
                        contentValues.put(parent.getResources().getString(R.string.tc_rsv_loc_lng), allItems.getDouble(allItems.getColumnIndex(parent.getResources().getString(R.string.tc_rsv_loc_lng))));
                        list.add(index, new PendingRow(rec_id.longValue(), contentValues));
                        index++;
                    }
                }
                // The list grows only when index grows, so list.size() equals index. The loop ends
                // when the cursor is exhausted or, with rows still left, once 50 rows are
                // collected, so the list never exceeds 50 rows.
                if (allItems.moveToNext()) {
                    if (index >= 50) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (allItems != null) {
            allItems.close();
        }
        return list;
    }

    /**
     * Empties the six footer text fields and hides the footer panel; in the main activity it also
     * shows main_add_round_btn again. The footer button set up in fillFooter calls this method.
     */
    public static void clearFooter(Activity parent) {
        ((TextView) parent.findViewById(R.id.fotter_hour_tv)).setText("");
        ((TextView) parent.findViewById(R.id.fotter_dur_tv)).setText("");
        ((TextView) parent.findViewById(R.id.fotter_cu_name)).setText("");
        ((TextView) parent.findViewById(R.id.fotter_srvcs_tv)).setText("");
        ((TextView) parent.findViewById(R.id.fotter_text)).setText("");
        ((TextView) parent.findViewById(R.id.fotter_text2)).setText("");
        parent.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
        if (parent instanceof CsAppMl21Activity) {
            parent.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inserts values as a new row and returns its row id, or -1 when the insert throws, for
     * example on a constraint failure such as a duplicate _id.
     */
    public static long insertAppointment(ContentValues values, Activity parent, DatabaseHelper dbh) {
        String tblName = parent.getResources().getString(R.string.db_tbl_appointment);
        try {
            return dbh.getWritableDatabase().insertOrThrow(tblName, null, values);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Rebuilds one appointment from backup lines and inserts it with recId as its _id. Each line
     * is matched by its numbered opening marker, using the numbering exportAppointments writes,
     * and the text after the first '>' is base64-decoded. Lines with no known marker are ignored.
     * Any failure while decoding or parsing discards the whole record, so nothing is inserted. The
     * insert result is not checked, so an existing _id leaves that row as it was.
     */
    public static void restoreAppointment(Activity parent, DatabaseHelper dbh, long recId, String[] lines, boolean emailGroupsSelected) {
        ContentValues recValues = new ContentValues();
        String ltt = parent.getResources().getString(R.string.lt);
        String gtt = parent.getResources().getString(R.string.gt);
        try {
            // _id is put first, so the restored row keeps the id from the backup record instead of
            // getting a new one.
            recValues.put(parent.getResources().getString(R.string.tc_id), Long.valueOf(recId));
            for (String line : lines) {
                if (line.startsWith(ltt + "0" + gtt)) {
                    // new Integer(...) throws NumberFormatException for non-numeric text, and the
                    // outer catch then discards the whole record.
                    recValues.put(parent.getResources().getString(R.string.tc_rsv_repeat_mode), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                } else if (line.startsWith(ltt + "1" + gtt)) {
                    recValues.put(parent.getResources().getString(R.string.tc_rsv_seq_id), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                } else {
                    if (line.startsWith(ltt + "2" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_seq_to_date), BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                    } else if (line.startsWith(ltt + "3" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_year), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                    } else if (line.startsWith(ltt + "4" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_month), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                    } else if (line.startsWith(ltt + "5" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_day), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                    } else if (line.startsWith(ltt + "6" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_hour), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                    } else if (line.startsWith(ltt + "7" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_minute), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                    } else if (line.startsWith(ltt + "8" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_duration), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                    } else if (line.startsWith(ltt + "9" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_state), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                    } else if (line.startsWith(ltt + "10" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_title), BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                    } else if (line.startsWith(ltt + "11" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_note), BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                    } else if (line.startsWith(ltt + "12" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_grp_id), new Long(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                    } else if (line.startsWith(ltt + "13" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_reminder_minutes), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                    } else if (line.startsWith(ltt + "14" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_reminder_mode), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                    } else if (line.startsWith(ltt + "15" + gtt)) {
                        recValues.put(parent.getResources().getString(R.string.tc_rsv_progress_note), BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                    } else {
                        if (line.startsWith(ltt + "16" + gtt)) {
                            recValues.put(parent.getResources().getString(R.string.tc_sms_reminder_mode), new Integer(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))).intValue());
                        } else if (line.startsWith(ltt + "17" + gtt)) {
                            recValues.put(parent.getResources().getString(R.string.tc_rsv_persons_list), BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                        } else if (line.startsWith(ltt + "18" + gtt)) {
                            recValues.put(parent.getResources().getString(R.string.tc_rsv_srvcs), BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                        } else if (line.startsWith(ltt + "19" + gtt)) {
                            // Latitude and longitude go through new Double, so a value that is not
                            // a number also discards the record.
                            recValues.put(parent.getResources().getString(R.string.tc_rsv_loc_lat), new Double(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                        } else if (line.startsWith(ltt + "20" + gtt)) {
                            recValues.put(parent.getResources().getString(R.string.tc_rsv_loc_lng), new Double(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                        } else {
                            if (line.startsWith(ltt + "21" + gtt)) {
                                recValues.put(parent.getResources().getString(R.string.tc_rsv_rtc_start_ts), new Long(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                            } else if (line.startsWith(ltt + "22" + gtt)) {
                                recValues.put(parent.getResources().getString(R.string.tc_rsv_rtc_duration_ms), new Long(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The null set here is what stops the insert below.
            recValues = null;
        }
        if (recValues != null) {
            insertAppointment(recValues, parent, dbh);
        }
    }

    /**
     * Returns true when the date has no APPOINTMENT_STATE_OK rows; rows in other states are not
     * counted. The loop counts every row, but only zero or non-zero affects the result.
     */
    public static boolean isDayEmpty(Context cx, DatabaseHelper db, int wASelectedYear, int wASelectedMonth, int wASelectedDay) {
        int calc = 0;
        String tblName = cx.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = {cx.getResources().getString(R.string.tc_id)};
        String dateRestriction = cx.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                + cx.getResources().getString(R.string.tc_rsv_year)
                + " = ? AND " + cx.getResources().getString(R.string.tc_rsv_month)
                + " = ? AND " + cx.getResources().getString(R.string.tc_rsv_day)
                + " = ? ";
        String[] selectionArgs = {cx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) + "",
                wASelectedYear + "", wASelectedMonth + "", wASelectedDay + ""};
        Cursor allItems = db.getWritableDatabase().query(tblName, columns, dateRestriction, selectionArgs, null, null, null, null);
        if (allItems != null && allItems.moveToFirst()) {
            calc = 0;
            do {
                calc++;
            } while (allItems.moveToNext());
        }
        if (allItems != null) {
            allItems.close();
        }
        return calc == 0;
    }

    /**
     * fillFooter registers this only when parent is a MapMainOSMAct, which is why the cast holds.
     * The clicked view is ignored, and the footer container is passed to showAppointmentDialog
     * instead.
     */
    private static void onFooterMapClick(Activity parent, long recId, View view) {
        ((MapMainOSMAct) parent).showAppointmentDialog(recId, parent.findViewById(R.id.listview_footerC));
    }

    /**
     * Moves every APPOINTMENT_STATE_OK row of the source date to the new date in one update,
     * keeping the ids and all other columns. AutoSmsSender runs with mode 2 for the old date
     * before the update and with mode 1 for the new date after it. The rows are therefore still on
     * the old date for the first call and already on the new date for the second.
     */
    public static void moveAppointmentsToDate(Context cx, DatabaseHelper db, int wASelectedYear, int wASelectedMonth, int wASelectedDay, int newYear, int newMonth, int newDay) {
        String tblName = cx.getResources().getString(R.string.db_tbl_appointment);
        String whereClause = cx.getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                + cx.getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                + cx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                + cx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String[] selectionArgs = {cx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) + "",
                wASelectedYear + "", wASelectedMonth + "", wASelectedDay + ""};
        ContentValues values = new ContentValues();
        values.put(cx.getResources().getString(R.string.tc_rsv_year), newYear);
        values.put(cx.getResources().getString(R.string.tc_rsv_month), newMonth);
        values.put(cx.getResources().getString(R.string.tc_rsv_day), newDay);
        AutoSmsSender.sendAutoConfirmationsForRange(wASelectedYear, wASelectedMonth, wASelectedDay, 2, cx, db);
        db.getWritableDatabase().update(tblName, values, whereClause, selectionArgs);
        AutoSmsSender.sendAutoConfirmationsForRange(newYear, newMonth, newDay, 1, cx, db);
    }
}
