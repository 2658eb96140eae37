package com.ralnoro.contentserver.core.jndi.provider;

import javax.naming.NamingException;

/**
 * Wrapper exception for Naming Exceptions that carries the original
 * exception as its root cause.
 */
public class NamingExceptionWrapper extends NamingException {
	private static final long serialVersionUID = 5148254285025014722L;

	/**
	 * The message is taken from the name argument, and the wrapped throwable is kept as the root
	 * cause for getRootCause.
	 */
	public NamingExceptionWrapper(String name, Throwable  rootCause) {
        super(name);
        super.setRootCause(rootCause);
        
    }
}
