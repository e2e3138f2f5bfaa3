// Stand-in for the persistence framework's query API (com.adventnet.ds.query): the rows of an
// executed query, read one at a time by column name.
package com.adventnet.ds.query;

import java.sql.SQLException;

public interface DataSet
{
	boolean next() throws SQLException;

	Object getValue(String columnName) throws SQLException;

	Long getAsLong(String columnName) throws SQLException;
}
