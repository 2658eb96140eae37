package com.ralnoro.contentserver.webdav;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.xml.DomUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DOM elements the content server sends as WebDAV error conditions.
 */
public class SASDomUtil {
    /**
     * The ACL precondition <code>DAV:recognized-principal</code> (RFC 3744), sent when an ACE names
     * a principal the server does not know.
     */
    public static final Element RECOGNIZED_PRINCIPAL = createElement("recognized-principal");

    /**
     * Each element becomes the root of its own new document, so it has an owner document and a
     * parent.
     */
    private static Element createElement(String localName) {
        try {
            Document doc = DomUtil.createDocument();
            Element element = DomUtil.createElement(doc, localName, DavConstants.NAMESPACE);
            doc.appendChild(element);
            return element;
        } catch (ParserConfigurationException e) {
            // This runs in a static initializer, so a parser configuration failure surfaces as an
            // ExceptionInInitializerError when the class loads.
            throw new IllegalStateException(e);
        }
    }
}
