package com.ralnoro.svcs.backup.client;

import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.AsyncCommandHandler;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CallableCommandHandler;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandPostProcessor;
import com.ralnoro.svcs.backup.server.EnvironmentPreparator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Command context read from the command definitions XML (backupserver/commands): the global
 * options, and for each command its type, environment preparator, the option whose value picks the
 * handler, the handlers with their post-processors, and the options each needs. Handler and
 * post-processor of the same class are one object, so a handler that is its own post-processor
 * sees in doPostProcess what it kept in execute.
 */
public class XMLConfigCommandContext implements CommandContext
{
	/** One command, or one handler of a command (the value of its handler-defining option). */
	private static class Definition
	{
		String name;
		CommandContext.CommandType type;
		/**
		 * The option whose value picks an entry of handlers. It is null when the command has no
		 * such option.
		 */
		String handlerParam;
		String preparator;
		String handler;
		String postProcessor;
		/**
		 * A subset of options. Names are stored as written in the XML.
		 */
		List<String> required = new ArrayList<String>();
		List<String> options = new ArrayList<String>();
		/**
		 * Keyed by the handler's value attribute. Insertion order follows the XML.
		 */
		Map<String, Definition> handlers = new LinkedHashMap<String, Definition>();
	}

	/**
	 * Only options and required are filled for the global definition.
	 */
	private Definition global = new Definition();

	/**
	 * Keyed by command name. A later command of the same name replaces the earlier one.
	 */
	private Map<String, Definition> commands = new LinkedHashMap<String, Definition>();

	/**
	 * One object per class name, shared by every command and every role (handler, preparator,
	 * post-processor) that names that class.
	 */
	private Map<String, Object> instances = new HashMap<String, Object>();

	/**
	 * Instances come only from getXMLConfigCommandContext.
	 */
	private XMLConfigCommandContext()
	{
	}

