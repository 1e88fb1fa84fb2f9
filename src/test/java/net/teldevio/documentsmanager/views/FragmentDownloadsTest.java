package net.teldevio.documentsmanager.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.download.DownloadingFile;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.viewers.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentDownloadsTest extends BrowserTestSupport {

	private ListView list;

	/**
	 * A null convertView builds a fresh row, so every read reflects the entry's current state and
	 * not a recycled view.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private String info(int position) {
		return ((TextView) row(position).findViewById(R.id.downloadingInfo)).getText().toString();
	}

	private void tap(int position, int button) {
		row(position).findViewById(button).performClick();
		idle();
	}

	@Test
	public void downloadsShowProgressPauseResumeOpenCancelDeleteAndClear() throws Exception {
		Home home = startHome();
		list = (ListView) home.getFragDownloads().getView().findViewById(R.id.dowloadsList);
		TextView counter = (TextView) home.getFragBrowser().getView().findViewById(R.id.downloadsCounter);

		home.enqueueUrl(base + "/slow.mp4", "video/mp4");
		DownloadingFile slow = FragmentDownloads.mService.getAllFile().get(0);
		// The slow download is held partway through until the release latch is counted down below.
		waitUntil(() -> slow.getProgress() == 50);
		assertEquals("slow.mp4\nDownloading 50%", info(0));
		assertEquals(50, ((ProgressBar) row(0).findViewById(R.id.progressBar)).getProgress());
		assertEquals(View.VISIBLE, counter.getVisibility());
		assertEquals("1", counter.getText().toString());

		// The same button pauses a running download and later resumes it. The counter hides while
		// nothing is downloading.
		tap(0, R.id.resume);
		assertEquals("slow.mp4\nPaused", info(0));
		assertEquals(View.GONE, counter.getVisibility());
		release.countDown();
		tap(0, R.id.resume);
		waitUntil(() -> slow.getStatus() == 2);
		// the second request asked for the bytes not on disk yet
		assertEquals("/slow.mp4 bytes=50000-", ranges.get(1));
		assertEquals("slow.mp4\nDone", info(0));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.delete).getVisibility());

		// the finished file is in the file manager, among the videos, and opens from the list
		FFile file = FFile.Manager.getInstance(home).findFileById(
				Integer.parseInt(slow.getUrl().substring(slow.getUrl().lastIndexOf('/') + 1)));
		assertEquals(FFileType.VIDEO, file.getType());
		assertEquals("slow.mp4", file.getName());
		assertArrayEquals(video, Files.readAllBytes(Paths.get(file.getFullPath())));
		list.performItemClick(null, 0, 0);
		assertEquals(VideoPlayerActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The first latch is already at zero and would no longer hold a download, so the second
		// one needs a fresh latch.
		release = new CountDownLatch(1);
		home.enqueueUrl(base + "/slow.mp4", "video/mp4");
		// Index 0 is the newest entry.
		DownloadingFile cancelled = FragmentDownloads.mService.getAllFile().get(0);
		waitUntil(() -> cancelled.getProgress() == 50);
		tap(0, R.id.cancel);
		assertEquals("slow.mp4\nCancelled", info(0));
		tap(0, R.id.delete);
		// Delete removes only the cancelled entry and leaves the finished one in the list.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(slow, list.getAdapter().getItem(0));

		home.getFragDownloads().getView().findViewById(R.id.clear).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(FragmentDownloads.mService.getAllFile().isEmpty());
	}
}
