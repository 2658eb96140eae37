/*
 * Stand-in for the content migration tool's directory helper (see ContentMigrationAdapter).
 */
package com.ralnoro.apps.content.migration.export.common;

import java.io.File;

public class Directory
{
    /**
     * The path of child relative to base, with '/' between names; the child's own path when it
     * does not lie below base.
     */
    public static String getChildPath(String base, String child)
    {
        String basePath = new File(base).getAbsoluteFile().toURI().normalize().getPath();
        String childPath = new File(child).getAbsoluteFile().toURI().normalize().getPath();
        if (!basePath.endsWith("/"))
            basePath = basePath + "/";
        if (childPath.endsWith("/"))
            childPath = childPath.substring(0, childPath.length() - 1);
        return childPath.startsWith(basePath) ? childPath.substring(basePath.length()) : child;
    }
}
