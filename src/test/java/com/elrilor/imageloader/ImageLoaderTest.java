package com.elrilor.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {

	/**
	 * The placeholder is the only 30-pixel-wide image used, which is how the helpers tell it
	 * apart.
	 */
	private static final int PLACEHOLDER = android.R.drawable.btn_star_big_on; // 30x32

	private static final int IMAGE = android.R.drawable.ic_dialog_alert; // 32x32

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh activity and cache
	 * directory.
	 */
	private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

	/** The ImageView's bitmap once the background load has replaced the placeholder */
	private static Bitmap loaded(ImageView imageView) throws InterruptedException {
		// Polls for up to 1000 × 10 ms, about 10 s, while the placeholder is still shown. Idling
		// the main looper applies the results the background load posts there.
		for (int i = 0; i < 1000 && imageView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth() == 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Drawable drawable = imageView.getDrawable();
		// A fade-in wraps the result in a TransitionDrawable whose second layer, index 1, is the
		// loaded image.
		if (drawable instanceof TransitionDrawable) {
			drawable = ((TransitionDrawable) drawable).getDrawable(1);
		}
		return ((BitmapDrawable) drawable).getBitmap();
	}

	private void assertPlaceholderShown(ImageView imageView) {
		assertEquals(30, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void resourceIsResizedAndCachedInMemoryAndOnDisk() throws Exception {
		// A target size of 16 turns the 32 × 32 image into 16 × 16.
		ImageLoader loader = new ImageLoader(activity, 16, ImageLoader.LoaderType.RESOURCES, PLACEHOLDER);
		ImageView imageView = new ImageView(activity);
		loader.loadImage(IMAGE, imageView);
		assertPlaceholderShown(imageView);
		Bitmap bitmap = loaded(imageView);
		assertEquals(16, bitmap.getWidth());
		assertEquals(16, bitmap.getHeight());
		// One resized image gives exactly one file in the thumbs disk cache.
		assertEquals(1, new File(activity.getCacheDir(), "thumbs").list().length);

		ImageView other = new ImageView(activity);
		loader.loadImage(IMAGE, other);
		// A second load is served from the memory cache at once, with the same Bitmap instance and
		// no wait.
		assertSame(bitmap, ((BitmapDrawable) other.getDrawable()).getBitmap());
	}

	@Test
	public void internetImageIsDownloadedOnceResizedAndCached() throws Exception {
		InputStream in = activity.getResources().openRawResource(IMAGE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The raw PNG bytes are copied so the server answers with the same image as the resource
		// test.
		for (int b; (b = in.read()) != -1;) {
			png.write(b);
		}
		final byte[] image = png.toByteArray();
		final AtomicInteger requests = new AtomicInteger();
		// Port 0 makes the system pick a free port; the URL reads it back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				boolean found = exchange.getRequestURI().getPath().equals("/alert.png");
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
				if (found) {
					exchange.getResponseBody().write(image);
				}
				exchange.close();
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/alert.png";
			ImageLoader loader = new ImageLoader(activity, 8, ImageLoader.LoaderType.INTERNET, PLACEHOLDER);
			ImageView imageView = new ImageView(activity);
			loader.loadImage(url, imageView);
			assertPlaceholderShown(imageView);
			Bitmap bitmap = loaded(imageView);
			assertEquals(8, bitmap.getWidth());
			// The first load makes exactly one request to the server.
			assertEquals(1, requests.get());

			// Out of memory, the image comes back from the disk cache, not from the server
			loader.clearMemoryCache();
			ImageView again = new ImageView(activity);
			loader.loadImage(url, again);
			assertPlaceholderShown(again);
			Bitmap fromDisk = loaded(again);
			// A disk hit decodes a new Bitmap, so it is not the same instance. The request count
			// stays at 1.
			assertNotSame(bitmap, fromDisk);
			assertEquals(8, fromDisk.getWidth());
			assertEquals(1, requests.get());

			// A missing image leaves the placeholder
			ImageView missing = new ImageView(activity);
			loader.loadImage(url.replace("alert", "missing"), missing);
			for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("ImageResizer").isEmpty(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The 404 has to reach the ImageFetcher log. Only the missing image adds a request, so
			// the count becomes 2.
			assertTrue(ShadowLog.getLogsForTag("ImageFetcher").get(0).msg.contains("404"));
			assertEquals(2, requests.get());
			assertPlaceholderShown(missing);
		} finally {
			server.stop(0);
		}
	}
}
