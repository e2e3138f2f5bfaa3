/*
 * Struts action behind the account-based two-factor authentication settings. It dispatches on the
 * HTTP method and the "method" parameter and replies with JSON through writeResponse. Every
 * request is refused under an SCP license, and on demo builds every POST except validateAccounts
 * gets a failure reply. POST handlers replace the excluded-account list, create or edit a
 * configuration, delete one, validate an account selection or change a configuration's status. GET
 * handlers list excluded accounts, return one configuration, report the global TFA flags or return
 * default accounts. Storage, history and cache work is delegated to MSPTFAUtil, ResourcesUtil and
 * CacheUtil. An unmatched method name returns with nothing written.
 */
package com.calvodex.servicedesk.authentication.tfa.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.adsf.utils.MSPTFAUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountTFAAction extends Action {
	private static Logger logger = Logger.getLogger(AccountTFAAction.class.getName());

    /**
     * Matches mapping rows whose CONFIGID is null; excludeAccounts stores each excluded account as
     * exactly such a row.
     */
    static Criteria allTFAExcl = new Criteria(Column.getColumn("TFAConfigAccountMapping", "CONFIGID"), null, QueryConstants.EQUAL);

    /**
     * Every path that does not throw returns null, so Struts forwards nowhere and the reply is
     * whatever writeResponse has written.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (Boolean.valueOf(ServiceDeskUtil.isSCPLicense())) {
            throw new Exception("Account based TFA support unavailable in SCP!");
        } else {
            SDResourceBundle bnd = new SDResourceBundle(request);
            String requestMethod = request.getMethod();
            String action = request.getParameter("method");
            if ("POST".equalsIgnoreCase(requestMethod)) {
                // validateAccounts only reads data, which is why it alone stays allowed on a demo
                // build.
                if (SDDataManager.getInstance().isDemoBuild() && !"validateAccounts".equals(action)) {
                    writeResponse(response, (new JSONObject()).put("status", "failure").put("message", bnd.getString("sdp.setup.orgdef.demoonline.jserror")));
                    logger.log(Level.SEVERE, "Returning error message since it is demo setup");
                    return null;
                } else {
                    if ("excludeAccounts".equals(action)) {
                        final JSONObject status = new JSONObject();
                        SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                            public void execute() throws Exception {
                                try {
                                    // "accounts" is a JSON array of account ids; optLong yields 0
                                    // for an entry that is not a number.
                                    JSONArray accountExcl = new JSONArray(request.getParameter("accounts"));
                                    Long[] accountList = new Long[accountExcl.length()];
                                    // The old list is read before anything is deleted, so the
                                    // history entry can compare old and new.
                                    List oldValue = MSPTFAUtil.getInstance().getExcludedAccounts();

                                    Long accountId;
                                    for(int i = 0; i < accountExcl.length(); ++i) {
                                        accountId = accountExcl.optLong(i);
                                        accountList[i] = accountId;
                                    }

                                    // Deletes every existing exclusion row plus every mapping row
                                    // of the submitted accounts, including their configuration
                                    // links. The submission therefore fully replaces the
                                    // exclusions. Example: old exclusions {1,2}, submitted [2,3]:
                                    // both old exclusion rows and any configuration rows of 2 and
                                    // 3 go, then rows for 2 and 3 with a null CONFIGID are added.
                                    Criteria crit = AccountTFAAction.allTFAExcl.or(new Criteria(Column.getColumn("TFAConfigAccountMapping", "ACCOUNTID"), accountList, QueryConstants.IN));
                                    ResourcesUtil.getInstance().delete(crit);
                                    DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                                    Row exclrow = null;

                                    for(int i = 0; i < accountExcl.length(); ++i) {
                                        accountId = accountExcl.optLong(i);
                                        exclrow = new Row("TFAConfigAccountMapping");
                                        exclrow.set("ACCOUNTID", accountId);
                                        exclrow.set("CONFIGID", null);
                                        dobj.addRow(exclrow);
                                    }

                                    // An empty submission adds no rows and so leaves no account
                                    // excluded.
                                    if (!dobj.isEmpty()) {
                                        ResourcesUtil.getInstance().add(dobj);
                                    }

                                    ArrayList cacheTbls = new ArrayList();
                                    cacheTbls.add("TFAConfigAccountMapping");
                                    // The cache entry is refreshed with the new list and tied to
                                    // the mapping table.
                                    CacheUtil.addToCache("TFA_EXCL_ACCOUNTS", Arrays.asList(accountList), cacheTbls);
                                    MSPTFAUtil.getInstance().addHistoryForExcludedAccs(oldValue, Arrays.asList(accountList));
                                    // Runs after the mapping rows have changed inside the same
                                    // transaction, so it works on the new state.
                                    MSPTFAUtil.getInstance().disableTFAWithOutAccountAssociation();
                                    status.put("status", "success");
                                } catch (Exception ex) {
                                    // Rethrown after marking failure so the error reaches
                                    // SDTxHandler rather than ending inside the transaction body.
                                    status.put("status", "failure");
                                    throw ex;
                                }
                            }
                        });
                        writeResponse(response, status);
                    } else if ("saveTFA".equals(action)) {
                        JSONObject tfa = new JSONObject();
                        String TFAName = request.getParameter("name");
                        Boolean TFADefault = Boolean.parseBoolean(request.getParameter("isDefault"));
                        Boolean TFAEnabled = Boolean.parseBoolean(request.getParameter("isEnabled"));
                        String TFAAccounts = request.getParameter("accounts");
                        String TFAModes = request.getParameter("modes");
                        tfa.put("NAME", TFAName);
                        tfa.put("ISDEFAULT", TFADefault);
                        tfa.put("ISENABLED", TFAEnabled);
                        if (TFAAccounts != null) {
                            // The first and last characters are stripped, e.g. "[4,7]" becomes
                            // "4,7".
                            tfa.put("ACCOUNTS", TFAAccounts.substring(1, TFAAccounts.length() - 1));
                        }
                        tfa.put("MODES", TFAModes);
                        Long tfaId = null;
                        JSONObject oldJSON = null;

                        try {
                            // An id means an edit: the stored properties are loaded as the
                            // "before" side of the history. With no id it is a create, which needs
                            // a unique name.
                            if (request.getParameter("id") != null) {
                                tfaId = new Long(request.getParameter("id"));
                                oldJSON = MSPTFAUtil.getInstance().getTFAPropertiesforEdit(tfaId);
                            }

                            if (tfaId == null) {
                                Boolean isUniqueName = MSPTFAUtil.getInstance().isUniqueNameConfigured(TFAName);
                                if (!isUniqueName.booleanValue()) {
                                    throw new Exception(bnd.getString("tfa.unique.name.warning"));
                                }
                            }

                            // Inside the try, so a missing "modes" parameter also ends as a
                            // failure reply rather than escaping.
                            if (TFAModes.contains("TFA_MAIL_AUTHENTICATOR") && !MailHandler.isMailConfigured()) {
                                throw new Exception(bnd.getString("ads.admin.logon_settings.tfa_settings.alert_mail_server_not_configured"));
                            }

                            // The returned id is written into the reply and the history record,
                            // which on a create gets null as its old value.
                            tfaId = MSPTFAUtil.getInstance().addTFAMappingDetails(tfa, tfaId);
                            tfa.put("ID", tfaId);
                            MSPTFAUtil.getInstance().addHistory(oldJSON, tfa);
                            tfa.put("status", "success");
                        } catch (Exception ex) {
                            tfa.put("status", "failure");
                            tfa.put("message", ex.getMessage());
                            ex.printStackTrace();
                            logger.log(Level.SEVERE, "Exception in saveTFAConfigDetails");
                        }

                        writeResponse(response, tfa);
                    } else if ("delete".equals(action)) {
                        logger.log(Level.INFO, "Deleting TFA Configuration ");
                        JSONObject tfa = new JSONObject();

                        try {
                            // A missing or non-numeric id throws NumberFormatException here. It is
                            // not a ServiceDeskException, so the reply carries the generic
                            // delete-failure text.
                            Long id = new Long(request.getParameter("id"));
                            if (id == null) {
                                throw new ServiceDeskException("Id can not be null");
                            }

                            tfa.put("ID", id);
                            // The name is read before the delete so the history entry can still
                            // record it.
                            tfa.put("NAME", MSPTFAUtil.getInstance().getTFAConfigName(id));
                            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AccountBasedTFAConfig", "ID"), id, QueryConstants.EQUAL));
                            MSPTFAUtil.getInstance().disableTFAForZeroEnabled();
                            // History is recorded with the deleted configuration as the old value
                            // and null as the new one.
                            MSPTFAUtil.getInstance().addHistory(tfa, null);
                            tfa.put("status", "success");
                        } catch (Exception ex) {
                            tfa.put("status", "failure");
                            if (ex instanceof ServiceDeskException) {
                                tfa.put("message", ex.getMessage());
                            } else {
                                tfa.put("message", bnd.getString("msp.common.exception.delete", new Object[]{bnd.getString("msp.tfa.config")}) + " " + bnd.getString("common.referlogs"));
                            }

                            logger.log(Level.SEVERE, "Exception in deletion method while trying to delete tfa config {0}", ex);
                        }

                        writeResponse(response, tfa);
                    } else if ("validateAccounts".equals(action)) {
                        JSONObject retJson = new JSONObject();

                        try {
                            Long id = null;
                            if (request.getParameter("id") != null) {
                                // Without an id the validation runs for a configuration not yet
                                // saved, with null passed as its id.
                                id = new Long(request.getParameter("id"));
                            }

                            retJson.put("result", MSPTFAUtil.getInstance().validateAccounts(id, request.getParameter("accounts"), bnd));
                            retJson.put("status", "success");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            retJson.put("status", "failure");
                            if (ex instanceof ServiceDeskException) {
                                retJson.put("message", ex.getMessage());
                            } else {
                                retJson.put("message", bnd.getString("sdp.common.unexpectederror") + ". " + bnd.getString("common.referlogs"));
                            }
                        }

                        writeResponse(response, retJson);
                    } else if ("setTFAStatus".equals(action)) {
                        logger.log(Level.INFO, "Updating status of TFA");
                        JSONObject status = new JSONObject();

                        try{
                            String toEnable = request.getParameter("status");
                            String tfaConfigId = request.getParameter("id");
                            // updateTFAStatus writes its outcome into the status object passed in,
                            // which is then sent as the reply.
                            MSPTFAUtil.getInstance().updateTFAStatus(tfaConfigId, toEnable, status);
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception while updating status of TFA {0}", ex);
                            // Rethrown as a plain exception, so in this case no JSON reply is
                            // written by this action.
                            throw new Exception("Exception while updating TFA status");
                        }

                        writeResponse(response, status);
                        logger.log(Level.INFO, "status of setTFAStatus ::" + status);
                    }
                }
            } else if ("GET".equalsIgnoreCase(requestMethod)) {
                if ("excludeAccounts".equals(action)) {
                    logger.log(Level.INFO, "Inside exclude accounts get method");
                    JSONObject exclJson = new JSONObject();
                    JSONArray exclAccJson = new JSONArray();
                    // Each stored excluded id is expanded into that account's JSON before being
                    // sent.
                    Iterator exclItr = MSPTFAUtil.getInstance().getExcludedAccounts().iterator();

                    while(exclItr.hasNext()) {
                        Long accountId = (Long)exclItr.next();
                        JSONObject accountJson = MSPDeskUtil.getInstance().getAccountJSON(accountId);
                        exclAccJson.put(accountJson);
                    }

                    exclJson.put("accounts", exclAccJson);
                    writeResponse(response, exclJson);
                } else if ("getTFAConfigDetails".equals(request.getParameter("method"))) {
                    try {
                        // This GET reads its id from "tfaId", unlike the POST handlers, which use
                        // "id".
                        Long tfaId = new Long(request.getParameter("tfaId"));
                        if (tfaId == null) {
                            throw new ServiceDeskException("Id can not be null");
                        }

                        JSONObject tfaObj = MSPTFAUtil.getInstance().getTFAProperties(tfaId);
                        writeResponse(response, tfaObj);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception occurred while getting tfa config details {0}", ex);
                        throw ex;
                    }
                } else if ("getTFAStatus".equals(action)) {
                    logger.log(Level.INFO, "Getting status of Global TFA");

                    try {
                        JSONObject tfa = new JSONObject();
                        // Reports two flags: whether login TFA is on and whether TFA for
                        // administrators is configured.
                        tfa.put("is_login_tfa_enabled", MSPTFAUtil.getInstance().isTwoFactorAuthEnabled());
                        tfa.put("is_admin_tfa_enabled",MFAConfigurationUtil.isTFAForAdminConfigurationEnabled());
                        writeResponse(response, tfa);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception occured while getting tfa global status details {0}", ex);
                        throw ex;
                    }
                } else if ("getDefaultAccounts".equals(action)) {
                    JSONObject defAccJson = MSPTFAUtil.getInstance().getDefaultAccoutsAsJSON(request);
                    writeResponse(response, defAccJson);
                }
            }

            return null;
        }
    }

    /**
     * JSONObject replies are sent as application/json with an attachment disposition named
     * response.txt; anything else goes as plain text. The object's string form is printed and the
     * writer closed. Errors are printed and not passed on to the caller.
     */
    public static void writeResponse(HttpServletResponse response, Object status) {
        try {
            if (status instanceof JSONObject) {
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=response.txt");
            } else {
                response.setContentType("text/plain");
            }

            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(status);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
