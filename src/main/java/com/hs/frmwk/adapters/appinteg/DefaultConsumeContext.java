/*
 * Keeps the named values a watcher shares with its consumers in a hash map; setting a name again
 * replaces its value.
 */
package com.hs.frmwk.adapters.appinteg;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link ConsumeContext} kept in a map.
 */
public class DefaultConsumeContext implements ConsumeContext {

	private final Map values = new HashMap();

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object get(String name) {
		// An unset name and a name set to null both give null.
		return values.get(name);
	}
}
