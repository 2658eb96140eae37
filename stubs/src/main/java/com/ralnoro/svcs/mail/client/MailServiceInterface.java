/*
 * Stand-in for the mail service's client interface.
 */
package com.ralnoro.svcs.mail.client;

public interface MailServiceInterface
{
    void send(Mail mail);
}
