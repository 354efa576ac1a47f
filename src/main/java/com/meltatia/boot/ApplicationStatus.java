/*
 * Lifecycle states of the application; notInProgress returns true only for UNKNOWN, as every other
 * state counts as in progress.
 */
package com.meltatia.boot;

public enum ApplicationStatus {
	STARTING, RUNNING, STOPPING, STOPPED, UNKNOWN;

	public boolean isRunning() {
		return RUNNING == this;
	}

	public boolean notInProgress() {
		switch ( this ) {
			case RUNNING:
			case STARTING:
			case STOPPED:
			case STOPPING:
				return false;
			default:
				return true;
		}
	}

}
