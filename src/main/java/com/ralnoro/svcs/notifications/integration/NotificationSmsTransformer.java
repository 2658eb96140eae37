/*
 * Turns one recipient and the NOTIFICATION_CONTEXT and USER_DETAILS headers into SmsData, the
 * input type of SmsMailTransformer.createMail. It follows the mail transformer's path: settings
 * from the inherited getSettings, the user's "Locale.DefaultLocale" preference, default merge
 * variables, a generated subject, and a body from the ".sms" template. A missing body yields null
 * instead of SmsData.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;
import com.ralnoro.svcs.webapp.resolvers.PreferenceResolver;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.Header;
import org.springframework.integration.annotation.Transformer;

public class NotificationSmsTransformer extends BaseMailTransformation {
	private static final Logger logger = Logger.getLogger(NotificationSmsTransformer.class);

	private MergeVariableExtractor variableExtractor;
	private PreferenceResolver preferenceResolver;

	/**
	 * Template extension used for SMS text messages.
	 */
	public static final String SMS_TEXT_TEMPLATE_EXT = ".sms";
	protected static final String VAR_TARGET_URL = "TARGET_URL";
	protected static final String VAR_TARGET_DESC = "TARGET_DESC";
	protected static final String VAR_USER_NAME = "USER_NAME";
	protected static final String VAR_USER_ID = "USER_ID";
	protected static final String VAR_USER_SMS = "USER_SMS";
	protected static final String VAR_EVENT = "EVENT";

	@Autowired
	public void setMergeVariables(MergeVariableExtractor mergeVariables) {
		this.variableExtractor = mergeVariables;
	}

	@Autowired
	public void setPreferenceResolver(PreferenceResolver preferenceResolver) {
		this.preferenceResolver = preferenceResolver;
	}

	@Transformer
	public SmsData createSmsData(NotificationRecipient recipient,
			@Header("NOTIFICATION_CONTEXT") NotificationContext context,
			@Header("USER_DETAILS") User user) {

		Properties settings = this.getSettings(context);
		// The sender is the "Email.DefaultFrom" setting; Properties.getProperty gives null when
		// the key is absent.
		String from = settings.getProperty("Email.DefaultFrom");

		Locale userLocale = LocaleUtil
				.getLocaleFromString(this.preferenceResolver.getPreference(user.getId(), "Locale.DefaultLocale"));
		Map<String, Object> mergeVariables = this.variableExtractor.getDefaultMergeVariables(context, recipient, user);

		// The subject uses the same locale, settings and merge variables as the body.
		String subject = this.generateSubject(context, recipient, userLocale, settings, mergeVariables);

		String textMessage = this.templateResolver.applyTemplate(context, mergeVariables, userLocale,
				NotificationSmsTransformer.SMS_TEXT_TEMPLATE_EXT);

		// Without a rendered ".sms" body nothing is sent to this user; the error names the user id
		// and the event.
		if (null == textMessage) {
			logger.error("Unable to format the SMS message for '" + user.getId() + "'; message for event '"
					+ context.getEventName() + "' was not sent to this recipient.");
			return null;
		}

		// Addresses come from the user's SMS list, not the email list; SmsMailTransformer later
		// trims from, subject and message to fit its length limit.
		return new SmsData(user.getSmsAddresses(), from, subject, textMessage);
	}
}
