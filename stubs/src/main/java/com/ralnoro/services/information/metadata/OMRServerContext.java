/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a ServerContext (an application server context, a kind of SoftwareComponent).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;

public class OMRServerContext extends OMRServer {

	OMRServerContext(CMetadata entity) {
		super(entity);
	}
}
