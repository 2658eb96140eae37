package com.ralnoro.svcs.batch.rest;

import com.ralnoro.svcs.batch.rest.model.BasicResponse;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * File helpers of the batch client: service definitions under conf, request bodies, the output
 * file.
 */
public class RestUtil {

	private static final Logger logger = Logger.getLogger(RestUtil.class);

	private static final String CONF_DIR = "conf";

	private static final String OUTPUT_DIR = "output";

	/**
	 * Whether the named service definition exists in the conf directory.
	 */
	public static boolean getConfigFileStatus(String fileName) {
		// Resolved against the working directory, for example conf/sas-list-backups.yml.
		return fileName != null && isFileExist(CONF_DIR + File.separator + fileName);
	}

	public static boolean isFileExist(String fileName) {
		return fileName != null && new File(fileName).isFile();
	}

	/**
	 * Reads a YAML file; mappings come back as LinkedHashMap, sequences as List.
	 */
	public static Object getYamlObject(String path) throws FileNotFoundException {
		InputStream in = new FileInputStream(path);
		try {
			// SnakeYAML returns null for an empty document, which setService checks for.
			return new Yaml().load(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.debug(e);
			}
		}
	}

	/**
	 * Prints each key and value, the entries of a nested map indented one tab more.
	 */
	public static void PrintIterativeHAshMap(Map<String, ?> map) {
		printMap(map, "");
	}

	@SuppressWarnings("unchecked")
	private static void printMap(Map<String, ?> map, String tab) {
		if (map == null) {
			return;
		}
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			if (entry.getValue() instanceof Map) {
				System.out.println(tab + entry.getKey());
				printMap((Map<String, ?>) entry.getValue(), tab + "\t");
			} else {
				System.out.println(tab + entry.getKey() + " : " + entry.getValue());
			}
		}
	}

	/**
	 * The request body file, or null when there is no such file.
	 */
	public static File LoadDataFile(String fileName) {
		// The path is used as given, relative to the working directory rather than conf. A
		// directory counts as absent.
		return isFileExist(fileName) ? new File(fileName) : null;
	}

	public static String getContent(File file) throws FileNotFoundException {
		try {
			return FileUtils.readFileToString(file, "UTF-8");
		} catch (IOException e) {
			// Any read error surfaces as FileNotFoundException with the same message, which main
			// prints. The original cause is not attached.
			throw new FileNotFoundException(e.getLocalizedMessage());
		}
	}

	/**
	 * Keeps the raw response in output/&lt;service definition name&gt;.out, replacing the one of
	 * the previous run.
	 */
	public static void writeFile(BasicResponse response) throws IOException {
		String name = EnvironmentContextHolder.get().getConfigFileName();
		// "> 0" keeps names that start with "." whole. For example, "sas-list-backups.yml" becomes
		// output/sas-list-backups.out.
		if (name.indexOf(".") > 0) {
			name = name.substring(0, name.indexOf("."));
		}
		File file = new File(OUTPUT_DIR, name + ".out");
		// FileUtils creates the output directory when it is missing and overwrites an existing
		// file.
		FileUtils.writeStringToFile(file, response.getRawResponse(), "UTF-8");
		logger.info(Message.format(RB.getStringResource("RestUtil.output.file.fmt"), file.getPath()));
	}
}
