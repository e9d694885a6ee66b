/*
 * Hands out one shared in-memory naming context: the first getInitialContext call builds a
 * MemoryContext over a new DefaultNamespace and DefaultNameParser, and every later call returns
 * that same object.
 */
package com.hs.frmwk.naming.memory;

import com.hs.frmwk.naming.DefaultNameParser;
import com.hs.frmwk.naming.DefaultNamespace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class MemoryInitialContextFactory implements InitialContextFactory {
	private static MemoryContext           rootContext = null;

	
	/**
	 * Creates a MemoryContext whose environment is specified by
	 * <code>environment</code>.
	 */
	public Context getInitialContext(Hashtable environment) throws NamingException {
		// Only the first call's environment is kept; environments passed to later calls are
		// ignored.
		if (null == rootContext) {
			DefaultNameParser parser = new DefaultNameParser();
			DefaultNamespace namespace = new DefaultNamespace(parser);
			rootContext = new MemoryContext(namespace, environment, null);
		}
		return rootContext;
	}
}
