/*
 * Stand-in for the platform framework's locale helper.
 */
package com.ralnoro.framework.commons.util;

import java.util.Locale;

public final class LocaleUtil
{
    private LocaleUtil()
    {
    }

    /**
     * "de_DE" (or "de-DE") to its Locale; null or empty gives the default locale.
     */
    public static Locale getLocaleFromString(String s)
    {
        if (s == null || s.trim().length() == 0)
            return Locale.getDefault();
        String[] parts = s.trim().split("[_-]", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }
}
