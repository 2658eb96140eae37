package com.ralnoro.framework.commons;

import java.io.Serializable;

/**
 * Identifies the tenant a piece of work runs for: its numeric id, which keeps the tenant's data
 * apart, and a name.
 */
public class TenantIdentifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;

    /**
     * Nothing is checked: any id is accepted, and the name may be null.
     */
    public TenantIdentifier(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        // For example, the default tenant prints as "Server(0)".
        return name + "(" + id + ")";
    }
}
