package com.ralnoro.app;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the platform's Java launcher (sas.launcher.jar) that the scripts written by the backup
 * server's configure set as system class loader (-Djava.system.class.loader): loads the classes of the
 * picklist named by -Dsas.app.launch.config (one class path entry a line) and of -Dsas.app.class.path.
 */
public class AppClassLoader extends URLClassLoader {

	public AppClassLoader(ClassLoader parent) throws IOException {
		super(urls(), parent);
	}

	private static URL[] urls() throws IOException {
		List<URL> urls = new ArrayList<URL>();
		String picklist = System.getProperty("sas.app.launch.config");
		if (picklist != null && new File(picklist).isFile()) {
			for (String line : Files.readAllLines(new File(picklist).toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0) {
					urls.add(new File(line.trim()).toURI().toURL());
				}
			}
		}
		for (String entry : System.getProperty("sas.app.class.path", "").split(File.pathSeparator)) {
			if (entry.length() > 0) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}
}
