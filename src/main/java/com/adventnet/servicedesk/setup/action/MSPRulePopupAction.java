/*
 * Builds the value list and target page for a rule-criteria popup, choosing what to offer from the
 * numeric or account-field code in the form's selVal and from request parameters such as mode,
 * siteID and accountsList. execute parses those parameters and resolves the site's account, then
 * fills an options map from account-, site- or all-account lookups for each supported code. For
 * account additional fields it uses the field metadata vectors instead. A handled case forwards
 * either to the "ruleDiv" mapping, with values in a request attribute, or to the select-box or
 * text-box page with criteria and URL parameters appended. Unhandled cases, and two flagged cases
 * that run with the MSP thread-local map cleared, go to the superclass action.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.RulePopUpForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.MSPTechAutoAssignUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Overrides the parent popup action for account-aware lists, falling back to super.execute
 * whenever a code is not resolved here.
 */
public class MSPRulePopupAction extends RulePopUpAction
{
        /**
         * Class-wide logger; the FINE entries trace selVal, the built URL suffix and the
         * account-field matching.
         */
        private static final Logger LOGGER = Logger.getLogger(MSPRulePopupAction.class.getName());
	/**
	 * Set once per action instance in the constructor.
	 */
	private AssetUtil assetUtil = null; 
        
        /**
         * Any exception from AssetUtil.getInstance() propagates, so the action cannot be
         * constructed if that lookup fails.
         */
        public MSPRulePopupAction() throws Exception
        {
        	assetUtil = AssetUtil.getInstance();
        }
        
