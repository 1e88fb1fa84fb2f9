package net.teldevio.documentsmanager.download;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadingFileProviderTest {

	private DownloadingFile file(String name, int status) {
		DownloadingFile df = new DownloadingFile();
		df.setName(name);
		df.setUrl("http://127.0.0.1/" + name);
		df.setType("video/mp4");
		df.setStatus(status);
		return df;
	}

	@Test
	public void queueIsKeptAcrossInstancesAndClearKeepsUnfinishedFiles() {
		DownloadingFileProvider provider = new DownloadingFileProvider(RuntimeEnvironment.getApplication());
		String[] names = { "done.mp4", "paused.mp4", "failed.mp4", "queued.mp4", "cancelled.mp4" };
		// 2 done, 1 paused, 4 failed, 0 queued, 6 cancelled, matching the names.
		int[] statuses = { 2, 1, 4, 0, 6 };
		int pausedId = 0;
		for (int i = 0; i < names.length; i++) {
			DownloadingFile df = file(names[i], 0);
			// The file is inserted first because update needs the id the insert returns.
			df.setId((int) provider.putDownloadingFile(df));
			df.setStatus(statuses[i]);
			df.setFileName(df.getId() + "_dm");
			df.setParentPath("/sdcard");
			df.setProgress(40);
			df.setLength(1000);
			provider.update(df);
			if (statuses[i] == 1)
				pausedId = df.getId();
		}

		// a new provider, as after a restart of the service
		List<DownloadingFile> files = new DownloadingFileProvider(RuntimeEnvironment.getApplication()).getAllDownloadingFiles();
		assertEquals(5, files.size());
		// Files come back newest first: the last inserted, cancelled.mp4, is at 0 and paused.mp4
		// at 3.
		assertEquals("cancelled.mp4", files.get(0).getName());
		DownloadingFile paused = files.get(3);
		assertEquals(pausedId, paused.getId());
		assertEquals(1, paused.getStatus());
		assertEquals(40, paused.getProgress());
		assertEquals(1000, paused.getLength());
		assertEquals(pausedId + "_dm", paused.getFileName());
		assertEquals("/sdcard", paused.getParentPath());
		assertEquals("http://127.0.0.1/paused.mp4", paused.getUrl());
		assertEquals("video/mp4", paused.getType());

		// clear drops done, failed and cancelled files and keeps queued and paused ones.
		provider.clear();
		files = provider.getAllDownloadingFiles();
		assertEquals(2, files.size());
		assertEquals("queued.mp4", files.get(0).getName());
		assertEquals("paused.mp4", files.get(1).getName());

		provider.deleteDownloadingFileById(pausedId);
		files = provider.getAllDownloadingFiles();
		assertEquals(1, files.size());
		assertEquals("queued.mp4", files.get(0).getName());
	}
}
