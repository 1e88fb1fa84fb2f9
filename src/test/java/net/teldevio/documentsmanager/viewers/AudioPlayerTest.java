package net.teldevio.documentsmanager.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;

import net.teldevio.documentsmanager.AudioPlayerAppWidgetProvider;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.filemanager.FileManagerTestSupport;
import net.teldevio.documentsmanager.filemanager.IFFile;
import net.teldevio.documentsmanager.views.Home;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives AudioPlayerService and AudioPlayerActivity over songs A, B and C of 10 s each in a
 * "Music" collection, moving time on with idle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPlayerTest.ProviderWidgetManager.class)
public class AudioPlayerTest {

	/** Widgets of a provider get what is sent to the provider (the framework's updateAppWidget(ComponentName, ...)). */
	@Implements(AppWidgetManager.class)
	public static class ProviderWidgetManager extends ShadowAppWidgetManager {
		/**
		 * A provider-wide update is passed to every widget id of that provider, so getViewFor
		 * shows what the service sent.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application app;
	private AudioPlayerService service;
	private ArrayList<Song> songs = new ArrayList<Song>();
	private ActivityController<AudioPlayerActivity> controller;
	private AudioPlayerActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// every song lasts 10 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Reset before getInstance so "Music" is created in this test's database.
		FileManagerTestSupport.reset();
		// A one-element array lets the anonymous onCreate hand back the id.
		final int[] music = new int[1];
		FFile.Manager.getInstance(app, new IFFile() {
			@Override
			public void onCreate(SQLiteDatabase db) {
				music[0] = new FFile(null, "Music", null, true, null, null, FFileType.AUDIO).create(db).getId();
			}
		});
		// Positions 0, 1 and 2 hold A, B and C; tests open them by these indexes.
		for (String title : new String[] { "A", "B", "C" }) {
			FFile f = new FFile(music[0], title + ".mp3", app.getFilesDir().getPath(), false, null, "audio/mpeg",
					FFileType.AUDIO).create();
			f.setTitle(title);
			FileOutputStream out = new FileOutputStream(f.getFullPath());
			// The bytes only make the file exist; each song's length comes from the media info
			// provider above.
			out.write(new byte[64]);
			out.close();
			songs.add(new Song(f));
		}
		// The service is started as well as created, then its binder is registered so the
		// activity's bindService reaches this same instance.
		service = Robolectric.buildService(AudioPlayerService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
				service.onBind(null));
	}

	@After
	public void tearDown() {
		// ends the service's progress thread
		service.onStartCommand(new Intent().putExtra("action", "stop"), 0, 9);
	}

	/** Opens the player as the file manager does, on song "current". */
	private void open(int current) {
		// "current" is an index into songs.
		Intent intent = new Intent(app, AudioPlayerActivity.class).putExtra("songs", songs).putExtra("current", current)
				.putExtra("collectionName", "Music");
		controller = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
		activity = controller.get();
		// idle(0) runs what is already posted without moving the clock.
		idle(0);
	}

	private void idle(long millis) {
		// Moves the main looper's clock on by millis and runs everything due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private boolean playing() {
		// Reads the service's private field "mp" by name; renaming it breaks these tests only when
		// they run.
		return ((MediaPlayer) ReflectionHelpers.getField(service, "mp")).isPlaying();
	}

	private void click(int id) {
		// performClick returns false when no click listener is set, so an unwired button fails
		// here.
		assertTrue(activity.findViewById(id).performClick());
		idle(0);
	}

	/** The service's start requests (notification, widget) reach it as the system would deliver them. */
	private void deliverStartedService() {
		// Notification and widget buttons start the service through pending intents; these are
		// only recorded, so they are handed to the service here.
		Intent intent = shadowOf(app).getNextStartedService();
		service.onStartCommand(intent, 0, 2);
		idle(0);
	}

