/*
 * Lifecycle-managed set of replicators, looked up by namespace name or as a single namespace.
 */
package com.meltatia.replication;

import com.meltatia.di.PostConstructable;
import com.meltatia.di.PreDestroyable;

import java.util.Collection;

public interface ReplicatorSet<R extends Replicator> extends PostConstructable, PreDestroyable {

	R namespace(String namespace);

	R singleNamespace();

	Collection<R> namespaces();

}
