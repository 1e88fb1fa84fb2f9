package net.teldevio.documentsmanager.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the downloads queue in SQLite so that it survives a restart of the
 * DownloadService.
 */
public class DownloadingFileProvider {

	private static final String DB_NAME = "downloads.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "downloads";
	private static final String ID = "_id";
	private static final String NAME = "name";
	private static final String FILE_NAME = "file_name";
	private static final String PARENT_PATH = "parent_path";
	private static final String URL = "url";
	private static final String TYPE = "type";
	private static final String STATUS = "status";
	private static final String PROGRESS = "progress";
	private static final String LENGTH = "length";

	private DBHelper dbHelper;

	public DownloadingFileProvider(Context context) {
		dbHelper = new DBHelper(context);
	}

	/** All the files of the queue, the newest first. */
	public List<DownloadingFile> getAllDownloadingFiles() {
		List<DownloadingFile> files = new ArrayList<DownloadingFile>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(TABLE, null, null, null, null, null, ID + " DESC");
		while (c.moveToNext()) {
			DownloadingFile df = new DownloadingFile();
			df.setId(c.getInt(c.getColumnIndex(ID)));
			df.setName(c.getString(c.getColumnIndex(NAME)));
			df.setFileName(c.getString(c.getColumnIndex(FILE_NAME)));
			df.setParentPath(c.getString(c.getColumnIndex(PARENT_PATH)));
			df.setUrl(c.getString(c.getColumnIndex(URL)));
			df.setType(c.getString(c.getColumnIndex(TYPE)));
			df.setStatus(c.getInt(c.getColumnIndex(STATUS)));
			df.setProgress(c.getInt(c.getColumnIndex(PROGRESS)));
			df.setLength(c.getInt(c.getColumnIndex(LENGTH)));
			files.add(df);
		}
		c.close();
		return files;
	}

	/** Stores a new file of the queue; returns its id. */
	public long putDownloadingFile(DownloadingFile df) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.insert(TABLE, null, toValues(df));
	}

	public void update(DownloadingFile df) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update(TABLE, toValues(df), ID + "=?",
				new String[] { String.valueOf(df.getId()) });
	}

	/** Removes the finished, failed and cancelled files. */
	public void clear() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE, STATUS + " IN (2,4,6)", null);
	}

	public void deleteDownloadingFileById(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE, ID + "=?", new String[] { String.valueOf(id) });
	}

	private ContentValues toValues(DownloadingFile df) {
		ContentValues v = new ContentValues();
		v.put(NAME, df.getName());
		v.put(FILE_NAME, df.getFileName());
		v.put(PARENT_PATH, df.getParentPath());
		v.put(URL, df.getUrl());
		v.put(TYPE, df.getType());
		v.put(STATUS, df.getStatus());
		v.put(PROGRESS, df.getProgress());
		v.put(LENGTH, df.getLength());
		return v;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + NAME
					+ " VARCHAR, " + FILE_NAME + " VARCHAR, " + PARENT_PATH
					+ " VARCHAR, " + URL + " VARCHAR, " + TYPE + " VARCHAR, "
					+ STATUS + " INTEGER NOT NULL, " + PROGRESS
					+ " INTEGER NOT NULL, " + LENGTH + " INTEGER NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
