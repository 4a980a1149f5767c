/*
 * Lets the user set a quantity for each service of an appointment and hands the choice back in the
 * same packed "svi" form it came in. onCreate unpacks the incoming services into the quantities
 * and prices maps, keyed by service id. showServices builds the rows from ServiceStore and records
 * the shown services and their quantity labels. The plus and minus buttons change only the
 * quantities map and the matching label, so the counts survive a rebuild of the rows after
 * ServiceEditAct saves. On OK, packServices walks the shown services in list order.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.PendingRow;
import app.core.ServiceStore;
import app.core.UiHelper;
import items.ServiceItem;

/**
 * Picks the services of an appointment and their quantities.
 * In and out: extra "svi", the packed services "sid:qty:price,..." (price -1 = the service's own price).
 * OK returns RESULT_OK with the services whose quantity is above 0; cancel returns RESULT_CANCELED.
 * Add opens ServiceEditAct for a new service, a long press on a row for that service.
 */
public class ServiceSelectAct extends Activity {

    private static final int EDIT_SERVICE_REQUEST = 1;

    Activity activity = this;
    private DatabaseHelper dbHelper;

    // services shown, in list order
    private final ArrayList<PendingRow> services = new ArrayList<PendingRow>();
    // service id -> picked quantity
    private final HashMap<Long, Integer> quantities = new HashMap<Long, Integer>();
    // service id -> price carried in with the extra
    private final HashMap<Long, Double> prices = new HashMap<Long, Double>();
    // service id -> quantity label of its row
    private final HashMap<Long, TextView> qtyViews = new HashMap<Long, TextView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.service_select_act);
        ((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_ServicesC));

        dbHelper = new DatabaseHelper(getApplicationContext());

        String packed = getIntent().getStringExtra("svi");
        if (packed == null) packed = "";
        // Duplicate ids are merged: "4:2:-1,4:1:9.5" gives service 4 a quantity of 3 and keeps the
        // first price, -1.
        for (ServiceItem item : AppointmentRepository.parseServiceItems(packed)) {
            Long sid = Long.valueOf(item.getServiceId());
            // A quantity of 0 or less in the extra is raised to 1, so each service already on the
            // appointment starts selected.
            int qty = item.getQty() > 0 ? item.getQty() : 1;
            if (quantities.containsKey(sid)) qty += quantities.get(sid);
            quantities.put(sid, qty);
            if (!prices.containsKey(sid)) prices.put(sid, item.getPrice());
        }

        showServices();

        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("svi", packServices());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ((ImageButton) findViewById(R.id.add_new_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editService(-1L);
            }
        });
    }

    // ServiceEditAct: extra "id" (-1 = new); RESULT_OK after a save or delete
    private void editService(long sid) {
        Intent intent = new Intent(activity, ServiceEditAct.class);
        intent.putExtra("id", sid);
        startActivityForResult(intent, EDIT_SERVICE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_SERVICE_REQUEST && resultCode == RESULT_OK) showServices();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }

    // one row per enabled service, plus disabled ones already on the appointment
    private void showServices() {
        LinearLayout rows = (LinearLayout) findViewById(R.id.srvc_rows_ll);
        // services and qtyViews are cleared first so that packServices and the labels match only
        // the rows built below.
        rows.removeAllViews();
        services.clear();
        qtyViews.clear();

        String currency = "";
        try {
            // The currency is the first word of the payment-units config, split at a comma or
            // space: "EUR, USD" gives "EUR". Any exception, such as one from a missing value,
            // leaves it empty.
            currency = ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
        } catch (Exception e) {
        }

        for (PendingRow service : ServiceStore.listServices(activity, dbHelper)) {
            final Long sid = Long.valueOf(service.getId());
            ContentValues cv = service.getValues();
            Integer enabled = cv.getAsInteger(getString(R.string.tc_srvc_enabled));
            // A null enabled value counts as enabled. Once a service id is in quantities, even at
            // 0, its disabled row keeps being shown across rebuilds.
            if ((enabled != null && enabled == 0) && !quantities.containsKey(sid)) continue;
            services.add(service);

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView nameTv = new TextView(activity);
            double price = cv.getAsDouble(getString(R.string.tc_srvc_price));
            // Whole prices print with no decimals and others with two: 12.0 shows as "12" and 12.5
            // as "12.50".
            String pricePattern = price % 1.0d != 0.0d ? "%.2f" : "%.0f";
            nameTv.setText(cv.getAsString(getString(R.string.tc_srvc_name)) + "\n( "
                    + DateTimeFormats.formatDuration(activity, cv.getAsInteger(getString(R.string.tc_srvc_def_dur_mins)))
                    + " / " + String.format(pricePattern, price) + " " + currency + " )");
            row.addView(nameTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            Button minusBtn = new Button(activity);
            minusBtn.setText("-");
            row.addView(minusBtn);

            TextView qtyTv = new TextView(activity);
            row.addView(qtyTv);
            // The map is refilled on each rebuild, so updateQuantityLabel reaches the label of the
            // current row.
            qtyViews.put(sid, qtyTv);

            Button plusBtn = new Button(activity);
            plusBtn.setText("+");
            row.addView(plusBtn);

            minusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeQuantity(sid, -1);
                }
            });
            plusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeQuantity(sid, 1);
                }
            });
            // A long press opens this service in ServiceEditAct; a save or delete comes back
            // through onActivityResult and rebuilds the list, keeping the quantities.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    editService(sid);
                    return true;
                }
            });

            rows.addView(row);
            updateQuantityLabel(sid);
        }
    }

    private void changeQuantity(Long sid, int delta) {
        // Minus at 0 stays at 0; a service first touched here starts from 0, so a plus gives 1.
        int qty = quantities.containsKey(sid) ? quantities.get(sid) : 0;
        qty += delta;
        if (qty < 0) qty = 0;
        quantities.put(sid, qty);
        updateQuantityLabel(sid);
    }

    private void updateQuantityLabel(Long sid) {
        TextView qtyTv = qtyViews.get(sid);
        // A service without a shown row has no label to update.
        if (qtyTv == null) return;
        int qty = quantities.containsKey(sid) ? quantities.get(sid) : 0;
        qtyTv.setText(" " + qty + " ");
    }

    // "sid:qty:price,..." of the shown services with a quantity above 0, in list order
    private String packServices() {
        String packed = "";
        for (PendingRow service : services) {
            Long sid = Long.valueOf(service.getId());
            int qty = quantities.containsKey(sid) ? quantities.get(sid) : 0;
            // Services at quantity 0 are left out, and so are services not in the shown list, even
            // if they hold a quantity.
            if (qty < 1) continue;
            // A service picked during this session has no carried price and is written with -1, so
            // its own price applies.
            double price = prices.containsKey(sid) ? prices.get(sid) : -1.0d;
            if (!packed.isEmpty()) packed += ",";
            // Example: service 4 at quantity 3 with price -1 followed by service 7 at 1 with 9.5
            // pack to "4:3:-1.0,7:1:9.5", because doubles are appended in Java's default form.
            packed += sid + ":" + qty + ":" + price;
        }
        return packed;
    }
}
