package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.AbstractHNetTransport;
import com.hs.frmwk.hnet.transport.HNetChannel;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * An implementation of HNetTransport for multicast command processing.
 * 
 *
 */
public class MulticastTransport extends AbstractHNetTransport {
	static Logger logger = Logger.getLogger(MulticastTransport.class);
	
	private File multicastMessageFile = null;
	
	/**
	 * reads a multicast message from the input stream
	 * @param in multicast message input stream
	 */
	public MulticastTransport(MulticastInputStream in) {
		// The command and its parameters are read from the stream.
		this.multicastMessageFile = in.getMessageFile();
		this.in = in;
	}
	
	public HNetChannel getChannel() {
		// There is no channel, because a multicast command has no peer to reply to.
		return null;
	}

	public boolean sendAll() throws HNetException {
		// assumes no where to send the response
		// clean up all prepared parameters
		clearParams();
		// Responses are dropped: the prepared parameters are cleared, nothing is sent, and false
		// is returned.
		return false;
	}

	public boolean sendAll(boolean withTotalSize) throws HNetException {
		return sendAll();
	}

	public int send(byte[] buffer, int off, int len) throws HNetException {
		// Reports that no bytes were written; nothing is sent.
		return 0;
	}
}
