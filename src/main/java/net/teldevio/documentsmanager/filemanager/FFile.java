/*
 * Models a virtual file tree kept in one SQLite table, while each file's bytes live on disk in the
 * folder given by its path, under a name equal to its row id. The nested Manager singleton opens
 * the database through DBHelper, loads the root row (id 1) and tracks the current directory. FFile
 * methods read and write their own rows through the static Manager.dbHelper, so
 * Manager.getInstance(context) must run before most of them. A row with a null DIRECTORY column is
 * a directory; a file row carries its folder there. Static per-type caches hold file counts for
 * private and public mode, and the lock flag blocks renames, moves, deletes and metadata changes.
 */
package net.teldevio.documentsmanager.filemanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Locked --> Change Weight, Length cannot be change until unlocked.
 * protected --> cannot be accessed unless protected mode is turned on. When protected mode is on, protected file are included in any calculation like counts etc.
 */
public class FFile implements Serializable {

	/**
	 * Broadcast action that create() sends once a new row has been inserted.
	 */
	public static final String ACTION_NEW_FILE = "new_file";
	public static final String ACTION_FILE_UPDATED = "file_updated";
	/**
	 * Letters, digits, underscores and whitespace only; isValidName adds the length and edge-space
	 * rules.
	 */
	public static final String FILE_NAME_REGEX = "^[A-Za-z0-9_\\s]+$";
	/**
	 * Row id assigned by the insert in create(db); it is also the file's name on disk and the stem
	 * of its thumbnail name.
	 */
	private int uid;
	/**
	 * Row id of the containing directory; getParent maps the value 0 to the static root.
	 */
	private Integer parent;
	private String name, path, mime, title, album, artist;
	private boolean directory, lockedFile, protectedFile;
	private FFileType type;
	private Bitmap thumbnail;
	/**
	 * Read from the WEIGHT column, with a SQL null read as 0.
	 */
	private Integer weight;
	/**
	 * Read from the LENGTH column, with a SQL null read as 0.
	 */
	private int duration;
	private final static String TAG = FFile.class.getSimpleName();
	private final static String THUMB_SUFFIX = "t";
	
	/**
	 * Used by create() to send ACTION_NEW_FILE; if it is unset, create() takes the Manager's
	 * context instead.
	 */
	private static Context context;
	/**
	 * Assigned in DBHelper.onCreate to the newly inserted root row; the main constructor uses its
	 * uid as the default parent.
	 */
	private static FFile root;
	/**
	 * The root row must be the first row inserted, so isRoot compares uid with 1.
	 */
	private static int rootId;
	
	/**
	 * One slot per FFileType.value() (five slots). -1 means not yet counted; private-mode counts
	 * include protected files, public-mode counts leave them out.
	 */
	private static int privateModeCounts[] = new int[]{-1, -1, -1, -1, -1};
	private static int publicModeCounts[] = new int[]{-1, -1, -1, -1, -1};
	
	static {
		rootId = 1;
	}

	public FFile() {
	}
	
	/**
	 * Builds an unsaved entry whose uid is still 0; create() must be called to insert it. A null
	 * parent becomes the root's id when root is known, otherwise it stays null.
	 */
	public FFile(Integer parent, String name, String path, boolean directory, 
				Bitmap thumbnail, String mime, FFileType type) {
		if (parent==null) {
			parent = (root == null) ? null : root.uid;
		}
		this.parent = parent;
		this.name = name;
		this.directory = directory;
		this.path = path;
		this.mime = mime;
		this.lockedFile = false;
		this.protectedFile = false;
		this.thumbnail = thumbnail;
		this.type = type;
	}

	/**
	 * Copies every field except weight; the thumbnail Bitmap object is shared, not duplicated.
	 */
	public FFile(FFile f) {
		this.uid = f.uid;
		this.parent = f.parent;
		this.name = f.name;
		this.directory = f.directory;
		this.mime = f.mime;
		this.duration = f.duration;
		this.lockedFile = f.lockedFile;
		this.protectedFile = f.protectedFile;
		this.thumbnail = f.thumbnail;
		this.path = f.path;
		this.type = f.type;
		this.title = f.title;
		this.album = f.album;
		this.artist = f.artist;
	}
	
	public static void setContext(Context context) {
		FFile.context = context;
	}
	
	/**
	 * Inserts the row, writes the thumbnail (which needs the new uid, because the file name
	 * contains it), broadcasts, then updates the counters. For a non-directory, type must be set,
	 * because its value indexes the counters.
	 */
	public FFile create() {
		System.out.println(Manager.dbHelper);
		// Creates the singleton on first use so that dbHelper exists before the insert.
		Manager.getInstance(context);
		SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
		create(db);
		if (thumbnail != null)
			saveThumb();
		
		if (context == null)
			context = Manager.instance.context;
		
		if (context != null)
			context.sendBroadcast(new Intent(ACTION_NEW_FILE));
			
		// Only counters already computed are raised, for example 4 becomes 5; a slot at -1 is left
		// for rootCount to compute later.
		if (!isDirectory()) {
			if (publicModeCounts[type.value()] != -1)
				publicModeCounts[type.value()] += 1;
			if (privateModeCounts[type.value()] != -1)
				privateModeCounts[type.value()] += 1;
		}
		return this;
	}
	
