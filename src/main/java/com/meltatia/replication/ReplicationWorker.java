package com.meltatia.replication;

import java.util.concurrent.CompletableFuture;

/**
 * replication worker - replicates records to destination streams.
 * 
 */
public interface ReplicationWorker {

	/**
	 * Asynchronous; the type of the future's result is left open.
	 */
	CompletableFuture<?> replicateAsync(ReplicationRecord record);

	boolean isServiceOnline();

	Replicator getReplicator();

}
