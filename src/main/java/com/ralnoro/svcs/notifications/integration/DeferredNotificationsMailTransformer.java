package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.mail.client.Mail;
import com.ralnoro.svcs.notifications.client.DeferredNotification;
import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;
import com.ralnoro.svcs.notifications.i18n.RB;
import com.ralnoro.svcs.webapp.resolvers.PreferenceResolver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.Transformer;

/**
 * Transforms a list of DeferredNotifications to an email digest message
 * 
 * 
 */
public class DeferredNotificationsMailTransformer extends
        BaseMailTransformation {

    /**
     * Logger
     */
    private static final Logger logger = Logger
            .getLogger(DeferredNotificationsMailTransformer.class);

    /**
     * SimpleDateFormat pattern for a date-only string
     */
    private static final String SIMPLEDATEFORMAT_DATE = "yyyy-MM-dd";

    /**
     * SimpleDateFormat pattern for a date+time string
     */
    private static final String SIMPLEDATEFORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Timezone for date-related string literals
     */
    private static final String TIMEZONE = "UTC";

    /**
     * Identity resolver
     */
    private IdentityInformationService identityInfoService;

    /**
     * Merge variable resolver
     */
    private MergeVariableExtractor variableExtractor;

    /**
     * Resolve user preferences
     */
    private PreferenceResolver preferenceResolver;

    /**
     * Email digest parameters
     * 
     * <ul>
     * <li>SAS_DIGEST_SUBJ_PREFIX: Digest subject prefix</li>
     * <li>SAS_DIGEST_DATETIME: Date/time digest was sent</li>
     * <li>SAS_DIGEST_SUBJECTS: List<String> to indicate the subjects of the
     * messages in the digest</li>
     * <li>SAS_DIGEST_NUMBER: Digest number</li>
     * <li>SAS_DIGEST_MESSAGES: List<DeferredNotificationMessage></li>
     * </ul>
     */
    public static final String DIGEST_SUBJECT_PREFIX = "SAS_DIGEST_SUBJ_PREFIX";
    public static final String DIGEST_DATETIME = "SAS_DIGEST_DATETIME";
    public static final String DIGEST_SUBJECTS = "SAS_DIGEST_SUBJECTS";
    public static final String DIGEST_NUMBER = "SAS_DIGEST_NUMBER";
    public static final String DIGEST_MESSAGES = "SAS_DIGEST_MESSAGES";

    /**
     * Name of digest template to apply
     */
    public static final String DIGEST_TEMPLATE = "SAS_Email_Digest";

    /**
     * Name of template flag to indicate that this template is being used to
     * format a digest
     */
    public static final String DIGEST_FLAG = "_SAS_DIGEST";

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
     * Set the {@link PreferenceResolver} to use when looking up user
     * preferences
     * 
     * @param preferenceResolver
     */
    @Autowired
    public void setPreferenceResolver(PreferenceResolver preferenceResolver) {
        this.preferenceResolver = preferenceResolver;
    }

    /**
     * Transforms a list of deferred notifications to a mail object
     * 
     * @param notifications
     * @return
     */
    @Transformer
    public Mail transform(List<DeferredNotification> notifications) {

        // An empty or null batch yields no mail, so nothing is sent for it.
        if (null == notifications || notifications.size() == 0) {
            return null;
        }

        // Looks up details about the user and returns null if not found.

        // Extract user information
        final NotificationRecipient referenceRecipient = notifications.get(0)
                .getRecipient();
        // Every note in the batch is assumed to share this first note's recipient, which the
        // splitter guarantees by grouping on user id; the digest goes only to this user's
        // addresses.
        User user = extractUserDetails(referenceRecipient);
        if (null == user) {
            logger.error("Unable to send email notification to '"
                    + referenceRecipient.getUserid()
                    + "': User not found.");
            return null;
        }

        // Extract user email addresses
        List<String> addresses = user.getEmailAddresses();

        // Get the user's locale to localize labels
        Locale userLocale = LocaleUtil.getLocaleFromString(preferenceResolver
                .getPreference(user.getId(), "Locale.DefaultLocale"));

        // Initialize arrays

        ArrayList<String> subjects = new ArrayList<String>();
        // Subjects are collected for every note, but messages only for notes whose template
        // rendered, so the two lists can differ in length.
        ArrayList<DeferredNotificationMessage> messages = new ArrayList<DeferredNotificationMessage>();

        for (DeferredNotification note : notifications) {

            NotificationRecipient recipient = note.getRecipient();
            NotificationContext context = note.getContext();

            // Merge variables are built per note because each note's context and recipient may
            // carry a different directive, parameters and description.
            Map<String, Object> mergeVariables = variableExtractor
                    .getDefaultMergeVariables(context, recipient, user);

            // Add flag to mergevariables so that the template can check for
            // it in new fmt if
            // needed to determine if it's being used in a digest
            mergeVariables.put(DIGEST_FLAG, "true");

            // Generate subject
            Properties settings = getSettings(context);
            // Settings come from each note's context, so per-note subject and from-address can
            // differ from the digest's own.
            String subject = generateSubject(context, recipient, userLocale,
                    settings, mergeVariables);

            // For the summary at the top of the message list, add the subject
            // for each message
            subjects.add(subject);

            // Generate message
            String textMessage = templateResolver.applyTemplate(context,
                    mergeVariables, userLocale, ".txt");

            // If we have a message, create our model object and add that so we
            // can display the message separately
            if (textMessage != null) {
                DeferredNotificationMessage message = new DeferredNotificationMessage();
                // Each message gets its own timestamp in UTC; a note with no timestamp is shown as
                // the current time.
                message.setDate(formatDate(user, note.getTimestamp()));
                message.setFrom(getFromAddress(settings).toString());
                message.setSubject(subject);
                message.setMessageBody(textMessage);
                messages.add(message);
            } else {
                // A failed per-note render drops only that message from the body; its subject
                // still appears in the summary list.
                logger.error("Unable to format an email message for '"
                        + user.getId()
                        + "'; mail digest will not include message with subject '"
                        + subject + "'.");
            }

        }

        // Resolve message:
        // Want name/value so we can populate template,
        // so we need to initialize and assign header as a name/value

        Map<String, Object> digestVariables = new HashMap<String, Object>();
        // The digest date is today in UTC, date only, for example 2024-03-05, so users in other
        // zones may see a different day than their local one.
        String digestDate = getSimpleDateFormat(new Date(),
                SIMPLEDATEFORMAT_DATE, userLocale);
        String digestNumber = getCurrentDigestNumber();

        // These keys must match the names the digest template reads; renaming them breaks the
        // template silently.
        digestVariables.put(DIGEST_DATETIME, digestDate);
        digestVariables.put(DIGEST_NUMBER, digestNumber);
        digestVariables.put(DIGEST_SUBJECTS, subjects);
        digestVariables.put(DIGEST_MESSAGES, messages);

        // Both formats use the same variables; only the text result decides whether a mail is
        // sent, while a null HTML body is passed through as is.
        String textMessage = templateResolver.applyTemplate(DIGEST_TEMPLATE,
                digestVariables, userLocale, ".txt");
        String htmlMessage = templateResolver.applyTemplate(DIGEST_TEMPLATE,
                digestVariables, userLocale, ".html");

        // Ensure that we got a text message
        if (null != textMessage && !"".equals(textMessage)) {

            // The digest's from-address comes from the application-wide settings, not from any one
            // note's context.
            Properties digestSettings = configService
                    .getSettings("SAS Application Infrastructure");

            String digestSubject = RB.formatString(
                    "DeferredNotificationsMailTransformer.email.digest.subject.fmt.txt",
                    userLocale, digestDate, digestNumber);

            // Build and return the final mail object
            Mail m = new Mail();
            // Every address the user has is placed on the To line.
            m.setTo(addresses.toArray(new String[addresses.size()]));
            m.setFromAddress(getFromAddress(digestSettings));
            m.setSubject(digestSubject);
            m.setTextMessage(textMessage);
            m.setHtmlMessage(htmlMessage);
            return m;
        }

        // An empty or null digest text means no mail; the error is logged and the batch is
        // dropped.
        logger.error("Unable to format an email digest for '" + user.getId()
                + "'; digest template returned null or empty string.");
        return null;
    }

    /**
     * Returns a formatted date String using SimpleDateFormat
     * 
     * @param date
     * @param dateFormat
     * @param locale
     * @return
     */
    private static String getSimpleDateFormat(Date date, String dateFormat,
            Locale locale) {

        // Forcing UTC keeps the literal 'Z' in the datetime pattern truthful.
        TimeZone tz = TimeZone.getTimeZone(TIMEZONE);
        DateFormat format = null;

        // Without a locale the JVM default locale is used for the pattern's text parts.
        if (locale == null) {
            format = new SimpleDateFormat(dateFormat);
        } else {
            format = new SimpleDateFormat(dateFormat, locale);
        }

        format.setTimeZone(tz);
        return format.format(date);
    }

    /**
     * Returns the user associated with the recipient's user id
     * 
     * @param recipient
     * @return
     */
    private User extractUserDetails(NotificationRecipient recipient) {
        // Returns null when the identity service finds no such user; the caller treats that as a
        // skip.
        String userid = recipient.getUserid();
        return identityInfoService.getUser(userid);
    }

    /**
     * Returns a formatted UTC datetime String pattern based on SimpleDateFormat
     * "yyyy-MM-dd'T'HH:mm:ss'Z'"
     * 
     * @param messageTimestamp
     *            - timestamp of message
     * 
     * @return
     */
    private String formatDate(User user, Date messageTimestamp) {
        // A missing timestamp falls back to now rather than failing the message.
        if (null == messageTimestamp) {
            messageTimestamp = new Date();
        }

        // The user is dereferenced here, so the null check below never takes effect for a null
        // user.
        Locale userLocale = LocaleUtil.getLocaleFromString(preferenceResolver
                .getPreference(user.getId(), "Locale.DefaultLocale"));

        return getSimpleDateFormat(messageTimestamp,
                SIMPLEDATEFORMAT_DATETIME, (null == user ? null : userLocale));
    }

    /**
     * Returns the current digest's sequence number, which is always "1"
     * 
     * @return
     */
    private String getCurrentDigestNumber() {
        // Always "1"; the digest subject and template therefore show the same number every time.
        return "1";
    }
}
