package com.ralnoro.svcs.backup.server.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The database connection strings the backup server is given:
 * name://user@@host:port::password?excludes=..&includes=..
 */
public class ConnectionInfoTest
{
	@Test
	public void parsesConnectionStrings()
	{
		// The user ends at the first @@, so the later @@ and colon stay inside the password.
		ConnectionInfo info = new ConnectionInfo(
				"Postgres://dbmsowner@@db.example:5432::{SAS002}p@@ss:w?excludes=Postgres@a|Postgres@b&includes=Postgres@c");
		assertEquals("Postgres", info.getName());
		assertEquals("dbmsowner", info.getUserName());
		assertEquals("db.example", info.getHost());
		assertEquals("5432", info.getPort());
		assertEquals("{SAS002}p@@ss:w", info.getPassword());
		assertEquals("Postgres@a|Postgres@b", info.getExcludes());
		assertEquals("Postgres@c", info.getIncludes());

		// An empty item before & leaves excludes null.
		info = new ConnectionInfo("Postgres://u@@h:5432::pw?&includes=Postgres@c");
		assertEquals(null, info.getExcludes());
		assertEquals("Postgres@c", info.getIncludes());
		// Only the ? that starts the query counts, so p?w stays whole.
		info = new ConnectionInfo("Postgres://u@@h:5432::p?w?&includes=Postgres@c");
		assertEquals("p?w", info.getPassword());
		assertEquals("Postgres@c", info.getIncludes());
		info = new ConnectionInfo("Postgres://u@@h:5432::pw?excludes=Postgres@a");
		assertEquals("Postgres@a", info.getExcludes());
		assertEquals(null, info.getIncludes());
		info = new ConnectionInfo("Postgres://u@@h:5432::pw");
		assertEquals("pw", info.getPassword());
		assertEquals(null, info.getIncludes());

		for (String wrong : new String[] { "Postgres://u@h:5432::pw", "Postgres://u@@h:port::pw", "u@@h:5432::pw" })
		{
			try
			{
				new ConnectionInfo(wrong);
				fail("accepted " + wrong);
			}
			catch (IllegalArgumentException e)
			{
				assertEquals("Unable to parse connection string", e.getMessage());
			}
		}
	}
}
