/*
 * Shows a running-clock dialog for one appointment, keeping its start timestamp and accumulated
 * milliseconds in the appointment row via AppointmentRepository. A background TimerThread rereads
 * that row each second while running and posts display refreshes through the supplied Handler. The
 * start/pause and reset buttons write the row, then redraw through updatePlayButton and
 * updateTimeDisplay. Dismissing the dialog ends the thread's loop and sends an empty message to
 * the caller's Callback. For unlicensed users, a clock that has been running for more than five
 * minutes is hidden and its button disabled.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.R;
import app.ui.StyledDialog;

public class DurationDialog {
    /**
     * Shared by the worker loop, both button listeners and onDismissed; each showDurationDialog
     * call replaces it with a fresh thread.
     */
    TimerThread timer;

    /**
     * Wraps the polling Runnable with two flags: running decides whether a tick refreshes the
     * display, and finished makes the loop exit.
     */
    class TimerThread extends Thread {
        private boolean running = false;
        boolean finished = false;
        TimerThread(Runnable r) {
            super(r);
            running = false;
        }
        public boolean isRunning() {
            return running;
        }
        public void setRunning(boolean running) {
            this.running = running;
        }
    };

    /*******************************************************************************************************
     * called on dialog dismiss
     *******************************************************************************************************/
    private void onDismissed(Callback callback, DialogInterface dialog)
    {
        // Setting finished makes the worker loop break on its next check, within about one second.
        try { if(timer!=null) timer.finished = true; } catch(Exception e){}
        // The Handler uses the calling thread's looper, and the empty Message only signals the
        // callback that the dialog closed.
        Handler hnd = new Handler(callback);
        Message msg = new Message();
        hnd.sendMessage(msg);
    }

    /******************************************************************************************************************
     * update button image
     *******************************************************************************************************************/
    final void updatePlayButton(Dialog dialog, boolean isTimerRunning)
    {
        ImageView iv = dialog.findViewById(R.id.startpause_btn);
        iv.setImageResource(isTimerRunning ? R.drawable.ic_pause_y : R.drawable.ic_play_g);
    }

    /******************************************************************************************************************
     * update time displayed
     *******************************************************************************************************************/
    final void updateTimeDisplay(Dialog dialog, long startts, long duration) {
        // A positive start timestamp means the clock is running, so the time since that start is
        // added to the stored total; zero means stopped.
        if (startts > 0) {
            duration += System.currentTimeMillis() - startts;
        }

        String time = "";
        // Worked example: 3,723,000 ms gives days 0, hours 1, minutes 62 and seconds 3, so the
        // text is "1 :  2 : 03". Minutes use space-padded %2d and seconds zero-padded %02d.
        int days = (int) (duration / (1000 * 60 * 60 * 24));
        if (days > 0) {
            time += days + " : ";
        }
        int hours = (int) (duration / (1000 * 60 * 60));
        // Hours appear once a days part exists or at least one hour has passed, and are shown
        // modulo 24 after days.
        if (!time.isEmpty() || hours > 0) {
            time += String.format("%d", hours % 24) + " : ";
        }
        int minutes = (int) (duration / (1000 * 60));
        time += String.format("%2d", minutes % 60);
        int ss = (int) (duration / 1000);
        time += " : " + String.format("%02d", ss % 60);

        TextView timeView = dialog.findViewById(R.id.time_tv);
        timeView.setText(time);

        // fade in/out while running
        if (startts > 0) {
            // Loaded and started again on every refresh, which is once per second from the worker
            // while running.
            Animation animIn = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.rtc_timer_anim_fo);
            TextView tv = dialog.findViewById(R.id.time_tv);
            tv.startAnimation(animIn);
        } else {
            TextView tv = dialog.findViewById(R.id.time_tv);
            tv.clearAnimation();
        }

        // clock running for more than 5 min, obtain premium
        if (!SubscriptionPeriods.isLicensed(dialog.getContext()) && startts > 0 && duration > 5 * 60000) {
            // Runs with the elapsed time already added, so 300,000 ms of total running time is the
            // limit; the text is swapped for the purchase message and the button is dimmed and
            // disabled.
            dialog.findViewById(R.id.time_tv).clearAnimation();
            dialog.findViewById(R.id.time_tv).setVisibility(View.GONE);
            dialog.findViewById(R.id.purchase_msg_tv).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.startpause_btn).setAlpha(0.7f);
            dialog.findViewById(R.id.startpause_btn).setEnabled(false);
        } else {
            // Every other case, including a stopped clock, restores the normal views, so a reset
            // re-enables the button.
            dialog.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);
            dialog.findViewById(R.id.startpause_btn).setAlpha(1f);
            dialog.findViewById(R.id.startpause_btn).setEnabled(true);
        }
    }

    /******************************************************************************************************************
     * show duration dialog for given appointment
     *******************************************************************************************************************/
    public void showDurationDialog(final Activity activity, final DatabaseHelper dbHelper, final Handler hnd, final Callback callback, long _id)
    {
        // The row is reread by id on every tick and click, so edits made elsewhere to the stored
        // values are picked up.
        final long appointmentId = _id;

        // read appointment
        final ContentValues order = AppointmentRepository.loadAppointment(appointmentId, activity, dbHelper);
        // No dialog is created when the appointment cannot be loaded or has no columns.
        if(order==null || order.size()==0) {
            return;
        }

        // create dialog
        final Dialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.rtc_duration_dlg);
        dialog.setTitle( activity.getString( R.string.text_DurationClock ) );
        UiHelper.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Clears only the blur flag and keeps the other window flags as they are.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(lp);

        // purchase text switched off
        dialog.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);

        // timer
        timer = new TimerThread(new Runnable() {
            @Override
            public void run() {
                // Exits when the timer is gone, finished is set or the dialog is no longer
                // showing; otherwise it polls once per second.
                while( true){
                    if( timer==null ) break;
                    if( timer.finished ) break;
                    if( dialog==null || !dialog.isShowing() ) {
                        break;
                    }

                    // update time display if running
                    if( timer.isRunning() )
                    {
                        // read values
                        final ContentValues app = AppointmentRepository.loadAppointment(appointmentId, activity, dbHelper);
                        // A missing row skips this tick and retries after a second, without
                        // touching the display.
                        if(app == null || app.size()==0) { try {Thread.sleep(1000);} catch(Exception e) {} continue; }
                        // View changes are posted to hnd instead of being made on this worker
                        // thread.
                        hnd.post(new Runnable() {
                            @Override
                            public void run() {
                                updateTimeDisplay(dialog, app.getAsLong(activity.getString( R.string.tc_rsv_rtc_start_ts )),
                                        app.getAsLong(activity.getString( R.string.tc_rsv_rtc_duration_ms )));
                            }
                        });
                    }

                    // wait
                    try {Thread.sleep(1000);} catch(Exception e) {} // sleep 1 second
                }
            }
        });

        // start pause button
        dialog.findViewById(R.id.startpause_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zero defaults mean stopped with nothing accumulated, and stay in place only if
                // the row lacks the values.
                long startts = 0;
                long duration = 0;
                final ContentValues app = AppointmentRepository.loadAppointment(appointmentId, activity, dbHelper);
                if( app == null ) return;
                if( app != null ) {
                    startts = app.getAsLong(activity.getString( R.string.tc_rsv_rtc_start_ts ));
                    duration = app.getAsLong(activity.getString( R.string.tc_rsv_rtc_duration_ms ));
                }

                // clock running for more than 5 min, obtain premium
                long testDuration = (startts>0) ? duration + (System.currentTimeMillis()-startts) : duration;
                // Blocks both pause and resume once past the limit. Example: started ten minutes
                // ago with 0 stored gives 600,000 ms, over 300,000, so the click does nothing.
                if (!SubscriptionPeriods.isLicensed(dialog.getContext()) && startts > 0 && testDuration > 5 * 60000) {
                    return;
                }

                // toggle running state
                if( timer.isRunning() ) {
                    // stop the timer
                    try {timer.setRunning(false);}catch(Exception e){}

                    // save to db
                    app.clear();
                    // Pausing stores start 0 and folds elapsed time into the total: 60,000 ms
                    // stored plus 30 s running writes 90,000.
                    app.put(activity.getString( R.string.tc_rsv_rtc_start_ts ), 0 ); // set to 0
                    app.put(activity.getString( R.string.tc_rsv_rtc_duration_ms ), duration + (System.currentTimeMillis() - startts) );
                }
                else {
                    // re-start the timer
                    app.put(activity.getString( R.string.tc_rsv_rtc_start_ts ), System.currentTimeMillis());
                    // Starting a thread twice throws, so start is called only when it is not
                    // alive.
                    try {timer.setRunning(true);}catch(Exception e){}
                    try {if(!timer.isAlive())timer.start();}catch(Exception e){}
                }
                // write to database
                AppointmentRepository.updateAppointment(appointmentId, app, activity, dbHelper);

                // update ui
                updatePlayButton(dialog, timer.isRunning() );
                // Redraws from the values just written rather than rereading the row.
                updateTimeDisplay(dialog, app.getAsLong(activity.getString( R.string.tc_rsv_rtc_start_ts )), app.getAsLong(activity.getString( R.string.tc_rsv_rtc_duration_ms )));
            }
        } );

        // reset button
        dialog.findViewById(R.id.reset_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback acts only when message.arg1 identifies the confirm dialog's ok
                // button; any other result leaves the clock unchanged.
                ConfirmDeleteDialog.showConfirmDeleteDialog( dialog.findViewById( R.id.reset_btn ), "?", new Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        switch( message.arg1 ){
                            case R.id.ok_btn:
                                // set timer off
                                try {timer.setRunning(false);}catch(Exception e){}

                                // reset database values
                                ContentValues app = new ContentValues();
                                // Both values are written as zero, which updateTimeDisplay treats
                                // as stopped and empty.
                                app.put(activity.getString( R.string.tc_rsv_rtc_start_ts ), 0 ); // set to 0
                                app.put(activity.getString( R.string.tc_rsv_rtc_duration_ms ), 0 ); // set to 0
                                AppointmentRepository.updateAppointment(appointmentId, app, activity, dbHelper);

                                // update ui
                                updatePlayButton(dialog, timer.isRunning());
                                updateTimeDisplay(dialog, 0, 0 );
                                break;
                        }
                        // Returning false reports the message as not handled.
                        return false;
                    }
                }, false );
            }
        }  );

        // initial update ui
        TextView timeView = dialog.findViewById(R.id.time_tv);
        // Placeholder text, replaced by the updateTimeDisplay call at the end of this method.
        timeView.setText("0:00:00 s" );

        // on dismiss handler
        dialog.setOnDismissListener((d) -> onDismissed(callback, d));

        // show dialog
        dialog.show();

        // start timer
        if( order.getAsLong(activity.getString( R.string.tc_rsv_rtc_start_ts )) > 0 )
        {
            // A clock that was already running when the dialog opened resumes ticking without a
            // click.
            try {timer.setRunning(true);}catch(Exception e){}
            try {if(!timer.isAlive())timer.start();}catch(Exception e){}
        }

        // update ui
        updatePlayButton(dialog, timer.isRunning());
        // The first draw uses the values loaded at open, so elapsed time since the stored start
        // shows immediately.
        updateTimeDisplay(dialog, order.getAsLong(activity.getString( R.string.tc_rsv_rtc_start_ts )), order.getAsLong(activity.getString( R.string.tc_rsv_rtc_duration_ms )));
    }
}
