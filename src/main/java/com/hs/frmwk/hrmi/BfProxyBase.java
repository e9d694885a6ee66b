/*
 * Proxy base that hands out new HNetFile marshals built with true and stores its transport through
 * ProxyBase.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalFactory;

public class BfProxyBase extends ProxyBase implements HNetMarshalFactory
{
	public BfProxyBase() {}
	
	public HNetMarshal getInstance()
	{
		return new HNetFile(true);
	}
}
