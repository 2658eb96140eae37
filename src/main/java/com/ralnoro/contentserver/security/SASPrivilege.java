/*
 * Constants for the WebDAV privileges of the SASDAV namespace, each created once when the class
 * loads through Privilege.getPrivilege.
 */
package com.ralnoro.contentserver.security;

import com.ralnoro.contentserver.commons.SASDavConstants;

import org.apache.jackrabbit.webdav.security.Privilege;

/**
 * The WebDAV privileges of the SASDAV namespace; each stands for the repository privilege of the
 * same name that TenantRepositoryImpl registers.
 */
public class SASPrivilege {
    /**
     * The four basic privileges: read, write, delete and admin.
     */
    public static final Privilege PRIVILEGE_READ = Privilege.getPrivilege("read", SASDavConstants.NAMESPACE);
    public static final Privilege PRIVILEGE_WRITE = Privilege.getPrivilege("write", SASDavConstants.NAMESPACE);
    public static final Privilege PRIVILEGE_DELETE = Privilege.getPrivilege("delete", SASDavConstants.NAMESPACE);
    public static final Privilege PRIVILEGE_ADMIN = Privilege.getPrivilege("admin", SASDavConstants.NAMESPACE);
    /**
     * Each basic privilege has an inherit- counterpart with the same suffix.
     */
    public static final Privilege PRIVILEGE_INHERIT_READ = Privilege.getPrivilege("inherit-read", SASDavConstants.NAMESPACE);
    public static final Privilege PRIVILEGE_INHERIT_WRITE = Privilege.getPrivilege("inherit-write", SASDavConstants.NAMESPACE);
    public static final Privilege PRIVILEGE_INHERIT_DELETE = Privilege.getPrivilege("inherit-delete", SASDavConstants.NAMESPACE);
    public static final Privilege PRIVILEGE_INHERIT_ADMIN = Privilege.getPrivilege("inherit-admin", SASDavConstants.NAMESPACE);
}
