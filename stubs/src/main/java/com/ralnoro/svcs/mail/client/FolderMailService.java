/*
 * Stand-in for the platform mail service (an SMTP sender): each mail is written as a text file
 * (headers, blank line, text body, then the HTML body of a multipart mail) into the folder the
 * "folder" property names.
 */
package com.ralnoro.svcs.mail.client;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.FileOutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class FolderMailService implements MailServiceInterface
{
    private static final Logger logger = Logger.getLogger(FolderMailService.class);
    private static final AtomicLong counter = new AtomicLong();

    private File folder;

    public void setFolder(String folder)
    {
        this.folder = new File(folder);
    }

    public void send(Mail mail)
    {
        if (mail.getTo().isEmpty() && mail.getCC().isEmpty() && mail.getBCC().isEmpty())
            throw new IllegalArgumentException("Mail '" + mail.getSubject() + "' has no recipients.");
        folder.mkdirs();
        File file = new File(folder, "mail-" + System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".txt");
        try
        {
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try
            {
                out.write("From: " + mail.getFrom() + "\n");
                out.write("To: " + join(mail.getTo()) + "\n");
                out.write("Cc: " + join(mail.getCC()) + "\n");
                out.write("Bcc: " + join(mail.getBCC()) + "\n");
                out.write("Subject: " + mail.getSubject() + "\n");
                if (mail.getData() != null)
                    for (Map.Entry<String, Object> e : mail.getData().entrySet())
                        out.write("X-Data-" + e.getKey() + ": " + e.getValue() + "\n");
                out.write("\n" + mail.getTextMessage() + "\n");
                if (mail.isMultipart() && mail.getHtmlMessage() != null)
                    out.write("\n--- text/html ---\n" + mail.getHtmlMessage() + "\n");
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Unable to write mail to " + file, e);
        }
        logger.info("Mail '" + mail.getSubject() + "' to " + join(mail.getTo()) + " written to " + file);
    }

    private static String join(List<String> list)
    {
        StringBuilder sb = new StringBuilder();
        for (String s : list)
            sb.append(sb.length() > 0 ? ", " : "").append(s);
        return sb.toString();
    }
}
