/*
 * Checks for an external SMS service and its permissions, and sends reminder texts for one
 * appointment through it. hasSmsService and hasSmsPermissions both look up the service package
 * named in resources. sendReminders fills the reminder template for each listed person and starts
 * the service with three parallel lists of captions, numbers and texts. Reminders are sent without
 * checking configuration switches or whether the appointment lies in the future.
 */
package app.reminder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.MapOverlayHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;

import app.common.AnalyticsPolicy;
import app.common.InfoDialog;

public class ReminderSmsSender
{
	/**
	 * Builds an explicit intent from the package and class names in resources and asks
	 * PackageManager which services resolve it; any match counts as installed.
	 */
	public static boolean hasSmsService( Context activity )
	{
		Intent i = new Intent();
		i.setClassName( activity.getString( R.string.libsms_pkg ) , activity.getString( R.string.libsms_sms_srvcD ) );
		PackageManager packageManager = activity.getPackageManager();
		boolean hasSmsService = false;
		List <ResolveInfo> lri = packageManager.queryIntentServices( i , 0 );
		hasSmsService = lri.size( ) > 0;
		for( ResolveInfo ri : lri )
		{
		}

		return hasSmsService;
	}

	/**
	 * Reads the permissions requested by the SMS service package together with their grant flags.
	 * The result starts true and is ANDed with the granted bit of each of the three checked
	 * permissions that the package requests. Permissions it does not request leave the result
	 * unchanged, so a package requesting none of them yields true. A missing package throws and
	 * yields false.
	 */
	public static boolean hasSmsPermissions( Context context )
	{
		PackageManager packageManager = context.getPackageManager();
		boolean hasSmsPermissions = false;
		try
		{
			PackageInfo pi = packageManager.getPackageInfo( context.getString( R.string.libsms_pkg ) ,
					PackageManager.GET_PERMISSIONS );
			String[] permissions = pi.requestedPermissions;
			hasSmsPermissions = true;
			if( permissions != null )
			{
				int[] permissionFlags = pi.requestedPermissionsFlags;
				// Example: SEND_SMS granted and WAKE_LOCK not granted gives true && true, then
				// true && false, ending false.
				for( int i = 0 , count = permissions.length ; i < count ; i++ )
					if( permissions[ i ] != null && !permissions[ i ].isEmpty( ) )
					{
						// check permissions
						if( permissions[ i ].equals( "android.permission.READ_PHONE_STATE" ) )
							hasSmsPermissions = hasSmsPermissions && ( permissionFlags[ i ] & PackageInfo.REQUESTED_PERMISSION_GRANTED ) != 0;
						if( permissions[ i ].equals( "android.permission.SEND_SMS" ) )
							hasSmsPermissions = hasSmsPermissions && ( permissionFlags[ i ] & PackageInfo.REQUESTED_PERMISSION_GRANTED ) != 0;
						if( permissions[ i ].equals( "android.permission.WAKE_LOCK" ) )
							hasSmsPermissions = hasSmsPermissions && ( permissionFlags[ i ] & PackageInfo.REQUESTED_PERMISSION_GRANTED ) != 0;
					}
			}
		}
		catch( Exception e )
		{
			hasSmsPermissions = false;
		}
		return hasSmsPermissions;
	}

	/**
	 * Shows an info dialog with the SMS-library-required text and the link passed to InfoDialog.
	 */
	public static void showSmsLibRequired( Activity activity )
	{
		InfoDialog.show( activity , "!" , activity.getString( R.string.text_SmsLibRequired ) ,
				"http://www.apps.example/apps/SMSlib" );
	}

