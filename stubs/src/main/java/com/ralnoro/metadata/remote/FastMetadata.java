/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): the light
 * view of a metadata object that the fast searches return.
 */
package com.ralnoro.metadata.remote;

public interface FastMetadata {

	String getAttribute(String name);
}
