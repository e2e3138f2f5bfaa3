/*
 * Builds the query that reads the approval configuration of a request template for one account:
 * each configured stage together with its approvers. The query is only built and returned here,
 * and the single instance holds no state.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * Multi-level approvals of requests in the MSP edition.
 */
public class MSPRequestMLAUtil
{
	private static final MSPRequestMLAUtil INSTANCE = new MSPRequestMLAUtil();

	public static MSPRequestMLAUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The approval stages (TempAccToApproveMapping, by STAGEID) and their approvers (EscalateToN)
	 * of the template's workflow for the account; a null account is the default workflow.
	 */
	public SelectQuery getTempConfiguredApproverSQ(Long templateId, Long accountId) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
		// The inner join drops template-account mappings that have no stage; the left join keeps
		// stages that have no EscalateToN row, whose approver columns then come back null.
		sq.addJoin(new Join("ServiceTempAccMapping", "TempAccToApproveMapping", new String[] {"TEMPACCMAPID"}, new String[] {"TEMPACCMAPID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("TempAccToApproveMapping", "EscalateToN", new String[] {"ESCALATETOID"}, new String[] {"ESCALATETOID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "*"));
		sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		// Both the template and the account must match, so one template can have different stages
		// for each account.
		sq.setCriteria(new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)));
		// Ascending STAGEID puts the first approval stage first.
		sq.addSortColumn(new SortColumn(Column.getColumn("TempAccToApproveMapping", "STAGEID"), true));
		return sq;
	}
}
