package net.teldevio.documentsmanager.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.browser.WebPageItem;
import net.teldevio.documentsmanager.download.DownloadingFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FragmentBrowserTest extends BrowserTestSupport {

	private static void type(EditText edit, String text) {
		edit.setText("");
		for (char c : text.toCharArray())
			edit.append(String.valueOf(c));
		idle();
	}

	private static void enter(EditText edit) {
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	@Test
	public void typedAddressLoadsWordsSearchAndSuggestionsOpen() throws Exception {
		View page = startHome().getFragBrowser().getView();
		WebView web = (WebView) page.findViewById(R.id.webview);
		EditText url = (EditText) page.findViewById(R.id.edit_url);

		type(url, base.substring("http://".length()) + "/page1.html");
		enter(url);
		assertEquals(base + "/page1.html", shadowOf(web).getLastLoadedUrl());
		// This visit is what the suggestion list further down offers, under the title "First
		// page".
		visit(web, base + "/page1.html");

		type(url, "first steps");
		enter(url);
		// Text with a space is not treated as an address; it becomes a search query, with the
		// space encoded as '+'.
		assertEquals("http://www.google.com/search?q=first+steps", shadowOf(web).getLastLoadedUrl());

		// the visited page is suggested while typing, and opens on a tap
		type(url, "firs");
		ListView suggestions = (ListView) page.findViewById(R.id.autocomplete_listview);
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		assertEquals(1, suggestions.getAdapter().getCount());
		assertEquals("First page", ((WebPageItem) suggestions.getAdapter().getItem(0)).getTitle());
		// The suggestion list has no row views here, so the tap is simulated by position alone.
		suggestions.performItemClick(null, 0, 0);
		idle();
		assertEquals(base + "/page1.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, suggestions.getVisibility());
	}

	@Test
	public void backForwardReloadAndStop() throws Exception {
		View page = startHome().getFragBrowser().getView();
		WebView web = (WebView) page.findViewById(R.id.webview);
		visit(web, base + "/page1.html");
		visit(web, base + "/page2.html");

		page.findViewById(R.id.previous).performClick();
		assertEquals(base + "/page1.html", web.getUrl());
		page.findViewById(R.id.next).performClick();
		assertEquals(base + "/page2.html", web.getUrl());

		ImageView refreshStop = (ImageView) page.findViewById(R.id.refreshstop);
		assertEquals(R.drawable.icon_browser_reload, shadowOf(refreshStop.getDrawable()).getCreatedFromResId());
		refreshStop.performClick();
		idle();
		assertEquals(base + "/page2.html", shadowOf(web).getLastLoadedUrl());

		// while a page loads the same button stops it instead
		shadowOf(web).getWebViewClient().onPageStarted(web, base + "/page1.html", null);
		assertEquals(R.drawable.icon_browser_load_cancel, shadowOf(refreshStop.getDrawable()).getCreatedFromResId());
		refreshStop.performClick();
		idle();
		// Stopping loads nothing: onPageStarted only reported page1, so the last loaded URL is
		// still page2.
		assertEquals(base + "/page2.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void fileLinkOpensSaveDialogAndSaveAsEnqueue() throws Exception {
		Home home = startHome();
		WebView web = home.getFragBrowser().getWebView();
		visit(web, base + "/page1.html");

		// The same file is offered twice. Item 0 queues it under its own name, and item 1 opens
		// the save-as dialog with that name filled in.
		shadowOf(web).getDownloadListener().onDownloadStart(base + "/video.mp4", "", "", "video/mp4", video.length);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Video file found", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(0);

		shadowOf(web).getDownloadListener().onDownloadStart(base + "/video.mp4", "", "", "video/mp4", video.length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog saveAs = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) saveAs.findViewById(R.id.new_folder_name);
		assertEquals("video.mp4", name.getText().toString());
		name.setText("holiday.mp4");
		saveAs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// The download queue is static on FragmentDownloads and lists the newest entry first, so
		// the renamed copy comes before the plain one.
		List<DownloadingFile> queue = FragmentDownloads.mService.getAllFile();
		assertEquals(2, queue.size());
		assertEquals("holiday.mp4", queue.get(0).getName());
		assertEquals("video.mp4", queue.get(1).getName());
		waitUntil(() -> queue.get(0).getStatus() == 2 && queue.get(1).getStatus() == 2);
		assertEquals("video/mp4", queue.get(0).getType());
		// Both requests went out without a range, so each download started from the first byte.
		assertEquals(Arrays.asList("/video.mp4 null", "/video.mp4 null"), ranges);
	}
}
