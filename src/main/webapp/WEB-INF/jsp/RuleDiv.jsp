<%@ page trimDirectiveWhitespaces="true" contentType="text/html; charset=UTF-8" import="java.util.List,java.util.Map,org.apache.struts.util.ResponseUtils" %>
<%! static String h(Object value) { return value == null ? "" : ResponseUtils.filter(value.toString()); } %>
<% Map values = (Map) request.getAttribute("values");
List items = (List) request.getAttribute("itemArrayList");
String tag = "selectBox".equals(values.get("popup")) ? "select" : "datalist"; %>
<div class="ruleDiv">
<% for (Object name : values.keySet()) { %>
<input type="hidden" name="<%= h(name) %>" value="<%= h(values.get(name)) %>">
<% } %>
<label><%= h(values.get("criteria")) %></label>
<% if (tag.equals("datalist")) { %><input type="text" name="value" list="ruleItems"><% } %>
<<%= tag %> id="ruleItems" name="value">
<% if (items != null) for (Object item : items) { %>
<option value="<%= h(((List) item).get(0)) %>"><%= h(((List) item).get(1)) %></option>
<% } %>
</<%= tag %>>
</div>
