/*
 * Handle to a transaction, known by its id, that is confirmed or abandoned.
 */
package com.meltatia.replication;

public interface TransactionContext {

	void confirm();

	void abandon();

	String id();

}
