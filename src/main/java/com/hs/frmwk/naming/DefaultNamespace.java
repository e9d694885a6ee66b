package com.hs.frmwk.naming;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * A namespace whose names are parsed by the given parser.
 */
public class DefaultNamespace implements Namespace {
	private NameParser parser;

	public DefaultNamespace(NameParser parser) {
		this.parser = parser;
	}

	/**
	 * Parses <code>name</code> with this namespace's parser.
	 */
	public Name parse(String name) throws NamingException {
		return parser.parse(name);
	}
}
