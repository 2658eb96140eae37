package com.ralnoro.contentserver.db.util;

import com.ralnoro.framework.commons.holders.TenantHolder;

public class TenantUtils {
	
	/**
	 * Returns a new array one longer than the input, with the tenant id last; null input gives a
	 * one-element array.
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
}
