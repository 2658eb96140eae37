/*
 * Stand-in for the platform attachments service's client model: a named attachment owned by an
 * object (object type identifier and object id).
 */
package com.ralnoro.svcs.attachments.client;

import java.io.Serializable;

public class Attachment implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private long objectType;
    private String objectId;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getObjectType()
    {
        return objectType;
    }

    public void setObjectType(long objectType)
    {
        this.objectType = objectType;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }
}
