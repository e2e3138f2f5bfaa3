package com.adventnet.servicedesk.common;

/**
 * A field of a request form and whether it must be filled.
 */
public class FieldDetail
{
	private final String name;
	private boolean mandatory;

	public FieldDetail(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public boolean isMandatory()
	{
		return mandatory;
	}

	public void setMandatory(boolean mandatory)
	{
		this.mandatory = mandatory;
	}
}
