/*
 * Exposes a repository node as a WebDAV resource that also answers ACL requests. Reads and writes
 * of DAV:acl go through the inherited property machinery: alterAcl hands the property to
 * alterProperties, and the overridden context factories wrap the superclass contexts so the
 * property handler can get this resource back from them. Reports are refused outright. Apart from
 * getDavResource, every method of the two wrapper contexts passes straight through to the wrapped
 * context.
 */
package com.ralnoro.contentserver.webdav;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import javax.jcr.Item;
import javax.jcr.Node;

import org.apache.jackrabbit.server.io.IOListener;
import org.apache.jackrabbit.server.io.PropertyExportContext;
import org.apache.jackrabbit.server.io.PropertyImportContext;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.Status;
import org.apache.jackrabbit.webdav.property.PropEntry;
import org.apache.jackrabbit.webdav.security.AclProperty;
import org.apache.jackrabbit.webdav.security.AclResource;
import org.apache.jackrabbit.webdav.simple.DavResourceImpl;
import org.apache.jackrabbit.webdav.simple.ResourceConfig;
import org.apache.jackrabbit.webdav.version.report.Report;
import org.apache.jackrabbit.webdav.version.report.ReportInfo;

/**
 * WebDAV resource of a repository node whose access control list can be read (DAV:acl property)
 * and changed (ACL method, RFC 3744). The ACL is imported and exported by the configured property
 * handler (SASDefaultHandler), which reaches this resource through the property contexts.
 */
public class AclResourceImpl extends DavResourceImpl implements AclResource {

    /**
     * Takes the same arguments as the superclass and adds no state of its own; the node given here
     * is the one whose ACL is read and altered.
     */
    public AclResourceImpl(DavResourceLocator locator, DavResourceFactory factory, DavSession session,
                           ResourceConfig config, Node node) throws DavException {
        super(locator, factory, session, config, node);
    }

    public String getSupportedMethods() {
        // Adds the ACL method names to the inherited list, joined by a comma and a space so the
        // result stays one comma-separated list.
        return super.getSupportedMethods() + ", " + AclResource.METHODS;
    }

    /**
     * Stores the given ACL on the node through the property handlers.
     */
    public void alterAcl(AclProperty acl) throws DavException {
        // The ACL goes through the same path as a property update with a single entry, so the
        // property handlers decide how it is stored on the node.
        MultiStatusResponse response = alterProperties(Collections.singletonList(acl));
        // The first status that is not 200 aborts with that same code, e.g. a 403 status becomes a
        // DavException with code 403; statuses after it are not checked.
        for (Status status : response.getStatus()) {
            if (status.getStatusCode() != DavServletResponse.SC_OK) {
                throw new DavException(status.getStatusCode());
            }
        }
    }

    /**
     * No report is offered on a plain file or folder resource.
     */
    public Report getReport(ReportInfo reportInfo) throws DavException {
        // Always answers 422, whatever the report; a null reportInfo is tolerated and shows as
        // null in the message.
        throw new DavException(DavServletResponse.SC_UNPROCESSABLE_ENTITY,
                "Unsupported report " + (reportInfo == null ? null : reportInfo.getReportName()));
    }

    protected PropertyExportContext getPropertyExportContext() {
        // Wraps the superclass context instead of replacing it, so export keeps its inherited
        // behaviour and only gains the lookup of this resource.
        return new SASPropertyExportCtx(super.getPropertyExportContext());
    }

    protected PropertyImportContext getPropertyImportContext(List<? extends PropEntry> changeList) {
        // Wraps the import context built for this change list, so the handler sees the same
        // changes and also gets this resource.
        return new SASPropertyImportCtx(super.getPropertyImportContext(changeList));
    }

    /**
     * The resource's property export context, which also gives the resource itself.
     */
    public class SASPropertyExportCtx implements PropertyExportContext {
        /**
         * The superclass context that every call other than getDavResource is delegated to.
         */
        private final PropertyExportContext ctx;

        SASPropertyExportCtx(PropertyExportContext ctx) {
            this.ctx = ctx;
        }

        public DavResource getDavResource() {
            // The class is an inner (non-static) class, so AclResourceImpl.this is the resource
            // that created this context.
            return AclResourceImpl.this;
        }

        public Item getExportRoot() {
            return ctx.getExportRoot();
        }

        public OutputStream getOutputStream() {
            return ctx.getOutputStream();
        }

        public void setContentType(String mimeType, String encoding) {
            ctx.setContentType(mimeType, encoding);
        }

        public void setContentLanguage(String contentLanguage) {
            ctx.setContentLanguage(contentLanguage);
        }

        public void setContentLength(long contentLength) {
            ctx.setContentLength(contentLength);
        }

        public void setCreationTime(long creationTime) {
            ctx.setCreationTime(creationTime);
        }

        public void setModificationTime(long modificationTime) {
            ctx.setModificationTime(modificationTime);
        }

        public void setETag(String etag) {
            ctx.setETag(etag);
        }

        public void setProperty(Object propertyName, Object propertyValue) {
            ctx.setProperty(propertyName, propertyValue);
        }

        public IOListener getIOListener() {
            return ctx.getIOListener();
        }

        public boolean hasStream() {
            return ctx.hasStream();
        }

        public void informCompleted(boolean success) {
            ctx.informCompleted(success);
        }

        public boolean isCompleted() {
            return ctx.isCompleted();
        }
    }

    /**
     * The resource's property import context, which also gives the resource itself.
     */
    public class SASPropertyImportCtx implements PropertyImportContext {
        /**
         * The wrapped import context; it holds the change list given to getPropertyImportContext.
         */
        private final PropertyImportContext ctx;

        SASPropertyImportCtx(PropertyImportContext ctx) {
            this.ctx = ctx;
        }

        public DavResource getDavResource() {
            // Returns the enclosing resource, so an import handler can reach it while applying the
            // change list.
            return AclResourceImpl.this;
        }

        public Item getImportRoot() {
            return ctx.getImportRoot();
        }

        public List<? extends PropEntry> getChangeList() {
            // Passed through unchanged; when called from alterAcl this is the one-element list
            // holding the AclProperty.
            return ctx.getChangeList();
        }

        public IOListener getIOListener() {
            return ctx.getIOListener();
        }

        public boolean hasStream() {
            return ctx.hasStream();
        }

        public void informCompleted(boolean success) {
            ctx.informCompleted(success);
        }

        public boolean isCompleted() {
            return ctx.isCompleted();
        }
    }
}
