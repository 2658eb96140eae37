/*
 * Stand-in for the labels service: labels read from a resource bundle (the "bundle" property,
 * a base name on the class path), in the asked locale.
 */
package com.ralnoro.svcs.labeledentity.client;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LabeledEntityEvaluationService
{
    private String bundle;

    public void setBundle(String bundle)
    {
        this.bundle = bundle;
    }

    public String getLabel(String key, Locale locale) throws LabeledEntityNotFoundException
    {
        try
        {
            return ResourceBundle.getBundle(bundle, locale == null ? Locale.getDefault() : locale).getString(key);
        }
        catch (MissingResourceException e)
        {
            throw new LabeledEntityNotFoundException("No label '" + key + "' in " + bundle);
        }
    }
}
