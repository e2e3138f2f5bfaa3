// Plain stand-in for the sign-in service: a filter on *.do that takes the login name of HTTP Basic
// authentication, looks it up in AaaLogin.NAME and makes that USER_ID the current user of the
// request; an unknown or missing name gets 401. The password is not checked. Code that is not
// called over HTTP sets the current user with setUserId.
package com.adventnet.authentication;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter
{
	private static final ThreadLocal<Long> CURRENT_USER = new ThreadLocal<>();

	public static Long getUserId()
	{
		return CURRENT_USER.get();
	}

	public static void setUserId(Long userId)
	{
		CURRENT_USER.set(userId);
	}

	@Override
	public void init(FilterConfig config)
	{
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		String header = ((HttpServletRequest) request).getHeader("Authorization");
		Long userId = null;
		if (header != null && header.startsWith("Basic "))
		{
			String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			String loginName = credentials.split(":", 2)[0];
			try
			{
				userId = (Long) RelationalAPI.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL))
						.getFirstValue("AaaLogin", "USER_ID");
			}
			catch (Exception e)
			{
				throw new ServletException(e);
			}
		}
		if (userId == null)
		{
			((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"ServiceDesk\"");
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		setUserId(userId);
		try
		{
			chain.doFilter(request, response);
		}
		finally
		{
			setUserId(null);
		}
	}
}
