/*
 * Stand-in for the mail service's client model: an address with an optional personal name.
 */
package com.ralnoro.svcs.mail.client;

import java.io.Serializable;

public class MailAddress implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String address;
    private final String personal;

    public MailAddress(String address, String personal)
    {
        this.address = address;
        this.personal = personal;
    }

    @Override
    public String toString()
    {
        return (personal == null || personal.length() == 0) ? address : personal + " <" + address + ">";
    }
}
