/*
 * Checks what starting the MSP desk service does to a new server home and database: the scheduled
 * tasks it adds, the folders and boot log it writes, the account-group criteria it stores, and how
 * a second start leaves earlier data alone. Each test points server.home and the database URL at
 * its own temporary folder, calls start once or twice, and inspects tables with plain SQL. Further
 * tests cover the SCP edition, pending account-group updates, and the administrator password on a
 * cloud instance whose metadata comes from a local stub server.
 */
package com.adventnet.mspdesk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.adventnet.servicedesk.TestSupport.execute;
import static com.adventnet.servicedesk.TestSupport.value;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.db.generator.MSPSQLGenerator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MSPDeskServiceTest
{
	/**
	 * A new folder for each test, deleted afterwards, so each test gets its own home and database
	 * files.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Before
	public void setUp()
	{
		System.setProperty("server.home", home.getRoot().getPath());
		// A file-based H2 database, so data written by the first start is still there for a second
		// start in the same test.
		System.setProperty("sdp.db.url", "jdbc:h2:file:" + home.getRoot().getPath() + "/data/db");
	}

	@After
	public void tearDown()
	{
		// Clears every property a test may set, so values such as the edition do not carry into
		// later tests.
		for (String name : new String[] {"server.home", "sdp.db.url", "edition", "aws.instance", "aws.metadata.url"})
		{
			System.clearProperty(name);
		}
	}

	private static long tasks(String name) throws Exception
	{
		// The join on Task_Input means a task row without an input row is not counted.
		return (Long) value("SELECT COUNT(*) FROM TaskEngine_Task t JOIN Task_Input i ON t.TASK_ID = i.TASK_ID WHERE t.TASK_NAME = '" + name + "'");
	}

	private static void start() throws Exception
	{
		MSPDeskService service = new MSPDeskService();
		// Each call builds a new service, then creates and starts it; calling it twice in one test
		// acts as a restart.
		service.create(new DataObject());
		service.start();
	}

	@Test
	public void twoStartsAddTasksOnceAndWriteColdStartCriteriaOnce() throws Exception
	{
		start();
		assertTrue(MSPSQLGenerator.isInterceptSQLForAccountInactiveCriteria());
		for (String task : new String[] {"AccountContractNotificationTemplate", "MSPIntegrationTaskTemplate", "InactiveRequestsArchiveTemplate", "UpdateUserSiteTemplate", "BillInvoiceToV3Template"})
		{
			assertEquals(task, 1L, tasks(task));
		}
		// The MSP edition does not schedule the task that the SCP test below expects.
		assertEquals(0L, tasks("DisassociateOrgUserTemplate"));
		assertTrue(new File(home.getRoot(), "billreports").isDirectory());
		assertTrue(new File(home.getRoot(), "scannedxmls").isDirectory());
		File bootLog = new File(home.getRoot(), "logs/boot.log");
		long firstLength = bootLog.length();
		assertTrue(new String(Files.readAllBytes(bootLog.toPath())).contains("edition=MSP"));
		assertEquals("[{\"condition\":\"is\",\"field\":\"account\",\"logical_operator\":\"and\",\"values\":[\"1\"]}]", value("SELECT CRITERIA FROM UserGroups WHERE ID = 1"));

		// A restart: the same database under another URL is initialised again, and is not new.
		execute("UPDATE UserGroups SET CRITERIA = 'kept' WHERE ID = 1");
		// IFEXISTS=TRUE makes H2 refuse to create a new database, so the second start has to reuse
		// the file from the first.
		System.setProperty("sdp.db.url", System.getProperty("sdp.db.url") + ";IFEXISTS=TRUE");
		start();
		// The value 'kept' surviving shows the criteria is not rewritten on a database that
		// already exists; five tasks in all show that none was added twice; a longer log shows the
		// boot log is appended to.
		assertEquals("kept", value("SELECT CRITERIA FROM UserGroups WHERE ID = 1"));
		assertEquals(5L, value("SELECT COUNT(*) FROM TaskEngine_Task"));
		assertTrue(bootLog.length() > firstLength);
	}

	@Test
	public void aTaskWithoutInputCountsAsMissing() throws Exception
	{
		// A task row with no Task_Input row: start adds a complete task and leaves this row in
		// place, so two rows share the name but only one is counted.
		execute("INSERT INTO TaskEngine_Task (TASK_NAME) VALUES ('MSPIntegrationTaskTemplate')");
		start();
		assertEquals(1L, tasks("MSPIntegrationTaskTemplate"));
		assertEquals(2L, value("SELECT COUNT(*) FROM TaskEngine_Task WHERE TASK_NAME = 'MSPIntegrationTaskTemplate'"));
	}

	@Test
	public void theSCPEditionSchedulesItsOwnTaskAndSwitchesAccountTFAOff() throws Exception
	{
		// With edition SCP the disassociate task is scheduled instead of the archive task, and the
		// enabled account TFA config is switched off.
		System.setProperty("edition", "SCP");
		execute("INSERT INTO AccountBasedTFAConfig (NAME, ISENABLED) VALUES ('tfa', TRUE)");
		start();
		assertEquals(1L, tasks("DisassociateOrgUserTemplate"));
		assertEquals(0L, tasks("InactiveRequestsArchiveTemplate"));
		assertEquals(Boolean.FALSE, value("SELECT ISENABLED FROM AccountBasedTFAConfig"));
	}

	@Test
	public void pendingAccountGroupUpdatesJoinTheirGroupsAndInactiveAccountsAreLeftOut() throws Exception
	{
		// Group 5 has pending updates for accounts 10 and 20 and a completed one for 30; account
		// 10 is already mapped and is inactive.
		execute("INSERT INTO AGUpdateDetails (AGID, ACCOUNTID, ISCOMPLETED) VALUES (5, 10, FALSE), (5, 20, FALSE), (5, 30, TRUE);"
				+ "INSERT INTO AccountGroupMapping VALUES (5, 10);"
				+ "INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, ISACTIVE) VALUES (10, 'Acme', FALSE)");
		start();
		// The updates finish after start returns, so the test polls every 100 ms for at most 50
		// rounds, about 5 seconds, until nothing is pending.
		for (int i = 0; i < 50 && (Long) value("SELECT COUNT(*) FROM AGUpdateDetails WHERE ISCOMPLETED = FALSE") > 0; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(0L, value("SELECT COUNT(*) FROM AGUpdateDetails WHERE ISCOMPLETED = FALSE"));
		// Account 20 is now mapped, 10 is not mapped twice, and 30 is not added because its update
		// was already completed.
		assertEquals("10,20", value("SELECT LISTAGG(ACCOUNTID, ',') WITHIN GROUP (ORDER BY ACCOUNTID) FROM AccountGroupMapping WHERE AGID = 5"));

		// The inactive account is hidden while the intercept flag that start turned on is set, and
		// shows up once the flag is off.
		assertFalse(AccountUtil.getInstance().getAllAccounts().containsKey(10L));
		MSPSQLGenerator.setInterceptSQLForAccountInactiveCriteria(false);
		assertTrue(AccountUtil.getInstance().getAllAccounts().containsKey(10L));
	}

	@Test
	public void onACloudInstanceTheAdministratorPasswordBecomesTheInstanceIdOnce() throws Exception
	{
		// An array, so the handler lambda can read a value the test changes later.
		String[] instanceId = {"i-0123456789"};
		// Port 0 lets the system pick a free port, which is read back below to build the metadata
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/latest/meta-data/instance-id", exchange -> {
			byte[] body = instanceId[0].getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			System.setProperty("aws.instance", "true");
			System.setProperty("aws.metadata.url", "http://localhost:" + server.getAddress().getPort() + "/latest/meta-data/instance-id");
			start();
			assertEquals("i-0123456789", value("SELECT PASSWORD FROM AaaLogin WHERE NAME = 'administrator'"));
			assertEquals("true", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'AmazonDefaultPassword' AND PARAMETER = 'isChanged'"));
			// A different instance id on the next start leaves the password unchanged, so the
			// password is set only once.
			instanceId[0] = "i-other";
			start();
			assertEquals("i-0123456789", value("SELECT PASSWORD FROM AaaLogin WHERE NAME = 'administrator'"));
		}
		finally
		{
			// Stopped in finally, so a failed assertion does not leave the server running.
			server.stop(0);
		}
	}
}
