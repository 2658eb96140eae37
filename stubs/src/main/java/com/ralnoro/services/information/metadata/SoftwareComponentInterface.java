/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a SoftwareComponent.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface SoftwareComponentInterface extends MetadataInterface {

	String getClassIdentifier();

	/** The PropertySetInterface views of the PropertySets. */
	List getPropertySets() throws ServiceException, RemoteException;
}
