package com.ralnoro.svcs.notifications.integration;

import java.util.Set;

/**
 * GroupResolver
 * 
 * Resolves group names to the names of their members.
 * 
 */
public interface GroupResolver {
    
    /**
     * Returns the members of the given group.
     * 
     * @param group name of group
     * @return unique list members
     */
    public Set<String> getMembers(String group);
}
