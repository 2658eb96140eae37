/*
 * Stand-in for the group lookup of the platform's user directory: group members read from a
 * directory properties file ("group.<name>" = comma-separated user ids).
 */
package com.ralnoro.svcs.notifications.integration;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class DirectoryGroupResolver implements GroupResolver
{
    private Properties directory;

    public void setDirectory(Properties directory)
    {
        this.directory = directory;
    }

    public Set<String> getMembers(String group)
    {
        Set<String> members = new LinkedHashSet<String>();
        for (String s : directory.getProperty("group." + group, "").split(","))
            if (s.trim().length() > 0)
                members.add(s.trim());
        return members;
    }
}
