package com.hs.frmwk.naming;

import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Base of the enumerations that a context returns from list and
 * listBindings. Subclasses supply <code>hasMoreElements</code> and
 * <code>next</code>.
 */
public abstract class AbstractNamingEnumeration implements NamingEnumeration {
	private Context owner;
	private Namespace namespace;

	public AbstractNamingEnumeration(Context owner, Namespace namespace) {
		this.owner = owner;
		this.namespace = namespace;
	}

	/**
	 * Same as <code>hasMoreElements</code>.
	 */
	public boolean hasMore() throws NamingException {
		return hasMoreElements();
	}

	/**
	 * Same as <code>next</code>; a NamingException becomes a NoSuchElementException.
	 */
	public Object nextElement() {
		try {
			return next();
		} catch (NamingException e) {
			throw new NoSuchElementException(e.toString());
		}
	}

	/**
	 * Releases the owning context and namespace.
	 */
	public void close() {
		owner = null;
		namespace = null;
	}
}
