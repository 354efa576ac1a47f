package com.meltatia.common.logging;

/**
 * component that allow to obfuscate some domain object data
 */
public interface Obfuscator<T extends Object> {

	/**
	 * Whether null is accepted or a copy is returned is left to implementations.
	 */
	T obfuscate( T t );

}
