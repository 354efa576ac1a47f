/*
 * Base class that gives each subclass a logger named after its runtime class and a bootstrap
 * reference, null until setBootstrap runs, that getBootstrap returns unchanged.
 */
package com.meltatia.boot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * simple base holder for application {@link Bootstrap}
 *
 */
public abstract class AbstractBootstrapAware implements BootstrapAware {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected Bootstrap bootstrap;

    @Override
    public void setBootstrap(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public Bootstrap getBootstrap() {
        return bootstrap;
    }
}
