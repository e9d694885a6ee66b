/*
 * Names the input document of a transformation by its system id.
 */
package com.hs.frmwk.transform;

public interface Source {
	public String getSystemId();
	
	public void setSystemId(String systemId);
	
}
