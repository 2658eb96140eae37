package com.ralnoro.svcs.comments.client;

import org.springframework.context.ApplicationEvent;

/**
 * Sent when a comment has been deleted; carries the comment as it was before the delete.
 */
public class CommentDeletedEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    private final Comment comment;

    public CommentDeletedEvent(Comment comment) {
        super(comment);
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
