package com.ralnoro.svcs.backup.client;

import java.util.Map;
import java.util.Set;

/**
 * The command to be invoked on the Backup Server
 * This class encapsulates the command to be invoked on
 * the Backup server 
 * 
 * 
 */
public class Command 
{
	
	private String commandName ; 
	private String handlerdefiningparam;
	private Map<String, String> properties;
	private CommandContext.CommandType type;
	 
	 
	/** 
	 * Disable the public constructor, enforce the use of
	 * command factory or a contract 
	 */
	private Command(String command)
	 {
		 
	 }
	 
	 private Command(String commandName, String handlerParam, Map<String, String> properties ,CommandContext.CommandType type)
	 {
		 this.commandName = commandName ;
		 this.properties = properties ;
		 this.handlerdefiningparam = handlerParam;
		 this.type = type;
	 }
	 
	 //Command Factory for the command definition
	 public static Command getInstance(String commandName, String handlerParam, Map<String, String> properties , CommandContext.CommandType commandType )
	 	throws IllegalArgumentException{
		 // The map is stored as given, not copied, so later changes by the caller show through
		 // every getter and in getCommandLine.
		 Command cmd = new Command(commandName, handlerParam, properties , commandType) ;
		 return cmd  ;
	 }
	 
	 /**
	  * 
	  * @return - Name of the command
	  */
	 public String getCommandName()
	 {
		 return this.commandName ;
	 }
	  
	 public Map<String, String> getParamaters()
	 {
		 return this.properties ;
	 }
	 
	 
	 /**
	  * A missing key and a key mapped to an empty value both yield an empty string; use
	  * hasParameter to tell them apart.
	  */
	 public String getParameter(String param){
		 if(this.properties.containsKey(param))
			 return this.properties.get(param) ;
		 return "";
	 }
	 
	 /**
	  * hasParameter - Checks if the command has a parameter
	  * @param param
	  * @return
	  */
	 public boolean hasParameter(String param)
	 {
		 return this.properties.containsKey(param) ;
	 }
	 
	 /**
	  * The command line version for this command 
	  * @return - The command line formatted command  as a string
	  */
	 public String getCommandLine()
	 {
		 // Parameter order follows the map's key order, so for a hash map the line is not stable
		 // between runs; a null value prints as "null".
		 Set<String> params = this.properties.keySet() ;
		 String commandLine = getCommandName() ;
		 for(String param : params)
		 {
			 // Example: name "backup" with {source=content} gives "backup -source content".
			 commandLine += " -" + param + " " + this.properties.get(param) ;
		 }
		 return commandLine;
	 }
	 
	 public CommandContext.CommandType getCommandType()
	 {
		 return type ;
	 }

	 public String getHandlerdefiningparam() {
			return handlerdefiningparam;
		}

}
