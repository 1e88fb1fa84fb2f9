package net.teldevio.documentsmanager.filemanager;

import android.database.sqlite.SQLiteDatabase;

/**
 * Called once when the file manager's database is created, to fill in the default tree.
 */
public interface IFFile {
	void onCreate(SQLiteDatabase db);
}
