/*
 * Static helpers that scope SQL parameters and file system paths to the tenant bound in
 * TenantHolder.
 */
package com.ralnoro.contentserver.db.util;

import com.ralnoro.framework.commons.holders.TenantHolder;

import org.apache.jackrabbit.core.fs.BasedFileSystem;
import org.apache.jackrabbit.core.fs.FileSystem;
import org.apache.jackrabbit.core.fs.FileSystemException;

public class TenantUtils {
	
	/**
	 * Returns a new array one element longer with the id last, so null keys yield just {id}; the
	 * input array is not changed.
	 */
	public static Object[] addTenant(Object[] keys) {
		Object[] tenantKeys;
		if(keys == null) {
			tenantKeys = new Object[1];
			tenantKeys[0] = TenantHolder.get().getId();
		} else {
			tenantKeys = new Object[keys.length + 1];
			System.arraycopy(keys, 0, tenantKeys, 0, keys.length);
			tenantKeys[keys.length] = TenantHolder.get().getId();
		}
		
		return tenantKeys;
	}

	/**
	 * The folder of the current tenant, <code>/tenants/&lt;tenant id&gt;</code>, in the given file
	 * system (created when missing).
	 */
	public static FileSystem tenantFileSystem(FileSystem fs) {
		String path = "/tenants/" + TenantHolder.get().getId();
		try {
			if (!fs.exists(path)) {
				fs.createFolder(path);
			}
		} catch (FileSystemException e) {
			throw new IllegalStateException("Unable to create " + path, e);
		}
		return new BasedFileSystem(fs, path);
	}
}
