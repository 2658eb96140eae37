/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): a
 * DeployedComponent object (a deployed service or application) of the in-memory store.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class DeployedComponent extends CMetadata {

	protected DeployedComponent(MdRepository repository, String type, String id) {
		super(repository, type, id);
	}

	public AssociationList getDescriptiveComponents() throws MdException, RemoteException {
		return getAssociation("DescriptiveComponent");
	}

	public AssociationList getImplementedObjects() throws MdException, RemoteException {
		return getAssociation("ImplementedObjects");
	}

	public AssociationList getTrees() throws MdException, RemoteException {
		return getAssociation("Trees");
	}

	public void setClassIdentifier(String classIdentifier) throws MdException, RemoteException {
		setAttribute("ClassIdentifier", classIdentifier);
	}

	public void setPublicType(String publicType) throws MdException, RemoteException {
		setAttribute("PublicType", publicType);
	}

	public void setUsageVersion(String usageVersion) throws MdException, RemoteException {
		setAttribute("UsageVersion", usageVersion);
	}
}