	/**
	 * uid takes the value insert returns, which is -1 when the insert fails. Directories get no
	 * DIRECTORY value, so the column stays null and the row is read back as a directory.
	 */
	public FFile create(SQLiteDatabase db) {
		ContentValues v = new ContentValues();
		v.put(FFileDB.NAME.toString(), name);
		if (type != null)
			v.put(FFileDB.TYPE.toString(), type.value());
		// directories are stored without a path
		if (!directory)
			v.put(FFileDB.DIRECTORY.toString(), path);
		v.put(FFileDB.PARENT_ID.toString(), parent);
		v.put(FFileDB.PROTECTED.toString(), protectedFile);
		v.put(FFileDB.LOCKED.toString(), lockedFile);
		if (type!=null)
			v.put(FFileDB.TYPE.toString(), type.value());
		if (mime!=null)
			v.put(FFileDB.MIME.toString(), mime);
		this.uid = (int) db.insert(FFileDB.F_TABLE.toString(), null, v);
		return this;
	}

	/**
	 * Reads the row the cursor is positioned on; callers must move the cursor first. LOCKED and
	 * PROTECTED count as true when greater than 0.
	 */
	private FFile(Cursor c) {
		this.uid = c.getInt(c.getColumnIndex(FFileDB._ID.toString()));
		this.parent = c.getInt(c.getColumnIndex(FFileDB.PARENT_ID.toString()));
		this.name = c.getString(c.getColumnIndex(FFileDB.NAME.toString()));
		this.path = c.getString(c.getColumnIndex(FFileDB.DIRECTORY.toString()));
		this.weight = c.isNull(c.getColumnIndex(FFileDB.WEIGHT.toString())) ? 0 : c.getInt(c.getColumnIndex(FFileDB.WEIGHT.toString()));
		this.artist = c.getString(c.getColumnIndex(FFileDB.ARTIST.toString()));
		this.album = c.getString(c.getColumnIndex(FFileDB.ALBUM.toString()));
		this.title = c.getString(c.getColumnIndex(FFileDB.TITLE.toString()));
		this.duration = c.isNull(c.getColumnIndex(FFileDB.LENGTH.toString())) ? 0 : c.getInt(c.getColumnIndex(FFileDB.LENGTH.toString()));
		// Directory-ness is not stored on its own; it is derived from the missing path.
		this.directory = c.isNull(c.getColumnIndex(FFileDB.DIRECTORY.toString()));
		this.type = FFileType.get(c.getInt(c.getColumnIndex(FFileDB.TYPE.toString())));
		this.mime = c.getString(c.getColumnIndex(FFileDB.MIME.toString()));
		this.lockedFile = (c.getInt(c.getColumnIndex(FFileDB.LOCKED.toString())) > 0);
		this.protectedFile = (c.getInt(c.getColumnIndex(FFileDB.PROTECTED.toString())) > 0);
	}
	
	/**
	 * Loads one row by id with its own query and closes the cursor and database afterwards; the
	 * row must exist, because the cursor is read right after moveToFirst.
	 */
	private FFile(int uid) {// select single
		SQLiteDatabase db = Manager.dbHelper.getReadableDatabase();
		String where = FFileDB._ID.toString()+"="+uid;
		Cursor c = db.query(FFileDB.F_TABLE.toString(), null, where, null, null, null, null);
		c.moveToFirst();
		this.uid = c.getInt(c.getColumnIndex(FFileDB._ID.toString()));
		this.parent = c.getInt(c.getColumnIndex(FFileDB.PARENT_ID.toString()));
		this.name = c.getString(c.getColumnIndex(FFileDB.NAME.toString()));
		this.path = c.getString(c.getColumnIndex(FFileDB.DIRECTORY.toString()));
		this.weight = c.isNull(c.getColumnIndex(FFileDB.WEIGHT.toString())) ? 0 : c.getInt(c.getColumnIndex(FFileDB.WEIGHT.toString()));
		this.artist = c.getString(c.getColumnIndex(FFileDB.ARTIST.toString()));
		this.title = c.getString(c.getColumnIndex(FFileDB.TITLE.toString()));
		this.album = c.getString(c.getColumnIndex(FFileDB.ALBUM.toString()));
		this.duration = c.isNull(c.getColumnIndex(FFileDB.LENGTH.toString())) ? 0 : c.getInt(c.getColumnIndex(FFileDB.LENGTH.toString()));
		this.directory = c.isNull(c.getColumnIndex(FFileDB.DIRECTORY.toString()));
		this.type = FFileType.get(c.getInt(c.getColumnIndex(FFileDB.TYPE.toString())));
		this.mime = c.getString(c.getColumnIndex(FFileDB.MIME.toString()));
		this.lockedFile = (c.getInt(c.getColumnIndex(FFileDB.LOCKED.toString())) > 0);
		this.protectedFile = (c.getInt(c.getColumnIndex(FFileDB.PROTECTED.toString())) > 0);
		c.close();
		db.close();
	}

