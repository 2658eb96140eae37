/*
 * Looks up and registers services held in a registry DAO, and hides any service flagged as secured
 * from callers who are not authenticated. Overloads that take the client SecurityContext treat a
 * null context as unauthenticated and drop secured services through processFromDao. Overloads
 * without a context read Spring's SecurityContextHolder for lists, or use @PostAuthorize for
 * single lookups, which rejects the call instead of returning null. List results are maps keyed by
 * service interface. Registration and unregistration require an authenticated caller, and they and
 * reload run in writable transactions while the rest inherit the class-level read-only
 * transaction.
 */
package com.ralnoro.svcs.registry.impl;

import com.ralnoro.framework.annotation.services.Publishable;
import com.ralnoro.svcs.authentication.client.SecurityContext;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceFilterInterface;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistrationInterface;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.svcs.registry.dao.RegistryDAOInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(description = "ServiceRegistry management bean.")
@Service
@Publishable
@Transactional(readOnly = true)
public class ServiceRegistry implements ServiceRegistryInterface, SoapRegistryInterface, ServiceRegistrationInterface {
  private static final Logger logger = Logger.getLogger(ServiceRegistryInterface.class);
  private RegistryDAOInterface dao;
  /**
   * Default resolver used by isAuthenticated to tell anonymous authentications apart; can be
   * replaced through setTrustResolver.
   */
  private AuthenticationTrustResolver trustResolver = new AuthenticationTrustResolverImpl();

  /**
   * Sets the DAO instance.
   * @param registryDao the data access object
   */
  @Autowired
  public void setDao(RegistryDAOInterface registryDao) {
    // Injected by Spring; every lookup and registration in this class goes through this DAO.
    dao = registryDao;
  }

  /**
   * Sets the trust resolver used to recognize anonymous authentications.
   * @param trustResolver the trust resolver to set
   */
  public void setTrustResolver(AuthenticationTrustResolver trustResolver) {
    this.trustResolver = trustResolver;
  }

  /**
   * Declared without readOnly so this call does not inherit the class-level read-only transaction;
   * it is also callable as a JMX operation.
   */
  @Transactional
  @ManagedOperation(description="Reload configuration data.")
  public void reload() {
    dao.reload();
  }

  public Map<String, RegisteredService> getSoapServices(SecurityContext context) {
    return applySecurityAndGenUrl(context, dao.getSoapServices());
  }

  public Map<String, RegisteredService> getSoapServices(SecurityContext context,
      List<ServiceFilterInterface> filters) {
    // Filtering runs before the security pass, so a service dropped here never reaches
    // applySecurityAndGenUrl; a service is kept only when no filter reports it as filtered.
    List<RegisteredService> values = new ArrayList<>();
    for (RegisteredService next : dao.getSoapServices()) {
      if (!isFiltered(next, filters)) {
        values.add(next);
      }
    }
    return applySecurityAndGenUrl(context, values);
  }

  public Map<String, RegisteredService> getAllServices(SecurityContext context) {
    // Times only the DAO fetch and logs start, end and elapsed milliseconds at debug level; the
    // security pass that follows is not included.
    Date start = new Date();
    logger.debug("Getting all services at " + start);
    List<RegisteredService> allServices = dao.getAll();
    Date end = new Date();
    logger.debug("Finished getting all services at " + end + " after "
                  + (end.getTime() - start.getTime()) + " milliseconds");
    return applySecurityAndGenUrl(context, allServices);
  }

  public Map<String, RegisteredService> getServices(SecurityContext context, String keyword) {
    return applySecurityAndGenUrl(context, dao.getServices(keyword));
  }

  public Map<String, RegisteredService> getServices(SecurityContext context,
      List<ServiceFilterInterface> filters) {
    List<RegisteredService> values = new ArrayList<>();
    for (RegisteredService next : dao.getAll()) {
      if (!isFiltered(next, filters)) {
        values.add(next);
      }
    }
    return applySecurityAndGenUrl(context, values);
  }

