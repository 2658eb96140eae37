/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.browse): a
 * read view of a metadata object.
 */
package com.ralnoro.services.information.browse;

import java.util.List;

public interface BrowseMetadataInterface {

	String getReposId();

	String getName();

	/** An attribute value (String) or an association (List of BrowseMetadataInterface); null if neither. */
	Object get(String name);

	/** The association Members (of a Tree). */
	List<BrowseMetadataInterface> getMembers();

	/** The key that InformationServiceInterface.fetchEntityByKey takes back. */
	String getISEntityKey();
}
