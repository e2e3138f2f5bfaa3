/*
 * Builds a database with one request and one job sheet, then reads job-sheet variables through
 * MSPRequestDOHolder. It checks the attachment row and the PDF that the variable produces, the
 * fallback for a non-numeric sheet id, and a plain field of the request JSON.
 */
package com.calvodex.sdpod.v3api.workflow;

import static com.adventnet.servicedesk.TestSupport.*;
import static org.junit.Assert.*;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;

import java.io.File;
import java.nio.file.Paths;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class MSPRequestDOHolderTest
{
	@After
	public void tearDown()
	{
		System.clearProperty("server.home");
	}

	@Test
	public void jobSheetVariablesAttachTheJobSheetAsPDF() throws Exception
	{
		newDatabase();
		// Writes server.home back with a trailing separator. The same string is the base that the
		// attachment path is resolved against below, and tearDown clears it.
		String home = System.getProperty("server.home") + File.separator;
		System.setProperty("server.home", home);
		execute("INSERT INTO WorkOrder (WORKORDERID, REQUESTERID) VALUES (5, 1)");
		execute("INSERT INTO JobSheet (JOBSHEETID, JOBSHEET_NAME, JOBSHEETDESCRIPTION) VALUES (2, 'Field Sheet', '<p>Work of ${Requester}</p><img src=\"/logo.png\">')");
		MSPRequestDOHolder holder = new MSPRequestDOHolder(Entity.getByName("request"), null, new JSONObject("{id: 5, subject: 'Printer'}"));
		// The part of the variable name after the last underscore is the job sheet id 2. The
		// expected attachment name joins work order 5 with the sheet name "Field Sheet" minus its
		// space.
		JSONObject attachment = (JSONObject) holder.getValue(new Variable("Jobsheet.Field Sheet_2")).getValue();
		assertEquals(5L, value("SELECT WORKORDERID FROM Attachment WHERE MODULE = 'notification' AND NAME = 'JobSheet_5_FieldSheet.pdf'"));
		try (PDDocument pdf = PDDocument.load(Paths.get(home, attachment.getString("path"), "JobSheet.pdf").toFile()))
		{
			// ${Requester} in the description is filled from requester 1 of work order 5.
			assertTrue(new PDFTextStripper().getText(pdf).contains("Work of administrator"));
		}
		// an id that is not a number gives the default job sheet
		assertEquals("JobSheet_5.pdf", ((JSONObject) holder.getValue(new Variable("Jobsheet.x_abc")).getValue()).get("name"));
		assertEquals("Printer", holder.getValue(new Variable("subject")).getValue());
	}
}
