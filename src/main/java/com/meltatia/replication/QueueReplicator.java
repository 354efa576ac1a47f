package com.meltatia.replication;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * queue replicator within replication context.
 * 
 */
public interface QueueReplicator extends Replicator {

	/**
	 * signals to put it in our primary operations log asynchronously by using the given executor.
	 * 
	 * @param fqcn
	 * @param eventAsStream
	 * @param executor
	 */
	CompletableFuture<Long> addDetachedEventAsync(String fqcn, byte[] eventAsStream, Executor executor);

	/**
	 * fetches FIFO operations from our local-replicator.
	 * 
	 * @param limit
	 * @param position
	 * @return List of records
	 */
	List<ReplicationRecord> fetchCommitted(int limit, long position);

	/**
	 * @return count of committed operations
	 */
	long count(long from);

}
