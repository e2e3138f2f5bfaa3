// Stand-in for the persistence framework (com.adventnet.persistence): creates the schema, and loads
// the seed data on the start that creates the database (the cold start).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class PersistenceInitializer
{
	private static boolean coldStart;

	/** True when this start created the database. */
	public static boolean isColdStart()
	{
		try
		{
			RelationalAPI.getInstance().getConnection();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		return coldStart;
	}

	/** Runs schema.sql, and seed.sql when the database has no table yet. */
	public static void initialize(Connection connection) throws Exception
	{
		try (Statement statement = connection.createStatement())
		{
			try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"))
			{
				rs.next();
				coldStart = rs.getInt(1) == 0;
			}
			statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
			if (coldStart)
			{
				statement.execute("RUNSCRIPT FROM 'classpath:/seed.sql'");
			}
		}
	}
}
