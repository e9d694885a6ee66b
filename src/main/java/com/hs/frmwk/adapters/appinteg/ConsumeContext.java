package com.hs.frmwk.adapters.appinteg;

/**
 * Named values that a watcher shares with its consumers.
 */
public interface ConsumeContext {

	/**
	 * @param name the name
	 * @param value the value
	 */
	public void set(String name, Object value);

	/**
	 * @param name the name
	 * @return the value, or null
	 */
	public Object get(String name);
}
