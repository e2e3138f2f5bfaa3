package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Vector;

/**
 * CI types (CIType: present name, name as shipped, parent type) and the attributes defined on
 * them (CITypeAttribute, Attributes, Datatype).
 */
public class CMDBUtil
{
	private static final CMDBUtil INSTANCE = new CMDBUtil();

	public static CMDBUtil getInstance()
	{
		return INSTANCE;
	}

	/** The CITypeAttribute rows of the CI types, joined to their Attributes and Datatype rows. */
	public DataObject getCITypeAttrDOFromCache(Vector ciTypes) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
		query.addJoin(new Join("CITypeAttribute", "Attributes", new String[] {"ATTRIBUTEID"}, new String[] {"ATTRIBUTEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Attributes", "Datatype", new String[] {"DATATYPEID"}, new String[] {"DATATYPEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
		query.addSelectColumn(Column.getColumn("Attributes", "*"));
		query.addSelectColumn(Column.getColumn("Datatype", "*"));
		query.setCriteria(new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypes.toArray(), QueryConstants.IN));
		query.addSortColumn(new SortColumn(Column.getColumn("Attributes", "ATTRIBUTEID"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The id of the CI type of this name, or null. */
	public Long getCITypeId(String ciTypeName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), ciTypeName, QueryConstants.EQUAL), "CITYPEID");
	}

	/** The present name of a shipped CI type, which an administrator may have renamed. */
	public String getEditedCIType(String defaultName) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "DEFAULTNAME"), defaultName, QueryConstants.EQUAL), "TYPENAME");
	}

	/** The data type name (Datatype.DATATYPE) of the attribute kept in this column, or null. */
	public String getDataTypeIdFromAttributes(String columnName) throws Exception
	{
		Object dataTypeId = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, QueryConstants.EQUAL), "DATATYPEID");
		return (String) DBUtilities.getInstance().getResultObject("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), dataTypeId, QueryConstants.EQUAL), "DATATYPE");
	}
}
