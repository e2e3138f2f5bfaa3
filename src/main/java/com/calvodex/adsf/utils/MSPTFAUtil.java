package com.calvodex.adsf.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account-based two-factor configurations (AccountBasedTFAConfig) and the accounts each covers
 * (TFAConfigAccountMapping; a mapping row with a null CONFIGID excludes its account). The default
 * configuration covers the accounts that are neither mapped nor excluded. The login TFA switch is
 * GlobalConfig (TFA, LoginTFA); changes are recorded in TFAConfigHistory.
 */
public class MSPTFAUtil
{
	private static final MSPTFAUtil INSTANCE = new MSPTFAUtil();
	private static final String CONFIG = "AccountBasedTFAConfig";
	private static final String MAPPING = "TFAConfigAccountMapping";

	public static MSPTFAUtil getInstance()
	{
		return INSTANCE;
	}

	private static Criteria criteria(String tableName, String columnName, Object value, int comparator)
	{
		return new Criteria(Column.getColumn(tableName, columnName), value, comparator);
	}

	/** The excluded accounts, cached as TFA_EXCL_ACCOUNTS until the mapping table is written. */
	public List getExcludedAccounts() throws Exception
	{
		ArrayList tables = new ArrayList(Arrays.asList(MAPPING));
		List excluded = (List) CacheUtil.getFromCache("TFA_EXCL_ACCOUNTS", tables, false);
		if (excluded == null)
		{
			excluded = DBUtilities.getInstance().getResultVector(MAPPING, criteria(MAPPING, "CONFIGID", null, 0), "ACCOUNTID");
			CacheUtil.addToCache("TFA_EXCL_ACCOUNTS", excluded, tables);
		}
		return excluded;
	}

	/** The configuration's columns, and ACCOUNTS: its account ids separated by commas. */
	public JSONObject getTFAPropertiesforEdit(Long tfaId) throws Exception
	{
		Row config = DataAccessUtil.getInstance().get(CONFIG, criteria(CONFIG, "ID", tfaId, 0)).getFirstRow(CONFIG);
		if (config == null)
		{
			throw new ServiceDeskException("No two-factor configuration " + tfaId);
		}
		StringBuilder accounts = new StringBuilder();
		for (Object accountId : DBUtilities.getInstance().getResultVector(MAPPING, criteria(MAPPING, "CONFIGID", tfaId, 0), "ACCOUNTID"))
		{
			accounts.append(accounts.length() == 0 ? "" : ",").append(accountId);
		}
		return new JSONObject(config.getValues()).put("ACCOUNTS", accounts.toString());
	}

	/** As getTFAPropertiesforEdit, with the accounts as account JSON under "accounts". */
	public JSONObject getTFAProperties(Long tfaId) throws Exception
	{
		JSONObject tfa = getTFAPropertiesforEdit(tfaId);
		JSONArray accounts = new JSONArray();
		for (String accountId : tfa.getString("ACCOUNTS").split(","))
		{
			if (!accountId.isEmpty())
			{
				accounts.put(MSPDeskUtil.getInstance().getAccountJSON(Long.valueOf(accountId)));
			}
		}
		return tfa.put("accounts", accounts);
	}

	public String getTFAConfigName(Long tfaId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject(CONFIG, criteria(CONFIG, "ID", tfaId, 0), "NAME");
	}

	/** Whether no configuration has this name, ignoring case. */
	public Boolean isUniqueNameConfigured(String name) throws Exception
	{
		return DataAccessUtil.getInstance().get(CONFIG, new Criteria(Column.getColumn(CONFIG, "NAME"), name, QueryConstants.EQUAL, false)).isEmpty();
	}

