package com.ralnoro.svcs.comments.impl;

import com.ralnoro.framework.annotation.services.Publishable;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;
import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.comments.client.CommentAdminServiceInterface;
import com.ralnoro.svcs.comments.client.CommentDeletedEvent;
import com.ralnoro.svcs.comments.client.CommentDoesNotExistException;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;
import com.ralnoro.svcs.comments.client.ObjectCommentData;
import com.ralnoro.svcs.comments.client.ParentNotFoundException;
import com.ralnoro.svcs.comments.dao.CommentDAOInterface;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.events.client.senders.EventSenderInterface;
import com.ralnoro.svcs.identifiers.client.ObjectTypeIdentifierServiceInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Publishable
public class CommentService implements CommentServiceInterface, CommentAdminServiceInterface {
    private static Logger logger = Logger.getLogger( CommentService.class.getName());
    private  static final String COMMENT = "comment";

    private AttachmentServiceInterface attachments;
    private EventSenderInterface sender;
    private CommentDAOInterface dao;
    private ObjectTypeIdentifierServiceInterface objectTypeId;

    @Autowired
    void setEventSender( @Qualifier("localEventSender") EventSenderInterface sender ){
    	this.sender = sender;
    }
  
    @Autowired
    public void setAttachments(AttachmentServiceInterface attachment) {
        this.attachments = attachment;
    }

    @Autowired
    public void setCommentDAO(CommentDAOInterface dao) {
        this.dao = dao;
    }

    @Autowired
    public void setObjectTypeIdentifierService(ObjectTypeIdentifierServiceInterface objTypeInter) {
        this.objectTypeId = objTypeInter;
    }

    @Transactional
    public void addAttachment(long commentId, Attachment attachment) {
        // The attachment is bound to the comment by its numeric id in string form, typed with the
        // 'comment' identifier. The comment itself is not checked for existence here.
        attachment.setObjectId( String.valueOf( commentId ) );
        attachment.setObjectType( this.objectTypeId.getTypeIdentifier( COMMENT ) );
        	
        this.attachments.create(attachment);
    }

    @Transactional public long create(Comment comment) {
    	this.doCreate( comment );

        return comment.getId();
    }

    @Transactional public String createComment(Comment comment) {
    	this.doCreate( comment );
    	
    	return comment.getUuid();
    }
    
    private void doCreate(Comment comment) {
    	String subject = comment.getSubject();
    	String objectId = comment.getObjectId();

		// Subject and object id must contain non-whitespace text. A null or blank value is
		// rejected before anything is written.
		if ( null == subject || "".equals( subject.trim() ) ) {
			throw new RuntimeException( "Comment is missing required subject text." );
		}
		if ( null == objectId || "".equals( objectId.trim() ) ) {
			throw new RuntimeException( "Comment is missing required object id." );
		}

		// A caller-supplied parent uuid is kept as given. Otherwise the uuid is derived from the
		// parent id.
		if( null == comment.getParentUuid() ) {
			// Top-level comments get a blank parent uuid
			if( comment.getParentId() <= 0 ) {
				// A parent id of zero or less marks a top-level comment, which is stored with a
				// single-space parent uuid instead of null.
				comment.setParentUuid( " " );
			} else {
				// getById throws a RuntimeException when the parent id does not exist, so the
				// comment is never created under a missing parent.
				Comment parentComment = this.getById( comment.getParentId() );
				comment.setParentUuid( parentComment.getUuid() );
			}
		}
		
		// Create the object for the database.
		this.dao.create(comment);


        if (comment.hasAttachments()) {

            // Get the list of the comment attachments
        	List<Attachment> list = comment.getAttachments();

            // Get the identifier of the 'comment' object
            long typeIdentifier = this.objectTypeId.getTypeIdentifier( COMMENT );

        	// Iterate over the attachments and set the owning object attributes.
            for (Attachment a : list) {
                // The owner id comes from comment.getId() after dao.create. This relies on the DAO
                // having assigned the generated id to the comment by then.
                a.setObjectId(String.valueOf(comment.getId()));
                a.setObjectType(typeIdentifier);
            }
            
            // Store the attachments
            this.attachments.create(list);
        }
    }

