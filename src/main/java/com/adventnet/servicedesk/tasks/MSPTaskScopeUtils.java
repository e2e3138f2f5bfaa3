/*
 * Narrows or widens the task visibility rules inherited from TaskScopeUtils by adding conditions
 * on top of the parent's results. getInstance lazily creates one shared instance. Users holding
 * the "SDAdmin" role get no scope criteria at all. Other users have any existing restriction
 * widened so that tasks whose module matches "general" are also included. In report contexts, a
 * per-user MSPCustomReportDesigner adds its own conditions to the task list criteria and to the
 * subquery behind module report columns.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.reports.utils.MSPCustomReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPTaskScopeUtils extends TaskScopeUtils {
    private static Logger logger = Logger.getLogger(MSPTaskScopeUtils.class.getName());
    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static MSPTaskScopeUtils mspTaskScopeUtils = null;
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized so two concurrent first calls cannot each build an instance; messageUtil is
     * assigned in the same block, so it is set only once.
     */
    public static synchronized MSPTaskScopeUtils getInstance() {
        if (MSPTaskScopeUtils.mspTaskScopeUtils == null) {
            MSPTaskScopeUtils.mspTaskScopeUtils = new MSPTaskScopeUtils();
            MSPTaskScopeUtils.messageUtil = MessageUtil.getInstance();
        }
        return MSPTaskScopeUtils.mspTaskScopeUtils;
    }
    
    @Override
    public Criteria getScopeCriteriaForUser() throws Exception {
        // A null criteria means no scope restriction is applied, so these users see every task.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return null;
        }
        else {
            Criteria mspScopeCriteria = super.getScopeCriteriaForUser();
            // A null result from the parent is passed through unchanged, so the general-module
            // clause is only OR-ed onto an existing restriction, e.g. "owner is me" becomes "owner
            // is me OR MODULE like general".
            if (mspScopeCriteria != null) {
                final Criteria generalCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "general", QueryConstants.LIKE);
                mspScopeCriteria = mspScopeCriteria.or(generalCrit);
            }
            logger.log(Level.FINE, "User scope criteria" + mspScopeCriteria);
            return mspScopeCriteria;
        }
    }
    
    @Override
    public Criteria getTaskListCriteria(final String entity, final Long entityID, final String scopeID) throws Exception {
        final Criteria taskCrit = super.getTaskListCriteria(entity, entityID, scopeID);
        // Criteria are replaced only under an MSP license and only when the entity is exactly
        // "Reports"; every other case returns the parent's criteria as-is.
        if (ServiceDeskUtil.isMSPLicense() && "Reports".equals(entity)) {
            // The designer is looked up for the current user id, and the object stored under key
            // "15" in the thread-local map is passed to it as the servlet request.
            final MSPCustomReportDesigner crd = (MSPCustomReportDesigner)ReportUtil.getInstance().getDesignerObject(ServiceDeskUtil.getInstance().getUserId(), (HttpServletRequest)MSPThreadLocal.get().get("15"));
            // getMSPCrit receives the parent's criteria for the TaskDetails table, and its result
            // is returned in place of them.
            return crd.getMSPCrit("TaskDetails", taskCrit, null, null, true);
        }
        return taskCrit;
    }
    
    @Override
    public DerivedColumn getDerivedColumnForModuleReports(final String[] entityTableDetails, final String baseTable, final String module) throws Exception {
        final DerivedColumn dc = super.getDerivedColumnForModuleReports(entityTableDetails, baseTable, module);
        // Skipped when the parent built no derived column or when an SCP license is active; the
        // parent's column is then returned unchanged.
        if (dc != null && !ServiceDeskUtil.isSCPLicense()) {
            final SelectQueryImpl query = (SelectQueryImpl)dc.getSubQuery();
            final MSPCustomReportDesigner crd = (MSPCustomReportDesigner)ReportUtil.getInstance().getDesignerObject(ServiceDeskUtil.getInstance().getUserId(), (HttpServletRequest)MSPThreadLocal.get().get("15"));
            // Index 4 of entityTableDetails is passed as the first argument, so the array must
            // hold at least five entries or this throws ArrayIndexOutOfBoundsException.
            final SelectQueryImpl sql = (SelectQueryImpl)crd.addMSPCrit(entityTableDetails[4], query, ServiceDeskUtil.getInstance().getUserId(), null);
            // The new column keeps the original column name but wraps the extended subquery.
            return new DerivedColumn(dc.getColumnName(), sql);
        }
        return dc;
    }
}
