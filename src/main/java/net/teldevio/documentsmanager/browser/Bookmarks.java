/*
 * Keeps bookmarks in a list in memory, backed by an SQLite table, and loads that list on a
 * background thread started by the constructor. Until the load ends, create() queues new items in
 * temp. The loader then swaps in the loaded list, clears tempMode, replays the queued items
 * through create(), adds every loaded item to the browser's web index and sorts by title.
 * BookmarkItem writes its own insert, update and delete through the shared DBHelper, then keeps
 * bookmarksList and its title order in step. Rows flagged private are loaded only while the
 * browser is in private mode.
 */
package net.teldevio.documentsmanager.browser;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;

public class Bookmarks
{
	public final static String TAG = Bookmarks.class.getSimpleName();

	public final static int SORT_BY_TITLE = 0;
	public final static int SORT_BY_URL = 1;

	public final static int ASC = 0;
	public final static int DESC = 1;

	private DBHelper dbHelper;
	private LinkedList<BookmarkItem> bookmarksList = new LinkedList<BookmarkItem>();
	private Bookmarks bookmarks;
	/**
	 * Static, so every Bookmarks instance shares it; it caps the rows read from the table through
	 * the SQL LIMIT clause.
	 */
	private static int limit = 150;
	private Browser browser;

	private volatile boolean tempMode = true;
	private LinkedList<BookmarkItem> temp;

