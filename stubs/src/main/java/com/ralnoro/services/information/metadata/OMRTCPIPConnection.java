/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a TCPIPConnection.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;

public class OMRTCPIPConnection extends OMRMetadata implements TCPIPConnectionInterface {

	OMRTCPIPConnection(CMetadata entity) {
		super(entity);
	}

	public void setHost(String host) {
		entity.setAttribute("HostName", host);
	}

	public void setPort(int port) {
		entity.setAttribute("Port", Integer.toString(port));
	}

	public void setCommunicationProtocol(String protocol) {
		entity.setAttribute("CommunicationProtocol", protocol);
	}

	public void setService(String service) {
		entity.setAttribute("Service", service);
	}
}
