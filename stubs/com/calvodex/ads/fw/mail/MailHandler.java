// Plain stand-in for the mail framework's handler (com.calvodex.ads.fw.mail): tells whether an
// outgoing mail server is configured, from the setting mail.server of product.properties (a system
// property of the same name overrides it).
package com.calvodex.ads.fw.mail;

import java.io.InputStream;
import java.util.Properties;

public class MailHandler
{
	public static boolean isMailConfigured() throws Exception
	{
		Properties settings = new Properties();
		try (InputStream in = MailHandler.class.getResourceAsStream("/product.properties"))
		{
			settings.load(in);
		}
		String server = System.getProperty("mail.server", settings.getProperty("mail.server"));
		return server != null && !server.trim().isEmpty();
	}
}
