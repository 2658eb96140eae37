package com.ralnoro.svcs.comments.client;

/**
 * Thrown when the comment asked for does not exist.
 */
public class CommentDoesNotExistException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CommentDoesNotExistException(String message) {
        super(message);
    }
}
