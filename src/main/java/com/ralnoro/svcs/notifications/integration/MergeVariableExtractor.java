package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.events.client.messages.NotificationVariable;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.labeledentity.client.helper.LabeledEntitySubstitutor;
import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;
import com.ralnoro.svcs.webapp.resolvers.PreferenceResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * Resolves notification contexts, recipients, users and notification
 * variables to the merge variable map needed by the templating engine. The
 * key of the map is the variable name and the value is of the appropriate
 * type.
 * 
 */
public class MergeVariableExtractor {

    /** Default BMS event parameter names */
    protected static final String VAR_TARGET_URL  = "TARGET_URL";
    protected static final String VAR_TARGET_DESC = "TARGET_DESC";
    protected static final String VAR_USER_NAME   = "USER_NAME";
    protected static final String VAR_USER_ID     = "USER_ID";
    protected static final String VAR_USER_EMAIL  = "USER_EMAIL";
    protected static final String VAR_USER_SMS  = "USER_SMS";
    protected static final String VAR_EVENT       = "EVENT";
    
    /**UrlGenerator*/
    private UrlGeneratorInterface urlGenerator;
    
    /**labeledEntity */
    private LabeledEntitySubstitutor labeledEntityHelper;
    
    /**Preference Resolver*/
    private PreferenceResolver   preferenceResolver;
        
    /**
     * Set the {@link UrlGeneratorInterface} to use when generating a URL.
     * 
     * @param urlGenerator the url generator to use
     */
    @Autowired
    public void setUrlGenerator(UrlGeneratorInterface urlGenerator) {
        this.urlGenerator = urlGenerator;
    }

    /**
     * Set the {@link LabeledEntitySubstitutor} to use when looping up "labeled
     * entities".
     * 
     * @param labeledEntityHelper
     */
    @Autowired
    public void setLabeledEntityHelper(LabeledEntitySubstitutor labeledEntityHelper) {
        this.labeledEntityHelper = labeledEntityHelper;
    }
    
    /**
     * Set the {@link PreferenceResolver} to use when looking up user preferences
     * 
     * @param preferenceResolver
     */
    @Autowired
    public void setPreferenceResolver(PreferenceResolver preferenceResolver) {
        this.preferenceResolver = preferenceResolver;
    }

    /**
     * Get a map of the default merge variables to use. This includes: EVENT,
     * USER_ID, USER_NAME, USER_EMAIL, USER_SMS, TARGET_URL, TARGET_DESC
     * 
     * If the recipient has a directive specified, it will be used instead of
     * the context's.
     * 
     * @param context
     * @param recipient
     * @param user
     * 
     * @return
     */
    protected Map<String, Object> getDefaultMergeVariables(NotificationContext context,
            NotificationRecipient recipient, User user) {

        Map<String, Object> mergeVariables = new HashMap<String, Object>();

        mergeVariables.put(VAR_EVENT, context.getEventName());

        mergeVariables.putAll(getUserMergeVariables(user));

        String dir = null;
        String parms = null;
        String desc = null;
        
        String recipientDir = recipient.getTargetDirective();
        // Labels are localized in the recipient's preferred locale rather than the system default.
        Locale userLocale = LocaleUtil.getLocaleFromString(preferenceResolver.getPreference(user.getId(), "Locale.DefaultLocale"));

        // A non-empty recipient directive replaces the context's directive, parameters and
        // description together, never one piece alone.
        if ( null != recipientDir && !"".equals(recipientDir) ) {
            dir = recipientDir;
            parms = labeledEntityHelper.getLocalizedHttpParameters(recipient.getTargetParms(), userLocale);
            desc = labeledEntityHelper.getLocalizedValue(recipient.getTargetDesc(), userLocale);
        } else {
            dir = context.getTargetDirective();
            parms = labeledEntityHelper.getLocalizedHttpParameters(context.getTargetParms(), userLocale);
            desc = labeledEntityHelper.getLocalizedValue(context.getTargetDesc(), userLocale);
        }

        // Append directive
        StringBuffer parameters = new StringBuffer("_directive=");
        parameters.append(dir);
        if (parms != null && !parms.equals("")) {
            parameters.append("&").append(parms);
        }

        // Append recipient parameters (only those flagged as HttpParam)

        List<NotificationVariable> variables = recipient.getVariables();
        // Flagged variables add "&name=value" pairs with no URL encoding, for example "&id=7".
        parameters.append(getHttpParameters(variables));

        // Append recipient mergeVariables

        mergeVariables.putAll(getRecipientVariables(variables, userLocale));

        String target = urlGenerator.generateUrl(
                "Logon Manager 9.4", "Director",
                parameters.toString());

        mergeVariables.put(VAR_TARGET_URL, target);
        mergeVariables.put(VAR_TARGET_DESC, desc);
        
        return mergeVariables;
    }
    
