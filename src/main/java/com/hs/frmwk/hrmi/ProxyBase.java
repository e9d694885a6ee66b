/*
 * Stores the transport in TransportContext under a key built from this class's name, so every
 * subclass reads and writes the same attribute.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.TransportContext;

public class ProxyBase implements HNetTransportAware
{
	private final static String TRANS_ATTR_NAME = ProxyBase.class.getName() + ".transport";

	public void setTransport(HNetTransport trans)
	{
		TransportContext.setAttribute(TRANS_ATTR_NAME, trans);
	}

	public HNetTransport getTransport()
	{
		return (HNetTransport)TransportContext.getAttribute(TRANS_ATTR_NAME);
	}
}
