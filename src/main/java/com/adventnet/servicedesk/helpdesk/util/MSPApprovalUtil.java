package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.approval.util.MSPRequestMLAUtil;

/**
 * Service request approvals in the MSP edition.
 */
public class MSPApprovalUtil
{
	private static final MSPApprovalUtil INSTANCE = new MSPApprovalUtil();

	public static MSPApprovalUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The approval stages of the workflow that applies to the account: its own, or the default
	 * workflow when the template has one and the account has none.
	 */
	public SelectQueryImpl getServiceApprovalSQForAccount(Long templateId, Long accountId) throws Exception
	{
		boolean useDefault = MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow().contains(templateId) && !MSPDeskUtil.getInstance().isWFConfiguredForAccount(accountId, templateId);
		return (SelectQueryImpl) MSPRequestMLAUtil.getInstance().getTempConfiguredApproverSQ(templateId, useDefault ? null : accountId);
	}
}