	/**
	 * Any failure, such as a missing commands or global element or an unknown type, is reported as
	 * ERROR_FORMING_COMMAND_DEFINITIONS.
	 */
	public static CommandContext getXMLConfigCommandContext(InputStream stream) throws BackupException
	{
		XMLConfigCommandContext context = new XMLConfigCommandContext();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references stay in the tree as reference nodes instead of being replaced by
			// their text.
			factory.setExpandEntityReferences(false);
			Document document = factory.newDocumentBuilder().parse(stream);
			// Only the first commands element is read.
			Element commandsElement = (Element) document.getDocumentElement().getElementsByTagName("commands").item(0);
			readOptions((Element) commandsElement.getElementsByTagName("global").item(0), context.global);
			// getElementsByTagName searches all descendants, so a command element nested at any
			// depth under commands is read.
			NodeList commandList = commandsElement.getElementsByTagName("command");
			for (int i = 0; i < commandList.getLength(); i++)
			{
				Element commandElement = (Element) commandList.item(i);
				Definition command = read(commandElement);
				command.name = commandElement.getAttribute("name");
				// valueOf is case-sensitive. A missing or unknown type throws, and the catch below
				// wraps it.
				command.type = CommandContext.CommandType.valueOf(commandElement.getAttribute("type"));
				command.handlerParam = attribute(commandElement, "handlerparam");
				command.preparator = attribute(commandElement, "preparator");
				NodeList handlerList = commandElement.getElementsByTagName("handler");
				for (int j = 0; j < handlerList.getLength(); j++)
				{
					Element handlerElement = (Element) handlerList.item(j);
					// A handler without a value attribute is stored under "". When two handlers
					// share a value, the last one wins.
					command.handlers.put(handlerElement.getAttribute("value"), read(handlerElement));
				}
				context.commands.put(command.name, command);
			}
		}
		catch (Exception e)
		{
			throw new BackupException(e, BackupServer.ReturnCode.ERROR_FORMING_COMMAND_DEFINITIONS.getErrorCode());
		}
		return context;
	}

	private static Definition read(Element element)
	{
		Definition definition = new Definition();
		definition.handler = attribute(element, "handler");
		definition.postProcessor = attribute(element, "postprocessor");
		readOptions(element, definition);
		return definition;
	}

	/** Reads the option children that belong to the element itself, not to its handlers. */
	private static void readOptions(Element element, Definition definition)
	{
		NodeList optionList = element.getElementsByTagName("option");
		for (int i = 0; i < optionList.getLength(); i++)
		{
			Element option = (Element) optionList.item(i);
			// getElementsByTagName also returns the options of nested handlers. Without this
			// check, a command would collect its handlers' options as its own, and their required
			// options would apply to every handler.
			if (option.getParentNode() != element)
				continue;
			definition.options.add(option.getAttribute("name"));
			// Only "true" in any case makes the option required. A missing attribute means not
			// required.
			if (Boolean.parseBoolean(option.getAttribute("required")))
				definition.required.add(option.getAttribute("name"));
		}
	}

	private static String attribute(Element element, String name)
	{
		String value = element.getAttribute(name);
		// The DOM returns "" for an absent attribute, so absent and empty both become null.
		return value.length() > 0 ? value : null;
	}

	/**
	 * Parses "command -option value -flag ..."; option names are taken in lower case, an option
	 * followed by another option or by nothing has an empty value. An unknown command, a missing
	 * or unknown handler value and a missing required option end with ERROR_INVALID_COMMAND.
	 * Returns null when there is no command at all.
	 */
	public Command parseCommand(String[] args) throws BackupException
	{
		if (args == null || args.length == 0)
			return null;
		// The command name is matched case-sensitively. Only option names are lower-cased.
		Definition definition = commands.get(args[0]);
		if (definition == null)
			throw invalid("Unknown command: " + args[0]);
		Map<String, String> options = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++)
		{
			String option = args[i];
			// A bare "-" and any argument that is not an option name are rejected.
			if (!option.startsWith("-") || option.length() < 2)
				throw invalid("Unexpected argument: " + option);
			String value = "";
			// A value cannot begin with '-'. For example, "-port -1" gives port an empty value and
			// then reads "-1" as an option named "1".
			if (i + 1 < args.length && !args[i + 1].startsWith("-"))
				value = args[++i];
			// A repeated option keeps its last value. For example, "-Source db" is stored as
			// source=db.
			options.put(option.substring(1).toLowerCase(), value);
		}
		// Required options are checked in this order: global, then command, then handler.
		List<String> required = new ArrayList<String>(global.required);
		required.addAll(definition.required);
		if (definition.handlerParam != null)
		{
			// A command with a handler-defining option always requires that option.
			required.add(definition.handlerParam);
			// An absent option gives a null lookup and no handler. The missing-option check below
			// then reports it. An empty value finds only a handler stored under "".
			Definition handler = definition.handlers.get(options.get(definition.handlerParam));
			if (handler == null && options.containsKey(definition.handlerParam))
				throw invalid("Unknown value of -" + definition.handlerParam + " for " + definition.name + ": "
						+ options.get(definition.handlerParam));
			if (handler != null)
				required.addAll(handler.required);
		}
		for (String option : required)
		{
			if (!options.containsKey(option))
				throw invalid("Missing option -" + option + " for command " + definition.name);
		}
		return Command.getInstance(definition.name, definition.handlerParam, options, definition.type);
	}

	private BackupException invalid(String message)
	{
		return new BackupException(message, BackupServer.ReturnCode.ERROR_INVALID_COMMAND.getErrorCode());
	}

	/** The command's definition, or that of its handler when the command picks one. */
	private Definition getDefinition(Command command)
	{
		// An unknown command gives null. So does a handler value that has no entry.
		Definition definition = commands.get(command.getCommandName());
		if (definition != null && definition.handlerParam != null)
			return definition.handlers.get(command.getParameter(definition.handlerParam));
		return definition;
	}

	public CommandHandler getCommandHandler(Command command) throws BackupException
	{
		Definition definition = getDefinition(command);
		// Null also when the definition has no handler attribute.
		return definition == null ? null : (CommandHandler) getInstance(definition.handler);
	}

	public CallableCommandHandler getCallableCommandHandler(BackupSession session) throws BackupException
	{
		// A null handler is passed to AsyncCommandHandler unchanged.
		return new AsyncCommandHandler(getCommandHandler(session.getRequestContext().getCommand()), session);
	}

	/**
	 * A command of that name, picking the handler given by filter, with each option it knows
	 * present and empty.
	 */
	public Command getCommandTemplate(String commandName, String filter) throws BackupException
	{
		Definition definition = commands.get(commandName);
		if (definition == null)
			throw invalid("Unknown command: " + commandName);
		Map<String, String> options = new LinkedHashMap<String, String>();
		// Template options run global first, then command, then handler.
		List<String> names = new ArrayList<String>(global.options);
		names.addAll(definition.options);
		if (definition.handlerParam != null)
		{
			// A null filter never matches, since handler keys come from attributes and are never
			// null.
			Definition handler = definition.handlers.get(filter);
			if (handler == null)
				throw invalid("Unknown value of -" + definition.handlerParam + " for " + commandName + ": " + filter);
			// Put first so the blank-filling loop below keeps the filter value.
			options.put(definition.handlerParam, filter);
			names.addAll(handler.options);
		}
		for (String name : names)
		{
			// A name listed more than once keeps its first value.
			if (!options.containsKey(name))
				options.put(name, "");
		}
		return Command.getInstance(commandName, definition.handlerParam, options, definition.type);
	}

	public EnvironmentPreparator getEnvironmentPreparator(Command command)
	{
		Definition definition = commands.get(command.getCommandName());
		// The preparator always comes from the command itself, even when a handler is picked.
		return definition == null ? null : (EnvironmentPreparator) getInstance(definition.preparator);
	}

	public CommandPostProcessor getPostProcessor(Command command)
	{
		Definition definition = getDefinition(command);
		// For a command with a handler-defining option, the post-processor is the handler's. It is
		// null when that handler names none.
		return definition == null ? null : (CommandPostProcessor) getInstance(definition.postProcessor);
	}

	/**
	 * The value of the command's handler-defining option, e.g. "db" for "backup -source db"; empty
	 * when the command has none.
	 */
	public String getSubCommandName(Command command)
	{
		return command.getParameter(command.getHandlerdefiningparam());
	}

	private Object getInstance(String className) throws BackupException
	{
		// A missing class name gives null without an error.
		if (className == null)
			return null;
		Object instance = instances.get(className);
		if (instance == null)
		{
			try
			{
				// The class needs an accessible no-argument constructor. A class of the wrong type
				// passes here, and the cast in the caller then throws ClassCastException
				// unwrapped.
				instance = Class.forName(className).newInstance();
			}
			catch (Exception e)
			{
				// A failed creation is not cached, so the next request tries again.
				throw new BackupException(e, BackupServer.ReturnCode.NO_COMMNAD_HANDLER.getErrorCode());
			}
			instances.put(className, instance);
		}
		return instance;
	}
}
