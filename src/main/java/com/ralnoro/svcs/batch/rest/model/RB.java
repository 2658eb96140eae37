/*
 * Static lookup of localized strings: one shared RB, built at class load with the name
 * "Resources", serves every static method by delegating to the inherited RBBase lookups.
 */
package com.ralnoro.svcs.batch.rest.model;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase
{
    private static RB rb = new RB();

    public RB()
    {
        super( "Resources" );	
    }

    /**
     * The two parts are joined with no separator, so "EnvironmentContext." plus
     * "file.not.found.fmt" looks up "EnvironmentContext.file.not.found.fmt".
     */
    public static String getStringResource( String classKey, String subKey )
    {
        return rb._getStringResource(classKey+subKey );
    }

    public static String getStringResource( String classKey, String subKey, Locale locale )
    {
        return rb._getStringResource(classKey+subKey, locale);
    }

    public static String getStringResource( String key )
    {
        return rb._getStringResource(key);
    }
    
    public static String getStringResource( String key, Locale locale )
    {
        return rb._getStringResource(key, locale);
    }

    public static ResourceBundle getResources()
    {
        return rb._getResources();
    }

}
