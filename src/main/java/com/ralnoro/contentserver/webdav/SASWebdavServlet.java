package com.ralnoro.contentserver.webdav;

import javax.jcr.Repository;
import javax.servlet.ServletException;

import org.apache.jackrabbit.webdav.simple.SimpleWebdavServlet;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * WebDAV servlet of the content server: Jackrabbit's simple WebDAV servlet on the repository bean
 * "contentRepository" of the root Spring context, with the content server's session provider and
 * resource factory.
 */
public class SASWebdavServlet extends SimpleWebdavServlet {
    private static final long serialVersionUID = 1L;

    public void init() throws ServletException {
        // super.init runs first so the providers below replace its defaults. They are built from
        // the lock manager and resource config it prepared.
        super.init();
        setDavSessionProvider(new SASDavSessionProviderImpl(getRepository(), getSessionProvider()));
        setResourceFactory(new SASResourceFactoryImpl(getLockManager(), getResourceConfig()));
    }

    public Repository getRepository() {
        // The bean is looked up on every call. This throws if there is no root web application
        // context or no bean of that name and type.
        return WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
            .getBean("contentRepository", Repository.class);
    }
}
