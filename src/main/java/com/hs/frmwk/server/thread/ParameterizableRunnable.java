/*
 * A Runnable that also accepts a single Object through parameterize.
 */
package com.hs.frmwk.server.thread;

public interface ParameterizableRunnable extends Runnable {
	void parameterize(Object parameter);
}
