/*
 * Names the history and bookmark tables and their columns; toString gives each SQL identifier,
 * which is the constant name except ID, which maps to "_id". Two builders assemble the CREATE
 * TABLE statements from these names.
 */
package net.teldevio.documentsmanager.browser;

public enum BrowserDB
{
	H_TABLE, B_TABLE, ID
	{
		@Override
		public String toString ()
		{
			return "_id";
		}
	},
	URL, TITLE, VISITED, FAVICON, PRIVATE, VISITS;

	public static String getHistoryCreateDatabaseSql ()
	{
		return "CREATE TABLE \"" + H_TABLE.toString() + "\" (\"" + ID.toString() + "\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \""
				+ URL.toString() + "\" VARCHAR NOT NULL , \"" + TITLE + "\" VARCHAR NOT NULL, \"" + VISITED.toString()
				+ "\" NUMERIC NOT NULL , \"" + FAVICON + "\" BLOB, \"" + VISITS.toString() + "\" INTEGER  NOT NULL,\"" + PRIVATE.toString() + "\" INTEGER PRIVATE NOT NULL )";
	}

	/**
	 * URL is UNIQUE here, so inserting a second bookmark for the same URL fails.
	 */
	public static String getBookmarksCreateDatabaseSql ()
	{
		return "CREATE TABLE \"" + B_TABLE.toString() + "\" (\"" + ID.toString() + "\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \""
				+ URL.toString() + "\" VARCHAR NOT NULL UNIQUE, \"" + TITLE.toString() + "\" VARCHAR NOT NULL , \"" + FAVICON.toString()
				+ "\" BLOB, \"" + PRIVATE.toString() + "\" INTEGER  NOT NULL )";
	}

}
