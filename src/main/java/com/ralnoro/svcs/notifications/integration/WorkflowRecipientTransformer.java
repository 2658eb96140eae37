/*
 * Builds the recipient list for a workflow notification message by merging individually named
 * recipients with the members of named groups, keeping at most one entry per user id. Individuals
 * are handled first, then each group is expanded through the injected GroupResolver. A user
 * already present keeps the entry created first, so individual settings win over group settings,
 * and an earlier group wins over a later one. Every recipient gets the event name under two
 * variable names, plus an expiration id variable when the header value is positive.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.events.client.messages.NotificationVariable;
import com.ralnoro.svcs.events.workflow.WorkflowMessage;
import com.ralnoro.svcs.events.workflow.WorkflowNotificationGroup;
import com.ralnoro.svcs.events.workflow.WorkflowNotificationRecipient;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.integration.annotation.Header;
import org.springframework.integration.annotation.Transformer;

/**
 * Transformer for Workflow Notifications.<br>
 * Takes a WorkflowMessage and converts it to a List&lt;NotificationRecipient&gt;.
 *
 */
public class WorkflowRecipientTransformer {

    private static final Logger logger = Logger.getLogger(WorkflowRecipientTransformer.class);

    /**
     * Used only when the message has at least one group; it must be set through setGroupResolver
     * before such a message arrives, since it is called without a null check.
     */
    private GroupResolver groupResolver;
    
    public WorkflowRecipientTransformer() {}

    public void setGroupResolver(GroupResolver groupResolver) {
        this.groupResolver = groupResolver;
    }

    @Transformer
    public List<NotificationRecipient> createRecipients(WorkflowMessage message, @Header("NOTIFICATION_EXPIRATION_ID") long expirationId) {

        NotificationVariable alertNameVariable = new NotificationVariable("ALERT_NAME", message.getEventName());
        NotificationVariable eventVariable = new NotificationVariable("EVENT", message.getEventName());
        NotificationVariable expirationVariable = null;
        // A header value of zero or less means no expiration variable is added; a value of 42
        // yields a variable holding "42" that is marked as an HTTP parameter.
        if (expirationId>0) {
            expirationVariable = new NotificationVariable("__expalrtid", String.valueOf(expirationId));
            expirationVariable.setHttpParam(true);
        }

        // Keyed by user id, so a user named several times, directly or through groups, gets
        // exactly one recipient.
        Map<String, NotificationRecipient> recipientsMap = new HashMap<String, NotificationRecipient>();

        /*
         * ADD INDIVIDUAL RECIPIENTS
         */
        List<WorkflowNotificationRecipient> individuals = message.getRecipients();
        if ( (null != individuals) && (!individuals.isEmpty()) ){
            for ( WorkflowNotificationRecipient wnr : individuals ) {
                String userid = wnr.getUserid();
                // The first occurrence wins; later entries for the same user id are skipped along
                // with their addressee type and variables.
                if (null == recipientsMap.get(userid)){
                    NotificationRecipient recipient = new NotificationRecipient(userid);
                    recipient.setAddresseeType(wnr.getAddresseeType());
                    recipient.setVariables(wnr.getVariables());
                    // The same variable instances are shared by all recipients built in this call.
                    recipient.addVariable(alertNameVariable);
                    recipient.addVariable(eventVariable);
                    if (null!=expirationVariable) {
                        recipient.addVariable(expirationVariable);
                    }
                    recipientsMap.put(userid, recipient);
                }
            }
        }

        /*
         * HANDLE GROUPS
         */
        List<WorkflowNotificationGroup> groups = message.getGroups();

        if ( (null != groups) && (!groups.isEmpty()) ){
            for ( WorkflowNotificationGroup group : groups ) {
                List<NotificationVariable> groupVariables = group.getVariables();
                String groupName = group.getGroupName();
                //GROUP LOOKUP
                Set<String> members = this.groupResolver.getMembers(groupName);
                // A null or empty member set only logs a warning and does not stop the remaining
                // groups.
                if ( (null != members) && (!members.isEmpty()) ){
                    for (String member : members) {
                        NotificationRecipient recipient = new NotificationRecipient(member);
                        String userid = recipient.getUserid();
                        // A member already added as an individual or by an earlier group is not
                        // overwritten.
                        if (null == recipientsMap.get(userid)){
                            recipient.setAddresseeType(group.getAddresseeType());
                            recipient.setVariables(groupVariables);
                            recipient.addVariable(alertNameVariable);
                            recipient.addVariable(eventVariable);
                            if (null!=expirationVariable) {
                                recipient.addVariable(expirationVariable);
                            }
                            recipientsMap.put(userid, recipient);
                        }
                    }
                }else{//LOG WARN
                    logger.warn("No members in group '"+groupName+"' to which notifications can be sent for the '"+message.getEventName()+"' event.");
                }
            }
        }

        //CONVERT MAP TO LIST
        List<NotificationRecipient> recipients = new ArrayList<NotificationRecipient>(recipientsMap.size());
        for ( NotificationRecipient recipient : recipientsMap.values() ) {
            recipients.add(recipient);
        }

        return recipients;
    }
}
