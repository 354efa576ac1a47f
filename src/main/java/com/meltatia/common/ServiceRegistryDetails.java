/*
 * Plain holder exposing one public, mutable release string and no behavior.
 */
package com.meltatia.common;

public class ServiceRegistryDetails {

	public String release;
}
