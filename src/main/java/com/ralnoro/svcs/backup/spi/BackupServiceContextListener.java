/*
 * Reacts to Spring context refresh events by setting up backup scheduling once per JVM, then
 * clearing in-progress nodes when configured hosts exist. Setup authenticates as the configured
 * user, resolves a user context, a session context and the auth server, then reads the stored
 * backup schedule and passes it back to setBackupSchedule. Success sets the static flag on
 * BackupSchedulingServiceImpl, so later refreshes skip setup. The cleanup step runs on every
 * refresh that does not fail setup, inside a session started and ended through sessionManager.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.svcs.backup.client.BackupConfiguration;
import com.ralnoro.svcs.backup.client.BackupSchedule;
import com.ralnoro.svcs.backup.client.BackupService;
import com.ralnoro.svcs.backup.dao.OMRDeploymentBackupConfiguration;
import com.ralnoro.svcs.backup.dao.XMLOperationDAO;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

public class  BackupServiceContextListener implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger logger = Logger.getLogger(BackupServiceContextListener.class);
	UserServiceInterface userService; 
	   SessionServiceInterface sessionService; 
	  
	   /**
	    * Used both as the security principal and as the name looked up through the user service,
	    * so it has to name an existing user.
	    */
	   String username;
	   
	   String password;
	   
	   
	   public BackupServiceContextListener(){
		   logger.trace(RB.getStringResource("BackupServiceContextListener.app.context.listener.created.txt"));
	   }
	   
	   public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}
		
	  public UserServiceInterface getUserService() {
	      return userService;
	   }

	   public void setUserService(UserServiceInterface userService) {
	      this.userService = userService;
	   }

	   public SessionServiceInterface getSessionService() {
	      return sessionService;
	   }

	   public void setSessionService(SessionServiceInterface sessionService) {
	      this.sessionService = sessionService;
	   }	

	   @Autowired @Qualifier("BackupService")
	   BackupService backupService; 
		  
	   @Autowired @Qualifier("BackupSchedulingService")
	   BackupSchedulingServiceImpl backupSchedulingService;
	   
	   @Autowired @Qualifier("XMLOperationDAO")
	   private XMLOperationDAO xmlOperationDAO;
	   
	   @Autowired
	   private SessionManager sessionManager;
	   
	   @Autowired
	   private OMRDeploymentBackupConfiguration omrDeploymentConf;
	   
	   ServerInterface server;
	   
		@Override
		public void onApplicationEvent(ContextRefreshedEvent event){
			   logger.debug("Received ContextRefreshedEvent.");
			   // ContextRefreshedEvent is published on every context refresh, so this static flag
			   // keeps setup from repeating within this JVM.
			   if(!BackupSchedulingServiceImpl.isSchedulerRunning()){
				   /* Schedule should run always once only. */
		    	  try{ 
		    	   SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(new User(username, password, true, true, true, true, Arrays.<GrantedAuthority>asList()), "aBigSecret"));
				      logger.info("the user sasadm has been added to security context");
					  
				      // The user and session services must have been injected; a null service
				      // throws here, is caught below and leaves the flag false.
				      UserContextInterface userContext = getUserService().getUser(username);
					  SessionContextInterface sessionContext = getSessionService().newSessionContext(userContext);

					  logger.info("user and session context interfaces obtained");

					  server = sessionContext.getUserContext().getAuthServer();
				      logger.info("The auth server = " + server);
				      
					  logger.debug("Scheduler is not running. Trying to start it with schedule(s) from the metadata server.");

					  List<BackupSchedule> schedules = backupService.getBackupSchedule();
					  backupService.setBackupSchedule(schedules);

					  logger.info("Scheduler started successfully");

					  // Set only after every setup call has returned, so a failure leaves it false
					  // and the next refresh tries again.
					  BackupSchedulingServiceImpl.setSchedulerRunning(true);
				}
		    	catch(Throwable t){
		    		logger.warn(RB.getStringResource("BackupServiceContextListener.warning.while.configure.scheduler.txt"));
		    		// Returning here also skips the in-progress cleanup below for this event.
		    		return;
		    	}
			   }else{
				   logger.trace("Skipped scheduler configuration as scheduler is already running.");
			   }
			try{
				   String lstConfiguredHosts = omrDeploymentConf.getConfigurationProperties().get("svrbakupevm.configured.hosts");
				   // A missing or empty property value skips the cleanup.
				   if(lstConfiguredHosts != null && lstConfiguredHosts.length() != 0){
					   BackupConfiguration config = backupService.getBackupConfiguration();
				   	   logger.debug("Starting the Session");
					   // The session brackets clearInprogressNodes, and endSession receives the
					   // same config, the same name and the returned id.
					   String sessionId = sessionManager.startSession(config, "clearProgressNode",true);
					   logger.debug("Clearing the INPROGRESS Nodes");
					   xmlOperationDAO.clearInprogressNodes();
					   sessionManager.endSession(config,"clearProgressNode",sessionId);
					   
				   }
				   }
				   catch(Throwable t){
					   
				   }
		}
}