    @Transactional
    public long addReply(long parent, Comment comment) {
    	Comment pComment = this.dao.getById( parent );
    	if( null == pComment ) {
    		throw new ParentNotFoundException( "Unable to find parent with id '" + parent + "'" );
    	}
    	
    	// Both parent id and parent uuid are set from the looked-up parent. doCreate then skips
    	// its own parent resolution because the parent uuid is no longer null.
    	comment.setParentId( parent );
    	
        comment.setParentUuid( pComment.getUuid() );
    	
        return this.create( comment );
    }

    
    @Transactional
    public String addReply(String parentUuid, Comment comment) {
    	Comment pComment = this.dao.getById( parentUuid );
    	if( null == pComment ) {
    		throw new ParentNotFoundException( "Unable to find parent with id '" + parentUuid + "'" );
    	}
    	// The numeric parent id is copied from the parent row, so comments created by uuid still
    	// place correctly in the delete tree.
    	comment.setParentId( pComment.getId() );
    	
        comment.setParentUuid( parentUuid );

		return this.createComment( comment );
    }

    
    @Override
    public List getAttachmentsForComment(long commentId) {
    	return this.attachments.find( this.objectTypeId.getTypeIdentifier( COMMENT ), String.valueOf(commentId));
    }

    
    @Override
    public List getAttachmentsForComment(String uuid) {
    	return attachments.find( this.objectTypeId.getTypeIdentifier( COMMENT ), uuid);
    }
    
    @Override
    public List getAttachmentsForComments(List comments) {
        this.addAttachments( comments );
		
        return comments;
    }
    
    private void addAttachments(List<Comment> l) {
        for (Comment comment : l) { 
        	 List attachments = this.getAttachmentsForComment(comment.getId());
        	 String uuid = comment.getUuid();
        	 // The row is fetched again when the uuid is null. It is also fetched again when the
        	 // uuid contains any non-blank character; a blank uuid skips the refetch. The second
        	 // attachment lookup then uses the uuid as the owning object id.
        	 if( null == uuid || uuid.trim().length() > 0 ) {
        		 Comment c = this.getById( comment.getId() );
        		 uuid = c.getUuid();
        	 }
             // Attachments owned by the numeric id and attachments owned by the uuid are merged
             // into one list. The list from the first lookup is changed in place.
             attachments.addAll(this.getAttachmentsForComment(uuid));
             comment.setAttachments(attachments);
		}
	}


	public Comment getById(long commentId) {
        Comment c = this.dao.getById(commentId);
        if (null == c) {
            throw new RuntimeException( newUnableToFindCommentMessage( commentId ) );
        }
        
        List l = this.getAttachmentsForComment(c.getId() );
        c.setAttachments(l);
        return c;
    }

    public Comment getById(String uuid) {
        Comment c = this.dao.getById(uuid);
        if (null == c) {
            throw new RuntimeException( newUnableToFindCommentMessage( uuid ) );
        }
        
        List l = this.getAttachmentsForComment(c.getId() );
        c.setAttachments(l);
        return c;
    }
    
    public boolean exists( long comment ) {
    	return dao.exists( comment );
    }
    
    public boolean exists( String uuid ) {
    	return dao.exists( uuid );
    }

    public List find(long type, String id) {
        return this.dao.find(type, id);
    }

    public List find(long type, String id, String elementId) {
        return this.dao.find( type, id, elementId );
    }
    
    public List find(long type, List idList) {
        return this.dao.findMulti( type, idList );
    }

    public List findByAuthor(long type, String id) {
        return this.dao.findByAuthor(type, id);
    }

    public List findByAuthor(long type, String id, String elementId) {
        return this.dao.findByAuthor(type, id, elementId);
    }

    public List findWithAuthor(long type, String id, String author) {
        return this.findWithAuthor( type, id, null, author );
    }

    public List findWithAuthor(long type, String id, String elementId, String author) {
        // A null or blank author is rejected. The elementId may be null, and the overload without
        // it passes null.
        if (null == author || "".equals(author.trim())) {
            throw new IllegalArgumentException("The 'author' parameter must be present");
        }
        return this.dao.findWithAuthor(type, id, elementId, author);
    }

    public List findWithDates(long type, String id, Date from, Date to) {
        return this.findWithDates( type, id, null, from, to );
    }

    public List findWithDates(long type, String id, String elementId, Date from, Date to) {
        // Both bounds are required; their order is not checked here.
        if (null == from) {
            throw new IllegalArgumentException("The 'from' date must not be null");
        }
        if (null == to) {
            throw new IllegalArgumentException("The 'to' date must not be null");
        }
        return this.dao.findWithDates( type, id, elementId, from, to);
    }

    public List findAllSince(Date from) {
        if (null == from) {
            throw new IllegalArgumentException("The 'from' date must not be null.");
        }
        return this.dao.findAllSince(from);
    }
    
    public List findRetiredSince(Date from) {
    	if( null == from ) {
    		throw new IllegalArgumentException( "the 'from' date must not be null." );
    	}
    	return this.dao.findRetiredSince( from );
    }

