package com.calvodex.servicedesk.mail.core;

/**
 * A mail that mail processing turns into a request or a reply: its addresses, and the user id of
 * its sender once the sender is known.
 */
public class IncomingMail
{
	public Long userId;
	private final String fromAddress;
	private final String toAddress;
	private final String ccAddress;

	/** Comma-separated addresses; "Not Provided" or null where the mail has none. */
	public IncomingMail(String fromAddress, String toAddress, String ccAddress)
	{
		this.fromAddress = fromAddress;
		this.toAddress = toAddress;
		this.ccAddress = ccAddress;
	}

	public String getFromAddress()
	{
		return fromAddress;
	}

	public String getToAddress()
	{
		return toAddress;
	}

	public String getCcAddress()
	{
		return ccAddress;
	}
}
