<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Not authorised</title></head>
<body><p>You are not authorised to perform this operation.</p></body>
</html>