	@Test
	public void playsTheChosenSongAndIsControlled() {
		open(1);
		assertEquals("B", text(activity.getWindow().getDecorView(), R.id.songName));
		assertEquals("Music", text(activity.getWindow().getDecorView(), R.id.collectionNametextView));
		assertTrue(playing());

		click(R.id.pause);
		assertFalse(playing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(playing());

		click(R.id.next);
		assertEquals("C", text(activity.getWindow().getDecorView(), R.id.songName));
		click(R.id.previous);
		assertEquals("B", text(activity.getWindow().getDecorView(), R.id.songName));

		// seek to the middle: B ends 5 s later and C follows
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
		activity.onStartTrackingTouch(seekBar);
		// Progress set between the start and the stop of tracking is applied as one seek on
		// release.
		seekBar.setProgress(50);
		activity.onStopTrackingTouch(seekBar);
		// 5 s left of B plus 100 ms margin.
		idle(5100);
		assertEquals("C", text(activity.getWindow().getDecorView(), R.id.songName));
	}

	@Test
	public void comingBackToThePlayerKeepsThePausedSong() {
		open(1);
		click(R.id.next);
		click(R.id.pause);
		controller.pause().stop().restart().resume();
		idle(0);
		assertEquals("C", text(activity.getWindow().getDecorView(), R.id.songName));
		assertFalse(playing());
	}

	@Test
	public void repeatAndShuffleAreSavedAndObeyedAtTheEndOfASong() {
		// Starts on C, the last song.
		open(2);
		// repeat off: the list stops after its last song
		idle(10100);
		assertFalse(playing());
		assertEquals("C", text(activity.getWindow().getDecorView(), R.id.songName));

		// First press: repeat mode 1, saved under the misspelled key; after C the list starts
		// again at A.
		click(R.id.repeatModeButton);
		assertEquals(1, app.getSharedPreferences("dm_preferences", 0).getInt("audioplayer_repeat_mode_prefrences_name", -1));
		// Restarts C on the service directly.
		service.play(2);
		idle(10100);
		assertEquals("A", text(activity.getWindow().getDecorView(), R.id.songName));
		assertTrue(playing());

		// Second press: after a full song A is still current and playing, so the same song
		// repeats.
		click(R.id.repeatModeButton);
		idle(10100);
		assertEquals("A", text(activity.getWindow().getDecorView(), R.id.songName));
		assertTrue(playing());

		// Third press leaves this mode; with shuffle on the next song is not fixed, so only
		// playback is checked.
		click(R.id.repeatModeButton);
		click(R.id.shuffleModeButton);
		assertTrue(app.getSharedPreferences("dm_preferences", 0).getBoolean("shuffle_mode_prefrences_name", false));
		service.play(2);
		idle(10100);
		assertTrue(playing());
	}

	@Test
	public void withNoScreenOpenTheListEndsOnItsLastSongAndPlaysAgainAfterAStop() {
		// played from the widget or the notification: no screen listens
		service.init(songs);
		// C is last; with no screen listening, playback stops at its end.
		service.play(2);
		idle(10100);
		assertFalse(playing());
		assertEquals("C", service.getCurrentPlayingSong().getTitle());

		// a released player refuses every call, as on a device
		shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mp"))
				.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Play after stop passes only if the service does not call into the released player.
		service.stop();
		service.play(0);
		idle(0);
		assertTrue(playing());
	}

	@Test
	public void timesReadTheSameInAZoneWithAHalfHourOffset() {
		TimeZone zone = TimeZone.getDefault();
		// A half-hour offset shows whether a time is formatted in the default zone; the text must
		// still read 00:00.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			open(0);
			assertEquals("00:00", text(activity.getWindow().getDecorView(), R.id.duration));
		} finally {
			// The default zone is JVM-wide, so it is restored even when the assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void playlistMarksTheCurrentSongAndPlaysTheTappedOne() {
		open(1);
		click(R.id.showPlaylist);
		// The player asks for a result; its request intent builds PlaylistActivity below.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PlaylistActivity.class.getName(), request.getComponent().getClassName());

		// Paused and stopped as when the playlist covers it.
		controller.pause().stop();
		PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, request).setup().get();
		idle(0);
		ListView list = (ListView) playlist.findViewById(R.id.playlist);
		assertEquals(3, list.getAdapter().getCount());
		// Child index equals position because all three rows are laid out.
		View current = list.getChildAt(1);
		assertEquals("B", text(current, R.id.title));
		assertEquals(View.VISIBLE, current.findViewById(R.id.current).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.current).getVisibility());

