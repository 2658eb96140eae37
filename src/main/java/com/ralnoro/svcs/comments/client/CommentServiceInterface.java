/*
 * Contract of the comment service, where most operations come as a pair of overloads, one taking
 * the numeric comment id and one taking a string uuid. Searches take the comments of one object
 * (type plus id) and narrow them further by element id, author, date range, subject or text.
 * Summary calls return ObjectCommentData counts and dates per object. Write operations cover
 * creation, replies under a parent, attachments, update, retire, text removal and delete.
 */
package com.ralnoro.svcs.comments.client;

import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.commons.ObjectIdentity;

import java.util.Date;
import java.util.List;

/**
 * The comments service: comments on objects, replies, attachments, searches and summaries.
 * A comment is addressed by its numeric id or by its uuid.
 */
public interface CommentServiceInterface {
    long create(Comment comment);

    String createComment(Comment comment);

    /**
     * The parent is named by its numeric id and the result is a long; the String overload below
     * names the parent by uuid and returns a String.
     */
    long addReply(long parent, Comment comment);

    String addReply(String parentUuid, Comment comment);

    void addAttachment(long commentId, Attachment attachment);

    List getAttachmentsForComment(long commentId);

    List getAttachmentsForComment(String uuid);

    /**
     * Takes a raw List of comments; the signature does not declare the element type.
     */
    List getAttachmentsForComments(List comments);

    Comment getById(long commentId);

    Comment getById(String uuid);

    boolean exists(long comment);

    boolean exists(String uuid);

    /**
     * Every find variant returns a raw List, so callers cast the elements themselves.
     */
    List find(long type, String id);

    List find(long type, String id, String elementId);

    /**
     * Searches one object type over several object ids at once, unlike the single-id find
     * overloads.
     */
    List find(long type, List idList);

    List findByAuthor(long type, String id);

    List findByAuthor(long type, String id, String elementId);

    List findWithAuthor(long type, String id, String author);

    List findWithAuthor(long type, String id, String elementId, String author);

    List findWithDates(long type, String id, Date from, Date to);

    List findWithDates(long type, String id, String elementId, Date from, Date to);

    List findWithSubject(long type, String id, String text);

    List findWithSubject(long type, String id, String elementId, String text);

    List findWithText(long type, String id, String text);

    List findWithText(long type, String id, String elementId, String text);

    List findWithSubjectOrText(long type, String id, String text);

    List findWithSubjectOrText(long type, String id, String elementId, String text);

    boolean hasChildren(long commentId);

    boolean hasChildren(String uuid);

    ObjectCommentData getObjectCommentData(long type, String id);

    ObjectCommentData getObjectCommentData(long type, String id, String elementId);

    /**
     * Batch form of the summaries: takes a list of ObjectIdentity and returns a list of
     * ObjectCommentData.
     */
    List<ObjectCommentData> getObjectCommentData(List<ObjectIdentity> identities);

    ObjectCommentData getObjectCommentDataWithDates(long type, String id, Date from, Date to);

    ObjectCommentData getObjectCommentDataWithDates(long type, String id, String elementId, Date from, Date to);

    void update(Comment comment);

    /**
     * The flag adds a choice about attachments that the one-argument update does not offer.
     */
    void update(Comment comment, boolean ignoreAttachments);

    void retire(long comment);

    void retire(String uuid);

    void removeText(long commentId);

    /**
     * The boolean overloads of removeText and delete add a choice the one-argument forms leave
     * open: also deleting the attachments with the text, or also deleting the child comments with
     * the comment.
     */
    void removeText(long commentId, boolean deleteAttachments);

    void removeText(String uuid);

    void removeText(String uuid, boolean deleteAttachments);

    void delete(long commentId);

    void delete(long commentId, boolean deleteChildren);

    void delete(String uuid);

    void delete(String uuid, boolean deleteChildren);
}
