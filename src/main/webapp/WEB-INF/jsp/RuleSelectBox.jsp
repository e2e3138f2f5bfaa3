<%@ page trimDirectiveWhitespaces="true" contentType="text/html; charset=UTF-8" import="java.util.List,org.apache.struts.util.ResponseUtils" %>
<%! static String h(Object value) { return value == null ? "" : ResponseUtils.filter(value.toString()); } %>
<label><%= h(request.getParameter("criteria")) %></label>
<select name="value" multiple>
<% List items = (List) request.getAttribute("itemArrayList");
if (items != null) for (Object item : items) { %>
<option value="<%= h(((List) item).get(0)) %>"><%= h(((List) item).get(1)) %></option>
<% } %>
</select>
