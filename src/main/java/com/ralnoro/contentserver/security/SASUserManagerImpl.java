/*
 * Keeps user and group ids in an encoded form by passing every id through SpecialNameChars.encode
 * on the way into Jackrabbit's user manager. Lookups by id encode before delegating, so callers
 * can keep using the raw names. Creation encodes the id, and when encoding changes it, replaces
 * the caller's principal with one named after the encoded id. The constructors only forward to the
 * base class and record the admin id, while subclasses supply loadDefaultPrincipals.
 */
package com.ralnoro.contentserver.security;

import com.ralnoro.contentserver.commons.SpecialNameChars;

import java.security.Principal;
import java.util.Properties;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.AuthorizableExistsException;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.security.UserPrincipal;
import org.apache.jackrabbit.core.security.principal.PrincipalImpl;
import org.apache.jackrabbit.core.security.user.MembershipCache;
import org.apache.jackrabbit.core.security.user.UserManagerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SASUserManagerImpl extends UserManagerImpl {

    @SuppressWarnings("unused")
    static Logger log = LoggerFactory.getLogger(SASUserManagerImpl.class);

    /**
     * Holds the same admin id handed to the base constructor, kept here only so getAdminId can
     * return it.
     */
    private String adminId;

    public SASUserManagerImpl(SessionImpl session, String adminId)
            throws RepositoryException {
        super(session, adminId);
        this.adminId = adminId;
    }

    // this is for passing properties
    public SASUserManagerImpl(SessionImpl session, String adminId, Properties config)
            throws RepositoryException {
        super(session, adminId, config);
        this.adminId = adminId;
    }

    public SASUserManagerImpl(SessionImpl session, String adminId, Properties config,
                              MembershipCache mCache) throws RepositoryException {
        super(session, adminId, config, mCache);
        this.adminId = adminId;
    }

    public String getAdminId() {
        return adminId;
    }

    /**
     * Left to subclasses; nothing in this class calls it, so any required timing is set by the
     * caller.
     */
    public abstract void loadDefaultPrincipals(SessionImpl userManagerSession) throws RepositoryException;

    // ids are looked up in their encoded form
    @Override
    public Authorizable getAuthorizable(String id) throws RepositoryException {
        return super.getAuthorizable(SpecialNameChars.encode(id));
    }

    @Override
    public Authorizable getAuthorizable(Principal principal) throws RepositoryException {
        Authorizable ret = null;
        // The principal and its name must be non-null, or this comparison throws. A name that
        // encoding leaves unchanged is passed to the base lookup as is; any other name goes
        // through getAuthorizable(String), which looks it up under the encoded id.
        if (principal.getName().equals(SpecialNameChars.encode(principal.getName()))) {
            //does not have any characters that need to be encoded.. let super handle
            ret = super.getAuthorizable(principal);
        } else {
            // filter out special chars first
            ret = getAuthorizable(principal.getName());
        }
        return ret;
    }

    // ids with special characters are stored encoded, with a principal of the encoded name
    @Override
    public User createUser(String userID, String password, Principal principal,
                           String intermediatePath) throws AuthorizableExistsException, RepositoryException {

        String encodedId = SpecialNameChars.encode(userID);
        if (encodedId.equals(userID)) {
            return super.createUser(userID, password, principal, intermediatePath);
        } else {
            // The caller's principal is dropped here, so the stored principal name equals the
            // encoded id rather than whatever name was passed.
            return super.createUser(encodedId, password, new UserPrincipal(encodedId),
                    intermediatePath);
        }
    }

    @Override
    public Group createGroup(String groupID, Principal principal, String intermediatePath)
            throws AuthorizableExistsException, RepositoryException {

        String encodedId = SpecialNameChars.encode(groupID);
        if (encodedId.equals(groupID)) {
            return super.createGroup(groupID, principal, intermediatePath);
        } else {
            // Mirrors createUser: an unchanged id keeps the caller's principal, while an encoded
            // one gets a PrincipalImpl named after the encoded id.
            return super.createGroup(encodedId, new PrincipalImpl(encodedId), intermediatePath);
        }
    }

}