	/**
	 * Creates the configuration, or updates it when tfaId is given, from NAME, ISDEFAULT, ISENABLED
	 * and MODES. When ACCOUNTS (ids separated by commas) is given, those accounts become its
	 * accounts, taken from other configurations and from the exclusions. Gives its id.
	 */
	public Long addTFAMappingDetails(JSONObject tfa, Long tfaId) throws Exception
	{
		DataObject configDO = tfaId == null ? DataAccessUtil.getInstance().constructDataObject() : DataAccessUtil.getInstance().get(CONFIG, criteria(CONFIG, "ID", tfaId, 0));
		Row config = tfaId == null ? new Row(CONFIG) : configDO.getFirstRow(CONFIG);
		if (tfaId == null)
		{
			configDO.addRow(config);
		}
		for (String column : new String[] {"NAME", "ISDEFAULT", "ISENABLED", "MODES"})
		{
			config.set(column, tfa.opt(column));
		}
		if (tfa.optBoolean("ISDEFAULT"))
		{
			// There is one default configuration.
			UpdateQueryImpl query = new UpdateQueryImpl(CONFIG);
			query.setUpdateColumn("ISDEFAULT", Boolean.FALSE);
			query.setCriteria(criteria(CONFIG, "ISDEFAULT", Boolean.TRUE, 0));
			DataAccessUtil.getInstance().update(query);
		}
		DataAccessUtil.getInstance().update(configDO);
		Long id = (Long) config.get("ID");
		if (tfa.has("ACCOUNTS"))
		{
			List<Long> accounts = new ArrayList<>();
			for (String accountId : tfa.getString("ACCOUNTS").split(","))
			{
				if (!accountId.trim().isEmpty())
				{
					accounts.add(Long.valueOf(accountId.trim()));
				}
			}
			DataAccessUtil.getInstance().delete(criteria(MAPPING, "CONFIGID", id, 0).or(criteria(MAPPING, "ACCOUNTID", accounts, 8)));
			DataObject mappingDO = DataAccessUtil.getInstance().constructDataObject();
			for (Long accountId : accounts)
			{
				Row mapping = new Row(MAPPING);
				mapping.set("CONFIGID", id);
				mapping.set("ACCOUNTID", accountId);
				mappingDO.addRow(mapping);
			}
			DataAccessUtil.getInstance().add(mappingDO);
		}
		if (tfa.optBoolean("ISENABLED"))
		{
			setLoginTFA(true);
		}
		return id;
	}

	/** Enables or disables a configuration, and puts the outcome in status. */
	public void updateTFAStatus(String tfaConfigId, String toEnable, JSONObject status) throws Exception
	{
		Long tfaId = Long.valueOf(tfaConfigId);
		boolean enable = Boolean.parseBoolean(toEnable);
		JSONObject oldValue = getTFAPropertiesforEdit(tfaId);
		UpdateQueryImpl query = new UpdateQueryImpl(CONFIG);
		query.setUpdateColumn("ISENABLED", enable);
		query.setCriteria(criteria(CONFIG, "ID", tfaId, 0));
		DataAccessUtil.getInstance().update(query);
		if (enable)
		{
			setLoginTFA(true);
		}
		else
		{
			disableTFAForZeroEnabled();
		}
		addHistory(oldValue, getTFAPropertiesforEdit(tfaId));
		status.put("status", "success").put("ID", tfaId).put("ISENABLED", enable);
	}

	/** Disables every configuration but the default that no account is mapped to. */
	public void disableTFAWithOutAccountAssociation() throws Exception
	{
		SelectQueryImpl mapped = new SelectQueryImpl(Table.getTable(MAPPING));
		mapped.addSelectColumn(Column.getColumn(MAPPING, "CONFIGID"));
		mapped.setCriteria(criteria(MAPPING, "CONFIGID", null, 1));
		UpdateQueryImpl query = new UpdateQueryImpl(CONFIG);
		query.setUpdateColumn("ISENABLED", Boolean.FALSE);
		query.setCriteria(criteria(CONFIG, "ISDEFAULT", Boolean.FALSE, 0).and(criteria(CONFIG, "ID", new DerivedColumn("CONFIGID", mapped), 9)));
		DataAccessUtil.getInstance().update(query);
		disableTFAForZeroEnabled();
	}

	/** Switches login TFA off when no configuration is enabled. */
	public void disableTFAForZeroEnabled() throws Exception
	{
		if (DataAccessUtil.getInstance().get(CONFIG, criteria(CONFIG, "ISENABLED", Boolean.TRUE, 0)).isEmpty())
		{
			setLoginTFA(false);
		}
	}

