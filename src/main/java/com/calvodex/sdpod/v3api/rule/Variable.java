package com.calvodex.sdpod.v3api.rule;

/**
 * A variable of a rule or template, by name.
 */
public class Variable
{
	private final String name;

	public Variable(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
