package com.ralnoro.svcs.registry.client;

/**
 * Leaves services out of a listing.
 */
public interface ServiceFilterInterface {

	/**
	 * @return true when the service is to be left out
	 */
	public boolean isFiltered(RegisteredService service);
}
