/*
 * Wraps the Jackrabbit user manager so that every id and principal name goes through
 * SpecialNameChars.encode before it reaches the superclass, and authorizables are stored and
 * looked up under the encoded form. When encoding changes an id at creation, the caller's
 * principal is replaced by one named after the encoded id. The admin id given at construction is
 * kept so getAdminId can return it.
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

public class SASUserManagerImpl extends UserManagerImpl {
  static Logger log = LoggerFactory.getLogger(SASUserManagerImpl.class);
  /**
   * Set by each constructor after the superclass constructor returns, and read only by getAdminId.
   */
  private String adminId;
  public SASUserManagerImpl(SessionImpl session, String adminId) throws RepositoryException {
    super(session, adminId);
    this.adminId = adminId;
  }
  public SASUserManagerImpl(SessionImpl session, String adminId, Properties config) throws RepositoryException {
    super(session, adminId, config);
    this.adminId = adminId;
  }
  public SASUserManagerImpl(SessionImpl session, String adminId, Properties config, MembershipCache mCache) throws RepositoryException {
    super(session, adminId, config, mCache);
    this.adminId = adminId;
  }
  
  public String getAdminId() {
      return adminId;
  }
  public Authorizable getAuthorizable(String id) throws RepositoryException {
    // Callers pass the raw id; encoding here keeps lookups consistent with createUser and
    // createGroup, which store the encoded id.
    return super.getAuthorizable(SpecialNameChars.encode(id));
  }

  public Authorizable getAuthorizable(Principal principal) throws RepositoryException {
    Authorizable ret = null;
    // The principal name is encoded once and passed straight to the superclass lookup.
    ret = super.getAuthorizable(SpecialNameChars.encode(principal.getName()));
    return ret;  
}
  public User createUser(String userID, String password, Principal principal, String intermediatePath) throws AuthorizableExistsException, RepositoryException {
    String encodedId = SpecialNameChars.encode(userID);
    // If encoding leaves the id as it is, the caller's principal is used unchanged.
    if(encodedId.equals(userID)) {
      return super.createUser(userID, password, principal, intermediatePath);
    }
    // Otherwise the supplied principal is dropped and a UserPrincipal named by the encoded id is
    // built, so the principal name matches the stored id.
    return super.createUser(encodedId, password, new UserPrincipal(encodedId), intermediatePath); 
  }
  public Group createGroup(String groupID, Principal principal, String intermediatePath) throws AuthorizableExistsException, RepositoryException {
    String encodedId = SpecialNameChars.encode(groupID);
    // As in createUser, an id that encoding leaves unchanged keeps the caller's principal.
    if(encodedId.equals(groupID)) {
      return super.createGroup(groupID, principal, intermediatePath);
    }
    // A changed id gets a new PrincipalImpl carrying the encoded id in place of the caller's
    // principal.
    return super.createGroup(encodedId, new PrincipalImpl(encodedId), intermediatePath);
  }
}
