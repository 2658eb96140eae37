package com.ralnoro.svcs.batch.rest.model;

import com.ralnoro.svcs.batch.rest.BasicDecorator;
import com.ralnoro.svcs.batch.rest.GenericResponsehandler;
import com.ralnoro.svcs.batch.rest.JsonDecorator;
import com.ralnoro.svcs.batch.rest.ResponseDecorator;
import com.ralnoro.svcs.batch.rest.RestUtil;
import com.ralnoro.svcs.batch.rest.XmlDecorator;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.http.client.ResponseHandler;
import org.apache.log4j.Logger;

/**
 * 
 * Environment context is a simple context for running application. 
 *	It has set of details to be passed automatically between application. 
 *	Context information also can be stored and loaded in a file for
 * 	setting up global context. Some of the basic information that this context 
 * 	holds is user information, connection information etc. All the variables declared 
 * 	in this class represent the structure of the properties file. Property file is 
 *   key/value pair stored in properties ext for the build file. 
 *	 
 *
 */
public class EnvironmentContext
{

	private static final Logger LOGGER = Logger.getLogger(EnvironmentContext.class);
	private String user;
	private String password;
	private String host;
	private String port;
	private String protocol;
	private String profile;
	private String cfgFileName;
	private boolean securedConnection = false;
	

	/**
	 * Three calls are allowed before isLimitExceed reports true: the counter is bumped first and
	 * then compared with "greater than", so with 2 it returns false, false, then true.
	 */
	private int no_of_attemp_allowed = 2;
	int cnt = 0;
	
	/**
	 * Each call counts as one attempt, even a call that only checks. The counter is never reset
	 * here, so once past the limit every later call returns true.
	 */
	public boolean isLimitExceed(){
		cnt = cnt + 1;
		if(cnt > no_of_attemp_allowed){
			return true;
		}
		return false;
	}

	public void setNo_of_attemp_allowed(String no_of_attemp_allowed)
	{
		// A value that is not a number throws NumberFormatException and leaves the old limit in
		// place.
		this.no_of_attemp_allowed = Integer.parseInt(no_of_attemp_allowed) ;

	}
 /**
  *  init method can be used to load properties to the environment context. 
  * @param contextFileName 
  * @throws Exception
  */
	public void init(String contextFileName) throws Exception
	{
		if (RestUtil.isFileExist(contextFileName))
		{
			Properties properties = new Properties();
			// The stream opened here is never closed by this method.
			properties.load(new FileInputStream(new File(contextFileName)));
			// Keys that are missing or empty leave the current field as it is. A value made only
			// of spaces passes this check and is stored as an empty string after trim.
			if (properties.getProperty("user") != null && !properties.getProperty("user").isEmpty())
			{
				this.user = properties.getProperty("user").trim();
			}
			if (properties.getProperty("password") != null && !properties.getProperty("password").isEmpty())
			{
				this.password = properties.getProperty("password").trim();
			}
			if (properties.getProperty("port") != null && !properties.getProperty("port").isEmpty())
			{
				this.port = properties.getProperty("port").trim();
			}
			if (properties.getProperty("host") != null && !properties.getProperty("host").isEmpty())
			{
				this.host = properties.getProperty("host").trim();
			}
			if (properties.getProperty("protocol") != null && !properties.getProperty("protocol").isEmpty())
			{
				this.protocol = properties.getProperty("protocol").trim();
			}			
		} else
		{
			LOGGER.info(RB.getStringResource("EnvironmentContext.file.not.found.fmt")+contextFileName);
		}
	}
	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile) throws Exception
	{
		this.profile = profile;
		// The profile is treated as a path to a properties file and loaded at once. A missing file
		// is only logged and does not count as an error.
		init(profile);
	}
	
	public  String getUser()
	{
		return user;
	}

	public  void setUser(String user)
	{
		// Like the other setters, this trims its input and throws NullPointerException on null.
		this.user = user.trim();
	}

	

	public  String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password.trim();
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host.trim();
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port.trim();
	}

	public String getProtocol()
	{
		
		return protocol;
	}

	public void setProtocol(String Protocol)
	{
		this.protocol = Protocol.trim();
	}
	
	/**
	 * The flag is only ever set, never cleared, so after protocol has once been "https" a later
	 * switch to "http" still reports a secured connection.
	 */
	public boolean isConnectionSecured(){
		if (protocol != null)
	    {
	      if (protocol.equalsIgnoreCase("https"))
	        securedConnection=true;
	    }
		return securedConnection;
	}
	/**
	 * Construct base URI from the known parameters.
	 * @return baseURI.
	 */
	public String getBaseURI(){
		boolean secured = isConnectionSecured();
		int intPort=Integer.parseInt(port);
		if(intPort ==80 || intPort ==443)
		  return (secured? "https://":"http://") + host;
		return (secured? "https://":"http://") + host + ":" + port;
	}	
	/**
	 * Method to get default response handler for All services. 
	 * @return ResponseHandler
	 */
	public ResponseHandler<BasicResponse> getResponseHandler(){
		return new GenericResponsehandler();
	}
	/**
	 * Returns decorator based on content type of the response.
	 * @param response
	 * @return decorator
	 */
	public ResponseDecorator getDecorator(BasicResponse response){
		ResponseDecorator decorator = new BasicDecorator ();
		String contentType = response.getHeader("Content-Type");
		if(contentType!=null){
			// A JSON match takes priority, so a type mentioning both "json" and "xml" gets the
			// JSON decorator. Any other or missing type falls back to BasicDecorator.
			if(contentType.contains("json")){
				decorator = new JsonDecorator();
			}else if(contentType.contains("xml")){
				decorator = new XmlDecorator();
			}
		}
		
		return decorator;
	}
	public void setConfigFileName(String value){
		// The name is stored in lower case, so later lookups or comparisons see the lowered form.
		this.cfgFileName=value.toLowerCase();
	}
	public String getConfigFileName(){
		return cfgFileName;
	}
}
