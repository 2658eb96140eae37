package com.ralnoro.svcs.batch.rest;

import com.ralnoro.svcs.batch.rest.model.BasicResponse;
import com.ralnoro.svcs.batch.rest.model.EnvironmentContext;
import com.ralnoro.svcs.batch.rest.model.Service;
import com.ralnoro.text.Message;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * Sends a service request to the server of the context in EnvironmentContextHolder, with the
 * context's user and password (HTTP basic authentication), and retries a failed connection until
 * the context's attempt limit is exceeded.
 */
public class ServiceExecutor {

	private static final Logger logger = Logger.getLogger(ServiceExecutor.class);

	public BasicResponse execute(Service service) throws Exception {

		EnvironmentContext context = EnvironmentContextHolder.get();

		RequestBuilder builder = RequestBuilder.create(service.getMethod().toUpperCase()).setUri(service.getURL());
		if (service.hasHeaders()) {
			for (Map.Entry<String, String> header : service.getHeaders().entrySet()) {
				builder.setHeader(header.getKey(), header.getValue());
			}
		}
		if (service.getRequestBody() != null) {
			builder.setEntity(new StringEntity(service.getRequestBody(), "UTF-8"));
		}
		// Without a body the form goes into the body of a POST or PUT, else into the query string.
		if (service.hasFormData()) {
			builder.addParameters(service.getForm().getParams().toArray(new NameValuePair[0]));
		}
		String credentials = context.getUser() + ":" + context.getPassword();
		builder.setHeader(HttpHeaders.AUTHORIZATION,
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));

		CloseableHttpClient client = HttpClients.custom().disableAutomaticRetries().build();
		try {
			while (true) {
				try {
					logger.debug(service.getMethod() + " " + service.getURL());
					return client.execute(builder.build(), context.getResponseHandler());
				} catch (IOException e) {
					if (context.isLimitExceed()) {
						throw e;
					}
					logger.warn(Message.format(RB.getStringResource("ServiceExecutor.request.retry.fmt"),
							service.getURL(), e.getLocalizedMessage()));
				}
			}
		} finally {
			client.close();
		}
	}
}
