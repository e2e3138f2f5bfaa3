package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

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
		return DBUtilities.getInstance().getResultObject(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), idField.getColumnName()), entityId, 0), field.getColumnName());
	}
}
