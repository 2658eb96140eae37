/*
 * Prints a recovery or backup history banner, chosen by whether the service URL contains restores,
 * then hands the response to JsonDecorator for the usual JSON output.
 */
package com.ralnoro.svcs.batch.rest;

import com.ralnoro.svcs.batch.rest.model.BasicResponse;
import com.ralnoro.svcs.batch.rest.model.Service;

public class HistoryJsonDecorator extends JsonDecorator {

    public void decorate(BasicResponse response, Service service) throws Exception {

	if (service.getURL().contains("restores"))
	    System.out.println("=========================== Recovery History ===========================");

	else
	    System.out.println("=========================== Backup History ===========================");

	super.decorate(response, service);
    }
}
