<%@ page contentType="text/plain; charset=UTF-8" %>
You are logged off.
timedOut=${requestScope.sas_svcs_logon_TimedOut}
