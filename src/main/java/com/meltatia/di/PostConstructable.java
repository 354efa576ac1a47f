package com.meltatia.di;

import javax.annotation.PostConstruct;

/**
 * indicates post construct method.
 * 
 */
public interface PostConstructable {

	@PostConstruct
	void postConstruct() throws Exception;

}
