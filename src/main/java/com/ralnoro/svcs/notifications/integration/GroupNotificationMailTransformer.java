package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.events.client.messages.NotificationVariable;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.labeledentity.client.helper.LabeledEntitySubstitutor;
import com.ralnoro.svcs.mail.client.Mail;
import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;
import com.ralnoro.svcs.notifications.i18n.RB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.Header;
import org.springframework.integration.annotation.Transformer;

/**
 * This is a component of the notification processing flow.
 * 
 * It converts a list of notification recipient users to a single group mail
 * object.
 * 
 * It is assumed that email addresses will be valid for each recipient. Any
 * recipient that does not have a valid email address is reported as an error.
 * 
 */
public class GroupNotificationMailTransformer {

    /**
     * Loger
     */
    private static final Logger logger = Logger
            .getLogger(GroupNotificationMailTransformer.class);

    /**
     * List delimiter
     */
    public static final String DEFAULT_SEPARATOR = ", ";

    /** Default BMS event parameter names */
    protected static final String VAR_TARGET_URL = "TARGET_URL";
    protected static final String VAR_TARGET_DESC = "TARGET_DESC";
    protected static final String VAR_USER_NAME = "USER_NAME";
    protected static final String VAR_USER_ID = "USER_ID";
    protected static final String VAR_USER_EMAIL = "USER_EMAIL";
    protected static final String VAR_EVENT = "EVENT";

    /** Extension for html-formatted mail templates */
    public static final String MAIL_HTML_TEMPLATE_EXT = ".html";

    /** Extension for text-formatted mail templates */
    public static final String MAIL_TEXT_TEMPLATE_EXT = ".txt";

    /** Extension for subject-formatted templates */
    public static final String MAIL_SUBJECT_TEMPLATE_EXT = ".subj";

    /**
     * Identity lookup service
     */
    private IdentityInformationService identityInfoService;

    /**
     * The configuration service
     */
    private ConfigurationServiceInterface configService;

    /**
     * Substitute parms that may be localized
     */
    private LabeledEntitySubstitutor labeledEntityHelper;

    /**
     * Finds templates to apply
     */
    private NotificationTemplateResolver templateResolver;

    /**
     * The url generator
     */
    private UrlGeneratorInterface urlGenerator;

    /**
     * The mergeVariable methods
     */
    private MergeVariableExtractor variableExtractor;

    /**
     * Set the {@link IdentityInformationService} to use when looking up user
     * information.
     * 
     * @param identityInfoService
     *            the identity service to use
     */
    public void setIdentityInformationService(
            IdentityInformationService identityInfoService) {
        this.identityInfoService = identityInfoService;
    }

    /**
     * Set the {@link ConfigurationServiceInterface} to use when looking up
     * system settings.
     * 
     * @param configurationService
     *            the config service to use
     */
    @Autowired
    public void setConfigurationService(
            ConfigurationServiceInterface configurationService) {
        this.configService = configurationService;
    }

    /**
     * Set the {@link LabeledEntitySubstitutor} to use when looping up
     * "labeled entities".
     * 
     * @param obj
     */
    @Autowired
    public void setLabeledEntitySubstitutor(LabeledEntitySubstitutor obj) {
        labeledEntityHelper = obj;
    }

    /**
     * Set templateResolver to use when looking up templates.
     * 
     * @param templateResolver
     */
    @Autowired
    public void setNotificationTemplateResolver(
            NotificationTemplateResolver templateResolver) {
        this.templateResolver = templateResolver;
    }

    /**
     * Set the {@link UrlGeneratorInterface} to use when generating a URL.
     * 
     * @param urlGenerator
     *            the url generator to use
     */
    @Autowired
    public void setUrlGenerator(UrlGeneratorInterface urlGenerator) {
        this.urlGenerator = urlGenerator;
    }

    /**
     * Set the {@link MergeVariableExtractor} to use when building a merge
     * variables map.
     * 
     * @param mergeVariables
     */
    @Autowired
    public void setMergeVariables(MergeVariableExtractor mergeVariables) {
        this.variableExtractor = mergeVariables;
    }

    /**
     * Separator used to join list elements
     */
    private String separator = DEFAULT_SEPARATOR;

