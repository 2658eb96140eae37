/*
 * Reports a response by logging a resource message formatted with its status code, and printing
 * the same message to standard output; it then logs the response headers and raw body at error
 * level.
 */
package com.ralnoro.svcs.batch.rest;

import com.ralnoro.svcs.batch.rest.model.BasicResponse;
import com.ralnoro.svcs.batch.rest.model.Service;
import com.ralnoro.text.Message;

import org.apache.log4j.Logger;

public class BasicDecorator implements ResponseDecorator {

    private static final Logger logger = Logger.getLogger(BasicDecorator.class);

    public void decorate(BasicResponse response, Service service) throws Exception {
	logger.info(Message.format(RB.getStringResource("BasicDecorator.utility.failed.fmt"),
		response.getStatusCode()));
	System.out.println(Message.format(RB.getStringResource("BasicDecorator.utility.failed.fmt"),
		response.getStatusCode()));
	logger.error(response.getHeaders());
	logger.error(response.getRawResponse());
    }
}
