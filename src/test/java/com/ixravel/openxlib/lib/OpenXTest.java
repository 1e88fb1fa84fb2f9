package com.ixravel.openxlib.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.syromex.advertising.server.AdServer;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenXTest implements OpenXVideoInterstitialListener, OpenXInterstitialListener {
	static final String AX = "/adserver/www/delivery/ax.php";
	/**
	 * The spaces around the media file URL are expected to be trimmed by the parser.
	 */
	static final String VAST = "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><Creatives><Creative><Linear>"
			+ "<VideoClicks><ClickThrough><![CDATA[http://shop.example/]]></ClickThrough>"
			+ "<ClickTracking>http://m.ads.example/ct1</ClickTracking><ClickTracking>http://m.ads.example/ct2</ClickTracking></VideoClicks>"
			+ "<MediaFiles><MediaFile type=\"video/mp4\"> http://m.ads.example/clip.mp4 </MediaFile></MediaFiles>"
			+ "</Linear></Creative></Creatives></InLine></Ad></VAST>";
	/**
	 * vast_video_outgoing_filename points the loader at /vast.xml on the same host. 5 is the skip
	 * delay the first test expects.
	 */
	static final String VIDEO_AD = "<ad><bannerid>7</bannerid><html></html><vast_video_duration>30</vast_video_duration>"
			+ "<vast_video_duration_before_skip>5</vast_video_duration_before_skip><clickUrl>http://m.ads.example/click</clickUrl>"
			+ "<logUrl>http://m.ads.example/log</logUrl><vast_video_outgoing_filename>http://m.ads.example/vast.xml</vast_video_outgoing_filename></ad>";
	/**
	 * A wrapper only points to another VAST and holds no media file.
	 */
	static final String WRAPPER = "<VAST version=\"2.0\"><Ad id=\"2\"><Wrapper><VASTAdTagURI>http://m.ads.example/other.xml</VASTAdTagURI></Wrapper></Ad></VAST>";

	private AdServer server;
	private int failures;
	private String failure;

	@Before
	public void setUp() throws Exception {
		// the OpenX hosts are fixed in the code: the tests map them to 127.0.0.1 (src/test/resources/ads-hosts)
		server = AdServer.start(80);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void videoInterstitialReadsOpenXAndVastAndPlaysTheMediaFile() throws Exception {
		server.serve(AX, "text/xml", VIDEO_AD);
		server.serve("/vast.xml", "text/xml", VAST);
		OpenXVideoVASTInterstitial video = new OpenXVideoVASTInterstitial(RuntimeEnvironment.getApplication());

		// Zone 12 must appear first in the query of the ad request.
		video.LoadInterstitial(12, false, this);
		waitFor(() -> shadowOf(video).getVideoURIString() != null || failures > 0);
		assertEquals(0, failures);
		assertEquals(5, video.videoInfo.durationBeforeSkip);
		assertEquals("http://m.ads.example/clip.mp4", shadowOf(video).getVideoURIString());
		assertTrue(server.requests().get(0).startsWith("GET " + AX + "?zoneid=12&"));

		video.logImpression();
		// logImpression is expected to hit logUrl exactly once.
		waitFor(() -> server.hits("/log") > 0);
		assertEquals(1, server.hits("/log"));
	}

	@Test
	public void videoInterstitialFailsWhenThereIsNoVideo() throws Exception {
		// This ad names no VAST file, so the load must report one failure.
		server.serve(AX, "text/xml", "<ad><bannerid>7</bannerid></ad>");
		OpenXVideoVASTInterstitial video = new OpenXVideoVASTInterstitial(RuntimeEnvironment.getApplication());
		video.LoadInterstitial(12, false, this);
		waitFor(() -> failures > 0);
		assertEquals(1, failures);
		assertNull(shadowOf(video).getVideoURIString());

		// a wrapper VAST has no video to play either
		server.serve(AX, "text/xml", VIDEO_AD);
		server.serve("/vast.xml", "text/xml", WRAPPER);
		video.LoadInterstitial(12, false, this);
		waitFor(() -> failures > 1);
		assertEquals(2, failures);
		assertNull(shadowOf(video).getVideoURIString());
	}

	@Test
	public void loadsLeaveTheUiThreadFreeAndReportOnIt() throws Exception {
		server.serve(AX, "text/xml", VIDEO_AD.replace("<html></html>", "<html>Offer</html>"));
		server.serve("/vast.xml", "text/xml", VAST);
		OpenXVideoVASTInterstitial video = new OpenXVideoVASTInterstitial(RuntimeEnvironment.getApplication());
		OpenXInterstitial interstitial = new OpenXInterstitial(RuntimeEnvironment.getApplication());
		video.LoadInterstitial(12, false, this);
		interstitial.LoadInterstitial(3, "none", true, true, this);
		// the calls return at once: what the loads yield reaches the views only when the UI thread runs it
		assertNull(shadowOf(video).getVideoURIString());
		assertNull(shadowOf(interstitial).getLastLoadData());
		waitFor(() -> shadowOf(video).getVideoURIString() != null && shadowOf(interstitial).getLastLoadData() != null);
		assertEquals("http://m.ads.example/clip.mp4", shadowOf(video).getVideoURIString());
		assertTrue(shadowOf(interstitial).getLastLoadData().data.contains("Offer"));
	}

	@Test
	public void interstitialKeepsScriptLinesAndOpensLinksWithoutHost() throws Exception {
		server.serve(AX, "text/xml", "<ad><html><![CDATA[<script>// shown\nshow();</script>]]></html></ad>");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OpenXInterstitial interstitial = new OpenXInterstitial(activity);
		interstitial.LoadInterstitial(3, "none", true, true, this);
		waitFor(() -> shadowOf(interstitial).getLastLoadData() != null || failure != null);
		// The newline must survive: without it the // comment would swallow show();.
		assertTrue(shadowOf(interstitial).getLastLoadData().data.contains("// shown\nshow();"));

		// A link with no host is handled by the client, which returns true and starts an activity
		// with the link as its data.
		assertTrue(shadowOf(interstitial).getWebViewClient().shouldOverrideUrlLoading(interstitial, "mailto:info@shop.example"));
		assertEquals("mailto:info@shop.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void interstitialLoadsTheServedHtml() throws Exception {
		server.serve(AX, "text/xml", "<ad><width>320</width><html><![CDATA[<a href=\"http://shop.example/\">Offer</a>]]></html></ad>");
		OpenXInterstitial interstitial = new OpenXInterstitial(RuntimeEnvironment.getApplication());
		interstitial.LoadInterstitial(3, "none", true, true, this);
		waitFor(() -> shadowOf(interstitial).getLastLoadData() != null || failure != null);
		assertNull(failure);
		String page = shadowOf(interstitial).getLastLoadData().data;
		assertTrue(page, page.contains("width=320") && page.contains("<a href=\"http://shop.example/\">Offer</a>"));
		// Interstitial requests put ad_type=complex_ad before the zone id.
		assertTrue(server.requests().get(0).startsWith("GET " + AX + "?ad_type=complex_ad&zoneid=3&"));

		// Blank HTML is refused with an error starting "Data error".
		server.serve(AX, "text/xml", "<ad><html> </html></ad>");
		interstitial.LoadInterstitial(3, "none", true, true, this);
		waitFor(() -> failure != null);
		assertTrue(failure.startsWith("Data error"));
	}

	@Test
	public void vastParserReadsInlineAndWrapperAndMissingElements() throws Exception {
		VASTXmlParser inline = new VASTXmlParser(VAST);
		assertFalse(inline.hasWrapper());
		assertEquals("http://m.ads.example/clip.mp4", inline.getMediaFileUrl());
		assertEquals("http://shop.example/", inline.getClickThroughUrl());
		assertEquals(Arrays.asList("http://m.ads.example/ct1", "http://m.ads.example/ct2"), inline.getClickTrackingUrl());

		VASTXmlParser wrapper = new VASTXmlParser(WRAPPER);
		assertTrue(wrapper.hasWrapper());
		assertNull(wrapper.getMediaFileUrl());
		assertNull(wrapper.getClickThroughUrl());
		assertTrue(wrapper.getClickTrackingUrl().isEmpty());
	}

	@Test
	public void openXParserGivesElementTextOrEmpty() throws Exception {
		// Element text is trimmed, CDATA comes back as plain text, and a missing element gives ""
		// rather than null.
		OpenXDataXmlParser xml = new OpenXDataXmlParser("<ad><bannerid> 7 </bannerid><html><![CDATA[<b>x</b>]]></html></ad>");
		assertEquals("7", xml.getElement("bannerid"));
		assertEquals("<b>x</b>", xml.getElement("html"));
		assertEquals("", xml.getElement("logUrl"));
	}

	// the ads load in the background and report on the UI thread: run what they post until done holds
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Waits up to 500 × 20 ms, about 10 s. It does not fail on timeout; the assert after the
		// call does.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	public void onVideoInterstitialPrepared() {}

	public void onVideoInterstitialCompletion() {}

	public boolean onVideoInterstitialFailure(int what, int extra) {
		// Counts failures, so a test can wait for the next one with failures > n.
		failures++;
		return true;
	}

	public boolean onVideoInterstitialTouch(View view, MotionEvent event) {
		return false;
	}

	public void onInterstitialSuccess() {}

	public void onInterstitialFailure(String error) {
		// Keeps only the latest error; tests wait for it to turn non-null.
		failure = error;
	}

	public void onInterstitialAdClicked() {}
}