    public List findWithSubject(long type, String id, String text) {
        return this.dao.findWithSubject( type, id, text );
    }

    public List findWithSubject(long type, String id, String elementId, String text) {
        return this.dao.findWithSubject( type, id, elementId, text );
    }

    public List findWithText(long type, String id, String text) {
        return this.dao.findWithText( type, id, text );
    }
    
    public List findWithText(long type, String id, String elementId, String text) {
        return this.dao.findWithText( type, id, elementId, text );
    }
    
    public List findWithSubjectOrText(long type, String id, String text) {
        return this.dao.findWithSubjectOrText(type, id, text);
    }
    
    public List findWithSubjectOrText(long type, String id, String elementId, String text) {
        return this.dao.findWithSubjectOrText( type, id, elementId, text );
    }

    @Transactional
    public void retire(long comment) {
        Comment c = this.dao.getById(comment);
        if (null == c) {
            throw new RuntimeException( newUnableToFindCommentMessage( comment ));
        }

        // A comment that is already retired is logged, but dao.retire is still called.
        if (null != c.getRetiredOn()) {
            logger.warn("Attempting to retire a retired comment with id '" + comment + "'; ignoring.");
        }

        this.dao.retire(comment);
    }
    
    @Transactional
    public void retire(String uuid) {
        Comment c = this.dao.getById(uuid);
        if (null == c) {
            throw new RuntimeException( newUnableToFindCommentMessage( uuid ));
        }

        // Same as above: a comment that is already retired is only logged, and dao.retire still
        // runs.
        if (null != c.getRetiredOn()) {
            logger.warn("Attempting to retire a retired comment with id '" + uuid + "'; ignoring.");
        }

        this.dao.retire(uuid);
    }

    public boolean hasChildren(long commentId) {
        List<Comment> list = this.dao.findWithParentId( commentId );
        return (null != list && !list.isEmpty());
    }
    
    public boolean hasChildren(String uuid) {
    	List<Comment> list = this.dao.findWithParentId( uuid );
    	return ( null != list && !list.isEmpty() );
    }

    public ObjectCommentData getObjectCommentData(long type, String id) {
        // The object id and type are copied onto the result from the request, not taken from the
        // DAO.
        ObjectCommentData data =  this.dao.getObjectCommentData(type, id);
        
        data.setObjectId(id);
        data.setObjectType(type);
        
        return data;
    }

    public ObjectCommentData getObjectCommentData(long type, String id, String elementId) {
        ObjectCommentData data =  this.dao.getObjectCommentData(type, id, elementId);
        data.setObjectId(id);
        data.setObjectType(type);
        return data;
    }

    
    /**
     * One DAO call is made per identity, and results keep the input order.
     */
    public List<ObjectCommentData> getObjectCommentData(List<ObjectIdentity> identities) {
    	List<ObjectCommentData> result = new ArrayList<ObjectCommentData>();
    	for( ObjectIdentity identity : identities ) {
    		result.add( this.getObjectCommentData( identity.getObjectType(),  identity.getId()) );
    	}
    	return result;
    }
    
    public ObjectCommentData getObjectCommentDataWithDates(long type, String id, Date from, Date to) {
        ObjectCommentData data = this.dao.getObjectCommentDataWithDates( type, id, from, to );
        data.setObjectId( id );
        data.setObjectType( type );
        
        return data;
    }

    public ObjectCommentData getObjectCommentDataWithDates(long type, String id, String elementId, Date from, Date to) {
        ObjectCommentData data = this.dao.getObjectCommentDataWithDates(type, id, elementId, from, to);
        data.setObjectId(id);
        data.setObjectType(type);
        return data;
    }
    
    @Transactional
    public void delete(ObjectIdentity identity) {
    	this.delete( identity.getObjectType(), identity.getId() );
    }
    
    @Transactional
    public void delete(long type, String id) {
    	// The comments are read before the bulk delete. Afterwards they are no longer there to
    	// drive the attachment cleanup and the events.
    	List<Comment> comments = this.find( type, id );
    	
       	this.dao.delete( type, id );
       	
       	for( Comment comment : comments ) {
           	this.attachments.delete( this.objectTypeId.getTypeIdentifier( COMMENT ), String.valueOf( comment.getId() ) );
            CommentDeletedEvent event = new CommentDeletedEvent( comment );
            sender.send( event );
    	}
    }

    @Transactional
    public void delete(long commentId) {
    	this.delete( commentId, true );
    }
    
