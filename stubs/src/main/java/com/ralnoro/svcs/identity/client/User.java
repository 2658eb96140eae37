/*
 * Stand-in for the identity service's client model: a user with display name, email and SMS
 * addresses.
 */
package com.ralnoro.svcs.identity.client;

import java.io.Serializable;
import java.util.List;

public class User implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String displayName;
    private final List<String> emailAddresses;
    private final List<String> smsAddresses;

    public User(String id, String displayName, List<String> emailAddresses, List<String> smsAddresses)
    {
        this.id = id;
        this.displayName = displayName;
        this.emailAddresses = emailAddresses;
        this.smsAddresses = smsAddresses;
    }

    public String getId()
    {
        return id;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public List<String> getEmailAddresses()
    {
        return emailAddresses;
    }

    public List<String> getSmsAddresses()
    {
        return smsAddresses;
    }
}
