package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.mail.client.Mail;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.Transformer;

/**
 * Builds a single-part mail for an SMS gateway. The sender, subject and body together are cut to
 * fit a maximum length, which is 120 unless a policy setting overrides it.
 */
public class SmsMailTransformer {
	private static final Logger logger = Logger.getLogger(SmsMailTransformer.class);

	private static final int DEFAULT_SMS_MAIL_MAX_LENGTH = 120;
	private int maxLength = SmsMailTransformer.DEFAULT_SMS_MAIL_MAX_LENGTH;

	private ConfigurationServiceInterface configService;

	@Autowired
	public void setConfigurationService(ConfigurationServiceInterface configService) {
		this.configService = configService;
	}

	@Transformer
	public Mail createMail(SmsData data) {
		Mail mail = new Mail();
		mail.setTo(data.getAddresses().toArray(new String[0]));

		StringBuilder from = new StringBuilder(data.getFrom());
		StringBuilder subject = new StringBuilder(data.getSubject());
		StringBuilder message = new StringBuilder(data.getMessage());

		Properties settings = this.configService.getSettings("SAS Application Infrastructure");
		boolean smsLengthPolicy = Boolean.parseBoolean(settings.getProperty("Policy.EnforceSMSMessageLength"));
		if (smsLengthPolicy) {
			String smsLength = settings.getProperty("Notifications.SMSMessageLength");
			// get the values from the settings and then pass them into
			// the string builder
			if (smsLength != null && !smsLength.equals("")) {
				try {
					// The parsed length is kept in the field, so it stays in effect for later
					// calls even when the policy is off. A bad value keeps the previous length.
					this.maxLength = Integer.parseInt(smsLength);
				} catch (NumberFormatException ex) {
					logger.error("Unable to get sms length " + smsLength);
				}
			}
		}
		// This builds a list of message components that will be used to
		// populate the sms message. Add components to this list in the order of their priority for overflow. StringBuilder setLength
		// method trims a string if you shorten the length, change the length to zero, or you can append more characters to the StringBuilder.
		List<StringBuilder> components = Arrays.asList(message, subject, from);
		// set the total length
		int totalLength = from.length() + subject.length() + message.length();

		if (totalLength > this.maxLength) {
			// find the difference between the entire length and the max
			int lengthDifference = totalLength - this.maxLength;

			// The overflow is taken from the message first, then the subject, then the sender. For
			// example, with a maximum of 120, a 10-character sender, a 30-character subject and a
			// 100-character message, the overflow is 20, so the message is cut to 80 and the other
			// two stay whole.
			for (StringBuilder c : components) {
				if (lengthDifference <= 0) {
					break;
				}
				int cLength = c.length();
				int newLength = cLength - lengthDifference;
				// length must be at least zero
				c.setLength(newLength > 0 ? newLength : 0);
				lengthDifference -= cLength;
			}
		}

		mail.setMultipart(false);
		mail.setFrom(from.toString());
		mail.setSubject(subject.toString());
		mail.setTextMessage(message.toString());

		return mail;
	}
}
