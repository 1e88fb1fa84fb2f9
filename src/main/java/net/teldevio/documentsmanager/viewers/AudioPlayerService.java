/*
 * Plays a list of Song entries through one MediaPlayer inside a long-lived Android service and
 * mirrors the playback state onto a home-screen widget and a custom notification. A bound client
 * hands over the list with init, starts a track with play, and gets progress and stop callbacks
 * through a single registered listener. The same controls also arrive as "action" extras in start
 * intents fired by the widget and notification buttons. A background thread samples the player
 * position once a second and posts it to a main-thread Handler, which forwards it to the listener.
 * Shuffle and repeat settings are read from shared preferences at creation and re-read whenever
 * any preference changes.
 */
package net.teldevio.documentsmanager.viewers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.teldevio.documentsmanager.AudioPlayerAppWidgetProvider;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.views.Home;

public class AudioPlayerService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Returned from onBind so a client in the same process can call this service's public methods
	 * directly.
	 */
	public class AudioPlayerBinder extends Binder {
		AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

	/**
	 * Every call site checks for a null listener first, so the service keeps working with no
	 * client attached.
	 */
	public interface OnAudioValuesChangeListener {
		public void onAudioProgress(int percentage, int currentTime);

		public void onAudioFileChange(Song song);

		public void onServiceStop();

		public void onPlaying();

		public void onFinishPlaying();
	}

	/**
	 * Static, and so shared by any instance of the service; the notification is built once in
	 * onCreate, and updateRemoteViews rewrites its contentView in place.
	 */
	private static NotificationManager mNotificationManager;

	/**
	 * The same id is used for startForeground and for notify, so a repost replaces the foreground
	 * notification instead of adding a second one.
	 */
	public static final int NOTIFY_ID = 11111;
	private MediaPlayer mp = new MediaPlayer();

	private List<Song> songs = new ArrayList<Song>();
	/**
	 * currentPosition stays -1 until play is first called; while it is -1, resume, next, previous
	 * and stop do nothing and getCurrentPlayingSong returns null. currentPlayingTimePosition holds
	 * the last millisecond position forwarded to the listener.
	 */
	private int currentPosition = -1, currentPlayingTimePosition;

	private SharedPreferences prefs;
	/**
	 * paused is set by pause and cleared by play and resume; isEditionPlayingPosition is true
	 * while a client drags the position and makes the handler drop progress samples.
	 */
	private boolean notificationIsVisible, isEditionPlayingPosition, paused,
			isInShuffleMode;
	/**
	 * duration is in milliseconds, taken from the player in onPrepared. repeatMode 1 wraps to the
	 * first song at the end of the list, 2 replays the current song on completion, and any other
	 * value stops at the last song.
	 */
	private int duration, repeatMode;

	private final IBinder mBinder = new AudioPlayerBinder();

	private AudioProgressThread audioProgressThread;

	private static Notification notification;
	private OnAudioValuesChangeListener audioValuesChangeListener;

	private String collectionName = "Collection";

	private Bitmap defaultAlbumArt;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start intent without an "action" extra skips straight to the receiver registration
		// below; this includes the null intent a sticky restart can deliver.
		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("action")) {
			String action = intent.getExtras().getString("action");
			System.out.println(action);
			// Only the source of the control is reported to analytics, with a constant event value
			// of zero.
			if (intent.getExtras().containsKey("from_widget")) {
				EasyTracker
						.getInstance(this)
						.send(MapBuilder.createEvent("audioplayer",
								"control", "widget", (long) 0).build());
			} else if (intent.getExtras().containsKey("from_notification")) {
				EasyTracker
						.getInstance(this)
						.send(MapBuilder.createEvent("audioplayer",
								"control", "notification", (long) 0).build());
			}
			if (action.equals("play")) {
				resume();

				// update Activity UI
				if (audioValuesChangeListener != null)
					audioValuesChangeListener
							.onPlaying();
			} else if (action.equals("pause")) {
				pause();

				// update Activity UI
				if (audioValuesChangeListener != null)
					audioValuesChangeListener
							.onFinishPlaying();
			} else if (action.equals("next")) {
				next();
			} else if (action.equals("previous")) {
				previous();
			} else if (action.equals("stop")) {
				// Teardown order: release the player, tell the client, drop the foreground
				// notification, reset the widget, then set the progress thread's loop flag so it
				// exits after its current sleep, and finally stop the service.
				stop();

				// update Activity UI
				if (audioValuesChangeListener != null)
					audioValuesChangeListener.onServiceStop();

				stopForgroundNotification();

				// reset the widget to its default state
				initStateUpdate();
				if (audioProgressThread != null)
					audioProgressThread.paused = true;
				stopSelf();
				System.out.println("stop");
			}
		}
		// we want the Service to continue running until it is explicitly
		// stopped, so return sticky.
		registerReceiver(pauseBroadcas, new IntentFilter("com.app.downloadmanager.pauseaudioplayer"));
		return START_STICKY;
	}

	/**
	 * Puts the widget back to its idle look: prompt text, default art and a visible play button.
	 * Every button, including next and previous, now only opens Home rather than sending a command
	 * to the service.
	 */
	private void initStateUpdate() {
		// widget
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		ComponentName thisWidget = new ComponentName(getApplicationContext(),
				AudioPlayerAppWidgetProvider.class);

		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.appwidget_provider_layout);

		// keeps the widget with default state
		remoteViews.setTextViewText(R.id.widget_song_title,
				getString(R.string.touch_to_select_music));
		remoteViews.setImageViewBitmap(R.id.art, defaultAlbumArt);
		remoteViews.setViewVisibility(R.id.widget_pause, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_play, View.VISIBLE);

		Intent clickIntent = new Intent(this, Home.class);
		clickIntent.putExtra("from_remoteview", true);
		clickIntent.putExtra("from_widget", true);
		// Request code 6 is also used by updateRemoteViews, but that intent targets a different
		// activity, so the two PendingIntents stay distinct.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 6,
				clickIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		remoteViews.setOnClickPendingIntent(R.id.widget_song_title,
				pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.art, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.widget_play, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.widget_pause, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.widget_next, pendingIntent);
		remoteViews
				.setOnClickPendingIntent(R.id.widget_previous, pendingIntent);

		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}

	/**
	 * Rebuilds the widget views from scratch on each call while editing the shared notification
	 * views in place. Nothing changes while no song is selected. The notification is reposted only
	 * while it is shown in the foreground.
	 */
	private void updateRemoteViews() {
		// Changes accumulate on the notification's existing RemoteViews, so the button intents set
		// in onCreate stay attached.
		RemoteViews notificationRemoteViews = notification.contentView;

		// widget remoteViews
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		RemoteViews remoteViews = new RemoteViews(getApplicationContext()
				.getPackageName(), R.layout.appwidget_provider_layout);
		ComponentName thisWidget = new ComponentName(getApplicationContext(),
				AudioPlayerAppWidgetProvider.class);

		Song currentSong = getCurrentPlayingSong();
		if (currentSong != null) {
			String title = currentSong.getTitle();
			if (title == null)
				title = getString(R.string.unknown);
			// Texts longer than 22 characters are cut to 22 and get "..." appended, so a
			// 30-character title becomes 25 characters. collectionName is overwritten in the
			// field, so getCollectionName afterwards returns the shortened text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (title.length() > 22)
					title = title.substring(0, 22) + "...";
				if (collectionName.length() > 22)
					collectionName = collectionName.substring(0, 22) + "...";
			}
			remoteViews.setTextViewText(R.id.widget_song_title, title);

			// decodeFile returns null when the file cannot be read or decoded, and the default art
			// is used instead.
			Bitmap bitmap = BitmapFactory.decodeFile(currentSong.getThumbPath());
			if (bitmap != null) {
				notificationRemoteViews
						.setImageViewBitmap(R.id.notif_art, bitmap);
				remoteViews.setImageViewBitmap(R.id.art, bitmap);
			} else {
				notificationRemoteViews.setImageViewBitmap(R.id.notif_art,
						defaultAlbumArt);
				remoteViews.setImageViewBitmap(R.id.art, defaultAlbumArt);
			}
			notificationRemoteViews.setTextViewText(
					R.id.notification_song_title, title);
			notificationRemoteViews.setTextViewText(
					R.id.notification_song_collection, collectionName);

			// update widget and notification state
			if (paused) {
				remoteViews.setViewVisibility(R.id.widget_pause, View.GONE);
				remoteViews.setViewVisibility(R.id.widget_play, View.VISIBLE);
				notificationRemoteViews.setViewVisibility(R.id.notification_pause,
						View.GONE);
				notificationRemoteViews.setViewVisibility(R.id.notification_play,
						View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.widget_play, View.GONE);
				remoteViews.setViewVisibility(R.id.widget_pause, View.VISIBLE);
				notificationRemoteViews.setViewVisibility(R.id.notification_play,
						View.GONE);
				notificationRemoteViews.setViewVisibility(R.id.notification_pause,
						View.VISIBLE);
			}

			// update widget and notification
			Intent widgetClickIntent = new Intent(this,
					AudioPlayerActivity.class);
			// Each control gets its own Intent and request code (2 to 5). PendingIntent matching
			// ignores extras, so reusing a single code would make the buttons share one intent.
			Intent playIntent = new Intent(this, AudioPlayerService.class);
			Intent pauseIntent = new Intent(this, AudioPlayerService.class);
			Intent nextIntent = new Intent(this, AudioPlayerService.class);
			Intent previousIntent = new Intent(this, AudioPlayerService.class);
			widgetClickIntent.putExtra("from_remoteview", true);
			widgetClickIntent.putExtra("from_widget", true);
			playIntent.putExtra("from_widget", true);
			pauseIntent.putExtra("from_widget", true);
			nextIntent.putExtra("from_widget", true);
			playIntent.putExtra("action", "play");
			pauseIntent.putExtra("action", "pause");
			nextIntent.putExtra("action", "next");
			previousIntent.putExtra("action", "previous");

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 6,
					widgetClickIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
			// Codes 2, 3 and 4 with this service as target are also used for the notification's
			// play, pause and next buttons in onCreate, and matching ignores the extras that tell
			// those buttons apart.
			PendingIntent playPendingIntent = PendingIntent.getService(this, 2,
					playIntent, 12);
			PendingIntent pausePendingIntent = PendingIntent.getService(this, 3,
					pauseIntent, 13);
			PendingIntent nextPendingIntent = PendingIntent.getService(this, 4,
					nextIntent, 14);
			PendingIntent previousPendingIntent = PendingIntent.getService(this, 5,
					previousIntent, 15);

			remoteViews.setOnClickPendingIntent(R.id.widget_song_title,
					pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.art, pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.widget_play,
					playPendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.widget_pause,
					pausePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.widget_next, nextPendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.widget_previous,
					previousPendingIntent);

			appWidgetManager.updateAppWidget(thisWidget, remoteViews);

			// notification
			if (notificationIsVisible) {
				try {
					mNotificationManager.notify(NOTIFY_ID, notification);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only pauses playback; the bound client's listener is not told.
	 */
	private final BroadcastReceiver pauseBroadcas = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pause();
		}
	};

	/**
	 * Built on the thread that creates the service, the main thread, so listener calls happen
	 * there. arg1 carries the percentage played and arg2 the position in milliseconds.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Samples are dropped while the user drags the position or while playback is paused,
			// so a seek control is not pulled back by stale values.
			if (mp != null && audioValuesChangeListener != null
					&& !isEditionPlayingPosition && !paused) {
				currentPlayingTimePosition = msg.arg2;
				audioValuesChangeListener.onAudioProgress(msg.arg1,
						msg.arg2);
			}
		}
	};

	/**
	 * Builds the notification once, with default art and prompt text. Its play, pause, next and
	 * stop buttons each send an "action" intent back to this service, and a tap on its body opens
	 * AudioPlayerActivity.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		Crittercism.initialize(getApplicationContext(), getResources()
				.getString(R.string.crittercism_app_id));
		defaultAlbumArt = BitmapFactory.decodeResource(getResources(),
				R.drawable.audioplayer_default_album_art);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews notificationRemoteViews = new RemoteViews(getPackageName(),
				R.layout.custom_notification);
		notificationRemoteViews.setImageViewBitmap(R.id.notif_art,
				defaultAlbumArt);
		notificationRemoteViews.setTextViewText(R.id.notification_song_title,
				getString(R.string.touch_to_select_music));
		notificationRemoteViews.setTextViewText(
				R.id.notification_song_collection, "");

		// intents
		Intent clickIntent = new Intent(getApplicationContext(),
				AudioPlayerActivity.class);
		clickIntent.putExtra("from_remoteview", true);
		Intent playIntent = new Intent(getApplicationContext(),
				AudioPlayerService.class);
		Intent pauseIntent = new Intent(getApplicationContext(),
				AudioPlayerService.class);
		Intent nextIntent = new Intent(getApplicationContext(),
				AudioPlayerService.class);
		Intent stopIntent = new Intent(getApplicationContext(),
				AudioPlayerService.class);

		clickIntent.putExtra("from_notification", true);
		playIntent.putExtra("from_notification", true);
		pauseIntent.putExtra("from_notification", true);
		nextIntent.putExtra("from_notification", true);
		stopIntent.putExtra("from_notification", true);
		playIntent.putExtra("action", "play");
		pauseIntent.putExtra("action", "pause");
		nextIntent.putExtra("action", "next");
		stopIntent.putExtra("action", "stop");

		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, clickIntent, 0);

		PendingIntent playPendingIntent = PendingIntent.getService(
				getApplicationContext(), 2, playIntent, 12);
		PendingIntent pausePendingIntent = PendingIntent.getService(
				getApplicationContext(), 3, pauseIntent, 13);
		PendingIntent nextPendingIntent = PendingIntent.getService(
				getApplicationContext(), 4, nextIntent, 14);
		PendingIntent stopPendingIntent = PendingIntent.getService(
				getApplicationContext(), 6, stopIntent, 16);

		notificationRemoteViews.setOnClickPendingIntent(R.id.notification_play,
				playPendingIntent);
		notificationRemoteViews.setOnClickPendingIntent(R.id.notification_pause,
				pausePendingIntent);
		notificationRemoteViews.setOnClickPendingIntent(R.id.notification_next,
				nextPendingIntent);
		notificationRemoteViews.setOnClickPendingIntent(R.id.notification_stop,
				stopPendingIntent);

		// The notification built here is what startForgroundNotification shows and
		// updateRemoteViews edits.
		notification = new Notification(R.drawable.ic_stat_example,
				getString(R.string.downloader_audioplayer),
				System.currentTimeMillis());
		notification.contentView = notificationRemoteViews;
		notification.contentIntent = contentIntent;

		// Both settings are read at creation; onSharedPreferenceChanged keeps them current later.
		prefs = getSharedPreferences("dm_preferences", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		isInShuffleMode = prefs.getBoolean(
				"shuffle_mode_prefrences_name", false);
		repeatMode = prefs.getInt(
				"audioplayer_repeat_mode_prefrences_name", 0);

		System.out.println("onCreate audioService");
	}

	/**
	 * Releases the player, removes the notification, resets the widget and unregisters the pause
	 * receiver.
	 */
	@Override
	public void onDestroy() {
		mp.release();
		stopForgroundNotification();

		// reset the widget to its default state
		initStateUpdate();
		unregisterReceiver(pauseBroadcas);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Keeps a reference to the caller's list, so later changes to it are seen here;
	 * currentPosition is not reset.
	 */
	public void init(List<Song> songs) {
		this.songs = songs;
	}

	/**
	 * Position must be a valid index into songs, or songs.get throws. Only the selected song is
	 * marked as playing. The player is reset, loaded through the file's descriptor and prepared
	 * synchronously. An IOException is printed, and the widget and notification are still
	 * refreshed.
	 */
	public void play(int position) {
		System.out.println("play");
		paused = false;
		for (Song song : songs) {
			song.setPlaying(false);
		}
		currentPosition = position;
		songs.get(currentPosition).setPlaying(true);
		mp.reset();
		try {
			File f = new File(songs.get(currentPosition).getFullPath());
			FileInputStream fis = new FileInputStream(f);
			mp.setDataSource(fis.getFD(), 0, f.length());
			// the player keeps its own copy of the descriptor
			fis.close();
			System.out.println("path="
					+ songs.get(currentPosition).getFullPath());
			mp.prepare();
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					duration = mp.getDuration();
					mp.start();
					if (audioValuesChangeListener != null)
						audioValuesChangeListener
								.onAudioFileChange(getCurrentPlayingSong());
				}
			});
			// After completion, repeat mode 2 replays the same index; otherwise next applies the
			// shuffle and repeat rules.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					// repeat mode 2: repeat the current song
					if (repeatMode == 2)
						play(currentPosition);
					else
						next();
				}
			});

			// Only one progress thread is started; later calls to play reuse it.
			if (audioProgressThread == null) {
				audioProgressThread = new AudioProgressThread();
				audioProgressThread.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		updateRemoteViews();
	}

	public int getCurrentPlayingSongPosition() {
		return currentPosition;
	}

	public Song getCurrentPlayingSong() {
		return (currentPosition == -1) ? null : songs.get(currentPosition);
	}

	public List<Song> getSongs() {
		return songs;
	}

	public int getCurrentPlayingSongDuration() {
		return duration;
	}

	public void pause() {
		System.out.println("pause");
		paused = true;
		mp.pause();
		updateRemoteViews();
	}

	public void resume() {
		if (currentPosition != -1) {
			System.out.println("resume");
			paused = false;
			mp.start();
			updateRemoteViews();
		}
	}

	/**
	 * In shuffle mode an index is drawn uniformly from 0 to size-1 and may equal the current one;
	 * with 5 songs, a random value of 0.73 gives index 3. Otherwise, with 5 songs at index 4, the
	 * index moves to 5, which wraps to 0 and plays under repeat mode 1, or is held at 4 with
	 * nothing new started.
	 */
	public void next() {
		if (currentPosition != -1) {
			System.out.println("next");
			if (isInShuffleMode) {
				currentPosition = (int) (Math.random() * songs.size());
				play(currentPosition);
			} else {
				currentPosition++;
				// repeat mode 1: wrap around to the first song
				if (repeatMode == 1) {
					if (currentPosition >= songs.size()) {
						currentPosition = 0;
					}
					play(currentPosition);
				} else {
					if (currentPosition < songs.size()) {
						play(currentPosition);
					} else {
						currentPosition = songs.size() - 1;
					}
				}
			}
			updateRemoteViews();
		}
	}

	/**
	 * At the first song the index drops to -1, so play(0) restarts the first song instead.
	 */
	public void previous() {
		if (currentPosition != -1) {
			System.out.println("previous");
			currentPosition--;
			if (currentPosition >= 0) {
				play(currentPosition);
			} else {
				play(0);
				currentPosition = 0;
			}
			updateRemoteViews();
		}
	}

	/**
	 * Replaces the released player with a new one so a later play can reset and load it;
	 * currentPosition is kept.
	 */
	public void stop() {
		if (currentPosition != -1) {
			System.out.println("stop");
			try {
				if (mp.isPlaying()) {
					mp.pause();
				}
				mp.release();
				mp = new MediaPlayer();
				updateRemoteViews();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Shows the shared notification in the foreground; the flag tells updateRemoteViews whether to
	 * repost it.
	 */
	public void startForgroundNotification() {
		startForeground(NOTIFY_ID, notification);
		notificationIsVisible = true;
	}

	public void stopForgroundNotification() {
		stopForeground(true);
		notificationIsVisible = false;
	}

	public void startEditingPlayingPosition() {
		isEditionPlayingPosition = true;
	}

	/**
	 * progress is a percentage of duration; with duration 200000 ms, 25 seeks to 50000 ms.
	 * Playback restarts only while a drag is in progress and the player is not paused.
	 */
	public void setPlayingProgress(int progress) {
		mp.seekTo((int) (duration * progress / (double) 100));
		if (!paused && isEditionPlayingPosition) {
			mp.start();
			System.out.println(progress);
		}
	}

	public void stopEditingPlayingPosition() {
		isEditionPlayingPosition = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setOnAudioValuesChangeListener(OnAudioValuesChangeListener listener) {
		audioValuesChangeListener = listener;
	}

	/**
	 * The changed key is ignored; both settings are re-read on any change.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		repeatMode = prefs.getInt(
				"audioplayer_repeat_mode_prefrences_name", 0);
		isInShuffleMode = prefs.getBoolean(
				"shuffle_mode_prefrences_name", false);
	}

	class MyRemoteControlEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("MyRemoteControlEventReceiver");
		}

	}

	/**
	 * Its paused field is separate from the service's field of the same name and only ends the
	 * loop. Each pass sleeps one second, then sends the position as a percentage; 30000 ms of
	 * 120000 ms gives 25.
	 */
	class AudioProgressThread extends Thread {
		boolean paused;

		@Override
		public void run() {
			super.run();
			while (!paused) {
				try {
					Thread.sleep(1000);
					Message msg = handler.obtainMessage();
					msg.arg1 = (int) (mp.getCurrentPosition() / (float) duration * 100);
					msg.arg2 = mp.getCurrentPosition();
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * The new name reaches the notification on the next updateRemoteViews call.
	 */
	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public int getCurrentPlayingTimePosition() {
		return currentPlayingTimePosition;
	}

	public void setCurrentPlayingTimePosition(int currentPlayingTimePosition) {
		this.currentPlayingTimePosition = currentPlayingTimePosition;
	}
}
