package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service catalog: service categories (ServiceDefinition) and the request templates
 * (RequestTemplate_List) offered under them, incident templates and catalog (service) templates.
 */
public class ServiceCatalogUtil
{
	/** Tables whose writes drop the cached template lists. */
	public static List templatesTable = new ArrayList(List.of("RequestTemplate_List"));

	/** Tables joined to the templates on TEMPLATEID in the template list query. */
	public static List templatesTable4QC = new ArrayList();

	/** The templates in the current scope, with the rows of the templatesTable4QC tables. */
	public DataObject getTemplatesDO() throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		for (Object table : templatesTable4QC)
		{
			sql.addJoin(new Join("RequestTemplate_List", (String) table, new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, Join.LEFT_JOIN));
			sql.addSelectColumn(Column.getColumn((String) table, "*"));
		}
		sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "SORTORDER"), true));
		return DataAccessUtil.getInstance().get(getModifiedSqlForRequestTemplate(sql, new JSONObject()));
	}

	/** Hook for the edition to scope the template list query; the query as it is here. */
	protected SelectQuery getModifiedSqlForRequestTemplate(SelectQuery sql, JSONObject listInfo) throws Exception
	{
		return sql;
	}

	/** The template's row in the current scope, or null. */
	public Row getTemplateRow(Long templateId) throws Exception
	{
		return getTemplatesDO().getRow("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
	}

	/** The template's row as it applies to a request. */
	public Row getTemplateRow(Long templateId, Long requestId) throws Exception
	{
		return getTemplateRow(templateId);
	}

	public boolean isAllShouldApproveConfigured(Long templateId, Long woId) throws Exception
	{
		Row row = getTemplateRow(templateId);
		return row != null && Boolean.TRUE.equals(row.get("ALLSHOULDAPPROVE"));
	}

	public boolean isFirstResponse(Long templateId, Long woId) throws Exception
	{
		Row row = getTemplateRow(templateId);
		return row != null && Boolean.TRUE.equals(row.get("FIRSTRESPONSE"));
	}

	/** Whether the template is a catalog (service) template rather than an incident template. */
	public boolean isCatalogTemplate(Long templateId) throws Exception
	{
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL), "ISCATALOG"));
	}

	/** Active service categories in sort order. */
	public DataObject getActiveServicesDO() throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		sql.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("ServiceDefinition", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL));
		sql.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "SORTORDER"), true));
		return DataAccessUtil.getInstance().get(sql);
	}

	/** Active service categories, id to name, in sort order. */
	public Map getActiveServiceMap() throws Exception
	{
		return ServiceDeskUtil.toMap(getActiveServicesDO(), "ServiceDefinition", "SERVICEID", "NAME");
	}

	public String getServiceName(Long serviceId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, QueryConstants.EQUAL), "NAME");
	}

	/** Off only when GlobalConfig (ServiceCatalog, enabled) is "false". */
	public boolean isServiceCatalogModuleEnabled() throws Exception
	{
		return !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "ServiceCatalog"));
	}

	/** The templates of a category, catalog or incident ones. */
	public Criteria getTemplatesCriteria(Long serviceId, boolean isCatalog) throws Exception
	{
		return new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISCATALOG"), isCatalog, QueryConstants.EQUAL));
	}

	/** The template rows of the object that match, in its order. */
	public ArrayList getServiceOfferingsFromDO(DataObject templatesDO, Criteria criteria) throws Exception
	{
		ArrayList offerings = new ArrayList();
		templatesDO.getRows("RequestTemplate_List", criteria).forEachRemaining(offerings::add);
		return offerings;
	}

	/**
	 * The templates of a category as [{id, name}]: of one type (catalog or incident; null for
	 * both), in the current scope when applyScope, active or inactive ones (null for both).
	 */
	public JSONArray getTemplatesForCategory(Long serviceId, Boolean templateType, boolean applyScope, HashMap searchOption, Boolean activeOrInActive, ListInfo listInfo) throws Exception
	{
		DataObject templatesDO = applyScope ? getTemplatesDO() : DataAccessUtil.getInstance().get("RequestTemplate_List", null);
		Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
		if (templateType != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISCATALOG"), templateType, QueryConstants.EQUAL));
		}
		if (activeOrInActive != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", activeOrInActive ? 0 : 1));
		}
		JSONArray templates = new JSONArray();
		Iterator rows = templatesDO.getRows("RequestTemplate_List", criteria);
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			templates.put(new JSONObject().put("id", row.get("TEMPLATEID")).put("name", row.get("TEMPLATENAME")));
		}
		return templates;
	}

	/** Writes each id's index of sortIndexJSON into SORTORDER of the table's row with that id. */
	protected void reorderCatalog(Long serviceID, JSONObject sortIndexJSON, String tableName, String columnName) throws Exception
	{
		for (String id : sortIndexJSON.keySet())
		{
			UpdateQueryImpl query = new UpdateQueryImpl(tableName);
			query.setUpdateColumn("SORTORDER", sortIndexJSON.getInt(id));
			query.setCriteria(new Criteria(Column.getColumn(tableName, columnName), Long.valueOf(id), QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(query);
		}
	}
}
