/*
 * Turns one notification recipient, plus the NOTIFICATION_CONTEXT and USER_DETAILS message
 * headers, into an AlertNotification. The user's "Locale.DefaultLocale" preference fixes the
 * locale for the subject template and for every localized description, directive and parameter
 * string. The subject comes from the ".subj" template and falls back to localized target
 * descriptions, and it fills both the name and the description. Target directive and parameters
 * start from the context and are then overridden or extended by the recipient. All four
 * collaborators are injected through setters and must be set before a message arrives.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.labeledentity.client.helper.LabeledEntitySubstitutor;
import com.ralnoro.svcs.notifications.client.AlertNotification;
import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;
import com.ralnoro.svcs.webapp.resolvers.PreferenceResolver;

import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.Header;
import org.springframework.integration.annotation.Transformer;

public class NotificationDataTransformer {
	protected LabeledEntitySubstitutor labeledEntityHelper;
	private NotificationTemplateResolver templateResolver;
	private MergeVariableExtractor variableExtractor;
	private PreferenceResolver preferenceResolver;

	private static final String MAIL_SUBJECT_TEMPLATE_EXT = ".subj";

	@Autowired
	public void setLabeledEntitySubstitutor(LabeledEntitySubstitutor labeledEntitySubstitutor) {
		this.labeledEntityHelper = labeledEntitySubstitutor;
	}

	@Autowired
	public void setNotificationTemplateResolver(NotificationTemplateResolver notificationTemplateResolver) {
		this.templateResolver = notificationTemplateResolver;
	}

	@Autowired
	public void setMergeVariableExtractor(MergeVariableExtractor mergeVariableExtractor) {
		this.variableExtractor = mergeVariableExtractor;
	}

	@Autowired
	public void setPreferenceResolver(PreferenceResolver preferenceResolver) {
		this.preferenceResolver = preferenceResolver;
	}

	@Transformer
	public AlertNotification createNotification(NotificationRecipient recipient,
			@Header("NOTIFICATION_CONTEXT") NotificationContext context, @Header("USER_DETAILS") User user) {

		AlertNotification an = new AlertNotification();
		an.setRecipient(user.getId());

		// Read once per message; the same locale drives the subject template and all
		// getLocalizedValue and getLocalizedHttpParameters calls below.
		Locale locale = LocaleUtil
				.getLocaleFromString(preferenceResolver.getPreference(user.getId(), "Locale.DefaultLocale"));

		an.setType(context.getNotificationType());
		an.setDeliveryType(recipient.getDeliveryType());
		an.setEventName(context.getEventName());

		Map<String, Object> mergeVariables = variableExtractor.getDefaultMergeVariables(context, recipient, user);
		String subject = this.templateResolver.applyTemplate(context, mergeVariables, locale,
				NotificationDataTransformer.MAIL_SUBJECT_TEMPLATE_EXT);
		// Subject fallback order is template, then recipient target description, then context
		// target description; the inner check also treats the literal text "null" as missing,
		// which the outer check on the template result does not.
		if (subject == null || "".equals(subject)) {
			subject = this.labeledEntityHelper.getLocalizedValue(recipient.getTargetDesc(), locale);
			if (null == subject || "".equals(subject) || "null".equals(subject)) {
				subject = this.labeledEntityHelper.getLocalizedValue(context.getTargetDesc(), locale);
			}
		}

		// The subject serves as both the name and the description of the alert
		an.setName(subject);
		an.setDescription(subject);
		an.setSourceAlertId(recipient.getSourceAlertId());

		an.setTargetUrl(recipient.getTargetUrl());

		// Start with the directive and parameters from the context. A recipient-supplied
		// directive replaces the context one; recipient parameters are appended to the
		// context parameters, if available
		String dir = this.labeledEntityHelper.getLocalizedValue(context.getTargetDirective(), locale);
		String parms = this.labeledEntityHelper.getLocalizedHttpParameters(context.getTargetParms(), locale);

		String recipientDir = recipient.getTargetDirective();
		// A non-empty recipient directive replaces the context one and is used as given, without
		// localization.
		if (null != recipientDir && !recipientDir.equals("")) {
			dir = recipientDir;
		}

		String recipientParms = this.labeledEntityHelper.getLocalizedHttpParameters(recipient.getTargetParms(),
				locale);
		// Example: context "a=1" with recipient "b=2" gives "a=1&b=2"; context "a=1&" also gives
		// "a=1&b=2" because no second separator is added; an empty or null context value gives
		// just "b=2".
		if (null != recipientParms && !recipientParms.isEmpty()) {
			if (null != parms && !parms.isEmpty()) {
				parms = parms + (parms.endsWith("&") ? "" : "&") + recipientParms;
			} else {
				parms = recipientParms;
			}
		}

		an.setTargetDirective(dir);
		an.setTargetParms(parms);

		return an;
	}
}
