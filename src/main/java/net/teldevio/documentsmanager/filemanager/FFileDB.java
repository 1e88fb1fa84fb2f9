package net.teldevio.documentsmanager.filemanager;

/**
 * Table and column names of the file manager's database; toString() gives the SQL name.
 * A row whose DIRECTORY is NULL is a folder, otherwise DIRECTORY is the folder on disk holding the file.
 */
public enum FFileDB {
	F_TABLE("ffiles"),
	_ID("_id"),
	PARENT_ID("parent_id"),
	NAME("name"),
	DIRECTORY("directory"),
	TYPE("type"),
	MIME("mime"),
	WEIGHT("weight"),
	LENGTH("length"),
	ARTIST("artist"),
	ALBUM("album"),
	TITLE("title"),
	LOCKED("locked"),
	PROTECTED("protected");

	private final String sqlName;

	private FFileDB(String sqlName) {
		this.sqlName = sqlName;
	}

	@Override
	public String toString() {
		return sqlName;
	}

	public static String[] getCreateDatabaseSql() {
		return new String[] {
				"-- the file tree: root, type roots, collections and files",
				"CREATE TABLE " + F_TABLE + " ("
						+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ PARENT_ID + " INTEGER, "
						+ NAME + " TEXT, "
						+ DIRECTORY + " TEXT, "
						+ TYPE + " INTEGER, "
						+ MIME + " TEXT, "
						+ WEIGHT + " INTEGER, "
						+ LENGTH + " INTEGER, "
						+ ARTIST + " TEXT, "
						+ ALBUM + " TEXT, "
						+ TITLE + " TEXT, "
						+ LOCKED + " INTEGER DEFAULT 0, "
						+ PROTECTED + " INTEGER DEFAULT 0)",
				"CREATE INDEX " + F_TABLE + "_" + PARENT_ID + " ON " + F_TABLE + " (" + PARENT_ID + ")"
		};
	}
}
