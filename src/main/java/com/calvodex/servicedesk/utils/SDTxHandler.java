package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs work of the data layer in one database transaction.
 */
public class SDTxHandler
{
	private static final Logger LOGGER = Logger.getLogger(SDTxHandler.class.getName());

	/** The work to run in a transaction. */
	public interface Transaction
	{
		void execute() throws Exception;
	}

	/** Commits the transaction's writes; when it throws, rolls them back, logs the exception and returns. */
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
			LOGGER.log(Level.SEVERE, "Transaction rolled back", e);
		}
		finally
		{
			connection.setAutoCommit(true);
		}
	}
}
