package com.ralnoro.contentserver.security;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.security.authorization.acl.ACLProvider;
import org.apache.jackrabbit.core.security.authorization.acl.EntryCollector;

/**
 * ACL provider that does not install Jackrabbit's default root ACL, whose entries (read for
 * everyone, all for the administrators) every node of the workspace would inherit; subclasses
 * install the permissions they want. It keeps the entry collector for the compiled permissions of
 * subclasses.
 */
public class NonInheritingAclProvider extends ACLProvider {

    protected EntryCollector entryCollector;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void init(Session systemSession, Map configuration) throws RepositoryException {
        // The caller's map is copied so that forcing the option below does not change the
        // configuration it passed in.
        Map config = new HashMap(configuration);
        // This overrides any value the configuration gives, so the default root permissions are
        // always omitted.
        config.put(PARAM_OMIT_DEFAULT_PERMISSIONS, "true");
        super.init(systemSession, config);
    }

    protected EntryCollector createEntryCollector(SessionImpl systemSession) throws RepositoryException {
        // The collector is kept for subclasses; the field stays null until this method has run.
        entryCollector = super.createEntryCollector(systemSession);
        return entryCollector;
    }
}
