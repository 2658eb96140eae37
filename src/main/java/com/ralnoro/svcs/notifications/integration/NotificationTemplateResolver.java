/*
 * Picks a notification template and renders it through the template service. The folder defaults
 * to "Templates/notification" and can be replaced with setPath; the overloads differ in whether
 * the name comes from the context or from the caller, and in the extension passed.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.template.client.TemplateServiceInterface;

import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationTemplateResolver {

	private static final String DEFAULT_TEMPLATE_PATH = "Templates/notification";
	private String path = DEFAULT_TEMPLATE_PATH;

	private TemplateServiceInterface templateService;

	public void setPath(String path) {
		this.path = path;
	}

	@Autowired
	public void setTemplateService(TemplateServiceInterface templateService) {
		this.templateService = templateService;
	}

	public String applyTemplate(NotificationContext context, Map<String, Object> mergeVariables, Locale locale,
			String path, String extension) {
		// A custom template on the context wins; otherwise the event name is trimmed and dots
		// become underscores, so " order.shipped " selects "order_shipped". An empty custom name
		// is not null and is used as is.
		String templateName = context.getCustomTemplate();
		if (templateName == null) {
			templateName = context.getEventName().trim().replace('.', '_');
		}
		return this.templateService.applyTemplate(path, templateName, extension, locale, mergeVariables);
	}

	public String applyTemplate(NotificationContext context, Map<String, Object> mergeVariables, Locale locale,
			String extension) {
		return this.applyTemplate(context, mergeVariables, locale, this.path, extension);
	}

	public String applyTemplate(String templateName, Map<String, Object> mergeVariables, Locale locale) {
		// Same as the four-argument name overload, with an empty extension.
		return this.templateService.applyTemplate(this.path, templateName, "", locale, mergeVariables);
	}

	public String applyTemplate(String templateName, Map<String, Object> mergeVariables, Locale locale,
			String extension) {
		return this.templateService.applyTemplate(this.path, templateName, extension, locale, mergeVariables);
	}
}