		// The tap finishes the playlist with a result, which the player then receives between
		// restart and resume.
		shadowOf(list).performItemClick(2);
		assertTrue(playlist.isFinishing());
		controller.restart();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(playlist).getResultIntent());
		controller.resume();
		idle(0);
		assertEquals("C", text(activity.getWindow().getDecorView(), R.id.songName));
		assertEquals(2, service.getCurrentPlayingSongPosition());
	}

	/** The device's media store, as far as the player uses it: rows kept in memory. */
	public static class MediaStoreStub extends ContentProvider {
		final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Queries return no cursor.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void setAsRingtoneInsertsTheSongAndSaysSo() {
		// Registered under MediaStore.AUTHORITY so media inserts from the player reach this stub.
		MediaStoreStub media = Robolectric.buildContentProvider(MediaStoreStub.class).create(MediaStore.AUTHORITY).get();
		open(0);
		click(R.id.ringtone);
		assertEquals(1, media.rows.size());
		assertEquals(songs.get(0).getFullPath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("A.mp3", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		// The first insert got id 1, and the default ringtone now points to it.
		assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
		assertEquals(app.getString(R.string.audio_player_ringtone_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationWhilePlayingInTheBackgroundControlsTheService() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// The widget exists before the player opens so it receives the service's updates.
		int widget = shadowOf(widgets).createWidget(AudioPlayerAppWidgetProvider.class, R.layout.audioplayer_init_appwidget);
		open(1);
		// With the screen gone, the service runs in the foreground with a notification.
		controller.pause().stop();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// apply inflates the notification's views so their pending intents can be fired by click.
		View views = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals("B", text(views, R.id.notification_song_title));
		assertEquals("Music", text(views, R.id.notification_song_collection));
		// Clears earlier starts so each delivery takes the one sent by the click just before it.
		shadowOf(app).clearStartedServices();

		views.findViewById(R.id.notification_pause).performClick();
		deliverStartedService();
		assertFalse(playing());
		views.findViewById(R.id.notification_play).performClick();
		deliverStartedService();
		assertTrue(playing());
		views.findViewById(R.id.notification_next).performClick();
		deliverStartedService();
		assertEquals("C", service.getCurrentPlayingSong().getTitle());

		views.findViewById(R.id.notification_stop).performClick();
		deliverStartedService();
		// Stop ends the service, finishes the player and resets the widget's title.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(activity.isFinishing());
		assertEquals(app.getString(R.string.touch_to_select_music),
				text(shadowOf(widgets).getViewFor(widget), R.id.widget_song_title));
	}

	@Test
	public void widgetButtonsOpenTheAppThenControlThePlayingSong() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widget = shadowOf(widgets).createWidget(AudioPlayerAppWidgetProvider.class, R.layout.audioplayer_init_appwidget);
		// With nothing loaded, the widget's play button opens Home marked "from_widget".
		shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_play).performClick();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("from_widget", false));

		open(1);
		View view = shadowOf(widgets).getViewFor(widget);
		assertEquals("B", text(view, R.id.widget_song_title));
		assertEquals(View.VISIBLE, view.findViewById(R.id.widget_pause).getVisibility());
		shadowOf(app).clearStartedServices();
		view.findViewById(R.id.widget_pause).performClick();
		deliverStartedService();
		assertFalse(playing());
		// The widget's views are read again because each update replaces them.
		view = shadowOf(widgets).getViewFor(widget);
		assertEquals(View.VISIBLE, view.findViewById(R.id.widget_play).getVisibility());
		view.findViewById(R.id.widget_next).performClick();
		deliverStartedService();
		assertEquals("C", text(shadowOf(widgets).getViewFor(widget), R.id.widget_song_title));
	}
}
