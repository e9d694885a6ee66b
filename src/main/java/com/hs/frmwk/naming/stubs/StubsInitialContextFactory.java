/*
 * Gives out one shared StubsContext, built on the first getInitialContext call over a new
 * DefaultNamespace and DefaultNameParser and returned unchanged by every later call.
 */
package com.hs.frmwk.naming.stubs;

import com.hs.frmwk.naming.DefaultNameParser;
import com.hs.frmwk.naming.DefaultNamespace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class StubsInitialContextFactory implements InitialContextFactory {
	private static StubsContext rootContext = null;

	/**
	 * Creates a StubsContext whose environment is specified by
	 * <code>environment</code>.
	 */
	public Context getInitialContext(Hashtable environment) throws NamingException {
		if (null == rootContext) {
			DefaultNameParser parser = new DefaultNameParser();
			DefaultNamespace namespace = new DefaultNamespace(parser);
			// The server host and port come from this first environment only, because the
			// constructor reads PROVIDER_URL just once.
			rootContext = new StubsContext(namespace, environment, null);
		}
		return rootContext;
	}
}
