package com.ralnoro.svcs.batch.rest.model;

import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;

/**
 * Response of a service call: status code, headers and the body as text.
 */
public class BasicResponse
{
	private int statusCode;

	private Header[] headers;

	private String rawResponse;

	public BasicResponse(Header[] headers, String rawResponse)
	{
		this.headers = headers;
		this.rawResponse = rawResponse;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * Value of the first header of that name, in any case; null when there is none.
	 */
	public String getHeader(String name)
	{
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return null;
	}

	public List<Header> getHeaders()
	{
		return Arrays.asList(headers);
	}

	public String getRawResponse()
	{
		return rawResponse;
	}
}
