package com.syromex.advertising.apps.android.baseutils.db;

/**
 * A table of a library database: the statements that create it and drop it.
 */
public interface IDBContract {

	/**
	 * @return
	 * 		sql statement which creates the table
	 */
	public String getCreateTableSql();

	/**
	 * @return
	 * 		sql statement which removes the table and its entries
	 */
	public String getDeleteTableEntriesSql();
}
