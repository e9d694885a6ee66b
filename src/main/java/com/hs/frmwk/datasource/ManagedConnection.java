/*
 * Wraps a pooled connection together with the thread that created the wrapper, so that dispose can
 * handle a connection the caller left open. The action is chosen once per JVM from the system
 * property named after this class plus ".disposeOption": "warn" only logs, "ignore" does nothing,
 * and any other value rolls back and closes. Action is taken only when dispose runs on the
 * creating thread and the connection is still open; otherwise dispose just drops the reference.
 */
package com.hs.frmwk.datasource;

import java.sql.Connection;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class ManagedConnection implements Disposable {

	static Logger logger = Logger.getLogger(ManagedConnection.class);

	public static final int DISPOSE_FORCE_CLOSE = 1;
	public static final int DISPOSE_WARNING = 2;
	public static final int DISPOSE_IGNORE = 3;

	private DelegatingConnection conn = null;
	private Thread contextThread = null;

	/**
	 * Static and set once when the class loads, so later changes to the property have no effect.
	 */
	private static int disposeOption = DISPOSE_FORCE_CLOSE;

	static {
		try {
			String param = System.getProperty(ManagedConnection.class.getName() + ".disposeOption");
			if ("warn".equals(param)) {
				disposeOption = DISPOSE_WARNING;
			} else if ("ignore".equals(param)) {
				disposeOption = DISPOSE_IGNORE;
			}
		} catch (Exception e) {
			disposeOption = DISPOSE_FORCE_CLOSE;
		}
	}

	/**
	 * A DBCP pool hands out its connections wrapped (a DelegatingConnection, as PoolableConnection
	 * is too). If cn is not one, the cast fails, conn stays null and dispose does nothing.
	 */
	public ManagedConnection(Connection cn) {
		try {
			conn = (DelegatingConnection) cn;
			contextThread = Thread.currentThread();
		} catch (Exception e) {
		}
	}

	public void dispose() {
		if (null != conn) {
			try {
				// Skips connections that are already closed and calls made from a thread other
				// than the one that created the wrapper.
				if (!conn.isClosed() && contextThread == Thread.currentThread()) {
					if (DISPOSE_FORCE_CLOSE == disposeOption) {
						if (logger.isEnabledFor(Priority.WARN)) {
							logger.warn("[ManagedConnection] Found a connection which is not closed. Will rollback and close the connection.");
						}
						// Rollback runs before close so unfinished work is discarded; errors in
						// each step are swallowed, so close still runs after a failed rollback.
						try {conn.rollback();if (logger.isEnabledFor(Priority.WARN)) logger.warn("Rollbacked the connection: " + conn);} catch (Exception e) {}
						try {conn.close();if (logger.isEnabledFor(Priority.WARN)) logger.warn("Closed the connection: " + conn);} catch (Exception e) {}
					} else if (DISPOSE_WARNING == disposeOption) {
						logger.warn("[ManagedConnection] Found a connection which is not closed.");
					}
				}
			} catch (Throwable e) {
			}
			// Clearing the reference makes a second dispose call do nothing.
			conn = null;
		}
	}
}
