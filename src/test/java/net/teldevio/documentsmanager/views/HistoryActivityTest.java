package net.teldevio.documentsmanager.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.browser.BrowserDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends BrowserTestSupport {

	/**
	 * One day is 24 × 3600 × 1000 = 86,400,000 ms.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private static SQLiteDatabase historyDb() {
		// This is the same history.db file the app writes to, so the test can seed it and count
		// its rows.
		return SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("history.db"), null);
	}

	private static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Under the test runner a click only records the started intent, so the activity is built from
	 * that intent here.
	 */
	private HistoryActivity openHistory(Home home) {
		home.getFragBrowser().getView().findViewById(R.id.history).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
	}

	@Test
	public void visitedPageIsListedOpenedAndHistoryCleared() throws Exception {
		Home home = startHome();
		visit(home.getFragBrowser().getWebView(), base + "/Page1.html");

		HistoryActivity history = openHistory(home);
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.history_list);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		assertEquals("Today (1)", text(groups.getGroupView(0, true, null, list), R.id.history_group_name));
		assertEquals("First page", text(groups.getChildView(0, 0, true, null, list), R.id.history_item_title));
		assertEquals(base + "/Page1.html", text(groups.getChildView(0, 0, true, null, list), R.id.history_item_url));

		// "Today" is open: its first page is the row after the group's
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		Intent open = shadowOf(history).getNextStartedActivity();
		assertEquals(Home.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(base + "/Page1.html", open.getDataString());

		// Clearing shows a toast, closes the screen and leaves the history table empty.
		history.findViewById(R.id.history_clear_btn).performClick();
		assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
		assertTrue(history.isFinishing());
		assertEquals(0, DatabaseUtils.queryNumEntries(historyDb(), BrowserDB.H_TABLE.toString()));
	}

	@Test
	public void pagesAreGroupedByDayOfVisitAndByVisits() throws Exception {
		SQLiteDatabase db = historyDb();
		// The table is created and the rows inserted before any Home starts, so the app finds them
		// already there.
		db.execSQL(BrowserDB.getHistoryCreateDatabaseSql());
		db.setVersion(2);
		long now = System.currentTimeMillis();
		// Each age falls into a different date group: 2 hours is today, 3 days is the last 7 days,
		// 10 days is the last 30 days and 40 days is older.
		long[] ages = { 2 * 3600 * 1000, 3 * DAY, 10 * DAY, 40 * DAY };
		int[] visits = { 1, 5, 2, 9 };
		for (int i = 0; i < ages.length; i++) {
			ContentValues v = new ContentValues();
			// The URLs are all distinct so that no two rows are merged into one page.
			v.put(BrowserDB.URL.toString(), "http://127.0.0.1/" + i);
			v.put(BrowserDB.TITLE.toString(), "page " + i);
			v.put(BrowserDB.VISITED.toString(), now - ages[i]);
			v.put(BrowserDB.VISITS.toString(), visits[i]);
			v.put(BrowserDB.PRIVATE.toString(), 0);
			db.insert(BrowserDB.H_TABLE.toString(), null, v);
		}
		db.close();

		HistoryActivity history = openHistory(startHome());
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.history_list);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// "Most visited" lists every page, whichever date group it falls into.
		String[] names = { "Today (1)", "Last 7 days (1)", "Last 30 days (1)", "Older (1)", "Most visited (4)" };
		for (int g = 0; g < names.length; g++)
			assertEquals(names[g], text(groups.getGroupView(g, false, null, list), R.id.history_group_name));
		for (int g = 0; g < 4; g++)
			assertEquals("page " + g, text(groups.getChildView(g, 0, false, null, list), R.id.history_item_title));
		// Pages are ordered by visit count, highest first: 9, 5, 2, 1.
		String[] mostVisited = { "page 3", "page 1", "page 2", "page 0" };
		for (int c = 0; c < 4; c++)
			assertEquals(mostVisited[c], text(groups.getChildView(4, c, false, null, list), R.id.history_item_title));
	}

	@Test
	public void revisitedPageIsCountedNotListedTwice() throws Exception {
		Home home = startHome();
		WebView web = home.getFragBrowser().getWebView();
		visit(web, base + "/page1.html");
		visit(web, base + "/page2.html");
		// The repeat visit raises page1's count instead of adding a row, so today holds 2 pages
		// and page1 tops "Most visited".
		visit(web, base + "/page1.html");

		HistoryActivity history = openHistory(home);
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.history_list);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		assertEquals("Today (2)", text(groups.getGroupView(0, false, null, list), R.id.history_group_name));
		assertEquals("First page", text(groups.getChildView(0, 0, false, null, list), R.id.history_item_title));
		assertEquals("First page", text(groups.getChildView(4, 0, false, null, list), R.id.history_item_title));
	}

	@Test
	public void recreatedScreenShowsTheHistoryOnce() throws Exception {
		startHome();
		// After recreate the main container must hold a single child, not one per creation.
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().recreate().get();
		assertEquals(1, ((ViewGroup) history.findViewById(R.id.main)).getChildCount());
	}
}
