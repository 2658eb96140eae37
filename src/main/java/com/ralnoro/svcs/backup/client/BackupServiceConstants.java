package com.ralnoro.svcs.backup.client;

import java.text.SimpleDateFormat;

/**
 * Constants shared by the backup service and its clients.
 */
public interface BackupServiceConstants {

	/** Date and time as ISO 8601, e.g. 2024-01-05T13:07:42. */
	SimpleDateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
}
