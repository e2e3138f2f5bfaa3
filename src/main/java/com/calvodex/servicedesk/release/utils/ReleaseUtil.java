package com.calvodex.servicedesk.release.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * Releases: the users their roles may take, and the placeholders of their notifications.
 */
public class ReleaseUtil
{
	/**
	 * Whether the user fits the user type of a release role: SDRM a user with the SDReleaseManager
	 * role, SGT and ST a technician (of the release's site when it has one), ALL any user.
	 */
	public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj, JSONObject templateJSON) throws Exception
	{
		ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
		Long userId = user.getLong("id");
		boolean valid = "ALL".equals(userType) || "Technician".equals(serviceDeskUtil.getUserType(userId));
		if ("SDRM".equals(userType))
		{
			valid = serviceDeskUtil.isUserContainsRole("SDReleaseManager", userId);
		}
		if (valid && ("SGT".equals(userType) || "ST".equals(userType)) && releaseobj.optJSONObject("site") != null)
		{
			valid = serviceDeskUtil.getUserSites(userId).containsKey(releaseobj.getJSONObject("site").getLong("id"));
		}
		if (!valid)
		{
			throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, roleName);
		}
	}

	/** Placeholder to label of a release notification; the base release placeholders are not part of this project. */
	public HashMap<String, String> getReleaseVariables(ResourceBundle bnd, String notificationType, boolean forSubject)
	{
		return new HashMap<>();
	}
}
