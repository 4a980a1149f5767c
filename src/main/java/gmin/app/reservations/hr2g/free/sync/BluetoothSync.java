/*
 * Runs a Bluetooth RFCOMM link that exchanges sync packets with another device and stores the
 * received files. AcceptThread listens as a server and ConnectThread dials a chosen device; both
 * hand their open socket to a ConnectedThread, whose read loop decodes each packet and drives the
 * SyncThread state and the SyncListener progress display. A broadcast receiver follows adapter
 * state, discovery and ACL connect or disconnect events, and a device picked from the list dialog
 * arrives in messageCallback. Outgoing packets go through sendBytes and only reach the peer while
 * connectThread holds a connected ConnectedThread. The two thread references are static, so they
 * outlive an instance until shutdown clears them.
 */
package gmin.app.reservations.hr2g.free.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import app.core.ConfigDatabase;
import app.core.DatabaseHelper;

import common.AppDefaults;

import transfer.CacheUtils;
import transfer.ChunkEncoder;
import transfer.DeviceListDialog;
import transfer.SyncListener;

public class BluetoothSync {
	
	/**
	 * Waits on a server socket for one incoming connection, then stops listening and runs that
	 * connection in a ConnectedThread.
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket serverSocket;
		private ConnectedThread connectedThread;

		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				// Both sides use the same service name and UUID, so a ConnectThread on the peer
				// finds this record.
				tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("BT_TEST", uuid);
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket = tmp;
		}
		
		/**
		 * Closing the server socket makes a blocked accept() throw, which ends run(); any
		 * connection it already started is closed as well.
		 */
		public synchronized void cancel() {
		    try {
		    	serverSocket.close();
		    } catch (IOException e) { e.printStackTrace(); }
		    if(connectedThread != null) connectedThread.cancel();
		    connectedThread = null;
		}

		public void run() {
			BluetoothSocket acceptedSocket = null;
			while (true) {
				try {
					// If the socket could not be created, serverSocket stays null and this loop
					// spins without blocking.
					if(serverSocket != null) acceptedSocket = serverSocket.accept();
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				if (acceptedSocket != null) {
					// Only one peer is served, so the listener is closed as soon as a connection
					// arrives.
					try { serverSocket.close(); }
					catch (IOException e) { e.printStackTrace(); }
					if(connectedThread != null) connectedThread.cancel();
					connectedThread = new ConnectedThread(acceptedSocket, "AcceptThread");
					connectedThread.start();
					break;
				}
			}
		}
	}	


	/**
	 * Opens an outgoing RFCOMM connection to one device and keeps the resulting ConnectedThread,
	 * which sendBytes writes through.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket socket;
		ConnectedThread connectedThread = null;

		public ConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;

			try { tmp = device.createRfcommSocketToServiceRecord(uuid); }
			catch (IOException e) { e.printStackTrace(); }
			socket = tmp;
		}
		
		public synchronized void cancel() {
			try { socket.close(); }
			catch (IOException e) { e.printStackTrace(); }

			if(connectedThread != null) connectedThread.cancel();
			connectedThread = null;
		}
		
		/**
		 * Returns the target device even before or after the connection succeeds, which the
		 * callers use to tell whether a peer is already chosen.
		 */
		public synchronized BluetoothDevice getRemoteDevice(){ return socket == null ? null : socket.getRemoteDevice(); }
		public synchronized void write(byte[] data) { if(connectedThread != null) connectedThread.write(data); }

