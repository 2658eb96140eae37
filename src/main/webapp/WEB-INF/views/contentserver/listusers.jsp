<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.ralnoro.contentserver.j2ee.controller.PrincipalDTO" %>
<% Map<String, Object> model = (Map<String, Object>) request.getAttribute("model"); %>
<html><body>
<h1>Users and groups</h1>
<p>path=${model.path} now=${model.now}</p>
<table>
<tr><th>name</th><th>type</th></tr>
<% for (PrincipalDTO p : (List<PrincipalDTO>) model.get("principals")) { %>
<tr><td><%= p.getName() %></td><td><%= p.getType() %></td></tr>
<% } %>
</table>
</body></html>