    /**
     * Set the string used for concatenating lists.
     * 
     * @param separator
     */
    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Transform the object of type Receipient into an object of type Mail.
     * 
     * @param recipients
     * @return
     */
    @Transformer
    public Mail createMail(List<NotificationRecipient> recipients, @Header("NOTIFICATION_CONTEXT") NotificationContext context) {

        // Addresses are sorted into To, CC and BCC by addressee type; only To recipients feed the
        // joined id, name and email merge variables.
        ArrayList<String> toRecipients = new ArrayList<String>();
        ArrayList<String> ccRecipients = new ArrayList<String>();
        ArrayList<String> bccRecipients = new ArrayList<String>();
        StringBuilder toAddresses = new StringBuilder();
        StringBuilder toIds = new StringBuilder();
        StringBuilder toNames = new StringBuilder();

        int count = 0;
        // toCount drives separator placement, so the first To entry gets no leading separator, for
        // example "a, b, c".
        int toCount =0;
        List<NotificationVariable> variables = null; 

        for (NotificationRecipient recipient : recipients) {

            String userid = recipient.getUserid();

            if (logger.isDebugEnabled()) {
                logger.debug("Retrieving email address for " + userid + "...");
            }
            
            // Unknown users and users without email are skipped with an error, so one bad
            // recipient never blocks the rest.
            User user = identityInfoService.getUser(recipient.getUserid());
            // Resolve the user
            if (null == user) {
                logger.error("Unable to send email notification to '"
                        + recipient.getUserid() + "': User not found.");
                continue;
            }

            // Get the recipients folder's email address

            List<String> addresses = user.getEmailAddresses();

            // If the user has no addresses, continue to the next one

            if (null == addresses || addresses.size() == 0) {
                logger.error("Unable to send email notification to '"
                        + recipient.getUserid()
                        + "': No email address specified for this user.");
                continue;
            }

            // Resolve addressType (TO, CC, BCC)
            switch (recipient.getAddresseeType()) {
            // Type 0 is To, 1 is CC, 2 is BCC; any other value adds no address but still counts as
            // a valid recipient.
            case 0:
                toRecipients.addAll(addresses);
                
                if ( toCount > 0 ) {
                    toAddresses.append(separator);
                    toIds.append(separator);
                    toNames.append(separator);
                }
                
                // Only the first address of each To user appears in the merge variables, although
                // all addresses receive the mail.
                toAddresses.append(user.getEmailAddresses().get(0));
                toIds.append(recipient.getUserid());
                toNames.append(user.getDisplayName());

                toCount++;
                break;

            case 1:
                ccRecipients.addAll(addresses);
                break;

            case 2:
                bccRecipients.addAll(addresses);
                break;

            } 

            // Recipient variables come only from the first valid recipient and apply to the whole
            // group mail.
            if ( count == 0 ) {
                variables = recipient.getVariables();
            }
            
            count++;
        } // end for

        // If no users were found to send mail then bail out
       if (count <= 0){
           // Nothing is sent when every recipient was skipped.
           logger.error("No valid recipients found in context="+context);
           logger.error("No workgroup email sent for the list.");
           return null;
       }
      
        Properties settings = configService.getSettings("SAS Application Infrastructure");
        // Group mail uses the system default locale since recipients may differ in preference.
        Locale locale = LocaleUtil.getLocaleFromString(settings
                .getProperty("Locale.DefaultLocale"));

        // Gets HTML format flag
        String type = settings.getProperty("Email.HTMLFormatFlag");
        boolean useHtmlEmail = false;
        // Only the exact text "true", ignoring case, turns HTML on; a missing setting means plain
        // text.
        if (null != type && "true".equalsIgnoreCase(type)) {
            useHtmlEmail = true;
        }
        String from = settings.getProperty("Email.DefaultFrom");

        Map<String, Object> mergeVariables = getDefaultMergeVariables(context, variables, 
                toIds.toString(), toNames.toString(), toAddresses.toString(), locale);
        String subjectBody = templateResolver.applyTemplate(context,
                mergeVariables, locale, MAIL_SUBJECT_TEMPLATE_EXT);

        // An empty or missing subject template falls back to the context's localized target
        // description.
        if ((subjectBody == null) || (subjectBody.equals(""))) {
            // use context as override subject if defined
            subjectBody = labeledEntityHelper.getLocalizedValue(
                    context.getTargetDesc(), locale);
        }

        // Format a system prefix if we don't already have one

        String subject = "";
        String subjectToken = settings.getProperty("Notifications.AlertPrefix");

        // When the prefix resolves to itself it is taken as a format string, and the subject body
        // is formatted into it.
        if (subjectToken != null && subjectToken.length() > 0) {
            String prefix = labeledEntityHelper.getLocalizedValue(subjectToken,
                    locale);

            // If the prefix is actually a label, format the subject and the
            // prefix together
            // as one unit
            if (prefix.equals(subjectToken)) {
                subject = RB.formatString(subjectToken, locale, subjectBody);
            }

            else if (prefix != null && subject != null) {
                // Otherwise the localized prefix is joined directly to the body with no separator
                // added.
                subject = prefix.concat(subjectBody);
            } else {
                subject = subjectBody;
            }

        } else {
            subject = subjectBody;
        }

        String textMessage = templateResolver.applyTemplate(context,
                mergeVariables, locale, MAIL_TEXT_TEMPLATE_EXT);

        // No text body means no mail at all, even when HTML could have been rendered.
        if (null == textMessage) {
            return null;
        }

        // If we're generating HTML email, do it now. If anything goes
        // wrong here, it'll just default to plain text.
       
        String htmlMessage = null;
        if (useHtmlEmail) {
            htmlMessage = templateResolver.applyTemplate(context,
                    mergeVariables, locale, MAIL_HTML_TEMPLATE_EXT);
        }

        // Build the final mail object.
        Mail mail = new Mail();

        // Empty lists produce empty arrays, never null, for each address field.
        mail.setTo(toRecipients.toArray(new String[toRecipients
                .size()]));
        mail.setCC(ccRecipients.toArray(new String[ccRecipients
                .size()]));
        mail.setBCC(bccRecipients.toArray(new String[bccRecipients
                .size()]));
        mail.setFrom(from);
        mail.setSubject(subject);

        mail.setTextMessage(textMessage);
        // The HTML body is set only when enabled and rendered; otherwise the mail is plain text.
        if (null != htmlMessage) {
            mail.setHtmlMessage(htmlMessage);
        }

        return mail;
    }

