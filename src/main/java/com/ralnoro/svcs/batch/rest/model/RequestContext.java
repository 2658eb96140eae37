/*
 * Declares an empty request context type with no fields or methods.
 */
package com.ralnoro.svcs.batch.rest.model;

public class RequestContext {

}
