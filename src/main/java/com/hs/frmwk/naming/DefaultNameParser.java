package com.hs.frmwk.naming;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names whose components are separated by "/", read left to right
 * ("a/b" is the name b in the context a). Dots, commas and equal signs are
 * part of a component.
 */
public class DefaultNameParser implements NameParser {
	private static final Properties syntax = new Properties();

	static {
		syntax.put("jndi.syntax.direction", "left_to_right");
		syntax.put("jndi.syntax.separator", "/");
	}

	/**
	 * Parses <code>name</code> into its components.
	 */
	public Name parse(String name) throws NamingException {
		return new CompoundName(name, syntax);
	}
}
