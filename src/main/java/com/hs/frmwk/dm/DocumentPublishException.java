package com.hs.frmwk.dm;

/**
 * Thrown when a document cannot be published, listed or subscribed.
 */
public class DocumentPublishException extends Exception {

	/**
	 * @param message what failed
	 */
	public DocumentPublishException(String message) {
		super(message);
	}

	/**
	 * @param message what failed
	 * @param cause the cause
	 */
	public DocumentPublishException(String message, Throwable cause) {
		super(message, cause);
	}
}
