package net.teldevio.documentsmanager.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.browser.Bookmarks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest extends BrowserTestSupport {

	private BookmarksActivity screen;

	/**
	 * Opens the screen as the browser's button does: the started intent must target
	 * BookmarksActivity, and the screen is built from that same intent.
	 */
	private BookmarksActivity openBookmarks(Home home) {
		home.getFragBrowser().getView().findViewById(R.id.showBookmarks).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(BookmarksActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BookmarksActivity.class, intent).setup().get();
	}

	/**
	 * Idles the main looper after the tap, so posted work such as toasts and list refreshes has
	 * run before the next assertion.
	 */
	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private void edit(String title, String url) {
		((EditText) screen.findViewById(R.id.bookmarks_edit_title)).setText(title);
		((EditText) screen.findViewById(R.id.bookmarks_edit_url)).setText(url);
		click(R.id.edit_done);
	}

	/**
	 * Binds a new row from the adapter, so its text can be read without the list being laid out.
	 */
	private String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** In edit mode, picks the bookmark at the position */
	private void select(ListView list, int position) {
		click(R.id.bookmarks_edit);
		// The tapped view is null: only the position and id reach the item click handler.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		idle();
	}

	@Test
	public void currentPageIsBookmarkedListedOpenedEditedAndDeleted() throws Exception {
		Home home = startHome();
		WebView web = home.getFragBrowser().getWebView();
		visit(web, base + "/Page2.html");
		screen = openBookmarks(home);
		// Done with the form left unchanged stores the current page's title and URL.
		click(R.id.bookmarks_add);
		click(R.id.edit_done);
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		visit(web, base + "/page1.html");
		click(R.id.bookmarks_add);
		click(R.id.edit_done);

		ListView list = (ListView) screen.findViewById(R.id.bookmarks_list);
		// The list is sorted by title: "First page" is row 0 though it was added second.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("First page", row(list, 0, R.id.bookmarks_item_title));
		assertEquals(base + "/page1.html", row(list, 0, R.id.bookmarks_item_url));
		assertEquals("Second page", row(list, 1, R.id.bookmarks_item_title));

		// Outside edit mode, a tap opens the bookmark's URL as ACTION_VIEW.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(base + "/Page2.html", open.getDataString());

		select(list, 0);
		click(R.id.bookmarks_btn_edit);
		// A refused edit keeps the form open, so the next edit applies to the same bookmark.
		edit("First page", "not a url");
		assertEquals("The URL is not valid", ShadowToast.getTextOfLatestToast());
		edit("First page", base + "/Page2.html");
		// Page2.html is already the other bookmark's URL.
		assertEquals("This URL is already bookmarked", ShadowToast.getTextOfLatestToast());
		// Once renamed, "Zebra page" sorts after "Second page", so the edited bookmark moves from
		// row 0 to row 1.
		edit("Zebra page", base + "/page1.html?z");
		assertEquals("Second page", row(list, 0, R.id.bookmarks_item_title));
		assertEquals("Zebra page", row(list, 1, R.id.bookmarks_item_title));
		assertEquals(base + "/page1.html?z", row(list, 1, R.id.bookmarks_item_url));

		select(list, 0);
		click(R.id.bookmarks_btn_delete);
		// Deletion completes asynchronously: poll for its toast instead of idling once.
		waitUntil(() -> "Bookmarks deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Zebra page", row(list, 0, R.id.bookmarks_item_title));
	}

	@Test
	public void addedBookmarkTakesTheEditedTitleAndTheEditFormTheSelectedOne() throws Exception {
		Home home = startHome();
		WebView web = home.getFragBrowser().getWebView();
		visit(web, base + "/page1.html");
		screen = openBookmarks(home);
		click(R.id.bookmarks_add);
		// The edited title replaces the page's own "First page".
		edit("My page", base + "/page1.html");
		visit(web, base + "/page2.html");
		click(R.id.bookmarks_add);
		click(R.id.edit_done);

		ListView list = (ListView) screen.findViewById(R.id.bookmarks_list);
		assertEquals("My page", row(list, 0, R.id.bookmarks_item_title));
		select(list, 0);
		// Tapping row 1 twice selects it and then clears it, so only row 0 is selected when the
		// form opens.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		click(R.id.bookmarks_btn_edit);
		assertEquals("My page", ((EditText) screen.findViewById(R.id.bookmarks_edit_title)).getText().toString());
	}

	@Test
	public void bookmarksAreReadAndAddedWhileTheyLoad() throws Exception {
		Bookmarks bookmarks = new Bookmarks(startHome().getFragBrowser().getBrowser());
		// create is not awaited: isBookmarked turns true only once the add has gone through.
		assertFalse(bookmarks.isBookmarked(base + "/page1.html"));
		bookmarks.create("First page", base + "/page1.html", null, false);
		waitUntil(() -> bookmarks.isBookmarked(base + "/page1.html"));
	}

	@Test
	public void recreatedScreenShowsTheBookmarksOnce() throws Exception {
		startHome();
		// Recreating the screen must not add its content twice: main keeps exactly one child.
		BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().recreate().get();
		assertEquals(1, ((ViewGroup) bookmarks.findViewById(R.id.main)).getChildCount());
	}
}
