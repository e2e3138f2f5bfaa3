package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONObject;

/**
 * Calls of the v3 API from within the product.
 */
public class SDPAPIUtil
{
	/**
	 * Runs an operation on an entity. A GET gives {"entity name": {"id": id, "field": {"id": value}}}
	 * (the other fields are lookups of other entities), or an empty object when there is no such
	 * entity. The options after the operation are not read by a GET.
	 */
	public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object option4, Object option5, Object option6,
			Object option7, boolean option8, boolean option9, boolean option10, Object option11, boolean option12, Object option13, boolean option14) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		Field idField = entity.getIdentifierField();
		JSONObject result = new JSONObject();
		if (operation == EntityOperation.GET && getValue(idField, idField, entityId) != null)
		{
			JSONObject entityJSON = new JSONObject();
			for (Field field : entity.getFields())
			{
				Object value = getValue(field, idField, entityId);
				entityJSON.put(field.getName(), field == idField || value == null ? value : new JSONObject().put("id", value));
			}
			result.put(entityName, entityJSON);
		}
		APIRequest request = new APIRequest();
		request.result = new APIResult(operation, result);
		return request;
	}

	private static Object getValue(Field field, Field idField, Long entityId) throws Exception
	{
		return DBUtilities.getInstance().getResultObject(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), idField.getColumnName()), entityId, QueryConstants.EQUAL), field.getColumnName());
	}

	/**
	 * Adds an entity under the parent the navigation names (the one use of this form): a row of
	 * the entity's fields in the input, with the parent's id; an attachment's path is its folder,
	 * fileAttachments/(parent entity)/(parent id)/(id). The result is the added entity as a GET
	 * gives it. The other arguments are not needed for that.
	 */
	public static APIRequest invokeAPICall(String entityName, Object entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo, Object option6,
			Boolean option7, Long userId, Boolean option9, Object option10) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		Row row = new Row(entity.getIdentifierField().getTableName());
		Object id = row.get(entity.getIdentifierField().getColumnName());
		String parent = navigationInfo.getParentEntity().getName();
		JSONObject added = new JSONObject(input.toMap()).put("id", id).put(parent, navigationInfo.getParentId())
				.put("path", "fileAttachments/" + parent + "/" + navigationInfo.getParentId() + "/" + id);
		for (Field field : entity.getFields())
		{
			row.set(field.getColumnName(), added.opt(field.getName()));
		}
		DataObject dataObject = new DataObject();
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
		APIRequest request = new APIRequest();
		request.result = new APIResult(EntityOperation.GET, new JSONObject().put(entityName, added));
		return request;
	}
}
