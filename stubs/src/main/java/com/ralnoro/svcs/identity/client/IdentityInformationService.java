/*
 * Stand-in for the identity service: users read from a directory properties file
 * ("user.<id>.name", "user.<id>.email" and "user.<id>.sms", addresses comma-separated).
 */
package com.ralnoro.svcs.identity.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class IdentityInformationService
{
    private Properties directory;

    public void setDirectory(Properties directory)
    {
        this.directory = directory;
    }

    /**
     * The user, or null when the directory has no such user.
     */
    public User getUser(String id)
    {
        String name = directory.getProperty("user." + id + ".name");
        if (name == null)
            return null;
        return new User(id, name, list("user." + id + ".email"), list("user." + id + ".sms"));
    }

    private List<String> list(String key)
    {
        List<String> list = new ArrayList<String>();
        for (String s : directory.getProperty(key, "").split(","))
            if (s.trim().length() > 0)
                list.add(s.trim());
        return list;
    }
}