	/**
	 * Lists children sorted by name in ascending order and makes this entry the Manager's current
	 * directory.
	 */
	public ArrayList<FFile> ls(boolean includePrivateFiles) {
		return ls(includePrivateFiles, true);
	}
	
	public ArrayList<FFile> ls(boolean includePrivateFiles, boolean updateCursor) {
		return ls(includePrivateFiles, FFileDB.NAME, Sort.ASC, updateCursor);
	}
	
	/**
	 * Same as the four-argument form with updateCursor set to true.
	 */
	public ArrayList<FFile> ls(boolean includePrivateFiles,
			FFileDB sortKey, Sort sortOrder) {
		return ls(includePrivateFiles, sortKey, sortOrder, true); // cursor update is true;
	}

	/**
	 * Returns this entry's direct children in the given order. It returns null when there are no
	 * child rows at all, but an empty list when every child is protected and filtered out.
	 */
	public ArrayList<FFile> ls(boolean includePrivateFiles,
			FFileDB sortKey, Sort sortOrder, boolean updateCursor) {
		if (updateCursor)
			Manager.instance.current = this;
		Integer parent = this.uid;

		String where = FFileDB.PARENT_ID.toString() + "=" + parent;
		// The sort clause joins the column name with the Sort constant's name, for example NAME
		// followed by ASC.
		String orderBy = sortKey.toString() + " " + sortOrder.toString();

		SQLiteDatabase db = Manager.dbHelper.getReadableDatabase();
		Cursor c = db.query(FFileDB.F_TABLE.toString(), null, where,
				null, null, null, orderBy);
		ArrayList<FFile> list = (c.getCount() == 0) ? null : getFilesInList(c, includePrivateFiles);
		c.close();
		return list;
	}
	
