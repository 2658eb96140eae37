<%@ page contentType="text/plain; charset=UTF-8" %>
userName=${userName}
credentials=${credentials}
