/*
 * Copies service registry entries from a metadata-backed DAO into a JDBC-backed DAO, skipping
 * entries already present by name and interface, and makes sure each copied service has a matching
 * component in the configuration service. synchronize runs on a schedule and as a JMX operation.
 * It loads both registries, indexes the database entries by name with serviceNameMap and tests
 * each metadata entry with mapContainsService. It then registers each missing entry and looks up
 * or creates its configuration component. The three collaborators are set through autowired
 * setters, with the DAOs chosen by the "jdbc" and "metadata" qualifiers.
 */
package com.ralnoro.svcs.registry.impl;

import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.Service;
import com.ralnoro.svcs.config.client.UpdateException;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.dao.RegistryDAOInterface;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@ManagedResource(description="Replicates service registry entries from metadata to jdbc")
public class ServiceRegistrySync {
  private static Logger logger = Logger.getLogger(ServiceRegistrySync.class);
  private RegistryDAOInterface dbDao;
  private RegistryDAOInterface metadataDao;
  private ConfigurationServiceInterface configService;

  @Autowired
  public void setJdbcDao(@Qualifier("jdbc") RegistryDAOInterface dbDao) {
    this.dbDao = dbDao;
  }

  @Autowired
  public void setMetadataDao(@Qualifier("metadata") RegistryDAOInterface metadataDao) {
    this.metadataDao = metadataDao;
  }

  @Autowired
  public void setConfigService(ConfigurationServiceInterface configService) {
    this.configService = configService;
  }

  /**
   * Groups services by name in insertion order; several services may share a name, so each key
   * holds a list.
   */
  private static MultiValueMap<String, RegisteredService> serviceNameMap(Collection<RegisteredService> services) {
    MultiValueMap<String, RegisteredService> map = new LinkedMultiValueMap<>(services.size());
    for (RegisteredService service : services) {
      map.add(service.getName(), service);
    }
    return map;
  }

  /**
   * A service counts as present when some stored entry with the same name has an equal interface,
   * or both interfaces are null. Example: stored entries named "orders" with interfaces a.X and
   * null match ("orders", null) and ("orders", a.X) but not ("orders", b.Y) or ("billing", a.X).
   */
  private static boolean mapContainsService(MultiValueMap<String, RegisteredService> map, RegisteredService service) {
    List<RegisteredService> serviceNameMatches = map.get(service.getName());
    if (null != serviceNameMatches && !serviceNameMatches.isEmpty()) {
      for (RegisteredService potentialMatch : serviceNameMatches) {
        if (null == potentialMatch.getServiceInterface() && null == service.getServiceInterface()) {
          return true;
        } else if (null != potentialMatch.getServiceInterface()
                    && potentialMatch.getServiceInterface().equals(service.getServiceInterface())) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * Replicates service registry entries from the metadata DAO to the jdbc DAO.
   */
  @Scheduled(fixedDelay = 10 * 60 * 1000 /* 10 minutes */)
  @ManagedOperation(description="Replicates the service registry entries")
  @Transactional(timeout = 300)
  public void synchronize() {
    // The ten-minute fixedDelay counts from the end of one run to the start of the next, so
    // scheduled runs do not overlap each other; the transaction times out after 300 seconds.
    Date start = new Date();
    if (logger.isDebugEnabled()) {
      logger.debug("Starting service registry replication at " + start);
    }
    // Get all metadata-backed records
    long mdStart = System.currentTimeMillis();
    List<RegisteredService> omrServices = metadataDao.getAll();
    long mdEnd = System.currentTimeMillis();
    logger.debug("Took " + (mdEnd - mdStart) + " milliseconds to get all metadata services");
    if (null != omrServices && !omrServices.isEmpty()) {
      // The database index is built once before the loop and is not updated as rows are
      // registered, so it reflects the database as it was at the start of the run.
      MultiValueMap<String, RegisteredService> jdbcServicesByName = serviceNameMap(dbDao.getAll());

      for (RegisteredService omrService : omrServices) {
        if (mapContainsService(jdbcServicesByName, omrService)) {
          logger.debug("Skipping replication for service with interface '" + omrService.getServiceInterface()
                        + "' because it already exists in the database");
          continue;
        }
        long svcStart = System.currentTimeMillis();
        // The metadata object id is no row id of the database: register it as a new row.
        omrService.setId(null);
        dbDao.register(omrService);
        // Look for a configuration component with the same name whose parent is the
        // service's application; create one if none exists.
        List<Service> matches = configService.getServices(omrService.getName());
        Service match = null;
        // Picks the first configuration component with this name whose parent equals the
        // application name, where a null parent matches only a null application name.
        for (Service service : matches) {
          if (null == service.getParent() && omrService.getApplicationName() == null) {
            match = service;
            break;
          } else if (null != service.getParent() && service.getParent().equals(omrService.getApplicationName())) {
            match = service;
            break;
          }
        }
        if (null == match) {
          logger.debug("No match found in configuration service for service with interface '"
                        + omrService.getServiceInterface() + "', creating new entry");
          // The new component takes the service's name, its application as parent and its
          // properties as settings.
          match = new Service();
          match.setName(omrService.getName());
          match.setParent(omrService.getApplicationName());
          match.setProvider("SAS");
          match.setSettings(omrService.getProperties());
          // A failed create is only logged: the loop goes on with the next service, and the row
          // registered above stays in the transaction.
          try {
            configService.createComponent(match);
          } catch (UpdateException e) {
            logger.error("Error creating new Service settings during registry replication", e);
          }
        }
        long svcEnd = System.currentTimeMillis();
        logger.debug("Took " + (svcEnd - svcStart) + " milliseconds to replicate service " + omrService.getServiceInterface());
      }
    } else {
      // Reached when the metadata DAO returns null or an empty list; the database is left as it
      // is.
      logger.warn("No service from metadata found to replicate to JDBC");
    }
    Date end = new Date();
    if (logger.isDebugEnabled()) {
      logger.debug("Finished service registry replication at " + end + " after "
          + (end.getTime() - start.getTime()) + " milliseconds");
    }
  }

}
