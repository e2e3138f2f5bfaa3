package com.adventnet.servicedesk;

/**
 * A failure of the product whose message may be shown to the user.
 */
public class ServiceDeskException extends Exception
{
	public ServiceDeskException(String message)
	{
		super(message);
	}
}