	/**
	 * Loads the appointment and queues one reminder per person whose phone has at least four
	 * characters. The batch is sent only if at least one message was queued and the service is
	 * installed.
	 */
	public void sendReminders( Context context , DatabaseHelper dh , long appointmentID )
	{
		ContentValues appointmentValues = AppointmentRepository.loadAppointment( appointmentID , context , dh );
		// A missing or empty appointment row means nothing is sent.
		if( appointmentValues == null || appointmentValues.size() == 0 ) return;

		// send reminders
		ArrayList <String> smsCaptions = new ArrayList <String>();
		ArrayList <String> smsNumbers = new ArrayList <String>();
		ArrayList <String> smsTexts = new ArrayList <String>();

		smsCaptions.clear();
		smsNumbers.clear();
		smsTexts.clear();

		// One Calendar serves all persons. The same six fields are set from the same appointment
		// on each pass, so every message carries the same date and time.
		Calendar c = Calendar.getInstance();
		// rsv_count is the index of the last queued message, -1 meaning none; each add at the
		// incremented index appends, keeping the three lists aligned.
		int rsv_count = -1;
		ArrayList <Long> aPersons = AppointmentRepository.parseIdList( appointmentValues
				.getAsString( context.getString( R.string.tc_rsv_persons_list ) ) );

		for( Long iPerson : aPersons )
		{
			ContentValues userValues = CustomerTable.loadUserValues( iPerson.longValue() , context , dh );
			// A user row that is missing or empty is skipped.
			if( userValues == null || userValues.size() == 0 ) continue;

			String contactName = CustomerTable.getDisplayName( context , dh , iPerson.longValue() , 2 );
			String contactPhone = userValues.getAsString( context.getString( R.string.tc_user_tel_no ) );
			if( contactPhone.trim().length() < 4 ) continue;
			// initiate message
			String messageText = ConfigDatabase.getConfigValue( context , context.getString( R.string.appCfg_msgRmdTemplate ) );
			// set date
			c.set( Calendar.YEAR , appointmentValues.getAsInteger( context.getString( R.string.tc_rsv_year ) ) );
			// The stored month goes straight into Calendar.MONTH, which counts from 0.
			c.set( Calendar.MONTH , appointmentValues.getAsInteger( context.getString( R.string.tc_rsv_month ) ) );
			c.set( Calendar.DAY_OF_MONTH , appointmentValues.getAsInteger( context.getString( R.string.tc_rsv_day ) ) );
			c.set( Calendar.HOUR_OF_DAY , appointmentValues.getAsInteger( context.getString( R.string.tc_rsv_hour ) ) );
			c.set( Calendar.MINUTE , appointmentValues.getAsInteger( context.getString( R.string.tc_rsv_minute ) ) );
			c.set( Calendar.SECOND , 0 );

			// Each placeholder is replaced wherever it occurs. The name placeholders use display
			// modes 0 and 1, and the caption uses mode 2.
			messageText = messageText.replace( context.getString( R.string.smsPattern_date ) ,
					DateTimeFormats.formatDateTime( context , c ) );
			messageText = messageText.replace( context.getString( R.string.smsPattern_duration ) ,
					DateTimeFormats.formatDuration( context ,
							appointmentValues.getAsInteger( context.getString( R.string.tc_rsv_duration ) ) ) );
			messageText = messageText.replace( context.getString( R.string.smsPattern_gpsLocation ) ,
					MapOverlayHelper.formatCoordinates( appointmentValues
									.getAsDouble( context.getString( R.string.tc_rsv_loc_lat ) ) ,
							appointmentValues.getAsDouble( context.getString( R.string.tc_rsv_loc_lng ) ) ) );
			messageText = messageText.replace( context.getString( R.string.smsPattern_fname ) ,
					CustomerTable.getDisplayName( context , dh , iPerson.longValue() , 0 ) );
			messageText = messageText.replace( context.getString( R.string.smsPattern_name ) ,
					CustomerTable.getDisplayName( context , dh , iPerson.longValue() , 1 ) );
			messageText = messageText.replace(
					context.getString( R.string.smsPattern_signature ) ,
					ConfigDatabase.getConfigValue( context , context.getString( R.string.app_cfg_param_sms_sign ) ) );
			// message has been completed

			rsv_count++;

			// add reminder caption
			smsCaptions.add( rsv_count , contactName );
			// add phone number
			smsNumbers.add( rsv_count , contactPhone );
			// add reminder text
			smsTexts.add( rsv_count , messageText );
		}

		// Only a non-empty batch is handed to the service.
		if( rsv_count > -1 )
		{
			ReminderSmsSender sms = new ReminderSmsSender();
			if( hasSmsService( context ) )
			{
				// before sending messages, analyze send action
				if( AnalyticsPolicy.isEnabled( context ) )
				{
					FirebaseAnalytics mFirebaseAnalytics;
					// Analytics exceptions are swallowed so they never stop the send.
					try
					{
						mFirebaseAnalytics = FirebaseAnalytics.getInstance( context );
						Bundle bundle = new Bundle();
						bundle.putString( FirebaseAnalytics.Param.ITEM_ID , "SMS-R-hr2-free" );
						bundle.putString( FirebaseAnalytics.Param.ITEM_NAME , "SMS_r_hr2_free" );
						bundle.putString( FirebaseAnalytics.Param.CONTENT_TYPE , "sms_r_cnt" );
						mFirebaseAnalytics.logEvent( FirebaseAnalytics.Event.SELECT_CONTENT , bundle );
					}
					catch( Exception e )
					{
					}
				}
				// send message to SMS service
				Intent intent = new Intent();
				// The class name is read from the libsms_sms_srvcR resource, while hasSmsService
				// resolves the one in libsms_sms_srvcD.
				intent.setClassName( context.getString( R.string.libsms_pkg ) ,
						context.getString( R.string.libsms_sms_srvcR ) );

				intent.putExtra( "an" , context.getString( R.string.app_name ) );
				intent.putExtra( "cn" , smsCaptions );
				intent.putExtra( "tn" , smsNumbers );
				intent.putExtra( "ts" , smsTexts );
				intent.setAction( "RUN" );

				// From API 26 a background caller must use startForegroundService; earlier
				// releases use startService.
				if( Build.VERSION.SDK_INT < 26 )
				{
					context.startService( intent );
				}
				else
				{
					ContextCompat.startForegroundService( context , intent );
				}
			}
		}
	}
}
