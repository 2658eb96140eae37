package com.ralnoro.svcs.commons;

import java.io.Serializable;

/**
 * Names an object by its object type identifier and its id.
 */
public class ObjectIdentity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long objectType;
    private final String id;

    /**
     * Neither value is checked, and both are fixed once the identity is built.
     */
    public ObjectIdentity(long objectType, String id) {
        this.objectType = objectType;
        this.id = id;
    }

    public long getObjectType() {
        return objectType;
    }

    public String getId() {
        return id;
    }
}
