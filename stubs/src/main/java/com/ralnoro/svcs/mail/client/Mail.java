/*
 * Stand-in for the mail service's client model: one mail (addresses as strings or MailAddress,
 * subject, text and HTML bodies, data handed along).
 */
package com.ralnoro.svcs.mail.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Mail implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<String> to = new ArrayList<String>();
    private List<String> cc = new ArrayList<String>();
    private List<String> bcc = new ArrayList<String>();
    private String from;
    private String subject;
    private String textMessage;
    private String htmlMessage;
    private boolean multipart = true;
    private Map<String, Object> data;

    public void setTo(String[] addresses)
    {
        to = new ArrayList<String>(Arrays.asList(addresses));
    }

    public void setToAddresses(MailAddress[] addresses)
    {
        to = new ArrayList<String>();
        for (MailAddress a : addresses)
            to.add(a.toString());
    }

    public void setCC(String[] addresses)
    {
        cc = new ArrayList<String>(Arrays.asList(addresses));
    }

    public void setBCC(String[] addresses)
    {
        bcc = new ArrayList<String>(Arrays.asList(addresses));
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public void setFromAddress(MailAddress from)
    {
        this.from = (from == null) ? null : from.toString();
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setTextMessage(String textMessage)
    {
        this.textMessage = textMessage;
    }

    public void setHtmlMessage(String htmlMessage)
    {
        this.htmlMessage = htmlMessage;
    }

    public void setMultipart(boolean multipart)
    {
        this.multipart = multipart;
    }

    public void setData(Map<String, Object> data)
    {
        this.data = data;
    }

    public List<String> getTo()
    {
        return to;
    }

    public List<String> getCC()
    {
        return cc;
    }

    public List<String> getBCC()
    {
        return bcc;
    }

    public String getFrom()
    {
        return from;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getTextMessage()
    {
        return textMessage;
    }

    public String getHtmlMessage()
    {
        return htmlMessage;
    }

    public boolean isMultipart()
    {
        return multipart;
    }

    public Map<String, Object> getData()
    {
        return data;
    }
}
