package com.hs.frmwk.hnet;

/**
 * Makes the {@link HNetMarshal} items that a list receives.
 */
public interface HNetMarshalFactory {

	/**
	 * @return a new item, or null when it cannot be made
	 */
	public HNetMarshal getInstance();
}
