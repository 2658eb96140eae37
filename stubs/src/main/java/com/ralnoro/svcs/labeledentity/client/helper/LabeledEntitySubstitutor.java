/*
 * Stand-in for the labels service's helper: replaces "$key$" values by their label and
 * localizes each name and value of an "a=b&c=d" parameter string.
 */
package com.ralnoro.svcs.labeledentity.client.helper;

import java.util.Locale;

import org.apache.log4j.Logger;

import com.ralnoro.svcs.labeledentity.client.LabeledEntityEvaluationService;
import com.ralnoro.svcs.labeledentity.client.LabeledEntityNotFoundException;

public class LabeledEntitySubstitutor
{
    private static final Logger logger = Logger.getLogger(LabeledEntitySubstitutor.class);

    private LabeledEntityEvaluationService labelService;

    public void setLabeledEntityEvaluationService(LabeledEntityEvaluationService labelService)
    {
        this.labelService = labelService;
    }

    /**
     * The label of a "$key$" value (null when there is none); any other value as given.
     */
    public String getLocalizedValue(String value, Locale locale)
    {
        if (value == null || value.length() < 2 || !value.startsWith("$") || !value.endsWith("$"))
            return value;
        try
        {
            return labelService.getLabel(value.substring(1, value.length() - 1), locale);
        }
        catch (LabeledEntityNotFoundException e)
        {
            logger.error(e.getMessage());
            return null;
        }
    }

    public String getLocalizedHttpParameters(String parameters, Locale locale)
    {
        if (parameters == null || parameters.length() == 0)
            return parameters;
        StringBuilder sb = new StringBuilder();
        for (String pair : parameters.split("&"))
        {
            if (pair.length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append('&');
            int eq = pair.indexOf('=');
            if (eq < 0)
                sb.append(getLocalizedValue(pair, locale));
            else
                sb.append(getLocalizedValue(pair.substring(0, eq), locale)).append('=')
                  .append(getLocalizedValue(pair.substring(eq + 1), locale));
        }
        return sb.toString();
    }
}
