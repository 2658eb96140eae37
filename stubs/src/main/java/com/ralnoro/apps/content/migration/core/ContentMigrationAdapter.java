/*
 * Stand-in for the content migration tool that the backup server runs to package and restore
 * configuration and custom directories. It copies directory trees on this machine, as the cmu.*
 * properties the backup handlers pass name them:
 *   cmu.migration.mode=export: each of cmu.source.dirs (separated by ",,", absolute or relative to
 *     cmu.base.dir) is copied into cmu.package.dir at its path relative to cmu.base.dir (a
 *     directory outside it goes under "_abs/" plus its absolute path), and so are the files that
 *     match a pattern of cmu.include.filter, less those that match one of cmu.exclude.filter. The
 *     files packaged are listed in packagedFiles/PackagedFiles.xml.
 *   cmu.migration.mode=import: the tree in cmu.package.dir is copied back below cmu.target.dir
 *     ("_abs/" entries to their absolute place).
 * A filter is "dir|pattern:pattern,dir|pattern", each pattern an Ant path pattern relative to dir;
 * it applies to the files below dir.
 */
package com.ralnoro.apps.content.migration.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.types.selectors.SelectorUtils;

public class ContentMigrationAdapter
{
    private static final String ABSOLUTE = "_abs";

    private static final String PACKAGED_FILES = "packagedFiles";

    public void migrateContents(Properties props) throws ContentMigrationException
    {
        try
        {
            File packageDir = new File(props.getProperty("cmu.package.dir"));
            if ("import".equals(props.getProperty("cmu.migration.mode")))
                importPackage(packageDir, new File(props.getProperty("cmu.target.dir")));
            else
                exportPackage(props, packageDir);
        }
        catch (IOException e)
        {
            throw new ContentMigrationException(e.getMessage(), e);
        }
    }

    private void exportPackage(Properties props, File packageDir) throws IOException
    {
        File baseDir = new File(props.getProperty("cmu.base.dir", "")).getCanonicalFile();
        Map<File, String[]> includes = readFilter(props.getProperty("cmu.include.filter"));
        Map<File, String[]> excludes = readFilter(props.getProperty("cmu.exclude.filter"));
        StringBuilder list = new StringBuilder("<Dirs>");
        for (String source : props.getProperty("cmu.source.dirs", "").split(",,"))
        {
            if (source.trim().length() == 0)
                continue;
            File sourceDir = new File(source.trim());
            if (!sourceDir.isAbsolute())
                sourceDir = new File(baseDir, source.trim());
            sourceDir = sourceDir.getCanonicalFile();
            if (!sourceDir.isDirectory())
                throw new IOException("Source directory not found: " + sourceDir);
            packageTree(packageDir, baseDir, sourceDir, null, excludes, list);
        }
        for (File includeDir : includes.keySet())
        {
            if (includeDir.isDirectory())
                packageTree(packageDir, baseDir, includeDir, includes, excludes, list);
        }
        list.append("</Dirs>");
        FileUtils.writeStringToFile(new File(new File(packageDir, PACKAGED_FILES), "PackagedFiles.xml"),
            list.toString(), "UTF-8");
    }

    /** Packages the files below sourceDir (with includes, those that match) and lists them. */
    private void packageTree(File packageDir, File baseDir, File sourceDir, Map<File, String[]> includes,
        Map<File, String[]> excludes, StringBuilder list) throws IOException
    {
        List<String> packaged = new ArrayList<String>();
        copyTree(sourceDir, sourceDir, new File(packageDir, packagePath(baseDir, sourceDir)), includes, excludes,
            packaged);
        list.append("<Dir Path=\"").append(escape(sourceDir.getPath())).append("\"><SubDir RelativePath=\"")
            .append(escape(sourceDir.getName())).append("\"><PackagedFiles List=\"")
            .append(escape(join(packaged))).append("\"/></SubDir></Dir>");
    }

    private void copyTree(File sourceDir, File dir, File targetDir, Map<File, String[]> includes,
        Map<File, String[]> excludes, List<String> packaged) throws IOException
    {
        File[] children = dir.listFiles();
        if (children == null)
            throw new IOException("Unable to read " + dir);
        for (File child : children)
        {
            if (child.isDirectory())
                copyTree(sourceDir, child, new File(targetDir, child.getName()), includes, excludes, packaged);
            else if ((includes == null || accepted(child, includes)) && !accepted(child, excludes))
            {
                FileUtils.copyFile(child, new File(targetDir, child.getName()));
                packaged.add(relative(sourceDir, child));
            }
        }
    }

    /** Whether a pattern of a filter whose directory holds the file matches it. */
    private boolean accepted(File file, Map<File, String[]> filters)
    {
        for (Map.Entry<File, String[]> filter : filters.entrySet())
        {
            String path = relative(filter.getKey(), file);
            if (path == null)
                continue;
            for (String pattern : filter.getValue())
            {
                if (pattern.length() > 0 && SelectorUtils.matchPath(pattern, path))
                    return true;
            }
        }
        return false;
    }

    private Map<File, String[]> readFilter(String filter) throws IOException
    {
        Map<File, String[]> filters = new LinkedHashMap<File, String[]>();
        if (filter != null)
        {
            for (String entry : filter.split(","))
            {
                String[] dirAndPatterns = entry.split("\\|");
                if (dirAndPatterns.length == 2)
                    filters.put(new File(dirAndPatterns[0].trim()).getCanonicalFile(), dirAndPatterns[1].split(":"));
            }
        }
        return filters;
    }

    private void importPackage(File packageDir, File targetDir) throws IOException
    {
        if (!packageDir.isDirectory())
            throw new IOException("Package directory not found: " + packageDir);
        for (File child : packageDir.listFiles())
        {
            if (child.getName().equals(PACKAGED_FILES))
                continue;
            if (child.getName().equals(ABSOLUTE))
                FileUtils.copyDirectory(child, new File(File.separator));
            else if (child.isDirectory())
                FileUtils.copyDirectory(child, new File(targetDir, child.getName()));
            else
                FileUtils.copyFile(child, new File(targetDir, child.getName()));
        }
    }

    /** The path of dir in the package: relative to the base directory, or "_abs/" plus its own. */
    private String packagePath(File baseDir, File dir)
    {
        String path = relative(baseDir, dir);
        return path != null ? path : ABSOLUTE + dir.getPath();
    }

    /** The path of file below dir with '/' between names, or null when it is not below dir. */
    private String relative(File dir, File file)
    {
        String dirPath = dir.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        if (!filePath.startsWith(dirPath + File.separator))
            return filePath.equals(dirPath) ? "" : null;
        return filePath.substring(dirPath.length() + 1).replace(File.separatorChar, '/');
    }

    private String join(List<String> names)
    {
        StringBuilder joined = new StringBuilder();
        for (String name : names)
            joined.append(joined.length() > 0 ? "," : "").append(name);
        return joined.toString();
    }

    private String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
