<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.ralnoro.contentserver.j2ee.controller.NodeDTO" %>
<% Map<String, Object> model = (Map<String, Object>) request.getAttribute("model"); %>
<html><body>
<h1>Contents of ${model.path}</h1>
<form method="post" action="dircontents.htm">
<input type="hidden" name="path" value="${model.path}"/>
<table>
<tr><th>delete</th><th>name</th><th>path</th><th>type</th><th>created</th><th>modified</th></tr>
<% for (NodeDTO n : (List<NodeDTO>) model.get("nodes")) { %>
<tr><td><input type="checkbox" name="deletes" value="<%= n.getName() %>"/></td><td><%= n.getName() %></td>
<td><%= n.getPath() %></td><td><%= n.getType() %></td><td><%= n.getCreated() %></td><td><%= n.getModified() %></td></tr>
<% } %>
</table>
New folder: <input type="text" name="newfolder"/> <input type="submit" value="Apply"/>
</form>
</body></html>
