package com.hs.frmwk.replication;

/**
 * Marks the block that replicates documents between servers; it is bound in JNDI under this
 * interface's name.
 */
public interface ReplicationManager {
}
