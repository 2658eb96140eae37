package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.events.client.messages.NotificationVariable;
import com.ralnoro.svcs.labeledentity.client.helper.LabeledEntitySubstitutor;
import com.ralnoro.svcs.mail.client.Mail;
import com.ralnoro.svcs.mail.client.MailAddress;
import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;
import com.ralnoro.svcs.notifications.i18n.RB;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared steps of the transformations that build mail: the mail settings, the sender, the
 * subject (the ".subj" template behind the alert prefix) and the recipient's data.
 */
public abstract class BaseMailTransformation {

	/** Component whose settings hold the mail and SMS settings. */
	protected static final String SETTINGS_COMPONENT = "SAS Application Infrastructure";

	/** Extension for subject templates */
	public static final String MAIL_SUBJECT_TEMPLATE_EXT = ".subj";

	protected NotificationTemplateResolver templateResolver;
	protected ConfigurationServiceInterface configService;
	protected LabeledEntitySubstitutor labeledEntityHelper;

	@Autowired
	public void setNotificationTemplateResolver(NotificationTemplateResolver templateResolver) {
		this.templateResolver = templateResolver;
	}

	@Autowired
	public void setConfigurationService(ConfigurationServiceInterface configService) {
		this.configService = configService;
	}

	@Autowired
	public void setLabeledEntitySubstitutor(LabeledEntitySubstitutor labeledEntitySubstitutor) {
		this.labeledEntityHelper = labeledEntitySubstitutor;
	}

	/**
	 * The mail settings that apply to a notification.
	 */
	protected Properties getSettings(NotificationContext context) {
		// Settings are fetched on every call, so a caller that asks per note makes one
		// configuration lookup per note.
		return this.configService.getSettings(SETTINGS_COMPONENT);
	}

	/**
	 * The sender: the "Email.DefaultFrom" setting.
	 */
	protected MailAddress getFromAddress(Properties settings) {
		// getProperty returns null when Email.DefaultFrom is absent, and that null is handed to
		// MailAddress as is.
		return new MailAddress(settings.getProperty("Email.DefaultFrom"), null);
	}

	/**
	 * The ".subj" template in the given locale, else the recipient's and then the context's
	 * target description, put behind the "Notifications.AlertPrefix" setting. A prefix that is a
	 * label is joined to the subject; any other prefix is a pattern the subject is formatted into.
	 */
	protected String generateSubject(NotificationContext context, NotificationRecipient recipient, Locale locale,
			Properties settings, Map<String, Object> mergeVariables) {
		String subject = this.templateResolver.applyTemplate(context, mergeVariables, locale,
				MAIL_SUBJECT_TEMPLATE_EXT);
		// An empty template result counts the same as no template.
		if (null == subject || "".equals(subject)) {
			subject = this.labeledEntityHelper.getLocalizedValue(recipient.getTargetDesc(), locale);
			// Unlike the first check, this also rejects the literal text "null".
			if (null == subject || "".equals(subject) || "null".equals(subject)) {
				subject = this.labeledEntityHelper.getLocalizedValue(context.getTargetDesc(), locale);
			}
		}

		String subjectToken = settings.getProperty("Notifications.AlertPrefix");
		// Without a prefix the subject is returned bare, which can still be null.
		if (null == subjectToken || subjectToken.length() == 0) {
			return subject;
		}
		String prefix = this.labeledEntityHelper.getLocalizedValue(subjectToken, locale);
		// An unchanged token means it is not a label, so it serves as a bundle key or pattern.
		// "[Alert] {0}" with subject "Disk full" gives "[Alert] Disk full".
		if (subjectToken.equals(prefix)) {
			return RB.formatString(subjectToken, locale, subject);
		}
		// String.valueOf turns a null subject into "null". A null prefix leaves the subject alone.
		return (null != prefix) ? prefix.concat(String.valueOf(subject)) : subject;
	}

	/**
	 * Hands the recipient's variables to the mail service with the mail.
	 */
	protected void addData(Mail mail, List<NotificationVariable> variables) {
		if (null == variables) {
			return;
		}
		// A repeated name keeps the last value.
		Map<String, Object> data = new HashMap<String, Object>();
		for (NotificationVariable variable : variables) {
			data.put(variable.getName(), variable.getValue());
		}
		mail.setData(data);
	}
}
