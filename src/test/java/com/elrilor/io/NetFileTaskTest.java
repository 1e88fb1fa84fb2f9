package com.elrilor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// the library task needs no app set-up: a plain Application
@Config(application = Application.class)
public class NetFileTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/**
	 * 5000 bytes filled with i * 7 cut to a byte, so content depends on position. For example,
	 * byte 37 is 259, stored as 3. A truncated or shifted copy therefore fails the comparison.
	 */
	private final byte[] body = new byte[5000];
	private Object result;
	private Throwable failure;
	private final List<Integer> progress = new ArrayList<Integer>();

	@Before
	public void startServer() throws Exception {
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i * 7);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /file.bin has a context; any other path, such as /missing.bin, gets the server's
		// own 404.
		server.createContext("/file.bin", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private File download(String path) throws Exception {
		// Always the same file name, so a test can put a part file there before the download.
		File file = new File(tmp.getRoot(), "download.bin");
		NetFileTask task = new NetFileTask(file, new NetTask.OnProcessListener() {
			public void onSuccess(Object data) {
				result = data;
			}

			public void onFailure(Throwable throwable) {
				failure = throwable;
			}
		});
		task.setOnProgressListener(new NetTask.OnProgressListener() {
			public void onProgress(int p) {
				progress.add(p);
			}
		});
		// the URL carries the server's port: the task must keep it
		task.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + path));
		// Waits up to 500 × 20 ms, about 10 s, for either callback. A timeout is not an error
		// here; the asserts that follow fail instead.
		for (int i = 0; i < 500 && result == null && failure == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return file;
	}

	@Test
	public void downloadsTheFileWithProgressToTheEnd() throws Exception {
		File file = download("/file.bin");

		assertNull(failure);
		assertEquals(file, result);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		// Whatever the steps in between, the last progress reported must be 100.
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
	}

	@Test
	public void partFileIsReplacedWhenTheServerSendsTheWholeFile() throws Exception {
		// a part already on disk; the test server ignores the Range header and answers 200 with all of it
		Files.write(new File(tmp.getRoot(), "download.bin").toPath(), Arrays.copyOf(body, 1000));
		File file = download("/file.bin");

		assertNull(failure);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void missingFileReportsFailure() throws Exception {
		download("/missing.bin");

		// A 404 answer is expected to come back as ExpiredLinkException, with no success result.
		assertTrue(failure instanceof ExpiredLinkException);
		assertNull(result);
	}
}
