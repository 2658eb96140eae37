package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.notifications.client.DeferredNotification;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.integration.annotation.Splitter;

/**
 * Given a list of deferred notifications, creates one
 * list for each user.
 * 
 * n identities --> 0..n lists
 * 
 * 
 */
public class DeferredNotificationsSplitter {

    /**
     * Logger
     */
    private static final Logger logger   = Logger.getLogger(DeferredNotificationsSplitter.class);
    
    /**
     * Given a list of deferred notifications, creates one
     * list for each user.
     * 
     * n identities --> 0..n lists
     * 
     * @param objects
     * @return
     */
    @Splitter
    public List<List<DeferredNotification>> split(List<Object> objects) { 
       
        // Iterate through the list of DeferredNotifications and extract a set of users
        HashMap<String,List<DeferredNotification>> digests = new HashMap<String,List<DeferredNotification>>();

        // Notifications are grouped by recipient user id; non-notification items are logged and
        // skipped, so mixed input is tolerated.
        for (Object object : objects) {         
        	if ( object instanceof DeferredNotification ) {
    			DeferredNotification deferredNotification = (DeferredNotification)object;  
    			NotificationRecipient recipient = deferredNotification.getRecipient();
    			// A null user id is a valid HashMap key, so notifications without one are gathered
    			// into a single list of their own.
    			List<DeferredNotification> digest = getList(recipient.getUserid(), digests);
    			digest.add(deferredNotification);
        	} else {
        		logger.warn("Ignoring provided object because it is not a deferred notification: " + object);
        	}
        }
       
        List<List<DeferredNotification>> actualDigests = new ArrayList<List<DeferredNotification>>();
        
        // List order follows HashMap iteration, so digests come out in no defined user order, but
        // each list keeps input order.
        for (List<DeferredNotification> value : digests.values()) {
        	actualDigests.add(value);
        }
        
        return actualDigests;
    }
    
    /**
     * Given a user id, retrieves the corresponding list of deferred notifications
     * from the digests HashMap. If one does not exist, it is created.
     * 
     * @param userId
     * @param digests
     * @return
     */
    private List<DeferredNotification> getList(String userId, HashMap<String,List<DeferredNotification>> digests) {
    	List<DeferredNotification> result = digests.get(userId);
    	if (null == result) {
    		result = new ArrayList<DeferredNotification>();
    		digests.put(userId, result);
    	}
    	return result;
    }
}
