package com.ralnoro.svcs.security.authentication.logon;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Tells the {@link TimeoutController} whether the logon is configured to always log off on time out,
 * through the request attribute it reads.
 */
public class LogoffOnTimeoutInterceptor extends HandlerInterceptorAdapter {

   private boolean logoffOnTimeout;

   @Override
   public boolean preHandle(
         HttpServletRequest   request,
         HttpServletResponse  response,
         Object               handler
   ) {
      // Set on every request, and false unless configured.
      request.setAttribute("sas_svcs_logon_LogoffOnTimeout", logoffOnTimeout);
      // Always lets the request go on to the handler.
      return true;
   }

   /**
    * Sets whether to log off on time out.
    * @param logoffOnTimeout
    */
   public void setLogoffOnTimeout(boolean logoffOnTimeout) {
      this.logoffOnTimeout = logoffOnTimeout;
   }
}
