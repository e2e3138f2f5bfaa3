/*
 * Tests that MSPPDFGen copies a PDF into a work order's notification attachments and reports it in
 * the JSON it writes to the response. The test writes a three-byte file under server.home, sets
 * the FileName pattern, posts copyThePdf for workOrderID 5 and reads the attachment from the first
 * inner array of the response body.
 */
package com.calvodex.servicedesk.utils;

import static com.adventnet.servicedesk.TestSupport.*;
import static org.junit.Assert.*;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MSPPDFGenTest
{
	@Test
	public void pdfsAreAttachedToTheRequestsNotifications() throws Exception
	{
		newDatabase();
		File pdf = new File(System.getProperty("server.home"), "out.pdf");
		Files.write(pdf.toPath(), "pdf".getBytes());
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'Sheet-${workorderid}' WHERE PARAMETER = 'FileName'");
		MSPPDFGen pdfGen = MSPPDFGen.getInstance();
		StringWriter body = new StringWriter();
		pdfGen.copyThePdf(pdf, response(body, new HashMap<>()), request("POST", Map.of("workOrderID", "5")));
		JSONObject attachment = new JSONArray(body.toString()).getJSONArray(0).getJSONObject(0);
		// The pattern Sheet-${workorderid} with work order 5 gives Sheet-5.pdf, and 3 is the byte
		// length of "pdf" written above.
		assertEquals("Sheet-5.pdf 3", attachment.get("name") + " " + attachment.get("attachmentsize"));
		assertTrue(new File(System.getProperty("server.home"), attachment.getString("path") + "/out.pdf").exists());
		// A null third argument is expected to end in SDPAPIException, not in a result.
		assertThrows(SDPAPIException.class, () -> pdfGen.getPDFAsAttachmentObj(pdf, 5L, null));
		// The semicolon is expected to be removed from the URL, so ";rm" becomes "rm".
		assertEquals("file:/JobSheet_for_ct_notif_5.htmlrm", pdfGen.setResourceURL("file:/JobSheet_for_ct_notif_5.html;rm").url);
	}
}
