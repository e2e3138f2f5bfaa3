/*
 * Links request templates to technician groups in a multi-account setting by limiting a template's
 * groups to those of its accounts. A single shared instance is handed out by getInstance.
 * getSelectedGroupsList joins the caller's account ids with those mapped to the template in
 * ReqtempAccountMapping, then narrows the inherited group query with account-based criteria.
 * handleTechnicianGroups reads account or account-group ids from the current request and trims the
 * submitted group ids to those accounts' support groups before passing them to the superclass.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPTemplateToGroupUtil extends TemplateToGroupUtil{
    /**
     * Named after the parent class, so messages from both classes go to the same logger.
     */
    private static final Logger LOGGER = Logger.getLogger(TemplateToGroupUtil.class.getName());

    private static MSPTemplateToGroupUtil util = null;
    /**
     * Created lazily on first use; synchronized so that simultaneous first calls cannot build two
     * instances.
     */
    public static synchronized MSPTemplateToGroupUtil getInstance() throws Exception {
        if(util == null) {
            util = new MSPTemplateToGroupUtil();
        }
        return util;
    }

    public TreeMap getSelectedGroupsList(Long templateId) throws Exception
    {
        // An empty, non-null array still runs the account-filtering branch, so only the template's
        // own account mappings narrow the result.
        return getSelectedGroupsList(templateId,new String[0]);
      	
    }
    
    /**
     * A null account array skips all account filtering and returns every group the base query
     * finds. Each entry must parse as a long, or Long.valueOf throws NumberFormatException.
     */
    public TreeMap getSelectedGroupsList(Long templateId, String[] account) throws Exception {
      
        SelectQueryImpl sqiG = getSelectGroupQuery(templateId);
        String tableName = "ReqtempAccountMapping";
        String templateColumnName = "TEMPLATEID";
        String accountColumnName = "ACCOUNTID";
        if(account != null){
            List<Long> accountList = new ArrayList<>();
            for(int i = 0; i < account.length; i++){
                accountList.add(Long.valueOf(account[i]));
            }
          
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable(tableName));
            sqi.addSelectColumn(Column.getColumn(tableName, "*"));
            sqi.setCriteria(new Criteria(Column.getColumn(tableName, templateColumnName), templateId, QueryConstants.EQUAL));
            DataObject acDO = DataAccessUtil.getInstance().get(sqi);
            Iterator iter = acDO.getRows(tableName);
            while(iter.hasNext()){
                Row accRow = (Row)iter.next();
                Long accID = (Long)accRow.get(accountColumnName);
                // Skips duplicates and null ids. For example, a caller account "5" plus mapping
                // rows for accounts 5 and 7 gives the list [5, 7].
                if(!accountList.contains(accID) && accID!=null){
                    accountList.add(accID);
                }
            }
            // With no accounts at all, the base query keeps its original criteria and is not
            // narrowed by account.
            if(accountList.size()>0){
                Criteria crit = AccountUtil.getInstance().getAccountBasedCriteriaForSupportGroups(accountList.toArray(new Long[accountList.size()]));
                sqiG.setCriteria(sqiG.getCriteria().and(crit));
            }
            
        } 
        DataObject gDO = DataAccessUtil.getInstance().get(sqiG);
        LOGGER.log(Level.FINE, " gDO {0}", gDO);
        return getGFromDO(gDO);
    }
    
    /**
     * Both sets must be non-null. Removals run before additions. A failed removal is printed and
     * swallowed so the additions still happen, but a failed addition propagates to the caller.
     */
    public void handleAddAndDeleteTechniciansGroups(Long templateId, Set toAdd, Set toDelete) throws Exception {

        //removed groups are detached from the template before the new ones are added
        if(toDelete.size() > 0) {
            LOGGER.log(Level.FINE, "handleAddAndDeleteTechniciansGroups >> technicianGroups to be removed {0}", toDelete);
            try {
                removeTechnicianGroups(toDelete, templateId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(toAdd.size()>0) {
            LOGGER.log(Level.FINE, "handleAddAndDeleteTechniciansGroups >> technicianGroups to be added {0}", toAdd);
            addTechnicianGroups(toAdd, templateId);
        }
    }

    @Override
    public void handleTechnicianGroups(DataObject rtDO, String[] technicianGroups, Set oldTechnicianGroups, String mode) throws Exception {

        if(technicianGroups != null && technicianGroups.length > 0) {
            // The current request wrapper is looked up from the thread-local map under key "17".
            // When it is absent, the groups pass through unfiltered.
            SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
            if (request != null) {
                Long[] accontIds = null;

                String accountIdStr = request.getParameter("associated_accounts");
                // associated_accounts takes precedence. associated_account_groups is read only
                // when that parameter is absent. A value of "[]" in either leaves accontIds null,
                // so no filtering happens.
                if (accountIdStr != null) {
                    //accountIdStr can have comma separated accounts list
                    accountIdStr = accountIdStr.replaceAll("\\[", "").replaceAll("\\]", "");

                    // Example: "[3,4]" becomes "3,4" and then accontIds {3, 4}. A bare "[]"
                    // becomes empty, so accontIds stays null.
                    if(!accountIdStr.isEmpty()){
                        String[] accountIdStrArr = accountIdStr.split(",");
                        accontIds = new Long[accountIdStrArr.length];
                        for (int i = 0; i < accountIdStrArr.length; i++) {
                            accontIds[i] = new Long(accountIdStrArr[i]);
                        }
                    }
                }
                else{
                    String agIdsStr = request.getParameter("associated_account_groups");
                    if(agIdsStr != null && !agIdsStr.replaceAll("\\[|\\]", "").isEmpty()){
                        agIdsStr = agIdsStr.replaceAll("\\[", "").replaceAll("\\]", "");
                        Long[] agIds = Arrays.stream(agIdsStr.split(",")).map(Long::valueOf).toArray(Long[]::new);
                        MSPAccountGroupUtil agUtil = MSPAccountGroupUtil.getInstance();
                        // If any chosen group covers all accounts, accontIds is left null and no
                        // group is removed.
                        Boolean isContainsAllAccAG = agUtil.isContainsAllAccAgs(agIds);
                        if(!isContainsAllAccAG) {
                            accontIds = agUtil.getAccountIdsOfAccountGroups(agIds);
                        }
                    }
                }

                if (accontIds != null) {
                    // An empty id array, including one returned for account groups, also leaves
                    // the submitted groups unchanged.
                    if (accontIds.length > 0) {
                        List<String> accountSupportGroups = new ArrayList<>();
                        JSONArray groupJSONArray = AccountUtil.getInstance().getSupportGroupForAccount(accontIds, Boolean.FALSE);
                        groupJSONArray.forEach(groupJSON -> {
                            accountSupportGroups.add(((JSONObject) groupJSON).getString("id"));
                        });

                        List<String> selectedTechGroups = new LinkedList<>(Arrays.asList(technicianGroups));
                        // Ids are compared as strings, and the submitted order is kept. Example:
                        // submitted {"1","2","3"} with support groups {"2","3","9"} leaves
                        // {"2","3"}.
                        selectedTechGroups.retainAll(accountSupportGroups);
                        technicianGroups = selectedTechGroups.toArray(new String[0]);
                    }
                }
            }
        }
        // Always reached, even when filtering empties the array, so the superclass receives the
        // trimmed list.
        super.handleTechnicianGroups(rtDO, technicianGroups, oldTechnicianGroups, mode);
    }

    public Long getRequestTemplateId(DataObject rtDO) throws Exception
    {
        String tableName = "RequestTemplate_List";
        String columnName = "TEMPLATEID";
        // Takes the RequestTemplate_List row from the given data object and returns its TEMPLATEID
        // value.
        Row rtlist = rtDO.getRow(tableName);
        Long templateId = (Long)rtlist.get(columnName);
        return templateId;
    }
}
