/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a folder (Tree); subfolders are the association SubTrees.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;

public class OMRFolder extends OMRMetadata implements FolderInterface {

	OMRFolder(CMetadata entity) {
		super(entity);
	}

	public FolderInterface getSubfolder(String name) {
		for (CMetadata sub : entity.getAssociation("SubTrees")) {
			if (name.equals(sub.getName())) {
				return new OMRFolder(sub);
			}
		}
		return null;
	}

	public FolderInterface makeSubfolder(String name) throws ServiceException {
		checkExists();
		try {
			CMetadata sub = entity.getRepository().newObject("Tree", name);
			sub.setAttribute("TreeType", entity.getAttribute("TreeType"));
			entity.getAssociation("SubTrees").add(sub);
			return new OMRFolder(sub);
		} catch (MdException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
