package com.ralnoro.svcs.batch.rest.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Wrapper to hold form data.
 * 
 */
public class FormParams {
	
	/**
	 * Form data as name/value pairs.
	 */
	private List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	
	/**
	 * Constructor.
	 * @param params
	 */
	public FormParams (List<NameValuePair> params){
		// The list is kept by reference, so changes by the caller, including clear(), are shared
		// with it.
		this.formParams = params;
	}
	/**
	 * Gets list of form params.
	 * @return
	 */
	public List<NameValuePair> getParams (){
		return this.formParams;
	}
	/**
	 * clear form params
	 */
	public void clear() {
		formParams.clear();
		
	}
	/**
	 * Each add appends, so repeated keys are kept as separate pairs in insertion order.
	 */
	public static class FormBuilder {
		private List<NameValuePair> params = new ArrayList<NameValuePair>();
		public FormBuilder(){}
		public FormBuilder add(String key, String value){
			params.add( new BasicNameValuePair(key, value));
			return this;
		}
		public static FormBuilder getBuilder(){
			return new FormBuilder();
		}
		public FormParams buildForm(){
			// The builder's own list is handed over, so adds made after buildForm also show up in
			// the built form.
			return new FormParams(this.params);
		}
	}
	
}