    /**
     * Get a map of the default merge variables to use. This includes: EVENT,
     * USER_ID, USER_NAME, USER_EMAIL, TARGET_URL, TARGET_DESC and the
     * recipient variables.
     * 
     * @param context
     * @param variables
     * @param ids
     * @param names
     * @param emails
     * @param locale
     * @return
     */
    private Map<String, Object> getDefaultMergeVariables(
            NotificationContext context, List<NotificationVariable> variables, String ids, String names, String emails, Locale locale) {

        Map<String, Object> mergeVariables = new HashMap<String, Object>();

        // Same keys as the per-user extractor, but user fields hold joined lists of all To
        // recipients.
        mergeVariables.put(VAR_EVENT, context.getEventName());

        mergeVariables.put(VAR_USER_ID, ids);
        mergeVariables.put(VAR_USER_NAME, names);
        mergeVariables.put(VAR_USER_EMAIL, emails);
 
        String dir = context.getTargetDirective();
        String parms = labeledEntityHelper.getLocalizedHttpParameters(
                context.getTargetParms(), locale);

        String desc = labeledEntityHelper.getLocalizedValue(
                context.getTargetDesc(), locale);
                
        // Append directive
        StringBuffer parameters = new StringBuffer("_directive=");
        parameters.append(dir);
        if (parms != null && !parms.equals("")) {
            parameters.append("&").append(parms);
        }

        // Append recipient parameters (only those flagged as HttpParam)
        parameters.append(variableExtractor.getHttpParameters(variables));

        // Append recipient mergeVariables
        mergeVariables.putAll(variableExtractor.getRecipientVariables(variables, locale));

        String target = urlGenerator.generateUrl(
                "Logon Manager 9.4", "Director",
                parameters.toString());

        mergeVariables.put(VAR_TARGET_URL, target);
        mergeVariables.put(VAR_TARGET_DESC, desc);

        return mergeVariables;
    }

}
