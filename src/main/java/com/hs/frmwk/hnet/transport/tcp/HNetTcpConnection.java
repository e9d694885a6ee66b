/*
 * Adds nothing to AbstractHNetTransport; TCP connections use inherited behaviour.
 */
package com.hs.frmwk.hnet.transport.tcp;

import com.hs.frmwk.hnet.transport.AbstractHNetTransport;

public class HNetTcpConnection extends AbstractHNetTransport {
}
