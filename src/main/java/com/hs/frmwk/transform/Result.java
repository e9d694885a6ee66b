/*
 * Names the output location of a transformation by its system id.
 */
package com.hs.frmwk.transform;

public interface Result {
	public String getSystemId();
	
	public void setSystemId(String systemId);
	
}
