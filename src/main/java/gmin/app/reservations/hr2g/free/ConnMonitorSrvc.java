/*
 * A foreground service that shows a status-bar notification and, on its start action, waits on a
 * background handler thread for the default network to become available. When it does, it calls
 * SrvcWebCal.startUpdate with "GDC" or "GDG" for each kind of data WebCalUpdateHelper reports as
 * pending, then stops itself. onStartCommand stores the intent action in a shared field, promotes
 * the service to foreground, then posts an empty message whose handler reads that field. shutdown
 * undoes the network callback, wake lock, notification and looper, and runs from both the stop
 * action and onDestroy.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.core.WebCalUpdateHelper;
import gmin.app.reservations.hr2g.free.webcal.SrvcWebCal;
import common.BatteryOptimizer;

public class ConnMonitorSrvc extends Service {
	
	 private Looper looper;
	 private ConnMonitorSrvc.ServiceHandler handler;
	/**
	 * Holds only the most recent start action; each queued message reads this one value rather
	 * than its own intent.
	 */
	String action;

	/**
	 * Network callback - for connection status
	 */
	ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * Released through BatteryOptimizer and reset to null by releaseWakeLock, only while held.
     */
    private PowerManager.WakeLock	wakeLock = null;
	
	

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; returning null gives clients no interface.
		return null;
	}
	

	/**
	 * Stop service
	 */
	private void shutdown() {
        stopForeground(true);

		try {
			NotificationManagerCompat.from(getApplicationContext()).deleteNotificationChannel(getString(R.string.text_NC_ID_BgProcessing));
		} catch (Exception e) {
			//
		}
		// onAvailable unregisters the callback without clearing this field, so a second unregister
		// here can throw, which the catch absorbs.
		if (networkCallback != null) {
			try {
				((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
			} catch (Exception e) {
				//
			}
			networkCallback = null;
		}
        releaseWakeLock(getApplicationContext());

		// stopSelf leads to onDestroy, which calls shutdown again; the null checks make that
		// second pass skip the callback and wake lock.
		if (looper!=null) looper.quit();
		ConnMonitorSrvc.this.stopSelf();
	} // shutdown()

	
	/**
	 * Called when service is created
	 */
	@Override
	public void onCreate() {
		// Start up the thread running the service.  Creating the HandlerThread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
        thread.start();
 
        // Get the HandlerThread's Looper and use it for our Handler 
        looper = thread.getLooper();
        // onStartCommand posts to this handler, so it must exist before any start command arrives.
        handler = new ConnMonitorSrvc.ServiceHandler(looper);

	}

	/**
	 * Called when service is destroyed
	 */
	@Override
	public void onDestroy() {
		shutdown();
	}

	

	/**
	 * Show foreground notification
	 * Makes the service to persist
	 */
	private void showForegroundNotification(Context context) {

		String channelId = getString(R.string.text_NC_ID_WebCalendarUpdate_stbar);		
		
		// Notification channels exist only from API 26; older versions use the builder's own sound
		// and priority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  ) {

			CharSequence channelName = getString(R.string.text_NCname_WebCalendarUpdate_stbar);
			int importance = NotificationManager.IMPORTANCE_LOW;   // + fara sunet	
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			notificationChannel.setShowBadge(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q  ) {
				notificationChannel.setAllowBubbles(false);
			}		
			AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
			// A null sound keeps the channel silent.
			notificationChannel.setSound(null, attrs);
			NotificationManagerCompat.from(context).createNotificationChannel(notificationChannel);
		}
		
		NotificationManagerCompat notyficationManager = NotificationManagerCompat.from(context);	
		Intent stopIntent = new Intent(context, NotyficationReceiver.class);
		stopIntent.setAction("ConnMonitorSrvc:stop");			
		// Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent; both the
		// action button and tapping the notification broadcast the stop action to
		// NotyficationReceiver.
		PendingIntent stopActionPending = PendingIntent.getBroadcast(context.getApplicationContext(), 1, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, channelId)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.app_ico))
                            .setSmallIcon(R.drawable.stbar_webcalerr_blink)
                            .addAction(new NotificationCompat.Action(R.drawable.ic_delete, getString(R.string.text_cancel), stopActionPending ) )
                            .setContentTitle(context.getString(R.string.text_WebCalNotUpToDate))
				.setPriority(NotificationCompat.PRIORITY_MIN).setContentIntent(stopActionPending)
				.setSound(null, AudioManager.STREAM_NOTIFICATION);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder = builder.setChannelId(channelId);
		Notification note = builder.build();

		// The same id 1 is passed to startForeground, so one notification is posted and then bound
		// to the foreground state.
		notyficationManager.notify(1, note);
		
		// Run as a foreground service
		try {
			// If promotion fails, the exception is printed and the service keeps running without
			// foreground status.
			startForeground(1, note);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }		
	
    /**
     * <summary> Release wake lock </summary>
     * @param ctx
     */
    public void releaseWakeLock(Context ctx) {
		if (wakeLock!=null && wakeLock.isHeld()) {
			(new BatteryOptimizer()).release(ctx, wakeLock);
			wakeLock = null;
		}
	}

	
	/**
	 * Start service
	 */
	@Override
	public int onStartCommand(Intent startintent, int flags, int startId) {


		// A restart with a null intent, or an intent without an action, does nothing, and
		// START_NOT_STICKY keeps the system from recreating the service.
		if (startintent==null || startintent.getAction()==null) return Service.START_NOT_STICKY;

		action = startintent.getAction();
		
		showForegroundNotification(getApplicationContext());
 
		
        // Send a message to the thread where we can use it
        Message msg = handler.obtainMessage();
        // The message carries no data; the handler relies only on the action field.
        handler.sendMessage(msg);
	
		return Service.START_NOT_STICKY;
	}
	
    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
           
        	// onStartCommand never sets arg1, so this is 0.
        	final int finishId = msg.arg1;

        	
			//#####################################################################################
			// START SIGNAL MONITORING
			//####################################################################################
			if(action.equals("ConnMonitorSrvc:start")) {
				// registerDefaultNetworkCallback needs API 24; below that the start action only
				// leaves the notification showing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// A repeated start while a callback is registered does not register a second
					// one.
					if (networkCallback == null) {
						networkCallback = new ConnectivityManager.NetworkCallback() {
							@Override
							public void onAvailable(Network network) {
								super.onAvailable(network);
								
								// The two checks are independent, so both updates may be started
								// for one network event.
								if (WebCalUpdateHelper.isCoDataWebPending(getApplicationContext())) 
									SrvcWebCal.startUpdate(getApplicationContext(), "GDC");

								if (WebCalUpdateHelper.isGridDataWebPending(getApplicationContext())) 
									SrvcWebCal.startUpdate(getApplicationContext(), "GDG");

								ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
								// The callback is one-shot: after the first available network it
								// unregisters itself and stops the service, which reaches shutdown
								// through onDestroy.
								cm.unregisterNetworkCallback(networkCallback);

								ConnMonitorSrvc.this.stopSelf();
							}

							@Override
							public void onLost(Network network) {
								super.onLost(network);
							}

							@Override
							public void onUnavailable() {
								super.onUnavailable();
							}
						};

						ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
						// If a default network already exists, onAvailable fires soon after
						// registration, so an online device triggers the updates at once.
						cm.registerDefaultNetworkCallback(networkCallback);
					}
				}
			}
			

			//#####################################################################################
			// STOP SIGNAL MONITORING
			//####################################################################################
			else if(action.equals("ConnMonitorSrvc:stop")) {
				// This runs on the handler thread, so quitting the looper ends that thread once
				// this message returns.
				shutdown();
			}
			


            
            
        } // handleMessage
    } // ServiceHandler
	
	
	

}
