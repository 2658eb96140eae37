<%@ page contentType="text/plain; charset=UTF-8" %>
Your session has timed out.
params=${params}
