package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The accounts that entities of one type are mapped to: "category" (CategoryDefinition rows
 * mapped in CategoryAccountMapping), "request_template" (RequestTemplate_List rows mapped in
 * ReqtempAccountMapping). An account id of -1 maps an entity to every account.
 */
public class MSPAGMappingUtil
{
	/** Per type: the entity table, its id column (named the same in the mapping) and the mapping table. */
	private static final Map<String, String[]> TYPES = Map.of("category", new String[] {"CategoryDefinition", "CATEGORYID", "CategoryAccountMapping"},
			"request_template", new String[] {"RequestTemplate_List", "TEMPLATEID", "ReqtempAccountMapping"});

	private final String[] type;

	private MSPAGMappingUtil(String[] type)
	{
		this.type = type;
	}

	public static MSPAGMappingUtil getInstance(String type)
	{
		return new MSPAGMappingUtil(TYPES.get(type));
	}

	/** Entities mapped to any of the accounts or to every account, as a criteria on the entity table. */
	public Criteria getTemplateScopeCriteria(Object[] accountIds) throws Exception
	{
		ArrayList<Object> accounts = new ArrayList<>(Arrays.asList(accountIds));
		accounts.add(-1L);
		SelectQueryImpl mapped = new SelectQueryImpl(Table.getTable(type[2]));
		mapped.addSelectColumn(Column.getColumn(type[2], type[1]));
		mapped.setCriteria(new Criteria(Column.getColumn(type[2], "ACCOUNTID"), accounts, QueryConstants.IN));
		return new Criteria(Column.getColumn(type[0], type[1]), new DerivedColumn(type[1], mapped), QueryConstants.IN);
	}

	/** The accounts the entity is mapped to, -1 included. */
	public ArrayList<Long> getAccountsForTemplate(Long entityId) throws Exception
	{
		return new ArrayList<Long>(DBUtilities.getInstance().getResultVector(type[2], new Criteria(Column.getColumn(type[2], type[1]), entityId, QueryConstants.EQUAL), "ACCOUNTID"));
	}

	/** The criteria and the scope of the accounts (getTemplateScopeCriteria). */
	public Criteria mergeTemplateScopeCriteria(Criteria criteria, Object[] accountIds) throws Exception
	{
		Criteria scope = getTemplateScopeCriteria(accountIds);
		return criteria == null ? scope : criteria.and(scope);
	}
}
