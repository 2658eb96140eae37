package com.ralnoro.contentserver.commons;

import org.apache.jackrabbit.webdav.xml.Namespace;

/**
 * The WebDAV namespace of the content server's own privileges and properties.
 */
public interface SASDavConstants {
    public static final String PREFIX = "SASDAV";

    /**
     * TenantRepositoryImpl registers the privileges with this URI written out in full, so the two
     * must stay identical.
     */
    public static final String NAMESPACE_URI = "http://ralnoro.com/XmlNamespaces/DAV";

    public static final Namespace NAMESPACE = Namespace.getNamespace(PREFIX, NAMESPACE_URI);
}
