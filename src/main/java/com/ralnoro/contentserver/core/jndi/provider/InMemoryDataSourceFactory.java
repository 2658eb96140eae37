/*
 * Builds a DBCP BasicDataSource from a driver, URL and credentials and binds it under a JNDI name
 * in an in-memory naming context. The context is created on the first call and kept in a static
 * field that later calls reuse.
 */
package com.ralnoro.contentserver.core.jndi.provider;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import org.apache.commons.dbcp2.BasicDataSource;

public class InMemoryDataSourceFactory {
	
	private static Context context = null;

	public static BasicDataSource registerDataSource(String jndiName, String driver, String jdbcUrl, String user, String password) {

		// The naming system properties are set before InitialContext is built so that it picks up
		// InMemoryContextFactory; a context that already exists is reused without touching them.
		if (context == null) {
	    	// Set up JNDI
	    	System.setProperty("java.naming.factory.initial", InMemoryContextFactory.class.getName());
	    	System.setProperty("java.naming.factory.url.pkgs", "org.apache.jackrabbit.core.jndi.provider.inmemory");
	    	try {
				context = new InitialContext();
			} catch (NamingException e1) {
				e1.printStackTrace();
			}
		}
		
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(driver);
        ds.setUrl(jdbcUrl);
        ds.setUsername(user);
        ds.setPassword(password);

        // now register it with JNDI
        try {
        	// The sas and sas/jdbc subcontexts are created on each call, and an already-bound one
        	// is ignored, so a name under sas/jdbc can be bound however many data sources came
        	// before it.
        	try {
        		context.createSubcontext("sas");
        	} catch (NameAlreadyBoundException e) {}
        	try {
        		context.createSubcontext("sas/jdbc");
        	} catch (NameAlreadyBoundException e) {}
			context.rebind(jndiName, ds);

		} catch (NamingException e) {
			e.printStackTrace();
			// On a naming failure the caller gets null instead of the unbound data source.
			ds = null;
		}

        return ds;
	}

}
