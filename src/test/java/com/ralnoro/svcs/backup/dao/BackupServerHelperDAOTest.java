/*
 * Runs BackupServerHelperDAO.backup against a temporary workspace whose backup script reads a
 * number from a status file. The script writes a result properties file holding that number as
 * both the overall status and the single database's substatus. setUp writes the script and gives
 * the DAO a configuration naming the workspace folder. Each test then writes the status file,
 * calls backup with a session id built from the status, and checks the mapped status on the
 * details and on the one instance entry.
 */
package com.ralnoro.svcs.backup.dao;

import static org.junit.Assert.assertEquals;

import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.BackupSourceEntryDetails;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.client.OperationDetails.OperationStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The status of a source backup from the backup server's result file: exit codes 0, 3 and 4 are
 * success, any other is a failure whose code is kept. The node's backup server is a script that
 * writes the result file with the status given to it.
 */
public class BackupServerHelperDAOTest {

	private File dir;
	private BackupServerHelperDAO dao;
	private BackupSourceConfig source;

	@Before
	public void setUp() throws Exception {
		// getCanonicalFile resolves links and relative parts, so the paths handed to the node name
		// the real folder.
		dir = Files.createTempDirectory("backupdao").toFile().getCanonicalFile();
		File script = new File(dir, "Backup/BackupServer.sh");
		// The script changes to its own folder, keeps the argument after -sessionid as s, and
		// writes Results/<s>/backup/db/result.properties with size 10 and one database d1 keyed
		// Postgres#h#5432#n. For status 3 the file holds status=3 and db.substatus.1=3.
		FileUtils.writeStringToFile(script, "#!/bin/sh\ncd `dirname $0`\n"
				+ "while [ $# -gt 0 ]; do [ \"$1\" = -sessionid ] && s=$2; shift; done\n"
				+ "mkdir -p Results/$s/backup/db\nrc=`cat status`\n"
				+ "printf 'status=%s\\nsize=10\\ndb.name.1=d1\\ndb.substatus.1=%s\\ndb.size.1=10\\ndb.instancedetails.1=Postgres#h#5432#n\\n'"
				+ " $rc $rc > Results/$s/backup/db/result.properties\n", "UTF-8");
		// The execute bit lets the script be started directly as a program.
		script.setExecutable(true);

		dao = new BackupServerHelperDAO();
		// The field is set by reflection because nothing injects it when the DAO is built with
		// new; only the workspace folder name and the backup-user switch are overridden.
		ReflectionTestUtils.setField(dao, "backupConfiguration", new OMRDeploymentBackupConfiguration() {
			@Override
			public String getBackupWorkspaceDirName() {
				return "Backup";
			}

			@Override
			public boolean isBackupUserEnabled() {
				return false;
			}
		});
		// The node path and its home are both the temp folder, which holds the
		// Backup/BackupServer.sh written above.
		BackupSourceNode node = new BackupSourceNode("127.0.0.1", dir.getPath());
		node.setOsType("lax");
		node.setSasHome(dir.getPath());
		source = new BackupSourceConfig();
		source.setSourceType(BackupSourceConfig.BackupSource.DATABASE);
		source.setBackupSourceNode(node);
	}

	@After
	public void tearDown() {
		FileUtils.deleteQuietly(dir);
	}

	@Test
	public void exitCodesZeroThreeAndFourAreSuccess() throws Exception {
		// Each pass overwrites the status file and uses session s0, s3 or s4, so each run writes
		// and reads its own result folder.
		for (int status : new int[] { 0, 3, 4 }) {
			BackupSourceDetails details = backup(status);
			assertEquals("status " + status, OperationStatus.SUCCESS, details.getStatus());
			assertEquals(OperationStatus.SUCCESS, entry(details).getStatus());
			// 10 is the size=10 line the script writes.
			assertEquals(10, details.getSize());
		}
	}

	@Test
	public void otherExitCodesFailWithTheirCode() throws Exception {
		// 1, 5 and 96 all lie outside 0, 3 and 4, and the server-side error code is the raw
		// status: status=96 gives 96.
		for (int status : new int[] { 1, 5, 96 }) {
			BackupSourceDetails details = backup(status);
			assertEquals("status " + status, OperationStatus.FAIL, details.getStatus());
			assertEquals(OperationStatus.FAIL, entry(details).getStatus());
			assertEquals(status, details.getServerSideErrorCode());
		}
	}

	private BackupSourceDetails backup(int status) throws Exception {
		FileUtils.writeStringToFile(new File(dir, "Backup/status"), String.valueOf(status), "UTF-8");
		// The session id is s plus the status, for example s96, which the script uses as the
		// Results subfolder name.
		return dao.backup(source, "s" + status, Collections.<String, String> emptyMap());
	}

	private static BackupSourceEntryDetails entry(BackupSourceDetails details) {
		// The key matches the db.instancedetails.1 value the script writes, and get(0) takes the
		// single entry for d1.
		return details.getSourceInstances().get("Postgres#h#5432#n").getSourceEntries().get(0);
	}
}
