package com.meltatia.common;

import com.google.common.util.concurrent.SettableFuture;

import java.time.Duration;

/**
 * use this class to &quot;correlate&quot; request/reply pair. For example when
 * we send HTTP request and blocking until the reply will be send back over
 * HTTP. Another scenario - queue producer pushes message to broker and block
 * until message will be consumed by another party. Basically this class gives
 * some form of request/reply symmetry (&quot;synchronous&quot; behavior) to any
 * kind of channels when call produces &quot;request&quot; representation and
 * replying counterpart may give back instance of &quot;reply&quot; type.
 * 
 * @param <K>
 *            request ref key
 * @param <V>
 *            reply representation
 */
public interface RequestReplyMapper<K, V> {

	/**
	 * allocate &quot;placeholder&quot; for reply counterpart. Caller potentially
	 * blocks until reply will be completed.
	 * 
	 * @param key
	 *            request ref key. Key is usually unique identifier of request.
	 * @param timeout
	 *            await interval, when it has passed - throw runtime exception
	 * @return &quot;placeholder&quot; completable future waiting for reply
	 */
	SettableFuture<V> acquire(K key, Duration timeout);

	/**
	 * complete pending reply request preliminary acquired by {@link #acquire(Object, Duration)}
	 * 
	 * @param key
	 *            request ref key. Key is usually unique identifier of request.
	 * @param reply
	 *            reply representation
	 * @return true if successfully completed
	 */
	boolean complete(K key, V reply);

	/**
	 * complete pending reply request preliminary acquired by {@link #acquire(Object, Duration)}
	 * with some error
	 * 
	 * @param key
	 *            request ref key. Key is usually unique identifier of request.
	 * @param error
	 *            backend exception typically due to gateway timeout or internal server error
	 */
	void completeExceptionally(K key, Throwable error);

	/**
	 * Drops all pending placeholders.
	 */
	void clear();
	/**
	 * Number of placeholders acquired but not yet completed.
	 */
	int pendingCount();
}
