/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata.servers):
 * a data server's connection settings (SERVER, PORT, AUTHDOMAIN and its properties).
 */
package com.ralnoro.services.information.metadata.servers;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.Map;

public interface DataServerInterface {

	Map<String, String> getServerProperties() throws ServiceException, RemoteException;
}
