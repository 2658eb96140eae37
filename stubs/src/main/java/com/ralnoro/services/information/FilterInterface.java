/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information): a search
 * of the metadata store.
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdRepository;
import com.ralnoro.services.ServiceException;

import java.util.List;

public interface FilterInterface {

	/** Restricts the search to one metadata type. */
	void setType(String type);

	void setOMRFlags(int flags);

	void setFilterComponent(FilterComponent component);

	/** The objects of the store that the search finds. */
	List<CMetadata> select(MdRepository repository) throws ServiceException;
}
