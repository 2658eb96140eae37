package com.ralnoro.svcs.comments.client;

/**
 * Thrown when the parent of a reply does not exist.
 */
public class ParentNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ParentNotFoundException(String message) {
        super(message);
    }
}
