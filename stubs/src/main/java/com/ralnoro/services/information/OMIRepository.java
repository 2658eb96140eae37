/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information): the one
 * repository of the in-memory metadata store.
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdRepository;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.OMRMetadata;

public class OMIRepository implements RepositoryInterface {

	private final MdRepository store;

	public OMIRepository(MdRepository store) {
		this.store = store;
	}

	/** The store of this run. */
	public static MdRepository getStore() {
		return MdRepository.getInstance();
	}

	public String getId() {
		return store.getReposId();
	}

	public FolderInterface getRootFolder(String name) {
		for (CMetadata tree : store.search("Tree", null)) {
			if (name.equals(tree.getName()) && !tree.hasAssociation("ParentTree")) {
				return (FolderInterface) OMRMetadata.wrap(tree);
			}
		}
		return null;
	}
}
