package reminder;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Plays a preview of the reminder tone at the volume being chosen.
 * The volume is a STREAM_MUSIC index (0..max), as the reminder volume setting stores it;
 * the preview plays at that share of the stream's maximum and leaves the device volume as it is.
 */
public class VolumeController {

    private final Activity activity;
    private MediaPlayer player;

    public VolumeController(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param volume      volume index of STREAM_MUSIC
     * @param ringtoneUri the reminder tone; null or empty: the default notification sound
     */
    public void setVolume(int volume, String ringtoneUri) {
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float level = max > 0 ? Math.max(0f, Math.min(1f, (float) volume / max)) : 0f;

        MediaPlayer mp = null;
        try {
            if (player == null) {
                Uri uri = (ringtoneUri == null || ringtoneUri.isEmpty())
                        ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        : Uri.parse(ringtoneUri);
                mp = new MediaPlayer();
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(activity.getApplicationContext(), uri);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer finished) {
                        finished.release();
                        if (player == finished)
                            player = null;
                    }
                });
                mp.prepare();
                player = mp;
                mp = null;
            }
            player.setVolume(level, level);
            if (!player.isPlaying())
                player.start();
        } catch (Exception e) {
            // no preview: the tone cannot be played here
            if (mp != null)
                mp.release();
        }
    }
}
