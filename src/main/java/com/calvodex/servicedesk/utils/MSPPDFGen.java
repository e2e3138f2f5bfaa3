/*
 * Turns a generated job sheet PDF into an attachment on a request's notifications and returns that
 * attachment's JSON. getPDFAsAttachmentObj builds the file name from the global
 * "jobsheet"/"FileName" setting and adds an attachment record through the API framework. It then
 * moves the PDF to the path that the record reports. copyThePdf is the servlet entry: it reads the
 * work order id from the request, calls getPDFAsAttachmentObj and prints the result.
 * setResourceURL gives notification job sheet URLs their own handling, and getInstance hands out
 * one shared lazily created instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPPDFGen extends PDFGen {

    private final Logger logger = Logger.getLogger(MSPPDFGen.class.getName());
    private static MSPPDFGen pdfGen = null;

    public static synchronized MSPPDFGen getInstance() throws Exception
    {
        if (pdfGen == null)
        {
            pdfGen = new MSPPDFGen();
        }
        return pdfGen;
    }

    public JSONObject getPDFAsAttachmentObj(File outputFile, Long woID, String jobSheetTempName) throws Exception {
        boolean moved;
        // A null file falls back to the inherited PHANTOM_LOCATION plus outputFileName, so callers
        // may pass null after the parent has written its output there.
        if (outputFile == null) {
            String outputFilePath = PHANTOM_LOCATION + outputFileName;
            outputFile = new File(outputFilePath);
        }
        // This default survives any failure below, because the catch block only logs, including
        // the exception thrown for a missing configured name.
        String fileName = "JobSheet.pdf";
        try {
            String jobSheetName = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("jobsheet", "FileName");
            if (jobSheetName == null || jobSheetName.isEmpty()) {
                logger.log(Level.SEVERE,"The jobSheet pdf file name is null or empty for workorderId"+woID);
                throw new Exception("The jobSheet pdf file name is null or empty for workorderId"+woID);
            }
            // The placeholder match ignores case, so a setting of "JS_${workorderid}" with woID 42
            // gives "JS_42.pdf".
            fileName = jobSheetName.replaceAll("(?i)\\$\\{WorkOrderID\\}", String.valueOf(woID))+ ".pdf";
            // The template name is appended as a suffix: "Print Copy\A" loses its spaces, turns
            // backslashes into underscores and then has special characters handled, giving for
            // example "JS_42_PrintCopy_A.pdf". String.replace acts on every ".pdf" in the name,
            // not only the extension.
            if(jobSheetTempName!=null){
             jobSheetTempName = jobSheetTempName.replaceAll(" ", "");
             jobSheetTempName = jobSheetTempName.replaceAll("\\\\", "_");
             jobSheetTempName = StringUtil.getInstance().replaceSpecialCharactersInFileName(jobSheetTempName);
             fileName = fileName.replace(".pdf", "_"+jobSheetTempName+".pdf");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        JSONObject attData = new JSONObject();
        attData.put("name", fileName);
        // The size is read from the local file before the move below.
        attData.put("attachmentsize", outputFile.length());
        attData.put("module", "notification");
        attData.put("content_type", "application/pdf");
        attData.put("key", AttachmentUtil.getInstance().getAttachmentKey());
        String urlPath = "/requests/" + woID.toString() + "/notifications/attachments";
        NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
        // The attachment is added as the user of the current API context, under
        // /requests/{woID}/notifications/attachments.
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("attachment", null, EntityOperation.ADD, attData, navigationInfo, null, true, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, null);
        JSONObject attachmentObject = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("attachment");
        String path = attachmentObject.getString("path");
        Long attachmentID = attachmentObject.getLong("id");
        // The record's "path" and "id" decide where the PDF goes; a failed move surfaces as
        // SDPAPIException 4004 rather than returning the attachment.
        moved = AttachmentUtil.getInstance().moveAttachments(outputFile, path, attachmentID, null);
        if (!moved) {
            throw new SDPAPIException(4004);
        }
        return attachmentObject;
    }

    protected void copyThePdf(File outputFile, HttpServletResponse response, HttpServletRequest request) throws Exception {
        // The workOrderID parameter must be numeric; Long.valueOf throws NumberFormatException
        // when it is missing or malformed.
        Long woID = Long.valueOf(request.getParameter("workOrderID"));
        JSONObject attachmentObject = getPDFAsAttachmentObj(outputFile, woID, null);
        Long attachmentID = attachmentObject.getLong("id");
        PrintWriter out = response.getWriter();
        if (attachmentID == null) {
            out.print("Error occurred while adding jobsheet as attachment");
        } else {
            JSONArray list = new JSONArray();
            JSONArray attachmentObjectArray = new JSONArray();
            attachmentObjectArray.put(attachmentObject);
            // The body is printed with nested arrays, as [[{attachment}]].
            list.put(attachmentObjectArray);
            out.print(list);
        }
    }

    /*
     * Jobsheet URLs generated for notifications are sanitized and used
     * directly; all other URLs are handled by the parent class.
     */
    @Override
    public PDFGen setResourceURL(String resourceUrl) {
        if (resourceUrl.contains("JobSheet_for_ct_notif_")) {
            // The field is set directly and this instance is returned, so the call chains like the
            // parent version.
            url = SecurityUtil.getInstance().removeOSCommandInjectionChars(resourceUrl);
            return this;
        }
        return super.setResourceURL(resourceUrl);
    }
}