	public boolean isTwoFactorAuthEnabled() throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("LoginTFA", "TFA"));
	}

	private void setLoginTFA(boolean enabled) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LoginTFA", "TFA", String.valueOf(enabled));
	}

	/**
	 * The accounts of the JSON array that are excluded or belong to a configuration other than
	 * tfaId, as account JSON with a message; empty when all are free.
	 */
	public Object validateAccounts(Long tfaId, String accounts, SDResourceBundle bnd) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(MAPPING));
		query.addSelectColumn(Column.getColumn(MAPPING, "*"));
		query.addSelectColumn(Column.getColumn(CONFIG, "*"));
		query.addJoin(new Join(MAPPING, CONFIG, new String[] {"CONFIGID"}, new String[] {"ID"}, Join.LEFT_JOIN));
		query.setCriteria(criteria(MAPPING, "ACCOUNTID", new JSONArray(accounts).toList(), 8));
		DataObject mappings = DataAccessUtil.getInstance().get(query);
		JSONArray result = new JSONArray();
		Iterator rows = mappings.getRows(MAPPING);
		while (rows.hasNext())
		{
			Row mapping = (Row) rows.next();
			Row config = mappings.getRow(CONFIG, mapping);
			if (config == null || !config.get("ID").equals(tfaId))
			{
				JSONObject account = MSPDeskUtil.getInstance().getAccountJSON((Long) mapping.get("ACCOUNTID"));
				account.put("message", config == null ? bnd.getString("msp.tfa.account.excluded", new Object[] {account.optString("name")})
						: bnd.getString("msp.tfa.account.configured", new Object[] {account.optString("name"), config.get("NAME")}));
				result.put(account);
			}
		}
		return result;
	}

	/** The accounts of the default configuration, as account JSON under "accounts". */
	public JSONObject getDefaultAccoutsAsJSON(HttpServletRequest request) throws Exception
	{
		List mapped = DBUtilities.getInstance().getResultVector(MAPPING, null, "ACCOUNTID");
		JSONArray accounts = new JSONArray();
		for (Object accountId : AccountUtil.getInstance().getAllAccounts().keySet())
		{
			if (!mapped.contains(accountId))
			{
				accounts.put(MSPDeskUtil.getInstance().getAccountJSON((Long) accountId));
			}
		}
		return new JSONObject().put("accounts", accounts);
	}

	/**
	 * The access rule, which is the configuration's id, of the enabled configuration covering the
	 * user's first account: the one it is mapped to, else the default. Null when login TFA is off
	 * or the account is excluded.
	 */
	public Long getAccessRuleIdForGivenUser(Long userId) throws Exception
	{
		List accounts = AccountUtil.getInstance().getUserAccounts(userId);
		if (!isTwoFactorAuthEnabled() || accounts.isEmpty())
		{
			return null;
		}
		Row mapping = DataAccessUtil.getInstance().get(MAPPING, criteria(MAPPING, "ACCOUNTID", accounts.get(0), 0)).getFirstRow(MAPPING);
		Criteria config = mapping == null ? criteria(CONFIG, "ISDEFAULT", Boolean.TRUE, 0) : criteria(CONFIG, "ID", mapping.get("CONFIGID"), 0);
		return (Long) DBUtilities.getInstance().getResultObject(CONFIG, config.and(criteria(CONFIG, "ISENABLED", Boolean.TRUE, 0)), "ID");
	}

	/** Records a change of a configuration: no old value for a new one, no new value for a deleted one. */
	public void addHistory(JSONObject oldValue, JSONObject newValue) throws Exception
	{
		addHistoryRow((newValue != null ? newValue : oldValue).optLong("ID"), oldValue, newValue);
	}

	/** Records a change of the excluded accounts. */
	public void addHistoryForExcludedAccs(List oldValue, List newValue) throws Exception
	{
		addHistoryRow(null, oldValue, newValue);
	}

	private void addHistoryRow(Long tfaId, Object oldValue, Object newValue) throws Exception
	{
		DataObject history = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("TFAConfigHistory");
		row.set("CONFIGID", tfaId);
		row.set("OLDVALUE", Objects.toString(oldValue, null));
		row.set("NEWVALUE", Objects.toString(newValue, null));
		row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		row.set("UPDATEDTIME", System.currentTimeMillis());
		history.addRow(row);
		DataAccessUtil.getInstance().add(history);
	}
}
