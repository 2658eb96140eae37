/*
 * Stand-in for the template service's client interface.
 */
package com.ralnoro.svcs.template.client;

import java.util.Locale;
import java.util.Map;

public interface TemplateServiceInterface
{
    /**
     * Renders the template path/name+extension in the locale with the variables; null when there
     * is no such template.
     */
    String applyTemplate(String path, String name, String extension, Locale locale, Map<String, Object> variables);
}
