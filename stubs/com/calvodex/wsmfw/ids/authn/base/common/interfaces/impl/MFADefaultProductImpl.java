// Plain stand-in for the identity framework's product hook for multi-factor sign-in
// (com.calvodex.wsmfw): a product names the access rule that applies to a user; by default none.
package com.calvodex.wsmfw.ids.authn.base.common.interfaces.impl;

import javax.servlet.http.HttpServletRequest;

public class MFADefaultProductImpl
{
	/** The access rule of the user for the module and resource, or null for none. */
	public Long getAccessRuleIDForProduct(Long userId, String moduleName, String resourceName, HttpServletRequest request)
	{
		return null;
	}
}
