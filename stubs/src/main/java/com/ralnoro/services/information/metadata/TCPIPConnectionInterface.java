/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a TCPIPConnection (HostName, Port, CommunicationProtocol, Service).
 */
package com.ralnoro.services.information.metadata;

public interface TCPIPConnectionInterface extends MetadataInterface {

	void setHost(String host);

	void setPort(int port);

	void setCommunicationProtocol(String protocol);

	void setService(String service);
}
