/*
 * Checks which two-factor access rule id MSPMFADefaultProductImpl returns for a login, based on
 * the requester's account. Requester 5's account 10 maps to the first configuration. Requester 6's
 * account 12 has no mapping and gets the default, the second. Requester 7's account 11 is mapped
 * to no configuration and gets null. Once LoginTFA is false, user 5 also gets null.
 */
package com.calvodex.adsf.impl;

import static com.adventnet.servicedesk.TestSupport.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.servicedesk.TestSupport;

import org.junit.After;
import org.junit.Test;

public class MSPMFADefaultProductImplTest
{
	@After
	public void tearDown()
	{
		System.clearProperty("server.home");
		System.clearProperty("sdp.db.url");
	}

	@Test
	public void theRuleIsTheMappedConfigurationElseTheDefaultAndNoneWhenExcludedOrOff() throws Exception
	{
		TestSupport.newDatabase();
		execute("INSERT INTO AccountBasedTFAConfig (NAME, ISDEFAULT, ISENABLED) VALUES ('A', FALSE, TRUE), ('Default', TRUE, TRUE)");
		execute("INSERT INTO TFAConfigAccountMapping (CONFIGID, ACCOUNTID) VALUES (1, 10), (NULL, 11)");
		execute("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (5, 10), (6, 12), (7, 11)");
		execute("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('TFA', 'LoginTFA', 'true')");
		MSPMFADefaultProductImpl product = new MSPMFADefaultProductImpl();
		assertEquals(Long.valueOf(1), product.getAccessRuleIDForProduct(5L, "login", null, null));
		assertEquals(Long.valueOf(2), product.getAccessRuleIDForProduct(6L, "login", null, null));
		assertNull(product.getAccessRuleIDForProduct(7L, "login", null, null));
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'LoginTFA'");
		assertNull(product.getAccessRuleIDForProduct(5L, "login", null, null));
	}
}
