/*
 * Runs as an IntentService that takes an account string from the "cgae" extra, asks the web
 * calendar server for a directory name and reports the outcome by local broadcast. onHandleIntent
 * runs on a worker thread: it goes foreground on Android O and later, checks connectivity and
 * input, calls fetchServerDir, and reports through sendResult with code 0, 3 or 4. The request
 * carries an app type derived from the package name, an MD5 of the account and an MD5 of the
 * stored web calendar password, each encoded by StringEncoder. The context field set in onCreate
 * is used by both sendResult and the notification code.
 */
package gmin.app.reservations.hr2g.free.webcal;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.NotificationCompat;

import gmin.app.reservations.hr2g.free.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import app.core.ConfigDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import codec.StringEncoder;

public class SrvcGetServerDir extends IntentService {
    
   /**
    * Path appended to the webCal_server string resource to form the request URL.
    */
   private String url="/bin/getd.php";
   //vars
   Context context;
 	
   //constructors
   public SrvcGetServerDir() {
        // IntentService uses this name for the worker thread it creates.
        super("XHGSD");
    }
   
	//********** private methods  ********************************************************
    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns lowercase hex, two
	 * digits per byte, so 32 characters for the 16-byte MD5 digest. Returns an empty string if MD5
	 * is unavailable.
	 */
	private String md5(String md5) {
			try {
				java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
				byte[] array = md.digest(md5.getBytes());
				String ret="";
				for (int i=0,len=array.length;i<len;++i) {
					ret=ret + String.format("%02x", array[i] & 0xFF);
				}
				return ret; 
			} catch(java.security.NoSuchAlgorithmException e) {
			}
			return "";
    }	
	
	/**
	 * The action is the package name plus ".gsdr". rc 0 means success, with sd holding the reply;
	 * 3 means no network; 4 means a missing account or an empty reply. It relies on the context
	 * field, which onCreate sets before any intent is handled.
	 */
	private void sendResult(String sd,int rc) {
    	Intent i = new Intent(getApplicationContext().getPackageName()+".gsdr");
    	i.putExtra("rc", rc);
    	i.putExtra("rcsd", sd);
         LocalBroadcastManager.getInstance(context).sendBroadcast(i);
   }
	
