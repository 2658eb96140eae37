package com.ralnoro.svcs.comments.dao;

import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.comments.client.ObjectCommentData;

import java.util.Date;
import java.util.List;

/**
 * Data access contract for comments. Comments are addressed either by a numeric id or by a Uuid
 * string, and most operations come in both forms. Queries are scoped by an object type plus an
 * object id, and optionally narrowed to an element id within that object. The shorter overloads
 * match the longer ones with no element id. The delete methods return a row count, while retire,
 * removeText and update return nothing. The text searches match substrings of the subject, the
 * text, or either. The getObjectCommentData methods return summary values for one object rather
 * than the comments themselves.
 */
public interface CommentDAOInterface
{
	/**
	 * Create a new comment.
	 * 
	 * @param comment the comment to be created.
	 * 
	 * @return the Uuid of the new comment
	 */
	public String create(Comment comment);
	
	
	/**
	 * Get the Comment for an id
	 * 
	 * @param commentId the comment Id we want
	 * 
	 * @return the comment for this commentId
	 */	
	public Comment getById(long commentId);
	
	
	/**
	 * Get the Comment for a Uuid
	 * 
	 * @param uuid the comment Uuid we want
	 * 
	 * @return the comment for this Uuid
	 */	
	public Comment getById(String uuid);
	
	
	/**
	 * Return true if this comment exists.
	 * 
	 * @param commentId the comment id we're checking
	 * 
	 * @return true if this comment exists.
	 */	
	public boolean exists(long commentId);
	
	
	/**
	 * Return true if this comment exists.
	 * 
	 * @param uuid the comment Uuid we're checking
	 * 
	 * @return true if this comment exists.
	 */	
	public boolean exists(String uuid);
	
	
	/**
	 * Delete the comment for this commentId if it exists
	 * 
	 * @param commentId the commentId we're deleting
	 */	
	public int delete(long commentId);
	
	
	/**
	 * Delete all the comments for this objType and objId
	 * 
	 * @param objType the object type we're deleting comments for
	 * @param objId the object id we're deleting comments for
	 */		
    public int delete(long objType, String objId);
	
	
	/**
	 * Delete all the comments in the list
	 * 
	 * @param delList the list of comments to be deleted.
	 * 
	 * @return the number deleted
	 */		
    public int delete(List delList);
	
	
	/**
	 * Retire the comment for an id
	 * 
	 * @param commentId the comment Id being retired
	 */		
	public void retire(long commentId);
	
	
	/**
	 * Retire the comment for an Uuid
	 * 
	 * @param uuid the comment Uuid being retired
	 */		
	public void retire(String uuid);
	
	
	/**
	 * Find all comments for an object id in an object type.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> find(long objType, String objId);	


	/**
	 * Find all comments for an object id and element id in an object type.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param elementId the elementId in the object id.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> find(long objType, String objId, String elementId);	


	/**
	 * Find all comments for a list of object ids in the same object type.
	 * 
	 * @param objType the objectType.
	 * @param idList List of <code>String</code> objIds.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findMulti(long objType, List idList);	
	
	
	/**
	 * Find all comments for an object id in an object type from an author.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * 
	 * @return a List of <code>Comment</code> objects written by the author.
	 */
	public List<Comment> findByAuthor(long objType, String objId);	


	/**
	 * Find all comments for an object id in an object type from an author.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param elementId the element id in the object
	 * 
	 * @return a List of <code>Comment</code> objects written by the author.
	 */
	public List<Comment> findByAuthor(long objType, String objId, String elementId);	
	
	
	/**
	 * Find all comments for an object id in an object type by a given author.
	 *
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param author the author.
	 *
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findWithAuthor(long objType, String objId, String author);


	/**
	 * Find all comments for an object id in an object type by a given author.
	 *
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param elementId the element id in the object
	 * @param author the author.
	 *
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findWithAuthor(long objType, String objId, String elementId, String author);


	/**
	 * Find all comments for an object id in an object type between two dates.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param fromDate the earliest date for comments.
	 * @param toDate the latest date for comments.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findWithDates(long objType, String objId, Date fromDate, Date toDate);


	/**
	 * Find all comments for an object id, elementId in an object type between
	 * two dates.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param elementId the element id in the object
	 * @param fromDate the earliest date for comments.
	 * @param toDate the latest date for comments.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findWithDates(long objType, String objId, String elementId, Date fromDate, Date toDate);


	/**
	 * Find all comments since a date across all objects
	 * 
	 * @param fromDate the earliest date for comments.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findAllSince(Date fromDate);


	/**
	 * Find all comments that have been retired after a particular date
	 * 
	 * @param fromDate the earliest date for comments.
	 * 
	 * @return a List of retired <code>Comment</code> objects.
	 */
	public List<Comment> findRetiredSince(Date fromDate);


