/*
 * Shows a volume slider dialog that applies each change immediately and reports the final level
 * when the dialog is cancelled. The dialog, activity, current volume, key and controller live in
 * static fields that showVolumeDialog sets and the shared slider listener reads, so only the most
 * recently shown dialog is tracked. The slider ranges up to the maximum STREAM_MUSIC volume.
 * Cancelling sends the last volume to the callback as msg.arg1.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import gmin.app.reservations.hr2g.free.R;
import reminder.VolumeController;
import app.ui.StyledDialog;

public class VolumeDialog {

	static StyledDialog dialog;
	static Activity activity;
	static int volume;
	static String volumeKey;
	static VolumeController volumeController;
	
	static class VolumeSliderListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
			volume = progressValue;
			volumeController.setVolume(volume, volumeKey);
				// The title percentage uses integer division: progress 7 on a max of 15 gives 700
				// / 15 = 46 %.
				dialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + progressValue*100/seekBar.getMax() + " %");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
	}
	/**
	 * A single listener instance serves every dialog and reads the static fields, so
	 * showVolumeDialog must set them before the slider can fire.
	 */
	static VolumeSliderListener sliderListener = new VolumeSliderListener();

	public static boolean sendVolumeAndDismiss (Dialog adlg, Handler.Callback callback)
	{	Handler EventsHandler = new Handler(callback);
		Message eMsg = new Message();
		eMsg.arg1 = volume;
		EventsHandler.sendMessage(eMsg);
		adlg.dismiss();
		return true;
	}
	/**
	 * Stores the static state first, then builds and shows the dialog. curvolume is expected to
	 * lie within 0 to the stream maximum used as the slider max.
	 */
	public static void showVolumeDialog (Activity act, DatabaseHelper oDB, final int curvolume, String key, Handler.Callback callback) {
		activity = act;
		volume = curvolume;
		volumeKey = key;
		volumeController = new VolumeController(act);
		dialog = new StyledDialog(activity, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.audio_cfg_dlg);

        UiHelper.applyDialogTitleStyle(dialog);

		dialog.setCancelable(true);
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams windowLayoutParams = window.getAttributes();		
		windowLayoutParams.gravity = Gravity.CENTER;
		windowLayoutParams.flags &= ~4;
		window.setAttributes(windowLayoutParams);
		
	    final AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	    
	    SeekBar volumeSlider = (SeekBar) dialog.findViewById(R.id.vol_sb);
	    volumeSlider.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	    // The initial progress is set before the listener is attached, so opening the dialog does
	    // not call setVolume.
	    volumeSlider.setProgress(curvolume);
	    volumeSlider.setOnSeekBarChangeListener(sliderListener);
	    
	    // The title shows the starting percentage; the listener updates it on every later change.
	    dialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + curvolume*100/volumeSlider.getMax() + " %");
		
	    dialog.setCanceledOnTouchOutside(true);
     	dialog.show();

		// Cancel, from the back key or an outside tap, is the only path that sends the volume
		// message; the listener is registered after show.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog1) {
				sendVolumeAndDismiss(dialog, callback);
			}
		});
	    
	}
}
