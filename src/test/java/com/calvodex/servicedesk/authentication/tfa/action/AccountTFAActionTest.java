/*
 * Drives AccountTFAAction through fake HTTP requests and reads the JSON written to the response.
 * It then checks the tables the action writes: configurations, their account mappings, history
 * rows, exclusions and the LoginTFA flag in GlobalConfig. Each test starts from a new database
 * holding accounts 10, 11 and 12. The action's behaviour depends on system properties
 * (mail.server, demo.build, edition), which tearDown clears so that they do not leak into later
 * tests.
 */
package com.calvodex.servicedesk.authentication.tfa.action;

import static com.adventnet.servicedesk.TestSupport.execute;
import static com.adventnet.servicedesk.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.TestSupport;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AccountTFAActionTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.newDatabase();
		execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (10, 'Acme'), (11, 'Beta'), (12, 'Gamma')");
		execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (10, 'Acme'), (11, 'Beta'), (12, 'Gamma')");
	}

	@After
	public void tearDown()
	{
		for (String name : new String[] {"server.home", "sdp.db.url", "edition", "demo.build", "mail.server"})
		{
			System.clearProperty(name);
		}
	}

	/**
	 * Parameters alternate name, value. An odd count throws ArrayIndexOutOfBoundsException on the
	 * last name. A repeated name keeps its last value, because the map simply overwrites.
	 */
	private static JSONObject call(String httpMethod, String... parameters) throws Exception
	{
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < parameters.length; i += 2)
		{
			map.put(parameters[i], parameters[i + 1]);
		}
		StringWriter body = new StringWriter();
		// Mapping and form are passed as null. The whole response body must be one JSON object, or
		// parsing it fails the test.
		new AccountTFAAction().execute(null, null, TestSupport.request(httpMethod, map), TestSupport.response(body, new HashMap<>()));
		return new JSONObject(body.toString());
	}

	/**
	 * The fixed saveTFA fields come first, and the caller's pairs are appended after them. Because
	 * of this, a caller passing "isEnabled", "false" overrides the default "true".
	 */
	private static JSONObject save(String modes, String... parameters) throws Exception
	{
		String[] all = {"method", "saveTFA", "isDefault", "false", "isEnabled", "true", "modes", modes};
		String[] joined = Arrays.copyOf(all, all.length + parameters.length);
		System.arraycopy(parameters, 0, joined, all.length, parameters.length);
		return call("POST", joined);
	}

	private static final String LOGIN_TFA = "SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'TFA' AND PARAMETER = 'LoginTFA'";

	@Test
	public void saveCreatesAndEditsWithHistoryAndRefusesBadInput() throws Exception
	{
		// A new configuration with accounts [10,11] gets one mapping row per account and switches
		// LoginTFA to "true".
		long id = save("TFA_GOOGLE_AUTHENTICATOR", "name", "Acme rule", "accounts", "[10,11]").getLong("ID");
		assertEquals(2L, value("SELECT COUNT(*) FROM TFAConfigAccountMapping WHERE CONFIGID = " + id));
		assertEquals("true", value(LOGIN_TFA));
		// Saving with the returned id edits the configuration in place. The mapping set [10,11] is
		// replaced by [11], and a second history row is added whose OLDVALUE holds the old
		// accounts joined as "10,11".
		save("TFA_GOOGLE_AUTHENTICATOR", "id", String.valueOf(id), "name", "Acme rule", "accounts", "[11]");
		assertEquals(11L, value("SELECT ACCOUNTID FROM TFAConfigAccountMapping WHERE CONFIGID = " + id));
		assertEquals(2L, value("SELECT COUNT(*) FROM TFAConfigHistory WHERE CONFIGID = " + id));
		assertEquals("10,11", new JSONObject((String) value("SELECT OLDVALUE FROM TFAConfigHistory WHERE OLDVALUE IS NOT NULL")).get("ACCOUNTS"));

		// The name clash is detected across case: "ACME RULE" matches the stored "Acme rule".
		assertEquals("A two-factor authentication configuration with this name already exists.", save("x", "name", "ACME RULE").get("message"));
		assertEquals("failure", save("x", "id", "one", "name", "Other").get("status"));
		assertEquals("Mail server is not configured. Configure the outgoing mail server before enabling e-mail based two-factor authentication.", save("TFA_MAIL_AUTHENTICATOR", "name", "Mail").get("message"));
		// One row remains, so none of the three refused saves wrote a configuration.
		assertEquals(1L, value("SELECT COUNT(*) FROM AccountBasedTFAConfig"));
		System.setProperty("mail.server", "smtp.example.com");
		assertEquals("success", save("TFA_MAIL_AUTHENTICATOR", "name", "Mail").get("status"));
	}

	@Test
	public void excludeReplacesTheSetInOneTransaction() throws Exception
	{
		long a = save("m", "name", "A", "accounts", "[10]").getLong("ID");
		long b = save("m", "name", "B", "accounts", "[11,12]").getLong("ID");
		// After excluding [10,11], configuration A has no account left that is not excluded and
		// reads disabled. Configuration B is still mapped to 12 and stays enabled.
		assertEquals("success", call("POST", "method", "excludeAccounts", "accounts", "[10,11]").get("status"));
		assertEquals(Boolean.FALSE, value("SELECT ISENABLED FROM AccountBasedTFAConfig WHERE ID = " + a));
		assertEquals(Boolean.TRUE, value("SELECT ISENABLED FROM AccountBasedTFAConfig WHERE ID = " + b));
		// The exclusion history row has no CONFIGID, and its NEWVALUE holds the list as text.
		assertEquals("[10, 11]", value("SELECT NEWVALUE FROM TFAConfigHistory WHERE CONFIGID IS NULL"));
		assertEquals("[{\"name\":\"Acme\",\"id\":10},{\"name\":\"Beta\",\"id\":11}]", call("GET", "method", "excludeAccounts").get("accounts").toString());

		// A failure after the writes answers failure and leaves the exclusions, and what is read of them, as they were.
		execute("DROP TABLE TFAConfigHistory");
		// The failure answer carries only the status, with no message.
		assertEquals("{\"status\":\"failure\"}", call("POST", "method", "excludeAccounts", "accounts", "[12]").toString());
		assertEquals(2, call("GET", "method", "excludeAccounts").getJSONArray("accounts").length());
		assertEquals(b, value("SELECT CONFIGID FROM TFAConfigAccountMapping WHERE ACCOUNTID = 12"));
	}

	@Test
	public void statusAndDeleteSwitchLoginTFAOffWhenNoneIsEnabled() throws Exception
	{
		long id = save("m", "name", "A", "accounts", "[10]").getLong("ID");
		// Disabling the only configuration turns LoginTFA to "false", and enabling it again turns
		// LoginTFA back to "true".
		call("POST", "method", "setTFAStatus", "id", String.valueOf(id), "status", "false");
		assertEquals(Boolean.FALSE, value("SELECT ISENABLED FROM AccountBasedTFAConfig"));
		assertEquals("false", value(LOGIN_TFA));
		call("POST", "method", "setTFAStatus", "id", String.valueOf(id), "status", "true");
		assertEquals("true", value(LOGIN_TFA));

		// Delete answers with the deleted configuration's NAME. It removes the mappings, turns
		// LoginTFA off because no configuration is left, and records a last history row with a
		// null NEWVALUE.
		assertEquals("A", call("POST", "method", "delete", "id", String.valueOf(id)).get("NAME"));
		assertEquals(0L, value("SELECT COUNT(*) FROM TFAConfigAccountMapping"));
		assertEquals("false", value(LOGIN_TFA));
		assertNull(value("SELECT NEWVALUE FROM TFAConfigHistory ORDER BY ID DESC LIMIT 1"));
		assertEquals("Error while deleting the two-factor authentication configuration. Refer to the logs for details.", call("POST", "method", "delete", "id", "x").get("message"));
	}

	@Test
	public void validateAndTheReadsReportAccountsAndFlags() throws Exception
	{
		long id = save("m", "name", "A", "accounts", "[10]").getLong("ID");
		call("POST", "method", "excludeAccounts", "accounts", "[11]");
		// Given the configuration's own id, account 10 is not reported because it belongs to that
		// configuration. Account 12 is free, so only the excluded account 11 comes back.
		assertEquals("[{\"name\":\"Beta\",\"id\":11,\"message\":\"Beta is excluded from two-factor authentication.\"}]",
				call("POST", "method", "validateAccounts", "id", String.valueOf(id), "accounts", "[10,11,12]").get("result").toString());
		// Without an id, account 10 is reported as already held by configuration A.
		assertEquals("Acme is in the two-factor authentication configuration A.",
				call("POST", "method", "validateAccounts", "accounts", "[10]").getJSONArray("result").getJSONObject(0).get("message"));

		assertEquals(10, call("GET", "method", "getTFAConfigDetails", "tfaId", String.valueOf(id)).getJSONArray("accounts").getJSONObject(0).get("id"));
		assertEquals("{\"is_login_tfa_enabled\":true,\"is_admin_tfa_enabled\":false}", call("GET", "method", "getTFAStatus").toString());
		// The default accounts are those in no configuration and not excluded. Account 10 is in A
		// and 11 is excluded, which leaves the MSP organization 1 and account 12.
		assertEquals("[{\"name\":\"MSP Organization\",\"id\":1},{\"name\":\"Gamma\",\"id\":12}]", call("GET", "method", "getDefaultAccounts").get("accounts").toString());
	}

	@Test
	public void demoBuildRefusesWritesAndSCPRefusesAll() throws Exception
	{
		System.setProperty("demo.build", "true");
		// The demo build refuses the save, and no row is written, yet the read-only validation
		// still succeeds.
		assertEquals("This operation is not allowed in the online demo.", save("m", "name", "A").get("message"));
		assertEquals(0L, value("SELECT COUNT(*) FROM AccountBasedTFAConfig"));
		assertEquals("success", call("POST", "method", "validateAccounts", "accounts", "[10]").get("status"));
		// The SCP edition makes even a GET throw, instead of answering with a JSON failure.
		System.setProperty("edition", "SCP");
		try
		{
			call("GET", "method", "getTFAStatus");
			fail();
		}
		catch (Exception expected)
		{
			assertEquals("Account based TFA support unavailable in SCP!", expected.getMessage());
		}
	}
}
