/*
 * Handles two broadcast actions. "BE" records the alarm as disabled and stops AlarmAudioService.
 * "AT" keeps the device awake and hands the five reminder time extras to ReminderService, started
 * as a foreground service.
 */
package app.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.rmd.AlarmAudioService;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context , Intent intent )
	{
		if( ( intent.getAction() != null ) && intent.getAction().equals( "BE" ) )
		{
			// save alarm state - disabled
			SharedPreferences sp = context.getSharedPreferences( context.getPackageName() ,
					Context.MODE_PRIVATE );
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean( "alen" , false );
			// commit writes synchronously, so the "alen" flag is stored before the audio is
			// stopped.
			ed.commit();
			// remove alarm
			AlarmAudioService.stopAlarm( context );

			Intent i = new Intent( context , AlarmAudioService.class );
			context.stopService( i );

			return;
		}

		// When asked for AT
		if( ( intent.getAction() != null ) && intent.getAction().equals( "AT" ) )
		{
			// The wake lock is taken before the service is started so the CPU stays awake until
			// ReminderService runs; any missing extra is forwarded as -1.
			ReminderService.acquireWakeLock( context );

			Intent i = new Intent( context , ReminderService.class );
			i.putExtra( "ry" , intent.getIntExtra( "ry" , -1 ) );
			i.putExtra( "rm" , intent.getIntExtra( "rm" , -1 ) );
			i.putExtra( "rd" , intent.getIntExtra( "rd" , -1 ) );
			i.putExtra( "rh" , intent.getIntExtra( "rh" , -1 ) );
			i.putExtra( "rhm" , intent.getIntExtra( "rhm" , -1 ) );
			i.setAction( "AT" );
			ContextCompat.startForegroundService( context , i );

			return;
		}
	}

}
