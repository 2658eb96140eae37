package com.ralnoro.contentserver.core;

import org.apache.jackrabbit.core.ItemManager;
import org.apache.jackrabbit.core.id.ItemId;
import org.apache.jackrabbit.core.session.SessionContext;

/**
 * Item manager of the content-server sessions; it lets the access manager drop the cached items
 * of a node whose permissions changed, so they are read again with the new permissions.
 */
public class SASItemManager extends ItemManager {

    public SASItemManager(SessionContext sessionContext) {
        super(sessionContext);
    }

    /**
     * Public so the access manager can drop one item through the inherited protected evictItems.
     */
    public void evictItem(ItemId id) {
        evictItems(id);
    }
}
