/*
 * Serves the rule criterion popup of the help desk setup. It maps a criterion code to a localized
 * label and a list of options, then picks a select box or a text box. The result goes either to an
 * autoaction fragment, through a request attribute, or to a forward path that carries query
 * parameters. A failure while loading options is logged, and the popup still renders.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.setup.form.RulePopUpForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The help desk's rule criterion popup: the options of the criterion code in selVal, unscoped, for
 * the codes that have a list, else a text box. Forwards to "ruleDiv" with the values attribute in
 * autoaction mode, else to the "selectBox" or "textBox" path with the criteria and parameters.
 */
public class RulePopUpAction extends Action
{
	private static final Logger LOGGER = Logger.getLogger(RulePopUpAction.class.getName());
	/**
	 * Request parameters passed through unchanged to both kinds of response, always in this order.
	 */
	private static final String[] PARAMETERS = {"element1", "element2", "from", "mode"};

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String selVal = ((RulePopUpForm) form).getSelVal();
		String criteria = null;
		// Stays textBox unless a code below yields options; an unknown code also leaves criteria
		// null.
		String popup = "textBox";
		try
		{
			SDResourceBundle bundle = new SDResourceBundle(request);
			Object options = null;
			// String.valueOf turns a null code into the text "null", which falls to default
			// instead of throwing inside the switch.
			switch (String.valueOf(selVal))
			{
				case "7":
					criteria = bundle.getString("sdp.requests.common.department");
					options = ServiceDeskUtil.getInstance().getDepartmentsForSLA(null);
					break;
				case "8":
					criteria = bundle.getString("sdp.helpdesk.common.cis");
					options = HdCMDBUtil.getInstance().getAllCIsInUserSite();
					break;
				case "10":
					criteria = bundle.getString("sdp.requests.common.category");
					options = WorkOrderUtil.getInstance().categoryDefinition();
					break;
				case "15":
					criteria = bundle.getString("sdp.requests.common.technician");
					options = ServiceDeskUtil.getInstance().getAllTechnician();
					break;
				case "49":
					criteria = bundle.getString("sdp.common.subcategory");
					options = WorkOrderUtil.getInstance().popupSubCategoryDefinition();
					break;
				case "50":
					criteria = bundle.getString("sdp.common.item");
					options = WorkOrderUtil.getInstance().popupItemDefinition();
					break;
				case "54":
					criteria = bundle.getString("sdp.requests.common.site");
					options = ServiceDeskUtil.getInstance().getAllSite(true);
					break;
				case "103":
					criteria = bundle.getString("sdp.common.changetemplate");
					options = ChangeTemplateUtil.getInstance().getActiveTemplates(null);
					break;
				default:
			}
			if (options != null)
			{
				// This is set before the conversion, so a failure inside getAsArrayList still
				// leaves selectBox as the choice.
				popup = "selectBox";
				HdServiceDeskUtil.getAsArrayList((Map) options, request, "itemArrayList");
			}
		}
		catch (Exception e)
		{
			// The exception is only logged; criteria may already be set, which gives a text box
			// with a label but no options.
			LOGGER.log(Level.SEVERE, "Error occured while trying to get the options of " + selVal, e);
		}
		if ("forautoaction".equals(request.getParameter("mode")))
		{
			HashMap values = new HashMap();
			for (String name : PARAMETERS)
			{
				values.put(name, request.getParameter(name));
			}
			values.put("critId", request.getParameter("critId"));
			values.put("criteria", criteria);
			values.put("selVal", selVal);
			values.put("popup", popup);
			request.setAttribute("values", values);
			return mapping.findForward("ruleDiv");
		}
		// Without criteria the bare forward path is used. With criteria, the label and the four
		// parameters follow as URL-encoded query values, and a missing parameter becomes the text
		// "null". For code "10" outside autoaction mode, the path is the selectBox path plus
		// ?criteria=<category label>&element1=...&element2=...&from=...&mode=...
		String path = mapping.findForward(popup).getPath();
		if (criteria != null)
		{
			path += "?criteria=" + URLEncoder.encode(criteria, StandardCharsets.UTF_8);
			for (String name : PARAMETERS)
			{
				path += "&" + name + "=" + URLEncoder.encode(String.valueOf(request.getParameter(name)), StandardCharsets.UTF_8);
			}
		}
		return new ActionForward(path);
	}
}
