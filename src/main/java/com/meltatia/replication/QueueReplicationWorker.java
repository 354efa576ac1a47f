package com.meltatia.replication;

/**
 * queue replication worker.
 * 
 */
public interface QueueReplicationWorker extends ReplicationWorker {

}
