/*
 * Contract for objects that are given an HNetTransport and return it.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.transport.HNetTransport;

public interface HNetTransportAware
{
	public void setTransport(HNetTransport transport);
	
	public HNetTransport getTransport();
}
