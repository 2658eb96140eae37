package com.ralnoro.contentserver.core.jndi;

import com.ralnoro.contentserver.core.jndi.provider.InMemoryDataSourceFactory;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.util.Arrays;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.jackrabbit.api.JackrabbitRepository;

/**
 * Helper class to assist with registering new repositories.
 * 
 * @sasdoc design
 *
 */
@SuppressWarnings("deprecation")
public class SASRegistryHelper {
  
    /**
     * Register a new repository with the specified jndiName, configFilePath and rep home directory.
     * @param ctx the Context for this server
     * @param jndiName the JNDI name of the repository to create
     * @param configFilePath the repository configuration file
     * @param repHomeDir the repository home dir
     * @param overwriteRepo if true then rebind else bind
     * @throws NamingException
     */
    public static void registerRepository( final Context ctx, final String jndiName, final String configFilePath, 
    		final String repHomeDir, final boolean overwriteRepo )
        throws NamingException, RepositoryException
    {
        // The factory class name is stored in the reference so a JNDI provider can rebuild the
        // repository from the two address entries below.
        final Reference reference = new Reference( Repository.class.getName(),
        		BindableTenantRepositoryFactory.class.getName(), null );
        // The address types "configFilePath" and "repHomeDir" must match the names the Jackrabbit
        // factory reads back from the reference.
        reference.add( new StringRefAddr( "configFilePath", configFilePath ) );
        reference.add( new StringRefAddr( "repHomeDir", repHomeDir ) );
        final BindableTenantRepositoryFactory factory = new BindableTenantRepositoryFactory();
        
        // Creating the repository here, before binding, means a bad configuration fails before the
        // name is taken.
        final Object obj = factory.getObjectInstance( reference, null, null, null );
        if (overwriteRepo) {
        	// With rebind, any object already bound under this name is replaced; with bind, an
        	// existing name raises NameAlreadyBoundException.
        	ctx.rebind( jndiName, obj );
        } else {
        	ctx.bind( jndiName, obj );
        }
    }
    
    /**
     * Unregister a repository by name using the specified Context
     * @param ctx the Context to use
     * @param jndiName the JNDI name of the repository to destroy
     * @throws NamingException
     */
    public static void unregisterRepository( final Context ctx, final String jndiName ) throws NamingException  {
    	// The repository must be shut down before unbinding, or it would keep running with no name
    	// left to reach it by.
    	final JackrabbitRepository rep = (JackrabbitRepository) ctx.lookup( jndiName );
    	rep.shutdown();
    	ctx.unbind( jndiName );
    }
    
    /** Status of a repository. */
    public static class RepositoryStatus {
    	private String jndiName;
    	private boolean workspaceExisted;
    	
    	public RepositoryStatus(String jndiName, boolean workspaceExisted) {
    		this.jndiName = jndiName;
    		this.workspaceExisted = workspaceExisted;
    	}
    	
    	/**
    	 * The jndi name of the repository
    	 * @return the jndi name
    	 */
    	public String getJndiName() {
    		return this.jndiName;
    	}
    	
    	/**
    	 * True if the workspace existed
    	 * @return whether the workspace existed
    	 */
    	public boolean workspaceExisted() {
    		return this.workspaceExisted;
    	}
    }
    
    /**
     * Sets process-wide JNDI system properties, so any later InitialContext created without
     * explicit settings uses the in-memory provider.
     */
    public static void registerJNDIDataSources() {
    	System.setProperty("java.naming.factory.url.pkgs", "com.ralnoro.contentserver.core.jndi.provider:javax.naming.spi");
    	System.setProperty("java.naming.factory.initial", "com.ralnoro.contentserver.core.jndi.provider.InMemoryContextFactory");
    	System.setProperty("java.naming.provider.url", "localhost");
    	
    	String jndiName = System.getProperty("scs.jndi.jndiName");
    	// A data source is registered only when its JNDI name is set and non-empty; the other
    	// properties may be null.
    	if (jndiName != null && jndiName.length() > 0) {
	    	String jdbcUrl = System.getProperty("scs.jndi.jdbcUrl");
	    	String driver = System.getProperty("scs.jndi.driver");
	    	String user = System.getProperty("scs.jndi.user");
	    	// A missing password becomes an empty char array rather than null.
	    	char[] pwd = System.getProperty("scs.jndi.pwd", "").toCharArray();
	        try {
	            // If decoding fails, the exception is swallowed and the raw property text is used
	            // as the password.
	            pwd = SasPasswordString.decodeChars(pwd);
	        } catch (SasPasswordEncodingException e) {
	        }
	    	InMemoryDataSourceFactory.registerDataSource(jndiName, driver, jdbcUrl, user, String.valueOf(pwd));
	    	// Overwrites the decoded char array once it has been turned into a String; the String
	    	// copy itself stays in memory.
	    	Arrays.fill(pwd, '0');
    	}
    	// A second, optional data source is read from the same property names with a "2" suffix.
    	jndiName = System.getProperty("scs.jndi.jndiName2");
    	if (jndiName != null && jndiName.length() > 0) {
	    	String jdbcUrl = System.getProperty("scs.jndi.jdbcUrl2");
	    	String driver = System.getProperty("scs.jndi.driver2");
	    	String user = System.getProperty("scs.jndi.user2");
	    	char[] pwd = System.getProperty("scs.jndi.pwd2", "").toCharArray();
	        try {
	            pwd = SasPasswordString.decodeChars(pwd);
	        } catch (SasPasswordEncodingException e) {
	        }
	    	InMemoryDataSourceFactory.registerDataSource(jndiName, driver, jdbcUrl, user, String.valueOf(pwd));
	    	Arrays.fill(pwd, '0');
    	}
    }

}
