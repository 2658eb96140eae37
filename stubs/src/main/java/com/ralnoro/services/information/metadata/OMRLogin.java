/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a Login.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;

public class OMRLogin extends OMRMetadata implements LoginInterface {

	OMRLogin(CMetadata entity) {
		super(entity);
	}
}
