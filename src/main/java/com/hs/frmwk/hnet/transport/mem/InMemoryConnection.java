/*
 * Implements a transport that moves no bytes: bulk send and receive only log and report success,
 * and the real work happens in close, which passes this connection to the processor taken from its
 * channel.
 */
package com.hs.frmwk.hnet.transport.mem;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.AbstractHNetTransport;
import com.hs.frmwk.server.InMemoryProcessor;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class InMemoryConnection extends AbstractHNetTransport {
	
	static Logger logger = Logger.getLogger(InMemoryConnection.class);

	@Override
	public boolean sendAll(boolean withTotalSize) throws HNetException {
		if(logger.isDebugEnabled()) logger.debug("sendAll(" + withTotalSize + ") called...");
		return true;
	}

	@Override
	public int send(byte[] buffer, int off, int len) throws HNetException {
		// Reports zero bytes written; the buffer is never read.
		return 0;
	}

	@Override
	public boolean receiveAll(boolean withTotalSize) throws HNetException {
		if(logger.isDebugEnabled()) logger.debug("receiveAll(" + withTotalSize + ") called...");
		return true;
	}

	@Override
	public int receive(byte[] buffer, int off, int len) throws HNetException {
		// Returns -1, the stream convention for end of data, since nothing is ever received.
		return -1;
	}

	/**
	 * The channel's source must be an InMemoryProcessor, as InMemoryChannel supplies; any other
	 * source makes the cast throw ClassCastException.
	 */
	@Override
	public void close() {
		// The request is handed to the in-memory processor when the connection is closed
		((InMemoryProcessor)channel.getChannelSource()).process(this);
	}

	@Override
	public InputStream getInputStream() {
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		return null;
	}

}
