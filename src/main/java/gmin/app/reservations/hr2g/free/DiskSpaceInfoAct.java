/*
 * Shows storage figures and the size of the map-tile cache, and lets the user erase that cache.
 * Each onStart rebuilds the storage table and asks ClearMapCacheService (action "AGS") to measure
 * the tiles folder, while the erase button sends "AER" for the same folder. Results come back as
 * local broadcasts on "<package>.dc", whose extras the receiver turns into button and label
 * updates posted through handler; totalBytes carries the "ci" total over to later "dc" progress
 * messages. onDestroy unregisters the receiver and sends "AST" to the service.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Map;

import saf.util.BackupUploader;
import app.core.UiHelper;

/*
    Free memory info activity
 */
public class DiskSpaceInfoAct extends Activity {

    /**
     * Used as the Context inside anonymous listeners and runnables, where "this" would mean the
     * inner object.
     */
    Activity activity = this;

    /**
     * Created in onCreate before the receiver is registered, so broadcasts always find a handler
     * to post UI work to.
     */
    Handler handler = null;

    /**
     * Tiles folder sent to the service as the "FD" extra; stays null if AppStorage returns null.
     */
    String tilesPath = "";

    /**
     * Total set by a "ci" message and used as the divisor for "dc" progress; zero means no total
     * yet.
     */
    long totalBytes = 0;

    /**
     * Each extra is checked in turn; "ds" does not return, so an intent carrying "ds" and another
     * key updates both.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Matches the registered filter action; other actions are ignored.
            if (!intent.getAction().equals(getApplicationContext().getPackageName()+".dc")) return;

            // Cache size calulated
            if (intent.hasExtra("ds")) {
                final String newVal = intent.getStringExtra("ds");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setEnabled(true);
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setTextColor(0xffFFCC66);
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setText(activity.getString(R.string.text_Erase));
                        ((Button)findViewById(R.id.eraseBuffer_btn)).invalidate();

                        ((ProgressBar) findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.tempBufferSize_tv)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tempBufferSize_tv)).setText(newVal);
                        ((TextView) findViewById(R.id.tempBufferSize_tv)).invalidate();
                    }
                });
            }

            // Start of an erase run: the button shows "0 %" until "dc" updates arrive.
            if (intent.hasExtra("ci")) {
                totalBytes = intent.getLongExtra("ci", 0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        ((Button)findViewById(R.id.eraseBuffer_btn)).setText("0 %");
                    }
                });
                return;
            }

            if (intent.hasExtra("dc")) {
                // Progress before any "ci" total is dropped, which also keeps the division below
                // from dividing by zero.
                if (totalBytes==0) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: total 5,000,000 and received 1,250,000 gives 125,000,000 /
                        // 5,000,000 = "25 %".
                        long receivedBytes = intent.getLongExtra("dc", -1);
                        if (receivedBytes == 0) {
                            // A zero count is shown as one hundredth of the total, so the button
                            // reads "1 %" rather than "0 %".
                            receivedBytes = totalBytes / 100;
                        }

                        ((Button) findViewById(R.id.eraseBuffer_btn)).setText((receivedBytes * 100 / totalBytes) + " %");
                    }
                });
                return;
            }

            // Erase finished: the button is re-enabled and the cache size is reset to "0 B".
            if (intent.hasExtra("df")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setEnabled(true);
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setTextColor(0xffFFCC66);
                        ((Button)findViewById(R.id.eraseBuffer_btn)).setText(activity.getString(R.string.text_Erase));

                        ((ProgressBar) findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.tempBufferSize_tv)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tempBufferSize_tv)).setText("0 B");
                        ((TextView) findViewById(R.id.tempBufferSize_tv)).invalidate();
                    }
                });
                return;
            }
        }
    };

    /**
     * Clears the table first so repeated onStart calls do not add duplicate rows, then adds one
     * two-column row (label, value) per AppStorage entry.
     */
    private void showFreeMemory() {
        ((TableLayout) findViewById(R.id.freememTbl_tl)).removeAllViews();
        for (Map.Entry<String, String> me : AppStorage.getStorageInfo(activity).entrySet()) {
            TableRow tr = new TableRow(activity);
            TextView tv = new TextView(activity);
            tv.setTextAppearance(activity, R.style.dataForm_labelStyle);
            tv.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
            tv.setText(me.getKey());
            tr.addView(tv);
            tv = new TextView(activity);
            tv.setTextAppearance(activity, R.style.dataForm_labelStyle);
            tv.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
            tv.setText(me.getValue());
            tr.addView(tv);
            ((TableLayout) findViewById(R.id.freememTbl_tl)).addView(tr);
        }
        ((TableLayout) findViewById(R.id.freememTbl_tl)).invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyDialogTheme(activity);

        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.disk_space_act);

        handler = new Handler();

        tilesPath = AppStorage.getTilesPath(activity);
        // Returning here leaves both buttons unwired and the receiver unregistered, so no
        // broadcasts are handled.
        if (tilesPath==null || tilesPath.isEmpty()) return;
        // Example: "/storage/app" becomes "/storage/app/tiles"; a path already ending in "/tiles"
        // is kept.
        if (!tilesPath.endsWith(File.separator+"tiles")) tilesPath = tilesPath+File.separator+"tiles";

        BackupUploader backupUp = new BackupUploader();
        // Its suffix and path fill the header label, shown as "( suffix )" above the path.
        BackupUploader.TilesDirInfo td = backupUp.getStorageInfo(activity, tilesPath);

        ((TextView)findViewById(R.id.tilesDirPath_lbl)).setText("( "+td.getSuffix()+" )\n"+td.getPath());

        activity.findViewById(R.id.eraseBuffer_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Button)findViewById(R.id.eraseBuffer_btn)).setEnabled(false);
                ((Button)findViewById(R.id.eraseBuffer_btn)).setTextColor(0xffC0C0C0);

                ((TextView)findViewById(R.id.tempBufferSize_tv)).setVisibility(View.GONE);
                ((ProgressBar)findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.VISIBLE);

                Intent intent1 = new Intent(activity, ClearMapCacheService.class);
                intent1.setAction("AER");
                // The service is told which folder to clear through the "FD" extra.
                intent1.putExtra("FD", new String(tilesPath));
                activity.startService(intent1);
            }
        });

        activity.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Registered last, after handler and the button listeners exist.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(getApplicationContext().getPackageName() + ".dc"));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before stopping the service so late updates do not reach the finishing
        // activity.
        if (receiver!=null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // "AST" is sent on every destroy, whether or not a measurement or erase is running.
        Intent intent1 = new Intent(activity, ClearMapCacheService.class);
        intent1.setAction("AST");
        activity.startService(intent1);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to the foreground, refreshing the table and requesting a new cache
        // size.
        showFreeMemory();

        ((TextView)findViewById(R.id.tempBufferSize_tv)).setText("0 B");
        ((TextView)findViewById(R.id.tempBufferSize_tv)).setVisibility(View.GONE);
        ((ProgressBar)findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.VISIBLE);

        // A null path from onCreate skips the size request, leaving the spinner visible.
        if (tilesPath == null) return;
        Intent intent = new Intent(activity, ClearMapCacheService.class);
        intent.setAction("AGS");
        intent.putExtra("FD", new String(tilesPath));
        activity.startService(intent);
    }
}
