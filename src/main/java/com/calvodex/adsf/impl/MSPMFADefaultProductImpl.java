/*
 * Replaces the product access-rule lookup: the parent method still runs, but its result is
 * discarded and the rule ID comes from MSPTFAUtil for the given user.
 */
package com.calvodex.adsf.impl;

import com.calvodex.adsf.utils.MSPTFAUtil;
import com.calvodex.wsmfw.ids.authn.base.common.interfaces.impl.MFADefaultProductImpl;

import javax.servlet.http.HttpServletRequest;

public class MSPMFADefaultProductImpl extends MFADefaultProductImpl {

	@Override
	public Long getAccessRuleIDForProduct(Long userId, String moduleName, String resourceName, HttpServletRequest request) {
		super.getAccessRuleIDForProduct(userId, moduleName, resourceName, request);
		try {
			return MSPTFAUtil.getInstance().getAccessRuleIdForGivenUser(userId);
		} catch (Exception e) {
			// Any checked failure from the lookup is rethrown unchecked, so callers never receive
			// a null fallback.
			throw new RuntimeException(e);
		}
	}
	
}
