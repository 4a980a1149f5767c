/*
 * Runs a background thread that polls a byte state every 50 ms and drives a sync exchange over a
 * BluetoothSync connection. In mode 2 it sends a type-3 message, builds a backup file and streams
 * it through the inner FileSender. It then sends each listed photo file between a count message
 * and a closing type-11 message, and finishes the activity. When state 4 is reached in any other
 * mode, it restores the backup at path, deletes that file and replies with type 9. The outer and
 * sender threads share the busy, ackReceived and sending flags, and setConnection and setListener
 * must be called before the state leaves 0.
 */
package gmin.app.reservations.hr2g.free.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import app.core.DatabaseHelper;
import app.core.BackupRestorer;
import app.core.ConfigDatabase;

import common.AppDefaults;

import transfer.CacheUtils;
import transfer.ChunkEncoder;
import transfer.SyncListener;

public class SyncThread extends Thread {
	static {
		System.currentTimeMillis();
	}

	boolean destroyed = false;
	volatile boolean aborted = false; // przerwane pracowanie
	/**
	 * Only processState and the setters move this value. setState forces 0 while aborted is set,
	 * so a transition requested right after cancelTransfer is dropped until the next poll clears
	 * aborted.
	 */
	volatile byte state = 0;
	// 0=nic nie robię
	// 3=komunikacja działa, wysyłam plik
	// 4=plik wysłany, operacja potwierdzenia
	// 5=faza wysyłanie zdjęć
	byte mode=-1 ;
	// -1 = porzucone
	// 2 = Wysyłanie (do telefonu)
	DatabaseHelper taskDatabase;
	// Activity
	Activity activity;
	// Bluetooth connection
	BluetoothSync connection;
	// Listener to view updates
	SyncListener listener;
	// Handler
	Handler handler;
	// FileSender task
	FileSender fileSender;

	int total;
	int count;

	String path;
	String basePath;

	volatile boolean ackReceived;
	boolean busy;

	ArrayList<String> photoPaths;