	/**
	 * Find all comments for an object and including a subject.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param subject the text to match in the subject.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findWithSubject(long objType, String objId, String subject);	


	/**
	 * Find all comments for an object and including a subject.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param elementId the element id in the object
	 * @param subject the text to match in the subject.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findWithSubject(long objType, String objId, String elementId, String subject);	
	
	
	/**
	 * Find all comments for an object and including a text.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param text the text to match in the text.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findWithText(long objType, String objId, String text);	


	/**
	 * Find all comments for an object and including a text.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param elementId the element id in the object
	 * @param text the text to match in the text.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findWithText(long objType, String objId, String elementId, String text);	
	

	/**
	 * Find all comments for an object and including a subject
	 * or text.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param text the text to match in the subject or text.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findWithSubjectOrText(long objType, String objId, String text);	


	/**
	 * Find all comments for an object and including a subject
	 * or text.
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param elementId the element id in the object
	 * @param text the text to match in the subject or text.
	 * 
	 * @return a List of <code>Comment</code> objects.
	 */
	public List<Comment> findWithSubjectOrText(long objType, String objId, String elementId, String text);	
	
	
	/**
	 * Remove the text from all comments that have a replyToCommentId of 
	 * 'commentId'.
	 * 
	 * @param commentId
	 */
	public void removeText(long commentId);
	
	
	/**
	 * Remove the text from all comments that have a replyToCommentUuid of
	 * 'uuid'.
	 * 
	 * @param uuid
	 */
	public void removeText(String uuid);
	
	
	/**
	 * Update this comment
	 * 
	 * @param comment the comment we're updating
	 */
	public void update(Comment comment);
	
	
	/**
	 * Find all comments that have been replies to 'commentId' that is the closest 
	 * parent
	 * 
	 * @param  commentId
	 * 
	 * @return a List of comment objects.
	 */
	public List<Comment> findWithParentId(long commentId);
	
	
	/**
	 * Find all comments that have been replies to 'uuid' that is the closest 
	 * parent
	 * 
	 * @param uuid
	 * 
	 * @return a List of comment objects.
	 */
	public List<Comment> findWithParentId(String uuid);
	
	
	/**
	 * Get the values describing the comment on this object.
	 *
	 * Fields are:
	 * maxCreatedOn
	 * earliestCreatedDate
	 * lastCreatedDate
	 * totalComments
	 *
	 * @return the ObjectCommentData object
	 */	
	public ObjectCommentData getObjectCommentData(long objType, String objId);


	/**
	 * Get the values describing the comment on this object
	 * between two dates.
	 *
	 * Fields are:
	 * maxCreatedOn
	 * earliestCreatedDate
	 * lastCreatedDate
	 * totalComments
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param fromDate the earliest date for comments.
	 * @param toDate the latest date for comments.
	 * 
	 * @return the ObjectCommentData object
	 */	
	public ObjectCommentData getObjectCommentDataWithDates(long objType, String objId, Date fromDate, Date toDate);


	/**
	 * Get the values describing the comment on this object element.
	 *
	 * Fields are:
	 * maxCreatedOn
	 * earliestCreatedDate
	 * lastCreatedDate
	 * totalComments
	 * 
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param elementId the element id in the object
	 * 
	 * @return the ObjectCommentData object
	 */	
	public ObjectCommentData getObjectCommentData(long objType, String objId, String elementId);


	/**
	 * Get the values describing the comment on this object element
	 * between two dates.
	 *
	 * Fields are:
	 * maxCreatedOn
	 * earliestCreatedDate
	 * lastCreatedDate
	 * totalComments
	 *
	 * @param objType the objectType.
	 * @param objId the objectId in the object type.
	 * @param elementId the element id in the object
	 * @param fromDate the earliest date for comments.
	 * @param toDate the latest date for comments.
	 *
	 * @return the ObjectCommentData object
	 */	
	public ObjectCommentData getObjectCommentDataWithDates(long objType, String objId, String elementId, Date fromDate, Date toDate);
}