	public Bookmarks (Browser browser)
	{
		this.browser = browser;
		dbHelper = new DBHelper();
		bookmarks = this;
		final long init = new Date().getTime();
		tempMode = true;
		temp = new LinkedList<BookmarkItem>();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The list must be assigned before tempMode is cleared, so that the replayed temp
				// items land in the loaded list and are not overwritten.
				bookmarksList = getBookmarksFromDb(limit);
				tempMode = false;
				moveTempItemsToBookmarks();
				loadIndex();
				Log.d(TAG, String.format("Bookmarks loaded in %d millis", new Date().getTime() - init));
				sort(SORT_BY_TITLE, ASC);
			}
		}).start();
	}

	private synchronized void loadIndex ()
	{
		for (BookmarkItem i : bookmarksList)
		{
			try
			{
				browser.webIndex.add(i, browser.indexAttributes);
			}
			catch (SecurityException | IllegalArgumentException | NoSuchFieldException | IllegalAccessException e)
			{
				// indexing failures are ignored
			}
		}
	}

	/**
	 * Runs after tempMode is false, so each queued item is inserted into the table and the list.
	 * The stored items are new instances built by create(), not the objects returned to callers
	 * while in temp mode.
	 */
	private synchronized void moveTempItemsToBookmarks ()
	{
		for (BookmarkItem i : temp)
		{
			this.create(i.title, i.url, i.favicon, i.isPrivate);
		}
		temp.clear();
	}

	/**
	 * In temp mode the returned item has a null id and is not yet in bookmarksList.
	 */
	public synchronized BookmarkItem create (String title, String url, Bitmap favicon, boolean isPrivate)
	{
		BookmarkItem i = new BookmarkItem(title, url, favicon, isPrivate);
		if (tempMode)
		{
			temp.add(i);
		}
		else
		{
			i.create();
		}
		return i;
	}

	public void refresh ()
	{
		// Replaces the whole list with a fresh read of the table and then restores title order.
		bookmarksList = getBookmarksFromDb(limit);
		sort(Bookmarks.SORT_BY_TITLE, Bookmarks.ASC);
	}

	public BookmarkItem findById (Integer id)
	{
		BookmarkItem i = null;
		for (BookmarkItem s : bookmarksList)
		{
			// Objects.equals lets a null id match an item that was never inserted.
			if (Objects.equals(s.getId(), id))
			{
				i = s;
				break;
			}
		}
		return i;
	}

	public BookmarkItem findByUrl (String url)
	{
		BookmarkItem i = null;
		for (BookmarkItem s : bookmarksList)
		{
			// The match ignores case and the first hit in the current sort order wins.
			if (s.getUrl().equalsIgnoreCase(url))
			{
				i = s;
				break;
			}
		}
		return i;
	}

	public Enumeration<BookmarkItem> enumeration ()
	{
		return Collections.enumeration(bookmarksList);
	}

	public int getLimit ()
	{
		return limit;
	}

	public void setLimit (int max)
	{
		limit = max;
	}

	/**
	 * Positions follow the current sort order; an index out of range throws
	 * IndexOutOfBoundsException.
	 */
	public BookmarkItem findByPosition (int position)
	{
		return bookmarksList.get(position);
	}

	public int size ()
	{
		return bookmarksList != null ? bookmarksList.size() : 0;
	}

	public boolean isBookmarked (String url)
	{
		return findByUrl(url) != null;
	}

	/**
	 * Sorts in place. Synchronized, so it cannot run at the same time as create() or the temp
	 * replay. Example: ascending by title puts "apple" before "Banana", because case is ignored.
	 */
	public synchronized void sort (final int sortType, final int sortDirection)
	{
		Comparator<BookmarkItem> c = new Comparator<BookmarkItem>()
		{
			@Override
			public int compare (BookmarkItem lhs, BookmarkItem rhs)
			{
				if (sortType == SORT_BY_TITLE)
				{
					return sortDirection == ASC ? lhs.getTitle().compareToIgnoreCase(rhs.getTitle()) : rhs.getTitle().compareToIgnoreCase(
							lhs.getTitle());
				}
				else if (sortType == SORT_BY_URL)
				{
					return sortDirection == ASC ? lhs.getUrl().compareToIgnoreCase(rhs.getUrl()) : rhs.getUrl().compareToIgnoreCase(
							lhs.getUrl());
				}
				// an unknown sort type fails on unboxing
				return (Integer) null;
			}
		};

		Collections.sort(bookmarksList, c);
	}

	LinkedList<BookmarkItem> getBookmarksFromDb (int max)
	{
		final LinkedList<BookmarkItem> bookmarks = new LinkedList<BookmarkItem>();
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		// This query overload has no limit argument, so LIMIT rides on the ORDER BY text; with
		// limit 150 it reads "_id ASC LIMIT 150", which keeps the 150 lowest ids.
		final String orderBy = BrowserDB.ID.toString() + " ASC" + " LIMIT " + max;
		// In private mode "> -1" matches flags 0 and 1; otherwise only non-private rows (0) are
		// read.
		String where = BrowserDB.PRIVATE.toString() + " > -1";
		if (!browser.isPrivate())
		{
			where = BrowserDB.PRIVATE.toString() + " = 0";
		}
		final Cursor c = db.query(BrowserDB.B_TABLE.toString(), null, where, null, null, null, orderBy);
		if (c.getCount() == 0)
		{
			c.close();
			return bookmarks;
		}
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			// A flag is private only when it equals 1. The row constructor also indexes the item,
			// and the favicon stays null because no favicon column is read.
			boolean rowPrivate = c.getInt(c.getColumnIndex(BrowserDB.PRIVATE.toString())) == 1 ? true : false;
			if (!browser.isPrivate() && !rowPrivate || browser.isPrivate())
			{
				bookmarks.add(new BookmarkItem(c.getInt(c.getColumnIndex(BrowserDB.ID.toString())), c.getString(c.getColumnIndex(BrowserDB.TITLE.toString())), c.getString(c.getColumnIndex(BrowserDB.URL.toString())), null, rowPrivate));
			}
			c.moveToNext();
		}
		c.close();
		db.close();
		return bookmarks;
	}

	public void delete (HashSet<BookmarkItem> selection)
	{
		for (BookmarkItem i : selection)
		{
			// Each selected id must be present in the current list, otherwise findById returns
			// null; the live list entry is the one deleted.
			findById(i.id).delete();
		}
	}

	boolean isInTempMode ()
	{
		return tempMode;
	}

	@Override
	public String toString ()
	{
		String s = "List:\n";
		for (BookmarkItem i : bookmarksList)
		{
			s += i.toString() + "\n";
		}
		s += "DB:\n";
		// Each call reads the table again, so the output shows the memory list next to the stored
		// rows.
		LinkedList<BookmarkItem> bookmarkList = getBookmarksFromDb(limit);
		for (BookmarkItem i : bookmarkList)
		{
			s += i.toString() + "\n";
		}
		return s;
	}

	/**
	 * The database file is named after the bookmarks table plus ".db".
	 */
	private class DBHelper extends SQLiteOpenHelper
	{
		private final static int DB_VERSION = 2;

		public DBHelper ()
		{
			super(browser.getContext(), BrowserDB.B_TABLE.toString() + ".db", null, DB_VERSION);
		}

		@Override
		public void onCreate (SQLiteDatabase db)
		{
			String q = BrowserDB.getBookmarksCreateDatabaseSql();
			db.execSQL(q);
		}

		@Override
		public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Going from version 1 sets PRIVATE to 0 on every row, so older bookmarks count as
			// non-private.
			if (oldVersion == 1)
			{
				db.execSQL("UPDATE " + BrowserDB.B_TABLE.toString() + " SET " + BrowserDB.PRIVATE + "=0;");
			}
		}
	}

	/**
	 * Equality and hashing combine the superclass fields, the owning Bookmarks instance and the
	 * row id.
	 */
	public class BookmarkItem extends WebPageItem implements Comparable
	{
		private Bitmap favicon;
		private Integer id;
		private boolean isPrivate;

		private BookmarkItem ()
		{
		}

		private BookmarkItem (int id)
		{
			this.id = id;
		}

		/**
		 * Used for rows read from the table; the item indexes itself as soon as it is built.
		 */
		private BookmarkItem (int id, String title, String url, Bitmap favicon, boolean isPrivate)
		{
			this.url = url;
			this.title = title;
			this.favicon = favicon;
			this.id = id;
			this.isPrivate = isPrivate;
			try
			{
				browser.webIndex.add(this, browser.indexAttributes);
			}
			catch (SecurityException | IllegalArgumentException | NoSuchFieldException | IllegalAccessException e)
			{
				// indexing failures are ignored
			}
		}

		/**
		 * Used for new bookmarks; id stays null until create() inserts the row.
		 */
		private BookmarkItem (String title, String url, Bitmap favicon, boolean isPrivate)
		{
			this.url = url;
			this.title = title;
			this.favicon = favicon;
			this.isPrivate = isPrivate;
		}

		private BookmarkItem create ()
		{
			// Holds the new row id, or -1 when url or title is null or the insert fails.
			id = insertInDb();
			if (id != null)
			{
				bookmarksList.add(this);
				bookmarks.sort(SORT_BY_TITLE, ASC);
			}
			try
			{
				browser.webIndex.add(this, browser.indexAttributes);
			}
			catch (SecurityException | IllegalArgumentException | NoSuchFieldException | IllegalAccessException e)
			{
				// indexing failures are ignored
			}
			return this;
		}

		public boolean update (String title, String url)
		{
			boolean updated = false;
			// The table is written first; the fields change and the list is resorted only when at
			// least one row was updated.
			if (updateInDb(url, title, favicon))
			{
				this.url = url;
				this.title = title;
				bookmarks.sort(SORT_BY_TITLE, ASC);
				updated = true;
			}
			return updated;
		}

		public boolean delete ()
		{
			// Removes the list entry found by id, which may be a different instance from this one.
			return deleteByIdFromDb(id) ? bookmarksList.remove(bookmarks.findById(id)) : false;
		}

		private Integer insertInDb ()
		{
			Integer rowId = -1;
			if (url != null && title != null)
			{
				final SQLiteDatabase db = dbHelper.getWritableDatabase();
				final ContentValues v = new ContentValues();
				v.put(BrowserDB.URL.toString(), url);
				v.put(BrowserDB.TITLE.toString(), title);
				v.put(BrowserDB.PRIVATE.toString(), isPrivate ? 1 : 0);
				// SQLiteDatabase.insert returns the row id as a long, or -1 on error, for example
				// a second row with the same UNIQUE url.
				rowId = (int) db.insert(BrowserDB.B_TABLE.toString(), null, v);
			}
			return rowId;
		}

		private boolean updateInDb (String url, String title, Bitmap favicon, boolean isPrivate)
		{
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			String where = String.format("%s = %d", BrowserDB.ID.toString(), id);
			final ContentValues v = new ContentValues();
			v.put(BrowserDB.TITLE.toString(), title);
			v.put(BrowserDB.URL.toString(), url);
			v.put(BrowserDB.PRIVATE.toString(), isPrivate ? 1 : 0);
			try
			{
				int count = db.update(BrowserDB.B_TABLE.toString(), v, where, null);
				// Any exception from the update is reported as false, the same as when no row
				// matched.
				return count < 1 ? false : true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}

		private boolean updateInDb (String url, String title, Bitmap favicon)
		{
			return updateInDb(url, title, favicon, isPrivate);
		}

		private boolean deleteByIdFromDb (Integer id)
		{
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			String where = String.format("%s = %d", BrowserDB.ID, id);
			int count = db.delete(BrowserDB.B_TABLE.toString(), where, null);
			// True only when exactly one row was removed.
			return count == 1 ? true : false;
		}

		@Override
		public int compareTo (Object o)
		{
			BookmarkItem bi = (BookmarkItem) o;
			// Orders by id difference; ids 3 and 7 give -4, so 3 comes first.
			return this.getId() - bi.getId();
		}

		public Bitmap getFavicon ()
		{
			return favicon;
		}

		public void setFavicon (Bitmap favicon)
		{
			this.favicon = favicon;
		}

		public Integer getId ()
		{
			return id;
		}

		public boolean isPrivate ()
		{
			return isPrivate;
		}

		/**
		 * The new flag is kept in memory only after the table update succeeds.
		 */
		public boolean setPrivate (boolean state)
		{
			boolean updated = false;
			if (updateInDb(url, title, favicon, state))
			{
				isPrivate = state;
				updated = true;
			}
			return updated;
		}

		@Override
		public String toString ()
		{
			String s = String.format("Id = %d - Title:%s - Url:%s", id, title, url);
			return s;
		}

		@Override
		public int hashCode ()
		{
			final int prime = 31;
			int result = super.hashCode();
			// Including the outer instance makes equal ids from different Bookmarks instances hash
			// apart.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}

		@Override
		public boolean equals (Object obj)
		{
			if (this == obj) return true;
			if (!super.equals(obj)) return false;
			if (getClass() != obj.getClass()) return false;
			BookmarkItem other = (BookmarkItem) obj;
			if (!getOuterType().equals(other.getOuterType())) return false;
			if (id == null)
			{
				if (other.id != null) return false;
			}
			else if (!id.equals(other.id)) return false;
			return true;
		}

		private Bookmarks getOuterType ()
		{
			return Bookmarks.this;
		}
	}
}