	public SyncThread(Activity act, DatabaseHelper taskDatabase, ConfigDatabase configDatabase) {
		super();
		String deviceInfo = Build.MODEL + "  ";
		destroyed = false;
		aborted = false;
		state = 0;
		mode = -1;

		this.activity = act;
		this.taskDatabase = taskDatabase;
		handler = new Handler();
		// The backup folder comes from stored configuration. When that value is blank it falls
		// back to the app's first external files dir, or to the shared external storage root when
		// AppDefaults allows external storage.
		basePath = ConfigDatabase.loadConfig(this.activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
		if (basePath.trim().equals("")) {
			String baspth = "";
			if (!new AppDefaults().canUseExternalStorage(activity)) {
				// internal
				baspth = "" + androidx.core.content.ContextCompat.getExternalFilesDirs(activity, null)[0];
			} else {
				// external
				baspth = "" + Environment.getExternalStorageDirectory().getAbsolutePath();

			}
			basePath=baspth ;

		}

		// Start FileSender task
		fileSender = new FileSender() ;
		// The sender thread starts here, so it is already polling before any path is queued. run()
		// stops it when this thread exits.
		fileSender.start();
	}

	// Clear ack
	public void clearAck() {
		this.ackReceived = false;
	}

	public synchronized void clearBusy() {
		this.busy = false;
	}

	public synchronized byte getSyncState() {
		return this.state;
	}

	public int getTotal() {
		return total;
	}

	public void destroy() {
		destroyed = true;
	}

	public int getCount() {
		return count;
	}

	public synchronized boolean isBusy() {
		return this.busy;
	}

	public boolean isAck() {
		return this.ackReceived;
	}

	public void incrementCount() {
		this.count++;
	}

	/**
	 * When state is already 0 only mode changes and nothing is sent. Otherwise it drops any
	 * pending send, tells the peer with a type-1 message and sets aborted so later setState calls
	 * are ignored until the next poll.
	 */
	public synchronized void cancelTransfer() {
		mode=-1;
		if (this.state == 0)
			return;
		this.state = 0;
		if (fileSender != null) {
			if (!fileSender.isIdle()) {
				fileSender.reset();
			}
		}
		// Control messages are 9-byte buffers that CacheUtils fills with a type and a value.
		byte[] buf = new byte[9];
		CacheUtils.putType((byte) 1, buf);
		CacheUtils.putValue(0, buf);
		connection.sendBytes(buf);
		if (listener != null)
			listener.onFinished();
		aborted = true;
	}

	public synchronized void setConnection(BluetoothSync connection) {
		this.connection = connection;
	}

	public synchronized void setListener(SyncListener listener) {
		this.listener = listener;
	}

	/**
	 * A new total also restarts the counter, so incrementCount counts from zero for each batch.
	 */
	public void setTotal(int total) {
		this.total = total;
		this.count = 0;
	}

	public synchronized void setMode(byte theMode) {
		this.mode = theMode;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public synchronized void setBusy() {
		this.busy = true;
	}

	public synchronized void setState(byte state) {
		if (aborted) {
			this.state = 0;
		} else {
			this.state = state;
			new Date().getTime();
		}
	}

	public void setAck() {
		this.ackReceived = true;
	}

	// run the sender task
	@Override
	public void run() {
		// The loop ends only after destroy(). The 50 ms sleep sets the polling rate, and an
		// interrupt only shortens that pause.
		while (true) {
			// is thread about to exit?
			if (this.destroyed) {
				break;
			}
			processState();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		// Setting stopped lets the sender's loop break on its next pass.
		fileSender.stopped = true;
		try{
			fileSender.interrupt();
		}catch(Exception e) {
			
		}
	}


	// process received message based on current state
	private void processState() {
		// Reset aborted flag
		aborted = false;
		// Process based on state
		switch (state) {
			// States 0 and 1 need no action, so the thread keeps polling.
			case 1:
				break;
			case 2:
				listener.switchState(2, true);
				if (mode == 2) {
					// Do a backup
					byte[] buf = new byte[9];

					// Type 3 announces the backup. The file is then created under basePath and
					// queued, and state 3 makes the next poll start the transfer.
					CacheUtils.putType((byte) 3, buf);
					CacheUtils.putValue(0, buf);
					connection.sendBytes(buf);

					String fileToSendName = BackupRestorer.createBackup(this.basePath,activity, taskDatabase);
					fileSender.queuePath(fileToSendName);
					connection.onDisconnected();
					setState((byte) 3);
				}

				break;
			// send the queued backup file
			case 3:
				listener.switchState(3, false);
				if (mode == 2) {
					// requestSend sets sending, and this thread waits until the sender clears it.
					// State 4 is therefore set only after the whole file has gone or been reset.
					fileSender.requestSend();
					while (!fileSender.isIdle())
					    ;

					setState((byte) 4);
				}

				break;

			// File is sent wait for ack from phone
			case 4:
				if (listener.getCurrentState() != 2) {
					listener.switchState(2, true);
				}
				if (mode == 2) {
					listener.showMessage(activity.getString(R.string.text_databaseUpdateWaitResult));
				} else {
					// restore
					// prepare for restore from this.path
					setState((byte) 4);//is already 4
					listener.showMessage(activity.getString(R.string.text_databaseUpdate));
					// Restore reads the file named by setPath. The file is deleted whether or not
					// restore succeeded, and only success sends type 9 and moves to state 5.
					boolean restoreOK = BackupRestorer.restoreBackup(true, BackupRestorer.currentVersion, this.path, this.activity, this.taskDatabase);
					try{
						(new File(this.path)).delete() ;
					}catch(Exception e){
					}
					connection.onDisconnected();
					if (!restoreOK) {
						listener.showMessage(activity.getString(R.string.text_UpdateFailedEx));
						setState((byte) 0);
					} else {
						byte[] buf = new byte[9];
						CacheUtils.putType((byte) 9, buf);
						CacheUtils.putValue(0, buf);
						connection.sendBytes(buf);
						setState((byte) 5);
					}
				}

				break;
			case 5:
				if (listener.getCurrentState() != 3) {
					listener.switchState(3, false);
				}
				if (mode == 2) {

					listener.showMessage(activity.getString(R.string.text_sendingPhotos));
					String fullpath = this.basePath + "/" + activity.getResources().getString(R.string.photo_dir);
					// For example, three photo paths give a type-10 message with value 3, then
					// three sends, each awaited in turn. With no photos only the type-11 message
					// goes out.
					photoPaths = (new ChunkEncoder()).listFiles(fullpath);
					byte[] buf = new byte[9];
					if (photoPaths.size() > 0) {

						CacheUtils.putType((byte) 10, buf);
						CacheUtils.putValue(photoPaths.size(), buf);
						connection.sendBytes(buf);

						for (String pth : photoPaths) {
							fileSender.queuePath(pth);
							fileSender.requestSend();
							while (!fileSender.isIdle())
							    ;

						}
					}
					CacheUtils.putType((byte) 11, buf);
					CacheUtils.putValue(0, buf);
					connection.sendBytes(buf);

					// Notify completion
					if (listener != null)
						listener.onFinished();
					setState((byte) 0);
					// The activity is finished with RESULT_OK one second later on the looper that
					// was current when the constructor created the Handler.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							{
								Intent intent = new Intent();
								activity.setResult(Activity.RESULT_OK, intent);
								activity.finish();
							}
						}
					}, 1000);
				} else {
					listener.showMessage(activity.getString(R.string.text_updatingPhotos));

					// In restore mode the thread holds here until another thread changes state or
					// cancelTransfer sets aborted.
					while (this.state == 5 && !this.aborted) {
					}
				}
				break;
			default:
				break;
		}
	}

	// File sending thread
	class FileSender extends Thread {
		/**
		 * Sends one queued file at a time: a header, then chunks. Each send waits for setAck on
		 * the outer object before the next goes out.
		 */
		ChunkEncoder fileEncoder = null;
		volatile boolean stopped = false;
		String pendingPath = null;
	
		volatile boolean sending ;

		public FileSender() {
			this.fileEncoder = new ChunkEncoder();
			sending =false ;
		}

		public void reset() {
			pendingPath = null;
			sending=false ;
		}

		public boolean isIdle() {
			return !this.sending;
		}

		/**
		 * Queuing clears busy, so a stale busy flag from an earlier file does not skip the new
		 * header's wait.
		 */
		public void queuePath(String path) {
			pendingPath = path;
			clearBusy();
		}

		public void requestSend() {
			this.sending = true;
		}

		@Override
		public void run() {
			while (true) {
				// is thread about to exit?
				if (stopped) {
					break;
				}
				// idle?
				if (!sending) {
					continue;
				}
				if (pendingPath == null) {
					continue;
				}
				// Each path is opened fresh. The header goes first, and the loop waits until the
				// peer acks it or the outer object is marked busy.
				fileEncoder.openFile(pendingPath);
				byte[] header = fileEncoder.readHeader();
				// Send header
				clearAck();
				connection.sendBytes(header);
				// Wait for ack
				while (!isBusy() && !isAck() && sending) {
				}
				// A busy reply skips the file's chunks entirely, while an ack starts the chunk
				// loop.
				if (isBusy()) {
					clearBusy();
				} else {
					byte[] msg = null;
					int spins = 0;
					do {
						msg = fileEncoder.readChunk();
						if (msg != null) {

							clearAck();
							connection.sendBytes(msg);
							while (!isAck() && sending)
								;
							// Progress is computed in long before dividing, so 512 of 2048 bytes
							// gives 25.
							int percent = (int) (fileEncoder.getBytesSent() * 100L / fileEncoder.getTotalSize());
							listener.onProgress(percent);
						}
						spins++;
					} while (sending && pendingPath != null && msg != null && spins < Integer.MAX_VALUE);
				}
				// Clearing both fields returns the sender to idle, which releases the outer thread
				// waiting in states 3 and 5.
				pendingPath = null;
				sending= false ;
			}
		}
	}

}
