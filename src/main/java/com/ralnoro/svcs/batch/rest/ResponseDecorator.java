/*
 * Contract for presenting a service response; BatchDriver calls decorate after writing the
 * response to file.
 */
package com.ralnoro.svcs.batch.rest;

import com.ralnoro.svcs.batch.rest.model.BasicResponse;
import com.ralnoro.svcs.batch.rest.model.Service;

public interface ResponseDecorator {
	public void decorate(BasicResponse response, Service service) throws Exception;
}
