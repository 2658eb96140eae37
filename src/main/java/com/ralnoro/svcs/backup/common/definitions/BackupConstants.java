/*
 * Shared constants: two property-name strings and an en_US locale named as the default.
 */
package com.ralnoro.svcs.backup.common.definitions;

import java.util.Locale;

public final class BackupConstants {
	public static final String BACKUPSERVER_EXCEPTION_OBJECT_PATH = "backup.exception.object.path";
	public static final String BACKUP_SERVER_EMPTY_STRING_PARAM = "emptystring";
	public static final Locale DEFAULT_LOCALE = new Locale("en", "US");
}