    /**
     * Build HTTP params from those variables that are flagged as HTTP
     * parameters.
     * 
     * @param variables
     * @return
     */
    public StringBuffer getHttpParameters(List<NotificationVariable> variables) {

        // Null variables give an empty buffer, so callers can append without a check.
        StringBuffer buffer = new StringBuffer();

        if ( null == variables ) {
            return buffer;
        }

        Iterator<NotificationVariable> variablesIterator = variables.iterator();
        NotificationVariable variable;

        while (variablesIterator.hasNext()) {
            variable = variablesIterator.next();
            if (variable.isHttpParam()) {
                buffer.append("&").append(variable.getName()).append("=").append(variable.getValue());
            }
        }

        return buffer;
    }

    /**
     * getRecipientVariables
     * 
     * If recipientVariables is of type label, then we resolve to their values
     * otherwise we pass the value on.
     * 
     * @param variables
     * @param locale
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getRecipientVariables(List<NotificationVariable> variables, Locale locale) {

        HashMap<String, Object> mergeVariables = new HashMap<String, Object>();
        
        if ( null == variables ) {
            return mergeVariables;
        }

        Iterator<NotificationVariable> variablesIterator = variables.iterator();
        NotificationVariable variable;

        while (variablesIterator.hasNext()) {
            
            variable = variablesIterator.next();

            // type 0: string value
            if (variable.getType() == NotificationVariable.TYPE_STRING) {
                
                String val = (String)variable.getValue();

                // If given a label, resolve to appropriate value
                val = labeledEntityHelper.getLocalizedValue(val, locale);

                mergeVariables.put(variable.getName(), val);

            // type 3: object value
            } else if (variable.getType() == NotificationVariable.TYPE_OBJECT) {
                
                Object value = variable.getValue();

                // Collections are copied into a new list, localizing only String elements and
                // keeping others unchanged.
                if (value instanceof Collection) {
                    
                    List values = new ArrayList();
                    Collection thisCollection = (Collection) value;
                    Iterator iter = thisCollection.iterator();
                    while (iter.hasNext()) {
                        Object obj = iter.next();
                        if (obj instanceof String) {
                            obj = labeledEntityHelper.getLocalizedValue(
                                    (String) obj, locale);
                        }
                        values.add(obj);
                    }
                    mergeVariables.put(variable.getName(), values);

                } else if (value instanceof String[]) {
                    
                    // String arrays are localized in a copy, so the variable keeps its labels for
                    // the next user's locale.
                    String values[] = ((String[]) value).clone();
                    
                    for (int i = 0; i < values.length; i++) {
                        values[i] = labeledEntityHelper.getLocalizedValue(
                                values[i], locale);                        
                    }
                    
                    mergeVariables.put(variable.getName(), values);
                    
                } else {
                    
                    mergeVariables.put(variable.getName(), value);
                    
                }

            }

        }

        return mergeVariables;
    }
    
    /**
     * Create a map for user mergeVariables
     * 
     * @param user
     * @return
     */
    public Map<String, Object> getUserMergeVariables(User user) {
        Map<String, Object> mergeVariables = new HashMap<String, Object>();
        
        // Add in the user extra properties to our map. 
        mergeVariables.put(VAR_USER_ID, user.getId());
        mergeVariables.put(VAR_USER_NAME, user.getDisplayName());
        List<String> email = user.getEmailAddresses();
        List<String> sms = user.getSmsAddresses();
        // Missing or empty address lists map to the text "unknown" rather than null, so templates
        // always get a value.
        mergeVariables.put(VAR_USER_EMAIL, ((email != null) && (!email.isEmpty()))?email.get(0):"unknown");
        mergeVariables.put(VAR_USER_SMS, ((sms != null) && (!sms.isEmpty()))?sms.get(0):"unknown");    
        
        return mergeVariables;
    }
}
