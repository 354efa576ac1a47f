package com.meltatia.di;

import javax.annotation.PreDestroy;

/**
 * indicates pre destroy method.
 * 
 */
public interface PreDestroyable {

	@PreDestroy
	void preDestroy() throws Exception;

}
