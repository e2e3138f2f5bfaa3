package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request template API of the MSP edition: the GET of a template, and the names of the
 * approval levels.
 */
public class MSPRequestTemplateAPIHandler
{
	private static final MSPRequestTemplateAPIHandler INSTANCE = new MSPRequestTemplateAPIHandler();

	private static final Map<Integer, String> DEFAULT_LEVEL_NAMES = Map.of(1, "Level 1", 2, "Level 2", 3, "Level 3", 4, "Level 4", 5, "Level 5");

	public static MSPRequestTemplateAPIHandler getInstance()
	{
		return INSTANCE;
	}

	/** Approval level (1 to 5) to its default name. */
	public Map getDefaultLevelNamesMap()
	{
		return DEFAULT_LEVEL_NAMES;
	}

	/** Level to display name: the stage names of the configured stages over the default names. */
	public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId, DataObject configuredApproversDO) throws Exception
	{
		HashMap<Integer, String> names = new HashMap<>(DEFAULT_LEVEL_NAMES);
		Iterator rows = configuredApproversDO.getRows("TempAccToApproveMapping");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			if (row.get("STAGENAME") != null)
			{
				names.put(((Long) row.get("STAGEID")).intValue(), (String) row.get("STAGENAME"));
			}
		}
		return names;
	}

	/**
	 * {"request_template": {id, name, associated_accounts: [{id, name}]}}, every account for a
	 * template for all accounts; {} for an unknown template.
	 */
	public JSONObject get(Long templateId) throws Exception
	{
		Object name = DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL), "TEMPLATENAME");
		if (name == null)
		{
			return new JSONObject();
		}
		JSONArray accounts = new JSONArray();
		Map<Object, Object> templateAccounts = MSPServiceCatalogUtil.getInstance().getAccountsForServiceTemplate(templateId.toString());
		templateAccounts.forEach((id, accountName) -> accounts.put(new JSONObject().put("id", id).put("name", accountName)));
		return new JSONObject().put("request_template", new JSONObject().put("id", templateId).put("name", name).put("associated_accounts", accounts));
	}
}