  public RegisteredService getService(SecurityContext context, String serviceName) {
    // JAVA is looked up first and SOAP only when no JAVA entry exists, so a name registered under
    // both types resolves to the JAVA service.
    RegisteredService svc = dao.getService(new ServiceParameters(serviceName, ServiceType.JAVA));
    if (null == svc) {
      svc = dao.getService(new ServiceParameters(serviceName, ServiceType.SOAP));
    }
    return processFromDao(context, svc);
  }

  public RegisteredService getSoapService(SecurityContext context, String serviceName) {
    return processFromDao(context, dao.getService(new ServiceParameters(serviceName, ServiceType.SOAP)));
  }

  public RegisteredService getServiceByInterface(SecurityContext context, String className) {
    // Looks up by interface class name alone, with no service type given, so the DAO's matching
    // decides which entry comes back.
    return processFromDao(context, dao.getService(new ServiceParameters(className)));
  }

  /**
   * Returns true as soon as any filter rejects the service; with an empty filter list nothing is
   * filtered out.
   */
  private boolean isFiltered(RegisteredService service, List<ServiceFilterInterface> filters) {
    for (ServiceFilterInterface filter : filters) {
      if (filter.isFiltered(service)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the presence of the context is checked, not its contents: any non-null context reveals
   * secured services, and a null one hides them by returning null.
   */
  @Deprecated
  private RegisteredService processFromDao(SecurityContext securityContext, RegisteredService rs) {
    // Secured services are hidden when there is no security context.
    if (null == rs) {
      return null;
    } else if (rs.isSecured() && null == securityContext) {
      return null;
    } else {
      return rs;
    }
  }

  /**
   * Builds a map keyed by getServiceInterface(); when two visible services share an interface, the
   * later one in list order replaces the earlier, so the map can hold fewer entries than the list.
   * Example: entries for interfaces a.X, a.X and b.Y yield two keys, with a.X mapped to the second
   * entry.
   */
  @Deprecated
  private Map<String, RegisteredService> applySecurityAndGenUrl(SecurityContext securityContext, List<RegisteredService> l) {
    Map<String, RegisteredService> results = new HashMap<>();
    for (RegisteredService rs : l) {
      rs = processFromDao(securityContext, rs);
      if (rs != null) {
        results.put(rs.getServiceInterface(), rs);
      }
    }
    return results;
  }

  private Map<String, RegisteredService> applySecurityAndGenUrl(List<RegisteredService> l) {
    Map<String, RegisteredService> results = new HashMap<>();
    // Reads the current thread's Spring security context once and applies the single
    // authentication result to every service in the list.
    org.springframework.security.core.context.SecurityContext securityContext = SecurityContextHolder.getContext();
    boolean isAuthenticated = isAuthenticated(securityContext);
    for (RegisteredService rs : l) {
      // Secured services are only returned to authenticated users.
      if (isAuthenticated || !rs.isSecured()) {
        if (rs != null) {
          results.put(rs.getServiceInterface(), rs);
        }
      }
    }
    return results;
  }

  @Transactional
  @PreAuthorize("isAuthenticated()")
  public void register(RegisteredService rs, String applicationName) {
    // Stamps the application name onto the caller's object before delegating, so the passed
    // RegisteredService is changed in place.
    rs.setApplicationName(applicationName);
    register(rs);
  }

  @Transactional
  @PreAuthorize("isAuthenticated()")
  public void register(SecurityContext context, RegisteredService rs, String applicationName) {
    rs.setApplicationName(applicationName);
    register(rs);
  }

  @Transactional
  @PreAuthorize("isAuthenticated()")
  public void unregister(RegisteredService rs, String applicationName) {
    rs.setApplicationName(applicationName);
    unregister(rs);
  }

  public RegisteredService getService(SecurityContext context, ServiceParameters parameters) {
    return processFromDao(context, dao.getService(parameters));
  }

  public RegisteredService getSoapService(SecurityContext context, ServiceParameters parameters) {
    // Copies the caller's parameters field by field into a new object and forces the SOAP type on
    // the copy, so the caller's ServiceParameters is left unchanged.
    ServiceParameters p = new ServiceParameters(parameters.getInterface());
    p.setName(parameters.getName());
    p.setKeywords(parameters.getKeywords());
    p.setMajorVersion(parameters.getMajorVersion());
    p.setMinorVersion(parameters.getMinorVersion());
    p.setMicroVersion(parameters.getMicroVersion());
    p.setVersionPrecision(parameters.getVersionPrecision());
    p.setServiceType(ServiceType.SOAP);
    return getService(context, p);
  }

  @Transactional
  @PreAuthorize("isAuthenticated()")
  public void register(RegisteredService rs) {
    dao.register(rs);
  }

  @Transactional
  @PreAuthorize("isAuthenticated()")
  public void unregister(RegisteredService rs) {
    dao.unregister(rs);
  }

  public Map<String, RegisteredService> getSoapServices() {
    // Visibility here depends on Spring's thread-bound authentication, not on a context passed in
    // by the caller.
    return applySecurityAndGenUrl(dao.getSoapServices());
  }

  public Map<String, RegisteredService> getSoapServices(List<ServiceFilterInterface> filters) {
    List<RegisteredService> values = new ArrayList<>();
    for (RegisteredService next : dao.getSoapServices()) {
      if (!isFiltered(next, filters)) {
        values.add(next);
      }
    }
    return applySecurityAndGenUrl(values);
  }

  @PostAuthorize("isAuthenticated() or returnObject == null or !returnObject.secured")
  public RegisteredService getSoapService(String serviceName) {
    return dao.getService(new ServiceParameters(serviceName, ServiceType.SOAP));
  }

  @PostAuthorize("isAuthenticated() or returnObject == null or !returnObject.secured")
  public RegisteredService getSoapService(ServiceParameters parameters) {
    ServiceParameters p = new ServiceParameters(parameters.getInterface());
    p.setName(parameters.getName());
    p.setKeywords(parameters.getKeywords());
    p.setMajorVersion(parameters.getMajorVersion());
    p.setMinorVersion(parameters.getMinorVersion());
    p.setMicroVersion(parameters.getMicroVersion());
    p.setVersionPrecision(parameters.getVersionPrecision());
    p.setServiceType(ServiceType.SOAP);
    return getService(p);
  }

  public Map<String, RegisteredService> getAllServices() {
    return applySecurityAndGenUrl(dao.getAll());
  }

  public Map<String, RegisteredService> getServices(String keyword) {
    return applySecurityAndGenUrl(dao.getServices(keyword));
  }

  private boolean isAuthenticated(org.springframework.security.core.context.SecurityContext securityContext) {
    // All four conditions must hold; the anonymous check is needed because an anonymous
    // authentication also reports isAuthenticated() as true.
    return null != securityContext &&
            null != securityContext.getAuthentication() &&
            securityContext.getAuthentication().isAuthenticated() &&
            !trustResolver.isAnonymous(securityContext.getAuthentication());
  }

  public Map<String, RegisteredService> getServices(List<ServiceFilterInterface> filters) {
    List<RegisteredService> values = new ArrayList<>();
    for (RegisteredService next : dao.getAll()) {
      if (!isFiltered(next, filters)) {
        values.add(next);
      }
    }
    return applySecurityAndGenUrl(values);
  }

  @PostAuthorize("isAuthenticated() or returnObject == null or !returnObject.secured")
  public RegisteredService getService(String serviceName) {
    // Same JAVA-then-SOAP order as the context-taking overload; the authorization check applies to
    // whichever of the two is returned.
    RegisteredService svc = dao.getService(new ServiceParameters(serviceName, ServiceType.JAVA));
    if (null == svc) {
      svc = dao.getService(new ServiceParameters(serviceName, ServiceType.SOAP));
    }
    return svc;
  }

  @PostAuthorize("isAuthenticated() or returnObject == null or !returnObject.secured")
  public RegisteredService getService(ServiceParameters parameters) {
    return dao.getService(parameters);
  }

  @PostAuthorize("isAuthenticated() or returnObject == null or !returnObject.secured")
  public RegisteredService getServiceByInterface(String className) {
    return dao.getService(new ServiceParameters(className));
  }

}