		public void run() {
			// Discovery is cancelled first because an ongoing scan slows down or disrupts the
			// connection attempt.
			bluetoothAdapter.cancelDiscovery();
			try { socket.connect(); }
			catch (IOException e) {
				e.printStackTrace();
				try { socket.close(); }
				catch (IOException e1) { e1.printStackTrace(); }
				// On failure no ConnectedThread exists, so write() silently drops data until a new
				// ConnectThread succeeds.
				return;
			}
			if(connectedThread != null) connectedThread.cancel();
			connectedThread = null;
			connectedThread = new ConnectedThread(socket, "ConnectThread");
			connectedThread.start();
		}
	}	
	
	
	/**
	 * Owns one open socket, reads and dispatches incoming packets, and serializes writes to the
	 * peer.
	 */
	private class ConnectedThread extends Thread {
		private final InputStream inputStream;
		private final OutputStream outputStream;
		private final BluetoothSocket socket;

		public ConnectedThread(BluetoothSocket acceptedSocket, String name) {
			socket = acceptedSocket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try { tmpIn = acceptedSocket.getInputStream(); }
			catch (IOException e) { e.printStackTrace(); }

			try { tmpOut = acceptedSocket.getOutputStream(); }
			catch (IOException e) { e.printStackTrace(); }

			inputStream = tmpIn;
			outputStream = tmpOut;
		}
		
		/**
		 * Closing the socket first unblocks a pending read in run(), which then throws and leaves
		 * the loop.
		 */
		public synchronized void cancel(){
			try { socket.close(); }
			catch (IOException e) { e.printStackTrace(); }
			try { inputStream.close(); }
			catch (IOException e) { e.printStackTrace(); }
			try { outputStream.flush(); }
			catch (IOException e) { }
			try { outputStream.close(); }
			catch (IOException e) { e.printStackTrace(); }
		}
		
		/**
		 * Synchronized so the reply packets sent from run() and the packets from other threads are
		 * never interleaved on the stream.
		 */
		public synchronized void write(byte[] buffer) {
			if(buffer == null) return;
			try { outputStream.write(buffer); }
			catch (IOException e) { e.printStackTrace(); }
		}

		public void run() {
		    // A single read fills at most 1024 bytes, and each read is handled as one whole
		    // packet.
		    byte[] buffer = new byte[1024];
		    int bytes;
			
			while (true) {
				try{
					bytes = inputStream.read(buffer);
					// each packet starts with a 9-byte header holding the packet type and a long value
					byte packageType = CacheUtils.readType(buffer);
					long tmpValue = CacheUtils.readLength(buffer);
					// Type 2 opens a session and switches the progress view to state 1.
					if(packageType == 2) {
						if(!isAllowedDevice(socket.getRemoteDevice().getAddress())) {
							onRejected();
							continue;
						}
						progressView.switchState(1, true);
					}
					else if(packageType == 3){
						// Type 3 puts the service into mode 1 and sync state 2, the state in which
						// the next file is received as the data file.
						serviceThread.setMode((byte) 1);
						serviceThread.setState((byte) 2);
						progressView.switchState(2, true);
					}
					else if(packageType == 10){
						// Type 10 carries the number of files that will follow and moves the
						// service to state 5, the photo-receiving state.
						serviceThread.setTotal( (int)tmpValue );
						serviceThread.setState((byte) 5);
					}
					else if(packageType == 5){
						// Type 5 announces a file whose size is in the header value; a fresh
						// receiver is created for every file.
						fileReceiver = new ChunkEncoder();
						if(storagePath != null && storagePath.length() > 1) {
							if(serviceThread.getSyncState() == 2){
								// In state 2 the payload goes to a fixed temporary file and the
								// state becomes 3, so the type 6 handler knows it is the data
								// file.
								fileReceiver.begin(storagePath + "/" + "tmpFile.snc", tmpValue);
								serviceThread.setState((byte) 3);
							}
							else if(serviceThread.getSyncState() == 5){
								// the file name follows the header, Base64 encoded
								byte[] resolvedName = new byte[bytes - 9];
								for (int n = 9; n < bytes; n++) resolvedName[n-9] = buffer[n];
								// getName keeps only the last path element, so the file always
								// lands directly inside the photo directory; empty, "." and ".."
								// names are refused below.
								String text = new File( new String( Base64.decode(resolvedName, Base64.NO_WRAP) ) ).getName();
								
								final String storedFile = storagePath + "/" + activity.getString(R.string.photo_dir) + "/" + text;
								if(text.length() == 0 || text.equals(".") || text.equals("..") || !fileReceiver.open(storedFile, tmpValue)){
									// A type 8 reply tells the sender this file was not accepted,
									// and no type 7 acknowledgement is sent for it.
									byte[] preamble = new byte[9];
									CacheUtils.putType((byte) 8, preamble);
									CacheUtils.putValue((long)0, preamble);
									sendBytes(preamble);
									continue;
								}
								fileReceiver.begin(storagePath + "/" + activity.getString(R.string.photo_dir) + "/" + text, tmpValue);

								serviceThread.incrementCount();
								progressView.showMessage(activity.getString(R.string.text_File) + " " + ":   " +  serviceThread.getCount() + "  /  " + serviceThread.getTotal());
								File thumb = new File(storagePath + "/" + activity.getString(R.string.photo_dir) + "/"+"t"+text );
								// Any existing file with the same name prefixed by "t" is removed,
								// so it is not kept alongside the newly received photo.
								if(thumb.exists()) try{ thumb.delete(); } catch(Exception e){}
							}
						}
						
						// A type 7 acknowledgement is sent for every accepted announcement so the
						// sender can start the data packets.
						byte[] preamble = new byte[9];
						CacheUtils.putType((byte) 7, preamble);
						CacheUtils.putValue((long)0, preamble);
						sendBytes(preamble);
					}
					else if(packageType == 6){
						if(fileReceiver == null) return;
						// Type 6 is a data chunk; feed returns 5 once the whole announced length
						// has been written.
						int stateFlag = fileReceiver.feed(buffer, bytes);
						// Percent done, computed in long to avoid overflow: with 512 of 2048 bytes
						// written this is 51200 / 2048 = 25.
						int progress = (int)((fileReceiver.getWritten() * 100L) / fileReceiver.getTotal());
						progressView.onProgress(progress);
						
						if(stateFlag == 5){
							serviceThread.setPath(fileReceiver.getPath());
							// Only the data file received in state 3 advances to state 4; photos
							// keep the state at 5 for the next file.
							if(serviceThread.getSyncState() == 3)
								serviceThread.setState((byte) 4);
						}
						
						byte[] preamble = new byte[9];
						CacheUtils.putType((byte) 7, preamble);
						CacheUtils.putValue((long)0, preamble);
						// Each chunk is acknowledged, so the sender sends one chunk at a time.
						sendBytes(preamble);
					}
					else if(packageType == 7)
						serviceThread.setAck();
					else if(packageType == 8)
						serviceThread.setBusy();
					else if(packageType == 9){
						serviceThread.setState((byte) 5);
					}
					else if(packageType == 1){
						serviceThread.cancelTransfer();
					}
					else if(packageType == 11){
						// Type 11 ends the sync: the time is stored, the message is shown, and the
						// activity closes after a one second delay so the message can be read.
						saveLastSyncTime();
						progressView.showMessage(activity.getString(R.string.text_done));
						serviceThread.cancelTransfer();
						handler.postDelayed(new Runnable() {
							public void run() {
								Intent intent = new Intent();
								activity.setResult(Activity.RESULT_OK, intent);
								activity.finish();
							}
						}, 1000);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A read error, including the one caused by cancel(), ends the loop and closes
					// the activity with RESULT_OK.
					break;
				}
			}
			
			Intent intent = new Intent();
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}
	
	/**
	 * Stores the current time in milliseconds as the value of the last-sync-time row of the config
	 * table; if that row does not exist, nothing is written.
	 */
	private void saveLastSyncTime(){
		Calendar tsSync = Calendar.getInstance();
		ContentValues cfg = new ContentValues();
		
		String tbl = activity.getString(R.string.db_tbl_config);
		
		cfg.clear();
		cfg.put(activity.getString(R.string.tc_cfg_param_value), tsSync.getTimeInMillis());
		String where = activity.getString(R.string.tc_cfg_param_name) + " = ?";
		String[] whereArgs = new String[] { activity.getString(R.string.app_cfg_param_lastSyncTs) };
		dbHelper.getWritableDatabase().update(tbl, cfg, where, whereArgs);
	}

	
	/**
	 * A name-based UUID is deterministic, so every install derives the same value and the two
	 * devices find each other's service.
	 */
	final UUID uuid = UUID.nameUUIDFromBytes("0123456789012345".getBytes());
	/**
	 * Static, so a later instance sees threads left by an earlier one; the constructor cancels an
	 * old acceptThread before replacing it.
	 */
	static AcceptThread acceptThread;
	static ConnectThread connectThread;

	Activity activity = null;
	ConfigDatabase configStore = null;
	DatabaseHelper dbHelper = null;
	ContentValues config = null;
	
	BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Remembers whether Bluetooth was already on, so shutdown only turns off an adapter that this
	 * code caused to be enabled.
	 */
	boolean wasEnabled;
	BroadcastReceiver receiver = null;
	/**
	 * Devices found during the current scan, without duplicates; startScan empties it.
	 */
	ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	ChunkEncoder fileReceiver = null;
	SyncListener progressView;
	SyncThread serviceThread;
	
	private String connectText = null;
	private String scanningText = null;
	private String connectingText = null;
	private String connectedText = null;
	
	private String storagePath = null;

	Handler handler = null;

	/**
	 * Without a Bluetooth adapter the constructor returns early, leaving the service thread,
	 * progress view and receiver null.
	 */
	public BluetoothSync(final Activity activity, final DatabaseHelper dbHelper, final ConfigDatabase configStore) {
		final String myDeviceName = new StringBuilder().append(Build.MODEL).append("  ").toString();
		
		handler = new Handler();
		this.activity = activity;
		this.dbHelper = dbHelper;
		this.configStore = configStore;

	    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if(bluetoothAdapter == null) return;
	    
	    serviceThread = new SyncThread(activity, dbHelper, configStore);
        progressView = new SyncListener(activity, handler, serviceThread);
        
        serviceThread.setListener(progressView);
        serviceThread.start();
	    
	    config = ConfigDatabase.loadConfig(activity);
		storagePath = config.getAsString( activity.getResources().getString(R.string.app_cfg_param_bcp_path) );
		// An empty configured path falls back to the app's external files directory or to the
		// shared external storage root, depending on AppDefaults.
		if (storagePath.trim().equals("")) {
	        boolean useExternalStorage = (new AppDefaults()).canUseExternalStorage(activity);
	        if (!useExternalStorage) { storagePath = "" + (ContextCompat.getExternalFilesDirs(activity, null)[0]); }
	        else { storagePath = "" + (Environment.getExternalStorageDirectory().getAbsolutePath()); }
		}

		connectingText = activity.getResources().getString( R.string.text_connecting );
		connectedText = activity.getResources().getString( R.string.text_connected );
		connectText = activity.getResources().getString( R.string.text_connect );
		scanningText = activity.getResources().getString( R.string.text_scanning );
		wasEnabled = bluetoothAdapter.isEnabled();

		receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                if(!devices.contains(device)) devices.add(device);
				}
				// When the scan ends, the device list is offered only if no peer has been chosen
				// yet; otherwise the button shows that peer's name.
				if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					setConnectEnabled(true);
					BluetoothDevice connectPeer = null;
					if(connectThread != null){
						connectPeer = connectThread.getRemoteDevice();
						if(connectPeer != null){
							setConnectLabel(connectPeer.getName());
							setConnectEnabled(false);
						}
						else setConnectLabel(connectText);
					}else setConnectLabel(connectText);
					
					if(connectPeer == null){
						DeviceListDialog.show(activity, devices, BluetoothSync.this.activity.getString(R.string.text_visibleDevices), messageCallback);
					}
				}
				
				if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
					if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
						// Once the user turns Bluetooth on, the listener is started if missing and
						// discoverability is requested.
						if(acceptThread == null){
							acceptThread = new AcceptThread();
							acceptThread.start();
						}
						requestDiscoverable(activity);
					}
				}
				if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					setConnectLabel(device.getName());
					setConnectEnabled(false);
					
					// When a peer connects at the link level and no outgoing thread exists, one is
					// opened back to it, so sendBytes also works on the side that was contacted.
					if(connectThread == null){
						connectThread = new ConnectThread(device);
						connectThread.start();
					}
				}
				if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
					setConnectEnabled(true);
					BluetoothSync.this.setConnectLabel(connectText);
					// On disconnect the outgoing connection is torn down and the button is reset,
					// allowing a new connection to be chosen.
					if(connectThread != null) connectThread.cancel();
					connectThread = null;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		activity.registerReceiver(receiver, filter);
		
	    // If the adapter is already on, the listener is restarted at once; otherwise the enable
	    // request is made and the ACTION_STATE_CHANGED branch starts the listener later.
	    if(bluetoothAdapter.isEnabled()) {
	    	if(acceptThread != null) acceptThread.cancel();
	    	acceptThread = new AcceptThread();
	    	acceptThread.start();
	    	requestDiscoverable(activity);
	    }
	    else requestEnable(activity);
	    
	    serviceThread.setConnection(this);
	}
	
	public boolean isReady() { return true;} 
	public void onDisconnected() {}
	public void onRejected() {}
	public synchronized void requestDiscoverable(Activity activity) {
		// Requests 300 seconds of visibility with request code 2, and only if the device is not
		// already discoverable.
		if(bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			activity.startActivityForResult(discoverableIntent, 2);
		}
	}
	public synchronized void requestEnable(Activity activity) {
		if(!bluetoothAdapter.isEnabled()) activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
	}
	/**
	 * Must be called when leaving, since it stops the service thread, closes both connections and
	 * unregisters the receiver registered in the constructor.
	 */
	public synchronized void shutdown(Activity activity, boolean keepDiscoverable) {
		if(serviceThread != null) {
			serviceThread.destroyed = true;
			try{ serviceThread.interrupt(); } catch(Exception e){}
		}
		fileReceiver = null;
		if(acceptThread != null){
	    	acceptThread.cancel();
	    	acceptThread = null;
	    }
		if(connectThread != null){
	    	connectThread.cancel();
	    	connectThread = null;
	    }
		// The adapter is switched off only if it was off before this object was created and the
		// caller does not want it to stay visible.
		if(bluetoothAdapter != null && !keepDiscoverable && !wasEnabled) bluetoothAdapter.disable();
		try{ activity.unregisterReceiver(receiver); } catch(Exception e){}
	}
	/**
	 * Starting discovery again restarts the scan; results arrive through ACTION_FOUND and end with
	 * ACTION_DISCOVERY_FINISHED.
	 */
	public synchronized void startScan(Activity activity) {
    	requestEnable(activity);
		devices.clear();
		if(bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();
		setConnectEnabled(false);
		setConnectLabel(scanningText);
	}
	public BluetoothAdapter getAdapter(){ return bluetoothAdapter; }
	private void setConnectEnabled(final boolean flag){
		// Views are only changed through the handler, so Bluetooth and reader threads can call
		// these methods.
		handler.post(new Runnable() { public void run() { activity.findViewById(R.id.connect_btn).setEnabled(flag); } } );
	}
	private void setConnectLabel(final String label){
		handler.post(new Runnable() {
			public void run() {
				((Button)activity.findViewById(R.id.connect_btn)).setText(label);
				Drawable d = null;
				// The four status labels mean no peer is chosen, so the mirror button is disabled
				// and the offline icon shown; any other label is a device name.
				if(label.equals(scanningText) || label.equals(connectText) || label.equals(connectingText) || label.equals(connectedText)){
					activity.findViewById(R.id.req_mirror_btn).setEnabled(false);
					d = BluetoothSync.this.activity.getResources().getDrawable(android.R.drawable.presence_offline);
				}
				else {
				    activity.findViewById(R.id.req_mirror_btn).setEnabled(true);
				    d = BluetoothSync.this.activity.getResources().getDrawable(android.R.drawable.presence_online);
				}
				((Button)activity.findViewById(R.id.connect_btn)).setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			} 
		});
	}
	
	private boolean isAllowedDevice(String macAddr){
		return true;
	}
	
	/**
	 * Receives the item chosen in the device dialog; anything other than a DeviceButton counts as
	 * cancelled and resets the button.
	 */
	final Handler.Callback messageCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			setConnectEnabled(true);
			
			if(msg.obj == null || !(msg.obj instanceof DeviceButton)) {
				setConnectLabel(connectText);
				return false;
			}
			DeviceButton btn = (DeviceButton) msg.obj;

            config = ConfigDatabase.loadConfig(activity);
			if(!isAllowedDevice(btn.device.getAddress())){
				onRejected();
				return false;
			}
			
			setConnectLabel(btn.device.getName());
			setConnectEnabled(false);
			// reconnect unless already connected to the chosen device
			boolean cancel = true;
			// For example, if the current connection is to the chosen address, cancel becomes
			// false and the open connection is kept instead of being reopened.
			if(connectThread != null && connectThread.getRemoteDevice() != null) {
				if(connectThread.getRemoteDevice().getAddress() == null) return false;
				cancel = !connectThread.getRemoteDevice().getAddress().equals(btn.device.getAddress());
			}
			if(cancel) {
				if(connectThread != null) connectThread.cancel();
				connectThread = new ConnectThread(btn.device);
				connectThread.start();
			}
			return false;
		}
	};

	/**
	 * Writes go only through the outgoing connection; a ConnectedThread created by AcceptThread is
	 * not used for sending.
	 */
	public synchronized void sendBytes(byte[] bytes) {
		if(connectThread != null) connectThread.write(bytes);
	}
}
