package com.ralnoro.svcs.batch.rest.model;

import com.ralnoro.svcs.batch.rest.EnvironmentContextHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic Service class holds information about service end point. 
 * Provides methods to get service information and sets/gets the 
 * other details like headers and body if present.This action does 
 * not hold context. Context is provided at run time.
 * 
 * 
 */
public class Service
{
	/**
	 * Request Method - Get/Post/Put/Delete
	 */
	
	private String method;
	/**
	 * Service End point for the resource.
	 */
	private String relURL;
	/**
	 * Request Headers.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	
	/**
	 * Post/Put body.
	 */
	
	private String requestBody;
	
	/**
	 * Optional form data details.
	 */
	private FormParams formParams;
	
	/**
	 * Output Params to create variable attributes.
	 */
	private Map<String,List<String>> outputParams;

	/**
	 * @return the outputParams
	 */
	public Map<String, List<String>> getOutputParams() {
		return outputParams;
	}

	/**
	 * @param outputParams the outputParams to set
	 */
	public void setOutputParams(Map<String, List<String>> outputParams) {
		this.outputParams = outputParams;
	}
	
	/**
	 * Filter Node names.
	 */
	private List<String> filterNode;
    /**
	 * @param skipnode the filterNode to set
	 */
	public void setFilterNode(List<String> skipnode) {
		this.filterNode = skipnode;
	}

	/**
	 * @return the filterNode
	 */
	public List<String> getFilterNode() {
		return filterNode;
	}	
	public Service(String method, String serviceEndPoint){
		this.method = method;
		this.relURL = serviceEndPoint;
	}
	/**
	 * @param body the body to set
	 */
	public void setRequestBody(String body) {
		this.requestBody = body;
	}
	
	/**
	 * @return method
	 */
	public String getMethod() {
		return method;
	}
	public void setHeaders(Map<String,String>params){
		// The map is stored by reference. Passing null makes hasHeaders return false, and
		// addHeader would then throw.
		this.headers = params;
	}
	/**
	 * @return the headers
	 */
	public Map<String,String> getHeaders() {
		return headers;
	}
	/**
	 * @return the body
	 */
	public String getRequestBody() {
		return requestBody;
	}
	/**
	 * Adds a request header.
	 * @param key
	 * @param value
	 */
	public void addHeader(String key, String value)
	{
		this.headers.put(key, value);
	}
/**
 * @param params the form params to set
 */

	public void setForm(FormParams params) {
		this.formParams = params;
	}
	/**
	 * @return the form params
	 */
	public FormParams getForm() {
		return formParams;
	}
	/**
	 * @return the relURL
	 */
	public String getRelURL() {
		return relURL;
	}
	/**
	 * @param relURL the relURL to set
	 */
	public void setRelURL(String relURL) {
		this.relURL = relURL;
	}
	/**
	 * Resolves the full URL using the base URI from the environment context.
	 * @return resolved URL;
	 */
	public  String getURL(){
		EnvironmentContext context = EnvironmentContextHolder.get();
		// This reads the context current in the holder at call time, so the same Service can
		// resolve to different hosts. A relURL that starts with "/" ends up with a double slash.
		return context.getBaseURI() + "/" + relURL;
	}
	
	public void clearForm(){
		// This throws NullPointerException if no form was set. It empties the shared list in place
		// rather than dropping the form, so hasFormData still returns true.
		this.formParams.clear();
	}
	
	/**
	 * Does the current service has headers.
	 * @return
	 */
	public boolean hasHeaders(){
		return headers != null && headers.size() > 0;
	}
	
	/**
	 * Does the current service has form data.
	 * @return
	 */
	public boolean hasFormData(){
		// This only checks that a form object exists, so a form with an empty list still counts as
		// form data.
		return formParams != null;
	}
}
