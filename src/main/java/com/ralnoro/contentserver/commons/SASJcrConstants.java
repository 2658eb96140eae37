/*
 * Shared constants for the content server's JCR layer: node type and property names, access
 * privilege names in Clark notation, principal names and name prefixes, and fixed repository
 * paths. Most of them are plain strings. Two owner names are built as Jackrabbit Name objects, so
 * code that works with parsed names can compare against them directly.
 */
package com.ralnoro.contentserver.commons;

import javax.jcr.NamespaceRegistry;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NameFactory;
import org.apache.jackrabbit.spi.commons.name.NameFactoryImpl;

public interface SASJcrConstants
{
    /**
     * Declared before the Name constants because interface fields are initialized in textual
     * order, and those constants call it.
     */
    public static NameFactory FACTORY = NameFactoryImpl.getInstance();

    public static final String JCR_OWNER = "jcr:owner";

    /**
     * The same property as JCR_OWNER, but in expanded form, with the JCR namespace URI in place of
     * the "jcr" prefix.
     */
    public static final Name JCR_OWNER_NAME = FACTORY.create(NamespaceRegistry.NAMESPACE_JCR, "owner");

    public static final Name NT_OWNER_MIXIN = FACTORY.create("", "owner");

    public static final String OWNER_MIXIN_STRING = "owner";

    public static final String JCR_ENFORCE_VERSIONABLE = "jcr:enforce-versionable";
    
    public static final String JCR_AUTOVERSION = "jcr:auto-version";

    /**
     * Clark notation {namespace-uri}local-name. This URI is a different string from
     * SAS_WEBDAV_NAMESPACE, so the two are not interchangeable.
     */
    public static final String SAS_READ = "{http://ralnoro.com/XmlNamespaces/DAV}read";

    public static final String SAS_WRITE = "{http://ralnoro.com/XmlNamespaces/DAV}write";

    public static final String SAS_REMOVE = "{http://ralnoro.com/XmlNamespaces/DAV}delete";

    public static final String SAS_ADMIN = "{http://ralnoro.com/XmlNamespaces/DAV}admin";

    /**
     * These four repeat the local names of the four privileges above, each with an "inherit-"
     * prefix.
     */
    public static final String SAS_INHERIT_READ = "{http://ralnoro.com/XmlNamespaces/DAV}inherit-read";

    public static final String SAS_INHERIT_WRITE = "{http://ralnoro.com/XmlNamespaces/DAV}inherit-write";

    public static final String SAS_INHERIT_REMOVE = "{http://ralnoro.com/XmlNamespaces/DAV}inherit-delete";

    public static final String SAS_INHERIT_ADMIN = "{http://ralnoro.com/XmlNamespaces/DAV}inherit-admin";

    public static final String JCR_SESSION = "JCR-SESSION";

    /**
     * Each prefix ends in "/", which is one of the characters in SAS_PRINCIPAL_RESERVED_CHARS.
     */
    public static final String SAS_PERSON_PRINCIPAL_PREFIX = "person/";

    public static final String SAS_GROUP_PRINCIPAL_PREFIX = "group/";

    public static final String SAS_EXTID_PRINCIPAL_PREFIX = "extid/";

    public static final String SAS_UNKNOWN_PRINCIPAL_PREFIX = "unknown/";

    /**
     * Read as single characters. The eleven are / : \ < > [ ] " ' # %, where the backslash and
     * double quote are Java escapes.
     */
    public static final String SAS_PRINCIPAL_RESERVED_CHARS = "/:\\<>[]\"'#%";

    public static final String MIX_SECURABLE = "mix:securable";

    public static final String MIX_SECURABLE_LEAF = "mix:securableLeaf";

    public static final String NT_ACL = "nt:acl";

    public static final String NT_PRINCIPAL = "nt:principal";

    public static final String NT_DAVCOLLECTION = "nt:davcollection";

    public static final String JCR_ACL = "jcr:acl";

    public static final String NT_ACE = "nt:ace";

    public static final String JCR_ACE = "jcr:ace";

    public static final String JCR_PRINCIPAL = "jcr:principal";

    public static final String JCR_AUTHENTICATED_PRINCIPAL = "jcr:authenticated";

    public static final String JCR_UNAUTHENTICATED_PRINCIPAL = "jcr:unauthenticated";

    public static final String JCR_ALL_PRINCIPAL = "jcr:all";

    public static final String GROUP_SASUSERS_PRINCIPAL = "SASUSERS";

    public static final String JCR_SYSTEM_PRINCIPAL = "jcr:system";

    /**
     * The same string as JCR_OWNER, so a plain string comparison cannot tell the principal from
     * the property name.
     */
    public static final String JCR_OWNER_PRINCIPAL = "jcr:owner";

    public static final String JCR_GRANT = "jcr:grant";

    public static final String JCR_DENY = "jcr:deny";

    /**
     * The upper-case local part must match exactly, since string comparison is case-sensitive.
     */
    public static final String JCR_READ = "jcr:READ";

    public static final String JCR_WRITE = "jcr:WRITE";

    /**
     * These paths end in "/", so a name can be appended without adding a separator.
     */
    public static final String USER_HOME_PATH = "/rep:security/rep:authorizables/rep:users/";

    public static final String GROUP_HOME_PATH = "/rep:security/rep:authorizables/rep:groups/";

    public static final String PRINCIPALS_HOME_PATH = "/principals/";

    public static final String SAS_USER_WORKSPACE = "/sasdav/Users/";

    public static final String SAS_WEBDAV_NAMESPACE = "http://www.ralnoro.com/rnd/itech/WebDAV";
    
    public static final String UNIQUE_LOCK_OWNER = "jcr:uniquelockOwner";
    
    public static final String TENANT_ID = "tenantId";

}
