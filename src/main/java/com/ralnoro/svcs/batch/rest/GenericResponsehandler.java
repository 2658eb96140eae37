/*
 * Turns an Apache HttpClient response into a BasicResponse that holds all headers, the status code
 * and the body read as UTF-8 text.
 */
package com.ralnoro.svcs.batch.rest;

import com.ralnoro.svcs.batch.rest.model.BasicResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class GenericResponsehandler implements ResponseHandler<BasicResponse> {

	private final String UTF8_ENCODING = "UTF-8";

	public BasicResponse handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
		Header[] headers = response.getAllHeaders();
		String body = convert(response);
		BasicResponse basicResponse = new BasicResponse(headers, body);
		basicResponse.setStatusCode(response.getStatusLine().getStatusCode());
		return basicResponse;
	}

	private String convert(HttpResponse response)
            throws IOException
	{
		StringBuffer buffer = new StringBuffer();
		if (response.getEntity() != null) {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), UTF8_ENCODING));
			String line = "";
			// readLine drops line terminators, so a multi-line body comes back as one joined line;
			// a response with no entity yields an empty string.
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
		}
		return buffer.toString();
	}
}
