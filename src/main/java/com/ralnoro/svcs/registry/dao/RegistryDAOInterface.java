/*
 * Declares the registry storage contract that JdbcRegistryDAO implements and whose method
 * executions the lock advice pointcuts match.
 */
package com.ralnoro.svcs.registry.dao;

import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;

import java.util.List;

public interface RegistryDAOInterface {

	public List<RegisteredService> getAll();
	
	public List<RegisteredService> getSoapServices();
	
	public List<RegisteredService> getServices(String keyword);
	
	public RegisteredService getService(ServiceParameters parameters);
	
	public void register(RegisteredService service);
	
	public void unregister(RegisteredService service);
	
	public void reload();
}