	/**
	 * Resolves selVal to a criteria label and option list, then picks a forward; handled records
	 * whether this class produced the answer or the superclass must.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		RulePopUpForm rulePopUpForm = (RulePopUpForm)form;
		String selVal=rulePopUpForm.getSelVal();
                LOGGER.log(Level.FINE," selVal : {0}",selVal);
		String criteria=null;
		// Defaults to the text-box page; only select-list codes and pick-list account fields
		// switch it to "selectBox".
		String popup="textBox";
		// For archive requests the superclass runs with the MSP thread-local map set to null, and
		// the saved map is restored afterwards so later code on this thread sees it again.
		if("true".equals(request.getParameter("isArchive"))) {
                    HashMap map = MSPThreadLocal.get();
                    MSPThreadLocal.set(null);
                    ActionForward af = super.execute(mapping,form, request, response);
                    MSPThreadLocal.set(map);
                    return af;
                }
                Long accountID = null;
                String siteIDStr=request.getParameter("siteID");
                String element1 = request.getParameter("element1");
                String element2 = request.getParameter("element2");
		String from = request.getParameter("from");
                String mode = request.getParameter("mode");
		String module = request.getParameter("module");
                String critId = request.getParameter("critId");
		boolean handled = false;
               // Starts as "" (non-null) and is overwritten only in forautoaction mode, where it
               // becomes the raw request parameter and may be null.
               String customtriggerAllAccounts = "";
		String accsList = "";
                Long[] accs = null; 
                // mode is dereferenced here, so a request without a mode parameter throws before
                // the try block.
                if(mode.equals("forautoaction")) {
                	customtriggerAllAccounts = request.getParameter("customtriggerAllAccounts");
                        accsList = request.getParameter("accountsList");
                        if(accsList != null && !(accsList.equals("")))
			{
				// Account ids arrive joined by "#----#", e.g. "3#----#7" gives accs {3, 7}; a
				// non-numeric entry throws NumberFormatException out of execute because this
				// parsing runs outside the try block.
				String[] accountsList = accsList.split("#----#");
				accs = new Long[accountsList.length];
				for(int i= 0;i<accountsList.length;i++)
				{
					accs[i] = Long.valueOf(accountsList[i]);
				}
			}
                        // Under the SCP license every auto-action behaves as if all accounts were
                        // chosen, whatever the parameters said.
                        if(ServiceDeskUtil.isSCPLicense())
                            customtriggerAllAccounts="true";
                }
                // Suffix appended to the popup path later; encodeParam turns a missing parameter
                // into the text "null" rather than dropping it.
                String urlStr="&element1="+encodeParam(element1)+"&element2="+encodeParam(element2)+"&from="+encodeParam(from)+"&mode="+encodeParam(mode);
                LOGGER.log(Level.FINE," urlStr "+urlStr);
		Long siteID=null;
		// The literals "null" and "-1" both mean no site, so siteID stays null and no account is
		// looked up; any other non-numeric value throws before the try block.
		if(siteIDStr!=null && (!siteIDStr.equals("null") && !siteIDStr.equals("-1")) )
		{
			siteID=new Long(siteIDStr);
		}
		try	
		{		
			if(siteID!=null)
			{
				// The account owning the site drives the per-account category, subcategory and
				// item lookups outside auto-action mode.
				accountID = AccountUtil.getInstance().getAccountForSite(siteID);
			}			
			// Metadata vectors for account additional fields; the ACC_UDF branch reads slots 1
			// (aliases), 3 (column names), 5 (field types) and 7 (column name to pick-list
			// values).
			Vector accVector=AccountUtil.getInstance().getAccAddFieldForBR();
			SDResourceBundle bundle=new SDResourceBundle(request);			
			if(selVal!=null && !selVal.equals("") )
			{
				int selValInt = 0;
				try
				{
					// A non-numeric selVal such as an "ACC_UDF..." code falls back to 0, which
					// skips the numeric branch and reaches the account-field branch.
					selValInt=new Integer(selVal);
				}
				catch (Exception e) {
					selValInt=0;
				}
				// Cases that assign nothing leave this empty Hashtable, so the select box gets no
				// items; the Map casts below are needed because options is declared as Object.
				Object options=new Hashtable();
                                // && binds tighter than ||, so this admits 1 to 15, everything
                                // from 49 up, and the account option code; 1 to 5 and codes with
                                // no case here stay unhandled.
                                if(selValInt>0 && selValInt<16 || selValInt>=49 || selValInt == MSPTechAutoAssignUtil.accountOption)
				{ 
                                    if(selValInt==6)
                                    {
                                        handled = true;
                                        // When this inequality test fails, options stays empty and
                                        // the requester list is not filled.
                                        if(siteID!=ServiceDeskUtil.getInstance().getDefaultSiteId()){
                                            options= ServiceDeskUtil.getInstance().getRequestersForSites(new Object[]{siteID});
                                        }
                                        criteria=bundle.getString("sdp.requests.common.reqname");
                                    }
                                    else if(selValInt==200){
                                        // A yes/no choice keyed by Boolean.TRUE and Boolean.FALSE.
                                        criteria=bundle.getString("sdp.msp.account.pointofcontact");
			    		((Map)options).put(Boolean.TRUE, bundle.getString("sdp.admin.settings.yes"));
						((Map)options).put(Boolean.FALSE, bundle.getString("sdp.admin.settings.no"));
                                                    handled = true;
                                    }
                                    else if(selValInt==7 && mode.equals("forautoaction"))
                                    {
                                    	handled = true;
                                        // In auto-action mode the presence of the parameter,
                                        // whatever its value, selects the all-accounts lookup,
                                        // which passes null as the account set.
                                        if(customtriggerAllAccounts != null)
                                        {
                                        	options = MSPDeskUtil.getInstance().getDepartmentsForAccounts(null);
                                        }
                                        else if(accs != null)
                                        {
                                        	options = MSPDeskUtil.getInstance().getDepartmentsForAccounts(accs);
                                        }
                                        else
                                        {
                                        	// Reached when neither all accounts nor an account
                                        	// list was given.
                                        	options= ServiceDeskUtil.getInstance().getDepartmentsForSLA(null);
                                        }
                                    }
				    else if(selValInt==8)
				    {
				    	handled = true;
                                    // Only rule popups scope configuration items by account or
                                    // site; other callers get the CIs in the user's site.
                                    if(from!=null && from.equalsIgnoreCase("rule"))
                                    {
                                       if(mode.equals("forautoaction"))
				       {   
                                          if(customtriggerAllAccounts != null)
                                          {
                                               options=HdCMDBUtil.getInstance().getAllCIsInUserSite();
                                          }
				         else if(accs != null){
				        	 options=MSPCMDBUtil.getInstance().getAssetCIsForAccounts(accs);   
				         }
				       }
				       else {
				    	options=MSPCMDBUtil.getInstance().getAllCIs(siteID);
				       }
                                    }
                                    else
				    {
					options=HdCMDBUtil.getInstance().getAllCIsInUserSite();
                                    }
				    criteria=bundle.getString("sdp.helpdesk.common.cis");
                                    }
                                    else if(selValInt==10)
                                    {
                                        // Technician auto-assign category popups are delegated to
                                        // the superclass with the thread-local map cleared and
                                        // then restored, as for archive requests.
                                        if("true".equals(request.getParameter("isTechAutoAssign"))) {
                                            HashMap map = MSPThreadLocal.get();
                                            MSPThreadLocal.set(null);
                                            ActionForward af = super.execute(mapping,form, request, response);
                                            MSPThreadLocal.set(map);
                                            return af;
                                        }
                                        handled = true;
				    	if(mode.equals("forautoaction"))
				        {
                                           if(customtriggerAllAccounts != null)
                                   	   {
                                               options=WorkOrderUtil.getInstance().categoryDefinition();
                                           }
					   else if(accs != null)
					   {
                                               // Per-account categories; the two true flags are
                                               // passed unchanged to MSPDeskUtil.
                                               options=MSPDeskUtil.getInstance().getCategoryHash(accs,true,true);
                                           }
				        }
					else
                                        {
						options=MSPDeskUtil.getInstance().getCategoryHash(accountID,true,true);
                                        }
						criteria=bundle.getString("sdp.requests.common.category");
                                            }
                                            else if(selValInt == MSPTechAutoAssignUtil.accountOption)
                                            {       
                                                // Only users with the SDAdmin or HelpdeskConfig role
                                                // get the account list; others get the label and an
                                                // empty select box, still marked handled.
                                                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")||ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
                                                    options=AccountUtil.getInstance().getAllAccounts_ReadOnly();
                                                }
                                                   criteria=bundle.getString("sdp.requests.common.account");
                                                    handled = true;
                                            }
                                            else if(selValInt==14)
                                            {
                                               // Auto-action queues come per account set (null for
                                               // all), or from getAllQueues(null) when no accounts
                                               // were named; otherwise queues are limited to the
                                               // request's site.
                                               if(mode.equals("forautoaction"))
                                               {       
                                                 if(customtriggerAllAccounts != null)
                                                 {
                                                 	options = MSPDeskUtil.getInstance().getQueueListForAccounts(null);
                                                 }
                                                 else if(accs != null)
                                                 {
                                                 	options= MSPDeskUtil.getInstance().getQueueListForAccounts(accs);
                                                 }
                                                 else
                                                 {
                                                    options = getAllQueues(null);
				                 }
                                                }
                                                else
                                                {
                                                     options = getAllQueues(siteID);
                                                }
                                                criteria=bundle.getString("sdp.requests.common.queue");
                                                handled = true;
                                            }
				    else if(selValInt==15)
				    {
                                        criteria=bundle.getString("sdp.requests.common.technician");
                                        if (mode.equals("forautoaction")) {
                                                // Account technicians are fetched for the current
                                                // user id; with neither accounts nor all-accounts,
                                                // options remains the empty table.
                                                if (accs != null && customtriggerAllAccounts == null) {
                            						options = AccountUtil.getInstance().getAccountTechs(accs,ServiceDeskUtil.getInstance().getUserId(), false);
                                                } else if (customtriggerAllAccounts != null) {
                                                    options = ServiceDeskUtil.getInstance().getAllTechnician();
                                                }
                                                // Notification rules get an extra entry with key -1
                                                // for the point-of-contact placeholder.
                                                if(from != null && from.equals("rulenotification")){
                            		((Map)options).put(-1l, "$POINT_OF_CONTACT$");
                                    }
                                    handled = true;
                                } else if (request.getParameter("element1") != null && request.getParameter("element1").contains("SDArchiveConfigForm")) {
                                	options = ServiceDeskUtil.getInstance().getAllTechnician();
                                    handled = true;
                                }
                             }
                             else if(selValInt==49)
			     {
			         handled = true;
				 if(mode.equals("forautoaction"))
			         {
				     if(customtriggerAllAccounts != null)
				     {
					options=WorkOrderUtil.getInstance().popupSubCategoryDefinition();
			             }
			             else if(accs != null)
                                     {
			                 options=MSPDeskUtil.getInstance().getSubCategoryHash(accs,true);
                                     }
			         }
		                 else
				 {
				 	// The per-account subcategory map is cast to HashMap, so this lookup must
				 	// return one.
				 	options=(HashMap)MSPDeskUtil.getInstance().getSubCategoryHash(accountID,true);
				 }
				 criteria=bundle.getString("sdp.common.subcategory");
                             }
                             else if(selValInt==50) 
                             {
                                criteria=bundle.getString("sdp.common.item");			
				handled = true;
			
				if(mode.equals("forautoaction"))
		                {
                                    if(customtriggerAllAccounts != null)
                                   {
			                options=WorkOrderUtil.getInstance().popupItemDefinition();
                                   }
				   else if(accs != null)
                                   {
				   	// Items follow the same pattern as subcategories: all-account definitions,
				   	// per-account-set items, or the site's account.
				   	options=MSPDeskUtil.getInstance().getItem(accs);
				   }
						
		                }
				else
				{
					options=MSPDeskUtil.getInstance().getItem(accountID);
				}
                            }
                            else if(selValInt==54) 
                            {
                                  criteria=bundle.getString("sdp.requests.common.site");			
                                  // Grouped as (not forautoaction, add or edit) OR (forautoaction
                                  // with all accounts); in add or edit mode, or auto-action with
                                  // specific accounts, the site code stays unhandled and the
                                  // superclass answers.
                                  if(!mode.equals("forautoaction") && !mode.equals("add") && !mode.equals("edit")||(mode.equals("forautoaction") && customtriggerAllAccounts != null))
	                          {					
                                  	Map hash=ServiceDeskUtil.getInstance().getAllSite(true);                                  
                                        // Sites are relabelled with their account names so entries
                                        // from different accounts can be told apart.
                                        options=AccountUtil.getInstance().getSiteHashWithAccountName(hash);
				    	handled = true;
				  }
                        }
                        else if(selValInt == 500)
                        {
                                handled = true;
                                criteria = bundle.getString("sdp.msp.requests.markings.list.title");
                                options = MSPDeskUtil.getInstance().getHashForMarkRequestAs();
                        }
                        else if(selValInt == 501)
                        {
                                handled = true;
                                criteria = bundle.getString("sdp.header.contract");
                                options = MSPBillingUtil.getInstance().getActiveContractNamesHash();
                        }
                        else if(selValInt == 600)
                        {
                                handled = true;
                                criteria=bundle.getString("sdp.requests.common.account");
                                // Without the SCP license the accounts offered are those of the
                                // sites returned for the current site; with it every account is
                                // listed.
                                if(!ServiceDeskUtil.getInstance().isSCPLicense()){
                                SiteUtil siteutil = SiteUtil.getInstance();
                                ArrayList siteList=new ArrayList();
                                siteList = siteutil.getSitesForConfig(5,"refer",siteID);    
                                options=AccountUtil.getInstance().getAccountsForSites(siteList);		
                                }else {
                                    options= AccountUtil.getInstance().getAllAccounts(); 
                                }
                        }
                        else if("forautoaction".equals(mode) && "change".equals(module) && selValInt == 103){
                                criteria=bundle.getString("sdp.common.changetemplate");
                                if(customtriggerAllAccounts != null){
                                        options = ChangeTemplateUtil.getInstance().getActiveTemplates(null);
                                }else if(accs != null){
                                        // Templates linked to the chosen accounts are read from
                                        // the ChangeTemplate rows and keyed by the template id as
                                        // a string.
                                        DataObject dObj = MSPDeskUtil.getInstance().getChgTemplateAccountDO(accs, true);
                                        Iterator it = dObj.getRows("ChangeTemplate");
                                        while (it.hasNext()) {
                                            Row row = (Row)it.next();
                                            ((Map)options).put(((Long)row.get("TEMPLATEID")).toString(), (String)row.get("NAME"));
                                        }
                                }
                                handled = true;
                        }    

			// Codes in these ranges always use the select-box page; 9, 11, 12 and 13 get it too
			// but remain unhandled, so the superclass still decides the forward.
			if((selValInt>=6 && selValInt<=15) || (selValInt>=49 && selValInt<=54) || selValInt == 500|| selValInt == 501 || selValInt == MSPTechAutoAssignUtil.accountOption||selValInt==600 ||selValInt==200 || selValInt == 103)
			{
				popup="selectBox";                                                         
				if(((Map)options).size()>0) 
                                {
				    // The map is published as the request attribute "itemArrayList" only when it
				    // has entries; an empty result leaves the attribute unset.
				    HdServiceDeskUtil.getAsArrayList((Map)options,request,"itemArrayList");
				}
			}
                    }
                    else if(selVal.startsWith("ACC_UDF"))
                    {
                        handled = true;
                        // Slot 3 is read twice, as the column list and as the values compared
                        // against selVal, so both use the same column names.
                        Vector aliasVec=(Vector)accVector.get(1);
                        Vector columnVec=(Vector)accVector.get(3);
                        Vector fieldTypeVec=(Vector)accVector.get(5);
                        Map colNameVsPickListValues= (Map)accVector.get(7);
                        Vector selValueVec=(Vector)accVector.get(3);
                        for(int i=0;i<aliasVec.size();i++)
                        {
                            // Matching ignores case, e.g. a column named "udf_x" gives
                            // "ACC_udf_x", which equals selVal "ACC_UDF_X".
                            String tempStr="ACC_"+(String)selValueVec.get(i);
                        LOGGER.log(Level.FINE," tempInt {0}",tempStr);
                            String fieldType=(String)fieldTypeVec.get(i);
                        LOGGER.log(Level.FINE," fieldType {0}",fieldType);
                            if(tempStr.equalsIgnoreCase(selVal))
                            {
                                criteria=(String)aliasVec.get(i);
                        LOGGER.log(Level.FINE," criteria {0}",criteria);
                                if(fieldType.equals("Pick List") || fieldType.equals("Radio"))
                                {
                                    String colName=(String)columnVec.get(i);
                                    Vector pickListVec=(Vector)colNameVsPickListValues.get(colName);
                                    if(pickListVec!=null && pickListVec.size()>0){
                                         String temp=(String)pickListVec.get(0);
                                        // A leading "-" placeholder is removed from the pick-list
                                        // vector obtained through accVector, not from a copy made
                                        // here.
                                        if(temp!=null && temp.equals("-")) {
                                                pickListVec.remove(0);
                                        }
                                    }
                                    popup="selectBox";
				                    // Auto-action rules enter pick-list values as text, yet the
				                    // item list is still published below.
				                    if("forautoaction".equals(mode)) {
                                        popup="textBox";
                                    }
                                    if(pickListVec!=null && pickListVec.size()>0)
                                    HdServiceDeskUtil.getAsArrayList(pickListVec,request,"itemArrayList");
                                }
                                
                                else if(fieldType.equals("Numeric Field"))
                                {
                                   // Tells the target page to treat the entered value as a long;
                                   // decimal fields get "double".
                                   urlStr+="&propType="+"long";
                                }
                                else if(fieldType.equals("Decimal Field"))
                                {
                                  urlStr+="&propType="+"double";
                                }
                             LOGGER.log(Level.FINE," urlStr "+urlStr);
                                // Only the first matching field is used.
                                break;
                            }
                        }
                    }
                }
            }
                catch (Exception e) 
                {
                    // Any lookup failure is logged and swallowed; handled may already be true, so
                    // the forward below can still run with whatever options and criteria were set,
                    // possibly null.
                    String message = "Error occured while trying to get "+criteria+"list.";
                    LOGGER.log(Level.SEVERE,message,e);
                }
                if(handled) 
                {
                    // Auto-action rules render inside the rule page, so every value the page needs
                    // travels in one request attribute instead of the URL.
                    if("forautoaction".equals(mode)) {
                        HashMap attrVals = new HashMap();
                        attrVals.put("criteria", criteria);
                        attrVals.put("critId", critId);
                        attrVals.put("selVal", selVal);
                        attrVals.put("element1", element1);
                        attrVals.put("element2", element2);
                        attrVals.put("from", from);
                        attrVals.put("mode", mode);
                        attrVals.put("popup", popup);
                        request.setAttribute("values", attrVals);
                        return mapping.findForward("ruleDiv");
                    }
                    // popup names the forward, "selectBox" or "textBox"; its path is copied into a
                    // new ActionForward so the query string can be added.
                    ActionForward af = mapping.findForward(popup);
                    String path = af.getPath();
                    // With a null criteria the path is used bare and urlStr is dropped; with
                    // criteria "Queue" the result is the mapped path plus
                    // "?criteria=Queue&element1=..." and the other encoded parameters.
                    if(criteria != null) {
                        try {
                            path += "?criteria="+URLEncoder.encode(criteria,"UTF-8")+urlStr;
                        } catch (UnsupportedEncodingException ex) {
                            // Fallback if UTF-8 encoding is reported as unsupported; the label is
                            // then appended unencoded.
                            path += "?criteria="+criteria+urlStr;
                        }
                    }
                    ActionForward newAF = new ActionForward(path);
                    return newAF;
                }
		// Everything not handled above, including codes 1 to 5 and unmatched account fields, goes
		// to the parent action.
		return super.execute(mapping,form, request, response);
	} 
         /**
          * Encodes one URL parameter value as UTF-8; String.valueOf turns null into "null" before
          * encoding.
          */
         private static String encodeParam(String value) {
            String str = String.valueOf(value);
            try {
                return URLEncoder.encode(str, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                return str;
            }
         }
         /**
          * Returns queue id to queue name for one site; an empty or queue-less data object yields
          * an empty table.
          */
         private Hashtable getAllQueues(Long siteID) throws Exception{
            Hashtable allQueue=new Hashtable();
           // The data object is fetched with the argument as given, before the -1 substitution
           // below.
           DataObject doObj = QueueUtil.getInstance().getAllQueuesDO(siteID);
              // A -1 argument is then filtered as null, matching rows whose SITEID is null;
              // execute itself never passes -1 because it maps "-1" to null.
              if(siteID != null && siteID.equals(new Long(-1)))
            {
                   siteID = null ; 
            }

           if(!doObj.isEmpty() && doObj.containsTable("QueueDefinition"))
            {
              
		Criteria crit = new Criteria(new Column("QueueDefinition","SITEID"), siteID, QueryConstants.EQUAL);
            Iterator it=doObj.getRows("QueueDefinition", crit);      
              while(it.hasNext())
              {
                  Row row=(Row)it.next();                 
                  // Rows with the same QUEUEID overwrite one another, keeping the last name read.
                  allQueue.put((Long)row.get("QUEUEID"), (String)row.get("QUEUENAME"));               
              }                                    
         }
         return allQueue;
        }
}
