/*
 * Declares the server-side dispatch contract: handle one command over a transport, using an
 * optionally injected service proxy.
 */
package com.hs.frmwk.server.commands;

import com.hs.frmwk.hnet.transport.HNetTransport;

public interface Dispatcher
{
    public void dispatch( final HNetTransport trans, final CommandService services, byte commandMark );
    public void setServiceProxyObject( Object proxyObject );
    public Object getServiceProxyObject();
}
