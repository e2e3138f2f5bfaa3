package com.calvodex.servicedesk.utils;

import static com.adventnet.servicedesk.TestSupport.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.TestSupport;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class MSPPDFGenTest
{
	@After
	public void tearDown()
	{
		System.clearProperty("server.home");
		System.clearProperty("sdp.db.url");
	}

	@Test
	public void pdfsAreAttachedToTheRequestsNotifications() throws Exception
	{
		TestSupport.newDatabase();
		File pdf = new File(System.getProperty("server.home"), "out.pdf");
		Files.write(pdf.toPath(), "pdf".getBytes());
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'Sheet-${workorderid}' WHERE PARAMETER = 'FileName'");
		MSPPDFGen pdfGen = MSPPDFGen.getInstance();
		StringWriter body = new StringWriter();
		pdfGen.copyThePdf(pdf, TestSupport.response(body, new HashMap<>()), TestSupport.request("POST", Map.of("workOrderID", "5")));
		JSONObject attachment = new JSONArray(body.toString()).getJSONArray(0).getJSONObject(0);
		assertEquals("Sheet-5.pdf 3", attachment.getString("name") + " " + attachment.getLong("attachmentsize"));
		assertTrue(new File(System.getProperty("server.home"), attachment.getString("path") + "/out.pdf").exists());
		Files.write(pdf.toPath(), "pdf".getBytes());
		assertEquals("Sheet-5_AB_C.pdf", pdfGen.getPDFAsAttachmentObj(pdf, 5L, "A B:C").getString("name"));
		assertThrows(SDPAPIException.class, () -> pdfGen.getPDFAsAttachmentObj(pdf, 5L, null));
		// notification job sheet URLs lose shell characters
		assertEquals("file:/x/JobSheet_for_ct_notif_5.htmlrm", pdfGen.setResourceURL("file:/x/JobSheet_for_ct_notif_5.html;rm").url);
		assertEquals("file:/x/a;b", pdfGen.setResourceURL("file:/x/a;b").url);
	}
}
