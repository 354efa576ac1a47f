/*
 * Marker interface with no members for registry implementations.
 */
package com.meltatia.boot;

public interface ServiceRegistry {

}
