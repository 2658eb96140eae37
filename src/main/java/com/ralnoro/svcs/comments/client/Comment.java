/*
 * Plain serializable holder for one comment: the object it is attached to (a numeric type and a
 * string id, with an optional element id), its link to a parent comment, its text fields, author,
 * priority, creation and retirement dates, and attachments. Every field is set and read through a
 * matching getter and setter with no checks, and hasAttachments is the only derived value.
 */
package com.ralnoro.svcs.comments.client;

import com.ralnoro.svcs.attachments.client.Attachment;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A comment on an object (object type and object id, optionally an element of it), possibly a
 * reply to another comment, with its attachments.
 */
public class Comment implements Serializable {
    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so it reads 0 until setId is called.
     */
    private long id;
    private String uuid;
    private long objectType;
    private String objectId;
    private String elementId;
    /**
     * A primitive long, so a comment whose parent was never set carries 0 here, while parentUuid
     * stays null in that case.
     */
    private long parentId;
    private String parentUuid;
    private String subject;
    private String text;
    private String author;
    /**
     * A short; the setter takes any short value with no range check.
     */
    private short priority;
    private Date createdOn;
    /**
     * Null until set; nothing in this class ties it to createdOn or checks that the two dates are
     * in order.
     */
    private Date retiredOn;
    /**
     * Stored by reference: the getter returns and the setter keeps the caller's own list, so a
     * change made through either side is seen by both.
     */
    private List<Attachment> attachments;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getObjectType() {
        return objectType;
    }

    public void setObjectType(long objectType) {
        this.objectType = objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getParentUuid() {
        return parentUuid;
    }

    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public short getPriority() {
        return priority;
    }

    public void setPriority(short priority) {
        this.priority = priority;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getRetiredOn() {
        return retiredOn;
    }

    public void setRetiredOn(Date retiredOn) {
        this.retiredOn = retiredOn;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * False for both a null and an empty list, so callers need not null-check getAttachments
     * first; for example an empty ArrayList gives false and a list of one attachment gives true.
     */
    public boolean hasAttachments() {
        return null != attachments && !attachments.isEmpty();
    }
}
