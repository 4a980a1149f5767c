/*
 * Computes subscription expiry from purchase timestamps and fixed per-key durations. Each key
 * string is both a subscription id and a SharedPreferences entry holding a purchase time in
 * milliseconds. The durations in days are adb.100 → 101, adb.180 → 183, webcal.30 → 32, webcal.100
 * → 100, webcal.180 → 183, webcal.360 → 366 and ntbcp.180 → 183. getExpiryText and isExpired add
 * the duration to a given start time. isTrialAvailable, isLicensed and isWebcalActive read stored
 * start times from the package-named preferences, take the latest end time and compare it to the
 * current time.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SubscriptionPeriods {
	private static String adb100Key = "adb.100";
	private static String adb180Key = "adb.180";
    
    private static String webcal30Key = "webcal.30";
    private static String webcal100Key = "webcal.100";
    private static String webcal180Key = "webcal.180";
    private static String webcal360Key = "webcal.360";
    
    private static String ntbcp180Key = "ntbcp.180";
    
    public static String getAdb100Key() {
		return adb100Key;
	}
	public static String getAdb180Key() {
		return adb180Key;
	}
	public static String getWebcal100Key() {
		return webcal100Key;
	}
	public static String getWebcal180Key() {
		return webcal180Key;
	}
	public static String getWebcal30Key() {
		return webcal30Key;
	}
	public static String getWebcal360Key() {
		return webcal360Key;
	}
	/**
	 * Returns the formatted expiry date, or an empty string when the key is null or empty or the
	 * expiry has already passed. An unrecognised key adds no days, so the start time itself is
	 * tested and formatted.
	 */
	public static String getExpiryText (Context appContext, String key, long date) {
		String myDate = "";
		if (key== null || key.isEmpty())  return myDate;
		// Each offset is days × 24 × 60 × 60 × 1000 in long arithmetic; 183 days is 15,811,200,000
		// ms, which would overflow an int (max 2,147,483,647).
		if (key.equals(ntbcp180Key))	date += 183L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(adb100Key))	date += 101L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(adb180Key))	date += 183L * 24L * 60L * 60L * 1000L;
		
		 else if (key.equals(webcal30Key))	date += 32L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(webcal100Key))	date += 100L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(webcal180Key))	date += 183L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(webcal360Key))	date += 366L * 24L * 60L * 60L * 1000L;

		// Past expiries yield "" rather than a date, so callers can treat an empty result as
		// expired.
		if (date < System.currentTimeMillis())		return myDate;
		
    	Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(date);
    	myDate = DateTimeFormats.formatDateTime(appContext, c);
		return myDate;
	}
    /**
     * Returns true while either adb period is still running. Once both have ended, the trial is
     * offered only if the use counter stored under the FCMRC_CMTX_7012 resource key is below 1. A
     * missing purchase entry defaults to 0, so its end is 101 or 183 days after the epoch, long
     * past.
     */
    public static boolean isTrialAvailable(Context app_ctx) {
        boolean canTry = false;

        SharedPreferences sp = app_ctx.getSharedPreferences(app_ctx.getPackageName(), Context.MODE_PRIVATE);
        long trialuseds = sp.getLong(app_ctx.getString( R.string.FCMRC_CMTX_7012 ), 0);
        long lastPurchase = 0;
        // lastPurchase starts at 0 and is raised to each period's end, ending as the latest end
        // among the adb keys.
        if (lastPurchase < sp.getLong(adb100Key, 0) + 101L * 24L * 60L * 60L * 1000L)
        	lastPurchase = sp.getLong(adb100Key, 0) + 101L * 24L * 60L * 60L * 1000L;
        if (lastPurchase < sp.getLong(adb180Key, 0) + 183L * 24L * 60L * 60L * 1000L)
        	lastPurchase = sp.getLong(adb180Key, 0) + 183L * 24L * 60L * 60L * 1000L;
    
	    if (lastPurchase < System.currentTimeMillis())
	        canTry = trialuseds < 1;//max 1 usage
	    else
	        canTry = true;
        
        return canTry;
    }
    /**
     * True while the later end of the adb.100 and adb.180 periods is still in the future; with no
     * stored purchases both ends fall in the past and the result is false.
     */
    public static boolean isLicensed(Context app_ctx) {
        boolean isLicensed = true;

        SharedPreferences sp = app_ctx.getSharedPreferences(app_ctx.getPackageName(), Context.MODE_PRIVATE);
        
        long lastPurchase = 0;
        if (lastPurchase < sp.getLong(adb100Key, 0) + 101L * 24L * 60L * 60L * 1000L)
        	lastPurchase = sp.getLong(adb100Key, 0) + 101L * 24L * 60L * 60L * 1000L;
        if (lastPurchase < sp.getLong(adb180Key, 0) + 183L * 24L * 60L * 60L * 1000L)
        	lastPurchase = sp.getLong(adb180Key, 0) + 183L * 24L * 60L * 60L * 1000L;
    
	    if (lastPurchase < System.currentTimeMillis())
	        isLicensed = false;
        
        return isLicensed;
    }
    /**
     * Same latest-end test as isLicensed, over the four webcal keys with 32, 100, 183 and 366
     * days.
     */
    public static boolean isWebcalActive(Context app_ctx) {
        boolean isActive = true;

        SharedPreferences sp = app_ctx.getSharedPreferences(app_ctx.getPackageName(), Context.MODE_PRIVATE);
        
        long lastPurchase = 0;
        if (lastPurchase < sp.getLong(webcal30Key, 0) + 32L * 24L * 60L * 60L * 1000L)
        	lastPurchase = sp.getLong(webcal30Key, 0) + 32L * 24L * 60L * 60L * 1000L;
        if (lastPurchase < sp.getLong(webcal100Key, 0) + 100L * 24L * 60L * 60L * 1000L)
        	lastPurchase = sp.getLong(webcal100Key, 0) + 100L * 24L * 60L * 60L * 1000L;
        if (lastPurchase < sp.getLong(webcal180Key, 0) + 183L * 24L * 60L * 60L * 1000L)
        	lastPurchase = sp.getLong(webcal180Key, 0) + 183L * 24L * 60L * 60L * 1000L;
        if (lastPurchase < sp.getLong(webcal360Key, 0) + 366L * 24L * 60L * 60L * 1000L)
        	lastPurchase = sp.getLong(webcal360Key, 0) + 366L * 24L * 60L * 60L * 1000L;
     
	    if (lastPurchase < System.currentTimeMillis())
	        isActive = false;
        
        return isActive;
    }
    /**
     * Instance method with the same offsets as getExpiryText. A null or empty key counts as
     * expired; otherwise expired means start plus duration is before now. Example: a webcal.30
     * start 40 days ago ends 8 days ago, so the result is true.
     */
    public boolean isExpired(String key, long date) {
        boolean isExpired = false;
		if (key==null || key.isEmpty())  return true;
		
		if (key.equals(ntbcp180Key))	date += 183L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(adb100Key))	date += 101L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(adb180Key))	date += 183L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(webcal30Key))	date += 32L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(webcal100Key))	date += 100L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(webcal180Key))	date += 183L * 24L * 60L * 60L * 1000L;
		 else if (key.equals(webcal360Key))	date += 366L * 24L * 60L * 60L * 1000L;
     		
	    if (date < System.currentTimeMillis())
	        isExpired = true;
        
        return isExpired;
    }

	/**
	 * Returns a new list of six keys in fixed order; ntbcp.180 is not included.
	 */
	public List<String> getAllKeys () {
        List<String> subscriptions = new ArrayList<String>();
        subscriptions.add(getAdb100Key());
        subscriptions.add(getAdb180Key());
        subscriptions.add(getWebcal30Key());
        subscriptions.add(getWebcal100Key());
        subscriptions.add(getWebcal180Key());
        subscriptions.add(getWebcal360Key());	
		return subscriptions;
	}
    
}
