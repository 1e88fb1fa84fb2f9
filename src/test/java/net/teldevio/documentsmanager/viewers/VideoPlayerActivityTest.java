package net.teldevio.documentsmanager.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.download.DownloadingFile;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.filemanager.FileManagerTestSupport;
import net.teldevio.documentsmanager.filemanager.IFFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays a 10 s video with real surface callbacks driven by hand, and a song playing at the same
 * time.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Creates the row and a 64-byte file at its path; its length comes from the media info
	 * provider.
	 */
	private FFile write(int parent, String name, String mime, FFileType type) throws Exception {
		FFile f = new FFile(parent, name, RuntimeEnvironment.getApplication().getFilesDir().getPath(), false, null, mime,
				type).create();
		FileOutputStream out = new FileOutputStream(f.getFullPath());
		out.write(new byte[64]);
		out.close();
		return f;
	}

	@Test
	public void playsPausesShowsTheBarsOnATapSeeksAndPausesTheAudioPlayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Every source lasts 10000 ms, which reads as 00:10.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		FileManagerTestSupport.reset();
		final int[] folder = new int[1];
		FFile.Manager.getInstance(app, new IFFile() {
			@Override
			public void onCreate(SQLiteDatabase db) {
				folder[0] = new FFile(null, "Media", null, true, null, null, FFileType.VIDEO).create(db).getId();
			}
		});
		FFile video = write(folder[0], "clip.mp4", "video/mp4", FFileType.VIDEO);

		// a song is playing
		AudioPlayerService audio = Robolectric.buildService(AudioPlayerService.class).create().startCommand(0, 1).get();
		ArrayList<Song> songs = new ArrayList<Song>();
		songs.add(new Song(write(folder[0], "song.mp3", "audio/mpeg", FFileType.AUDIO)));
		audio.init(songs);
		audio.play(0);
		idle(0);
		assertFalse(audio.isPaused());

		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(app, VideoPlayerActivity.class).putExtra("file", video)).setup();
		VideoPlayerActivity activity = controller.get();
		idle(0);
		// Opening the video player pauses the playing song.
		assertTrue(audio.isPaused());

		// the surface is ready: the video plays
		SurfaceView surfaceView = (SurfaceView) activity.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		// The fake holder never calls its callbacks itself, so creation is signalled by hand.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		idle(0);
		assertEquals("clip.mp4", ((TextView) activity.findViewById(R.id.videoName)).getText().toString());
		assertEquals("00:10", ((TextView) activity.findViewById(R.id.durationTextView)).getText().toString());

		View play = activity.findViewById(R.id.playImageButton);
		View pause = activity.findViewById(R.id.pauseImageButton);
		pause.performClick();
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());
		play.performClick();
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());

		// the bars hide a moment after play while the video plays, a tap shows them again
		View bottomBar = activity.findViewById(R.id.bottomBarRelativeLayout);
		// Hiding needs real time as well as looper time; the loop gives up after 100 rounds, about
		// 5 s of each.
		for (int i = 0; i < 100 && bottomBar.getVisibility() != View.GONE; i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertEquals(View.GONE, bottomBar.getVisibility());
		surfaceView.performClick();
		idle(20);
		assertEquals(View.VISIBLE, bottomBar.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.topBarRelativeLayout).getVisibility());

		// the screen goes off and on: the time moves on again
		controller.pause().stop();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		Thread.sleep(1100);
		controller.restart().resume();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		TextView time = (TextView) activity.findViewById(R.id.currentPositionTimeTextView);
		String before = time.getText().toString();
		idle(3000);
		Thread.sleep(1100);
		idle(0);
		// The position text must change after resume, so updates start again with the new surface.
		assertNotEquals(before, time.getText().toString());

		// seek to the middle: the video ends 5 s later and the player closes
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
		SeekBar.OnSeekBarChangeListener seeking = shadowOf(seekBar).getOnSeekBarChangeListener();
		seeking.onStartTrackingTouch(seekBar);
		// Progress 50 is the middle: 5 s of the 10 s remain.
		seekBar.setProgress(50);
		seeking.onStopTrackingTouch(seekBar);
		idle(4000);
		// At 4 s the video has not ended; after 5.2 s it has and the player is finishing.
		assertFalse(activity.isFinishing());
		idle(1200);
		assertTrue(activity.isFinishing());
		controller.pause();
		// The stop command ends the audio service's work, as in AudioPlayerTest's tearDown.
		audio.onStartCommand(new Intent().putExtra("action", "stop"), 0, 2);
	}

	@Test
	public void playsAFileStillDownloadingFromItsAddress() {
		// A downloading file with only a name and an address is played from that address; the
		// duration still comes from the media info provider.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		DownloadingFile file = new DownloadingFile();
		file.setName("clip.mp4");
		file.setUrl("http://example.com/clip.mp4");
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("downloadingFile", file))
				.setup();
		SurfaceView surfaceView = (SurfaceView) controller.get().findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		idle(0);
		assertEquals("00:10", ((TextView) controller.get().findViewById(R.id.durationTextView)).getText().toString());
		// Pausing here stops the player before the test ends.
		controller.pause();
	}
}
