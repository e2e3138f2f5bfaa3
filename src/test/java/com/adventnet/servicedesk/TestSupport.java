package com.adventnet.servicedesk;

import com.adventnet.authentication.SignInFilter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shared test fixture: a new in-memory database per test with schema.sql and seed.sql, the seeded
 * administrator signed in, plain SQL access, and a servlet request and response for actions.
 */
public class TestSupport
{
	private static final AtomicInteger DATABASES = new AtomicInteger();

	/** A new database and server home; the administrator (user 1) is the current user. */
	public static void newDatabase() throws Exception
	{
		System.setProperty("server.home", Files.createTempDirectory("sdp").toString());
		System.setProperty("sdp.db.url", "jdbc:h2:mem:test" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
		SignInFilter.setUserId(1L);
		MSPThreadLocal.set(null);
	}

	public static void execute(String sql) throws Exception
	{
		try (Statement statement = RelationalAPI.getInstance().getConnection().createStatement())
		{
			statement.execute(sql);
		}
	}

	/** The first column of the first row, or null. */
	public static Object value(String sql) throws Exception
	{
		try (Statement statement = RelationalAPI.getInstance().getConnection().createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** A request with these parameters; its attributes are kept. */
	public static HttpServletRequest request(String method, Map<String, String> parameters)
	{
		Map<String, Object> attributes = new HashMap<>();
		return (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, m, args) -> {
			switch (m.getName())
			{
				case "getMethod": return method;
				case "getParameter": return parameters.get(args[0]);
				case "getParameterValues": return parameters.containsKey(args[0]) ? new String[] {parameters.get(args[0])} : null;
				case "getParameterMap": return Collections.unmodifiableMap(parameters);
				case "getAttribute": return attributes.get(args[0]);
				case "setAttribute": return attributes.put((String) args[0], args[1]);
				case "removeAttribute": return attributes.remove(args[0]);
				case "getLocale": return Locale.ENGLISH;
				case "getContextPath": return "";
				default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
			}
		});
	}

	/** A response whose body goes to body and whose redirect and status go to sent. */
	public static HttpServletResponse response(StringWriter body, Map<String, Object> sent)
	{
		PrintWriter writer = new PrintWriter(body, true);
		return (HttpServletResponse) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class[] {HttpServletResponse.class}, (proxy, m, args) -> {
			switch (m.getName())
			{
				case "getWriter": return writer;
				case "sendRedirect": return sent.put("redirect", args[0]);
				case "sendError":
				case "setStatus": return sent.put("status", args[0]);
				case "encodeURL":
				case "encodeRedirectURL": return args[0];
				default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
			}
		});
	}
}
