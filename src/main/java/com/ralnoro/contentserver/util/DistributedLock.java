/*
 * Holds an injected Lock in a static field so that any code can call the static lock and unlock
 * methods. Until the setter runs, or if it is given null, both calls do nothing.
 */
package com.ralnoro.contentserver.util;

import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DistributedLock {

    private static Lock repositoryStartupLock = null;

    private static Logger log =  LoggerFactory.getLogger(DistributedLock.class);

    public static void lock() {
        if (repositoryStartupLock != null) {
            // If the system property is unset, the message shows null as the instance id.
            log.info("Instance id = " + System.getProperty("sas.appserver.instance.id") + " obtaining distributed lock...");
            // Blocks until the lock is acquired; each call should be paired with a later unlock.
            repositoryStartupLock.lock();
        }
    }

    public static void unlock() {
        if (repositoryStartupLock != null) {
            log.info("Instance id = " + System.getProperty("sas.appserver.instance.id") + " releasing distributed lock...");
            repositoryStartupLock.unlock();
        }
    }

    /**
     * @param repositoryStartupLock the RepositoryStartupLock to set
     */
    @Autowired
    public void setRepositoryStartupLock(Lock repositoryStartupLock) {
        // An instance setter writes the static field, so every injection replaces the one lock
        // that all callers share.
        DistributedLock.repositoryStartupLock = repositoryStartupLock;
    }
}
