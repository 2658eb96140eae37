/*
 * Stand-in for the deployment agent client (the agent that runs commands and copies files on
 * the hosts of a deployment). This agent reaches only this machine: it runs the command with
 * ProcessBuilder and copies files locally; any other host is unreachable.
 * Requests (handleArgLine): doExecTimed <host> <timeout s> <program> <args...>,
 * doExecAsUserTimed <host> <timeout s> <user> <password> <domain> <program> <args...> (runs as the
 * current user), pullFile|pullFolder <host> <remote path> <local path>.
 */
package com.ralnoro.svcs.backup.dao;

import com.ralnoro.solstice.platform.core.access.IResults;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class DeploymentAgentClient {

	private static final Logger logger = Logger.getLogger(DeploymentAgentClient.class);

	public static IResults handleArgLine(String[] args, String[] logArgs) {
		try {
			String verb = args[0];
			if (!isReachable(args[1])) {
				throw new IOException("Host not reachable: " + args[1]);
			}
			if ("doExecTimed".equals(verb)) {
				return exec(Arrays.copyOfRange(args, 3, args.length), Long.parseLong(args[2]));
			} else if ("doExecAsUserTimed".equals(verb)) {
				return exec(Arrays.copyOfRange(args, 6, args.length), Long.parseLong(args[2]));
			} else if ("pullFile".equals(verb) || "pullFolder".equals(verb)) {
				copy(args[2], args[3]);
				return new Results(0, 0, null);
			}
			throw new IllegalArgumentException("Unknown request " + verb);
		} catch (Throwable t) {
			logger.error("Deployment agent request failed: " + t);
			return new Results(1, 0, t);
		}
	}

	public static boolean pullFile(String remoteFile, String localFile, String hostName) {
		return handleArgLine(new String[] { "pullFile", hostName, remoteFile, localFile }, null).getStatus() == 0;
	}

	public static boolean pushFile(String localFile, String remoteFile, String hostName) {
		try {
			if (!isReachable(hostName)) {
				return false;
			}
			copy(localFile, remoteFile);
			return true;
		} catch (IOException e) {
			logger.error("Deployment agent push failed: " + e);
			return false;
		}
	}

	/** The hosts the agent cannot reach: all but this machine. */
	public static List<String> getUnreachableHosts(List<String> hosts) {
		List<String> unreachable = new ArrayList<String>();
		for (String host : hosts) {
			if (!isReachable(host)) {
				unreachable.add(host);
			}
		}
		return unreachable;
	}

	private static boolean isReachable(String host) {
		try {
			InetAddress address = InetAddress.getByName(host);
			return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
		} catch (IOException e) {
			return false;
		}
	}

	private static IResults exec(String[] command, long timeoutSeconds) throws IOException, InterruptedException {
		logger.debug("Running " + command[0]);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		File program = new File(command[0]);
		if (program.getParentFile() != null) {
			builder.directory(program.getParentFile());
		}
		final Process process = builder.start();
		Thread output = new Thread() {
			public void run() {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						logger.debug(line);
					}
				} catch (IOException e) {
					// the process ended
				}
			}
		};
		output.start();
		if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
			process.destroy();
			throw new IOException("Timed out: " + command[0]);
		}
		output.join();
		return new Results(0, process.exitValue(), null);
	}

	private static void copy(String from, String to) throws IOException {
		File source = new File(from);
		if (source.isDirectory()) {
			FileUtils.copyDirectory(source, new File(to));
		} else {
			FileUtils.copyFile(source, new File(to));
		}
	}

	private static class Results implements IResults {
		private final int status;
		private final int substatus;
		private final Throwable exception;

		Results(int status, int substatus, Throwable exception) {
			this.status = status;
			this.substatus = substatus;
			this.exception = exception;
		}

		public int getStatus() {
			return status;
		}

		public int getSubstatus() {
			return substatus;
		}

		public Throwable getException() {
			return exception;
		}
	}
}
