<%@ page trimDirectiveWhitespaces="true" contentType="text/html; charset=UTF-8" import="org.apache.struts.util.ResponseUtils" %>
<%! static String h(Object value) { return value == null ? "" : ResponseUtils.filter(value.toString()); } %>
<label><%= h(request.getParameter("criteria")) %></label>
<input type="text" name="value" data-type="<%= h(request.getParameter("propType")) %>">
