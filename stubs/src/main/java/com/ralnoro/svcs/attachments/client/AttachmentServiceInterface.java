/*
 * Stand-in for the platform attachments service's client interface: the members the comments
 * service calls. Attachments are owned by an object (object type identifier and object id).
 */
package com.ralnoro.svcs.attachments.client;

import java.util.List;

public interface AttachmentServiceInterface
{
    void create(Attachment attachment);

    void create(List<Attachment> attachments);

    /** The attachments owned by the object, in the order they were created. */
    List<Attachment> find(long objectType, String objectId);

    void delete(long objectType, String objectId);

    /** Deletes the attachments owned by each of the object ids. */
    void delete(long objectType, List objectIds);
}
