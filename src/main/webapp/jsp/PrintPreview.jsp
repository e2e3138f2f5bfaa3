<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Job Sheet</title></head>
<body>
<% if (!((String) request.getAttribute("notClosedReq")).trim().isEmpty()) { %>
<p id="notClosedReq">Requests still pending, left out of the job sheet: ${notClosedReq}</p>
<% } %>
<div id="PrintPreview">${PrintPreview}</div>
</body>
</html>
