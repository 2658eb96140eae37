/*
 * Loads a command context from the commandContext.xml resource bundled beside this class and
 * returns the named command template. A BackupException from loading or lookup gives null instead.
 */
package com.ralnoro.svcs.backup.client;

import com.ralnoro.svcs.backup.common.definitions.BackupException;

import java.io.InputStream;

public class BackupClient {

	public static Command getCommandTemplate(String commandName, String filter)
			throws IllegalArgumentException {
		CommandContext context = null;
		try {
			InputStream xmlFile = BackupClient.class.getResourceAsStream("/com/ralnoro/svcs/backup/client/commandContext.xml");
			context = XMLConfigCommandContext
				.getXMLConfigCommandContext(xmlFile);
			return context.getCommandTemplate(commandName, filter);
		} catch (BackupException e) {
			return null;
		}

	}

}
