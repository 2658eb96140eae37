/*
 * Builds an outgoing Mail for one recipient from the NOTIFICATION_CONTEXT and USER_DETAILS
 * headers. The user's preferences choose the email type and the locale. Merge variables from the
 * extractor feed the ".txt" template, the ".html" template when HTML is preferred, and the subject
 * built by the inherited base helper. Sender and subject depend on the settings the base class
 * returns for the context. A missing text body stops the mail for this recipient, and null is
 * returned instead.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.framework.commons.AbstractEnum;
import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.framework.personalization.EmailType;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.mail.client.Mail;
import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;
import com.ralnoro.svcs.webapp.resolvers.PreferenceResolver;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.Header;
import org.springframework.integration.annotation.Transformer;

public class NotificationMailTransformer extends BaseMailTransformation {

	private static final Logger logger = Logger.getLogger(NotificationMailTransformer.class);
	private MergeVariableExtractor variableExtractor;
	private PreferenceResolver preferenceResolver;

	@Autowired
	public void setMergeVariables(MergeVariableExtractor mergeVariables) {
		this.variableExtractor = mergeVariables;
	}

	@Autowired
	public void setPreferenceResolver(PreferenceResolver preferenceResolver) {
		this.preferenceResolver = preferenceResolver;
	}

	@Transformer
	public Mail createMail(NotificationRecipient recipient,
			@Header("NOTIFICATION_CONTEXT") NotificationContext context,
			@Header("USER_DETAILS") User user) {

		boolean debugEnabled = logger.isDebugEnabled();
		if (debugEnabled) {
			logger.debug("Begin notification to email transformation");
		}

		List<String> addresses = user.getEmailAddresses();

		String emailTypePref = this.preferenceResolver.getPreference(user.getId(), "Notifications.EmailType");

		EmailType emailType;
		// A null or empty EmailType preference falls back to TEXT; any other value is looked up
		// among EmailType.OPTIONS by AbstractEnum.getInstance.
		if (null != emailTypePref && !"".equals(emailTypePref)) {
			emailType = (EmailType) AbstractEnum.getInstance(emailTypePref, EmailType.OPTIONS);
		} else {
			emailType = EmailType.TEXT;
		}
		if (debugEnabled) {
			logger.debug("Email type preference=" + emailTypePref + ", email type=" + emailType);
		}

		// Keys are compared, so only a type whose key matches HTML's renders the HTML body; every
		// other type sends text only.
		boolean useHtmlEmail = EmailType.HTML.getKey().equals(emailType.getKey());

		Map<String, Object> mergeVariables = this.variableExtractor.getDefaultMergeVariables(context, recipient, user);

		Properties settings = this.getSettings(context);

		if (debugEnabled) {
			logger.debug("Resolving the user's locale preference.");
		}
		Locale userLocale = LocaleUtil
				.getLocaleFromString(this.preferenceResolver.getPreference(user.getId(), "Locale.DefaultLocale"));
		if (debugEnabled) {
			logger.debug("User locale=" + userLocale);
		}

		String textMessage = this.templateResolver.applyTemplate(context, mergeVariables, userLocale, ".txt");
		String htmlMessage = null;
		if (useHtmlEmail) {
			htmlMessage = this.templateResolver.applyTemplate(context, mergeVariables, userLocale, ".html");
		}

		// Only the text body is required; a null HTML body just leaves the mail text-only below.
		if (null == textMessage) {
			logger.error("Unable to format an email message for '" + user.getId()
					+ "'; mail was not sent to this recipient.");
			return null;
		}

		Mail email = new Mail();
		// This copies the list of email addresses into a String array
		email.setTo(addresses.toArray(new String[addresses.size()]));
		email.setFromAddress(this.getFromAddress(settings));
		// The subject uses the same locale, settings and merge variables as the bodies.
		String subject = this.generateSubject(context, recipient, userLocale, settings, mergeVariables);
		if (debugEnabled) {
			logger.debug("Setting subject=" + subject);
		}

		email.setSubject(subject);
		email.setTextMessage(textMessage);
		if (htmlMessage != null) {
			email.setHtmlMessage(htmlMessage);
		}

		// The recipient's own variables are attached to the mail through the inherited addData.
		this.addData(email, recipient.getVariables());
		if (logger.isDebugEnabled()) {
			logger.debug("Sending to email notification to recipient '" + recipient.getUserid() + "' for event '"
					+ context.getEventName() + "'.");
		}

		return email;
	}
}
