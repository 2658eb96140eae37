package com.ralnoro.contentserver.core;

import com.ralnoro.contentserver.core.config.SASRepositoryConfigurationParser;
import com.ralnoro.contentserver.core.jndi.SASRegistryHelper;
import com.ralnoro.framework.commons.TenantIdentifier;
import com.ralnoro.framework.commons.holders.TenantHolder;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.core.RepositoryCopier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a repository into another: <code>JCRCopyRepository &lt;source home&gt; &lt;target home&gt;
 * [exit]</code>, each home holding its repository.xml. Every tenant of the source (the default
 * tenant and each one with a folder in <code>repository/tenants</code>) is copied: namespaces, node
 * types, version histories, workspaces and open-scoped locks. The data sources come from the
 * <code>-Dscs.jndi.*</code> properties; when the second one (<code>-Dscs.jndi.jndiName2</code>, ...)
 * is set, the target's repository.xml reads it as <code>${scs.jndi.jndiName}</code>. The target's
 * search indexes are removed, so they are built again from the copied content at its next start.
 * With <code>exit</code>, the process ends with 0 on success and 1 on failure.
 */
public class JCRCopyRepository {
    private static Logger log = LoggerFactory.getLogger(JCRCopyRepository.class);

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: JCRCopyRepository <source home> <target home> [exit]");
            System.exit(1);
        }
        int rc = 0;
        try {
            copy(new File(args[0]), new File(args[1]));
        } catch (Exception e) {
            log.error("Unable to copy " + args[0] + " to " + args[1], e);
            rc = 1;
        }
        // Only a third argument ends the process explicitly. Otherwise main returns normally and a
        // failure shows only in the log.
        if (args.length > 2) {
            System.exit(rc);
        }
    }

    public static void copy(File sourceHome, File targetHome) throws Exception {
        // Registered before either repository.xml is parsed, because both name their data source
        // through the scs.jndi properties.
        SASRegistryHelper.registerJNDIDataSources();
        // System properties are the defaults, so scs.jndi.jndiName is the only variable that can
        // differ between source and target.
        Properties targetVariables = new Properties(System.getProperties());
        String targetDataSource = System.getProperty("scs.jndi.jndiName2");
        if (targetDataSource != null && targetDataSource.length() > 0) {
            targetVariables.setProperty("scs.jndi.jndiName", targetDataSource);
        }
        // Cleared so that no tenant left by an earlier caller is in TenantHolder while the
        // repositories are created.
        TenantHolder.clear();
        TenantRepositoryImpl source = TenantRepositoryImpl.create(SASRepositoryConfigurationParser.create(
                new File(sourceHome, "repository.xml").getPath(), sourceHome.getPath()));
        // If building or copying into the target fails, the source is still shut down. The target
        // is shut down inside copy(source, target).
        try {
            copy(source, TenantRepositoryImpl.create(SASRepositoryConfigurationParser.create(
                    new File(targetHome, "repository.xml").getPath(), targetHome.getPath(), targetVariables)));
        } finally {
            source.shutdown();
        }
        // Runs only after both repositories are shut down and the copy succeeded. An exception
        // skips it.
        deleteIndexes(new File(targetHome, "repository"));
        File[] workspaces = new File(targetHome, "workspaces").listFiles();
        if (workspaces != null) {
            for (File workspace : workspaces) {
                deleteIndexes(workspace);
            }
        }
    }

    /**
     * Copies every tenant of the source, which may be running, into the target and shuts the target down.
     */
    public static void copy(TenantRepositoryImpl source, TenantRepositoryImpl target) throws Exception {
        File sourceHome = new File(source.getConfig().getHomeDir());
        try {
            // The TreeSet yields each tenant once, in ascending id order.
            for (Integer tenant : tenants(sourceHome)) {
                log.info("Copying tenant " + tenant + " of " + sourceHome + " to " + target.getConfig().getHomeDir());
                // Set for each tenant because the caches, version managers and sessions of both
                // repositories take their tenant from TenantHolder.
                TenantHolder.set(new TenantIdentifier(tenant, "Server"));
                // sets the tenant up in the target (its root and system nodes) before the copy
                target.getSystemSession(target.getConfig().getDefaultWorkspaceName());
                new RepositoryCopier(source, target).copy();
            }
        } finally {
            TenantHolder.clear();
            target.shutdown();
        }
    }

    /**
     * The default tenant and each tenant with a folder of its own in the repository file system.
     */
    private static Set<Integer> tenants(File home) {
        Set<Integer> tenants = new TreeSet<Integer>();
        tenants.add(TenantHolder.get().getId());
        File[] dirs = new File(home, "repository/tenants").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                // A digit string too large for an int makes Integer.valueOf throw, which fails the
                // whole copy.
                if (dir.isDirectory() && dir.getName().matches("-?\\d+")) {
                    tenants.add(Integer.valueOf(dir.getName()));
                }
            }
        }
        return tenants;
    }

    /**
     * Removes only direct subfolders whose name starts with "index". A missing folder lists as
     * null and is skipped, and failed deletions are ignored.
     */
    private static void deleteIndexes(File dir) {
        File[] indexes = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory() && file.getName().startsWith("index");
            }
        });
        if (indexes != null) {
            for (File index : indexes) {
                FileUtils.deleteQuietly(index);
            }
        }
    }
}
