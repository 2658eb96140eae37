/*
 * Stand-in for the platform framework's keyed enumeration base.
 */
package com.ralnoro.framework.commons;

import java.io.Serializable;

public abstract class AbstractEnum implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String key;

    protected AbstractEnum(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    /**
     * The option whose key matches, ignoring case; null when none does.
     */
    public static AbstractEnum getInstance(String key, AbstractEnum[] options)
    {
        for (AbstractEnum option : options)
            if (option.getKey().equalsIgnoreCase(key))
                return option;
        return null;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
