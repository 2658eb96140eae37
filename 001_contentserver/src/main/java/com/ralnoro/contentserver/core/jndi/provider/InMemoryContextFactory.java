package com.ralnoro.contentserver.core.jndi.provider;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.jackrabbit.core.jndi.provider.DummyInitialContextFactory;

/**
 * JNDI provider holding its names in memory, one context per provider URL that every
 * InitialContext of this process shares; without a provider URL, "localhost" is used.
 */
public class InMemoryContextFactory implements InitialContextFactory {

	private static final DummyInitialContextFactory factory = new DummyInitialContextFactory();

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
		if (env.get(Context.PROVIDER_URL) == null) {
			env.put(Context.PROVIDER_URL, "localhost");
		}
		return factory.getInitialContext(env);
	}
}
