/*
 * Resolves a sender's e-mail address to a user id through a single shared MailAPI, reading the
 * user and contact-info tables in one joined query.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Mail processing's access to users.
 */
public class MailAPI
{
	private static final MailAPI INSTANCE = new MailAPI();

	public static MailAPI getInstance()
	{
		return INSTANCE;
	}

	/** The user whose e-mail address (AaaContactInfo.EMAILID, any case) this is, or null. */
	public Long getExistingUserId(String mailAddress) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		// The address lives in AaaContactInfo but the user id lives in AaaUserContactInfo, so the
		// two are joined on CONTACTINFO_ID.
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), mailAddress, QueryConstants.EQUAL, false));
		// Only the first joined row is read, so an address shared by several users yields just one
		// of them.
		Row row = DataAccessUtil.getInstance().get(query).getFirstRow("AaaUserContactInfo");
		return row == null ? null : (Long) row.get("USER_ID");
	}
}
