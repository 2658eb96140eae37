/*
 * Turns a list of backup schedule entries into Spring cron triggers on a shared task scheduler,
 * and starts a scheduled backup each time a trigger fires. updateBackupSchedule groups the entries
 * by hour and minute into eventMap and builds one cron expression per group through
 * getCRONExpression and createDayofWeekExpression. reschedule then cancels the futures held in the
 * static scheduledTasks list and registers new ones through addSchedule. Each fired task takes the
 * optional lock, authenticates as the configured user and calls startBackup. The static
 * schedulerRunning flag lets other classes see whether scheduling has already been set up in this
 * JVM.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupSchedule;
import com.ralnoro.svcs.backup.client.BackupService;
import com.ralnoro.text.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

public class BackupSchedulingServiceImpl {

	private static final Logger logger = Logger.getLogger(BackupSchedulingServiceImpl.class);
	
	@Autowired @Qualifier("BackupService")
	BackupService backupService; 
	
	 /**
	  * Optional: when it is null, scheduled runs go ahead without mutual exclusion; otherwise a
	  * run that cannot take it at once is skipped.
	  */
	 Lock lock; 
	
	 @Autowired
	 ThreadPoolTaskScheduler scheduler; 
	   UserServiceInterface userService; 
	   
	   SessionServiceInterface sessionService; 
	   
	   /**
	    * Read by each scheduled task when it fires, so a later setUsername or setPassword affects
	    * runs that have not started yet.
	    */
	   String username;
	   
	   String password;
	   
	   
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
	   
	    public Lock getLock() {
			return lock;
		}

		public void setLock(Lock lock) {
			this.lock = lock;
		}

	/**
	 * Static, so every instance of this class shares it; it holds the futures of the registered
	 * triggers so that reschedule can cancel them.
	 */
	private static final List<ScheduledFuture> scheduledTasks = new ArrayList<ScheduledFuture>();
	
 	private static final String ZERO = "0";	
 	private static final String SPACE = " ";
 	private static final String STAR = "*";
 	private static final String QUESTIONMARK = "?";
 	private static final String COMMA = ",";

 	//This will not set across different JVM In case of Spring Gemfire sessions
 	private static boolean schedulerRunning = false;
 	
 	
 	
 	  	public static boolean isSchedulerRunning() {
		return schedulerRunning;
	}


 	@SASScope
 	public static void setSchedulerRunning(boolean schedulerRunning) {
		BackupSchedulingServiceImpl.schedulerRunning = schedulerRunning;
	}


	/**
	 * Rebuilt on each updateBackupSchedule call: keys are four-digit HHMM strings and values are
	 * the entries sharing that time, while cronExpressions holds one expression per key.
	 */
	private Map<String,List<BackupSchedule>> eventMap = new HashMap<String,List<BackupSchedule>>();
 	private List<String> cronExpressions = new ArrayList<String>();
 
	  /**
	   * Replaces the existing triggers with ones built from schedule, which must not be null; an
	   * empty list cancels the previous triggers and schedules nothing. Returns the result of
	   * reschedule.
	   */
	  boolean updateBackupSchedule(List<BackupSchedule> schedule) {

		 eventMap.clear(); 
		 cronExpressions.clear();

		 boolean result = false;
		
			for(BackupSchedule event : schedule){
				int hour = event.getHour();
				int minute = event.getMinute();
	
				String strHour = Integer.toString(hour);
				// Zero-padding yields a four-character key only when hour and minute are each
				// between 0 and 99, because getCRONExpression cuts the key at fixed positions;
				// hour 7 and minute 5 give 0705.
				StringBuffer key = new StringBuffer(4);
				if(hour < 10) key.append(ZERO);
				key.append(strHour);
	
				String strMinute = Integer.toString(minute);		
				if(minute < 10) key.append(ZERO);
				key.append(strMinute);
	
				// Entries at the same time share one list, so they end up in a single cron
				// expression whose day-of-week field lists all their days.
				List<BackupSchedule> eventSchedule = eventMap.get(key.toString());
				if(eventSchedule == null){
					eventSchedule = new ArrayList<BackupSchedule>();
					eventMap.put(key.toString(), eventSchedule);
				}				
				eventSchedule.add(event);			
			}
					
			for(String eventKey : eventMap.keySet()){
				cronExpressions.add(getCRONExpression(eventKey));
			}
		
			result= reschedule();
		

		return result;
	}
	 	  
	  /**
	   * The list is cleared and each expression scheduled only when cancelPreviousSchedules
	   * reports success; otherwise the old triggers stay and false is returned.
	   */
	  private boolean reschedule() {
		  //Cancel all the previous schedules
			if(cancelPreviousSchedules()){
				scheduledTasks.clear(); 
		    //Reschedule        			
	        for(String cronExpression : cronExpressions) {
	        	logger.debug("Scheduling backup with CRON Expression: " + cronExpression );
	        	addSchedule(cronExpression);
	        } 	        
	        return true;
			}
			else{
				logger.error(RB.getStringResource("BackupSchedulingServiceImpl.new.schedules.cannot.be.applied.txt"));
			}
	        
		return false;
	  }
	  
	  /**
	   * Builds a six-field Spring cron string of seconds, minutes, hours, day of month, month and
	   * day of week; key 0705 with days 2 and 7 gives 0 05 07 ? * 2,7.
	   */
	  private String getCRONExpression(String eventKey){
		  
			logger.debug("Key:" + eventKey);

			StringBuffer cronExpression = new StringBuffer();
			//Seconds will be zero
			cronExpression.append("0 ");
			
			//Minutes
			cronExpression.append(eventKey.substring(2,4) +SPACE);
			
			//Hours  
			cronExpression.append(eventKey.substring(0,2) +SPACE);
			
			//Day of the month Mask
			cronExpression.append(QUESTIONMARK +SPACE);
			
			//Month Mask
			cronExpression.append(STAR +SPACE);
			
			//Day Of the week. In CRON 0 and 7 are Sunday
			cronExpression.append(createDayofWeekExpression(eventMap.get(eventKey)));
			
			return cronExpression.toString();
	  }

	  /**
	   * Maps each entry's day enum ordinal to a cron day number, turning ordinal 0 into 7 and
	   * keeping the others, removes duplicates through a set, sorts ascending and joins with
	   * commas; ordinals 0, 2 and 2 give 2,7.
	   */
	  private String createDayofWeekExpression(List<BackupSchedule> schedule){
		StringBuffer dayofWeek = new StringBuffer();
	  	
		//Find unique list
		Set<Integer> daysSet = new HashSet<Integer>();
		
		//Add the day of the week to a set to maintain the unique 
		for(BackupSchedule event: schedule){

			int ord = event.getDayOfweek().ordinal();
		
			int dayIndex = 7; //Sunday
			if(ord != 0)
				dayIndex = ord;
			
			daysSet.add(new Integer(dayIndex));
		}
		
		//Sort the day's in order
		List<Integer> daysList = new ArrayList<Integer>(daysSet);
		Collections.sort(daysList);
		
		//USE Comma as a delimiter of the days.
		for(Integer integer: daysList){
			if(dayofWeek.length() != 0) dayofWeek.append(",");
			dayofWeek.append(integer.toString());
		}
			
		return dayofWeek.toString();
	  }
	   
	  final String expression = "";
	  public void addSchedule(String cronExpression){

		  	// The task reads lock, username, password and backupService from this instance each
		  	// time it fires, not when it is scheduled.
		  	Runnable task = new Runnable(){
		  		
		  		String expression = cronExpression;
		  		
		         @Override
		         public void run(){
						logger.info("Trying to aquire gemfire lock.");
						// tryLock does not wait, so a firing that finds the lock held elsewhere
						// does nothing until the next trigger.
						if(lock == null || lock.tryLock()){
							logger.info("Aquired gemfire lock.");
							
							try {

								// The authentication is set on the scheduler thread that runs the
								// task, so startBackup runs as the configured user.
								SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(new User(username, password, true, true, true, true, Arrays.<GrantedAuthority>asList()), "aBigSecret"));

								logger.debug("Schedule is not running ....");
								BackupOptions options = BackupOptions.getInstance("Scheduled backup");
								options.setScheduled(true);
								backupService.startBackup(null, options);
							} 
							catch (Exception e) {
								logger.error("Unable to perform scheduled backup. Invalid authentication");
								e.printStackTrace();
							}
							finally{
								// This point is reached only after tryLock succeeded or when lock
								// was null, so unlocking is guarded by the null check alone.
								if(lock != null){
									logger.info("Releasing gemfire lock.");
									lock.unlock();
								}
							}
						}
						else{
							logger.info("Unable to aquire gemfire lock. Exiting.");
						}
		         }

			     @Override
			     public String toString(){
			    	 return Message.format(RB.getStringResource("BackupSchedulingServiceImpl.schedules.task.with.cron.exp.fmt"), expression);
			     }
			     
		      };
		      
		      logger.debug("Adding new " + task.toString());
		      
		      // A CronTrigger built from a string alone uses the JVM default time zone; the
		      // returned future is kept so that the next update can cancel the trigger.
		      ScheduledFuture scheduleFuture = scheduler.schedule(task, new CronTrigger(cronExpression)); 
		      scheduledTasks.add(scheduleFuture);
		  
	  }
	   
	  private boolean cancelPreviousSchedules(){
		  boolean result = true;
		  Iterator<ScheduledFuture> itr = scheduledTasks.iterator();
		  while(itr.hasNext()){
		      ScheduledFuture task = itr.next();
			  // cancel(false) stops future firings without interrupting a backup that is already
			  // running, and only cancelled futures are removed from the list.
			  boolean localresult = task.cancel(false);
		      if(localresult) {
			      logger.info(Message.format(RB.getStringResource("BackupSchedulingServiceImpl.task.cancelled.fmt"), task.toString()));
			      itr.remove();
		      }
		      else 
		    	  logger.warn(Message.format(RB.getStringResource("BackupSchedulingServiceImpl.unable.to.cancel.task.fmt"), task.toString()));
		      
			  result = result || localresult;
		  }

		  return result;
	  }	  
}
