package com.meltatia.cfg;

import com.netflix.archaius.api.exceptions.ConfigException;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * Layered application config: local, command-line and default sources that can be set and
 * cleared at run time, and the property factory over all of them.
 */
public interface DynamicCompositeConfig {
	DynamicPropertyFactory factory();

	void clearLocalProperty(String key);
	void setLocalProperty(String key, Object value);
	void setLocalProperties(Properties props);

	void clearCmdLineParams(String key);
	void setCmdLineParams(String key, Object value);
	void setCmdLineParams(Properties props);

	void clearDefaultProperty(String key);
	void setDefaultProperty(String key, Object value);
	void setDefaultProperties(Properties props);
	void clearAllDefaultProperties() throws ConfigException;

	DynamicCompositeConfig loadLocalDevProperties() throws Exception;
	DynamicCompositeConfig loadLocalDevProperties(String username) throws Exception;
	DynamicCompositeConfig loadDefaultPropsFromResource(URL resource) throws IOException;
}
