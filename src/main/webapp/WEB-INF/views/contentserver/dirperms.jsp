<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.security.Principal,javax.jcr.security.Privilege" %>
<% Map<String, Object> model = (Map<String, Object>) request.getAttribute("model"); %>
<html><body>
<h1>Permissions of ${model.path}</h1>
<p>type=${model.nodeType} owner=${model.owner}</p>
<table>
<tr><th>principal</th><th>privileges</th></tr>
<% for (Map.Entry<Principal, List<Privilege>> e : ((Map<Principal, List<Privilege>>) model.get("privMap")).entrySet()) { %>
<tr><td><%= e.getKey().getName() %></td><td><% for (Privilege p : e.getValue()) { %><%= p.getName() %> <% } %></td></tr>
<% } %>
</table>
</body></html>
