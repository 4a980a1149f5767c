package gmin.app.reservations.hr2g.free;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import transfer.CacheUtils;

public class ClearMapCacheService extends IntentService {
	
	
	private static MapCacheClearThread worker = null;

	
	public ClearMapCacheService() {
		super("ClearMapCacheService");
	}


	/**
	 * <summary> Create a new thread which will execute the cache action,
	 * so we don't block the UI; Check if previous thread finished;
	 * if not, interrupt it   </summary>
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Check intent is ok
		if (intent==null) return;
		
		String action = intent.getAction();


		//#####################################################################################
		// START CACHE TASK
		//####################################################################################
		if("ACF".equals(action) || "AER".equals(action) || "AGS".equals(action)  ) {
			String fp = intent.getStringExtra("FD");
			
			if (ClearMapCacheService.worker!=null && ClearMapCacheService.worker.isAlive()  ) {
				ClearMapCacheService.worker.interrupt();
				long start = System.currentTimeMillis();
				while (true) {
					if (ClearMapCacheService.worker==null || !ClearMapCacheService.worker.isAlive()) {
						break;
					}
					if (System.currentTimeMillis()-start>=3*1000) {
						break;
					}
				}
				
				ClearMapCacheService.worker = null;
			}
	        // Create a thread that will execute  the action
			ClearMapCacheService.worker	= new MapCacheClearThread(fp, action);
				
			// Launch thread and save reference
	        ClearMapCacheService.worker.start();	        
		}



		//#####################################################################################
		// STOP TASK
		//#####################################################################################
		else if("AST".equals(action)){
			// Cancel the running task
			if (ClearMapCacheService.worker!=null && ClearMapCacheService.worker.isAlive()  ) {
				ClearMapCacheService.worker.cancel();
			}
		}

	} // onHandleIntent



	/**
	 * <summary> This thread does the cache work </summary>
	 *
	 */
	class MapCacheClearThread extends Thread {


		String path = "";
		String action = "";

		public MapCacheClearThread(String filepath, String action) {
			super();

			this.path = filepath;
			this.action = action;

		}

		
		public void cancel() {
			try {
				CacheUtils.cancel();;
			} catch (Exception e) {
				
			}
		}
		


		@Override
		public void run() {

			super.run();

			File fl = new File(this.path);
			if (!fl.exists()) {
				LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(ClearMapCacheService.this.getApplicationContext());
				Intent mIntent = new Intent(ClearMapCacheService.this.getApplicationContext().getPackageName()	+ ".dc");
				mIntent.putExtra("ds", new String("0 B"));
				localBroadcaster.sendBroadcast(mIntent);
				return;
			}


			// Get folder size action
			if (this.action.equals("AGS")) {
				String ps = CacheUtils.getFolderSizeText(ClearMapCacheService.this.getApplicationContext(),	this.path);

				LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(ClearMapCacheService.this.getApplicationContext());

				Intent mIntent = new Intent(ClearMapCacheService.this.getApplicationContext()
						.getPackageName()
						+ ".dc");
				mIntent.putExtra("ds", new String(ps));
				localBroadcaster.sendBroadcast(mIntent);

			}


			else if (this.action.equals("ACF")) {
				// Clear folder action: nothing is done here
			}


			// Clear cache action, reporting the size first
			else if (this.action.equals("AER")) {

				// Get folder size before clearing
				long oldsize = CacheUtils.getFolderSize(fl);

				// Send folder size info
				LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(ClearMapCacheService.this.getApplicationContext());
				Intent mIntent = new Intent(ClearMapCacheService.this.getApplicationContext().getPackageName()	+ ".dc");
				mIntent.putExtra("ci", new Long(oldsize));
				localBroadcaster.sendBroadcast(mIntent);

				// Clear cache
				CacheUtils.resetCancel();
				CacheUtils.clearCache(ClearMapCacheService.this.getApplicationContext(), fl);

				// Send finished action
				mIntent = new Intent(ClearMapCacheService.this.getApplicationContext().getPackageName() + ".dc");
				mIntent.putExtra("df", new Boolean(true));
				localBroadcaster.sendBroadcast(mIntent);

			}


		}

	}





}
