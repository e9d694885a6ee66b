package com.hs.frmwk.adapters.appinteg;

/**
 * Thrown by watchers and consumers when their work fails.
 */
public class AppIntegrationException extends Exception {

	/**
	 * @param message what failed
	 * @param cause the cause
	 */
	public AppIntegrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
