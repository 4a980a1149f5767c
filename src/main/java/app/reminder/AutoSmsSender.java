/*
 * Builds templated SMS confirmations for a created or cancelled reservation and hands them in one
 * batch to an external SMS service started by explicit intent. Both methods pass the same gates in
 * order: SMS capability, the GSM setting "Y", an installed SMS service, and the "1" switch for the
 * operation. Each person of a future reservation whose phone has at least four characters gets one
 * message. Its caption, number and text go into three parallel lists at the same index. An
 * analytics event is logged before the service is started, and any failure of that logging is
 * ignored.
 */
package app.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.MapOverlayHelper;

import java.util.ArrayList;
import java.util.Calendar;

import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.PendingRow;
import app.core.PhoneActions;

import app.common.AnalyticsPolicy;

public class AutoSmsSender
{
	/**
	 * @param opType 1 - added new reservation ; 2 - cancelled reservation
	 */
	public static void sendAutoConfirmation( long appointmentID , int opType , Context context , DatabaseHelper dh )
	{
		// A failed gate returns before the appointment is loaded, so nothing is queued or logged.
		// opType values other than 1 or 2 pass both switch checks but return later, at template
		// selection.
		if( !( PhoneActions.isSmsCapable( context ) ) ) return;
		if( !ConfigDatabase.getConfigValue( context , context.getString( R.string.app_cfg_param_useGsm ) ).trim().equals( "Y" ) ) return;
		ReminderSmsSender sms = new ReminderSmsSender();
		if( !ReminderSmsSender.hasSmsService( context ) ) return;
		// check if message confirmation is activated
		if( opType == 1 && !ConfigDatabase.getConfigValue( context , context.getString( R.string.appCfg_autoSmsOnRsvCreated ) ).trim().equals( "1" ) )
			return;
		if( opType == 2 && !ConfigDatabase.getConfigValue( context , context.getString( R.string.appCfg_autoSmsOnRsvCancelled ) )
				.trim().equals( "1" ) ) return;
		ContentValues ap_values = AppointmentRepository.loadAppointment( appointmentID , context , dh );
		// A missing or empty appointment row ends the call with nothing sent.
		if( ap_values == null || ap_values.size() == 0 ) return;
		ArrayList <String> smsCaptions = new ArrayList <String>();
		ArrayList <String> smsNumbers = new ArrayList <String>();
		ArrayList <String> smsTexts = new ArrayList <String>();
		smsCaptions.clear();
		smsNumbers.clear();
		smsTexts.clear();
		// rsv_count is the index of the last queued message, -1 meaning none. It stays equal to
		// the list size minus one, so each add at the incremented index appends to the end and the
		// three lists stay aligned.
		int rsv_count = -1;
		// check if dateTime is in the future
		Calendar cal1 = Calendar.getInstance();
		// Seconds are zeroed and the five stored fields are passed straight to Calendar.set, so
		// the stored month is read as Calendar's zero-based month; a stored month of 0 gives
		// January.
		cal1.set( Calendar.SECOND , 0 );
		cal1.set( ap_values.getAsInteger( context.getString( R.string.tc_rsv_year ) ) , ap_values
						.getAsInteger( context.getString( R.string.tc_rsv_month ) ) ,
				ap_values.getAsInteger( context.getString( R.string.tc_rsv_day ) ) ,
				ap_values.getAsInteger( context.getString( R.string.tc_rsv_hour ) ) ,
				ap_values.getAsInteger( context.getString( R.string.tc_rsv_minute ) ) );
		// A reservation whose start is before the current time gets no confirmation, including one
		// already under way.
		if( cal1.getTimeInMillis() < System.currentTimeMillis() ) return;

		@SuppressWarnings ( "unused" ) long c_start = cal1.getTimeInMillis();
		// get persons of the reservation

		ArrayList <Long> aPersons = AppointmentRepository.parseIdList( ap_values
				.getAsString( context.getString( R.string.tc_rsv_persons_list ) ) );
		// A reservation with no listed persons leaves nothing to send.
		if( aPersons.size() == 0 ) return;

		// Persons are handled in list order, which sets the order of the batch; each person yields
		// at most one message.
		for( Long iPerson : aPersons )
		{
			ContentValues userValues = CustomerTable.loadUserValues( iPerson.longValue() , context , dh );
			// A person with no stored row is skipped without ending the loop.
			if( userValues == null ) continue;
			String contactName = CustomerTable.getDisplayName( context , dh , iPerson.longValue() , 2 );
			String contactPhone = userValues.getAsString( context.getString( R.string.tc_user_tel_no ) );
			// A number shorter than four characters after trimming is skipped; for example " 12 "
			// trims to "12" and is left out.
			if( contactPhone.trim().length() < 4 ) continue;
			// initiate message
			String messageText;
			// The template is read again from configuration for each person. An opType other than
			// 1 or 2 returns here and drops anything already queued.
			if( opType == 1 )
			{
				messageText = "";
				messageText += ConfigDatabase.getConfigValue( context , context.getString( R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate ) );
			}
			else
			{
				if( opType == 2 )
				{
					messageText = "";
					messageText += ConfigDatabase.getConfigValue( context , context.getString( R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate ) );
				}
				else
					return;
			}

			// Each placeholder is replaced wherever it occurs in the template. The two name
			// placeholders use display modes 0 and 1, while the caption above uses mode 2.
			messageText = messageText.replace( context.getString( R.string.smsPattern_date ) ,
					DateTimeFormats.formatDateTime( context , cal1 ) );
			messageText = messageText.replace( context.getString( R.string.smsPattern_duration ) ,
					DateTimeFormats.formatDuration( context ,
							ap_values.getAsInteger( context.getString( R.string.tc_rsv_duration ) ) ) );
			messageText = messageText.replace( context.getString( R.string.smsPattern_gpsLocation ) ,
					MapOverlayHelper.formatCoordinates(
							ap_values.getAsDouble( context.getString( R.string.tc_rsv_loc_lat ) ) ,
							ap_values.getAsDouble( context.getString( R.string.tc_rsv_loc_lng ) ) ) );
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
		// The batch is sent only when at least one message was queued.
		if( rsv_count > -1 )
		{
			if( sms.hasSmsService( context ) )
			{
				// before sending messages, analyze send action
				if( AnalyticsPolicy.isEnabled( context ) )
				{
					// Analytics exceptions are swallowed so they cannot stop the messages from
					// being sent.
					try
					{
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance( context );
						Bundle bundle = new Bundle();
						bundle.putString( FirebaseAnalytics.Param.ITEM_ID , "SMS-C-hr2g-free" );
						bundle.putString( FirebaseAnalytics.Param.ITEM_NAME , "SMS_c_hr2g_free" );
						bundle.putString( FirebaseAnalytics.Param.CONTENT_TYPE , "sms_c_cnt" );
						mFirebaseAnalytics.logEvent( FirebaseAnalytics.Event.SELECT_CONTENT , bundle );
					}
					catch( Exception e )
					{
					}
				}

				// send message to SMS service
				Intent intent = new Intent();
				// The service is addressed by explicit package and class names. The app name
				// travels in "an", and the caption, number and text lists in "cn", "tn" and "ts",
				// with matching indices.
				intent.setClassName( "gmin.app.libsms" , "gmin.app.libsms.CsLibSmsSrvc" );
				intent.putExtra( "an" , context.getString( R.string.app_name ) );
				intent.putExtra( "cn" , smsCaptions );
				intent.putExtra( "tn" , smsNumbers );
				intent.putExtra( "ts" , smsTexts );
				intent.setAction( "RUN" );
				// From API 26 a background caller must use startForegroundService; older releases
				// use startService.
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

	/**
	 * @param opType 1 - added new reservation ; 2 - cancelled reservation
	 */
	public static void sendAutoConfirmationsForRange( int y , int m , int d , int opType , Context context ,
			DatabaseHelper db )
	{
		// Applies the same entry gates as sendAutoConfirmation, then covers every row returned for
		// the day y, m, d and sends all their messages in a single batch.
		if( !( PhoneActions.isSmsCapable( context ) ) ) return;
		if( !ConfigDatabase.getConfigValue( context , context.getString( R.string.app_cfg_param_useGsm ) ).trim().equals( "Y" ) ) return;
		ReminderSmsSender sms = new ReminderSmsSender();
		if( !ReminderSmsSender.hasSmsService( context ) ) return;
		// check if message confirmation is activated
		if( opType == 1 && !ConfigDatabase.getConfigValue( context , context.getString( R.string.appCfg_autoSmsOnRsvCreated ) ).trim().equals( "1" ) )
			return;
		if( opType == 2 && !ConfigDatabase.getConfigValue( context , context.getString( R.string.appCfg_autoSmsOnRsvCancelled ) )
				.trim().equals( "1" ) ) return;
		ArrayList <String> smsCaptions = new ArrayList <String>();
		ArrayList <String> smsNumbers = new ArrayList <String>();
		ArrayList <String> smsTexts = new ArrayList <String>();
		smsCaptions.clear();
		smsNumbers.clear();
		smsTexts.clear();

		// rsv_count keeps counting across all reservations, so messages from different rows share
		// one set of aligned lists.
		int rsv_count = -1;
		// One Calendar is reused for every reservation. Each pass overwrites the seconds and all
		// five date fields, so those values do not carry over between rows.
		Calendar cal1 = Calendar.getInstance();

		ArrayList <PendingRow> aReservations = AppointmentRepository.getConfirmedAppointmentsOnDay( context , db , y , m , d );
		for( PendingRow pr : aReservations )
		{
			// check if dateTime is in the future
			cal1.set( Calendar.SECOND , 0 );
			cal1.set( pr.getValues().getAsInteger( context.getString( R.string.tc_rsv_year ) ) , pr.getValues().getAsInteger( context.getString( R.string.tc_rsv_month ) ) ,
					pr.getValues().getAsInteger( context.getString( R.string.tc_rsv_day ) ) , pr.getValues().getAsInteger( context.getString( R.string.tc_rsv_hour ) ) ,
					pr.getValues().getAsInteger( context.getString( R.string.tc_rsv_minute ) ) );
			// A past reservation is skipped with continue, so later reservations of the same day
			// can still be confirmed.
			if( cal1.getTimeInMillis( ) < System.currentTimeMillis( ) )
				continue;
			long c_start = cal1.getTimeInMillis( );

			// get persons of the reservation

			ArrayList <Long> aPersons = AppointmentRepository.parseIdList( pr.getValues()
					.getAsString( context.getString( R.string.tc_rsv_persons_list ) ) );
			if( aPersons.size() == 0 ) continue;

			for( Long iPerson : aPersons )
			{
				ContentValues userValues = CustomerTable.loadUserValues( iPerson.longValue() , context , db );
				if( userValues == null ) continue;
				// The caption uses display mode 2; the name placeholders below use modes 0 and 1.
				String contactName = CustomerTable.getDisplayName( context , db , iPerson.longValue() , 2 );
				String contactPhone = userValues.getAsString( context.getString( R.string.tc_user_tel_no ) );
				// A number shorter than four characters after trimming is skipped, and the loop
				// moves to the next person.
				if( contactPhone.trim().length() < 4 ) continue;
				// initiate message
				String messageText;
				if( opType == 1 )
				{
					messageText = "";
					messageText += ConfigDatabase.getConfigValue( context , context.getString( R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate ) );
				}
				else
				{
					// An unknown opType returns from inside the loop, discarding messages already
					// gathered for earlier reservations.
					if( opType == 2 )
					{
						messageText = "";
						messageText += ConfigDatabase.getConfigValue( context , context.getString( R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate ) );
					}
					else
						return;
				}

				messageText = messageText.replace( context.getString( R.string.smsPattern_date ) ,
						DateTimeFormats.formatDateTime( context , cal1 ) );
				messageText = messageText.replace( context.getString( R.string.smsPattern_duration ) ,
						DateTimeFormats.formatDuration( context ,
								pr.getValues().getAsInteger( context.getString( R.string.tc_rsv_duration ) ) ) );
				// The location comes from an appointment row loaded again by id for each person,
				// while the date and duration come from the row already held in pr.
				ContentValues ap_values = AppointmentRepository.loadAppointment( pr.getId() , context , db );
				messageText = messageText.replace( context.getString( R.string.smsPattern_gpsLocation ) ,
						MapOverlayHelper.formatCoordinates( ap_values.getAsDouble( context.getString( R.string.tc_rsv_loc_lat ) ) ,
								ap_values.getAsDouble( context.getString( R.string.tc_rsv_loc_lng ) ) ) );
				messageText = messageText.replace( context.getString( R.string.smsPattern_fname ) ,
						CustomerTable.getDisplayName( context , db , iPerson.longValue() , 0 ) );
				messageText = messageText.replace( context.getString( R.string.smsPattern_name ) ,
						CustomerTable.getDisplayName( context , db , iPerson.longValue() , 1 ) );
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

		}

		// Everything queued across all of the day's reservations goes out in one intent.
		if( rsv_count > -1 )
		{
			if( sms.hasSmsService( context ) )
			{
				// before sending messages, analyze send action
				if( AnalyticsPolicy.isEnabled( context ) )
				{
					// This event uses its own item id and name, distinct from the
					// single-reservation event.
					try
					{
						FirebaseAnalytics mFirebaseAnalytics = null;
						mFirebaseAnalytics = FirebaseAnalytics.getInstance( context );
						Bundle bundle = new Bundle();
						bundle.putString( FirebaseAnalytics.Param.ITEM_ID , "SMS-CD-hr2g-free" );
						bundle.putString( FirebaseAnalytics.Param.ITEM_NAME , "SMS_cd_hr2g_free" );
						bundle.putString( FirebaseAnalytics.Param.CONTENT_TYPE , "sms_cd_cnt" );
						mFirebaseAnalytics.logEvent( FirebaseAnalytics.Event.SELECT_CONTENT , bundle );
					}
					catch( Exception e )
					{
					}
				}

				// send message to SMS service
				Intent intent = new Intent();
				intent.setClassName( "gmin.app.libsms" , "gmin.app.libsms.CsLibSmsSrvc" );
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