    @Transactional
    public void delete(long commentId, boolean deleteChildren) {
    	this.doDelete(commentId, deleteChildren );
    }
    
    @Transactional
    public void delete(String uuid) {
    	this.delete( uuid, true );
    }
    
    /**
     * The comment is resolved by uuid first because the subtree delete works on numeric ids.
     */
    @Transactional
    public void delete(String uuid, boolean deleteChildren) {
    	Comment comment = this.dao.getById(uuid);
        if (null == comment) {
            throw new RuntimeException( newUnableToFindCommentMessage( uuid ));
        }
        
        this.doDelete(comment.getId(), deleteChildren );
    }
    
    private void doDelete(long commentId, boolean deleteChildren) {
    	Comment comment = this.dao.getById(commentId);
        if (null == comment) {
            throw new RuntimeException( newUnableToFindCommentMessage( commentId ));
        }
    	
        // Single Delete
    	if (!deleteChildren) {
    		// Deleting without children expects exactly one row. Zero rows means the comment went
    		// away after the lookup above, and it is reported as not found.
    		int rows = this.dao.delete( commentId );
    		if( 1 != rows ) {
                throw new RuntimeException( newUnableToFindCommentMessage( commentId ) );
    		}

    		// The event carries the comment as it was read before the delete. That read is the
    		// only remaining copy of its data.
    		CommentDeletedEvent event = new CommentDeletedEvent( comment );
            sender.send( event );
            
            this.attachments.delete(this.objectTypeId.getTypeIdentifier(COMMENT), String.valueOf((commentId)));
    		
    	} else {
    		// We are removing the comment together with all of its replies.
    		
    		// Get a list of all the comments for the object id.
    		List<Comment> commentList = this.find( comment.getObjectType(), comment.getObjectId() );

    		// Structure the list (or list-of-lists, really) of unstructured comments into a list of a list
    		// So, we create a mapping of the (String) comments id's to a DefaultMutableTreeNode which contains the (String)
    		// value of the comment id, which allows us to add children and remove and scan the tree and all that sort of stuff.
    		Map<String,DefaultMutableTreeNode> map = new HashMap<String,DefaultMutableTreeNode>();
    		// The synthetic root has no user object; only the comment's own node is enumerated
    		// below, so the root never reaches the String cast. A null from the lookup of that node
    		// makes the enumeration fail with a NullPointerException.
    		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    		for( Comment c : commentList ) {
    			String sid = String.valueOf( c.getId() );
    			DefaultMutableTreeNode n = new DefaultMutableTreeNode( sid );
    			
    			// Only comments with parent id exactly 0 hang off the synthetic root. A comment
    			// whose parent id is negative, or whose parent is outside this object's list, is
    			// added to neither the root nor a parent node, yet it can still be reached through
    			// the map.
    			if( 0L == c.getParentId() ) {
        			root.add( n );
    			}
    			map.put( sid, n );
    		}
    		// Build our tree by placing each of the children under its parent comment.
    		// To do that, we need to iterate over the entire list of comments
    		for( Comment c : commentList ) {
    			// We're only interested in children
    			long parent = c.getParentId();
    			if( 0L != parent ) {
    				// So we use its parent id to get the node from the alreadly-created map.
        			String pid = String.valueOf( parent );
        			// This lookup is null when the parent comment belongs to another object or is
        			// no longer among the found comments. In that case the node is left unattached,
        			// but it can still be reached through the map.
        			DefaultMutableTreeNode parentNode = map.get( pid );
        			
        			// Next we get the node for the child...
        			DefaultMutableTreeNode commentNode = map.get( String.valueOf( c.getId() ) );
        			// And add it to the parent's node.
        			if( null != parentNode ) {
        				parentNode.add( commentNode );
        			}
    			}
    		}

    		// Get the node of the comment being deleted (the root of its subtree)
    		DefaultMutableTreeNode node = map.get( String.valueOf( commentId ) );
    		
    		List<Object> delStringList = new ArrayList<Object>();
    		List<Long> delLongList = new ArrayList<Long>();
    		// Collect the ids of the node and all its descendants
    		Enumeration e = node.breadthFirstEnumeration();
    		while( e.hasMoreElements() ) {
    			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) e.nextElement();
    			// Every user object was stored as String.valueOf of a long id. The String cast and
    			// the Long.valueOf parse both depend on that, and they give the same ids in two
    			// forms.
    			String userObject = (String) tn.getUserObject();
    			delStringList.add( userObject );
    			// Example: a comment with id 12 and replies 15 and 17 yields the lists
    			// ["12","15","17"] and [12,15,17]. The breadth-first order puts the comment itself
    			// first.
    			delLongList.add( Long.valueOf( userObject ) );
    		}
    		
    		
    		// Remove the comments from the database all on one go
    		int rows = this.dao.delete(delLongList);
    		// Any positive count passes this check, so a partial delete of the subtree is not
    		// reported. Zero rows means not even the comment itself was removed.
    		if( rows <= 0 ) {
    			throw new RuntimeException( "Unable to delete comment(s) for '" + commentId + "'" ); 
    		}
    		// Remove the attachments of all deleted comments from the attachments service.
       		this.attachments.delete(this.objectTypeId.getTypeIdentifier(COMMENT), delStringList);

       		for( Comment c : commentList ) {
       			if( delLongList.contains( c.getId() ) ) {
       				sender.send( new CommentDeletedEvent( c ) );
       			}
       		}
    	}
    }


    @Transactional
    public void removeText(long commentId) {
    	this.removeText(commentId, true);
    }
    
    @Transactional
    public void removeText(long commentId, boolean deleteAttachments) {
    	Comment c = this.dao.getById(commentId);
        if (null == c) {
            throw new RuntimeException( newUnableToFindCommentMessage( commentId ));
        }
        
        this.dao.removeText( commentId );
        if( !deleteAttachments ) {
        	return;
        }
        
        this.attachments.delete(this.objectTypeId.getTypeIdentifier(COMMENT), String.valueOf((commentId)));

    }

    @Transactional
    public void removeText(String uuid) {
    	this.removeText( uuid, true );
    }
    
    @Transactional
    public void removeText(String uuid, boolean deleteAttachments) {
    	Comment c = this.dao.getById(uuid);
        if (null == c) {
            throw new RuntimeException( newUnableToFindCommentMessage( uuid ));
        }

        this.dao.removeText( uuid );
        if( !deleteAttachments ) {
        	return;
        }
        // Attachments are keyed by the numeric id, so the id is taken from the row fetched by
        // uuid.
        this.attachments.delete(this.objectTypeId.getTypeIdentifier(COMMENT), String.valueOf((c.getId())));
    }
    
    @Transactional
    public void update(Comment comment) {
    	update(comment, false);
    }

    @Transactional
    public void update(Comment comment, boolean ignoreAttachments) {
        Comment c = this.dao.getById( comment.getId() );
        if (null == c) {
            throw new CommentDoesNotExistException( newUnableToFindCommentMessage( comment.getId() ));
        }
        c.setAttachments( this.getAttachmentsForComment( c.getId() ) );

        // An empty subject is stored as a single space.
        String subject = comment.getSubject();
        // A null subject throws a NullPointerException here. Only an empty subject is replaced by
        // a single space; a whitespace-only subject is kept.
        if( subject.length() == 0 ) {
        	comment.setSubject(" ");
        }

        // get the original list of attachments for the comment
        List<Attachment> origAttachList = c.getAttachments();


    	// Update core comment attributes
    	this.dao.update(comment);

        // If the caller wants to ignore the attachments editing, that is, the caller is going to handle
    	// adding and removing the complete set of attachments, we go ahead and leave without doing anything
    	// with attachment meta-data or binary files...
    	if( ignoreAttachments ) {
    		// With ignoreAttachments set, the stored attachments stay exactly as they were,
    		// regardless of what the passed comment holds.
    		return;
    	}


        // Get the identifier of the 'comment' object
        long typeIdentifier = this.objectTypeId.getTypeIdentifier( COMMENT );

    	// Remove the original attachments
        if (null != origAttachList && !origAttachList.isEmpty()) {
        	// All attachments owned by the numeric id are deleted and then recreated from the new
        	// list. A comment passed with no attachments therefore ends up with none.
        	this.attachments.delete( typeIdentifier, String.valueOf( comment.getId() ) );
        }
        
        // Create the updated attachments
        if (comment.hasAttachments()) {
            // Get the list of the comment attachments
        	List<Attachment> newAttachList = comment.getAttachments();
            
        	// Iterate over the attachments and set the owning object attributes.
            for (Attachment a : newAttachList) {
                a.setObjectId(String.valueOf(comment.getId()));
                a.setObjectType(typeIdentifier);
            }
            
            // Store the attachments
           	this.attachments.create( newAttachList );
        }

    }
    
    private static String newUnableToFindCommentMessage( long commentID ) {
    	return "Unable to find comment for '" + commentID + "'";
    }
    private static String newUnableToFindCommentMessage( String uuid ) {
    	return "Unable to find comment for '" + uuid + "'";
    }

}
