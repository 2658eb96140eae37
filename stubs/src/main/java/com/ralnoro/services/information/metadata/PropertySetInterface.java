/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a PropertySet and its SetProperties.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface PropertySetInterface extends MetadataInterface {

	/** The PropertyInterface views of the SetProperties. */
	List getSetProperties() throws ServiceException, RemoteException;

	void addSetProperty(PropertyInterface property) throws ServiceException, RemoteException;
}
