/*
 * Serializable summary for one object: its type and id, a comment count, and the earliest and
 * latest creation dates. Every field is a plain getter and setter pair with no checks.
 */
package com.ralnoro.svcs.comments.client;

import java.io.Serializable;
import java.util.Date;

/**
 * Summary of the comments on one object: how many, and the first and last creation dates.
 */
public class ObjectCommentData implements Serializable {
    private static final long serialVersionUID = 1L;

    private long objectType;
    private String objectId;
    /**
     * An int count that reads 0 until set.
     */
    private int totalComments;
    /**
     * Both dates stay null until set, and nothing here checks that the earliest date is not after
     * the last one.
     */
    private Date earliestCreatedDate;
    private Date lastCreatedDate;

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

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public Date getEarliestCreatedDate() {
        return earliestCreatedDate;
    }

    public void setEarliestCreatedDate(Date earliestCreatedDate) {
        this.earliestCreatedDate = earliestCreatedDate;
    }

    public Date getLastCreatedDate() {
        return lastCreatedDate;
    }

    public void setLastCreatedDate(Date lastCreatedDate) {
        this.lastCreatedDate = lastCreatedDate;
    }
}
