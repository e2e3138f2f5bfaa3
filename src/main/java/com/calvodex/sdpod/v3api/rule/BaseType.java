package com.calvodex.sdpod.v3api.rule;

/**
 * The value of a rule variable.
 */
public class BaseType
{
	private final Object value;

	private BaseType(Object value)
	{
		this.value = value;
	}

	public static BaseType getBaseType(Object value)
	{
		return new BaseType(value);
	}

	public Object getValue()
	{
		return value;
	}
}