	 /**
	  * Returns an empty string when the stored password is missing or shorter than 3 characters,
	  * or when any exception occurs. Otherwise it returns the whole response body with line breaks
	  * removed.
	  */
	 public String fetchServerDir(Context context,String acc) {
	
		 String ret="";
     	try {
     		StringEncoder enc=new StringEncoder();
        	// Only the millisecond field (0–999) of this single UTC calendar is used. The same
        	// value prefixes each parameter with a space before encoding, e.g. "417 hr2g" for a
        	// package ending in ".hr2g.free".
        	Calendar calendar =Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    		 calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
    		 
        	//get aatk
        	String aatk="YOUR_ACCESS_TOKEN";
        	
        	//get at
        	String at=  context.getPackageName().endsWith(".ds") || context.getPackageName().endsWith(".ds.free") ? "ds" :
    			 context.getPackageName().endsWith(".hr") || context.getPackageName().endsWith(".hr.free") ? "hr" :
    				 context.getPackageName().endsWith(".hr2") || context.getPackageName().endsWith(".hr2.free") ? "hr2" :
    				 		context.getPackageName().endsWith(".hr2g") || context.getPackageName().endsWith(".hr2g.free") ? "hr2g" :
    				 context.getPackageName().endsWith(".ts") || context.getPackageName().endsWith(".ts.free") ? "ts" :
				     context.getPackageName().endsWith(".dds") || context.getPackageName().endsWith(".dds.free") ? "dds" :
				     context.getPackageName().endsWith(".dds2") || context.getPackageName().endsWith(".dds2.free") ? "dds2" :
    				 context.getPackageName().endsWith(".pht") || context.getPackageName().endsWith(".pht.free") ? "pht" :""
        			
    				;
    		
    				// get cop
    	        	String cop  =ConfigDatabase.getConfigValue(context,context.getString(R.string.appCfg_webCal_pass));
    	        	// A short or missing password stops here, so no request is made and the caller
    	        	// sees an empty result.
    	        	if (cop==null || cop.length()<3) {
    	        		return "";
    	        	}
    	        	// The MD5 hex of the password is what goes into the request, replacing the
    	        	// stored value in cop.
    	        	cop=md5(cop);
    	        	
        	    	//get aug
    	          	String aug=  at+"-"+md5(acc);
        	
        	//construct url
            URL burl = new URL(getString(R.string.webCal_server)+this.url+"?"
            		+"aatk="+StringEncoder.toUrlParam(enc.encode(calendar.get(Calendar.MILLISECOND) +" "+aatk))
            		+"&at="+StringEncoder.toUrlParam(enc.encode(calendar.get(Calendar.MILLISECOND) +" "+at))
            		+"&aug="+StringEncoder.toUrlParam(enc.encode(calendar.get(Calendar.MILLISECOND) +" "+aug))
            		+"&cop="+StringEncoder.toUrlParam(enc.encode(calendar.get(Calendar.MILLISECOND) +" "+cop)));
            // openConnection does not contact the server; getInputStream below does, and it throws
            // on HTTP error statuses. The inner catch handles that, leaving ret empty.
            HttpURLConnection urlConnection = (HttpURLConnection) burl.openConnection();
           
            try {

            	InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // Decodes the body as UTF-8; readLine drops line terminators, so a body "a\nb"
                // becomes "ab".
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "utf8"));
                StringBuffer responseStrBuilder=new StringBuffer();
      		 
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                     responseStrBuilder.append(inputStr);
                }
                ret=responseStrBuilder.toString();
               
            } catch (Exception e) 
            {
            	e.printStackTrace();
                   
            } finally 
            {
               // Runs on both success and failure, releasing the connection either way.
               urlConnection.disconnect();
            }
          
     	}catch(Exception ex) {
         //log
     		ex.printStackTrace();
     	}
     	
     	return ret;
	}	
	
	//**************** Overrides ***************************************************************************
	@Override
	public void onCreate() {
	        super.onCreate();
	        // The application context is kept for sendResult and notification building.
	        context = getApplicationContext();
	     }
	 
    @Override
    protected void onHandleIntent(Intent intent) {
    	// foreground notification on Android O and later
    	String CHANNEL_ID=getString(R.string.text_NC_ID_WebCalendarUpdate_stbar);
    	// On Android O and later the channel is created and the service is promoted to foreground
    	// with notification id 1001, before any network work starts.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    	        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.text_NCname_WebCalendarUpdate_stbar), NotificationManager.IMPORTANCE_LOW);
    	        notificationChannel.setShowBadge(false);
    	        notificationChannel.setSound(null, new AudioAttributes.Builder()
    	                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
    	                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
    	
    	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	        mNotificationManager.createNotificationChannel(notificationChannel);
    	        startForeground(1001, new NotificationCompat.Builder(context, CHANNEL_ID)
    	                .setContentTitle(context.getString(R.string.app_name))
    	                .setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
    	                .setSound(null, AudioManager.STREAM_NOTIFICATION)
    	                .setPriority(NotificationCompat.PRIORITY_MIN)
    	                .setOngoing(true)
    	                .setContentText(context.getString(R.string.app_name)+context.getString(R.string.text_WebCalendarC).replace(":", "")).build());
    	      }
     
     	//check for network
       	if (!isNetworkAvailable()) {
    		// Code 3 reports that no connected network is active; nothing is fetched.
    		sendResult("",3);
    		
    		return;
    	}
    	
     	// A missing or empty account gives code 4, the same code as an empty server reply, so
     	// receivers cannot tell the two apart.
     	if (!intent.hasExtra("cgae") || intent.getStringExtra("cgae").isEmpty()) {
    		sendResult("",4);
    		return;//no data
    	}
	       	
     	final String acc=intent.getStringExtra("cgae");
     	
     	// This blocking network call runs on the IntentService worker thread, not the main thread.
     	final String serverSubdomain= fetchServerDir(context,acc);
    	if (serverSubdomain==null || serverSubdomain.isEmpty()) {
			sendResult("",4);
    		return;//no data
    	}
   	
    	// Code 0 carries the raw response text in the "rcsd" extra.
    	sendResult(serverSubdomain,0);//ok
      	return;
    }
}
