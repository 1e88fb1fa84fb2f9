package net.teldevio.documentsmanager.views;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.teldevio.documentsmanager.browser.Browser;
import net.teldevio.documentsmanager.browser.History;
import net.teldevio.documentsmanager.filemanager.FileManagerTestSupport;
import net.teldevio.documentsmanager.host.Host;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Home started as the launcher starts it (Host), with pages and files served on 127.0.0.1:
 * /page1.html, /page2.html, /video.mp4 (100000 bytes, honours "Range: bytes=N-"), /slow.mp4 (the same, but a full
 * request stops halfway until {@link #release} is counted down), /untyped.mp4 (the video with no Content-Type) and 404
 * for anything else.
 */
public abstract class BrowserTestSupport {
	protected HttpServer server;
	protected String base;
	/**
	 * Byte i holds i * 31 cut to a byte, so an offset error shows up as wrong content. Byte 1 is
	 * 31, and byte 9 is 279 - 256 = 23.
	 */
	protected final byte[] video = new byte[100000];
	/**
	 * One entry per video request, as "path Range". It reads "null" when there is no Range header.
	 * The list is synchronized because handlers run on pool threads.
	 */
	protected final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds the full /slow.mp4 response halfway; stopServer counts it down.
	 */
	protected CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		for (int i = 0; i < video.length; i++)
			video[i] = (byte) (i * 31);
		FileManagerTestSupport.reset();
		RuntimeEnvironment.getApplication().getSharedPreferences("dm_preferences", 0).edit()
				.putBoolean("show_overlay", false).commit();
		// Port 0 takes a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool: a blocked slow response holds only its own thread, so other requests are
		// still served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Released before stopping, so no handler stays parked for up to 60 seconds.
		release.countDown();
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		OutputStream out = ex.getResponseBody();
		if (path.endsWith(".html")) {
			// Any path containing "1" gets "First page", and every other path gets "Second page".
			byte[] page = ("<html><head><title>" + (path.contains("1") ? "First" : "Second")
					+ " page</title></head><body><a href=\"/video.mp4\">video</a></body></html>").getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(200, page.length);
			out.write(page);
		} else if (path.equals("/video.mp4") || path.equals("/slow.mp4")) {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(path + " " + range);
			// Non-digits are stripped, so only "bytes=N-" is read. For example, "bytes=5000-"
			// gives 5000.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.getResponseHeaders().set("Content-Type", "video/mp4");
			// The body is the rest of the video: from 5000, that is 95000 bytes, with status 206.
			ex.sendResponseHeaders(range == null ? 200 : 206, video.length - from);
			// The first 50000 bytes are flushed so the client receives them, then the response
			// waits. Afterwards the second half is sent whether the wait ended or timed out.
			if (range == null && path.equals("/slow.mp4")) {
				out.write(video, 0, video.length / 2);
				out.flush();
				try {
					release.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				from = video.length / 2;
			}
			out.write(video, from, video.length - from);
		} else if (path.equals("/untyped.mp4")) {
			// No Content-Type header is set.
			ex.sendResponseHeaders(200, video.length);
			out.write(video);
		} else {
			// A length of -1 means no body.
			ex.sendResponseHeaders(404, -1);
		}
		out.close();
	}

	/** Home with its pages, the download service bound as the app binds it */
	protected Home startHome() {
		Home home = Host.startHome(null).get();
		// history and bookmarks load on their own threads: the browser searches once both are there
		waitUntil(() -> historyLoaded() && home.getFragBrowser().getBrowser().search("x") != null);
		return home;
	}

	/**
	 * Reads the private field by reflection: it stays null until the history has loaded.
	 */
	private static boolean historyLoaded() {
		try {
			java.lang.reflect.Field list = History.class.getDeclaredField("history");
			list.setAccessible(true);
			return list.get(Browser.getHistory()) != null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** What the WebView does when it shows a page of the server: the page's title comes from the page itself */
	protected static void visit(WebView web, String url) throws Exception {
		String html;
		try (InputStream in = new URL(url).openStream()) {
			// The "\\A" delimiter makes the whole response a single token.
			html = new Scanner(in).useDelimiter("\\A").next();
		}
		// DOTALL lets the match span lines. Without a title tag, the whole page would stay as the
		// title.
		String title = html.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
		ShadowWebView s = shadowOf(web);
		// Callbacks run in the order a WebView calls them: history entry, start, visited update,
		// finish.
		s.pushEntryToHistory(url);
		s.getWebViewClient().onPageStarted(web, url, null);
		s.getWebViewClient().doUpdateVisitedHistory(web, url, false);
		s.getWebViewClient().onPageFinished(web, url);
		// last, as the shadow's getTitle() is the URL: a device may also report the title after the page finished
		s.getWebChromeClient().onReceivedTitle(web, title);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitUntil(BooleanSupplier condition) {
		// Polls up to 1000 times at 20 ms intervals, about 20 s, and idles the main looper each
		// time so posted results land. The final assert fails the test if the condition never
		// held.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		idle();
		assertTrue(condition.getAsBoolean());
	}
}
