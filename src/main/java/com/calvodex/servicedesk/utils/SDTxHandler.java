package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;

/**
 * Runs work of the data layer in one database transaction.
 */
public class SDTxHandler
{
	/** The work to run in a transaction. */
	public interface Transaction
	{
		void execute() throws Exception;
	}

	/** Commits the transaction's writes, or rolls them back and rethrows when it throws. */
	public static void runInTransaction(Transaction transaction) throws Exception
	{
		Connection connection = RelationalAPI.getInstance().getConnection();
		connection.setAutoCommit(false);
		try
		{
			transaction.execute();
			RelationalAPI.getInstance().commit();
		}
		catch (Exception e)
		{
			RelationalAPI.getInstance().rollback();
			throw e;
		}
		finally
		{
			connection.setAutoCommit(true);
		}
	}
}
