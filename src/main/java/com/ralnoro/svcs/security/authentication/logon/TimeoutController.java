package com.ralnoro.svcs.security.authentication.logon;

import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;
import org.springframework.web.servlet.mvc.Controller;

/**
 * TimeoutController is the default controller that is invoked in the event
 * of a time out. It builds all parameters passed in and outputs them to the
 * timeout page.
 * 
 */
public class TimeoutController extends AbstractController {

   private String timeoutView;
   private Controller logoutController;
   
   @SuppressWarnings("unchecked")
   @Override
   protected ModelAndView handleRequestInternal(
         HttpServletRequest   request,
         HttpServletResponse  response
   ) throws Exception {
      
      // Are we configured to always log off on time out?
      if ((Boolean)request.getAttribute("sas_svcs_logon_LogoffOnTimeout")) {
         
         // Mark the request as timed out and hand it to the logout controller
         request.setAttribute("sas_svcs_logon_TimedOut", true);
         // The logout controller gets the same request and response, so the timed-out flag set
         // just above is visible to it; nothing past this return runs on that path.
         return logoutController.handleRequest(request, response);
      }

      // Are not logging off on time out, so init and throw up the timeout page
      Map paramMap = request.getParameterMap();
      StringBuilder paramString = new StringBuilder();
      for(Object key : paramMap.keySet()) {
         String[] value = (String[]) paramMap.get(key);
         // Only the first value of each parameter is kept; a key with several values loses the
         // rest, and a key with an empty value array is dropped.
         if (value.length > 0) {
            if (paramString.length() != 0) {
               paramString.append("&");
            }
            // Keys and values are URL-encoded as UTF-8, so for example "a b" becomes "a+b" and the
            // joined string can be placed in a query string.
            paramString.append(URLEncoder.encode(String.valueOf(key), "UTF-8"))
                       .append("=")
                       .append(URLEncoder.encode(value[0], "UTF-8"));
         }
      }
      
      // The timeout view reads the rebuilt query string from this attribute; it is empty when no
      // parameters were passed.
      request.setAttribute("params", paramString.toString());
      return new ModelAndView(timeoutView);
   }   
   
   /**
    * Sets the name of the timeout view.
    * @param timeoutView
    */
   public void setTimeoutView(String timeoutView) {
      this.timeoutView = timeoutView;
   }
   
   /**
    * Sets the logout controller object.
    * @param logoutController
    */
   public void setLogoutController(Controller logoutController) {
      this.logoutController = logoutController;
   }
}
