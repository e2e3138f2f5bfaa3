package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;

/**
 * Renders the HTML page at a URL to a PDF file in the PDF folder (lib/phantomjs under the
 * server's home), in-process.
 */
public class PDFGen
{
	public static final String PHANTOM_LOCATION = SDDataManager.getInstance().getRootDir() + File.separator + "lib" + File.separator + "phantomjs" + File.separator;

	protected String url;
	protected String outputFileName;
	private float height = 1123;
	private float width = 794;

	/** The page's height and width in CSS pixels. */
	public PDFGen setPageDimensions(String height, String width)
	{
		this.height = Float.parseFloat(height);
		this.width = Float.parseFloat(width);
		return this;
	}

	/** The in-process renderer reads the page itself: it needs no credentials. */
	public PDFGen setCredentials(String userName, String password)
	{
		return this;
	}

	/** The in-process renderer runs no scripts: it needs no time to wait for the page. */
	public PDFGen setTimeLapse(String seconds)
	{
		return this;
	}

	public PDFGen setResourceURL(String resourceUrl)
	{
		url = resourceUrl;
		return this;
	}

	/** Renders the page to the file of that name in the PDF folder, with the title. */
	public void generate(String outputFileName, String title) throws Exception
	{
		this.outputFileName = outputFileName;
		Document page;
		try (InputStream in = new URL(url).openStream())
		{
			page = Jsoup.parse(in, "UTF-8", url);
		}
		page.title(title);
		File output = new File(PHANTOM_LOCATION + outputFileName);
		output.getParentFile().mkdirs();
		try (OutputStream out = Files.newOutputStream(output.toPath()))
		{
			PdfRendererBuilder builder = new PdfRendererBuilder();
			builder.useDefaultPageSize(width / 96, height / 96, PdfRendererBuilder.PageSizeUnits.INCHES);
			builder.withW3cDocument(new W3CDom().fromJsoup(page), url);
			builder.toStream(out);
			builder.run();
		}
	}
}
