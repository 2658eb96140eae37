/*
 * Stand-in for the GemFire cache region (com.gemstone.gemfire.cache.Region): an in-memory map of this
 * JVM. A "replicated" region is not shared with other servers here.
 */
package com.gemstone.gemfire.cache;

import java.util.concurrent.ConcurrentHashMap;

public class Region<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
