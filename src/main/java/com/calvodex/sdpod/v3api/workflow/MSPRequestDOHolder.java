/*
 * Resolves rule variables for a request workflow. Names starting with "Jobsheet" become a PDF
 * attachment object, and every other name goes to the parent holder. For a job-sheet variable,
 * getValue reads the request id from the new entity JSON and takes a job sheet id from the name's
 * suffix. generateJobSheetPDF loads the job sheet description, fills in request variables, makes
 * image sources absolute through setSrcPath, and appends stylesheet links through
 * addStylesInDescription. It then wraps the result in a fixed HTML page, writes it under the
 * root's lib/phantomjs folder and hands that file's URL to the PDF generator. The temporary HTML
 * file is scheduled for deletion whether generation succeeds or fails.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.servicedesk.utils.MSPPDFGen;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MSPRequestDOHolder extends RequestDOHolder{

	private static Logger logger = Logger.getLogger(MSPRequestDOHolder.class.getName());
	
	public MSPRequestDOHolder(Entity ent, JSONObject oldobj, JSONObject newobj) {
		super(ent, oldobj, newobj);
	}

	@Override
	public BaseType getValue(Variable variable) {
		
		JSONObject attachMentObj;
		String varName = variable.getName();

		// A bare "Jobsheet" name, or one whose suffix is not a number, leaves jobSheetId null;
		// variable substitution then falls back to the default job sheet id.
		if (varName != null && varName.startsWith("Jobsheet")) {
			Long requestId = this.getNewEntityObject().getLong("id");
			Long jobSheetId = null;

			if (varName.startsWith("Jobsheet.")) {
				// For "Jobsheet.Print_17" the text after the last underscore is "17", giving 17.
				// With no underscore, lastIndexOf returns -1, so the whole name is parsed, fails,
				// and is logged.
				int index = varName.lastIndexOf("_");
				try {
					jobSheetId = Long.valueOf(varName.substring(index + 1));
				} catch (NumberFormatException e) {
					logger.log(Level.SEVERE, "Exception occurred while trying to get jobsheet id from dollar variable.");
				}
			}
			
			attachMentObj=generateJobSheetPDF(requestId, jobSheetId);
			return BaseType.getBaseType(attachMentObj);
		}
		return super.getValue(variable);
	}
	private JSONObject generateJobSheetPDF(Long requestId , Long jobSheetId) {

		// Removes the "bin/../" segment so paths built from rootPath start at the install root,
		// e.g. "/opt/sd/bin/../" becomes "/opt/sd/".
		String rootPath = SDDataManager.getInstance().getRootDir().replace("bin" + File.separator + ".." + File.separator, "");
		// The request id and job sheet id are part of the file name, so generations for different
		// pairs write separate files. A null job sheet id appears as "null".
		String fileName = rootPath+ "lib" + File.separator + "phantomjs" + File.separator + "JobSheet_for_ct_notif_" + requestId + "_" + jobSheetId + ".html";
	    File outputFile = new File(fileName);
	    try {
	    	
			JobSheetUtil jobSheetUtil = JobSheetUtil.getInstance();
			DataObject jobSheetDO = jobSheetUtil.getJobSheetDO(jobSheetId);
			Row jobSheetRow = jobSheetDO.getFirstRow("JobSheet");
			String descr = (String) jobSheetRow.get("JOBSHEETDESCRIPTION");
			String tempName = null;
			// The job sheet name is only used as the attachment name when an explicit id was
			// parsed; otherwise null is passed on.
			if (jobSheetId != null) {
				tempName = (String)jobSheetRow.get("JOBSHEET_NAME");	
			}
			DataObject dobj = DataAccessUtil.getInstance().get(NotificationFactory.getInstance().getSelectQuery("Request", requestId));
			descr = jobSheetUtil.replaceVariablesForJobSheet(descr, dobj, requestId, jobSheetId==null?jobSheetUtil.getDefaultJobSheetId():jobSheetId, null);
		
			// Images are turned into absolute URLs because the renderer loads this page from a
			// local file URL, not from the web server.
			descr = setSrcPath(descr, rootPath);
			descr = addStylesInDescription(descr, rootPath);	

	        descr = "<html lang='en' dir='ltr'>" +
	                "<head>" +
	                "<meta charset='utf-8'>" +
	                "<title></title>" +
	                "</head>" +
	                "<body width='708px'>" +
	                "<table border='0' cellpadding='0' cellspacing='0' align='center' width='100%'>" +
	                "<tbody>" +
	                "<tr>" +
	                "<td width='5%' class='noPrint'> " +
	                "</td>" +
	                "<td width='90%'>" + 
	                "<table border='0' cellpadding='0' cellspacing='0' align='center' width='100%'>" +
	                "<tbody><tr>" +
	                "<td class='paddingTen'>" +
	                "<span class='breadcrumbBold'>" + descr + "</span>" +
	                "</td>" +
	                "</tr>" +
	                "</tbody>" +
	                "</table>" +
	                "</td>" +
	                "<td width='5%' class='noPrint'> " +
	                "</td>" +
	                "</tr>" +
	                "</tbody>" +
	                "</table>" +
	                "</body>" +
	                "</html>";
	        // The HTML must be on disk before the generator is pointed at its file URL below. The
	        // 708 page width matches the body width set above.
	        FileUtils.writeStringToFile(outputFile, descr, "UTF-8");
	        MSPPDFGen pdfGen = MSPPDFGen.getInstance();
	        pdfGen.setPageDimensions("850", "708")
	        .setCredentials("dummy", "dummy")
	        .setTimeLapse("5")
	        .setResourceURL(outputFile.toURL().toString())
	        .generate("JobSheet.pdf", "JobSheet");
	        return pdfGen.getPDFAsAttachmentObj(null, requestId, tempName);
	        
	    } catch (Exception e) {
            // Any failure is printed and control falls through to the final return null, after the
            // finally block has scheduled the cleanup.
            e.printStackTrace();
            
        } finally {
		     // Deletion runs 10 ms later on its own thread. Calling shutdown straight away still
		     // lets that delayed task run, because a scheduled executor by default carries out
		     // pending delayed tasks after shutdown.
		     final ScheduledExecutorService scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
		     try {
		    	 scheduleExecutor.schedule(()->outputFile.delete(),10,TimeUnit.MILLISECONDS);
		     } finally {
		       scheduleExecutor.shutdown();
		     }
		    
		}
		
		return null;
		
	}
	private String setSrcPath(String descr, String rootPath) {
		try {
			Document htmlDoc = Jsoup.parse(descr);	

			Elements imgElements = htmlDoc.getElementsByTag("img");	
			for (Element imagElement : imgElements) {	

				String imgSrc = imagElement.attr("src");	
				if(imgSrc.startsWith("/api/v3")) {						//This is an inline image
					// A src that already has a query with a key is taken as already tokenised and
					// left as it is.
					if(imgSrc.contains("?") && imgSrc.contains("key=")) {
						continue;
					}
					else
					{
						try
						{
							NavigationInfo navInfo = (EntityLocator.getURIParseResult(imgSrc)).navigationInfo;
							Long entityId = navInfo.getParentId();
							String entityName = navInfo.getParentEntity().getName();
							imgSrc = ServiceDeskUtil.getInstance().getScheme() + "://localhost:" + ServiceDeskUtil.getInstance().getPort() + imgSrc + (imgSrc.contains("?") ? "&" : "?") + "key=" + InlineImageUtil.getInstance().getImageToken(entityName, entityId, null);
							imagElement.attr("src", imgSrc);
						}
						catch (Exception ex) 
						{
							// A failure for one image is logged and that src stays unchanged; the
							// loop goes on with the other images.
							logger.log(Level.SEVERE,"Exception while trying to replace inline image url",ex);
						}
					}
				}				
				else if (!imgSrc.matches("(?i)(https?|data):.*"))
				{
					// Any other src but a web address or data URI is read as a path under the root
					// and turned into a file URL.
					imgSrc = rootPath+imgSrc;
					imagElement.attr("src", (new File(imgSrc)).toURL().toString());
				}
			}
			// Only the body's inner HTML is returned, so head content in the parsed description is
			// dropped.
			descr = htmlDoc.body().html();

		} catch (MalformedURLException e) {
			// descr is only reassigned after the loop, so on this error the description comes back
			// exactly as it was passed in.
			e.printStackTrace();
		}
		return descr;

	}
	/**
	 * Appends link tags whose href values are filesystem paths under rootPath. There are four
	 * files from webapps/ROOT/style and two component stylesheets.
	 */
	private String addStylesInDescription(String descr, String rootPath) throws IOException {
		String cssFiles[] = new String[4];
		cssFiles[0] = "jobsheet.css";
		cssFiles[1] = "sdmspstyle.css";
		cssFiles[2] = "sdStyle.css";
		cssFiles[3] = "ui-fix.css";
		String filePath;
		String basePath = rootPath + "webapps" + File.separator + "ROOT" + File.separator + "style" + File.separator;
		for (String cssFile : cssFiles) {

			filePath = basePath + cssFile;
			descr = descr + "<link rel='stylesheet' type='text/css' href='" + filePath + "'>";
		}
		// These two paths use "/" literally rather than File.separator.
		descr = descr + "<link rel='stylesheet' type='text/css' href='" + rootPath + "zohocomponents/css/zohocomponents.min.css'>";
		descr = descr + "<link rel='stylesheet' type='text/css' href='" + rootPath + "ze/css/editor.min.css'>";
		return descr;
	}
	
}
