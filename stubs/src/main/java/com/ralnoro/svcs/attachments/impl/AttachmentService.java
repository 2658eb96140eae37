/*
 * Stand-in for the platform attachments service: keeps the attachments in memory, for the life
 * of the application.
 */
package com.ralnoro.svcs.attachments.impl;

import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttachmentService implements AttachmentServiceInterface
{
    private final List<Attachment> attachments = new ArrayList<Attachment>();

    public synchronized void create(Attachment attachment)
    {
        attachments.add(attachment);
    }

    public synchronized void create(List<Attachment> list)
    {
        attachments.addAll(list);
    }

    public synchronized List<Attachment> find(long objectType, String objectId)
    {
        List<Attachment> found = new ArrayList<Attachment>();
        for (Attachment a : attachments)
        {
            if (a.getObjectType() == objectType && objectId.equals(a.getObjectId()))
            {
                found.add(a);
            }
        }
        return found;
    }

    public synchronized void delete(long objectType, String objectId)
    {
        for (Iterator<Attachment> it = attachments.iterator(); it.hasNext();)
        {
            Attachment a = it.next();
            if (a.getObjectType() == objectType && objectId.equals(a.getObjectId()))
            {
                it.remove();
            }
        }
    }

    public synchronized void delete(long objectType, List objectIds)
    {
        for (Object objectId : objectIds)
        {
            delete(objectType, String.valueOf(objectId));
        }
    }
}