	/**
	 * Returns the first child by name in ascending order, skipping protected ones unless
	 * includePrivateFiles is set; returns null if no child qualifies.
	 */
	public FFile getFirstFile(boolean includePrivateFiles, boolean updateCursor) {
		if (updateCursor)
			Manager.instance.current = this;
		Integer parent = this.uid;

		String where = FFileDB.PARENT_ID.toString() + "=" + parent;
		String orderBy = FFileDB.NAME.toString() + " " + Sort.ASC.toString();

		SQLiteDatabase db = Manager.dbHelper.getReadableDatabase();
		Cursor c = db.query(FFileDB.F_TABLE.toString(), null, where,
				null, null, null, orderBy);
		FFile f = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			// The cursor advances only on a skip and the loop exits on the first accepted row. For
			// children A (protected) and B with includePrivateFiles false, the result is B.
			while (!c.isAfterLast()) {
				FFile ftemp = new FFile(c);
				if (ftemp.isProtected() && !includePrivateFiles) {
					c.moveToNext();
				} else {
					f = ftemp;
					break;
				}
			}
		}
		c.close();
		return f;
	}

	/**
	 * Returns the cached count for this entry's type. With init set, it first fills any slot still
	 * at -1 by counting below this entry. Without init it can return -1. All entries of the same
	 * type share one slot, so the first entry counted decides the value.
	 */
	public int rootCount(boolean privateMode, boolean init) {// Cached number of files below this file's type root.
		if (init) {
			if (privateModeCounts[getType().value()] == -1) {
				privateModeCounts[getType().value()] = count(true);
			}
			if (publicModeCounts[getType().value()] == -1) {
				publicModeCounts[getType().value()] = count(false);
			}
		}
		return (privateMode) ? privateModeCounts[getType().value()] : publicModeCounts[getType().value()];
	}
	
	/**
	 * Counts non-directory rows anywhere in this entry's subtree; in public mode protected files
	 * and protected directories' subtrees are left out.
	 */
	public int count(boolean privateMode) {
		return getCount(getDirectories(this.uid, privateMode), privateMode);
	}
	
	/**
	 * Ids of direct child directories of id. In public mode protected directories are dropped, so
	 * later counting never reaches into them.
	 */
	public Set<Integer> getChildDirectories(int id, boolean privateMode) {
		Set<Integer> dirs = new HashSet<Integer>();
		String where = FFileDB.PARENT_ID.toString()+"="+id + " AND "+FFileDB.DIRECTORY.toString()+" IS NULL";
		if (!privateMode)
			where = FFileDB.PARENT_ID.toString()+"="+id + " AND "+FFileDB.DIRECTORY.toString()+" IS NULL AND "+FFileDB.PROTECTED+" = 0";
		SQLiteDatabase db = Manager.dbHelper.getReadableDatabase();
		Cursor c = db.query(FFileDB.F_TABLE.toString(), new String[] { FFileDB._ID.toString() }, where, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			dirs.add(c.getInt(c.getColumnIndex(FFileDB._ID.toString())));
			c.moveToNext();
		}
		c.close();
		return dirs;
	}
	
	/**
	 * Same as above, but protected directories are kept.
	 */
	public Set<Integer> getChildDirectories(int id) {
		Set<Integer> dirs = new HashSet<Integer>();
		String where = FFileDB.PARENT_ID.toString()+"="+id + " AND "+FFileDB.DIRECTORY.toString()+" IS NULL";
		SQLiteDatabase db = Manager.dbHelper.getReadableDatabase();
		Cursor c = db.query(FFileDB.F_TABLE.toString(), new String[] { FFileDB._ID.toString() }, where, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			dirs.add(c.getInt(c.getColumnIndex(FFileDB._ID.toString())));
			c.moveToNext();
		}
		c.close();
		return dirs;
	}
	
	/**
	 * Worklist walk that returns id plus every descendant directory id. removeAll(returnSet) makes
	 * sure each id is queried once. Example: 1 has children {5, 6} and 5 has child {9}, giving {1,
	 * 5, 6, 9}.
	 */
	public Set<Integer> getDirectories(int id, boolean privateMode) {
		Set<Integer> currentSet = new HashSet<Integer>();
		Set<Integer> returnSet = new HashSet<Integer>();
		currentSet.add(id);
		returnSet.add(id);
		// walk the tree until no unvisited directories are left
		while (!currentSet.isEmpty()) {
			Iterator<Integer> iterator = currentSet.iterator();
			int next = iterator.next();
			iterator.remove();
			Set<Integer> temp = new HashSet<Integer>();
		    temp.addAll(getChildDirectories(next, privateMode));
		    temp.removeAll(returnSet);
		    if (temp.size() != 0) {
		    	currentSet.addAll(temp);
		    	returnSet.addAll(temp);
		    }
		}
		return returnSet;
	}
	
	/**
	 * Unfiltered version used by delete and setProtected, so protected branches are included.
	 */
	public Set<Integer> getDirectories(int id) {
		Set<Integer> currentSet = new HashSet<Integer>();
		Set<Integer> returnSet = new HashSet<Integer>();
		currentSet.add(id);
		returnSet.add(id);
		// walk the tree until no unvisited directories are left
		while (!currentSet.isEmpty()) {
			Iterator<Integer> iterator = currentSet.iterator();
			int next = iterator.next();
			iterator.remove();
			Set<Integer> temp = new HashSet<Integer>();
		    temp.addAll(getChildDirectories(next));
		    temp.removeAll(returnSet);
		    if (temp.size() != 0) {
		    	currentSet.addAll(temp);
		    	returnSet.addAll(temp);
		    }
		}
		return returnSet;
	}
	
	/**
	 * Set.toString gives "[1, 5]"; swapping the brackets gives the SQL list "(1, 5)". The query
	 * counts file rows whose parent is in that list, leaving out protected rows unless privateMode
	 * is set.
	 */
	private int getCount(Set<Integer> dir, boolean privateMode) {
		String parentDirs = dir.toString();
		parentDirs = parentDirs.replace("[", "(").replace("]", ")");
		String where = FFileDB.PARENT_ID.toString()+" IN "+parentDirs +" AND "+FFileDB.DIRECTORY.toString()+" IS NOT NULL AND "+FFileDB.PROTECTED.toString() + "= 0";
		
		if (privateMode)
			where = FFileDB.PARENT_ID.toString()+" IN "+parentDirs +" AND "+FFileDB.DIRECTORY.toString()+" IS NOT NULL";
		
		SQLiteDatabase db = Manager.dbHelper.getReadableDatabase();
		Cursor c = db.query(FFileDB.F_TABLE.toString(), new String[] {FFileDB._ID.toString()}, where, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	/**
	 * Reads, then deletes, every row whose parent or own id is in dir, so the directories
	 * themselves go too. Protected rows are included. Returns the rows read, or null when none
	 * matched or the delete removed nothing.
	 */
	public ArrayList<FFile> deleteAllItems(Set<Integer> dir) {
		String parentDirs = dir.toString();
		parentDirs = parentDirs.replace("[", "(").replace("]", ")");
		String where = FFileDB.PARENT_ID.toString()+" IN "+parentDirs + " OR " + FFileDB._ID + " IN "+parentDirs;
		
		SQLiteDatabase db = Manager.dbHelper.getReadableDatabase();
		
		Cursor c =db.query(FFileDB.F_TABLE.toString(), null, where, null, null, null, null);
		
		ArrayList<FFile> f =null;
		boolean result = true;
		
		if (c.getCount() ==0) {
			f = null;
		}else{
			f= getFilesInList(c,true);
		}
		
		where = FFileDB.PARENT_ID.toString()+" IN "+parentDirs + " OR " + FFileDB._ID + " IN "+parentDirs;
		
		if (db.delete(FFileDB.F_TABLE.toString(), where, null) <=0) {
			result = false;
		}
		
		if (!result) {
			f=null;
		}
		return f;
	}

	/**
	 * Directories report 0; for files the size is read from disk at getFullPath, and File.length
	 * gives 0 when the file is absent.
	 */
	public long length() {
		long len;
		if (isDirectory())
			len = 0;
		else {
			File file = new File(getFullPath());
			len = file.length();
		}
		return len;
	}

	/**
	 * Walks the cursor from its first row, building one entry per row and dropping protected
	 * entries unless includePrivateFiles is set.
	 */
	private ArrayList<FFile> getFilesInList(Cursor c, boolean includePrivateFiles) {
		ArrayList<FFile> files = new ArrayList<FFile>(c.getCount());
		c.moveToFirst();
		while (!c.isAfterLast()) {
			FFile f = new FFile(c);
			if (f.isProtected() && !includePrivateFiles) {
			} else 
				files.add(f);
			c.moveToNext();
		}
		return files;
	}
	
	/**
	 * Needs a valid name and an unlocked entry. Succeeds only when exactly one row's NAME changes;
	 * only the stored row is written.
	 */
	public boolean renameTo(String newName) {
		boolean result = true;
		if (isValidName(newName) && !isLocked()) {
			SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
			String where = FFileDB._ID.toString() + "=" + this.uid;
			ContentValues v = new ContentValues();
			v.put(FFileDB.NAME.toString(), newName);
			if (db.update(FFileDB.F_TABLE.toString(), v, where, null) == 1){
				result = true;
			} else 
				result = false;
		} else
			result = false;
		return result;
	}

	/**
	 * Example: "ab" is valid; "a" is too short; " ab" starts with a space; "a-b" fails the regex.
	 * filename must not be null.
	 */
	public static boolean isValidName(String filename) {
		boolean valid = filename.matches(FILE_NAME_REGEX);
		if (!filename.toLowerCase().startsWith(" ")
				&& !filename.toLowerCase().endsWith(" ")) {
			if (filename.length() < 2)
				valid = false;
		} else
			valid = false;
		return valid;
	}

	/**
	 * Returns null when this entry is not a directory or already has a child of that name.
	 * Otherwise it inserts a directory under this entry with the same type.
	 */
	public FFile mkdir(String name) {
		return (!isDirectory() || contains(name)) ? null : new FFile(this.uid,
				name, null, true, null, null, type).create();
	}

	/**
	 * The name is passed as a bound argument and the parent id is formatted in; non-directories
	 * always give false. Files and directories both count as a match.
	 */
	public boolean contains(String name) {
		boolean found = false;
		if (isDirectory()) {
			SQLiteDatabase db = Manager.dbHelper.getReadableDatabase();
			String where = String.format("%s = ? AND %s = %d",
					FFileDB.NAME, FFileDB.PARENT_ID, this.uid);
			Cursor c = db.query(FFileDB.F_TABLE.toString(), null, where, new String[] { String.valueOf(name) },
					null, null, null);
			found = (c.getCount() != 0);
			c.close();
		}
		return found;
	}

	/**
	 * Only moves into a directory, and only when this entry is unlocked. Moving into a protected
	 * directory first makes this entry protected, which adjusts the counters; leaving one does not
	 * clear the flag. Succeeds when exactly one row is updated.
	 */
	public boolean move(FFile destination) {
		boolean moved = false;
		if (destination.isDirectory() && !isLocked()) {
			if (destination.isProtected() && !isProtected()) {
				setProtected(true);
			}
			
			SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
			String where = FFileDB._ID.toString() + "=" + this.uid;

			ContentValues v = new ContentValues();
			v.put(FFileDB.PARENT_ID.toString(), destination.uid);

			moved = (db.update(FFileDB.F_TABLE.toString(), v, where, null) == 1);
		}
		return moved;
	}

	/**
	 * A locked entry gives false. For a directory, the whole subtree's rows are removed in one
	 * statement, then each removed file's disk copy and thumbnail is deleted, and the result is
	 * true only if all of those succeed. For a file, the row goes first, then the disk file; &&
	 * skips the thumbnail if the disk delete fails.
	 */
	public boolean delete() {
		boolean result = false;
		if (!isLocked()) {
			// The parent is looked up by id, so it must be fetched before the rows are deleted.
			FFile currentAfterDelete = this.getParent();
			if (isDirectory()) {
				Manager.instance.cd(this);
				ArrayList<FFile> files = deleteAllItems(getDirectories(uid));
				boolean deletedAll = true;
				if (files != null) {
					for (FFile f : files) {
						if (!f.isDirectory()) {
							if (f.deleteFromDisk() && f.deleteThumb())
								continue;
							else
								deletedAll = false;
						}
					}
				}
				// Moves the current directory back out to the parent captured before the delete.
				Manager.instance.cd(currentAfterDelete);
				result = deletedAll;
			} else {
				if (deleteFromDb())
					result = (deleteFromDisk() && deleteThumb());
				else
					result = false;
			}
		}
		return result;
	}

	/**
	 * True when at least one row with this uid was removed.
	 */
	private boolean deleteFromDb() {
		SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
		String whereClause = String.format("%s = %d", FFileDB._ID.toString(),
				this.uid);
		int count = db.delete(FFileDB.F_TABLE.toString(), whereClause, null);
		return (count > 0);
	}

	/**
	 * Directories report success without touching disk. For files, the counters for this type are
	 * lowered before the disk delete: only the private slot for a protected file, both slots for a
	 * public one.
	 */
	private boolean deleteFromDisk() {
		boolean deleted;
		if (isDirectory())
			deleted = true;
		else {
			if (isProtected()) {
				privateModeCounts[type.value()] -= 1;
			} else if (!isProtected()) {
				publicModeCounts[type.value()] -= 1;
				privateModeCounts[type.value()] -= 1;
			}
			File file = new File(getFullPath());
			deleted = file.delete();
		}
		return deleted;
	}
	
	/**
	 * True when there is no thumbnail file, or when it was deleted.
	 */
	private boolean deleteThumb() {
		File file = new File(getThumbPath());
		return !file.exists() || file.delete();
	}

	/**
	 * Writes the thumbnail as JPEG at quality 60; any exception is printed and reported as false.
	 */
	private boolean saveThumb() {
		boolean saved;
		try {
			File thumbFile = new File(getThumbPath());
			FileOutputStream out = new FileOutputStream(thumbFile.getPath());
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, out);
			out.close();
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
			saved = false;
		}
		return saved;
	}

	/**
	 * Example: path "/x" and uid 12 give "/x/12t".
	 */
	public String getThumbPath() {
		return path + File.separator + uid + THUMB_SUFFIX;
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isLocked() {
		return lockedFile;
	}

	public boolean isProtected() {
		return protectedFile;
	}

	/**
	 * Number of getParent steps up to the root, so the root has depth 0; each step runs a database
	 * lookup.
	 */
	public int depth() {
		FFile iteratorFile = this;
		int depth = 0;
		while (!iteratorFile.isRoot()) {
			++depth;
			iteratorFile = iteratorFile.getParent();
		}
		return depth;
	}

	/**
	 * The parent's other children, without moving the Manager's current directory. Returns null
	 * for the root, or when the parent has at most one child.
	 */
	public ArrayList<FFile> getSiblings(boolean isPrivate) {
		ArrayList<FFile> folders = null;
		if (!isRoot()) {
			folders = getParent().ls(isPrivate, false);
			if (folders.size() <= 1) {
				folders = null;
			} else {
				for (int i = 0; i < folders.size(); i++) {
					if (folders.get(i).uid == uid)
						folders.remove(i);
				}
			}
		}
		return folders;
	}

	/**
	 * Example: path "/x" and uid 12 give "/x/12".
	 */
	public String getFullPath() {
		return path + File.separator + uid; // stored on disk under its id
	}

	public String getPath() {
		return path;
	}

	public int getId() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public FFileType getType() {
		return type;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	/**
	 * A parent of 0 maps to the static root; any other id is loaded from the database, which gives
	 * null if no row has that id.
	 */
	public FFile getParent() {
		return (this.parent == 0) ? root : Manager.instance
				.findFileById(parent);
	}

	public Integer getWeight() {
		return weight;
	}
	
	/**
	 * Returns false when locked; otherwise delegates, and the delegate already updates the field
	 * on success.
	 */
	public boolean setWeight(Integer weight) {
		boolean result;
		if (isLocked()) {
			result = false;
		} else {
			SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
			result = setWeight(weight, db);
			if (result)
				this.weight = weight;
		}
		return result;
	}
	
	/**
	 * Writes through the supplied handle instead of opening one; the field changes only if exactly
	 * one row was updated.
	 */
	public boolean setWeight(Integer weight, SQLiteDatabase db) {
		boolean result = false;
		if (!isLocked()) {
			String where = FFileDB._ID.toString() + "=" + this.uid;
			ContentValues v = new ContentValues();
			v.put(FFileDB.WEIGHT.toString(), weight);
			if (db.update(FFileDB.F_TABLE.toString(), v, where, null) == 1)
				result = true;
			if (result)
				this.weight = weight;
		}
		return result;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Stored in the LENGTH column; same lock and one-row rule as setWeight.
	 */
	public boolean setDuration(Integer length) {
		boolean result = false;
		if (!isLocked()) {
			SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
			String where = FFileDB._ID.toString() + "=" + this.uid;
			ContentValues v = new ContentValues();
			v.put(FFileDB.LENGTH.toString(), length);
			if (db.update(FFileDB.F_TABLE.toString(), v, where, null) == 1)
				result = true;
			if (result)
				this.duration = length;
		}
		return result;
	}

	/**
	 * Empty strings are reported as null; title and album follow the same rule.
	 */
	public String getArtist() {
		return (artist != null && artist.equals("")) ? null : artist;
	}

	/**
	 * Same pattern as the other setters: unlocked only, and the field changes after exactly one
	 * row update. setAlbum and setTitle work the same way.
	 */
	public boolean setArtist(String artist) {
		boolean result = false;
		if (!isLocked()) {
			SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
			String where = FFileDB._ID.toString() + "=" + this.uid;
			ContentValues v = new ContentValues();
			v.put(FFileDB.ARTIST.toString(), artist);
			if (db.update(FFileDB.F_TABLE.toString(), v, where, null) == 1)
				result = true;
			if (result)
				this.artist = artist;
		}
		return result;
	}

	public String getAlbum() {
		return (album != null && album.equals("")) ? null : album;
	}

	public boolean setAlbum(String album) {
		boolean result = false;
		if (!isLocked()) {
			SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
			String where = FFileDB._ID.toString() + "=" + this.uid;
			ContentValues v = new ContentValues();
			v.put(FFileDB.ALBUM.toString(), album);
			if (db.update(FFileDB.F_TABLE.toString(), v, where, null) == 1)
				result = true;
			if (result)
				this.album = album;
		}
		return result;
	}

	public boolean setTitle(String title) {
		boolean result = false;
		if (!isLocked()) {
			SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
			String where = FFileDB._ID.toString() + "=" + this.uid;
			ContentValues v = new ContentValues();
			v.put(FFileDB.TITLE.toString(), title);
			if (db.update(FFileDB.F_TABLE.toString(), v, where, null) == 1)
				result = true;
			if (result)
				this.title = title;
		}
		return result;
	}

	public String getTitle() {
		return (title != null && title.equals("")) ? null : title;
	}

/**
* A locked file cannot move, cannot delete
*/
	public boolean setLocked(boolean locked) {
		// Not gated by the lock flag, so a locked entry can still be unlocked.
		SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
		boolean result = setLocked(locked, db);
		if (result)
			this.lockedFile = locked;
		return result;
	}

	/**
	 * Stores 1 or 0 and updates the field only when exactly one row changed.
	 */
	public boolean setLocked(boolean locked, SQLiteDatabase db) {
		boolean updated;
		String where = FFileDB._ID.toString() + "=" + uid;
		ContentValues v = new ContentValues();
		v.put(FFileDB.LOCKED.toString(), locked ? 1 : 0);
		if (db.update(FFileDB.F_TABLE.toString(), v, where, null) == 1)
			updated = true;
		else
			updated = false;
		if (updated)
			lockedFile = locked;
		return updated;
	}

/**
* Protected file visible only when "Protected mode" is on. It can move.
* Protected file will be not included in public mode counts of files.
*/	
	public boolean setProtected(boolean protectedFile) {
		// Returns false when locked. The public counter is adjusted before the row is written,
		// while the private counter never changes because it counts protected files too. A file
		// moves it by 1. A directory moves it by the count of public files in its whole subtree;
		// for example, protecting a directory holding 3 public files lowers it by 3. Only this
		// row's flag changes, not the children's.
		boolean updated = false;
		if (!isLocked()) {
			if (!isDirectory()) {
				if (!isProtected() && protectedFile) // if file is public mode file && new value is private mode
					publicModeCounts[type.value()] -= 1;
				else if (isProtected() && !protectedFile) // if file is private mode file && new value is public mode
					publicModeCounts[type.value()] += 1;
			} else {
				int count = getCount(getDirectories(this.uid), false);
				if (!isProtected() && protectedFile) // if file is public mode file && new value is private mode
					publicModeCounts[type.value()] -= count;
				else if (isProtected() && !protectedFile) // if file is private mode file && new value is public mode
					publicModeCounts[type.value()] += count;
			}
			
			SQLiteDatabase db = Manager.dbHelper.getWritableDatabase();
			String where = FFileDB._ID.toString() + "=" + uid;
			ContentValues v = new ContentValues();
			v.put(FFileDB.PROTECTED.toString(), protectedFile ? 1 : 0);
			if (db.update(FFileDB.F_TABLE.toString(), v, where, null) == 1)
				updated = true;
			else
				updated = false;
			if (updated)
				this.protectedFile = protectedFile;
		}
		return updated;
	}

	@Override
	public String toString() {
		// Joins names from this entry up to the root, leaving the root out, for example "Music >
		// Rock"; the root itself gives an empty string.
		FFile iteratorFile = this;
		String breadcrumb = "";
		while (!iteratorFile.isRoot()) {
			if (breadcrumb.equals("")) {
				breadcrumb = iteratorFile.name;
			} else {
				breadcrumb = iteratorFile.name + " > " + breadcrumb;
			}
			iteratorFile = iteratorFile.getParent();
		}
		return breadcrumb;
	}

	@Override
	public int hashCode() {
		// Uses uid only, matching equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + uid;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Two entries are equal when they are the same class and have the same uid; other fields
		// are ignored.
		boolean same = true;
		if (this == obj)
			same = true;
		else if (obj == null)
			same = false;
		else if (getClass() != obj.getClass())
			same = false;
		else {
			final FFile other = (FFile) obj;
			if (uid != other.uid)
				same = false;
		}
		return same;
	}

	public boolean isRoot() {
		return (uid == rootId);
	}

/**
* Manager, a singleton class, keeps track of filesystem as per the application
*/
	public static class Manager {

		/**
		 * The singleton and its helper are static, and FFile methods use dbHelper directly.
		 */
		private static Manager instance;
		private static DBHelper dbHelper;
		private FFile root, current;
		private Context context;

		/**
		 * Loading root by rootId is the first database read; on a fresh install this triggers
		 * DBHelper.onCreate, which inserts the root row. The current directory starts at root.
		 */
		private Manager(Context context, IFFile onCreate) {
			dbHelper = new DBHelper(context, FFileDB.F_TABLE + ".db", onCreate);
			root = new FFile(rootId);
			this.context = context;
			this.current = root;
		}
		
		public Context getContext() {
			return context;
		}

		// Create a manager for a database stored in context @context.
		public static Manager getInstance(Context context, IFFile onCreate) {
			if (instance == null)
				instance  = new Manager(context, onCreate);
			return instance;
		}
		
		// Create a manager for a database stored in context @context.
		public static Manager getInstance(Context context) {
			return getInstance(context, null);
		}


		// Get the application wide manager instance.
		public static Manager getInstance() {
			return instance;
		}
		
		public FFile current() {
			return current;
		}

		public FFile getRoot() {
			return root;
		}
		
		/**
		 * Only directories can become current; anything else gives false and leaves current
		 * unchanged.
		 */
		public boolean cd(FFile f) {
			boolean changed;
			if (!f.isDirectory()) {
				changed = false;
			} else {
				this.current = f;
				changed = true;
			}
			return changed;
		}

		/**
		 * Returns null for a null id or when no row matches.
		 */
		public FFile findFileById(Integer fileId) {
			FFile file = null;
			if (fileId != null) {
				Cursor c = null;
				try {
					SQLiteDatabase db = dbHelper.getReadableDatabase();
					String where = FFileDB._ID.toString() + "=" + fileId;
					c = db.query(FFileDB.F_TABLE.toString(), null, where, null, null, null, null);
					if (c.getCount() > 0) {
						c.moveToFirst();
						file = new FFile(c);
					}
				} finally {
					c.close();
				}
			}
			return file;
		}

		/**
		 * Every row, protected ones included, in database order; returns null for an empty table.
		 */
		public ArrayList<FFile> getAll() {
			ArrayList<FFile> files = null;
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor c = db.query(FFileDB.F_TABLE.toString(), null, null, null, null, null, null);
			if (c.getCount() > 0) {
				files = new ArrayList<FFile>(c.getCount());
				c.moveToFirst();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					files.add(new FFile(c));
					c.moveToNext();
				}
			}
			c.close();
			return files;
		}

	}

	/**
	 * Opens the database file named after F_TABLE plus ".db", and passes the optional callback to
	 * onCreate.
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		private final static int DB_VERSION = 2;
		private IFFile iFile;

		DBHelper(Context context, String dbname, IFFile iFile) {
			super(context, FFileDB.F_TABLE + ".db", null, DB_VERSION);
			this.iFile = iFile;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			File sdRoot = Environment.getExternalStorageDirectory();
			if (sdRoot != null) {
				File dmDir = new File(sdRoot.getAbsolutePath() + File.separator
						+ "downloadmanager");
				if (dmDir.exists()) {
					String[] files = dmDir.list();
					for (int i = 0; i < files.length; i++) {
						File file = new File(dmDir, files[i]);
						file.delete();
					}
				}
			}
			String[] query = FFileDB.getCreateDatabaseSql();
			for (String s : query) {
				Log.d(TAG, s);
				// Empty statements and those starting with "--" are skipped, so the schema array
				// can hold SQL comments.
				if (!(s.equals("") || s == null || s.startsWith("--") || s
						.startsWith("\n--")))
					db.execSQL(s);
			}

			// The root has a null path, so its DIRECTORY column is null and it reads back as a
			// directory. It also gets a null parent, because the static root is still unset.
			root = new FFile(null, "root", null, false, null, null, null)
					.create(db);
			
			if (iFile!=null)
				iFile.onCreate(db);

			// root
			String where = FFileDB._ID.toString() + "=" + root.uid;
			ContentValues v = new ContentValues();
			v.put(FFileDB.LOCKED.toString(), true);
			db.update(FFileDB.F_TABLE.toString(), v, where, null);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			switch (oldVersion) {
			case 1:
				db.execSQL("UPDATE " + FFileDB.F_TABLE.toString() + " SET " + FFileDB.PROTECTED.toString() + "=0;");
			}
		}

	}

	/**
	 * The constant names go straight into the ORDER BY clause built in ls.
	 */
	public enum Sort {
		ASC, DESC
	}

}
