/*
 * Joins the platform executor contract with ScheduledExecutorService scheduling, adding no
 * members.
 */
package com.meltatia.boot;

import java.util.concurrent.ScheduledExecutorService;

public interface PlatformScheduledExecutorService extends PlatformExecutorService, ScheduledExecutorService {
}
