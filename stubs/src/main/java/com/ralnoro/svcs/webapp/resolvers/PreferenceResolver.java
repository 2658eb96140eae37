/*
 * Stand-in for the preferences service's resolver: a user's preference read from a directory
 * properties file ("user.<id>.pref.<key>").
 */
package com.ralnoro.svcs.webapp.resolvers;

import java.util.Properties;

public class PreferenceResolver
{
    private Properties directory;

    public void setDirectory(Properties directory)
    {
        this.directory = directory;
    }

    /**
     * The preference value, or null when the user has not set it.
     */
    public String getPreference(String userId, String key)
    {
        return directory.getProperty("user." + userId + ".pref." + key);
    }
}
