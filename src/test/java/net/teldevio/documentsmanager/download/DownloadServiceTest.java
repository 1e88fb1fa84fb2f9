package net.teldevio.documentsmanager.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.views.BrowserTestSupport;
import net.teldevio.documentsmanager.views.FragmentDownloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * base, ranges, release, waitUntil and startHome come from BrowserTestSupport. Status 0 is
 * waiting, 1 paused, 2 done, 4 failed.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends BrowserTestSupport {

	private static SharedPreferences prefs() {
		// The file name and key must match what the app reads, or the setting has no effect.
		return RuntimeEnvironment.getApplication().getSharedPreferences("dm_preferences", 0);
	}

	/** The app's service as Home binds it; the file manager's collections exist once Home has started */
	private IDownloadService start() {
		startHome();
		return FragmentDownloads.mService;
	}

	private static IDownloadService restart() {
		// A fresh instance bound directly sees only what the provider stored, which is what a
		// restart leaves.
		return IDownloadService.Stub.asInterface(Robolectric.buildService(DownloadService.class).create().get().onBind(null));
	}

	@Test
	public void noMoreDownloadsRunThanTheSetting() throws Exception {
		prefs().edit().putInt("simultaneousDownloads", 1).commit();
		IDownloadService service = start();
		service.downloadWithContentType(base + "/slow.mp4", "video/mp4");
		service.downloadWithContentType(base + "/video.mp4", "video/mp4");
		List<DownloadingFile> files = service.getAllFile();
		// getAllFile lists newest first, so index 1 is slow.mp4, held at half until release is
		// counted down.
		waitUntil(() -> files.get(1).getProgress() == 50);
		assertEquals(0, files.get(0).getStatus());
		assertEquals(1, service.getActiveDownloadsCount());
		// Only slow.mp4 reached the server, with no Range header.
		assertEquals(Arrays.asList("/slow.mp4 null"), ranges);

		release.countDown();
		waitUntil(() -> files.get(0).getStatus() == 2 && files.get(1).getStatus() == 2);
		assertEquals(0, service.getActiveDownloadsCount());
	}

	@Test
	public void cancellingAWaitingDownloadKeepsTheRunningOneCounted() throws Exception {
		prefs().edit().putInt("simultaneousDownloads", 1).commit();
		IDownloadService service = start();
		service.downloadWithContentType(base + "/slow.mp4", "video/mp4");
		// Cancelling the waiting download must not lower the count of the running one.
		service.cancel(service.downloadWithContentType(base + "/video.mp4", "video/mp4"));
		assertEquals(1, service.getActiveDownloadsCount());
	}

	@Test
	public void missingFileIsMarkedFailed() throws Exception {
		IDownloadService service = start();
		DownloadingFile missing = service.getItem(service.downloadWithContentType(base + "/missing.mp4", "video/mp4"));
		waitUntil(() -> missing.getStatus() == 4);
		// The failure is stored too: a new provider reads status 4.
		assertEquals(4, new DownloadingFileProvider(RuntimeEnvironment.getApplication()).getAllDownloadingFiles().get(0).getStatus());
	}

	@Test
	public void queueSurvivesARestartAndResumesFromTheBytesOnDisk() throws Exception {
		IDownloadService service = start();
		int paused = service.downloadWithContentType(base + "/slow.mp4", "video/mp4");
		DownloadingFile slow = service.getItem(paused);
		waitUntil(() -> slow.getProgress() == 50);
		service.pause(paused);
		release.countDown();
		// with no download allowed at a time, the next one waits in the queue
		prefs().edit().putInt("simultaneousDownloads", 0).commit();
		int queued = service.downloadWithContentType(base + "/video.mp4", "video/mp4");

		// The limit is raised before the restart so the new instance starts the queued file at
		// once.
		prefs().edit().putInt("simultaneousDownloads", 4).commit();
		IDownloadService restarted = restart();
		assertEquals(2, restarted.getDownloadsSize());
		DownloadingFile slowAgain = restarted.getItem(paused), video = restarted.getItem(queued);
		// A paused file stays paused after the restart and keeps its 50 %.
		assertEquals(1, slowAgain.getStatus());
		assertEquals(50, slowAgain.getProgress());
		waitUntil(() -> video.getStatus() == 2);

		restarted.resume(paused);
		waitUntil(() -> slowAgain.getStatus() == 2);
		// The resume asks from byte 50000, the bytes already on disk. At 50 % this means slow.mp4
		// is 100000 bytes.
		assertEquals(Arrays.asList("/slow.mp4 null", "/video.mp4 null", "/slow.mp4 bytes=50000-"), ranges);
	}

	@Test
	public void fileServedWithoutATypeIsDownloaded() throws Exception {
		IDownloadService service = start();
		// download() passes no content type and the server sends none, yet the download must
		// complete.
		DownloadingFile plain = service.getItem(service.download(base + "/untyped.mp4"));
		waitUntil(() -> plain.getStatus() == 2);
	}

	@Test
	public void runningServiceIsSeenByTheApp() {
		DMApplication app = (DMApplication) RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, DownloadService.class);
		// isDownloadServiceRunning looks the service up among the ActivityManager's running
		// services.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		assertTrue(app.isDownloadServiceRunning());
	}
}
