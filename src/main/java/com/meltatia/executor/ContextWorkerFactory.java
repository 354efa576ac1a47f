package com.meltatia.executor;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;

import org.springframework.beans.factory.DisposableBean;

/**
 * every complex activity has some context within it is running. By
 * &quot;context&quot; we assume some business attributes, some request/response
 * data structures and/or already known pipe-line chain(s) of activity which may
 * process our data. This interface is a contract which will give you some
 * &quot;worker&quot; working within this context.
 * <p>
 * Developer is free to choose any approach to implement this interface. Worker
 * can be thread safe or thread unsafe, it can be integrated with low level
 * activity engine or maybe just small untrusted interceptor. Only developer
 * knows how and why he would like to explore this behavior further.
 * 
 *
 * @param <T>
 *            action state - business attributes. May be anything: single
 *            request response pair, some json over http, maybe some complex
 *            state machine even.
 */
public interface ContextWorkerFactory<T> extends BootstrapAware, DisposableBean {
	/**
	 * Gives the worker bound to the given action state.
	 */
	ThreadPoolContextWorker worker(T actionState);
	/**
	 * No-op default, so only factories that need the bootstrap override it. Implementations must
	 * still provide destroy from DisposableBean.
	 */
	@Override
	default void setBootstrap(Bootstrap bootstrap) {}
}
