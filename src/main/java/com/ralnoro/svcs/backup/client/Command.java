/*
 * Holds one parsed command: its name, a map of parameter names to values, a command type and a
 * handler-defining parameter, all fixed at creation through getInstance. Parameter lookups return
 * an empty string for absent names. getCommandLine rebuilds a text form of the command and can
 * pass it through removePassword to mask secrets before it is shown.
 */
package com.ralnoro.svcs.backup.client;

import java.util.Map;
import java.util.Set;

public class Command {

	private String commandName;

	private Map<String, String> properties;
	
	private CommandContext.CommandType type;
	
	private String handlerdefiningparam ;

	private Command(String commandName) {
		// prevents direct instantiation, allows only through getInstance method
	}

	private Command(String commandName,String handlerParam, Map<String, String> properties, CommandContext.CommandType type) {
		this.commandName = commandName;
		this.properties = properties;
		this.handlerdefiningparam = handlerParam;
		this.type = type;
	}

	public static Command getInstance(String commandName, String handlerParam, Map<String, String> properties, CommandContext.CommandType type)
			throws IllegalArgumentException {
		return new Command(commandName,handlerParam, properties, type);
	}

	public String getCommandName() {
		return this.commandName;
	}

	public Map<String, String> getParamaters() {
		return this.properties;
	}

	/**
	 * An absent name gives an empty string rather than null, so use hasParameter to tell an absent
	 * name from an empty value.
	 */
	public String getParameter(String param) {
		if (this.properties.containsKey(param))
			return this.properties.get(param);
		else
			return "";
	}

	public boolean hasParameter(String param) {

		return properties.containsKey(param);
	}

	/**
	 * Each parameter becomes " -name value" in the map's iteration order. With masking on,
	 * removePassword runs once per marker, and any exception gives an empty string rather than
	 * unmasked text.
	 */
	public String getCommandLine(boolean hidePassword) {
		Set<String> params = properties.keySet();
		StringBuffer commandLine = new StringBuffer(getCommandName());

		for (String param : params) {
			commandLine.append(" -" + param + " " + properties.get(param));
		}
		try {
			if (!hidePassword) {
				return commandLine.toString();
			}
			commandLine = new StringBuffer(removePassword(commandLine
					.toString(),
					"{SAS00"));
			commandLine = new StringBuffer(removePassword(commandLine
					.toString(),
					"{sas00"));
		} catch (Exception e) {
			System.out
					.println("Error occurred while masking password in the log message");
			return "";
		}
		return commandLine.toString();
	}

	/**
	 * Masks three kinds of secret with a run of 40 x characters. The first is the value after -pw
	 * up to the next space. The second is each value after "::" up to the next comma inside the
	 * -dbconnecturl value. The third is 40 characters from each occurrence of strEncryption.
	 * String.replace masks every occurrence of the found text anywhere in the command.
	 */
	public String removePassword(String strCommand, String strEncryption) {
		
		if (strCommand.contains("-pw ")) {
			int nLeft = strCommand.indexOf("-pw ")+4;
			int nRight = strCommand.indexOf(" ", nLeft);
			// the password may be the last parameter on the line
			if (nRight < 0)
				nRight = strCommand.length();
			String strPassword = strCommand.substring(nLeft, nRight);
			strCommand = strCommand.replace(strPassword, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		}
		if (strCommand.contains("-dbconnecturl ")) {
			int nLeft = strCommand.indexOf("-dbconnecturl ")+14;
			int nRight = strCommand.indexOf(" -", nLeft);
			if (nRight < 0)
				nRight = strCommand.length();
			String dbconnecturl = strCommand.substring(nLeft, nRight);
			// each password in the connect url follows "::" and ends at the next ","
			while (dbconnecturl.contains("::")) {
				String strPassword = "";
				dbconnecturl = dbconnecturl.substring(dbconnecturl.indexOf("::")+2);
				if (dbconnecturl.contains(","))
				{
					strPassword = dbconnecturl.substring(0, dbconnecturl.indexOf(","));
					dbconnecturl = dbconnecturl.substring(dbconnecturl.indexOf(",")+1);
				} else
				{
					strPassword = dbconnecturl;
					dbconnecturl = "";
				}
				strCommand = strCommand.replace(strPassword, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
			}
		}
		// With the markers getCommandLine passes, the loop ends because the mask contains no
		// marker, so each pass removes at least one occurrence. A marker closer than 40 characters
		// to the end is masked only up to the end.
		while (strCommand.contains(strEncryption))
		{
			int nLeft = strCommand.indexOf(strEncryption);
			int nRight = strCommand.indexOf(strEncryption) + 40;
			if (nRight > strCommand.length())
				nRight = strCommand.length();
			String strPassword = strCommand.substring(nLeft, nRight);		
			strCommand = strCommand.replace(strPassword, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
			
		}
		
		return strCommand;
	}
	
	public CommandContext.CommandType getCommandType(){
		return type;
	}
	
	public String getHandlerdefiningparam() {
		return handlerdefiningparam;
	}

}
