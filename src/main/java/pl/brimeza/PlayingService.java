/*
 * Plays the chosen radio stream in a long-lived service and keeps a foreground notification that
 * always mirrors the current state, title and show. Notification buttons, other screens, headphone
 * unplugging, an incoming call and loss of audio focus all lead into startPlaying, stopPlaying or
 * startStop. Each of these changes state and then redraws the notification through foreground. A
 * handler loop runs Aktualizuj every 15 seconds to refresh stream metadata and station icon URLs
 * and push them to the Player and Main screens. position is the station the user picked, and
 * playing_position is the one the MediaPlayer was set up with.
 */
package pl.brimeza;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.media.app.NotificationCompat;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class PlayingService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener {

	/**
	 * Set in onCreate and cleared in onDestroy; Aktualizuj compares against it so a task outliving
	 * its service drops its result.
	 */
	static PlayingService mThis;

	MediaPlayer mp;
	AudioManager am;
	ConnectivityManager cm;
	TelephonyManager tm;
	NotificationManager nm;
	Player player;
	final Stopwatch timer = new Stopwatch();
	final MyBinder binder = new MyBinder();
	final Runnable runnable = () -> new Aktualizuj().execute();
	/**
	 * Holds NONE, LOADING or PLAYING and also indexes icons and titles, so those arrays must keep
	 * the constants' order.
	 */
	int state = NONE;
	/**
	 * nadaje and audycja become the notification title and text and the recording's file name; all
	 * three are written by Aktualizuj.
	 */
	String nadaje = "";
	String audycja = "";
	String utwor = "";
	/**
	 * Starts at -2 and is set only in startPlaying; getUrl and Aktualizuj index the station list
	 * with it.
	 */
	int playing_position = -2;
	/**
	 * -1 until a station is chosen; while negative, foreground shows the launcher icon.
	 */
	int position = -1;
	Handler handler = new Handler();
	/**
	 * Index-aligned with U.stations(); Aktualizuj fills one icon URL per station.
	 */
	String[] icon_urls = new String[U.stations().length];
	Recording recording;
	MediaSessionCompat session;
	static final int NONE = 0;
	static final int LOADING = 1;
	static final int PLAYING = 2;
	/**
	 * Indexed by state: NONE shows play, while LOADING and PLAYING both show stop; for example,
	 * state 1 gives ic_stop_black with R.string.loading.
	 */
	static final int[] icons = {R.drawable.ic_play_black, R.drawable.ic_stop_black, R.drawable.ic_stop_black};
	static final int[] titles = {R.string.play, R.string.loading, R.string.stop};
	static final String ACTION_START_STOP = "pl.discoparty.action.START_STOP";
	static final String ACTION_CHANGE_CHANNEL = "pl.discoparty.action.CHANGE_CHANNEL";
	static final String ACTION_STOP_PLAYING_SERVICE = "pl.discoparty.action.STOP_PLAYING_SERVICE";
	static final String ACTION_START_STOP_RECORDING = "pl.discoparty.action.START_STOP_RECORDING";
	static final String ACTION_NOTIF = "pl.discoparty.action.NOTIF";

	final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only ringing stops playback; the parameter state hides the field of the same name.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				//Incoming call: Pause music
				stopPlaying();
			}
		}
	};

	/**
	 * Every action broadcast lands here; ACTION_HEADSET_PLUG is the only registered action not
	 * matched by name, so it falls through to the last branch.
	 */
	BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_START_STOP.equals(action)) {
				startStop();
			} else if (ACTION_CHANGE_CHANNEL.equals(action)) {
				int pos = intent.getIntExtra("position", 0);
				// A missing extra reads as 0, and picking the station already selected does
				// nothing.
				if (pos >= 0 && pos != position) {
					// The recording streams the old station's URL, so it is ended before
					// switching.
					if (recording != null && recording.getStatus() == AsyncTask.Status.RUNNING) recording.stopRecording();
					position = pos;
					// Removing before posting runs an immediate refresh without leaving a second
					// 15-second loop pending.
					handler.removeCallbacks(runnable);
					handler.post(runnable);
					foreground();
					// stopPlaying resets the MediaPlayer, which setDataSource in startPlaying
					// needs.
					stopPlaying();
					startPlaying();
				}
			} else if (ACTION_STOP_PLAYING_SERVICE.equals(action)) {
				exit();
			} else if (ACTION_START_STOP_RECORDING.equals(action)) {
				if (state == PLAYING) {
					// An AsyncTask runs only once, so a new Recording is built unless one is
					// running, which is told to stop instead.
					if (recording == null || recording.getStatus() != AsyncTask.Status.RUNNING) {
						recording = new Recording(PlayingService.this, nadaje + " - " + audycja, getUrl());
						recording.execute();
					} else recording.stopRecording();
				} else Toast.makeText(context, "Najpierw rozpocznij odtwarzanie!", Toast.LENGTH_SHORT).show();
			} else if (ACTION_NOTIF.equals(action)) {
				// Main is started first so that Player opens on top of it at the current station.
				startActivity(new Intent(context, Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				startActivity(new Intent(context, Player.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("position", position));
			} else if (intent.getIntExtra("state", 0) == 0) {
				stopPlaying();
			}
		}
	};

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only permanent loss stops playback; transient loss and ducking leave it running.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) stopPlaying();
	}

	public void startPlaying() {
		// Taking focus first also creates the media session that foreground attaches to the
		// notification.
		requestAudioFocus();
		// While LOADING, startStop ignores taps until onPrepared sets PLAYING.
		state = LOADING;
		try {
			// Saved before preparing so onPrepared can tell whether the selection changed during
			// loading.
			playing_position = position;
			mp.setDataSource(getUrl());
			// Returns at once; playback starts in onPrepared.
			mp.prepareAsync();
		} catch (Exception e) {
			U.extractLogToFile(this, e);
			state = NONE;
		}
		foreground();
	}

	public String getUrl() {
		return "http://" + U.stations()[playing_position].address + ":" + U.stations()[playing_position].port;
	}

	/**
	 * In LOADING neither branch runs, so taps during buffering do nothing.
	 */
	public void startStop() {
		if (state == PLAYING) stopPlaying();
		else if (state == NONE) startPlaying();
	}

	/**
	 * Stopping playback first ends any recording and releases focus before the service and screens
	 * are closed.
	 */
	public void exit() {
		stopPlaying();
		stopService(new Intent(this, PlayingService.class));
		if (player != null) player.finish();
		if (Browser.mThis != null) Browser.mThis.finish();
		if (Main.mThis != null) Main.mThis.finish();
	}

	public void stopPlaying() {
		// A running recording is ended with playback.
		if (recording != null && recording.getStatus() == AsyncTask.Status.RUNNING) recording.stopRecording();
		am.abandonAudioFocus(this);
		// Stop and reset are tried separately so reset still runs if stop throws; reset returns
		// the player to idle for the next setDataSource.
		if (state != NONE && mp != null) {
			try {
				mp.stop();
			} catch (Exception ignore) {
			}
			try {
				mp.reset();
			} catch (Exception ignore) {
			}
		}
		state = NONE;
		timer.stop();
		foreground();
	}

	public void lockScreenControls() {
		// Routes media keys to MediaButtonReceiver and registers a RemoteControlClient whose
		// intent sends ACTION_MEDIA_BUTTON to that same receiver.
		ComponentName cn = new ComponentName(this, MediaButtonReceiver.class);
		am.registerMediaButtonEventReceiver(cn);
		am.registerRemoteControlClient(new RemoteControlClient(PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(cn), 0)));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so screens and Aktualizuj can reach this instance.
		mThis = this;
		mp = new MediaPlayer();
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8 and later need this channel before foreground posts under its id; clearing the
		// sound keeps the 15-second redraws silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("playing_in_background_2", "Odtwarzanie w tle", NotificationManager.IMPORTANCE_LOW);
			channel.setSound(null, null);
			nm.createNotificationChannel(channel);
		}
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		IntentFilter filter = new IntentFilter(ACTION_START_STOP);
		filter.addAction(ACTION_CHANGE_CHANNEL);
		filter.addAction(ACTION_START_STOP_RECORDING);
		filter.addAction(ACTION_STOP_PLAYING_SERVICE);
		filter.addAction(ACTION_NOTIF);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(actionReceiver, filter);
		// Without this listener prepareAsync would never lead to start.
		mp.setOnPreparedListener(this);
		// Starts the refresh loop; each run re-posts itself from onPostExecute.
		handler.post(runnable);
	}

	@Override
	public void onDestroy() {
		// Only cancels pending runs; one already in progress is stopped by the mThis check.
		handler.removeCallbacks(runnable);
		if (mp != null) {
			if (mp.isPlaying()) mp.stop();
			mp.release();
		}
		unregisterReceiver(actionReceiver);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		am.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonReceiver.class.getName()));
		abandonAudioFocus();
		// Clearing this makes any in-flight Aktualizuj skip its update.
		mThis = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is ignored; commands arrive as broadcasts, and START_STICKY asks the system
		// to recreate the service after it is killed.
		return START_STICKY;
	}

	public void foreground() {
		// Rebuilds the whole notification from current fields; the fixed id passed to
		// startForeground makes each call replace the previous notification. Compact view shows
		// both actions: play or stop, then exit.
		NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1);
		if (session != null) style.setMediaSession(session.getSessionToken());
		Station station = position < 0 ? null : U.stations()[position];
		androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, "playing_in_background_2")
				.setOngoing(true)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(nadaje)
				.setContentText(audycja)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), station != null ? station.imgres : R.drawable.ic_launcher))
				.addAction(icons[state], getString(titles[state]), PendingIntent.getBroadcast(this, 0, new Intent(ACTION_START_STOP), PendingIntent.FLAG_UPDATE_CURRENT))
				.addAction(R.drawable.ic_close_black, getString(R.string.exit), PendingIntent.getBroadcast(this, 0, new Intent(ACTION_STOP_PLAYING_SERVICE), PendingIntent.FLAG_UPDATE_CURRENT))
				.setStyle(style)
				.setContentIntent(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_NOTIF), PendingIntent.FLAG_UPDATE_CURRENT))
				.setWhen(0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setColor(getResources().getColor(R.color.primary2));
		// The id is the package name's hash, so it stays the same across calls.
		startForeground(getPackageName().hashCode(), builder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts the stream and marks PLAYING; the timer starts only if it is not already running.
		am.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
		if (mp != null) mp.start();
		state = PLAYING;
		if (!timer.running) timer.start();
		foreground();
		// If the selection changed while loading, playback is restarted on the new station.
		if (position != playing_position) {
			foreground();
			stopPlaying();
			startPlaying();
		}
	}

	public class MyBinder extends Binder {
		/**
		 * Keeps the caller so Aktualizuj can refresh it and exit can close it.
		 */
		public PlayingService getService(Player player) {
			PlayingService.this.player = player;
			return PlayingService.this;
		}
	}

	public void requestAudioFocus() {
		// Nothing is set up unless focus is granted.
		if (am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				am.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
			else {
				// Any earlier session is released so a repeated request leaves only the new one
				// active.
				if (session != null) session.release();
				session = new MediaSessionCompat(this, "TAG");
				session.setCallback(new MediaSessionCompat.Callback() {
					@Override
					public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
						// Sends the key event to MediaButtonReceiver so media keys take the same
						// path on every version; returning true marks the event handled.
						final KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
						sendBroadcast(new Intent(PlayingService.this, MediaButtonReceiver.class).putExtra(Intent.EXTRA_KEY_EVENT, event));
						return true;
					}
				});
				session.setMetadata(new MediaMetadataCompat.Builder()
						.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L).build());
				session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
				// The session always reports playing at position 0 and speed 1.0, even before the
				// stream is prepared.
				session.setPlaybackState(new PlaybackStateCompat.Builder()
						.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO)
						.setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f, SystemClock.elapsedRealtime()).build());
				session.setActive(true);
			}
		}
	}

	/**
	 * The session is only deactivated here; the next requestAudioFocus releases it.
	 */
	public void abandonAudioFocus() {
		am.abandonAudioFocus(this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			am.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
		else if (session != null) session.setActive(false);
	}

	/**
	 * Runs in the background, then schedules its next run 15 seconds later, forming a loop that
	 * lasts while this service is current.
	 */
	public class Aktualizuj extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			// When offline nothing is fetched, but onPostExecute still reschedules and redraws.
			if (U.isConnected(PlayingService.this)) {
				try {
					// Posts the playing station's ip and port to the stats endpoint and copies
					// SERVERGENRE, SERVERTITLE and SONGTITLE from the JSON reply.
					Map<String, Object> params = new HashMap<>();
					params.put("ip", U.stations()[playing_position].address);
					params.put("port", U.stations()[playing_position].port);
					JSONObject obj = new JSONObject(U.post("https://staty.portalradiowy.pl/statystyki/shoutcast_data.php", params));
					nadaje = obj.getString("SERVERGENRE");
					audycja = obj.getString("SERVERTITLE");
					utwor = obj.getString("SONGTITLE");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Kept in its own try so icons refresh even if metadata fails; an error for one
				// station ends the loop, and later entries keep their previous values.
				try {
					for (int i = 0; i < U.stations().length; i++) {
						String src = Jsoup.parse(IOUtils.toString(new URL(U.stations()[i].imgurl), "UTF-8")).body().getElementsByTag("img").get(0).attr("src");
						// A relative src such as "logo.png" is appended to imgbaseurl unchanged.
						if (!src.startsWith("http://") && !src.startsWith("https://")) src = U.stations()[i].imgbaseurl + src;
						icon_urls[i] = src;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Ends the loop when the service was destroyed or replaced by a newer instance.
			if (mThis != PlayingService.this) return;
			handler.postDelayed(runnable, 15000);
			foreground();
			if (player != null) player.updateUI();
			if (Main.mThis != null) Main.mThis.updateUI(icon_urls);
		}
	}
}
