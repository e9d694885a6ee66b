package com.hs.frmwk.replication;

/**
 * Marks the block that copies messages from one queue source to another.
 */
public interface MQReplicationManager {
}
