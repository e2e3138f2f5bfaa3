package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The product's wrapper of a servlet request.
 */
public class SDRequestWrapper extends HttpServletRequestWrapper
{
	public SDRequestWrapper(HttpServletRequest request)
	{
		super(request);
	}
}
