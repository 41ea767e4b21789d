/*
 * Plays a streamed audio URL inside a service that is driven by intents carrying EXTRA_COMMAND and
 * queried through the bound LocalBinder. A play command prepares the single MediaPlayer
 * asynchronously and puts the service in the foreground with an artist and title notification.
 * Release frees the player and removes that notification. The listener setters and status methods
 * work on the same player field and create it on demand, so they may be called before any play.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LiveStreamPlayer extends Service implements MediaPlayer.OnErrorListener {

	public static final String		EXTRA_COMMAND		= "command";
	public static final String		EXTRA_URL			= "url";
	public static final String		EXTRA_SECONDS		= "seconds";
	public static final String		EXTRA_TITLE			= "title";
	public static final String		EXTRA_ARTIST		= "artist";

	public static final String		COMMAND_PLAY		= "play";
	public static final String		COMMAND_RELEASE		= "release";
	public static final String		COMMAND_UNPAUSE		= "unpause";
	public static final String		COMMAND_PAUSE		= "pause";
	public static final String		COMMAND_SEEK		= "seek";

	public static final int			NOTIFICATION_ID		= 200;

	private MediaPlayer				mp;
	private String					TAG					= getClass().getSimpleName();
	private final IBinder			mBinder				= new LocalBinder();

	public class LocalBinder extends Binder {
		LiveStreamPlayer getService() {
			// Return this instance so clients can call public methods
			return LiveStreamPlayer.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service is starting, due to a call to startService()

		if (intent == null) {
			// the intent is null when the system restarts the sticky service
		} else {
			String command = intent.getStringExtra(EXTRA_COMMAND);
			if (COMMAND_PLAY.equals(command)) {
				// play only prepares the stream. Playback starts through the OnPreparedListener
				// given to setOnPreparedListener or through a later unpause command.
				play(intent.getStringExtra(EXTRA_URL));

				String artist = intent.getStringExtra(EXTRA_ARTIST);
				String title = intent.getStringExtra(EXTRA_TITLE);
				Notification note = new NotificationCompat.Builder(this).setContentTitle(artist).setContentText(title)
						.setSmallIcon(R.drawable.play_notification).build();
				// Tapping the notification opens MainActivity, and FLAG_NO_CLEAR keeps the user
				// from swiping it away.
				note.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
				note.flags |= Notification.FLAG_NO_CLEAR;
				note.when = 0;
				startForeground(NOTIFICATION_ID, note);

			} else if (COMMAND_UNPAUSE.equals(command)) {
				unpause();
			} else if (COMMAND_SEEK.equals(command)) {
				// The value read from EXTRA_SECONDS goes to seekTo unchanged, so senders must
				// supply milliseconds. A missing extra seeks to 0.
				int milliseconds = intent.getIntExtra(EXTRA_SECONDS, 0);
				seekTo(milliseconds);
			} else if (COMMAND_RELEASE.equals(command)) {
				release();
				stopForeground(true);
			} else if (COMMAND_PAUSE.equals(command)) {
				pause();
			}

		}
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * After release the field is null, so a player created here or in play has none of the earlier
	 * listeners until they are set again.
	 */
	public void setOnBufferingUpdateListener(final MediaPlayer.OnBufferingUpdateListener listener) {
		if (mp == null)
			mp = new MediaPlayer();
		mp.setOnBufferingUpdateListener(listener);
	}

	public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
		if (mp == null)
			mp = new MediaPlayer();
		mp.setOnCompletionListener(listener);
	}

	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
		if (mp == null)
			mp = new MediaPlayer();
		mp.setOnPreparedListener(listener);
	}

	public void setOnSeekCompleteListener(final MediaPlayer.OnSeekCompleteListener listener) {
		if (mp == null)
			mp = new MediaPlayer();
		mp.setOnSeekCompleteListener(listener);
	}

	private void seekTo(int milliseconds) {
		if (mp != null)
			mp.seekTo(milliseconds);
	}

	private void play(String url) {
		Uri myUri = Uri.parse(url);

		try {
			// A player left from an earlier play is stopped and reset to the idle state so that
			// setDataSource may be called on it again.
			if (mp == null) {
				mp = new MediaPlayer();
			} else {
				mp.stop();
				mp.reset();
			}
			mp.setDataSource(this, myUri);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnErrorListener(this);
			mp.prepareAsync();
			Log.d(TAG, "LoadClip Done");
		} catch (Throwable t) {
			Log.d(TAG, t.toString());
		}
	}

	private void pause() {
		if (mp != null)
			mp.pause();
	}

	private void unpause() {
		if (mp != null)
			mp.start();
	}

	private void release() {
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	public boolean isPlaying() {
		return mp != null && mp.isPlaying();
	}

	public int getCurrentPosition() {
		return mp != null? mp.getCurrentPosition() : 0;
	}

	public boolean isPlayerExist() {
		return mp != null;
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not go on to call the
	 * OnCompletionListener. The code appears twice in the default case: what 5 with extra 0 logs
	 * "Media Player Error:  Non standard (5) (5) 0".
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		StringBuilder sb = new StringBuilder();
		sb.append("Media Player Error: ");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			sb.append("Not Valid for Progressive Playback");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			sb.append("Server Died");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			sb.append("Unknown");
			break;
		default:
			sb.append(" Non standard (");
			sb.append(what);
			sb.append(")");
		}
		sb.append(" (" + what + ") ");
		sb.append(extra);
		Log.e(TAG, sb.toString());
		return true;
	}
}
