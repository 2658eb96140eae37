/*
 * Stand-in for the platform framework's email format preference values.
 */
package com.ralnoro.framework.personalization;

import com.ralnoro.framework.commons.AbstractEnum;

public final class EmailType extends AbstractEnum
{
    private static final long serialVersionUID = 1L;

    public static final EmailType TEXT = new EmailType("text");
    public static final EmailType HTML = new EmailType("html");
    public static final EmailType[] OPTIONS = { TEXT, HTML };

    private EmailType(String key)
    {
        super(key);
    }
}
